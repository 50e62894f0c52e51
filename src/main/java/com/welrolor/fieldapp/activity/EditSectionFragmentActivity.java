/*
 * Lets a user edit one report's sections, store the edits in the local ActiveAndroid database, and
 * sync them to a server. In portrait, a navigation drawer lists the sections through
 * ViewReportAdapter, and picking a non-container section swaps a new DetailTabsFragmentActivity
 * into frame_container1. In landscape the drawer is removed and a ViewReportFragment fills
 * frame_container. Pending edits live as JSON under "currentEdits" in the default
 * SharedPreferences. save() copies them into Section, Photo, Option and recommendation rows, marks
 * them dirty and clears the key. sync() then runs SyncReportTask, which uploads each dirty photo
 * over SFTP, sends the dirty sections through EDRApi, and on success clears the dirty flags. The
 * dialogs in syncSuccess and retrySync read and set flags on the shared syncReportTask field.
 */
package com.welrolor.fieldapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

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
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
 * Shared state across the methods below: the loaded report, the current detail fragment and the
 * static tab index, all read by both the drawer and the fragment swaps.
 */
public class EditSectionFragmentActivity extends EDRFragmentActivity {

    static EDRListFragment edrListFragment;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * Loaded in onCreate from the "reportIdToView" extra; every save, sync and drawer lookup works
     * on this report.
     */
    private Report selectedReport;
    TextView titleLabel;
    TextView detailLabel;
    /**
     * Static handle set to the running instance in onCreate.
     */
    static EditSectionFragmentActivity editSectionFrgmentActivity;
    public ViewReportAdapter adapter;
    /**
     * Written by ViewReportAdapter.getView to the section it drew last; the sync menu branch reads
     * it for its dirty check.
     */
    Section s;
    String detailResult;
    /**
     * Kept current by the drawer callbacks and stored in onSaveInstanceState, so a recreated
     * activity can reopen the drawer.
     */
    boolean isDrawerOpen;
    LinearLayout leftDrawer;
    /**
     * Static, so the value survives recreation and is shared with every instance; it defaults to 1
     * and is handed to each new DetailTabsFragmentActivity and to ViewReportFragment.
     */
    public static int selectedTabIndex = 1;
    DetailTabsFragmentActivity detailsTab;
    FragmentManager fragmentManager;
    Long selectedReportId;
    ViewReportFragment viewReport;
    Boolean isFastTrack = false;
    private boolean showHelpTip = false;
    /**
     * onResume shows the autosave help tip only while this static flag is false.
     */
    public static boolean syncedOnce = false;
    int sectionID;
    /**
     * Incremented once per dirty photo in makeSyncPhotos.
     */
    int imageCount=0;
    int numberOfSync=0;
    String savedDetails;
    /**
     * The task most recently started by sync(); the result dialogs call removeTask on it and set
     * its syncSuccess, retrySync and retryMessage fields.
     */
    SyncReportTask syncReportTask;

    @Inject
    private EDRApi api;

    /**
     * syncSFTP declares locals with these same names, which shadow these fields, so its connection
     * values come from application config items; makeSyncPhotos does assign SFTPWORKINGDIR and
     * secondDir here.
     */
    Session session = null;
    Channel channel = null;
    ChannelSftp channelSftp = null;
    JSch jsch = null;
    String fileName = null;
    String SFTPHOST = "files.example";
    int SFTPPORT = 22;
    String SFTPUSER = "SFTP_USER";
    String SFTPPASS = "SFTP_PASSWORD";
    String SFTPWORKINGDIR = "";
    String secondDir = "";

