package com.welrolor.fieldapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.welrolor.fieldapp.activity.LoginActivity;
import com.welrolor.fieldapp.activity.SplashScreenActivity;
import com.welrolor.fieldapp.api.EDRApiImpl;
import com.welrolor.fieldapp.api.request.CreateReportRequest;
import com.welrolor.fieldapp.api.response.SiteInfo;
import com.welrolor.fieldapp.model.User;
import com.welrolor.fieldapp.model.db.Report;
import com.welrolor.fieldapp.task.FetchReportStructureTask;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import reportserver.ReportServer;

/**
 * Test fixture: the stand-in server, a signed-in demo user and reports fetched from the server
 * through the app's own FetchReportStructureTask.
 */
public final class TestReports {

    public static final String BASE = "http://localhost:8089/api";

    private TestReports() {
    }

    /**
     * Starts the stand-in server and signs in as the demo user on the login screen, which stores
     * the user and the server's lookup lists. Like the splash screen, it sets the tablet device
     * type that the app always runs with.
     */
    public static User signIn() throws Exception {
        ReportServer.start();
        SplashScreenActivity.deviceType = true;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userName)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("demo");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        shadowOf(login).getNextStartedActivity(); // the reports home, which the tests open themselves
        return ((EDRApplication) RuntimeEnvironment.getApplication()).getCurrentUser();
    }

    /**
     * Creates a site on the server for the signed-in user (template 1, its first language) and
     * stores its structure through FetchReportStructureTask started from host.
     */
    public static Report createReport(Activity host, String projectName) {
        User user = ((EDRApplication) RuntimeEnvironment.getApplication()).getCurrentUser();
        CreateReportRequest request = new CreateReportRequest();
        request.companyId = user.companyId;
        request.accountId = user.accountId;
        request.templateId = 1;
        request.siteType = "ESA";
        request.languageLibraryId = 11;
        request.siteInfo = new SiteInfo();
        request.siteInfo.projectName = projectName;
        request.siteInfo.projectNumber = "P-" + projectName.length();
        request.siteInfo.siteName = projectName + " site";
        request.siteInfo.siteAddress = "1 Main St";
        request.siteInfo.siteCity = "Reno";
        request.siteInfo.siteState = "NV";
        request.siteInfo.siteZip = "89501";
        request.siteInfo.siteCountry = "USA";
        final int siteId = Integer.valueOf(new EDRApiImpl().createNewReport(BASE + "/project/setup", user, request).data);
        new FetchReportStructureTask(siteId, new EDRApiImpl(), host, null, "Fetching").execute();
        waitFor(() -> Report.getReportBySiteId(user.userName, siteId) != null);
        return Report.getReportBySiteId(user.userName, siteId);
    }

    /** Runs the main looper (and so AsyncTask results) until condition holds, 30 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
