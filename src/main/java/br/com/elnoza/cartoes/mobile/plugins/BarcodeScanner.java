/*
 * Serves one page action by launching the scan activity and completes that call later from
 * onActivityResult. Success answers with the scanned text, and anything else answers an error.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import br.com.elnoza.cartoes.activities.QRCodeActivity;

import app.plugin.PluginService;

/**
 * "scan" starts QRCodeActivity and answers the page with the scanned text, or an error when the
 * scan is cancelled.
 */
public class BarcodeScanner extends PluginService {

    private static final int REQUEST_SCAN = 20;

    public BarcodeScanner(Context context, WebView webView, String serviceName) {
        super(context, webView, serviceName);
    }

    @Override
    public boolean execute(String action, String[] args) {
        if (!action.equals("scan")) {
            return false;
        }
        // The request code 20 set here is the one onActivityResult matches.
        startActivityForResultFrom(this, new Intent(context, QRCodeActivity.class), REQUEST_SCAN);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_SCAN) {
            return;
        }
        // RESULT_OK without an intent is reported as cancelled as well.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            // The text is read from the SCAN_RESULT extra and is null when that extra is absent.
            callBackController.sendSuccessMessage(intent.getStringExtra("SCAN_RESULT"));
        } else {
            callBackController.sendErrorMessage("cancelled");
        }
    }
}
