/*
 * Holds the state of one side of a key-exchange handshake, so that it can persist across calls.
 * Most values come in pairs, one per role, and the getters and setters pick a slot with an
 * initiator flag. Only one slot exists for the ephemeral private key, for the value set by
 * setIntermediateKey, and for the activity name. save turns every non-null field into Base64
 * inside a JSON object and writes it through FileStore. load reads that object back, and clear or
 * the static remove deletes the file. The file name joins filePrefix with a suffix chosen by the
 * role passed to the constructor.
 */
package app.attest;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class HandshakeState {
    /**
     * The suffixes keep the initiator and responder states under the same prefix in separate
     * files.
     */
    private static final String INITIATOR_SUFFIX = ".is";
    private static final String RESPONDER_SUFFIX = ".rs";

    private boolean initiator;
    private String activityName;
    private String filePrefix;

    private byte[] initLongTermPrivateKey;
    private byte[] respLongTermPrivateKey;

    private byte[] initEphemeralPublicKey;
    private byte[] respEphemeralPublicKey;

    private byte[] initEphemeralPrivateKey;

    private byte[] respSigma;

    private byte[] initManifest;
    private byte[] respManifest;

    private byte[] initTau;
    private byte[] respTau;


    /**
     * Only sets up an empty state in memory; call load to restore any saved fields.
     */
    HandshakeState(boolean initiator, String filePrefix) {
        this.initiator = initiator;
        this.filePrefix = filePrefix;
        activityName = null;
        initEphemeralPublicKey = null;
        respEphemeralPublicKey = null;
        initLongTermPrivateKey = null;
        respLongTermPrivateKey = null;
        initEphemeralPrivateKey = null;
        initTau = null;
        respTau = null;
        initManifest = null;
        respManifest = null;
        respSigma = null;
    }

    /**
     * Static twin of clear that works out the same file name, so a state can be removed without
     * creating an instance.
     */
    static void remove(Context context, boolean initiator, String filePrefix) {
        String fileName = filePrefix + (initiator ? INITIATOR_SUFFIX : RESPONDER_SUFFIX);
        FileStore.deleteFile(context, fileName);
    }

    /**
     * Only keys present in the JSON overwrite fields; absent keys leave the current values as they
     * are. Values are decoded with NO_WRAP, which matches the encoding in toJsonObject.
     */
    private void readFields(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("activityName")) {
            activityName = jsonObject.getString("activityName");
        }

        if (jsonObject.has("initEphemeralPublicKey")) {
            initEphemeralPublicKey = Base64.decode(jsonObject.getString("initEphemeralPublicKey"), Base64.NO_WRAP);
        }

        if (jsonObject.has("respEphemeralPublicKey")) {
            respEphemeralPublicKey = Base64.decode(jsonObject.getString("respEphemeralPublicKey"), Base64.NO_WRAP);
        }

        if (jsonObject.has("initLongTermPrivateKey")) {
            initLongTermPrivateKey = Base64.decode(jsonObject.getString("initLongTermPrivateKey"), Base64.NO_WRAP);
        }

        if (jsonObject.has("respLongTermPrivateKey")) {
            respLongTermPrivateKey = Base64.decode(jsonObject.getString("respLongTermPrivateKey"), Base64.NO_WRAP);
        }

        if (jsonObject.has("initEphemeralPrivateKey")) {
            initEphemeralPrivateKey = Base64.decode(jsonObject.getString("initEphemeralPrivateKey"), Base64.NO_WRAP);
        }

        if (jsonObject.has("initTau")) {
            initTau = Base64.decode(jsonObject.getString("initTau"), Base64.NO_WRAP);
        }

        if (jsonObject.has("respTau")) {
            respTau = Base64.decode(jsonObject.getString("respTau"), Base64.NO_WRAP);
        }

        if (jsonObject.has("initManifest")) {
            initManifest = Base64.decode(jsonObject.getString("initManifest"), Base64.NO_WRAP);
        }

        if (jsonObject.has("respManifest")) {
            respManifest = Base64.decode(jsonObject.getString("respManifest"), Base64.NO_WRAP);
        }

        if (jsonObject.has("respSigma")) {
            respSigma = Base64.decode(jsonObject.getString("respSigma"), Base64.NO_WRAP);
        }
    }

    /**
     * The file must already exist, otherwise opening it throws. The bytes are read as UTF-8 JSON,
     * the same form save writes.
     */
    void load(Context context) throws IOException, ClassNotFoundException, JSONException {
        String fileName = filePrefix + (initiator ? INITIATOR_SUFFIX : RESPONDER_SUFFIX);
        byte[] data = FileStore.loadBytes(context, fileName);
        JSONObject jsonObject = new JSONObject(new String(data, "UTF-8"));
        readFields(jsonObject);
    }

    /**
     * Overwrites any earlier file for this role with the current fields.
     */
    void save(Context context) throws IOException, JSONException {
        JSONObject jsonObject = toJsonObject();
        String fileName = filePrefix + (initiator ? INITIATOR_SUFFIX : RESPONDER_SUFFIX);
        FileStore.saveBytes(context, fileName, jsonObject.toString().getBytes("UTF-8"));
    }

    /**
     * Null fields are left out rather than written as JSON null, so readFields later leaves those
     * fields untouched.
     */
    private JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if (activityName != null) {
            jsonObject.put("activityName", activityName);
        }

        if (initEphemeralPublicKey != null) {
            jsonObject.put("initEphemeralPublicKey", Base64.encodeToString(initEphemeralPublicKey, Base64.NO_WRAP));
        }

        if (respEphemeralPublicKey != null) {
            jsonObject.put("respEphemeralPublicKey", Base64.encodeToString(respEphemeralPublicKey, Base64.NO_WRAP));
        }

        if (initLongTermPrivateKey != null) {
            jsonObject.put("initLongTermPrivateKey", Base64.encodeToString(initLongTermPrivateKey, Base64.NO_WRAP));
        }

        if (respLongTermPrivateKey != null) {
            jsonObject.put("respLongTermPrivateKey", Base64.encodeToString(respLongTermPrivateKey, Base64.NO_WRAP));
        }

        if (initEphemeralPrivateKey != null) {
            jsonObject.put("initEphemeralPrivateKey", Base64.encodeToString(initEphemeralPrivateKey, Base64.NO_WRAP));
        }

        if (initTau != null) {
            jsonObject.put("initTau", Base64.encodeToString(initTau, Base64.NO_WRAP));
        }

        if (respTau != null) {
            jsonObject.put("respTau", Base64.encodeToString(respTau, Base64.NO_WRAP));
        }

        if (initManifest != null) {
            jsonObject.put("initManifest", Base64.encodeToString(initManifest, Base64.NO_WRAP));
        }

        if (respManifest != null) {
            jsonObject.put("respManifest", Base64.encodeToString(respManifest, Base64.NO_WRAP));
        }

        if (respSigma != null) {
            jsonObject.put("respSigma", Base64.encodeToString(respSigma, Base64.NO_WRAP));
        }

        return jsonObject;
    }

    String getActivityName() {
        return activityName;
    }

    void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /**
     * The role argument can differ from the state's own role, so one side can hold a value for
     * either party. The array reference is stored as it is, without a copy.
     */
    void setLongTermPrivateKey(boolean initiator, byte[] ltPK) {
        if (initiator) {
            initLongTermPrivateKey = ltPK;
        } else {
            respLongTermPrivateKey = ltPK;
        }
    }

    void setEphemeralPublicKey(boolean initiator, byte[] ePK) {
        if (initiator) {
            initEphemeralPublicKey = ePK;
        } else {
            respEphemeralPublicKey = ePK;
        }
    }

    /**
     * Only one ephemeral private key slot exists, whatever the role.
     */
    void setEphemeralPrivateKey(byte[] ePK) {
        initEphemeralPrivateKey = ePK;
    }

    byte[] getEphemeralPublicKey(boolean initiator) {
        return (initiator) ? initEphemeralPublicKey : respEphemeralPublicKey;
    }

    byte[] getEphemeralPrivateKey() {
        return initEphemeralPrivateKey;
    }

    byte[] getLongTermPrivateKey(boolean initiator) {
        return (initiator) ? initLongTermPrivateKey : respLongTermPrivateKey;
    }

    void setManifest(boolean initiator, byte[] manifest) {
        if (initiator) {
            initManifest = manifest;
        } else {
            respManifest = manifest;
        }
    }

    byte[] getManifest(boolean initiator) {
        return initiator ? initManifest : respManifest;
    }

    void setIntermediateKey(byte[] signature) {
        respSigma = signature;
    }

    /**
     * Returns the same field that setIntermediateKey writes and that persists under the
     * "respSigma" key.
     */
    byte[] getIntermediateKey() {
        return respSigma;
    }

    void setToken(boolean initiator, byte[] tau) {
        if (initiator) {
            initTau = tau;
        } else {
            respTau = tau;
        }
    }

    byte[] getToken(boolean initiator) {
        return (initiator) ? initTau : respTau;
    }

    /**
     * Deletes only the file; the fields in memory stay as they are.
     */
    void clear(Context context) {
        String fileName = filePrefix + (initiator ? INITIATOR_SUFFIX : RESPONDER_SUFFIX);
        FileStore.deleteFile(context, fileName);
    }
}
