package com.welrolor.fieldapp.util;

import android.app.AlertDialog;
import android.content.Context;

public class VersionHelper {

	public static void ShowAboutDialog(Context activityContext)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		// The version shown is this literal string; nothing else feeds it.
		builder.setMessage("Version 5.4.7");
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

}
