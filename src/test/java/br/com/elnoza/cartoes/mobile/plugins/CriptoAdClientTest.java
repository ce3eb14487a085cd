/*
 * Plays the server's side of CriptoAdClient's hybrid encryption: it makes a key pair with the
 * crypto package, has the plugin seal data for the public key, opens it with HybridCipher, then
 * seals a reply for the plugin to open. Each answer is a JSON object carried in the success
 * script, with code 0 on success; both a bad key and a tampered reply answer code 11.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import br.com.elnoza.cartoes.PageTest;

import crypto.Ed25519Field;
import crypto.EdPoint;
import crypto.HybridCipher;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class CriptoAdClientTest extends PageTest {

    private final SecureRandom random = new SecureRandom();

    /** The server's side: a key pair, the public point in the package's own encoding. */
    static BigInteger privateScalar(SecureRandom random) {
        // Rejection sampling: draws numbers of SCALAR_BOUND's bit length until one lies in 1 to
        // SCALAR_BOUND - 1.
        BigInteger s;
        do {
            s = new BigInteger(Ed25519Field.SCALAR_BOUND.bitLength(), random);
        } while (s.signum() <= 0 || s.compareTo(Ed25519Field.SCALAR_BOUND) >= 0);
        return s;
    }

    static byte[] publicPoint(BigInteger s) {
        // The public point is s times the point built from INV_FIVE_TIMES_FOUR, normalized before
        // its coordinates are read.
        EdPoint p = new EdPoint(false, Ed25519Field.INV_FIVE_TIMES_FOUR).multiply(s).normalize();
        // Stores x's low bit in bit 255 of y, then fits y's big-endian bytes to exactly 32.
        BigInteger y = p.x.testBit(0) ? p.y.setBit(255) : p.y;
        return EdPoint.toFixedSize(y.toByteArray(), 32);
    }

    private JSONObject answer(List<String> scripts) throws Exception {
        assertEquals(1, scripts.size());
        String script = scripts.get(0);
        return new JSONObject(text(script));
    }

    /**
     * Sends one JSON object with one or two keys as the call's only argument and returns the
     * parsed answer.
     */
    private JSONObject call(String action, String key, String value, String key2, String value2) throws Exception {
        JSONObject args = new JSONObject().put(key, value);
        if (key2 != null) {
            args.put(key2, value2);
        }
        return answer(call("CriptoAdClient", action, args.toString()));
    }

    @Test
    public void sealsForServerAndOpensItsReply() throws Exception {
        BigInteger server = privateScalar(random);
        String key64 = Base64.encodeToString(publicPoint(server), Base64.NO_WRAP);
        String data64 = Base64.encodeToString("olá servidor".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);

        JSONObject sealed = call("encryptDataBase64", "serverPublicKeyBase64", key64, "data", data64);
        assertEquals(0, sealed.getInt("code"));
        byte[] blob = Base64.decode(sealed.getString("data"), Base64.DEFAULT);
        // The sealed blob is 32 bytes of r followed by the ciphertext, which the server opens with
        // its private scalar.
        byte[] r = Arrays.copyOf(blob, 32);
        HybridCipher serverCipher = new HybridCipher();
        byte[] opened = serverCipher.open(r, server.toByteArray(), Arrays.copyOfRange(blob, 32, blob.length), null, null);
        assertEquals("olá servidor", new String(opened, StandardCharsets.UTF_8));

        // The reply is sealed under the same r; element 1 of what seal returns is the sealed data.
        byte[] reply = serverCipher.seal(r, "resposta".getBytes(StandardCharsets.UTF_8), null, null, random)[1];
        JSONObject decrypted = call("decryptDataBase64", "data", Base64.encodeToString(reply, Base64.NO_WRAP), null, null);
        assertEquals(0, decrypted.getInt("code"));
        assertEquals("resposta", decrypted.getString("data"));

        // Flipping one bit of byte 50 must make decryption fail with code 11.
        reply[50] ^= 1;
        JSONObject tampered = call("decryptDataBase64", "data", Base64.encodeToString(reply, Base64.NO_WRAP), null, null);
        assertEquals(11, tampered.getInt("code"));
    }

    @Test
    public void badKeyAnswersCode11() throws Exception {
        // A 10-byte key answers code 11 with a size message.
        JSONObject bad = call("encryptDataBase64", "serverPublicKeyBase64", Base64.encodeToString(new byte[10], Base64.NO_WRAP), "data", "AAAA");
        assertEquals(11, bad.getInt("code"));
        assertEquals("Invalid key size.", bad.getString("message"));
    }
}
