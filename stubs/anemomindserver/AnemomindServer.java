// Stand-in for the Anemomind sign-in and data service the app names (anemolab.com): a small HTTP
// server on 127.0.0.1 that the GRIB stand-in's HTTPS proxy hands the anemolab.com tunnel to
// (stubs/localtls: the certificate for that name and the tunnel). start() starts the GRIB
// stand-in, which points the JVM at the proxy (https.proxyHost/Port) and sets sailgrib.server,
// the app's server setting its reachability check reads, so the URLs in the code stay as they
// are. It answers the login (POST /auth/local), the boat list (GET /api/boats) and the file
// upload (POST /api/files/<boat>).
package anemomindserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnemomindServer {
    private static HttpServer server;
    /** Accounts (e-mail to password) and the boats each sees. */
    public static final Map<String, String> accounts = new ConcurrentHashMap<>();
    public static final List<String> boats = new ArrayList<>();
    /** Files received: boat id + "/" + file name to content. */
    public static final Map<String, String> files = new ConcurrentHashMap<>();

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", AnemomindServer::handle);
            server.start();
            localtls.LocalTls.routes.put("anemolab.com", server.getAddress().getPort());
        }
        gribserver.GribServer.start();
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean signedIn = auth != null && auth.startsWith("Bearer token-");
        int code = 200;
        String answer = "";
        if (path.equals("/auth/local") && ex.getRequestMethod().equals("POST")) {
            String email = field(body, "email"), password = field(body, "password");
            if (password != null && password.equals(accounts.get(email))) {
                answer = "{\"token\":\"token-" + email.hashCode() + "\",\"user\":{\"_id\":\"user-" + Math.abs(email.hashCode()) + "\",\"email\":\"" + email + "\"}}";
            } else {
                code = 401;
                answer = "{\"message\":\"This password is not correct.\"}";
            }
        } else if (path.equals("/api/boats") && signedIn) {
            StringBuilder list = new StringBuilder("[");
            for (int i = 0; i < boats.size(); i++) {
                if (i > 0) list.append(',');
                list.append("{\"_id\":\"boat-").append(i + 1).append("\",\"name\":\"").append(boats.get(i)).append("\"}");
            }
            answer = list.append(']').toString();
        } else if (path.startsWith("/api/files/") && signedIn && ex.getRequestMethod().equals("POST")) {
            String boat = path.substring("/api/files/".length());
            int name = body.indexOf("filename=\"");
            int start = body.indexOf("\r\n\r\n", name) + 4;
            int end = body.lastIndexOf("\r\n--");
            if (name < 0 || start < 4 || end < start) {
                code = 400;
            } else {
                files.put(boat + "/" + body.substring(name + 10, body.indexOf('"', name + 10)), body.substring(start, end));
                answer = "{\"result\":\"OK\"}";
            }
        } else {
            code = signedIn ? 404 : 401;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A string field of a flat JSON object. */
    static String field(String json, String name) {
        int at = json.indexOf("\"" + name + "\"");
        if (at < 0) return null;
        int start = json.indexOf('"', json.indexOf(':', at) + 1) + 1;
        return json.substring(start, json.indexOf('"', start));
    }
}
