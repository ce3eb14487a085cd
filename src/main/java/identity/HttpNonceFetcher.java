/*
 * Fetches a nonce over HTTP GET and turns the response body into an AuthRequest carrying the
 * nonce, an optional name=value cookie, and the Set-Cookie headers. get runs fetchResponse, which
 * reads the whole body and records the cookies, and then parseResponse, which splits the body on
 * '=' and '$'. The cookies field links the two steps, so parsing must follow a fetch.
 */
package identity;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import auth.AuthRequest;
import auth.NonceSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class HttpNonceFetcher implements NonceSource
{
    private String url;
    private int timeout;
    private List<String> cookies;

    private AuthRequest result;
    private String strResponse;

    public HttpNonceFetcher(String url, int timeout)
    {
        this.url = url;
        this.timeout = timeout;
    }

    private String fetchResponse() throws IOException
    {
        URL url = new URL(this.url);  
        HttpURLConnection conn;

        // The connection is wrapped by Firebase Performance instrumentation before it is
        // configured.
        conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
        // The same timeout, in milliseconds, applies both to connecting and to each read.
        conn.setConnectTimeout(this.timeout);
        conn.setReadTimeout(this.timeout);
        conn.setDoInput(true);

        InputStream in = conn.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        int len = 0;
        int size = 64;
        byte[] buf = new byte[size];

        // read returns -1 at end of stream; until then, chunks of up to 64 bytes accumulate.
        while ((len = in.read(buf)) > -1)
        {
            bytes.write(buf, 0, len);
        }

        buf = bytes.toByteArray();
        // Null when the response has no Set-Cookie header; parseResponse replaces that with an
        // empty list.
        this.cookies = conn.getHeaderFields().get("Set-Cookie");
        in.close();
        conn.disconnect();

        // Decoded with the platform default charset.
        return new String(buf);
    }

    private void parseResponse(AuthRequest responseObj, String responseStr)
    {
        // Delimiters are dropped: 'a=SID=xyz$n=abc' gives five tokens a, SID, xyz, n, abc, so the
        // cookie becomes SID=xyz and the nonce abc, while 'x=y$abc' gives three tokens and the
        // nonce abc.
        StringTokenizer tokens = new StringTokenizer(responseStr, "=$");
        String name = "";
        String value = "";

        // Any token count other than 5 or 3 leaves the AuthRequest unfilled and raises no error.
        if(tokens.countTokens() == 5) {
            tokens.nextElement();
            name = tokens.nextToken();
            value = tokens.nextToken();
            name += "=" + value;
            tokens.nextToken();
            String nonce = tokens.nextToken();
            if (nonce == null || nonce == "" || nonce.equalsIgnoreCase("")) {
                throw new IllegalArgumentException("Nonce parameter is empty or null.");
            }
            if (this.cookies == null) {
                this.cookies = new ArrayList<String>();
            }

            responseObj.setCookies(this.cookies);
            responseObj.setCookie(name);
            responseObj.setNonce(nonce.getBytes());
        } else if (tokens.countTokens() == 3){
            tokens.nextElement();
            tokens.nextToken();
            //nonce string
            String nonce = tokens.nextToken();
            if (nonce == null || nonce == "" || nonce.equalsIgnoreCase("")) {
                throw new IllegalArgumentException("Nonce parameter is empty or null.");
            }
            if (this.cookies == null) {
                this.cookies = new ArrayList<String>();
            }

            responseObj.setCookies(this.cookies);
            // This format carries no cookie pair, so the cookie is set to an empty string.
            responseObj.setCookie("");
            responseObj.setNonce(nonce.getBytes());
        }
    }

    public int getTimeout()
    {
        return timeout;
    }

    @Override
    public AuthRequest get() throws IOException
    {
        // The response and the result are kept in fields, so each call replaces the previous ones,
        // and an IOException from the network reaches the caller.
        this.strResponse = fetchResponse();
        this.result = new AuthRequest();
        parseResponse(this.result, this.strResponse);
        return this.result;
    }
}
