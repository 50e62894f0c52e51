// Plain stand-in for Google Play Services (no served release has these APIs); it draws no map.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
