/*
 * Shows the reports supplied by ReportsFragmentActivity as a list split into category sections.
 * Tapping a row opens it for editing, and a long press offers to delete it. onResume is the
 * refresh point: it reruns the rating prompt check, pulls the current list from the activity's
 * shared instance, switches between the empty and non-empty sections and installs a fresh adapter.
 * The delete dialog calls onResume again after removing a row. The rating prompt keeps its state
 * in the "syncPreference" preferences, where the sync count, the given flags and the denial times
 * decide whether the question appears.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.util.Log;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.db.Report;

import java.util.Date;
import java.util.List;

public class SyncedReport extends EDRListFragment {
	/**
	 * Kept between resumes, so when the activity's shared instance is null the list from the
	 * previous resume is shown again.
	 */
	private List<Report> syncedReports;
	View emptySection;
	View notEmptySection;
	ReportsFragmentActivity reportsFragmentActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.synced_report, container, false);
		emptySection = v.findViewById(R.id.emptySection);
		notEmptySection = v.findViewById(R.id.notEmptySection);
		Log.d("onCreateView", "SyncedReport");
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("onListItemClick", "SyncedReport");
		// Read through the list's adapter, so the position matches what ReportsAdapter holds at
		// the moment of the click.
		Report r = (Report) l.getAdapter().getItem(position);
		Intent editReport = new Intent(getActivity(), EditSectionFragmentActivity.class);
		editReport.putExtra("reportIdToView", r.getId().longValue());
		startActivity(editReport);
	}

	private void showReportDeletionConfirmationDialog(final Report toDelete) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.remove_report_from_home)).setCancelable(true)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					toDelete.delete();
					dialog.dismiss();
					// Re-entering onResume rebuilds the adapter and the section visibility from
					// the activity's list after the delete.
					SyncedReport.this.onResume();
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

		builder.create().show();
	}

	@Override
	public void onResume() {
		Log.e("synced", "on resume");
		Log.d("onResume", "SyncedReport");
		// Runs on every resume, before the list is rebuilt, so the prompt can appear whenever this
		// screen returns to the foreground.
		ratingReview();
		reportsFragmentActivity = ReportsFragmentActivity.getInstanceofReportsFragmentActivity();
		if (reportsFragmentActivity != null)
			syncedReports = reportsFragmentActivity.getSyncedReports();

		// A null list and an empty list both lead to the empty section, and the long-click
		// listener and adapter are set only when there is something to show.
		if (syncedReports != null && syncedReports.size() > 0) {
			emptySection.setVisibility(View.GONE);
			notEmptySection.setVisibility(View.VISIBLE);
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					showReportDeletionConfirmationDialog((Report) parent.getItemAtPosition(position));
					return true;
				}
			});
			setListAdapter(new ReportsAdapter(getActivity(), R.layout.report_search_result_item, syncedReports));
		}

		else {
			emptySection.setVisibility(View.VISIBLE);
			notEmptySection.setVisibility(View.INVISIBLE);
		}
		super.onResume();
	}

	/**
	 * Counts whole days from d1 to now, plus one, and returns 0 for a zero timestamp, which is
	 * what an unstored date reads as. The millisecond difference is divided by 86,400,000 with
	 * integer division before one is added. A date 36 hours ago gives 1 + 1 = 2, and one 60.5 days
	 * ago gives 61, which passes the "more than 60" test in ratingReview.
	 */
	public int getDifferenceDays(Date d1) {

		Date d2 = new Date();
		if (d1.getTime() == 0) {
			return 0;
		}
		else {
			int diff = (int) (((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24)) + 1);
			return diff;
		}
	}

	/**
	 * A flag that was never written reads as false, since Boolean.parseBoolean(null) is false.
	 */
	private void ratingReview() {
		final SharedPreferences configInfo = getActivity().getSharedPreferences("syncPreference", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = configInfo.edit();

		int syncCount = 0;
		syncCount = configInfo.getInt("numberOfSync", 0);
		Date feedbackdate = new Date();
		Date feedbackdenieddate = new Date();
		Date ratingdenieddate = new Date();

		android.util.Log.d("Syncedreport", "getDifferenceDays: " + configInfo.getInt("numberOfSync", 0));

		// The stored denial time replaces the "now" default only while this flag is false, and an
		// absent time becomes 0.
		if (!configInfo.getBoolean("feedbackGiven", Boolean.parseBoolean(null))) {
			long deniedDate = configInfo.getLong("feedBackDeniedDate", 0 /* default return value */);
			feedbackdenieddate = new Date(deniedDate);
			feedbackdate = new Date(deniedDate);
		}

		if (!configInfo.getBoolean("ratingGiven", Boolean.parseBoolean(null))) {
			long deniedDate = configInfo.getLong("ratingDeniedDate", 0 /* default return value */);
			feedbackdenieddate = new Date(deniedDate);
			ratingdenieddate = new Date(deniedDate);
		}

		getDifferenceDays(feedbackdenieddate);

		Log.d("home activity", "DATE DIFF: " + getDifferenceDays(feedbackdenieddate));

		// Shows the prompt only when all of these hold: more than two syncs, neither flag set, and
		// no denial stored within the last 60 days.
		if (syncCount > 2
			&& !configInfo.getBoolean("feedbackGiven", Boolean.parseBoolean(null))
			&& !configInfo.getBoolean("ratingGiven", Boolean.parseBoolean(null))
			&& (ratingdenieddate.getTime() == 0 || getDifferenceDays(ratingdenieddate) > 60)
			&& (feedbackdate.getTime() == 0 || getDifferenceDays(feedbackdate) > 60)) {
			// The dialog cannot be closed by back or an outside touch, so the user must pick one
			// of its buttons.
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setCancelable(false);
			alert.setTitle("Are you enjoying EDR Mobile app?");
			// The positive slot carries the "No" label and leads to the feedback question, while
			// "Yes " in the negative slot leads to the rating dialog.
			alert.setPositiveButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
					builder.setTitle("");
					builder.setMessage("Sorry to hear that, would you provide us feedback?").setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// commit writes the flag synchronously, so it is stored before the
								// email chooser opens and the prompt stays off on later resumes.
								editor.putBoolean("feedbackGiven", true);
								editor.commit();
								Intent emailIntent = new Intent(Intent.ACTION_SEND);
								emailIntent.setType("message/rfc822");
								emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "mobilesupport@company.example" });
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EDR Mobile Feedback");
								try {
									startActivity(Intent.createChooser(emailIntent, "Send mail..."));

								}

								catch (ActivityNotFoundException ex) {
									// If starting the chooser throws ActivityNotFoundException, a
									// toast is shown instead.
									Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();

								}

								dialog.dismiss();
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Declining stores false with the current time, which keeps the
								// prompt away for the next 60 days through the feedbackdate test.
								editor.putBoolean("feedbackGiven", false);
								Date d = new Date(System.currentTimeMillis());
								editor.putLong("feedBackDeniedDate", d.getTime()).apply();
								editor.commit();
								dialog.cancel();
							}
						});

					builder.create().show();
				}
			});
			alert.setNegativeButton("Yes ", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					showDialogRating();

				}
			});
			alert.create().show();
		}

	}

	/**
	 * Asks for a store rating. "Rate" sets ratingGiven and opens the store page, and "No Thanks"
	 * records the current time as ratingDeniedDate, so the prompt waits 60 days.
	 */
	void showDialogRating() {
		final SharedPreferences configInfo = getActivity().getSharedPreferences("syncPreference", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = configInfo.edit();

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setTitle("Great!");
		builder.setMessage("Please rate the app.").setCancelable(false)
			.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					editor.putBoolean("ratingGiven", true);
					editor.commit();

					Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					// NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT
					// with MULTIPLE_TASK opens it as a task separate from the app.
					goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					try {
						startActivity(goToMarket);
					}
					catch (ActivityNotFoundException e) {
						// When no app handles the market scheme, the same package page is opened
						// through the store's web address.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
					}
					dialog.dismiss();

				}
			})
			.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					editor.putBoolean("ratingGiven", false);
					Date d = new Date(System.currentTimeMillis());
					editor.putLong("ratingDeniedDate", d.getTime()).apply();
					editor.commit();
					dialog.cancel();
				}
			});

		builder.create().show();
	}

	/**
	 * Builds two lines, "name, type" then "address, city, state zip". A blank field is dropped but
	 * its separators stay: fields N, T, A, C, S, Z give "N, T\nA, C, S Z", and a blank city gives
	 * "A, , S Z". Every field except siteName has trim called on it, so those fields must be
	 * non-null.
	 */
	private String makeDisplayText(Report r) {
		StringBuffer sb = new StringBuffer();
		sb.append(r.siteName);
		sb.append(", ");
		if (!r.siteType.trim().equals("")) {
			sb.append(r.siteType);
		}
		sb.append("\n");
		if (!r.siteAddress.trim().equals("")) {
			sb.append(r.siteAddress);
		}
		sb.append(", ");
		if (!r.siteCity.trim().equals("")) {
			sb.append(r.siteCity);
		}
		sb.append(", ");
		if (!r.siteState.trim().equals("")) {
			sb.append(r.siteState);
		}
		sb.append(' ');
		if (!r.siteZip.trim().equals("")) {
			sb.append(r.siteZip);
		}
		return sb.toString();
	}

	/**
	 * A header row is drawn wherever the synced flag changes from the row above, so each category
	 * gets a single header only if the list is grouped by synced.
	 */
	class ReportsAdapter extends ArrayAdapter<Report> {
		public ReportsAdapter(Context context, int textViewResourceId, List<Report> objects) {
			super(context, textViewResourceId, objects);
		}

		// Type 0 marks a row that starts a new category (header layout)
		public int getItemViewType(int position) {
			// Position 0 always starts a category, and synced flags true, true, false give types
			// 0, 1, 0.
			return (position == 0 || switchHeading(position)) ? 0 : 1;
		}

		private boolean switchHeading(int position) {
			Report report = getItem(position);
			Report prevReport = getItem(position - 1);
			return report.synced != prevReport.synced;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("getView", "SyncedReport");
			Report report = getItem(position);
			boolean isHeaderType = getItemViewType(position) == 0 ? true : false;
			View view;
			if (convertView == null) {
				LayoutInflater layoutInflater = getActivity().getLayoutInflater();
				view = (isHeaderType) ? layoutInflater.inflate(R.layout.report_list_header, null)
					: layoutInflater.inflate(R.layout.report_search_result_item, null);
			}
			else {
				view = convertView;
			}

			if (isHeaderType) {
				TextView reportCategoryTitle = (TextView) view.findViewById(R.id.reportCategoryTitle);
				if (report.synced) {
					reportCategoryTitle.setText(getString(R.string.synced_list_text));
				}
				else {
					reportCategoryTitle.setText(getString(R.string.inprogress_list_text));
				}
			}

			// Header rows are also filled with the project name and address text, so the header
			// layout carries those views alongside the category title.
			TextView projectName = (TextView) view.findViewById(R.id.projectName);
			projectName.setText(report.projectName);
			TextView displayText = (TextView) view.findViewById(R.id.displayText);
			displayText.setText(makeDisplayText(report));
			getFonts().makeSemibold(projectName).makeRegular(displayText);
			return view;
		}

		/**
		 * Matches the two values from getItemViewType, so header views and item views are recycled
		 * separately.
		 */
		public int getViewTypeCount() {
			return 2;
		}

	}
}
