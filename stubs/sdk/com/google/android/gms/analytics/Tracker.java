// Stand-in for Google Analytics v4's Tracker: writes each hit to the Android log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> params) {
        Log.i("GoogleAnalytics", "hit " + params);
    }
}
