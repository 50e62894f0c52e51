/*
 * Shows the splash layout, then after 3000 ms or on the first touch opens the next screen. A
 * signed-in user goes to the reports screen when deviceType is true, or to the home screen
 * otherwise; with no user, login opens. deviceType is static and set from isTablet, which always
 * returns true; SettingsActivity reads it. A touch clears _active so the delayed task will not
 * launch a second time. onDestroy removes any pending task.
 */
package com.welrolor.fieldapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import com.welrolor.fieldapp.EDRApplication;
import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.model.User;

public class SplashScreenActivity extends EDRActivity {
	// Duration of wait
	protected boolean _active = true;
	/**
	 * Delay in milliseconds before the automatic launch.
	 */
	protected int _splashTime = 3000;
	private Handler handler;
	int orientation;
	public static boolean deviceType = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceType = isTablet();
		orientation = getScreenOrientation();
		setContentView(R.layout.splash);

		// launch the next screen once the splash delay has passed
		orientation = getScreenOrientation();
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (_active) {
					launch();
				}
			}
		}, _splashTime);
	}

	private boolean isTablet() {
		return true;
	}

	private void launch() {
		User loggedIn = (((EDRApplication) getApplication())).getCurrentUser();
		if (loggedIn != null) {
			if (deviceType) {
				Intent i = new Intent(this, ReportsFragmentActivity.class);
				startActivity(i);
			} else {
				Intent i = new Intent(this, HomeActivity.class);
				startActivity(i);
			}
		} else {
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
		}
		finish();
		// After finish(), the splash fades out and the next screen appears with no enter
		// animation.
		overridePendingTransition(0, R.anim.splash_fadeout);
	}

	@Override
	protected void onDestroy() {
		// A splash closed before the delay is up opens no next screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// This is cleared before launch so that the delayed runnable, if it still runs, skips
			// launching again.
			_active = false;
			launch();
		}
		// Every touch event is consumed, whatever its action.
		return true;
	}
}
