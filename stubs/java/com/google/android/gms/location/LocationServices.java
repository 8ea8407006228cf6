/*
 * Stand-in for Google Play services' location API (com.google.android.gms.location): the fused
 * provider cannot run here, so the device's LocationManager answers.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
