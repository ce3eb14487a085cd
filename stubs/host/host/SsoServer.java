// Stand-in for the SSO server (a sign-in server, not rebuilt; test class path only). It serves
// 127.0.0.1 on a free port and answers the SSO flow's requests, POSTed as JSON to /<request code>,
// in the shape the flow reads, computed from each request:
//   802, 803, 804: {"ver": {...}} with the checks of the manifests named in the request's "ver"
//                  (known to this server, hashes matching, signing hashes as registered, not
//                  revoked);
//   708:           {"revoked": <the asking app's serial is revoked>, "listExpirationPeriod": a day
//                  in ms, "trustedApps": [{"serialNumber", "permission" (known, not revoked),
//                  "revoked"} for each of the request's entries]};
//   709:           {}.
// Manifests are made known with register(); every request is kept in requests().
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoServer implements AutoCloseable {

    /** A manifest this server issued: the Base64 SHA-512 of its bytes and its signing hashes. */
    private static final class Issued {
        final String manifestHash;
        final JSONArray appSign;

        Issued(String manifestHash, JSONArray appSign) {
            this.manifestHash = manifestHash;
            this.appSign = appSign;
        }
    }

    private final HttpServer server;
    private final Map<Long, Issued> issued = new ConcurrentHashMap<>();
    private final Set<Long> revoked = new HashSet<>();
    private final List<String> requests = new ArrayList<>();

    public SsoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String code = exchange.getRequestURI().getPath().substring(1);
            String body = read(exchange.getRequestBody());
            synchronized (requests) {
                requests.add(code + " " + body);
            }
            byte[] answer;
            int status = 200;
            try {
                answer = answer(code, new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | IllegalArgumentException e) {
                status = 400;
                answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes a manifest known: its serial, Base64 SHA-512 and the signing hashes of its app. */
    public void register(long serial, String manifestHash, JSONArray appSign) {
        issued.put(serial, new Issued(manifestHash, appSign));
    }

    public synchronized void revoke(long serial) {
        revoked.add(serial);
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private boolean matches(JSONObject ver, String serialKey, String hashKey, String signKey) throws JSONException {
        if (!ver.has(serialKey)) {
            return true;
        }
        Issued known = issued.get(ver.getLong(serialKey));
        return known != null && known.manifestHash.equals(ver.optString(hashKey))
                && known.appSign.toString().equals(String.valueOf(ver.optJSONArray(signKey)));
    }

    private synchronized JSONObject answer(String code, JSONObject request) throws JSONException {
        switch (code) {
            case "802":
            case "803":
            case "804": {
                JSONObject ver = request.optJSONObject("ver");
                if (ver == null) {
                    throw new IllegalArgumentException("no ver");
                }
                boolean rKnown = matches(ver, "rSerialNumber", "rManifest", "rAppSign");
                boolean known = matches(ver, "serialNumber", "manifest", "appSign");
                JSONObject checks = new JSONObject()
                        .put("rRevoked", revoked.contains(ver.optLong("rSerialNumber")))
                        .put("rAppSign", rKnown)
                        .put("revoked", ver.has("serialNumber") && revoked.contains(ver.getLong("serialNumber")))
                        .put("appSign", known)
                        .put("permission", rKnown && known);
                return new JSONObject().put("ver", checks);
            }
            case "708": {
                JSONArray asked = request.optJSONArray("trustedApps");
                JSONArray trusted = new JSONArray();
                for (int i = 0; asked != null && i < asked.length(); i++) {
                    long serial = asked.getJSONObject(i).getLong("serialNumber");
                    trusted.put(new JSONObject().put("serialNumber", serial)
                            .put("permission", issued.containsKey(serial) && !revoked.contains(serial))
                            .put("revoked", revoked.contains(serial)));
                }
                return new JSONObject().put("revoked", revoked.contains(request.getLong("serialNumber")))
                        .put("listExpirationPeriod", 86400000L).put("trustedApps", trusted);
            }
            case "709":
                return new JSONObject();
            default:
                throw new IllegalArgumentException("unknown request " + code);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
