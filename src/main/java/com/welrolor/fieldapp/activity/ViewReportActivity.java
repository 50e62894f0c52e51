/*
 * Shows one saved report's sections as an indented list and lets the user either save pending
 * edits locally or save them and sync to the server. Unsaved edits are kept as a JSON list of
 * TransientSection objects under the "currentEdits" shared preference. save() copies them into the
 * ActiveAndroid tables inside one transaction, flags the touched sections and photos dirty, and
 * clears the preference. Syncing then runs SyncReportTask, which uploads each dirty photo over
 * SFTP, builds a request from the dirty sections and posts it; only a successful response clears
 * the dirty flags and marks the report synced. The list adapter reads both the dirty flags and the
 * pending JSON to decide which rows show a completion indicator.
 */
package com.welrolor.fieldapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.welrolor.fieldapp.util.ScalingUtilities;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;

import org.apache.http.HttpStatus;

import roboguice.inject.InjectView;

/**
 * Must be started with a long extra "reportIdToView"; onCreate reads it straight from getExtras()
 * and loads that report, so an intent without extras fails at startup.
 */
public class ViewReportActivity extends EDRListActivity {

	/**
	 * Filled in by dependency injection; doInBackground uses it to post the sync request to the
	 * configured endpoint.
	 */
	@Inject
	EDRApi api;

	private ViewReportAdapter adapter;

	/**
	 * The report this screen shows, loaded once in onCreate. save(), sync() and the task's
	 * onPostExecute all read and update its synced flag.
	 */
	private Report selectedReport;

	/**
	 * Drives the first pass in save() that gathers photos; the second pass declares a local
	 * iterator of the same name, which hides this field.
	 */
	private Iterator<TransientSection> itTrSec;

	/**
	 * Rebuilt on each save() that has pending edits: the photos of every edited section, gathered
	 * before any section is written.
	 */
	private List<TransientPhoto> reportPhotoList;
	
	

	Boolean isFastTrack = false;
	int fastTrackCount = 0;

	@InjectView(R.id.editTitle)
	TextView titleLabel;
	@InjectView(R.id.editDetail)
	TextView detailLabel;

	/**
	 * False until the first onResume has run, so the help tip is skipped when the screen first
	 * opens and offered only on later resumes.
	 */
	private boolean showHelpTip = false;
	int testCount = 0;
	int imageCount = 0;
	/**
	 * Holds the last value written by updateSyncCount; the next increment reads the stored
	 * preference, not this field.
	 */
	int numberOfSync = 0;

	int oldSize ;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		useBackIconInActionBar();

		setContentView(R.layout.view_report);

		// The extra is required: getExtras() is dereferenced with no null check, and Report.load
		// uses the id as the primary key.
		long reportId = getIntent().getExtras().getLong("reportIdToView");
		selectedReport = Report.load(Report.class, reportId);
		Log.e("view report", "details "
				+ selectedReport.toString());

		 List<Section> secList=new ArrayList<Section>();
	        secList= selectedReport.sections();
	        Section last=secList.get(secList.size()-1);

	        secList.clear();
	        secList.add(0, last);

			Gson gson = new Gson();
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			String sectionsJson = preferences.getString(
					"currentEdits", "[]");

			java.lang.reflect.Type typeOfSection = new TypeToken<List<TransientSection>>() {
			}.getType();
			List<TransientSection> sectionEdits = gson.fromJson(
					sectionsJson, typeOfSection);
			if (sectionEdits == null) {
				sectionEdits = new ArrayList<TransientSection>();
			}

			// The adapter lists sections in the order sections() returns them; onListItemClick
			// depends on that same order to turn a row position into a sectionId.
			List<Section> sections = selectedReport.sections();

			adapter = new ViewReportAdapter(this,
					R.layout.view_report_item, sections);



		setListAdapter(adapter);

		// Clear out any current edits (assume we got here by saving)
		
		clearCurrentEdits();

		getFonts().makeSemibold(titleLabel).makeRegular(detailLabel);

		titleLabel.setText(selectedReport.projectName);
		detailLabel.setText(makeDisplayText(selectedReport));
		
