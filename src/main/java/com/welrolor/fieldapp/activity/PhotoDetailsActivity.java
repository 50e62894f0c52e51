/*
 * Lets the user edit one photo's caption, category, location and compass bearing, and stores the
 * result as a TransientPhoto in the matching TransientSection of the JSON section list kept under
 * "currentEdits" in the default shared preferences. onCreate reads the intent extras (an existing
 * photo, or a stored image URI with an optional location and bearing), fills the form, and wires
 * the pickers, whose answers come back through onActivityResult. The bearing is kept as text in
 * bearingText, which two spinners keep in step with each other. An orientation sensor updates
 * directionDegs so that a new capture can take the current heading. savePhoto runs on back in edit
 * mode, or before any menu action otherwise; it calls makePhoto, which builds the record and
 * rewrites the image file through checkForPhotoRotationFix.
 */
package com.welrolor.fieldapp.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.activeandroid.query.Select;
import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.TransientPhoto;
import com.welrolor.fieldapp.model.TransientSection;
import com.welrolor.fieldapp.model.db.DBPhotoCategory;
import com.welrolor.fieldapp.util.EDRSpinnerAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Registers itself as the LocationListener for getLocation's update requests, but
 * onLocationChanged is empty, so fixes are only read back through getLastKnownLocation. The Play
 * services callbacks are empty as well.
 */
