package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.crypto.AesEngine;

import exceptions.TokenException;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoPrimitivesTest {

    @Test
    public void aesMatchesFips197Vector() {
        AesEngine aes = new AesEngine();
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) i;
        }
        aes.init(key, 16, (short) 1);
        int[] block = {0x00112233, 0x44556677, 0x8899aabb, 0xccddeeff};
        aes.encryptBlock(block, block);
        assertArrayEquals(new int[]{0x69c4e0d8, 0x6a7b0430, 0xd8cdb780, 0x70b4c55a}, block);
    }

    @Test
    public void negativeScalarGivesNegatedPoint() {
        EdPoint g = new EdPoint(false, Ed25519Field.INV_FIVE_TIMES_FOUR);
        EdPoint plus = g.multiply2(BigInteger.valueOf(7)).normalize();
        EdPoint minus = g.multiply2(BigInteger.valueOf(-7)).normalize();
        assertEquals(plus.y, minus.y);
        assertEquals(Ed25519Field.PRIME.subtract(plus.x), minus.x);
    }

    @Test
    public void hmacWithShorterSecondKeyIsStandard() throws Exception {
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
        assertEquals("Unsupported signature algorithm.", sealedKeyError(signedBlob(3, 100)));
        assertEquals("Invalid key size.", sealedKeyError(signedBlob(2, 36)));
    }
}
