/*
 * Reports a plugin's outcome to the page in a WebView by evaluating
 * webPlugins.executeSuccessCallBack or webPlugins.executeErrorCallBack, passing the service name
 * and a message as two quoted string arguments. Every send method leads into sendSuccessMessage or
 * sendErrorMessage, which post the script to the WebView's thread. Status enums travel as their
 * constant names, and result codes travel through the error path as "resultCode: N".
 */
package app.plugin;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

public class CallbackController {

    Context context;

    private WebView webView;
    private String serviceName;

    public CallbackController(Context context, String serviceName, WebView webView) {
        this.context = context;
        setServiceName(serviceName);
        setWebView(webView);
    }

    public static String escapeJs(String str) {
        // A null input gives an empty string; otherwise backslashes and single quotes get a
        // preceding backslash and line breaks are dropped, so it's followed by a newline and x
        // becomes it\'sx.
        if (str == null) { return ""; }

        // escapes the text for a single-quoted JavaScript string literal
        return str.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "").replace("\r", "");
    }

    private void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void sendError() {
        sendErrorStatus(CallbackStatus.ERROR);
    }

    public void sendResultCode(int resultCode) {
        sendErrorMessage("resultCode: " + resultCode);
    }

    public enum CallbackStatus {
        NO_RESULT,
        OK,
        CLASS_NOT_FOUND_EXCEPTION,
        ILLEGAL_ACCESS_EXCEPTION,
        PERMISSION_DENIED,
        INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION,
        IO_EXCEPTION,
        INVALID_ACTION,
        JSON_EXCEPTION,
        ERROR
    }

    public void sendErrorMessage(final String message) {
        webView.post(new Runnable() {
            @Override
            public void run() {
             // serviceName is read when the runnable runs, not when it is posted, so a
             // setServiceName call in between redirects the callback to the new name.
             webView.evaluateJavascript("webPlugins.executeErrorCallBack('" + escapeJs(serviceName) + "','" + escapeJs(message) + "')", null);
            }
        });
    }

    public void sendErrorStatus(CallbackStatus callbackStatus) {
        sendErrorMessage(callbackStatus.toString());
    }

    public String getServiceName() {
        return serviceName;
    }

    public WebView getWebView() {
        return webView;
    }

    public void sendSuccess(String jsonResult) {
        sendSuccessMessage(jsonResult);
    }

    void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void sendOk() {
        sendStatus(CallbackStatus.OK);
    }

    public void sendSuccessMessage(final String message) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("webPlugins.executeSuccessCallBack('" + escapeJs(serviceName) + "','" + escapeJs(message) + "')", null);
            }
        });
    }

    /**
     * Closes the call without sending the page anything.
     */
    public void dispose() {
    }

    public void sendJson(JSONObject object) {
        sendSuccessMessage(object.toString());
    }

    public void sendStatus(CallbackStatus status) {
        sendSuccessMessage(status.toString());
    }

    public void sendBoolean(boolean value) {
        // The boolean goes out as the quoted text "true" or "false", so the page receives a
        // string.
        sendSuccessMessage(value + "");
    }

}