    /**
     * Writes obj with Java serialization into an in-memory buffer and returns the bytes; obj and
     * everything it references must implement Serializable, or writeObject throws
     * NotSerializableException, which is an IOException.
     */
    static public byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }

    /**
     * The message text comes from the "edr.autosave.helptip" config item; OK only closes the
     * dialog, while the second button also stores the opt-out flag that isHelpTipDisabled reads.
     */
    private void showHelpTip() {
        String msg = ((EDRApplication) getApplication()).getApplicationConfigItem("edr.autosave.helptip");
        AlertDialog.Builder helpTip = new AlertDialog.Builder(this);
        helpTip.setMessage(msg).setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dont_show_helptip, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        disableHelpTip();
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = helpTip.create();
        alert.show();
    }

    private void disableHelpTip() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Same key that isHelpTipDisabled reads; commit writes it synchronously, so the opt-out
        // holds even if the process ends right after.
        editor.putBoolean("dontShowAutoReportSaveHelpTip", true);
        editor.commit();
    }

    private boolean isHelpTipDisabled() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getBoolean("dontShowAutoReportSaveHelpTip", false);
    }

    @Override
    protected void onResume() {
        // This runs on every resume, not only the first, so the tip reappears each time the
        // activity returns to the foreground until the user opts out or syncedOnce is true.
        if (!syncedOnce && !isHelpTipDisabled()) {
            showHelpTip();
        }
        super.onResume();
    }

	/**
	 * Opens the first section in report order that is not a container; container sections are only
	 * logged, and if every section is a container nothing is displayed.
	 */
	public void detailPageNavigation() {

		List<Section> sec=selectedReport.sections();
		for(int i=0;i<sec.size();i++){
			// Set before the container test, so after the loop sectionID holds the id of the
			// section last examined.
			sectionID=sec.get(i).sectionId;
				if(sec.get(i).container == false){
					// i is the index in the full sections() list, which displayView passes on as
					// "position".
					displayView(i,sectionID); //first child
					break;
				}else{
					Log.e("container",  "container ID" + sec.get(i).container);
				}
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_selection_port);

		// The launching intent must carry a "reportIdToView" extra; the portrait branch below
		// loads the same report again.
		selectedReportId = getIntent().getExtras().getLong("reportIdToView");
		selectedReport =  Report.load(Report.class, selectedReportId);
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame_container);
		editSectionFrgmentActivity=EditSectionFragmentActivity.this;
		if (savedInstanceState == null) { 
			if(detailsTab != null){
				selectedTabIndex = detailsTab.selectedTabIndex;
			}
			// On a fresh start a new detail fragment is created; it is placed in the layout
			// further down, by orientation.
			detailsTab = new DetailTabsFragmentActivity();
		} else{
			// On recreation, onCreate restores the drawer flag and tab index saved in
			// onSaveInstanceState. It reuses the fragment the fragment manager brought back in
			// frame_container1 instead of creating another.
			isDrawerOpen = savedInstanceState.getBoolean("isDrawerOpen");
			selectedTabIndex = savedInstanceState.getInt("selectedTabIndex", 1);
			detailsTab = (DetailTabsFragmentActivity) getSupportFragmentManager().findFragmentById(R.id.frame_container1);
		}
		// A retained fragment keeps its instance across configuration changes, which is what
		// allows findFragmentById above to hand back the same object.
		detailsTab.setRetainInstance(true);

		// Landscape has no drawer: the drawer panel is taken out of the layout, and a
		// ViewReportFragment, given the current tab index through its static field, fills
		// frame_container.
		if(getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE){
			leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	        mDrawerLayout.removeView(leftDrawer);
			viewReport = new ViewReportFragment();
			ViewReportFragment.selectedTabIndex = selectedTabIndex;
	        FragmentTransaction viewReportFragmentTransaction = getSupportFragmentManager().beginTransaction();
	        viewReportFragmentTransaction.replace(R.id.frame_container, viewReport);
	        viewReportFragmentTransaction.commit();
			frameLayout.setVisibility(View.VISIBLE);
			// Only the first creation opens a section automatically; after a rotation the restored
			// detail fragment stays as it was.
			if(savedInstanceState == null){
				detailPageNavigation();
			}
		}else {
			// Every orientation other than landscape places the detail fragment in
			// frame_container1 right away.
			FragmentTransaction detailsTabFragmentTransaction = getSupportFragmentManager().beginTransaction();
			detailsTabFragmentTransaction.replace(R.id.frame_container1, detailsTab);
			detailsTabFragmentTransaction.commit();
		}

		// Portrait hides frame_container and builds the drawer: header labels, section list
		// adapter and toggle.
		if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
	        frameLayout.setVisibility(View.GONE);
	        mTitle = mDrawerTitle = getTitle();
	        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	        leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
	        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
			titleLabel =(TextView)findViewById(R.id.editTitle);
			titleLabel.setTextSize(16.0f);
	        detailLabel =(TextView)findViewById(R.id.editDetail1);
			detailLabel.setTextSize(12.0f);
			selectedReportId=getIntent().getExtras().getLong("reportIdToView");
			detailResult = getIntent().getExtras().getString("detailResult");
			getFonts().makeSemibold(titleLabel).makeRegular(detailLabel);
			selectedReport=Report.load(Report.class, selectedReportId);
	        List<Section> sectionList = selectedReport.sections();
		
			// sectionList must be non-empty, or get(-1) throws IndexOutOfBoundsException. The list
			// is then emptied and given that last section as its only entry.
			Section lastSection = sectionList.get(sectionList.size()-1); //last iteration of section with default section name
			sectionList.clear();
			sectionList.add(0,lastSection);

	        // The adapter is built from a second sections() call, not from the trimmed list above.
	        adapter = new ViewReportAdapter(this, R.layout.view_report_item, selectedReport.sections());
	        adapter.notifyDataSetChanged();
			titleLabel.setText(selectedReport.projectName);
			detailLabel.setText(makeDisplayText(selectedReport));

	        mDrawerList.setAdapter(adapter);
			mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	        getActionBar().setHomeButtonEnabled(true);
	        // The toggle swaps the action bar title, records isDrawerOpen and calls
	        // invalidateOptionsMenu. That makes onPrepareOptionsMenu hide the settings item while
	        // the drawer is open.
	        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
	                R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {
				/** Called when a drawer has settled in a completely closed state. */
	            public void onDrawerClosed(View view) {
	                getActionBar().setTitle(mTitle);
	                isDrawerOpen = false;
	                invalidateOptionsMenu();
	             
	            }
				/** Called when a drawer has settled in a completely open state. */
	            public void onDrawerOpened(View drawerView) {
	                getActionBar().setTitle(mDrawerTitle);
	                isDrawerOpen = true;
	                invalidateOptionsMenu();


	            }
	        };
	        mDrawerLayout.setDrawerListener(mDrawerToggle);
	   
			// A fresh start opens the first editable section; a recreation reopens the drawer if
			// it was open before.
			if(savedInstanceState == null){
				detailPageNavigation();
			}else{ 
				isDrawerOpen=savedInstanceState.getBoolean("isDrawerOpen");
				if(isDrawerOpen) {
					mDrawerLayout.openDrawer(leftDrawer);
				}
        	} // end if	
		}//end if
        ((EDRApplication)getApplication()).setDetailsTabApplication(detailsTab);
	}  // end of onCreate
	

	
	/**
	 * Saves exactly the two values onCreate reads back, then detaches this activity from the
	 * application; onRestoreInstanceState attaches it again.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("isDrawerOpen", isDrawerOpen);
		savedInstanceState.putInt("selectedTabIndex", selectedTabIndex);
        ((EDRApplication)getApplication()).detach(this);

	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		((EDRApplication) getApplication()).attach(EditSectionFragmentActivity.this);	
	}
	

	/**
	 * Builds a two-line header, "name, type" over "address, city, state zip". The separators are
	 * added even when a part is blank. For example, name Depot, blank type, address 1 Main, city
	 * X, blank state and zip 12345 give "Depot, " then "1 Main, X,  12345". The five fields passed
	 * to trim() must not be null; a null siteName is appended as the text null.
	 */
	private String makeDisplayText(Report report) {
		StringBuffer sb = new StringBuffer();
		sb.append(report.siteName).append(", ");
		if (!report.siteType.trim().equals("")) {
			sb.append(report.siteType);
		}
		sb.append("\n");
		if (!report.siteAddress.trim().equals("")) {
			sb.append(report.siteAddress);
		}
		sb.append(", ");
		if (!report.siteCity.trim().equals("")) {
			sb.append(report.siteCity);
		}
		sb.append(", ");
		if (!report.siteState.trim().equals("")) {
			sb.append(report.siteState);
		}
		sb.append(' ');
		if (!report.siteZip.trim().equals("")) {
			sb.append(report.siteZip);
		}
		return  sb.toString();
	}

	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	   MenuInflater inflater = getMenuInflater();
	   inflater.inflate(R.menu.save_sync, menu);
	   return true;
	 }
 /**
  * A section counts as dirty if its stored dirty flag is set or a pending edit exists for its id.
  * contains relies on TransientSection equality with a fresh instance built only from that id, and
  * getTransientEdits re-parses the stored JSON on each call.
  */
 private boolean isSectionDirty(Section s){
	List<TransientSection> transientEdits = getTransientEdits();
	 TransientSection ts = new TransientSection(s.getId());
 	boolean TransientContent = transientEdits.contains(ts);
     return s.dirty || TransientContent;
 }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Only portrait handles menu items here; in landscape the method returns false without
		 // acting. In portrait the drawer toggle gets the first chance, so the home icon opens or
		 // closes the drawer.
		 if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
		 // Pass the event to ActionBarDrawerToggle, if it returns
		    // true, then it has handled the app icon touch event
			 if(mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
		      return true;

		     switch (item.getItemId()) {
			        case R.id.action_settings:
			            break;
		            // A local save writes the pending edits to the database and closes the
		            // activity without syncing.
		            case R.id.menu_saveLocal:
		                save();
		                Toast.makeText(this, "Successfully saved", Toast.LENGTH_SHORT).show();
		                finish();
		                break;
		            case R.id.menu_sync:
                    // s is the section last drawn by the adapter; the dirty check only logs and
                    // does not change the flow.
                    if (isSectionDirty(s)){
                        Log.d("isSectionDirt ", "yes");
                    }else {
                        Log.d("isSectionDirt ", "NO");
                    }
		                Log.d("menu_sync","editsectionfragment");

                // Size estimate shown to the user: a quarter of the application's image size
                // variable plus 2,000,000. For example, 8,000,000 gives 4,000,000, shown as "4.0
                // MB".
                long total =     ((EDRApplication) getApplication()).getImageSizeVariable()/4+2000000;
		            	humanReadableByteCount(total,true);
		            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            	builder.setMessage("Synchronization may be slower if performed over a mobile internet connection compared to WIFI. Are you sure you wish to synchronize?\n\nLarger reports will take longer to sync\n\nEstimated total report size: "+ humanReadableByteCount(total,true))
		            		    .setCancelable(true)
		            		    .setTitle("")
		            		    .setPositiveButton(R.string.yes_button_text,new DialogInterface.OnClickListener() {
		            		           public void onClick(DialogInterface dialog, int id) {
		            		        	   // Yes saves first and then syncs, so edits still
		            		        	   // pending become dirty database rows before the sync
		            		        	   // looks for them.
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
		                break;
		            default:
		                return super.onOptionsItemSelected(item);
		        }

		        return true;
		 }
		 return false;
	}

    /**
     * Picks exp as the whole part of log base unit of bytes and uses it to choose the prefix
     * letter. With si, 1,500,000 gives exp 2, "M" and "1.5 MB"; in binary mode 2048 gives exp 1,
     * "Ki" and "2.0 KiB". Values below the unit, negatives included, print as "n B".
     * Long.MAX_VALUE reaches only exp 6, the E prefix, so the charAt index stays in range.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }


    /**
     * The clicked position is used as an index into selectedReport.sections(); rows for container
     * sections do nothing.
     */
    private class SlideMenuClickListener implements AdapterView.OnItemClickListener {
       
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
  			List<Section> sectionList = selectedReport.sections();
  			sectionID = sectionList.get(position).sectionId;
  			if (sectionList.get(position).container == false)
  			{	
        		// The row is highlighted through setSelectedPosition before the detail fragment is
        		// swapped in.
        		adapter.notifyDataSetChanged();
        		adapter.setSelectedPosition(position);			  
        		displayView(position, sectionID);
  			}
        }
    }
 
    private void displayNoInternetConnectionAlert() {
    	Toast.makeText(EditSectionFragmentActivity.this, getString(R.string.not_online_message_sync), Toast.LENGTH_LONG).show();
    }
    
    /**
     * The keep-screen-on flag is added so the device does not sleep during a long upload. save
     * runs before sync so that pending edits count as dirty sections.
     */
    private void saveAndSync() {
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        save();
        sync();	
    }
    
    private void sync() {
    	// A sync starts only when the report is marked unsynced and at least one of its sections
    	// is dirty in the database; otherwise the activity is left as if Back were pressed.
    	if(!selectedReport.synced &&  Section.dirtySections(selectedReport.getId()).size() > 0) {
    		DataConnectionDetector cd = new DataConnectionDetector(this);
			if(cd.isConnectingToInternet()) {	
                syncReportTask= new SyncReportTask(this, "Syncing Report...");
				syncReportTask.execute();
			} else {
				// With no connection the user only gets a toast and stays on the screen; nothing
				// is queued.
				displayNoInternetConnectionAlert();
            }
    	} else {
			onBackPressed();
		}
    }

    private void save() {
        // All writes share one ActiveAndroid transaction. If any step throws, endTransaction runs
        // without setTransactionSuccessful and the writes roll back; the exception also skips
        // clearCurrentEdits, so the pending edits stay in preferences.
        ActiveAndroid.beginTransaction();
        try { 
        	List<TransientSection> transientEdits = getTransientEdits();
            if (transientEdits != null && !transientEdits.isEmpty()) {
                for (TransientSection transientEdit : transientEdits) {
                    // Edits whose section no longer loads are skipped, yet they are still removed
                    // by clearCurrentEdits at the end.
                    Section dirtySection = Section.load(Section.class, transientEdit.id);
     
                    if (dirtySection != null) { 
                    	if (transientEdit.comments != null) {
                            dirtySection.comments = transientEdit.comments;
                        }
                    	// Any section with a pending edit is marked dirty, even if the edit
                    	// changed nothing.
                    	dirtySection.dirty = true;
                        // Save assessments
                        if (transientEdit.selectedAssessment != null) {
                            // saveAssessment only assigns the field, so it has to come before
                            // dirtySection.save() for the value to be stored.
                            saveAssessment(transientEdit.selectedAssessment, dirtySection);
                        }
                        dirtySection.save();
                        // Save photos
                        if (transientEdit.photos != null) {
                            savePhotos(transientEdit.photos, dirtySection);
                        }
                        if (transientEdit.savedPhotosToDelete != null) {
                            deletePhotos(transientEdit.savedPhotosToDelete);
                        }
                        if (transientEdit.languageOptions != null) {
                            saveLanguageOptions(transientEdit.languageOptions, dirtySection);
                        }
                        //Save selectedRecommendations
                        if (transientEdit.selectedRecommendations != null) {
                            saveRecommendation(transientEdit,dirtySection);
                        }
                        // Save RTEs
                        if (transientEdit.options != null  && transientEdit.options.size() > 0) {
                            saveLanguageOptionsRTE(transientEdit.options, dirtySection);
                        }
                    } // end if
                } // end for
                
                // The report is marked unsynced only when there were edits, which is one of the
                // two conditions sync() checks.
                selectedReport.synced = false;
                selectedReport.save();
                
            } // end if
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        // Runs only after a committed transaction; from then on getTransientEdits returns an empty
        // list.
        clearCurrentEdits();
    }
    
    private void saveAssessment(String selectedAssessment, Section dirtySection) {
    	dirtySection.selectedAssessment = selectedAssessment;
    }

    /**
     * Replaces the section's stored recommendations. Existing rows are deleted, each entry other
     * than "Others" becomes a row, and if "Others" appears one more row holds othersText. For
     * example, ["A","Others","B"] with othersText X stores A, B, X. Duplicate entries make
     * duplicate rows, while several "Others" still add a single row.
     */
    private void saveRecommendation(TransientSection transientEdit, Section dirtySection) {
    	boolean othersSelected=false;
    	for (DBSelectedRecommendations saved : dirtySection.selectedRecommendationsList()) {
    		saved.delete();
    	}
	       	for (String recommendation: transientEdit.selectedRecommendations)
	       	{	
	       		if(!recommendation.equals("Others"))
	       		{
	       			DBSelectedRecommendations s = new DBSelectedRecommendations();
	       			s.text = recommendation;
	       			s.section = dirtySection;
		    		s.save();
	       		} else {
	       			othersSelected=true;
	       		} 		
	    	} // end for
       	if (othersSelected)
       	{
       		DBSelectedRecommendations s=new  DBSelectedRecommendations();
       		s.text=transientEdit.othersText;
			s.section = dirtySection;
    		s.save();
       	}
    	
    }

    private void clearCurrentEdits() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("currentEdits");
        editor.commit();
    }
 
    /**
     * For each stored option, the first pending option with the same defaultLanguageId supplies
     * its text; options with no match keep their text and are not saved again.
     */
    private void saveLanguageOptionsRTE(List<TransientOption> options, Section dirtySection) {
		List<Option> sectionOptions = dirtySection.options();
		for (Option option : sectionOptions){
			for (TransientOption transientOption : options){
				if (transientOption.defaultLanguageId == option.defaultLanguageId){
					option.text = transientOption.text;
					option.save();
					break;
				}
			}  
		}		
	}

	/**
	 * The map is keyed by Option id. A present key with a null value saves the option unchanged,
	 * and options whose id is absent are left alone.
	 */
	private void saveLanguageOptions(Map<Long, Boolean> options, Section dirtySection) {
		List<Option> sectionOptions = dirtySection.options();
		for (Option option : sectionOptions) {
			if (options.containsKey(option.getId())) {
				Boolean value = options.get(option.getId());
				if (value != null) {
					option.selected = value;
				}
				option.save();
			}
		}
	}

	/**
	 * A savedPhotoId above zero updates that existing row; zero or below creates a new Photo.
	 */
	private void savePhotos(List<TransientPhoto> transientPhotos, Section dirtySection) {
		for (TransientPhoto transientPhoto : transientPhotos) {
			Photo photo;
			if (transientPhoto.savedPhotoId > 0) {
				photo = Photo.load(Photo.class, transientPhoto.savedPhotoId);
			} else {
				photo = new Photo();
			}
			photo.section = dirtySection;
			photo.caption = transientPhoto.caption;
			photo.latitude = transientPhoto.latitude;
			photo.longitude = transientPhoto.longitude;
			photo.bearing = transientPhoto.bearing;
			// Every photo written here becomes dirty, which is how makeSyncPhotos finds it for
			// upload.
			photo.dirty = true;
			photo.photoUri = transientPhoto.storedPhotoUri;
			photo.photoCategory = DBPhotoCategory.getCategory(transientPhoto.categoryId);
			// includeInSection is copied only for sections that allow photos; otherwise a loaded
			// photo keeps its stored value.
			if (dirtySection.hasPhotos) {
				photo.includeInSection = transientPhoto.includeInSection;
			}
			photo.save();
		}
	}

	/**
	 * Returning false in landscape keeps the options menu from being shown there; in portrait the
	 * settings item is hidden while the drawer is open.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
		    boolean drawerOpen = mDrawerLayout!=null && mDrawerLayout.isDrawerOpen(leftDrawer);
		    menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
	        return super.onPrepareOptionsMenu(menu);
		}
	    return false;
	}

	/**
	 * Each call builds a new detail fragment that takes the tab index of the one it replaces, so
	 * the chosen tab carries over when switching sections. The arguments carry the report id, the
	 * list position and the section id.
	 */
	private void displayView(int position, int sectionId) {
		Bundle args = new Bundle();
		if(detailsTab != null){
			selectedTabIndex = detailsTab.selectedTabIndex;
		}
		detailsTab= new DetailTabsFragmentActivity();
		detailsTab.selectedTabIndex = selectedTabIndex;
		args.putLong("reportIdToView", selectedReport.getId());
		args.putInt("position", position);
		args.putInt("sectionID", sectionId);		
		if (detailsTab == null) {
				Log.e("detail", "null");
		} else {
			detailsTab.setArguments(args);
		}
		FragmentTransaction detailsTabFragmentTransaction = getSupportFragmentManager().beginTransaction();
		detailsTabFragmentTransaction.replace(R.id.frame_container1, detailsTab);
		detailsTabFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		detailsTabFragmentTransaction.commit();

		// Portrait also checks and scrolls to the row and closes the drawer once the fragment is
		// swapped.
		if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
	    	mDrawerLayout.closeDrawer(leftDrawer);
		}
	}
 
    @Override
    public void setTitle(CharSequence title) {
        // Stored so the drawer's close callback can restore this title.
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }
 
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toggle only exists in portrait; syncState runs after restoration so the drawer
		// indicator matches whether the drawer is open.
		if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT && mDrawerToggle != null){
			mDrawerToggle.syncState();
		}
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
		if(mDrawerToggle != null){
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	private void deletePhotos(Set<Long> savedPhotosToDelete) {
		for (Long photoId : savedPhotosToDelete) {
			Photo.delete(Photo.class, photoId);
		}
	}
	
	/**
	 * Reads the JSON array stored under "currentEdits"; a missing key parses "[]" into an empty
	 * list, so callers can use contains and isEmpty without a null check.
	 */
	private List<TransientSection> getTransientEdits() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String json= sharedPrefs.getString("currentEdits", "[]");
		Gson gson = new Gson();
		return gson.fromJson(json, new TypeToken<List<TransientSection>>(){}.getType());		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		((EDRApplication) getApplication()).getDetailsTabApplication();
		// The result goes to the first PhotoDetailsFragment among detailsTab's child fragments;
		// LanguageFragment entries are passed over. A null entry sends it to viewReport, and so
		// does a null list; if the loop ends with no match, no fragment receives the result.
		List<Fragment> myFragments = detailsTab.getChildFragmentManager().getFragments();
		if (myFragments != null){
			for(int cursor = 0; cursor < myFragments.size(); cursor++){
				if (myFragments.get(cursor) instanceof PhotoDetailsFragment){
					myFragments.get(cursor).onActivityResult(requestCode, resultCode, data);
					return;
				}else if ((myFragments.get(cursor) instanceof LanguageFragment)) {
					
				}else if ((myFragments.get(cursor) == null)) {
					viewReport.onActivityResult(requestCode, resultCode, data);
					return;
				}
			}
		}else{
			viewReport.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * Sync report async task. Overrides the default non-cancelable async task by adding a callback
	 * for when the sync has succeeded. 
	 */
	class SyncReportTask extends NonCancelableAsyncTask<BaseResponse> {

		/** Set when a photo upload fails: the sync then fails, so the photos stay dirty. */
		private BaseResponse photoFailure;

		/**
		 * Uses the enclosing activity as context with a fixed loading message.
		 */
		public SyncReportTask() {
			super(EditSectionFragmentActivity.this, "Syncing Report...");
		}
		
		public SyncReportTask(Activity ctx, String loadingMessage) {
			super(ctx, loadingMessage);
		}

		@Override
		public void callSyncSuccess() {
			// Hook for NonCancelableAsyncTask that reopens the activity's success dialog.
			EditSectionFragmentActivity.this.syncSuccess();
		}

		@Override
		public void callRetrySync() {
			// Hook that reopens the retry dialog with the message the base task kept in
			// retryMessage.
			EditSectionFragmentActivity.this.retrySync(retryMessage);
		}

		@Override
		protected void onPostExecute(BaseResponse result) {
			super.onPostExecute(result);
			// On success the report is marked synced and the dirty flags are cleared on its
			// sections and their photos. A null or unsuccessful response goes to the retry dialog
			// with text from makeToastErrorMessage.
			if (result != null && result.isSuccessful()) {
				selectedReport.synced = true;
				selectedReport.save();
				undirtySections();
				syncSuccess();
			} else {
				// show error message
				
				retrySync(makeToastErrorMessage(result));
			}
		}

		/**
		 * Called once for each section being cleared, so only photos of dirty sections lose their
		 * dirty flag.
		 */
		private void undirtyPhotos(Section section) {
			List<Photo> dirtyPhotos = Photo.dirtyPhotos(section.getId());
			for(Photo dirtyPhoto : dirtyPhotos) {
				dirtyPhoto.dirty = false;
				dirtyPhoto.save();
			}
		}
		
		/**
		 * The dirty sections are queried once up front; the pending edits in preferences are
		 * removed again at the end.
		 */
		private void undirtySections() {
			
			List<Section> dirtySections = Section.dirtySections(selectedReport.getId());
			for (Section section : dirtySections) {
				section.dirty = false;
				section.save();
				undirtyPhotos(section);
			}
			clearCurrentEdits();
		}
		
		/**
		 * Runs off the main thread. buildRequest performs every SFTP photo upload while it builds
		 * the sections, so if any upload stored a failure in photoFailure, that response is
		 * returned and syncReport is never called. Each retry creates a new task, so photoFailure
		 * starts out null again.
		 */
		@Override
		protected BaseResponse doInBackground(Void... params) {
			EDRApplication ctx = null;
			Log.d("BaseResponsedoinbackgro","Editsectionfragment");
			try 
			{
			 ctx = (EDRApplication) getApplicationContext();
			}
			catch(Exception e)
			{
				Log.d("exception", "null pointer");
			}

			// The endpoint is the "base.url.release.v2" config item followed by "/project/syncV3".
			String syncUrl = ctx.getApplicationConfigItem("base.url.release.v2") + "/project/syncV3";
			User user = ctx.getCurrentUser();
			SyncReportRequest request = buildRequest(user);
			return photoFailure != null ? photoFailure : api.syncReport(syncUrl, user, request);
		}

		/**
		 * Copies report and user identifiers into the request. syncTime is today's MMddyyyy
		 * string, osVersion comes from VersionHelper, appVersion from the package info (left empty
		 * if the package lookup fails), and deviceType from Build.MODEL.
		 */
		private SyncReportRequest buildRequest(User user) {
			SyncReportRequest request = new SyncReportRequest();
			request.templateId = selectedReport.templateId;
			request.accountId = user.accountId;
			request.companyId = user.companyId;
			request.propertyGUID = selectedReport.propertyGUID;
			request.languageLibraryId = selectedReport.languageLibraryId;
			request.siteId = selectedReport.siteId;
			request.siteType = selectedReport.siteType;
			request.syncTime = getTodayDate();
			request.appVersion = "";
			request.deviceType = "";
			request.osVersion = "";
			  String osName = VersionHelper.osName();
			    Log.d("Android OsName:", osName);
			  request.osVersion = osName;
			  String version="";
			  try {
			    version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			    Log.d("Android version:", version);
			    request.appVersion = version;
			} catch (PackageManager.NameNotFoundException e) {
			    e.printStackTrace();
			}
			
			  Log.d("Build.MODEL",Build.MODEL);
			   Log.d("Build.MANUFACTURER",Build.MANUFACTURER);
			request.deviceType = Build.MODEL;
			request.reportStructure = new SyncReportStructure();
			// Building the sections also uploads the photos, so by the time this returns every
			// SFTP transfer has been tried.
			request.reportStructure.sections = makeSyncSections();
			return request;
		}

		/**
		 * One entry per dirty section of the report; an empty or null query gives an empty list.
		 */
		private List<SyncReportSection> makeSyncSections() {
			List<SyncReportSection> reportStructureSections = new ArrayList<SyncReportSection>();
			List<Section> sections = Section.dirtySections(selectedReport.getId());
			if (sections != null && !sections.isEmpty()) {
				for (Section section : sections) {
					SyncReportSection reportStructureSection = makeSyncSection(section);
					reportStructureSections.add(reportStructureSection);
				}
			}
			return reportStructureSections;
		}

		private SyncReportSection makeSyncSection(Section section) {
			SyncReportSection rsSection = new SyncReportSection();
			rsSection.sectionId = section.sectionId;
			rsSection.comments = section.comments;
			rsSection.photos = makeSyncPhotos(section);
			rsSection.selectedDefaultLanguages = makeDefaultLanguages(section);
			rsSection.assessment = section.selectedAssessment;
			rsSection.recommendations = makeSelectedRecommendations(section);
			rsSection.detailTables = makeSyncDetailTables(section);
			return rsSection;
		}

		/**
		 * Texts in stored order, including the othersText row that saveRecommendation adds.
		 */
		private List<String> makeSelectedRecommendations(Section section) {
			List<String> recommendations = new ArrayList<String>();
			for(DBSelectedRecommendations selectedRecommendations :section.selectedRecommendationsList()){
				recommendations.add(selectedRecommendations.text);
			}
			return recommendations;
		}

		/**
		 * Only selected options are sent, each carrying its current text, which may have been
		 * edited through saveLanguageOptionsRTE.
		 */
		private List<SyncDefaultLanguage> makeDefaultLanguages(Section section) {
			List<SyncDefaultLanguage> defaultLanguages = new ArrayList<SyncDefaultLanguage>();
			for (Option option : section.options()) {
				if (option.selected) {
					SyncDefaultLanguage sdl = new SyncDefaultLanguage(option.defaultLanguageId);
					sdl.defaultLanguageText = option.text;
					defaultLanguages.add(sdl);
				}
			}
			return defaultLanguages;
		}
		
		/**
		 * Each stored field becomes its own single-entry map, so a row with fields a=1 and b=2 is
		 * sent as [{a:1},{b:2}]. A row with no fields is still added, with rowData left unset, and
		 * a table with no rows is left out entirely.
		 */
		private List<SyncDetailTables> makeSyncDetailTables(Section section){
			List<SyncDetailTables> syncDetailTables = new ArrayList<SyncDetailTables>();
			List<Details> details = section.details();
			if(details != null && details.size() > 0){
				for(Details detail : details){
					SyncDetailTables syncDetailTable=new SyncDetailTables();
					SyncDetailTable sdt = new SyncDetailTable();
					sdt.tableId = detail.tableId;
					List<SyncRowData> syncRowDataList = new ArrayList<SyncRowData>();
					DBSyncDetailTable detailTable=DBSyncDetailTable.syncDetailTable(detail);
					if(detailTable != null)
					{
						List<DBSyncRowData> syncRowData = detailTable.syncRowDataList();
						if(syncRowData != null && syncRowData.size() > 0) {
							for(DBSyncRowData rowData : syncRowData) {
								SyncRowData RowData = new SyncRowData();
								List<DBSyncRowDataField> rowDataField = rowData.syncRowDatas();
								if(rowDataField != null && rowDataField.size() > 0) {
									List<HashMap<String, String>> hashMapList = new ArrayList<HashMap<String, String>>();
									for(DBSyncRowDataField field : rowDataField){
										HashMap<String, String> hashMap = new HashMap<String, String>();
										DBSyncRowDataFieldHashMap rowDataSync = DBSyncRowDataField.syncRowDataHashMap(field);
										if(rowDataSync != null){
											hashMap.put(rowDataSync.rowDataFieldKey, rowDataSync.rowDataFieldValue);
											hashMapList.add(hashMap);
										}
									}
									if(hashMapList.size() > 0){
										RowData.rowData = hashMapList;
									}
								}
								syncRowDataList.add(RowData);
							}
						}
					}
					if(syncRowDataList.size()> 0){
					sdt.tableRows = syncRowDataList;
					syncDetailTable.detailTable = sdt;
					syncDetailTables.add(syncDetailTable);
					}
				}
			}
			return syncDetailTables;
		}
		/**
		 * Only dirty photos are sent. With siteId 42 the folders become "/mobileimages/42/" and
		 * "/mobileimages/42/<MMddyyyy>/". Each photo is uploaded as soon as its metadata is built;
		 * upload errors are recorded in photoFailure inside syncSFTP, and the metadata is still
		 * added.
		 */
		private List<SyncPhoto> makeSyncPhotos(Section section) {
			List<SyncPhoto> syncPhotos = new ArrayList<SyncPhoto>();
			List<Photo> photos = Photo.dirtyPhotos(section.getId());
			if (photos != null && !photos.isEmpty()) {
				SFTPWORKINGDIR = "/mobileimages/" + selectedReport.siteId.toString() + "/";
				secondDir = SFTPWORKINGDIR + getTodayDate() + "/";
				for (Photo photo : photos) {
					imageCount++;
					SyncPhoto syncPhoto = makeSyncPhoto(photo, section);
					try {
						syncSFTP(photo.photoUri);
						} catch (Exception e) {
						e.printStackTrace();
					}
					syncPhotos.add(syncPhoto);
				}
			}
			return syncPhotos;
		}

		private SyncPhoto makeSyncPhoto(Photo photo, Section section) {
			SyncPhoto syncPhoto = new SyncPhoto();
			// photoId is the file name syncSFTP uploads under, which ties the metadata to the
			// remote file; getImageName returns an empty string rather than null when it fails.
			if (getImageName(photo.photoUri) != null) {
				syncPhoto.photoId = getImageName(photo.photoUri);
				}
			syncPhoto.caption = photo.caption;
			if (photo.photoCategory != null) {
				syncPhoto.categoryId = photo.photoCategory.categoryId;
			}
			syncPhoto.latitude = photo.latitude;
			syncPhoto.longitude = photo.longitude;
			syncPhoto.bearing = photo.bearing;
			if (section.hasPhotos) {
				syncPhoto.includeInSection = photo.includeInSection;
			}
			return syncPhoto;
		}

		/**
		 * Opens a separate SSH session per photo, makes sure the site folder and the dated folder
		 * exist, uploads the image, and disconnects in finally. Every failure is turned into a 500
		 * BaseResponse stored in photoFailure instead of being thrown.
		 */
		private void syncSFTP(String uri) throws URISyntaxException {
	        Session session = null;
			Channel channel = null;
			ChannelSftp channelSftp = null;
			JSch jsch = new JSch();
			String path = "";
			  String fileName ="";
			// content URIs get their name resolved later from the content path
			if (!uri.contains("content"))
			{
				fileName = getImageName(uri);
			}
				
			EDRApplication ctx = (EDRApplication) getApplicationContext();
			String SFTPHOST = ctx.getApplicationConfigItem("ftp.host");
			int SFTPPORT = 22;
			String SFTPUSER = ctx.getApplicationConfigItem("ftp.user");
			String SFTPPASS = ctx.getApplicationConfigItem("ftp.pass");
			String SFTPWORKINGDIR =  "/mobileimages/" + selectedReport.siteId.toString() + "/";
			String secondDir = SFTPWORKINGDIR +"/"+getTodayDate() + "/";
			Properties config = new Properties();
			try {
				// Host keys come from the "ftp.knownhosts" config item, and with
				// StrictHostKeyChecking set to yes, connect fails for any host whose key is not
				// listed there.
				jsch.setKnownHosts(new ByteArrayInputStream(ctx.getApplicationConfigItem("ftp.knownhosts").getBytes()));
				session = jsch.getSession(SFTPUSER, SFTPHOST, SFTPPORT);
				session.setPassword(SFTPPASS);
				config.put("StrictHostKeyChecking", "yes");
		        session.setConfig(config);
		        session.connect();
				boolean ftpStatus = session.isConnected();
				if(ftpStatus)
				{
						channel = session.openChannel("sftp");
						channel.connect();
						channelSftp = (ChannelSftp)channel;
				         String workingdir = channelSftp.pwd();// print current directory.
				         SftpATTRS attrs=null;
				         try {
				         // stat throws when the path is missing; the exception is swallowed and
				         // the null attrs leads to mkdir. mkdir creates only the last path
				         // element, which is why the site folder is made before the dated one.
				         attrs = channelSftp.stat(SFTPWORKINGDIR);	
				        } catch (Exception e) {
				              System.out.println(SFTPWORKINGDIR + " not found");
				       }
				if(attrs != null) {
					System.out.println("Directory exists IsDir=" + attrs.isDir());
			    } else {
						System.out.println("Creating dir " + SFTPWORKINGDIR);
						channelSftp.mkdir(SFTPWORKINGDIR);
			         }

					attrs=null;
					try {
						attrs = channelSftp.stat(secondDir);	
					} catch (Exception e) {
						System.out.println(secondDir+ " not found");
						}
					
					if(attrs != null) {
						System.out.println("Directory exists IsDir=" + attrs.isDir());
					} else {
						System.out.println("Creating dir " + secondDir);
						channelSftp.mkdir(secondDir);
					     }

					// Later put and get calls use names relative to this dated folder.
					channelSftp.cd(secondDir);
					if(fileName.isEmpty())
					{
						 path = Path.getPath(getBaseContext(), Uri.parse(uri));
						 // replaceAll treats "jpg" as a regex and replaces it anywhere in the
						 // name, so "IMG_1.jpg" becomes "IMG_1.jpeg" and "jpgshot.png" becomes
						 // "jpegshot.png".
						 String contentFileName = path.substring(path.lastIndexOf("/") + 1).replaceAll("jpg", "jpeg");
				         Bitmap bitmap=null;
						 // Both branches send a JPEG re-encoded at quality 70 from the decoded
						 // bitmap, not the original file bytes. decodeStream returns null for data
						 // it cannot decode, and the compress call on that null bitmap then
						 // throws.
						 bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(uri)));
						 try {
							InputStream input  = writeToTempImageAndGetPathUri(getBaseContext(), bitmap);
							channelSftp.put(input,contentFileName);
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("Exception SFTP PUT", e.toString());
							photoFailure = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Photo upload failed: " + e.getMessage());
						}

					}else {
						Bitmap bitmap = null;
						bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(uri)));
						InputStream input  = writeToTempImageAndGetPathUri(getBaseContext(), bitmap);
						try {
								channelSftp.put(input,fileName);
								// After the upload the file is read back and its MD5 is computed;
								// the digest is only logged.
								checkImageCorruption(channelSftp,fileName);
							} catch (Exception e) {
								e.printStackTrace();
								Log.d("Exception SFTP PUT", e.toString());
								photoFailure = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Photo upload failed: " + e.getMessage());
							}
					} //end if

				} //  invalid session or timed out site
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Exception SFTP", e.toString());
				photoFailure = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Photo upload failed: " + e.getMessage());
			} finally {
				// Disconnecting the session also closes the SFTP channel opened on it.
				if (session != null) {
					session.disconnect();
				}
			}
		}

		/**
		 * Compresses the bitmap to JPEG at quality 70 in memory and returns a stream over those
		 * bytes; inImage must not be null.
		 */
		public InputStream writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
		    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		    inImage.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
		    return new ByteArrayInputStream(bytes.toByteArray());
		}
		
		//check corruption
		 public void checkImageCorruption(ChannelSftp channelSftp, String fileName)
		            throws SftpException, NoSuchAlgorithmException, IOException {
				 // Downloads fileName from the channel's current directory and hashes it with MD5;
				 // the stream is closed by getFileChecksum.
				 String value;
				 InputStream in = null;
				 in =channelSftp.get(fileName);
			     MessageDigest md = MessageDigest.getInstance("MD5");
			     value = getFileChecksum(md, in);
		            System.out.println(value);
		            Log.d("checkImageCorruption", "value"+ value);
		 }
		 
		 /**
		  * Reads the stream in 1 KiB chunks into the digest and closes it. Each byte is
		  * hex-encoded with 0x100 added and the first character dropped, which keeps leading
		  * zeros: 0x0a becomes "10a" and then "0a". An MD5 digest gives 32 characters.
		  */
		 private String getFileChecksum(MessageDigest digest, InputStream file) throws IOException
		    {
		        InputStream fis = file;

		      byte[] byteArray = new byte[1024];
		        int bytesCount = 0; 

		      while ((bytesCount = fis.read(byteArray)) != -1) {
		            digest.update(byteArray, 0, bytesCount);
		      };

		      fis.close();

		        byte[] bytes = digest.digest();

		      StringBuilder sb = new StringBuilder();
		        for(int i=0; i< bytes.length ;i++)
		        {
		            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
		        }

		      String fileChecksum = sb.toString();
		        return fileChecksum;
		    }
		/**
		 * Reads the image bounds, then doubles scale while both halved dimensions stay at least
		 * 75. For a 4000x3000 image the loop ends at 32, since 4000/32/2 is 62, and decodes about
		 * 125x93. The file is overwritten with that bitmap at JPEG quality 100, and any exception
		 * returns null.
		 */
		public File saveBitmapToFile(File file){
			   try{
			       BitmapFactory.Options options = new BitmapFactory.Options();
			       options.inJustDecodeBounds = true;
			       options.inSampleSize = 6;
			       FileInputStream ins = new FileInputStream(file);
			       BitmapFactory.decodeStream(ins, null, options);
			       ins.close();
			       int scale = 1;
			       while(options.outWidth/scale/2>=75 && options.outHeight/scale/2>=75)
			       {
			       scale*=2;
			       }
			      BitmapFactory.Options options2 = new BitmapFactory.Options();
			      options2.inSampleSize = scale;
			      FileInputStream ins2 = new FileInputStream(file);
			      Bitmap bmp = BitmapFactory.decodeStream(ins2, null, options2);
			      ins2.close();

			       file.createNewFile();
			       FileOutputStream fos = new FileOutputStream(file);
			       bmp.compress(Bitmap.CompressFormat.JPEG, 100 , fos);                    //it is necessary to use Bitmap.CompressFormat.JPEG for compression
			       return file;
			      }catch(Exception e){
			        return null;
			     }
			  }
		
		private String getImageName(String uriPart) {
			String fileName = "";
			try {
				if (!uriPart.contains("content")) {
					File file = new File(new URI(uriPart).toURL().getFile());
					fileName = file.getName();
					Log.d("fileName editsectionfragmentactivity", fileName);
				} // end if
				else {
					String path = Path.getPath(getBaseContext(), Uri.parse(uriPart));
					fileName = path
							.substring(path.lastIndexOf("/") + 1);
					fileName = fileName.replaceAll("jpg", "jpeg");

				}// end else
			} // end try
			catch (Exception e) {
				e.printStackTrace();
			} // end catch
			return fileName;
		}

		/**
		 * Formatted in the device's default time zone; used both as the request's syncTime and as
		 * the name of the dated upload folder.
		 */
		private String getTodayDate() {
			Date todayDate = new Date();
			return (new SimpleDateFormat("MMddyyyy")).format(todayDate).toString();

		}

		@SuppressWarnings("unused")
		private String base64EncodeActualPhoto(String absolutePhotoPath) {
			// Decodes the photo at 512 as its maximum dimension, re-encodes it at JPEG quality 100
			// and returns Base64 with the DEFAULT flag, which inserts line breaks; an IOException
			// returns null.
			String encodedImage = null;
			try {
				Bitmap bm = decodeFile(absolutePhotoPath, 512);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] byte_arr = baos.toByteArray();
				encodedImage = android.util.Base64.encodeToString(byte_arr, android.util.Base64.DEFAULT);
			}
			catch (IOException e) {
				Log.e(ViewReportActivity.class.getSimpleName() + ":base64EncodePhoto:", e.getMessage());
			}
			return encodedImage;
		}

		/**
		 * Decodes a file by scaling it down to a maximum dimension. The decoding works by first
		 * calculating the amount of scaling necessary and then rounding that to a power of 2. The
		 * largest dimension is then scaled to the maximum and the smaller dimension is scaled
		 * proportionally.
		 * @param sUri The URI of the photo to be decoded and loaded in memory
		 * @param maxDimension The maximum dimension the image will be reduced to
		 * @return the scaled bitmap image of the photo
		 * @throws IOException Exception thrown when opening or closing the input stream
		 */
		
		public Bitmap decodeFile(String sUri, int maxDimension) throws IOException {
			Log.d("Alex", "OOM EditSectionActivity");		
			
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			InputStream ins = getContentResolver().openInputStream(Uri.parse(sUri));
			BitmapFactory.decodeStream(ins, null, o);
			ins.close();
			// The scale is 2 raised to round(log base 0.5 of maxDimension/max). For 3000 px and
			// 512 that is round(2.55), so 3 and scale 8, about 375 px. For 1200 px it is
			// round(1.23), so 1 and scale 2, which gives 600 px, larger than maxDimension.
			int scale = 1;
			if (o.outHeight > maxDimension || o.outWidth > maxDimension) {
				int max = Math.max(o.outHeight, o.outWidth);
				scale = (int) Math.pow(
						2,
				(int) Math.round(
				 Math.log(maxDimension / (double) max) / Math.log(0.5))
				);
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPurgeable = true;
			o2.inInputShareable = true;
			InputStream ins2 = getContentResolver().openInputStream(Uri.parse(sUri));
			Bitmap b = BitmapFactory.decodeStream(ins2, null, o2);
			ins2.close();
			return b;
		}
	}  // end of syncreport task


	class ViewReportAdapter extends ArrayAdapter<Section> {

        /**
         * -1 means no row is highlighted until setSelectedPosition is called.
         */
        private int selectedPos = -1;	
        public ViewReportAdapter(final Context context, final int resourceId, final List<Section> objects) {
            super(context, resourceId, objects);
        }

        public void setSelectedPosition(int pos){
            selectedPos = pos;
            // inform the view of this change
            notifyDataSetChanged();
        }

        public int getSelectedPosition(){
            return selectedPos;
        }
        
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
        	// Also stores the drawn section in the activity field s, which the sync menu branch
        	// reads.
        	s = getItem(position);
            View rowView = convertView;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.view_report_item, null);
            }

            TextView textView = (TextView) rowView.findViewById(R.id.sectionName);
            textView.setText(s.sectionName);

            // Show complete icon if there are no more dirty sections
            ImageView sectionCompleteIndicator = (ImageView) rowView.findViewById(R.id.sectionCompleteIndicator);
            // Leaf sections get an arrow, and their indicator shows when they have saved or
            // pending edits. A container's indicator shows only when every child passes the same
            // test, and a container with no children never shows it.
            if(s.container == false){
            		textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.arrow_sml, 0);//right arrow only for children
            		if (isSectionDirty(s)) {                 
            			sectionCompleteIndicator.setVisibility(View.VISIBLE);
            		} else {
            			sectionCompleteIndicator.setVisibility(View.GONE);
            		}
            	}
            else { 
            	if (allChildrenComplete(s)) {                 
            		sectionCompleteIndicator.setVisibility(View.VISIBLE);
            	} else {
            		sectionCompleteIndicator.setVisibility(View.GONE);		
            	}
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);    
                
            }
            if(selectedPos == position){
            	rowView.setBackgroundColor(getResources().getColor(R.color.select_list));
            } else {
            	rowView.setBackgroundColor(Color.WHITE);
            }
            // Indentation is 1 + 40 px per depth level, so depth 2 gives 81 px.
            int padding=40;
            int leftPaddingSection = 1+(padding* s.depth);
            textView.setPadding(leftPaddingSection,textView.getPaddingTop(),textView.getPaddingRight(),textView.getPaddingBottom() );
            
            return rowView;  
        }
        /**
         * Same test as the activity's isSectionDirty; each drawn row parses the stored edits JSON
         * again.
         */
        private boolean isSectionDirty(Section s){
			List<TransientSection> transientEdits = getTransientEdits();
        	 TransientSection ts = new TransientSection(s.getId());
           	boolean TransientContent = transientEdits.contains(ts);
            return s.dirty || TransientContent;
        }

        private boolean allChildrenComplete(Section section){
        	List<Section> childList= section.getChildren();
        if (childList.isEmpty())
        	{
        		return false;
        	} else {
        		for (Section childSection : childList) {
        			if(!isSectionDirty(childSection)){
        				return false;
        			}			
               	}  //end for
        		return true;
        	}  //end else
        }

        
    }


