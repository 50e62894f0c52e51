/*
 * Lists the current user's reports, in-progress ones followed by synced ones, with a header row
 * wherever the synced state differs from the row above. Each onResume rebuilds the list from
 * Report queries and toggles the empty and non-empty sections. A long press deletes a report after
 * confirmation and reruns onResume to refresh. getReports also uses counters and flags in the
 * "syncPreference" store to decide whether to ask if the user enjoys the app. That question leads
 * either to a feedback email or to the store rating prompt in showDialogRating, and each path
 * records acceptance or the time of refusal.
 */
package com.welrolor.fieldapp.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.util.VersionHelper;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import roboguice.inject.InjectView;

public class HomeActivity extends EDRListActivity {
	private EDRApplication app;
	@InjectView(R.id.welcomeTitle) TextView welcomeTitle;
	@InjectView(R.id.emptySection) View emptySection;
	@InjectView(R.id.notEmptySection) View notEmptySection;
	private List<Report> reports;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setup
		this.noActionBarIcon();
		setContentView(R.layout.home);
		
		getFonts()
			.makeBold(welcomeTitle);
		
		app = (EDRApplication)getApplicationContext();
		Log.d("home activity", "onCreate: "+app.getCurrentUser().userName);

		// Returning true consumes the long press, so onListItemClick does not also open the
		// report.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showReportDeletionConfirmationDialog((Report) parent.getItemAtPosition(position));
				
