/*
 * Signs a user in from a two-field form. A tap on the login button runs valid(), which needs a
 * data connection and both fields non-empty after trimming, then starts a LoginTask with the
 * trimmed values. The task calls the login endpoint off the main thread and fills its User from
 * the response. On success it also downloads and stores the lookup lists there. Back on the main
 * thread it hands the User to the application and opens the home screen, or shows the server's
 * message in a toast.
 */
package com.welrolor.fieldapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.api.EDRApi;
import com.welrolor.fieldapp.api.response.Language;
import com.welrolor.fieldapp.api.response.LoginResponse;
import com.welrolor.fieldapp.api.response.PhotoCategory;
import com.welrolor.fieldapp.api.response.SearchOption;
import com.welrolor.fieldapp.api.response.Template;
import com.welrolor.fieldapp.model.User;
import com.welrolor.fieldapp.model.db.DBLanguage;
import com.welrolor.fieldapp.model.db.DBPhotoCategory;
import com.welrolor.fieldapp.model.db.DBSearchOption;
import com.welrolor.fieldapp.model.db.DBTemplate;
import com.welrolor.fieldapp.task.NonCancelableAsyncTask;
import com.welrolor.fieldapp.util.DataConnectionDetector;

import java.util.List;

import javax.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Sign-in screen, opened by SplashScreenActivity, SettingsActivity and CreateAccountActivity. On
 * success it stores the user and the lookup lists of the server, then opens the reports home.
 */
public class LoginActivity extends EDRActivity {

    @Inject EDRApi api;

