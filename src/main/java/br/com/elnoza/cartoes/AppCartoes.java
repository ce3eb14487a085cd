/*
 * Supplies app-wide analytics helpers to the rest of the app. onCreate stores the application
 * context, and the first getTracker call uses it to build one Google Analytics tracker that is
 * then reused. trackEvent sends the event both to that tracker and to AppsFlyer, where the action
 * goes in as "tela". sendJsonEvent turns a flat JSON object into hit fields.
 */
package br.com.elnoza.cartoes;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import base.BaseApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppCartoes extends BaseApplication {
    private Context context;
    private Tracker tracker = null;

    /**
     * Copies each top-level key, with its getString value, into a string map, the form that setAll
     * takes for hit fields; if getString fails, the JSONException reaches the caller.
     */
    private static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    /**
     * Synchronized so that two threads calling first still build only one tracker; needs the
     * context that onCreate stores.
     */
    public synchronized Tracker getTracker() {
        if (this.tracker == null) {
            this.tracker = GoogleAnalytics.getInstance(this.context).newTracker(R.xml.release_app_tracker);
        }
        return this.tracker;
    }

    public void trackEvent(String category, String action, String label) {
        getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put("tela", action);
        AppsFlyerLib.getInstance().logEvent(this, label, eventValue);
    }

    public void sendJsonEvent(JSONObject data) throws JSONException {
        getTracker().send(new HitBuilders.EventBuilder().setAll(toMap(data)).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
    }
}
