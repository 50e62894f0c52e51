/*
 * Builds the settings screen: it shows the signed-in user's name, that user's in-progress report
 * count, the database file size in KB, and the app version with its last-update date. It also
 * offers help-tip reset and sign-out buttons. When SplashScreenActivity.deviceType is true, the
 * screen uses a popup theme and a 500x600 window; otherwise it shows a back icon. Sign-out asks
 * for confirmation, then deletes the user's synchronized reports, clears all default shared
 * preferences, broadcasts a local logout action and opens the login screen.
 */
package com.welrolor.fieldapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.query.Delete;
import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.User;
import com.welrolor.fieldapp.model.db.Report;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import roboguice.inject.InjectView;

public class SettingsActivity extends EDRActivity {

    @InjectView(R.id.resetHelpTipsButton)
    Button resetHelpTip;

    @InjectView(R.id.loggedInUserName)
    TextView loggedInUserNameText;

    @InjectView(R.id.inProgress)
    TextView inProgressReportsText;

    @InjectView(R.id.storageUsage)
    TextView storageUsageText;

    @InjectView(R.id.buildInfoLabel)
    TextView buildInfoText;


    @InjectView(R.id.signOutButton)
    Button signOut;
    private EDRApplication app;
    /**
     * The first %s takes the version name and the second takes the formatted last-update date.
     */
    private final String BUILD_INFO_TEXT_FORMAT = "Version %s, Last updated %s";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme runs before setContentView so that the popup theme applies to the inflated
        // layout.
        if(SplashScreenActivity.deviceType) {
            setTheme(R.style.PopupTheme);
            this.getWindow().setLayout(500,600);
        }else {
            useBackIconInActionBar();
        }
        setContentView(R.layout.settings);
        storageUsageText.setText(String.valueOf(dbSize()) + " KB");
        app = (EDRApplication) getApplicationContext();
        User user = app.getCurrentUser();
        // With no user, the login screen is started but this activity is not finished, so the
        // lines below fall back to an empty user name.
        if (user == null) {
            Intent loginIntent = new Intent(SettingsActivity.this, LoginActivity.class);
            startActivity(loginIntent);
        }
        loggedInUserNameText.setText(user != null ? user.userName : "");
        // The count is looked up by user name, and an empty name is used when no one is signed in.
        inProgressReportsText.setText(String.valueOf(Report.inProgressCount(user != null ? user.userName : "")));
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        resetHelpTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                // Only this one key is removed, so other preferences stay. commit() writes
                // synchronously before the toast appears.
                editor.remove("dontShowAutoReportSaveHelpTip");
                editor.commit();
                Toast.makeText(SettingsActivity.this, "Help tips reset", Toast.LENGTH_SHORT).show();
            }
        });
        buildInfoText.setText(getBuildInfoText());
        getFonts().makeBold(buildInfoText);
    }

    private String getBuildInfoText() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            long time = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            // The pattern gives weekday, day, abbreviated month and four-digit year, in the device
            // locale.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
            String date = sdf.format(new Date(time));
            return String.format(BUILD_INFO_TEXT_FORMAT, version, date);
        } catch (PackageManager.NameNotFoundException nnf) {
            // If the package lookup fails, the label is left empty instead of the error being
            // shown.
            Log.w(SettingsActivity.class.getSimpleName() + ":getBuildInfoText:", "Unable to get version name from apk");
            return "";
        }
    }


    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.logout_message))
                .setCancelable(true)
                .setPositiveButton(R.string.yes_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Local data is removed first, then the logout action goes to in-process
                        // receivers, then login opens. This activity itself is not finished.
                        clearAppData();
                        Intent logoutSignal = new Intent();
                        logoutSignal.setAction("com.welrolor.fieldapp.ACTION_LOGOUT");
                        LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(logoutSignal);
                        dialog.dismiss();
                        Intent loginIntent = new Intent(SettingsActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void clearAppData() {
        User user = app.getCurrentUser();
        if (user != null) {
            // Only reports that are both this user's and synchronized are deleted, so
            // unsynchronized reports stay in the database.
            new Delete().from(Report.class).where("UserName=? and Synchronized=1", user.userName).execute();
        }
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // clear() drops every key in the default preferences. This includes the help-tip flag and
        // the "currentEdits" JSON that SingleOptionActivity keeps there.
        editor.clear();
        editor.commit();
    }

    private long dbSize() {
        // Integer division truncates, so a 1536-byte file shows as 1 KB. A file that does not
        // exist has length 0 and shows as 0 KB.
        return getDatabasePath("Application.db").length() / 1024;
    }
}
