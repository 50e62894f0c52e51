/*
 * Lets the user pick a point on a map and returns it to the caller as a Location extra. A point
 * can come from a GPS fix (only while selectingLocation is true), from geocoding the typed
 * address, or from dragging the marker; each one lands in selectedLocation, and
 * addMarkerAndMoveCameraToLocation redraws the single marker. Fixes arrive both from
 * LocationManager and from the Play services LocationClient. onResume sets up the map and
 * listeners once, while onPause and later resumes stop and restart location updates. The select
 * menu item ends the activity with RESULT_OK and the chosen point under "selectedLocation".
 */
package com.welrolor.fieldapp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.util.DataConnectionDetector;
import com.welrolor.fieldapp.util.GeocoderHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Acts as LocationListener for LocationManager fixes, as connection and failure callback for the
 * LocationClient, and as GeocoderHelper.Callback for the fallback geocoder.
 */
public class SelectLocationActivity extends EDRFragmentActivity implements LocationListener,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, GeocoderHelper.Callback {

    /**
     * While true, every incoming fix replaces selectedLocation and moves the marker. Search,
     * select and dragging the marker set it false so later GPS fixes cannot overwrite the chosen
     * point.
     */
    boolean selectingLocation;
    /**
     * The point handed back by the select menu item; null until a fix, a geocoded address, a drag
     * or the previouslySelectedLocation extra sets it.
     */
    Location selectedLocation;
    static final LatLng MELBOURNE = new LatLng(-37.81319, 144.96298);
    private GoogleMap map;
    LocationManager locationManager;
    /**
     * Most recent fix from either source, stored whether or not selectingLocation is set; the
     * current-location menu item falls back to it when the provider has no last known fix.
     */
    Location lastLocation;
    /**
     * Set to the GPS provider; used for the throttled re-registration and for
     * getLastKnownLocation.
     */
    String provider;
    private LocationClient mLocationClient;

    private SupportMapFragment mMapFragment;
    EditText searchText;

    /**
     * At most one marker is on the map; removeMarker drops it before each new one is added.
     */
    private Marker marker;
    /**
     * Set in the first onResume; the first onLocationChanged after that clears it and swaps the
     * unthrottled registration for a throttled one.
     */
    private boolean firstFix = false;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        useBackIconInActionBar();

        setContentView(R.layout.select_location);

