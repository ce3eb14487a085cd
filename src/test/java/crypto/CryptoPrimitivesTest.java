/*
 * Known-answer and consistency checks for the low-level crypto code. It covers AES block
 * encryption, Ed25519 point arithmetic, a reusable HMAC, key-blob parsing errors, and several
 * authenticated and stream ciphers. The stream and AEAD tests encrypt the same 31-byte text once
 * in one call and once in two chunks split off a block boundary. They require identical output and
 * tags, which checks that partial-block state carries across calls. The EAX cipher is also checked
 * against fixed vectors, fed in pieces.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.crypto.AeadEngine;
import app.crypto.AesEngine;
import app.crypto.BlockCipher;
import app.crypto.SecureCipher;
import app.crypto.report.Omac;
import app.crypto.report.XorStreamCipher;

import crypto.ed25519.CipherEngine;
import crypto.ed25519.Ed25519Curve;
import crypto.ed25519.Ed25519Point;
import crypto.ed25519.EaxCipher;

import exceptions.TokenException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoPrimitivesTest {

    @Test
    public void aesMatchesFips197Vector() {
        // The key is bytes 0 through 15 and the block is packed as four big-endian words. The
        // expected words are the known ciphertext for this key and block.
        AesEngine aes = new AesEngine();
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) i;
        }
        aes.init(key, 16, (short) 1);
        int[] block = {0x00112233, 0x44556677, 0x8899aabb, 0xccddeeff};
        // Input and output are the same array, so encryption must work in place.
        aes.encryptBlock(block, block);
        assertArrayEquals(new int[]{0x69c4e0d8, 0x6a7b0430, 0xd8cdb780, 0x70b4c55a}, block);
    }

    @Test
    public void negativeScalarGivesNegatedPoint() {
        EdPoint g = new EdPoint(false, Ed25519Field.INV_FIVE_TIMES_FOUR);
        EdPoint plus = g.multiply(BigInteger.valueOf(7)).normalize();
        EdPoint minus = g.multiply(BigInteger.valueOf(-7)).normalize();
        // On an Edwards curve the negation of (x, y) is (-x, y). So the point for -7 must share y
        // with the point for 7, and its x must be the prime minus that x.
        assertEquals(plus.y, minus.y);
        assertEquals(Ed25519Field.PRIME.subtract(plus.x), minus.x);

        // -3 G + 5 (11 G) = 52 G
        Ed25519Point base = Ed25519Curve.basePoint;
        Ed25519Point both = base.doubleScalarMultiply(BigInteger.valueOf(-3), BigInteger.valueOf(5), base.scalarMultiply(BigInteger.valueOf(11)));
        assertArrayEquals(base.scalarMultiply(BigInteger.valueOf(52)).encode(), both.encode());
    }

    @Test
    public void hmacWithShorterSecondKeyIsStandard() throws Exception {
        // One Hmac object is used with a 40-byte key and then an 8-byte one. Matching the
        // platform's HmacSHA256 on the second run shows no bytes of the longer key stay in the
        // padded key block.
        Hmac hmac = new Hmac(MessageDigest.getInstance("SHA-256"));
        byte[] longKey = new byte[40];
        java.util.Arrays.fill(longKey, (byte) 0x55);
        hmac.initInnerPad(longKey);
        hmac.digest.update("first".getBytes());
        hmac.finish();

        byte[] shortKey = {1, 2, 3, 4, 5, 6, 7, 8};
        hmac.initInnerPad(shortKey);
        hmac.digest.update("second".getBytes());
        Mac reference = Mac.getInstance("HmacSHA256");
        reference.init(new SecretKeySpec(shortKey, "HmacSHA256"));
        assertArrayEquals(reference.doFinal("second".getBytes()), hmac.finish());
    }

    /**
     * Builds a SealedKey that must be rejected and returns the exception's message. fail() throws
     * if the blob is accepted, so the return of null only satisfies the compiler.
     */
    private static String sealedKeyError(byte[] blob) {
        try {
            new SealedKey(blob);
            fail();
            return null;
        } catch (TokenException e) {
            return e.getMessage();
        }
    }

    /** A signed key blob (version 1, type 1, signed mode) of the given size. */
    private static byte[] signedBlob(int signatureAlgorithm, int length) {
        byte[] blob = new byte[length];
        blob[0] = 1;
        blob[1] = 1;
        blob[2] = 2;
        blob[3] = (byte) signatureAlgorithm;
        return blob;
    }

    @Test
    public void signedKeyErrorsNameTheirCause() {
        // Algorithm 3 is refused on its algorithm byte. Algorithm 2 in a 36-byte blob gets past
        // that check and fails on the key size.
        assertEquals("Unsupported signature algorithm.", sealedKeyError(signedBlob(3, 100)));
        assertEquals("Invalid key size.", sealedKeyError(signedBlob(2, 36)));
    }

    /**
     * 16 bytes, the AES-128 key used by the chunking tests.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    /**
     * 31 bytes: one full 16-byte block plus 15, so every one-shot run ends on a partial block.
     */
    private static final byte[] DATA = "twenty bytes of text, then more".getBytes();

    private static byte[] part(int from, int to) {
        return Arrays.copyOfRange(DATA, from, to);
    }

    /** Output made in two chunks is the one-shot output split at the same place. */
    private static void assertSplitOf(byte[] whole, byte[] first, byte[] second) {
        assertArrayEquals(Arrays.copyOf(whole, first.length), first);
        assertArrayEquals(Arrays.copyOfRange(whole, first.length, whole.length), second);
    }

    @Test
    public void aeadInChunksMatchesOneShotAndVerifies() {
        // The same 16-byte nonce serves both runs, so their outputs can be compared.
        byte[] nonce = new byte[16];
        AeadEngine oneShot = new AeadEngine();
        oneShot.init(KEY, 16, new AesEngine());
        byte[] whole = new byte[DATA.length];
        byte[] tag = new byte[16];
        oneShot.encrypt(nonce, 16, DATA, DATA.length, whole, tag);

        AeadEngine chunked = new AeadEngine();
        chunked.init(KEY, 16, new AesEngine());
        // prepare must come before the chunks and finish after them. The 20-byte first chunk ends
        // 4 bytes into the second block, so the second chunk starts mid-block.
        chunked.prepare(nonce, 16);
        byte[] first = new byte[20];
        byte[] second = new byte[DATA.length - 20];
        chunked.encryptChunk(part(0, 20), 20, first);
        chunked.encryptChunk(part(20, DATA.length), second.length, second);
        byte[] chunkedTag = new byte[16];
        chunked.finish(chunkedTag);
        assertSplitOf(whole, first, second);
        assertArrayEquals(tag, chunkedTag);

        byte[] opened = new byte[DATA.length];
        assertTrue(oneShot.decrypt(nonce, 16, whole, whole.length, tag, opened));
        assertArrayEquals(DATA, opened);
        // Flipping one bit of the last tag byte must make decrypt report failure.
        tag[15] ^= 1;
        assertFalse(oneShot.decrypt(nonce, 16, whole, whole.length, tag, opened));
    }

    @Test
    public void reportCipherInChunksMatchesOneShot() {
        // The 6-byte header enters both tags but produces no output, so the output length equals
        // the data length.
        byte[] aad = "header".getBytes();
        XorStreamCipher cipher = new XorStreamCipher();
        cipher.init(KEY, 16, new AesEngine());
        byte[] whole = new byte[DATA.length];
        byte[] tag = new byte[16];
        cipher.seal(aad, aad.length, DATA, DATA.length, whole, tag);

        // The same cipher object is reused, and prepare restarts it with the header. Splitting
        // after 5 bytes leaves both chunks on partial blocks.
        cipher.prepare(aad, aad.length);
        byte[] first = new byte[5];
        byte[] second = new byte[DATA.length - 5];
        cipher.processData(part(0, 5), 5, first);
        cipher.processData(part(5, DATA.length), second.length, second);
        byte[] chunkedTag = new byte[16];
        cipher.combineMasks(chunkedTag);
        assertSplitOf(whole, first, second);
        assertArrayEquals(tag, chunkedTag);
    }

    @Test
    public void macOverSixtyFourBitBlocks() {
        // Adapter that presents AES as a 64-bit block cipher. The two data words go into a 128-bit
        // block with two zero words, and only the first two result words are kept.
        BlockCipher halfAes = new BlockCipher() {
            private final AesEngine aes = new AesEngine();

            @Override
            public void encryptBlock(int[] data, int[] result) {
                int[] block = {data[0], data[1], 0, 0};
                aes.encryptBlock(block, block);
                result[0] = block[0];
                result[1] = block[1];
            }

            @Override
            public int getBlockBits() {
                return 64;
            }

            @Override
            public void init(byte[] data, int keySize, short mode) {
                aes.init(data, keySize, mode);
            }

            @Override
            public int getBlockSize() {
                return 8;
            }
        };
        halfAes.init(KEY, 16, (short) 1);
        Omac mac = new Omac(halfAes);
        mac.reset();
        // 31 bytes, then 30, over 8-byte blocks: three full blocks plus 7 or 6, so both tags come
        // from a padded final block. The two tags must differ.
        mac.update(DATA, DATA.length, false);
        byte[] tag = new byte[8];
        mac.getTag(tag, 8);
        mac.reset();
        mac.update(DATA, DATA.length - 1, false);
        byte[] shorter = new byte[8];
        mac.getTag(shorter, 8);
        assertFalse(Arrays.equals(tag, shorter));
    }

    @Test
    public void secureCipherWithoutItsKeyGivesNoCiphertext() {
        // the hidden key is not recovered here, so encryption has no key to run with
        assertNull(SecureCipher.encrypt("|VERSAO|2|", SecureCipher.keyBytes));
    }

    /**
     * Two hex digits per byte, so "F7FB" gives {0xF7, 0xFB}. An odd trailing digit would be
     * dropped, since the length is halved rounding down.
     */
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** EAX test vectors (AES-128) of its authors' paper: message, key, nonce, header, then ciphertext and tag. */
    private static final String[][] EAX = {
            {"F7FB", "91945D3F4DCBEE0BF45EF52255F095A4", "BECAF043B0A23D843194BA972C66DEBD", "FA3BFD4806EB53FA", "19DD5C4C9331049D0BDAB0277408F67967E5"},
            {"1A47CB4933", "01F74AD64077F2E704C0F60ADA3DD523", "70C3DB4F0D26368400A10ED05D2BFF5E", "234A3463C1264AC6", "D851D5BAE03A59F238A23E39199DC9266626C40F80"},
    };

    @Test
    public void partnerCipherMatchesEaxVectorsInChunks() {
        // Each expected string is the ciphertext followed by the 16-byte tag: 2 + 16 = 18 bytes
        // for the first vector and 5 + 16 = 21 for the second.
        for (String[] vector : EAX) {
            byte[] message = hex(vector[0]);
            byte[] header = hex(vector[3]);
            byte[] expected = hex(vector[4]);
            EaxCipher cipher = new EaxCipher();
            cipher.init(hex(vector[1]), 16, new CipherEngine());
            cipher.setNonce(hex(vector[2]), 16);
            // The 8-byte header goes in as 3 then 5 bytes, and the message as 1 byte then the
            // rest. Header and message state must carry across calls.
            cipher.updateAad(header, 3);
            cipher.updateAad(Arrays.copyOfRange(header, 3, header.length), header.length - 3);
            byte[] first = new byte[1];
            byte[] rest = new byte[message.length - 1];
            cipher.encrypt(message, 1, first);
            cipher.encrypt(Arrays.copyOfRange(message, 1, message.length), rest.length, rest);
            byte[] tag = new byte[16];
            cipher.computeTag(tag);
            assertArrayEquals(Arrays.copyOfRange(expected, 0, 1), first);
            assertArrayEquals(Arrays.copyOfRange(expected, 1, message.length), rest);
            assertArrayEquals(Arrays.copyOfRange(expected, message.length, expected.length), tag);

            // Re-initialising with the same key and nonce starts a fresh run for decryption, this
            // time with the header fed whole.
            cipher.init(hex(vector[1]), 16, new CipherEngine());
            cipher.setNonce(hex(vector[2]), 16);
            cipher.updateAad(header, header.length);
            byte[] opened = new byte[message.length];
            cipher.decrypt(Arrays.copyOf(expected, message.length), message.length, opened);
            // verifyTag is given the tag computed during encryption.
            assertTrue(cipher.verifyTag(tag));
            assertArrayEquals(message, opened);
        }
    }

    @Test
    public void hybridStreamInChunksMatchesOneShot() {
        // Both streams share one keyed engine and start from the same counter value.
        BlockCipherImpl aes = new BlockCipherImpl();
        aes.init(KEY, 16, 1);
        int[] counter = {1, 2, 3, 4};
        CipherStream oneShot = new CipherStream(aes);
        oneShot.setCounter(counter);
        byte[] whole = new byte[DATA.length];
        oneShot.process(DATA, DATA.length, whole, null);

        CipherStream chunked = new CipherStream(aes);
        chunked.setCounter(counter);
        byte[] first = new byte[20];
        byte[] second = new byte[DATA.length - 20];
        // The 20-byte first chunk stops 4 bytes into the second block, so the stream must resume
        // partway through a keystream block.
        chunked.process(part(0, 20), 20, first, null);
        chunked.process(part(20, DATA.length), second.length, second, null);
        assertSplitOf(whole, first, second);
    }
}
