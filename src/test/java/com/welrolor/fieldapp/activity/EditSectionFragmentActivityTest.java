/*
 * Exercises the report editor under Robolectric on an xlarge screen. Before each test a user signs
 * in and a fresh template-1 report is created; each test then opens EditSectionFragmentActivity
 * for it, picks a section and a tab through the helpers, drives the fragment's views and dialogs,
 * saves from the menu and reloads the Report from the database to check what was stored. Edits
 * that are not yet saved are read back from the "currentEdits" shared preference as
 * TransientSection JSON. The phone tests open ViewReportActivity once and build
 * EditSectionActivity and DetailsActivity from the intents recorded by the screen before. The main
 * looper is idled after each step, so posted work has run before any assert.
 */
package com.welrolor.fieldapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.TestReports;
import com.welrolor.fieldapp.model.TransientSection;
import com.welrolor.fieldapp.model.db.DBSelectedRecommendations;
import com.welrolor.fieldapp.model.db.DBSyncDetailTable;
import com.welrolor.fieldapp.model.db.DBSyncRowData;
import com.welrolor.fieldapp.model.db.DBSyncRowDataField;
import com.welrolor.fieldapp.model.db.Details;
import com.welrolor.fieldapp.model.db.Option;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.model.db.Section;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The report editor, on a tablet screen as the app runs on, with a report of template 1: sections
 * 0 Site Description, 2 Storage Tanks (HORIZONTAL table), 4 Records Review (SPREADSHEET table);
 * tabs 0 LANGUAGE, 1 NOTES, 3 DETAILS. The phone's section and table screens (EditSectionActivity,
 * DetailsActivity), opened from the report's list, edit the same report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class EditSectionFragmentActivityTest {

    /**
     * The report made before each test; helpers load it again by id, so every check reads the
     * stored rows.
     */
    private Report report;
    /**
     * Kept for the whole test so phone() opens the report list only once; its save menu is what
     * stores edits made on the phone screens.
     */
    private ViewReportActivity reportList;

    @Before
    public void createReport() throws Exception {
        TestReports.signIn();
        // A bare activity is enough as the host that starts FetchReportStructureTask.
        report = TestReports.createReport(Robolectric.buildActivity(Activity.class).setup().get(), "Edit");
    }

    @Test
    public void languageOptionCheckedEditedInThePageSavedAndUnchecked() throws Exception {
        EditSectionFragmentActivity editor = open();
        LanguageFragment language = tab(editor, 0, 0);
        // Checking an option loads its default text into the page; setEditedLanguageData then
        // plays the page's part through the JavaScript interface.
        optionBox(language, "Vacant land").performClick();
        LanguageFragment.JavascriptAccessor page = page(language);
        assertEquals("The site is undeveloped vacant land.", page.getLanguageData());
        assertEquals("Vacant land - Edit Language", page.getEditLanguageTitle());
        page.setEditedLanguageData("The site is <b>vacant</b> land.");
        // The page's save is confirmed at once by a toast, but nothing reaches the database until
        // the menu save below.
        assertEquals("Save Successful..", ShadowToast.getTextOfLatestToast());
        save(editor);
        assertTrue(option("Vacant land").selected);
        assertEquals("The site is <b>vacant</b> land.", option("Vacant land").text);

        // The page and every script and style it names are in the app's assets.
        assertEquals("file:///android_asset/data1.html", shadowOf(language.webview).getLastLoadedUrl());
        String html = new String(editor.getAssets().open("data1.html").readAllBytes(), StandardCharsets.UTF_8);
        // Captures each value after src=", href=", url(' or style: " up to the next quote or
        // parenthesis; opening it as an asset throws if the file is absent.
        Matcher paths = Pattern.compile("(?:src=\"|href=\"|url\\('|style: \")([^\"')]+)").matcher(html);
        int found = 0;
        for (; paths.find(); found++) {
            editor.getAssets().open(paths.group(1)).close();
        }
        // Five references are expected, so a page that names a new file fails here until the loop
        // above has checked that file too.
        assertEquals(5, found);

        // A new editor reads only stored state, so the checked box proves the save kept the
        // selection.
        editor = open();
        CheckBox vacant = optionBox(tab(editor, 0, 0), "Vacant land");
        assertTrue(vacant.isChecked());
        vacant.performClick();
        save(editor);
        assertFalse(option("Vacant land").selected);
    }

    @Test
    public void notesSavedAndShownAgain() {
        EditSectionFragmentActivity editor = open();
        // Position 2 of the section list is Storage Tanks, and tab 1 is NOTES.
        NotesFragment notes = tab(editor, 2, 1);
        type(notes.commentText, "Two tanks behind the shop.");
        find(notes.getView(), "Potential concern").performClick();
        find(notes.getView(), "No further action").performClick();
        find(notes.getView(), "Others").performClick();
        // The text typed under Others is stored as a recommendation of its own, after the checked
        // one, as the assert below shows.
        type(notes.others, "Test the soil");
        save(editor);
        Section tanks = section(2);
        assertEquals("Two tanks behind the shop.", tanks.comments);
        assertEquals("Potential concern", tanks.selectedAssessment);
        assertEquals(Arrays.asList("No further action", "Test the soil"), recommendations(tanks));

        notes = tab(open(), 2, 1);
        assertEquals("Two tanks behind the shop.", notes.commentText.getText().toString());
        assertTrue(((CompoundButton) find(notes.getView(), "Potential concern")).isChecked());
        assertTrue(((CompoundButton) find(notes.getView(), "No further action")).isChecked());
        assertTrue(((CompoundButton) find(notes.getView(), "Others")).isChecked());
        assertEquals("Test the soil", notes.others.getText().toString());
    }

    @Test
    public void detailRowsAddedEditedAndDeletedInBothTableStyles() {
        EditSectionFragmentActivity editor = open();
        // Tab 3 is DETAILS; Storage Tanks has a HORIZONTAL table, one value per row.
        DetailsFragment tanks = tab(editor, 2, 3);
        fillRow(button(tanks, 0, R.id.btn_horizontalAddTable), "T1", "Underground", "500", "Diesel", "Leaks");
        assertEquals(Arrays.asList("T1", "Underground", "500", "Diesel", "Leaks"), shown(tanks.horizontalTable));
        // Nulls leave the first, fourth and fifth values as they were, so only the type and size
        // change.
        fillRow(button(tanks, 0, R.id.btn_horizontalEditTable), null, "Aboveground", "550", null, null);
        assertEquals(Arrays.asList("T1", "Aboveground", "550", "Diesel", "Leaks"), shown(tanks.horizontalTable));
        button(tanks, 0, R.id.btn_horizontalDeleteTable).performClick();
        confirm();
        // The table is hidden once its only row is deleted.
        assertEquals(View.GONE, tanks.horizontalTable.getVisibility());

        DetailsFragment listings = tab(editor, 4, 3);
        // "NPL|LUST" ticks two choices; the table shows them joined by ", " while the stored value
        // joins them by "|".
        fillRow(button(listings, 0, R.id.btn_spreadsheetAddTable), "Gas station", "NPL|LUST", "0.5", "North");
        assertEquals(Arrays.asList("Gas station", "NPL, LUST", "0.5", "North"), firstRow(listings.spreadSheetTable));
        // Tapping LUST again unticks it and UST is ticked, so NPL, UST remains from NPL, LUST.
        fillRow(button(listings, 0, R.id.btn_editSpreadSheet), "Dry cleaner", "LUST|UST", null, null);
        assertEquals(Arrays.asList("Dry cleaner", "NPL, UST", "0.5", "North"), firstRow(listings.spreadSheetTable));
        save(editor);
        assertEquals(Arrays.asList("Dry cleaner", "NPL|UST", "0.5", "North"), stored(section(4)).get(0));
        // Both sections were edited, so both are marked dirty for syncing.
        assertTrue(section(4).dirty && section(2).dirty);

        listings = tab(open(), 4, 3);
        // The delete is made in a new editor with no menu save after it, and still the stored
        // table is empty.
        button(listings, 0, R.id.btn_deleteSpreadSheet).performClick();
        confirm();
        assertTrue(stored(section(4)).isEmpty());
    }

    @Test
    @Config(qualifiers = "+land")
    public void savedLocallyInLandscape() {
        EditSectionFragmentActivity editor = open();
        NotesFragment notes = tab(editor, 2, 1);
        type(notes.commentText, "Seen from the road.");
        LanguageFragment language = tab(editor, 2, 0);
        optionBox(language, "Fill port").performClick();
        page(language).setEditedLanguageData("A fill port was seen.");
        save(editor);
        // In this layout saving also closes the editor.
        assertTrue(editor.isFinishing());
        assertEquals("Seen from the road.", section(2).comments);
        assertTrue(option("Fill port").selected);
        assertEquals("A fill port was seen.", option("Fill port").text);
        // Saved locally only, so the report is still not synced.
        assertFalse(Report.load(Report.class, report.getId()).synced);

        editor = open();
        assertEquals("Seen from the road.", ((NotesFragment) tab(editor, 2, 1)).commentText.getText().toString());
        assertTrue(optionBox(tab(editor, 2, 0), "Fill port").isChecked());
    }

    // --- the faults the issue lists ---

    @Test
    public void uncheckedOptionStaysUnchecked() {
        EditSectionFragmentActivity editor = open();
        LanguageFragment language = tab(editor, 0, 0);
        optionBox(language, "Vacant land").performClick();
        // The option is edited before it is unchecked, and the box must stay unchecked when its
        // tab is shown again.
        page(language).setEditedLanguageData("Vacant.");
        optionBox(language, "Vacant land").performClick();
        assertFalse(optionBox(tab(editor, 0, 0), "Vacant land").isChecked());
    }

    @Test
    public void secondCheckedOptionShowsAndSavesItsOwnText() {
        EditSectionFragmentActivity editor = open();
        LanguageFragment language = tab(editor, 0, 0);
        optionBox(language, "Vacant land").performClick();
        optionBox(language, "Paved parking").performClick();
        // The page shows the option checked last, with its own default text.
        assertEquals("Paved parking areas surround the building.", page(language).getLanguageData());
        page(language).setEditedLanguageData("Parking all round.");
        save(editor);
        assertEquals("Parking all round.", option("Paved parking").text);
        // The first option keeps its default text; only the option shown in the page took the
        // edit.
        assertEquals("The site is undeveloped vacant land.", option("Vacant land").text);
    }

    @Test
    public void notesShowSavedValuesAfterAnotherTabEdited() {
        EditSectionFragmentActivity editor = open();
        NotesFragment notes = tab(editor, 2, 1);
        type(notes.commentText, "Two tanks.");
        find(notes.getView(), "Potential concern").performClick();
        find(notes.getView(), "No further action").performClick();
        save(editor);

        editor = open();
        // The NOTES tab is shown again only after the LANGUAGE tab of the same section was edited.
        LanguageFragment language = tab(editor, 2, 0);
        optionBox(language, "Fill port").performClick();
        page(language).setEditedLanguageData("A fill port.");
        notes = tab(editor, 2, 1);
        assertEquals("Two tanks.", notes.commentText.getText().toString());
        assertTrue(((CompoundButton) find(notes.getView(), "Potential concern")).isChecked());
        assertTrue(((CompoundButton) find(notes.getView(), "No further action")).isChecked());
        save(editor);
        assertEquals("Two tanks.", section(2).comments);
    }

    @Test
    public void uncheckingTheLastRecommendationIsSaved() {
        EditSectionFragmentActivity editor = open();
        // Checked and saved, then unchecked and saved, so the only recommendation is removed.
        find(((NotesFragment) tab(editor, 2, 1)).getView(), "No further action").performClick();
        save(editor);
        editor = open();
        find(((NotesFragment) tab(editor, 2, 1)).getView(), "No further action").performClick();
        save(editor);
        assertTrue(recommendations(section(2)).isEmpty());
    }

    @Test
    public void savingAgainKeepsOneCopyOfEachRecommendation() {
        EditSectionFragmentActivity editor = open();
        find(((NotesFragment) tab(editor, 2, 1)).getView(), "No further action").performClick();
        save(editor);
        // Three ways of saving: the editor in portrait, the editor in landscape, and the report
        // list's menu; each must keep one copy of the recommendation.
        for (String screen : new String[] {"port", "land", "ViewReportActivity"}) {
            // The qualifier changes only activities built after it, so it is set before the list
            // and the editor are built.
            RuntimeEnvironment.setQualifiers("+" + (screen.equals("land") ? "land" : "port"));
            // For the third pass the report list is built before the editor, and its menu item
            // saves instead of the editor's.
            Activity saver = screen.equals("ViewReportActivity") ? Robolectric.buildActivity(ViewReportActivity.class,
                    new Intent().putExtra("reportIdToView", report.getId())).setup().get() : null;
            editor = open();
            type(((NotesFragment) tab(editor, 2, 1)).commentText, "Saved in " + screen);
            shadowOf(saver != null ? saver : editor).clickMenuItem(R.id.menu_saveLocal);
            assertEquals("Saved in " + screen, section(2).comments);
            // The screen name is the assert's message, naming the pass that failed.
            assertEquals(screen, Arrays.asList("No further action"), recommendations(section(2)));
        }
    }

    @Test
    public void newRowAfterDeletingAMiddleRowGetsItsOwnId() {
        DetailsFragment listings = tab(open(), 4, 3);
        for (String facility : new String[] {"A", "B", "C"}) {
            // Adds rows A, B, C; spreadsheet child 0 is the header, so rows 1 to 3 hold A to C.
            fillRow(button(listings, 0, R.id.btn_spreadsheetAddTable), facility);
        }
        // Child 2 is B; after its delete the rows are A, C, and adding D makes child 3 the new
        // row.
        button(listings, 2, R.id.btn_deleteSpreadSheet).performClick();
        confirm();
        fillRow(button(listings, 0, R.id.btn_spreadsheetAddTable), "D");
        // Editing child 3 changes D to E, leaving A, C, E stored.
        fillRow(button(listings, 3, R.id.btn_editSpreadSheet), "E");
        assertEquals(Arrays.asList("A", "C", "E"), column(stored(section(4)), 0));
    }

    @Test
    public void spreadsheetRowsAddedAfterAHorizontalTableWasShown() {
        EditSectionFragmentActivity editor = open();
        // Showing the HORIZONTAL table of section 2 first, in the same editor, before the
        // spreadsheet is used.
        tab(editor, 2, 3);
        DetailsFragment listings = tab(editor, 4, 3);
        fillRow(button(listings, 0, R.id.btn_spreadsheetAddTable), "A");
        assertEquals("A", firstRow(listings.spreadSheetTable).get(0));
    }

    @Test
    public void tablesWithOneHeaderEachOpenWhenChosen() {
        Details second = new Details();
        // A second table in section 4 gives the table spinner a second entry.
        second.tableId = 502;
        second.section = section(4);
        second.tableHeader = "Database Listings";
        second.layoutStyle = "HORIZONTAL";
        second.save();
        DetailsFragment details = tab(open(), 4, 3);
        // false selects without animation; the idle below delivers the selection to its listener.
        details.spinner_SelectTable.setSelection(1, false);
        // The second table is HORIZONTAL, so the horizontal layout must replace the spreadsheet
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, details.horizontalContainerLayout.getVisibility());
        assertEquals(View.GONE, details.spreadsheetContainerLayout.getVisibility());
    }

    @Test
    public void optionRowsBoundAgainShowTheirOwnCheckAndKeepTheEditor() {
        LanguageFragment language = tab(open(), 0, 0);
        optionBox(language, "Vacant land").performClick();
        // A scrolling list binds rows again and hands a row that left the screen to another option.
        ListView options = language.getView().findViewById(R.id.languageList);
        View row = options.getAdapter().getView(0, null, options); // Commercial use, included on setup
        options.getAdapter().getView(2, row, options); // Paved parking
        // The reused row now stands for Paved parking, which is unchecked, so it must not keep the
        // check it had.
        assertFalse(((CheckBox) row.findViewById(R.id.languageCheck)).isChecked());
        // Binding other rows must not move the page away from the option being edited.
        assertEquals("Vacant land - Edit Language", page(language).getEditLanguageTitle());
        assertEquals("The site is undeveloped vacant land.", page(language).getLanguageData());
    }

    @Test
    public void optionCheckedWithoutThePageIsSaved() {
        EditSectionFragmentActivity editor = open();
        optionBox(tab(editor, 0, 0), "Paved parking").performClick();
        save(editor);
        assertTrue(option("Paved parking").selected);
    }

    @Test
    public void sectionLeftRightAfterTouchingThePage() {
        EditSectionFragmentActivity editor = open();
        LanguageFragment language = tab(editor, 0, 0);
        optionBox(language, "Vacant land").performClick();
        // A touch on the page just before leaving the section; the section must still be left.
        language.webview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tab(editor, 2, 0);
        // 1200 ms lets work posted with a delay run before the fragment is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertFalse(language.isAdded());
    }

    @Test
    public void editedOptionKeepsItsPendingSelection() {
        LanguageFragment language = tab(open(), 0, 0);
        // Commercial use is checked when the report is set up, so tapping it opens its text in the
        // page.
        shadowOf((ListView) language.getView().findViewById(R.id.languageList)).findItemContainingText("Commercial use")
                .performClick(); // a checked row's tap opens its text
        page(language).setEditedLanguageData("A shop.");
        // The edited text and the pending selection are both held on the same entry of the
        // fragment's list.
        assertEquals("A shop.", language.transientOptions.get(0).text);
        assertTrue(language.transientOptions.get(0).selected);
    }

    @Test
    public void singleChoiceLeftUntouchedKeepsItsValueAndLabel() {
        DetailsFragment tanks = tab(open(), 2, 3);
        fillRow(button(tanks, 0, R.id.btn_horizontalAddTable), "T1", "Aboveground", "500", "Diesel", "Leaks");
        // The dialog shown before the click, so the wait can tell when a new one appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button(tanks, 0, R.id.btn_horizontalEditTable).performClick();
        TestReports.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowAlertDialog.getLatestAlertDialog() != before;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TableLayout inputs = dialog.findViewById(R.id.table_addTableRow);
        // Each input sits in the second cell of its table row; row 1 is the tank type, row 3 the
        // fuel.
        View type = ((ViewGroup) ((ViewGroup) inputs.getChildAt(1)).getChildAt(1)).getChildAt(0);
        Spinner fuel = (Spinner) ((ViewGroup) ((ViewGroup) inputs.getChildAt(3)).getChildAt(1)).getChildAt(0);
        // Opens the type choices and submits them as shown, which must keep "Aboveground".
        type.performClick();
        confirm(); // Submit with the choice shown
        fuel.performClick();
        // Cancelling the fuel choices must leave the spinner on its value.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Diesel", fuel.getSelectedItem());
        dialog.findViewById(R.id.btn_saveTableRow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving with both choices untouched must leave every value of the row unchanged.
        assertEquals(Arrays.asList("T1", "Aboveground", "500", "Diesel", "Leaks"), shown(tanks.horizontalTable));
    }

    @Test
    public void restoredEditorCreatesItsTabOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSectionFragmentActivity.class)
                .putExtra("reportIdToView", report.getId());
        // The tab is opened once before the state is saved, so a NotesFragment is part of the
        // restored state.
        ActivityController<EditSectionFragmentActivity> editor = Robolectric.buildActivity(EditSectionFragmentActivity.class, intent).setup();
        tab(editor.get(), 2, 1);
        Bundle state = new Bundle();
        editor.saveInstanceState(state).pause().stop().destroy();
        ActivityController<EditSectionFragmentActivity> restored = Robolectric.buildActivity(EditSectionFragmentActivity.class, intent);
        List<Fragment> created = new ArrayList<>();
        // Registered before setup, recursively, so fragments restored from the bundle inside child
        // managers are counted too.
        restored.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager manager, Fragment fragment, Bundle savedInstanceState) {
                created.add(fragment);
            }
        }, true);
        restored.setup(state);
        shadowOf(Looper.getMainLooper()).idle();
        // Restoring together with the activity making its own tab would count two.
        assertEquals(1, created.stream().filter(fragment -> fragment instanceof NotesFragment).count());
    }

    @Test
    public void tablesEditedOnSeparateVisitsAllStayPending() {
        Details second = new Details();
        second.tableId = 502;
        // Table 502 has no header, unlike the tests above.
        second.section = section(4);
        second.layoutStyle = "HORIZONTAL";
        second.save();
        EditSectionFragmentActivity editor = open();
        // Adds a row to table 501, the spreadsheet, then leaves the section and returns to it.
        fillRow(button(tab(editor, 4, 3), 0, R.id.btn_spreadsheetAddTable), "A");
        tab(editor, 2, 3);
        DetailsFragment details = tab(editor, 4, 3);
        details.spinner_SelectTable.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // No values: the dialog is saved as it opens, which still marks table 502 as edited.
        fillRow(button(details, 0, R.id.btn_horizontalAddTable));
        // Both tables stay pending, in the order they were edited.
        assertEquals(Arrays.asList(501, 502), pendingTables(section(4)));
    }

    // --- the phone screens: EditSectionActivity and DetailsActivity ---

    @Test
    public void phoneSpreadsheetRowsShownAsAnAccordionAfterTurning() {
        // Two rows are added in the editor, then the same section is opened on the phone screen.
        DetailsFragment listings = tab(open(), 4, 3);
        fillRow(button(listings, 0, R.id.btn_spreadsheetAddTable), "A");
        fillRow(button(listings, 0, R.id.btn_spreadsheetAddTable), "B");
        ActivityController<EditSectionActivity> records = phone(4);
        // recreate rebuilds the screen as a configuration change does, and the table entry must
        // still be shown.
        records.recreate();
        assertEquals(View.VISIBLE, records.get().taleLayout.getVisibility());
        records.get().taleLayout.performClick();
        TableLayout rows = table(records.get()).table_Spreadsheet;
        assertTrue(rows.isShown());
        // Four children for two rows: each row is a pair, and child 3 holds row B's values.
        assertEquals(4, rows.getChildCount());
        assertEquals("B", text(((ViewGroup) ((TableLayout) rows.getChildAt(3)).getChildAt(0)).getChildAt(1)));
        // Tapping the second pair's head hides the first row's values and shows the second's.
        rows.getChildAt(2).performClick();
        assertEquals(View.GONE, rows.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(3).getVisibility());
        // Editing from child 0 changes the first row to C; the count stays 4, so no row was added.
        fillRow(rows.getChildAt(0).findViewById(R.id.btn_editAccordionSpreadSheet), "C");
        assertEquals(4, rows.getChildCount());
        assertEquals("C", text(((ViewGroup) ((TableLayout) rows.getChildAt(1)).getChildAt(0)).getChildAt(1)));
    }

    @Test
    public void phoneTablesWithOneHeaderEditedOnSeparateVisitsAllStayPending() {
        Details second = new Details();
        // A second table in Storage Tanks, with the same header as the first.
        second.tableId = 302;
        second.section = section(2);
        second.tableHeader = "Storage Tanks";
        second.layoutStyle = "HORIZONTAL";
        second.save();
        EditSectionActivity tanks = phone(2).get();
        tanks.spinnerDetailTable.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Adds an empty row to 302 first, then a row to 301, so the pending order is 302, 301.
        fillRow(table(tanks).btn_HorizontalAddTable);
        tanks.spinnerDetailTable.setSelection(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        fillRow(table(tanks).btn_HorizontalAddTable, "T1");
        assertEquals(Arrays.asList(302, 301), pendingTables(section(2)));
    }

    @Test
    public void phoneNotesShownBesideAPendingTableEditAndTheLastRecommendationUnchecked() {
        EditSectionFragmentActivity editor = open();
        NotesFragment saved = tab(editor, 2, 1);
        type(saved.commentText, "Two tanks.");
        find(saved.getView(), "Potential concern").performClick();
        find(saved.getView(), "No further action").performClick();
        // The notes are saved first, in the editor, and only then is a table edit left pending on
        // the phone.
        save(editor);
        EditSectionActivity tanks = phone(2).get();
        tanks.taleLayout.performClick();
        fillRow(table(tanks).btn_HorizontalAddTable, "T1");

        tanks = phone(2).get();
        // The phone screen built again must show the saved notes next to the pending table edit.
        assertEquals("Two tanks.", tanks.commentText.getText().toString());
        assertTrue(choice(tanks.assessmentLayout_dialog_view, "Potential concern").isChecked());
        CompoundButton further = choice(tanks.recommendationLayout_dialog_view, "No further action");
        assertTrue(further.isChecked());
        // Unchecks the only recommendation; the report list's save below must store an empty list.
        further.performClick();
        tanks.onBackPressed();
        // The assessment is kept after going back with the recommendation unchecked.
        assertTrue(choice(phone(2).get().assessmentLayout_dialog_view, "Potential concern").isChecked());
        shadowOf(reportList).clickMenuItem(R.id.menu_saveLocal);
        assertEquals("Two tanks.", section(2).comments);
        assertTrue(recommendations(section(2)).isEmpty());
    }

    @Test
    public void phoneOptionChoiceKeptWhenOnlyTheCommentIsEditedLater() {
        EditSectionActivity site = phone(0).get();
        // Row 1 is Vacant land; the tap starts MultipleOptionActivity for a result.
        shadowOf(site.optionsList).performItemClick(1);
        ShadowActivity.IntentForResult request = shadowOf(site).getNextStartedActivityForResult();
        MultipleOptionActivity vacant = Robolectric.buildActivity(MultipleOptionActivity.class, request.intent).setup().get();
        shadowOf(vacant).clickMenuItem(R.id.menu_select);
        // Robolectric does not return results by itself, so the choice is handed back by hand.
        shadowOf(site).receiveResult(request.intent, shadowOf(vacant).getResultCode(), shadowOf(vacant).getResultIntent());
        site.onBackPressed();

        site = phone(0).get();
        // Only the comment is edited on this visit.
        type(site.commentText, "Vacant lot.");
        site.onBackPressed();

        site = phone(0).get();
        shadowOf(site.optionsList).performItemClick(1);
        // Opening the option again must pass it as selected, so the earlier choice outlived the
        // comment edit.
        assertTrue(shadowOf(site).getNextStartedActivityForResult().intent.getBooleanExtra("selected", false));
    }

    @Test
    public void phoneNextSectionGetsItsSectionId() {
        EditSectionActivity site = phone(0).get();
        shadowOf(site).clickMenuItem(R.id.menu_nextSection);
        // The next section's screen is passed the section id of position 2, not its list position.
        assertEquals(section(2).sectionId, shadowOf(site).getNextStartedActivity().getIntExtra("sectionID", 0));
    }

    @Test
    public void phonePhotosAskForGpsAndThePickedOneOpensAndTheCompassIsReleased() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // Granted first, so the photo and gallery paths run without asking for these permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An orientation sensor for the compass to listen to; the last assert checks that it is
        // let go.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ActivityController<EditSectionActivity> site = phone(0);

        shadowOf(site.get()).clickMenuItem(R.id.menu_takePhoto);
        // The camera returns OK with no data, after which the screen must ask for fine location.
        shadowOf(site.get()).receiveResult(shadowOf(site.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(Arrays.asList(shadowOf(site.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        Uri first = Uri.fromFile(jpeg(new File(app.getCacheDir(), "first.jpg")));
        // Two pictures in the clip data; the one listed first is the one that must open.
        ClipData picked = ClipData.newRawUri(null, first);
        picked.addItem(new ClipData.Item(Uri.fromFile(jpeg(new File(app.getCacheDir(), "second.jpg")))));
        shadowOf(site.get()).clickMenuItem(R.id.menu_chooseFromGallery);
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(site.get()).receiveResult(shadowOf(site.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertEquals(first.toString(), shadowOf(site.get()).getNextStartedActivity().getStringExtra("storedPhotoUri"));

        // Destroying the screen must unregister every sensor listener it added.
        site.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    // --- the screens ---

    private EditSectionFragmentActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSectionFragmentActivity.class)
                .putExtra("reportIdToView", report.getId());
        EditSectionFragmentActivity editor = Robolectric.buildActivity(EditSectionFragmentActivity.class, intent)
                .setup().get();
        // Idles so work the editor posts while starting has run before the test uses it.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** Picks the section in the drawer (portrait) or the section list (landscape), then a tab. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T tab(EditSectionFragmentActivity editor, int section, int tab) {
        ListView sections = editor.findViewById(R.id.list_slidermenu);
        // The drawer list exists only in portrait; the landscape layout uses android.R.id.list
        // instead.
        if (sections == null) {
            sections = editor.findViewById(android.R.id.list);
        }
        shadowOf(sections).performItemClick(section);
        shadowOf(Looper.getMainLooper()).idle();
        DetailTabsFragmentActivity tabs = (DetailTabsFragmentActivity) editor.getSupportFragmentManager()
                .findFragmentById(R.id.frame_container1);
        // Under Robolectric the tab host has no indicator views: choose the tab as a tap on one does.
        tabs.mTabHost.setCurrentTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment now in the tab content; its type is whatever the caller assigns it to.
        return (T) tabs.getChildFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private void save(EditSectionFragmentActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.menu_saveLocal);
        // The toast confirms the save, so a refused save fails here and not at a later assert.
        assertEquals("Successfully saved", ShadowToast.getTextOfLatestToast());
    }

    /** Answers OK to the dialog on top. */
    private static void confirm() {
        // Idles after the click so the dialog's action has run before the caller goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CheckBox optionBox(LanguageFragment language, String keyword) {
        ListView options = language.getView().findViewById(R.id.languageList);
        // findItemContainingText matches the row by its keyword; the check box is taken from that
        // row.
        return shadowOf(options).findItemContainingText(keyword).findViewById(R.id.languageCheck);
    }

    private static LanguageFragment.JavascriptAccessor page(LanguageFragment language) {
        // The object the fragment registered for the page; calling it does what the page's script
        // would do.
        return (LanguageFragment.JavascriptAccessor) shadowOf(language.webview).getJavascriptInterface("javascriptAccessor");
    }

    /** Types into a text box and leaves it, as a user moving on does. */
    private static void type(EditText box, String text) {
        // Focus is taken and then cleared so focus-change listeners see the user leave the box.
        box.requestFocus();
        box.setText(text);
        box.clearFocus();
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the word, ignoring case; the first match is
        // used and none throws.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** A button of the details screen; row n > 0 picks that data row's of a spreadsheet. */
    private static View button(DetailsFragment details, int row, int id) {
        // Row 0 uses the fragment's own view, for the buttons above the table.
        return (row == 0 ? details.getView() : details.spreadSheetTable.getChildAt(row)).findViewById(id);
    }

    /**
     * Opens the add_table_row dialog with the button and fills its inputs in cell order, the
     * first ones given; null keeps a value, "A|B" taps two choices.
     */
    private static void fillRow(View button, String... values) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        // The dialog may be shown after a delay, so time is advanced in 100 ms steps until a new
        // one appears.
        TestReports.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowAlertDialog.getLatestAlertDialog() != before;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TableLayout inputs = dialog.findViewById(R.id.table_addTableRow);
        for (int i = 0; i < values.length; i++) {
            View input = ((ViewGroup) ((ViewGroup) inputs.getChildAt(i)).getChildAt(1)).getChildAt(0);
            // A null leaves that input as it is.
            if (values[i] == null) {
                continue;
            } else if (input instanceof EditText) {
                // Focused before the text is set, as when a user taps into the box.
                input.requestFocus();
                ((EditText) input).setText(values[i]);
            } else {
                // Any other input opens a choice dialog; each label is looked up and clicked in
                // turn, then OK closes it.
                input.performClick();
                AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
                shadowOf(Looper.getMainLooper()).idle();
                List<CharSequence> items = Arrays.asList(shadowOf(choices).getItems());
                for (String choice : values[i].split("\\|")) {
                    shadowOf(choices).clickOnItem(items.indexOf(choice));
                }
                confirm();
            }
        }
        // Saves the row with only the inputs given changed.
        dialog.findViewById(R.id.btn_saveTableRow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The values a HORIZONTAL table shows, one per row beside its label. */
    private static List<String> shown(TableLayout horizontal) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < horizontal.getChildCount(); i++) {
            // The value is the second cell of each row, after its label.
            values.add(text(((ViewGroup) horizontal.getChildAt(i)).getChildAt(1)));
        }
        return values;
    }

    /** The values a SPREADSHEET table shows in its first row, after the header and actions. */
    private static List<String> firstRow(TableLayout spreadsheet) {
        // Child 0 is the header, so child 1 is the first data row.
        ViewGroup row = (ViewGroup) spreadsheet.getChildAt(1);
        List<String> values = new ArrayList<>();
        // Cell 0 holds the row's buttons, so values start at cell 1.
        for (int i = 1; i < row.getChildCount(); i++) {
            values.add(text(row.getChildAt(i)));
        }
        return values;
    }

    private static String text(View column) {
        // Each cell is a group whose first child is the text.
        return ((TextView) ((ViewGroup) column).getChildAt(0)).getText().toString();
    }

    /** The stored rows of the section's first detail table, each as its values. */
    private static List<List<String>> stored(Section section) {
        List<List<String>> rows = new ArrayList<>();
        // Only the section's first detail table is read.
        DBSyncDetailTable table = DBSyncDetailTable.syncDetailTable(section.details().get(0));
        for (DBSyncRowData row : table.syncRowDataList()) {
            List<String> values = new ArrayList<>();
            for (DBSyncRowDataField field : row.syncRowDatas()) {
                values.add(DBSyncRowDataField.syncRowDataHashMap(field).rowDataFieldValue);
            }
            rows.add(values);
        }
        return rows;
    }

    private static List<String> column(List<List<String>> rows, int column) {
        List<String> values = new ArrayList<>();
        for (List<String> row : rows) {
            values.add(row.get(column));
        }
        return values;
    }

    /**
     * The phone's section screen, opened as a tap on the section in the report's list opens it.
     * The list is opened once, since opening it drops the pending edits.
     */
    private ActivityController<EditSectionActivity> phone(int position) {
        if (reportList == null) {
            // Built once, as opening the list again drops the pending edits.
            reportList = Robolectric.buildActivity(ViewReportActivity.class,
                    new Intent().putExtra("reportIdToView", report.getId())).setup().get();
        }
        // Positions are those of the report's list, so 0, 2 and 4 are the sections named above.
        shadowOf(reportList.getListView()).performItemClick(position);
        ActivityController<EditSectionActivity> section = Robolectric.buildActivity(EditSectionActivity.class,
                shadowOf(reportList).getNextStartedActivity()).setup();
        // Idles so the section screen has finished setting up before it is used.
        shadowOf(Looper.getMainLooper()).idle();
        return section;
    }

    /** Opens the phone's assessment or recommendation dialog and finds a choice in it. */
    private static CompoundButton choice(View opener, String text) {
        opener.performClick();
        // The latest dialog is the one just opened; the choice is found by its text.
        return (CompoundButton) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** The table screen that the phone's section screen opened last. */
    private static DetailsActivity table(EditSectionActivity section) {
        // Built from the intent the section screen recorded last, so it must be called right after
        // that screen opened the table.
        DetailsActivity table = Robolectric.buildActivity(DetailsActivity.class, shadowOf(section).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return table;
    }

    /** The ids of the tables edited in a section, as its pending edit holds them. */
    private static List<Integer> pendingTables(Section section) {
        // "[]" when nothing is pending.
        String json = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("currentEdits", "[]");
        List<TransientSection> edits = new Gson().fromJson(json, new TypeToken<List<TransientSection>>() {}.getType());
        // Found by a TransientSection made from the section's id; none pending for it makes
        // indexOf return -1 and get throw.
        return edits.get(edits.indexOf(new TransientSection(section.getId()))).tableIdsList;
    }

    /** A small JPEG as the gallery holds it. */
    private static File jpeg(File file) throws IOException {
        // A 16 by 12 blank picture written as JPEG.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private Section section(int position) {
        // Position in the report's section list, not a section id.
        return Report.load(Report.class, report.getId()).sections().get(position);
    }

    /**
     * Searches the options of every section by keyword.
     */
    private Option option(String keyword) {
        for (Section section : Report.load(Report.class, report.getId()).sections()) {
            for (Option option : section.options()) {
                if (option.keyword.equals(keyword)) {
                    return option;
                }
            }
        }
        // The keyword is the error's message, so a missing option is named.
        throw new AssertionError(keyword);
    }

    private static List<String> recommendations(Section section) {
        List<String> texts = new ArrayList<>();
        // Only the texts are compared, so the tests see both which recommendations are stored and
        // in what order.
        for (DBSelectedRecommendations recommendation : section.selectedRecommendationsList()) {
            texts.add(recommendation.text);
        }
        return texts;
    }
}
