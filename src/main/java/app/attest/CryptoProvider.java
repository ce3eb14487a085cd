/*
 * Wraps the curve key agreement and the authenticated EAX cipher from crypto.ed25519 behind byte
 * arrays, as a lazily created singleton. Key pairs are regenerated until the public point fits
 * exactly KeyConstants.keySize bytes. Scalars leave as BigInteger two's-complement bytes and come
 * back in through new BigInteger. The key-derivation methods hand points and scalars to
 * ProofProtocol and cut the resulting secret to the 16-byte session key that encrypt and decrypt
 * require. One SHA-256 digest, one SHA-512 digest, one cipher and one SecureRandom are shared by
 * all calls.
 */
package app.attest;

import crypto.ed25519.CipherEngine;
import crypto.ed25519.Ed25519Point;
import crypto.ed25519.EaxCipher;
import crypto.ed25519.ProofProtocol;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

final class CryptoProvider {

    private static CryptoProvider instance;

    private EaxCipher cipher;

    private MessageDigest sha256Digest;
    private MessageDigest sha512Digest;

    private CipherEngine curve;

    private SecureRandom random;

    private CryptoProvider() throws NoSuchAlgorithmException {
        sha256Digest = MessageDigest.getInstance("SHA-256");
        sha512Digest = MessageDigest.getInstance("SHA-512");
        random = new SecureRandom();
        curve = new CipherEngine();
        cipher = new EaxCipher();
    }

    /**
     * Normalizes a point encoding to exactly keySize bytes: longer encodings are trimmed, shorter
     * ones are left-padded with zeros, and null means the point cannot be used.
     */
    private static byte[] padToKeySize(Ed25519Point point) {
        byte[] pointArray = point.encode();
        byte[] result;
        // i.e. we have a negative byte
        if (pointArray.length > KeyConstants.keySize) {
            int position = 0;
            // we shift the beginning until we find the end  of the unsigned flag or the end of the array
            while (position < pointArray.length && pointArray[position] == 0) {
                position++;
            }

            if (pointArray.length - position < KeyConstants.keySize) {
                // After skipping leading zero bytes, fewer than keySize significant bytes remain;
                // the key generators react to this null by drawing a new pair.
                return null;
            }

            // we only copy the relevant bytes (we may loose bits in the process)
            result = new byte[KeyConstants.keySize];
            // Example with keySize 32: a 33-byte encoding 00 b1..b32 has position 1, and 33 - 1 is
            // not below 32, so bytes b1..b32 are copied.
            System.arraycopy(pointArray, 1, result, 0, KeyConstants.keySize);
        } else if (pointArray.length < KeyConstants.keySize) {
            // zero-pad!
            result = new byte[KeyConstants.keySize];
            Arrays.fill(result, (byte) 0);
            // Example with keySize 32: a 30-byte encoding lands in result[2..31] behind two zero
            // bytes, keeping its big-endian value.
            System.arraycopy(pointArray, 0, result,
                    KeyConstants.keySize - pointArray.length, pointArray.length);
        } else {
            result = pointArray;
        }
        return result;
    }

    /**
     * The first call builds the instance, which throws NoSuchAlgorithmException if the platform
     * lacks SHA-256 or SHA-512; later calls return the same object and its shared state.
     */
    static CryptoProvider getInstance() throws NoSuchAlgorithmException {
        if (instance == null) {
            instance = new CryptoProvider();
        }

        return instance;
    }

    byte[] deriveSessionKey(String appId,
                            byte[] existingKey,
                            byte[] ephemeralPrivate,
                            String nodeId,
                            byte[] ephemeralPublic,
                            byte[] identityPublic) {
        byte[] sharedSecret = ProofProtocol.authenticate(appId,
                new Ed25519Point(existingKey),
                ephemeralPrivate,
                nodeId,
                new Ed25519Point(ephemeralPublic),
                new Ed25519Point(identityPublic),
                sha256Digest
        );
        // Only the first 16 bytes of the secret become the session key, so the secret must be at
        // least 16 bytes long or arraycopy throws.
        byte[] sessionKey = new byte[16];
        System.arraycopy(sharedSecret, 0, sessionKey, 0, 16);
        return sessionKey;
    }

    byte[] sha256(byte[] toHash) {
        // Reset clears any partial state left in the shared digest before hashing.
        sha256Digest.reset();
        return sha256Digest.digest(toHash);
    }

    byte[] decrypt(byte[] input, byte[] sessionKey, int schemeId) {
        // The key must be exactly 16 bytes, and 1 is the only scheme id accepted; anything else
        // throws InvalidParameterException.
        if (input == null || sessionKey == null || sessionKey.length != 16)
            throw new InvalidParameterException();

        if (schemeId != 1) {
            throw new InvalidParameterException();
        }

        byte[] tag = new byte[16];
        byte[] nonce = new byte[16];
        // The input layout is nonce(16) || ciphertext || tag(16), so it must be at least 32 bytes
        // or the array size goes negative and throws. For example, 48 input bytes give a 16-byte
        // message.
        byte[] message = new byte[input.length - nonce.length - tag.length];
        byte[] result = new byte[message.length];

        // Parse data
        System.arraycopy(input, 0, nonce, 0, nonce.length);
        System.arraycopy(input, nonce.length, message, 0, message.length);
        System.arraycopy(input, nonce.length + result.length, tag, 0, tag.length);

        // The shared cipher gets a fresh key and nonce on every call, so no state carries over
        // between messages.
        cipher.init(sessionKey, 16, curve);
        cipher.setNonce(nonce, 16);
        cipher.decrypt(message, message.length, result);

        // Plaintext is produced before the tag is checked; on a mismatch it is discarded and null
        // is returned.
        if (!cipher.verifyTag(tag)) {
            return null;
        }

        return result;
    }

