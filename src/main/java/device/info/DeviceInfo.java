/*
 * Gathers a broad snapshot of the device, the running app, the telephony and Wi-Fi state, the
 * WebView user agent and the cameras into one JSONObject, and separately relays location fixes to
 * a listener. collect calls each private section builder in turn and gives every section its own
 * try block, so a failing section becomes an object with available false and msg_error, and the
 * remaining sections are still gathered. Hardware identifiers and the signing certificate pass
 * through sha256Base64, so only their Base64 SHA-256 digests are stored. The location path is
 * stateful: start records the flag and creates a LocationFetcher, the fetcher calls back into
 * onLocation, onLastLocation or onError, and these forward to the listener given to setListener.
 */
package device.info;

import app.crypto.NetworkUtils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.icu.util.TimeZone;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.location.LocationCallbacks;
import app.location.LocationFetcher;

import identity.DeviceFingerprint;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two separate paths share this class: the static builders reached through collect use no instance
 * state, while the LocationCallbacks methods depend on the fields that start and setListener fill
 * in.
 */
public class DeviceInfo implements LocationCallbacks {

    /**
     * Created anew by every start call; onLocation calls stopUpdates on it, so it must be set by
     * start before any callback arrives.
     */
    private LocationFetcher locator;
    private Context context;
    /**
     * Copied from start's getLocation argument; when false, callbacks still arrive but nothing is
     * forwarded to the listener.
     */
    private boolean locationEnabled;

    /**
     * Read when each callback runs rather than when start runs, so it only has to be set before
     * results come back; while it is null, results are dropped.
     */
    private LocationResultListener listener;

