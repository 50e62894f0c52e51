/*
 * Shows one photo, either just taken or chosen earlier, and lets the user set its category,
 * caption, location, bearing and, when the section already has photos, whether it is included in
 * the section. Each save turns these into a TransientPhoto and writes it into the JSON list of
 * TransientSection kept under "currentEdits" in the default SharedPreferences. onCreate reads the
 * intent extras, fills the form and wires two bearing spinners that update each other. "Take
 * Another" saves the current photo and starts the camera; onActivityResult then rewrites the
 * captured file upright and stamps it with the current location and compass heading. Back and
 * "Next" both end in savePhoto, which replaces an edited photo that has the same storedPhotoUri.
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
import android.widget.ImageView;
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
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * LocationListener is needed because getLocation passes this activity to requestLocationUpdates.
 * The Play Services callbacks belong to the LocationClient built in onCreate, whose onConnected
 * fills currentLocation.
 */
public class AddPhotoDetailstActivity extends EDRActivity implements LocationListener,GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Shared by both permission helpers and by the coarse-location request in onActivityResult, so
     * every permission result arrives in the same case of onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION = 2;
    /**
     * Request code for SelectLocationActivity; its result replaces locationPhotoTaken.
     */
    private static final int SELECT_LOCATON_RESULT = 2001;
    /**
     * Request code for the camera started by "Take Another"; its result triggers rotation
     * correction, a location lookup and a compass stamp.
     */
    private static final int CAPTURE_PHOTO_RESULT_ACTION_CODE = 3001;
    /**
     * Handled in onActivityResult by looking up the returned photoCategoryId in the database.
     */
    private static final int PHOTO_CATEGORY_SELECTION_RESULT = 5001;

    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    private static final long MIN_TIME_BW_UPDATES = 60000 * 1; // 1 minute

    @InjectView(R.id.photoView)
    ImageView photoView;
    @InjectView(R.id.locationLabel)
    TextView locationLabel;
    @InjectView(R.id.locationPhotoTaken)
    TextView locationPhotoTakenText;
    @InjectView(R.id.photoCategory)
    Spinner photoCategory;
    @InjectView(R.id.photoCaption)
    EditText photoCaptionText;
    @InjectView(R.id.bearingLabel)
    TextView bearingLabel;
    @InjectView(R.id.bearing)
    TextView bearingText;
    @InjectView(R.id.rl_includeInSection)
    RelativeLayout includeInSectionLayout;
    @InjectView(R.id.switch_includeInSection)
    Switch switchIncludeInSection;

    @InjectView(R.id.bearingSelectionContainer)
    View bearingSelectionContainer;
    @InjectView(R.id.degreesDropdown)
    Spinner degrees;
    @InjectView(R.id.cardinalDirectionsDropdown)
    Spinner cardinalDirections;

    /**
     * Used for the provider-enabled checks in getLocation and to remove location updates in
     * onDestroy.
     */
    private LocationManager locationManager;
    protected LocationManager locationManagerNew;
    /**
     * Filled by onConnected from the LocationClient and by getLocation after a capture;
     * onActivityResult copies it into locationPhotoTaken.
     */
    private Location currentLocation;
    /**
     * Parallel to categories: position i holds categories.get(i).categoryName, followed by one
     * trailing "Select" entry.
     */
    private List<String> categoryNames;
    /**
     * All DBPhotoCategory rows, loaded once in onCreate; their order defines the spinner
     * positions.
     */
    private List<DBPhotoCategory> categories;
    private DBPhotoCategory selectedPhotoCategory;
    /**
     * File Uri of the latest camera capture. When it is non-null it takes precedence over
     * storedPhotoUri in makePhoto, and it survives recreation through the instance state.
     */
    private Uri capturedPhotoUri;
    /**
     * Identifies the photo inside its section: savePhoto looks up an existing entry by this value,
     * and it is the image decoded on first display.
     */
    private String storedPhotoUri;
    /**
     * Location written into the saved photo. After displayLocationInformation runs it is never
     * null, so the later format calls can read it directly.
     */
    private Location locationPhotoTaken;
    /**
     * Bearing extra from the intent. It defaults to 0 when the extra is missing.
     */
    private float bearingPhotoTaken;
    /**
     * Latest azimuth from the orientation sensor, in degrees. It is read only when a capture
     * returns.
     */
    private float directionDegs;
    private Iterator<TransientSection> itTrSec;
    private boolean hasPhotosFlag;
    private long sectionIdToEdit;
    private TransientPhoto photo;
    /**
     * Index of the saved photo inside its section. It is returned to the caller as a result extra
     * when editing.
     */
    public int startPosition = 0;
    /**
     * Chooses between the two "Next" paths: when it is true, "Next" saves and returns a result;
     * otherwise "Next" goes through onBackPressed.
     */
    public boolean editPhoto = false;
    private boolean includeInSectionFlag = false;
    /**
     * Capture Uri recovered from the saved instance state; onCreate decodes it instead of
     * storedPhotoUri after recreation.
     */
    private String orenationChangedCapturedUri;
    /**
     * One-shot flag: it is set when the degree listener moves the cardinal spinner, so the
     * cardinal listener skips converting that change back.
     */
    private boolean ignoreChangeCardinal;
    /**
     * One-shot flag: it is set when the cardinal listener moves the degree spinner, so the degree
     * listener skips that echo.
     */
    private boolean ignoreChangeDegrees;
    public EDRSpinnerAdapter<String> categoryAdapter;
    private SensorManager mSensorManager;
    private SensorEventListener compassListener;
    private String provider;
    private LocationClient locationClient;
    /**
     * Read from the same "editPhoto" extra as editPhoto. It decides which menu is inflated,
     * whether "Take Another" is handled here, and whether savePhoto removes the old entry.
     */
    private boolean from_action_edit;
    /**
     * Time in milliseconds just before the camera starts; checkForPhotoRotationFix uses it to
     * narrow the MediaStore query.
     */
    private long takePhotoTimestamp;
    Location location;
    // flag for GPS status
    Boolean isGPSEnabled ;

    // flag for network status
    Boolean isNetworkEnabled ;

    // flag for location availability
    Boolean canGetLocation ;

    double latitude; // latitude
    double longitude; // longitude

    /**
     * Rebuilt on every savePhoto from the captions of all photos in all sections. makePhoto counts
     * matches in it to suffix duplicate captions.
     */
    private List<String> reportCaptionList;
    /**
     * Every photo of every stored section, collected in savePhoto only to build reportCaptionList.
     */
    private List<TransientPhoto> reportPhotoList;
    private List<String> reportCaptionListTotal;
    List<TransientPhoto> reportPhotoListTotal;
    Iterator<TransientSection> itTrSecTotal;

    Context mContext;
    @Override
    public void onCreate(Bundle savedInstanceState) {
         // The steps run in this order: restore the capture Uri, read the extras, build the
         // category spinner, fill existing values, decode the image, show the location, then wire
         // the listeners and sensors.
         super.onCreate(savedInstanceState);

        // Key written by onSaveInstanceState; it is present only when a capture was in progress
        // before recreation.
        if (savedInstanceState != null)
            orenationChangedCapturedUri = savedInstanceState.getString("cameraImageUri");

        // The injected views are usable only after this call, so nothing above it touches them.
        setContentView(R.layout.photo_details_land);
        // Returns true only when all four permissions are already granted; otherwise it has
        // already launched a request, and the second call checks again and may request again.
        if(!checkAndRequestPermission()){
            checkAndRequestPermission();
        }
        locationManager = (LocationManager) this.getSystemService(this.LOCATION_SERVICE);

        provider="gps";
        categoryNames = new ArrayList<>();

        // Default false hides the include-in-section switch and leaves includeInSection unset in
        // makePhoto.
        hasPhotosFlag = this.getIntent().getBooleanExtra("hasPhotos", false);
        // Default 0 is used as the section id when the extra is missing.
        sectionIdToEdit = this.getIntent().getLongExtra("sectionIdToEdit", 0);
        // Non-null only when an existing photo is being edited; null means a new photo whose URI
        // comes from the "storedPhotoUri" extra.
        photo = (TransientPhoto) this.getIntent().getExtras().get("transientPhoto");
        // Unlike editPhoto below, this read does not check containsKey; a missing key yields false
        // either way.
        from_action_edit=  this.getIntent().getExtras().getBoolean("editPhoto");
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("startPosition")) {
                startPosition = extras.getInt("startPosition");
            }

            if (extras.containsKey("editPhoto")) {
                 editPhoto = extras.getBoolean("editPhoto");
            }
        }

        // The switch is shown only when the section already has photos. Its listener copies the
        // state into includeInSectionFlag, which makePhoto reads.
        if (hasPhotosFlag) {
            includeInSectionLayout.setVisibility(View.VISIBLE);
            this.switchIncludeInSection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    includeInSectionFlag = isChecked;
                }
            });
        }
         else {
            includeInSectionLayout.setVisibility(View.GONE);
        }

        // ActiveAndroid query that loads every category row; the list order fixes the spinner
        // positions.
        categories = new Select().from(DBPhotoCategory.class).execute();

        if (categories == null) {
            Toast.makeText(this, "categories is null", Toast.LENGTH_SHORT).show();
        }

        // Build the category list.
        for (DBPhotoCategory photoCategory : categories) {
            // Names are added in the same order as categories, so a spinner position maps straight
            // back to categories.get(position).
            categoryNames.add(photoCategory.categoryName);
        }

         // The placeholder is last, so any position at or beyond categories.size() means no
         // category (see the item listener below).
         categoryNames.add("Select");

        categoryAdapter = new EDRSpinnerAdapter<String>(
                this, R.layout.spinner_item, categoryNames);
        // Flag set on this adapter only, marking it as the photo-category spinner.
        categoryAdapter.spinnerFromPhoto = true;

        photoCategory.setAdapter(categoryAdapter);
        // Starts on position getCount(), the same value "Next" compares against to detect that no
        // category was chosen.
        photoCategory.setSelection(categoryAdapter.getCount());
        // The edit branch restores category, caption, URI and switch state from the passed photo.
        // The new-photo branch takes only the URI from the extras.
        if (this.photo != null) {
            // Then we know this existing photo and it's caption and category and location is already saved. so just display.
            selectedPhotoCategory = DBPhotoCategory.getCategory(photo.categoryId);
            // Relies on DBPhotoCategory equality for indexOf; an unknown id falls back to the
            // placeholder position.
            if (selectedPhotoCategory != null) {
                // Spinner position i holds categories.get(i).
                photoCategory.setSelection(categories.indexOf(selectedPhotoCategory));
            } else {
                // Same placeholder position as the initial selection, used when the saved
                // categoryId no longer matches a row.
                photoCategory.setSelection(categoryAdapter.getCount());
            }

            if (!TextUtils.isEmpty(this.photo.caption)) {
                this.photoCaptionText.setText(this.photo.caption);
            }
            // The edited photo's own URI becomes the lookup key savePhoto uses to replace it.
            storedPhotoUri = photo.storedPhotoUri;
            // Set before the switch is checked, so the value is correct even when the switch is
            // hidden and its listener never fires.
            includeInSectionFlag = photo.includeInSection;
            if(includeInSectionFlag){
                switchIncludeInSection.setChecked(true);
            }
        } else {
            // If this photo is null, then this activity was not called by a photo selection, therefore it should
            // not have a category or caption.
            this.storedPhotoUri = this.getIntent().getStringExtra("storedPhotoUri");
        }
        Log.e("sectionIdToEdit",""+Long.toString(sectionIdToEdit));
        Log.e("storedPhotoUri",""+storedPhotoUri);
        // Decoding errors are printed and leave the view empty instead of stopping the screen.
        try {
            Bitmap savedBitmap = null;

            // After recreation during a capture, the captured file is shown instead of the
            // originally passed image.
            if(orenationChangedCapturedUri==null){
                savedBitmap = decodeFile(this.storedPhotoUri, 512);
            }
            else{
                savedBitmap = decodeFile(orenationChangedCapturedUri, 512);
            }
            this.photoView.setImageBitmap(savedBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Display location information
        this.displayLocationInformation();

        // Setup form and fonts
        this.getFonts().formValue(photoCaptionText)
                .formRow(locationLabel, locationPhotoTakenText, false)
                .formRow(bearingLabel, bearingText, false);


        // After our layout is created, set up a clicklistener on the location text view
        this.locationPhotoTakenText.setOnClickListener(new View.OnClickListener() {
            // The current location is passed as the starting point; the chosen one comes back
            // under SELECT_LOCATON_RESULT.
            public void onClick(View arg0) {
                Intent selectLocationIntent = new Intent(AddPhotoDetailstActivity.this, SelectLocationActivity.class);
                selectLocationIntent.putExtra("previouslySelectedLocation", locationPhotoTaken);
                AddPhotoDetailstActivity.this.startActivityForResult(selectLocationIntent, SELECT_LOCATON_RESULT);
            }
        });

        // Position i holds the text "i°" for i from 0 to 359, so setSelection((int) degrees) picks
        // the matching whole degree.
        degrees.setAdapter(new EDRSpinnerAdapter<>(this, R.layout.spinner_item, get360Degrees()));

        // Cardinal positions 0 to 7 map to 0, 45, …, 315 degrees through convertCardinalToDegrees
        // and convertDegToClosestDirection.
        ArrayAdapter<CharSequence> cardinalDirectionsAdapter = EDRSpinnerAdapter.createFromResource(this,
                R.array.compass_array, R.layout.spinner_item);
        cardinalDirections.setAdapter(cardinalDirectionsAdapter);

        cardinalDirections.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Changes count only while the picker is visible, so selections made while it is
                // hidden do not overwrite the bearing text.
                if(bearingSelectionContainer.getVisibility() == View.VISIBLE){
                    if(ignoreChangeCardinal){
                        ignoreChangeCardinal = false;
                    }else{
                        // Example: position 3 gives 135.0. The text becomes "135.0", and the
                        // degree spinner moves to 135 with its echo suppressed.
                        float val = convertCardinalToDegrees(i);
                        bearingText.setText(String.valueOf(val));
                        ignoreChangeDegrees = true;
                        // The float is truncated to a position; cardinal values are whole
                        // multiples of 45, so nothing is lost.
                        degrees.setSelection((int)val);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                bearingText.setText("");
                bearingSelectionContainer.setVisibility(View.INVISIBLE);
            }
        });

        degrees.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(bearingSelectionContainer.getVisibility() == View.VISIBLE){
                    if(ignoreChangeDegrees){
                        ignoreChangeDegrees = false;
                    }else{
                        // Strips the degree sign, so "200°" becomes 200.0. The closest direction
                        // for 200 is position 4, since |200 − 180| = 20 ≤ 22.5.
                        String val = adapterView.getItemAtPosition(i).toString().replace("°","");
                        float degs = Float.valueOf(val);
                        bearingText.setText(String.valueOf(degs));
                        ignoreChangeCardinal = true;
                        // ignoreChangeCardinal was set just above, so this programmatic move does
                        // not round the bearing back to 180.
                        cardinalDirections.setSelection(convertDegToClosestDirection((int)degs));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                bearingText.setText("");
            }
        });

        photoCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions past the last category, such as the "Select" placeholder, clear the
                // choice to null.
                selectedPhotoCategory = i < categories.size() ? categories.get(i) : null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ((View)this.bearingText.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the bearing row toggles the picker, then aligns both spinners with the
                // current text.
                bearingSelectionContainer.setVisibility(bearingSelectionContainer.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);

                CharSequence bearingVal = bearingText.getText();
                if (bearingVal.length() > 0) {
                    // Example: "100.5" selects degree 100 and cardinal position 2, because |100 −
                    // 90| = 10 ≤ 22.5. Empty text resets both spinners to position 0.
                    float val = Float.parseFloat(bearingVal.toString());
                    degrees.setSelection((int) val);
                    cardinalDirections.setSelection(convertDegToClosestDirection((int) val));
                } else {
                    degrees.setSelection(0);
                    cardinalDirections.setSelection(0);
                }
            }
        });

        // This activity serves as both the connection and the failure callback; a successful
        // connection lands in onConnected.
        locationClient = new LocationClient(this, this, this);

        //sensor manager for direction degrees
        mSensorManager = (SensorManager) getSystemService(getApplicationContext().SENSOR_SERVICE);
        List<Sensor> mySensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        // Only the first orientation sensor is registered. Without one, compassListener stays null
        // and directionDegs stays 0.
        if (mySensors.size() > 0)
            mSensorManager.registerListener(compassListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    // values[0] of the orientation sensor is the azimuth. Only the latest value is
                    // kept, for the next capture result.
                    directionDegs = sensorEvent.values[0];
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int i) {

                }
            }, mySensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onDestroy() {
        // The compass listener was registered in onCreate, the location updates in getLocation.
        mSensorManager.unregisterListener(compassListener);
        // Undoes the updates registered in getLocation, so this activity is not kept as a location
        // listener after it is destroyed.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Edit sessions get the new_report menu; new photos get new_report_2.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(from_action_edit) {getMenuInflater().inflate(R.menu.new_report, menu);}
        else {getMenuInflater().inflate(R.menu.new_report_2, menu);}

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            // In edit sessions this item is left to the parent class; otherwise it saves the
            // current photo and starts the camera for the next one.
            case R.id.action_takeanother:
              if(from_action_edit)
              {
                  return super.onOptionsItemSelected(item);
              }
               else {
                  // When the user taps the "Take Another" button, we want to save the
                  // information from this photo and then traverse back to the section and take another photo...
                  this.savePhoto();

                  // Recorded before the file and the camera exist, so MediaStore rows added by
                  // this capture have a DATE_ADDED at or after it.
                  this.takePhotoTimestamp = System.currentTimeMillis();
                  // Overwrites any earlier capture Uri; from here on makePhoto stores this new
                  // file instead of storedPhotoUri.
                  this.capturedPhotoUri = createImageFile();
                  if (capturedPhotoUri != null) {
                      Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                      // The camera writes the full image into the pre-created file given as
                      // EXTRA_OUTPUT.
                      photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                      photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedPhotoUri);
                      startActivityForResult(photoIntent, CAPTURE_PHOTO_RESULT_ACTION_CODE);
                  } else {
                      Toast.makeText(AddPhotoDetailstActivity.this, "Unable to create a file to save the photo to...", Toast.LENGTH_SHORT).show();
                  }
              }
                return true;
            // "Next" either finishes through onBackPressed, which saves, or in edit mode saves
            // here and returns startPosition.
            case R.id.action_next:
                // Here the user has indicated that this is the final photo for this section.
                // So we want to quit this activity since there is no necessity to take another photo.
                if (this.categoryAdapter.getCount() == photoCategory.getSelectedItemPosition()) {
                    // Then the user has not selected a photo category.
                    selectedPhotoCategory = null;
                }
                // Not editing: onBackPressed already saves and finishes, and the extra finish()
                // runs right after it.
                if(!editPhoto) {
                    AddPhotoDetailstActivity.this.onBackPressed();
                    AddPhotoDetailstActivity.this.finish();
                }
                else{
                    // savePhoto runs first because it sets startPosition to the new index of the
                    // photo; the result then carries that index.
                    this.savePhoto();
                    setResult(RESULT_OK, (new Intent()).putExtra("startPosition", startPosition)); // Set result code and bundle data for response
                    AddPhotoDetailstActivity.this.finish();
                }
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates an empty JPEG file for the camera to fill and returns its file Uri, or null when the
     * file cannot be created.
     */
    private Uri createImageFile() {
        // In the app local folder for pictures to be written to.
        String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/edrpics/";

        // Stays null on failure; the caller then shows a toast and does not start the camera.
        Uri capturedPhotoFileUri = null;

        File appBasedPicturesDir = new File(imagePath);
        if (!appBasedPicturesDir.exists()) {
            // The result of mkdirs is not checked; a missing folder surfaces as the IOException
            // below.
            appBasedPicturesDir.mkdirs();
        }
        // The name is the current milliseconds plus ".jpg", placed in the edrpics folder under the
        // public Pictures directory.
        File photoFile = new File(appBasedPicturesDir, System.currentTimeMillis() + ".jpg");

        try {
            photoFile.createNewFile();
        } catch (IOException e) {
            return null;
        }
        // A file-scheme Uri, which is why the later rotation code can call getPath() on it
        // directly.
        capturedPhotoFileUri = Uri.fromFile(photoFile);

        return capturedPhotoFileUri;
    }

    /**
     * Degree labels for the spinner. A LinkedList is used, but the only reader is the adapter.
     */
    private List<String> get360Degrees() {
        List<String> list = new LinkedList<>();
        for(int i = 0; i < 360; i++){
            list.add(i + "°");
        }
        return list;
    }

    /**
     * Maps a degree to the nearest of eight 45° sectors, in the same order as
     * convertCardinalToDegrees. Example: 30 → 1, since |30 − 45| = 15. 22 → 0, since 23 > 22.5.
     * 340 → 0, since it is 25 away from 315.
     */
    private int convertDegToClosestDirection(int deg){
        if(Math.abs(deg - 45) <= 22.5){
            return 1;
        }else if(Math.abs(deg - 90) <= 22.5){
            return 2;
        }else if(Math.abs(deg - 135) <= 22.5){
            return 3;
        }else if(Math.abs(deg - 180) <= 22.5){
            return 4;
        }else if(Math.abs(deg - 225) <= 22.5){
            return 5;
        }else if(Math.abs(deg - 270) <= 22.5){
            return 6;
        }else if(Math.abs(deg - 315) <= 22.5){
            return 7;
        }else{
            return 0;
        }
    }

    /**
     * Sets locationPhotoTaken from the intent, the image's EXIF data, the edited photo or a 0,0
     * default, then prints it with four decimals.
     */
    private void displayLocationInformation(){
        // We expect this extra location data to be passed in when the user comes from the photo list
        // after having snapped a photo previously.
        this.locationPhotoTaken =
                this.getIntent().getExtras().getParcelable("locationPhotoTaken");
        // getFloat returns 0 when the extra is missing.
        bearingPhotoTaken = this.getIntent().getExtras().getFloat("bearingPhotoTaken");

        // New photos try an explicit location, then EXIF; edited photos use their stored
        // coordinates unless a location was passed in.
        if (photo == null) {
            // Then this is a fresh photo selection, possibly new, and possibly chosen from the photo library
            if (locationPhotoTaken == null) {
                // No location was passed in, so try to read it from the image itself
                LatLng latAndLon = this.getLocationPhotoTakenFromImage(storedPhotoUri);

                // EXIF coordinates come with the passed bearing; the bearing text itself is left
                // empty in this branch.
                if (latAndLon != null) {
                    locationPhotoTaken = new Location("");
                    locationPhotoTaken.setLatitude(latAndLon.latitude);
                    locationPhotoTaken.setLongitude(latAndLon.longitude);
                    locationPhotoTaken.setBearing(bearingPhotoTaken);
                } else {
                    // With no location anywhere, 0,0 is stored so later code always has an object
                    // to read.
                    locationPhotoTaken = new Location("");
                    locationPhotoTaken.setLatitude(0);
                    locationPhotoTaken.setLongitude(0);
                    locationPhotoTaken.setBearing(0);
                }
            } else {
                // A passed location's own bearing wins over the separate bearing extra.
                if (locationPhotoTaken.hasBearing()) {
                    bearingText.setText(String.valueOf(locationPhotoTaken.getBearing()));
                }else{
                    bearingText.setText(String.valueOf(bearingPhotoTaken));
                }
            }
        } else {
            // We have a photo that is loaded from memory and has been edited.  Get the
            // location information from that photo if available.

            if (locationPhotoTaken == null) {
                // Make a location-based object for from the memory photo
                locationPhotoTaken = new Location("previousLocation");
                locationPhotoTaken.setLatitude(photo.latitude);
                locationPhotoTaken.setLongitude(photo.longitude);
                locationPhotoTaken.setBearing(photo.bearing);
                bearingText.setText(String.valueOf(photo.bearing));
            }
        }

        // Four decimals here; the later updates in onActivityResult print six.
        locationPhotoTakenText.setText(String.format("Latitude: %.4f\nLongitude: %.4f",
                this.locationPhotoTaken.getLatitude(),
                this.locationPhotoTaken.getLongitude()
        ));
    }

  /**
   * Returns the last known fix, trying the network provider first and GPS only when the network
   * gave none. Returns null when both providers are disabled or neither has a fix. It also
   * registers this activity for updates and copies the coordinates into latitude and longitude.
   */
  public Location getLocation() {
        // A fix from an earlier call must not stop GPS from being asked when the network has none.
        location = null;
        // Any exception, including a SecurityException when location permission is missing, is
        // printed and leaves the fix found so far.
        try {
            locationManagerNew = (LocationManager) this
                    .getSystemService(LOCATION_SERVICE);

            // getting GPS status
             isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
             isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, canGetLocation is not touched and null is returned.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {
                this.canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {

                    // The permission check runs before requestLocationUpdates, which throws
                    // without the permission.
                    if(!checkAndRequestPermission()){
                        checkAndRequestPermission();
                    }

                     // Updates arrive at most once a minute and only after 10 m of movement. The
                     // live fixes go to onLocationChanged.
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
                    // Example: network enabled with a cached fix means GPS is never queried. A
                    // network fix of null falls through to GPS.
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
            // Errors are only printed; callers get null or the partial result.
            e.printStackTrace();
        }

        return location;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled activities are ignored, so backing out of the camera or the location picker
        // changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The chosen location replaces the current one and is printed with six decimals.
                case SELECT_LOCATON_RESULT:
                    // Then we should change the location of this photo and re-render the location on the screen

                   locationPhotoTaken = data.getExtras().getParcelable("selectedLocation");

                    locationPhotoTakenText.setText(String.format("Latitude: %.6f\nLongitude: %.6f",
                            locationPhotoTaken.getLatitude(),
                            locationPhotoTaken.getLongitude()
                    ));
                    break;

                // Order matters: the file is rewritten upright before it is decoded for display,
                // then location and bearing are stamped.
                case CAPTURE_PHOTO_RESULT_ACTION_CODE:
                    // When the users uses the camera button we need to go back to that photo. When restarting this activity we are reset.
                    try {
                        Bitmap savedBitmap = null;

                        // With a capture Uri, the freshly taken file is corrected and displayed.
                        // The other branch shows the stored photo. In both, exceptions are printed
                        // and the previous image stays.
                        if (this.capturedPhotoUri == null) {
                            checkForPhotoRotationFix(takePhotoTimestamp,capturedPhotoUri,false);
                            savedBitmap = decodeFile(storedPhotoUri, 512);
                            Log.d("storedPhotoUri ", "" + storedPhotoUri);

                        } else {
                            checkForPhotoRotationFix(takePhotoTimestamp,capturedPhotoUri,false);
                            savedBitmap = decodeFile(this.capturedPhotoUri.toString(), 512);
                            Log.d("capturedPhotoUri ", "" +capturedPhotoUri);
                        }

                        this.photoView.setImageBitmap(savedBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The location step is wrapped separately, so a failure there still lets the
                    // bearing code below run.
                    try {
                          // Without coarse location, a request is launched and no lookup happens,
                          // so currentLocation keeps any earlier value, such as the one from
                          // onConnected.
                          if (ActivityCompat.checkSelfPermission(this, mPermission) != PackageManager.PERMISSION_GRANTED) {
                        //For API >= 23
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_PERMISSION);
                    }
                    else {

                        // A null result leaves the earlier currentLocation in place.
                        Location curLoc = this.getLocation();

                        // Each capture takes the location found now; without one the previous
                        // location stays.
                        if (curLoc != null) {
                            this.currentLocation = curLoc;
                        }
                    }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Folds the compass reading into one turn; for example, 370 becomes 10.
                    float exactDirection = directionDegs % 360;
                    if (exactDirection < 0)
                        exactDirection = 360-exactDirection;
                    // Location and bearing are overwritten only when some location is known;
                    // otherwise both fields keep their previous values.
                    if(this.currentLocation!=null){
                        locationPhotoTaken = this.currentLocation;

                        locationPhotoTakenText.setText(String.format("Latitude: %.6f\nLongitude: %.6f",
                                this.currentLocation.getLatitude(),
                                this.currentLocation.getLongitude()
                        ));

                        // The compass heading at the moment the camera returned becomes the
                        // photo's bearing.
                        bearingText.setText(String.valueOf(exactDirection));
                    }
                    break;

                // The category found by id replaces the spinner's choice; it becomes null when no
                // row has that id.
                case PHOTO_CATEGORY_SELECTION_RESULT:
                    // Once the user returns we want to take that id and save properly into savePhoto
                    int photoCategoryId = data.getExtras().getInt("photoCategoryId");
                    // Once we have the photoCategoryId then we have to get the DBPhotoCategory
                    selectedPhotoCategory = getCategory(photoCategoryId);
                    break;
            }
        }
    }


    /**
     * Adds the file's size to an application-wide counter, finds the photo's rotation, then
     * rewrites the file as an upright JPEG. checkFlag affects nothing here.
     */
    public void checkForPhotoRotationFix(long timeStampWhenClickingPhoto, Uri fullFilePath, Boolean checkFlag) {

        // Orientation is the value sought; size is used to pick out the matching MediaStore row.
        String projection[] = {MediaStore.Images.ImageColumns.ORIENTATION,MediaStore.Images.ImageColumns.SIZE};
        // File length in bytes, or 0 when the file is missing; it is added to the counter even
        // then.
        long size= new File(fullFilePath.getPath()).length();
        oldSize=((EDRApplication)getApplicationContext()).getImageSizeVariable();
        int updatedimageSizeVar= oldSize + (int)size;
        ((EDRApplication)getApplicationContext()).setImageSizeVariable(updatedimageSizeVar);

        // DATE_ADDED is in seconds, so the bound is the capture time in seconds minus one.
        // Example: a timestamp of 5000 ms gives DATE_ADDED >= 4. Rows come newest first.
        Cursor myCursor = getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,  MediaStore.Images.ImageColumns.DATE_ADDED + ">=?",
                new String[]{ String.valueOf((timeStampWhenClickingPhoto / 1000) - 1)}, MediaStore.Images.ImageColumns.DATE_ADDED + " desc");

        // −1 means no MediaStore row matched, which triggers the EXIF fallback.
        int rotation = -1;

        long mediaStoreSize;

        // A zero timestamp skips the MediaStore step entirely.
        if (myCursor != null && timeStampWhenClickingPhoto != 0 && myCursor.getCount() != 0) {
            while (myCursor.moveToNext()) {
                // Only a row whose byte size equals the file's length is trusted as this capture.
                mediaStoreSize = myCursor.getLong(1);
                if(mediaStoreSize==size){
                    rotation = myCursor.getInt(0);
                    break;
                }
            }
        }

        try {


            // The fallback reads EXIF first, then the MediaStore entry for the same Uri.
            if (rotation == -1) {
                rotation = getImageRotation(fullFilePath);
            }

            // Decoded again from the file, so the pixels written back come from this decode.
            Bitmap capturedBitmap = newdecodeFile(fullFilePath.toString(), 512);

            // Only positive rotations such as 90, 180 or 270 rotate the bitmap; 0 writes the
            // pixels back unchanged.
            if (rotation > 1) {

                /*
                    it will set capturedBitmap to original orientation
                 */
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);

                if(getScreenOrientation()== Configuration.ORIENTATION_LANDSCAPE){


                    if(checkFlag){


                    }
                }

                /*
                        it will rotate capturedBitmap in degree
                     */
                Bitmap bmOverlay = Bitmap.createScaledBitmap(capturedBitmap, capturedBitmap.getWidth(), capturedBitmap.getHeight(), true);
                // The matrix rotation swaps width and height for 90 and 270.
                capturedBitmap = Bitmap.createBitmap(bmOverlay, 0, 0, bmOverlay.getWidth(), bmOverlay.getHeight(), matrix, true);
            }

            // Overwrites the captured file in place, at full JPEG quality.
            FileOutputStream out = new FileOutputStream(fullFilePath.getPath());

            // compress writes pixel data without EXIF tags, which is why the rotation is applied
            // to the pixels themselves.
            capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.close();
        } catch (IOException e1) {
            // Only IOException is caught here; the camera-result caller catches anything else.
            Log.e(getClass().getSimpleName(), e1.getMessage());
        }

    }

    /**
     * Returns the rotation in degrees from EXIF, falling back to MediaStore when the tag is
     * undefined. An unreadable file gives 0.
     */
    public int getImageRotation(Uri fullpath) {

        int val = -1;

        ExifInterface ei = null;
        try {
            ei = new ExifInterface(fullpath.getPath());
            // ORIENTATION_UNDEFINED is 0, so the check below catches both a missing tag and an
            // explicit undefined tag.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            if(orientation==0){
                orientation=  getRotationFromMediaStore(fullpath);
            }
            else{
                // Example: ORIENTATION_ROTATE_90 becomes 90. Flip tags and normal orientation
                // become 0.
                orientation=  exifToDegrees(orientation);
            }
            return  orientation;

        } catch (IOException e) {
        }

        // Reached only when reading EXIF throws IOException.
        val=0;
    return  val;



    }
    /**
     * Queries the given Uri itself and returns the ORIENTATION column of its first row; a null
     * cursor gives 0.
     */
    public int getRotationFromMediaStore(Uri imageUri) {
        String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
        Cursor cursor = ((EDRApplication) getApplicationContext()).getContentResolver().query(imageUri, columns, null, null, null);
        if (cursor == null) return 0;

        cursor.moveToFirst();

        int orientationColumnIndex = cursor.getColumnIndex(columns[1]);
        // Reads the first row after moveToFirst, without checking whether a row exists.
        return cursor.getInt(orientationColumnIndex);
    }

    /**
     * Raw EXIF orientation tag, or −1 when the tag is absent; no degree conversion is done.
     */
    private int getExifOrientationAttribute(Uri capturedPhotoUri) throws IOException {
        ExifInterface exif = new ExifInterface(capturedPhotoUri.getPath());
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
    }

    /**
     * When the user hits the back button we have to make sure to save the information from this photo.
     */
    @Override
    public void onBackPressed(){
        // The save runs before super, so the preferences are written before the activity finishes.
        this.savePhoto();
        super.onBackPressed();
    }

    /**
     * Loads all sections from "currentEdits", gathers every caption for duplicate checks, adds or
     * replaces this photo in its section, writes the list back and clears the form.
     */
    private void savePhoto() {
        Gson gson = new Gson();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Type type = new TypeToken<List<TransientSection>>(){}.getType();
        // The default "[]" handles a missing key. Gson can still return null for stored "null",
        // hence the check below.
        List<TransientSection> sections =
                gson.fromJson(sp.getString("currentEdits", "[]"), type);

        // Figure out the section we are looking to modify.
        if (sections == null) {
            sections = new ArrayList<>();
        }

        // itTrSec walks every section to pool all photos, not just the one being edited.
        itTrSec = sections.iterator();

        TransientSection trs;

        reportPhotoList = new ArrayList<TransientPhoto>();
        reportCaptionList = new ArrayList<String>();

        // Sections or photo lists that are null are skipped, so an empty store leaves both lists
        // empty.
        while(itTrSec.hasNext()) {

            trs = itTrSec.next();

            if(trs!=null&&reportPhotoList!=null) {
                if (trs.photos != null)
                    reportPhotoList.addAll(trs.photos);
            }

        }

        // The caption list is built once per save, before this photo is added, so the new caption
        // is checked only against earlier ones.
        for (TransientPhoto transientPhoto :reportPhotoList) {
            reportCaptionList.add(transientPhoto.caption);
            Log.d("Transient count ",""+ reportPhotoList.size());
        }

        // A probe that carries only the id. indexOf relies on TransientSection equality to match
        // the stored section with that id.
        TransientSection s = new TransientSection(sectionIdToEdit);
        int index = sections.indexOf(s);

        // Found: work on the stored section object. Not found: the probe itself becomes the new
        // section.
        if (index > -1) {
            // Then we have a correct section to work with, so we can add our photo to TransientSection's PhotoList
            s = sections.get(index);

            if (s.photos == null) {
                // Then this is the first photo added to the section.
                s.photos = new ArrayList<>();
            }

            // Since in the transienSection model the photos list is unique by storedPhotoUri, we need to be able to update
            // a photo by removing it from the back list and adding the new one created by makePhoto().
            // Since we cannot figure out which to possibly remove return a transientPhoto with only the storedPhotoUri
            TransientPhoto removalPhoto = new TransientPhoto();
            // A photo carrying only the URI is enough for indexOf, because photos in a section
            // match on storedPhotoUri.
            removalPhoto.storedPhotoUri = storedPhotoUri;

            // Here we are hoping to return the index in the photos array with a storedPhotoUri equal to what is set above.
            int removalIndex = s.photos.indexOf(removalPhoto);

            // Only edits started from an existing photo replace their entry. Other saves always
            // append, even when the URI matches.
            if (from_action_edit && removalIndex > -1) {
                // Then we are removing so it can be remade from the makePhoto function
                // If removal index is -1 then the above search (based on storedPhotoUri)
                // found nothing meaning that this is a new photo. Its own caption no longer
                // counts as a duplicate.
                reportCaptionList.remove(s.photos.remove(removalIndex).caption);
            }

            // makePhoto reads reportCaptionList after the removal above, so an edit can keep its
            // own caption without a suffix.
            TransientPhoto photo = makePhoto();
            // Now we can create our new TransientPhoto to be added as long as we know the destination and useful properties.
            s.photos.add(photo);
            // indexOf returns the first equal entry; when no other photo shares the URI, that is
            // the last index.
            if (editPhoto) {
                startPosition = s.photos.indexOf(photo);
            }
            // We add it back to the sections list.
            sections.remove(s);
            // Removing and re-adding moves the edited section to the end of the stored list.
            sections.add(s);
        } else {
            // Then there is no TransientSection for this id in the CurrentEdits list, so we must create it.
            s.photos = new ArrayList<>();
            // A brand-new section starts with just this photo.
            s.photos.add(makePhoto());
            sections.add(s);
        }
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("currentEdits", gson.toJson(sections));
        // commit writes synchronously, so the data is on disk before a following finish().
        editor.commit();

        // The form is reset for the next photo; the location and bearing fields are not reset.
        photoCaptionText.setText("");
        // Back to the placeholder position, which "Next" reads as no category.
        photoCategory.setSelection(categoryAdapter.getCount());
    }

    /**
     * Builds the photo from the current form. Over-long captions are kept after a toast, and
     * captions already in the report get a count suffix.
     */
    private TransientPhoto makePhoto() {
        TransientPhoto photo = new TransientPhoto();
        // The 250-character limit only shows a toast; the full caption is still stored.
        if(photoCaptionText.getText().toString().length()>250)
        {
            Toast.makeText(AddPhotoDetailstActivity.this, "Exceed Maximum allowable caption length", Toast.LENGTH_LONG).show();
        }
        photo.caption = photoCaptionText.getText().toString();
        int freq = Collections.frequency(reportCaptionList, photo.caption);
        // Captions already used in the report get a numeric suffix
        int count = 1;
        // Substring matches count, not just equal captions. Example: existing "Roof", "Roof_2",
        // "Wall" and a new "Roof" give count 3, so the caption becomes "Roof_3".
        for (int j = 0; j < reportCaptionList.size(); j++) {
            // An empty caption is contained in every caption, so with two earlier captions it
            // becomes "_3".
            if (reportCaptionList.get(j).contains(photo.caption)) {
                ++count;
            }
        }
        if (count > 1) {
            photo.caption = photo.caption + "_" + count;
        }
        // With no category chosen, categoryId keeps the default that TransientPhoto gives it.
        if (selectedPhotoCategory != null) {
            photo.categoryId = selectedPhotoCategory.categoryId;
        }
        // Edits keep the photo's saved id; new photos use 0.
        photo.savedPhotoId = this.photo == null ? 0 : this.photo.savedPhotoId;
        // A capture made during this session replaces the original URI in the saved photo.
        if (capturedPhotoUri == null) {
            photo.storedPhotoUri = storedPhotoUri;
        } else {
            photo.storedPhotoUri = capturedPhotoUri.toString();
        }

        String bearingString = bearingText.getText().toString().trim();
        // The text is written only by this screen's code, as a float string or empty; empty leaves
        // the bearing at its default.
        if(!TextUtils.isEmpty(bearingString)){
            photo.bearing = Float.valueOf(bearingString);
        }

        // Always true once displayLocationInformation has run.
        if (locationPhotoTaken != null) {
            photo.latitude = locationPhotoTaken.getLatitude();
            photo.longitude = locationPhotoTaken.getLongitude();
        }

        // includeInSection is left at its default when the switch was hidden.
        if (hasPhotosFlag) {
            photo.includeInSection = this.includeInSectionFlag;
        }

        return photo;
    }

    private DBPhotoCategory getCategory(int categoryId) {
        // Returns the single row whose CategoryId matches, or null when there is none.
        return new Select().from(DBPhotoCategory.class).where("CategoryId=?", categoryId).executeSingle();
    }

    /**
     * Reads the GPS coordinates from the image's EXIF data; any failure or a missing tag returns
     * null.
     */
    private LatLng getLocationPhotoTakenFromImage(String storedPhotoUri) {
        // EXIF reading needs a file path, so content Uris are first resolved to one.
        String imagePath = this.getRealPathFromURI(Uri.parse(storedPhotoUri));
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            float[] latlng = new float[2];
            // getLatLong fills the array and returns false when the GPS tags are absent.
            if (exif.getLatLong(latlng)) {
                // Return the location wrapped in a Google Maps object so that the caller doesn't need
                // to know about the Android location object.
                return new LatLng(latlng[0], latlng[1]);
            }
        }catch(IllegalArgumentException e){
            Log.e(PhotoDetailsActivity.class.getSimpleName() + ":locationFromPhoto:", e.getMessage());
        }catch(IOException ioe){
            Log.e(PhotoDetailsActivity.class.getSimpleName() + ":locationFromPhoto:", ioe.getMessage());
        }
        // Reached both when no GPS tags exist and after a logged exception.
        return null;
    }

    /**
     * Turns a Uri into a file path: content Uris through the MediaStore DATA column, other schemes
     * through getPath().
     */
    public String getRealPathFromURI(Uri contentUri) {
        String retVal;
        // compareTo equals 0 only for the exact scheme "content".
        if (contentUri.getScheme().compareTo("content")==0)
        {
            Cursor cursor = getContentResolver().query(contentUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                cursor.moveToFirst();
                retVal =  cursor.getString(column_index);
            } else
                retVal = null;


            // When no DATA path is found, the Uri path is used instead, and a persistable grant is
            // taken on API 19 and above.
            if (retVal == null) {
                retVal = contentUri.getPath();

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Take a persistable read/write grant on the Uri
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

                    // Requests both read and write as persistable permissions.
                    this.getContentResolver().takePersistableUriPermission(contentUri, takeFlags);
                }
            }
        }
        else
        {
            retVal = contentUri.getPath();
        }
        return retVal;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a capture Uri exists; both onCreate and onRestoreInstanceState read
        // this key.
        if(this.capturedPhotoUri != null)
         outState.putString("cameraImageUri", capturedPhotoUri.toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so capturedPhotoUri is restored for the camera result that follows.
        if(savedInstanceState.containsKey("cameraImageUri"))
          capturedPhotoUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
    }

    /**
     * Checks coarse location, camera, and storage write and read. All missing ones are requested
     * together; it returns false whenever any was missing.
     */
    private boolean checkAndRequestPermission(){

        int accessCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        int writeExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int camera=ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        List<String> listPermissionsNeeded = new ArrayList<String>();

        if (accessCoarseLocation!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (camera!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (writeExternalStorage!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (readExternalStorage!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // The request is asynchronous; the answer comes later in onRequestPermissionsResult.
        if (!listPermissionsNeeded.isEmpty())
        {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_CODE_PERMISSION);
            return false;
        }

        return true;

    }
    @Override
    public  void  onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d("Enter", "onRequestPermissionsResult: ");
        switch (requestCode)
        {
            case REQUEST_CODE_PERMISSION:

                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // An empty result means the request was interrupted, so nothing is logged.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);

                        // Checked after each entry, so the outcome reflects the results applied so
                        // far.
                        if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                ) {
                            Log.d("Permission Granted", "onRequestPermissionsResult: ");

                        } else {
                            Log.d("Some", "onRequestPermissionsResult: ");
                            // A rationale for any one of the four permissions selects this branch.
                            // The listener below is only built here, and nothing in this branch
                            // displays it.
                            if (
                                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        switch (i)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                checkAndRequestPermission();

                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };

                            }
                            else {
                                // When no rationale is available, the user is sent to Settings.
                                Toast.makeText(AddPhotoDetailstActivity.this, "Go to Settings and enable Permissions", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
        }
    }
    /**
     * Same check and request as checkAndRequestPermission, with the storage permissions in the
     * opposite order; onConnected uses this one.
     */
    private boolean checkAndRequestPermissions() {
        int accessCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int readExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int camera=ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        List<String> listPermissionsNeeded = new ArrayList<String>();
        if (accessCoarseLocation!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (camera!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (readExternalStorage!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writeExternalStorage!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty())
        {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_CODE_PERMISSION);
            return false;
        }
        return true;
    }
    /**
     * The permission the camera result checks before looking up a location.
     */
    String mPermission=Manifest.permission.ACCESS_COARSE_LOCATION;

    /**
     * Takes the LocationClient's last location, but only when all four permissions are already
     * granted.
     */
    public void onConnected() {
        if (!checkAndRequestPermissions()) {
            checkAndRequestPermissions();
        }
        // A third check; the location is read only when it returns true.
        if(checkAndRequestPermissions())
            currentLocation = locationClient.getLastLocation();
    }

    /**
     * Play Services entry point, delegating to the no-argument onConnected.
     */
    @Override
    public void onConnected(Bundle bundle) {
        onConnected();
    }
    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Inverse of convertDegToClosestDirection: positions 1 to 7 give 45 times the position, for
     * example 5 → 225. Position 0 or any other value gives 0.
     */
    private float convertCardinalToDegrees(int selectedPosition) {
        float result = 0;
        switch (selectedPosition) {
            case 1:
                result = 45;
                break;
            case 2:
                result = 90;
                break;
            case 3:
                result = 135;
                break;
            case 4:
                result = 180;
                break;
            case 5:
                result = 225;
                break;
            case 6:
                result = 270;
                break;
            case 7:
                result = 315;
                break;
        }
        return result;
    }

    /**
     * Only the three rotate tags map to degrees; any other value, including flips, gives 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;

    }

    /**
     * Live fixes are not stored; getLocation reads only the last known fix.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Provider status changes do not affect this screen.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    /**
     * Provider changes are not tracked; getLocation checks whether each provider is enabled every
     * time it runs.
     */
    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
