/*
 * Posts text to a fixed URL as the body of a SOAP request and reports whether the server answered
 * HTTP 200. buildSoapEnvelope wraps the escaped text in a dataInfo element under the named method,
 * and send writes that envelope, drains any response and logs the outcome under the SSMReport tag.
 */
package app.crypto.report;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class LogSender
{
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    public int timeout;
    public String url;

    public LogSender(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public static String buildSoapEnvelope(String webMethod, String data)
    {
        String soapEnvelope = "";
        String xmlns = "http://stamp.service.example/";

        // escape XML markup so the data cannot alter the envelope
        String escaped = data == null ? null
                : data.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

        // Ampersands are escaped first so the & inside &lt; and &gt; is not escaped again. A null
        // data leaves escaped null, which concatenation writes as the text null.
        soapEnvelope = soapEnvelope.concat("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        soapEnvelope = soapEnvelope.concat("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:scp=\"" + xmlns + "\">");
        soapEnvelope = soapEnvelope.concat("<soapenv:Header/>\n");
        soapEnvelope = soapEnvelope.concat("<soapenv:Body>\n");
        soapEnvelope = soapEnvelope.concat("<scp:" + webMethod +">\n");
        soapEnvelope = soapEnvelope.concat("<dataInfo>" + escaped + "</dataInfo>\n");
        soapEnvelope = soapEnvelope.concat("</scp:" + webMethod +">\n");
        soapEnvelope = soapEnvelope.concat("</soapenv:Body>\n");
        soapEnvelope = soapEnvelope.concat("</soapenv:Envelope>\n");

        return soapEnvelope;
    }

    public boolean send(String data)
    {
        boolean res = false;
        try {
            URL url = new URL(this.url);
            // Wraps the connection for performance monitoring; a non-HTTP URL fails the cast below
            // and the catch leaves the result false.
            URLConnection con = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            HttpURLConnection httpConn = (HttpURLConnection) con;
            httpConn.setConnectTimeout(this.timeout);
            httpConn.setReadTimeout(this.timeout);

            httpConn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            httpConn.setRequestProperty("SOAPAction", "");
            httpConn.setRequestMethod("POST");
            httpConn.setDoOutput(true);
            httpConn.connect();

            OutputStreamWriter writer = new OutputStreamWriter(httpConn.getOutputStream());
            writer.write(buildSoapEnvelope("sendMobileAndroidLogData", data));
            writer.close();

            // One message string serves both outcomes and is logged once below.
            String error = "SendLogData error";

            int statusCode = httpConn.getResponseCode();
            // Any status but 200 counts as failure, e.g. 500 logs SendLogData error (Code: 500).
            // and returns false.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                error += " (Code: " + statusCode + ")";
                httpConn.disconnect();
            } else {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
                String ln = null;
                while ((ln = in.readLine()) != null) {
                    // Drain the response
                }

                in.close();
                httpConn.disconnect();

                // Success is set only after the response has been fully read.
                res = true;
                error = "SendLogData success";
            }

            Log.i("SSMReport", error + ".");

        }
        catch (Exception e) {
            // Any failure, including timeouts, is logged and leaves the result false.
            e.printStackTrace();
            Log.i("SSMReport", "SendLogData error: " + e.getMessage());
        }
        return res;
    }

}
