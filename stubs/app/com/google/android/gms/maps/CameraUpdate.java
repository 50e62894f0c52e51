// Plain stand-in for Google Play Services (no served release has these APIs); it draws no map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: a target (null keeps the current one) and a zoom (NaN keeps the current one). */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
