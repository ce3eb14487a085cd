/*
 * Acts as the single entry point that ties together the stored settings, the event log and the
 * cached parsed manifest. The settings supply the manifest bytes, private key, schedule periods
 * and log cap. Logging methods read the serial number from the manifest when keys exist, build an
 * event through EventLog's static builders and add it within the configured maximum size.
 * buildPolicyRequest and buildLogRequest return null when nothing should be sent yet; otherwise
 * they return a payload to transmit. Methods that change the manifest drop the cache, so the next
 * getManifest parses again.
 */
package app.attest;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

final class SmicManager {
    /**
     * Created on the first getInstance call with that call's context. Later contexts are not used
     * for construction.
     */
    private static SmicManager instance;
    /**
     * Parsed from the settings' manifest bytes on first use. Any setter that replaces the manifest
     * resets it to null.
     */
    private Manifest cachedManifest;
    private ConfigStore settings;
    private EventLog eventLog;

    private SmicManager(Context context) throws IOException, ClassNotFoundException, JSONException {
        settings = new ConfigStore(context);
        eventLog = new EventLog(context);
    }

    static SmicManager getInstance(Context context) throws IOException, ClassNotFoundException, JSONException {
        if (instance == null) {
            instance = new SmicManager(context);
        }

        return instance;
    }

    boolean hasManifest() {
        return settings.hasKeys();
    }

    long getUpdateSchedulePeriod() {
        return settings.getUpdateSchedulePeriod();
    }

    long getMaxLogSize() {
        return settings.getMaxLogSize();
    }

    byte[] getPrivateKey() {
        return settings.getPrivateKey();
    }

    byte[] getManifestBytes() {
        return settings.getManifest();
    }

    void resetSettings(Context context) throws IOException, JSONException {
        cachedManifest = null;
        settings.clearKeys(context);
    }

    void saveCredentials(Context context, byte[] manifest, byte[] privateKey) throws IOException, JSONException {
        cachedManifest = null;
        settings.setManifestAndPrivateKey(context, manifest, privateKey);
    }

    /**
     * The manifest does not change here, so the cached copy stays valid.
     */
    void savePrivateKey(Context context, byte[] privateKey) throws IOException, JSONException {
        settings.setPrivateKey(context, privateKey);
    }

    void saveManifest(Context context, byte[] manifest) throws IOException, JSONException {
        cachedManifest = null;
        settings.setManifest(context, manifest);
    }

    long getLogSchedulePeriod() {
        return settings.getLogSchedulePeriod();
    }

    /**
     * Clears session data, the trusted-app payloads, the settings and the event log in that order.
     * cachedManifest is not touched.
     */
    void reset(Context context) {
        SessionStore.getInstance(context).clearAll();
        TrustedAppsPayloads.delete(context);

        settings.clear(context);
        eventLog.clearAll(context);
    }

    void logTransaction(Context context, @Nullable Long rSerialNumber, @Nullable String smicVersion, String appId, int step, int errorCode) {
        Long serialNumber = null;
        // The serial number is looked up only when keys exist. A parse failure is printed and the
        // event is logged without it.
        if (settings.hasKeys()) {
            try {
                serialNumber = getManifest().getSerialNumber();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

        try {
            JSONObject event = EventLog.buildStepEvent(context, serialNumber, rSerialNumber, smicVersion, appId, step, errorCode);
            eventLog.addEvent(context, settings.getMaxLogSize(), event);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    void logStackTrace(Context context, StackTraceElement[] stackTrace) {
        Long rSerialNumber = null;
        if (settings.hasKeys()) {
            try {
                rSerialNumber = getManifest().getSerialNumber();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

        try {
            JSONObject event = EventLog.buildStackTraceEvent(context, rSerialNumber, stackTrace);
            eventLog.addEvent(context, settings.getMaxLogSize(), event);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    void setMaxLogSize(Context context, long maxLogSize) throws IOException, JSONException {
        settings.setMaxLogSize(context, maxLogSize);
    }

    /**
     * Parses lazily and caches only on success, so a failed parse is tried again on the next call.
     */
    Manifest getManifest() throws InstantiationException {
        if (cachedManifest == null) {
            cachedManifest = new Manifest(settings.getManifest());
        }

        return cachedManifest;
    }

    void setLastLogTime(Context context, long timestamp) throws IOException, JSONException {
        settings.setLastLogSentTimestamp(context, timestamp);
    }

    void setLogSchedulePeriod(Context context, long period) throws IOException, JSONException {
        settings.setLogSchedulePeriod(context, period);
    }

    void setUpdateSchedulePeriod(Context context, long period) throws IOException, JSONException {
        settings.setUpdateSchedulePeriod(context, period);
    }

    void clearLog(Context context) {
        eventLog.clearAll(context);
    }

    void savePolicy(Context context, JSONObject jsonObject) throws IOException, JSONException {
        TrustedAppsPayloads.saveTrustedApps(context, settings, jsonObject);
    }

    void logError(Context context, int errorCode) {
        Long rSerialNumber = null;
        if (settings.hasKeys()) {
            try {
                rSerialNumber = getManifest().getSerialNumber();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

        try {
            JSONObject logEvent = EventLog.buildErrorEvent(context, rSerialNumber, errorCode);
            eventLog.addEvent(context, settings.getMaxLogSize(), logEvent);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no keys exist. A scheduled call also returns null if an update has
     * happened before (last timestamp non-zero) and the next update time is still in the future. A
     * last timestamp of 0 lets the request go ahead at once. A manual call skips the timing check.
     */
    JSONObject buildPolicyRequest(Context context, boolean isScheduled) throws InstantiationException {
        try {
            if (!settings.hasKeys()) {
                return null;
            }

            if (isScheduled) {
                long now = Calendar.getInstance().getTimeInMillis();
                if ((settings.getLastUpdateTimestamp() != 0) && (settings.getNextUpdateTimestamp() > now)) {
                    return null;
                }

                return TrustedAppsPayloads.buildTrustedAppsPayload(context, getManifest());
            } else {
                return TrustedAppsPayloads.buildTrustedAppsPayload(context, getManifest());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An empty log never produces a request. A scheduled call also waits until the next log time,
     * unless no log has been sent yet (timestamp 0). Building the report does not clear the log.
     */
    JSONObject buildLogRequest(Context context, boolean isScheduled) {
        if (eventLog.isEmpty()) {
            return null;
        }

        if (isScheduled) {
            long now = Calendar.getInstance().getTimeInMillis();
            if ((settings.getLastLogSentTimestamp() != 0) && (settings.getNextLogTimestamp() > now)) {
                return null;
            }
        }

        return eventLog.buildReport(context);
    }
}
