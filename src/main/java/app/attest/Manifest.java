/*
 * Parses and re-encodes a version-1 binary record using ByteBuffer's default big-endian order. The
 * layout is: version int, serial long, a length-prefixed UTF-8 appId and serverId, a 32-byte
 * public key, length-prefixed extras ended by a zero length, timestamp long, sign-key version int,
 * then 64 signature bytes. The constructor parses the input and throws InstantiationException for
 * any other version. encode rebuilds the same layout, and toString gives a JSON view with the
 * binary fields in Base64.
 */
package app.attest;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class Manifest {
    private static final int KEY_SIZE = 32;

    private int version;
    private long serialNumber;
    private String appId;
    private String serverId;
    private byte[] publicKey;
    private ArrayList<byte[]> extras;
    private long timestamp;
    private int signKeyVersion;
    private byte[] sign;
    /**
     * Keeps the wrapped input so that readFields can read it in sequence. Each get moves the
     * shared position forward.
     */
    private ByteBuffer buffer;

    Manifest(byte[] key) throws InstantiationException {
        parse(key);
    }

    private void parse(byte[] key) throws InstantiationException {
        buffer = ByteBuffer.wrap(key);
        extras = new ArrayList<>();
        // The signature length is fixed at 64 bytes, both here and in computeSize.
        sign = new byte[64];

        version = buffer.getInt();
        if (version != 1) {
            // The version is checked before anything else is read, so only version 1 is parsed.
            throw new InstantiationException();
        }

        try {
            readFields();
        } catch (UnsupportedEncodingException e) {
            throw new InstantiationException();
        }
    }

    private void readFields() throws UnsupportedEncodingException {
        serialNumber = buffer.getLong();

        // Strings carry a 4-byte length prefix. A truncated or oversized length makes ByteBuffer
        // throw an unchecked exception, which is not turned into InstantiationException.
        int size = buffer.getInt();
        byte[] part = new byte[size];
        buffer.get(part, 0, size);
        appId = new String(part, "UTF-8");

        size = buffer.getInt();
        part = new byte[size];
        buffer.get(part, 0, size);
        serverId = new String(part, "UTF-8");

        publicKey = new byte[KEY_SIZE];
        buffer.get(publicKey, 0, publicKey.length);

        // A zero-length prefix ends the extras list, so an extra can never have length zero.
        while ((size = buffer.getInt()) != 0) {
            part = new byte[size];
            buffer.get(part, 0, size);
            extras.add(part);
        }

        timestamp = buffer.getLong();
        signKeyVersion = buffer.getInt();
        buffer.get(sign, 0, sign.length);
    }

    byte[] encode() {
        if (version == 1) {
            return toBytes();
        } else {
            return null;
        }
    }

    /**
     * This must match toBytes field for field. For example, a 3-byte appId, a 5-byte serverId and
     * no extras give 24 + 7 + 9 + 32 + 4 + 64 = 140 bytes.
     */
    private int computeSize() {
        // manifestVersion, serialNumber, timestamp, signKeyVersion
        int size = 4 + 8 + 8 + 4;

        // appID
        size += 4 + appId.getBytes(StandardCharsets.UTF_8).length;

        // serverID
        size += 4 + serverId.getBytes(StandardCharsets.UTF_8).length;

        // publicKey
        size += KEY_SIZE;

        // extras
        if (extras != null) {
            for (byte[] extra : extras) {
                size += 4 + extra.length;
            }
        }

        // EOF marker
        size += 4;

        // sign
        size += 64;
        return size;
    }

    private byte[] toBytes() {
        // The buffer is sized exactly, so array() returns only the encoded bytes and no padding.
        ByteBuffer bb = ByteBuffer.allocate(computeSize());

        try {
            // manifestVersion
            bb.putInt(1);

            // serialNumber
            bb.putLong(serialNumber);

            // appID
            bb.putInt(appId.getBytes("UTF-8").length);
            bb.put(appId.getBytes("UTF-8"));

            // serverID
            bb.putInt(serverId.getBytes("UTF-8").length);
            bb.put(serverId.getBytes("UTF-8"));

            // publicKey
            bb.put(publicKey);

            // extras
            if (extras != null) {
                for (byte[] extra : extras) {
                    bb.putInt(extra.length);
                    bb.put(extra, 0, extra.length);
                }
            }

            // EOF marker
            bb.putInt(0);

            // timestamp
            bb.putLong(timestamp);

            // signKeyVersion
            bb.putInt(signKeyVersion);

            // sign
            bb.put(sign);
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        return bb.array();
    }

    @Override
    public String toString() {
        if (version == 1) {
            return toJson();
        } else {
            return null;
        }
    }

    private String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // accumulate puts a single "extras" value as one object. Once there are two or more,
            // the extras become an array of objects, each keyed by its 1-based index.
            jsonObject.accumulate("manifestVersion", version);
            jsonObject.accumulate("serialNumber", serialNumber);
            jsonObject.accumulate("appID", appId);
            jsonObject.accumulate("serverID", serverId);
            jsonObject.accumulate("appPublicKey", Base64.encodeToString(this.publicKey, Base64.NO_WRAP));

            int i = 1;
            for (byte[] extra : this.extras) {
                JSONObject extraObject = new JSONObject();
                extraObject.accumulate(String.valueOf(i), Base64.encodeToString(extra, Base64.NO_WRAP));
                jsonObject.accumulate("extras", extraObject);
                i++;
            }

            jsonObject.accumulate("timestamp", timestamp);
            jsonObject.accumulate("signKeyVersion", signKeyVersion);
            jsonObject.accumulate("sign", Base64.encodeToString(this.sign, Base64.NO_WRAP));
        } catch (JSONException e) {
            return null;
        }

        try {
            // Pretty-prints the JSON with an indent of 4 spaces.
            return jsonObject.toString(4);
        } catch (JSONException ignored) {
            return null;
        }
    }

    byte[] getPublicKey() {
        return publicKey;
    }

    String getAppId() {
        return appId;
    }

    long getSerialNumber() {
        return serialNumber;
    }
}
