/*
 * Shows the options of one report section as a checkable list and edits the text of a checked
 * option in a web page inside the fragment. onCreateView loads the report and section from the
 * arguments and builds or restores two pieces of state: modifiedOptions, a map from option id to
 * checked state, and transientOptions, the edited texts keyed by defaultLanguageId. Checking a row
 * records the state, saves it, and loads the editor page with the option's current text through
 * the JavascriptAccessor bridge. The page's edits return through setEditedLanguageData,
 * saveOptionsList and save, which write every section's edits as one JSON list into the default
 * shared preferences. The static languageFragment holds the instance that most recently created
 * its view, and the touch listener and getLanguageFragmentParentActivity read it.
 */
package com.welrolor.fieldapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.TransientOption;
import com.welrolor.fieldapp.model.TransientSection;
import com.welrolor.fieldapp.model.db.Instruction;
import com.welrolor.fieldapp.model.db.Option;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.model.db.Section;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Fragment for showing the list of languages.
 */
public class LanguageFragment extends Fragment {

    /**
     * The modifiedOptions field. To hold the modified options.
     */
    Map<Long, Boolean> modifiedOptions = new HashMap<Long, Boolean>();

    /**
     * The adapter field. To get the OptionsAdapter.
     */
    private OptionsAdapter adapter;

    /**
     * The optionsList field. To get the list of options.
     */
    private ListView optionsList;

    /**
     * The instructionText  field. To hold instructions.
     */
    TextView instructionText;

    /**
     * The instructionButton field. To trigger the instruction.
     */
    ImageButton instructionButton;

    /**
     * The LanguageTitle field. To get the language title.
     */
    TextView LanguageTitle;

    /**
     * The selectedReport field. To get the selected report.
     */
    private Report selectedReport;

    /**
     * The currentSection field. To get the current section.
     */
    Section currentSection;

    /**
     * The languageFragment field. To get the fragment of language.
     */
    static LanguageFragment languageFragment;

    /**
     * The selectText field. To store the selected text.
     */
    ArrayList<String> selectText = new ArrayList<String>();

    /**
     * The jsAccessor field.
     */
    JavascriptAccessor jsAccessor;

    /**
     * The oldTextString field. To hold the previous text.
     */
    String oldTextString;

    /**
     * The languageData field. To hold the language data.
     */
    String languageData;

    /**
     * The richTextlayout field.
     * To get the rich text layout of the instruction text.
     */
    View richTextlayout;

    /**
     * The instructionTextlayout field.
     * To get the instruction text.
     */
    View instructionTextlayout;

    /**
     * The positionOfCurrentSection field.
     * To get the position of current section.
     */
    private int positionOfCurrentSection;

    /**
     * The webview field. To show the webview.
     */
    LanguageWebView webview;

    /**
     * The transientOptions field.
     * To hold the transient options.
     */
    List<TransientOption> transientOptions = new ArrayList<TransientOption>();

    /**
     * The option field. To get the option.
     */
    private Option option;

    /**
     * The pageOnlyLoadedOnce field.
     */
    public boolean pageOnlyLoadedOnce = false;

    /**
     * The checked field.
     */
    public boolean checked = false;

    /**
     * The views are looked up before displayCurrentSection runs, because it writes to
     * LanguageTitle and optionsList. currentSection is only set by that call, so the instruction
     * lookup below has to come after it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.language_view, container, false);

        optionsList = (ListView) rootView.findViewById(R.id.languageList);
        LanguageTitle = (TextView) rootView.findViewById(R.id.sectionTitle);
        instructionText = (TextView) rootView.findViewById(R.id.instructions);
        webview = (LanguageWebView) rootView
                .findViewById(R.id.webView1);
        // Set before the accessor is built, since the accessor keeps whatever instance this static
        // field holds at that moment.
        languageFragment = this;
        instructionTextlayout = rootView.findViewById(R.id.instruction_text_layout);
        richTextlayout = rootView.findViewById(R.id.rich_text_layout);
        // The editor area starts hidden and is shown only in portrait; checking an option shows it
        // in either orientation.
        richTextlayout.setVisibility(View.GONE);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            richTextlayout.setVisibility(View.VISIBLE);
        }

        // When there is saved state, the web view restores its own state first and the option
        // state then comes from the bundle rather than from the preferences.
        if (savedInstanceState != null) {
            LanguageWebView temp = (LanguageWebView) rootView.findViewById(R.id.webView1);
            temp.restoreState(savedInstanceState);
            displayCurrentSection(savedInstanceState);
        } else {
            displayCurrentSection(savedInstanceState);
        }
        webview.setFocusable(true);
        webview.setFocusableInTouchMode(true);

        webview.getSettings().setJavaScriptEnabled(true);
        // The bridge object exists from here on but is only registered with the web view once an
        // option is checked.
        jsAccessor = new JavascriptAccessor(languageFragment);

        // For displaying instructions for caption language data
        List<Instruction> instructions = currentSection.instructions();
        if (instructions != null && !instructions.isEmpty()) {
            instructionTextlayout.setVisibility(View.VISIBLE);
            // TextUtils.join takes each Instruction's toString, and the joined text is parsed as
            // HTML, where a newline is whitespace rather than a line break.
            instructionText.setText(Html.fromHtml(TextUtils.join("\n", instructions.toArray())));
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both maps go into the bundle under the keys that displayCurrentSection reads back on
        // restore.
        super.onSaveInstanceState(outState);
        if (webview != null) {
            webview.saveState(outState);
        }
        outState.putSerializable("modifiedOptions", (Serializable) modifiedOptions);
        outState.putSerializable("transientOptions", (Serializable) transientOptions);
    }

    /**
     * Returns the parent activity for getting the LanguageFragment.
     */
    public static Activity getLanguageFragmentParentActivity() {
        // Returns null until some instance has created its view.
        if (languageFragment != null) {
            return languageFragment.getActivity();
        }
        return null;
    }

