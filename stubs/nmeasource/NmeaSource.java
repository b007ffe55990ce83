/* Stand-in for the boat's instruments and AIS receiver (a device on the boat's network): sends the
   NMEA 0183 sentences of a text file, all of them once a second, as UDP datagrams to a port of this
   machine, where the app's data service listens (preferences protocol=UDP, port). */
package nmeasource;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class NmeaSource extends Thread {
    private final List<String> lines;
    private final int port;

    public NmeaSource(Path file, int port) throws IOException {
        this.lines = Files.readAllLines(file, StandardCharsets.US_ASCII);
        this.port = port;
        setDaemon(true);
    }

    /** A free UDP port of this machine. */
    public static int freePort() throws IOException {
        try (DatagramSocket probe = new DatagramSocket(0)) {
            return probe.getLocalPort();
        }
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            while (!isInterrupted()) {
                for (String line : lines) {
                    if (line.trim().isEmpty()) continue;
                    byte[] data = (line.trim() + "\r\n").getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
                }
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // stopped
        }
    }
}
