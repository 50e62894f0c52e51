package com.welrolor.fieldapp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.util.FinishActivityBroadcastReceiver;
import com.welrolor.fieldapp.util.Fonts;

import java.io.File;
import java.io.IOException;

import roboguice.activity.RoboActivity;

/**
 * Base activity of the screens, the plain-activity counterpart of EDRListActivity: it closes
 * itself on a local finish or logout broadcast, sets up the back icon and fonts, and holds the
 * photo helpers the photo screens share. Subclasses get this by calling super.onCreate.
 */
public class EDRActivity extends RoboActivity
{
	/** The application's image-size total before the last photo was added to it. */
	protected int oldSize;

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

	protected Fonts getFonts()
	{
		return fonts;
	}

	protected void dismissKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Marks an empty required field: its hint says so, in red. */
	protected void setRequiredFieldMissingHint(EditText editText)
	{
		editText.setHint("Required");
		editText.setHintTextColor(Color.RED);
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

	/** Decodes a photo near maxSize, as EDRListActivity does (see PhotoRotation.decode). */
	public Bitmap decodeFile(String path, int maxSize) throws IOException
	{
		return PhotoRotation.decode(this, path, maxSize);
	}

	/** The decode used when a photo is straightened; subclasses may replace it. */
	public Bitmap newdecodeFile(String path, int maxSize) throws IOException
	{
		return decodeFile(path, maxSize);
	}

	/**
	 * Straightens a photo file: adds its size to the application's image-size total (the total
	 * before is kept in oldSize), finds how far it is turned (see PhotoRotation.degrees), and if it
	 * is, rotates the decoded picture and writes it back over the file as a JPEG.
	 */
	public void checkForPhotoRotationFix(long takePhotoTimestamp, Uri imageUri)
	{
		File file = new File(imageUri.getPath());
		oldSize = PhotoRotation.addToImageSizeTotal(this, file);
		int degrees = PhotoRotation.degrees(this, takePhotoTimestamp, file);
		if (degrees <= 0)
			return;
		try
		{
			Bitmap bitmap = newdecodeFile(imageUri.toString(), 512);
			if (bitmap != null)
				PhotoRotation.rotateInto(bitmap, degrees, file);
		}
		catch (IOException e)
		{
			Log.e(getClass().getSimpleName(), "Could not straighten " + imageUri, e);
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
