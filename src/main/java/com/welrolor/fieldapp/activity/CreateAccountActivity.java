/*
 * Shows a form for registering a mobile account against an existing EDR account number, and sends
 * it when the save menu item is picked. valid() checks for a data connection, checks that all five
 * fields are filled and checks that the account number parses as a long. Only after that passes is
 * CreateAccountTask started; its doInBackground calls buildRequest() to read the same fields again
 * and post them to the setup endpoint. A successful response opens LoginActivity, and the
 * response's message is shown as a toast in both outcomes. On devices flagged by
 * SplashScreenActivity.deviceType the screen is a sized popup; otherwise it is a normal screen
 * with a back icon.
 */
package com.welrolor.fieldapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.api.EDRApi;
import com.welrolor.fieldapp.api.request.CreateAccountRequest;
import com.welrolor.fieldapp.api.response.BaseResponse;
import com.welrolor.fieldapp.task.NonCancelableAsyncTask;
import com.welrolor.fieldapp.util.DataConnectionDetector;

import javax.inject.Inject;

import roboguice.inject.InjectView;

public class CreateAccountActivity extends EDRActivity {

  /**
   * Injected API client that the background task uses to send the setup request.
   */
  @Inject EDRApi api;

  @InjectView(R.id.headerTextView) TextView headerTextView;
  @InjectView(R.id.edrAccountNumberLabel) TextView edrAccountNumberTextLabel;
  @InjectView(R.id.edrAccountNumber) EditText edrAccountNumberText;
  @InjectView(R.id.edrPasswordLabel) TextView edrPasswordTextLabel;
  @InjectView(R.id.edrPassword) EditText edrPasswordText;
  @InjectView(R.id.emailAddressLabel) TextView emailAddressTextLabel;
  @InjectView(R.id.emailAddress) EditText emailAddressText;
  @InjectView(R.id.firstNameLabel) TextView firstNameTextLabel;
  @InjectView(R.id.lastName) EditText lastNameText;
  @InjectView(R.id.lastNameLabel) TextView lastNameTextLabel;
  @InjectView(R.id.firstName) EditText firstNameText;
  @InjectView(R.id.mail) TextView accountText;
  @InjectView(R.id.createAccountLayout) LinearLayout createAccountLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme must be set before the content view is inflated to apply.
    if (SplashScreenActivity.deviceType) {
      setTheme(R.style.PopupTheme);
    }
    setContentView(R.layout.create_account);
    // Popup mode sizes the window relative to the display: a 1200 x 1800 pixel screen gives 1200 /
    // 1.2 = 1000 wide and 1800 / 1.5 = 1200 tall, with the int casts dropping any fraction.
    if (SplashScreenActivity.deviceType) {
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      int width = dm.widthPixels;
      int height = dm.heightPixels;
      int dialogWidth = (int) (width / 1.2);
      int dialogHeight = (int) (height / 1.5);
      getWindow().setLayout(dialogWidth, dialogHeight);
    } else {
      useBackIconInActionBar();
    }

