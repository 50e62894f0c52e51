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

import roboguice.fragment.RoboFragment;

/**
 * Fragment counterpart of EDRActivity, modelled on EDRListFragment. It registers against the
 * host activity's LocalBroadcastManager while its view exists, so getActivity() must be non-null.
 */
public class EDRFragment extends RoboFragment {
	private FinishActivityBroadcastReceiver finishBroadcastReceiver;
	private LocalBroadcastManager broadcastManager;
	private Fonts fonts;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		fonts = new Fonts(getActivity().getAssets());
		installFinishBroadcastReceiver();
	}

	@Override
	public void onDestroyView() {
		if (broadcastManager != null) {
			broadcastManager.unregisterReceiver(finishBroadcastReceiver);
			broadcastManager = null;
		}
		super.onDestroyView();
	}

	private void installFinishBroadcastReceiver()
	{
		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welrolor.fieldapp.ACTION_FINISH");
		intentFilter.addAction("com.welrolor.fieldapp.ACTION_LOGOUT");
		// As in EDRListFragment, the receiver acts on the host activity.
		finishBroadcastReceiver = new FinishActivityBroadcastReceiver(getActivity(), getActivity().getLocalClassName());
		broadcastManager.registerReceiver(finishBroadcastReceiver, intentFilter);
	}

	protected void useBackIconInActionBar()
	{
		// The platform action bar ignores setHomeButtonEnabled; its tappable home control is the
		// up button, so abback is shown there in place of the app icon.
		getActivity().getActionBar().setHomeAsUpIndicator(R.drawable.abback);
		getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
	}

	/** Creates the fonts on demand if called before onViewCreated; needs an attached activity. */
	protected Fonts getFonts()
	{
		if (fonts == null) {
			fonts = new Fonts(getActivity().getAssets());
		}
		return fonts;
	}

	protected void dismissKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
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
	    		getActivity().onBackPressed();
	    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Straightens a photo file as EDRActivity.checkForPhotoRotationFix does. For a picked photo
	 * the capture time says nothing about it, so only its EXIF orientation counts.
	 */
	protected void checkForPhotoRotationFix(long takePhotoTimestamp, Uri imageUri, boolean pickedPhoto)
	{
		File file = new File(imageUri.getPath());
		PhotoRotation.addToImageSizeTotal(getActivity(), file);
		int degrees = PhotoRotation.degrees(getActivity(), pickedPhoto ? 0 : takePhotoTimestamp, file);
		if (degrees <= 0)
			return;
		try {
			Bitmap bitmap = PhotoRotation.decode(getActivity(), imageUri.toString(), 512);
			if (bitmap != null)
				PhotoRotation.rotateInto(bitmap, degrees, file);
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "Could not straighten " + imageUri, e);
		}
	}

	/** Portrait when the display is narrower than high, otherwise landscape. */
	@SuppressWarnings("deprecation")
	public int getScreenOrientation() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels < dm.heightPixels ? Configuration.ORIENTATION_PORTRAIT
				: Configuration.ORIENTATION_LANDSCAPE;
	}
}