    /**
     * Used for displaying current section.
     */
    private void displayCurrentSection(Bundle saveInstanceState) {
        // Both argument keys must be present, or neither is used; the report id then stays 0 and
        // the position keeps its current value, which is 0 for a new instance.
        Bundle bundle = getArguments();
        Long reportIdToView = 0L;
        if (bundle != null && bundle.containsKey("reportIdToView") && bundle.containsKey("position")) {
            reportIdToView = bundle.getLong("reportIdToView");
            positionOfCurrentSection = bundle.getInt("position");
        }
        selectedReport = Report.load(Report.class, reportIdToView);
        // The position must be a valid index into the report's sections list.
        currentSection = selectedReport.sections().get(positionOfCurrentSection);

        LanguageTitle.setText(currentSection.sectionName);

        // A fresh start rebuilds the state from the stored edits and the options, while a restart
        // takes both fields from the bundle. Display comes last because getView reads
        // modifiedOptions.
        if (saveInstanceState == null) {
            setOptionValues();
        } else {
            modifiedOptions = (Map<Long, Boolean>) saveInstanceState.getSerializable("modifiedOptions");
            transientOptions = (List<TransientOption>) saveInstanceState.getSerializable("transientOptions");
        }
        displayOptions();
    }

    /**
     * Assigns the option values to current section.
     */
    private void setOptionValues() {
        // If the section has no option list, both fields keep their current values. Otherwise
        // there are three sources: stored languageOptions and options are used as they are when
        // present, and any missing part is built from the options. An option counts as selected
        // when either includedOnSetup or selected is true, so includedOnSetup false and selected
        // true gives true.
        List<Option> options = currentSection.options();
        if (options != null) {
            transientOptions = new ArrayList<TransientOption>();
            modifiedOptions = new HashMap<Long, Boolean>();
            TransientSection ts = getTransientSection();
            if (ts != null) {
                if (ts.languageOptions != null) {
                    // The stored map object itself becomes the working map, so later puts change
                    // it directly.
                    modifiedOptions = ts.languageOptions;
                } else {
                    for (Option o : options) {
                        boolean selected = o.includedOnSetup || o.selected;
                        modifiedOptions.put(o.getId(), selected);
                    }
                }
                // An empty stored list is treated like a missing one and rebuilt from the options.
                if (ts.options != null && ts.options.size() > 0) {
                    transientOptions = ts.options;
                } else {
                    for (Option o : options) {
                        TransientOption tOption = new TransientOption();
                        tOption.defaultLanguageId = o.defaultLanguageId;
                        tOption.text = o.text;
                        boolean selected = o.includedOnSetup || o.selected;
                        tOption.selected = selected;
                        transientOptions.add(tOption);
                    }
                }
            } else {
                // With nothing stored, a single loop fills both structures.
                for (Option o : options) {
                    TransientOption tOption = new TransientOption();
                    tOption.defaultLanguageId = o.defaultLanguageId;
                    tOption.text = o.text;
                    boolean selected = o.includedOnSetup || o.selected;
                    tOption.selected = selected;
                    transientOptions.add(tOption);
                    modifiedOptions.put(o.getId(), selected);
                }
            }
        }

    }

