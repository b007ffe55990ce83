// Stand-in for the Anemomind sign-in and data service the app names (anemolab.com): a small HTTPS
// server on 127.0.0.1 with a certificate for that name, made at start with the JDK's keytool, and
// an HTTPS proxy in front of it. start() points the JVM at them (https.proxyHost/Port, and the
// default TLS trust for that certificate) and sets sailgrib.server, the app's server setting its
// reachability check reads, so the URLs in the code stay as they are. It answers the login
// (POST /auth/local), the boat list (GET /api/boats) and the file upload (POST /api/files/<boat>).
package anemomindserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AnemomindServer {
    private static HttpsServer server;
    private static ServerSocket proxy;
    /** Accounts (e-mail to password) and the boats each sees. */
    public static final Map<String, String> accounts = new ConcurrentHashMap<>();
    public static final List<String> boats = new ArrayList<>();
    /** Files received: boat id + "/" + file name to content. */
    public static final Map<String, String> files = new ConcurrentHashMap<>();

    public static synchronized void start() throws Exception {
        if (server == null) {
            File dir = Files.createTempDirectory("anemomind").toFile();
            File keys = new File(dir, "anemolab.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "anemolab",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=anemolab.com", "-ext", "SAN=dns:anemolab.com",
                    "-keystore", keys.getAbsolutePath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                store.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.createContext("/", AnemomindServer::handle);
            server.start();
            proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(AnemomindServer::acceptTunnels, "anemomind-proxy");
            accept.setDaemon(true);
            accept.start();
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
        System.setProperty("sailgrib.server", "http://127.0.0.1:" + proxy.getLocalPort());
    }

    /** CONNECT host:443 opens a tunnel to the HTTPS server, whatever the host. */
    static void acceptTunnels() {
        while (true) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "anemomind-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            OutputStream out = c.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = new Thread(() -> relay(upstream, c));
                back.start();
                relay(c, upstream);
                back.join();
            }
        } catch (Exception e) {
            // the client or the server closed the connection
        }
    }

    static void relay(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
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
