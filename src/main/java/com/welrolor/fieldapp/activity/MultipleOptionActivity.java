/*
 * Shows one option of a report section as editable text in a WebView and keeps per-language option
 * edits as JSON in the default shared preferences. onCreate loads the report and section first,
 * because every edit lookup keys on currentSection's id. The starting text comes from stored edits
 * when present, else from the database, and is handed to a JavaScript accessor before the page
 * loads. Text passed to callSave updates the working list transientOptions, and save rereads the
 * stored list and replaces or appends this section's entry. The select and unselect menu items
 * finish with a result naming the option.
 */
package com.welrolor.fieldapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class MultipleOptionActivity extends EDRActivity
{
    /**
     * position and positionOfCurrentSection are both read from the "position" extra; position,
     * like viewPosition, is only echoed back in the menu result.
     */
    private int position, viewPosition;
    String mimeType = "text/html";
    String encoding = "utf-8";
    String baseWebUrl = "file:///android_asset/data.html";
    private Option option;
    /**
     * languageData holds the last text given to callSave and becomes the stored section's text on
     * each save; oldTextString is the starting text handed to the page.
     */
    String languageData, oldTextString, webViewData;
    int sectionID;
    @InjectView(R.id.title) TextView title;
    WebView webview;
    Section currentSection;
    /**
     * Working per-language list for the current section; setOptionValues replaces it, and save
     * writes this whole list as the stored section's options.
     */
    List<TransientOption> transientOptions = new ArrayList<TransientOption>();
    private int positionOfCurrentSection;
    private Report selectedReport;


    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        useBackIconInActionBar();
        setContentView(R.layout.display_instruction);
        webview = (WebView) findViewById(R.id.webView);
		
		
        // A missing optionId gives 0, which leaves option null, so the text lookup and WebView
        // setup below are skipped.
        long option_id = getIntent().getLongExtra("optionId", 0L);
        sectionID = this.getIntent().getExtras().getInt("sectionId");
		viewPosition = this.getIntent().getExtras().getInt("viewPosition");
        // Must run before the option block: it fills currentSection and transientOptions, which
        // the lookups below read.
        displayCurrentSection();

        if (option_id > 0L)
        {
            option = Option.load(Option.class, option_id);
        }

        if (option != null)
        {
        	// With stored edits for this section, an entry whose defaultLanguageId equals the
        	// option's supplies the text; if none matches, the database text is appended and saved
        	// at once, so the stored section gains this language.
        	if(this.getTransientSection()!=null){
        		int index=-1;
        		if(transientOptions!=null)
        		{
        			for(TransientOption t: transientOptions){
        				if(t.defaultLanguageId==option.defaultLanguageId){
        					index = this.transientOptions.indexOf(t);
        					break;
        				}
        			}
        		}
        		if(index > -1){
        			oldTextString = transientOptions.get(index).text;
        		}else{
        			TransientOption transientopt = new TransientOption();
        			transientopt.defaultLanguageId=option.defaultLanguageId;
        			transientopt.text = option.text;
        			this.transientOptions.add(transientopt);
        			oldTextString = transientopt.text;
        			save();
        		}
        	}else{
        		// Without stored edits, setOptionValues has already added this language's entry.
        		TransientOption transientopt = new TransientOption();
    			transientopt.defaultLanguageId=option.defaultLanguageId;
    			transientopt.text = option.text;
    			if(!this.transientOptions.contains(transientopt))
    				this.transientOptions.add(transientopt);
    			oldTextString = transientopt.text;
    			Log.e("text", oldTextString+"");
        	}	
            title.setText(Html.fromHtml(option.section.sectionName));
            webview.getSettings().setJavaScriptEnabled(true);
            webview.requestFocus(View.FOCUS_DOWN);
            // The accessor receives the starting text and is registered as javascriptAccessor
            // before loadUrl, since a WebView exposes added interfaces only to pages loaded
            // afterwards.
            final JavascriptAccessor_Multiple ja = new JavascriptAccessor_Multiple(this);
            ja.setLanguageData(oldTextString);
            webview.addJavascriptInterface(ja, "javascriptAccessor");
            // A plain WebViewClient keeps navigation inside this WebView instead of handing it to
            // another app.
            webview.setWebViewClient(new WebViewClient());
            webview.loadUrl("file:///android_asset/data1.html");
        }

        position = this.getIntent().getExtras().getInt("position");
        getFonts().sectionTitle(title);

    }

    private void displayCurrentSection() {
        Bundle extras = getIntent().getExtras();

        long reportId = 0;

        // Both keys must be present; otherwise reportId stays 0 and positionOfCurrentSection stays
        // 0, so the first section is taken.
        if (extras != null && extras.containsKey("reportIdToView") && extras.containsKey("position")) {
            reportId = extras.getLong("reportIdToView");
            positionOfCurrentSection = extras.getInt("position");
        }
        selectedReport = Report.load(Report.class, reportId);
        List<Section> sections = selectedReport.sections();
        currentSection = sections.get(positionOfCurrentSection);
        setOptionValues();
    }

    /**
     * When the stored section has a non-empty options list, that list is used as is; otherwise,
     * with or without a stored section, one entry per database option is copied with its language
     * id, text and selected flag. A null options() result leaves transientOptions as it was.
     */
    private void setOptionValues() {
        List<Option> optionValues = this.currentSection.options();
        if (optionValues != null)
        {
        	transientOptions= new ArrayList<TransientOption>();
        	TransientSection transientSec = getTransientSection();
        	if(transientSec!=null){
        		if(transientSec.options != null && transientSec.options.size()>0){
        			transientOptions=transientSec.options;
        		}else{
                	for(Option myOption: optionValues){
            			TransientOption transientOption= new TransientOption();
            			transientOption.defaultLanguageId = myOption.defaultLanguageId;
            			transientOption.text = myOption.text;
            			transientOption.selected = myOption.selected;
            			transientOptions.add(transientOption);
            		}
        		}
        	}else{
        		for(Option myOption: optionValues){
        			TransientOption transientOption= new TransientOption();
        			transientOption.defaultLanguageId = myOption.defaultLanguageId;
        			transientOption.text = myOption.text;
        			transientOption.selected = myOption.selected;
        			transientOptions.add(transientOption);
        		}
        	}
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
        invalidateOptionsMenu();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.language_option, menu);
        // The "selected" extra decides which single item is visible: true shows unselect, false
        // shows select.
        boolean selectedState = getIntent().getExtras().getBoolean("selected");
        MenuItem select = menu.findItem(R.id.menu_select);
        MenuItem unselect = menu.findItem(R.id.menu_unselect);

        if (selectedState)
        {
            select.setVisible(false);
            unselect.setVisible(true);
        }
        else
        {
            select.setVisible(true);
            unselect.setVisible(false);
        }

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both items return RESULT_OK with the same optionId, position and viewPosition; only the
        // "selected" boolean differs, and the activity finishes right after.
        Intent result = new Intent();
        result.putExtra("optionId", option.getId());
        result.putExtra("position", position);
		result.putExtra("viewPosition", viewPosition);

        switch (item.getItemId())
        {
            case R.id.menu_select:
                result.putExtra("selected", true);
                setResult(RESULT_OK, result);
                finish();
                return true;

            case R.id.menu_unselect:
                result.putExtra("selected", false);
                setResult(RESULT_OK, result);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
	/**
	 * Rereads the stored list so the index refers to what preferences hold now; a section without
	 * a stored entry gets a new one keyed by its id and is appended. Options are replaced only
	 * when transientOptions is non-null, while the text is always overwritten with languageData.
	 */
	private void save(){
		List<TransientSection> transients = this.getTransientEdits();
		int index = -1;
		TransientSection transientSection = this.getTransientSection();
		if (transientSection == null) {
			transientSection = new TransientSection(currentSection
					.getId().longValue());
		} else {
			index = transients.indexOf(transientSection);
		}

		if(transientOptions!=null)
			transientSection.options=transientOptions;
		transientSection.text = languageData;
		if (index > -1) {
			transients.set(index, transientSection);
		} else {
			transients.add(transientSection);
		}
		saveTransients(transients);
	}
	
	/**
	 * Matches by indexOf against a fresh TransientSection built from the section id. The list is
	 * parsed anew on every call, so the returned entry is a separate copy and changing it stores
	 * nothing until save writes the list back; null when no entry exists.
	 */
	private TransientSection getTransientSection() {
		TransientSection transientSection = null;

		List<TransientSection> transients = this.getTransientEdits();

		TransientSection newTransientSection = new TransientSection(currentSection
				.getId().longValue());

		if (transients != null) {
			int index = transients.indexOf(newTransientSection);

			if (index > -1) {
				transientSection = transients.get(index);
			}
		}

		return transientSection;
	}
	
	/**
	 * An absent key parses the default "[]" into an empty list, and a null parse result is also
	 * replaced by an empty list, so callers never receive null.
	 */
	private List<TransientSection> getTransientEdits() {
		Gson gson = new Gson();
		Type type = new TypeToken<List<TransientSection>>() {
		}.getType();
		List<TransientSection> transients = gson.fromJson(
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getString("currentEdits", "[]"),
				type);
		if (transients == null) {
			transients = new ArrayList<TransientSection>();
		}

		return transients;
	}
	
	/**
	 * The same JSON goes under both "currentEdits" and "TotalEdits"; commit writes synchronously
	 * before returning.
	 */
	private void saveTransients(List<TransientSection> transients) {
		Gson gson = new Gson();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("currentEdits", gson.toJson(transients));
		editor.putString("TotalEdits", gson.toJson(transients));
		editor.commit();
	}

	/**
	 * languageData is set before saveOptionsList, so the save it triggers also stores this text as
	 * the section text.
	 */
	public void callSave(String text){
		if(webview.hasFocus()==true)
			webview.requestFocus(View.FOCUS_UP);
		else
			Log.d("just for testing", "javascript interface class");

		this.languageData = text;
		saveOptionsList(text);
	}
	
	/**
	 * The replacement entry carries defaultLanguageId, the text and the stored entry's selected
	 * flag.
	 */
	public void saveOptionsList(String text){
		// Lookup is by defaultLanguageId and the first match wins. Example: entries for ids 1 and
		// 2 with the option's id 2 replace index 1; an option id 3 matches nothing and is
		// appended, its selected flag left at the new object's default.
		TransientOption transientOption = new TransientOption();
		transientOption.defaultLanguageId = option.defaultLanguageId;

		int index = -1;
		if(transientOptions!=null && transientOptions.size()>0){
			for(TransientOption t: transientOptions){
				if(t.defaultLanguageId==transientOption.defaultLanguageId){
					index = transientOptions.indexOf(t);
					break;
				}
			}

			if(index > -1){
				transientOption.text = text;
				transientOption.selected = transientOptions.get(index).selected;
				transientOptions.set(index, transientOption);
			}else{
				transientOption.text = text;
				transientOptions.add(transientOption);
			}
		}else{
			transientOption.text = text;
			transientOptions.add(transientOption);
		}
		
		save();
	}


}
