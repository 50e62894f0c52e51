/*
 * Base list fragment with the same helpers as the list activity, all reached through the host
 * activity. Fonts and the finish/logout receiver are set up in onViewCreated and the receiver is
 * removed in onDestroyView, so its lifetime follows the view, not the fragment. Every helper that
 * calls getActivity assumes the fragment is attached. It also derives the screen orientation from
 * raw display size and routes the home menu item to the host's back handling.
 */
package com.welrolor.fieldapp.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrolor.fieldapp.R;
import com.welrolor.fieldapp.api.response.BaseResponse;
import com.welrolor.fieldapp.util.FinishActivityBroadcastReceiver;
import com.welrolor.fieldapp.util.Fonts;

import java.io.IOException;
import java.io.InputStream;

import roboguice.fragment.RoboListFragment;

/**
 * Fragment counterpart of EDRListActivity. It registers against the host activity's
 * LocalBroadcastManager while its view exists, so getActivity() must be non-null.
 */
public class EDRListFragment extends RoboListFragment{
	private FinishActivityBroadcastReceiver finishBroadcastReceiver;
	private LocalBroadcastManager broadcastManager;
	private Fonts fonts;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fonts is rebuilt for each new view; getFonts builds one on demand for calls made before
		// this runs.
		fonts = new Fonts(getActivity().getAssets());
		installFinishBroadcastReceiver();
	}
	@Override
	public void onDestroyView() {
		// The receiver registered with this view goes with it, so a new view does not add another.
		broadcastManager.unregisterReceiver(finishBroadcastReceiver);
		super.onDestroyView();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getScreenOrientation();
	}
	
	protected void broadcastFinishAction()
	{
		Intent intent = new Intent();
		intent.setAction("com.welrolor.fieldapp.ACTION_FINISH");
		// getInstance returns one manager per application, so receivers registered by list
		// activities and list fragments alike get this broadcast.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

	}

	private void installFinishBroadcastReceiver()
	{
		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welrolor.fieldapp.ACTION_FINISH");
		intentFilter.addAction("com.welrolor.fieldapp.ACTION_LOGOUT");
		// The receiver is constructed with the host activity and the host's class name, not with
		// anything of this fragment.
		finishBroadcastReceiver = new FinishActivityBroadcastReceiver(getActivity(),getActivity().getLocalClassName());
		broadcastManager.registerReceiver(finishBroadcastReceiver,intentFilter);
	}
	protected void useBackIconInActionBar()
	{
		// The platform action bar ignores setHomeButtonEnabled; its tappable home control is the
		// up button, so abback is shown there in place of the app icon.
		getActivity().getActionBar().setHomeAsUpIndicator(R.drawable.abback);
		// Same display-option change as in the activity version, applied to the host's action bar.
		getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
	}
	protected void noActionBarIcon()
	{
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
	}

	protected Fonts getFonts()
	{
		// Lazy fallback: returns the field if onViewCreated already set it, otherwise builds one
		// from the host's assets and caches it.
		if (fonts != null){
			return fonts;
			}
		else{
			fonts = new Fonts(getActivity().getAssets());
			return fonts;	
		}
	}
	
	
	protected void dismissKeyboard(EditText edittext)
	{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		// Back handling is delegated to the host, since a fragment has no onBackPressed of
	    		// its own.
	    		getActivity().onBackPressed();
	    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	protected String makeToastErrorMessage(BaseResponse result)
	{
		// Expects a non-null result: data is checked first and, when non-empty, is added after the
		// message on a new line.
		if (!TextUtils.isEmpty(result.data))
			return result.message + '\n' + result.data;
		else
			return result.message;
	}
	
	@SuppressWarnings("deprecation")
	public Bitmap decodeFile(String path, int maxSize) throws IOException
	{
		//Decode image size
		int powerOfTwo = 1;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream inStream = getActivity().getContentResolver().openInputStream(Uri.parse(path));

		BitmapFactory.decodeStream(inStream, null, options);
		inStream.close();

		// Find the correct scaling ratio
		if ((options.outHeight > maxSize) || (options.outWidth > maxSize))
		{
			// Same nearest-power-of-two sample size as in the activity version; e.g. maxSize 800
			// and a 1600-pixel side give log2(2)=1, so the sample is 2 and the result is 800
			// pixels.
			powerOfTwo = (int) Math.pow(
					2,
					(int) Math.round(Math.log(maxSize	/ (double) Math.max(options.outHeight, options.outWidth))/ Math.log(0.5)));
		}
		
		//Decode image
		options = new BitmapFactory.Options();
		options.inSampleSize = powerOfTwo;
		options.inPurgeable = true;
        options.inInputShareable = true;
		inStream = getActivity().getContentResolver().openInputStream(Uri.parse(path));
		Bitmap image = BitmapFactory.decodeStream(inStream, null, options);
		inStream.close();
		return image;
	}
	
	@SuppressWarnings("deprecation")
	public int getScreenOrientation(){
	    DisplayMetrics dm = new DisplayMetrics();
	    // Reads the display size in pixels as the window manager reports it at this moment.
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int width = dm.widthPixels;
	    int height = dm.heightPixels;
	    int orientation;
	    // compares the current display dimensions; no height means square
	    if (height == 0) {
	        orientation = Configuration.ORIENTATION_SQUARE;
	    }
	    else if ((width < height)) {
	        orientation = Configuration.ORIENTATION_PORTRAIT;
	    }
	    else {
	        orientation = Configuration.ORIENTATION_LANDSCAPE;
	    }
	    return orientation;
	}
}
