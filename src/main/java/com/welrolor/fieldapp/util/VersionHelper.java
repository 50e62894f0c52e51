/*
 * Shows a dialog with a fixed version string and finds the name of the Build.VERSION_CODES
 * constant matching the device's SDK level.
 */
package com.welrolor.fieldapp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;

public class VersionHelper {

	public static void ShowAboutDialog(Context activityContext)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		builder.setMessage("Version 5.4.7");
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/** Name of the Build.VERSION_CODES field that equals the SDK level, else of the last one listed. */
	public static String osName()
	{
		Field[] fields = Build.VERSION_CODES.class.getFields();
		String osName = fields[fields.length - 1].getName();
		for (Field field : fields) {
			try {
				// The constants are static, so getInt reads them with a null target; when several
				// match, the last one read wins.
				if (field.getInt(null) == Build.VERSION.SDK_INT)
					osName = field.getName();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return osName;
	}

}
