/*
 * Drives the reports home screen under Robolectric to check its menu actions: the settings
 * screen's user details, help-tip reset and sign-out, then the help link and the about popup. Each
 * test starts signed in with a fresh home activity from setUp. openSettings turns the settings
 * menu click into a running SettingsActivity by replaying the Intent the home screen started.
 * Sign-out tests confirm the dialog and then drain the main looper, because the signed-out state,
 * finished screens and started login screen are only checked after that queued work runs.
 */
package com.welrolor.fieldapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.TestReports;
import com.welrolor.fieldapp.model.db.Report;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings, sign out, help and about from the reports home. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Rebuilt before every test; the menu clicks and the finishing checks in the sign-out tests
     * act on this instance.
     */
    private ReportsFragmentActivity home;

    /**
     * Signs in before building the home activity, and setup() takes that activity through create,
     * start and resume, so each test begins on a signed-in, visible home screen.
     */
    @Before
    public void setUp() throws Exception {
        TestReports.signIn();
        home = Robolectric.buildActivity(ReportsFragmentActivity.class).setup().get();
    }

    /**
     * Robolectric does not launch activities by itself: the menu click only records an Intent,
     * which getNextStartedActivity reads back so the settings screen can be built from it by hand.
     */
    private SettingsActivity openSettings() {
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    }

    @Test
    public void settingsShowUserAndResetHelpTips() {
        // The one report created here is what the settings screen should count as in progress,
        // hence the expected "1" below.
        TestReports.createReport(home, "Shown");
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("dontShowAutoReportSaveHelpTip", true).commit();
        SettingsActivity settings = openSettings();
        assertEquals("demo@example.com", ((TextView) settings.findViewById(R.id.loggedInUserName)).getText().toString());
        assertEquals("1", ((TextView) settings.findViewById(R.id.inProgress)).getText().toString());
        assertTrue(((TextView) settings.findViewById(R.id.buildInfoLabel)).getText().toString().startsWith("Version 5.4.7"));

        settings.findViewById(R.id.resetHelpTipsButton).performClick();
        // Checks that the key is gone, not merely set to false, so after a reset the preference
        // reads as if it was never set.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).contains("dontShowAutoReportSaveHelpTip"));
    }

    @Test
    public void signOutDeletesSyncedReportsAndClosesScreens() {
        Report synced = TestReports.createReport(home, "Synced");
        // Saving this report as synced puts it among the reports sign-out should delete, while the
        // second report stays in progress and must survive.
        synced.synced = true;
        synced.save();
        Report inProgress = TestReports.createReport(home, "Kept");
        SettingsActivity settings = openSettings();

        settings.findViewById(R.id.signOutButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation queued on the main looper; without it the checks below
        // could run while the user, reports and screens are still signed in.
        ShadowLooper.idleMainLooper();

        assertNull(((EDRApplication) RuntimeEnvironment.getApplication()).getCurrentUser());
        assertTrue(Report.syncedReports("demo@example.com").isEmpty());
        assertEquals(inProgress.getId(), Report.inProgressReports("demo@example.com").get(0).getId());
        assertTrue(home.isFinishing());
        // The Login start is looked up on the settings activity, not on home.
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutWithNoUserSignedInStillOpensLogin() {
        PreferenceManager.getDefaultSharedPreferences(home).edit().remove("userInfo").commit(); // signed out elsewhere
        SettingsActivity settings = openSettings();
        // With no stored user, just opening settings already starts Login; getNextStartedActivity
        // consumes that Intent, so the check after sign-out only passes on a Login started anew.
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.signOutButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpOpensReadMoreUrlAndAboutShowsVersion() throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(home.getString(R.string.read_more_url), help.getDataString());
        // Opens a real connection to the help URL and reads the whole page, so this check needs
        // that server to answer.
        try (InputStream page = new URL(help.getDataString()).openStream()) { // the stand-in server's page
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<title>Field App Help</title>"));
        }

        shadowOf(home).clickMenuItem(R.id.action_about);
        assertEquals("Version 5.4.7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // the about screen opens as a popup on the tablet (PopupTheme dims what is behind it)
        AboutEDRActivity about = Robolectric.buildActivity(AboutEDRActivity.class).setup().get();
        // FLAG_DIM_BEHIND is one bit among the window flags, so it is masked out and tested for
        // nonzero rather than compared for equality.
        assertTrue((about.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
    }
}
