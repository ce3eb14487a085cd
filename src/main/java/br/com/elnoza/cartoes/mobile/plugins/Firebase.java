/*
 * Forwards web-side events to Firebase. The crash actions copy each JSON field into Crashlytics
 * custom keys and record a synthetic exception whose single stack frame carries the message and
 * return code. The analytics actions turn the JSON into a Bundle with fromJson, log it as a
 * transacional event, and also pass the data to the AppCartoes application object. Successful
 * branches answer with sendOk, and an unknown action gets sendError.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import app.plugin.PluginService;

import br.com.elnoza.cartoes.AppCartoes;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Firebase extends PluginService {

    public Firebase(Context context, WebView view, String serviceName) {
        super(context, view, serviceName);
    }

    /**
     * Picks each value's Bundle type by testing, in order: empty array, array whose first element
     * reads as a number, other array, number, then string. optDouble also parses numeric strings,
     * so {"valor":"10.5","tela":"home"} gives valor as the double 10.5 and tela as the string
     * home, while a boolean true reads as NaN and is stored as the string true.
     */
    public static Bundle fromJson(JSONObject json) {
        Bundle out = new Bundle();
        final Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            final String key = iterator.next();

            JSONArray arrayValue = json.optJSONArray(key);
            Double doubleValue = json.optDouble(key);
            String stringValue = json.optString(key);

            if (arrayValue != null && arrayValue.length() <= 0) {
                out.putStringArray(key, new String[]{});
            } else if (arrayValue != null && !Double.isNaN(arrayValue.optDouble(0))) {
                double[] values = new double[arrayValue.length()];
                for (int i = 0; i < arrayValue.length(); i++) {
                    values[i] = arrayValue.optDouble(i);
                }
                out.putDoubleArray(key, values);
            } else if (arrayValue != null && arrayValue.optString(0) != null) {
                String[] values = new String[arrayValue.length()];
                for (int i = 0; i < arrayValue.length(); i++) {
                    values[i] = arrayValue.optString(i);
                }
                out.putStringArray(key, values);
            } else if (!doubleValue.isNaN()) {
                out.putDouble(key, doubleValue);
            } else if (stringValue != null) {
                out.putString(key, stringValue);
            } else {
                System.err.println("unable to transform json to bundle " + key);
            }
        }

        return out;
    }

    @Override
    public boolean execute(@NonNull String action, String[] inputs) throws JSONException {
        // Both actions take the same path and record a non-fatal exception.
        if (action.equals("crashNotFatal") || action.equals("crash")) {

            JSONObject jsonObject = new JSONObject(inputs[0]);

            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                FirebaseCrashlytics.getInstance().setCustomKey(key, value.toString());
            }
            // The whole raw input is also logged, so its values appear both as custom keys and in
            // the log.
            FirebaseCrashlytics.getInstance().log(inputs[0]);

            // Looks for the message under mensagem, then message, then mensagemRetorno; if none
            // exists, execute returns false without any callback.
            String message = "";
            try {
                message = jsonObject.get("mensagem").toString();
            } catch (JSONException e) {
                try {
                    message = jsonObject.get("message").toString();
                } catch (JSONException e2) {
                    try {
                        message = jsonObject.get("mensagemRetorno").toString();
                    } catch (Exception e3) {
                        return false;
                    }
                }
            }

            // Stays 0 when codigoRetorno is absent.
            String code = "0";
            try {
                code = jsonObject.get("codigoRetorno").toString();
            } catch (JSONException e) {
            }

            try {
                // When present, cpf becomes the Crashlytics user id; its absence is ignored.
                String cpf = jsonObject.get("cpf").toString();
                FirebaseCrashlytics.getInstance().setUserId(cpf);
            } catch (Exception e) {
            }

            Throwable th = new Exception();
            StackTraceElement[] ste = {new StackTraceElement("WebView", message, code, 0)};
            th.setStackTrace(ste);
            FirebaseCrashlytics.getInstance().recordException(th);

            callBackController.sendOk();
            return true;
        } else if (action.equals("analytics")) {

            JSONObject jsonObject =  new JSONObject(inputs[0]);

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
            // The event is logged before trackEvent reads jornada, tela and tag_botao; if any of
            // them is missing, getString throws after logging and no sendOk is sent.
            Bundle bundle = fromJson(jsonObject);
            firebaseAnalytics.logEvent("transacional", bundle);


            AppCartoes appCartoes = (AppCartoes)context.getApplicationContext();
            appCartoes.trackEvent(jsonObject.getString("jornada"), jsonObject.getString("tela"), jsonObject.getString("tag_botao"));

            callBackController.sendOk();
            return true;
        } else if (action.equals("analyticsGA4")) {

            JSONObject jsonObject =  new JSONObject(inputs[0]);

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
            Bundle bundle = fromJson(jsonObject);
            firebaseAnalytics.logEvent("transacional", bundle);


            AppCartoes appCartoes = (AppCartoes)context.getApplicationContext();
            // Unlike analytics, the whole JSON object goes to the application, so no particular
            // keys are read here.
            appCartoes.sendJsonEvent(jsonObject);


            callBackController.sendOk();
            return true;
        }
        // Unknown actions still return true, reporting the failure only through sendError.
        callBackController.sendError();
        return true;
    }



}