    // returns two sarrays
    byte[][] generateLongTermKeyPair() {
        byte[] scalar = null;
        byte[] point = null;
        boolean found = false;
        while (!found) {
            Object[] keyPair = ProofProtocol.generateKeyPair(random);
            // toByteArray gives minimal big-endian two's complement, so the scalar's length varies
            // and may include a leading zero sign byte.
            scalar = ((BigInteger) keyPair[0]).toByteArray();
            point = padToKeySize((Ed25519Point) keyPair[1]);
            // The loop repeats with a fresh key pair until the public point fits keySize.
            found = point != null;
        }
        return new byte[][]{scalar, point};
    }

    // returns two points and a proof
    byte[][] deriveResponderKeys(String appId,
                                 byte[] ephemeralPrivate,
                                 byte[] ephemeralPublic,
                                 String nodeId,
                                 byte[] identityPrivate) {
        // identityPrivate goes through new BigInteger, which reverses the toByteArray encoding
        // used by the generators.
        Object[] tuple = ProofProtocol.signProof(appId,
                new Ed25519Point(ephemeralPrivate),
                new Ed25519Point(ephemeralPublic),
                nodeId,
                new BigInteger(identityPrivate),
                sha256Digest,
                random);

        // Null comes back when signProof fails; otherwise either padded point in the result can
        // still be null.
        if (tuple == null) {
            return null;
        } else {
            Ed25519Point sharedSecretLeft = (Ed25519Point) tuple[0];
            Ed25519Point sharedSecretRight = (Ed25519Point) tuple[1];
            byte[] proof = (byte[]) tuple[2];

            return new byte[][]{padToKeySize(sharedSecretLeft),
                    padToKeySize(sharedSecretRight),
                    proof
            };
        }
    }

    // returns a 16-byte session key and the second element of the verification result
    byte[][] deriveInitiatorKeys(String appId,
                        byte[] identityPublic,
                        byte[] ephemeralPrivate,
                        byte[] ephemeralDerivedPublic,
                        String nodeId,
                        byte[] ephemeralDerivedPrivate,
                        byte[] identityDerivedPublic,
                        byte[] proof) {
        byte[][] keys = ProofProtocol.verifyProof(appId,
                new BigInteger(identityPublic),
                new BigInteger(ephemeralPrivate),
                new Ed25519Point(ephemeralDerivedPublic),
                nodeId,
                new Ed25519Point(ephemeralDerivedPrivate),
                new Ed25519Point(identityDerivedPublic),
                proof,
                sha256Digest);
        // Null comes back when the proof does not verify.
        if (keys == null) {
            return null;
        } else {
            byte[] sessionKey = keys[0];
            byte[] peerPublicKey = keys[1];

            byte[] sessionKeySlice = new byte[16];
            // As in deriveSessionKey, only the first 16 bytes are kept as the session key.
            System.arraycopy(sessionKey, 0, sessionKeySlice, 0, 16);

            return new byte[][]{sessionKeySlice, peerPublicKey};
        }
    }

    byte[] sha512(byte[] input) {
        sha512Digest.reset();
        return sha512Digest.digest(input);
    }

    byte[] encrypt(byte[] input, byte[] sessionKey, int schemeId) {
        if (input == null || sessionKey == null || sessionKey.length != 16)
            throw new InvalidParameterException();

        if (schemeId != 1) {
            throw new InvalidParameterException();
        }

        byte[] tag = new byte[16];
        byte[] nonce = new byte[16];
        byte[] cipherText = new byte[input.length];
        byte[] result = new byte[nonce.length + cipherText.length + tag.length];

        // A fresh random nonce for each call makes the same plaintext encrypt differently every
        // time.
        random.nextBytes(nonce);

        cipher.init(sessionKey, 16, curve);
        cipher.setNonce(nonce, 16);
        cipher.encrypt(input, input.length, cipherText);
        // The tag is computed after encrypting, over the state the cipher has built.
        cipher.computeTag(tag);

        // Example: a 10-byte input gives 42 bytes, with the nonce at [0,16), the ciphertext at
        // [16,26) and the tag at [26,42), the layout decrypt parses.
        System.arraycopy(nonce, 0, result, 0, nonce.length);
        System.arraycopy(cipherText, 0, result, nonce.length, cipherText.length);
        System.arraycopy(tag, 0, result, nonce.length + cipherText.length, tag.length);

        return result;
    }

    // return two sarrays
    byte[][] generateEphemeralKeyPair() {
        byte[] scalar = null;
        byte[] point = null;
        boolean found = false;
        while (!found) {
            // Same retry loop as generateLongTermKeyPair, but the pair comes from
            // ProofProtocol.newKeyPair.
            Object[] keyPair = ProofProtocol.newKeyPair(random);
            scalar = ((BigInteger) keyPair[0]).toByteArray();
            point = padToKeySize((Ed25519Point) keyPair[1]);
            found = point != null;
        }
        return new byte[][]{scalar, point};
    }
}
