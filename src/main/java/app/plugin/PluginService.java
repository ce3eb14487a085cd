/*
 * Base for plugins that the web page calls through execute; each plugin answers through a
 * CallbackController tied to the WebView. The constructor and startPermissionRequest reach the
 * request holder through the context, which must be a MainActivity. startActivityForResultFrom
 * records this plugin there before launching, so the holder's onActivityResult can route the
 * result back here, where an optional delegate may take it over. Subclasses add state through
 * onSaveInstanceState and get it back in onRestoreStateForActivityResult.
 */
package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import br.com.elnoza.cartoes.MainActivity;
import br.com.elnoza.cartoes.mobile.plugins.Firebase;

import com.google.firebase.analytics.FirebaseAnalytics;

import exceptions.TokenException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PluginService {

    public Context context;
    public CallbackController callBackController;
    protected String action;
    protected PluginService resultDelegate;
    protected int requestCode;

    public PluginService(Context context, WebView webView, String callbackServiceName) {
        this.context = context;
        // The controller must exist before restorePlugin, which gives its callback name to the
        // plugin already registered under this class's simple name; the new instance itself is not
        // registered there.
        callBackController = new CallbackController(context, callbackServiceName, webView);
        ((MainActivity) context).pluginManager.restorePlugin(getServiceName(), callBackController.getServiceName());
    }

    protected void startPermissionRequest(Context context, String[] args, String action){
        ((MainActivity) context).pluginManager.setRequest(this, args, action);
    }

    protected void startActivityForResultFrom(PluginService plugin, Intent intent, int requestCode) {
        Activity act = (Activity) plugin.context;
        // Records this plugin, not the plugin argument, with null action and args, so the result
        // returns to this one and no action is executed again.
        startPermissionRequest(context, null, null);
        act.startActivityForResult(intent, requestCode);
    }

    public abstract boolean execute(@NonNull String action, String[] args) throws TokenException, IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, JSONException;

    public void callBackError(String erro) {
        callBackController.sendErrorMessage(erro);
    }

    public void executeDeniedCallBack() {
        callBackError(CallbackController.CallbackStatus.PERMISSION_DENIED.toString());
    }

    public String getAction() {  return action;  }

    public String getServiceName() {
        // The simple class name is the key in the registry and in saved state, so two instances of
        // one class share a single entry.
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return getServiceName();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(resultDelegate != null) {
            resultDelegate.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        try {
            // Without a delegate, the result is only recorded as an analytics event named
            // "embarcada".
            FirebaseAnalytics.getInstance(context)
                    .logEvent("embarcada", Firebase.fromJson(new JSONObject("{tela: \"webPlugin.onActivityResult\"}")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Replaces the result delegate; a previous delegate first receives a cancelled result. */
    public void setActivityResultCallback(PluginService plugin) {
        if(resultDelegate!=null)
            resultDelegate.onActivityResult(requestCode, 0, null);
        this.resultDelegate=plugin;
    }

    public Bundle onSaveInstanceState() {
        // An empty but non-null bundle still gives this plugin an entry in the registry's saved
        // state.
        return new Bundle();
    }

    protected void onNewIntent(Intent intent) {
    }

    public void onRestoreStateForActivityResult(Bundle bundle) {
    }

}
