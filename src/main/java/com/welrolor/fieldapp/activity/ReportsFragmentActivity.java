/*
 * Runs the reports home screen, which switches between an add-report pane and a search-results
 * pane. On creation it loads the search options from the local database, ordered by OptionId, into
 * two parallel name and id lists, and picks a pane from the chooseSearch flag and the screen
 * orientation. A submitted query goes through searchReports, which checks the query, the chosen
 * option and the network, then starts ReportSearchTask. The task's result reaches refreshListView,
 * which splits it into EDR and parcel lists and hands each list to its tab instance. Static fields
 * keep the latest activity and the split lists, and the Bundle carries the flag and the lists
 * across recreation.
 */
package com.welrolor.fieldapp.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.query.Select;
import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.api.EDRApi;
import com.welrolor.fieldapp.api.response.ReportSearchResult;
import com.welrolor.fieldapp.model.db.DBSearchOption;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.util.DataConnectionDetector;
import com.welrolor.fieldapp.util.VersionHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

@SuppressWarnings("deprecation")
public class ReportsFragmentActivity extends EDRFragmentActivity {
	/**
	 * Dialog id that showDialog and removeDialog use and that onCreateDialog matches to build the
	 * progress dialog.
	 */
	protected static final int LOADING_DIALOG = 10;
	/**
	 * Delay in doInBackground before the request is sent: 5000 ms, that is 5 seconds.
	 */
	protected static final int LONG_RUNNING_TIME = 5000; // in milliseconds
	/**
	 * Static, so these lists outlive one activity instance; refreshListView clears and refills
	 * them, and onSaveInstanceState and onCreate carry them through the Bundle.
	 */
	static ArrayList<ReportSearchResult> edrSearchResult = new ArrayList<ReportSearchResult>();
	static ArrayList<ReportSearchResult> parcelSearchResult = new ArrayList<ReportSearchResult>();

	@Inject
	EDRApi api;
	
	private EDRApplication app;
	private String selectedOptions;
	private Integer selectedOptionsID;

	private List<DBSearchOption> options;
	ProgressDialog loadingDialog;
	/**
	 * Parallel to selectedOptionsList: index i in both lists comes from the same DBSearchOption,
	 * so a list-navigation position maps straight to its option id.
	 */
	ArrayList<Integer> selectedOptionsIdList = new ArrayList<Integer>();
	ArrayList<String> selectedOptionsList = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	EditText txtSearch;
	LinearLayout addFragment, searchFragment;
	SearchReportsTabFragment searchFragmentTab;
	AddReportsTabFragment addFragmentTab;
	FrameLayout searchFrame;
	static List<ReportSearchResult> searchResult;
	public boolean selectSearch = false;   // Here = (F)new report (T)select search
	// display query of choose item
	SearchView searchView;
	public boolean chooseSearch = false;  //Here = (F)add report frag  (T) search report frag
	/**
	 * Option id for the search; only the navigation listener sets it. It stays 0 until an option
	 * is picked, and searchReports refuses to search while it is 0.
	 */
	int optionId;
	View welcomeTitle;
	/**
	 * Latest instance, set in onCreate; getInstanceofReportsFragmentActivity returns it and the
	 * search task uses it to dismiss the loading dialog.
	 */
	static ReportsFragmentActivity reportsFragmentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the flag and both lists come back under the keys written in
		// onSaveInstanceState; the casts depend on ArrayLists having been stored there.
		if (savedInstanceState != null) {
			chooseSearch = savedInstanceState.getBoolean("search");
			parcelSearchResult =  (ArrayList<ReportSearchResult>) savedInstanceState.getSerializable("parcelSearchResult");
			edrSearchResult = (ArrayList<ReportSearchResult>) savedInstanceState.getSerializable("edrSearchResult");
		}
		setContentView(R.layout.home_reports_tabs);
		app = (EDRApplication)this.getApplicationContext();
		
		reportsFragmentActivity = this;
		searchFragmentTab = new SearchReportsTabFragment();
		addFragmentTab = new AddReportsTabFragment();