		broadcastFinishAction();
	}


	 @Override
	 protected void onResume() {

	  // On every resume after the first, the tip is shown unless the user has picked the "don't
	  // show" button at some point.
	  if (showHelpTip) {
	   if(!isHelpTipDisabled())
	   {

	    showHelpTip();
	   }

	  }
	  showHelpTip = true;
	  // Forces each visible row to rebind, so getView rereads dirty flags and pending edits and
	  // the completion indicators catch up with edits made while this screen was hidden.
	  getListView().invalidateViews();
	  super.onResume();
	 }


	/**
	 * Reads the flag written by disableHelpTip; the false default keeps the tip on until the user
	 * opts out.
	 */
	private boolean isHelpTipDisabled() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		return preferences.getBoolean("dontShowAutoReportSaveHelpTip", false);
	}

	/**
	 * Builds two lines: name and type, then address, city, state and zip. Separators are always
	 * added and only blank values are skipped, so siteName "S", blank siteType, siteAddress "A",
	 * blank siteCity, siteState "X" and siteZip "Z" give "S, " then a newline, then "A, , X Z".
	 */
	private String makeDisplayText(Report report) {
		StringBuffer buf = new StringBuffer();
		buf.append(report.siteName);
		buf.append(", ");
		if (!report.siteType.trim().equals("")) {
			buf.append(report.siteType);
		}
		buf.append("\n");
		if (!report.siteAddress.trim().equals("")) {
			buf.append(report.siteAddress);
		}
		buf.append(", ");
		if (!report.siteCity.trim().equals("")) {
			buf.append(report.siteCity);
		}
		buf.append(", ");
		if (!report.siteState.trim().equals("")) {
			buf.append(report.siteState);
		}
		buf.append(' ');
		if (!report.siteZip.trim().equals("")) {
			buf.append(report.siteZip);
		}

		return buf.toString();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The clicked list item
		Section clicked = adapter.getItem(position);

		
        // Looks up the sectionId by row position in a fresh sections() query. It matches the
        // clicked adapter item only while both lists come back in the same order.
        int sidForPosition= selectedReport.sections().get(position).sectionId;
		
		// Pass the pressed item info to EditSection activity
		if (!clicked.container) {
			// EditSectionActivity receives the report id, the row position and the section's
			// sectionId.
			Intent editSection = new Intent(this,
					EditSectionActivity.class);
			
			editSection.putExtra("reportIdToView", selectedReport.getId().longValue());
			editSection.putExtra("position", position);
			editSection.putExtra("sectionID",sidForPosition);
			startActivity(editSection);
		}

	}

	private void showHelpTip() {

		// The tip text comes from an application config item, not from a string resource.
		String helpText = ((EDRApplication)getApplication()).getApplicationConfigItem("edr.autosave.helptip");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(helpText)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.dont_show_helptip,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								disableHelpTip();
								dialog.dismiss();
							}
						});
		builder.create().show();
	}

	/**
	 * Persists the opt-out that isHelpTipDisabled checks, so onResume stops showing the tip.
	 */
	private void disableHelpTip() {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("dontShowAutoReportSaveHelpTip", true);
		editor.commit();
	}

	/**
	 * Removing the key makes later reads fall back to "[]", so getTransientEdits, onBackPressed
	 * and isSectionDirty all see no pending edits afterwards.
	 */
	private void clearCurrentEdits() {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.remove("currentEdits");
		editor.commit();
	}

	@Override
	public void onBackPressed() {
		// Check for unsaved edits
		Gson gson = new Gson();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String sectionsJson = preferences.getString("currentEdits",
				"[]");

		java.lang.reflect.Type typeOfSection = new TypeToken<List<TransientSection>>() {
		}.getType();
		// A stored "null" parses to null and "[]" to an empty list; both are treated below as
		// having no unsaved edits.
		List<TransientSection> sectionEdits = gson.fromJson(
				sectionsJson, typeOfSection);

		if (sectionEdits != null && !sectionEdits.isEmpty()) {
			// There are unsaved edits, warn the user
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.changes_not_saved_warning))
					.setTitle(R.string.discard_changes_title)
					.setCancelable(true)
					.setPositiveButton(R.string.yes_button_text,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									clearCurrentEdits();
									dialog.dismiss();
									// After the edits are cleared, this second call finds none and
									// reaches super.onBackPressed, so discarding also closes the
									// screen.
									ViewReportActivity.this.onBackPressed();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			builder.create().show();
		} else {
			// There are no unsaved edits, carry on
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu.
		// This adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_report, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		// Writes pending edits into the database and closes the screen without contacting the
		// server.
		case R.id.menu_saveLocal:

			save();

			Toast.makeText(ViewReportActivity.this,
					"Successfully saved", Toast.LENGTH_SHORT)
					.show();

			finish();
			return true;
		case R.id.menu_sync:

			EDRApplication app = ((EDRApplication) getApplication());
			// Turns the app's image size value into a rough report size: 2,000,000 bytes plus a
			// quarter of that value. For a value of 8,000,000 the limit is 4,000,000, shown as
			// "4.0 MB". new Long throws if the value is not a plain integer.
			String limitStr = String.valueOf(app.getImageSizeVariable());
			Long limitLong = new Long(limitStr);
			long limit = 2000000L + (limitLong / 4);
			String limitFormatted = humanReadableByteCount(limit, true);


			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Synchronization may be slower if performed over a mobile internet connection compared to WIFI. Are you sure you wish to synchronize?"
					+ "\n\nLarger reports will take longer to sync"
					+ "\n\nEstimated total report size: " + limitFormatted)
					.setCancelable(true).setTitle("").setPositiveButton(
							R.string.yes_button_text,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Only the Yes button saves and syncs; cancelling leaves
									// pending edits in preferences, untouched.
									saveAndSync();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			builder.create().show();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Picks the largest unit not above the value: exp is the whole part of log(bytes) in base
	 * unit. For 1536 with si false, unit is 1024, exp is 1, the prefix is "Ki" and the result is
	 * "1.5 KiB". Values below one unit come back as plain bytes, such as "999 B". String.format
	 * uses the default locale, so the decimal separator can differ between devices.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
				+ (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	private void displayNoInternetConnectionAlert() {
		Toast.makeText(this, getString(R.string.not_online_message_sync),
				Toast.LENGTH_LONG).show();
	}

	private void saveAndSync() {

		
		// Keeps the display awake while the save and upload run, so the device does not sleep
		// partway through a sync.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// save() must run first: it turns the pending preference edits into dirty database rows,
		// which are what sync() sends.
		save();
		sync();
	}

	private void sync() {
		// Check if the report was flagged as complete already
		if (selectedReport.synced) {
			// A report already marked synced has nothing to send. Because save() cleared the
			// edits, onBackPressed finds none and closes the screen.
			onBackPressed();
		} else {
			List<Section> dirtySections = Section
					.dirtySections(selectedReport.getId());

			// Only sections flagged dirty are sent; an empty list means nothing changed since the
			// last successful sync, so the screen just closes.
			if (dirtySections.size() == 0) {
				onBackPressed();
			} else {
				DataConnectionDetector dataConnectionDetector = new DataConnectionDetector(
						this);
				// With no connection the task never starts, and the report keeps its dirty flags
				// so a later sync can send them.
				if (dataConnectionDetector.isConnectingToInternet()) {
					new SyncReportTask().execute();
				} else {
					displayNoInternetConnectionAlert();
				}

			}
		}
	}

	private void save() {
		// Every section, photo, option and recommendation write below shares one transaction, so a
		// failure partway leaves none of them applied.
		ActiveAndroid.beginTransaction();

		try {

			List<TransientSection> transientEdits = getTransientEdits();

			if (transientEdits != null && !transientEdits.isEmpty()) {

				TransientSection editedSection;
				Section dbSection;

				itTrSec = transientEdits.iterator();

				reportPhotoList = new ArrayList<TransientPhoto>();
				// First pass: collects the photos of every edited section into reportPhotoList,
				// skipping null sections and sections without photos.
				while (itTrSec.hasNext()) {
					TransientSection temp = itTrSec.next();
					if (temp != null && reportPhotoList != null
							&& temp.photos != null) {
						reportPhotoList.addAll(temp.photos);
					}
				}

				Iterator<TransientSection> itTrSec = transientEdits.iterator();
				while (itTrSec.hasNext()) {
					TransientSection tempSec = itTrSec.next();

					// Each pending edit carries the database id of its section, so the existing
					// row is loaded and updated in place.
					dbSection = Section.load(Section.class, tempSec.id);
					
					editedSection = tempSec;

					if (editedSection.comments != null) {
						dbSection.comments = editedSection.comments;
					}
					// Any section with a pending edit is flagged dirty, even if no field changed,
					// so the next sync includes it.
					dbSection.dirty = true;

					// saveAssessment only sets the field, so it has to run before dbSection.save()
					// for the value to be stored.
					if (editedSection.selectedAssessment != null) {
						saveAssessment(editedSection.selectedAssessment,
								dbSection);
					}

					dbSection.save();

					// Photos, recommendations and options point at the section row, so they are
					// written after the section itself is saved.
					if (editedSection.photos != null) {
						savePhotos(editedSection.photos, dbSection);
					}

					if (editedSection.savedPhotosToDelete != null) {
						deletePhotos(editedSection.savedPhotosToDelete);
					}
					if (editedSection.languageOptions != null) {
						saveLanguageOptions(editedSection.languageOptions,
								dbSection);
					}
					if (editedSection.selectedRecommendations != null) {

						saveRecommendation(editedSection, dbSection);
					}

					if (editedSection.options != null
							&& editedSection.options.size() > 0) {
						// Runs after saveLanguageOptions, so when both apply to an option, its
						// text is set here and its selection flag by the earlier call.
						saveLanguageOptionsRTE(editedSection.options, dbSection); 
					}

				}

				// This report may have been marked as synced, but we just made
				// changes
				selectedReport.synced = false;
				selectedReport.save();

			}

			// Reached only when no step threw; otherwise endTransaction rolls back every write
			// made above.
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
		// An exception from the block skips this line, so the pending edits stay in preferences
		// and the save can be retried.
		clearCurrentEdits();
	}

	private void saveAssessment(String assessment, Section dbSection) {
		dbSection.selectedAssessment = assessment;

	}

	/**
	 * Replaces the section's stored recommendations. The old rows are deleted, then one row is
	 * added per entry, with "Others" standing for the free-text othersText. For ["A", "Others",
	 * "B"] with othersText "C" the saved rows are A, B and C. "Others" listed twice still adds C
	 * only once.
	 */
	private void saveRecommendation(TransientSection editedSection,
			Section dbSection) {

		
		boolean othersSelected = false;
		for (DBSelectedRecommendations saved : dbSection.selectedRecommendationsList()) {
			saved.delete();
		}

		for (String recommendation : editedSection.selectedRecommendations) {
			if (!recommendation.equals("Others")) {
				DBSelectedRecommendations dbSelectedRecommendation = new DBSelectedRecommendations();
				dbSelectedRecommendation.text = recommendation;
				dbSelectedRecommendation.section = dbSection;
				dbSelectedRecommendation.save();
			} else {
				othersSelected = true;
			}

		}

		if (othersSelected) {
			DBSelectedRecommendations dbSelectedRecommendation = new DBSelectedRecommendations();
			dbSelectedRecommendation.text = editedSection.othersText;
			dbSelectedRecommendation.section = dbSection;
			dbSelectedRecommendation.save();
		}

	}

	/**
	 * Copies edited option text onto the section's stored options, matching on defaultLanguageId.
	 * The first match wins because of the break, and stored options with no match keep their text.
	 */
	private void saveLanguageOptionsRTE(List<TransientOption> opList,
			Section dbSection) {

		
		for (Option o : dbSection.options()) {

			for (TransientOption to : opList) {

				if (to.defaultLanguageId == o.defaultLanguageId) {
					o.text = to.text;
					o.save();
					break;
				}

			}

		}
	}

	/**
	 * Map keys are Option row ids. A listed option is saved even when its value is null, in which
	 * case its selected flag stays as it was.
	 */
	private void saveLanguageOptions(Map<Long, Boolean> languageOptions,
			Section dbSection) {

		
		for (Option o : dbSection.options()) {
			if (languageOptions.containsKey(o.getId())) {
				Boolean selected = languageOptions.get(o.getId());
				if (selected != null) {
					o.selected = selected;
				}
				o.save();
			}
		}
	}

	/**
	 * A positive savedPhotoId updates that existing row; anything else creates a new Photo. Every
	 * photo is flagged dirty so Photo.dirtyPhotos returns it at sync time, and includeInSection is
	 * copied only for sections that allow photos.
	 */
	private void savePhotos(List<TransientPhoto> photos, Section dbSection) {
		for (TransientPhoto tp : photos) {
			Photo p;
			if (tp.savedPhotoId > 0) {
				p = Photo.load(Photo.class, tp.savedPhotoId);
			} else {
				p = new Photo();
			}
			p.section = dbSection;
			p.caption = tp.caption;
			p.latitude = tp.latitude;
			p.longitude = tp.longitude;
			p.bearing = tp.bearing;

			p.dirty = true;
			p.photoUri = tp.storedPhotoUri;
			p.photoCategory = DBPhotoCategory.getCategory(tp.categoryId);

			if (dbSection.hasPhotos) {
				p.includeInSection = tp.includeInSection;
			}

			p.save();
		}
	}

	/**
	 * Removes each listed photo row by primary key; the ids come from the section's
	 * savedPhotosToDelete set.
	 */
	private void deletePhotos(Set<Long> set) {
		for (long id : set) {
			Photo.delete(Photo.class, id);
		}
	}

	/**
	 * Returns null only when the stored JSON is the literal null; a missing key gives an empty
	 * list through the "[]" default. Each call parses the preference again.
	 */
	private List<TransientSection> getTransientEdits() {
		Gson gson = new Gson();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String sectionsJson = preferences.getString("currentEdits", "[]");

		java.lang.reflect.Type typeOfSection = new TypeToken<List<TransientSection>>() {
		}.getType();
		List<TransientSection> sectionEdits = gson.fromJson(sectionsJson,
				typeOfSection);
		return sectionEdits;
	}

	/**
	 * A container counts as complete only when it has at least one child and every child is dirty
	 * or has a pending edit; with no children it shows as incomplete.
	 */
	private boolean allChildrenComplete(Section section) {
		List<Section> children = section.getChildren();

		if (children.isEmpty()) {
			return false;
		}

		for (Section child : children) {
			if (!isSectionDirty(child)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A section counts as edited if it was saved dirty or a pending TransientSection equals one
	 * built from its id. The match depends on TransientSection's equals. This runs once per row in
	 * getView, and each call re-parses the preference JSON.
	 */
	private boolean isSectionDirty(Section section) {
		List<TransientSection> transientEdits = getTransientEdits();
		TransientSection t = new TransientSection(section.getId());
		return section.dirty || transientEdits.contains(t);
	}

	/**
	 * Shows the failure text and, on Yes, runs sync() again, which repeats the synced,
	 * dirty-section and connectivity checks before starting a new task.
	 */
	private void retrySync(String toastErrorMessage) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Log.d("retrySync2", toastErrorMessage);
		builder.setMessage(toastErrorMessage).setCancelable(true)
				.setTitle("Retry Sync?")
				.setPositiveButton(R.string.yes_button_text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								sync();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		// The counter tracks finished attempts, so failures increment it as well as successes.
		updateSyncCount();
		builder.create().show();
	}

	private void syncSuccess() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.SYNC_COMPLETE_MESSAGE))
				.setCancelable(true)
				.setTitle(getString(R.string.SYNC_COMPLETE_TITLE))
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Closing the success dialog also closes this screen.
								ViewReportActivity.this.finish();
							}
						});

		updateSyncCount();
		builder.create().show();
	}

	/**
	 * Read, increment and write of "numberOfSync" in the private "syncPreference" file: a stored 3
	 * becomes 4. commit() writes it out before returning.
	 */
	private void updateSyncCount() {

		SharedPreferences prefs = this.getApplicationContext()
				.getSharedPreferences("syncPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		numberOfSync = prefs.getInt("numberOfSync", 0);
		numberOfSync++;
		editor.putInt("numberOfSync", numberOfSync);
		Log.d("updateSyncCount",
				"ViewReportActivity" + prefs.getInt("numberOfSync", 0));
		editor.commit();

	}

	/**
	 * Runs the upload off the main thread. doInBackground uploads photos while it builds the
	 * request, then posts the request. onPostExecute, back on the main thread, either clears dirty
	 * state or offers a retry.
	 */
	class SyncReportTask extends NonCancelableAsyncTask<BaseResponse> {
		/** Set when a photo upload fails: the sync then fails, so the photos stay dirty. */
		private BaseResponse photoFailure;

		public SyncReportTask() {
			this(ViewReportActivity.this, "Syncing Report...");
		}

		public SyncReportTask(Context ctx, String progressMsg) {
			super(ctx, progressMsg);
		}

		@Override
		protected void onPostExecute(BaseResponse result) {
			super.onPostExecute(result);
			// Only a non-null successful response marks the report synced and clears dirty flags;
			// any other result keeps everything dirty so a retry resends it.
			if (result != null && result.isSuccessful()) {
				selectedReport.synced = true;
				selectedReport.save();
				undirtySections();

				syncSuccess();
			} else {
				Log.d("retrySync1", "makeToastErrorMessage");
				String toastErrorMessage = makeToastErrorMessage(result);

				retrySync(toastErrorMessage);
			}
		}

		/**
		 * Clears the dirty flag on the section's photos after a successful sync, so those photos
		 * are not uploaded again next time.
		 */
		private void undirtyPhotos(Section section) {

			
			List<Photo> photos = Photo.dirtyPhotos(section.getId());
			for (Photo photo : photos) {
				photo.dirty = false;
				photo.save();
			}
		}

		private void undirtySections() {

			

			// Queries the dirty sections again, which gives the same set the request was built
			// from as long as nothing was saved during the upload.
			List<Section> dirtySections = Section
					.dirtySections(selectedReport.getId());
			for (Section section : dirtySections) {
				section.dirty = false;
				section.save();
				undirtyPhotos(section);
			}

			// If any edits were saved, remove them
			clearCurrentEdits();
		}

		@Override
		protected BaseResponse doInBackground(Void... params) {
			EDRApplication app = (EDRApplication) getApplicationContext();
			String endpoint = app.getApplicationConfigItem("base.url.release.v2")
					+ "/project/syncV3";

			
			
			
			User user = app.getCurrentUser();
			SyncReportRequest request = buildRequest(user);
			// buildRequest has to run before this check, because the SFTP uploads inside it are
			// what set photoFailure. If any photo failed, the request is never posted and the
			// failure goes to onPostExecute, which offers a retry.
			BaseResponse response = photoFailure != null ? photoFailure
					: api.syncReport(endpoint, user, request);
			return response;
		}

		/**
		 * Fills report and account identifiers, device details and the dirty sections. appVersion
		 * and deviceType start empty so they are defined even if the lookups below fail.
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

			// Add oS name
			String OSName = VersionHelper.osName();
			Log.d("Android OsName:", OSName);
			request.osVersion = OSName;
			// Add current app version
			PackageInfo pInfo;
			try {
				// If the package lookup fails, appVersion stays empty and the sync goes on.
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = pInfo.versionName;

				Log.d("Android version:", version);
				request.appVersion = version;
			} catch (PackageManager.NameNotFoundException e) {

				e.printStackTrace();
			}

			Log.d("Build.MODEL", Build.MODEL);
			Log.d("Build.MANUFACTURER", Build.MANUFACTURER);
			request.deviceType = Build.MODEL;
			// init the main structure
			request.reportStructure = new SyncReportStructure();

			// Add details about each section
			request.reportStructure.sections = makeSyncSections();

			return request;
		}

		/**
		 * Sends only dirty sections; sections unchanged since the last successful sync are left
		 * out of the request.
		 */
		private List<SyncReportSection> makeSyncSections() {
			List<SyncReportSection> sectionsList = new ArrayList<SyncReportSection>();

			List<Section> dbSections = Section.dirtySections(selectedReport
					.getId());
			if (dbSections != null && !dbSections.isEmpty()) {

				for (Section s : dbSections) {

					SyncReportSection section = makeSyncSection(s);
					sectionsList.add(section);

				}

			}

			return sectionsList;
		}

		private SyncReportSection makeSyncSection(Section s) {
			SyncReportSection section = new SyncReportSection();
			section.sectionId = s.sectionId;
			section.comments = s.comments;
			// makeSyncPhotos runs first among these builders and performs the SFTP uploads, so
			// building the section is also what sends its images.
			section.photos = makeSyncPhotos(s);
			section.selectedDefaultLanguages = makeDefaultLanguages(s);
			section.assessment = s.selectedAssessment;
			section.recommendations = makeSelectedRecommendations(s);
			section.detailTables = makeSyncDetailTables(s);

			return section;
		}

		/**
		 * Returns the stored recommendation texts in query order, with any "Others" entry already
		 * replaced by its free text in saveRecommendation.
		 */
		private List<String> makeSelectedRecommendations(Section section) {
			List<String> syncRecommendationList = new ArrayList<String>();
			String syncRecommendation = "";

			for (DBSelectedRecommendations dbSelectedRecommendation : section
					.selectedRecommendationsList()) {
				syncRecommendation = dbSelectedRecommendation.text;
				syncRecommendationList.add(syncRecommendation);
			}

			return syncRecommendationList;
		}

		private List<SyncDefaultLanguage> makeDefaultLanguages(Section s) {
			List<SyncDefaultLanguage> syncOptionsList = new ArrayList<SyncDefaultLanguage>();

			for (Option option : s.options()) {
				// When selected or included on setup
				if (option.selected || option.includedOnSetup) {
					
					SyncDefaultLanguage so = new SyncDefaultLanguage(option.defaultLanguageId);
					so.defaultLanguageText = option.text;
					syncOptionsList.add(so);
				}
			}
			return syncOptionsList;
		}

		/**
		 * Turns each stored detail table into rows of one-entry maps. A row whose fields are (k1,
		 * "a,b") and (k2, "c") becomes [{k1: "a,b"}, {k2: "c"}], with the comma-joined value kept
		 * whole. Rows with no fields are still added, with rowData left unset, and tables with no
		 * rows are left out.
		 */
		private List<SyncDetailTables> makeSyncDetailTables(Section section) {

			List<SyncDetailTables> tablesList = new ArrayList<SyncDetailTables>();
			List<Details> details = section.details();

			if (details != null && details.size() > 0) {
				for (Details detail : details) {

					SyncDetailTables tables = new SyncDetailTables();
					SyncDetailTable table = new SyncDetailTable();

					table.tableId = detail.tableId;

					List<SyncRowData> rowsList = new ArrayList<SyncRowData>();

					DBSyncDetailTable dbSyncDetail = DBSyncDetailTable
							.syncDetailTable(detail);

					if (dbSyncDetail != null) {
						List<DBSyncRowData> dbSyncRows = dbSyncDetail
								.syncRowDataList();
						if (dbSyncRows != null && dbSyncRows.size() > 0) {
							for (DBSyncRowData dbSyncRow : dbSyncRows) {

								SyncRowData row = new SyncRowData();
								List<DBSyncRowDataField> dbSyncRowFields = dbSyncRow
										.syncRowDatas();
								if (dbSyncRowFields != null
										&& dbSyncRowFields.size() > 0) {

									List<HashMap<String, String>> rowDatas = new ArrayList<HashMap<String, String>>();
									for (DBSyncRowDataField dbSyncRowField : dbSyncRowFields) {
										String key = "";
										String rowDataValues = "";
										HashMap<String, String> rowData = new HashMap<String, String>();
										DBSyncRowDataFieldHashMap dbSyncRowDataHashMap = DBSyncRowDataField
												.syncRowDataHashMap(dbSyncRowField);

										if (dbSyncRowDataHashMap != null) {
											key = dbSyncRowDataHashMap.rowDataFieldKey;
											rowDataValues = dbSyncRowDataHashMap.rowDataFieldValue;
											String[] stringArrray = rowDataValues
													.split(",");
											rowData.put(key, rowDataValues);
											rowDatas.add(rowData);
										}
									}
									// rowData stays unset rather than empty when no field had a
									// stored key and value.
									if (rowDatas.size() > 0) {
										row.rowData = rowDatas;
									}
								}
								rowsList.add(row);
							}

						}

					}
					if (rowsList.size() > 0) {
						table.tableRows = rowsList;
						tables.detailTable = table;
						tablesList.add(tables);
					}
				}

			}
			return tablesList;
		}

		private List<SyncPhoto> makeSyncPhotos(Section section) {

			List<SyncPhoto> photosList = new ArrayList<SyncPhoto>();
			// Only dirty photos are sent, so photos uploaded by an earlier successful sync are
			// skipped.
			List<Photo> photos = Photo.dirtyPhotos(section.getId());
			SyncPhoto syncPhoto = null;
			if (photos != null && !photos.isEmpty()) {

				for (Photo photo : photos) {

					// Counts photos handled by this activity instance across every section and
					// every sync attempt.
					imageCount++;
					syncPhoto = makeSyncPhoto(photo, section);
					String originalPath = photo.photoUri;

					// Uploads run one at a time on the background thread. A failed upload sets
					// photoFailure but the loop keeps going, so the remaining photos are still
					// tried and every photo's metadata is still added.
					syncSFTP(originalPath);

					photosList.add(syncPhoto);

				}

			}

			return photosList;
		}


		/**
		 * Copies photo metadata into the request. photoId is the uploaded file's name from
		 * getImageName, which has to match the name syncSFTP stores it under. includeInSection is
		 * sent only for sections that allow photos.
		 */
		private SyncPhoto makeSyncPhoto(Photo dbPhoto, Section dbSection) {
			SyncPhoto syncPhoto = new SyncPhoto();
			syncPhoto.caption = dbPhoto.caption;
			if(getImageName(dbPhoto.photoUri) != null)
			{
				syncPhoto.photoId = getImageName(dbPhoto.photoUri);

			}
			if (dbPhoto.photoCategory != null) {
				syncPhoto.categoryId = dbPhoto.photoCategory.categoryId;
			}

			syncPhoto.latitude = dbPhoto.latitude;
			syncPhoto.longitude = dbPhoto.longitude;
			syncPhoto.bearing = dbPhoto.bearing;
			if (dbSection.hasPhotos) {
				syncPhoto.includeInSection = dbPhoto.includeInSection;
			}
			return syncPhoto;
		}
		



		/**
		 * Uploads one photo to the SFTP host named in the app config, into a folder for the
		 * report's site and a subfolder for today. Any failure is kept in photoFailure rather than
		 * thrown, so the sync can report it.
		 */
		private void syncSFTP(final String fileUri) {
			String imageName = "";
			// Content URIs get their name later from the resolved file path; other URIs get it now
			// from getImageName.
			if(!fileUri.contains("content")){
				imageName = getImageName(fileUri);

			}			
			
			Session session = null;
			Channel channel = null;
			ChannelSftp channelSftp = null;
			EDRApplication app = (EDRApplication) getApplicationContext();
			String userName = app.getApplicationConfigItem("ftp.user");
			String pwd = app.getApplicationConfigItem("ftp.pass");
			String SFTPHOST = app.getApplicationConfigItem("ftp.host");
			int SFTPPORT = 22;

// Remote layout is /mobileimages/<siteId>/ with a dated subfolder whose name comes from
// getTodayDate, the same value sent as syncTime.
String SFTPWORKINGDIR = "/mobileimages/" 
		+ selectedReport.siteId.toString()+"/";

String SFTPDATEDIR = SFTPWORKINGDIR + "/" + getTodayDate()+"/";

Bitmap bitmap  = null;
			try {
				
				
				JSch jsch = new JSch();
				// Host keys come from the "ftp.knownhosts" config item, and with
				// StrictHostKeyChecking set to "yes" the connection fails unless the server's key
				// is listed there.
				jsch.setKnownHosts(new ByteArrayInputStream(app.getApplicationConfigItem("ftp.knownhosts").getBytes()));
				session = jsch.getSession(userName, SFTPHOST, SFTPPORT);
				session.setPassword(pwd);
				Properties config = new Properties();
				config.put("StrictHostKeyChecking", "yes");
				session.setConfig(config);

				session.connect();
				
				if (session.isConnected()) {
					channel = session.openChannel("sftp");
					channel.connect();
					channelSftp = (ChannelSftp) channel;
					
					
					
					if (channel.isConnected()) {
						String home = channelSftp.pwd();

						SftpATTRS attrs = null;
						try {
							// stat throws when the path is missing; the exception is swallowed, so
							// a null attrs means the directory has to be created.
							attrs = channelSftp.stat(SFTPWORKINGDIR);
						} catch (Exception e) {
							System.out.println(SFTPWORKINGDIR + " not found");
						}

						// Create directory if not present
						if (attrs == null) {
							System.out.println("Creating dir " + SFTPWORKINGDIR);
							channelSftp.mkdir(SFTPWORKINGDIR);

						}
						
						SftpATTRS attrs2 = null;
						try {
							attrs2 = channelSftp.stat(SFTPDATEDIR);
						} catch (Exception e) {
							System.out.println(SFTPDATEDIR + " not found");
						}

						// Create directory if not present
						if (attrs2 == null) {
							System.out.println("Creating dir " + SFTPDATEDIR);
							channelSftp.mkdir(SFTPDATEDIR);

						}

						// Uploads below use bare file names, so they land in the dated folder.
						channelSftp.cd(SFTPDATEDIR);
					
						if (imageName.isEmpty()) {
							String img_path = Path.getPath(getBaseContext(), Uri.parse(fileUri));
							String fileName = img_path.substring(img_path.lastIndexOf("/") + 1);
							// Replaces every "jpg" in the name, so "img.jpg" becomes "img.jpeg".
							// getImageName renames content URIs the same way, which keeps the
							// uploaded name in step with the photoId in the request.
							fileName = fileName.replaceAll("jpg", "jpeg");
							bitmap = BitmapFactory.decodeStream(getContentResolver()
						     .openInputStream(Uri.parse(fileUri)));
					     
								try {
									
									
									// The photo is decoded and re-encoded as JPEG at quality 70 in
									// memory before upload, so the server gets the re-encoded
									// image, not the original bytes.
									channelSftp.put(writeToTempImageAndGetPathUri(getBaseContext(), bitmap), fileName);
									
									
								} catch (Exception e) {
									e.printStackTrace();

									Log.d("Exception SFTP PUT", e.toString());
									photoFailure = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Photo upload failed: " + e.getMessage());

								}
							
						} else {
							bitmap = BitmapFactory.decodeStream(getContentResolver()
								     .openInputStream(Uri.parse(fileUri)));
						     // Same decode and re-encode as the content branch, uploaded under the
						     // name found earlier.
						     InputStream is = writeToTempImageAndGetPathUri(getBaseContext(), bitmap);

							try {
								channelSftp.put(is, imageName);
							} catch (Exception e) {
								e.printStackTrace();

								Log.d("Exception SFTP PUT", e.toString());
								photoFailure = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Photo upload failed: " + e.getMessage());

							}
						} 

						
					}

									}
			} catch (Exception e) {

				// Catches connect, mkdir, cd, decode and stream errors alike; each one marks the
				// whole sync as a photo failure.
				e.printStackTrace();
				Log.d("Exception SFTP", e.toString());
				photoFailure = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, "Photo upload failed: " + e.getMessage());

			} finally {
				// The session is closed whether the upload worked or not, so every photo opens and
				// closes its own connection.
				if (session != null) {
					session.disconnect();
				}
			}

			
			
			
		}



		public void checkImageCorruption(ChannelSftp channelSftp,String remoteFile) throws SftpException, NoSuchAlgorithmException, IOException{

		
			  InputStream  sftpFileInputStream = channelSftp.get(remoteFile);
		      byte[] buffer = new byte[sftpFileInputStream.available()];
		      sftpFileInputStream.read(buffer);
		      File targetFile = new File("src/main/resources/targetFile.tmp");
		      OutputStream outStream = new FileOutputStream(targetFile);
		      outStream.write(buffer);
		      
		     // MessageDigest is the main class for this functionality
		      MessageDigest md = MessageDigest.getInstance("MD5");

		      String value = getFileChecksum(md, targetFile);
		      System.out.println(value);
		      Log.d("checkImageCorruption", "value"+value);
		
			boolean isSsheConnected = channelSftp.isConnected();
			  if(isSsheConnected){
			      channelSftp.get(remoteFile);
				  System.out.println("sftp.isConnected");

			  }else{
				  System.out.println("no sftp.isConnected");
					
			  }
			  
			  
			  
			  try{
			  channelSftp.get("r.jpg");}catch (Exception e) {
				e.printStackTrace();

				Log.d("Exception SFTP get", e.toString());

			}
			  
			  
			    if(channelSftp.get(remoteFile).available() == 0){
					  System.out.println("not sftp.empty");

			    	
			    }
			    
			    if(isEqual(channelSftp.get("r.jpg"), channelSftp.get("r.jpg"))){
			    	Log.d("checkImageCorruption", "equal");
					System.out.println("checkImageCorruption equal");

			    	
			    }else  {
			    	Log.d("checkImageCorruption", "not equal");
					System.out.println("checkImageCorruption no equal");

			    }

				}
	
		/**
		 * Compares two streams up to 1024 bytes at a time. When one read returns fewer bytes,
		 * compact keeps the unmatched leftover for the next round. The result is true only if
		 * every byte matches and both streams end on the same read. Both streams are closed either
		 * way.
		 */
		private boolean isEqual(InputStream i1, InputStream i2) throws IOException {
		    ReadableByteChannel ch1 = Channels.newChannel(i1);
		    ReadableByteChannel ch2 = Channels.newChannel(i2);

		    ByteBuffer buf1 = ByteBuffer.allocateDirect(1024);
		    ByteBuffer buf2 = ByteBuffer.allocateDirect(1024);

		    try {
		        while (true) {

		            int n1 = ch1.read(buf1);
		            int n2 = ch2.read(buf2);

		            if (n1 == -1 || n2 == -1) return n1 == n2;

		            buf1.flip();
		            buf2.flip();

		            for (int i = 0; i < Math.min(n1, n2); i++)
		                if (buf1.get() != buf2.get())
		                    return false;

		            buf1.compact();
		            buf2.compact();
		        }

		    } finally {
		        if (i1 != null) i1.close();
		        if (i2 != null) i2.close();
		    }
		}

		/**
		 * Compares two readers character by character. After input1 ends, input2 must also be at
		 * its end, so a longer input2 gives false.
		 */
		public boolean contentEquals(Reader input1, Reader input2)
		        throws IOException {
		    if (!(input1 instanceof BufferedReader)) {
		        input1 = new BufferedReader(input1);
		    }
		    if (!(input2 instanceof BufferedReader)) {
		        input2 = new BufferedReader(input2);
		    }

		    int ch = input1.read();
		    while (-1 != ch) {
		        int ch2 = input2.read();
		        if (ch != ch2) {
		            return false;
		        }
		        ch = input1.read();
		    }

		    int ch2 = input2.read();
		    return ch2 == -1;
		}
		/**
		 * Feeds the file through the given digest in 1024-byte chunks and returns the hash as
		 * lowercase hex.
		 */
		private String getFileChecksum(MessageDigest digest, File file) throws IOException
		{
		    //Get file input stream for reading the file content
		    FileInputStream fis = new FileInputStream(file);
		     
		    //Create byte array to read data in chunks
		    byte[] byteArray = new byte[1024];
		    int bytesCount = 0; 
		      
		    //Read file data and update in message digest
		    while ((bytesCount = fis.read(byteArray)) != -1) {
		        digest.update(byteArray, 0, bytesCount);
		    };
		     
		    //close the stream; We don't need it now.
		    fis.close();
		     
		    //Get the hash's bytes
		    byte[] bytes = digest.digest();
		     
		    //Convert it to hexadecimal format
		    StringBuilder sb = new StringBuilder();
		    for (int i = 0; i < bytes.length; i++)
		    {
		        // Adding 0x100 forces three hex digits, and dropping the first leaves exactly two:
		        // byte 0x0A gives 266, then "10a", then "0a". A 16-byte MD5 therefore gives 32
		        // characters.
		        sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
		    }
		     
		    //return complete hash
		   return sb.toString();
		}

		
		
		 /**
		  * Looks up the file path stored in the MediaStore DATA column for the first row matching
		  * the content URI; the cursor is closed on every path out.
		  */
		 public String getRealPathFromUri(Context context, Uri contentUri) {
		        Cursor cursor = null;
		        try {
		            String[] proj = { MediaStore.Images.Media.DATA };
		            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
		            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		            cursor.moveToFirst();
		            return cursor.getString(column_index);
		        } finally {
		            if (cursor != null) {
		                cursor.close();
		            }
		        }
		    }
		
		  /**
		   * Compresses the bitmap to JPEG at quality 70 into memory and returns a stream over
		   * those bytes; nothing is written to disk.
		   */
		  public InputStream writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
		        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		        inImage.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
		        return new ByteArrayInputStream(bytes.toByteArray());
		    }
		
		  private String getImageName(final String fileName)
		  {
			  String fName ="";
			  try{
				  if(!fileName.contains("content")){
					URL url = new URI(fileName).toURL();
				    File file = new File(url.getFile());
				    fName = file.getName();
				    Log.d("fileName Viewreportactivity", fName);

				  }else{
						fName = Path.getPath(getBaseContext(), Uri.parse(fileName));
						fName = fName.substring(fName.lastIndexOf("/") + 1);
						fName = fName.replaceAll("jpg", "jpeg");
				  }
				   
				} catch (Exception e) {
					e.printStackTrace();
				}
			  
			  return fName;
		  }
		  /**
		   * Formats the current time as two-digit month, two-digit day and four-digit year with no
		   * separators, in the device's default time zone.
		   */
		  private String getTodayDate()
			{
			String DATE_FORMAT_NOW = "MMddyyyy";
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
			Date date = new Date();

			return sdf.format(date).toString();
			}
		  
		  /**
		   * Returns the original path when the image already fits within the desired bounds or
		   * decoding fails. Otherwise it scales the image to fit, writes it as tmp.JPEG at quality
		   * 75 under a TMMFOLDER folder on external storage and returns that path. A 4000x3000
		   * image with bounds 1024x768 is scaled; an 800x600 one is returned as is. Each call
		   * overwrites the same file.
		   */
		  private String decodeFile(final String path, int DESIREDWIDTH, int DESIREDHEIGHT) {
			  Bitmap scaledBitmap = null;
			  String strMyImagePath = null;
				try {

					// Decode image
					Bitmap unscaledBitmap = ScalingUtilities.decodeFile(new File(Uri.parse(path).getPath()),
							DESIREDWIDTH, DESIREDHEIGHT, ScalingUtilities.ScalingLogic.FIT);

					if (!(unscaledBitmap.getWidth() <= DESIREDWIDTH && unscaledBitmap
							.getHeight() <= DESIREDHEIGHT)) {
						// Scale image
						

						scaledBitmap = ScalingUtilities.createScaledBitmap(
								unscaledBitmap, DESIREDWIDTH, DESIREDHEIGHT,
								ScalingUtilities.ScalingLogic.FIT);

						
						 FileOutputStream out = null;

						try {
								String extr = Environment.getExternalStorageDirectory()
										.toString(); 
								File mFolder = new File(extr + "/TMMFOLDER");
								if (!mFolder.exists()) { 
									mFolder.mkdir(); 
								}
								File f = new File(mFolder.getAbsolutePath(), "tmp.JPEG"); 
								strMyImagePath = f.getAbsolutePath();
							     out = new FileOutputStream(f);
							     scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75,out);
							     out.flush();
							     out.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} 
						
									

						scaledBitmap.recycle();
						
						
					} else {
						unscaledBitmap.recycle();
						return path;
						
					}

				} catch (Throwable e) {
				}

				if (strMyImagePath == null) {
					/*
					 * if the path is null i.e., photo exists already we will return original
					 * path.
					 */
					return path;
					
				}
				return strMyImagePath ;

			}
		
		}

	/**
	 * Draws each section row: the name, a right arrow for editable sections, an indent by depth
	 * and a completion indicator.
	 */
	class ViewReportAdapter extends ArrayAdapter<Section> {
		public ViewReportAdapter(Context ctx, int viewResourceId,
				List<Section> listItems) {
			super(ctx, viewResourceId, listItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Section section = getItem(position);
			View root = convertView;
			// Reuses the recycled row when there is one, so every view property set below has to
			// be set on every branch.
			if (root == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				root = inflater.inflate(R.layout.view_report_item, null);
			}

			TextView nameLabel = (TextView) root.findViewById(R.id.sectionName);
			
			// Section names containing ":Field Notes", or equal to ": Field Notes", are shown
			// simply as "Field Notes".
			if(section.sectionName.contains(":Field Notes") || section.sectionName.equals(": Field Notes"))
			{
				nameLabel.setText("Field Notes");
			}
			else
				nameLabel.setText(section.sectionName);

			ImageView completeIndicator = (ImageView) root
					.findViewById(R.id.sectionCompleteIndicator);
			if (!section.container) {
				nameLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.arrow_sml, 0);
				
				// An editable section shows the indicator once it is saved dirty or has a pending
				// edit.
				if (isSectionDirty(section)) {
					completeIndicator.setVisibility(View.VISIBLE);
				} else {
					completeIndicator.setVisibility(View.GONE);
				}

			} else {
				// A container shows the indicator only when all its children are edited, and its
				// arrow is removed because tapping it opens nothing.
				if (allChildrenComplete(section)) {
					completeIndicator.setVisibility(View.VISIBLE);
				} else {
					completeIndicator.setVisibility(View.GONE);
				}

				nameLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			// Indent the section name by its depth
			nameLabel.setPadding(section.depth * 40 + 1, nameLabel.getPaddingTop(),
					nameLabel.getPaddingRight(), nameLabel.getPaddingBottom());

			// The left padding set just above is depth times 40 plus 1 pixels, so depth 2 starts
			// 81 pixels in; the font weight is applied after it on every bind.
			getFonts().makeSemibold(nameLabel);

			return root;
		}
	}

}
