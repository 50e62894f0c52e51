/*
 * Stand-in for ActiveAndroid's logging helper (no release of ActiveAndroid is served by a
 * registry): the calls the app makes, handed on to android.util.Log under the tag "ActiveAndroid".
 */
package com.activeandroid.util;

public final class Log {
    private static final String TAG = "ActiveAndroid";

    private Log() {
    }

    public static int e(String msg) {
        return android.util.Log.e(TAG, String.valueOf(msg));
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, String.valueOf(msg));
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, String.valueOf(msg));
    }
}
