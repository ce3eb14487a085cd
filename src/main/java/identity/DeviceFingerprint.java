/*
 * Builds a device fingerprint from SHA-1 hashes of the device model, OS release and Android ID,
 * plus a block holding either coordinates or hashed nearby Wi-Fi access points, and hands each
 * piece out through the DeviceInfoSource getters. The constructor hashes the three identity
 * strings and keeps the leading 4, 4 and 20 bytes. If fine-location permission is granted, it then
 * asks DeviceInfo for a location, and the callback either writes latitude and longitude into
 * wifiData or falls back to a Wi-Fi scan. Static helpers separately report the developer-settings
 * flag and root indicators.
 */
package identity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import app.crypto.Sha1Digest;

import device.info.DeviceInfo;

import auth.DeviceInfoSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.List;

public class DeviceFingerprint implements DeviceInfoSource
{
    private final byte VERSION_TAG = -6; //fa

    /**
     * Truncated SHA-1 hashes, filled once by the constructor: 4 bytes each for model and release,
     * and the full 20 bytes for the Android ID.
     */
    private byte[] model;
    private byte[] release;
    private byte[] androidId;
    private byte[] bssid;
    /**
     * Scratch buffers reused by scanWifiAccessPoints for each access point's 6-byte BSSID hash and
     * 1-byte RSSI hash before they are copied into wifiData.
     */
    private byte[] rssi;
    private byte[] wifiData;

    /**
     * Caps how many scan results are hashed and also sizes wifiData at 7 bytes per entry, so
     * raising it after construction would push scan writes past the end of the buffer.
     */
    private int maxNoWifiEntries = 7;
    /**
     * True only when ACCESS_FINE_LOCATION is granted; it gates requestLocation, which is also the
     * only route to a Wi-Fi scan.
     */
    private boolean isPermissionRequested = false;

    public DeviceFingerprint(Context context)
    {
        model = new byte[4];
        release = new byte[4];
        androidId = new byte[20];
        bssid = new byte[6];
        rssi = new byte[1];
        wifiData = new byte[maxNoWifiEntries * 7]; //up to seven entries of a 6-byte BSSID hash followed by a 1-byte RSSI hash

        // These locals shadow the fields of the same name, so the fields are reached through this.
        // below; getBytes uses the platform default charset.
        byte[] model = android.os.Build.MODEL.getBytes();
        byte[] release = android.os.Build.VERSION.RELEASE.getBytes();
        byte[] androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes();

        // Each input gets its own digest, which is fed every byte and then finalised into a
        // DIGEST_LENGTH (20-byte) buffer.
        Sha1Digest hashModel = new Sha1Digest();
        Sha1Digest hashRelease = new Sha1Digest();
        Sha1Digest hashAndroidId = new Sha1Digest();

        hashModel.update(model, 0, model.length);
        hashRelease.update(release, 0, release.length);
        hashAndroidId.update(androidId, 0, androidId.length);

        byte[] hashedModel = new byte[Sha1Digest.DIGEST_LENGTH];
        byte[] hashedRelease = new byte[Sha1Digest.DIGEST_LENGTH];
        byte[] hashedAndroidId = new byte[Sha1Digest.DIGEST_LENGTH];

        hashModel.doFinal(hashedModel, 0);
        hashRelease.doFinal(hashedRelease, 0);
        hashAndroidId.doFinal(hashedAndroidId, 0);

        // Only the leading bytes are kept; e.g. a model digest beginning 3a 7f 01 c2 keeps exactly
        // those four bytes.
        System.arraycopy(hashedModel, 0, this.model, 0, this.model.length);
        System.arraycopy(hashedRelease, 0, this.release, 0, this.release.length);
        System.arraycopy(hashedAndroidId, 0, this.androidId, 0, this.androidId.length);

        // Check if context has permission to access location
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            isPermissionRequested = true;
        }


