/*
 * Robolectric tests that drive the new-report screens, from the reports home's menu through the
 * form, the template and language lists, and the map used to pick the report's place, on both the
 * tablet layout and the phone layout. The helpers set up the static answer every Geocoder gives,
 * feed GPS fixes through the shadow location manager, and end pin drags on the map. Each test
 * signs in first and resets the geocoder's answer, with real spinner selection switched on until
 * the test ends. A test must set the geocoder's answer before the screen's lookup runs, and grant
 * the location permission before the screen starts asking for fixes.
 */
package com.welrolor.fieldapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.TestReports;
import com.welrolor.fieldapp.api.response.ReportSearchResult;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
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
        /**
         * One list shared by every Geocoder instance and every lookup, replaced wholesale by the
         * tests; it may be null, which the lookups hand back as is to mimic a geocoder that finds
         * no match.
         */
        static List<Address> addresses = new ArrayList<Address>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder on the host, so any Geocoder.isPresent check passes before a
            // lookup.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored, so a reverse lookup at any point, even
            // far from the stored address, yields the same list.
            return addresses;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // The search text is ignored; what a search finds depends only on what the test last
            // stored.
            return addresses;
        }
    }

    /**
     * The location manager of a device: without the location permission it refuses to give or
     * follow fixes (Robolectric's does not check).
     */
    @Implements(LocationManager.class)
    public static class DeviceLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected Location getLastKnownLocation(String provider) {
            // The permission check runs before the superclass is reached, so without the
            // permission no fix is read.
            permitted();
            return super.getLastKnownLocation(provider);
        }

        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            // Refused before the listener is registered, so without the permission no fix ever
            // reaches the screen.
            permitted();
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }

        /**
         * Reads the permission from the application at the moment of the call, so a grantLocation
         * made after the screen is built still counts. This shadow is only in force for a test
         * that names it in its own Config.
         */
        private static void permitted() {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no location permission");
            }
        }
    }

    /** Hands the host's answer for any address search or reverse lookup to the geocoder. */
    private static void geocoderFinds(double latitude, double longitude) {
        Address a = new Address(Locale.US);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        // Street number and street name, which a test expects to read back together in the form's
        // address field as "5 Mill Rd".
        a.setSubThoroughfare("5");
        a.setThoroughfare("Mill Rd");
        a.setLocality("Reno");
        a.setAdminArea("Nevada");
        a.setPostalCode("89502");
        a.setCountryCode("US");
        // A single-address, unmodifiable list replaces any earlier answer for all later Geocoder
        // instances, for searches and reverse lookups alike.
        HostGeocoder.addresses = List.of(a);
    }

    /** A GPS fix at lat, lon, taken seconds into the test (fixes closer than 400 ms are not passed on). */
    private static void gpsFix(Context screen, double latitude, double longitude, int seconds) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Fix times step by whole seconds from a fixed base; for example, seconds 1 gives
        // 1,001,000 ms and seconds 3 gives 1,003,000 ms, 2000 ms apart.
        fix.setTime(1_000_000L + seconds * 1000L);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling runs the callbacks the fix posted to the main looper, so the screen has handled
        // the fix by the time the test asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Drags the pin of the map in fm's map_root to lat, lon. */
    private static void dragPin(FragmentManager fm, double latitude, double longitude) {
        GoogleMap map = ((SupportMapFragment) fm.findFragmentById(R.id.map_root)).getMap();
        // The first marker on the map is taken to be the draggable pin.
        Marker pin = map.getMarkers().get(0);
        pin.setPosition(new LatLng(latitude, longitude));
        // Moving the marker alone does not tell the screen; calling the drag-end listener by hand
        // makes it react as to a finished drag at the new position.
        map.getOnMarkerDragListener().onMarkerDragEnd(pin);
    }

    private static void grantLocation() {
        // Granted on the application, which is where DeviceLocationManager looks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private User user;

    @Before
    public void signIn() throws Exception {
        // Spinners tell their listener once, on layout, as on a device (not also at once).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // A fresh empty list, so a previous test's address or null answer does not carry over into
        // this test's lookups.
        HostGeocoder.addresses = new ArrayList<Address>();
        user = TestReports.signIn();
    }

    @After
    public void restoreSpinners() {
        // Cleared after each test so the property does not reach other test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private NewReportFragmentActivity openNewReport() {
        return newReportScreen().get();
    }

    private ActivityController<NewReportFragmentActivity> newReportScreen() {
        // Builds the home screen through its whole setup lifecycle and opens the new report from
        // its menu, as a user would.
        ReportsFragmentActivity home = Robolectric.buildActivity(ReportsFragmentActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_newReport);
        // The new-report screen is built from the very intent the home screen started, so it
        // receives the same extras.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(NewReportFragmentActivity.class, intent).setup();
    }

    private static void fillForm(NewReportFragment form) {
        form.projectNameText.setText("Mill Creek");
        form.siteNameText.setText("Mill");
        form.addressText.setText("5 Mill Rd");
        form.cityText.setText("Reno");
        form.zipText.setText("89502");
        // Idling lets text-change callbacks posted by the fields run before the form is checked.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void createsReportFromFormTemplateAndLanguage() {
        NewReportFragmentActivity screen = openNewReport();
        NewReportFragment form = NewReportFragment.getInstanceofNewReportFragment();
        // Next with an empty form is refused: a toast shows and the required fields show a hint.
        shadowOf(screen).clickMenuItem(R.id.action_next);
        assertEquals("Please complete required fields", ShadowToast.getTextOfLatestToast());
        assertEquals("Required", form.projectNameText.getHint().toString());

        fillForm(form);
        shadowOf(screen).clickMenuItem(R.id.action_next);
        // A complete form moves on to the template list.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.templetSelect_frame).getVisibility());

        ListView templates = (ListView) screen.findViewById(R.id.templetSelect_frame).findViewById(android.R.id.list);
        shadowOf(templates).performItemClick(0);
        ListView languages = (ListView) screen.findViewById(R.id.languageSelect_frame).findViewById(android.R.id.list);
        // Choosing a template lists two languages; the second is picked.
        assertEquals(2, languages.getAdapter().getCount());
        shadowOf(languages).performItemClick(1);
        // Confirming the dialog starts the report's creation, which finishes later, so the test
        // waits for it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestReports.waitFor(() -> !Report.inProgressReports(user.userName).isEmpty());
        Report report = Report.inProgressReports(user.userName).get(0);
        assertEquals("Mill Creek", report.projectName);
        // The new report keeps the library id of the chosen language and carries sections from the
        // template.
        assertEquals(12, (int) report.languageLibraryId);
        assertTrue(report.sections().size() > 0);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditSectionFragmentActivity.class.getName(), edit.getComponent().getClassName());
        // The report's editor is opened with the new report's id, and the new-report screen closes
        // itself.
        assertEquals((long) report.getId(), edit.getLongExtra("reportIdToView", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedReportShowsTheServersMessage() {
        // Storing the changed user in the application makes the report request use the password
        // the server refuses.
        user.password = "changed elsewhere"; // the server now refuses the stored sign-in
        ((EDRApplication) RuntimeEnvironment.getApplication()).setUser(user);
        NewReportFragmentActivity screen = openNewReport();
        NewReportFragment form = NewReportFragment.getInstanceofNewReportFragment();
        fillForm(form);
        shadowOf(screen).clickMenuItem(R.id.action_next);
        shadowOf((ListView) screen.findViewById(R.id.templetSelect_frame).findViewById(android.R.id.list)).performItemClick(0);
        shadowOf((ListView) screen.findViewById(R.id.languageSelect_frame).findViewById(android.R.id.list)).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The refusal arrives off the main path, so the test waits for a toast before reading it.
        TestReports.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
        // A refused report leaves no in-progress report behind.
        assertTrue(Report.inProgressReports(user.userName).isEmpty());
    }

    @Test
    public void picksPlaceBySearchAndCurrentLocation() {
        grantLocation();
        ActivityController<NewReportFragmentActivity> controller = newReportScreen();
        NewReportFragmentActivity screen = controller.get();
        NewReportFragment form = NewReportFragment.getInstanceofNewReportFragment();
        // On the tablet layout, tapping the place field shows the map frame on the same screen.
        form.gpsLocationText.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.map_frame).getVisibility());
        SelectLocationFragment map = SelectLocationFragment.getInstanceofSelectLocationFragment();

        geocoderFinds(39.52, -119.81);
        map.searchText.setText("5 Mill Rd, Reno");
        shadowOf(screen).clickMenuItem(R.id.menu_search);
        // The search moves the selection to the geocoder's point.
        assertEquals(39.52, map.selectedLocation.getLatitude(), 1e-9);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.53);
        fix.setLongitude(-119.82);
        fix.setTime(System.currentTimeMillis());
        // The fix is handed to the shadow location manager before current location is asked for,
        // and current location moves the selection to it.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(screen).clickMenuItem(R.id.menu_currentLocation);
        assertEquals(39.53, map.selectedLocation.getLatitude(), 1e-9);

        // Returning the selection to the form fills the six-decimal coordinates and the address,
        // city, zip, country and state from the geocoder's single address.
        shadowOf(screen).clickMenuItem(R.id.map_selection);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.newReport_frame).getVisibility());
        assertEquals(String.format("Latitude: %.6f\nLongitude: %.6f", 39.53, -119.82), form.gpsLocationTextValue.getText().toString());
        assertEquals("5 Mill Rd", form.addressText.getText().toString());
        assertEquals("Reno", form.cityText.getText().toString());
        assertEquals("89502", form.zipText.getText().toString());
        // The address's country code "US" appears in the country list as "USA", and its admin area
        // selects "Nevada" in the state list.
        assertEquals("USA", form.countryDropDown.getSelectedItem().toString());
        assertEquals("Nevada", form.stateDropDown.getSelectedItem().toString());

        // The user then picks another country: its states are listed.
        form.countryDropDown.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("AB", form.stateDropDown.getSelectedItem().toString());

        // The place picked again (the map starts at the last fix) brings back the USA's states.
        form.gpsLocationText.performClick();
        ShadowLooper.idleMainLooper();
        // Picking the place again resets both lists, the country to "USA" and the states to that
        // country's list, which starts with "AL", with "Nevada" selected.
        shadowOf(screen).clickMenuItem(R.id.map_selection);
        ShadowLooper.idleMainLooper();
        assertEquals("USA", form.countryDropDown.getSelectedItem().toString());
        assertEquals("AL", form.stateDropDown.getItemAtPosition(0).toString());
        assertEquals("Nevada", form.stateDropDown.getSelectedItem().toString());

        // Turned, the form keeps them.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        NewReportFragment turned = NewReportFragment.getInstanceofNewReportFragment();
        assertEquals("USA", turned.countryDropDown.getSelectedItem().toString());
        assertEquals("Nevada", turned.stateDropDown.getSelectedItem().toString());
    }

    @Test
    public void mapSearchToastsOnlyWhenAddressIsMissing() {
        NewReportFragmentActivity screen = openNewReport();
        NewReportFragment.getInstanceofNewReportFragment().gpsLocationText.performClick();
        ShadowLooper.idleMainLooper();
        SelectLocationFragment map = SelectLocationFragment.getInstanceofSelectLocationFragment();

        geocoderFinds(39.52, -119.81);
        map.searchText.setText("5 Mill Rd, Reno");
        // A search with text gives no toast.
        shadowOf(screen).clickMenuItem(R.id.menu_search);
        assertEquals(0, ShadowToast.shownToastCount());

        // Searching again with no new text gives the prompt toast, so after the first search the
        // field holds no address.
        shadowOf(screen).clickMenuItem(R.id.menu_search);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Type in the address to search", ShadowToast.getTextOfLatestToast());

        // A geocoder may answer a search it cannot match with null.
        HostGeocoder.addresses = null;
        map.searchText.setText("Nowhere");
        shadowOf(screen).clickMenuItem(R.id.menu_search);
        // A null answer gives the not-found toast and leaves the earlier selection alone, so
        // picking the place returns the point of the last successful search.
        assertEquals("We were unable to find this address.", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.map_selection);
        assertEquals(String.format("Latitude: %.6f\nLongitude: %.6f", 39.52, -119.81),
                NewReportFragment.getInstanceofNewReportFragment().gpsLocationTextValue.getText().toString());
    }

    @Test
    public void tabletMapFollowsGpsAfterReturningUntilThePinIsDragged() {
        grantLocation();
        ActivityController<NewReportFragmentActivity> controller = newReportScreen();
        NewReportFragment.getInstanceofNewReportFragment().gpsLocationText.performClick();
        ShadowLooper.idleMainLooper();
        SelectLocationFragment map = SelectLocationFragment.getInstanceofSelectLocationFragment();

        // Pausing and resuming the screen with the map open makes the map follow GPS fixes again.
        controller.pause().resume();
        gpsFix(controller.get(), 39.53, -119.82, 1);
        assertEquals(39.53, map.selectedLocation.getLatitude(), 1e-9);

        dragPin(map.getChildFragmentManager(), 39.60, -119.90);
        // After the pin has been dragged, a later fix, two seconds on, no longer moves the
        // selection.
        gpsFix(controller.get(), 39.54, -119.83, 3);
        assertEquals(39.60, map.selectedLocation.getLatitude(), 1e-9);
    }

    @Test
    public void phoneMapPlaceFillsTheListedCountryAndState() {
        grantLocation();
        // On the phone layout the form starts the map as its own activity for a result, and the
        // map is built from that request's intent.
        NewReportActivity form = Robolectric.buildActivity(NewReportActivity.class).setup().get();
        form.gpsLocationText.performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        ActivityController<SelectLocationActivity> controller = Robolectric.buildActivity(SelectLocationActivity.class, request.intent).setup();
        SelectLocationActivity map = controller.get();

        controller.pause().resume();
        gpsFix(map, 39.53, -119.82, 1);
        assertEquals(39.53, map.selectedLocation.getLatitude(), 1e-9);

        dragPin(map.getSupportFragmentManager(), 39.52, -119.81);
        // This fix comes after the drag, so the map keeps the dragged point and returns it when
        // Select is chosen.
        gpsFix(map, 39.54, -119.83, 3);
        shadowOf(map).clickMenuItem(R.id.menu_select);
        // The geocoder's answer is set before the result is delivered, because the form looks up
        // the address when it receives the place.
        geocoderFinds(39.52, -119.81);
        // The map's own result code and intent are passed to the form, as if the map had finished.
        shadowOf(form).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(String.format("Latitude: %.6f\nLongitude: %.6f", 39.52, -119.81), form.gpsLocationTextValue.getText().toString());
        assertEquals("USA", form.countryDropDown.getSelectedItem().toString());
        assertEquals("Nevada", form.stateDropDown.getSelectedItem().toString());

        // The user then picks another country: its states are listed.
        form.countryDropDown.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("AB", form.stateDropDown.getSelectedItem().toString());

        // The same place picked again brings back the USA's states.
        shadowOf(form).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("USA", form.countryDropDown.getSelectedItem().toString());
        assertEquals("AL", form.stateDropDown.getItemAtPosition(0).toString());
        assertEquals("Nevada", form.stateDropDown.getSelectedItem().toString());
    }

    @Test
    public void tabletFormFromAnOrderKeepsItsStateAndTheOpenMapWhenTurned() {
        ReportSearchResult order = new ReportSearchResult();
        order.projectName = "Maple Avenue Lot";
        order.siteName = "Maple Avenue Lot";
        order.address = "300 Maple Ave";
        order.city = "Springfield";
        order.state = "IL";
        order.zip = "62701";
        order.country = "USA";
        ActivityController<NewReportFragmentActivity> controller = Robolectric.buildActivity(NewReportFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewReportFragmentActivity.class).putExtra("reportSearchResult", order)).setup();
        NewReportFragment form = NewReportFragment.getInstanceofNewReportFragment();
        assertEquals("IL", form.stateDropDown.getSelectedItem().toString());

        form.gpsLocationText.performClick();
        ShadowLooper.idleMainLooper();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // After recreation the map frame is still the one shown.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.map_frame).getVisibility());
    }

    @Test
    @Config(shadows = DeviceLocationManager.class)
    public void mapsWithoutTheLocationPermissionStillOpen() {
        // The phone map as the photo screens open it, with the photo's place.
        Location photoPlace = new Location("MarkerDraggedManually");
        photoPlace.setLatitude(39.52);
        photoPlace.setLongitude(-119.81);
        SelectLocationActivity phone = Robolectric.buildActivity(SelectLocationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectLocationActivity.class)
                        .putExtra("previouslySelectedLocation", photoPlace)).setup().get();
        assertEquals(39.52, phone.selectedLocation.getLatitude(), 1e-9);
        // No permission is granted in this test, so current location leaves the photo's place
        // selected and the screen still opens.
        shadowOf(phone).clickMenuItem(R.id.menu_currentLocation);
        assertEquals(39.52, phone.selectedLocation.getLatitude(), 1e-9);

        // The tablet form's map.
        NewReportFragmentActivity tablet = openNewReport();
        NewReportFragment.getInstanceofNewReportFragment().gpsLocationText.performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(tablet).clickMenuItem(R.id.menu_currentLocation);
        // The tablet map answers current location without the permission with a toast.
        assertEquals("Unable to get current location", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneMapSaysSoWhenTheGeocoderFindsNothing() {
        grantLocation();
        NewReportActivity form = Robolectric.buildActivity(NewReportActivity.class).setup().get();
        form.gpsLocationText.performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        SelectLocationActivity map = Robolectric.buildActivity(SelectLocationActivity.class, request.intent).setup().get();
        gpsFix(map, 39.53, -119.82, 1);

        // A geocoder may answer a search or a reverse lookup it cannot match with null.
        HostGeocoder.addresses = null;
        map.searchText.setText("Nowhere");
        shadowOf(map).clickMenuItem(R.id.menu_search);
        assertEquals("We were unable to find this address.", ShadowToast.getTextOfLatestToast());

        // The selection is still the fix, since the failed search did not move it.
        shadowOf(map).clickMenuItem(R.id.menu_select);
        shadowOf(form).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // With no address found, the form still fills the coordinates and the country list shows
        // "USA".
        assertEquals(String.format("Latitude: %.6f\nLongitude: %.6f", 39.53, -119.82), form.gpsLocationTextValue.getText().toString());
        assertEquals("USA", form.countryDropDown.getSelectedItem().toString());
    }
}
