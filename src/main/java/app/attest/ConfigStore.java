/*
 * Keeps the app's stored settings in memory and mirrors them to a JSON file named smic.config
 * through FileStore: manifest bytes, private-key bytes, two timestamp/period pairs and a maximum
 * log size. The constructor either lays the file's contents over the defaults or writes a fresh
 * file. Each setter updates its field or fields and immediately rewrites the whole file. toJson
 * writes only fields that differ from their reset defaults, with byte arrays as Base64 without
 * line breaks, and load reads back only the keys present. Replacing the manifest also deletes
 * every row in SessionStore.
 */
package app.attest;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置存储类
 */
final class ConfigStore {

    private byte[] manifest;
    private byte[] privateKey;
    private long lastUpdateTimestamp;
    private long updateSchedulePeriod;
    private long lastLogSentTimestamp;
    private long logSchedulePeriod;
    private long maxLogSize;

    /**
     * 构造用于存储配置的类存储配置
     *
     * @param context 应用上下文
     * @throws IOException            IOException
     * @throws ClassNotFoundException ClassNotFoundException
     * @throws JSONException          JSONException
     */
    ConfigStore(Context context) throws IOException, ClassNotFoundException, JSONException {
        if (FileStore.fileExists(context, "smic.config")) {
            // Defaults first: a value left at its default is not written to the file.
            reset();
            loadFromFile(context);
        } else {
            reset();
            // With every field at its default, toJson adds no keys, so a first run writes an empty
            // JSON object "{}".
            save(context);
        }
    }

    /**
     * Keys missing from the JSON leave their field untouched, so the caller must run reset first
     * to get defaults for them. A present key whose value has the wrong type makes getString or
     * getLong throw JSONException.
     */
    private void load(JSONObject jObject) throws JSONException {
        if (jObject.has("manifestBase64")) {
            this.manifest = Base64.decode(jObject.getString("manifestBase64"), Base64.NO_WRAP);
        }

        if (jObject.has("privateKeyBase64")) {
            this.privateKey = Base64.decode(jObject.getString("privateKeyBase64"), Base64.NO_WRAP);
        }

        if (jObject.has("lastUpdateTimestamp")) {
            this.lastUpdateTimestamp = jObject.getLong("lastUpdateTimestamp");
        }

        if (jObject.has("updateSchedulePeriod")) {
            this.updateSchedulePeriod = jObject.getLong("updateSchedulePeriod");
        }

        if (jObject.has("lastLogSentTimestamp")) {
            this.lastLogSentTimestamp = jObject.getLong("lastLogSentTimestamp");
        }

        if (jObject.has("logSchedulePeriod")) {
            this.logSchedulePeriod = jObject.getLong("logSchedulePeriod");
        }

        if (jObject.has("maxLogSize")) {
            this.maxLogSize = jObject.getLong("maxLogSize");
        }
    }

    private void loadFromFile(Context context) throws IOException, ClassNotFoundException, JSONException {
        byte[] data = FileStore.loadBytes(context, "smic.config");
        // The bytes are decoded as UTF-8, matching the encoding used in save, and must form a
        // single JSON object or the constructor throws.
        JSONObject jObject = new JSONObject(new String(data, "UTF-8"));
        load(jObject);
    }

    private void save(Context context) throws IOException, JSONException {
        FileStore.saveBytes(context,
                "smic.config",
                this.toJson().toString().getBytes("UTF-8"));
    }

