/*
 * Lists every stored report template in sorted order. Tapping one stamps its report type and
 * template id onto the new report received from the previous screen, then passes that report on to
 * LanguageSelectionActivity. The report arrives and leaves as a parcelable extra under the same
 * key.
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
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.ParcelableNewReport;
import com.welrolor.fieldapp.model.db.DBTemplate;

import java.util.Collections;
import java.util.List;

import roboguice.inject.InjectView;

public class TemplateSelectionActivity extends EDRListActivity {
	@InjectView(R.id.title)		TextView         title;
	private ArrayAdapter<DBTemplate> adapter;
	private List<DBTemplate> templates;
	private ParcelableNewReport report;
	private List<String> newTemplate;
	/**
	 * Set to the running instance in onCreate so that other screens can reach this activity.
	 */
	public static EDRListActivity	templateSelAct;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useBackIconInActionBar();
		setContentView(R.layout.template_selection);
		templateSelAct = this;
		templates = new Select().from(DBTemplate.class).execute();
		// The order comes from DBTemplate's own comparison, and the adapter wraps this same list.
		Collections.sort(templates);
		adapter = new TemplateSelectionAdapter(this, R.layout.template_item, templates);
		Bundle extras = getIntent().getExtras();
		// The starting intent must carry extras, because without them getExtras returns null and
		// this call throws.
		report = extras.getParcelable("com.welrolor.fieldapp.ParcelableNewReport");
		setListAdapter(adapter);
		getFonts().sectionTitle(title);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		DBTemplate t = adapter.getItem(position);
		Intent newTemplateWizard = new Intent(this, LanguageSelectionActivity.class);

		// The same report object is reused, so a later tap overwrites both fields before
		// forwarding.
		report.siteType = t.reportType;
		report.templateId = t.templateId;
	
		newTemplateWizard.putExtra("com.welrolor.fieldapp.ParcelableNewReport", report);
		startActivity(newTemplateWizard);
	}

	class TemplateSelectionAdapter extends ArrayAdapter<DBTemplate> {
		public TemplateSelectionAdapter(Context context, int textViewResourceId, List<DBTemplate> objects) {
			super(context, textViewResourceId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			DBTemplate template = getItem(position);
			View v = convertView;
			// A recycled row already has the template_item layout, so only its text and font are
			// refreshed.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.template_item, null);
			}
			TextView textView = (TextView) v.findViewById(R.id.templateName);
			textView.setText(template.templateName);
			getFonts().makeRegular(textView);
			return v;
		}
	}

}
