package com.welrolor.fieldapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.app.Application;
import com.welrolor.fieldapp.activity.DetailTabsFragmentActivity;
import com.welrolor.fieldapp.guice.EDRModule;
import com.welrolor.fieldapp.model.User;
import com.welrolor.fieldapp.task.NonCancelableAsyncTask;
import com.google.gson.Gson;
import com.google.inject.util.Modules;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import roboguice.RoboGuice;

/**
 * Holds app-wide state, including tasks grouped by the activity class that started them so they
 * can be re-attached after a configuration change.
 */
public class EDRApplication extends Application {

    private static final boolean RELEASE = true;
    private Properties appConfig;
    /**
     * Keyed by the activity's canonical class name, so every instance of one activity class shares
     * a single list. An entry is dropped once its list becomes empty.
     */
    private Map<String, List<NonCancelableAsyncTask<?>>> mActivityTaskMap = new HashMap<String, List<NonCancelableAsyncTask<?>>>();
    private DetailTabsFragmentActivity detailsTabApplication;
    /**
     * A private variable that can be used to store an arbitrary value in the global application state.
     */
    private int imageSizeVariable;

    /**
     * Use the getter to fetch the global value of detailsTabApplication.
     *
     * @return detailsTabApplication
     */
    public DetailTabsFragmentActivity getDetailsTabApplication() {
        return detailsTabApplication;
    }

    /**
     * Use the setter to update the global value of detailsTabApplication.
     *
     * @param detailsTabApplication
     */
    public void setDetailsTabApplication(DetailTabsFragmentActivity detailsTabApplication) {
        this.detailsTabApplication = detailsTabApplication;
    }

    /**
     * Use the getter to fetch the global value of imageSizeVariable.
     * @return value of imageSizeVariable.
     */
    public int getImageSizeVariable() {
        return imageSizeVariable;
    }

    /**
     * Use the setter to update the global value of imageSizeVariable.
     * @param imageSizeVariable
     */
    public void setImageSizeVariable(int imageSizeVariable) {
        this.imageSizeVariable = imageSizeVariable;
    }

    /**
     * Matches by identity and removes at most one occurrence per list. If the task was never
     * added, nothing changes.
     */
    public void removeTask(NonCancelableAsyncTask<?> task) {
		for (Map.Entry<String, List<NonCancelableAsyncTask<?>>> entry : mActivityTaskMap.entrySet()) {
			List<NonCancelableAsyncTask<?>> value = entry.getValue();
			for (int i = 0; i < value.size(); i++) {
				if (value.get(i) == task) {
					value.remove(i);
					break;
				}
			}
			// The map is modified inside its own entrySet loop, so the break is required.
			// Continuing would make the HashMap iterator throw ConcurrentModificationException.
			if (value.size() == 0) {
				mActivityTaskMap.remove(entry.getKey());
				break;
			}
		}
    }

	public void addTask(Activity activity, NonCancelableAsyncTask<?> task) {
		// getCanonicalName() returns null for anonymous and local classes, and HashMap accepts
		// that as a key.
		String key = activity.getClass().getCanonicalName();
		List<NonCancelableAsyncTask<?>> value = mActivityTaskMap.get(key);
		if (value == null) {
			value = new ArrayList<NonCancelableAsyncTask<?>>();
			mActivityTaskMap.put(key, value);
		}
		value.add(task);
    }

    /**
     * Detach Activity after configuration change
     * @param activity
     */
    public void detach(Activity activity) {
    	// Clears the activity on every task registered under this class name. Does nothing when
    	// none are registered.
    	List<NonCancelableAsyncTask<?>> dialogTasks = mActivityTaskMap.get(activity.getClass().getCanonicalName());
    	if (dialogTasks != null) {
    		for( NonCancelableAsyncTask<?> task : dialogTasks ) {
    			task.setActivity(null);
    		}
    	}
    }

    /**
     * Attach Activity after configuration change
     * @param activity
     */
    public void attach(Activity activity) {
    	List<NonCancelableAsyncTask<?>> dialogTasks = mActivityTaskMap.get(activity.getClass().getCanonicalName());
    	if (dialogTasks != null) {
    		for( NonCancelableAsyncTask<?> task : dialogTasks ) {
    			task.setActivity(activity);
    		}
    	}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate() and before RoboGuice is set up.
        ActiveAndroid.initialize(this);

        /*
         * For guice to use same instance of context throughout application
         */
        RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                Modules.override(RoboGuice.newDefaultRoboModule(this)).with(new EDRModule()));
    }

    /**
     * attachBaseContext runs before onCreate, so MultiDex must be installed here. That makes
     * classes in secondary dex files loadable before ActiveAndroid and RoboGuice initialise.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }

    /**
     * Get current user info from preferences
     * @return
     */
    private User loadUserInfo() {
        // Returns null when nothing is stored or the stored string is empty.
        String userInfo = PreferenceManager.getDefaultSharedPreferences(this).getString("userInfo", null);
        if (!TextUtils.isEmpty(userInfo)) {
            return new Gson().fromJson(userInfo, User.class);
        }

        return null;
    }

    /**
     * To get user info
     * @return
     */
    public User getCurrentUser() {
        return loadUserInfo();
    }

    /**
     * Save current user info to preferences
     *
     * @param currentUser user info object
     */
    public void setUser(User currentUser) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putString("userInfo", new Gson().toJson(currentUser));
        // commit() writes synchronously, so the value is on disk before this method returns.
        edit.commit();
    }

    /**
     * Get all properties
     * @return
     */
    public Properties getApplicationConfig() {
        // An empty result is treated like a missing one, so a missing or empty file is re-read on
        // every call.
        if (appConfig == null || appConfig.size() == 0) {
            appConfig = loadAppConfig();
        }
        return appConfig;
    }

    /**
     * To get particular property
     *
     * @param propertyName
     * @return
     */
    public String getApplicationConfigItem(String propertyName) {
        return getApplicationConfig().getProperty(propertyName);
    }

    private Properties loadAppConfig() {
        final String MODULE_TAG = "EDRApplication";

        Properties properties = new Properties();
        // The leading slash resolves from the classpath root. A null stream leaves the properties
        // empty.
        InputStream is = getClass().getResourceAsStream("/assets/edr.properties");

        if (is != null) {
            try {
                properties.load(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // RELEASE is a constant true, so this block always runs.
        if (RELEASE) {
            Log.i(MODULE_TAG, "Production Mode");
            properties.setProperty("edr.release", "true");
            // Properties rejects a null value in setProperty, so a base.url.release missing from
            // the file stays unset.
            String baseUrlRelease = properties.getProperty("base.url.release");
            if (baseUrlRelease != null) {
                properties.setProperty("base.url.release", baseUrlRelease);
            }
        }

        return properties;
    }

}
