/*
 * Drives the single- and multiple-option screens under Robolectric and checks what their page
 * bridge writes into the pending edits. Each test marks a section's first option selected and
 * saves it. It then builds the screen with the extras the screen reads, fetches the bridge object
 * registered on its WebView, and calls setEditedLanguageData with bracket-tagged text. The check
 * reads the JSON list stored under currentEdits in the default shared preferences and keeps only
 * entries for that section and the option's language. It waits until the first entry holds the
 * converted HTML text, then counts the entries.
 */
package com.welrolor.fieldapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.TestReports;
import com.welrolor.fieldapp.model.TransientOption;
import com.welrolor.fieldapp.model.TransientSection;
import com.welrolor.fieldapp.model.db.Option;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.model.db.Section;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's option screens, opened as EditSectionActivity opens them from a section's option
 * list: SingleOptionActivity for a section with one option (5 Findings and Conclusions),
 * MultipleOptionActivity otherwise (3 Hazardous Materials). The page's script is not run here, so
 * the tests call its bridge as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionScreensTest {

    /**
     * Created fresh before every test; the tests pick its sections by their index in the sections
     * list.
     */
    private Report report;

    @Before
    public void createReport() throws Exception {
        // Sign-in comes before the report is built, and a plain, fully set-up Activity is the only
        // context handed to createReport.
        TestReports.signIn();
        report = TestReports.createReport(Robolectric.buildActivity(Activity.class).setup().get(), "Options");
    }

    @Test
    public void singleOptionTextEditedWithNoPendingEdits() {
        // The bridge is cast to the screen's own accessor type, and the [b] tags sent in are
        // expected back as <b> tags in the stored entry.
        Option option = selected(5);
        ((JavascriptAccessor_Single) page(SingleOptionActivity.class, 5, option)).setEditedLanguageData("No [b]RECs[/b].");
        assertOneSelectedEntry(5, option, "No <b>RECs</b>.");
    }

    @Test
    public void multipleOptionTextEditedWithNoPendingEdits() {
        // The same call on the multiple-option bridge, for section 3.
        Option option = selected(3);
        ((JavascriptAccessor_Multiple) page(MultipleOptionActivity.class, 3, option)).setEditedLanguageData("Two [b]drums[/b].");
        assertOneSelectedEntry(3, option, "Two <b>drums</b>.");
    }

    /** The section's first option, selected and saved. */
    private Option selected(int position) {
        // The first option of the section at that position, marked selected and saved before the
        // screen opens, so the screen reads it already selected.
        Option option = report.sections().get(position).options().get(0);
        option.selected = true;
        option.save();
        return option;
    }

    private Object page(Class<? extends Activity> screen, int position, Option option) {
        // The extras are the option and report ids, view position 0, the section's position and
        // sectionId, and selected set to true.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("optionId", option.getId())
                .putExtra("reportIdToView", report.getId().longValue())
                .putExtra("viewPosition", 0)
                .putExtra("position", position)
                .putExtra("selected", true)
                .putExtra("sectionId", report.sections().get(position).sectionId);
        // setup() runs the screen through create, start and resume, so its WebView and bridge
        // exist when they are looked up.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Robolectric's WebView shadow keeps the objects added with addJavascriptInterface; the
        // one under javascriptAccessor is what the page would call.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("javascriptAccessor");
    }

    /** The pending edit holds one entry for the option's language, with the text and still selected. */
    private void assertOneSelectedEntry(int position, Option option, String text) {
        Section section = report.sections().get(position);
        // Polls until the first matching entry carries the expected text before counting, so a
        // slow write is waited for. A second entry for the same language would then fail the size
        // check.
        TestReports.waitFor(() -> !entries(section, option).isEmpty() && text.equals(entries(section, option).get(0).text));
        assertEquals(1, entries(section, option).size());
        assertTrue(entries(section, option).get(0).selected);
    }

    private static List<TransientOption> entries(Section section, Option option) {
        // currentEdits holds a JSON array of TransientSection; when the key is absent, the default
        // "[]" parses to an empty list and no entries are found.
        List<TransientSection> edits = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).getString("currentEdits", "[]"),
                new TypeToken<List<TransientSection>>() {
                }.getType());
        List<TransientOption> found = new ArrayList<>();
        for (TransientSection edit : edits) {
            // Only edits for this section that carry an options list are searched.
            if (edit.id == section.getId() && edit.options != null) {
                for (TransientOption entry : edit.options) {
                    // Entries are matched by language id rather than option id, so every entry for
                    // the option's language is counted.
                    if (entry.defaultLanguageId == option.defaultLanguageId) {
                        found.add(entry);
                    }
                }
            }
        }
        return found;
    }
}
