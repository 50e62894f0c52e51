/*
 * Exercises report search end to end under Robolectric, against the server at TestReports.BASE.
 * find opens Find Report from the home menu, picks a row from a four-row option picker, types the
 * query and taps Find. results builds the result screen from the intent Find started and waits for
 * its adapter. The tests check parcel and order rows, the empty result, and the refusals for a
 * blank query or no network. They also cover a screen rebuild during a search, opening a parcel as
 * a stored report, and turning an order into a new report through the template and language
 * screens.
 */
package com.welrolor.fieldapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.TestReports;
import com.welrolor.fieldapp.api.EDRApiImpl;
import com.welrolor.fieldapp.api.response.ReportSearchResult;
import com.welrolor.fieldapp.model.User;
import com.welrolor.fieldapp.model.db.Report;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: search the server's reports, open a parcel, start a report from an order. */
@RunWith(RobolectricTestRunner.class)
public class SearchReportsTest {

    /**
     * The signed-in user; its userName is used to look up stored reports, and the user is passed
     * to the structure fetch.
     */
    private User user;

    /** Signs in; the login stores the search options, templates and languages. */
    @Before
    public void signInAndStoreLookups() throws Exception {
        user = TestReports.signIn();
    }

    /** The intent from starts next, which must open screen. */
    private static Intent next(Activity from, Class<? extends Activity> screen) {
        // Takes the next started intent off Robolectric's queue, so each call sees the screen
        // started after the last one read, and fails if another screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens Find Report on the reports home, picks option optionRow, types query and taps Find. */
    private ReportSearchActivity find(int optionRow, String query) {
        // A new home is built on every call, so each search starts from the menu.
        ReportsFragmentActivity home = Robolectric.buildActivity(ReportsFragmentActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_findReport);
        ReportSearchActivity search = Robolectric.buildActivity(ReportSearchActivity.class,
                next(home, ReportSearchActivity.class)).setup().get();
        search.findViewById(R.id.selectedSearchOption).performClick();
        Intent pick = next(search, SelectSearchOptionActivity.class);
        // Four rows are expected. The tests use 0 for Project Number, 1 for Project Name, 2 for
        // Site Name and 3 for Address / City, as their inline notes and the label check show.
        SelectSearchOptionActivity picker = Robolectric.buildActivity(SelectSearchOptionActivity.class, pick).setup().get();
        assertEquals(4, picker.getListView().getAdapter().getCount());
        shadowOf(picker.getListView()).performItemClick(optionRow);
        // The picker's result is handed back to the search screen by hand, since separately built
        // activities do not pass results to each other here.
        shadowOf(search).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((EditText) search.findViewById(R.id.searchText)).setText(query);
        // When Find refuses the query, no screen is started; the blank-query and offline checks
        // rely on that.
        search.findViewById(R.id.find_button).performClick();
        return search;
    }

    /** Runs the result screen for the search's intent and waits for the server's list. */
    private ReportSearchResultActivity results(ReportSearchActivity search) {
        ReportSearchResultActivity results = Robolectric.buildActivity(ReportSearchResultActivity.class,
                next(search, ReportSearchResultActivity.class)).setup().get();
        // The list comes from the server, so the adapter is null until the screen sets it after
        // the reply.
        TestReports.waitFor(() -> results.getListAdapter() != null);
        return results;
    }

    /** The row of the result for siteId (the server's other sites may share its names). */
    private static int row(ListView list, int siteId) {
        // Looks up the row by siteId rather than by position, so the server's ordering does not
        // matter; if the site is missing, the error names it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ReportSearchResult) list.getAdapter().getItem(i)).siteId == siteId) {
                return i;
            }
        }
        throw new AssertionError("site " + siteId + " not listed");
    }

    @Test
    public void findListsParcelsAndOrdersRefusesEmptyQueryAndOffline() {
        // Row 3 with the single letter "r" is used so that both site 1001 and site 7001 are
        // expected among the results.
        ReportSearchActivity search = find(3, "r");
        assertEquals("Address / City", ((TextView) search.findViewById(R.id.selectedSearchOption)).getText().toString());
        ReportSearchResultActivity results = results(search);
        ListView list = results.getListView();
        View parcel = list.getAdapter().getView(row(list, 1001), null, list);
        View order = list.getAdapter().getView(row(list, 7001), null, list);
        // Parcels and orders are told apart by the drawable their row layout's background was
        // created from.
        assertEquals(R.drawable.parcel_report_item_border,
                shadowOf(parcel.findViewById(R.id.layout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.edr_report_item_border,
                shadowOf(order.findViewById(R.id.layout).getBackground()).getCreatedFromResId());
        // An order row puts its title on the first line and street, city, state and zip on the
        // second.
        assertEquals("Maple Avenue Lot - Phase I ESA\n300 Maple Ave, Springfield, IL, 62701",
                ((TextView) order.findViewById(R.id.displayText)).getText().toString());
        // The bases show abback as the action bar's up button; tapping it goes back.
        Toolbar bar = results.getWindow().getDecorView().findViewById(
                results.getResources().getIdentifier("action_bar", "id", "android"));
        // Checks that the navigation icon was made from abback before it is clicked.
        assertEquals(R.drawable.abback, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
        // Every ImageButton child of the toolbar is clicked, which reaches the navigation button
        // without knowing its index; the screen must then be finishing.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(results.isFinishing());

        // With no match the adapter is set but empty, and the list's empty view shows.
        ReportSearchResultActivity none = results(find(1, "Zanzibar Quarry")); // Project Name
        assertEquals(0, none.getListAdapter().getCount());
        assertEquals(View.VISIBLE, none.findViewById(android.R.id.empty).getVisibility());

        RuntimeEnvironment.setQualifiers("+land"); // the tablet home in landscape offers the same search
        // Three spaces count as no query: no screen starts, and a toast asks for text.
        assertNull(shadowOf(find(0, "   ")).getNextStartedActivity());
        assertEquals("Please input query text", ShadowToast.getTextOfLatestToast());

        // Clearing the active network makes the app see no connection; Find then shows the offline
        // message instead of starting the result screen.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ReportSearchActivity offline = find(0, "Riverside");
        assertNull(shadowOf(offline).getNextStartedActivity());
        assertEquals(offline.getString(R.string.not_online_message_search_report), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningDuringSearchClosesItsDialog() {
        ReportSearchActivity search = find(2, "Riverside Plaza"); // Site Name
        List<Runnable> searches = new ArrayList<>();
        // Background tasks are queued instead of run, so the search is still pending and its
        // progress dialog is showing when the screen is rebuilt.
        ShadowPausedAsyncTask.overrideExecutor(searches::add); // the search still runs when the screen turns
        ActivityController<ReportSearchResultActivity> results = Robolectric.buildActivity(ReportSearchResultActivity.class,
                next(search, ReportSearchResultActivity.class)).setup();
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(searching.isShowing());
        // recreate tears the screen down and builds it again as a rotation would; the old
        // instance's dialog must be gone after that.
        results.recreate();
        assertFalse(searching.isShowing());
        // The queued search is run afterwards, and the rebuilt screen must still get its list.
        searches.forEach(Runnable::run);
        TestReports.waitFor(() -> results.get().getListAdapter() != null);
    }

    @Test
    public void tappingParcelStoresItAndOpensIt() {
        ReportSearchResultActivity results = results(find(2, "Riverside Plaza")); // Site Name
        ListView list = results.getListView();
        shadowOf(list).performItemClick(row(list, 1001));
        // A parcel tap fetches the report and stores it locally; polling on the stored row waits
        // for that before the started intent is read.
        TestReports.waitFor(() -> Report.getReportBySiteId(user.userName, 1001) != null);
        Intent open = next(results, EditSectionFragmentActivity.class);
        Report report = Report.getReportBySiteId(user.userName, 1001);
        // The edit screen is opened with the stored report's database id.
        assertEquals(report.getId().longValue(), open.getLongExtra("reportIdToView", -1));
        assertEquals("Riverside Plaza", report.siteName);
        assertTrue(report.sections().size() > 0);
        // Building the edit screen from that intent shows it can open the stored report without
        // throwing.
        Robolectric.buildActivity(EditSectionFragmentActivity.class, open).setup();
    }

    @Test
    public void tappingOrderCreatesReportFromIt() {
        ReportSearchResultActivity results = results(find(0, "ORD-7001")); // Project Number
        ListView list = results.getListView();
        shadowOf(list).performItemClick(row(list, 7001));
        // An order opens the new-report form filled from the order's site name and state.
        NewReportActivity form = Robolectric.buildActivity(NewReportActivity.class,
                next(results, NewReportActivity.class)).setup().get();
        assertEquals("Maple Avenue Lot", ((EditText) form.findViewById(R.id.siteName)).getText().toString());
        assertEquals("IL", ((Spinner) form.findViewById(R.id.stateDropDown)).getSelectedItem().toString());
        shadowOf(form).clickMenuItem(R.id.action_next);

        TemplateSelectionActivity templates = Robolectric.buildActivity(TemplateSelectionActivity.class,
                next(form, TemplateSelectionActivity.class)).setup().get();
        // Template row 0 and then language row 1 of the two offered; the positive button of the
        // confirmation dialog creates the report.
        shadowOf(templates.getListView()).performItemClick(0);
        LanguageSelectionActivity languages = Robolectric.buildActivity(LanguageSelectionActivity.class,
                next(templates, LanguageSelectionActivity.class)).setup().get();
        assertEquals(2, languages.getListView().getAdapter().getCount());
        shadowOf(languages.getListView()).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report is created in the background; peek waits for the edit screen's intent without
        // taking it off the queue, so next can still read it.
        TestReports.waitFor(() -> shadowOf(languages).peekNextStartedActivity() != null);
        Intent open = next(languages, EditSectionFragmentActivity.class);
        Report report = Report.load(Report.class, open.getLongExtra("reportIdToView", -1));
        assertEquals("Maple Avenue Acquisition", report.projectName);
        assertEquals("ORD-7001", report.projectNumber);
        assertEquals("IL", report.siteState);
        assertEquals(Integer.valueOf(12), report.languageLibraryId);
        assertEquals("5f0c2a4e-1b7d-4c55-9a61-3e2f7d8b9c01", report.propertyGUID);
        // The structure fetched back from the server for the new report's siteId must carry the
        // state too, so the order's state reached the server.
        assertEquals("IL", new EDRApiImpl().fetchReportStructure(TestReports.BASE + "/v2/report/" + report.siteId
                + "/structure", user).reportMeta.siteInfo.siteState);
        Robolectric.buildActivity(EditSectionFragmentActivity.class, open).setup();
    }
}
