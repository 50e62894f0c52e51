package com.welrolor.fieldapp;

import android.app.Activity;
import android.content.Intent;

import android.widget.EditText;

import com.welrolor.fieldapp.activity.LoginActivity;
import com.welrolor.fieldapp.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import reportserver.ReportServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: the stand-in report server, then the launcher
 * activity, then each screen it opens, and prints the screen reached. Run by the README's start
 * command (mvn test -Dtest=StartApp); not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ReportServer.start();
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        System.out.println("Started " + screen.getClass().getSimpleName());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(screen).getNextStartedActivity();
        Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        screen = Robolectric.buildActivity(nextClass, next).setup().get();
        System.out.println("Reached " + screen.getClass().getSimpleName());
        // -Dlogin=user:password signs in on the login screen and opens the screen it leads to
        String login = System.getProperty("login");
        if (login != null && screen instanceof LoginActivity) {
            ((EditText) screen.findViewById(R.id.userName)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) screen.findViewById(R.id.password)).setText(login.substring(login.indexOf(':') + 1));
            screen.findViewById(R.id.loginButton).performClick();
            final Activity loginScreen = screen;
            TestReports.waitFor(() -> loginScreen.isFinishing() || ShadowToast.getLatestToast() != null);
            next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                System.out.println("Login refused: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(nextClass, next).setup().get();
            System.out.println("Reached " + screen.getClass().getSimpleName());
        }
    }
}
