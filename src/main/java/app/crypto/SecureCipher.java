/*
 * Encrypts strings to Base64 and decrypts them back with an AeadEngine over AesEngine, using a
 * 16-byte nonce from NonceGenerator and a 16-byte tag. Both public methods take the key from
 * defaultKey, which derives it from keyBytes and returns null when its verification fails; the key
 * argument they accept is not used for the cipher. Payloads share the layout nonce | ciphertext |
 * tag, and payloadLength subtracts those 32 bytes.
 */
package app.crypto;

import android.util.Base64;

import s1.ArrayOps;
import l1.ByteTransform;
import l1.AuthenticatedDecryptor;

public class SecureCipher
{
    // Placeholder key material (96 bytes)
    public static byte[] keyBytes = new byte[96];

    /**
     * Ciphertext is as long as the plaintext, plus 16 bytes for the tag; 5 bytes give 21.
     */
    private static int outputSize(final byte[] plaintext) {
        return plaintext.length + 16;
    }

    public static String encrypt(final String text, final byte[] key) {
        return encryptInternal(text, key, true);
    }

    /**
     * Output is NO_WRAP Base64 of nonce(16) | ciphertext | tag(16). Example: a 5-byte string gives
     * 37 bytes and 52 Base64 characters. Null when encryption fails, e.g. with no key.
     */
    private static String encryptInternal(final String text, final byte[] key, final boolean useDefaultKey) {
        final byte[] nonce = new byte[16];
        new NonceGenerator().fill(nonce);
        // getBytes uses the platform default charset, so the bytes encrypted for non-ASCII text
        // depend on that setting.
        final byte[] bytes = text.getBytes();
        final byte[] blockInput = new byte[outputSize(bytes)];
        byte[] defaultKey = key;
        // When useDefaultKey is set, the key from defaultKey() is used in place of the passed key.
        if (useDefaultKey) {
            defaultKey = defaultKey();
        }
        try {
            encryptBlock(bytes, blockInput, defaultKey, nonce);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        final ByteArrayCollector byteArrayCollector = new ByteArrayCollector();
        byteArrayCollector.append(nonce);
        byteArrayCollector.append(blockInput);
        return Base64.encodeToString(byteArrayCollector.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Writes ciphertext and then tag into output, so output must hold plaintext.length + 16 bytes;
     * the caller prepends the nonce.
     */
    private static void encryptBlock(final byte[] plaintext, final byte[] output, final byte[] key, final byte[] nonce) throws Exception {
        if (key != null && plaintext != null && output != null && nonce != null) {
            final int outputSize = outputSize(plaintext);
            if (output.length < outputSize) {
                throw new Exception("Invalid output size: " + output.length + ". Expected " + outputSize);
            }
            final byte[] ciphertext = new byte[plaintext.length];
            if (nonce.length < 16) {
                throw new Exception("Invalid nonce size: " + nonce.length + ". Expected 16");
            }
            final byte[] mac = new byte[16];
            final AesEngine cipherEngine = new AesEngine();
            final AeadEngine cipher = new AeadEngine();
            cipher.init(key, 16, cipherEngine);
            cipher.encrypt(nonce, nonce.length, plaintext, plaintext.length, ciphertext, mac);
            System.arraycopy(ciphertext, 0, output, 0, ciphertext.length);
            System.arraycopy(mac, 0, output, ciphertext.length, mac.length);
            return;
        }
        throw new Exception("Arrays of bytes can't be null.");
    }

    /**
     * Splits input as nonce | ciphertext | tag and returns the cipher's verification result. A
     * 37-byte input gives n = 5: nonce is bytes 0-15, ciphertext 16-20, tag 21-36. Input of 32
     * bytes or fewer throws.
     */
    private static boolean decryptBlock(final byte[] input, final byte[] output, final byte[] key) throws Exception {
        if (key == null || input == null || output == null) {
            throw new Exception("Arrays of bytes can't be null.");
        }
        final int n = payloadLength(input);
        if (n <= 0) {
           throw new RuntimeException("Input too short: "+input.length);
        }

        if (output.length < n) {
            throw new RuntimeException("Output too short: "+output.length);
        }

        final byte[] nonce = new byte[16];
        final byte[] tag = new byte[16];
        final byte[] ciphertext = new byte[n];

        System.arraycopy(input, 0, nonce, 0, 16);
        System.arraycopy(input, 16, ciphertext, 0, n);
        System.arraycopy(input, n + 16, tag, 0, 16);

        final AesEngine cipherEngine = new AesEngine();
        final AeadEngine cipher = new AeadEngine();
        cipher.init(key, 16, cipherEngine);
        return cipher.decrypt(nonce, 16, ciphertext, n, tag, output);
    }

    /**
     * Each of six 16-byte blocks is paired through ArrayOps.copy with a slice of keyBytes at
     * offsets 0, 16, 32, 48, 64 and 80, then transformed, XOR-mixed and passed to
     * AuthenticatedDecryptor. keyOut is returned only when decryptAndVerify reports true;
     * otherwise the result is null.
     */
    private static byte[] defaultKey() {
        final byte[] seedBlock = new byte[16];
        final byte[] saltBlock = new byte[16];
        final byte[] ivBlock = new byte[16];
        final byte[] inputBlock = new byte[16];
        final byte[] tagBlock = new byte[16];
        final byte[] keyOut = new byte[16];
        final byte[] maskBlock = new byte[16];
        ArrayOps.copy(saltBlock, 0, keyBytes, 0, 16);
        ArrayOps.copy(maskBlock, 0, keyBytes, 16, 16);
        ArrayOps.copy(inputBlock, 0, keyBytes, 32, 16);
        ArrayOps.copy(seedBlock, 0, keyBytes, 48, 16);
        ArrayOps.copy(ivBlock, 0, keyBytes, 64, 16);
        ArrayOps.copy(tagBlock, 0, keyBytes, 80, 16);
        // The byte cast drops the top two bits after the shift: 0xC1 becomes 0x04.
        for (int i = 0; i < 16; ++i) {
            seedBlock[i] = (byte)((seedBlock[i] << 2));
        }

        final byte[] array = new ByteTransform().transform(seedBlock, 3, saltBlock);
        for (int j = 0; j < 16; ++j) {
            saltBlock[j] ^= 0x33;
        }
        // ivBlock is XORed with the masked salt and then with maskBlock read back to front, so
        // ivBlock[0] meets maskBlock[15].
        for (int k = 0; k < 16; ++k) {
            ivBlock[k] ^= saltBlock[k];
        }
        for (int l = 0; l < 16; ++l) {
            ivBlock[l] ^= maskBlock[16 - l - 1];
        }

        final boolean decryptAndVerify = new AuthenticatedDecryptor().decryptAndVerify(array, inputBlock, 16, ivBlock, 16, tagBlock, keyOut);

        // Runs before the result is checked, so it happens on both the success and the failure
        // path.
        ArrayOps.fill(array, (byte)48);
        if (!decryptAndVerify) {
            return null;
        }
        return keyOut;
    }

    public static byte[] decrypt(final String text, final byte[] key) {
        // Decoding runs outside the try, so malformed Base64 raises IllegalArgumentException to
        // the caller rather than returning null.
        final byte[] decode = Base64.decode(text, Base64.NO_WRAP);
        // Clamped at 0 so short input can still be allocated; decryptBlock then throws for it, and
        // the catch below returns null.
        final byte[] plaintext = new byte[Math.max(0, payloadLength(decode))];
        final byte[] defaultKey = defaultKey();
        try {
            if (decryptBlock(decode, plaintext, defaultKey)) {
                return plaintext;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static int payloadLength(final byte[] input) {
        return input.length - 32;
    }

}