		options = getSearchOptions();

		// Fills both lists in OptionId order, so the spinner order matches the database order.
		for(int i=0 ; i<options.size();i++)
		{
			DBSearchOption tempoption = options.get(i);
			selectedOptions = tempoption.optionName;
			selectedOptionsID = tempoption.optionId;
			selectedOptionsList.add(selectedOptions);
			selectedOptionsIdList.add(selectedOptionsID);
		}

		addFragment = (LinearLayout) findViewById(R.id.addFrame);
		searchFragment = (LinearLayout) findViewById(R.id.searchFrame);
		searchFrame = (FrameLayout) findViewById(R.id.fragment_place2);

		//if portrait
		if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT)
		{
			// Portrait: with chooseSearch set, only visibility changes and no transaction runs
			// here; otherwise the add fragment replaces whatever fragment_place1 holds.
			if(chooseSearch){
				addFragment.setVisibility(View.GONE);
				searchFragment.setVisibility(View.VISIBLE);
			}
			else {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_place1, addFragmentTab);
				ft.commit();
			}
		}
		//if land  
		else{

			// Landscape: the emptySection welcome view is hidden in favour of the search frame
			// when searching.
			welcomeTitle=(RelativeLayout) findViewById(R.id.emptySection);
			if(chooseSearch){
				welcomeTitle.setVisibility(View.GONE);
				searchFrame.setVisibility(View.VISIBLE);
			}
			else{
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_place1, addFragmentTab);
				ft.commit();
			}
		}

	}
	
	/**
	 * The keys must match the ones read back in onCreate.
	 */
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("search", chooseSearch);
		savedInstanceState.putSerializable("parcelSearchResult", parcelSearchResult);
		savedInstanceState.putSerializable("edrSearchResult", edrSearchResult);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Visibility is applied again on every resume, so returning to the screen shows the pane
		// that matches chooseSearch. In landscape, welcomeTitle is looked up again and
		// null-checked before use.
		if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT)
		{
			if(chooseSearch){
				addFragment.setVisibility(View.GONE);
				searchFragment.setVisibility(View.VISIBLE);
			}
			else{
				addFragment.setVisibility(View.VISIBLE);
				searchFragment.setVisibility(View.GONE);
			}
		}
		else{
			welcomeTitle=(View) findViewById(R.id.emptySection);
			if(welcomeTitle != null){
				if(chooseSearch){
					welcomeTitle.setVisibility(View.GONE);
					searchFrame.setVisibility(View.VISIBLE);
				}
				else{
					welcomeTitle.setVisibility(View.VISIBLE);
					searchFrame.setVisibility(View.GONE);
				}
			}
		}
	}

	// Inflate the menu; this adds items to the action bar if it is present.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; Add items to the action bar if it is present
		getMenuInflater().inflate(R.menu.home_land, menu);

		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Kept in a field because searchReports takes the keyboard's window token from it, so the
		// menu must be created before any search runs.
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		this.searchView = searchView;
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(false);
		// Returns false after requesting focus, so the SearchView's own touch handling still runs.
		searchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
		}
				);
		// Run the search when the query is submitted
		SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener()
		{
			 
			@Override
			public boolean onQueryTextSubmit(String query) {
				// On submit the search runs, selectSearch is cleared, and the menu is invalidated
				// so onPrepareOptionsMenu restores the standard items. Returning true marks the
				// submit as handled.
				if (query==null) {
					Toast.makeText(getApplicationContext(), "Search text cannot be empty", Toast.LENGTH_SHORT).show();
				}
				else {
					searchReports(query);
					selectSearch = false;
					invalidateOptionsMenu();
				}
		        return true;
		    }
			 
		    @Override
		    public boolean onQueryTextChange(String newText) {
		        // Text changes are consumed without acting, so searching happens only on submit.
		        return true;		    	
		    }
		};
		 
		searchView.setOnQueryTextListener(textChangeListener);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// selectSearch false shows New and Find and hides the search items, with standard
		// navigation. When true, the action bar becomes a dropdown list of option names.
		if(selectSearch == false){
			menu.findItem(R.id.action_newReport).setVisible(true);
			menu.findItem(R.id.action_findReport).setVisible(true);
			menu.findItem(R.id.search_done).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(false);
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		else{
			menu.findItem(R.id.action_newReport).setVisible(false);
			menu.findItem(R.id.action_findReport).setVisible(false);
			// The adapter is rebuilt on each menu preparation, from the current
			// selectedOptionsList.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), R.layout.search_spinner, R.id.searchDropDown, selectedOptionsList);
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener()	{
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					// The position maps to its id through the parallel list: with option ids 3 and
					// 7, picking position 1 sets optionId to 7. The method then returns false.
					optionId = selectedOptionsIdList.get(itemPosition);

					return false;
				}
			};
			getActionBar().setListNavigationCallbacks(adapter, navigationListener);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only LOADING_DIALOG is built here. It is indeterminate and can be cancelled with Back;
		// other ids go to the superclass.
		if (id == LOADING_DIALOG) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setTitle("Please wait...");
			loadingDialog.setMessage("Searching...");
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
			return loadingDialog;
		}

		return super.onCreateDialog(id);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.action_about:
			VersionHelper.ShowAboutDialog(this);
			return true;
		case R.id.action_findReport:
			Intent findReportIntent = new Intent(this, ReportSearchActivity.class);
			this.startActivity(findReportIntent);
			return true;

		case R.id.action_help:
			String helpUrl = getString(R.string.read_more_url);
			Intent helpIntent = new Intent(Intent.ACTION_VIEW);
			helpIntent.setData(Uri.parse(helpUrl));
			startActivity(helpIntent);
			return true;

		case R.id.action_newReport:
			selectSearch = false;
			Intent newReportIntent = new Intent(this, NewReportFragmentActivity.class);
			this.startActivity(newReportIntent);

			return true;

		case R.id.action_settings:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);			
			this.startActivity(settingsIntent );
			return true;


		// searchReports("") takes its empty-query branch, which only hides the keyboard and shows
		// the prompt. In portrait the search pane is then shown by putting searchFragmentTab into
		// fragment_place2.
		case R.id.search_done:	
			selectSearch = false;
			searchReports("");
			Toast.makeText(this, "Please input query text", Toast.LENGTH_SHORT).show();
			invalidateOptionsMenu();
		
			if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT)
			{
				addFragment.setVisibility(View.GONE);
				searchFragment.setVisibility(View.VISIBLE);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_place2, searchFragmentTab);
				ft.commit();
			}else{
				invalidateOptionsMenu();
			}


			return true;
		default:
			return super.onOptionsItemSelected(item);
		}  
	}


	private void displayNoInternetConnectionAlert(){
		Toast.makeText(this,getString(R.string.not_online_message_search_report), Toast.LENGTH_LONG).show();
	}

	/**
	 * Hides the keyboard, validates the input, checks connectivity, then either reuses retained
	 * data or starts a new ReportSearchTask.
	 */
	public void searchReports(String searchString) {
		String query = searchString;

		// Hide the input method (soft keyboard)
		InputMethodManager imm = 
				(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

		// Stops when the text is empty or no option is chosen (optionId 0).
		if (TextUtils.isEmpty(query)||optionId==0) {
			Toast.makeText(this, "Please input query text", Toast.LENGTH_SHORT).show();
		} else {
			// set query string to search view in action bar
			if(searchView!=null){
				searchView.setQuery(query, false);
			}		

			DataConnectionDetector connection = new DataConnectionDetector(this);
			if (connection.isConnectingToInternet()) {
				// A retained non-configuration object, if any, is cast to a result list and shown
				// without querying; otherwise the task fetches results.
				Object data = getLastNonConfigurationInstance();
				if (data == null) {
					new ReportSearchTask(query,optionId).execute();
				} else {
					searchResult = (ArrayList<ReportSearchResult>) data;
					refreshListView(searchResult);
				}
			} else {
				displayNoInternetConnectionAlert();
			}
		}

	}

	@Override
	protected void onDestroy() {
		// remove loading dialog when this activity is destroyed
		removeDialog(LOADING_DIALOG);
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * ActiveAndroid query over DBSearchOption sorted by the OptionId column; this order sets the
	 * spinner positions.
	 */
	private List<DBSearchOption> getSearchOptions() {
		String orderBy = "OptionId";
		return new Select().from(DBSearchOption.class).orderBy(orderBy).execute();
	}

	public static ReportsFragmentActivity getInstanceofReportsFragmentActivity() {
		return reportsFragmentActivity;
	}

	/**
	 * Copies the current user's in-progress reports into a new LinkedList.
	 */
	public List<Report> getActiveReports() {
		List<Report> reports  = new LinkedList<Report>();
		final String currUserName = app.getCurrentUser().userName;

		reports.addAll(Report.inProgressReports(currUserName));

		return reports;
	}

	/**
	 * Same as getActiveReports, for the user's synced reports.
	 */
	public List<Report> getSyncedReports() {
		List<Report> reports = new LinkedList<Report>();
		String currUserName = app.getCurrentUser().userName;

		reports.addAll(Report.syncedReports(currUserName));

		return reports;
	}

	/**
	 * Empties both tab adapters before new results arrive; any NullPointerException from clear is
	 * swallowed so the refresh goes on.
	 */
	private void resetReportsTab() {

		ParcelReport parcelInstance = ParcelReport.getparcelInstance();
		EDRReport edrInstance = EDRReport.getEdrInstance();
		if(parcelInstance != null && parcelInstance.adapter != null){ 
			try {
				parcelInstance.adapter.clear();

			}catch (NullPointerException e) {

			}
		}
		if(edrInstance != null && edrInstance.adapter != null){ 

			try {

				edrInstance.adapter.clear();
			}catch (NullPointerException e) {

			}
		}

	}  
	
 	/**
 	 * A null result, for example from an encoding failure in the task, leaves the lists and tabs
 	 * unchanged.
 	 */
 	private void refreshListView(List<ReportSearchResult> searchResults) {
 		if(searchResults!= null){
 			resetReportsTab();
 			searchResult=searchResults;
 		
 			if(reportsFragmentActivity != null){
	 			parcelSearchResult.clear();
	 			edrSearchResult.clear();
	 			// Each result goes to the EDR list when isEDROrder is true and to the parcel list
	 			// otherwise. The matching setter runs after every add, so 3 results update the
	 			// tabs 3 times.
	 			for (int i = 0; i < searchResult.size(); i++) {
	 				
	 				if (searchResult.get(i).isEDROrder == true) {
	 						edrSearchResult.add(searchResult.get(i));
	 						if(reportsFragmentActivity != null)
	 						reportsFragmentActivity.setEDRResult(edrSearchResult);
	 					}else {
	 						parcelSearchResult.add(searchResult.get(i));
	 						if(reportsFragmentActivity != null)
	 						reportsFragmentActivity.setParcelResult(parcelSearchResult);
	 					}
	 				
	 			}
	 			
	 		// Both lists empty: both tabs show the no-reports message, and the method returns
	 		// early.
	 		if(parcelSearchResult == null || parcelSearchResult.size() == 0 )
	 		  if(edrSearchResult == null || edrSearchResult.size() == 0 ){
	 			ParcelReport parcelInstance = ParcelReport.getparcelInstance();
						if(parcelInstance != null && parcelInstance.getView() != null)
						 parcelInstance.displayNoReportsMessage();
						    EDRReport edrInstance = EDRReport.getEdrInstance();
							if(edrInstance != null && edrInstance.getView() != null)
							 edrInstance.displayNoReportsMessage();
	 			return ;
	 		  }
	 		// Only EDR results: the parcel tab shows its own no-parcel message.
	 		if(edrSearchResult != null && edrSearchResult.size() > 0 )
	 			if(parcelSearchResult == null || parcelSearchResult.size() == 0 ){
	 				ParcelReport parcelInstance = ParcelReport.getparcelInstance();
					if(parcelInstance != null && parcelInstance.getView() != null)
				          parcelInstance.displayNoParcelReportsMessage();
	 			}
	 		// Only parcel results: the EDR tab shows its no-EDR message.
	 		if(parcelSearchResult != null && parcelSearchResult.size() > 0 )
				if(edrSearchResult == null || edrSearchResult.size() == 0 ){
					EDRReport edrInstance = EDRReport.getEdrInstance();
					if(edrInstance != null && edrInstance.getView() != null)
			             edrInstance.displayNoEDRReportsMessage();
				}
	   	   }	
	   }
   }
	
	/**
	 * The list is always assigned when the instance exists. The adapter is touched only for a
	 * non-empty list: notifyDataSetChanged if already set, otherwise setParcelListAdapter. The
	 * argument is returned unchanged.
	 */
	public List<ReportSearchResult> setParcelResult(List<ReportSearchResult> parcel){
		ParcelReport parcelInstance = ParcelReport.getparcelInstance();
		if(parcelInstance != null ){
		    parcelInstance.searchResult = parcel;
		    if(parcelInstance.adapter != null){
		    if(parcelInstance.searchResult != null && parcelInstance.searchResult.size() > 0){
		        if(parcelInstance.isAdapterSet ){
		        	parcelInstance.adapter.notifyDataSetChanged();
			 	}else {
			 		parcelInstance.setParcelListAdapter();
			 	}
		     }
		    }
		  }
		return parcel;
	}
	
 	/**
 	 * Mirror of setParcelResult for the EDR tab: it assigns the list, then notifies or sets the
 	 * adapter only when the list is non-empty.
 	 */
 	public List<ReportSearchResult> setEDRResult(List<ReportSearchResult> edr){
	   EDRReport edrInstance = EDRReport.getEdrInstance();
		if(edrInstance != null ){

	      edrInstance.searchResult = edr;
	      if(edrInstance.adapter != null ){
	        if(edrInstance.searchResult != null && edrInstance.searchResult.size() > 0){
		       if(edrInstance.isAdapterSet ){
		        	edrInstance.adapter.notifyDataSetChanged();
		          }else {
			         edrInstance.setEDRListAdapter();
		         }
		     }
	      }
	   }  
		return edr;
	 }
	
	

	/**
	 * Inner task that uses the outer activity's api field and its dialog methods; it runs the
	 * request off the UI thread.
	 */
	class ReportSearchTask extends AsyncTask<Void, Void, List<ReportSearchResult>> {
		ReportsFragmentActivity context;
		private String queryText;
		private int optionId;

		public ReportSearchTask(String query, int searchId) {
			queryText=query;
			optionId=searchId;
		}

		@Override
		protected void onPreExecute() {
			// show the loading dialog before running the task
			showDialog(LOADING_DIALOG);
		}

		@Override
		protected List<ReportSearchResult> doInBackground(Void... params) {
			EDRApplication app=(EDRApplication)getApplicationContext();
			// Sleeps on the background thread for LONG_RUNNING_TIME before building the request.
			SystemClock.sleep(LONG_RUNNING_TIME);
			// Template: p takes the option id and q the encoded query. With optionId 2 and the
			// query "main st", it yields ".../reports/search?p=2&q=main+st".
			String url=app.getApplicationConfigItem("base.url.release") + "/reports/search?p=%s&q=%s";
			try {
				String encodedQuery = URLEncoder.encode(queryText, "utf-8");
				
				return api.searchReports(String.format(url, optionId, encodedQuery), app.getCurrentUser());
			} 
			catch (UnsupportedEncodingException e) 
			{
				// Logs the failure and returns null, which refreshListView ignores.
				Log.e(ReportSearchResultActivity.class.getSimpleName()+":encodeSearchText:", e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(final List<ReportSearchResult> result) {
			
		    // Runs on the UI thread; the dialog is removed through the static instance after the
		    // lists are refreshed.
		    ReportsFragmentActivity.this.refreshListView(result);
			ReportsFragmentActivity.getInstanceofReportsFragmentActivity().removeDialog(LOADING_DIALOG);
			
		}
	}

}
