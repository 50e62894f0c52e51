/*
 * Lists the reports held by the running ReportsFragmentActivity, grouped under headings by their
 * synced flag. Each onResume re-reads that list and switches between an empty section and the
 * list. Tapping a row opens EditSectionFragmentActivity for that report's id. A long press asks
 * before deleting the report, then reloads through onResume.
 */
package com.welrolor.fieldapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.api.EDRApi;
import com.welrolor.fieldapp.model.db.Report;

import java.util.List;

import javax.inject.Inject;

public class ActiveReport extends EDRListFragment {
    private List<Report> activeReports;
    @Inject
    EDRApi api;

    ReportsFragmentActivity reportsFragmentActivity;

    View emptySection;
    View notEmptySection;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.active_report, container, false);
        emptySection = view.findViewById(R.id.emptySection);
        notEmptySection = view.findViewById(R.id.notEmptySection);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Report item = (Report) l.getAdapter().getItem(position);

        Intent intent = new Intent(getActivity(), EditSectionFragmentActivity.class);
        // The id is unboxed with longValue, so a report without an id would throw here. The editor
        // reads it under the reportIdToView key.
        intent.putExtra("reportIdToView", item.getId().longValue());

        startActivity(intent);
    }

    private void showReportDeletionConfirmationDialog(final Report toDelete) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.remove_report_from_home)).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                toDelete.delete();

                dialog.dismiss();

                // Calling onResume directly rebuilds the adapter from whatever getActiveReports
                // now returns.
                onResume();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume() {

        // If no ReportsFragmentActivity instance is returned, activeReports keeps the list from
        // the previous resume. On the first resume it stays null, which shows the empty section.
        reportsFragmentActivity = ReportsFragmentActivity.getInstanceofReportsFragmentActivity();
        if (reportsFragmentActivity != null) {
            activeReports = reportsFragmentActivity.getActiveReports();
        }
        if (activeReports != null && activeReports.size() > 0) {
            emptySection.setVisibility(View.GONE);
            notEmptySection.setVisibility(View.VISIBLE);
            // The long-click listener is set again on every resume that has reports, replacing the
            // previous one.
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    showReportDeletionConfirmationDialog((Report) parent.getItemAtPosition(position));
                    return true;
                }
            });
            setListAdapter(new ReportsAdapter(getActivity(), R.layout.report_search_result_item, activeReports));
        } else {
            emptySection.setVisibility(View.VISIBLE);
            notEmptySection.setVisibility(View.INVISIBLE);
        }

        super.onResume();
    }

    /**
     * Builds two lines: name and type, then address, city, state and zip. Blank fields are skipped
     * but their separators stay. For example, name North Yard, empty type, address 1 Main St,
     * empty city, state TX and zip 75001 give "North Yard, " then a newline, then "1 Main St, , TX
     * 75001". Every field except siteName must be non-null, since trim is called on it.
     */
    private String makeDisplayText(Report report) {
        StringBuffer text = new StringBuffer();
        text.append(report.siteName);
        text.append(", ");
        if (!report.siteType.trim().equals("")) {
            text.append(report.siteType);
        }
        text.append("\n");
        if (!report.siteAddress.trim().equals("")) {
            text.append(report.siteAddress);
        }
        text.append(", ");

        if (!report.siteCity.trim().equals("")) {
            text.append(report.siteCity);
        }
        text.append(", ");

        if (!report.siteState.trim().equals("")) {
            text.append(report.siteState);
        }
        text.append(' ');

        if (!report.siteZip.trim().equals("")) {
            text.append(report.siteZip);
        }

        return text.toString();
    }

    class ReportsAdapter extends ArrayAdapter<Report> {

        public ReportsAdapter(Context context, int resource, List<Report> objects) {
            super(context, resource, objects);
        }

        // Header rows (first row and every change of synced state) are type 0
        @Override
        public int getItemViewType(int position) {

            // For synced flags false, false, true, true the types are 0, 1, 0, 1, so a heading
            // appears at each change. One heading per state therefore needs the list already
            // grouped by synced. The position check runs first, so switchHeading never reads index
            // -1.
            if (position == 0 || switchHeading(position)) {
                return 0;
            } else {
                return 1;
            }
        }

        private boolean switchHeading(int position) {
            Report report = getItem(position);
            Report previousReport = getItem(position - 1);

            return report.synced != previousReport.synced;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the ListView recycle header rows only into header rows and plain
            // rows only into plain rows. getView relies on this when it reuses convertView without
            // checking its layout.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Report report = getItem(position);

            boolean isHeader = getItemViewType(position) == 0;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        isHeader ? R.layout.report_list_header : R.layout.report_search_result_item, null);
            }

            // Set the category name
            if (isHeader) {
                // A header row still shows its own report below the title, because the project
                // name and display text are filled in for every row.
                TextView reportCategoryTitleView = (TextView) convertView.findViewById(R.id.reportCategoryTitle);
                if (report.synced) {
                    reportCategoryTitleView.setText(getString(R.string.synced_list_text));
                } else {
                    reportCategoryTitleView.setText(getString(R.string.inprogress_list_text));
                }
            }

            TextView projectNameText = (TextView) convertView.findViewById(R.id.projectName);
            projectNameText.setText(report.projectName);

            TextView displayText = (TextView) convertView.findViewById(R.id.displayText);
            displayText.setText(makeDisplayText(report));

            getFonts().makeSemibold(projectNameText).makeRegular(displayText);

            return convertView;
        }
    }

}