        searchText = (EditText) findViewById(R.id.searchText);
        // The Maps library is initialized before the map fragment and BitmapDescriptorFactory are
        // used.
        MapsInitializer.initialize(getApplicationContext());
        // Lets the anonymous listener pass the activity as the Context for DataConnectionDetector.
        final SelectLocationActivity scope = this;

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; returning false leaves other
                // actions to the default handling. This path checks connectivity before searching,
                // unlike the menu search item.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    dismissKeyboard(searchText);
                    DataConnectionDetector internetDetector = new DataConnectionDetector(scope);
                    if (internetDetector.isConnectingToInternet()) {                        // Check for internet Connection
                        mapSearch();

                    } else {
                        displayNoInternetConnectionAlert();                                  // Show No Internet Connection alert
                    }
                    return true;
                }
                return false;
            }
        });

        // Fixes may replace the selection until the user searches, selects or drags the marker.
        selectingLocation = true;
        FragmentManager fm = getSupportFragmentManager();
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_root);
        // On recreation the fragment manager restores the map fragment, so a new one is added only
        // when none is found in R.id.map_root.
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_root, mMapFragment).commit();
        }

        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        provider = LocationManager.GPS_PROVIDER;

        // The activity is both connection and failure callback; connect and disconnect follow
        // onResume and onPause.
        mLocationClient = new LocationClient(this, this, this);

        getFonts().formValue(searchText);
    }


    private void displayNoInternetConnectionAlert() {
        Toast.makeText(this, getString(R.string.not_online_message_maps), Toast.LENGTH_LONG).show();
    }

    /**
     * Clearing selectingLocation first keeps a fix that arrives during or after the search from
     * replacing the searched point. Blank or whitespace-only text shows a prompt instead.
     */
    public void mapSearch() {
        selectingLocation = false;


        String searchString = searchText.getText().toString().trim();
        if (!TextUtils.isEmpty(searchString)) {
            search(searchString);
        } else {
            Toast.makeText(this, "Type in the address to search", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * geocode reports through selectedLocation rather than its return value, so a marker is drawn
     * whenever any point is selected after the call, including an earlier one when nothing
     * matched. On the IOException path the helper's result arrives later through
     * geocodedLocationIs.
     */
    void search(String string) {
        geocode(string);

        if (selectedLocation != null) {
            addMarkerAndMoveCameraToLocation(selectedLocation);
            searchText.getText().clear();
        }
    }

    private void removeMarker() {
        if (marker != null) {
            marker.remove();
        }
    }

    /**
     * Takes the first of at most three matches from the platform Geocoder and stores it in
     * selectedLocation; each path returns null. Without a Geocoder service it only logs.
     */
    private Location geocode(String content) {
        if (!Geocoder.isPresent()) {
            Log.e("Geocoder", "Geocoder not present!");
            return null;
        }

        Geocoder selectedLocationGecoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses =
                    selectedLocationGecoder.getFromLocationName(content, 3);
            // With no match (an empty list or null), selectedLocation keeps its previous value.
            if (addresses != null && addresses.size() > 0) {
                // The provider name only labels where the point came from.
                selectedLocation = new Location("addressGeocoded");
                selectedLocation.setLatitude(addresses.get(0).getLatitude());
                selectedLocation.setLongitude(addresses.get(0).getLongitude());
            } else {
                 Toast.makeText(this, "We were unable to find this address.", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Log.e("Geocoding", e.getMessage());
            // fall back to the helper, which reports through geocodedLocationIs
            GeocoderHelper.geocode(content, this);
        }

        return null;
    }

    /**
     * Called by LocationManager and also directly with stored locations. Each call goes through
     * updateLocation; only the first after the initial onResume re-registers updates. For example,
     * with a previouslySelectedLocation extra, the call from onResume consumes firstFix before any
     * GPS fix arrives.
     */
    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);

        Log.e(" firstFix", "-->" + location + "firstFix" + firstFix);

        if (firstFix) {
            firstFix = false;
            // A false result means a request for the missing permissions was issued; the answer
            // comes later in onRequestPermissionsResult, so the check below sees the state at this
            // moment.
            if (!checkAndRequestPermission()) {
                    checkAndRequestPermission();
            }

            // Drops the unthrottled registration from onResume before adding, with the location
            // permission, one with a 400 ms minimum interval and a 1 m minimum distance.
            locationManager.removeUpdates(this);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(provider, 400, 1, this);
            }
        }
    }

    /**
     * Also reached from onConnected with the LocationClient's last fix, which therefore never
     * consumes firstFix.
     */
    private void updateLocation(Location location) {
        Log.e(" updateLocation", "-->" + location + "selectingLocation" + selectingLocation);

        if (selectingLocation) {
            selectedLocation = location;
            addMarkerAndMoveCameraToLocation(location);
        }

        lastLocation = location;
    }

    /**
     * Relies on map, which onResume sets. The permission check does not gate the drawing; at most
     * it issues a request and logs.
     */
    private void addMarkerAndMoveCameraToLocation(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        removeMarker();

        if (checkAndRequestPermission()) {
            Log.e(" addMarkerAndMoveCameraToLocation", "-->" + location + "addMarkerAndMoveCameraToLocation" + selectingLocation);
        }


        marker = map.addMarker(new MarkerOptions()
                .position(latLng)
                .title("Location")
                .snippet(String.format("Latitude: %s\nLongitude: %s", latLng.latitude, latLng.longitude))
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pin)));
        // Jumps straight to zoom 15, after the animated zoom to 10 in the first onResume.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Same steps as mapSearch but without the connectivity check; the keyboard is
            // dismissed only after a non-blank search.
            case R.id.menu_search:
                selectingLocation = false;
                String searchString = searchText.getText().toString().trim();
                if (!TextUtils.isEmpty(searchString)) {
                    search(searchString);
                    dismissKeyboard(searchText);
                } else {
                    Toast.makeText(this, "Type in the address to search", Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.menu_currentLocation:
                // Re-enables following fixes, so the point shown below and later fixes become the
                // selection.
                selectingLocation = true;
                if (!checkAndRequestPermission()) {
                        checkAndRequestPermission();
                }

                // Without the location permission the provider refuses, so there is no last known fix.
                Location loc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        ? locationManager.getLastKnownLocation(provider) : null;

                // Prefers the provider's last known fix, then the last fix this screen received;
                // both go through onLocationChanged, so selectedLocation and the marker update.
                if (loc != null) {
                    onLocationChanged(loc);
                } else if (lastLocation != null) {
                    onLocationChanged(lastLocation);
                } else {
                    Toast.makeText(this, "Unable to get current location", Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.menu_select:
                // Stops fixes from replacing the point while the result is set; with nothing
                // selected the screen stays open.
                selectingLocation = false;
                if (selectedLocation != null) {
                    Intent data = new Intent();
                    // Location is Parcelable, so the caller reads it back under this same key.
                    data.putExtra("selectedLocation", selectedLocation);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else {
                    Toast.makeText(this, "No location selected", Toast.LENGTH_LONG).show();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Failures are ignored, so onConnected never supplies a last location in that case.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(" selectingLoc = true;", "-->" + selectingLocation);

        // One-time setup per activity instance; later resumes, with map already set, only restart
        // what onPause stopped.
        if (map == null) {
            map = mMapFragment.getMap();

            // The first call to onLocationChanged, from any caller, replaces the 0 ms / 0 m
            // registration below with the 400 ms / 1 m one.
            firstFix = true;
            CameraUpdate cu = CameraUpdateFactory.zoomTo(10f);

            map.animateCamera(cu, 2000, null);
            lastLocation = null;
            if (!checkAndRequestPermission()) {
                checkAndRequestPermission();
            }
            // Before Android M, permissions are granted at install, so no runtime check is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                }
            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
            mLocationClient.connect();


            Intent intent = getIntent();
            // A point passed in by the caller is shown as the starting selection; with
            // selectingLocation true it takes the same path as a fix.
            Parcelable parcelable = intent.getParcelableExtra("previouslySelectedLocation");

            Log.e(" previouslySelectedLoc", "-->" + parcelable);

            if (parcelable != null) {
                selectingLocation = true;
                onLocationChanged((Location) parcelable);

            }

            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                // Dragging replaces selectedLocation and, like search and select, clears
                // selectingLocation, so later fixes keep the dragged point.
                @Override
                public void onMarkerDragEnd(Marker marker) {
                    LatLng ll = marker.getPosition();
                    Location location = new Location("MarkerDraggedManually");
                    location.setLatitude(ll.latitude);
                    location.setLongitude(ll.longitude);
                    selectedLocation = location;
                    selectingLocation = false;
                }
            });
        } else {
            // Later resumes register directly with the throttled 400 ms / 1 m settings.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(provider, 400, 1, this);
            }
            mLocationClient.connect();
        }
    }

    /**
     * Stops GPS updates and disconnects the location client while the screen is not visible;
     * onResume starts them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!checkAndRequestPermission())
        checkAndRequestPermission();
        // Updates are removed and the client disconnected whatever the permission check returned.
        locationManager.removeUpdates(this);
        mLocationClient.disconnect();

    }


    @Override
    public void onDisconnected() {

    }

    @Override

    public void onProviderEnabled(String provider) {

    }

    @Override

    public void onProviderDisabled(String provider) {

    }

    @Override

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Shared by the Bundle overload; the client's last location may be null, and then nothing
     * changes.
     */
    public void onConnected() {
        Location location = mLocationClient.getLastLocation();
        if (location != null)
            updateLocation(location);
    }

    @Override
    public void onConnected(Bundle bundle) {
        onConnected();
    }

    @Override
    public void geocodedLocationIs(Location location) {
        selectedLocation = location;
        addMarkerAndMoveCameraToLocation(location);
        searchText.getText().clear();
    }

    /**
     * Returns true only when fine location, camera and both storage permissions are all granted.
     * Otherwise it requests only the missing ones under REQUEST_CODE_PERMISSION and returns false;
     * the request is asynchronous, so the result says nothing about what the user will choose.
     */
    private boolean checkAndRequestPermission() {

        int fineLocation = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION);
        int write = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        int read = ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE);
        int camera = ContextCompat.checkSelfPermission(this, CAMERA);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (fineLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(ACCESS_FINE_LOCATION);
        }
        if (camera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(CAMERA);
        }
        if (write != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(WRITE_EXTERNAL_STORAGE);
        }
        if (read != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_PERMISSION);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d("Enter", "onRequestPermissionsResult: ");

        if(requestCode == REQUEST_CODE_PERMISSION) {

            Map<String, Integer> perms = new HashMap<>();
            // Each checked permission starts as granted, so only a result present in this callback
            // can mark it denied.
            perms.put(ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            if (grantResults.length > 0) {
                // The all-granted test runs after each entry, so one callback can log both
                // outcomes. For example, permissions [fine location, camera] with results
                // [granted, denied]: after the first entry all four checked entries are granted;
                // after the second, camera is denied and the else branch runs.
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);

                    if (perms.get(ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED
                            && perms.get(CAMERA) == PackageManager.PERMISSION_GRANTED
                            && perms.get(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Log.d("Permission Granted", "onRequestPermissionsResult: ");

                    } else {
                        Log.d("Some", "onRequestPermissionsResult: ");

                        // When no rationale should be shown for any of the four, the user is
                        // pointed to the system settings instead.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, CAMERA)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_COARSE_LOCATION)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, READ_EXTERNAL_STORAGE)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                                Toast.makeText(this,"Go to Settings and enable Permissions", Toast.LENGTH_LONG).show();
                        } else {
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(which == DialogInterface.BUTTON_POSITIVE)
                                        checkAndRequestPermission();
                                }
                            };
                        }
                    }
                }
            }
        }
    }
}
