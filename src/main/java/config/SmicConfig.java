package config;

import android.os.Handler;
import android.os.Looper;

import app.attest.RequestSender;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sends the SSO flow's requests to its server: the request's JSON payload is POSTed to
 * url/requestCode off the main thread, and the answer comes back on the main looper. The system
 * property "smic.url" replaces the given url (runs and tests point it at this machine).
 */
public class SmicConfig implements RequestSender {

    private final String url;

    /** The second argument is not read. */
    public SmicConfig(String url, Object unused) {
        this.url = System.getProperty("smic.url", url);
    }

    @Override
    public void send(final Request request, final ResponseHandler handler) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject response = post(request);
                main.post(() -> handler.onSuccess(request, response));
            } catch (Exception e) {
                main.post(() -> handler.onFailure(request, e));
            }
        }, "smic-request").start();
    }

    private JSONObject post(Request request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + request.getStep()).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getPayload().toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new java.io.IOException("HTTP " + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
