/*
 * Forwards analytics calls from the web view to Firebase Analytics, turning JSON event parameters
 * into a Bundle first. Setting a user property and logging an event read their data from a string
 * that nests JSON inside JSON text, while the user-id and AppsFlyer actions are accepted but do
 * nothing.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.PluginService;

public class sdp extends PluginService {
    public sdp(Context context, WebView webView, String serviceName) {
        super(context, webView, serviceName);
    }

    /**
     * A null result tells jsonToBundle that the value is not a JSON object and must be stored as
     * text.
     */
    private static  Bundle jsonStringToBundle(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return jsonToBundle(jsonObject);
        } catch (JSONException e) {
            // A String is not a JSON, so we return null
            return null;
        }
    }

    /**
     * Every value is read as text, so a number 3 becomes "3"; text that parses as a JSON object
     * becomes a nested Bundle, giving {"a":{"b":1}} a Bundle under "a" holding b = "1". Array text
     * fails to parse as an object and stays a string.
     */
    private static Bundle jsonToBundle(JSONObject jsonObject) throws JSONException {

        Bundle bundle = new Bundle();
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = jsonObject.getString(key);

            Bundle bundleOfJsonValue = jsonStringToBundle(value);

            if(bundleOfJsonValue != null) {
                // If the value is a JSONObject, we add it as a Bundle
                bundle.putBundle(key, bundleOfJsonValue);
            } else {
                // Otherwise, we add it as a String
                bundle.putString(key, value);
            }
        }

        return bundle;
    }

    @Override
    public boolean execute(@NonNull String action, String[] args) throws JSONException {
        switch (action){
            case "setUserPropertyFirebase":
                // args[0] holds a JSON array whose first element is read as text and reparsed; its
                // "params" field is JSON text again, carrying the property name and value.
                JSONArray jsonArrayFB = new JSONArray(args[0]);
                JSONObject properties = new JSONObject(jsonArrayFB.getString(0));
                JSONObject paramsFB = new JSONObject(properties.getString("params"));
                String propertyName = paramsFB.getString("name");
                String propertyValue = paramsFB.getString("value");
                FirebaseAnalytics.getInstance(context).setUserProperty(propertyName, propertyValue);
                return true;
            case "sendUserIdFirebase":
            case "sendEventAppsFlyer":
            case "sendUserIdAppsFlyer":
                return true;
            case "sendEventFirebase":
                JSONArray jsonArray = new JSONArray(args[0]);
                JSONObject event = new JSONObject(jsonArray.getString(0));
                JSONObject params = new JSONObject(event.getString("params"));
                // A missing "user_id" throws, which is ignored, so the Firebase user id is set
                // only when the event carries one.
                try {
                  String userId = params.getString("user_id");
                  FirebaseAnalytics.getInstance(context).setUserId(userId);
                } catch (Exception e) {}
                // The AppsFlyer id is added before conversion, so every logged event carries it;
                // "method" supplies the event name.
                params.put("appsflyer_id", AppsFlyerLib.getInstance().getAppsFlyerUID(context));
                Bundle bundle = jsonToBundle(params);
                FirebaseAnalytics.getInstance(context).logEvent(event.getString("method"), bundle);
                return true;
            default:
                return false;
        }
    }

}
