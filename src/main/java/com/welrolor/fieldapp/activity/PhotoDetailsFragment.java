/*
 * Shows the photos of one report section in a grid and lets the user add photos from the camera or
 * the document picker, or remove them. The section comes from the report id and position in the
 * fragment arguments. The grid merges that section's database photos with unsaved edits, which are
 * kept as a JSON list of TransientSection objects under the "currentEdits" key of the default
 * shared preferences, and each merge or delete writes that list back. A capture is saved to a new
 * file in the public Pictures/edrpics folder. Each returned image opens AddPhotoDetailstActivity
 * with the section id and image URI; a capture also sends the last known location and the heading
 * from an orientation-sensor listener. onCreateView must run first, since it loads currentSection
 * and creates the views and clients that later callbacks use, and onResume reloads the section and
 * rebuilds the grid.
 */
package com.welrolor.fieldapp.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.TransientPhoto;
import com.welrolor.fieldapp.model.TransientSection;
import com.welrolor.fieldapp.model.db.Photo;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.model.db.Section;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for both buttons, as the LocationListener for the platform provider
 * registrations, and as the Play services connection callbacks; the location and connection
 * callbacks themselves all do nothing.
 */
public class PhotoDetailsFragment extends EDRFragment implements View.OnClickListener, LocationListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    Button capturePhoto;
    GridView imageGallery;
    Button uploadPhoto;
    ImageView imageView;
    String mCurrentPhotoPath;
    /**
     * Items bound to the grid. The adapter holds this same list object, so each rebuild replaces
     * the list rather than editing it.
     */
    private List<TransientPhoto> galleryItems;
    private ImageGalleryAdapter imageAdapter;
    private Report selectedReport;
    /**
     * Index into the report's sections, taken from the "position" argument. It keeps its last
     * value, initially 0, when the arguments lack that key.
     */
    private int positionOfCurrentSection;
    private Section currentSection;
    /**
     * Photo picked for deletion. The delete button copies it from selectedPhoto, and the dialog's
     * delete handlers read it.
     */
    TransientPhoto currentPhoto;
    /**
     * Latest azimuth in degrees from the orientation sensor, read when a capture returns in order
     * to compute the bearing.
     */
    private float directionDegs;
    private LocationClient locationClient;
    private LocationManager locationManager;
    private String provider;
    private Location currentLocation;
    /**
     * Request codes passed with startActivityForResult and compared in onActivityResult to tell a
     * camera capture from a picker selection.
     */
    private static final int CAPTURE_PHOTO_RESULT_ACTION_CODE = 1888;
    private static final int SELECT_PHOTO_RESULT_ACTION_CODE = 4001;
    /**
     * Set when the capture button is pressed. It stays 0 until the first capture and is also
     * passed along with picker results.
     */
    private long takePhotoTimestamp;
    /**
     * The request code of every permission request here, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION = 2;
    /**
     * Written by getLocation. canGetLocation becomes true when either provider is enabled and is
     * never reset here.
     */
    Boolean isGPSEnabled, isNetworkEnabled, canGetLocation;
    private SensorManager mSensorManager;
    private SensorEventListener compassListener;
    /**
     * Position paired with selectedPhoto. It is reset to 0 before each rebuild of the grid and
     * overwritten with each bound position by getView.
     */
    int startPosition;
    /**
     * Last result of getLocation; latitude and longitude are copied from it whenever it is
     * non-null.
     */
    Location location;
    double latitude;
    double longitude;
    /**
     * Written by displayGallery and by every getView call, so it holds the last photo bound rather
     * than one the user chose.
     */
    TransientPhoto selectedPhoto;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    // Declaring a Location Manager
    protected LocationManager locationManagerNew;

    /**
     * File URI given to the camera as its output. It is kept across instance state so the result
     * can still find the file after the fragment is recreated.
     */
    private Uri capturedPhotoUri;
    private Uri imageGalleryStoredPhotoUri;
    /**
     * The only permission checked before the location is read for a capture.
     */
    String mPermission = Manifest.permission.ACCESS_COARSE_LOCATION;

    /**
     * Loads the section and registers the compass before returning the layout, so currentSection
     * and directionDegs are ready before any button can be pressed.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!checkAndRequestPermission()) {
            checkAndRequestPermission();
        }
        // Restores the capture target saved by onSaveInstanceState, for a camera result that
        // arrives after the fragment was recreated.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("uri")) {
                String uriString = savedInstanceState.getString("uri");
                if (uriString != null) {
                    capturedPhotoUri = Uri.parse(uriString);
                }
            }
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        startPosition = 0;
        View view = inflater.inflate(R.layout.photo_detail, container, false);
        imageGallery = (GridView) view.findViewById(R.id.imagegallery);
        capturePhoto = (Button) view.findViewById(R.id.capturephoto);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Provider used only by the registrations in onResume and onPause.
        provider = LocationManager.GPS_PROVIDER;
        // The fragment serves as both the connection listener and the failure listener. The client
        // is connected in onResume and disconnected in onPause.
        locationClient = new LocationClient(getActivity(), this, this);
        uploadPhoto = (Button) view.findViewById(R.id.uploadfromgallery);
        capturePhoto.setOnClickListener(this);
        uploadPhoto.setOnClickListener(this);
        getCurrentSection();
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ORIENTATION reports azimuth, pitch and roll, and values[0] is the azimuth in
        // degrees. Without such a sensor no listener is registered and directionDegs stays 0.
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        if (sensors.size() > 0) {
            mSensorManager.registerListener(compassListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    directionDegs = event.values[0];
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int i) {

                }
            }, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
        }
        return view;

    }

    /**
     * Checks the four permissions the screen uses and asks for all missing ones in a single
     * request. The answer arrives later in onRequestPermissionsResult, so false means at least one
     * permission was missing at the time of the call, not that the user refused it. The method
     * returns true only when all four are already granted.
     */
    private boolean checkAndRequestPermission() {
        int locationPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        int storageReadPermission =ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int storageWritePermission =ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.CAMERA);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (storageReadPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (storageWritePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Nothing is requested when the list is empty, so once all four are granted, repeated
        // calls only return true.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_PERMISSION);
            return false;
        }
        return true;
    }

    /**
     * The map starts with all four permissions granted and is then overwritten with the answers,
     * so a permission that was not part of this request counts as granted. When one is refused,
     * either a click listener that requests again on the positive button is built, or, when no
     * rationale is due, the user is told to enable permissions in Settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d("Enter", "onRequestPermissionsResult: ");
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            // An empty result array skips all handling.
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                    if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // shouldShowRequestPermissionRationale is false after the user refuses
                        // permanently, which is the case where only Settings can still grant the
                        // permission.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)
                                || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            DialogInterface.OnClickListener listerner = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            checkAndRequestPermission();
                                            break;
                                    }
                                }
                            };
                        } else {
                            Toast.makeText(getActivity(), "Go to Settings and enable Permissions", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets selectedReport and currentSection from the arguments. Without both keys, the report id
     * stays 0 and the position keeps its previous value. The section is then taken from the
     * report's sections at that position.
     */
    private void getCurrentSection() {
        //get the report id to open
        Bundle args = getArguments();
        long reportIdToView = 0L;
        if (args != null && args.containsKey("reportIdToView") && args.containsKey("position")) {
            reportIdToView = args.getLong("reportIdToView");
            positionOfCurrentSection = args.getInt("position");
        }
        selectedReport = Report.load(Report.class, reportIdToView);
        currentSection = selectedReport.sections().get(positionOfCurrentSection);
    }

    /**
     * Display the current Section and the Section's photos
     */
    private void displayCurrentSection() {
        //get the report id to open
        Bundle args = getArguments();
        long reportIdToView = 0L;
        if (args != null && args.containsKey("reportIdToView") && args.containsKey("position")) {
            reportIdToView = args.getLong("reportIdToView");
            positionOfCurrentSection = args.getInt("position");
        }

        // Repeats getCurrentSection's lookup and then rebuilds the grid. onResume calls this each
        // time the fragment resumes.
        selectedReport = Report.load(Report.class, reportIdToView);
        currentSection = selectedReport.sections().get(positionOfCurrentSection);
        displayGallery();
    }

    /**
     * Display the photo gallery
     */
    private void displayGallery() {
        // startPosition is 0 on both paths into here, so selectedPhoto starts as the first item.
        // With an empty list, selectedPhoto keeps its previous value.
        galleryItems = getGalleryItemsToDisplay();
        if (galleryItems.size() != 0) {
            selectedPhoto = galleryItems.get(startPosition);
        }
        // The resource id 0 is never inflated by the base class, because getView is overridden and
        // inflates row_grid itself.
        imageAdapter = new ImageGalleryAdapter(getActivity().getBaseContext(), 0, galleryItems);
        imageGallery.setAdapter(imageAdapter);

    }

    /**
     * Get the transient edits already made for the current section, or null if there are none
     */
    private TransientSection getTransientSection() {
        // Parses the whole edit list on each call and returns an element of that fresh copy, so
        // changes to it persist only when a list is written back.
        TransientSection ts = null;
        Gson gson = new Gson();
        List<TransientSection> currentEdits = gson.fromJson(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("currentEdits", "[]"),
                new TypeToken<List<TransientSection>>() {
                }.getType());
        TransientSection transientSectionParm = new TransientSection(currentSection.getId());
        if (currentEdits != null) {
            // The probe carries only the section id, so finding the section depends on
            // TransientSection's equals matching on that id.
            int index = currentEdits.indexOf(transientSectionParm);
            if (index > -1) {
                ts = currentEdits.get(index);
            }
        }
        return ts;
    }

  /**
   * Get a List of TransientPhoto objects to display in the gallery.
   */
    private List<TransientPhoto> getGalleryItemsToDisplay() {
        // Builds the grid list in two passes, unsaved photos first and then the section's saved
        // photos, and writes the merged list back as this section's edits.
        List<TransientPhoto> galleryItems = new LinkedList<TransientPhoto>();
        TransientSection ts = getTransientSection();
        if (ts != null && ts.photos != null && ts.photos.size() > 0) {
            for (TransientPhoto tp : ts.photos) {
                // A transient copy of a saved photo that the user deleted is left out by its saved
                // id.
                if (ts.savedPhotosToDelete != null && ts.savedPhotosToDelete.contains(tp.savedPhotoId)) {
                    continue;
                }
                galleryItems.add(tp);
            }
        }

        boolean existingPhotoUnsavedPhotoExist = false;
        List<Photo> savedPhotos = currentSection.photos();
        if (savedPhotos != null && savedPhotos.isEmpty() == false) {
            for (Photo p : savedPhotos) {
                TransientPhoto savedPhoto = new TransientPhoto();
                savedPhoto.savedPhotoId = p.getId();
                savedPhoto.caption = p.caption;
                savedPhoto.latitude = p.latitude;
                savedPhoto.longitude = p.longitude;
                savedPhoto.bearing = p.bearing;
                if (p.photoCategory != null) {
                    savedPhoto.categoryId = p.photoCategory.categoryId;
                }
                // includeInSection is copied only for sections that have photos; otherwise the new
                // object's default is kept.
                if (currentSection.hasPhotos) {
                    savedPhoto.includeInSection = p.includeInSection;
                }
                savedPhoto.storedPhotoUri = p.photoUri;
                // Saved photos marked for deletion in the edits are skipped before the duplicate
                // check.
                if (ts != null && ts.savedPhotosToDelete != null && ts.savedPhotosToDelete.contains(savedPhoto.savedPhotoId)) {
                    continue;
                }
                //make sure the photo isn't already in the list from the transients list
                TransientPhoto fromListToCompare = new TransientPhoto();
                fromListToCompare.storedPhotoUri = savedPhoto.storedPhotoUri;
                int existsInListIndex = galleryItems.size() > 0 ? galleryItems.indexOf(fromListToCompare) : -1;

                if (existsInListIndex == -1) {
                    galleryItems.add(savedPhoto);
                }
                // Set for every saved photo not marked deleted, including those skipped as
                // duplicates, so any such photo triggers the write-back.
                existingPhotoUnsavedPhotoExist = true;
            }
        }
        // Example: the edits hold photo A with URI a, and the database holds P1 with URI a, P2
        // with URI b and P3, which is marked deleted. The list becomes A then P2, and P3 is
        // dropped. That pair is stored as the section's photos, so later loads find P2 among the
        // edits and skip its database copy as a duplicate.
        if (existingPhotoUnsavedPhotoExist && galleryItems.size() > 0) {
            //this means we have an existing hybrid transient section that needs to be saved to transients
            List<TransientSection> currentEdits = getTransientEdits();
            TransientSection newTransient = null;
            int indexOfEditsTs = -1;
            if (ts == null) {
                newTransient = new TransientSection(currentSection.getId().longValue());
            } else {
                newTransient = ts;
                // ts came from a separate parse, so its place in this freshly read list has to be
                // found by equals again.
                indexOfEditsTs = currentEdits.indexOf(newTransient);
            }
            //go ahead and add the photos and save
            if (newTransient.photos == null) {
                newTransient.photos = new ArrayList<TransientPhoto>();
            } else {
                // Clearing the old list does not touch galleryItems, which is a separate
                // LinkedList; the next line then replaces the list outright.
                newTransient.photos.clear();
            }
            newTransient.photos = galleryItems;
            if (indexOfEditsTs > -1) {
                currentEdits.set(indexOfEditsTs, newTransient);
            } else {
                currentEdits.add(newTransient);
            }
            //save the newTransient list
            saveTransients(currentEdits);
        }

        return galleryItems;
    }

    /**
     * Writes the given list under "currentEdits", and writes that JSON string encoded again as a
     * JSON string under "TotalEdits". Returns whether the synchronous commit succeeded.
     */
    private boolean saveTransients(List<TransientSection> parmTransients) {
        boolean result = false;
        Gson gson = new Gson();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).edit();
        String transientEdits = gson.toJson(parmTransients);
        Log.e("gson Data", "" + transientEdits);
        editor.putString("currentEdits",
                transientEdits);
        editor.putString("TotalEdits",
                gson.toJson(transientEdits));

        if (editor.commit()) {
            result = true;
        }
        return result;
    }

    /**
     * Creates an empty JPEG file named by the current time in milliseconds inside Pictures/edrpics
     * on shared storage, creating the folder first if it is absent. Returns the file's URI, or
     * null when the file cannot be created.
     */
    private Uri createImageFile() {
        String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/edrpics/";
        File file = new File(imagePath);

        if(!file.exists())
            file.mkdirs();

        // Example: a time of 1234567 ms gives 1234567.jpg. Two presses within the same millisecond
        // would name the same file.
        File newFile = new File(file, System.currentTimeMillis() + ".jpg");
        try
        {
            newFile.createNewFile();

        }catch(IOException e)
        {
            return null;
        }

        return Uri.fromFile(newFile);
    }
    ;


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.capturephoto:
                // Recorded before launching, so the result handler receives the moment of the
                // press.
                takePhotoTimestamp = System.currentTimeMillis();
                capturedPhotoUri = createImageFile();
                if (capturedPhotoUri != null) {

                    // The camera writes into capturedPhotoUri through EXTRA_OUTPUT, so the result
                    // intent's data is not read for captures.
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedPhotoUri);
                    // Started from the activity, so the result reaches the activity's
                    // onActivityResult, which must hand it to this fragment for the details screen
                    // to open.
                    getActivity().startActivityForResult(takePictureIntent, CAPTURE_PHOTO_RESULT_ACTION_CODE);

                } else {

                    Toast.makeText(getActivity(), "Unable to create a file to save the photo to...", Toast.LENGTH_SHORT).show();

                }

                break;
            case R.id.uploadfromgallery:

                // let the user select one or more images
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // The picker may return several images. The persistable grant flag is requested so
                // that onActivityResult can take a lasting grant for each URI.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.setType("image/*");

                int orientation = getScreenOrientation();
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    getActivity().startActivityForResult(intent,
                            SELECT_PHOTO_RESULT_ACTION_CODE);
                } else {
                    getActivity().startActivityForResult(intent,
                            SELECT_PHOTO_RESULT_ACTION_CODE);
                }

                break;
            default:
                // Reached only for views other than the two buttons registered with this listener.
                Toast.makeText(getActivity(), "Invalid ID", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does nothing unless the result is RESULT_OK. Both request codes share a base intent
        // carrying the section id and its hasPhotos flag. A capture adds its file URI, location
        // and bearing and opens one details screen, while a picker result opens one screen per
        // image.
        if (resultCode == getActivity().RESULT_OK) {
            Intent intent = new Intent(getActivity(), AddPhotoDetailstActivity.class);
            intent.putExtra("hasPhotos", currentSection.hasPhotos);
            intent.putExtra("sectionIdToEdit", currentSection.getId().longValue());
            if (requestCode == CAPTURE_PHOTO_RESULT_ACTION_CODE) {
                checkForPhotoRotationFix(takePhotoTimestamp, capturedPhotoUri, false);
                intent.putExtra("storedPhotoUri", capturedPhotoUri.toString());
                try {
                    // Only coarse location is checked here. When it is missing, a request is sent
                    // and getLocation is not called for this capture.
                    if (ActivityCompat.checkSelfPermission(getActivity(),mPermission) != PackageManager
                            .PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission
                                .ACCESS_COARSE_LOCATION},REQUEST_CODE_PERMISSION);
                    }
                    else {
                        Location location = getLocation();
                        // currentLocation is assigned only here. Each photo takes the fix found
                        // now; without one it keeps the previous photo's, which may be null.
                        if (location != null) {
                            currentLocation = location;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Java's remainder keeps the dividend's sign, so 360 becomes 0 and a negative
                // heading stays negative for the next check.
                float bearing = directionDegs % 360;
                if (bearing < 0) {
                    bearing = 360 - bearing;
                }
                // Location is Parcelable, so it travels as an extra. It is null when no location
                // has been found since the fragment was created.
                intent.putExtra("locationPhotoTaken", currentLocation);
                intent.putExtra("bearingPhotoTaken", bearing);
                startActivity(intent);
            } else if (requestCode == SELECT_PHOTO_RESULT_ACTION_CODE) {
                // The picker allows several images: they come as clip data, a single one may come
                // as the data alone. Each opens its own details screen.
                ClipData picked = data.getClipData() != null ? data.getClipData() : ClipData.newRawUri(null, data.getData());
                for (int i = 0; i < picked.getItemCount(); i++) {
                    Uri uriFromIntent = picked.getItemAt(i).getUri();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Taking the read and write grant keeps the URI usable by later screens
                        // and after a restart, as long as the picker offered a persistable grant.
                        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        getActivity().getContentResolver().takePersistableUriPermission(
                                uriFromIntent, takeFlags);
                    }
                    checkForPhotoRotationFix(takePhotoTimestamp, uriFromIntent, true);
                    // Each URI gets its own copy of the base intent, so every details screen sees
                    // the same section extras with only its own storedPhotoUri.
                    startActivity(new Intent(intent).putExtra("storedPhotoUri", uriFromIntent.toString()));
                }
            }

        }
    }

    /**
     * The network provider is tried first, and GPS only when it gives no location. Each
     * enabled provider also registers this fragment for updates every minute or 10 m. The value
     * returned is the provider's last known location, which may be stale or null. Exceptions are
     * swallowed, and the location field keeps whatever this call stored before them.
     */
    public Location getLocation() {
        // A fix from an earlier call must not stop GPS from being asked when the network has none.
        location = null;
        try {
            // A second handle to the same system service. Enablement is read through
            // locationManager, while updates and last known locations go through this handle.
            locationManagerNew = (LocationManager) getActivity()
                    .getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, nothing is registered and the method returns null.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {
                this.canGetLocation = true;
                if (isNetworkEnabled) {

                    // The permission request is asynchronous, so the registration below still
                    // runs. Without the permission it throws, and the outer catch returns whatever
                    // was stored so far.
                    if (!checkAndRequestPermission()){
                        checkAndRequestPermission();
                    }
                    // Registers this fragment, whose onLocationChanged does nothing, so only
                    // getLastKnownLocation supplies the returned value.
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
                    // Skipped when the network provider gave a location in this call.
                    if (location == null) {
                        locationManagerNew.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS", "GPS Enabled");
                        if (locationManagerNew != null) {
                            // A GPS provider with no stored location leaves this null, and the
                            // method then returns null.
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
     * Copies the image behind a URI into the shared media store and returns the new entry's URI
     * string. Returns null when the URI has no authority or cannot be opened.
     */
    public static String getImageUrlWithAuthority(Context context, Uri uri) {
        InputStream is = null;
        if (uri.getAuthority() != null) {
            try {
                is = context.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                return writeToTempImageAndGetPathUri(context, bmp).toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed on both the success path and the failure path.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Inserts the bitmap into the shared image store with the title "Title" and no description,
     * then parses the returned URI string.
     */
    public static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Writes the bitmap at JPEG quality 100 to profile.jpg in the app-private imageDir folder,
     * replacing any earlier file of that name. It returns the folder's path, not the file's, so a
     * caller must append the file name.
     */
    private String saveToInternalStorage(Bitmap bitmapImage) {
        ContextWrapper cw = new ContextWrapper(getContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, "profile.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the capture target needs saving here; the section is reloaded from the arguments in
        // onCreateView and onResume.
        if (capturedPhotoUri != null) {
            savedInstanceState.putString("uri", capturedPhotoUri.toString());
        }
    }

    /**
     * Marks currentPhoto's saved id for deletion in this section's edits, creating the edits entry
     * or its set when absent, and stores the result. getGalleryItemsToDisplay then leaves the
     * photo out; the database row itself is not changed here.
     */
    private void addSavedPhotoToDeletes(){
      //logic for deleting from the gallary and adding saved photo to the savedphotosToDelete array
        TransientSection ts = getTransientSection();
        if (ts == null) {
            ts = new TransientSection(currentSection.getId().longValue());
            ts.savedPhotosToDelete = new HashSet<Long>();
        } else if (ts.savedPhotosToDelete == null) {
            ts.savedPhotosToDelete = new HashSet<Long>();
        }
        // The set ignores an id that is already present, so deleting the same photo twice leaves
        // one entry.
        ts.savedPhotosToDelete.add(currentPhoto.savedPhotoId);
        List<TransientSection> currentEdits = getTransientEdits();
        if (currentEdits == null) {
            currentEdits = new ArrayList<TransientSection>();
        }

        updateTransientSection(ts);
    }

    /**
     * Removes currentPhoto from this section's transient photos and stores the result; with no
     * edits entry for the section, nothing changes. The object comes from the grid, not from this
     * freshly parsed list, so it is found only through TransientPhoto's equals.
     */
    private void deleteTransientPhoto(){
      //Logic for remove photo array from delete photo from galary
        TransientSection ts = getTransientSection();
        if(ts != null) {
            Log.e("current photo", "inside delete transient " + currentPhoto.savedPhotoId + currentPhoto.storedPhotoUri);
            Log.e("ts photos", "" + ts.photos.toString());
            for (TransientPhoto tPhoto : ts.photos) {
                Log.e("tPhoto", "inside for each loop " + tPhoto.savedPhotoId + tPhoto.storedPhotoUri);
            }
            ts.photos.remove(currentPhoto);
            updateTransientSection(ts);
        }
    }

    /**
     * Replaces the stored entry for ts's section. The old entry is removed through equals and the
     * edited one is appended, so the edited section moves to the end of the list. Here both keys
     * get the plain JSON list, unlike saveTransients, and the commit result is ignored.
     */
    private void updateTransientSection(TransientSection ts) {
        List<TransientSection> currentEdits = getTransientEdits();
        //First see if the transient  exists in the current list
        currentEdits.remove(ts);
        //now add the edited version
        currentEdits.add(ts);
        //create the json to save to the prefs
        Gson gson = new Gson();
        //save the updated list
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(
                        getActivity()).edit();
        String transientEdits = gson.toJson(currentEdits);
        editor.putString("currentEdits",
                transientEdits);
        editor.putString("TotalEdits",
                gson
                        .toJson(currentEdits));
        editor.commit();
    }

    /**
     * Returns the stored edits as a fresh list, or an empty one when the key is absent or holds
     * JSON null, so callers can add to it without a null check.
     */
    private List<TransientSection> getTransientEdits() {
        Gson gson = new Gson();
        List<TransientSection> currentEdits = gson.fromJson(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("currentEdits", "[]"),
                new TypeToken<List<TransientSection>>() {
                }.getType());
        if (currentEdits == null) {
            currentEdits = new ArrayList<TransientSection>();
        }
        return currentEdits;
    }
    /**
     * Stored as the row view's tag. The delete handler reaches it by going up two parents from the
     * delete button, so the button must sit exactly two levels below the row's root in row_grid.
     */
    static class RecordHolder {
        //Holds individual UI widgets for presenting objects
        TextView txtTitle;
        ImageView imageItem;
        ImageButton imageDelete;
        TransientPhoto tp;
    }

     /**
      * Reports its measured width as its height too, so it draws as a square whatever height the
      * layout allows.
      */
     class SquareImageView extends ImageView {
        public SquareImageView(Context context) {
            super(context);
        }

        public SquareImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    /**
     * Binds each TransientPhoto to a row_grid cell, reusing recycled cells through their
     * RecordHolder.
     */
    class ImageGalleryAdapter extends ArrayAdapter<TransientPhoto> {
        /**
         * The same list object as galleryItems, read by getCount.
         */
        List<TransientPhoto> objectsList;
        int position1;

        public ImageGalleryAdapter(final Context context, int textViewResourceId, List<TransientPhoto> objects) {
            super(context, textViewResourceId, objects);
            objectsList = objects;
        }

        @Override
        public View getView(final int pos, View inView, ViewGroup parent) {
            View vi = inView;
            RecordHolder holder = null;
            // selectedPhoto and startPosition are fragment fields overwritten on every bind. The listeners
            // are bound once per cell, so they read the cell's current photo from its holder and
            // its current position from the image's tag.
            selectedPhoto = getItem(pos);
            startPosition = pos;

            // A new cell gets its views and both listeners once. A recycled cell only has its
            // holder read back, and the binding below runs in both cases.
            if (vi == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                vi = inflater.inflate(R.layout.row_grid, parent, false);

                holder = new RecordHolder();
                holder.txtTitle = (TextView) vi.findViewById(R.id.item_text);
                holder.imageDelete = (ImageButton) vi.findViewById(R.id.image_delete);

                holder.imageItem = (ImageView) vi.findViewById(R.id.item_image);
                holder.imageItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.imageItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the position set at the latest bind, so a recycled cell
                        // opens the photo it now shows.
                        int position = (Integer) v.getTag();
                        Intent openEditIntent = new Intent(getActivity(),
                                EditorDeleteSectionActivity.class);
                        openEditIntent.putExtra("hasPhotos", currentSection.hasPhotos);
                        // The editor receives the photo's URI and grid position along with the
                        // section id; the photo object itself is not passed.
                        openEditIntent.putExtra("storedPhotoUri", getItem(position).storedPhotoUri);
                        openEditIntent.putExtra("sectionId", currentSection.getId().longValue());
                        openEditIntent.putExtra("position", position);

                        startActivity(openEditIntent);

                    }
                });

                holder.imageDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ImageButton b = (ImageButton) v;
                        // The row root holds the RecordHolder. If that tag is missing, the photo
                        // last bound anywhere in the grid is used instead.
                        View vwParentRow = (View) b.getParent().getParent();
                        if (vwParentRow != null) {
                            RecordHolder child = (RecordHolder) vwParentRow.getTag();
                            if (child != null) {
                                selectedPhoto  = child.tp;
                            }

                            currentPhoto =selectedPhoto;
                        }

                       AlertDialog.Builder nb= new AlertDialog.Builder(getActivity());
                        nb.setTitle("Delete Photo");
                        nb.setMessage("Do you want to delete the photo from the report");
                        nb.setCancelable(true);

                        nb.setPositiveButton(R.string.delete,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();

                                        // A saved id of 0 marks a photo that exists only in the
                                        // edits, so it is dropped from them. Any other id is a
                                        // database photo, which is marked for deletion instead.
                                        if (currentPhoto.savedPhotoId ==0){
                                            deleteTransientPhoto();
                                        }
                                        else{
                                            addSavedPhotoToDeletes();
                                        }

                                        // The rebuild creates a new adapter, so the grid reloads
                                        // from the edits just written.
                                        startPosition = 0;
                                        displayGallery();
                                        Toast.makeText(getActivity(), "Photo removed successfully from section." ,Toast.LENGTH_SHORT).show();
                                    }
                                });

                        nb.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = nb.create();
                        alert.show();

                    }

                });
                vi.setTag(holder);
            } else {
                holder = (RecordHolder) vi.getTag();
            }
            holder.tp = selectedPhoto;
            holder.imageItem.setTag(pos);

            holder.txtTitle.setText(selectedPhoto.caption);
            Bitmap bitmap;
            Bitmap resized = null;
            try {


                // A photo without a stored URI leaves the cell showing whatever image it last
                // displayed.
                if (selectedPhoto.storedPhotoUri !=null) {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(selectedPhoto.storedPhotoUri));
                        // The full image is decoded on the main thread and scaled to 80% per side,
                        // so a 4000 by 3000 image becomes 3200 by 2400.
                        resized = Bitmap.createScaledBitmap(bitmap,(int)(bitmap.getWidth()*0.8), (int)(bitmap.getHeight()*0.8), true);
                        if(resized!=null && bitmap!=null)
                        {
                            holder.imageItem.setImageBitmap(resized);
                        }
                }

            } catch (IOException e) {
                // Only IOException is caught here; the cell then keeps its previous image.
                Log.e(EditSectionActivity.class.getSimpleName() + ":photoSelectedGallery:", e.getMessage());
            }

            return vi;

        }

        /**
         * Free space on the data partition: available blocks times block size, both held as long
         * before multiplying, so a large partition does not overflow int.
         */
        public String getAvailableInternalMemorySize() {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return formatSize(availableBlocks * blockSize);
        }

        /**
         * Computed like the free space, but with the total block count.
         */
        public String getTotalInternalMemorySize() {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return formatSize(totalBlocks * blockSize);
        }

        /**
         * True only when shared storage is mounted for reading and writing; a read-only mount
         * gives false.
         */
        public boolean externalMemoryAvailable() {
            return android.os.Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED);
        }

        /**
         * Divides by 1024 at most twice, truncating, then groups the digits by threes. Example:
         * 5,368,709,120 bytes becomes 5,242,880 KB and then 5120 MB, printed as "5,120MB", while
         * 512 stays "512" with no suffix. Sizes in gigabytes still print in MB.
         */
        public String formatSize(long size) {
            String suffix = null;

            if (size >= 1024) {
                suffix = "KB";
                size /= 1024;
                if (size >= 1024) {
                    suffix = "MB";
                    size /= 1024;
                }
            }

            StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

            // Commas are inserted from the right: for "1234567" the offsets are 4 then 1, giving
            // "1,234,567".
            int commaOffset = resultBuffer.length() - 3;
            while (commaOffset > 0) {
                resultBuffer.insert(commaOffset, ',');
                commaOffset -= 3;
            }

            if (suffix != null)
                resultBuffer.append(suffix);
            return resultBuffer.toString();
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            if (objectsList != null && objectsList.size() > 0) {
                Log.e("Get count value", "size: " + objectsList.size());
                return objectsList.size();
            }
            return 0;
        }
    }

    // LOCATION

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {

    }

    @Override
    public void onConnected(Bundle arg0) {

    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Updates are ignored; the location sent with photos comes from getLastKnownLocation in
     * getLocation.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    ;

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onResume() {
        // Resets the grid to its first item and reloads the section on every resume.
        startPosition = 0;
        displayCurrentSection();
        // GPS updates every 400 ms or 1 m are registered only when all four permissions are held.
        // Otherwise the check itself sends a new request.
        if (checkAndRequestPermission()){
            locationManager
                    .requestLocationUpdates(this.provider, 400, 1, this);
        }

        locationClient.connect();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates are removed only when all four permissions are held, the same condition onResume
        // used to register them; the client is disconnected either way.
        if (checkAndRequestPermission()){
            locationManager.removeUpdates(this);
        }
        locationClient.disconnect();
    }

    @Override
    public void onDestroyView() {
        // The compass listener was registered when the view was created, and getLocation's
        // updates stay registered when onPause's permission check fails.
        mSensorManager.unregisterListener(compassListener);
        locationManager.removeUpdates(this);
        super.onDestroyView();
    }

}