        // Without permission, neither coordinates nor Wi-Fi data are ever written, and wifiData
        // keeps its initial contents.
        if(isPermissionRequested) {
            requestLocation(context);
        }
    }

    /**
     * Set by the listener from the most recent successful location result.
     */
    private Location lastLocation;

    /**
     * Registers a callback on a new DeviceInfo and starts it, so that either a location or a Wi-Fi
     * scan fills wifiData.
     */
    private void requestLocation(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.setListener(new DeviceInfo.LocationResultListener() {
            @Override
            public void onLocation(Location location, int resultCode) {
                // resultCode 1 together with a non-null location counts as success; any other
                // result runs the Wi-Fi scan instead.
                if(resultCode == 1 && location != null){
                    lastLocation = location;
                    // Seven 0xFF bytes take up the first entry slot (a 6-byte BSSID hash plus an
                    // RSSI byte), ahead of the coordinates.
                    byte[] bssid = new byte[]{-1, -1, -1, -1, -1, -1, -1};
                    byte[] lat = new byte[8]; //64bit double
                    byte[] lng = new byte[8];

                    try {
                        // ByteBuffer writes big-endian by default, so each coordinate lands as its
                        // 8 IEEE 754 bytes, most significant byte first.
                        ByteBuffer.wrap(lat).putDouble(location.getLatitude());
                        ByteBuffer.wrap(lng).putDouble(location.getLongitude());
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // Resulting layout: bytes 0-6 hold the 0xFF run, 7-14 latitude and 15-22
                    // longitude; the other 26 of the 49 bytes are left as they were.
                    System.arraycopy(bssid, 0, wifiData, 0, 7);
                    System.arraycopy(lat, 0, wifiData, 7, 8);
                    System.arraycopy(lng, 0, wifiData, 15, 8);

                } else {
                    scanWifiAccessPoints(context);
                }
            }
        });

        // Any return value other than 1 is treated as failure, and the Wi-Fi scan runs directly.
        int res = deviceInfo.start(context, (short) 0, true);

        if(res != 1){
            //fall back to a Wi-Fi scan
            scanWifiAccessPoints(context);
        }
    }

    /**
     * Reads the global DEVELOPMENT_SETTINGS_ENABLED flag, returning 0 when the setting is absent;
     * a nonzero value means developer options are on.
     */
    public static int getDevelopmentSettings(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
    }

    /**
     * Checks each listed directory for a file named magisk or su and returns true at the first
     * hit.
     */
    private static boolean hasRootMarkers() {
        String[] paths = {"/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/", "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/", "/system/usr/we-need-root/", "/system/xbin/",
                "/cache/", "/data/", "/dev/"};
        for (String path : paths) {
            if ((new File(path, "magisk")).exists() || (new File(path, "su")).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the su shell check first and then the fixed directory scan; a positive result from
     * either gives true.
     */
    public static boolean isDeviceRooted() {
        return hasSuShell() || hasRootMarkers();
    }

    /**
     * Splits PATH on colons and checks each entry for an su file; a null PATH throws on split, is
     * caught, and gives false.
     */
    private static boolean hasSuInPath() {
        /* Catch any exceptions in case the PATH is not defined. */
        try {
            String path = System.getenv("PATH");
            for (String pathString : path.split(":")) {
                File suFile = new File(pathString, "su");
                if (suFile.exists()) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return false;
    }

    private void scanWifiAccessPoints (Context context){
        /* Hash the BSSID and signal level (RSSI) of up to seven scanned access points */
        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> wifiScanResults = wifiMan.getScanResults();
        if(wifiScanResults != null){

            // Only the first maxNoWifiEntries results are used: e.g. 10 results yield 7 entries
            // that fill all 49 bytes, while 3 results fill bytes 0-20 and leave the rest
            // untouched.
            int noEntries = wifiScanResults.size();
            noEntries = noEntries > maxNoWifiEntries ? maxNoWifiEntries : noEntries;

            int j = 0;
            for(int i = 0; i < noEntries; ++i){
                ScanResult result = wifiScanResults.get(i);
                // The BSSID is hashed as its text form, and the signal level is packed big-endian
                // into 4 bytes before hashing.
                byte [] bssid = result.BSSID.getBytes();
                byte [] rssi = new byte[4];

                try {
                    ByteBuffer.wrap(rssi).putInt(result.level);
                } catch (Exception e){
                    e.printStackTrace();
                }

                Sha1Digest hashBssid = new Sha1Digest();
                Sha1Digest hashRssi = new Sha1Digest();

                hashBssid.update(bssid, 0, bssid.length);
                hashRssi.update(rssi, 0, 4);

                byte[] hashedBssid = new byte[Sha1Digest.DIGEST_LENGTH];
                byte[] hashedRssi = new byte[Sha1Digest.DIGEST_LENGTH];

                hashBssid.doFinal(hashedBssid, 0);
                hashRssi.doFinal(hashedRssi, 0);

                // Only the first 6 bytes of the BSSID hash and the first byte of the RSSI hash are
                // kept, staged in the scratch fields.
                System.arraycopy(hashedBssid, 0, this.bssid, 0, this.bssid.length);
                System.arraycopy(hashedRssi, 0, this.rssi, 0, this.rssi.length);

                // j advances by 7 per entry, so entry i occupies bytes 7i to 7i+6, with the BSSID
                // hash first and then the RSSI byte.
                System.arraycopy(this.bssid, 0, wifiData, j, this.bssid.length);
                j += this.bssid.length;
                System.arraycopy(this.rssi, 0, wifiData, j, this.rssi.length);
                j += this.rssi.length;

            }

        }

    }

    /**
     * Runs only when su is on PATH: it executes su -c id and returns true if the first output line
     * contains uid=0, ignoring case. Any exception gives false, and the process is destroyed in
     * every case.
     */
    private static boolean hasSuShell () {
        if (hasSuInPath()) {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"}); //call an instant execute command
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())); //read the process output
                String line = in.readLine();
                if (line != null && line.toLowerCase().contains("uid=0")) {
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }
        return false;
    }

    /**
     * The getters return the internal arrays themselves, so later writes to wifiData by the
     * callback or the scan show through to callers.
     */
    @Override
    public byte[] getModelHash() {
        return model;
    }

    @Override
    public byte[] getReleaseHash() {
        return release;
    }

    @Override
    public byte[] getAndroidIdHash() {
        return androidId;
    }

    @Override
    public byte[] getWifiBlock() {
        return wifiData;
    }

    @Override
    public byte getVersionTag() {
        return VERSION_TAG;
    }
}
