/*
 * Drives LoginActivity and CreateAccountActivity under Robolectric against ReportServer, which is
 * started before each test together with the tablet device type. Each test types into a screen's
 * fields, clicks its buttons or menu items, then pumps the main looper through TestReports.waitFor
 * until the screen finishes or a toast appears. It then checks the user held by the application,
 * the lookup tables stored through ActiveAndroid and the activity the screen asked to start. The
 * helpers share the login field, which a test may replace with a newly built login screen before
 * signing in again.
 */
package com.welrolor.fieldapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.WindowManager;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.TestReports;
import com.welrolor.fieldapp.model.User;
import com.welrolor.fieldapp.model.db.DBLanguage;
import com.welrolor.fieldapp.model.db.DBPhotoCategory;
import com.welrolor.fieldapp.model.db.DBSearchOption;
import com.welrolor.fieldapp.model.db.DBTemplate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import reportserver.ReportServer;

/** Log in and create an account, through the screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The login screen the helpers type into; the first test builds a new one, because the first
     * screen is finishing after its sign-in.
     */
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        // Runs before the login screen is built, so every click in a test finds the server already
        // running.
        ReportServer.start();
        // Sets what the splash screen would set; the login screen is built directly, without the
        // splash.
        SplashScreenActivity.deviceType = true;
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Null until a login succeeds, which the wrong-password test relies on.
     */
    private User user() {
        return ((EDRApplication) RuntimeEnvironment.getApplication()).getCurrentUser();
    }

    /**
     * Only fills the fields and clicks; any server reply arrives later on the main looper, so
     * callers wait for it or read a toast the screen shows at once.
     */
    private void signIn(String userName, String password) {
        ((EditText) login.findViewById(R.id.userName)).setText(userName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void logInStoresUserAndLookupsThenOpensReports() {
        signIn("demo@example.com", "demo");
        // A finishing login screen marks success; waitFor idles the main looper until the reply is
        // handled, and fails after 30 s.
        TestReports.waitFor(() -> login.isFinishing());

        // Robolectric records the started activity instead of running it, so its class name is
        // what proves the login leads to the reports list.
        assertEquals(ReportsFragmentActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("demo@example.com", user().userName);
        assertEquals(1001, user().companyId);
        assertFalse(new Select().from(DBTemplate.class).execute().isEmpty());
        assertFalse(new Select().from(DBLanguage.class).execute().isEmpty());
        assertFalse(new Select().from(DBSearchOption.class).execute().isEmpty());
        // a second login replaces the lists and keeps each photo category's row
        DBPhotoCategory category = DBPhotoCategory.getCategory(1);
        // Counted before the second login: had the lists been appended rather than replaced, this
        // count would grow on the next login.
        int templates = new Select().from(DBTemplate.class).execute().size();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn("demo@example.com", "demo");
        TestReports.waitFor(() -> login.isFinishing());
        assertEquals(templates, new Select().from(DBTemplate.class).execute().size());
        // The same id means the category row was updated in place, not deleted and inserted again.
        assertEquals(category.getId(), DBPhotoCategory.getCategory(1).getId());
    }

    @Test
    public void wrongPasswordEmptyFieldsAndNoNetworkStayOnLogin() {
        signIn("demo@example.com", "wrong");
        // A refused login answers with a toast carrying the server's message, and neither a user
        // nor a finishing screen.
        TestReports.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast());
        assertNull(user());
        assertFalse(login.isFinishing());

        // Empty fields are refused on the screen itself, so the hints are checked without waiting.
        signIn("", "");
        assertEquals("Required", ((EditText) login.findViewById(R.id.userName)).getHint().toString());
        assertEquals("Required", ((EditText) login.findViewById(R.id.password)).getHint().toString());

        // With no active network the screen refuses before any request, so the toast can be read
        // straight after the click.
        shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        signIn("demo@example.com", "demo");
        assertEquals("No data connection present!", ShadowToast.getTextOfLatestToast());
    }

    /** Opens Create Account from the login screen and fills its form. */
    private CreateAccountActivity createAccount(String accountNumber, String email) {
        login.findViewById(R.id.createAccountButton).performClick();
        // The form is built from the recorded intent, so whatever extras the login screen put in
        // it reach the form.
        Intent create = shadowOf(login).getNextStartedActivity();
        CreateAccountActivity account = Robolectric.buildActivity(CreateAccountActivity.class, create).setup().get();
        ((EditText) account.findViewById(R.id.edrAccountNumber)).setText(accountNumber);
        ((EditText) account.findViewById(R.id.edrPassword)).setText("secret");
        ((EditText) account.findViewById(R.id.emailAddress)).setText(email);
        ((EditText) account.findViewById(R.id.firstName)).setText("Nia");
        ((EditText) account.findViewById(R.id.lastName)).setText("Cole");
        return account;
    }

    @Test
    public void createdAccountCanLogIn() {
        // unique per run, as the server may outlive one run
        String email = "new" + System.nanoTime() + "@example.com";
        // The account number 5005 is what later comes back as the user's company id.
        CreateAccountActivity account = createAccount("5005", email);
        // the tablet shows the form as a popup (PopupTheme dims what is behind it)
        assertTrue((account.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        // Saving sends the form to the server; the screen opens the login only after the reply,
        // hence the wait.
        shadowOf(account).clickMenuItem(R.id.menu_saveLocal);
        // peek leaves the intent queued, so the next line can still take it.
        TestReports.waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());

        signIn(email, "secret");
        TestReports.waitFor(() -> login.isFinishing());
        assertEquals("Nia", user().firstName);
        assertEquals(5005, user().companyId);
        // The account id is assigned by the server, so only its sign is checked.
        assertTrue(user().accountId > 0);
    }

    @Test
    public void overLongAccountNumberIsRefusedOnTheForm() {
        // Twenty digits are refused by the form's own check, so the toast is already shown and no
        // request is made.
        CreateAccountActivity account = createAccount("12345678901234567890", "long@example.com");
        shadowOf(account).clickMenuItem(R.id.menu_saveLocal);
        assertEquals("Please enter a valid EDR Account #", ShadowToast.getTextOfLatestToast());
        // Null means the form opened nothing, so the user stays on it.
        assertNull(shadowOf(account).getNextStartedActivity());
    }
}
