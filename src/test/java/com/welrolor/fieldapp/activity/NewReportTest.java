package com.welrolor.fieldapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.TestReports;
import com.welrolor.fieldapp.model.User;
import com.welrolor.fieldapp.model.db.Report;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Creating a report from the reports home: the form, its template and language, and its place on
 * the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewReportTest.HostGeocoder.class)
public class NewReportTest {

    /**
     * The host's geocoder: answers every new Geocoder with the addresses handed in. Robolectric's
     * ShadowGeocoder keeps them per instance (the app makes a new Geocoder per lookup) and on SDK
     * 33+ does not answer the synchronous getFromLocationName.
     */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        static List<Address> addresses = new ArrayList<Address>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            return addresses;
        }
    }

    /** Hands the host's answer for any address search or reverse lookup to the geocoder. */
    private static void geocoderFinds(double latitude, double longitude) {
        Address a = new Address(Locale.US);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        a.setSubThoroughfare("5");
        a.setThoroughfare("Mill Rd");
        a.setLocality("Reno");
        a.setAdminArea("Nevada");
        a.setPostalCode("89502");
        a.setCountryCode("US");
        HostGeocoder.addresses = List.of(a);
    }

    private User user;

    @Before
    public void signIn() throws Exception {
        // Spinners tell their listener once, on layout, as on a device (not also at once).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        user = TestReports.signIn();
    }

    @After
    public void restoreSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private NewReportFragmentActivity openNewReport() {
        ReportsFragmentActivity home = Robolectric.buildActivity(ReportsFragmentActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_newReport);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(NewReportFragmentActivity.class, intent).setup().get();
    }

    @Test
    public void createsReportFromFormTemplateAndLanguage() {
        NewReportFragmentActivity screen = openNewReport();
        NewReportFragment form = NewReportFragment.getInstanceofnNewReportFragment();
        shadowOf(screen).clickMenuItem(R.id.action_next);
        assertEquals("Please complete required fields", ShadowToast.getTextOfLatestToast());
        assertEquals("Required", form.projectNameText.getHint().toString());

        form.projectNameText.setText("Mill Creek");
        form.siteNameText.setText("Mill");
        form.addressText.setText("5 Mill Rd");
        form.cityText.setText("Reno");
        form.zipText.setText("89502");
        ShadowLooper.idleMainLooper();
        shadowOf(screen).clickMenuItem(R.id.action_next);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.templetSelect_frame).getVisibility());

        ListView templates = (ListView) screen.findViewById(R.id.templetSelect_frame).findViewById(android.R.id.list);
        shadowOf(templates).performItemClick(0);
        ListView languages = (ListView) screen.findViewById(R.id.languageSelect_frame).findViewById(android.R.id.list);
        assertEquals(2, languages.getAdapter().getCount());
        shadowOf(languages).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestReports.waitFor(() -> !Report.inProgressReports(user.userName).isEmpty());
        Report report = Report.inProgressReports(user.userName).get(0);
        assertEquals("Mill Creek", report.projectName);
        assertEquals(12, (int) report.languageLibraryId);
        assertTrue(report.sections().size() > 0);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditSectionFragmentActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals((long) report.getId(), edit.getLongExtra("reportIdToView", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedReportShowsTheServersMessage() {
        user.password = "changed elsewhere"; // the server now refuses the stored sign-in
        ((EDRApplication) RuntimeEnvironment.getApplication()).setUser(user);
        NewReportFragmentActivity screen = openNewReport();
        NewReportFragment form = NewReportFragment.getInstanceofnNewReportFragment();
        form.projectNameText.setText("Mill Creek");
        form.siteNameText.setText("Mill");
        form.addressText.setText("5 Mill Rd");
        form.cityText.setText("Reno");
        form.zipText.setText("89502");
        ShadowLooper.idleMainLooper();
        shadowOf(screen).clickMenuItem(R.id.action_next);
        shadowOf((ListView) screen.findViewById(R.id.templetSelect_frame).findViewById(android.R.id.list)).performItemClick(0);
        shadowOf((ListView) screen.findViewById(R.id.languageSelect_frame).findViewById(android.R.id.list)).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestReports.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
        assertTrue(Report.inProgressReports(user.userName).isEmpty());
    }

    @Test
    public void picksPlaceBySearchAndCurrentLocation() {
        NewReportFragmentActivity screen = openNewReport();
        NewReportFragment form = NewReportFragment.getInstanceofnNewReportFragment();
        form.gpsLocationText.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.map_frame).getVisibility());
        SelectLocationFragment map = SelectLocationFragment.getInstanceofSelectLocationFragment();

        geocoderFinds(39.52, -119.81);
        map.searchText.setText("5 Mill Rd, Reno");
        shadowOf(screen).clickMenuItem(R.id.menu_search);
        assertEquals(39.52, map.selectedLocation.getLatitude(), 1e-9);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.53);
        fix.setLongitude(-119.82);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(screen).clickMenuItem(R.id.menu_currentLocation);
        assertEquals(39.53, map.selectedLocation.getLatitude(), 1e-9);

        shadowOf(screen).clickMenuItem(R.id.map_selection);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.newReport_frame).getVisibility());
        assertEquals(String.format("Latitude: %.6f\nLongitude: %.6f", 39.53, -119.82), form.gpsLocationTextValue.getText().toString());
        assertEquals("5 Mill Rd", form.addressText.getText().toString());
        assertEquals("Reno", form.cityText.getText().toString());
        assertEquals("89502", form.zipText.getText().toString());
        assertEquals("US", form.countryDropDown.getSelectedItem().toString());
        assertEquals("Nevada", form.stateDropDown.getSelectedItem().toString());
    }

    @Test
    public void mapSearchToastsOnlyWhenAddressIsMissing() {
        NewReportFragmentActivity screen = openNewReport();
        NewReportFragment.getInstanceofnNewReportFragment().gpsLocationText.performClick();
        ShadowLooper.idleMainLooper();
        SelectLocationFragment map = SelectLocationFragment.getInstanceofSelectLocationFragment();

        geocoderFinds(39.52, -119.81);
        map.searchText.setText("5 Mill Rd, Reno");
        shadowOf(screen).clickMenuItem(R.id.menu_search);
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(screen).clickMenuItem(R.id.menu_search);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Type in the address to search", ShadowToast.getTextOfLatestToast());
    }
}