    /**
     * Counts every activity that can open an http URL for viewing; MATCH_ALL includes all matching
     * activities, not only the default handler. webViewInfo uses a count of zero to skip the
     * WebView call.
     */
    private static int countBrowsers(Context context) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
        List<ResolveInfo> list = context.getPackageManager().
                queryIntentActivities(browserIntent, PackageManager.MATCH_ALL);
        return list.size();
    }

    /**
     * Without the CAMERA permission the result is just available false. Because accumulate turns a
     * repeated key into a JSON array, the per-camera keys become arrays whenever more than one
     * value is added: a back camera with sizes 4000x3000 and 1920x1080 gives
     * backCameraSupportedSizes as ["4000x3000","1920x1080"], but a single size stays a plain
     * string.
     */
    private static JSONObject cameraInfo(Context context) throws JSONException {
        JSONObject cameraObject = new JSONObject();

        if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            cameraObject.accumulate("available", true);

            int nrCams = Camera.getNumberOfCameras();

            cameraObject.accumulate("numberOfCameras", nrCams);

            Camera cam;
            Camera.CameraInfo info;
            Camera.Parameters params;

            String whichCamera;
            String supportedSize;
            String supportedFormatAsString;

            for (int i = 0; i < nrCams; i++) {
                // Camera.open throws a RuntimeException if the camera cannot be opened, for
                // example when it is in use; that ends this method, and collect then stores the
                // error object for the camera section.
                cam = Camera.open(i);
                info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);

                // Parameters are read while the camera is open, and release follows straight away
                // so the next iteration's open of another camera is not blocked by this one.
                params = cam.getParameters();

                cam.release();

                // A camera facing neither back nor front keeps the empty prefix, so its entries go
                // under the keys "" and "SupportedSizes" / "SupportedFormats" with no facing word.
                whichCamera = "";

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    whichCamera = "backCamera";
                    // Only back cameras report flash and focus; with two back cameras these keys
                    // become arrays in camera order.
                    cameraObject.accumulate("flash", params.getFlashMode());
                    cameraObject.accumulate("focus", params.getFocusMode());
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    whichCamera = "frontCamera";
                }

                cameraObject.accumulate(whichCamera, true);

                for (Camera.Size s: params.getSupportedPictureSizes()) {
                    supportedSize = s.width + "x" + s.height;
                    cameraObject.accumulate(whichCamera + "SupportedSizes", supportedSize);
                }

                for (int s: params.getSupportedPictureFormats()) {
                    switch (s) {
                        case ImageFormat.DEPTH16:
                            supportedFormatAsString="DEPTH16";
                            break;
                        case ImageFormat.DEPTH_JPEG:
                            supportedFormatAsString="DEPTH_JPEG";
                            break;
                        case ImageFormat.DEPTH_POINT_CLOUD:
                            supportedFormatAsString="DEPTH_POINT_CLOUD";
                            break;
                        case ImageFormat.FLEX_RGB_888:
                            supportedFormatAsString="FLEX_RGB_888";
                            break;
                        case ImageFormat.FLEX_RGBA_8888:
                            supportedFormatAsString="FLEX_RGBA_8888";
                            break;
                        case ImageFormat.HEIC:
                            supportedFormatAsString="HEIC";
                            break;
                        case ImageFormat.JPEG:
                            supportedFormatAsString="JPEG";
                            break;
                        case ImageFormat.NV16:
                            supportedFormatAsString="NV16";
                            break;
                        case ImageFormat.NV21:
                            supportedFormatAsString="NV21";
                            break;
                        case ImageFormat.PRIVATE:
                            supportedFormatAsString="PRIVATE";
                            break;
                        case ImageFormat.RAW10:
                            supportedFormatAsString="RAW10";
                            break;
                        case ImageFormat.RAW12:
                            supportedFormatAsString="RAW12";
                            break;
                        case ImageFormat.RAW_PRIVATE:
                            supportedFormatAsString="RAW_PRIVATE";
                            break;
                        case ImageFormat.RAW_SENSOR:
                            supportedFormatAsString="RAW_SENSOR";
                            break;
                        case ImageFormat.RGB_565:
                            supportedFormatAsString="RGB_565";
                            break;
                        case ImageFormat.Y8:
                            supportedFormatAsString="Y8";
                            break;
                        case ImageFormat.YUV_420_888:
                            supportedFormatAsString="YUV_420_888";
                            break;
                        case ImageFormat.YUV_422_888:
                            supportedFormatAsString="YUV_422_888";
                            break;
                        case ImageFormat.YUV_444_888:
                            supportedFormatAsString="YUV_444_888";
                            break;
                        case ImageFormat.YUY2:
                            supportedFormatAsString="YUY2";
                            break;
                        case ImageFormat.YV12:
                            supportedFormatAsString="YV12";
                            break;
                        // Format codes not listed above still add an entry, as an empty string, so
                        // the formats list can contain blank items.
                        default:
                            supportedFormatAsString = "";
                    }

                    cameraObject.accumulate(whichCamera + "SupportedFormats", supportedFormatAsString);

                }
            }

        } else {
            cameraObject.accumulate("available", false);
        }

        return cameraObject;

    }

    /**
     * Returns false both when the permission is denied and when the check itself throws, so
     * callers treat any failure as not granted.
     */
    private static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        boolean hasPermission =  false;
        try {
            hasPermission = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) {}

        return hasPermission;
    }

    /**
     * Fills the device section from Build constants, display metrics, storage and memory totals,
     * locale and time zone. Any exception that is not caught locally propagates to collect, which
     * replaces the whole device section with the error object.
     */
    private static JSONObject deviceInfo(Context context) throws JSONException {

        JSONObject deviceObject = new JSONObject();
        deviceObject.accumulate("board", Build.BOARD);
        deviceObject.accumulate("brand", Build.BRAND);
        deviceObject.accumulate("device", Build.DEVICE);
        deviceObject.accumulate("display", Build.DISPLAY);
        deviceObject.accumulate("hardware", Build.HARDWARE);
        deviceObject.accumulate("host", Build.HOST);
        deviceObject.accumulate("id", Build.ID);
        deviceObject.accumulate("manufacturer", Build.MANUFACTURER);
        deviceObject.accumulate("model", Build.MODEL);
        deviceObject.accumulate("product", Build.PRODUCT);
        // The raw build fingerprint string is stored as is; only serial and the Android ID below
        // are hashed.
        deviceObject.accumulate("fingerprint", Build.FINGERPRINT);

        String serial = null;

        // Below Android P the static Build.SERIAL is read; on P itself getSerial is used; on later
        // versions serial stays null and the key gets null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            serial = Build.SERIAL;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            // getSerial() is only called when READ_PHONE_STATE is granted
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED) {
                serial = Build.getSerial();
            }
        }

        // A serial reported as "unknown" in any letter case counts as absent rather than being
        // hashed.
        if (serial!=null && !serial.equalsIgnoreCase("unknown")) {
            deviceObject.accumulate("serial", sha256Base64(serial));
        } else {
            deviceObject.accumulate("serial", null);
        }

        deviceObject.accumulate("tags", Build.TAGS);
        deviceObject.accumulate("bootloader", Build.BOOTLOADER);
        deviceObject.accumulate("type", Build.TYPE);

        JSONObject versionObject = new JSONObject();
        versionObject.accumulate("codename", Build.VERSION.CODENAME);
        versionObject.accumulate("incremental", Build.VERSION.INCREMENTAL);
        versionObject.accumulate("release", Build.VERSION.RELEASE);
        versionObject.accumulate("sdk", Build.VERSION.SDK_INT);
        versionObject.accumulate("baseos", Build.VERSION.BASE_OS);
        versionObject.accumulate("securitypatch", Build.VERSION.SECURITY_PATCH);
        versionObject.accumulate("previewSDK", Build.VERSION.PREVIEW_SDK_INT);

        deviceObject.accumulate("version", versionObject);
        deviceObject.accumulate("debuggerConnected", Debug.isDebuggerConnected());
        deviceObject.accumulate("radioVersion", Build.getRadioVersion());

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        // The key "display" was already set from Build.DISPLAY, so this second accumulate turns it
        // into a two-element array: the build display id first, then the display name.
        deviceObject.accumulate("display", display.getName());

        JSONObject videoObject = new JSONObject();
        videoObject.accumulate("displayId", display.getDisplayId());

        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full physical size, including areas such as system bars that
        // the plain metrics can exclude.
        display.getRealMetrics(metrics);

        videoObject.accumulate("width", metrics.widthPixels);
        videoObject.accumulate("height", metrics.heightPixels);
        deviceObject.accumulate("screen", videoObject);

        JSONArray abis = new JSONArray();
        for (String abi: Build.SUPPORTED_ABIS) {
            abis.put(abi);
        }

        deviceObject.accumulate("abis", abis);

        try {
            // Counts entries named cpu followed by digits, so cpu0 to cpu7 give 8, while siblings
            // such as cpufreq or cpuidle are skipped. If listFiles returns null, reading length
            // throws NullPointerException and the catch below runs.
            int processors = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }
            }).length;

            deviceObject.accumulate("numberOfProcessors", processors);

        } catch (Exception e) {
            e.printStackTrace();
            // The fallback is stored under a different key, availableProcessors, so readers must
            // check both keys.
            deviceObject.accumulate("availableProcessors",
                    Runtime.getRuntime().availableProcessors());
        }

        // If this returns null, sha256Base64 throws on data.getBytes, and the whole device section
        // is replaced by the error object in collect.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        deviceObject.accumulate("androidid", sha256Base64(androidId));

        try {
            deviceObject.accumulate("os_version", System.getProperty("os.version"));
        } catch (Exception e) {
            deviceObject.accumulate("os_version", "unknown");
        }

        StatFs statInternal = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        StatFs statExternal = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        // mb is a long so the divisions are done in long arithmetic and large byte counts do not
        // overflow int.
        long mb = 1024 * 1024;
        // Each partition is divided by mb before adding, so remainders are dropped separately:
        // 4,294,967,296 bytes of system plus 68,719,476,736 bytes of external storage gives 4096 +
        // 65536, stored as the string "69632".
        String diskSpace = String.valueOf((statInternal.getTotalBytes()/mb) + (statExternal.getTotalBytes()/mb));

        deviceObject.accumulate("totalDiskSpace", diskSpace);

        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);

            deviceObject.accumulate("totalMemory",
                    String.valueOf(memoryInfo.totalMem/mb));
        } catch (Exception e) {
            deviceObject.accumulate("totalMemory", "unknown");
        }

        // Only the first locale of the configuration is used, stored as its display language name,
        // such as English, not as a language code.
        String language = context.getResources().getConfiguration().getLocales().get(0).getDisplayLanguage();
        String timeZone = TimeZone.getDefault().getID();

        deviceObject.accumulate("locale", language);
        deviceObject.accumulate("timeZone", timeZone);

        return deviceObject;
    }

    /**
     * Builds the section about this app's own package: name, version, install and update times,
     * installer and a digest of the first signing certificate. If the package lookup throws
     * NameNotFoundException the warning is logged and an empty object is returned.
     */
    private static JSONObject processInfo(Context context) throws JSONException {
        JSONObject processObject = new JSONObject();

        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_SIGNATURES is what makes packageInfo.signatures filled in for the certificate
            // digest below.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS | PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES);

            Calendar dateCal = Calendar.getInstance();
            // One Calendar is reused: getTime returns a new Date each time, so resetting the
            // millis afterwards does not change installDate.
            dateCal.setTimeInMillis(packageInfo.firstInstallTime);

            java.util.Date installDate = dateCal.getTime();

            dateCal.setTimeInMillis(packageInfo.lastUpdateTime);
            java.util.Date updateDate = dateCal.getTime();

            String installerName = context.getPackageManager().
                    getInstallerPackageName(context.getPackageName());

            // Only the first entry of the signatures array is hashed; any further signatures are
            // ignored.
            Signature signature = packageInfo.signatures[0];


            processObject.accumulate("packageName", packageInfo.packageName);
            processObject.accumulate("versionCode", packageInfo.versionCode);
            processObject.accumulate("versionName", packageInfo.versionName);
            processObject.accumulate("installDate", installDate);
            processObject.accumulate("updateDate", updateDate);
            processObject.accumulate("installerName", installerName);

            if (signature != null) {
                processObject.accumulate("certificate", sha256Base64(signature.toCharsString()));
            } else {
                processObject.accumulate("certificate", null);
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.w("HI", e);
        }

        return processObject;
    }

    /**
     * Without READ_PHONE_STATE the section is only available false. With it, the identifiers are
     * hashed, the operator, network, roaming and type fields are added, and numeric type codes are
     * turned into readable names.
     */
    private static JSONObject telephonyInfo(Context context) throws JSONException {
        JSONObject telephonyObject = new JSONObject();
        String networkTypeAsString, phoneTypeAsString;

        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyObject.accumulate("available", true);

            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            String imei = null;
            // IMEIs are only read up to Android P. The slots are concatenated in order and hashed
            // as one string, so slots "A" and "B" give the digest of "AB". If any slot returns
            // null, imei is reset to null and the loop stops, so a partial list is never hashed.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                for (int i = 0; i < telephonyManager.getPhoneCount(); i++) {
                    String dg = telephonyManager.getImei(i);
                    if (dg != null) {
                        if (imei == null)
                            imei = dg;
                        else
                            imei += dg;
                    } else {
                        imei = null;
                        break;
                    }
                }
            }

            if (imei!=null) {
                telephonyObject.accumulate("imei", sha256Base64(imei));
            } else {
                telephonyObject.accumulate("imei", null);
            }

            // On these versions iccid and subscriberId are always set, because a null value is
            // hashed as an empty string; on later versions both keys are left out.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                String simIccId = telephonyManager.getSimSerialNumber();
                telephonyObject.accumulate("iccid", sha256Base64(simIccId==null ? "" : simIccId));

                String imsi = telephonyManager.getSubscriberId();
                telephonyObject.accumulate("subscriberId", sha256Base64(imsi==null ? "" : imsi));
            }

            telephonyObject.accumulate("simOperator", telephonyManager.getSimOperator());
            telephonyObject.accumulate("simOperatorName", telephonyManager.getSimOperatorName());
            telephonyObject.accumulate("simIsoCountryCode", telephonyManager.getSimCountryIso());


            // The operator code is split as three digits of MCC and the rest as MNC: "310260"
            // gives mcc 310 and mnc 260, "23415" gives 234 and 15. parseInt drops leading zeros,
            // so "00101" gives mcc 1 and mnc 1.
            String networkOperatorCode = telephonyManager.getNetworkOperator();
            if (!networkOperatorCode.isEmpty()) {
                telephonyObject.accumulate("mcc", Integer.parseInt(networkOperatorCode.substring(0, 3)));
                telephonyObject.accumulate("mnc", Integer.parseInt(networkOperatorCode.substring(3)));
            }
            telephonyObject.accumulate("networkOperatorName", telephonyManager.getNetworkOperatorName());
            telephonyObject.accumulate("networkCountryIso", telephonyManager.getNetworkCountryIso());
            telephonyObject.accumulate("isRoamingNetwork", telephonyManager.isNetworkRoaming());

            int networkType;
            // getNetworkType is used up to Android Q and getDataNetworkType after it, so on newer
            // versions the value describes the data connection.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                networkType = telephonyManager.getNetworkType();
            } else {
                networkType = telephonyManager.getDataNetworkType();
            }

            switch (networkType) {
                // Zero and any code not listed below both give an empty string, so unknown and
                // unlisted network types look the same in the output.
                case 0:
                    networkTypeAsString = "";
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    networkTypeAsString = "1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkTypeAsString = "CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkTypeAsString = "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    networkTypeAsString = "eHRPD";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    networkTypeAsString = "EVDO0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    networkTypeAsString = "EVDOA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    networkTypeAsString = "EVDOB";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkTypeAsString = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_GSM:
                    networkTypeAsString = "GSM";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    networkTypeAsString = "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    networkTypeAsString = "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkTypeAsString = "HSPA+";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    networkTypeAsString = "HSUPA";
                    break;
                case 18:
                    networkTypeAsString = "IWLAN";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkTypeAsString = "iDen";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkTypeAsString = "LTE";
                    break;
                case TelephonyManager.NETWORK_TYPE_NR:
                    networkTypeAsString = "NR";
                    break;
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    networkTypeAsString = "SCDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkTypeAsString = "UMTS";
                    break;
                default:
                    networkTypeAsString = "";
            }

            telephonyObject.accumulate("networkType", networkTypeAsString);

            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                    phoneTypeAsString = "CDMA";
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    phoneTypeAsString = "GSM";
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    phoneTypeAsString = "SIP";
                    break;
                // PHONE_TYPE_NONE and any other value fall through to an empty string.
                default:
                    phoneTypeAsString = "";
            }
            telephonyObject.accumulate("phoneType", phoneTypeAsString);

        } else {
            telephonyObject.accumulate("available", false);
        }

        return telephonyObject;
    }

    /**
     * Stores the user agent under "ua". When at least one app can open web links the WebView
     * default agent is used; otherwise the http.agent system property is used.
     */
    private static JSONObject webViewInfo(Context context) {

        JSONObject object = new JSONObject();
        String ua;

        int browsers = countBrowsers(context);
        if (browsers > 0) {
            try {
                ua = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                // Failures are told apart by the exception message. If getMessage returns null,
                // contains throws a NullPointerException from inside this catch, which escapes to
                // collect, and the webView section becomes the error object.
                if (e.getMessage().contains("MissingWebViewPackageException"))
                    ua = "ERR_NO_WEBVIEW";
                else
                    ua = "ERR_NO_USERAGENT";
            }
        } else {
            ua = System.getProperty("http.agent");
        }

        try {
            object.put("ua", ua);
        } catch (JSONException jException) {
            jException.printStackTrace();
            try {
                // If storing the chosen agent fails, the http.agent property is tried as a second
                // value under the same key.
                object.put("ua", System.getProperty("http.agent"));
            } catch (JSONException jException2) {
                jException2.printStackTrace();
            }
        }

        return object;
    }

    /**
     * Requires ACCESS_FINE_LOCATION, or the section is only available false. It records the
     * current connection under "current" and, when CHANGE_WIFI_STATE is also granted, the scan
     * list under "scanned"; without that permission "scanned" holds the string "Not Allowed".
     */
    private static JSONObject wifiInfo(Context context) throws JSONException {
        JSONObject wifiObject = new JSONObject();

        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            wifiObject.accumulate("available", true);

            List<ScanResult> results = null;

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)) {
                // startScan only asks for a new scan; getScanResults is read at once, so it
                // returns the results the system already holds, not necessarily those of this
                // request.
                wifiManager.startScan();
                results = wifiManager.getScanResults();
            }


            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            JSONObject wifiCurrObj = new JSONObject();

            // Only a COMPLETED supplicant state counts as connected; any other state stores just
            // connected false.
            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

                // A JSON error inside this block is caught here, so wifiCurrObj keeps whatever
                // fields were added before it and the section still gets the current object.
                try {
                    wifiCurrObj.accumulate("connected", true);
                    wifiCurrObj.accumulate("ssid", wifiInfo.getSSID());
                    wifiCurrObj.accumulate("ipAddress", NetworkUtils.toInetAddress(wifiInfo.getIpAddress()).getHostAddress());
                    wifiCurrObj.accumulate("dbm", wifiInfo.getRssi());
                    wifiCurrObj.accumulate("apMacAddr", wifiInfo.getBSSID());

                    int netmaskNum = NetworkUtils.findNetmask(wifiInfo.getIpAddress());
                    int broadcastBit = dhcpInfo.ipAddress & netmaskNum;
                    int complement = ~netmaskNum;

                    int broadcastNum = broadcastBit | complement;
                    String netmask = NetworkUtils.toInetAddress(netmaskNum).getHostAddress();
                    String broadcastAddr = NetworkUtils.toInetAddress(broadcastNum).getHostAddress();
                    String gatewayAddr = NetworkUtils.toInetAddress(dhcpInfo.gateway).getHostAddress();

                    wifiCurrObj.accumulate("netmask", netmask);
                    wifiCurrObj.accumulate("broadcastAddr", broadcastAddr);
                    wifiCurrObj.accumulate("gatewayAddr", gatewayAddr);

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            } else {
                wifiCurrObj.accumulate("connected", false);
            }

            wifiObject.accumulate("current", wifiCurrObj);

            // Each scan result becomes one object in the array, in the order the Wi-Fi manager
            // returned them; an empty list gives an empty array rather than "Not Allowed".
            if (results != null) {
                int size = results.size();
                ScanResult result;

                JSONArray allWifiInfoArray = new JSONArray();
                JSONObject wifiInfoObj;

                for (int i = 0; i < size; i++) {
                    result = results.get(i);

                    wifiInfoObj = new JSONObject();
                    wifiInfoObj.accumulate("bssid", result.BSSID);// BSSID is the AP's MAC address
                    wifiInfoObj.accumulate("ssid", result.SSID);
                    wifiInfoObj.accumulate("dbm", result.level);
                    wifiInfoObj.accumulate("opName", result.operatorFriendlyName);
                    wifiInfoObj.accumulate("venueName", result.venueName);

                    allWifiInfoArray.put(wifiInfoObj);
                }

                wifiObject.accumulate("scanned", allWifiInfoArray);
            } else {
                wifiObject.accumulate("scanned", "Not Allowed");
            }


        } else {
            wifiObject.accumulate("available", false);
        }
        return wifiObject;
    }

    /**
     * Public entry point: always returns a JSONObject and never throws, because each section is
     * wrapped. The sections run in a fixed order, and one failing section, such as a camera that
     * cannot be opened, does not stop the sections after it.
     */
    public static JSONObject collect(Context context) {

        JSONObject deviceFingerprint = new JSONObject();

        try {
            // version 1 and platform android tag the output format so a reader can tell how to
            // parse the rest.
            deviceFingerprint.accumulate("version", 1);
            deviceFingerprint.accumulate("platform", "android");
        } catch (Exception e) {
            Log.w("HI", e);
        }

        try {
            deviceFingerprint.accumulate("device", deviceInfo(context));
        } catch (Exception e) {
            Log.w("HI", e);
            try {
                // The fallback object has the same shape for every section: available false and
                // msg_error holding the exception message, which may be null.
                JSONObject deviceExceptionObject = new JSONObject();
                deviceExceptionObject.accumulate("available", false);
                deviceExceptionObject.accumulate("msg_error", e.getMessage());
                deviceFingerprint.accumulate("device", deviceExceptionObject);
            } catch (JSONException jException) {
                Log.w("HI", jException);
            }
        }


        try {
            deviceFingerprint.accumulate("process", processInfo(context));
        } catch (Exception e) {
            Log.w("HI", e);
            try {
                JSONObject processExceptionObject = new JSONObject();
                processExceptionObject.accumulate("available", false);
                processExceptionObject.accumulate("msg_error", e.getMessage());
                deviceFingerprint.accumulate("process", processExceptionObject);
            } catch (JSONException jException) {
                Log.w("HI", jException);
            }
        }

        try {
            deviceFingerprint.accumulate("telephony", telephonyInfo(context));
        } catch (Exception e) {
            Log.w("HI", e);
            try {
                JSONObject telephonyExceptionObject = new JSONObject();
                telephonyExceptionObject.accumulate("available", false);
                telephonyExceptionObject.accumulate("msg_error", e.getMessage());
                deviceFingerprint.accumulate("telephony", telephonyExceptionObject);
            } catch (JSONException jException) {
                Log.w("HI", jException);
            }
        }

        try {
            deviceFingerprint.accumulate("wifi", wifiInfo(context));
        } catch (Exception e) {
            Log.w("HI", e);
            try {
                JSONObject wifiExceptionObject = new JSONObject();
                wifiExceptionObject.accumulate("available", false);
                wifiExceptionObject.accumulate("msg_error", e.getMessage());
                deviceFingerprint.accumulate("wifi", wifiExceptionObject);
            } catch (JSONException jException) {
                Log.w("HI", jException);
            }
        }


        try {
            deviceFingerprint.accumulate("webView", webViewInfo(context));
        } catch (Exception e) {
            Log.w("HI", e);
            try {
                JSONObject webExceptionObject = new JSONObject();
                webExceptionObject.accumulate("available", false);
                webExceptionObject.accumulate("msg_error", e.getMessage());
                deviceFingerprint.accumulate("webView", webExceptionObject);
            } catch (JSONException jException) {
                Log.w("HI", jException);
            }
        }

        try {
            deviceFingerprint.accumulate("camera", cameraInfo(context));
        } catch (Exception e) {
            Log.w("HI", e);
            try {
                JSONObject cameraExceptionObject = new JSONObject();
                cameraExceptionObject.accumulate("available", false);
                cameraExceptionObject.accumulate("msg_error", e.getMessage());
                deviceFingerprint.accumulate("camera", cameraExceptionObject);
            } catch (JSONException jException) {
                Log.w("HI", jException);
            }
        }

        try {
            // The root and dev_enabled entries store whatever DeviceFingerprint returns; a throw
            // there is turned into the same error object as the other sections.
            deviceFingerprint.accumulate("root", DeviceFingerprint.isDeviceRooted());
        } catch (Exception e) {
            Log.w("HI", e);
            try {
                JSONObject rootExceptionObject = new JSONObject();
                rootExceptionObject.accumulate("available", false);
                rootExceptionObject.accumulate("msg_error", e.getMessage());
                deviceFingerprint.accumulate("root", rootExceptionObject);
            } catch (JSONException jException) {
                Log.w("HI", jException);
            }
        }

        try {
            deviceFingerprint.accumulate("dev_enabled", DeviceFingerprint.getDevelopmentSettings(context));
        } catch (Exception e) {
            Log.w("HI", e);
            try {
                JSONObject devExceptionObject = new JSONObject();
                devExceptionObject.accumulate("available", false);
                devExceptionObject.accumulate("msg_error", e.getMessage());
                deviceFingerprint.accumulate("dev_enabled", devExceptionObject);
            } catch (JSONException jException) {
                Log.w("HI", jException);
            }
        }

        return deviceFingerprint;
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and encodes the 32-byte digest as Base64 without line
     * breaks, which is always 44 characters ending in one '='. If UTF-8 or SHA-256 is unavailable,
     * the warning is logged and an empty string is returned; a null argument throws
     * NullPointerException to the caller.
     */
    public static String sha256Base64(String data) {
        String base64 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(data.getBytes("UTF-8"));

            base64 = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.w("HI", e);
        } catch (NoSuchAlgorithmException e) {
            Log.w("HI", e);
        }

        return base64;
    }

    @Override
    public void onLocation(Location location) {
        // Updates are stopped before anything else, so the first fix delivered here also ends the
        // repeated fused updates started by start in mode 1.
        locator.stopUpdates();

        JSONObject gps = new JSONObject();
        try {
            gps.accumulate("available", true);

            // A null location is not forwarded at all; the listener hears nothing for that
            // callback. A real fix is passed with the code 1.
            if (location != null) {
                if (locationEnabled && listener != null) {
                    listener.onLocation(location, 1);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(int errorCode) {
        if (locationEnabled && listener != null) {
            listener.onLocation(null, errorCode);
        }
    }

    @Override
    public void onLastLocation(Location location) {
        JSONObject gps = new JSONObject();

        try {
            gps.accumulate("available", true);

            if (location != null) {
                if (locationEnabled && listener != null) {
                    listener.onLocation(location, 1);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the LocationFetcher's result unchanged. Each call replaces the context, the flag and
     * the locator, so callbacks from an earlier fetcher still reach this object but onLocation
     * will stop the newest locator.
     */
    public int start(Context context, short mode, boolean getLocation) {
        this.context = context;
        this.locationEnabled = getLocation;

        int result;
        locator = new LocationFetcher(context, this);

        switch (mode) {
            case 1:
                // Mode 1 starts repeated fused updates with 60000L as the argument; the first fix
                // to arrive stops them again in onLocation.
                result = locator.startFusedUpdates(60000L);
                break;
            case 0:
            default:
                // every mode other than 1 asks for the last known location
                result = locator.requestLastLocation();
                break;
        }
        return result;
    }

    public void setListener(LocationResultListener callback) {
        this.listener = callback;
    }

    /**
     * error is 1 when a location is delivered and the fetcher's error code when location is null.
     */
    public interface LocationResultListener {
        void onLocation(Location location, int error);
    }

}
