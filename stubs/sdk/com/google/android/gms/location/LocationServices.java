// Stand-in for Play services' location API (served only as an AAR): hands on to Android's own
// LocationManager, which does the real work.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
