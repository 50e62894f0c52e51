/*
 * Checks where the splash screen leads once its delay runs out: to login without a current user
 * and to the reports list with one. It also checks that leaving during the delay starts nothing.
 * nextScreen builds a fresh splash, advances the main looper's clock so the delayed launch runs,
 * and returns the class of the activity it started.
 */
package com.welrolor.fieldapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.model.User;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private String nextScreen() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Three seconds of simulated time; because the launch is posted with a delay, no activity
        // would have been started without this.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensLoginWithoutUserAndReportsWithOne() {
        assertEquals(LoginActivity.class.getName(), nextScreen());

        User user = new User();
        user.userName = "demo@example.com";
        ((EDRApplication) RuntimeEnvironment.getApplication()).setUser(user);
        assertEquals(ReportsFragmentActivity.class.getName(), nextScreen());
    }

    @Test
    public void backDuringTheDelayOpensNothing() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
