package br.com.elnoza.cartoes.mobile.plugins;

import android.content.Context;
import android.webkit.WebView;

import br.com.elnoza.cartoes.MainActivity;

import app.plugin.PluginService;

/**
 * Joins the single sign-on data to the page: "sso" answers "true" once SSO data has arrived
 * (at once, or when MainActivity resumes with it), and "getSsoData" answers the data and clears
 * it.
 */
public class SMIC extends PluginService {

    public SMIC(Context context, WebView webView, String serviceName) {
        super(context, webView, serviceName);
    }

    @Override
    public boolean execute(String action, String[] args) {
        this.action = action;
        MainActivity activity = (MainActivity) context;
        String ssoData = activity.getSsoData();
        switch (action) {
            case "sso":
                if (ssoData != null && ssoData.length() > 1) {
                    callBackController.sendSuccessMessage("true");
                } else {
                    activity.pluginManager.setPlugin(this);
                }
                return true;
            case "getSsoData":
                callBackController.sendSuccessMessage(ssoData);
                activity.clearSsoData();
                return true;
            default:
                return false;
        }
    }
}
