/*
 * Runs the same pick-a-language-then-create-report flow as a list fragment, but builds the report
 * from the fields of the current NewReportFragment rather than from an intent, and a click goes
 * straight to the confirmation with no connection check. onCreateView must run first, because it
 * stores this instance in the static languageSelectionFragment that the dialog, the task and
 * languageSetAdapter all reach through. languageSetAdapter(siteType, templateID) must come next:
 * it loads the languages and builds the report that a click then completes with a language.
 * Confirming runs CreateNewReportTask, which posts the request and, on success, hands the returned
 * id to FetchReportStructureTask.
 */
package com.welrolor.fieldapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.api.EDRApi;
import com.welrolor.fieldapp.api.request.CreateReportRequest;
import com.welrolor.fieldapp.api.response.BaseResponse;
import com.welrolor.fieldapp.api.response.SiteInfo;
import com.welrolor.fieldapp.model.ParcelableNewReport;
import com.welrolor.fieldapp.model.User;
import com.welrolor.fieldapp.model.db.DBLanguage;
import com.welrolor.fieldapp.model.db.DBTemplate;
import com.welrolor.fieldapp.task.FetchReportStructureTask;
import com.welrolor.fieldapp.task.NonCancelableAsyncTask;

import java.util.List;

import javax.inject.Inject;

public class LanguageSelectionFragment extends EDRListFragment {

    private ArrayAdapter<DBLanguage> adapter;
    private List<DBLanguage> languages;
    private ParcelableNewReport report;
    NewReportFragment newReportFragment;
    @Inject
    private EDRApi api;
    View languageTempletView;
    /**
     * Static handle to the most recently created instance; onCreateView sets it and
     * getInstanceofLanguageSelectionFragment returns it.
     */
    static LanguageSelectionFragment languageSelectionFragment;
    private final String SELECTION_CONFIRMATION_FORMAT = "Default template: %s\nDefault language: %s\n\n";
    String langName;
    /**
     * Set to true by a click, written by onSaveInstanceState and read back in onCreateView when a
     * saved state exists.
     */
    boolean languageSelection = false;
    /**
     * Written through the static handle in languageSetAdapter, so the value lands on the most
     * recently created instance.
     */
    int templateID;
    EDRListActivity edrListActivity;
    ListView lv;

    public LanguageSelectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        languageTempletView = inflater.inflate(R.layout.language_selection, container, false);
        languageSelectionFragment = LanguageSelectionFragment.this;

        TextView title = (TextView) languageTempletView.findViewById(R.id.title);

        getFonts().sectionTitle(title);

        // languages is still null at this point; LanguageSelectionAdapter.getCount treats a null
        // list as empty.
        adapter = new LanguageSelectionAdapter(getActivity(), R.layout.language_item, languages);
        if (savedInstanceState != null) {
            languageSelectionFragment = getInstanceofLanguageSelectionFragment();
            // Reads false when the bundle has no entry for this key.
            languageSelection = savedInstanceState.getBoolean("languageSelection");
            Log.e("languageSelection map", "-->" + languageSelection);
        }

