/*
 * Drives the photo flow of a report's PHOTOS tab under Robolectric, handing in camera, gallery,
 * GPS, compass and map results by hand. Before each test the app signs in, the permissions are
 * granted and an orientation sensor is registered. A report is then created, and its edit screen
 * opens on the third tab once the gallery has a drawn cell for every item. Helpers play the
 * outside apps: camera writes a small JPEG to the capture intent's output path and returns OK, fix
 * sets the last known GPS location, heading sends one compass event, and pickOnMap drags the map's
 * pin. Tests read back the gallery's TransientPhoto items, the stored Photo rows, and the
 * listeners still registered.
 */
package com.welrolor.fieldapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.TestReports;
import com.welrolor.fieldapp.model.TransientPhoto;
import com.welrolor.fieldapp.model.User;
import com.welrolor.fieldapp.model.db.DBPhotoCategory;
import com.welrolor.fieldapp.model.db.Photo;
import com.welrolor.fieldapp.model.db.Report;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

/**
 * Section photos through the screens: the PHOTOS tab of a report from the stand-in server, the
 * photo screens it opens, and the camera, gallery, GPS, compass and map handed in as the host does.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionPhotosTest {

    private Report report;
    /**
     * The intent createReport started for the edit screen, kept so openSection can build that
     * screen again, as the saved-photos test does after saving.
     */
    private Intent openReport;
    /**
     * Controller of the current section screen, replaced by each openSection; its lifecycle is
     * driven through it.
     */
    private ActivityController<EditSectionFragmentActivity> section;
    /**
     * The orientation sensor the screens use as a compass; heading sends its events.
     */
    private Sensor compass;

    @Before
    public void openPhotosTab() throws Exception {
        TestReports.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A TYPE_ORIENTATION sensor is added because the shadow sensor manager has none until one
        // is registered.
        compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(compass);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        report = TestReports.createReport(host, "Photos");
        // createReport starts the edit screen from host; that intent is captured here and reused
        // by every openSection.
        openReport = shadowOf(host).getNextStartedActivity();
        openSection();
    }

    /** Opens the report on its first section and switches to the PHOTOS tab. */
    private void openSection() {
        section = Robolectric.buildActivity(EditSectionFragmentActivity.class, openReport).setup();
        // Tab index 2 is the PHOTOS tab.
        section.get().detailsTab.mTabHost.setCurrentTab(2);
        // Waits until the photos fragment exists and the grid has a child view for every item, so
        // taps by position land on a drawn cell.
        TestReports.waitFor(() -> photos() != null && gallery().getChildCount() == gallery().getCount());
    }

    /** Back on the section screen after another screen closed: it resumes and redraws the gallery. */
    private void backToSection() {
        // Pausing and resuming repeats what the section screen goes through when a screen over it
        // closes, which makes it redraw the gallery.
        section.pause().resume();
        TestReports.waitFor(() -> gallery().getChildCount() == gallery().getCount());
    }

    private PhotoDetailsFragment photos() {
        // The photos fragment is a child of the details tab, found by its tag.
        return (PhotoDetailsFragment) section.get().detailsTab.getChildFragmentManager().findFragmentByTag("photos");
    }

    private GridView gallery() {
        return (GridView) photos().getView().findViewById(R.id.imagegallery);
    }

    private TransientPhoto shown(int position) {
        // Gallery items are TransientPhoto objects, so caption, category, place and bearing are
        // read from them directly.
        return (TransientPhoto) gallery().getItemAtPosition(position);
    }

    private static void idle() {
        // Runs pending main-looper messages, such as spinner selection callbacks and the work
        // after dialog clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix as the device last knew it. */
    private static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The time is set to now, so the fix does not carry time zero.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The compass turned to azimuth degrees. */
    private void heading(float degrees) {
        // Only values[0], the azimuth, is set; the 90 and 45 degree bearings the tests expect come
        // from it.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
                        .setValues(new float[]{degrees, 0, 0}).setTimestamp(1).build());
    }

    /** A small JPEG as a camera or gallery writes it, with EXIF GPS tags when lat, lon are given. */
    private static File jpeg(File file, double... latLon) throws IOException {
        // 16 by 12 pixels, wider than tall; the orientation test relies on that to tell whether
        // the file was turned.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
        if (latLon.length == 2) {
            ExifInterface exif = new ExifInterface(file.getPath());
            // Each coordinate is written as degrees over 10000 with zero minutes and seconds, so
            // four decimals survive. For example, 40.25 becomes 402500/10000,0/1,0/1 with ref N,
            // and -120.5 becomes 1205000/10000 with ref W.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Math.round(Math.abs(latLon[0]) * 10000) + "/10000,0/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latLon[0] < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Math.round(Math.abs(latLon[1]) * 10000) + "/10000,0/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, latLon[1] < 0 ? "W" : "E");
            // saveAttributes rewrites the file with the new tags.
            exif.saveAttributes();
        }
        return file;
    }

    /** The camera app: writes its JPEG where the capture intent host started asks, and returns OK. */
    private static void camera(Activity host, double... exifLatLon) throws IOException {
        // The capture was started for a result, and its EXTRA_OUTPUT URI names the path where the
        // screen expects the image.
        ShadowActivity.IntentForResult shot = shadowOf(host).getNextStartedActivityForResult();
        jpeg(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), exifLatLon);
        // RESULT_OK with no data intent, as a camera that writes to EXTRA_OUTPUT returns.
        shadowOf(host).receiveResult(shot.intent, Activity.RESULT_OK, null);
    }

    /** Builds the screen last started from the given one, checking it is of the given type. */
    private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        // Takes the intent off the started-activity queue, so each call gets the screen started
        // after the last one read.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(from, type).get();
    }

    /** Taps the photo at position in the gallery; returns the photo screen it opens. */
    private EditorDeleteSectionActivity tapPhoto(int position) {
        // Clicks the image view inside the drawn cell at that position, which opens the viewer for
        // that photo.
        gallery().getChildAt(position).findViewById(R.id.item_image).performClick();
        return next(section.get(), EditorDeleteSectionActivity.class);
    }

    private static void confirmDelete() {
        // Idling after the positive button lets the deletion's follow-up messages run before the
        // gallery is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the camera button of the PHOTOS tab; returns the details screen opened for the shot. */
    private AddPhotoDetailstActivity takePhoto(double... exifLatLon) throws IOException {
        photos().getView().findViewById(R.id.capturephoto).performClick();
        // Answers the capture the PHOTOS tab started; the details screen is started only after
        // that result arrives.
        camera(section.get(), exifLatLon);
        return next(section.get(), AddPhotoDetailstActivity.class);
    }

    /** Takes a photo with this caption, taps Next and comes back to the gallery. */
    private void addPhoto(String caption, String category) throws IOException {
        AddPhotoDetailstActivity details = takePhoto();
        details.photoCaptionText.setText(caption);
        if (category != null) {
            // A null category leaves the spinner untouched; the category test later expects Select
            // for such a photo.
            choose(details.photoCategory, category);
        }
        // Next saves the details and closes the screen; backToSection then waits for the redrawn
        // gallery.
        shadowOf(details).clickMenuItem(R.id.action_next);
        backToSection();
    }

    @SuppressWarnings("unchecked")
    private static void choose(Spinner spinner, String item) {
        // Selects by the adapter's position for that label; a label not in the list gives position
        // -1.
        spinner.setSelection(((ArrayAdapter<Object>) spinner.getAdapter()).getPosition(item));
        idle();
    }

    /** Taps the location of a details screen, drags the map's pin to lat, lon and selects it. */
    private static void pickOnMap(Activity details, double lat, double lon) {
        // The location label opens the map screen for a result.
        details.findViewById(R.id.locationPhotoTaken).performClick();
        ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class, request.intent).setup().get();
        idle();
        GoogleMap map = ((SupportMapFragment) select.getSupportFragmentManager().findFragmentById(R.id.map_root)).getMap();
        // The first marker on the map is taken as the pin; moving it and calling onMarkerDragEnd
        // by hand does what a user's drag would.
        Marker pin = map.getMarkers().get(0);
        pin.setPosition(new LatLng(lat, lon));
        map.getOnMarkerDragListener().onMarkerDragEnd(pin);
        shadowOf(select).clickMenuItem(R.id.menu_select);
        // The map screen's result is passed back to the details screen, which takes its location
        // from it.
        shadowOf(details).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    private static void swipe(View view, float fromX, float toX) {
        // Three events 50 ms apart along y = 100: down at fromX, move halfway, up at toX. In these
        // tests 300 to 50 opens the next photo, and 50 to 300 opens the previous one.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void takenAndPickedPhotosWithTheirDetailsShowInTheGallery() throws Exception {
        // The fix and heading are set before the shot, so the details screen shows them at once,
        // with four decimals for the place and one for the bearing.
        fix(39.52, -119.81);
        heading(90);
        AddPhotoDetailstActivity details = takePhoto();
        assertEquals("Latitude: 39.5200\nLongitude: -119.8100", text(details, R.id.locationPhotoTaken));
        assertEquals("90.0", text(details, R.id.bearing));
        details.photoCaptionText.setText("Front");
        // Building Exterior is read back later as categoryId 2.
        choose(details.photoCategory, "Building Exterior");

        // Take another: the first is kept, the camera writes the second; bearing from the spinners,
        // place picked on the map.
        shadowOf(details).clickMenuItem(R.id.action_takeanother);
        // Take another opens the camera from the details screen itself; the caption field is
        // cleared for the second shot.
        camera(details);
        assertEquals("", details.photoCaptionText.getText().toString());
        details.photoCaptionText.setText("Back");
        ((View) details.findViewById(R.id.bearing).getParent()).performClick();
        // The bearing's row opened the direction spinners; choosing S gives 180 degrees.
        choose(details.cardinalDirections, "S");
        assertEquals("180.0", text(details, R.id.bearing));
        // The pin is moved to 39.53, -119.82 for this second shot only.
        pickOnMap(details, 39.53, -119.82);
        shadowOf(details).clickMenuItem(R.id.action_next);
        // Next on the second shot saves both shots and finishes the details screen.
        assertTrue(details.isFinishing());

        // Pick one from the gallery: its place comes from its EXIF tags.
        photos().getView().findViewById(R.id.uploadfromgallery).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(section.get()).getNextStartedActivityForResult();
        // The gallery picker uses ACTION_OPEN_DOCUMENT, and its result carries the file's URI as
        // data.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The EXIF tags say 40.25, -120.5 while the GPS fix is still 39.52, -119.81, so the place
        // shown proves a picked image takes its place from its tags.
        File picked = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"), 40.25, -120.5);
        shadowOf(section.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        details = next(section.get(), AddPhotoDetailstActivity.class);
        assertEquals("Latitude: 40.2500\nLongitude: -120.5000", text(details, R.id.locationPhotoTaken));
        details.photoCaptionText.setText("Picked");
        shadowOf(details).clickMenuItem(R.id.action_next);

        backToSection();
        // The three photos appear in the order they were described: Front, Back, Picked.
        assertEquals(3, gallery().getCount());
        assertEquals("Front", ((TextView) gallery().getChildAt(0).findViewById(R.id.item_text)).getText().toString());
        assertEquals(2, shown(0).categoryId);
        assertEquals(39.52, shown(0).latitude, 1e-6);
        assertEquals(90f, shown(0).bearing, 0);
        assertEquals("Back", shown(1).caption);
        assertEquals(39.53, shown(1).latitude, 1e-6);
        assertEquals(180f, shown(1).bearing, 0);
        assertEquals("Picked", shown(2).caption);
        // A tolerance of 1e-4 matches the four decimals kept in the EXIF tags.
        assertEquals(-120.5, shown(2).longitude, 1e-4);
    }

    @Test
    public void tappedPhotoIsViewedSwipedEditedAndDeleted() throws Exception {
        // Both photos share this fix and heading; the viewer shows the place with five decimals
        // and the bearing after it.
        fix(39.52, -119.81);
        heading(45);
        addPhoto("One", null);
        addPhoto("Two", null);

        EditorDeleteSectionActivity viewer = tapPhoto(0);
        assertEquals("One", text(viewer, R.id.imageCaption1));
        assertEquals("Lat:39.52000 Long:-119.81000 Bearing:45.0", text(viewer, R.id.loctionCaption));
        // A leftward swipe on the viewer of photo 0 opens the image screen of the next photo, Two.
        swipe(viewer.findViewById(R.id.photoContent), 300, 50);
        ActivityController<ViewImageActivity> image = start(viewer, ViewImageActivity.class);
        assertEquals("Two", text(image.get(), R.id.caption));

        // Edit: the category comes from the category list.
        shadowOf(image.get()).clickMenuItem(R.id.action_editPhotoDetails);
        PhotoDetailsActivity edit = next(image.get(), PhotoDetailsActivity.class);
        edit.findViewById(R.id.photoCategory).performClick();
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        PhotoCategorySelectionActivity list = Robolectric.buildActivity(PhotoCategorySelectionActivity.class, request.intent).setup().get();
        // Row 3 of the category list is Storage Tanks; performItemClick calls the list's click
        // listener with that position.
        list.getListView().performItemClick(null, 3, 3);
        shadowOf(edit).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("Storage Tanks", text(edit, R.id.photoCategory));
        ((TextView) edit.findViewById(R.id.photoCaption)).setText("Two, north side");
        // Back saves the edit, and resuming the image screen reloads the caption.
        edit.onBackPressed();
        image.pause().resume();
        assertEquals("Two, north side", text(image.get(), R.id.caption));

        shadowOf(image.get()).clickMenuItem(R.id.action_deletePhoto);
        // Deleting from the image screen closes it and leaves only One in the gallery.
        confirmDelete();
        assertTrue(image.get().isFinishing());
        backToSection();
        assertEquals(1, gallery().getCount());
        assertEquals("One", shown(0).caption);
    }

    @Test
    public void savingTheReportStoresThePhotosWithTheirCategory() throws Exception {
        // The category is chosen by name; saving must store a Photo row linked to the category of
        // that name.
        addPhoto("Tank", "Storage Tanks");
        // menu_saveLocal writes the section's photos to the database and shows a toast on success.
        shadowOf(section.get()).clickMenuItem(R.id.menu_saveLocal);
        assertEquals("Successfully saved", ShadowToast.getTextOfLatestToast());
        List<Photo> rows = new Select().from(Photo.class).execute();
        assertEquals(1, rows.size());
        assertEquals("Tank", rows.get(0).caption);
        assertEquals("Storage Tanks", rows.get(0).photoCategory.categoryName);
    }

    @Test
    public void detailsScreenStoresTheChosenCategoryOnceAndShowsItAgainForEditing() throws Exception {
        addPhoto("No category", null);
        AddPhotoDetailstActivity details = takePhoto();
        // A caption of 251 x characters. Next must raise exactly one caption-length warning toast,
        // and the photo must still be saved with its category.
        details.photoCaptionText.setText(new String(new char[251]).replace('\0', 'x'));
        choose(details.photoCategory, "Building Exterior");
        int toasts = ShadowToast.shownToastCount();
        shadowOf(details).clickMenuItem(R.id.action_next);
        assertEquals("one caption-length warning", toasts + 1, ShadowToast.shownToastCount());
        backToSection();
        // Index 1 is the photo just added; index 0 has no category.
        assertEquals(2, shown(1).categoryId);

        // The photo with no category reopens on Select, and the second reopens on the category it
        // was saved with.
        String[] expected = {"Select", "Building Exterior"};
        for (int i = 0; i < 2; i++) {
            EditorDeleteSectionActivity viewer = tapPhoto(i);
            viewer.findViewById(R.id.edtImage).performClick();
            details = next(viewer, AddPhotoDetailstActivity.class);
            // Idling lets the spinner's selection be set before it is read.
            idle();
            assertEquals(expected[i], details.photoCategory.getSelectedItem());
        }
    }

    @Test
    public void eachCameraPhotoGetsItsOwnPlace() throws Exception {
        // No fix yet: the photo's EXIF position. Then "take another" once the GPS has a fix.
        AddPhotoDetailstActivity details = takePhoto(40.25, -120.5);
        // With no GPS fix, the first shot takes its place from its EXIF tags.
        assertEquals("Latitude: 40.2500\nLongitude: -120.5000", text(details, R.id.locationPhotoTaken));
        fix(39.52, -119.81);
        shadowOf(details).clickMenuItem(R.id.action_takeanother);
        camera(details);
        shadowOf(details).clickMenuItem(R.id.action_next);
        backToSection();
        // Each shot keeps its own place: the first its EXIF position, the second the fix set after
        // it was taken.
        assertEquals(40.25, shown(0).latitude, 1e-4);
        assertEquals(39.52, shown(1).latitude, 1e-6);
    }

    @Test
    public void coarseLocationAlonePlacesEachShotAtItsOwnFix() throws Exception {
        // With fine location denied, each fix set below must reach only the shot taken after it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(39.52, -119.81);
        AddPhotoDetailstActivity details = takePhoto();
        fix(39.53, -119.82);
        shadowOf(details).clickMenuItem(R.id.action_takeanother);
        camera(details);
        fix(39.54, -119.83);
        shadowOf(details).clickMenuItem(R.id.action_takeanother);
        camera(details);
        shadowOf(details).clickMenuItem(R.id.action_next);
        backToSection();
        fix(39.55, -119.84);
        addPhoto("Last", null);
        // The expected latitudes are 39.52, 39.53, 39.54 and 39.55, one hundredth apart in the
        // order taken; the last comes through a fresh details screen.
        for (int i = 0; i < 4; i++) {
            assertEquals(39.52 + i / 100.0, shown(i).latitude, 1e-6);
        }
    }

    @Test
    public void eachOfSeveralPickedImagesIsDescribedAndShown() throws Exception {
        photos().getView().findViewById(R.id.uploadfromgallery).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(section.get()).getNextStartedActivityForResult();
        // Multiple selection is requested, so the result can carry ClipData instead of a single
        // data URI.
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Two URIs in ClipData, a.jpg first and b.jpg second.
        ClipData picked = ClipData.newRawUri(null, Uri.fromFile(jpeg(new File(dir, "a.jpg"))));
        picked.addItem(new ClipData.Item(Uri.fromFile(jpeg(new File(dir, "b.jpg")))));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(section.get()).receiveResult(picker.intent, Activity.RESULT_OK, result);
        // The screen of the last one opened is on top; Next on each shows the one below.
        for (String name : new String[]{"b.jpg", "a.jpg"}) {
            AddPhotoDetailstActivity details = next(section.get(), AddPhotoDetailstActivity.class);
            details.photoCaptionText.setText(name);
            shadowOf(details).clickMenuItem(R.id.action_next);
        }
        backToSection();
        assertEquals(2, gallery().getCount());
        for (int i = 0; i < 2; i++) {
            // Each caption names its picked file, so this pairs every shown photo with its own
            // file's URI whatever order the gallery lists them in.
            assertEquals(Uri.fromFile(new File(dir, shown(i).caption)).toString(), shown(i).storedPhotoUri);
        }
    }

    @Test
    public void closedPhotoScreensStopTheirCompassAndLocationUpdates() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The sensor listeners registered by the open section screen; the photo screens must bring
        // the count back to this after they close.
        int listening = shadowOf(sensors).getListeners().size();
        photos().getView().findViewById(R.id.capturephoto).performClick();
        camera(section.get());
        ActivityController<AddPhotoDetailstActivity> details = start(section.get(), AddPhotoDetailstActivity.class);
        shadowOf(details.get()).clickMenuItem(R.id.action_takeanother);
        camera(details.get());
        shadowOf(details.get()).clickMenuItem(R.id.action_next);
        // The details screen is destroyed after Next and must have dropped its compass and
        // location listeners.
        details.pause().stop().destroy();
        File photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"));
        // PhotoDetailsActivity is opened directly for a new photo file in the first section, takes
        // one more shot from its menu, and is then destroyed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailsActivity.class)
                .putExtra("sectionIdToEdit", report.sections().get(0).getId().longValue())
                .putExtra("storedPhotoUri", Uri.fromFile(photo).toString());
        ActivityController<PhotoDetailsActivity> edit = Robolectric.buildActivity(PhotoDetailsActivity.class, intent).setup();
        shadowOf(edit.get()).clickMenuItem(R.id.menu_takePhotoDetails);
        camera(edit.get());
        edit.pause().stop().destroy();
        assertEquals(listening, shadowOf(sensors).getListeners().size());
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(details.get()));
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(edit.get()));
        // Once the section screen is destroyed too, no sensor or location listener may remain.
        section.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void editingSavedPhotosKeepsOneRowEach() throws Exception {
        // Saved, then the section is opened again from the same intent, so the two photos load
        // from their database rows.
        addPhoto("One", null);
        addPhoto("Two", null);
        shadowOf(section.get()).clickMenuItem(R.id.menu_saveLocal);
        openSection();

        EditorDeleteSectionActivity viewer = tapPhoto(1);
        viewer.findViewById(R.id.edtImage).performClick();
        AddPhotoDetailstActivity details = next(viewer, AddPhotoDetailstActivity.class);
        details.photoCaptionText.setText("Two edited");
        shadowOf(details).clickMenuItem(R.id.action_next);
        // Swiping right on the viewer of photo 1 opens the image screen of photo 0 for the second
        // edit path.
        swipe(viewer.findViewById(R.id.photoContent), 50, 300);
        ViewImageActivity image = next(viewer, ViewImageActivity.class);
        shadowOf(image).clickMenuItem(R.id.action_editPhotoDetails);
        PhotoDetailsActivity edit = next(image, PhotoDetailsActivity.class);
        ((TextView) edit.findViewById(R.id.photoCaption)).setText("One edited");
        edit.onBackPressed();

        backToSection();
        shadowOf(section.get()).clickMenuItem(R.id.menu_saveLocal);
        List<Photo> rows = new Select().from(Photo.class).execute();
        // Edits made through two different screens must update the two rows in place, not add
        // rows.
        assertEquals(2, rows.size());
        assertEquals("One edited", rows.get(0).caption);
        assertEquals("Two edited", rows.get(1).caption);
    }

    @Test
    public void editingWithTheSameCaptionKeepsIt() throws Exception {
        addPhoto("One", null);
        addPhoto("Two", null);
        EditorDeleteSectionActivity viewer = tapPhoto(0);
        viewer.findViewById(R.id.edtImage).performClick();
        // Next with no changes on one edit screen, then Back with no changes on the other.
        shadowOf(next(viewer, AddPhotoDetailstActivity.class)).clickMenuItem(R.id.action_next);
        swipe(viewer.findViewById(R.id.photoContent), 300, 50);
        ViewImageActivity image = next(viewer, ViewImageActivity.class);
        shadowOf(image).clickMenuItem(R.id.action_editPhotoDetails);
        next(image, PhotoDetailsActivity.class).onBackPressed();
        backToSection();
        // an edited photo moves in the list; its caption stays as it was
        List<String> captions = java.util.Arrays.asList(shown(0).caption, shown(1).caption);
        assertTrue(captions.toString(), captions.contains("One") && captions.contains("Two"));
    }

    @Test
    public void reusedGalleryCellOpensAndDeletesItsOwnPhoto() throws Exception {
        addPhoto("One", null);
        addPhoto("Two", null);
        // The adapter is an ArrayAdapter, so getView can be called with a recycled view, as the
        // grid would call it.
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) gallery().getAdapter();
        // The grid hands the cell of a photo that scrolled away to the next one it shows.
        View cell = adapter.getView(0, null, gallery());
        // The cell made for position 0 is rebound to position 1.
        adapter.getView(1, cell, gallery());
        cell.findViewById(R.id.item_image).performClick();
        Intent open = shadowOf(section.get()).getNextStartedActivity();
        // The click must open position 1 with photo 1's URI, not the photo the cell was first made
        // for.
        assertEquals(1, open.getIntExtra("position", -1));
        assertEquals(shown(1).storedPhotoUri, open.getStringExtra("storedPhotoUri"));
        // The delete button on the same reused cell removes photo 1, leaving One.
        cell.findViewById(R.id.image_delete).performClick();
        confirmDelete();
        assertEquals(1, gallery().getCount());
        assertEquals("One", shown(0).caption);
    }

    @Test
    public void photoDetailsScreenPlacesANewShotAtTheFix() throws Exception {
        // Opened for a new photo as EditSectionActivity does; its menu takes the next one.
        File first = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "first.jpg"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailsActivity.class)
                .putExtra("hasPhotos", true)
                .putExtra("sectionIdToEdit", report.sections().get(0).getId().longValue())
                .putExtra("storedPhotoUri", Uri.fromFile(first).toString());
        // The fix is set after setup, so the shot's place comes from it; this screen shows six
        // decimals.
        PhotoDetailsActivity details = Robolectric.buildActivity(PhotoDetailsActivity.class, intent).setup().get();
        fix(39.52, -119.81);
        shadowOf(details).clickMenuItem(R.id.menu_takePhotoDetails);
        camera(details);
        assertEquals("Latitude: 39.520000\nLongitude: -119.810000", text(details, R.id.locationPhotoTaken));
        // The next shot is taken elsewhere; each menu tap saves the shot on screen.
        fix(39.53, -119.82);
        shadowOf(details).clickMenuItem(R.id.menu_takePhotoDetails);
        camera(details);
        // A third tap saves the second shot without any new capture being answered.
        shadowOf(details).clickMenuItem(R.id.menu_takePhotoDetails);
        backToSection();
        // Index 0 is the photo the screen was opened with; indexes 1 and 2 are the two camera
        // shots.
        assertEquals(39.52, shown(1).latitude, 1e-6);
        assertEquals(39.53, shown(2).latitude, 1e-6);
    }

    /** Opens the photo screen for editing this file's photo, as ViewImageActivity does, and goes back. */
    private void editAndGoBack(File file) {
        // The photo goes in as a TransientPhoto with from_action_edit set, and going back saves
        // it.
        TransientPhoto photo = new TransientPhoto();
        photo.storedPhotoUri = Uri.fromFile(file).toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailsActivity.class)
                .putExtra("sectionIdToEdit", report.sections().get(0).getId().longValue())
                .putExtra("transientPhoto", photo)
                .putExtra("from_action_edit", true);
        Robolectric.buildActivity(PhotoDetailsActivity.class, intent).setup().get().onBackPressed();
    }

    /**
     * The orientation value is written as an explicit EXIF tag, including 0.
     */
    private static File oriented(String name, int orientation) throws IOException {
        File file = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name));
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void savingAPhotoTurnsItsFileOnlyAsItsOrientationSays() throws Exception {
        // Orientation 0 must leave the file as it was, 16 pixels wide.
        File upright = oriented("upright.jpg", 0);
        editAndGoBack(upright);
        assertEquals(16, ImageIO.read(upright).getWidth());
        File upsideDown = oriented("upsideDown.jpg", ExifInterface.ORIENTATION_ROTATE_180);
        editAndGoBack(upsideDown);
        BufferedImage turned = ImageIO.read(upsideDown);
        // A half turn must not swap width and height, so the file must stay wider than tall.
        assertTrue(turned.getWidth() + "x" + turned.getHeight(), turned.getWidth() > turned.getHeight());
        // A WebP file holding only an EXIF chunk with orientation 6: the tag reads, the picture
        // does not decode (and, as on a device, BitmapFactory gives no bitmap for it).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ByteBuffer webp = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);
        webp.put("RIFF".getBytes()).putInt(38).put("WEBPEXIF".getBytes()).putInt(26)
                .put("II".getBytes()).putShort((short) 42).putInt(8).putShort((short) 1)
                .putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) 6).putShort((short) 0).putInt(0);
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.webp");
        Files.write(broken.toPath(), webp.array());
        // Saving this file must not throw, though its tag asks for a turn of a picture that cannot
        // be decoded.
        editAndGoBack(broken);
        backToSection();
        // Each of the three edits saved its photo into the gallery, the undecodable one included.
        assertEquals(3, gallery().getCount());
    }

    @Test
    public void swipingKeepsTheIncludeInSectionSwitch() throws Exception {
        addPhoto("One", null);
        addPhoto("Two", null);
        EditorDeleteSectionActivity viewer = tapPhoto(0);
        swipe(viewer.findViewById(R.id.photoContent), 300, 50);
        ViewImageActivity image = next(viewer, ViewImageActivity.class);
        // The second swipe goes from Two back to One on the image screen itself.
        swipe(image.findViewById(R.id.imageView), 50, 300);
        image = next(image, ViewImageActivity.class);
        shadowOf(image).clickMenuItem(R.id.action_editPhotoDetails);
        PhotoDetailsActivity edit = next(image, PhotoDetailsActivity.class);
        // After the two swipes, the edit screen must still show the include-in-section row.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rl_includeInSection).getVisibility());
    }
}
