/*
 * Answers a "get" action with a device identifier. On Android 10 and later it returns the Secure
 * ANDROID_ID. On older releases it reads the IMEI through TelephonyManager once READ_PHONE_STATE
 * is granted; otherwise it starts a permission request and sends nothing. Any other action gets an
 * INVALID_ACTION error status.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import app.plugin.CallbackController;
import app.plugin.PluginPermissions;
import app.plugin.PluginService;

public class Imei extends PluginService {

    public Imei(Context context, WebView webView, String serviceName) {
        super(context, webView, serviceName);
    }

    @Override
    public boolean execute(String action, String [] args) {

        // Both branches that go on to the success message assign this, so the empty default is
        // never what gets sent.
        String imei = "";

        if(action.equals("get")) {

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            } else if (PluginPermissions.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {

                imei = getUniqueID();

            } else {

                // No reply is sent on this path; the action and args go along with request code 1
                // to the permission request.
                PluginPermissions.requestPermissionWithRationale(this, 1, Manifest.permission.READ_PHONE_STATE, context, action, args);
                return true;

            }

        }else{
            callBackController.sendErrorStatus(CallbackController.CallbackStatus.INVALID_ACTION);
            return true;
        }

        callBackController.sendSuccessMessage(imei);

        return true;
    }

    /**
     * Returns the IMEI when getDeviceId is non-null and ANDROID_ID otherwise; execute calls it
     * only after confirming READ_PHONE_STATE.
     */
    public String getUniqueID(){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String imei = "";

        if(telephonyManager.getDeviceId() != null) {

            imei = telephonyManager.getImei();

        } else {

            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        }

        return imei;
    }

}
