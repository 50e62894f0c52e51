/*
 * Base list activity that gives its subclasses shared helpers: fonts, action-bar setup, keyboard
 * dismissal, error-message text and size-bounded image decoding. A receiver for the finish and
 * logout actions is registered on the app-local LocalBroadcastManager in onCreate and unregistered
 * in onDestroy. broadcastFinishAction sends the finish action on that same manager, so every
 * registered instance, this one included, receives it. The home menu item is routed to
 * onBackPressed.
 */
package com.welrolor.fieldapp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.api.response.BaseResponse;
import com.welrolor.fieldapp.util.FinishActivityBroadcastReceiver;
import com.welrolor.fieldapp.util.Fonts;

import java.io.IOException;
import java.io.InputStream;

import roboguice.activity.RoboListActivity;

public class EDRListActivity extends RoboListActivity
{
	private FinishActivityBroadcastReceiver finishBroadcastReceiver;
	private LocalBroadcastManager broadcastManager;
	private Fonts fonts;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fonts = new Fonts(getAssets());
		// Registration happens once per creation, and onDestroy unregisters this same receiver
		// object, so the two calls must stay paired.
		installFinishBroadcastReceiver();
	}

	@Override
	protected void onDestroy()
	{
		// Relies on onCreate having set both fields; unregistering needs the exact receiver
		// instance that was registered.
		broadcastManager.unregisterReceiver(finishBroadcastReceiver);
		super.onDestroy();
	}

	protected void broadcastFinishAction()
	{
		Intent intent = new Intent();
		intent.setAction("com.welrolor.fieldapp.ACTION_FINISH");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	private void installFinishBroadcastReceiver()
	{
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welrolor.fieldapp.ACTION_FINISH");
		intentFilter.addAction("com.welrolor.fieldapp.ACTION_LOGOUT");
		// The receiver is built from this activity and its class name relative to the package.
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
		// The mask covers both flags but the value holds only DISPLAY_HOME_AS_UP, so one call
		// turns the up control on and the home icon off, and leaves other display options
		// unchanged.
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
	
	
	protected void dismissKeyboard(EditText edittext)
	{
		// Hiding uses the field's window token, so the field must be attached to a window for this
		// to act.
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		// A tap on the action-bar home/up control behaves like the Back key and is
	    		// reported as handled.
	    		this.onBackPressed();
	    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	protected String makeToastErrorMessage(BaseResponse result)
	{
		// A null result gives the fixed sync text; otherwise the message alone, or message and
		// data on two lines, e.g. message "Failed" and data "timeout" give "Failed\ntimeout".
		if (result != null)
			if (!TextUtils.isEmpty(result.data))
				return result.message + '\n' + result.data;
            else {
				Log.d(" jordan message",result.message);
				return result.message;
			}
		else
			return "Synchronization Error";
	}
	
	@SuppressWarnings("deprecation")
	public Bitmap decodeFile(String path, int maxSize) throws IOException
	{
		//Decode image size
		int powerOfTwo = 1;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only pass: it fills outWidth and outHeight without allocating pixels, which is
		// why the stream is opened a second time below.
		options.inJustDecodeBounds = true;
		InputStream inStream = getContentResolver().openInputStream(Uri.parse(path));

		BitmapFactory.decodeStream(inStream, null, options);
		inStream.close();

		// Find the correct scaling ratio
		if ((options.outHeight > maxSize) || (options.outWidth > maxSize))
		{
			// Rounds log base 2 of (largest side / maxSize) to the nearest integer, so the sample
			// size is the nearest power of two, not the next one up. With maxSize 1024, a
			// 4000-pixel side gives log2(3.91)≈1.97, which rounds to 2, so the sample is 4 (about
			// 1000 pixels); a 2500-pixel side gives 1.29, which rounds to 1, so the sample is 2
			// and the result is 1250 pixels, above maxSize.
			powerOfTwo = (int) Math.pow(
					2,
					(int) Math.round(Math.log(maxSize	/ (double) Math.max(options.outHeight, options.outWidth))/ Math.log(0.5)));
		}

		//Decode image
		options = new BitmapFactory.Options();
		// Images already within maxSize keep sample size 1 and decode at full size.
		options.inSampleSize = powerOfTwo;
		options.inPurgeable = true;
        options.inInputShareable = true;
		inStream = getContentResolver().openInputStream(Uri.parse(path));
		Bitmap image = BitmapFactory.decodeStream(inStream, null, options);
		inStream.close();
		return image;
	}
}
