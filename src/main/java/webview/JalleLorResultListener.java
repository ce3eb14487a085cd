/*
 * Bridges SDK result callbacks to a web plugin. It looks up the plugin by name on each outcome and
 * sends a hand-built JSON error string or a fixed success string through its callBackController.
 */
package webview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.plugin.PluginRequest;

import br.com.elnoza.cartoes.mobile.plugins.jalleLor;

import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.JalleLorCallbackLauncher;
import com.jallelor.sdk.core.exception.JalleLorException;

import org.json.JSONObject;

/**
 * Forwards outcomes to the callback controller of the plugin found under "jalleLor". Connection and
 * processing events are ignored.
 */
public class JalleLorResultListener implements JalleLorCallbackLauncher.Listener {

    /**
     * The plugin host is asked for the plugin on every callback, so no plugin reference is cached
     * here.
     */
    public PluginRequest pluginManager;

    public JalleLorResultListener(PluginRequest pluginManager) {
        this.pluginManager = pluginManager;
    }

    @Override
    public void onCanceled(@NonNull JalleLor.Canceler canceler) {
        // The found plugin must be the jalleLor class for this cast to succeed. Cancellation
        // reports errorCode 7 with fixed text.
        jalleLor plugin = (jalleLor) pluginManager.findPlugin("jalleLor");
        plugin.callBackController
                .sendErrorMessage("{ \"messageTitle\" : \"failure\", \"errorCode\" : 7, \"messageError\" :\"cancelled\",\"errorType\" : \"failure\", \"messageDescription\" : \"cancelled\"}");
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onError(@NonNull JalleLorException jalleLorException) {

        jalleLor plugin = (jalleLor) pluginManager.findPlugin("jalleLor");
        // JSONObject.quote adds surrounding quotes and escapes inner quotes and backslashes,
        // keeping the string valid JSON. String.valueOf turns a null message or reason into the
        // text "null".
        plugin.callBackController
                .sendErrorMessage("{ \"messageTitle\" : \"failure\", \"errorCode\" : 7, \"messageError\" :" + JSONObject.quote(String.valueOf(jalleLorException.getMessage())) + ",\"errorType\" : \"failure\", \"messageDescription\" : " + JSONObject.quote(String.valueOf(jalleLorException.getReason())) + "}");

    }

    @Override
    public void onFailure(@NonNull JalleLor.FailureResult failureResult) {
        // The reason fills messageDescription and component1() fills messageError. This path uses
        // errorCode 8, unlike the 7 of cancel and error.
        String reason = String.valueOf(failureResult.getReason());
        String errorMessage = String.valueOf(failureResult.component1());
        jalleLor plugin = (jalleLor) pluginManager.findPlugin("jalleLor");
        plugin.callBackController
                .sendErrorMessage("{ \"messageTitle\" : \"failure\", \"errorCode\" : 8, \"messageError\" :" + JSONObject.quote(errorMessage) + ",\"errorType\" : \"failure\", \"messageDescription\" : " + JSONObject.quote(reason) + "}");

    }


    @Override
    public void onProcessing(double v, @Nullable String token) {
    }

    @Override
    public void onSuccess(@NonNull JalleLor.SuccessResult successResult) {
        // Success sends a constant string and passes along no data from successResult.
        jalleLor plugin = (jalleLor) pluginManager.findPlugin("jalleLor");
        plugin.callBackController
                .sendSuccess("SUCESSO");

    }

}
