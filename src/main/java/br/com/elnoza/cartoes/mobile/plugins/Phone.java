/*
 * Handles a "call" action by dialing the number in args[0] with an ACTION_CALL intent. If
 * CALL_PHONE is not granted, it requests it with code 0 and returns without calling. Other actions
 * do nothing, and no callback is sent either way.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import app.plugin.PluginPermissions;
import app.plugin.PluginService;

public class Phone extends PluginService {

    public Phone (Context context, WebView view, String serviceName) {
        super(context, view, serviceName);
    }

    @Override
    public boolean execute(@NonNull String action, String[] args) {

        if("call".equals(action)){

            if (!PluginPermissions.hasPermission(this, Manifest.permission.CALL_PHONE)) {

                PluginPermissions.requestPermissionWithRationale(this, 0, Manifest.permission.CALL_PHONE, context, action, args);
                return true;

            }

            // args must hold at least one element; the number is used as given.
            String phone = args[0];

            Intent intentCall = new Intent(Intent.ACTION_CALL);
            // The number is appended to "tel:" as-is, so "5551234" becomes "tel:5551234".
            intentCall.setData(Uri.parse("tel:" + phone));
            context.startActivity(intentCall);
        }

        return true;
    }

}
