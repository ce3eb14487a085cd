/*
 * Builds the JSON requests of an attestation exchange and reads its replies. Requests have a gen
 * part (app ID, Base64 long-term public key, signing-certificate hashes) and a ver part (serial
 * number, Base64 digest of the encoded manifest, hashes). In ver, r-prefixed keys describe the
 * current manifest and unprefixed keys describe a second manifest. checkResponse turns a reply's
 * ver booleans into a status code. getManifest and hasManifest read the Base64 manifest from a
 * reply's gen part.
 */
package app.attest;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AttestationPayloads {
    /**
     * Returns -1 when every check passes. Otherwise it returns the code of the first failing
     * check, in this order: 90 for a missing ver or key, 12 for rRevoked, 84 for rAppSign false,
     * 16 for permission false, 84 for appSign false, 13 for revoked. For example, rAppSign true,
     * permission false and revoked true gives 16. A key whose value can't be read as a boolean
     * makes getBoolean throw JSONException instead of returning 90.
     */
    static int checkResponse(Context context, SmicManager manager, JSONObject response)
            throws IOException, JSONException {
        if (!response.has("ver")) return 90;
        JSONObject ver = response.getJSONObject("ver");
        if (!ver.has("rRevoked") || !ver.has("rAppSign") || !ver.has("revoked")
                || !ver.has("appSign") || !ver.has("permission")) {
            return 90;
        }
        // Checked first, and the only branch with a side effect: the manager's settings are reset
        // before 12 is returned.
        if (ver.getBoolean("rRevoked")) {
            manager.resetSettings(context);
            return 12;
        }
        if (!ver.getBoolean("rAppSign")) return 84;
        if (!ver.getBoolean("permission")) return 16;
        if (!ver.getBoolean("appSign")) return 84;
        if (ver.getBoolean("revoked")) return 13;
        return -1;
    }

    /**
     * Registration fills only the gen part and passes null for ver. A null hash list still yields
     * an empty appSign array.
     */
    static JSONObject buildRegistrationRequest(Context context, String appId, byte[] longTermPublicKey)
            throws JSONException {
        JSONObject gen = new JSONObject();
        gen.accumulate("appID", appId);
        gen.accumulate("longTermPublicKey", Base64.encodeToString(longTermPublicKey, Base64.NO_WRAP));

        ArrayList<String> hashes = SignatureUtils.getSigningCertificateHashes(context, appId);
        JSONArray appSign = new JSONArray();
        if (hashes != null) {
            for (String hash : hashes) appSign.put(hash);
        }
        gen.accumulate("appSign", appSign);
        gen.accumulate("extras", null);

        JSONObject root = new JSONObject();
        root.accumulate("gen", gen);
        root.accumulate("ver", null);
        return root;
    }

    /**
     * Returns null rather than throwing when CryptoProvider.getInstance throws
     * NoSuchAlgorithmException, so callers must check for null. The gen hashes come from appId,
     * while the ver hashes come from the manifest's own app ID, which may differ.
     */
    static JSONObject buildKeyRequest(Context context, Manifest manifest, String appId,
                                      byte[] longTermPublicKey) throws JSONException {
        CryptoProvider cryptoProvider;
        try {
            cryptoProvider = CryptoProvider.getInstance();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        JSONObject gen = new JSONObject();
        gen.accumulate("appID", appId);
        gen.accumulate("longTermPublicKey", Base64.encodeToString(longTermPublicKey, Base64.NO_WRAP));

        ArrayList<String> genHashes = SignatureUtils.getSigningCertificateHashes(context, appId);
        JSONArray genAppSign = new JSONArray();
        if (genHashes != null) {
            for (String hash : genHashes) genAppSign.put(hash);
        }
        gen.accumulate("appSign", genAppSign);
        gen.accumulate("extras", null);

        JSONObject ver = new JSONObject();
        ver.accumulate("rSerialNumber", manifest.getSerialNumber());
        ver.accumulate("rManifest", Base64.encodeToString(
                cryptoProvider.sha512(manifest.encode()), Base64.NO_WRAP));
        ArrayList<String> verHashes = SignatureUtils.getSigningCertificateHashes(context, manifest.getAppId());
        JSONArray verAppSign = new JSONArray();
        if (verHashes != null) {
            for (String hash : verHashes) verAppSign.put(hash);
        }
        ver.accumulate("rAppSign", verAppSign);

        JSONObject root = new JSONObject();
        root.accumulate("gen", gen);
        root.accumulate("ver", ver);
        return root;
    }

    /**
     * Passes null for gen. In ver, the serial number, digest and hashes of manifest go under
     * r-prefixed keys and those of revokedManifest under plain keys, the same split checkResponse
     * reads. Returns null when CryptoProvider is unavailable.
     */
    static JSONObject buildManifestRequest(Context context, Manifest manifest,
                                      Manifest revokedManifest) throws JSONException {
        CryptoProvider cryptoProvider;
        try {
            cryptoProvider = CryptoProvider.getInstance();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        JSONObject ver = new JSONObject();
        ver.accumulate("rSerialNumber", manifest.getSerialNumber());
        ver.accumulate("rManifest", Base64.encodeToString(
                cryptoProvider.sha512(manifest.encode()), Base64.NO_WRAP));
        ver.accumulate("serialNumber", revokedManifest.getSerialNumber());
        ver.accumulate("manifest", Base64.encodeToString(
                cryptoProvider.sha512(revokedManifest.encode()), Base64.NO_WRAP));

        ArrayList<String> rHashes = SignatureUtils.getSigningCertificateHashes(context, manifest.getAppId());
        JSONArray rAppSign = new JSONArray();
        if (rHashes != null) {
            for (String hash : rHashes) rAppSign.put(hash);
        }
        ver.accumulate("rAppSign", rAppSign);

        ArrayList<String> vHashes = SignatureUtils.getSigningCertificateHashes(context, revokedManifest.getAppId());
        JSONArray vAppSign = new JSONArray();
        if (vHashes != null) {
            for (String hash : vHashes) vAppSign.put(hash);
        }
        ver.accumulate("appSign", vAppSign);

        JSONObject root = new JSONObject();
        root.accumulate("gen", null);
        root.accumulate("ver", ver);
        return root;
    }

    /**
     * Throws JSONException when gen or its manifest key is absent, so call hasManifest first.
     */
    static byte[] getManifest(JSONObject response) throws JSONException {
        String manifestBase64 = response.getJSONObject("gen").getString("manifest");
        return Base64.decode(manifestBase64, Base64.NO_WRAP);
    }

    /**
     * getJSONObject throws when gen exists but isn't an object, and that case is reported as
     * false.
     */
    static boolean hasManifest(JSONObject response) {
        try {
            return response.has("gen") && response.getJSONObject("gen").has("manifest");
        } catch (JSONException ignored) {}
        return false;
    }
}