/**
 * Kept in a separate "syncPreference" file; each call reads the stored count and writes it back
 * one higher, for example 3 becomes 4.
 */
private void updateSyncCount(){
	SharedPreferences prefs = getApplicationContext().getSharedPreferences("syncPreference", Context.MODE_PRIVATE);
	SharedPreferences.Editor syncUpdate = prefs.edit();
	numberOfSync = prefs.getInt("numberOfSync", 0);
	numberOfSync++;
	syncUpdate.putInt("numberOfSync",numberOfSync);
	Log.d("updateSyncCount","EditSectionFragmentActivity"+prefs.getInt("numberOfSync", 0));
	syncUpdate.commit();
}

/**
 * The dialog's OK removes the task and closes the activity. The flag updates below run straight
 * after the dialog is shown, and the count goes up each time this runs while a task exists.
 */
private void syncSuccess() {
   AlertDialog.Builder builder = new AlertDialog.Builder(EditSectionFragmentActivity.this);
   builder.setMessage(getString(R.string.SYNC_COMPLETE_MESSAGE))
       .setCancelable(true)
       .setTitle(getString(R.string.SYNC_COMPLETE_TITLE))
       .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
         	 if (syncReportTask != null) {
         		syncReportTask.removeTask();
         	}
        	    dialog.dismiss();
                finish();
          }
       });

   AlertDialog alert = builder.create();
   alert.show();

	if (syncReportTask != null) {
		syncReportTask.syncSuccess = true;
		updateSyncCount();
		syncReportTask.retrySync = false;
		syncReportTask.retryMessage = "";
	}
}


/**
 * Yes removes the current task and calls sync() again, which starts a new task only if the report
 * is still unsynced, has dirty sections and is online; Cancel removes the task and stays. The
 * flags below keep the retry state and message on the task.
 */
private void retrySync(String errorMessage) {
			AlertDialog.Builder syncErrorBuilder = new AlertDialog.Builder(EditSectionFragmentActivity.this);
			syncErrorBuilder.setMessage(errorMessage)
				.setCancelable(true)
				.setTitle("Retry Sync?")
				.setPositiveButton(R.string.yes_button_text,new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int id) {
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
				AlertDialog alert = syncErrorBuilder.create();
				alert.show();
				if (syncReportTask != null) {
					syncReportTask.retrySync = true;
					syncReportTask.retryMessage = errorMessage;
					syncReportTask.syncSuccess = false;
				}
	}

	/**
	 * Appends data on a second line only when it is non-empty; a null result, such as when no
	 * response came back, gives a generic message.
	 */
	protected String makeToastErrorMessage(BaseResponse result) {
        if (result != null) {
            if (!TextUtils.isEmpty(result.data)) {
                return result.message + "\n" + result.data;
            } else {
                return result.message;
            }
        } else {
            return "Synchronization Error";
        }
    }

}
