/*
 * Opens one option of a report section in a WebView page whose JavaScript bridge is given the
 * option's current text; callSave takes edited text back. Pending edits are kept in default
 * preferences under "currentEdits", and copied to "TotalEdits", as a JSON list of
 * TransientSection. Each TransientSection holds TransientOption entries matched by
 * defaultLanguageId. onCreate loads the report and section from intent extras and fills
 * transientOptions through setOptionValues, then picks or adds the entry for this option's
 * language. Edits are written back along the path callSave, saveOptionsList, save, saveTransients.
 * getTransientSection and getTransientEdits decode the preferences again on every call, so they
 * reflect the last commit.
 */
package com.welrolor.fieldapp.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.TransientOption;
import com.welrolor.fieldapp.model.TransientSection;
import com.welrolor.fieldapp.model.db.Option;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.model.db.Section;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class SingleOptionActivity extends EDRActivity {
    private Option option;

    @InjectView(R.id.title)
    TextView title;
    /**
     * Working copy of the section's per-language entries. setOptionValues replaces it, possibly
     * with the list decoded from preferences.
     */
    List<TransientOption> transientOptions = new ArrayList<>();
    Section currentSection;
    private int viewPosition;

    private int positionOfCurrentSection;
    private Report selectedReport;
    int sectionID;
    WebView webview;
    String mimeType = "text/html";
    String encoding = "utf-8";
    String baseWebUrl = "file:///android_asset/data.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useBackIconInActionBar();
        setContentView(R.layout.display_instruction);
        webview = (WebView) findViewById(R.id.webView);
        // With the default of 0 no option is loaded, so the title text and the web page are never
        // set up.
        long optionId = getIntent().getLongExtra("optionId", 0);
        sectionID = getIntent().getExtras().getInt("sectionId");
        viewPosition = getIntent().getExtras().getInt("viewPosition");
        // This must run before getTransientSection below, because it sets currentSection, whose id
        // keys every lookup.
        displayCurrentSection();
        if (optionId > 0) {
            option = Option.load(Option.class, optionId);
        }
        if (option != null) {

            // When a stored section exists, the first entry with this option's language is reused.
            // If none exists, one is built from the option's text, appended and persisted at once.
            if (getTransientSection() != null) {
                // find the stored edit for this option's language
                int index = -1;
                if (transientOptions != null) {
                    for (TransientOption entry : transientOptions) {
                        if (entry.defaultLanguageId == option.defaultLanguageId) {
                            index = transientOptions.indexOf(entry);
                            break;
                        }
                    }
                }
                if (index > -1) {
                    TransientOption entry = transientOptions.get(index);
                    oldTextString = entry.text;
                } else {
                    TransientOption transientOption = new TransientOption();
                    transientOption.defaultLanguageId = option.defaultLanguageId;
                    transientOption.text = option.text;
                    transientOptions.add(transientOption);
                    oldTextString = transientOption.text;
                    // The section text written here is whatever the languageData field holds at
                    // this point.
                    save(languageData);
                }
            } else {
                // With no stored section, setOptionValues has already added this language's
                // entry, which exists only in memory until callSave writes it.
                TransientOption transientOption = new TransientOption();
                transientOption.defaultLanguageId = option.defaultLanguageId;
                transientOption.text = option.text;
                if (!transientOptions.contains(transientOption))
                    transientOptions.add(transientOption);
                oldTextString = transientOption.text;
                Log.e("text", "" + oldTextString);

            }
            // Html.fromHtml renders markup in the section name as styled text.
            title.setText(Html.fromHtml(option.section.sectionName));


            Log.e("text mobile", "" + oldTextString);

            webview.getSettings().setJavaScriptEnabled(true);
            webview.requestFocus(View.FOCUS_DOWN);
            final JavascriptAccessor_Single jsAccessor = new JavascriptAccessor_Single(this);
            // The bridge starts from the same text kept in oldTextString, which hasChanges
            // compares against later.
            jsAccessor.setLanguageData(oldTextString);
            webview.addJavascriptInterface(jsAccessor, "javascriptAccessor");
            webview.setWebViewClient(new WebViewClient());
            // This local variable shadows the field, so the page loaded is data1.html from assets.
            String baseWebUrl = "file:///android_asset/data1.html";
            webview.loadUrl(baseWebUrl);
        }
        getFonts().sectionTitle(title);
    }

    private void displayCurrentSection() {


        long id = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Both keys are required; without them the id and the position stay 0.
            if (extras.containsKey("reportIdToView") && extras.containsKey("position")) {
                id = extras.getLong("reportIdToView");
                positionOfCurrentSection = extras.getInt("position");
            }
        }
        selectedReport = Report.load(Report.class, id);

        Log.e("selectedReport", "-->" + selectedReport);
        // The loaded report must exist and the position must be inside its section list, or this
        // line throws.
        currentSection = selectedReport.sections().get(positionOfCurrentSection);

        setOptionValues();

    }

    /**
     * There are three cases. A stored section with options makes its stored list the working list,
     * so stored text and selected flags win over the database. A stored section with no options
     * rebuilds the list from the database options and persists it. No stored section builds the
     * list from the database in memory only.
     */
    private void setOptionValues() {
        List<Option> optionlist = currentSection.options();
        if (optionlist != null) {
            transientOptions = new ArrayList<TransientOption>();
            TransientSection transientSection = getTransientSection();
            if (transientSection != null) {
                if (transientSection.options != null && transientSection.options.size() > 0) {
                    transientOptions = transientSection.options;
                } else {
                    for (Option entry : optionlist) {
                        TransientOption transientOption = new TransientOption();
                        transientOption.defaultLanguageId = entry.defaultLanguageId;
                        transientOption.text = entry.text;
                        transientOption.selected = entry.selected;
                        transientOptions.add(transientOption);
                    }
                    save(languageData);
                }
            } else {
                for (Option entry : optionlist) {
                    TransientOption transientOption = new TransientOption();
                    transientOption.defaultLanguageId = entry.defaultLanguageId;
                    transientOption.text = entry.text;
                    transientOption.selected = entry.selected;
                    transientOptions.add(transientOption);
                }
                if (optionlist.size() == 0) {
                }

            }
        }
    }

    /**
     * Sets the section text and options on the stored entry for currentSection, replacing it in
     * place or appending a new one, then rewrites the whole list. For example, with stored
     * sections [A, B] where B is this section, index 1 is replaced.
     */
    private boolean save(String parmLanguageData) {
        this.languageData = parmLanguageData;
        List<TransientSection> currentTransientEdits = getTransientEdits();
        TransientSection sectionTransientEdit;
        int index = -1;
        // This is a second, separate decode, so the index is found by equality rather than by
        // object identity.
        sectionTransientEdit = getTransientSection();
        if (sectionTransientEdit == null) {
            sectionTransientEdit = new TransientSection(currentSection.getId());
        } else {
            index = currentTransientEdits.indexOf(sectionTransientEdit);
        }
        // If transientOptions is null, the stored entry keeps its earlier options.
        if (transientOptions != null)
            sectionTransientEdit.options = transientOptions;
        sectionTransientEdit.text = languageData;

        if (index > -1)
            currentTransientEdits.set(index, sectionTransientEdit);
        else
            currentTransientEdits.add(sectionTransientEdit);
        // Returns the commit result, so false means the preferences write failed.
        return saveTransients(currentTransientEdits);
    }

    private TransientSection getTransientSection() {
        // The "[]" default makes an empty preferences key decode to an empty list.
        List<TransientSection> sectionTransientEdits = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("currentEdits", "[]"), new TypeToken<List<TransientSection>>() {
        }.getType());

        TransientSection sectionTransientEdit = new TransientSection(currentSection.getId());

        if (sectionTransientEdits != null) {
            int index = sectionTransientEdits.indexOf(sectionTransientEdit);
            if (index > -1)
                return sectionTransientEdits.get(index);
        }

        return null;
    }

    private List<TransientSection> getTransientEdits() {
        List<TransientSection> transients =
                new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("currentEdits", "[]"), new TypeToken<List<TransientSection>>() {
                }.getType());
        // A null decode is replaced by an empty list so that save can append to it.
        return transients != null ? transients : new ArrayList<TransientSection>();
    }

    private boolean saveTransients(List<TransientSection> transients) {
        Log.e("save Data", " transients" + transients);
        Gson gson = new Gson();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("currentEdits", gson.toJson(transients));
        // Both keys receive identical JSON.
        editor.putString("TotalEdits", gson.toJson(transients));
        if (editor.commit())
            return true;
        return false;
    }


    /**
     * Returns true only when the opening text is non-empty and differs from languageData. For
     * example, "abc" against "abd" gives true, while an empty opening text gives false whatever
     * was typed.
     */
    private boolean hasChanges() {
        Log.e("current commend ", "test has changed" + languageData);
        Log.e("richTextState before ", "languageFragment.oldTextString" + oldTextString);
        Log.e("richTextState before ", "languageFragment.oldTextString" + oldTextString.equals(languageData));
        boolean richTextState = (!TextUtils.isEmpty(oldTextString) && !oldTextString.equals(languageData));
        Log.e("richTextState ", "richTextState" + richTextState);
        if (richTextState) {
            return true;
        }

        return false;

    }


    /**
     * oldTextString holds the text as first shown; languageData holds the latest text passed to
     * save.
     */
    String oldTextString, languageData;

    public void callSave(final String inLanguageData)

    {
        // Focus is only moved up when the web view holds it; in the other case only a log line is
        // written.
        if (webview.hasFocus()) {
            webview.requestFocus(View.FOCUS_UP);

        } else {
            Log.d("just for testing", "javascript interface class");
        }

        languageData = inLanguageData;
        saveOptionsList(inLanguageData);
    }

    /**
     * Requires option to be loaded. For example, with entries for languages 1 and 2 and option
     * language 2, index 1 is replaced. The new object keeps the old entry's selected flag.
     */
    public boolean saveOptionsList(String editedText) {
        // A new object replaces the matched entry instead of editing the existing one.
        TransientOption transientOption = new TransientOption();
        transientOption.defaultLanguageId = option.defaultLanguageId;

        int index = -1;
        if (transientOptions != null && transientOptions.size() > 0) {
            for (TransientOption entry : transientOptions) {
                if (entry.defaultLanguageId == transientOption.defaultLanguageId) {
                    index = transientOptions.indexOf(entry);
                    break;
                }
            }
            if (index > -1) {
                transientOption.text = editedText;
                transientOption.selected = transientOptions.get(index).selected;
                transientOptions.set(index, transientOption);
            } else {
                // With no matching language, the new entry is appended with selected left at its
                // default.
                transientOption.text = editedText;
                transientOptions.add(transientOption);
            }
        } else {
            transientOption.text = editedText;
            transientOptions.add(transientOption);

        }
        // The edited text also becomes the section-level text written by save.
        return save(transientOption.text);
    }
}
