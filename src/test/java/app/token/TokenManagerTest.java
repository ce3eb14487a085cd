/*
 * Checks TokenManager against the RFC 6238 SHA-256 vector and through its failure paths. Tokens
 * are created, unlocked with or without a PIN, and resynced so that their clock falls in the
 * vector's step. They are then asked for OTPs, and wrong inputs are checked by their exception
 * messages. The manager is a single shared INSTANCE, so setUp installs the keystore provider and
 * replaces its in-memory list with an empty one before each test.
 */
package app.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import host.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenManagerTest {

    /**
     * The 32-byte ASCII seed of the RFC 6238 SHA-256 vector.
     */
    private static final byte[] SEED = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
    private final TokenManager tokens = TokenManager.INSTANCE;
    private Context context;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        dropMemory();
    }

    /** As after a restart: the in-memory list is gone. */
    private void dropMemory() throws Exception {
        // Replaces the private tokens list by reflection and leaves storage as it is.
        Field list = TokenManager.class.getDeclaredField("tokens");
        list.setAccessible(true);
        list.set(tokens, new java.util.ArrayList<AuthToken>());
    }

    /**
     * Returns the thrown message, or fails the test when call returns normally; the trailing
     * return is never reached after fail.
     */
    private static String failure(Runnable call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no failure");
        return null;
    }

    /**
     * Resyncs the token so that the clock it uses reads 45 s: inside the 30 s step of the RFC 6238
     * vector (T = 59 s) and far from its end, so a second ticking before the OTP is read changes nothing.
     */
    private AuthToken inRfcVectorStep(AuthToken token) {
        return tokens.resyncToken(token, 45, context);
    }

    @Test
    public void rfc6238VectorThroughTokenManager() {
        AuthToken token = tokens.unlockToken(tokens.createToken("a", SEED, "S1", "SHA256", null, 0, context), null, context);
        assertEquals("46119246", tokens.generateOtp(inRfcVectorStep(token), 8, 0));
        // token is the same object resynced above, so six digits come from the same step: the last
        // six of 46119246.
        assertEquals("119246", tokens.generateOtp(token, 6, 0));
        // Five is below the allowed range of 6 to 8.
        assertEquals(OtpErrorCodeText.DIGITS, failure(() -> tokens.generateOtp(token, 5, 0)));
    }

    @Test
    public void pinWrappedTokenUnlocksOnlyWithItsPin() {
        AuthToken token = tokens.createToken("p", SEED, "S2", "SHA256", "1234", 0, context);
        // With a PIN, the stored key is not the plain seed. ISO-8859-1 maps each byte to one char
        // for the comparison.
        assertNotEquals(new String(SEED, StandardCharsets.US_ASCII), new String(token.getKey(), StandardCharsets.ISO_8859_1));
        assertEquals("14007 - Password is incorrect.", failure(() -> tokens.unlockToken(token, "9999", context)));
        tokens.unlockToken(token, "1234", context);
        assertEquals("46119246", tokens.generateOtp(inRfcVectorStep(token), 8, 0));
    }

    @Test
    public void duplicateSerialLockedTokenAndWeakHashFail() {
        AuthToken token = tokens.createToken("d", SEED, "S3", "SHA256", null, 0, context);
        // The same serial, S3, is refused a second time.
        assertEquals("14001 - Token already present in the storage.", failure(() -> tokens.createToken("d", SEED, "S3", "SHA256", null, 0, context)));
        // This token was created but never unlocked.
        assertEquals("14002 - Operations are not allowed in a closed token.", failure(() -> tokens.generateOtp(token, 6, 0)));
        AuthToken sha1 = tokens.unlockToken(tokens.createToken("w", SEED, "S4", "SHA1", null, 0, context), null, context);
        // SHA1 passes create and unlock and is refused only when an OTP is asked for.
        assertEquals("8 - Weak HMAC hash algorithm.", failure(() -> tokens.generateOtp(sha1, 6, 0)));
    }

    @Test
    public void eachUnlockedTokenKeepsItsOwnKey() {
        AuthToken a = tokens.createToken("a", SEED, "A", "SHA256", null, 0, context);
        AuthToken b = tokens.createToken("b", "another seed of 32 bytes long..".getBytes(StandardCharsets.US_ASCII), "B", "SHA256", null, 0, context);
        // Unlocking b after resyncing a must not change the key that a uses.
        inRfcVectorStep(tokens.unlockToken(a, null, context));
        tokens.unlockToken(b, null, context);
        assertEquals("46119246", tokens.generateOtp(a, 8, 0));
    }

    @Test
    public void tokensSurviveReload() throws Exception {
        // SHA512 with offset 30. Reloading from storage must keep the serial and offset and bring
        // the token back locked.
        tokens.createToken("r", SEED, "S5", "SHA512", null, 30, context);
        dropMemory();
        List<AuthToken> loaded = tokens.loadTokens(context);
        assertEquals(1, loaded.size());
        assertEquals("S5", loaded.get(0).getSerialNumber());
        assertEquals(30, loaded.get(0).getTimeOffset());
        assertEquals(true, loaded.get(0).isLocked());
    }

    private static final class OtpErrorCodeText {
        static final String DIGITS = "14005 - Invalid number of digits, should be in range [6 ... 8].";
    }
}