public class PhotoDetailsActivity extends EDRActivity implements LocationListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    //region fields
    private static final long MIN_TIME_BW_UPDATES = 60000; // in Milliseconds
    /**
     * Minimum distance, in metres, that goes with the one-minute minimum time above in every
     * requestLocationUpdates call made by getLocation.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // in Meters
    /**
     * Fetched again on each getLocation call and used for the update requests and last-known
     * reads. The provider-enabled checks there go through locationManager instead.
     */
    protected LocationManager locationManagerNew;
    //endregion
    private static final int SELECT_LOCATON_RESULT = 2001;
    private static final int CAPTURE_PHOTO_RESULT_ACTION_CODE = 3001;
    private static final int PHOTO_CATEGORY_SELECTION_RESULT = 5001;

    /**
     * The include-in-section row is shown only when the caller passes the "hasPhotos" extra as
     * true.
     */
    @InjectView(R.id.rl_includeInSection) RelativeLayout includeInSectionLayout;
    @InjectView(R.id.switch_includeInSection) Switch switchIncludeInSection;

    /**
     * Copied from the "hasPhotos" extra. makePhoto writes includeInSection only when this is true,
     * so that the value is never taken from a switch the user could not see.
     */
    private boolean hasPhotosFlag;
    /**
     * Follows the switch, or the edited photo's stored value. Its default of false is what a new
     * photo gets unless the switch is turned on.
     */
    private boolean includeInSectionFlag = false;

    /**
     * The photo being edited, passed as the "transientPhoto" extra. It is null when details are
     * entered for a new image, and displayLocationInformation and makePhoto branch on that.
     */
    private TransientPhoto photo;
    /**
     * The category picked in this screen, or the edited photo's category. When it is null,
     * makePhoto leaves categoryId at the TransientPhoto default.
     */
    private DBPhotoCategory selectedPhotoCategory;

    @InjectView(R.id.cardinalDirectionsDropdown) Spinner cardinalDirections;
    @InjectView(R.id.degreesDropdown) Spinner degrees;
    @InjectView(R.id.categoryLabel) TextView categoryLabel;
    @InjectView(R.id.photoCategory) TextView photoCategoryText;

    @InjectView(R.id.photoCaption) EditText photoCaptionText;

    @InjectView(R.id.locationLabel) TextView locationLabel;
    @InjectView(R.id.locationPhotoTaken) TextView locationPhotoTakenText;

    @InjectView(R.id.bearingLabel) TextView bearingLabel;
    @InjectView(R.id.bearing) TextView bearingText;

    /**
     * The file created for the latest camera capture. When it is set, makePhoto stores it in place
     * of storedPhotoUri. It survives activity recreation through onSaveInstanceState and
     * onRestoreInstanceState.
     */
    private Uri capturedPhotoUri;
    private SensorManager mSensorManager;
    private SensorEventListener compassListener;
    /**
     * Latest azimuth in degrees from the orientation sensor. It stays 0 until the first sensor
     * event, or for good on a device without that sensor.
     */
    private float directionDegs;
    /**
     * Where the photo was taken. It is set from the extras, the image's EXIF data or the saved
     * photo in displayLocationInformation, and replaced by the location picker or by a capture.
     * makePhoto copies its latitude and longitude.
     */
    private Location locationPhotoTaken;
    /**
     * Last fix returned by getLocation after a capture. It is kept when a later call finds none.
     */
    private Location currentLocation;
    private float bearingPhotoTaken;
    /**
     * URI string of the image these details belong to, taken from the edited photo or from the
     * "storedPhotoUri" extra.
     */
    private String storedPhotoUri;

    /**
     * One-shot flags that break the loop between the two spinners: a listener that changes the
     * other spinner sets that spinner's flag, so the echoed selection callback clears the flag
     * instead of writing bearingText back.
     */
    private boolean ignoreChangeCardinal;
    private boolean ignoreChangeDegrees;

    /**
     * True when an existing photo is being edited. In that case the menu is hidden and saving
     * happens on back; otherwise saving happens on each menu action.
     */
    private boolean from_action_edit;
    /**
     * Working lists filled by savePhoto. reportCaptionList holds every caption already stored, and
     * makePhoto uses it to number a repeated caption.
     */
    private Iterator<TransientSection> itTrSec;
    private List<TransientPhoto> reportPhotoList;
    private List<String> reportCaptionList;
    /**
     * Wall-clock milliseconds taken just before the camera starts. checkForPhotoRotationFix uses
     * it to find the new image in MediaStore, and it stays 0 when no capture was made.
     */
    private long takePhotoTimestamp;

    //The member variables
    private long sectionIdToEdit;
    //location provider
    private LocationManager locationManager;

    private String provider;
    /**
     * Permission checked again in the capture branch of onActivityResult before a fix is read.
     */
    String mPermission = Manifest.permission.ACCESS_COARSE_LOCATION;

    Context mContext;
    /**
     * Its visibility decides whether spinner selections are allowed to change bearingText.
     */
    @InjectView(R.id.bearingSelectionContainer)
    View bearingSelectionContainer;

    /**
     * The intent must carry extras, because getExtras() is dereferenced directly. Form fields are
     * filled before the listeners are wired, and displayLocationInformation runs after photo and
     * storedPhotoUri are known because it reads both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useBackIconInActionBar();
        setContentView(R.layout.photo_details);
        // Asks for any of the four missing permissions in one dialog. The answer arrives later in
        // onRequestPermissionsResult, so the code that follows runs whether or not the permissions
        // were granted.
        if (!checkAndRequestPermission()) {
            checkAndRequestPermission();
        }

        // Used by getLocation for the provider-enabled checks and by onDestroy to remove the
        // location listener.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        provider = LocationManager.GPS_PROVIDER;


        // "from_action_edit" switches the screen between editing an existing photo and capturing
        // new ones; see onCreateOptionsMenu and onBackPressed.
        from_action_edit = this.getIntent().getExtras().getBoolean("from_action_edit");

        hasPhotosFlag = getIntent().getBooleanExtra("hasPhotos", false);
        // Id of the section the photo is saved into. savePhoto finds that section or creates a new
        // one with this id, so 0 is used when the extra is missing.
        sectionIdToEdit = getIntent().getLongExtra("sectionIdToEdit", 0);

        // A present "transientPhoto" extra means an existing photo is being edited, so its saved
        // caption, category, URI and include flag fill the form.
        photo = (TransientPhoto) this.getIntent().getExtras().get("transientPhoto");
        if (hasPhotosFlag) {
            includeInSectionLayout.setVisibility(View.VISIBLE);
            switchIncludeInSection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    includeInSectionFlag = isChecked;

                }
            });
        } else {
            includeInSectionLayout.setVisibility(View.GONE);
        }
        // When editing, the saved values are loaded first. The caption is only set when it is
        // non-empty, so the field's hint or default stays otherwise.
        if (photo != null) {
            selectedPhotoCategory = DBPhotoCategory.getCategory(photo.categoryId);
            if (selectedPhotoCategory != null) {
                photoCategoryText.setText(selectedPhotoCategory.categoryName);
            }

            if (!TextUtils.isEmpty(photo.caption)) {
                photoCaptionText.setText(photo.caption);
            }
            storedPhotoUri = photo.storedPhotoUri;
            Log.d(storedPhotoUri, "onCreate() Photodetailsactivity");
            includeInSectionFlag = photo.includeInSection;
            if (includeInSectionFlag) {
                switchIncludeInSection.setChecked(true);
            }
        } else {
            // For a new photo, only the image URI comes from the intent. The location and bearing
            // are resolved in displayLocationInformation.
            storedPhotoUri = getIntent().getStringExtra("storedPhotoUri");
            Log.d(storedPhotoUri, "onCreate() Photodetailsactivity else part");

        }

        displayLocationInformation();

        // The current label is passed so the category picker can mark it. The chosen id comes back
        // in the PHOTO_CATEGORY_SELECTION_RESULT branch.
        photoCategoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(PhotoDetailsActivity.this, PhotoCategorySelectionActivity.class);
                i.putExtra("selectedCategoryName", photoCategoryText.getText().toString().trim());
                startActivityForResult(i, PHOTO_CATEGORY_SELECTION_RESULT);
            }
        });

        getFonts()
                .formValue(photoCaptionText)
                .formRow(categoryLabel, photoCategoryText, false)
                .formRow(locationLabel, locationPhotoTakenText, false)
                .formRow(bearingLabel, bearingText, false)
        ;

        // The location picker starts from the current location, which may be the 0,0 placeholder
        // set by displayLocationInformation.
        locationPhotoTakenText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(PhotoDetailsActivity.this, SelectLocationActivity.class);
                i.putExtra("previouslySelectedLocation", locationPhotoTaken);
                startActivityForResult(i, SELECT_LOCATON_RESULT);
            }
        });

        // Degree spinner positions equal degrees: position 135 holds "135°". This is why
        // setSelection((int) degrees) picks the matching label.
        final EDRSpinnerAdapter dirDegressAdapter = new EDRSpinnerAdapter(this, R.layout.spinner_item, get360Degrees());
        degrees.setAdapter(dirDegressAdapter);

        // Compass spinner positions are read as in convertCardinalToDegrees, where 0 is north and
        // each later position adds 45 degrees.
        final ArrayAdapter<CharSequence> cardinalDirectionsAdapter = EDRSpinnerAdapter.createFromResource(this,
                R.array.compass_array, R.layout.spinner_item);
        cardinalDirections.setAdapter(cardinalDirectionsAdapter);

        cardinalDirections.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // Selections made while the picker container is hidden, including programmatic
                // ones, leave bearingText alone.
                if (bearingSelectionContainer.getVisibility() == View.VISIBLE) {
                    if (ignoreChangeCardinal) {
                        ignoreChangeCardinal = false;
                    } else {
                        // Example: position 3 gives 135.0, so bearingText becomes "135.0" and the
                        // degree spinner moves to 135. The flag set just before makes the degree
                        // listener skip that echo.
                        float degOfCurrentDirection = convertCardinalToDegrees(pos);
                        bearingText.setText(String.valueOf(degOfCurrentDirection));

                        ignoreChangeDegrees = true;
                        degrees.setSelection((int) degOfCurrentDirection);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // With no compass choice, the bearing is cleared and the picker is hidden.
                bearingText.setText("");
                bearingSelectionContainer.setVisibility(View.INVISIBLE);
            }

        });

        degrees.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                if (bearingSelectionContainer.getVisibility() == View.VISIBLE) {
                    if (ignoreChangeDegrees) {
                        ignoreChangeDegrees = false;
                    } else {
                        // The label "135°" loses its degree sign and becomes 135.0. The compass
                        // spinner then snaps to convertDegToClosestDirection(135), which is 3, and
                        // its echo is suppressed by ignoreChangeCardinal.
                        float degOfCurrentDirection = Float.valueOf(arg0.getItemAtPosition(pos).toString()
                                .replace("°", ""));
                        bearingText.setText(String.valueOf(degOfCurrentDirection));
                        ignoreChangeCardinal = true;
                        cardinalDirections.setSelection(convertDegToClosestDirection((int) degOfCurrentDirection));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                bearingText.setText("");
            }

        });

        ((View) bearingText.getParent()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the bearing row toggles the picker and moves both spinners to the
                // current text. For "200.0" the degree spinner goes to 200 and the compass spinner
                // to 4, because 200 is 20 from 180 but 25 from 225.
                bearingSelectionContainer.setVisibility(bearingSelectionContainer.getVisibility() == View.INVISIBLE ? View.VISIBLE
                        : View.INVISIBLE);
                CharSequence bearingString = bearingText.getText();
                if (bearingString.length() > 0) {
                    // bearingText is only ever written through String.valueOf on a float, so it
                    // parses back. The cast truncates, so 200.7 selects 200.
                    float degOfCurrentDirection = Float.parseFloat(bearingString.toString());
                    degrees.setSelection((int) degOfCurrentDirection);
                    cardinalDirections.setSelection(convertDegToClosestDirection((int) degOfCurrentDirection));
                } else {
                    // An empty bearing resets both spinners to their first entry, 0° and north.
                    degrees.setSelection(0);
                    cardinalDirections.setSelection(0);
                }

            }
        });

        // Only the first orientation sensor is used. values[0] of that sensor type is the azimuth
        // in degrees. Without such a sensor, compassListener stays null and directionDegs stays 0.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        if (list.size() > 0) {
            mSensorManager.registerListener(compassListener = new SensorEventListener() {
                                                @Override
                                                public void onSensorChanged(SensorEvent arg0) {
                                                    directionDegs = arg0.values[0];
                                                }

                                                @Override
                                                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                                                }
                                            },
                    list.get(0),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onDestroy() {
        // The compass listener was registered in onCreate, the location updates in getLocation.
        mSensorManager.unregisterListener(compassListener);
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Returns true only when location, camera and both storage permissions are already granted.
     * Otherwise it requests just the missing ones under REQUEST_CODE_PERMISSION and returns false
     * at once, before the user has answered.
     */
    private boolean checkAndRequestPermission() {

        // Declare the variables
        final String coarse_permission = Manifest.permission.ACCESS_COARSE_LOCATION;
        final String CAMERA = Manifest.permission.CAMERA;
        final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
        final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCoarse = ContextCompat.checkSelfPermission(this, coarse_permission);
        int permissionReadExternal = ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE);
        int permissionWriteExternal = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        int permissionCamera = ContextCompat.checkSelfPermission(this, CAMERA);


        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionCoarse != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(coarse_permission);
        }
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(CAMERA);
        }
        if (permissionReadExternal != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(READ_EXTERNAL_STORAGE);
        }
        if (permissionWriteExternal != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_PERMISSION);
            return false;
        }
        return true;
    }

    /**
     * Each permission starts out as granted in the map and is overwritten by the actual result, so
     * a permission missing from this request counts as granted. The result only leads to logging,
     * or to a toast that points the user to Settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d("PhotodeatilsActivity", "onRequestPermissionsResult: ");

        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with all requested permissions
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                        // Check for location, camera and storage permissions
                        if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            // All Permissions Granted
                            Log.d("Permission Granted", "onRequestPermissionsResult: ");
                        } else {
                            Log.d("Some", "onRequestPermissionsResult: ");
                            // Permission Denied
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                checkAndRequestPermission();
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // proceed with logic by disabling the related features or quit the app.
                                                break;
                                        }
                                    }
                                };
                            } else {
                                // Reached when the platform would show no rationale for any of the
                                // four permissions. That is the case after the user has denied a
                                // permission permanently.
                                Toast.makeText(this, "Go to Settings and enable Permissions", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        }
    }


    /**
     * Builds the labels "0°" to "359°", so that each list index equals its degree value.
     */
    private List<String> get360Degrees() {
        List<String> result = new LinkedList<>();
        for (int i = 0; i < 360; i++) {
            result.add(i + "°");
        }
        return result;
    }

    /**
     * Turns a compass spinner position into degrees, 45 per step: position 5 gives 225. Position 0
     * and any value outside 1 to 7 give 0, which is north.
     */
    private float convertCardinalToDegrees(int pos) {
        float degOfDirection;

        switch (pos) {

            case 1:
                //"NE"
                degOfDirection = 45;
                break;
            case 2:
                //"E"
                degOfDirection = 90;
                break;
            case 3:
                //"SE"
                degOfDirection = 135;
                break;
            case 4:
                //"S"
                degOfDirection = 180;
                break;
            case 5:
                //"SW"
                degOfDirection = 225;
                break;
            case 6:
                //"W"
                degOfDirection = 270;
                break;
            case 7:
                //"NW"
                degOfDirection = 315;
                break;
            default:
                //"N"
                degOfDirection = 0;
                break;
        }

        return degOfDirection;
    }

    /**
     * Picks the compass position within 22.5 degrees of the input, testing NE to NW in order.
     * Because the input is an int, a distance of exactly 22.5 never occurs: 22 maps to north (it
     * is 23 from 45), while 23 maps to NE. Inputs from 338 to 359, from 0 to 22, and anything
     * outside 0 to 359 that is not near a listed angle map to north.
     */
    private int convertDegToClosestDirection(int deg) {
        int positionCardinal;
        //The value 22.5 is taken as a limit of the closest direction prority in the selection
        if (Math.abs(deg - 45) <= 22.5) {
            //"NE"
            positionCardinal = 1;
        } else if (Math.abs(deg - 90) <= 22.5) {
            //"E"
            positionCardinal = 2;
        } else if (Math.abs(deg - 135) <= 22.5) {
            //"SE"
            positionCardinal = 3;
        } else if (Math.abs(deg - 180) <= 22.5) {
            //"S"
            positionCardinal = 4;
        } else if (Math.abs(deg - 225) <= 22.5) {
            //"SW"
            positionCardinal = 5;
        } else if (Math.abs(deg - 270) <= 22.5) {
            //"W"
            positionCardinal = 6;
        } else if (Math.abs(deg - 315) <= 22.5) {
            //"NW"
            positionCardinal = 7;
        } else {
            //"N"
            positionCardinal = 0;
        }
        return positionCardinal;

    }


    /**
     * Resolves where the photo was taken. For a new photo it uses the "locationPhotoTaken" extra,
     * then the image's EXIF GPS tag, then 0,0. When editing, the extra overrides the saved
     * latitude, longitude and bearing. bearingText is only filled when a location extra arrives
     * for a new photo or when the saved photo supplies it.
     */
    private void displayLocationInformation() {
        locationPhotoTaken = getIntent().getExtras().getParcelable("locationPhotoTaken");
        // getFloat returns 0 when the "bearingPhotoTaken" extra is absent, so a new photo without
        // one falls back to a 0 bearing.
        bearingPhotoTaken = getIntent().getExtras().getFloat("bearingPhotoTaken");
        if (photo == null) {
            if (locationPhotoTaken == null) {

                // Try extracting location information from photo
                LatLng locationFromPhoto = getLocationPhotoTakenFromImage(storedPhotoUri);
                if (locationFromPhoto != null) {
                    locationPhotoTaken = new Location("");
                    locationPhotoTaken.setLatitude(locationFromPhoto.latitude);
                    locationPhotoTaken.setLongitude(locationFromPhoto.longitude);
                    locationPhotoTaken.setBearing(bearingPhotoTaken);

                } else {
                    locationPhotoTaken = new Location("");
                    locationPhotoTaken.setLatitude(0);
                    locationPhotoTaken.setLongitude(0);
                    locationPhotoTaken.setBearing(0);
                }


            } else {
                // A bearing carried by the passed Location wins over the separate
                // "bearingPhotoTaken" extra.
                if (locationPhotoTaken.hasBearing()) {
                    bearingText.setText(String.valueOf(locationPhotoTaken.getBearing()));
                } else {
                    bearingText.setText(String.valueOf(bearingPhotoTaken));
                }
            }
        } else {
            if (locationPhotoTaken == null) {
                locationPhotoTaken = new Location("previousLocation");
                locationPhotoTaken.setLatitude(photo.latitude);
                locationPhotoTaken.setLongitude(photo.longitude);
                locationPhotoTaken.setBearing(photo.bearing);
                bearingText.setText(String.valueOf(photo.bearing));
            }
        }
        // Shown to four decimals here, while the picker and camera branches show six. The stored
        // values keep full precision either way.
        locationPhotoTakenText.setText((String.format("Latitude: %.4f\nLongitude: %.4f",
                locationPhotoTaken.getLatitude(),
                locationPhotoTaken.getLongitude())));
    }


    /**
     * Every branch runs only on RESULT_OK. A cancelled picker or camera leaves the form as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("PhotoDetailsActivity", "onActivityResult");
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case SELECT_LOCATON_RESULT: {
                    // The picked Location replaces the old one completely, including any bearing
                    // it carries. The bearing text itself is not changed.
                    locationPhotoTaken = intent.getExtras().getParcelable("selectedLocation");
                    locationPhotoTakenText.setText(String.format("Latitude: %.6f\nLongitude: %.6f",
                            locationPhotoTaken.getLatitude(), locationPhotoTaken.getLongitude()));
                    break;
                }
                case CAPTURE_PHOTO_RESULT_ACTION_CODE: {
                    try {
                        // Without coarse location permission the request is raised again and no
                        // fix is read, so currentLocation keeps any fix from an earlier capture.
                        if (ActivityCompat.checkSelfPermission(this, mPermission)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_PERMISSION);
                        } else {
                            // Each capture takes the fix found now; without one the previous
                            // fix stays.
                            Location fix = getLocation();
                            if (fix != null) {
                                currentLocation = fix;
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reduces the sensor azimuth modulo 360 before it becomes the bearing text:
                    // 370.5 gives 10.5.
                    float degs = directionDegs % 360f;
                    if (degs < 0)
                        degs = 360 - degs;
                // The shot takes the current fix, shown here and saved by makePhoto, while the
                // bearing is read back from bearingText.
                if (currentLocation != null) {
                        // Without any fix, neither the location nor the bearing is updated by this
                        // capture.
                        locationPhotoTaken = currentLocation;
                        locationPhotoTakenText.setText((String.format("Latitude: %.6f\nLongitude: %.6f",
                                currentLocation.getLatitude(),
                                currentLocation.getLongitude())));
                        bearingText.setText(String.valueOf(degs));
                    }
                    break;

                }
                case PHOTO_CATEGORY_SELECTION_RESULT: {
                    // The picker returns a category id, and the row is looked up with
                    // ActiveAndroid. getInt gives 0 for a missing extra, and a null result keeps
                    // the previous label.
                    selectedPhotoCategory = getCategory(intent.getExtras().getInt("photoCategoryId"));
                    if (selectedPhotoCategory != null) {
                        photoCategoryText.setText(selectedPhotoCategory.categoryName);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Adds the file's size to the application-wide image size total, then looks for a rotation
     * value. The MediaStore query asks for images added since one second before the capture,
     * newest first, and takes the first one whose SIZE equals the file length. For example, a
     * timestamp of 5000500 ms queries DATE_ADDED at or above 4999 seconds.
     */
    @Override
    public void checkForPhotoRotationFix(long takePhotoTimestamp, Uri imageUri) {
        long imageSize = new File(imageUri.getPath()).length();
        oldSize = ((EDRApplication) getApplication()).getImageSizeVariable();
        int sum = oldSize + (int) imageSize;
        ((EDRApplication) getApplication()).setImageSizeVariable(sum);
        Cursor photosCursor = getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.SIZE},
                        MediaStore.Images.ImageColumns.DATE_ADDED + ">=?",
                        new String[]{String.valueOf((takePhotoTimestamp / 1000) - 1)},
                        MediaStore.Images.ImageColumns.DATE_ADDED + " desc");

        // -1 means no value has been found yet, so the EXIF fallback below runs. After that
        // fallback, 1 (EXIF normal) and -1 (no tag) leave the file untouched.
        int orientation = -1;
        // A timestamp of 0, as when a photo is only edited and no capture was made, skips the
        // MediaStore match and goes straight to EXIF.
        if (photosCursor != null && takePhotoTimestamp != 0 && photosCursor.getCount() != 0) {
            while (photosCursor.moveToNext()) {
                if (photosCursor.getLong(1) == imageSize) {
                    orientation = photosCursor.getInt(0);
                    break;
                }
            }
        }

        try {
            if (orientation == -1) {
                orientation = getExifOrientationAttribute(imageUri);
            }

            // Any orientation above 1 turns the picture by the degrees that the MediaStore row or
            // the EXIF tag gives. The original file is then overwritten as a JPEG at quality 100
            // from the downsampled bitmap.
            if (orientation > 1) {
                // The file is written over its own URI path, so only file URIs such as the ones
                // from createImageFile point at the image that gets replaced. A failed decode
                // leaves the file as it is.
                Bitmap bitmap = newdecodeFile(imageUri.toString(), 512);
                if (bitmap == null) {
                    return;
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(PhotoRotation.degrees(this, takePhotoTimestamp, new File(imageUri.getPath())));
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                FileOutputStream fileOutputStream = new FileOutputStream(imageUri.getPath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();
            } else if (orientation == 0) {
                // Nothing to turn, so the picture is written back at its full size.
                Bitmap bitmap = BitmapFactory.decodeFile(imageUri.getPath());
                final Matrix matrix = new Matrix();
                if (bitmap == null) {
                    return;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                FileOutputStream fileOutputStream = new FileOutputStream(imageUri.getPath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();
            }
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * The first pass only reads the image bounds, and only on API 23 and above with write
     * permission. The decode that counts uses a fixed sample size of 3, which BitmapFactory rounds
     * down to 2, so a 4000×3000 image comes back at about 2000×1500 whatever maxSize is.
     */
    @Override
    public Bitmap newdecodeFile(String url, int maxSize) throws IOException {
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inJustDecodeBounds = true;
        InputStream fis = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //Here you can write read file code
                    fis = getContentResolver().openInputStream(Uri.parse(url));
                    BitmapFactory.decodeStream(fis, null, bfOptions);
                } else {
                    Log.d("EDRActivity", "not granted PERMISSION_GRANTED");
                }

            }


            if (fis != null) {
                fis.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bfOptions.outHeight > maxSize || bfOptions.outWidth > maxSize) {
            double scaleFactor = (double) maxSize
                    / (double) Math.max(bfOptions.outHeight, bfOptions.outWidth);
            double factor = Math.log(scaleFactor) / Math.log(0.5);
            Math.pow(2, Math.round(factor));
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 3;
        options.inPurgeable = true; // Tell to gc that whether it needs free
        // memory, the Bitmap can be cleared
        options.inInputShareable = true; // Which kind of reference will be
        // used to recover the Bitmap data
        // after being clear, when it will
        // be used in the future
        InputStream inputStream = getContentResolver().openInputStream(Uri.parse(url));
        // Returns null when the stream cannot be decoded. checkForPhotoRotationFix then returns
        // without touching the file.
        Bitmap fBitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        return fBitmap;
    }

    /**
     * Reads the EXIF orientation from the URI's path, so the URI must name a real file. It returns
     * -1 when the tag is absent.
     */
    private int getExifOrientationAttribute(Uri imageUri) throws IOException {
        return new ExifInterface(imageUri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
    }

    /**
     * The network provider is tried first. GPS is asked only when the network has no cached fix.
     * Both providers are asked to keep sending updates to this activity, which drops them, so the
     * result is always a cached last-known fix. The result is null when both providers are
     * disabled, neither has a fix, or any exception is thrown.
     */
    public Location getLocation() {
        // A fix from an earlier call must not stop GPS from being asked when the network has none.
        location = null;
        try {
            this.locationManagerNew = (LocationManager) getSystemService(LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled || isNetworkEnabled) {
                this.canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    if (!checkAndRequestPermission()) {
                        checkAndRequestPermission();
                    }
                    locationManagerNew.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    Log.d("Network", "Network Enabled");
                    if (locationManagerNew != null) {
                        location = locationManagerNew
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();

                        }
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    if (location == null) {
                        locationManagerNew.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS", "GPS Enabled");
                        if (locationManagerNew != null) {
                            location = locationManagerNew
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    /**
     * Written by getLocation. The Boolean flags stay null until its first call, and location is
     * reset to null at the start of each call.
     */
    Boolean isGPSEnabled, isNetworkEnabled, canGetLocation;
    Location location; // location
    double latitude; // latitude
    double longitude; // longitude

    /**
     * In edit mode, back is the only way to save, because the menu is hidden.
     */
    @Override
    public void onBackPressed() {

        if (from_action_edit) {
            savePhoto();
        }


        super.onBackPressed();
    }


    private int retakephotocount = 0;

    /**
     * Loads the stored section list, with "[]" when nothing is stored yet. It collects the
     * captions of every photo in every section for makePhoto's duplicate numbering, writes the new
     * record into the section for sectionIdToEdit, and commits the whole list back. The section is
     * found with indexOf on a probe built from sectionIdToEdit, so the match depends on
     * TransientSection.equals.
     */
    private void savePhoto() {
        Gson gson = new Gson();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String jsonTransientSections = sharedPrefs.getString("currentEdits", "[]");
        Type sectionListType = new TypeToken<List<TransientSection>>() {
        }.getType();
        List<TransientSection> sections = gson.fromJson(jsonTransientSections, sectionListType);
        if (sections == null) {
            sections = new ArrayList<>();
        }

        itTrSec = sections.iterator();
        reportPhotoList = new ArrayList<>();
        reportCaptionList = new ArrayList<>();

        while (itTrSec.hasNext()) {
            TransientSection trSection = itTrSec.next();
            // Sections or photo lists that are null are skipped, so a partly filled JSON list
            // still loads.
            if (trSection != null && reportPhotoList != null && trSection.photos != null) {
                reportPhotoList.addAll(trSection.photos);
            }
        }
        for (TransientPhoto transientPhoto : reportPhotoList) {

            reportCaptionList.add(transientPhoto.caption);
            Log.d("TransientPhoto count is", "" + reportPhotoList.size());

        }


        TransientSection section = new TransientSection(sectionIdToEdit);
        int sectionIndex = sections.indexOf(section);
        if (sectionIndex > -1) {
            section = sections.get(sectionIndex);
            if (section.photos == null) {
                section.photos = new ArrayList<>();
            }

            // check if the photo exists in the list. If it does and it is being edited, remove it.
            TransientPhoto photoToBeChecked = new TransientPhoto();
            // The probe carries only the image URI, so finding the photo depends on
            // TransientPhoto.equals comparing that field.
            photoToBeChecked.storedPhotoUri = storedPhotoUri;
            int photoIndex = section.photos.indexOf(photoToBeChecked);

            if (from_action_edit && photoIndex > -1) {
                // Its own caption no longer counts as a duplicate.
                reportCaptionList.remove(section.photos.remove(photoIndex).caption);
            }


            // In edit mode this replaces the removed entry. Outside edit mode nothing is removed,
            // so an entry with the same URI stays beside the new one.
            section.photos.add(makePhoto());
            if (from_action_edit) {
                sections.remove(section);
            }
            // Removing and then adding moves the updated section to the end of the stored list.
            sections.remove(section);
            sections.add(section);

        } else {
            // A section id that is not stored yet starts a new section with this photo as its only
            // entry.
            section.photos = new ArrayList<TransientPhoto>();
            section.photos.add(makePhoto());
            sections.add(section);
        }

        // commit writes synchronously, so the list is stored before the camera or the previous
        // screen takes over.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("currentEdits", gson.toJson(sections));
        editor.commit();


        // Clears the form for the next capture. Location, bearing and the selected category object
        // stay as they were.
        photoCaptionText.setText("");
        photoCategoryText.setText("Select");

    }

    /**
     * Builds the record from the form. A caption gets a "_n" suffix, where n is 1 plus the number
     * of stored captions that contain it: with "Pump" and "Pump_2" stored, a new "Pump" becomes
     * "Pump_3". Because every caption contains the empty string, an empty caption with two stored
     * captions becomes "_3".
     */
    private TransientPhoto makePhoto() {
        TransientPhoto dbPhoto = new TransientPhoto();

        String photoCaption = photoCaptionText.getText().toString();
        Collections.frequency(reportCaptionList, photoCaption);
        int photoCount = 1;
        if (reportCaptionList.size() != 0) {
            for (int i = 0; i < reportCaptionList.size(); i++) {
                String previouscaption = reportCaptionList.get(i);
                if (previouscaption.contains(photoCaption)) {

                    photoCount = photoCount + 1;
                }
            }


            if (photoCount > 1) {
                photoCaption = photoCaption + "_" + String.valueOf(photoCount);
            }

            dbPhoto.caption = photoCaption;
        } else {
            dbPhoto.caption = photoCaption;
        }


        if (selectedPhotoCategory != null) {
            dbPhoto.categoryId = selectedPhotoCategory.categoryId;
        }
        // Keeps the saved id of the edited photo, so that the record can be matched to it. New
        // photos get 0.
        dbPhoto.savedPhotoId = photo == null ? 0 : photo.savedPhotoId;

        if (capturedPhotoUri == null) {
            dbPhoto.storedPhotoUri = storedPhotoUri;
        } else {
            dbPhoto.storedPhotoUri = capturedPhotoUri.toString();
        }

        // Runs on every save, so the image file may be rewritten each time. When no capture was
        // made, takePhotoTimestamp is 0 and only the EXIF tag decides.
        checkForPhotoRotationFix(takePhotoTimestamp, Uri.parse(dbPhoto.storedPhotoUri));

        // An empty bearing leaves the TransientPhoto default in place. Otherwise the text is
        // always a float written by String.valueOf.
        String bearingString = bearingText.getText().toString().trim();
        if (!TextUtils.isEmpty(bearingString)) {
            dbPhoto.bearing = Float.valueOf(bearingString);
        }

        if (locationPhotoTaken != null) {
            dbPhoto.latitude = locationPhotoTaken.getLatitude();
            dbPhoto.longitude = locationPhotoTaken.getLongitude();
        }
        // Outside the hasPhotos case, includeInSection keeps the TransientPhoto default.
        if (hasPhotosFlag) {
            dbPhoto.includeInSection = includeInSectionFlag;
        }
        return dbPhoto;
    }
    /**
     * Returns the ORIENTATION of the external MediaStore image with the highest _ID, or 0 when
     * there is none.
     */
    private int getImageOrientation() {
        int rotate = 0;
        String[] columns = { MediaStore.Images.Media._ID,
                MediaStore.Images.Media.ORIENTATION };
        Cursor cur = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null,
                null, MediaStore.Images.Media._ID + " DESC");
        if (cur.moveToFirst()) {
            int orientationColumn = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            rotate = cur.getInt(orientationColumn);
            cur.close();
        }
        return rotate;
    }

    /**
     * No menu is shown in edit mode, so the take-photo path and its save-before-action cannot run
     * there.
     */
    @Override

    public boolean onCreateOptionsMenu(Menu menu) {
        if (from_action_edit) {
            return false;
        }
        getMenuInflater().inflate(R.menu.photo_details, menu);
        return true;
    }


    /**
     * Outside edit mode, every menu item saves first. For the take-photo item this save runs
     * before capturedPhotoUri is replaced, so the saved record keeps the previous capture or
     * storedPhotoUri. The new file is only saved on the next save.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (!from_action_edit) {
            savePhoto();
            if (item.getItemId() == R.id.menu_takePhotoDetails) {
                // The timestamp is taken before the file exists, so the MediaStore window in
                // checkForPhotoRotationFix, which reaches back one second, includes the new image.
                takePhotoTimestamp = System.currentTimeMillis();
                capturedPhotoUri = createImageFile();
                if (capturedPhotoUri != null) {
                    Intent getCameraImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes into the empty file created just before, instead of
                    // choosing its own location.
                    getCameraImage.putExtra(MediaStore.EXTRA_OUTPUT, capturedPhotoUri);
                    startActivityForResult(getCameraImage, CAPTURE_PHOTO_RESULT_ACTION_CODE);
                } else {
                    Toast.makeText(PhotoDetailsActivity.this, "Unable to create a file to save the photo to...", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Creates an empty file named after the current milliseconds in Pictures/edrpics, creating the
     * folder if needed. It returns a file URI, or null when the file cannot be created, which the
     * caller reports with a toast.
     */
    private Uri createImageFile() {
        String picturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/edrpics/";

        File dir = new File(picturesDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File photoFile = new File(dir, System.currentTimeMillis() + ".jpg");
        try {
            photoFile.createNewFile();
            return Uri.fromFile(photoFile);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * ActiveAndroid query for the category with this id; it returns null when no row matches.
     */
    private DBPhotoCategory getCategory(int categoryId) {
        return new Select().from(DBPhotoCategory.class)
                .where("CategoryId=?", categoryId)
                .executeSingle();
    }


    /**
     * Returns the EXIF GPS position of the image, or null when the tag is missing or the file
     * cannot be read. The URI is turned into a path first because ExifInterface is given a path.
     */
    private LatLng getLocationPhotoTakenFromImage(String photoPath) {
        photoPath = getRealPathFromURI(Uri.parse(photoPath));
        try {
            ExifInterface exif = new ExifInterface(photoPath);
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                return new LatLng(latLong[0], latLong[1]);
            }
        } catch (IllegalArgumentException e) {
            Log.e(PhotoDetailsActivity.class.getSimpleName() + ":locationFromPhoto:", e.getMessage());
        } catch (IOException e) {
            Log.e(PhotoDetailsActivity.class.getSimpleName() + ":locationFromPhoto:", e.getMessage());
        }
        return null;
    }
    /**
     * This method is used to get the original path from the URI
     * @param contentUri the URI path of location
     * @return the string with path of URI
     */
    public String getRealPathFromURI(Uri contentUri) {
        // content URIs resolve through the MediaStore DATA column. If that yields nothing, the raw
        // URI path is used and persistable read/write permission is taken. file URIs give their
        // path, and any other scheme only the last path segment.
        if (contentUri.getScheme().compareTo("content") == 0) {
            Cursor cursor = getContentResolver().query(contentUri, new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null);
            String path = null;
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }
            if (path == null) {
                path = contentUri.getPath();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    getContentResolver().takePersistableUriPermission(contentUri, takeFlags);
                }
            }

            return path;
        } else if (contentUri.getScheme().compareTo("file") == 0) {
            return contentUri.getPath();
        } else {
            return contentUri.getLastPathSegment().toString();
        }
    }


    /**
     * No Play services client is created in this class, so these callbacks have nothing to handle.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Updates requested in getLocation arrive here and are ignored. Positions are only taken from
     * getLastKnownLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Shows a short toast naming the new orientation. Other orientation values show nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    /**
     * Only the camera file URI is kept, because the activity may be recreated while the camera is
     * open. Without it, makePhoto would fall back to storedPhotoUri after the capture.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (capturedPhotoUri != null) {
            outState.putString("cameraImageUri", capturedPhotoUri.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The key is only present when a capture had started, so an earlier capturedPhotoUri is
        // never cleared here.
        if (savedInstanceState.containsKey("cameraImageUri")) {
            capturedPhotoUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
        }

    }



    /**
     * Decodes twice, once for bounds and once with a sample size chosen to fit about 512×512, then
     * rotates the result to match its EXIF tag. Both the stream and the EXIF read use
     * selectedImage, and the EXIF read goes through its path.
     */
    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri selectedImage)
            throws IOException {
        int MAX_HEIGHT = 512;
        int MAX_WIDTH = 512;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        imageStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap img = BitmapFactory.decodeStream(imageStream, null, options);

        img = rotateImageIfRequired(img, selectedImage);
        return img;
    }


    /**
     * Example for 4000×3000 and 512×512: the ratios are round(5.86), which is 6, and round(7.81),
     * which is 8, so the size starts at the smaller, 6. 12,000,000 / 36 is about 333,333 pixels,
     * which is under the cap of 524,288, so 6 is returned. Images within both limits get 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Use the smaller of the rounded height and width ratios as the initial inSampleSize.
            inSampleSize = Math.min(heightRatio, widthRatio);


            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into the memory of the device.
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Only the three pure rotation values of the EXIF tag are applied. A missing tag counts as
     * normal, and mirrored or other values return the bitmap unchanged.
     */
    private static Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {

        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * The input bitmap is recycled, so callers must use only the returned one.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    /**
     * Shared by both permission request sites and by onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION = 2;


    /**
     * Checks only the URI's authority; the scheme and path are not looked at.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

}
