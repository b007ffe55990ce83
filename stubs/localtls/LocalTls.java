// Shared by the stand-ins of the HTTPS servers the app names (stubs/gribserver: the GRIB providers
// and the GRIB server; stubs/anemomindserver: Anemomind): one certificate for those host names, made
// once with the JDK's keytool and set as the default TLS trust of HttpsURLConnection, and the
// server end of the HTTPS proxy's tunnel. The JVM's HTTPS proxy (https.proxyHost/Port) is the GRIB
// stand-in: after "CONNECT host:443" it answers 200, ends TLS here with that certificate and reads
// the plain HTTP exchange itself, or relays it to the stand-in routed for that host. So the https
// URLs in the code stay as they are.
package localtls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class LocalTls {
    /** The HTTPS hosts the code names, the names of the certificate. */
    public static final String[] HOSTS = {"anemolab.com", "gserv.navimetrix.com", "grib-server.greatcircle.be",
            "grib-server.example", "gribserver.example", "weatherfiles.example", "regatta-data.example", "files.example",
            "charts.example", "metar-server.example", "wxserver.example", "observations.example"};
    /** Plain HTTP port of the stand-in that answers for a host, when not the tunnel's own server. */
    public static final Map<String, Integer> routes = new ConcurrentHashMap<>();
    private static SSLContext context;

    /** Makes the certificate once and has HttpsURLConnection trust it (again, after another copy's). */
    public static synchronized SSLContext context() throws IOException {
        if (context == null) {
            try {
                File keys = new File(Files.createTempDirectory("localtls").toFile(), "hosts.p12");
                StringBuilder names = new StringBuilder();
                for (String host : HOSTS) names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "hosts",
                        "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + HOSTS[0], "-ext", names.toString(),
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
                SSLContext c = SSLContext.getInstance("TLS");
                c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                context = c;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        // the trust is the JVM's, shared by every copy of this class (Robolectric loads one per sandbox)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    /**
     * Answers a proxy's "CONNECT host:port" on the client's socket. A host of the certificate gets
     * the tunnel: the returned socket is its plain side, unless the host is routed to another
     * stand-in, which then gets the exchange relayed (null is returned). Other hosts are refused.
     */
    public static Socket tunnel(Socket client, String target) throws IOException {
        String host = target.substring(0, target.lastIndexOf(':') < 0 ? target.length() : target.lastIndexOf(':'));
        OutputStream out = client.getOutputStream();
        if (!java.util.Arrays.asList(HOSTS).contains(host)) {
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return null;
        }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        SSLSocket tls = (SSLSocket) context().getSocketFactory().createSocket(client, host, 443, true);
        tls.setUseClientMode(false);
        tls.startHandshake();
        Integer port = routes.get(host);
        if (port == null) return tls;
        try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port)) {
            Thread back = new Thread(() -> relay(upstream, tls));
            back.start();
            relay(tls, upstream);
            back.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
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
            if (to instanceof SSLSocket) to.close();
            else to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }
}
