/*
 * Drives the partner single sign-on flow end to end against a local SsoServer, with
 * MeusCartoesActivity started as the partner would start it and MainActivity's page bridge
 * inherited from PageTest. Each test starts from new SessionStore and SmicManager objects, a
 * server whose address goes to the flow through the smic.url property, and the partner package
 * installed in the shadow package manager. issueManifest builds manifest bytes and registers their
 * hash with the server so that its checks accept them. step, data and startedByPartner shape the
 * intent for each step, and waitUntil pumps the main looper while background work finishes.
 */
package app.attest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import br.com.elnoza.cartoes.MainActivity;
import br.com.elnoza.cartoes.MeusCartoesActivity;
import br.com.elnoza.cartoes.PageTest;
import br.com.elnoza.cartoes.utils.SanitizeReceiver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import host.SsoServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SingleSignOnTest extends PageTest {

    private static final String PARTNER = "br.com.bradesco.parceiro";
    private static final String PARTNER_ACTIVITY = PARTNER + ".SsoActivity";

    private SsoServer server;
    private Context context;
    private CryptoProvider crypto;

    @Before
    public void hostSetUp() throws Exception {
        // A new process: the stores open anew for this application.
        for (Class<?> single : new Class<?>[]{SessionStore.class, SmicManager.class}) {
            // Clearing each static instance field makes the next getInstance build a new object,
            // so no session or state from an earlier test carries over.
            java.lang.reflect.Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new SsoServer();
        // Set before any step runs so that requests made by the flow reach this test's server;
        // stopServer clears it again.
        System.setProperty("smic.url", server.url());
        context = activity.getApplicationContext();
        crypto = CryptoProvider.getInstance();
        PackageInfo partner = new PackageInfo();
        partner.packageName = PARTNER;
        // Installs the partner package so that lookups of it by name succeed; the next two lines
        // give it and this app the same installer package name.
        shadowOf(context.getPackageManager()).installPackage(partner);
        context.getPackageManager().setInstallerPackageName(PARTNER, "com.android.vending");
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
    }

    @After
    public void stopServer() {
        // Stops the server and removes the property, so a later test cannot pick up the address of
        // a stopped server.
        server.close();
        System.clearProperty("smic.url");
    }

    /** A manifest as the SSO server issues it; the server is told of it. */
    private byte[] issueManifest(String appId, long serial, byte[] publicKey) {
        byte[] app = appId.getBytes(StandardCharsets.UTF_8);
        byte[] serverId = "sso".getBytes(StandardCharsets.UTF_8);
        // The layout is version 1, the serial, a length-prefixed app id, a length-prefixed "sso",
        // a 32-byte key, then fixed fields and 64 zero bytes. Lengths are UTF-8 byte counts, so
        // "br.com.parceiro.cartões" takes 24 bytes rather than 23, and the buffer is 159 bytes. A
        // publicKey longer than 32 bytes throws BufferOverflowException.
        ByteBuffer bytes = ByteBuffer.allocate(4 + 8 + 4 + app.length + 4 + serverId.length + 32 + 4 + 8 + 4 + 64);
        bytes.putInt(1).putLong(serial).putInt(app.length).put(app).putInt(serverId.length).put(serverId)
                .put(publicKey).putInt(0).putLong(1700000000000L).putInt(1).put(new byte[64]);
        byte[] manifest = bytes.array();
        // Registers the Base64 (no line breaks) SHA-512 of these exact bytes with an empty
        // signing-hash list, which the server compares when a request names this serial.
        server.register(serial, Base64.encodeToString(crypto.sha512(manifest), Base64.NO_WRAP), new JSONArray());
        return manifest;
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about five seconds. It returns silently on timeout, so
        // callers assert the condition themselves. The final idle runs anything posted after the
        // last check.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedDefaultsAndNonAsciiManifestsSurviveARoundTrip() throws Exception {
        // Deleting the file first means the reopened store holds only what this test wrote, with
        // defaults for everything else.
        context.deleteFile("smic.config");
        new ConfigStore(context).setLastUpdateTimestamp(context, 5);
        ConfigStore reopened = new ConfigStore(context);
        assertEquals(5, reopened.getLastUpdateTimestamp());
        // Never written here, so this is the store's default.
        assertEquals(1024000, reopened.getMaxLogSize());

        byte[] manifest = issueManifest("br.com.parceiro.cartões", 7, new byte[32]);
        // The non-ASCII app id checks that encode writes the same byte lengths that parsing read.
        assertArrayEquals(manifest, new Manifest(manifest).encode());
    }

    /** Starts MeusCartoesActivity as the partner does, by explicit component and for result. */
    private MeusCartoesActivity startedByPartner(Intent extras) {
        extras.setComponent(new ComponentName(context, MeusCartoesActivity.class));
        ActivityController<MeusCartoesActivity> controller = Robolectric.buildActivity(MeusCartoesActivity.class, extras);
        // Caller and calling package are set on the shadow before setup(), so the activity already
        // sees the partner as its caller while it is created.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(PARTNER, PARTNER_ACTIVITY));
        shadowOf(controller.get()).setCallingPackage(PARTNER);
        return controller.setup().get();
    }

    private static Intent step(int step) {
        // Every step intent carries its code in smicStep and the version string in smicVer.
        return new Intent().putExtra("smicStep", step).putExtra("smicVer", "2.0.9");
    }

    private static Intent data(byte[] edt) {
        // This is the data step, 902. When edt is null the extra is left out, which is the
        // missing-data case.
        Intent intent = step(902).putExtra("res", false).putExtra("id", PARTNER).putExtra("act", PARTNER_ACTIVITY).putExtra("smicSym", 1);
        return edt == null ? intent : intent.putExtra("edt", edt);
    }

    private Intent deliver902(byte[] edt) throws Exception {
        MeusCartoesActivity screen = startedByPartner(data(edt));
        // The assertion below fails the test if the wait timed out. The result is the activity
        // started next, or null when the screen finished without starting one.
        waitUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    /** A session with the partner as the store keeps it after an exchange. */
    private byte[] storedSession() {
        byte[] key = new byte[16];
        key[0] = 7;
        try {
            // Stores a session under a registered partner manifest (serial 11), as a completed
            // exchange would. InstantiationException is checked, so it is rethrown as an
            // AssertionError.
            SessionStore.getInstance(context).put(new Manifest(issueManifest(PARTNER, 11, crypto.generateLongTermKeyPair()[1])), key);
        } catch (InstantiationException e) {
            throw new AssertionError(e);
        }
        return key;
    }

    @Test
    public void fullExchangeThenDataReachesPage() throws Exception {
        // The flow runs 802 with the partner's manifest and ephemeral public key, then the user
        // accepts and the app answers 701 with its keys and resT. Next, 804 carries this app's
        // manifest and iniT. After that both sides hold the same session key, and 902 data can be
        // decrypted.
        byte[][] partnerLongTerm = crypto.generateLongTermKeyPair();
        byte[][] partnerEphemeral = crypto.generateEphemeralKeyPair();
        byte[] partnerManifest = issueManifest(PARTNER, 11, partnerLongTerm[1]);

        MeusCartoesActivity kex = startedByPartner(step(802).putExtra("hBsn", true)
                .putExtra("iniMnf", partnerManifest).putExtra("iniEPbK", partnerEphemeral[1]));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The accept dialog appears before any answer is sent; only the opening words of its
        // message are checked.
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("O aplicativo "));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(kex::isFinishing);
        assertEquals(701, shadowOf(kex).getResultCode());
        Intent answer = shadowOf(kex).getResultIntent();

        // The partner's part: a manifest for this app's new key, and its own session key.
        byte[] ourManifest = issueManifest(context.getPackageName(), 22, answer.getByteArrayExtra("resPbK"));
        byte[][] partnerKeys = crypto.deriveInitiatorKeys(PARTNER, partnerLongTerm[0], partnerEphemeral[0], partnerEphemeral[1],
                context.getPackageName(), answer.getByteArrayExtra("resPbK"), answer.getByteArrayExtra("resEPbK"), answer.getByteArrayExtra("resT"));

        // partnerKeys[1] goes in as iniT; partnerKeys[0] is the session key the store must end up
        // holding.
        MeusCartoesActivity second = startedByPartner(step(804).putExtra("resMnf", ourManifest).putExtra("iniT", partnerKeys[1]));
        waitUntil(second::isFinishing);
        assertEquals(702, shadowOf(second).getResultCode());
        assertArrayEquals(partnerKeys[0], SessionStore.getInstance(context).getSharedKey(PARTNER));
        assertEquals(702, SmicActivityFlow.resolveStatus(context, PARTNER));
        // The server records each request as its code, a space and its body, so this prefix picks
        // out 804 calls.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("804 ")));

        Intent main = deliver902(crypto.encrypt("dados do parceiro".getBytes(StandardCharsets.UTF_8), partnerKeys[0], 1));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("dados do parceiro", main.getStringExtra("SSOData"));
        // That step asked for the policy; the next one reads the saved answer and keeps its
        // period, within which no further step asks again.
        waitUntil(() -> TrustedAppsPayloads.isAvailable(context));
        Intent again = deliver902(crypto.encrypt("de novo".getBytes(StandardCharsets.UTF_8), partnerKeys[0], 1));
        assertEquals("de novo", again.getStringExtra("SSOData"));
        long policyRequests = server.requests().stream().filter(r -> r.startsWith("708 ")).count();
        assertEquals("outra", deliver902(crypto.encrypt("outra".getBytes(StandardCharsets.UTF_8), partnerKeys[0], 1)).getStringExtra("SSOData"));
        assertEquals(policyRequests, server.requests().stream().filter(r -> r.startsWith("708 ")).count());

        // The sso call answers nothing at once. cb1 gets "true" only after MainActivity receives
        // the data intent and resumes.
        assertEquals(Collections.emptyList(), call("SMIC", "sso"));
        controller.newIntent(main).pause().resume();
        assertEquals(Collections.singletonList(success("cb1", "true")), answers());
        // getSsoData (cb2) returns the text of the intent handed to MainActivity, which is the
        // first delivery's.
        assertEquals(Collections.singletonList(success("cb2", "dados do parceiro")), call("SMIC", "getSsoData"));
    }

    @Test
    public void dataStepWithStoredKeyBadTagAndMissingData() throws Exception {
        byte[] key = storedSession();
        Intent main = deliver902(crypto.encrypt("olá".getBytes(StandardCharsets.UTF_8), key, 1));
        assertEquals("olá", main.getStringExtra("SSOData"));

        byte[] tampered = crypto.encrypt("olá".getBytes(StandardCharsets.UTF_8), key, 1);
        // Flipping the lowest bit of the last byte must make decryption fail, so the activity
        // finishes without starting MainActivity.
        tampered[tampered.length - 1] ^= 1;
        assertNull(deliver902(tampered));

        // With no edt extra, the step also ends with nothing started.
        assertNull(deliver902(null));
    }

    @Test
    public void declinedExchangeAnswers700() {
        MeusCartoesActivity kex = startedByPartner(step(802).putExtra("hBsn", true));
        // The negative button declines; idle runs what its click posts before the result code is
        // read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(700, shadowOf(kex).getResultCode());
    }

    @Test
    public void removedPartnerLosesItsSession() throws Exception {
        storedSession();
        assertEquals(702, SmicActivityFlow.resolveStatus(context, PARTNER));
        // The same broadcast action and package: URI form the system uses; it drops the stored
        // session, so the status falls from 702 to 700.
        new SanitizeReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:" + PARTNER)));
        assertEquals(700, SmicActivityFlow.resolveStatus(context, PARTNER));
    }
}
