/*
 * Reports per-app usage and caches replies for a trusted-apps exchange. buildTrustedAppsPayload
 * pairs the manifest's serial number with one object for each app that SessionStore holds a serial
 * number for. Each object gives the app's install state and its encryption and decryption counts.
 * saveTrustedApps writes a reply to the file smic.update, which load reads, delete removes and
 * isAvailable tests for.
 */
package app.attest;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TrustedAppsPayloads {
    /**
     * Map keys are looked up as package names, and entry order follows HashMap iteration, so it is
     * unspecified. Any JSONException drops the whole array and returns null.
     */
    private static JSONArray buildTrustedAppsArray(Context context, SessionStore sessionStore) {
        HashMap<String, Long> serialNumbers = sessionStore.getSerialNumbers();
        PackageManager pm = context.getPackageManager();

        try {
            JSONArray trustedApps = new JSONArray();
            for (Map.Entry<String, Long> entry : serialNumbers.entrySet()) {
                JSONObject appObj = new JSONObject();
                appObj.accumulate("serialNumber", entry.getValue());

                // getApplicationInfo throws NameNotFoundException for an absent package, and that
                // is what marks the app as not installed.
                try {
                    pm.getApplicationInfo(entry.getKey(), 0);
                    appObj.accumulate("isInstalled", Boolean.TRUE);
                } catch (PackageManager.NameNotFoundException e) {
                    appObj.accumulate("isInstalled", Boolean.FALSE);
                }

                appObj.accumulate("encCount", sessionStore.getEncCount(entry.getKey()));
                appObj.accumulate("decCount", sessionStore.getDecCount(entry.getKey()));
                trustedApps.put(appObj);
            }
            return trustedApps;
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONObject buildTrustedAppsPayload(Context context, Manifest manifest) throws JSONException {
        SessionStore sessionStore = SessionStore.getInstance(context);
        JSONArray trustedApps = buildTrustedAppsArray(context, sessionStore);

        JSONObject payload = new JSONObject();
        payload.accumulate("serialNumber", manifest.getSerialNumber());
        payload.accumulate("trustedApps", trustedApps);
        return payload;
    }

    static void saveTrustedApps(Context context, ConfigStore configStore,
                                JSONObject response) throws IOException, JSONException {
        // The timestamp is recorded only after the write returns, so a failed write leaves the
        // previous timestamp in place.
        FileStore.saveBytes(context, "smic.update", response.toString().getBytes("UTF-8"));
        configStore.setLastUpdateTimestamp(context, Calendar.getInstance().getTimeInMillis());
    }

    static boolean delete(Context context) {
        return FileStore.deleteFile(context, "smic.update");
    }

    static JSONObject load(Context context) throws IOException,
            ClassNotFoundException, JSONException {
        byte[] data = FileStore.loadBytes(context, "smic.update");
        String serialized = new String(data, "UTF-8");
        return new JSONObject(serialized);
    }

    static boolean isAvailable(Context context) {
        return FileStore.fileExists(context, "smic.update");
    }
}