    // Without the link movement method the mailto anchor in the HTML text would be drawn but would
    // not respond to taps.
    accountText.setMovementMethod(LinkMovementMethod.getInstance());
    accountText.setLinksClickable(true);
    accountText
        .setText(Html.fromHtml("An EDR Account "
            + "# is required to create a new mobile account."
            + "If you don't have an EDR Account # please contact "
            + "<a href=\"mailto:support@mobile.example\">support@mobile.example</a>"));
    // All five form rows get the shared label and field styling, and the true flag is passed for
    // every field that valid() requires.
    getFonts()
      .sectionTitle(headerTextView)
      .formRow(edrAccountNumberTextLabel, edrAccountNumberText, true)
      .formRow(edrPasswordTextLabel, edrPasswordText, true)
      .formRow(emailAddressTextLabel, emailAddressText, true)
      .formRow(firstNameTextLabel, firstNameText, true)
      .formRow(lastNameTextLabel, lastNameText, true);
    // Touching the form's background hides the keyboard; returning false leaves the touch
    // unconsumed so the rest of the event handling still runs.
    createAccountLayout.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        dismissKeyboard(v);
        return false;
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.create_account, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The network task starts only when validation passes; otherwise the user stays on the form
      // with the messages valid() showed.
      case R.id.menu_saveLocal:
        if (valid()) {
          new CreateAccountTask().execute();
        }
        break;
     
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Returns true only when a data connection exists, all five trimmed fields are non-empty and the
   * account number parses as a long. Every empty field gets the missing hint, not just the first
   * one, so all gaps show at once.
   */
  private boolean valid() {
    boolean isValid = false;
    String edrAccountNumber = edrAccountNumberText.getText().toString().trim();
    String edrPassword = edrPasswordText.getText().toString().trim();
    String email = emailAddressText.getText().toString().trim();
    String firstName = firstNameText.getText().toString().trim();
    String lastName = lastNameText.getText().toString().trim();

    // The connection check returns before any field is marked, so with no connection the form is
    // left as it was.
    if (!new DataConnectionDetector(this).isConnectingToInternet()) {
      Toast.makeText(CreateAccountActivity.this, "No data connection present!", Toast.LENGTH_SHORT)
          .show();
      return false;
    }
    if (TextUtils.isEmpty(edrAccountNumber)) {
      setRequiredFieldMissingHint(edrAccountNumberText);
    }
    if (TextUtils.isEmpty(edrPassword)) {
      setRequiredFieldMissingHint(edrPasswordText);
    }
    if (TextUtils.isEmpty(email)) {
      setRequiredFieldMissingHint(emailAddressText);
    }
    if (TextUtils.isEmpty(firstName)) {
      setRequiredFieldMissingHint(firstNameText);
    }
    if (TextUtils.isEmpty(lastName)) {
      setRequiredFieldMissingHint(lastNameText);
    }
    if (TextUtils.isEmpty(edrAccountNumber) || TextUtils.isEmpty(edrPassword)
        || TextUtils.isEmpty(email) || TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
      isValid = false;
      Toast.makeText(this, "Please complete required fields", Toast.LENGTH_SHORT).show();
    } else {
      // The field takes digits only; a number too long for a long would fail in buildRequest.
      try {
        Long.valueOf(edrAccountNumber);
        isValid = true;
      } catch (NumberFormatException e) {
        Toast.makeText(this, "Please enter a valid EDR Account #", Toast.LENGTH_SHORT).show();
      }
    }
    return isValid;
  }

  /**
   * Relies on valid() having passed, since Long.valueOf throws NumberFormatException for text that
   * is not a long. The fields are read and trimmed again here, so the request carries the text
   * present when the task runs.
   */
  private CreateAccountRequest buildRequest() {
    String edrAccountNumber = edrAccountNumberText.getText().toString().trim();
    String edrPassword = edrPasswordText.getText().toString().trim();
    String email = emailAddressText.getText().toString().trim();
    String firstName = firstNameText.getText().toString().trim();
    String lastName = lastNameText.getText().toString().trim();

    CreateAccountRequest createAccountRequest = new CreateAccountRequest();
    createAccountRequest.edrAccount = Long.valueOf(edrAccountNumber);
    createAccountRequest.emailAddress = email;
    createAccountRequest.edrPassword = edrPassword;
    createAccountRequest.firstName = firstName;
    createAccountRequest.lastName = lastName;

    return createAccountRequest;
  }

  class CreateAccountTask extends NonCancelableAsyncTask<BaseResponse> {

    public CreateAccountTask() {
      super(CreateAccountActivity.this, "Registering...");
    }

    @Override
    protected BaseResponse doInBackground(Void... params) {
      // The endpoint is the value of the base.url.release config item with /user/setup appended.
      String url =
          ((EDRApplication) getApplicationContext()).getApplicationConfigItem("base.url.release")
              + "/user/setup";
      return api.createAccount(url, buildRequest());
    }

    @Override
    protected void onPostExecute(BaseResponse result) {
      super.onPostExecute(result);
      
      // A null result shows nothing from this method, and a failed response shows only its message
      // without leaving the form.
      if (result != null && result.isSuccessful()) {
        Toast.makeText(CreateAccountActivity.this, result.message, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(CreateAccountActivity.this, LoginActivity.class);
        startActivity(intent);
      } else if (result != null) {
        Toast.makeText(CreateAccountActivity.this, result.message, Toast.LENGTH_SHORT).show();
      }
     
    }

  }

}
