// Plain stand-in for Google Play Services (no served release has these APIs); it draws no map.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Nothing to set up; declares no checked exception. */
    public static int initialize(Context context) {
        return 0;
    }
}
