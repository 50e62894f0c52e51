/*
 * Exercises the whole sync path from the edit screens against a running report server. Each test
 * creates a report with a dirty section and a new photo, opens a screen with the Intent that
 * creation produced, clicks Sync, confirms, and waits for the dialog that ends the sync.
 * assertSynced then checks the database, the photo's file over SFTP, the stored request, the SFTP
 * thread count and the content resolver. The fields are state shared between helpers: editedReport
 * and editWithNewPhoto must run first, because the assertions read what they set. Failure cases
 * break the user password, the SFTP password, the network or the pending edits.
 */
package com.welrolor.fieldapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.TestReports;
import com.welrolor.fieldapp.model.TransientSection;
import com.welrolor.fieldapp.model.User;
import com.welrolor.fieldapp.model.db.Photo;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.model.db.Section;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import reportserver.ReportServer;

/**
 * Syncing a report through the save_sync menu (EditSectionFragmentActivity in portrait,
 * ViewReportFragment in landscape): photos by SFTP, the report by PUT, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncReportTest {

    private User user;
    private Report report;
    private Photo photo;
    private String photoName;
    /**
     * JSch connect threads alive before this test's sync, so threads left over from other tests
     * are not counted against it.
     */
    private long sftpSessionsBefore;

    /** A fetched report whose first section is edited (dirty) and holds one new photo. */
    private Intent editedReport(String name) throws Exception {
        // Keeps the signed-in user, whose password some tests change and later restore through
        // setUp.
        user = TestReports.signIn();
        // A plain Activity is enough to host report creation; the Intent it records is returned
        // below and reused to open the screens under test.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        report = TestReports.createReport(host, name);
        // Taken before any sync in this test, so assertSynced can wait for the count to fall back
        // to this level.
        sftpSessionsBefore = sftpSessions();
        editWithNewPhoto();
        return shadowOf(host).getNextStartedActivity();
    }

    /** Edits the report's first section again (dirty, the report not synced) with one new photo. */
    private void editWithNewPhoto() throws Exception {
        Section section = report.sections().get(0);
        // A dirty section and an unsynced report give Sync something to send; both are saved so
        // the screens read them from the database.
        section.dirty = true;
        section.save();
        report.synced = false;
        report.save();
        // The timestamp makes each call's photo name distinct, so a second photo in the same test
        // gets its own file and server path.
        photoName = "IMG_" + System.currentTimeMillis() + ".jpg";
        File jpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), photoName);
        // An 8 by 8 RGB image is enough for ImageIO to write a real, nonempty JPEG, which the
        // server-side size check needs.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        photo = new Photo();
        photo.section = section;
        photo.photoUri = Uri.fromFile(jpeg).toString();
        photo.caption = "Front";
        // Dirty marks the photo as not yet uploaded; assertSynced expects the sync to clear it.
        photo.dirty = true;
        photo.save();
    }

    /** The app's open SFTP sessions: JSch runs one thread per connected session. */
    private static long sftpSessions() {
        // Counts by name prefix across every thread in the JVM, not only the app's.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Connect thread ")).count();
    }

    /** Clicks the menu's Sync and confirms. */
    private static void clickSync(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        // Presses the confirmation's positive button, then idles the main looper so the work it
        // posted runs before the caller goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the dialog that ends a sync (success or retry) and returns it. */
    private static AlertDialog endOfSync(AlertDialog before) {
        // ProgressDialog extends AlertDialog, so without the instanceof check the wait would stop
        // at the progress dialog shown during the sync instead of the final one.
        TestReports.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog syncThroughMenu(Activity activity) {
        clickSync(activity);
        // The latest dialog right after the click becomes the baseline, so only a dialog shown
        // later ends the wait.
        return endOfSync(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The report is synced and clean, the server holds the photo (and, if it is ours, the request),
     * the request names the SDK level's version code (sdk=35), the app's SFTP sessions are closed
     * and no copy of the photo went to the gallery.
     */
    private void assertSynced(AlertDialog done) throws Exception {
        assertEquals("Sync Complete", shadowOf(done).getTitle());
        assertTrue(Report.syncedReports(user.userName).contains(report));
        assertTrue(Section.dirtySections(report.getId()).isEmpty());
        assertFalse(Photo.load(Photo.class, photo.getId()).dirty);
        // Opens a separate JSch session with the server's own credentials; turning off strict host
        // key checking lets it connect without a known-hosts entry.
        Session session = new JSch().getSession(ReportServer.SFTP_USER, "localhost", ReportServer.SFTP_PORT);
        session.setPassword(ReportServer.SFTP_PASSWORD);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect();
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect();
        try {
            // The upload folder is the report's site id, then today's date as month, day and
            // four-digit year, then the photo name; a size above zero shows the file arrived with
            // content.
            String day = new SimpleDateFormat("MMddyyyy").format(new Date());
            assertTrue(sftp.stat("/mobileimages/" + report.siteId + "/" + day + "/" + photoName).getSize() > 0);
        } catch (SftpException e) {
            throw new AssertionError("photo not on the server: " + e);
        } finally {
            // The finally block disconnects even when stat fails, so this check's own session is
            // not left open while the thread count is awaited below.
            session.disconnect();
        }
        // The stored request is only read when start() returns a server; the file is
        // sync/<siteId>.json under reportserver.dir, or under target/stub-server when that
        // property is unset.
        if (ReportServer.start() != null) {
            String json = new String(Files.readAllBytes(Paths.get(System.getProperty("reportserver.dir",
                    "target/stub-server"), "sync", report.siteId + ".json")), "UTF-8");
            assertTrue(json.contains("\"photoId\": \"" + photoName + "\""));
            assertTrue(json.contains("\"osVersion\": \"VANILLA_ICE_CREAM\""));
        }
        // Waits instead of asserting at once, since the app's sessions may still be closing when
        // the final dialog appears.
        TestReports.waitFor(() -> sftpSessions() <= sftpSessionsBefore);
        // Looks at every insert Robolectric recorded on the resolver and rejects any whose URI
        // authority is MediaStore's.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().stream()
                .noneMatch(insert -> MediaStore.AUTHORITY.equals(insert.getUri().getAuthority())));
    }

    private static int numberOfSync() {
        // Mode 0 is MODE_PRIVATE, and the default of 0 makes a missing key read as no syncs.
        return RuntimeEnvironment.getApplication().getSharedPreferences("syncPreference", 0).getInt("numberOfSync", 0);
    }

    @Test
    public void syncsInPortraitAndCountsIt() throws Exception {
        Intent edit = editedReport("Portrait sync");
        Activity activity = Robolectric.buildActivity(EditSectionFragmentActivity.class, edit).setup().get();
        assertSynced(syncThroughMenu(activity));
        // One sync must add exactly one to the counter.
        assertEquals(1, numberOfSync());
    }

    @Test
    @Config(qualifiers = "land")
    public void syncsInLandscapeWithPhotoOnConfiguredSftp() throws Exception {
        Intent edit = editedReport("Landscape sync");
        Activity activity = Robolectric.buildActivity(EditSectionFragmentActivity.class, edit).setup().get();
        assertSynced(syncThroughMenu(activity));
        assertEquals(1, numberOfSync());
    }

    @Test
    @Config(qualifiers = "land")
    public void showsNotOnlineMessageWithoutNetwork() throws Exception {
        Intent edit = editedReport("Offline sync");
        Activity activity = Robolectric.buildActivity(EditSectionFragmentActivity.class, edit).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a disconnected WiFi network, so the app's connectivity check
        // fails before any upload.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        clickSync(activity);
        assertEquals(activity.getString(R.string.not_online_message_sync), ShadowToast.getTextOfLatestToast());
        // Reloaded from the database so the check sees the stored flag, not the field on the
        // object in memory.
        assertFalse(Report.load(Report.class, report.getId()).synced);
    }

    @Test
    public void offersRetryWhenServerRefusesAndRetryWorks() throws Exception {
        Intent edit = editedReport("Refused sync");
        EDRApplication app = (EDRApplication) RuntimeEnvironment.getApplication();
        // Changed before the screen is built, so the sync runs with credentials the server
        // refuses.
        user.password = "changed";
        app.setUser(user);
        Activity activity = Robolectric.buildActivity(EditSectionFragmentActivity.class, edit).setup().get();
        AlertDialog retry = syncThroughMenu(activity);
        assertEquals("Retry Sync?", shadowOf(retry).getTitle());
        assertEquals("Invalid user name or password", shadowOf(retry).getMessage());
        assertFalse(Report.load(Report.class, report.getId()).synced);

        user.password = "demo";
        app.setUser(user);
        // Passing the retry dialog to endOfSync as baseline makes the wait end only at the dialog
        // of the second attempt.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertSynced(endOfSync(retry));
    }

    /** Sets the SFTP password the app signs in with (ftp.pass), as if the server's had changed. */
    private static void sftpPassword(String password) {
        ((EDRApplication) RuntimeEnvironment.getApplication()).getApplicationConfig().setProperty("ftp.pass", password);
    }

    /**
     * A photo upload that fails fails the sync, which leaves the photo dirty and is offered again;
     * the retry uploads it, and a later sync puts a new photo into the site's folders made then.
     */
    private void retriesFailedPhotoUploadThenSyncsAgain(Class<? extends Activity> screen, Intent edit) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, edit).setup().get();
        // Set after the screen is built but before Sync, so the photo upload signs in with a
        // password the server rejects.
        sftpPassword("changed");
        AlertDialog retry = syncThroughMenu(activity);
        assertEquals("Retry Sync?", shadowOf(retry).getTitle());
        assertTrue(shadowOf(retry).getMessage().toString().startsWith("Photo upload failed"));
        assertFalse(Report.load(Report.class, report.getId()).synced);
        // The photo stays dirty, which is what lets the retry pick it up again.
        assertTrue(Photo.load(Photo.class, photo.getId()).dirty);

        sftpPassword(ReportServer.SFTP_PASSWORD);
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertSynced(endOfSync(retry));

        // Replaces photo and photoName with a fresh dirty photo, so the next assertSynced checks
        // the new file.
        editWithNewPhoto();
        // A new screen built from the same Intent reads the report's current state from the
        // database.
        assertSynced(syncThroughMenu(Robolectric.buildActivity(screen, edit).setup().get()));
    }

    @Test
    public void retriesFailedPhotoUploadThenSyncsAgainInPortrait() throws Exception {
        retriesFailedPhotoUploadThenSyncsAgain(EditSectionFragmentActivity.class, editedReport("Portrait photo retry"));
    }

    @Test
    @Config(qualifiers = "land")
    public void retriesFailedPhotoUploadThenSyncsAgainInLandscape() throws Exception {
        retriesFailedPhotoUploadThenSyncsAgain(EditSectionFragmentActivity.class, editedReport("Landscape photo retry"));
    }

    @Test
    public void retriesFailedPhotoUploadThenSyncsAgainFromViewReportActivity() throws Exception {
        Intent edit = editedReport("Phone photo retry");
        // setClass keeps the Intent's extras but points it at ViewReportActivity.
        retriesFailedPhotoUploadThenSyncsAgain(ViewReportActivity.class,
                edit.setClass(RuntimeEnvironment.getApplication(), ViewReportActivity.class));
    }

    /** The landscape screen is recreated (turned) after Sync, before the sync's work has started. */
    @Test
    @Config(qualifiers = "land")
    public void syncsInLandscapeWhenRecreatedWhileSyncing() throws Exception {
        Intent edit = editedReport("Turned landscape");
        ActivityController<EditSectionFragmentActivity> screen =
                Robolectric.buildActivity(EditSectionFragmentActivity.class, edit).setup();
        List<Runnable> work = new ArrayList<>();
        // AsyncTask work is collected in this list instead of run, so the screen can be recreated
        // before the sync's work begins.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        clickSync(screen.get());
        screen.recreate();
        // Taken after recreate, so the newest dialog becomes the baseline and endOfSync waits for
        // the one the sync shows at its end.
        AlertDialog turned = ShadowAlertDialog.getLatestAlertDialog();
        // Each held task then runs on its own thread, with the recreated screen already in place.
        work.forEach(runnable -> new Thread(runnable).start());
        assertSynced(endOfSync(turned));
        assertEquals(1, numberOfSync());
    }

    /** Sync saves the pending edits first; when that save fails, the edits stay pending. */
    @Test
    @Config(qualifiers = "land")
    public void keepsPendingEditsWhenSaveBeforeSyncFails() throws Exception {
        Intent edit = editedReport("Failed save");
        Activity activity = Robolectric.buildActivity(EditSectionFragmentActivity.class, edit).setup().get();
        // The first edit targets a section that still exists; the second targets a section deleted
        // just below, which the save before sync is expected to fail on.
        TransientSection comment = new TransientSection(report.sections().get(0).getId());
        comment.comments = "Fence on the north side";
        Section removed = report.sections().get(1);
        TransientSection gone = new TransientSection(removed.getId());
        gone.comments = "Stained floor";
        removed.delete();
        // This exact JSON string is stored and later compared, so any rewrite of the pending edits
        // would show.
        String edits = new Gson().toJson(Arrays.asList(comment, gone));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("currentEdits", edits).commit();
        // The save's failure comes out of the click as a RuntimeException.
        assertThrows(RuntimeException.class, () -> clickSync(activity));
        // The stored edits must come back unchanged after the failure.
        assertEquals(edits, prefs.getString("currentEdits", null));
    }

    /** A device whose SDK level has no later entry in Build.VERSION_CODES. */
    private static void newestSdk() {
        // Uses the number of public VERSION_CODES fields minus one as the level and writes it into
        // SDK_INT by reflection.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.class.getFields().length - 1);
    }

    @Test
    @Config(qualifiers = "land")
    public void syncsInLandscapeOnNewestSdk() throws Exception {
        Intent edit = editedReport("Newest landscape");
        Activity activity = Robolectric.buildActivity(EditSectionFragmentActivity.class, edit).setup().get();
        // Set after the screen is built, so only the sync sees the changed level.
        newestSdk();
        // Only the dialog title is checked here, not the full assertSynced checks with their
        // osVersion.
        assertEquals("Sync Complete", shadowOf(syncThroughMenu(activity)).getTitle());
    }

    @Test
    public void syncsFromViewReportActivityOnNewestSdk() throws Exception {
        Intent edit = editedReport("Newest phone");
        Activity activity = Robolectric.buildActivity(ViewReportActivity.class,
                edit.setClass(RuntimeEnvironment.getApplication(), ViewReportActivity.class)).setup().get();
        newestSdk();
        assertEquals("Sync Complete", shadowOf(syncThroughMenu(activity)).getTitle());
    }
}
