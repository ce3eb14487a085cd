// Stand-in for the AppsFlyer SDK (no jar served): logs events; its id is made on the phone.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private final String uid = UUID.randomUUID().toString();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void logEvent(Context context, String name, Map<String, Object> values) {
        Log.i("AppsFlyer", "event " + name + " " + values);
    }

    public String getAppsFlyerUID(Context context) {
        return uid;
    }
}
