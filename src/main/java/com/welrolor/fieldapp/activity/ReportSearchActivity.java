/*
 * Collects a query text and a search option, then opens ReportSearchResultActivity with them as
 * "searchText" and "optionId" extras. The chosen option lives in a static field, so it outlasts
 * this screen and is shared by every instance in the process. On first use it defaults to the
 * stored option with the lowest OptionId. Tapping the option label starts
 * SelectSearchOptionActivity for a result, and the returned "optionId" is looked up again in the
 * local table before it replaces the current choice.
 */
package com.welrolor.fieldapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.api.response.SearchOption;
import com.welrolor.fieldapp.model.db.DBSearchOption;
import com.welrolor.fieldapp.util.DataConnectionDetector;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * Report Search
 */
public class ReportSearchActivity extends EDRActivity{

	/**
	 * Request code for the option picker, checked again in onActivityResult.
	 */
	private final static int SEARCH_OPTION_SELECTION_RESULT = 1001;
	private static SearchOption selectedSearchOption=null;
	
	@InjectView(R.id.find_button) 					Button     find;
	@InjectView(R.id.searchText) 					EditText   searchText;
	@InjectView(R.id.selectedSearchOption) 			TextView   selectedSearchOptionText;
	
	@InjectView(R.id.reportSearchTitle) 			TextView title;
	@InjectView(R.id.searchTextLabel)				TextView   searchTextLabel;
	@InjectView(R.id.selectedSearchOptionLabel)		TextView   selectedSearchOptionLabel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useBackIconInActionBar();
		setContentView(R.layout.report_search);

		// Only runs when nothing is remembered yet; with an empty option table the field stays
		// null and the label keeps its layout text.
		if (selectedSearchOption==null){
			selectedSearchOption = getFirstSearchOption();
		}
		if (selectedSearchOption != null){
			selectedSearchOptionText.setText(selectedSearchOption.paramName);
		}
		
		//show a popup list to select search options
		selectedSearchOptionText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(ReportSearchActivity.this, SelectSearchOptionActivity.class);
 				startActivityForResult(i, SEARCH_OPTION_SELECTION_RESULT);
			}
		});
		
		find.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismissKeyboard(searchText);
				// The keyboard is dismissed first, so it closes even when there is no connection.
				if(new DataConnectionDetector(ReportSearchActivity.this).isConnectingToInternet()){
					String query = searchText.getText().toString().trim();
					// The text is trimmed first, so a query of only spaces counts as empty and
					// shows the toast, as does having no option.
					if (!TextUtils.isEmpty(query) && selectedSearchOption!=null){
						Intent i = new Intent(ReportSearchActivity.this, ReportSearchResultActivity.class);
						i.putExtra("searchText", query);
						i.putExtra("optionId", selectedSearchOption.paramId);
						// Finishing before starting the results screen takes this screen off the
						// back stack, so Back from the results skips it.
						finish();
 						startActivity(i);
					}else {
						Toast.makeText(ReportSearchActivity.this, "Please input query text", Toast.LENGTH_SHORT).show();
					}
				} else {
					// Internet Connection is not present
 					displayNoInternetConnectionAlert();
				}
			}
		});
		getFonts()
		.sectionTitle(title)
		.formLabel(searchTextLabel, true).formValue(searchText)
		.formLabel(selectedSearchOptionLabel, true).formValue(selectedSearchOptionText)
		.button(find);
	}
	
	private void displayNoInternetConnectionAlert(){
		String msg = getString(R.string.not_online_message_search_report);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		//show keyboard
	    searchText.requestFocus();
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
	    if(selectedSearchOption != null){
	    	selectedSearchOptionText.setText(selectedSearchOption.paramName);
	    }
	}
	
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    	// Any result other than RESULT_OK, such as Back in the picker, shows the toast whatever
    	// the request code.
    	if (resultCode == RESULT_OK) {
    		if (requestCode == SEARCH_OPTION_SELECTION_RESULT) {
	    		Bundle b = data.getExtras();
	    		int optionId = b.getInt("optionId");
	    		// An id no longer in the table sets the field to null, so Find then shows the
	    		// toast until another option is chosen.
	    		selectedSearchOption = getSearchOption(optionId);
	    		if (selectedSearchOption != null) {
	    			selectedSearchOptionText.setText(selectedSearchOption.paramName);
	    		}
    		}
    	}else {
    		Toast.makeText(this, "Please choose an option...", Toast.LENGTH_SHORT).show();
    	}
    }
	
	private SearchOption getFirstSearchOption(){
		SearchOption searchOption=null;
		// Sorted by OptionId and the loop stops after the first row, so this returns the lowest-id
		// option, or null when the table is empty.
		List<DBSearchOption> options = new Select().from(DBSearchOption.class).orderBy("OptionId").execute();
		for(DBSearchOption option : options){
			searchOption = new SearchOption(option.optionId, option.optionName);
			break;
		}
		return searchOption;
	}
	
	private SearchOption getSearchOption(int optionId){
		SearchOption result=null;
		// executeSingle yields the first matching row or null, so an unknown id returns null.
		DBSearchOption option = new Select().from(DBSearchOption.class).where("OptionId=?", optionId).executeSingle();
 		if (option !=null){
 			result = new SearchOption(option.optionId, option.optionName);
 		}
		return result;
	}
}
