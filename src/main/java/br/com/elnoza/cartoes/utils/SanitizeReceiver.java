/*
 * Reacts to package data-cleared and fully-removed broadcasts for package names containing a fixed
 * substring. When SmicActivityFlow.resolveStatus returns 702 for that package, it calls
 * SmicActivityFlow.isPackageListedIn.
 */
package br.com.elnoza.cartoes.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.attest.ResultException;
import app.attest.SmicActivityFlow;

public class SanitizeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Uri data = intent.getData();
        Log.d("SMIC", "onReceive Sanitize receiver" );
        // Package broadcasts carry a "package:" URI whose scheme-specific part is the package
        // name, so without data there is nothing to check.
        if (data == null) {
            return;
        }

        String action = intent.getAction();
        String packageName = intent.getData().getSchemeSpecificPart();
        if(!packageName.contains("bradesco")) { return;}
        if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action) || Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
            try {
                Log.d("SMIC", "onReceive Sanitize receiver status: " + SmicActivityFlow.resolveStatus(context, packageName) );
                if(SmicActivityFlow.resolveStatus(context, packageName) == 702) {

                    SmicActivityFlow.isPackageListedIn(context, packageName);
                }
            } catch (ResultException e) {
                e.printStackTrace();
                Log.d("SMIC", "onReceive Sanitize receiver " + e.getMessage() );
            }
        }
    }
}
