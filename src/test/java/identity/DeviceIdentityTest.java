/*
 * Robolectric tests of the device-side identity helpers. They cover encrypted preference storage
 * and its keystore keys, the device-info report, location fetching, report storage and sending,
 * nonce fetching, and XML response parsing. Tests that touch PrefsDbHelper first null its static
 * instance, so it is rebuilt for the current application and keystore state. Network tests talk to
 * a local VirtualIdServer closed by try-with-resources. The location test advances the main
 * looper's clock instead of sleeping.
 */
package identity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import app.crypto.KeyStoreHelper;
import app.crypto.PrefsDbHelper;
import app.crypto.XmlStringMap;
import app.crypto.report.LogSender;
import app.crypto.report.ReportStore;
import app.location.LocationCallbacks;
import app.location.LocationFetcher;

import auth.AuthRequest;

import device.info.DeviceInfo;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import host.AndroidKeyStoreProvider;
import host.VirtualIdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void encryptedPrefsKeepValuesEncrypted() throws Exception {
        // The provider is installed before the store is built; the next test shows that with no
        // key source the store cannot encrypt.
        AndroidKeyStoreProvider.install();
        Field instance = PrefsDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        EncryptedPrefsStore store = new EncryptedPrefsStore(app);
        // Values are written through one store and read through a second on the same application,
        // so they must come from storage rather than from the first object.
        store.writeValue("scp.idv", "1234567890");
        store.setMobId(new byte[]{1, 2, 3});
        EncryptedPrefsStore reopened = new EncryptedPrefsStore(app);
        assertEquals("1234567890", reopened.readValue("scp.idv"));
        assertArrayEquals(new byte[]{1, 2, 3}, reopened.getMobId());
        // A key that was never written reads as null.
        assertNull(reopened.readValue("absent"));
    }

    @Test
    public void fileKeystoreKeyServesAndFailedMigrationKeepsLegacyValues() throws Exception {
        Field instance = PrefsDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // a key kept in the local keystore file, with no password, as the helper loads it
        SecretKey fileKey = new SecretKeySpec(new byte[32], "AES");
        KeyStore file = KeyStore.getInstance(KeyStore.getDefaultType());
        file.load(null, null);
        // The entry and the file both use an empty password.
        file.setEntry("IDV_KSALIAS", new KeyStore.SecretKeyEntry(fileKey), new KeyStore.PasswordProtection(new char[0]));
        try (FileOutputStream out = app.openFileOutput("IDV_KEYSTORE", 0)) {
            file.store(out, new char[0]);
        }
        // The helper encrypts with the file's key under that alias, and getIv returns that
        // encryption's IV. Decrypting with the same key as AES/CBC/PKCS7 recovers the text.
        KeyStoreHelper helper = new KeyStoreHelper(app);
        byte[] sealed = helper.encrypt("IDV_KSALIAS", "segredo".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, fileKey, new IvParameterSpec(helper.getIv()));
        assertEquals("segredo", new String(cipher.doFinal(sealed), StandardCharsets.UTF_8));

        // without any key the legacy value can't be encrypted, so it stays in its file
        app.deleteFile("IDV_KEYSTORE");
        // Both the key file and the keystore provider are now gone, so no key source is left.
        Security.removeProvider("AndroidKeyStore");
        app.getSharedPreferences("SCPIDMOB", 0).edit().putString("scp.idv", "123").commit();
        // Building the store attempts the migration, which fails and leaves the plain value in the
        // SCPIDMOB file.
        new EncryptedPrefsStore(app);
        assertEquals("123", app.getSharedPreferences("SCPIDMOB", 0).getString("scp.idv", null));
        AndroidKeyStoreProvider.install();
        // With the provider back, a new store still answers the legacy value.
        assertEquals("123", new EncryptedPrefsStore(app).readValue("scp.idv"));
    }

    @Test
    public void collectNamesEverySection() throws Exception {
        JSONObject device = DeviceInfo.collect(app);
        // Each of the ten section names must be a top-level key.
        for (String section : new String[]{"version", "platform", "device", "process", "telephony", "wifi", "webView", "camera", "root", "dev_enabled"}) {
            assertTrue(section, device.has(section));
        }
        // The WebView section key has a capital V; a lowercase key must not appear.
        assertFalse(device.has("webview"));
    }

    /**
     * Fix at the given latitude and accuracy, with longitude 0. The location test resets its times
     * to now.
     */
    private static Location fix(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(0);
        location.setAccuracy(accuracy);
        location.setTime(1000);
        return location;
    }

    @Test
    public void fusedAndPlatformRunsEachReportTheirBestFix() {
        // The permission and high-accuracy mode are set first, so the fused run can start and
        // return 1.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        AtomicReference<Location> best = new AtomicReference<>();
        LocationFetcher fetcher = new LocationFetcher(app, new LocationCallbacks() {
            @Override
            public void onLocation(Location location) {
                best.set(location);
            }

            @Override
            public void onError(int code) {
            }

            @Override
            public void onLastLocation(Location location) {
            }
        });
        assertEquals(1, fetcher.startFusedUpdates(5000));
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location near = fix(0, 70);
        Location nearest = fix(0.0001, 60);
        // In latitude, 0.0001° is about 11 m and 0.01° about 1.1 km from the first fix. The
        // outlier has the best accuracy, 55 m, yet lies far from the others.
        Location outlier = fix(0.01, 55);
        for (Location sample : new Location[]{near, nearest, outlier}) {
            // Fresh wall and elapsed times keep the samples from being treated as old.
            sample.setTime(System.currentTimeMillis());
            sample.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(sample);
            // Samples arrive 1.5 s apart, 4.5 s in all, inside the 5000 ms run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        // Idling 6 s passes the 5 s deadline, so the run reports. The best fix is the 60 m one, so
        // the distant 55 m sample was not chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(60f, best.get().getAccuracy(), 0f);

        // a platform run after it reports its own fix, not the fused run's samples
        assertEquals(1, fetcher.startPlatformUpdates(5000));
        // This fix is 0.002° away, about 220 m, with accuracy 30. Reporting 30 shows the platform
        // run chose only from its own sample.
        Location platform = fix(0.002, 30);
        platform.setTime(System.currentTimeMillis());
        platform.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(platform);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(30f, best.get().getAccuracy(), 0f);
    }

    @Test
    public void logsAndNoncesReachTheServer() throws Exception {
        try (VirtualIdServer server = new VirtualIdServer()) {
            // The log text is escaped for XML inside dataInfo, so "<" arrives as "&lt;"; send
            // reports success.
            assertTrue(new LogSender(server.url(), 5000).send("a<b"));
            String post = server.posts().get(0);
            assertTrue(post, post.contains("<scp:sendMobileAndroidLogData>\n<dataInfo>a&lt;b</dataInfo>\n</scp:sendMobileAndroidLogData>"));

            // The fetched request carries the server's SID cookie and a non-empty nonce.
            AuthRequest request = new HttpNonceFetcher(server.url(), 5000).get();
            assertTrue(request.getCookie(), request.getCookie().startsWith("SID="));
            assertTrue(request.getNonce().length > 0);
        }
    }

    @Test
    public void reportStoreSavesFindsListsAndDeletes() {
        ReportStore store = new ReportStore(app);
        // Reports are addressed by name and time, and each call answers whether it succeeded.
        assertTrue(store.saveReport("login", 10L, "ok"));
        assertTrue(store.saveReport("logout", 20L, "bye"));
        assertEquals("ok", store.findReport("login", 10L).getInfo());
        assertEquals(2, store.listReports().length);
        assertTrue(store.deleteReport("login", 10L));
        assertNull(store.findReport("login", 10L));
    }

    @Test
    public void xmlElementsMapToTheirText() {
        // Element names keep their namespace prefix as written, so the return element is found
        // under "s:return" with its text kept verbatim.
        XmlStringMap map = new XmlStringMap("<a xmlns:s=\"urn:x\"><s:return>|INICIORESP|x|FIMRESP|</s:return><b>2</b></a>".getBytes(StandardCharsets.UTF_8));
        assertEquals("2", map.getValues().get("b"));
        assertEquals("|INICIORESP|x|FIMRESP|", map.getValues().get("s:return"));
    }
}
