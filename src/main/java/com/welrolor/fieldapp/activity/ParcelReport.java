/*
 * Lists report search results for parcels and opens the chosen one. searchResult is restored from
 * the saved state, and setParcelListAdapter(), which also runs on each resume, attaches it to the
 * list or shows a message. The message depends on the shared
 * ReportsFragmentActivity.edrSearchResult list: when that holds results but this list is empty,
 * the parcel-specific text is shown, otherwise the general no-reports text. Tapping a row either
 * syncs the site structure with a background task or starts NewReportActivity.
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

import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;

public class ParcelReport extends EDRListFragment {
	/**
	 * Set to the most recently created view's fragment in onCreateView, and never cleared here.
	 */
	static ParcelReport parcelReport = null;
	boolean isAdapterSet = false;
	boolean setData = false;
	ReportSearchResultsAdapter adapter;
	/**
	 * Rows shown by the list, restored from and written to the bundle under "key". The cast in
	 * onSaveInstanceState requires the list implementation to be Serializable.
	 */
	List<ReportSearchResult> searchResult;
	TextView txtWelcomeTitle = null;

	@Inject
	EDRApi api;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		parcelReport = this;
		View view = inflater.inflate(R.layout.parcel_report, container, false);
		txtWelcomeTitle = (TextView) view.findViewById(R.id.tv_welcomeTitleParcel);

		if (savedInstanceState != null) {
			isAdapterSet = true;
			setData = true;
			searchResult = (List<ReportSearchResult>) savedInstanceState.getSerializable("key");
			if (searchResult != null) {
				adapter = new ReportSearchResultsAdapter(getActivity(), R.layout.report_search_result_item, searchResult);
				setListAdapter(adapter);
				isAdapterSet = true;
			}
		}
		// The no-reports text can be set here even when results were restored. The
		// setParcelListAdapter() call in onResume blanks the title again when there are rows.
		if (ReportsFragmentActivity.edrSearchResult != null && ReportsFragmentActivity.edrSearchResult.size()>0) {
			
			if (searchResult == null || searchResult.size()==0) {
		       displayNoParcelReportsMessage();
	           return view;
	        }
		}
		displayNoReportsMessage();
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("key", (Serializable) searchResult);
	}

	public static ParcelReport getparcelInstance() {
		return parcelReport;
	}
    
	public void setParcelListAdapter() {
		// Does nothing while the fragment is detached. The title is blanked first and refilled
		// with a message only when there are no rows.
		if (getActivity()!=null) {
			adapter = new ReportSearchResultsAdapter(getActivity(), R.layout.report_search_result_item, searchResult);
			if(txtWelcomeTitle!=null){
				txtWelcomeTitle.setText("");
			}
			if(searchResult!=null && searchResult.size()>0){
				setListAdapter(adapter);
		        isAdapterSet = true;
			}else{
				// The earlier rows leave the screen, and the next results attach the adapter again.
				setListAdapter(null);
				isAdapterSet = false;
				if(txtWelcomeTitle!=null){
					if (ReportsFragmentActivity.edrSearchResult != null && ReportsFragmentActivity.edrSearchResult.size() > 0) {
						if (searchResult == null || searchResult.size() == 0) {
							displayNoParcelReportsMessage();
							return ;
						}
					}
					displayNoReportsMessage();
				}
			}
		}
	}


	public void displayNoParcelReportsMessage(){
		if(txtWelcomeTitle!=null){
			String noSearchResultsText=getResources().getString(R.string.no_parcel_search_results_text);
			txtWelcomeTitle.setText(noSearchResultsText);
		}
	}
	
	public void displayNoReportsMessage(){
		if(txtWelcomeTitle!=null){
			String noSearchResultsText=getResources().getString(R.string.no_reports_found_message);
			txtWelcomeTitle.setText(noSearchResultsText);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setParcelListAdapter();
	}
	
	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {

		// Rows whose isEDROrder is false are synced to the device by the task, using their site
		// id. The other rows open NewReportActivity with the search result as an extra.
		final ReportSearchResult reportSearchResult = adapter.getItem(position);

		
		if (!reportSearchResult.isEDROrder) {// Fetch the report structure and sync it to the device
			new FetchReportStructureTask(reportSearchResult.siteId, api, getActivity(), null, "Syncing to device....").execute();
		} else {
			Intent newReport = new Intent(getActivity(), NewReportActivity.class);
			newReport.putExtra("reportSearchResult", reportSearchResult);
			startActivity(newReport);

		}
	}
	
	/**
	 * Builds two lines: the site name, plus " - shortName" when that is non-blank, then address,
	 * city, state and zip, each skipped when blank. For example, siteName "Mill", shortName "",
	 * address "Lot 4", city "Springfield", state "" and zip "12345" give "Mill\nLot 4,
	 * Springfield, 12345". Every field after siteName must be non-null because trim() is called on
	 * it.
	 */
	private String makeDisplayText(final ReportSearchResult reportResult) {

		final StringBuffer strAddress = new StringBuffer();

		if (reportResult == null) {
			return null;
		}

		strAddress.append(reportResult.siteName);
		if (!reportResult.shortName.trim().equals("")) {
			strAddress.append(" - " + reportResult.shortName);
		}
		strAddress.append("\n");

		if (!reportResult.address.trim().equals("")) {
			strAddress.append(reportResult.address);
		}

		if (!reportResult.city.trim().equals("")) {
			strAddress.append(", " + reportResult.city);
		}
		if (!reportResult.state.trim().equals("")) {
			strAddress.append(", " + reportResult.state);
		}
		if (!reportResult.zip.trim().equals("")) {

			strAddress.append(", " + reportResult.zip);
		}
		return strAddress.toString();
	}

	class ReportSearchResultsAdapter extends ArrayAdapter<ReportSearchResult> {

		public ReportSearchResultsAdapter(final Context context, final int textViewResourceId, final List<ReportSearchResult> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			View v = convertView;
			final ReportSearchResult reportSearchResult = getItem(position);

			// A recycled row is reused when one is passed in, and a new one is inflated only
			// otherwise.
			if (v == null) {
				final LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.report_search_result_item, null);
			}
			final TextView textProject = (TextView) v.findViewById(R.id.projectName);
			textProject.setText(reportSearchResult.projectName);

			final TextView textDisplay = (TextView) v.findViewById(R.id.displayText);
			textDisplay.setText(makeDisplayText(reportSearchResult));

			final RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.layout);

			// Converts 20 dp to pixels with rounding. For example, density 1.5 gives 30 px on the
			// left and 15 px on the other sides.
			final int pixelLeftPadding = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
			final int pixelHalfPadding = pixelLeftPadding / 2;

			layout.setPadding(pixelLeftPadding, pixelHalfPadding, pixelHalfPadding, pixelHalfPadding);

			getFonts().makeSemibold(textProject).makeRegular(textDisplay);

			
			return v;
		}
	}

}
