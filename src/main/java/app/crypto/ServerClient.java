/*
 * Sends one payload as a POST to a fixed URL, wrapped by LogSender in a SOAP envelope for the
 * operation getVirtualId. The reply body is parsed by XmlStringMap into a name-to-value map. One
 * timeout in milliseconds bounds both connecting and reading. A non-200 status and any thrown
 * exception both become null, so callers must check for null.
 */
package app.crypto;

import app.crypto.report.LogSender;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts a payload to the virtual-id server in a SOAP envelope, as LogSender does, and gives back
 * the reply's elements by name.
 */
public class ServerClient {

    private final String url;
    private final int timeout;

    public ServerClient(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /** The reply's elements, or null when the request fails. */
    public Map<String, String> send(String payload) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            connection.setRequestProperty("SOAPAction", "");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Closing the writer finishes the request body before getResponseCode is read.
            try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8")) {
                writer.write(LogSender.buildSoapEnvelope("getVirtualId", payload));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new XmlStringMap(in).getValues();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
