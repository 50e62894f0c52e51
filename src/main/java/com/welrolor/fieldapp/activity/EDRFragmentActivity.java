package com.welrolor.fieldapp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.util.FinishActivityBroadcastReceiver;
import com.welrolor.fieldapp.util.Fonts;

import roboguice.activity.RoboFragmentActivity;

/**
 * Fragment-hosting counterpart of EDRActivity: it closes itself on a local finish or logout
 * broadcast and sets up the back icon and fonts. Subclasses get this by calling super.onCreate.
 */
public class EDRFragmentActivity extends RoboFragmentActivity
{
	private FinishActivityBroadcastReceiver finishBroadcastReceiver;
	private LocalBroadcastManager broadcastManager;
	private Fonts fonts;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fonts = new Fonts(getAssets());
		installFinishBroadcastReceiver();
	}

	@Override
	protected void onDestroy()
	{
		broadcastManager.unregisterReceiver(finishBroadcastReceiver);
		super.onDestroy();
	}

	private void installFinishBroadcastReceiver()
	{
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welrolor.fieldapp.ACTION_FINISH");
		intentFilter.addAction("com.welrolor.fieldapp.ACTION_LOGOUT");
		finishBroadcastReceiver = new FinishActivityBroadcastReceiver(this,
				getLocalClassName());
		broadcastManager.registerReceiver(finishBroadcastReceiver,
				intentFilter);
	}

	protected void useBackIconInActionBar()
	{
		// The platform action bar ignores setHomeButtonEnabled; its tappable home control is the
		// up button, so abback is shown there in place of the app icon.
		getActionBar().setHomeAsUpIndicator(R.drawable.abback);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
	}

	protected void noActionBarIcon()
	{
		getActionBar().setDisplayShowHomeEnabled(false);
	}

	protected Fonts getFonts()
	{
		return fonts;
	}

	protected void dismissKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		this.onBackPressed();
	    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/** Portrait when the display is narrower than high, otherwise landscape. */
	@SuppressWarnings("deprecation")
	public int getScreenOrientation()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels < dm.heightPixels ? Configuration.ORIENTATION_PORTRAIT
				: Configuration.ORIENTATION_LANDSCAPE;
	}
}
