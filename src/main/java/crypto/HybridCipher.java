/*
 * Public-key authenticated encryption over Ed25519. seal draws a scalar r, encodes r times a fixed
 * generator, and derives a secret from recipient key K times r times 8; open reaches it from R and
 * the private key. KDF expands the secret's x coordinate to a 16-byte cipher key and a 16-byte MAC
 * key. The body is counter-mode encrypted from a random IV and tagged over body then nym.
 */
package crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class HybridCipher {
    public final BlockCipher cipher;
    public final MessageDigest digest;
    public final Hmac mac;
    public final KeyDerivation kdf;
    public final int wordCount;

    public HybridCipher() throws NoSuchAlgorithmException {
        cipher = new BlockCipherImpl();
        digest = MessageDigest.getInstance("SHA-256");
        mac = new Hmac(digest);
        kdf = new KeyDerivation(digest);
        cipher.setup();
        // Four counter words, so the IV is wordCount << 2 = 16 bytes.
        wordCount = 4;
    }

    public byte[] open(byte[] R, byte[] privateKey, byte[] cipherText, byte[] kdfInfo, byte[] nym) {
        // cipherText is IV, body and tag, with no encoded point in front; with SHA-256 the minimum
        // is 16 + 32 = 48 bytes, an empty body.
        if (cipherText.length < (wordCount << 2) + digest.getDigestLength())
            throw new IllegalArgumentException("Cipher text is too short.");

        byte[]
                iv = new byte[wordCount << 2],
                tag = new byte[digest.getDigestLength()],
                cipherBody = new byte[cipherText.length - iv.length - tag.length];

        System.arraycopy(cipherText, 0, iv, 0, iv.length);
        System.arraycopy(cipherText, iv.length, cipherBody, 0, cipherBody.length);
        System.arraycopy(cipherText, iv.length + cipherBody.length, tag, 0, tag.length);

        // Matches seal's K times r times the cofactor 8 when K is privateKey times the generator.
        // Both sides turn x into bytes with the same toByteArray.
        EdPoint Ka = new EdPoint(R).multiply(new BigInteger(privateKey));
        byte[] agreementKey = Ka.multiply(Ed25519Field.EIGHT).normalize().x.toByteArray();

        byte[] kdfOut = kdf.deriveKey(agreementKey, 32, kdfInfo), macKey, encKey;
        encKey = new byte[16];
        System.arraycopy(kdfOut, 0, encKey, 0, encKey.length);

        macKey = new byte[16];
        System.arraycopy(kdfOut, 16, macKey, 0, macKey.length);

        mac.initInnerPad(macKey);
        mac.digest.update(cipherBody);

        if (nym != null)
            mac.digest.update(nym);

        byte[] plainText = null;

        // On a tag mismatch nothing is decrypted and null is returned.
        if (MessageDigest.isEqual(tag, mac.finish())) {
            plainText = new byte[cipherBody.length];

            // Keyed as in seal, since decryption is the same keystream XOR.
            cipher.init(encKey, encKey.length, 1);

            CipherStream stream = new CipherStream(cipher);
            int[] counter = new int[wordCount];

            for (int i = 0; i < wordCount; i++)
                counter[i] = ByteUtils.readInt(iv, i << 2);

            stream.setCounter(counter);
            stream.process(cipherBody, cipherBody.length, plainText, null);
        }

        return plainText;
    }

    public byte[][] seal(byte[] K, byte[] plainText, byte[] kdfInfo, byte[] nym, SecureRandom rand) {
        int bitLength = Ed25519Field.SCALAR_BOUND.bitLength();
        BigInteger r;

        // SCALAR_BOUND is 2^252 plus GROUP_ORDER, 253 bits, so 253-bit draws repeat until one is
        // below it.
        do
            r = new BigInteger(bitLength, rand);
        while (r.signum() < 0 || r.compareTo(Ed25519Field.SCALAR_BOUND) >= 0);

        EdPoint Ea;

        try {
            // Generator with y = 4/5 mod PRIME and even x; a failed decode becomes an unchecked
            // RuntimeException.
            Ea = new EdPoint(false, Ed25519Field.INV_FIVE_TIMES_FOUR);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Invalid curve generator");
        }

        Ea = Ea.multiply(r).normalize();

        byte[] ephPKey[] = new byte[2][];
        // ENCODED_LENGTH is (253 + 7) >>> 3 = 32 bytes; since r is below 2^253 its leading bit is
        // 0, so new BigInteger reads it back as positive.
        ephPKey[0] = EdPoint.toFixedSize(r.toByteArray(), Ed25519Field.ENCODED_LENGTH);

        /* pack R.y, and set the most significant bit if x is odd */
        r = Ea.y;
        // Bit (32 << 3) - 1 = 255 is the one EdPoint(byte[]) reads as x parity.
        ephPKey[1] = EdPoint.toFixedSize(
                (Ea.x.testBit(0) ? r.setBit((Ed25519Field.ENCODED_LENGTH << 3) - 1) : r).toByteArray(),
                Ed25519Field.ENCODED_LENGTH);

        EdPoint Ka = new EdPoint(K).multiply(new BigInteger(ephPKey[0]));
        byte[] agreementKey = Ka.multiply(Ed25519Field.EIGHT).normalize().x.toByteArray();

        byte[] kdfOut = kdf.deriveKey(agreementKey, 32, kdfInfo), encKey, macKey;
        encKey = new byte[16];
        System.arraycopy(kdfOut, 0, encKey, 0, encKey.length);

        macKey = new byte[16];
        System.arraycopy(kdfOut, 16, macKey, 0, macKey.length);

        byte[] cipherBody = new byte[plainText.length];

        cipher.init(encKey, encKey.length, 1);

        //generate keystream to XOR with plain text to produce cipher body
        CipherStream stream = new CipherStream(cipher);
        byte[] iv = new byte[wordCount << 2];
        int[] counter = new int[wordCount];

        rand.nextBytes(iv);

        for (int i = 0; i < wordCount; i++)
            counter[i] = ByteUtils.readInt(iv, i << 2);

        stream.setCounter(counter);
        stream.process(plainText, plainText.length, cipherBody, null);

        mac.initInnerPad(macKey);
        mac.digest.update(cipherBody);

        if (nym != null)
            mac.digest.update(nym);

        byte[] tag = mac.finish();

        //concatenate output parts
        encKey = new byte[iv.length + cipherBody.length + tag.length];
        // encKey is reused for IV, body and tag, then macKey for the encoded point followed by
        // those.
        System.arraycopy(iv, 0, encKey, 0, iv.length);
        System.arraycopy(cipherBody, 0, encKey, iv.length, cipherBody.length);
        System.arraycopy(tag, 0, encKey, iv.length + cipherBody.length, tag.length);

        macKey = new byte[iv.length + cipherBody.length + tag.length + ephPKey[1].length];
        System.arraycopy(ephPKey[1], 0, macKey, 0, ephPKey[1].length);
        System.arraycopy(encKey, 0, macKey, ephPKey[1].length, encKey.length);

        // open takes the encoded point and the IV, body and tag as separate arguments.
        return new byte[][] {ephPKey[0], macKey};
    }
}
