/*
 * Runs the report search named by the "searchText" and "optionId" extras and lists what the server
 * returns. onCreate starts ReportSearchTask, which shows a progress dialog, builds the search URL
 * from the configured base URL and calls api.searchReports for the current user off the main
 * thread. Its onPostExecute closes the dialog and installs the adapter. onDestroy can close that
 * dialog first, so both share the task's progressDialog field. A tapped result either syncs its
 * site structure to the device or opens NewReportActivity, depending on isEDROrder.
 */
package com.welrolor.fieldapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.api.EDRApi;
import com.welrolor.fieldapp.api.response.ReportSearchResult;
import com.welrolor.fieldapp.task.FetchReportStructureTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.inject.Inject;

/**
 * Report Search Result
 */
public class ReportSearchResultActivity extends EDRListActivity {
	
	private List<ReportSearchResult> searchResult;
    private ReportSearchResultsAdapter adapter;
    private ReportSearchTask searchTask;
	
	@Inject EDRApi api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useBackIconInActionBar();
		setContentView(R.layout.report_search_result);

		String searchText = getIntent().getStringExtra("searchText");
		// Falls back to 0 when the extra is missing, which is then sent as the p parameter.
		int searchOptionId = getIntent().getIntExtra("optionId", 0);
		
        searchTask = new ReportSearchTask(searchText, searchOptionId);
        searchTask.execute();
	}

	@Override
	protected void onDestroy() {
		// A search still running when the screen goes (on rotation, say) closes its dialog now,
		// while the window is still there.
		if (searchTask.progressDialog != null) {
			// Nulling the field makes onPostExecute skip its own dismiss if the task finishes
			// after this screen is gone.
			searchTask.progressDialog.dismiss();
			searchTask.progressDialog = null;
		}
		super.onDestroy();
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		ReportSearchResult item = adapter.getItem(position);
		// Rows that are not EDR orders have their structure fetched by site id; EDR orders open
		// the report screen directly.
		if (!item.isEDROrder) {
			//sync the report structure to the device
			new FetchReportStructureTask(item.siteId, api, this, null, "Syncing to device....").execute();
		}else {
			//view the report
			Intent intent = new Intent(ReportSearchResultActivity.this, NewReportActivity.class);
			// Passing the whole item as an extra requires ReportSearchResult to be Serializable or
			// Parcelable.
			intent.putExtra("reportSearchResult", item);
			startActivity(intent);
		}
    }
	
    class ReportSearchTask extends AsyncTask<Void, Void, List<ReportSearchResult>> {
    	
    	private String queryText;
    	private int optionId;
    	/**
    	 * Shared with onDestroy, which may dismiss and clear it before the task ends.
    	 */
    	private ProgressDialog progressDialog;
    	
        public ReportSearchTask(String query, int optionId) {
    		super();
    		this.queryText = query;
    		this.optionId = optionId;
    	}
    	
        @Override
        protected void onPreExecute() {
            // Indeterminate and cancelable: Back closes the dialog, but nothing cancels the task,
            // so the search still runs and fills the list.
            this.progressDialog = ProgressDialog.show(ReportSearchResultActivity.this, "Please wait...", "Searching...", true, true);
        }
        
        @Override
		protected List<ReportSearchResult> doInBackground(Void... arg0) {
        	EDRApplication application = (EDRApplication)getApplicationContext();
        	String baseUrl = application.getApplicationConfigItem("base.url.release");
        	// With option 3 and query "main st", URLEncoder gives "main+st" and the format yields
        	// base + "/reports/search?p=3&q=main+st"; the int option id fills the first %s.
        	String url = baseUrl + "/reports/search?p=%s&q=%s";
        	String encodedQuery;
			try {
				// UTF-8 is a charset every Java platform must support, so the catch leads to the
				// null return only in theory.
				encodedQuery = URLEncoder.encode(queryText, "utf-8");
				String fullUrl = String.format(url, optionId, encodedQuery);
				return api.searchReports(fullUrl, application.getCurrentUser());
			} catch (UnsupportedEncodingException e) {
				Log.e(ReportSearchResultActivity.class.getSimpleName() + ":encodeSearchText:", e.getMessage());
			}
    		
    		return null;
		}

		@Override
        protected void onPostExecute(List<ReportSearchResult> result) {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
            //show search result.
            if (result != null) {
            	searchResult = result;
            	//show list of projects from server.
                adapter = new ReportSearchResultsAdapter(ReportSearchResultActivity.this, R.layout.report_search_result_item, searchResult);
        		setListAdapter(adapter);
            }
        }
    }

	class ReportSearchResultsAdapter extends ArrayAdapter<ReportSearchResult>{

		public ReportSearchResultsAdapter(Context context,
				int textViewResourceId, List<ReportSearchResult> objects) {
			super(context, textViewResourceId, objects);
		}
 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        final ReportSearchResult item = getItem(position);
	        
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.report_search_result_item, null);
	        }

	        TextView projectName = (TextView)v.findViewById(R.id.projectName);
	        projectName.setText(item.projectName);
	        
	        TextView displayText = (TextView)v.findViewById(R.id.displayText);
	        displayText.setText(makeDisplayText(item));

	        RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.layout);
	        // The row background marks whether the result is an EDR order or a parcel report.
	        if (item.isEDROrder) {
	        	layout.setBackgroundResource(R.drawable.edr_report_item_border);
	        }else {
	        	layout.setBackgroundResource(R.drawable.parcel_report_item_border);
	        }
	        
	        // Converts 20dp to pixels with rounding: at density 1.5 this is 30.5, cast to 30,
	        // giving 30 on the left and 15 on the other sides. It is set on every bind because
	        // setting a background drawable can replace the view's padding with the drawable's
	        // own.
	        int padding = (int) ((20 * getResources().getDisplayMetrics().density) + 0.5F);
	        layout.setPadding(padding, padding / 2, padding / 2, padding / 2);

	        getFonts()
	        .makeSemibold(projectName)
			.makeRegular(displayText);

	        return v;
	    }
	}
	
	/**
	 * Builds two lines, "site - short name" then "address, city, state, zip", such as "Lot 4 -
	 * L4\n12 Oak Rd, Austin, TX, 78701". The short name is left out when it is null or blank. Each
	 * address field is tested trimmed but appended as stored.
	 */
	private String makeDisplayText(ReportSearchResult item){
		StringBuffer text = new StringBuffer();
		if (item==null){
			return null;
		}
		text.append(item.siteName);
		if(item.shortName!=null && !item.shortName.trim().equals("")){
			text.append(" - "+ item.shortName);
		}
		text.append("\n");
		if (!item.address.trim().equals("")){
			text.append(item.address);
		}
		if (!item.city.trim().equals("")){
			text.append(", " + item.city);
		}
		if (!item.state.trim().equals("")){
			text.append(", " + item.state);
		}
		if (!item.zip.trim().equals("")){
			text.append(", " + item.zip);
		}
		return text.toString();
	}

}
