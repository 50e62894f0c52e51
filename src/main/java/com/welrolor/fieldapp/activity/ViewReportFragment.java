/*
 * Shows a saved report's sections as an indented list under the project and site details, and
 * opens a details fragment for a leaf section when it is tapped. Edits not yet saved are kept as a
 * JSON list of TransientSection under the "currentEdits" key in the default preferences. save()
 * writes them into the database in one ActiveAndroid transaction, marks the touched sections and
 * photos dirty, and then removes the key. Sync is offered from the menu in landscape and runs
 * SyncReportTask. The task builds a request from the dirty sections, uploading each dirty photo
 * over SFTP as it goes, and posts the request to the server. On success it clears the dirty flags;
 * on failure it offers a retry dialog that calls sync() again.
 */
package com.welrolor.fieldapp.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.ActiveAndroid;
import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.api.EDRApi;
import com.welrolor.fieldapp.api.request.SyncDefaultLanguage;
import com.welrolor.fieldapp.api.request.SyncDetailTable;
import com.welrolor.fieldapp.api.request.SyncDetailTables;
import com.welrolor.fieldapp.api.request.SyncPhoto;
import com.welrolor.fieldapp.api.request.SyncReportRequest;
import com.welrolor.fieldapp.api.request.SyncReportSection;
import com.welrolor.fieldapp.api.request.SyncReportStructure;
import com.welrolor.fieldapp.api.request.SyncRowData;
import com.welrolor.fieldapp.api.response.BaseResponse;
import com.welrolor.fieldapp.model.TransientOption;
import com.welrolor.fieldapp.model.TransientPhoto;
import com.welrolor.fieldapp.model.TransientSection;
import com.welrolor.fieldapp.model.User;
import com.welrolor.fieldapp.model.db.DBPhotoCategory;
import com.welrolor.fieldapp.model.db.DBSelectedRecommendations;
import com.welrolor.fieldapp.model.db.DBSyncDetailTable;
import com.welrolor.fieldapp.model.db.DBSyncRowData;
import com.welrolor.fieldapp.model.db.DBSyncRowDataField;
import com.welrolor.fieldapp.model.db.DBSyncRowDataFieldHashMap;
import com.welrolor.fieldapp.model.db.Details;
import com.welrolor.fieldapp.model.db.Option;
import com.welrolor.fieldapp.model.db.Photo;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.model.db.Section;
import com.welrolor.fieldapp.task.NonCancelableAsyncTask;
import com.welrolor.fieldapp.util.DataConnectionDetector;
import com.welrolor.fieldapp.util.Path;
import com.welrolor.fieldapp.util.VersionHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;

import org.apache.http.HttpStatus;

/**
 * List fragment for one report. Its state is the loaded Report row, the adapter over that report's
 * sections and the most recent sync task, which the dialog helpers update.
 */
public class ViewReportFragment extends EDRListFragment {

