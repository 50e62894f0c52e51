/*
 * Stand-in for ActiveAndroid's Application base class (no release of ActiveAndroid is served by
 * a registry): opens the database on create and closes it on terminate.
 */
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }
}
