// Plain stand-in for Google Play Services (no served release has these APIs); it draws no map.
package com.google.android.gms.common;

import android.os.Bundle;

/** The callback interfaces a LocationClient reports to. */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
