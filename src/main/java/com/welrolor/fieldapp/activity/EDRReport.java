/*
 * List fragment that shows report search results and either fetches or opens a report when a row
 * is tapped. Its list comes from static state on ReportsFragmentActivity. onResume copies
 * edrSearchResult into searchResult and passes it to the activity's setEDRResult.
 * setEDRListAdapter then attaches an adapter when the list is non-empty; otherwise it clears the
 * list and shows one of two empty-state messages, chosen by whether parcelSearchResult has
 * entries. A list saved under "key" is restored in onCreateView, and the last fragment to create
 * its view is kept in a static field for getEdrInstance.
 */
package com.welrolor.fieldapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.api.EDRApi;
import com.welrolor.fieldapp.api.response.ReportSearchResult;
import com.welrolor.fieldapp.task.FetchReportStructureTask;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class EDRReport extends EDRListFragment {

	@Inject
	EDRApi api;
			
	List<ReportSearchResult> searchResult;
	ReportSearchResultsAdapter adapter;
	ReportsFragmentActivity reportsFragmentActivity;
	private List<ReportSearchResult> resultFromSearch;
	static EDRReport edrReport;
	boolean isAdapterSet = false;
	boolean setData = false;
	TextView txtWelcomeTitle = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Each view creation replaces the static instance, so getEdrInstance returns the most
		// recent fragment, or null before any view has been created.
		edrReport = this;
		View rootView = inflater.inflate(R.layout.edr_report, container, false);
		txtWelcomeTitle = (TextView) rootView.findViewById(R.id.tv_welcomeTitleEDR);

		if (savedInstanceState != null){
			
			isAdapterSet = true;
			setData = true;
	        // Restores the list stored under "key"; only a non-empty list gets an adapter here,
	        // and onResume builds a new one anyway.
	        searchResult = (List<ReportSearchResult>) savedInstanceState.getSerializable("key");
	        if(searchResult != null && searchResult.size() > 0){                      	
	            setListAdapter(adapter = new ReportSearchResultsAdapter(getActivity(), R.layout.report_search_result_item, searchResult));
	            isAdapterSet = true;
	        }             	               
	    }
		
		
		// A non-empty parcelSearchResult selects the no-EDR text, otherwise the no-reports text;
		// setEDRListAdapter clears this text when results are shown.
		if (ReportsFragmentActivity.parcelSearchResult != null && ReportsFragmentActivity.parcelSearchResult.size() > 0){
			displayNoEDRReportsMessage();
			}else{
				displayNoReportsMessage();
			}
		
		return rootView;
	}
	
	public static EDRReport getEdrInstance(){
		return edrReport;
	}
	
	public void setEDRListAdapter()
	{

		// resultFromSearch is taken from searchResult here, so the emptiness test below follows
		// the list that onResume read from edrSearchResult.
		resultFromSearch = searchResult;
		// With no attached activity nothing changes, not even the message.
		if(getActivity() != null){
			adapter = new ReportSearchResultsAdapter(getActivity(), R.layout.report_search_result_item, searchResult);  
			if(txtWelcomeTitle != null){
				// Clearing first means a message stays only when the empty branch sets one again.
				txtWelcomeTitle.setText("");
			}
			
			if (resultFromSearch != null && resultFromSearch.size() > 0)
	        {
				setListAdapter(adapter);
				isAdapterSet = true;
	        }
			else{
				// The earlier rows leave the screen, and the next results attach the adapter again.
				setListAdapter(null);
				isAdapterSet = false;
				if(txtWelcomeTitle != null){
					if (ReportsFragmentActivity.parcelSearchResult != null && ReportsFragmentActivity.parcelSearchResult.size() > 0){
						displayNoEDRReportsMessage();
						}else{
							displayNoReportsMessage();
						}
				}
			}             	           	    
			
		}
	}

	public void displayNoEDRReportsMessage(){
		if(txtWelcomeTitle != null){
			String textWelcome = getResources().getString(R.string.no_edr_search_results_text);
			txtWelcomeTitle.setText(textWelcome);
		}
	}
	
	public void displayNoReportsMessage(){
		if(txtWelcomeTitle != null){
			String textWelcome  = getResources().getString(R.string.no_reports_found_message);
			txtWelcomeTitle.setText(textWelcome);
		}
	}
	
	@Override
	public void onResume() {
		// A null activity instance leaves searchResult as it was, e.g. the list restored in
		// onCreateView.
		reportsFragmentActivity = ReportsFragmentActivity.getInstanceofReportsFragmentActivity();
		if(reportsFragmentActivity != null){
			searchResult = ReportsFragmentActivity.edrSearchResult;
			resultFromSearch = reportsFragmentActivity.setEDRResult((ArrayList<ReportSearchResult>)searchResult);
		}
		super.onResume();
		// Runs after super.onResume, and the adapter is rebuilt on every resume.
		setEDRListAdapter();
	}
		

	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		// adapter is the one last built by setEDRListAdapter or onCreateView, so position indexes
		// the list on screen.
		ReportSearchResult searchResult = adapter.getItem(position);
		
		if(!searchResult.isEDROrder){
			// Non-EDR orders start a background fetch for the row's siteId using the application
			// context; EDR orders open NewReportActivity with the whole result as an extra.
			FetchReportStructureTask task = new FetchReportStructureTask(searchResult.siteId, api, getActivity().getApplicationContext(), null, "iamhere");
			task.execute();
		}else{
			Intent i = new Intent(getActivity(), NewReportActivity.class);
			i.putExtra("reportSearchResult", searchResult);
			startActivity(i);
		}
	}		                
			    	    
	    
	private String makeDisplayText(ReportSearchResult searchResult)
	{
		StringBuffer buffer = new StringBuffer();
		
		// Null input gives null, which setText shows as empty.
		if (searchResult == null)
			return null;
		
		buffer.append(searchResult.siteName);
		if ((searchResult.shortName != null) && (!searchResult.shortName.trim().equals("")))
			buffer.append(" - " + searchResult.shortName);
		buffer.append("\n");
		
		// Address parts are each added only when non-blank. For siteName "North Yard", shortName
		// "NY", address "12 Main St", city "Springfield" and a blank state and zip, the text is
		// "North Yard - NY\n12 Main St, Springfield". A blank address with a city starts the
		// second line with ", ".
		if (!searchResult.address.trim().equals(""))
			buffer.append(searchResult.address);
		
		if (!searchResult.city.trim().equals(""))
			buffer.append(", " + searchResult.city);
		
		if (!searchResult.state.trim().equals(""))
			buffer.append(", " + searchResult.state);
		
		if (!searchResult.zip.trim().equals(""))
			buffer.append(", " + searchResult.zip);
						
		return buffer.toString();
	}
	
	class ReportSearchResultsAdapter extends ArrayAdapter<ReportSearchResult> {

        public ReportSearchResultsAdapter(Context context, int textViewResourceId, List<ReportSearchResult> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	ReportSearchResult item = getItem(position);
        	
            // check if the view already exists. reuse if yes, create if no
            if (convertView == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the list does not apply layout params from the
                // row's root element.
                convertView = vi.inflate(R.layout.report_search_result_item, null);
            }       
            
            TextView projectNameView = (TextView) convertView.findViewById(R.id.projectName);            
            projectNameView.setText(item.projectName);  
            
            TextView displayTextView = (TextView) convertView.findViewById(R.id.displayText);
            
            displayTextView.setText(makeDisplayText(item));
            
            RelativeLayout rowItemLayout = (RelativeLayout) convertView.findViewById(R.id.layout);
            
            int dps = 20;
            final float scale = getResources().getDisplayMetrics().density;
            // Converts 20 dp to pixels, rounding to nearest; at density 2.0, 20*2+0.5 = 40.5 gives
            // 40, so the padding is 40 on the left and 20 on the other sides.
            int pixels = (int) (dps * scale + 0.5f);                     
            
            rowItemLayout.setPadding(pixels , pixels/2, pixels/2, pixels/2);            
            
            // Styling runs on every bind, so recycled rows are restyled too: the project name is
            // set semibold and the address text regular.
            getFonts().makeSemibold(projectNameView).makeRegular(displayTextView);            
          
                        
            return convertView;
        }

	}	
	
}