    /**
     * Used for displaying the languages.
     */
    private void displayOptions() {
        // A new adapter is built on every call, over the section's current option list.
        List<Option> options = currentSection.options();
        if (options != null) {
            adapter = new OptionsAdapter(getActivity(),
                    R.layout.report_option_item, options);
            optionsList.setAdapter(adapter);
        } else {
            adapter = null;
        }

        ViewGroup vg = (ViewGroup) optionsList.getParent();
        // INVISIBLE keeps the list's space in the layout while hiding the parent group when there
        // is nothing to pick.
        if (options == null || options.size() == 0) {
            vg.setVisibility(View.INVISIBLE);
        } else {
            vg.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Used for saving the data.
     */
    private boolean save(String parmLanguageData) {
        // Releases any orientation lock from changeOrient back to sensor control before writing.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        this.languageData = parmLanguageData;
        // The full stored list and this section's entry are read separately, so indexOf finds the
        // entry only if TransientSection.equals matches the two copies.
        List<TransientSection> tsections = getTransientEdits();
        TransientSection tsection = getTransientSection();

        int tindex = -1;
        if (tsection == null) {
            tsection = new TransientSection(currentSection.getId());
        } else {
            tindex = tsections.indexOf(tsection);
        }
        // A null field leaves the value that was already stored for that part in place.
        if (transientOptions != null) {
            tsection.options = transientOptions;
        }
        if (modifiedOptions != null) {
            tsection.languageOptions = modifiedOptions;
        }
        // The section text is overwritten with whatever languageData holds, including null when no
        // edit has been received yet.
        tsection.text = languageData;
        // An existing entry is replaced at its index, and a new one is appended, so each section
        // appears at most once as far as equals tells them apart.
        if (tindex > -1) {
            tsections.set(tindex, tsection);
        } else {
            tsections.add(tsection);
        }
        return saveTransients(tsections);
    }

    /**
     * Gets the stored transient section of the current section, or null if none.
     */
    private TransientSection getTransientSection() {
        // The lookup builds a new TransientSection from the section id and finds a stored entry
        // only through its equals. A missing key reads as "[]", which gives an empty list and
        // therefore null.
        Gson gson = new Gson();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        String json = prefs.getString("currentEdits", "[]");
        Type listType = new TypeToken<List<TransientSection>>() {
        }.getType();
        List<TransientSection> tsections = gson.fromJson(json, listType);
        TransientSection tsection = new TransientSection(
                currentSection.getId());

        if (tsections != null) {
            int index = tsections.indexOf(tsection);
            if (index > -1) {
                return tsections.get(index);
            }
        }
        return null;

    }

    /**
     * Gets the transient sections stored in the preferences.
     */
    private List<TransientSection> getTransientEdits() {
        // Never returns null, so callers can add to the result directly.
        Gson gson = new Gson();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        String json = prefs.getString("currentEdits", "[]");
        Type listType = new TypeToken<List<TransientSection>>() {
        }.getType();
        List<TransientSection> tsections = gson.fromJson(json, listType);
        if (tsections == null) {
            tsections = new ArrayList<TransientSection>();
        }

        return tsections;
    }

    /**
     * Saves the transients.
     */
    private boolean saveTransients(List<TransientSection> parmTransients) {
        Gson gson = new Gson();
        SharedPreferences.Editor prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).edit();

        // The same JSON is written under both keys in one edit.
        String json = gson.toJson(parmTransients);
        prefs.putString("currentEdits", json);
        prefs.putString("TotalEdits", json);

        // commit writes synchronously and reports success, which the bridge uses to decide whether
        // to show its toast.
        if (prefs.commit()) {
            return true;
        }
        return false;
    }

    /**
     * Stores the edited text for the current option and saves it.
     */
    public boolean saveOptionsList(final String editedText) {
        // Relies on the option field, which only languageIsSelected sets, so an option must have
        // been checked before the page can save.
        TransientOption tOption = new TransientOption();
        tOption.defaultLanguageId = option.defaultLanguageId;
        int pos = -1;
        if (transientOptions != null && transientOptions.size() > 0) {
            for (TransientOption to : transientOptions) {
                // Entries are matched by defaultLanguageId. A match is replaced by a new entry
                // that holds the id, the text and the match's selected flag.
                if (to.defaultLanguageId == tOption.defaultLanguageId) {
                    pos = transientOptions.indexOf(to);
                    break;
                }
            }
            // A match keeps its list position. For example, with entries for ids 3 and 7 and an
            // edit of id 7, index 1 is replaced by the new text and keeps its selected flag, while
            // an unmatched id is appended with the default flag.
            if (pos > -1) {
                tOption.text = editedText;
                tOption.selected = transientOptions.get(pos).selected;
                transientOptions.set(pos, tOption);
            } else {
                tOption.text = editedText;
                transientOptions.add(tOption);
            }
        } else {
            tOption.text = editedText;
            transientOptions.add(tOption);
        }
        // The edited text becomes the section text as well as the option entry's text.
        return save(tOption.text);
    }

    /**
     * Provides adapter for the options.
     */
    class OptionsAdapter extends ArrayAdapter<Option> {

        public OptionsAdapter(Context context, int textViewResourceId,
                              List<Option> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The option is captured here for the check listener, while the row click below works
            // out its own item from the view's place in the list.
            final Option opt = getItem(position);
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Rows are inflated without a parent and only when no recycled view is passed in.
                convertView = vi.inflate(R.layout.report_option_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.keyword);
            final CheckBox cb = (CheckBox) convertView.findViewById(R.id.languageCheck);
            if (opt.keyword != null && !opt.keyword.isEmpty()) {
                tv.setText(opt.keyword);
            } else {
                // Options with a null or empty keyword are all shown with the same placeholder
                // label.
                tv.setText("No Label");
            }
            // A row tap never toggles the box. It only reopens the editor for the option when its
            // box is already checked.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // Depends on the layout placing the check box as the row's second child.
                    CheckBox clickedCheckBox = (CheckBox) ((ViewGroup) arg0).getChildAt(1);
                    if (clickedCheckBox.isChecked()) {
                        final int pos = optionsList.getPositionForView(((ViewGroup) arg0));
                        Option o = getItem(pos);
                        languageIsSelected(o, true);
                    }
                }
            });
            // The check is set with no listener attached, so binding a row, recycled or not,
            // shows this option's state and neither selects it nor loads the editor page.
            cb.setOnCheckedChangeListener(null);
            // With no map, every box shows unchecked.
            cb.setChecked(modifiedOptions != null && isOptionSelected(opt));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Checking opens the editor for the option, and unchecking records the change
                    // and hides the editor.
                    if (isChecked) {
                        languageIsSelected(opt, isChecked);
                        richTextlayout.setVisibility(View.VISIBLE);
                    } else {
                        languageIsDeSelected(opt, isChecked);
                    }
                }

            });

            return convertView;
        }

        /**
         * Locks the requested orientation to the current one.
         */
        public void changeOrient() {
            // Pins the activity to the orientation it has now, so a rotation does not recreate the
            // fragment while editing; save later hands it back to the sensor.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        }

        /**
         * Handles the selection of a language and loads its text into the editor.
         */
        public void languageIsSelected(Option opt, boolean isChecked) {
            // checked mirrors the last select or deselect, and the editor area is shown before
            // anything is loaded.
            int index = -1;
            checked = true;
            richTextlayout.setVisibility(View.VISIBLE);
            long optionId = opt.getId();
            // The state is recorded by option id and stored before the option is loaded.
            modifiedOptions.put(optionId, isChecked);
            save(languageData);
            // The option is loaded only for a positive id, so otherwise the field keeps the last
            // loaded option and the block below runs with it.
            if (optionId > 0) {
                option = Option.load(Option.class, optionId);
            }

            if (option != null) {
                // With stored edits, the editor starts from the stored text for the matching
                // defaultLanguageId. With no match, or with nothing stored, the option's own text
                // is used and added as a new entry, so later edits replace it in saveOptionsList.
                if (getTransientSection() != null) {
                    if (transientOptions != null) {
                        for (TransientOption to : transientOptions) {
                            if (to.defaultLanguageId == option.defaultLanguageId) {
                                index = transientOptions.indexOf(to);
                                break;
                            }
                        }
                    }
                    if (index > -1) {
                        TransientOption topt = transientOptions.get(index);
                        oldTextString = topt.text;
                    } else {
                        TransientOption topt = new TransientOption();
                        topt.defaultLanguageId = opt.defaultLanguageId;
                        topt.text = opt.text;
                        transientOptions.add(topt);
                        oldTextString = topt.text;
                    }
                } else {
                    TransientOption topt = new TransientOption();
                    topt.defaultLanguageId = opt.defaultLanguageId;
                    topt.text = opt.text;
                    transientOptions.add(topt);
                    oldTextString = topt.text;
                }

                // Each touch pins the orientation and saves the section with the text held by the
                // static instance. On a press, the keyboard is shown after 1200 ms. Returning
                // false lets the web view handle the touch too.
                webview.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View arg0, MotionEvent arg1) {
                        changeOrient();
                        save(LanguageFragment.languageFragment.languageData);
                        if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                            webview.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) webview.getContext().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(webview, 0);
                                }
                            }, 1200);
                        }
                        return false;
                    }

                });
                richTextlayout.setVisibility(View.VISIBLE);

                // The text and title are set on the bridge before the page loads, so the page can
                // read them as it starts.
                webview.getSettings().setJavaScriptEnabled(true);
                jsAccessor.setLanguageData(oldTextString);
                // The title becomes the keyword plus a suffix, so a keyword of French gives French
                // - Edit Language.
                jsAccessor.setEditLanguageTitle(opt.keyword);
                // The page script reaches the bridge under this name. An object added this way
                // becomes visible to pages loaded afterwards, which the loadUrl below provides.
                webview.addJavascriptInterface(jsAccessor, "javascriptAccessor");
                webview.setWebViewClient(new WebViewClient());
                webview.loadUrl("file:///android_asset/data1.html");
                pageOnlyLoadedOnce = true;
            }
        }

        /**
         * Used when a language is deselected.
         */
        public void languageIsDeSelected(Option opt, boolean isChecked) {
            // Records the unchecked state and saves it. The option's edited text stays in
            // transientOptions and in the stored section.
            long optionId = opt.getId();
            modifiedOptions.put(optionId, isChecked);
            save(languageData);

            checked = false;
            richTextlayout.setVisibility(View.GONE);
        }
    }

    /**
     * The bridge between the editor page and this fragment. It holds the text and title the page
     * reads, and it passes saved edits back to saveOptionsList.
     */
    class JavascriptAccessor {
        String languageData;

        String editLanguageTitle = "Edit Language";

        int htmlFormat = 0;

        /**
         * Fragment for activity
         */
        LanguageFragment languageFragment;

        public JavascriptAccessor(LanguageFragment context) {
            this.languageFragment = context;
        }

        /**
         * Sets the title as given, without the suffix that setEditLanguageTitle adds.
         */
        public JavascriptAccessor(LanguageFragment context, String languageTitle) {
            this.languageFragment = context;
            this.editLanguageTitle = languageTitle;
        }

        @JavascriptInterface
        public void setEditLanguageTitle(String languageTitle) {
            // The suffix is appended on every call, so the title depends only on the last keyword
            // passed in.
            this.editLanguageTitle = languageTitle + " - Edit Language";
        }

        @JavascriptInterface
        public String getEditLanguageTitle() {
            return editLanguageTitle;
        }

        @JavascriptInterface
        public void setLanguageData(String data) {
            languageData = data;
        }

        @JavascriptInterface
        public String getLanguageData() {
            return languageData;
        }

        @JavascriptInterface
        public int getHtmlFormat() {
            return htmlFormat;
        }

        @JavascriptInterface
        public void setHtmlFormat(int htmlFormat) {
            this.htmlFormat = htmlFormat;
        }

        @JavascriptInterface
        public void setEditedLanguageData(final String editedData) {
            // Unlike the other accessors, the text is stored as received, with no bracket
            // conversion. A toast is shown only if the preferences write succeeds. The page calls
            // in on its bridge thread, so the save runs on the UI thread, which also uses the lists.
            languageData = editedData;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (saveOptionsList(editedData)) {
                        Toast.makeText(getActivity(), "Save Successful..", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }

    /**
     * Checks whether the option is selected or not.
     */
    private boolean isOptionSelected(Option opt) {
        // Looks in three places in order: the in-memory map, then the stored languageOptions, then
        // the option's own flags. For example, with id 5 missing from the map and stored as false,
        // the box shows unchecked even if includedOnSetup is true. A null value found at any level
        // gives false.
        boolean result = false;

        if (modifiedOptions.containsKey(opt.getId())) {
            Boolean ob = modifiedOptions.get(opt.getId());
            if (ob != null) {
                result = ob;
            }
        } else {
            // Reached for ids that are not in the map, which reads and parses the stored edits
            // once for each such row bound.
            TransientSection tSection = getTransientSection();
            if (tSection != null) {
                if (tSection.languageOptions != null
                        && tSection.languageOptions.containsKey(opt
                        .getId())) {
                    Boolean ob = tSection.languageOptions.get(opt
                            .getId());
                    if (ob != null) {
                        result = ob;
                    }
                } else {
                    result = opt.selected || opt.includedOnSetup;
                }
            } else {
                result = opt.selected || opt.includedOnSetup;
            }
        }
        return result;

    }

}
