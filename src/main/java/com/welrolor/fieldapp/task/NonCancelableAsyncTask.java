package com.welrolor.fieldapp.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.welrolor.fieldapp.EDRApplication;

/**
 * An abstract AsyncTask that keeps a reference to a given activity in order to
 * be able to handle screen orientation change (to rotate, for example). In
 * other words, if the screen should rotate, the execution of this task won't be
 * affected. <br/> <br/> How it works:
 * <ul>
 * <li>If an activity was given, then <b>addTask</b> in the application
 * class will be called before execution. When the task finishes its
 * execution, <b>removeTask</b> must be called; a cancelled task removes
 * itself.</li>
 * </ul>
 */
public abstract class NonCancelableAsyncTask<T> extends AsyncTask<Void, Void, T> {

	public Activity mActivity;
	protected Context ctx;
	
    public boolean syncSuccess = false;
    public boolean retrySync = false;
    public String retryMessage = "";

	protected EDRApplication mApp;
	private String dialogMessage = "";
	public ProgressDialog progressDialog;

	/**
	 * With only a Context, mActivity and mApp stay null. addTask, removeTask and onCancelled then
	 * do nothing.
	 */
	public NonCancelableAsyncTask(Context c, String dialogMessage) {
        this.dialogMessage = dialogMessage;
        this.ctx = c;

        this.retrySync = false;
        this.syncSuccess = false;
        this.retryMessage = "";
    }
	/**
	 * Keeps the application so that onPreExecute can register this task under the activity.
	 */
	public NonCancelableAsyncTask(Activity activity, String dialogMessage) {
        this.dialogMessage = dialogMessage;
        this.ctx = activity;

        this.mActivity = activity;
        this.mApp = (EDRApplication) activity.getApplication();
        this.retrySync = false;
        this.syncSuccess = false;
        this.retryMessage = "";
    }
	/**
	 * Refers this task to the given activity, so, if the screen rotates, then
	 * it will get an updated reference received by parameter. Note that if the
	 * task hasn't terminated and is still running, then calling this method
	 * after a screen rotation will avoid an exception ie: if you try to launch
	 * a dialog overseeing the activity that has changed then Android will throw
	 * an exception.
	 */
	public void setActivity(Activity activity) {
        // ctx is replaced as well, so later dialogs are built on the new activity.
        this.ctx = activity;
        this.mActivity = activity;
        if (this.mActivity == null) {
            onActivityDetached();
        } else {
            onActivityAttached();
        }
    }

	/**
	 * On reattach, a finished outcome is replayed first. Otherwise a new progress dialog is shown,
	 * because the old one belonged to the detached activity.
	 */
	protected void onActivityAttached() {
		if (syncSuccess) {
            callSyncSuccess();
        } else if (retrySync) {
            callRetrySync();
        } else {
            this.showProgressDialog();
        }
	}

	protected void onActivityDetached() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void callSyncSuccess() {}

    public void callRetrySync() {}


	@Override
	protected void onPreExecute() {
		if (mApp != null) {
			mApp.addTask(mActivity, this);
		}
		
		showProgressDialog();
	}

	void showProgressDialog() {
		this.progressDialog = new ProgressDialog(ctx);
		progressDialog.setTitle("Please wait...");
		progressDialog.setMessage(dialogMessage);
		// Back dismisses only the dialog. No cancel listener is set here, so the task keeps
		// running.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(T result) {
		// Swallows the exception raised when the dialog is null or its window is already gone.
		try {  
            if (progressDialog.isShowing()) {  
                 progressDialog.dismiss();  
             }  
            progressDialog = null;  
        } catch (Exception e) {  
        }
	}

	/**
	 * Removes this task from the internal list of registered tasks.
	 */
	public void removeTask() {
		// Nothing in this class calls this on completion, so subclasses must call it themselves.
		if (mApp != null) {
			mApp.removeTask(this);
		}
	}

	@Override
	protected void onCancelled() {
		if (mApp != null) {
			mApp.removeTask(this);
		}
	}

	@Override
	protected abstract T doInBackground(Void... params);

}
