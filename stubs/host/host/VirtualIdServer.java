// Stand-in for the virtual-id server and the log server (not to be had here; test class path
// only). It serves 127.0.0.1 on a free port: a GET answers a fresh nonce with a session cookie,
// as "id=SID=<session>$nonce=<nonce>" with a Set-Cookie header; a SOAP POST is kept and answered
// with a "return" element in the form the virtual-id session reads,
// |INICIORESP|<the request's data>|FIMRESP|.
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VirtualIdServer implements AutoCloseable {

    private static final Pattern DATA = Pattern.compile("<dataInfo>(.*?)</dataInfo>", Pattern.DOTALL);

    private final HttpServer server;
    private final List<String> posts = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public VirtualIdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String answer;
            if ("GET".equals(exchange.getRequestMethod())) {
                String session = Long.toHexString(random.nextLong());
                answer = "id=SID=" + session + "$nonce=" + Long.toHexString(random.nextLong());
                exchange.getResponseHeaders().add("Set-Cookie", "SID=" + session);
            } else {
                String body = SsoServer.read(exchange.getRequestBody());
                synchronized (posts) {
                    posts.add(body);
                }
                Matcher data = DATA.matcher(body);
                String payload = data.find() ? data.group(1) : "";
                answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                        + "<scp:response xmlns:scp=\"http://stamp.service.example/\"><return>|INICIORESP|" + payload
                        + "|FIMRESP|</return></scp:response></soapenv:Body></soapenv:Envelope>";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The bodies of the POSTs received, in order. */
    public List<String> posts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