    TextView detailLabel;
    TextView titleLabel;
    private ViewReportAdapter adapter;
    /**
     * Loaded in onCreateView from the intent's "reportIdToView" extra. save, sync and the task's
     * result handling all read and write this one row.
     */
    private Report selectedReport;
    /**
     * The fragment currently in frame_container1. It is replaced on each leaf tap, and
     * onActivityResult forwards results to its child fragments.
     */
    DetailTabsFragmentActivity detailsTab;
    /**
     * Static, so the tab chosen in one details fragment carries over to the next one opened, even
     * across instances of this fragment. It starts at 1.
     */
    public static int selectedTabIndex = 1;
    /**
     * Holds the most recently started task so that retrySync and syncSuccess can set its retry and
     * success fields and call removeTask on it.
     */
    SyncReportTask syncReportTask;
    SharedPreferences sharedPreferences;
    int sectionID;
    @Inject
    private EDRApi api;
    Boolean isFastTrack=false;
    /**
     * Incremented once for each dirty photo while requests are built; the shown code does not
     * reset it.
     */
    int imageCount=0;
    /**
     * Working copy of the persisted sync counter; updateSyncCount reloads it from preferences
     * before incrementing.
     */
    int numberOfSync=0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager has already restored the details fragment, so it
        // is looked up again. A later tap can then read its selected tab.
        if (savedInstanceState != null) {
            detailsTab = (DetailTabsFragmentActivity) this.getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container1);
        }

        View view = inflater.inflate(R.layout.view_report, container, false);
        titleLabel = (TextView) view.findViewById(R.id.editTitle);
        detailLabel = (TextView) view.findViewById(R.id.editDetail);

        titleLabel.setTextSize(16);
        detailLabel.setTextSize(10);
        // Precondition: the host activity's intent must carry a long "reportIdToView" extra. A
        // missing extras bundle would throw here.
        long id = this.getActivity().getIntent().getExtras().getLong("reportIdToView");
        selectedReport = Report.load(Report.class, id);
        List<Section> list = selectedReport.sections();
        Section s = list.get(list.size()-1);
        list.clear();
        list.add(0,s);
        // One row per section. ViewReportAdapter indents each row by the section's depth and marks
        // completed rows.
        adapter = new ViewReportAdapter(this.getActivity(), R.layout.view_report_item, selectedReport.sections());

        setListAdapter(adapter);


        getFonts().makeSemibold(titleLabel).makeRegular(detailLabel);
        titleLabel.setText(selectedReport.projectName);
        // The title shows the project name and the detail line shows the site summary built by
        // makeDisplayText.
        detailLabel.setText(makeDisplayText(selectedReport));



        //Init the menu, with our actions
        setHasOptionsMenu(true);

        return view;
    }


    @Override
    public void onResume() {
        // Redraws the rows so the completion indicators re-read dirty flags and pending edits that
        // another screen may have changed while this one was hidden.
        getListView().invalidateViews();
        super.onResume();
    }


    /**
     * Builds a two-line site summary in which the separators are always written and only blank
     * values are skipped. For example, name "Plant 4", type "", address "1 Main", city "Austin",
     * state "TX" and zip "" give "Plant 4, " then a newline, then "1 Main, Austin, TX ". Every
     * field except siteName is trimmed, so each must be non-null.
     */
    private String makeDisplayText(Report report) {
        StringBuffer sb = new StringBuffer();

        sb.append(report.siteName).append(", ");
        if(!report.siteType.trim().equals("")) {
            sb.append(report.siteType);
        }
        sb.append("\n");
        if(!report.siteAddress.trim().equals("")) {
            sb.append(report.siteAddress);
        }
        sb.append(", ");
        if(!report.siteCity.trim().equals("")) {
            sb.append(report.siteCity);
        }
        sb.append(", ");
        if(!report.siteState.trim().equals("")) {
            sb.append(report.siteState);
        }
        sb.append(' ');
        if(!report.siteZip.trim().equals("")) {
            sb.append(report.siteZip);
        }

        return sb.toString();
    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Container sections act as headings, so tapping them does nothing.
        Section s = (Section) adapter.getItem(position);
        if (!s.container) {
            List<Section> list = selectedReport.sections();
            adapter.setSelectedPosition(position);
            // Reads the id from the report's own section list at the tapped position. This relies
            // on that list having the same order as the adapter's rows.
            sectionID = list.get(position).sectionId;

            // Copies the tab the user was viewing in the outgoing details fragment before it is
            // replaced, so the new one opens on the same tab.
            if (this.detailsTab != null) {
                ViewReportFragment.selectedTabIndex = detailsTab.selectedTabIndex;
            }
            // A fresh details fragment is created for each tap. It receives the report id, the row
            // position and the section id as arguments.
            detailsTab = new DetailTabsFragmentActivity();
            detailsTab.selectedTabIndex = ViewReportFragment.selectedTabIndex;

            Bundle extras = new Bundle();
            extras.putLong("reportIdToView", selectedReport.getId());
            extras.putInt("position", position);
            extras.putInt("sectionID", sectionID);
            detailsTab.setArguments(extras);


            // replace() leaves exactly one details fragment in the container, the one just
            // created.
            FragmentTransaction ft = this.getFragmentManager().beginTransaction();
            ft.replace(R.id.frame_container1, detailsTab);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are handled only in landscape. In portrait this returns false, so the host
        // or other fragments can handle the item.
        if(getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            switch (item.getItemId()) {
                case R.id.menu_saveLocal:
                    // Saving writes the pending edits into the database and marks them dirty. The
                    // activity is finished right after, without syncing.
                    save();
                    Toast.makeText(getActivity(), "Successfully saved", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                    return true;
                case R.id.action_settings:
                    return true;
                case R.id.menu_sync:
                    // The size estimate is a quarter of the app's image size variable plus a fixed
                    // 2,000,000 bytes. For example, 8,000,000 gives 2,000,000 + 2,000,000 =
                    // 4,000,000, which humanReadableByteCount shows as "4.0 MB".
                    Long limit = new Long(1000000);

                    Long totalEstmimatedSize = (new Long(((EDRApplication)this.getContext().getApplicationContext()).getImageSizeVariable())/4)+(2*limit);
                    String readableSize = humanReadableByteCount(totalEstmimatedSize, true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Synchronization may be slower if performed over a mobile internet connection compared to WIFI. Are you sure you wish to synchronize?"+"\n\n"+"Larger reports will take longer to sync"+"\n\n"+"Estimated total report size: "+readableSize)
                            .setCancelable(true)
                            .setTitle("")
                            .setPositiveButton(R.string.yes_button_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int id) {

                                    // Confirming saves first and then syncs, so the edits just
                                    // saved are part of the upload.
                                    saveAndSync();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        return false;
    }
    /**
     * Formats a byte count with decimal (si, base 1000) or binary (base 1024, "i" suffix)
     * prefixes. The exponent is the floor of the log of bytes in the chosen base and picks the
     * prefix letter. For example, 1536 with si false gives exponent 1 and "1.5 KiB", and 4,000,000
     * with si true gives exponent 2 and "4.0 MB". Counts below the base, including negative ones,
     * are returned as plain bytes, such as "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    private void displayNoInternetConnectionAlert() {
        String alertString = getActivity().getString(R.string.not_online_message_sync);
        Toast.makeText( getActivity(), alertString, Toast.LENGTH_LONG).show();

    }
    /**
     * Uses the default preferences of EditSectionFragmentActivity's static instance rather than
     * getActivity(), so this still works after the fragment is detached. Default preferences are
     * the app-wide file, so this is the same store that getTransientEdits reads. commit() writes
     * synchronously before returning.
     */
    private void clearCurrentEdits() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EditSectionFragmentActivity.editSectionFrgmentActivity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("currentEdits");
        editor.commit();
    }

    /**
     * Asks whether unsaved edits should be discarded.
     */
    public void onBackPressed() {

        // The "[]" default parses to an empty list, so with no pending edits the method does
        // nothing. When edits exist, confirming the dialog clears them and calls this method
        // again, which then finds the list empty.
        List<TransientSection> prevEdits = (new Gson()).fromJson(
                PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getString("currentEdits", "[]"),
                new TypeToken<List<TransientSection>>(){}.getType());
        if (prevEdits != null && !prevEdits.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.changes_not_saved_warning))
                    .setTitle(R.string.discard_changes_title)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes_button_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            clearCurrentEdits();
                            dialog.dismiss();
                            onBackPressed();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The order matters: save() turns pending edits into dirty rows, and sync() only uploads rows
     * that are already marked dirty.
     */
    private void saveAndSync() {
        save();
        sync();
    }


    /**
     * Starts an upload only when the report is not marked synced and has at least one dirty
     * section. Otherwise it falls through to onBackPressed. The connection is checked before the
     * task is created, so no task or progress dialog appears when offline.
     */
    private void sync() {
        Log.d("synced","Sync()");
        if(!selectedReport.synced && Section.dirtySections(selectedReport.getId()).size()> 0) {
            DataConnectionDetector detector = new DataConnectionDetector(getActivity());
            if (detector.isConnectingToInternet()) {
                syncReportTask = new SyncReportTask(getActivity(), "Syncing Report...");
                syncReportTask.execute();
            }
            else{
                displayNoInternetConnectionAlert();
            }

        } else {
            onBackPressed();
        }
    }

    /**
     * Background upload of the report's dirty content, with the NonCancelableAsyncTask base
     * showing the given progress message. doInBackground builds the request, uploading photos
     * along the way, and posts it. onPostExecute then either commits the synced state or offers a
     * retry.
     */
    class SyncReportTask extends NonCancelableAsyncTask<BaseResponse> {
        /** Set when a photo upload fails: the sync then fails, so the photos stay dirty. */
        private BaseResponse photoFailure;

        /**
         * Convenience constructor using the enclosing fragment's activity and the standard
         * progress message.
         */
        public SyncReportTask() {
            this(ViewReportFragment.this.getActivity(), "Syncing Report...");
        }

        public SyncReportTask(Activity ctx, String dialogMessage) {
            super(ctx, dialogMessage);
        }
        /**
         * Hooks the base class may invoke to show the outcome dialogs again. The retry hook uses
         * the message that retrySync stored on this task.
         */
        @Override
        public void callSyncSuccess() {
            syncSuccess();
        }
        @Override
        public void callRetrySync() {
            retrySync(retryMessage);
        }
        @Override
        protected void onPostExecute(BaseResponse result) {
            super.onPostExecute(result);
            // A null response or an unsuccessful response, including the photoFailure response
            // returned from doInBackground, leads to the retry dialog. Nothing is marked synced in
            // that case, so the dirty sections and photos are sent again on the next attempt.
            if (result == null || !result.isSuccessful()) {
                retrySync(makeToastErrorMessage(result));
            } else {
                // On success the report is marked synced and then the dirty flags are cleared.
                // undirtySections queries dirty sections by report, so it must run before anything
                // marks them dirty again.
                selectedReport.synced = true;
                selectedReport.save();
                undirtySections();
                syncSuccess();
            }

        }


        /**
         * Clears the dirty flag on every dirty photo of one section, one save per photo.
         */
        private void undirtyPhotos(Section s) {
            List<Photo> photos = Photo.dirtyPhotos(s.getId());
            for (Photo photo : photos) {
                photo.dirty = false;
                photo.save();
            }
        }

        /**
         * Clears each dirty section of the report together with its photos, then drops any pending
         * edits in preferences so they are not saved and marked dirty again.
         */
        private void undirtySections() {
            List<Section> sections = Section.dirtySections(selectedReport.getId());
            for (Section section : sections) {
                section.dirty = false;
                section.save();
                undirtyPhotos(section);
            }
            clearCurrentEdits();
        }

        @Override
        protected BaseResponse doInBackground(Void... params) {
            EDRApplication app = null;
            try{
                app = mApp;
            }catch(Exception e){
                Log.d("exception","null pointer");
            }
            // The endpoint is the configured base URL with "/project/syncV3" appended.
            String url = app.getApplicationConfigItem("base.url.release.v2") + "/project/syncV3";


            User u = app.getCurrentUser();
            getAvailableMemory(app);
            // buildRequest uploads photos as a side effect. If any upload failed, photoFailure is
            // returned instead of posting the request, so the server never receives a report whose
            // photos are missing from the SFTP folder.
            SyncReportRequest request = buildRequest(u);
            return photoFailure != null ? photoFailure : api.syncReport(url, u, request);
        }

        /**
         * Returns a snapshot of the system's memory state from ActivityManager.
         */
        private ActivityManager.MemoryInfo getAvailableMemory(Context ctx) {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo;
        }


        /**
         * Fills the request with the report's identity fields, the user's account and company, the
         * sync date, the OS name, the app's version name and the device model. Its sections come
         * from makeSyncSections, which also uploads photos.
         */
        private SyncReportRequest buildRequest(User u) {
            SyncReportRequest srr = new SyncReportRequest();
            srr.templateId = selectedReport.templateId;
            srr.accountId = u.accountId;
            srr.companyId = u.companyId;
            srr.propertyGUID = selectedReport.propertyGUID;
            srr.languageLibraryId = selectedReport.languageLibraryId;
            srr.siteId = selectedReport.siteId;
            srr.siteType = selectedReport.siteType;
            srr.syncTime = getTodayDate();
            // Empty defaults keep these fields non-null. appVersion stays empty if the package
            // lookup below throws NameNotFoundException.
            srr.appVersion = "";
            srr.deviceType = "";
            srr.osVersion = "";
            String OsName = VersionHelper.osName();

            Log.d("Android OsName:",OsName);
            srr.osVersion = OsName;
            try {
                // Get the app version name from the package info
                PackageInfo pInfo = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);

                String androidVersion = pInfo.versionName;

                Log.d("Android version:",androidVersion);

                srr.appVersion = androidVersion;
            } catch (PackageManager.NameNotFoundException e) {

                e.printStackTrace();

            }

            Log.d("Build.MODEL",Build.MODEL);
            Log.d("Build.MANUFACTURER",Build.MANUFACTURER);
            srr.deviceType = Build.MODEL;

            srr.reportStructure = new SyncReportStructure();
            srr.reportStructure.sections = makeSyncSections();
            return srr;
        }

        /**
         * Produces one section payload per dirty section of the report, or an empty list when
         * there are none.
         */
        private List<SyncReportSection> makeSyncSections() {
            List<SyncReportSection> list = new ArrayList<SyncReportSection>();
            List<Section> dirtySections = Section.dirtySections(selectedReport.getId());
            if (dirtySections == null || dirtySections.isEmpty()) {
                return list;
            }
            for (Section s : dirtySections) {
                list.add(makeSyncSection(s));
            }
            return list;
        }

        /**
         * makeSyncPhotos runs first and performs the SFTP uploads. Any failure there is recorded
         * in photoFailure while the rest of the section is still built.
         */
        private SyncReportSection makeSyncSection(Section dbSection) {
            SyncReportSection syncSection = new SyncReportSection();
            syncSection.sectionId = dbSection.sectionId;
            syncSection.comments = dbSection.comments;
            syncSection.photos = makeSyncPhotos(dbSection);
            syncSection.selectedDefaultLanguages = makeDefaultLanguages(dbSection);
            syncSection.assessment = dbSection.selectedAssessment;
            syncSection.recommendations = makeSelectedRecommendations(dbSection);
            syncSection.detailTables = makeSyncDetailTables(dbSection);
            return syncSection;
        }

        /**
         * Returns the stored recommendation texts. This includes the free "Others" text, which
         * saveRecommendation stores as an ordinary row.
         */
        private List<String> makeSelectedRecommendations(Section section) {
            List<String> list = new ArrayList<String>();
            for (DBSelectedRecommendations item : section.selectedRecommendationsList()) {
                list.add(item.text);
            }
            return list;
        }

        /**
         * Only options marked selected are sent, each with its default language id and its current
         * text. That text may have been edited through saveLanguageOptionsRTE.
         */
        private List<SyncDefaultLanguage> makeDefaultLanguages(Section section) {
            List<SyncDefaultLanguage> list = new ArrayList<SyncDefaultLanguage>();
            for (Option o : section.options()) {
                if (o.selected) {
                    SyncDefaultLanguage d = new SyncDefaultLanguage(o.defaultLanguageId);
                    d.defaultLanguageText = o.text;
                    list.add(d);
                }
            }
            return list;
        }

        /**
         * Converts each detail table into rows, where each row is a list of single-entry key/value
         * maps with one map per stored field. A field whose map record is missing is skipped, and
         * a row with no fields is still sent with rowData unset. A table is sent only when it has
         * at least one row. For example, a table with two rows, the first with three fields and
         * the second with none, yields two rows: three one-entry maps and then an empty row.
         */
        private List<SyncDetailTables> makeSyncDetailTables(Section section) {
            List<SyncDetailTables> list = new ArrayList<SyncDetailTables>();
            List<Details> detailTables = section.details();
            if (detailTables != null && detailTables.size() > 0) {
                for (Details detail : detailTables) {
                    SyncDetailTables syncDetailTables = new SyncDetailTables();
                    SyncDetailTable syncDetailTable = new SyncDetailTable();
                    syncDetailTable.tableId = detail.tableId;
                    List<SyncRowData> syncRowDataList = new ArrayList<SyncRowData>();
                    DBSyncDetailTable dbSyncDetailTable = DBSyncDetailTable.syncDetailTable(detail);
                    if (dbSyncDetailTable != null) {
                        List<DBSyncRowData> dbSyncRowDatas = dbSyncDetailTable.syncRowDataList();
                        if (dbSyncRowDatas != null && dbSyncRowDatas.size() > 0) {
                            for (DBSyncRowData dbSyncRowData : dbSyncRowDatas) {
                                SyncRowData syncRowData = new SyncRowData();
                                List<DBSyncRowDataField> rowDataField = dbSyncRowData.syncRowDatas();
                                if (rowDataField != null && rowDataField.size() > 0) {
                                    List<HashMap<String, String>> list2 = new ArrayList<HashMap<String,String>>();
                                    for (DBSyncRowDataField dbSyncRowDataField : rowDataField) {
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        DBSyncRowDataFieldHashMap dbRowDataHashMap = DBSyncRowDataField.syncRowDataHashMap(dbSyncRowDataField);
                                        if (dbRowDataHashMap != null) {
                                            map.put(dbRowDataHashMap.rowDataFieldKey, dbRowDataHashMap.rowDataFieldValue);
                                            list2.add(map);
                                        }
                                    }
                                    if (list2.size() > 0) {
                                        syncRowData.rowData = list2;
                                    }
                                }
                                syncRowDataList.add(syncRowData);
                            }
                        }
                    }
                    if (syncRowDataList.size() > 0) {
                        syncDetailTable.tableRows = syncRowDataList;
                        syncDetailTables.detailTable = syncDetailTable;
                        list.add(syncDetailTables);
                    }
                }
            }

            return list;
        }

        /**
         * For each dirty photo the metadata is built and the file is uploaded synchronously. A
         * failed upload sets photoFailure but the loop continues, so the remaining photos are
         * still attempted.
         */
        private List<SyncPhoto> makeSyncPhotos(Section dbSection) {
            List<SyncPhoto> syncPhotos = new ArrayList<SyncPhoto>();
            List<Photo> dbPhotos = Photo.dirtyPhotos(dbSection.getId());
            if (dbPhotos == null || dbPhotos.isEmpty()) {
                return syncPhotos;
            } else {
                for (Photo photo : dbPhotos) {
                    imageCount++;
                    SyncPhoto p = makeSyncPhoto(photo, dbSection);
                    syncSFTP(photo.photoUri);
                    syncPhotos.add(p);
                }
            }

            return syncPhotos;
        }

        /**
         * photoId is the file name from getImageName, built with the same rules that syncSFTP uses
         * for the remote name, so the server can match the metadata to the uploaded file. Category
         * and includeInSection are copied only when a category exists or the section has photos;
         * otherwise the SyncPhoto defaults remain.
         */
        private SyncPhoto makeSyncPhoto(Photo dbPhoto, Section section) {
            SyncPhoto photo = new SyncPhoto();
            if (getImageName(dbPhoto.photoUri) != null) {
                photo.photoId = getImageName(dbPhoto.photoUri).toString();
            }
            photo.caption = dbPhoto.caption;
            if (dbPhoto.photoCategory != null) {
                photo.categoryId = dbPhoto.photoCategory.categoryId;
            }
            photo.latitude = dbPhoto.latitude;
            photo.longitude = dbPhoto.longitude;
            photo.bearing = dbPhoto.bearing;
            if (section.hasPhotos) {
                photo.includeInSection = dbPhoto.includeInSection;
            }
            return photo;
        }

        /**
         * Uploads the photo via SFTP into a folder per site and date,
         * creating the folders when they don't exist.
         * */
        private void syncSFTP(String photoURI){
            // File-style URIs get their name now. For content URIs the name stays empty and is
            // resolved after connecting, in the first branch below.
            String fileName = "";
            if (!photoURI.contains("content")) {
                fileName= getImageName(photoURI);
            }
            // With siteId 42 the site folder is "/mobileimages/42/", and the image folder is
            // "/mobileimages/42//" followed by the MMddyyyy date and "/".
            String basicPath = "/mobileimages/" + selectedReport.siteId.toString()+"/";
            String todayDate = getTodayDate();
            String imagePath = basicPath+"/"+todayDate+"/";
            Properties config = new Properties();
            JSch jsch = new JSch();
            Session session= null;
            try{
                EDRApplication app = mApp;
                // Host keys come from the "ftp.knownhosts" config entry, and StrictHostKeyChecking
                // "yes" makes connect() fail unless the server key matches one of them. The
                // connection uses password login on port 22.
                jsch.setKnownHosts(new ByteArrayInputStream(app.getApplicationConfigItem("ftp.knownhosts").getBytes()));
                session = jsch.getSession(app.getApplicationConfigItem("ftp.user"), app.getApplicationConfigItem("ftp.host"), 22);
                session.setPassword(app.getApplicationConfigItem("ftp.pass"));
                config.put("StrictHostKeyChecking", "yes");
                session.setConfig(config);
                session.connect();
                Boolean ifConnected = session.isConnected();
                if(ifConnected){
                    Channel channel = session.openChannel("sftp");
                    channel.connect();
                    ChannelSftp sftpChannel = (ChannelSftp) channel;
                    String rootFolder = sftpChannel.pwd();
                    //If the site folder exists or not.
                    SftpATTRS attrs = null;
                    try {
                        // stat throws when the path does not exist. The catch leaves attrs null,
                        // which triggers mkdir. The site folder is created before the date folder
                        // because SFTP mkdir creates only one level.
                        attrs = sftpChannel.stat(basicPath);
                    } catch (Exception e) {
                        System.out.println(basicPath + " not found");
                    }

                    if (attrs != null) {
                        System.out.println("Directory exists IsDir=" + attrs.isDir());
                    } else {
                        System.out.println("Creating dir " + basicPath);
                        sftpChannel.mkdir(basicPath);
                    }

                    //If Today's date folder under photo path exists or not.
                    attrs = null;
                    try {
                        attrs = sftpChannel.stat(imagePath);
                    } catch (Exception e) {
                        System.out.println(imagePath + " not found");
                    }

                    if (attrs != null) {
                        System.out.println("Directory exists IsDir=" + attrs.isDir());
                    } else {
                        System.out.println("Creating dir " + imagePath);
                        sftpChannel.mkdir(imagePath);
                    }
                    // Uploads then use bare file names relative to the date folder.
                    sftpChannel.cd(imagePath);
                    // Content-URI branch. The name comes from the resolved file path with "jpg"
                    // replaced by "jpeg", so "IMG_1.jpg" becomes "IMG_1.jpeg". The bitmap is
                    // re-encoded as JPEG at quality 70 before upload.
                    if(fileName.isEmpty()) {
                        // Get the real path of the photoURI

                        String strPath = Path.getPath(mApp, Uri.parse(photoURI));

                        fileName = strPath.substring(strPath.lastIndexOf("/") + 1);

                        fileName = fileName.replaceAll("jpg","jpeg");

                        Bitmap bmp = BitmapFactory.decodeStream(mApp.getContentResolver().openInputStream(Uri.parse(photoURI)));
                        try {
                            InputStream photo = writeToTempImageAndGetPathUri(mApp, bmp);
                            sftpChannel.put(photo, fileName);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.d("Exception SFTP PUT",e.toString());
                            photoFailure = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Photo upload failed: " + e.getMessage());
                        }
                    }else {
                        // File branch. After the upload the remote file is read back and hashed by
                        // checkImageCorruption. A read-back error is caught below and counts as a
                        // failed upload.
                        Bitmap bitmap = BitmapFactory.decodeStream(mApp.getContentResolver().openInputStream(Uri.parse(photoURI)));
                        InputStream photo = writeToTempImageAndGetPathUri(mApp, bitmap);
                            try {

                            sftpChannel.put(photo, fileName);
                            checkImageCorruption(sftpChannel,fileName);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.d("Exception SFTP PUT",e.toString());
                            photoFailure = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Photo upload failed: " + e.getMessage());
                        }

                    }
                }
        }catch(Exception e){
                // Any failure in connecting, host key checking, creating folders or decoding lands
                // here and marks the sync as failed.
                e.printStackTrace();
                Log.d("Exception SFTP",e.toString());
                photoFailure = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Photo upload failed: " + e.getMessage());
            } finally {
                // Disconnecting the session also ends the SFTP channel opened on it, on both
                // success and failure.
                if (session != null) {
                    session.disconnect();
                }
            }

        }
        /**
         * Downloads the file just uploaded and computes its MD5 as lowercase hex, then logs the
         * value. Exceptions propagate to the caller's catch.
         */
        public void checkImageCorruption(ChannelSftp sftpChannel,String fileName) throws SftpException, NoSuchAlgorithmException, IOException {
            InputStream  in= sftpChannel.get(fileName);
            MessageDigest md = MessageDigest.getInstance("MD5");
            String value = getFileChecksum(md,in);
            System.out.println(value);
            Log.d("checkImageCorruption","value"+value);
        }
        /**
         * Reads the stream in 1024-byte chunks into the digest, and try-with-resources closes the
         * stream. Each byte is printed as (b & 0xff) + 0x100 in hex with the first digit dropped,
         * which keeps leading zeros: 0x0a gives "10a" and then "0a". A 16-byte MD5 therefore gives
         * 32 characters.
         */
        private String getFileChecksum(MessageDigest digest, InputStream in ) throws IOException {
            try (InputStream fis = in) {
                byte[] byteArray = new byte[1024];
                int bytesCount = 0;
                while ((bytesCount = fis.read(byteArray)) != -1) {
                    digest.update(byteArray, 0, bytesCount);
                }   fis.close();
                byte[] bytes = digest.digest();
                StringBuilder sb = new StringBuilder();
                for(int i=0; i< bytes.length ;i++)
                {
                    sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
                }
                return sb.toString();
            }
        }
        /**
         * Re-encodes the bitmap in memory as JPEG at quality 70 and returns a stream over those
         * bytes. No file is written and the context argument is not read.
         */
        public InputStream writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage)
        {

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.JPEG, 70, bytes);

            return new ByteArrayInputStream(bytes.toByteArray());

        }

        /**
         * Downscales the image file in place. A bounds-only decode reads the size, then the scale
         * doubles while both dimensions halved at the current scale are still at least 75. For
         * 1200x900 the scale goes 1, 2, 4, 8 and stops because 900/8/2 = 56 is below 75. The file
         * is then decoded at 1/8 and overwritten as JPEG at quality 100. Any exception returns
         * null.
         */
        public File saveBitmapToFile(File file) {

            try {
                // BitmapFactory options to downsize the image
               BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // factor of downsizing the image
                o.inSampleSize = 6;

                FileInputStream inputStream = new FileInputStream(file);
                BitmapFactory.decodeStream(inputStream, null, o);
                inputStream.close();

                // The new size we want to scale to
                final int REQUIRED_SIZE=75;

                // Find the correct scale value. It should be the power of 2.
                int scale = 1;
                while(o.outWidth / scale / 2 >= REQUIRED_SIZE &&
                        o.outHeight / scale / 2 >= REQUIRED_SIZE) {
                    scale *= 2;
                }

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                inputStream = new FileInputStream(file);

               Bitmap selectedBitmap = BitmapFactory.decodeStream(inputStream, null, o2);
                inputStream.close();

                // here i override the original image file
                file.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(file);

                selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100 , outputStream);

                return file;
            } catch (Exception e) {
                return null;
            }
        }


        /**
         * remove the host url from the entire image path.
         * @param photoURI
         * @return fileName from photoURI.
         * */

        private String getImageName(String photoURI)
        {   String fileName="";
            try {
                if (!photoURI.contains("content")) {
                    URI uri = new URI(photoURI);
                    URL url = uri.toURL();
                    fileName = new File(url.getFile()).getName();
                    Log.d("fileName viewreportfragment",fileName);
                } else {
                    String strPath = Path.getPath(mApp, Uri.parse(photoURI));
                    fileName = strPath.substring(strPath.lastIndexOf("/") + 1);
                    fileName = fileName.replaceAll("jpg","jpeg");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return fileName;
        }

        /**
         * get Today's date, used for the sync time and the photo folder path.
         * @return Today's date
         * */

        private String getTodayDate(){
            DateFormat dateFormat = new SimpleDateFormat("MMddyyyy");
            Date date = new Date();

            return dateFormat.format(date).toString();
        }

        /**
         * Encodes the bitmap returned by decodeFile as JPEG at quality 100 and returns it in
         * Base64 with default flags, which wraps lines. An IOException is logged and returns null.
         */
        private String base64EncodeActualPhoto(String photoUri) {
            try {
                Bitmap bitmap = decodeFile(photoUri, 512);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                return Base64.encodeToString(byteArray, Base64.DEFAULT);
            } catch (IOException e) {
                Log.e(ViewReportActivity.class.getSimpleName() + ":base64EncodeAPhoto:", e.getMessage());
                return null;
            }
        }
    }
    /**
     * Convenience method for retrying the sync if it fails
     * */
    private void retrySync(String message) {
        if(getActivity()!=null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message)
                    .setCancelable(true)
                    .setTitle("Retry Sync?")
                    .setPositiveButton(R.string.yes_button_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                            if (syncReportTask != null) {
                                syncReportTask.removeTask();
                            }
                            sync();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (syncReportTask != null) {
                                syncReportTask.removeTask();
                            }
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            // Records the failed state on the task. The detached branch below writes these fields
            // without a null check, so it expects a task to exist.
            if (syncReportTask != null) {
                syncReportTask.retrySync = true;
                syncReportTask.retryMessage = message;
                syncReportTask.syncSuccess = false;
            }
        }else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(EditSectionFragmentActivity.editSectionFrgmentActivity);
            builder.setMessage(message)
                    .setCancelable(true)
                    .setTitle("Retry Sync?")
                    .setPositiveButton(R.string.yes_button_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                            if (syncReportTask != null) {
                                syncReportTask.removeTask();
                            }
                            sync();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (syncReportTask != null) {
                                syncReportTask.removeTask();
                            }
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            syncReportTask.retrySync = true;
            syncReportTask.retryMessage = message;
            syncReportTask.syncSuccess = false;
        }

    }

    /**
     * After successful sync, show the completion dialog; confirming it finishes the activity.
     * */
    private void syncSuccess() {
        if(getActivity()!=null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.SYNC_COMPLETE_MESSAGE))
                    .setCancelable(true)
                    .setTitle(getString(R.string.SYNC_COMPLETE_TITLE))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                            if (syncReportTask != null) {
                                syncReportTask.removeTask();
                            }
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            if (syncReportTask != null) {
                updateSyncCount();
                syncReportTask.syncSuccess = true;
                syncReportTask.retrySync = false;
                syncReportTask.retryMessage = "";
            }
        }else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(EditSectionFragmentActivity.editSectionFrgmentActivity);
            builder.setMessage(EditSectionFragmentActivity.editSectionFrgmentActivity.getString(R.string.SYNC_COMPLETE_MESSAGE))
                    .setCancelable(true)
                    .setTitle(EditSectionFragmentActivity.editSectionFrgmentActivity.getString(R.string.SYNC_COMPLETE_TITLE))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                            if (syncReportTask != null) {
                                syncReportTask.removeTask();
                            }
                            dialog.dismiss();

                            EditSectionFragmentActivity.editSectionFrgmentActivity.finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            syncReportTask.syncSuccess = true;
            updateSyncCount();
            syncReportTask.retrySync = false;
            syncReportTask.retryMessage = "";
        }

    }

    /**
     * Keeps a running count of successful syncs in the private "syncPreference" file, stored in
     * the static edit activity's preferences. For example, a stored 4 becomes 5. commit() writes
     * it synchronously.
     */
    private void updateSyncCount(){
        SharedPreferences sharedPreferences = EditSectionFragmentActivity.editSectionFrgmentActivity.getSharedPreferences("syncPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor syncCountEditor = sharedPreferences.edit();
        numberOfSync = sharedPreferences.getInt("numberOfSync",0);
        numberOfSync++;
        syncCountEditor.putInt("numberOfSync",numberOfSync);
        Log.d("updateSyncCount","Viewreportfragment"+sharedPreferences.getInt("numberOfSync",0));
        syncCountEditor.commit();

    }


    /**
     * Row adapter for the section list. selectedPos -1 means no row is highlighted.
     */
    class ViewReportAdapter extends ArrayAdapter<Section> {
        private int selectedPos = -1;
        public ViewReportAdapter(Context context, int resource, List<Section> objects ) {
            super(context, resource, objects);

        }

        /**
         * notifyDataSetChanged redraws the rows so the highlight moves to the new position.
         */
        public void setSelectedPosition(int pos){
            selectedPos = pos;
            // inform the view of this change
            notifyDataSetChanged();
        }

        public int getSelectedPosition(){
            return selectedPos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Section section = getItem(position);

            // Create View
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.view_report_item, null);
            }


            TextView sectionName = (TextView)convertView.findViewById(R.id.sectionName);
            sectionName.setText(section.sectionName);

            ImageView sectionCompleteIndicator = (ImageView)convertView.findViewById(R.id.sectionCompleteIndicator);

            if (!section.container) {
                sectionName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_sml, 0);
                if (isSectionDirty(section)) {
                    sectionCompleteIndicator.setVisibility(View.VISIBLE);
                } else {
                    sectionCompleteIndicator.setVisibility(View.GONE);
                }

            } else {
                if (allChildrenComplete(section)) {
                    sectionCompleteIndicator.setVisibility(View.VISIBLE);
                } else {
                    sectionCompleteIndicator.setVisibility(View.GONE);
                }
                sectionName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }

            if (selectedPos == position) {
                convertView.setBackgroundColor(getResources().getColor(R.color.select_list));
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
            sectionName.setPadding(section.depth * 40 + 1, sectionName.getPaddingTop(), sectionName.getPaddingRight(), sectionName.getPaddingBottom());

            getFonts().makeSemibold(sectionName);

            return convertView;
        }
    }

    /**
     * A container without children counts as incomplete. Otherwise the first child that is neither
     * dirty nor pending makes it incomplete.
     */
    private boolean allChildrenComplete(Section section) {
        List<Section> children = section.getChildren();
        if(children.isEmpty()) {
            return false;
        }
        for(Section sub : children) {
            if(!isSectionDirty(sub)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each call parses the "currentEdits" JSON again. The list match goes through
     * TransientSection.equals against a probe that carries only the section id.
     */
    private boolean isSectionDirty(Section section) {
        List<TransientSection> prevEdits = getTransientEdits();
        TransientSection check = new TransientSection(section.getId());
        return section.dirty || prevEdits.contains(check);
    }

    /**
     * All pending edits are applied inside one ActiveAndroid transaction. If anything throws,
     * endTransaction runs without the success mark and the exception skips clearCurrentEdits, so
     * the pending edits stay in preferences. The report is marked unsynced only when there were
     * edits to apply.
     */
    private void save() {
        ActiveAndroid.beginTransaction();
        try {
            List<TransientSection> prevEdits = getTransientEdits();
            if(prevEdits != null && !prevEdits.isEmpty()) {
                for(TransientSection tSection : prevEdits) {

                    Section section = Section.load(Section.class, tSection.id);
                    if(tSection.comments != null) {
                        section.comments = tSection.comments;
                    }
                    // Every section with pending edits is marked dirty whatever changed, so the
                    // next sync includes it.
                    section.dirty = true;
                    // The assessment is set on the object before section.save(), so it is
                    // persisted by that save. Photos, options and recommendations follow the
                    // section save and are written as their own rows.
                    if(tSection.selectedAssessment != null) {
                        saveAssessment(tSection.selectedAssessment, section);
                    }
                    section.save();

                    if(tSection.photos != null) {
                        savePhotos(tSection.photos, section);
                    }
                    if(tSection.savedPhotosToDelete != null) {
                        deletePhotos(tSection.savedPhotosToDelete);
                    }

                    if(tSection.languageOptions != null) {
                        saveLanguageOptions(tSection.languageOptions, section);
                    }
                    if(tSection.selectedRecommendations != null) {
                        saveRecommendation(tSection, section);

                    }
                    if (tSection.options != null && tSection.options.size() > 0) {
                        saveLanguageOptionsRTE(tSection.options, section);
                    }

                }
                selectedReport.synced = false;
                selectedReport.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        clearCurrentEdits();
    }

    /**
     * Copies edited text onto the section's options, matching on defaultLanguageId. For each
     * option the first matching transient entry wins, and options without a match keep their text.
     */
    private void saveLanguageOptionsRTE(List<TransientOption> tOptionList, Section section) {
        List<Option> oList = section.options();
        for (Option o: oList) {
            for (TransientOption to : tOptionList) {
                if (to.defaultLanguageId == o.defaultLanguageId) {
                    o.text = to.text;
                    o.save();
                    break;
                }
            }

        }
    }



    /**
     * Sets the field only. The value is persisted by the section.save() call that follows in
     * save().
     */
    private void saveAssessment(String selectedAssessment, Section section) {
        section.selectedAssessment = selectedAssessment;
    }

    /**
     * Replaces all stored recommendations. The "Others" marker is not stored itself; the free
     * othersText is added once at the end instead. For example, ["A", "Others", "B"] with
     * othersText "X" stores rows A, B and X.
     */
    private void saveRecommendation(TransientSection tSection, Section section) {
        boolean includeOthers = false;
        for (DBSelectedRecommendations saved : section.selectedRecommendationsList()) {
            saved.delete();
        }
        for (String text : tSection.selectedRecommendations) {
            if (!text.equals("Others")) {
                DBSelectedRecommendations rec = new DBSelectedRecommendations();
                rec.text = text;
                rec.section = section;
                rec.save();
            } else {
                includeOthers = true;
            }
        }

        if (includeOthers) {
            DBSelectedRecommendations rec = new DBSelectedRecommendations();
            rec.text = tSection.othersText;
            rec.section = section;
            rec.save();
        }
    }

    /**
     * Maps option database ids to their new selected state. Options not in the map are left
     * untouched, and a null value saves the option unchanged.
     */
    private void saveLanguageOptions(Map<Long, Boolean> userSelections, Section section) {
        List<Option> oList = section.options();
        for(Option o : oList) {
            if(userSelections.containsKey(o.getId())) {
                Boolean s = userSelections.get(o.getId());
                if(s != null) {
                    o.selected = s;
                }
                o.save();
            }
        }
    }

    /**
     * A savedPhotoId above 0 updates the existing row; otherwise a new row is created. Every photo
     * is marked dirty with storedPhotoUri as its URI, so the next sync uploads it again.
     * includeInSection is copied only for sections that take photos.
     */
    private void savePhotos(List<TransientPhoto> tPhotos, Section section) {

        for(TransientPhoto tPhoto : tPhotos) {
            Photo photo;
            if(tPhoto.savedPhotoId > 0) {
                photo = Photo.load(Photo.class, tPhoto.savedPhotoId);
            } else {
                photo = new Photo();
            }
            photo.section = section;
            photo.caption = tPhoto.caption;
            photo.latitude = tPhoto.latitude;
            photo.longitude = tPhoto.longitude;
            photo.bearing = tPhoto.bearing;
            photo.dirty = true;
            photo.photoUri = tPhoto.storedPhotoUri;
            photo.photoCategory = DBPhotoCategory.getCategory(tPhoto.categoryId);
            if(section.hasPhotos) {
                photo.includeInSection = tPhoto.includeInSection;
            }
            photo.save();
        }
    }

    /**
     * Deletes each photo row by id.
     */
    private void deletePhotos(Set<Long> photoIds) {
        for(Long id : photoIds) {
            Photo.delete(Photo.class, id);
        }
    }

    /**
     * Returns the parsed pending edits, or an empty list when the key is absent. It uses
     * getActivity(), so the fragment must be attached.
     */
    private List<TransientSection> getTransientEdits() {
        List<TransientSection> prevEdits = (new Gson()).fromJson(
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("currentEdits", "[]"),
                new TypeToken<List<TransientSection>>(){}.getType());
        return prevEdits;
    }

    /**
     * Passes the result on to every child fragment of the current details fragment. This needs
     * detailsTab to be set, either by a tap or by the restore in onCreateView.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Fragment> fragments = detailsTab.getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode,resultCode,data);
            }
        }


    }
}
