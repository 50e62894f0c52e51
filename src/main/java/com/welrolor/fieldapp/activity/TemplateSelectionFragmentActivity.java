/*
 * Lists stored templates in a fragment. When the new-report form is valid, a tap hands the
 * template's report type and id to the LanguageSelectionFragment in languageSelect_frame and
 * highlights the row; in portrait it also asks NewReportFragmentActivity to enable the language
 * fragment. The selection flag and position are saved with the instance state, and onCreateView
 * replays the highlight and the language load after recreation. The shared instances of this
 * fragment, NewReportFragment and NewReportFragmentActivity are reached through static getters.
 */
package com.welrolor.fieldapp.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.db.DBTemplate;

import java.util.List;

public class TemplateSelectionFragmentActivity extends EDRListFragment {
	private ArrayAdapter<DBTemplate> adapter;
	private List<DBTemplate> templates;
	public boolean templateSelection = false;
	static TemplateSelectionFragmentActivity templateSelectionFragmentActivity;
	NewReportFragmentActivity	newReportFragmentActivity;
	NewReportFragment newReport;
	int	tempSelectionPostion;
	static EDRListActivity		edrListActivity;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set first because the adapter's getView reads resources through this static reference.
		templateSelectionFragmentActivity = this;	
		View view = inflater.inflate(R.layout.template_selection, container, false);
		TextView title   = (TextView) view.findViewById( R.id.title );
			
		newReport = NewReportFragment.getInstanceofNewReportFragment();
		// Unlike the activity version, the rows stay in query order.
		templates = new Select().from(DBTemplate.class).execute();
			
		adapter = new TemplateSelectionAdapter(getActivity(), R.layout.template_item, templates);
		setListAdapter(adapter);
		getFonts().sectionTitle(title);
		
		if(savedInstanceState != null)
		{
			templateSelection = savedInstanceState.getBoolean("templateSelection");
			Log.e("templateSelection","-->"+templateSelection);
			if(templateSelection){
				// The saved position indexes the freshly queried list, so it names the same
				// template only when the query returns rows in the same order.
				tempSelectionPostion = savedInstanceState.getInt("tempSelectionPostion");
				Log.e("tempSelectionPostion","-->"+tempSelectionPostion);
			
				if(adapter != null){
					DBTemplate t = adapter.getItem(tempSelectionPostion);
					TemplateSelectionAdapter.class.cast(adapter).setSelectedPosition(tempSelectionPostion);
					// The language fragment must already be attached in languageSelect_frame for
					// the restore to reach it.
					LanguageSelectionFragment f = (LanguageSelectionFragment) getFragmentManager().findFragmentById( R.id.languageSelect_frame );
					Log.v("templateSelection","f--"+ f +"report--> "+t.reportType+"template--->"+ t.templateId);
					f.languageSetAdapter(t.reportType, t.templateId);
				
				}
			}
		}
	return view;
	}
	
	public static TemplateSelectionFragmentActivity getInstanceofTemplateSelectionFragmentActivity() {
		return templateSelectionFragmentActivity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("templateSelection", templateSelection);
		outState.putInt("tempSelectionPostion", tempSelectionPostion);
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// Taps are ignored while the form fails validation, so no selection is recorded.
		if(newReport.valid())
		{
			DBTemplate t = adapter.getItem(position);
			templateSelection = true;
			LanguageSelectionFragment f = (LanguageSelectionFragment) getFragmentManager().findFragmentById( R.id.languageSelect_frame );
			Log.v("templateSelection","templateSelection--"+templateSelection);
		
			f.languageSetAdapter(t.reportType, t.templateId);
		
			tempSelectionPostion = position;
			Log.e("tempSelectionPostion","-->"+tempSelectionPostion);
			TemplateSelectionAdapter.class.cast(adapter).setSelectedPosition(position);
			newReportFragmentActivity = NewReportFragmentActivity.getInstanceofNewReportFragmentActivity();
			if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
				newReportFragmentActivity.setEnableLanguageFragment(true);
				
			}
		}	        	
       }

	 class TemplateSelectionAdapter extends ArrayAdapter<DBTemplate> {
		/**
		 * A value of -1 means no row is highlighted, and setSelectedPosition changes it and
		 * redraws the list.
		 */
		private int		selectedPos	= -1;

		public TemplateSelectionAdapter(Context context, int textViewResourceId, List<DBTemplate> objects) {			
			super(context, textViewResourceId, objects);			
		}

		public void setSelectedPosition(int pos) {
			selectedPos = pos;
			notifyDataSetChanged();
		}
		
		public int getSelectedPosition() {
			return selectedPos;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DBTemplate template = getItem(position);
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.template_item, null);
			}

			TextView textView = (TextView) v.findViewById(R.id.templateName);
			// Both branches set a background because a recycled row may still carry the highlight
			// of an earlier position.
			if (selectedPos == position) {
				
				v.setBackgroundColor(templateSelectionFragmentActivity.getResources().getColor(R.color.select_list));
			} else {
				v.setBackgroundColor(Color.WHITE);
			}
			textView.setText(template.templateName);
			getFonts().makeRegular(textView);
			return v;
		}
		
		@Override
		public int getCount() {
			return super.getCount();
		}
	}
	 
}