    private void reset() {
        manifest = null;
        privateKey = null;
        lastUpdateTimestamp = 0;
        updateSchedulePeriod = 0;
        lastLogSentTimestamp = 0;
        logSchedulePeriod = 0;
        // This value is both the default and the sentinel that toJson compares against, so the two
        // must be changed together.
        maxLogSize = 1024000;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject jObject = new JSONObject();

        if (manifest != null) {
            jObject.put("manifestBase64", Base64.encodeToString(manifest, Base64.NO_WRAP));
        }

        if (privateKey != null) {
            jObject.put("privateKeyBase64", Base64.encodeToString(privateKey, Base64.NO_WRAP));
        }

        // Zero doubles as "unset": a timestamp or period set to 0 is left out of the file, and on
        // reload reset supplies 0 again, so the round trip still gives the same value.
        if (lastUpdateTimestamp != 0) {
            jObject.put("lastUpdateTimestamp", lastUpdateTimestamp);
        }

        if (updateSchedulePeriod != 0) {
            jObject.put("updateSchedulePeriod", updateSchedulePeriod);
        }

        if (lastLogSentTimestamp != 0) {
            jObject.put("lastLogSentTimestamp", lastLogSentTimestamp);
        }

        if (logSchedulePeriod != 0) {
            jObject.put("logSchedulePeriod", logSchedulePeriod);
        }

        // For example, setMaxLogSize(1024000) leaves the key out, and a reload restores 1024000
        // through reset.
        if (maxLogSize != 1024000) {
            jObject.put("maxLogSize", maxLogSize);
        }

        return jObject;
    }

    long getLastLogSentTimestamp() {
        return lastLogSentTimestamp;
    }

    void clear(Context context) {
        // The file is deleted and memory is reset, but nothing is saved here; the next ConfigStore
        // constructed finds no file and writes the defaults.
        FileStore.deleteFile(context, "smic.config");
        reset();
    }

    void setLastLogSentTimestamp(Context context, long lastLogSentTimestamp) throws IOException, JSONException {
        this.lastLogSentTimestamp = lastLogSentTimestamp;
        save(context);
    }

    void setManifest(Context context, byte[] manifest) throws IOException, JSONException {
        this.manifest = manifest;
        // The file is saved before the sessions are cleared, so if save throws, the existing
        // sessions are kept.
        save(context);

        // Delete all sessions
        SessionStore.getInstance(context).clearAll();
    }

    void setManifestAndPrivateKey(Context context, byte[] manifest, byte[] privateKey) throws IOException, JSONException {
        this.manifest = manifest;
        this.privateKey = privateKey;
        save(context);

        // Delete all sessions
        SessionStore.getInstance(context).clearAll();
    }

    long getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    void clearKeys(Context context) throws IOException, JSONException {
        // Nulls drop both Base64 keys from the file and clear all sessions; hasKeys then returns
        // false.
        setManifestAndPrivateKey(context, null, null);
    }

    void setLastUpdateTimestamp(Context context, long lastUpdateTimestamp) throws IOException, JSONException {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        save(context);
    }

    void setPrivateKey(Context context, byte[] privateKey) throws IOException, JSONException {
        this.privateKey = privateKey;
        save(context);
    }

    long getLogSchedulePeriod() {
        return logSchedulePeriod;
    }

    void setLogSchedulePeriod(Context context, long logSchedulePeriod) throws IOException, JSONException {
        this.logSchedulePeriod = logSchedulePeriod;
        save(context);
    }

    void setMaxLogSize(Context context, long maxLogSize) throws IOException, JSONException {
        this.maxLogSize = maxLogSize;
        save(context);
    }

    byte[] getManifest() {
        return manifest;
    }

    void setUpdateSchedulePeriod(Context context, long updateSchedulePeriod) throws IOException, JSONException {
        this.updateSchedulePeriod = updateSchedulePeriod;
        save(context);
    }

    byte[] getPrivateKey() {
        return privateKey;
    }

    long getMaxLogSize() {
        return maxLogSize;
    }

    /**
     * 上次发送日志的时间加上日志周期
     *
     * @return long
     */
    long getNextLogTimestamp() {
        // Example: a last send at 1000 with a period of 500 gives 1500; with a period of 0 the
        // next time equals the last send time. Units are whatever the caller stored.
        return lastLogSentTimestamp + logSchedulePeriod;
    }

    @Override
    public String toString() {
        try {
            // Pretty-printed with an indent of 4; null is returned if building the JSON fails.
            return toJson().toString(4);
        } catch (JSONException e) {
            return null;
        }
    }

    long getNextUpdateTimestamp() {
        return lastUpdateTimestamp + updateSchedulePeriod;
    }

    long getUpdateSchedulePeriod() {
        return updateSchedulePeriod;
    }

    boolean hasKeys() {
        // Both are required; a manifest without a private key, or the reverse, gives false.
        return manifest != null && privateKey != null;
    }
}
