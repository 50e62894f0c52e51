// Plain stand-in for Google Play Services (no served release has these APIs); it draws no map.
package com.google.android.gms.common;

/** Why a connection failed; the stand-in never fails, so it carries nothing. */
public class ConnectionResult {
}
