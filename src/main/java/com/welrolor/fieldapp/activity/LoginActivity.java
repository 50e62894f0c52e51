package com.welrolor.fieldapp.activity;

/**
 * Sign-in screen, opened by SplashScreenActivity, SettingsActivity and CreateAccountActivity.
 * For now it has no layout; the sign-in form comes with a later change.
 */
public class LoginActivity extends EDRActivity {
}
