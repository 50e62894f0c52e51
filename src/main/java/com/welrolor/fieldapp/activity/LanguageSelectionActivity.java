/*
 * Lists the languages stored on the device for a pending new report's site type, lets the user
 * pick one, confirms the chosen template and language in a dialog, then creates the report on the
 * server and fetches its structure. onCreate reads a ParcelableNewReport from the intent extras
 * and loads the DBLanguage rows whose SiteType matches it. A click writes the chosen libraryId
 * into that same report object, but only when a data connection is detected. Confirming runs
 * CreateNewReportTask, which posts the request in the background and, on success, passes the
 * returned id to FetchReportStructureTask.
 */
package com.welrolor.fieldapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
import com.welrolor.fieldapp.model.db.DBLanguage;
import com.welrolor.fieldapp.model.db.DBTemplate;
import com.welrolor.fieldapp.task.FetchReportStructureTask;
import com.welrolor.fieldapp.task.NonCancelableAsyncTask;
import com.welrolor.fieldapp.util.DataConnectionDetector;

import java.util.List;

import javax.inject.Inject;

import roboguice.inject.InjectView;

public class LanguageSelectionActivity extends EDRListActivity {

    private ArrayAdapter<DBLanguage> adapter;
    private List<DBLanguage> languages;
    private ParcelableNewReport report;
    @InjectView(R.id.title)
    TextView title;
    @Inject
    private EDRApi api;
    /**
     * Static handle set to the instance in onCreate, so it holds the most recently created
     * activity for code outside this class.
     */
    public static EDRListActivity langSelAct;
    /**
     * Filled with the template name and then the language name, and appended after the confirm
     * message; e.g. "A" and "B" give "Default template: A\nDefault language: B" followed by a
     * blank line.
     */
    private final String SELECTION_CONFIRMATION_FORMAT = "Default template: %s\nDefault language: %s\n\n";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useBackIconInActionBar();
        setContentView(R.layout.language_selection);
        langSelAct = LanguageSelectionActivity.this;
        // The activity must be started with this extra under exactly this key; the report it holds
        // is the one object later changed by clicks and sent to the server.
        report = (ParcelableNewReport) getIntent().getExtras().getParcelable("com.welrolor.fieldapp.ParcelableNewReport");

        // ActiveAndroid query on the report's siteType; if no language matches, the list is empty
        // and nothing can be clicked.
        languages = new Select().from(DBLanguage.class).where("SiteType=?", report.siteType).execute();
        adapter = new LanguageSelectionAdapter(this, R.layout.language_item, languages);
        setListAdapter(adapter);
        getFonts().sectionTitle(title);

    }

    private void displayNoInternetConnectionAlert(){
        Toast.makeText(this, getString(R.string.not_online_message_create_report), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        DataConnectionDetector dataDetector=new DataConnectionDetector(LanguageSelectionActivity.this);
        // Without a connection only a toast is shown, and the report's language is left unchanged.
        if(dataDetector.isConnectingToInternet()){
        DBLanguage item = adapter.getItem(position);
        // Sets the language on the shared report before confirmation, so a cancelled dialog still
        // leaves this choice in place until the next click overwrites it.
        report.languageLibraryId = item.libraryId;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String msg = getString(R.string.confirm_new_report_message);
        // The template is looked up by the id already on the report, and its name is used only for
        // the dialog text.
        DBTemplate template = DBTemplate.getTemplate(report.templateId);

        alertDialogBuilder.setTitle("Confirm Selections");
        alertDialogBuilder
                .setMessage(msg + String.format(SELECTION_CONFIRMATION_FORMAT, template.templateName, item.name))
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
    }else{
        displayNoInternetConnectionAlert();
    }
    }

    /**
     * Progress is shown through NonCancelableAsyncTask with the given message; doInBackground
     * makes the network call and onPostExecute then runs on the UI thread.
     */
    class CreateNewReportTask extends NonCancelableAsyncTask<BaseResponse> {

        private ParcelableNewReport data;

        public CreateNewReportTask(ParcelableNewReport data) {
            super(LanguageSelectionActivity.this, "Creating Report on Server...");
            this.data = data;


        }

        protected void onPostExecute(BaseResponse result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccessful()) {
                // The server returns the new report's id as text in data; "42" becomes 42, and
                // text that is not numeric makes Integer.valueOf throw NumberFormatException.
                int rid = Integer.valueOf(result.data);
                new FetchReportStructureTask(rid, api, LanguageSelectionActivity.this, report.propertyGUID, "Fetching report structure...").execute();
            } else {
                Toast.makeText(LanguageSelectionActivity.this, LanguageSelectionActivity.this.makeToastErrorMessage(result), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected BaseResponse doInBackground(Void... params) {


            EDRApplication app = (EDRApplication) LanguageSelectionActivity.this.getApplicationContext();
            // The endpoint is the configured base URL value followed by "/project/setup".
            String url = app.getApplicationConfigItem("base.url.release") + "/project/setup";
            return api.createNewReport(url, app.getCurrentUser(), buildCreateReportRequest());
        }

        /**
         * Copies the ids onto the request and the site fields into a nested SiteInfo; fields the
         * report never set keep their defaults.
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

        public LanguageSelectionAdapter(Context context, int resource, List<DBLanguage> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DBLanguage language = getItem(position);

            // A view is inflated only when the list has none to recycle; either way the language
            // name is written fresh.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.language_item, null);
            }

            TextView name = (TextView) convertView.findViewById(R.id.languageName);
            name.setText(language.name);

            return convertView;
        }

    }

}
