/*
 * Drives ReportsFragmentActivity under Robolectric with its synced reports tab selected, and
 * checks the rating and feedback dialogs it shows. Each check writes a sync count into the
 * "syncPreference" preferences, pauses and resumes the activity, runs the main looper and reads
 * the newest AlertDialog. answer() clicks a button and returns whichever dialog came next. The
 * helpers share the preferences and the screen field, so a test must build the activity before it
 * calls prompt(). The second test recreates the activity and checks that a finish broadcast no
 * longer finishes the replaced instance.
 */
package com.welrolor.fieldapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.FragmentTabHost;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.model.User;
import com.welrolor.fieldapp.util.FinishActivityBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rating/feedback prompt of the synced reports tab (SyncedReport.ratingReview).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncedReportTest {

    /**
     * One day in milliseconds; the long literal keeps products such as 61 * DAY (5,270,400,000) in
     * long, which is past int range.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The same preferences file the prompt logic reads and stores its answers in; mode 0 is
     * private mode.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("syncPreference", 0);
    private ActivityController<ReportsFragmentActivity> screen;

    /** Clears the answers, as on a new install. */
    private void noAnswers() {
        // commit() rather than apply() writes synchronously, so the next resume sees the cleared
        // answers.
        prefs.edit().clear().commit();
    }

    /** Shows the synced tab again after the given number of syncs; returns the prompt, or null. */
    private AlertDialog prompt(int syncs) {
        prefs.edit().putInt("numberOfSync", syncs).commit();
        // Without the reset, getLatestAlertDialog would still return a dialog from an earlier
        // step, so a null here means this resume showed nothing.
        ShadowAlertDialog.reset();
        // The pause and resume cycle is what makes the screen look at the sync count again.
        screen.pause().resume();
        // Runs the main-looper tasks posted during resume, so a dialog shown from them exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The latest dialog is not reset here, so when a click opens no new dialog the clicked one
     * comes back.
     */
    private static AlertDialog answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void promptsAfterCountedSyncsAndEachAnswerDoesWhatItSays() {
        User user = new User();
        user.userName = "demo@example.com";
        ((EDRApplication) RuntimeEnvironment.getApplication()).setUser(user);
        // The user is set on the application before setup(), which runs create, start and resume.
        screen = Robolectric.buildActivity(ReportsFragmentActivity.class).setup();
        ((FragmentTabHost) screen.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("Synced Report");

        noAnswers();
        // With no answers stored, two syncs give no prompt and three give one.
        assertNull(prompt(2));
        AlertDialog enjoying = prompt(3);
        assertEquals("Are you enjoying EDR Mobile app?", shadowOf(enjoying).getTitle());

        // "Yes " then "Rate": rating given, the store opens, no more prompts
        AlertDialog rate = answer(enjoying, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Please rate the app.", shadowOf(rate).getMessage());
        answer(rate, AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("ratingGiven", false));
        assertEquals("market://details?id=com.welrolor.fieldapp",
                shadowOf(screen.get()).getNextStartedActivity().getDataString());
        // Once the rating is stored, a later count shows nothing.
        assertNull(prompt(4));

        // "Yes " then "No Thanks": the rating denial is dated now, so no prompt for 60 days
        noAnswers();
        answer(answer(prompt(3), AlertDialog.BUTTON_NEGATIVE), AlertDialog.BUTTON_NEGATIVE);
        // Because the default is true, this passes only if false was actually stored.
        assertFalse(prefs.getBoolean("ratingGiven", true));
        assertNull(prompt(4));
        // a denial older than 60 days asks again
        prefs.edit().putLong("ratingDeniedDate", System.currentTimeMillis() - 61 * DAY).commit();
        assertEquals("Are you enjoying EDR Mobile app?", shadowOf(prompt(4)).getTitle());

        // "No" then "Yes": feedback given, a mail to support is offered, no more prompts
        noAnswers();
        AlertDialog feedback = answer(prompt(3), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Sorry to hear that, would you provide us feedback?", shadowOf(feedback).getMessage());
        answer(feedback, AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("feedbackGiven", false));
        // The started activity is a chooser, and the mail intent itself travels in its
        // EXTRA_INTENT.
        Intent mail = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("mobilesupport@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNull(prompt(4));

        // "No" then "No": the feedback denial is dated now
        noAnswers();
        answer(answer(prompt(3), AlertDialog.BUTTON_POSITIVE), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("feedbackGiven", true));
        // Had no date been written, the default 0 would make this difference decades long and
        // fail.
        assertTrue(System.currentTimeMillis() - prefs.getLong("feedBackDeniedDate", 0) < DAY);
    }

    @Test
    public void turnedScreenLeavesTheOldOneToCloseNoMore() {
        User user = new User();
        user.userName = "demo@example.com";
        ((EDRApplication) RuntimeEnvironment.getApplication()).setUser(user);
        screen = Robolectric.buildActivity(ReportsFragmentActivity.class).setup();
        ((FragmentTabHost) screen.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("Synced Report");
        // recreate() replaces the controller's activity, so the first instance is kept here to
        // check afterwards.
        ReportsFragmentActivity before = screen.get();
        screen.recreate(); // as on rotation: the lists' views are made again
        // Sent after recreation: the old instance must not finish, so nothing registered for it
        // may still react to this action.
        LocalBroadcastManager.getInstance(before).sendBroadcast(new Intent(FinishActivityBroadcastReceiver.ACTION_FINISH));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(before.isFinishing());
    }
}