    @InjectView(R.id.headerTextView) TextView headerTextView;
    @InjectView(R.id.userNameLabel) TextView userNameTextLabel;
    @InjectView(R.id.userName) EditText userNameText;
    @InjectView(R.id.passwordLabel) TextView passwordTextLabel;
    @InjectView(R.id.password) EditText passwordText;
    @InjectView(R.id.loginButton) Button loginButton;
    @InjectView(R.id.createAccountButton) Button createAccountButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before any use of the injected views: RoboGuice fills the @InjectView
        // fields when the content view is set, so they are null until here.
        setContentView(R.layout.login);
        // The Fonts object already exists; EDRActivity.onCreate created it in the super call
        // above.
        getFonts()
            .sectionTitle(headerTextView)
            .formRow(userNameTextLabel, userNameText, true)
            .formRow(passwordTextLabel, passwordText, true);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (valid()) {
                    // A new task is made for each tap, since an AsyncTask instance runs only once.
                    // The values are trimmed here as in valid(), so the text that was checked is
                    // the text that is sent.
                    new LoginTask(userNameText.getText().toString().trim(), passwordText.getText().toString().trim()).execute();
                }
            }
        });
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, CreateAccountActivity.class));
            }
        });
    }

    /**
     * Same rules as CreateAccountActivity: offline nothing is marked, every empty field gets the hint.
     */
    private boolean valid() {
        if (!new DataConnectionDetector(this).isConnectingToInternet()) {
            Toast.makeText(this, "No data connection present!", Toast.LENGTH_SHORT).show();
            return false;
        }
        boolean isValid = true;
        if (TextUtils.isEmpty(userNameText.getText().toString().trim())) {
            setRequiredFieldMissingHint(userNameText);
            isValid = false;
        }
        if (TextUtils.isEmpty(passwordText.getText().toString().trim())) {
            setRequiredFieldMissingHint(passwordText);
            isValid = false;
        }
        // One toast is shown however many fields are empty.
        if (!isValid) {
            Toast.makeText(this, "Please complete required fields", Toast.LENGTH_SHORT).show();
        }
        return isValid;
    }

    /**
     * It is an inner class so it can use the activity's api and context. Its User is filled in on
     * the background thread and read in onPostExecute, which runs after doInBackground returns.
     */
    class LoginTask extends NonCancelableAsyncTask<LoginResponse> {

        private final User user = new User();

        public LoginTask(String userName, String password) {
            super(LoginActivity.this, "Signing in...");
            user.userName = userName;
            user.password = password;
        }

        @Override
        protected LoginResponse doInBackground(Void... params) {
            // Every request of the task is built on this configured base URL.
            String url = ((EDRApplication) getApplicationContext()).getApplicationConfigItem("base.url.release");
            LoginResponse resp = api.login(url + "/user/login", user.userName, user.password);
            // A null or failed response leaves the User with only the name and password, and no
            // lookups are downloaded.
            if (resp != null && resp.isSuccessful()) {
                user.companyId = resp.companyId;
                user.accountId = resp.accountId;
                user.companyName = resp.companyName;
                user.firstName = resp.firstName;
                user.lastName = resp.lastName;
                // The lists are stored before onPostExecute runs, so they are in the database when
                // the home screen opens.
                storeLookups(url);
            }
            return resp;
        }

        /**
         * Templates, languages and search options are replaced. Photo categories are updated by
         * CategoryId, since saved photos point at their rows.
         */
        private void storeLookups(String url) {
            // All four downloads finish before the transaction opens, so no network wait happens
            // inside it. A null list leaves its table untouched, while an empty list empties it.
            List<Template> templates = api.downloadTemplates(url + "/templates", user);
            List<PhotoCategory> categories = api.downloadPhotoCategories(url + "/photo/categories", user);
            List<Language> languages = api.downloadLanguages(url + "/languages", user);
            List<SearchOption> searchOptions = api.downloadSearchOptions(url + "/search/options", user);
            // Deletes and saves commit together: if anything throws before
            // setTransactionSuccessful, endTransaction rolls all of them back and the old rows
            // remain.
            ActiveAndroid.beginTransaction();
            try {
                if (templates != null) {
                    // Clearing the table first drops rows the server no longer sends.
                    new Delete().from(DBTemplate.class).execute();
                    for (Template t : templates) {
                        DBTemplate template = new DBTemplate();
                        template.templateId = t.templateId;
                        template.templateName = t.templateName;
                        template.shortName = t.shortName;
                        template.reportType = t.reportType;
                        template.save();
                    }
                }
                if (languages != null) {
                    new Delete().from(DBLanguage.class).execute();
                    for (Language l : languages) {
                        DBLanguage language = new DBLanguage();
                        language.libraryId = l.libraryId;
                        language.ownerCid = l.ownerCid;
                        language.siteType = l.siteType;
                        language.name = l.name;
                        language.save();
                    }
                }
                if (searchOptions != null) {
                    new Delete().from(DBSearchOption.class).execute();
                    for (SearchOption o : searchOptions) {
                        DBSearchOption option = new DBSearchOption();
                        option.optionId = o.paramId;
                        option.optionName = o.paramName;
                        option.save();
                    }
                }
                // Categories are never deleted. With stored ids 1 and 2 and a download of 2 and 3,
                // id 1 is left as it was, 2 is renamed and 3 is added.
                if (categories != null) {
                    for (PhotoCategory c : categories) {
                        DBPhotoCategory category = DBPhotoCategory.getCategory(c.categoryId);
                        if (category == null) {
                            category = new DBPhotoCategory();
                            category.categoryId = c.categoryId;
                        }
                        category.categoryName = c.categoryName;
                        category.save();
                    }
                }
                // Without this mark, endTransaction in the finally block discards the work.
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        @Override
        protected void onPostExecute(LoginResponse result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccessful()) {
                ((EDRApplication) getApplication()).setUser(user);
                // The same screen the splash opens for a signed-in user.
                Class<?> home = SplashScreenActivity.deviceType ? ReportsFragmentActivity.class : HomeActivity.class;
                // setUser runs before the home screen starts, so that screen finds the signed-in
                // user.
                startActivity(new Intent(LoginActivity.this, home));
                // Finishing removes the login screen from the back stack, so pressing back on the
                // home screen does not return here.
                finish();
            } else if (result != null) {
                // Only a non-null, unsuccessful response reaches here; a null one shows nothing
                // and the form stays open.
                Toast.makeText(LoginActivity.this, result.message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
