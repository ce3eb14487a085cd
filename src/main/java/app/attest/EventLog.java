/*
 * Keeps a size-capped log of JSON diagnostic events, held in memory and mirrored to one private
 * file through FileStore. The constructor reloads that file when it exists, addEvent evicts the
 * oldest events until the new one fits and then rewrites the whole file, and buildReport wraps the
 * events with a device header for sending. The static builders create error, stack-trace and step
 * events that callers pass into addEvent. addEvent is synchronized; the other instance methods are
 * not.
 */
package app.attest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventLog {
    private static final String LOG_FILENAME = "smic.log";
    private static final String SMIC_VERSION = "2.0.9";

    /**
     * Sum of the toString() lengths of the queued events, counted in characters rather than bytes.
     * loadEvents, addEvent and reset keep it in step with the list.
     */
    private int totalSize;
    private LinkedList<JSONObject> events;

    EventLog(Context context) throws IOException, ClassNotFoundException, JSONException {
        // A missing file means no events were ever saved, or clearAll deleted them, so the log
        // starts empty.
        if (FileStore.fileExists(context, LOG_FILENAME)) {
            loadFromStorage(context);
        } else {
            reset();
        }
    }

    private void loadFromStorage(Context context) throws IOException, ClassNotFoundException, JSONException {
        byte[] data = FileStore.loadBytes(context, LOG_FILENAME);
        // The file holds the event list as JSON array text in UTF-8, the same form saveToStorage
        // writes.
        loadEvents(new JSONArray(new String(data, "UTF-8")));
    }

    private void loadEvents(JSONArray arraySettings) throws JSONException {
        events = new LinkedList<>();
        for(int i=0; i < arraySettings.length(); i++) {
            JSONObject obj = arraySettings.getJSONObject(i);
            events.add(obj);
            // This adds to totalSize without zeroing it first. That works because only the
            // constructor calls this method, while the field still has its default value of 0.
            totalSize += obj.toString().length();
        }
    }

    private void saveToStorage(Context context) throws IOException {
        JSONArray events = toJsonArray();
        // toJsonArray returns null for an empty list, so nothing is written in that case. addEvent
        // always adds an event before it saves, so the list is not empty when it gets here.
        if (events != null) {
            FileStore.saveBytes(context, LOG_FILENAME, events.toString().getBytes("UTF-8"));
        }
    }

    void clearAll(Context context) {
        // Deletes the file before clearing memory, so a later constructor finds no file and starts
        // empty.
        FileStore.deleteFile(context, LOG_FILENAME);
        reset();
    }

    private void reset() {
        totalSize = 0;
        events = new LinkedList<>();
    }

    private JSONObject buildHeader(Context context) {
        JSONObject header;

        try {
            header = new JSONObject();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);

            header.put("appID", context.getPackageName());
            header.put("firstInstall", String.valueOf(info.firstInstallTime));
            header.put("model", Build.MODEL);
            header.put("deviceManufacturer", Build.MANUFACTURER);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            e.printStackTrace();
            // A null header makes buildReport's put drop the "logHeader" key, because org.json
            // removes a key when given a null value.
            header = null;
        }

        return header;
    }

    private JSONArray toJsonArray() {
        JSONArray array = null;
        // Returns null rather than an empty array when there are no events.
        if (!events.isEmpty()) {
            array = new JSONArray();
            for (JSONObject event : events) {
                array.put(event);
            }
        }

        return array;
    }

    /**
     * Evicts from the head, oldest first. For example, with maxSize 100 and queued events of
     * length 40 and 50 (total 90), a new event of length 30 gives 120. The loop removes the 40 and
     * stops at 80, then the total ends at 80.
     */
    synchronized void addEvent(Context context, long maxSize, JSONObject event) throws IOException {
        if (event == null) {
            return;
        }
        
        String serializedEvent = event.toString();

        int serializedSize = serializedEvent.length();
        // Invalid event.
        if (serializedSize > maxSize) {
            return;
        }

        while ((totalSize + serializedSize) > maxSize) {
            JSONObject e = events.remove();
            totalSize -= e.toString().length();
        }

        events.add(event);
        totalSize += serializedSize;

        // Rewrites the entire list on each accepted event, so the file matches memory after every
        // successful add.
        saveToStorage(context);
    }

    boolean isEmpty() {
        return events.isEmpty();
    }

    JSONObject buildReport(Context context) {
        try {
            JSONObject logRequestPayload = new JSONObject();
            // A null header or a null event array leaves that key out of the payload.
            logRequestPayload.put("logHeader", buildHeader(context));
            logRequestPayload.put("logEvents", toJsonArray());
            return logRequestPayload;
        } catch (JSONException e) {
            // ignored
        }

        // Reached only when building the JSON throws.
        return null;
    }

    static JSONObject buildErrorEvent(Context context, @Nullable Long rSerialNumber, int errorCode) throws JSONException {
        JSONObject logEvent = new JSONObject();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);

            logEvent.put("timestamp", Calendar.getInstance().getTimeInMillis());
            logEvent.put("androidVersion", Build.VERSION.RELEASE);
            // A null serial number removes the key, so the event simply has no "rSerialNumber".
            logEvent.put("rSerialNumber", rSerialNumber);
            logEvent.put("rAppVersion", info.versionName);
            logEvent.put("rSmicVersion", SMIC_VERSION);
            logEvent.put("errorCode", errorCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's package info cannot be found, the method returns null, and addEvent
            // then ignores the event.
            logEvent = null;
        }

        return logEvent;
    }

    static JSONObject buildStackTraceEvent(Context context, @Nullable Long rSerialNumber, StackTraceElement[] stackTrace) throws JSONException {
        // Each frame is followed by the platform line separator. An empty stack leaves trace null,
        // so the event gets no "stackTrace" key.
        String trace = null;
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement ste : stackTrace) {
            sb.append(ste);
            sb.append(System.getProperty("line.separator"));
            trace = sb.toString();
        }

        JSONObject logEvent = new JSONObject();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);

            logEvent.put("timestamp", Calendar.getInstance().getTimeInMillis());
            logEvent.put("androidVersion", Build.VERSION.RELEASE);
            logEvent.put("rSerialNumber", rSerialNumber);
            logEvent.put("rAppVersion", info.versionName);
            logEvent.put("rSmicVersion", SMIC_VERSION);
            logEvent.put("stackTrace", trace);
        } catch (PackageManager.NameNotFoundException e) {
            logEvent = null;
        }

        return logEvent;
    }

    /**
     * Package lookups that fail are only printed. This app's version and the appId package's
     * version are then skipped, but the event is still built. The optional serial number and
     * smicVersion are likewise added only when not null.
     */
    static JSONObject buildStepEvent(Context context, Long rSerialNumber, Long serialNumber, String smicVersion, String appId, int step, int errorCode) throws JSONException {
        PackageInfo info = null,
                appInfo = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
            appInfo = packageManager.getPackageInfo(appId, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject logEvent = new JSONObject();
        logEvent.put("timestamp", Calendar.getInstance().getTimeInMillis());
        logEvent.put("androidVersion", Build.VERSION.RELEASE);
        logEvent.put("rSerialNumber", rSerialNumber);
        
        if (info != null) {
            logEvent.put("rAppVersion", info.versionName);
        }

        logEvent.put("rSmicVersion", SMIC_VERSION);
        logEvent.put("appID", appId);
        if (serialNumber != null) {
            logEvent.put("serialNumber", serialNumber);
        }

        if (appInfo != null) {
            logEvent.put("appVersion", appInfo.versionName);
        }

        if (smicVersion != null) {
            logEvent.put("smicVersion", smicVersion);
        }

        logEvent.put("errorCode", errorCode);
        logEvent.put("step", step);

        return logEvent;
    }
}