        return languageTempletView;

    }

    /**
     * Requires onCreateView to have run and the NewReportFragment form to exist, since
     * buildParcelable reads its views. Each call reloads the languages, replaces the report and
     * the adapter, so any earlier language choice and row highlight are dropped.
     */
    public void languageSetAdapter(String siteType, int templateID) {
        languageSelectionFragment.templateID = templateID;


        languages = new Select().from(DBLanguage.class).where("SiteType=?", siteType).execute();

        // A fresh report is taken from the form each time, so later edits to the form are picked
        // up only when this method runs again.
        report = buildParcelable();
        report.siteType = siteType;
        report.templateId = templateID;

        adapter = new LanguageSelectionAdapter(getActivity(), R.layout.language_item, languages);
        if (adapter != null) {
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            Log.v("addapter is null", "adaper null");
        }
    }

    /**
     * Copies the current user's account and company ids and the form's trimmed text fields. The
     * dropdowns go through String.valueOf, which gives "null" when nothing is selected. Latitude
     * and longitude are set only when a location was chosen; siteCounty is never set here.
     */
    private ParcelableNewReport buildParcelable() {

        newReportFragment = NewReportFragment.getInstanceofNewReportFragment();

        EDRApplication app = (EDRApplication) getActivity().getApplicationContext();
        User user = app.getCurrentUser();

        ParcelableNewReport pnr = new ParcelableNewReport();
        pnr.accountId = user.accountId;
        pnr.companyId = user.companyId;
        pnr.projectName = newReportFragment.projectNameText.getText().toString().trim();
        pnr.projectNumber = newReportFragment.projectNumberText.getText().toString().trim();
        pnr.siteAddress = newReportFragment.addressText.getText().toString().trim();
        pnr.siteName = newReportFragment.siteNameText.getText().toString().trim();

        pnr.siteCity = newReportFragment.cityText.getText().toString().trim();
        pnr.siteState = String.valueOf(newReportFragment.stateDropDown.getSelectedItem());
        pnr.siteZip = newReportFragment.zipText.getText().toString().trim();
        pnr.siteCountry = String.valueOf(newReportFragment.countryDropDown.getSelectedItem());
        if (newReportFragment.selectedLocation != null) {
            pnr.siteLatitude = newReportFragment.selectedLocation.getLatitude();
            pnr.siteLongitude = newReportFragment.selectedLocation.getLongitude();
        }
        pnr.propertyGUID = newReportFragment.propertyGUID;
        return pnr;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Depends on languageSetAdapter having run, since the item comes from its adapter and the
        // language is written into the report it built.
        DBLanguage item = adapter.getItem(position);
        languageSelection = true;
        langName = item.name;
        report.languageLibraryId = item.libraryId;
        ((LanguageSelectionAdapter) adapter).setSelectedPosition(position);
        createReport(langName);

    }
    // Keep the selection flag across recreation
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("languageSelection", languageSelection);
    }
    public void createReport(String langName){
        // Uses the activity of the static instance, not necessarily this fragment's own.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(languageSelectionFragment.getActivity());
        String msg = getString(R.string.confirm_new_report_message);
        // templateId was stored on the report by languageSetAdapter; the template's name goes into
        // the dialog text.
        DBTemplate template = DBTemplate.getTemplate(report.templateId);

        alertDialogBuilder.setTitle("Confirm Selections");
        alertDialogBuilder
                .setMessage(msg + String.format(SELECTION_CONFIRMATION_FORMAT, template.templateName, langName))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new CreateNewReportTask(report).execute();

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // Returns the most recently created instance
    public static LanguageSelectionFragment getInstanceofLanguageSelectionFragment() {
        return languageSelectionFragment;
    }

    class CreateNewReportTask extends NonCancelableAsyncTask<BaseResponse> {

        private ParcelableNewReport data;

        public CreateNewReportTask(ParcelableNewReport data) {
            // The progress dialog is attached to the activity of the static instance.
            super(LanguageSelectionFragment.languageSelectionFragment.getActivity(), "Creating Report on Server...");
            this.data = data;
        }

        protected void onPostExecute(BaseResponse result) {
            super.onPostExecute(result);
            // Only a successful result leads to the structure fetch; a refusal shows the server's
            // message.
            if (result != null && result.isSuccessful()) {
                // The new report's id comes back as text; "42" becomes 42, and non-numeric text
                // makes Integer.valueOf throw.
                int rid = Integer.valueOf(result.data);
                new FetchReportStructureTask(rid, api, LanguageSelectionFragment.languageSelectionFragment.getActivity(), report.propertyGUID, "Fetching report structure...").execute();
            } else if (result != null) {
                Toast.makeText(LanguageSelectionFragment.languageSelectionFragment.getActivity(), makeToastErrorMessage(result), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected BaseResponse doInBackground(Void... params) {

            // The endpoint is the configured base URL value followed by "/project/setup", and the
            // request is sent with the current user.
            EDRApplication app = (EDRApplication) LanguageSelectionFragment.this.getActivity().getApplicationContext();
            String url = app.getApplicationConfigItem("base.url.release") + "/project/setup";
            return api.createNewReport(url, app.getCurrentUser(), buildCreateReportRequest());
        }

        /**
         * The same mapping as the activity's task: ids go onto the request and the site fields
         * into a nested SiteInfo.
         */
        private CreateReportRequest buildCreateReportRequest() {
            CreateReportRequest request = new CreateReportRequest();
            request.templateId = data.templateId;
            request.accountId = data.accountId;
            request.companyId = data.companyId;
            request.siteType = data.siteType;
            request.languageLibraryId = data.languageLibraryId;

            SiteInfo si = new SiteInfo();
            si.siteName = data.siteName;
            si.projectName = data.projectName;
            si.projectNumber = data.projectNumber;
            si.siteAddress = data.siteAddress;
            si.siteCity = data.siteCity;
            si.siteState = data.siteState;
            si.siteCounty = data.siteCounty;
            si.siteCountry = data.siteCountry;
            si.siteZip = data.siteZip;
            si.siteLatitude = data.siteLatitude;
            si.siteLongitude = data.siteLongitude;
            request.siteInfo = si;
            return request;
        }
    }

    class LanguageSelectionAdapter extends ArrayAdapter<DBLanguage> {
        /**
         * -1 means no row is highlighted; onListItemClick sets it through setSelectedPosition.
         */
        private int selectedPos = -1;
        /**
         * getCount reads this reference rather than the base class's list, so setAdapterDataSource
         * changes the reported count but not what getItem returns.
         */
        public List<DBLanguage> adapterDataSource;

        public LanguageSelectionAdapter(Context context, int resource, List<DBLanguage> objects) {
            super(context, resource, objects);
            adapterDataSource = objects;
        }
        public void setSelectedPosition(int pos){
            selectedPos = pos;
            notifyDataSetChanged();
        }
        public int getSelectedPosition(){
            return selectedPos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DBLanguage language = getItem(position);
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.language_item, null);
            }
            TextView name = (TextView) convertView.findViewById(R.id.languageName);
            // Both branches set a color because views are recycled: a view that was highlighted
            // must be reset to white when it shows another row.
            if(selectedPos == position){
                convertView.setBackgroundColor(languageSelectionFragment.getResources().getColor(R.color.select_list));

            }else{
                convertView.setBackgroundColor(Color.WHITE);
            }
            name.setText(language.name);
            return convertView;
        }

        @Override
        public int getCount() {
            // A null or empty list gives 0, so the adapter built in onCreateView before any
            // languages are loaded shows no rows; three languages give 3.
            return  (adapterDataSource != null && adapterDataSource.size() > 0) ? adapterDataSource.size() : 0;
        }
        public void setAdapterDataSource(List<DBLanguage> inList) {
            adapterDataSource = inList;

        }


    }


}
