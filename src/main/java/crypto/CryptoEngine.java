package crypto;

import android.util.Base64;

import exceptions.TokenException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Seals data to the server's public key (HybridCipher.seal) and opens the server's reply with the
 * ephemeral scalar of the last seal. Input is Base64 in either alphabet; output is standard
 * Base64.
 */
public class CryptoEngine {

    /** The scalar of the last seal; a new engine is built for every page call. */
    private static byte[] ephemeralKey;

    private final HybridCipher cipher;
    private final SecureRandom random = new SecureRandom();

    public CryptoEngine() {
        try {
            cipher = new HybridCipher();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] decode(String base64) {
        return Base64.decode(base64.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
    }

    /** Returns R, IV, cipher text and tag, in that order. */
    public String encrypt(String serverPublicKeyBase64, String data64) throws TokenException {
        SealedKey key = new SealedKey(decode(serverPublicKeyBase64));
        byte[][] sealed = cipher.seal(key.publicKey, decode(data64), null, null, random);
        ephemeralKey = sealed[0];
        return Base64.encodeToString(sealed[1], Base64.NO_WRAP);
    }

    /** Opens R, IV, cipher text and tag, as sealed to the last seal's R. */
    public String decrypt(String data64) throws TokenException {
        byte[] data = decode(data64);
        if (ephemeralKey == null) {
            throw new TokenException("Nothing was sealed yet.");
        }
        if (data.length < Ed25519Field.ENCODED_LENGTH) {
            throw new TokenException("Cipher text is too short.");
        }
        byte[] plain;
        try {
            plain = cipher.open(Arrays.copyOf(data, Ed25519Field.ENCODED_LENGTH), ephemeralKey,
                    Arrays.copyOfRange(data, Ed25519Field.ENCODED_LENGTH, data.length), null, null);
        } catch (IllegalArgumentException e) {
            throw new TokenException(e.getMessage());
        }
        if (plain == null) {
            throw new TokenException("Invalid authentication tag.");
        }
        return Base64.encodeToString(plain, Base64.NO_WRAP);
    }
}
