/*
 * Closes the activity it was built with when a finish or logout broadcast arrives, matching the
 * intent action without regard to case. A finish action leaves home and report view screens open,
 * logout closes them too, and any other action is only logged.
 */
package com.welrolor.fieldapp.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welrolor.fieldapp.activity.HomeActivity;
import com.welrolor.fieldapp.activity.ViewReportActivity;

public class FinishActivityBroadcastReceiver extends BroadcastReceiver {
	
	private Activity mActivity;
	private String mActivityName;

	public FinishActivityBroadcastReceiver(Activity activity, String activityName) {
		this.mActivity = activity;
		this.mActivityName = activityName;
	}
	
	public static final String ACTION_FINISH = "com.welrolor.fieldapp.ACTION_FINISH";
	public static final String ACTION_LOGOUT = "com.welrolor.fieldapp.ACTION_LOGOUT";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		// Home and report view screens stay open on a plain finish action
		if(action.equalsIgnoreCase(ACTION_FINISH) && (mActivity instanceof HomeActivity || mActivity instanceof ViewReportActivity)){
			Log.d("onReceive", "Not finishing " + mActivityName + " for finish action" );
		}else if(action.equalsIgnoreCase(ACTION_FINISH) || action.equalsIgnoreCase(ACTION_LOGOUT)){
			Log.d("onReceive", "Finishing activity " + mActivityName + " as " +action +" has occured!!" );
			mActivity.finish();
		} else {
			Log.d("onReceive", action + " is invalid" );
		}
	}

}
