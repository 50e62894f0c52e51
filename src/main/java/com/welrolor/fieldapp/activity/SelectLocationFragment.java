/*
 * Fragment form of the same map location picker: fixes, address geocoding and marker dragging set
 * selectedLocation and redraw one marker, with selectingLocation deciding whether fixes may
 * overwrite it. It has no select action and makes no permission requests; it exposes itself
 * through a static field set when its view is created. The previouslySelectedLocation extra is
 * read from the host activity's intent in onCreateView, before onResume obtains the map, so on
 * first creation it becomes the selection without a marker being drawn.
 */
package com.welrolor.fieldapp.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.util.GeocoderHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SelectLocationFragment extends EDRFragment implements LocationListener,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, GeocoderHelper.Callback {

    /**
     * Set to the fragment whose view was created last; returned by
     * getInstanceofSelectLocationFragment and null before any view exists.
     */
    static SelectLocationFragment selectLocationFragment;
    boolean selectingLocation;
    Location selectedLocation;
    static final LatLng MELBOURNE = new LatLng(-37.81319, 144.96298);
    private GoogleMap map;
    LocationManager locationManager;
    Location lastLocation;
    String provider;
    private LocationClient mLocationClient;

    private SupportMapFragment mMapFragment;
    EditText searchText;

    private Marker marker;
    /**
     * Set only in onResume, so the onCreateView call to onLocationChanged leaves registrations
     * alone.
     */
    private boolean firstFix;


    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        selectLocationFragment = this;
        View view = inflater.inflate(R.layout.select_location, container, false);

        searchText = (EditText)view.findViewById(R.id.searchText);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Searches without a connectivity check, then dismisses the keyboard.
                    mapSearch();
                    dismissKeyboard(searchText);
                    return true;
                }
                return false;
            }
        });

        selectingLocation = true;
        // The map lives in this fragment's child fragment manager, so it is restored along with
        // this fragment.
        FragmentManager fm = getChildFragmentManager();
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_root);
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_root, mMapFragment).commit();
        }

        LocationManager manager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        provider = LocationManager.GPS_PROVIDER;

        mLocationClient = new LocationClient(getActivity(), this, this);

        getFonts().formValue(searchText);


        Intent intent = getActivity().getIntent();
        Parcelable parcelable = intent.getParcelableExtra("previouslySelectedLocation");

        // selectingLocation is true only for this call, so the stored point becomes
        // selectedLocation, and then false so later fixes keep it. map is still null here, so no
        // marker is drawn.
        if (parcelable != null) {
            selectingLocation = true;
            onLocationChanged((Location)parcelable);
            selectingLocation = false;

        }

        return view;
    }


/**
 * Clears selectingLocation first so fixes cannot replace the searched point; blank text shows a
 * prompt.
 */
public void mapSearch() {
    selectingLocation = false;


    String searchString = searchText.getText().toString().trim();
    if (!TextUtils.isEmpty(searchString)) {
        search(searchString);
    } else {
        Toast.makeText(getActivity(), "Type in the address to search", Toast.LENGTH_LONG).show();
    }
}
    public static SelectLocationFragment getInstanceofSelectLocationFragment() {
        return selectLocationFragment;
    }


    /**
     * Works on geocode's side effect; with no match, any earlier selectedLocation is drawn again.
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
     * Stores the first of up to three matches in selectedLocation; every path returns null.
     */
    private Location geocode(String content) {
        if (!Geocoder.isPresent()) {
            Log.e("Geocoder", "Geocoder not present!");
            return null;
        }

        Geocoder selectedLocationGecoder = new Geocoder(getActivity(), Locale.getDefault());
        try {
            List<Address> addresses =
                    selectedLocationGecoder.getFromLocationName(content, 3);
            // The geocoder answers no match with an empty list or null.
            if (addresses != null && addresses.size() > 0) {
                selectedLocation = new Location("addressGeocoded");
                selectedLocation.setLatitude(addresses.get(0).getLatitude());
                selectedLocation.setLongitude(addresses.get(0).getLongitude());
            } else {
                Toast.makeText(getActivity(), "We were unable to find this address.", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Log.e("Geocoding", e.getMessage());
            // fall back to the helper, which reports through geocodedLocationIs
            GeocoderHelper.geocode(content, this);
        }

        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);

        // The first fix after the initial onResume swaps the 0 ms / 0 m GPS registration for a 400
        // ms / 1 m one.
        if (firstFix) {
            firstFix = false;

            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(provider, 400, 1, this);
        }
    }

    private void updateLocation(Location location){
        if (selectingLocation) {
            selectedLocation = location;
            addMarkerAndMoveCameraToLocation(location);
        }

        lastLocation = location;
    }

    /**
     * The old marker is removed even when map is still null.
     */
    private void addMarkerAndMoveCameraToLocation(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        removeMarker();

        // the map is only obtained in onResume
        if (map == null) {
            return;
        }

        marker = map.addMarker(new MarkerOptions()
                .position(latLng)
                .title("Location")
                .snippet(String.format("Latitude: %s\nLongitude: %s", latLng.latitude, latLng.longitude))
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pin)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // One-time setup guarded by map; later resumes only restart what onPause stopped. GPS
        // updates need the location permission.
        if (map == null) {
            map = mMapFragment.getMap();

            firstFix = true;
            CameraUpdate cu = CameraUpdateFactory.zoomTo(10f);

            map.animateCamera(cu, 2000, null);
            lastLocation = null;
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
            mLocationClient.connect();

            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    LatLng ll = marker.getPosition();
                    Location location = new Location("MarkerDraggedManually");
                    location.setLatitude(ll.latitude);
                    location.setLongitude(ll.longitude);
                    selectedLocation = location;
                    // Later fixes keep the dragged point.
                    selectingLocation = false;
                }
            });
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Later resumes register directly with the throttled settings.
                locationManager.requestLocationUpdates(provider, 400, 1, this);
            }
            mLocationClient.connect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops both sources while paused; onResume restarts them.
        locationManager.removeUpdates(this);
        mLocationClient.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        onConnected();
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
     * The client's last fix goes through updateLocation only, so it neither consumes firstFix nor
     * re-registers updates.
     */
    public void onConnected() {
        Location location = mLocationClient.getLastLocation();
        if (location != null)
            updateLocation(location);
    }

    @Override
    public void geocodedLocationIs(Location location) {
        selectedLocation = location;
        addMarkerAndMoveCameraToLocation(location);
        searchText.getText().clear();
    }
}
