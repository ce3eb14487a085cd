/*
 * Shows a web page in a full-screen dialog that hosts its own JavaScript-enabled WebView, and
 * closes it on request. On "open" this instance registers with the activity's plugin manager,
 * builds the WebView and dialog, loads args[0] and shows it. Any dismissal then sends an exit
 * message to the calling page. On "close" the registered instance is closed, which unregisters it
 * before dismissing.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.elnoza.cartoes.MainActivity;

import app.plugin.PluginService;
import app.webview.BrowserDialog;
import app.webview.InAppChromeClient;

/**
 * Opens a URL (args[0]) in a BrowserDialog ("open") and closes it ("close"). Back navigates the
 * dialog's history until there is none; the page is told when the dialog closes.
 */
public class inAppBrowser extends PluginService {

    private BrowserDialog dialog;
    private WebView webView;

    public inAppBrowser(Context context, WebView view, String serviceName) {
        super(context, view, serviceName);
    }

    @Override
    public boolean execute(String action, String[] args) {
        MainActivity activity = (MainActivity) context;
        if (action.equals("open")) {
            activity.pluginManager.setPlugin(this);
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new InAppChromeClient(webView));
            dialog = new BrowserDialog(activity, android.R.style.Theme_NoTitleBar);
            dialog.setBrowser(this);
            dialog.setContentView(webView);
            dialog.setOnDismissListener(d -> callBackController.sendSuccessMessage("{\"type\":\"exit\"}"));
            webView.loadUrl(args[0]);
            dialog.show();
            return true;
        }
        if (action.equals("close")) {
            // The instance that opened the dialog is found through the plugin manager, so "close"
            // works even when it reaches another instance. With nothing registered it does nothing
            // and still returns true.
            inAppBrowser open = (inAppBrowser) activity.pluginManager.findPlugin(getServiceName());
            if (open != null) {
                open.closeDialog();
            }
            return true;
        }
        return false;
    }

    public boolean hardwareBack() {
        return true;
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void closeDialog() {
        ((MainActivity) context).pluginManager.removePlugin(this);
        dialog.dismiss();
    }
}