				return true;
			}
			
		});
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		Report r = (Report)l.getAdapter().getItem(position);
		Intent intent = new Intent(this, ViewReportActivity.class);
		// The report's id is passed as a long under "reportIdToView".
		intent.putExtra("reportIdToView", r.getId().longValue());
		startActivity(intent);
		
	}
	
	private void showReportDeletionConfirmationDialog(final Report toDelete) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setMessage(getString(R.string.remove_report_from_home))
				    .setCancelable(true)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				    	// The report is deleted first; onResume is then called directly to requery
				    	// and rebuild the adapter and empty-state views, which also reruns the
				    	// prompt check in getReports.
				    	public void onClick(DialogInterface dialog, int id) {
				    		// user accepted dialog, delete report
				    		toDelete.delete();
				    		dialog.dismiss();
							//refresh our view
				    		onResume();
				    	}
				    })
				   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int id) {
				    		// user cancelled dialog, do nothing
				    		dialog.dismiss();
				    	}
				    });
	   AlertDialog alert = builder.create();
	   alert.show();
	}


	@Override
    protected void onResume() {
		reports = getReports();
	    // A new adapter on each resume makes the list show exactly what the queries just returned.
	    setListAdapter(new ReportsAdapter(this,
                R.layout.report_search_result_item,
                reports));
	    super.onResume();
	    // INVISIBLE rather than GONE keeps the hidden section's layout space.
	    if(reports.isEmpty()){
	    	emptySection.setVisibility(View.VISIBLE);
	    	notEmptySection.setVisibility(View.INVISIBLE);
	    }else{
	    	emptySection.setVisibility(View.INVISIBLE);
	    	notEmptySection.setVisibility(View.VISIBLE);
	    }
	}

	/**
	 * Counts whole days from d1 to now, rounded down, plus one. An epoch-zero date, which is what
	 * a missing stored time becomes, returns 0. Example: a date 36 hours ago gives 1 + 1 = 2, and
	 * a date equal to now gives 1.
	 */
	public int getDifferenceDays(Date d1) {
		Date end = new Date(System.currentTimeMillis());
		if(d1.getTime() == 0)
			return 0;
		int daysdiff = (int) (((end.getTime() - d1.getTime()) /  (1000 * 60 * 60 * 24))+1);
		return daysdiff;
	}

	private List<Report> getReports() {
		SharedPreferences sharedPrefs;
		final SharedPreferences.Editor editor;
		sharedPrefs = getApplicationContext().getSharedPreferences("syncPreference", Context.MODE_PRIVATE);
		editor = sharedPrefs.edit();
		// numberOfSync is only read here; it gates the prompt below.
		int syncCount = sharedPrefs.getInt("numberOfSync", 0);
		Log.d("home activity", "numberOfSync: " + sharedPrefs.getInt("numberOfSync",0));

		// Both dates default to now, and that value is kept when the matching flag is already
		// true; it is then only logged, since the prompt requires both flags to be false.
		Date dateFeedBackDenied = new Date();
		Date dateRatingDenied = new Date();

		// Boolean.parseBoolean(null) is false, so a missing flag reads as not given.
		if (!sharedPrefs.getBoolean("feedbackGiven",Boolean.parseBoolean(null))) {
			long feedBackDeniedDate = sharedPrefs.getLong("feedBackDeniedDate", 0);
			Log.d("home activity", "feedBackDeniedDate: "+sharedPrefs.getLong("feedBackDeniedDate",0));
			dateFeedBackDenied = new Date(feedBackDeniedDate);
		}

		if (!sharedPrefs.getBoolean("ratingGiven", Boolean.parseBoolean(null))) {
			long ratingDeniedDate = sharedPrefs.getLong("ratingDeniedDate", 0);
			 dateRatingDenied = new Date(ratingDeniedDate);
			Log.d("home activity", "ratingDeniedDate: " + sharedPrefs.getLong("ratingDeniedDate", 0));
		}

		Log.d("home activity", "feedBackDeniedDate: diff"+getDifferenceDays(dateFeedBackDenied));
		Log.d("home activity", "ratingDeniedDate: diff"+getDifferenceDays(dateRatingDenied));

		// The prompt is shown only after more than two syncs, while neither flag is true, and when
		// either stored refusal is more than 60 days old.
		if ((syncCount > 2) && (!sharedPrefs.getBoolean("feedbackGiven",Boolean.parseBoolean(null))
				&& (!sharedPrefs.getBoolean("ratingGiven", Boolean.parseBoolean(null)))
				&& ((getDifferenceDays(dateRatingDenied) > 60) || (getDifferenceDays(dateFeedBackDenied) > 60)))) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog is not cancelable, so the user must press one of its buttons.
			builder.setCancelable(false);
			builder.setTitle("Are you enjoying Acme Field app?");
					// The positive slot carries the "No" answer and leads to the feedback
					// question; the negative slot carries "Yes " and leads to the rating prompt.
					builder.setPositiveButton("No", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							AlertDialog.Builder builder1 = new AlertDialog.Builder(HomeActivity.this);
							builder1.setTitle("");
							builder1.setMessage("Sorry to hear that, would you provide us feedback?")
									.setCancelable(false)
									.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Feedback is marked as given before the email opens,
											// which stops later prompts because the check needs
											// both flags false.
											editor.putBoolean("feedbackGiven", true);
											editor.commit();
											final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
											emailIntent.setType("message/rfc822");
											emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@acme.example"});
											emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Acme Field Feedback");
											// If no activity can take the chooser, a toast is
											// shown instead.
											try {

												startActivity(Intent.createChooser(emailIntent, "Send mail..."));
											} catch (android.content.ActivityNotFoundException ex) {
												Toast.makeText(HomeActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
											}
											dialog.dismiss();
										}
									}).setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Refusing stores false and the current time, so the 60-day
									// wait in getReports counts from now; apply and commit both
									// write the same edits.
									editor.putBoolean("feedbackGiven", false);
									Date dateDenied = new Date(System.currentTimeMillis());
									editor.putLong("feedBackDeniedDate", dateDenied.getTime()).apply();
									editor.commit();
									dialog.cancel();
								}
							})
							;
							AlertDialog alert1 = builder1.create();
							alert1.show();
						}
					})
					.setNegativeButton("Yes ", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showDialogRating();
						}
					});
			;
			AlertDialog alert = builder.create();
			alert.show();
		}


		List<Report> reports = new LinkedList<>();
		Log.i("Alex", "getReports: "+app.getCurrentUser().userName);
		Log.d("home activity", "getReports: "+app.getCurrentUser().userName);
		reports.addAll(Report.inProgressReports(app.getCurrentUser().userName));
		reports.addAll(Report.syncedReports(app.getCurrentUser().userName));
		return reports;
	}

	void showDialogRating() {
		final SharedPreferences.Editor editor;
		SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("syncPreference", Context.MODE_PRIVATE);
		editor = sharedPrefs.edit();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Great!");
		builder.setMessage("Please rate the app.").setCancelable(false)
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						editor.putBoolean("ratingGiven", true);
						editor.commit();
						// The market: scheme targets the store app; if no activity handles it, the
						// web store page is opened instead.
						Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
						Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
						// NO_HISTORY keeps the store page out of the back stack once it is left,
						// and MULTIPLE_TASK with NEW_DOCUMENT opens it as its own document task.
						myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
								Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
								Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						try {
							startActivity(myAppLinkToMarket);
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
						}

						dialog.dismiss();
					}
				})

				.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Refusal records false and the current time, which restarts the 60-day
						// wait checked in getReports.
						editor.putBoolean("ratingGiven", false);
						Date dateDenied = new Date(System.currentTimeMillis());
						editor.putLong("ratingDeniedDate", dateDenied.getTime()).apply();
						editor.commit();
						dialog.cancel();
					}
				});
		AlertDialog alert1 = builder.create();
		alert1.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		Log.d("home activity", "onCreateOptionsMenu: "+app.getCurrentUser().userName);
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Each handled item returns true; unknown items go to the superclass.
		switch (item.getItemId()) {
			case R.id.action_settings:
				intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				return true;
			case R.id.action_help:
				String url = getString(R.string.read_more_url);
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				return true;
			case R.id.action_about:
				VersionHelper.ShowAboutDialog(this);
				return true;
			case R.id.action_newReport:  
				intent = new Intent(this, NewReportActivity.class);
				startActivity(intent);
				return true;
			case R.id.action_findReport:
				intent = new Intent(this,ReportSearchActivity.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Builds two lines: first name and type, then address, city, state and zip. Separators are
	 * appended even when a field is blank, so a blank type yields the name and ", " followed
	 * directly by the newline. Every field must be non-null, since trim is called on each one.
	 */
	private String makeDisplayText(Report r) {
		// SITE_ID, SITE_TYPE \n
		// SITE_ADDRESS CITY, STATE ZIP
		StringBuffer sb = new StringBuffer();
		sb.append(r.siteName);
		sb.append(", ");
		if(!r.siteType.trim().equals(""))
			sb.append(r.siteType);
		sb.append("\n");
		if(!r.siteAddress.trim().equals(""))
			sb.append(r.siteAddress);
		sb.append(", ");
		if(!r.siteCity.trim().equals(""))
			sb.append(r.siteCity);
		sb.append(", ");
		if(!r.siteState.trim().equals(""))
			sb.append(r.siteState);
		sb.append(' ');
		if(!r.siteZip.trim().equals(""))
			sb.append(r.siteZip);
		return sb.toString();
	}
	
	
	class ReportsAdapter extends ArrayAdapter<Report> {

		public ReportsAdapter(Context context, int resource,
                              List<Report> objects) {
			super(context, resource, objects);
			
		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 and any row whose synced value differs from the row above are headers.
			// The XOR inverts the flag, so a header is type 0 and an ordinary row is type 1, and
			// getView tests for 0. Example: [in progress, in progress, synced] gives types 0, 1,
			// 0.
			boolean divider = position == 0 || switchHeading(position);
			return (divider ? 1 : 0) ^ 1;
		}
		
		private boolean switchHeading(int position) {
			Report r = getItem(position);
			// Only reached for position above 0, because position == 0 short-circuits first.
			Report lastR = getItem(position-1);
			return r.synced != lastR.synced;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Report report = getItem(position);
			boolean divider = getItemViewType(position) == 0;
			
			// A recycled convertView comes back only for rows of the same view type, so a header
			// layout is never reused for an ordinary row.
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(divider ? R.layout.report_list_header : R.layout.report_search_result_item, null);
			}
			
			if(divider) {
				TextView dividerView = (TextView)convertView.findViewById(R.id.reportCategoryTitle);
				if(report.synced)
					dividerView.setText(HomeActivity.this.getString(R.string.synced_list_text));
				else
					dividerView.setText(HomeActivity.this.getString(R.string.inprogress_list_text));
			}
			 
			// Header rows also fill projectName and displayText, so report_list_header must
			// contain both ids.
			TextView projectNameView = (TextView)convertView.findViewById(R.id.projectName);
			projectNameView.setText(report.projectName);
			
			TextView displayText = (TextView)convertView.findViewById(R.id.displayText);
			displayText.setText(HomeActivity.this.makeDisplayText(report));
			
			getFonts()
				.makeSemibold(projectNameView)
				.makeRegular(displayText);
			
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the two values getItemViewType returns, 0 and 1.
			return 2;
		}
	}
}
