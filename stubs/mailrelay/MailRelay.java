// Stand-in for the satellite mail apps the app hands its e-mail requests to (paid.Mail from the
// GRIB, satellite image and weather chart requests): XGate listens for SMTP on this device at
// 127.0.0.1:8025 and AxcessPoint at 127.0.0.1:9025, the addresses the code names, and each keeps
// the messages in its outbox until its next satellite connection. Built on SubEthaSMTP; the app
// reads no answer back from them.
package mailrelay;

import org.subethamail.smtp.server.SMTPServer;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MailRelay {
    public static final int XGATE = 8025, AXCESS_POINT = 9025;
    /** The messages spooled, "port to: whole message". */
    public static final List<String> outbox = new CopyOnWriteArrayList<>();
    private static boolean started;

    /** Starts both listeners once. */
    public static synchronized void start() {
        if (started) return;
        for (int port : new int[]{XGATE, AXCESS_POINT}) {
            SMTPServer.port(port).bindAddress(InetAddress.getLoopbackAddress()).hostName("localhost")
                    .messageHandler((context, from, to, data) -> outbox.add(port + " " + to + ": " + new String(data, StandardCharsets.UTF_8)))
                    .build().start();
        }
        started = true;
    }
}
