/*
 * Exposes CryptoEngine encryption and decryption to the web layer, with a Base64 step on each
 * side. The public encrypt overloads Base64-encode the text (URL-safe, without line wraps) before
 * handing it to the engine, and decrypt Base64-decodes what the engine returns. execute reads a
 * JSON object from inputs[0] and answers through callBackController with a small JSON built by
 * toResponse, using code 0 for success and 11 for any exception.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import app.plugin.PluginService;

import br.com.elnoza.cartoes.MainActivity;

import crypto.CryptoEngine;
import exceptions.TokenException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class CriptoAdClient extends PluginService {

    CryptoEngine crypto = new CryptoEngine();

    public CriptoAdClient(Context context, WebView webView, String serviceName) {
        super(context, webView, serviceName);
    }

    @NotNull
    public String decrypt(@NotNull String data64Encrypted) throws TokenException {
        // The engine's output is itself Base64 and is decoded here; the bytes become a String in
        // the platform default charset.
        return new String(Base64.decode(crypto.decrypt(data64Encrypted), Base64.DEFAULT));
    }

    @Nullable
    public String encrypt(@NotNull String serverPublicKeyBase64, @NotNull String dataUTF8) {
        try {
            // The flags combine by addition because each is a distinct bit; for example the text
            // ab becomes YWI= before it reaches the engine.
            byte[] base64DataEncoded = Base64.encode(dataUTF8.getBytes(), Base64.URL_SAFE + Base64.NO_WRAP);
            String data64 = new String(base64DataEncoded);
            return crypto.encrypt(serverPublicKeyBase64, data64);
        } catch (Exception e) {
            // Any failure, including one from the engine, yields null instead of an exception.
            return null;
        }
    }

    @Nullable
    public String encrypt(@NotNull String serverPublicKeyBase64, @NotNull JSONObject dataUTF8) {
        // Serializes the object with toString and takes the same path as the String overload.
        return encrypt(serverPublicKeyBase64, dataUTF8.toString());
    }

    private static String toResponse(int code, String key, String value) {
        JSONObject response = new JSONObject();
        try {
            response.put("code", code);
            // String.valueOf turns a null value into the text null, so an exception without a
            // message still yields a well-formed response such as {"code":11,"message":"null"}.
            response.put(key, String.valueOf(value));
        } catch (JSONException e) {
            // Keys are constant and never null
        }
        return response.toString();
    }

    @Override
    public boolean execute(@NonNull String action, String[] inputs) {

        if ("encryptDataBase64".equals(action)) {
            try {
                JSONObject jArgsObj = new JSONObject(inputs[0]);
                String serverPublicKeyBase64 = jArgsObj.getString("serverPublicKeyBase64");
                String dataUTF8 = jArgsObj.getString("data");
                // Here data goes to the engine as given, without the Base64 step that the encrypt
                // overloads add.
                String encryptedData = crypto.encrypt(serverPublicKeyBase64, dataUTF8);
                callBackController.sendSuccessMessage(toResponse(0, "data", encryptedData));

                // The cast requires the context to be MainActivity; a failure here is caught below
                // after the success message has already been sent.
                MainActivity mainActivityContext = (MainActivity) context;

                // After a successful encryption this instance removes itself from the activity's
                // plugin manager.
                mainActivityContext.pluginManager.removePlugin(this);

            } catch (Exception ex) {
                callBackError(toResponse(11, "message", ex.getMessage()));
            }
        } else if ("decryptDataBase64".equals(action)) {
            try {
                JSONObject jArgsObj = new JSONObject(inputs[0]);
                String dataBase64 = jArgsObj.getString("data");
                String decrypted = new String(Base64.decode(crypto.decrypt(dataBase64), Base64.DEFAULT));
                callBackController.sendSuccessMessage(toResponse(0, "data", decrypted));

            } catch (Exception ex) {
                callBackError(toResponse(11, "message", ex.getMessage()));
            }
        }

        // Returns false for every action, handled or not; answers travel only through the
        // callbacks.
        return false;
    }
}
