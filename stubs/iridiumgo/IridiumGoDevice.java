// Stand-in for the Iridium GO satellite terminal (a device): a small server on 127.0.0.1 and a
// free port that answers the device's SOAP endpoint POST /sdk/sdk.php (getStatus, performTask
// task 2 to dial or hang up the data call, setSettings, getSettings, getVersion) and keeps its
// state: the data call, signal, registration, credentials and settings. Dialling goes through
// the connection states 1 to 3, one per status poll, to 4 (connected), or to 6 when there is no
// signal or registration. Any other request is the boat's traffic over the satellite link: while
// the call is up it is relayed to the GRIB and file servers' stand-in (gribserver.GribServer),
// otherwise it is refused with 503. The app is pointed at it by the preferences
// iridium_go_hostname and iridium_go_sailgrib_grib_server_ip ("127.0.0.1:port").
package iridiumgo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class IridiumGoDevice {
    public String user = "guest";
    public String password = "guest";
    public volatile int signal = 4;
    public volatile boolean registered = true;
    /** Internet connection status: 0 idle, 1 dialing, 2 negotiating, 3 authenticated, 4 connected, 6 terminated. */
    public volatile int connection = 0;
    /** Speed of the satellite link in bytes a second, 0 for no limit (the real link carries about 300). */
    public volatile int linkBytesPerSecond = 0;
    /** Settings by tag (setSettings) and the firewall options of the last dial (performTask). */
    public final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Requests received, newest last: the SOAP operation, or "relay METHOD path" / "refused METHOD path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;
    private int relayPort;

    /** Starts the device (on port, or a free one for 0) and the servers behind its link; returns its port. */
    public int start(int port) throws IOException {
        relayPort = gribserver.GribServer.start();
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "IridiumGoDevice");
        accept.setDaemon(true);
        accept.start();
        // the device is on the boat's Wi-Fi: the app reaches it directly, not through a proxy
        System.setProperty("http.nonProxyHosts", "127.0.0.1|localhost");
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String requestLine = line(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            int length = 0;
            // the request as it goes on over the link, one exchange per connection
            StringBuilder head = new StringBuilder(requestLine).append("\r\n");
            for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
                String name = h.toLowerCase(Locale.US);
                if (name.startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                if (!name.startsWith("connection:") && !name.startsWith("proxy-connection:")) head.append(h).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            byte[] body = in.readNBytes(length);
            String[] parts = requestLine.split(" ");
            String path = parts[1].replaceFirst("^https?://[^/]*", "");
            if (path.equals("/sdk/sdk.php") && parts[0].equals("POST")) {
                String[] answer = soap(new String(body, StandardCharsets.UTF_8));
                byte[] content = answer[1].getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + content.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(content);
            } else if (connection == 4) {
                requests.add("relay " + parts[0] + " " + path);
                try (Socket relay = new Socket("127.0.0.1", relayPort)) {
                    relay.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                    relay.getOutputStream().write(body);
                    relay.getOutputStream().flush();
                    // the answer comes back at the link's speed, and stops when the call is hung up
                    InputStream from = relay.getInputStream();
                    byte[] buffer = new byte[512];
                    for (int n; connection == 4 && (n = from.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        out.flush();
                        if (linkBytesPerSecond > 0) Thread.sleep(n * 1000L / linkBytesPerSecond);
                    }
                }
            } else {
                requests.add("refused " + parts[0] + " " + path);
                byte[] content = "No data call".getBytes(StandardCharsets.US_ASCII);
                out.write(("HTTP/1.1 503 Service Unavailable\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(content);
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // a broken exchange only ends that connection
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n') return b.toString(StandardCharsets.ISO_8859_1).replace("\r", "");
            b.write(c);
        }
        return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    /** @return {HTTP status, SOAP reply} */
    synchronized String[] soap(String xml) {
        Element operation;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            Element body = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
            operation = firstChild(body);
        } catch (Exception e) {
            return fault("Client", "Bad request: " + e.getMessage());
        }
        String op = operation.getLocalName();
        requests.add(op);
        // The version is a fixed string here, whatever the device state, and this operation is
        // answered before the user name and password are checked; a real terminal reports its own
        // firmware version.
        if (op.equals("getVersion")) return reply(op, "<version>1.2.0</version>");
        if (!user.equals(text(operation, "userName")) || !password.equals(text(operation, "password"))) {
            return reply(op, "<response>" + error(102, "Invalid user credentials") + "</response>");
        }
        switch (op) {
            case "getStatus": return reply(op, "<response>" + error(0, "OK") + status(operation) + "</response>");
            case "performTask": return reply(op, "<response>" + performTask(operation) + "</response>");
            case "setSettings": return reply(op, "<response>" + setSettings(operation) + "</response>");
            case "getSettings": {
                StringBuilder s = new StringBuilder(error(0, "OK"));
                for (Element tag : elements(operation, "tag")) {
                    s.append("<configurations><tag>").append(tag.getTextContent()).append("</tag><value>")
                            .append(escape(settings.getOrDefault(tag.getTextContent(), ""))).append("</value></configurations>");
                }
                return reply(op, "<response>" + s + "</response>");
            }
            default: return fault("Client", "Unknown operation " + op);
        }
    }

    String status(Element operation) {
        List<String> asked = new ArrayList<>();
        for (Element name : elements(operation, "name")) asked.add(name.getTextContent());
        boolean all = asked.isEmpty() || asked.contains("all");
        StringBuilder s = new StringBuilder();
        int reported = connection;
        if (all || asked.contains("active call")) {
            s.append(entry("Internet connection status", Integer.toString(reported)));
            s.append(entry("Call status", reported == 4 ? "connected" : reported >= 1 && reported <= 3 ? "dialing" : "idle"));
            s.append(entry("Call type", reported >= 1 && reported <= 4 ? "Data" : "None"));
        }
        if (all || asked.contains("iridium")) {
            s.append(entry("Iridium signal strength", Integer.toString(signal)));
            s.append(entry("Iridium registration", registered ? "registered" : "searching"));
        }
        // Wi-Fi status is always reported as true here, whatever the device's state, while a real
        // terminal reports its actual Wi-Fi state.
        if (all || asked.contains("power")) s.append(entry("Wi-fi status", "true"));
        // the call goes on one step each time it is looked at
        if (reported >= 1 && reported <= 3) connection = signal > 0 && registered ? reported + 1 : 6;
        else if (reported == 6) connection = 0;
        return s.toString();
    }

    String performTask(Element operation) {
        String taskId = text(operation, "taskID");
        Map<String, String> options = new LinkedHashMap<>();
        for (Element name : elements(operation, "name")) {
            Element value = child((Element) name.getParentNode(), "value");
            options.put(name.getTextContent(), value == null ? "" : value.getTextContent());
        }
        int code = 0;
        String message = "OK", state;
        if (!"2".equals(taskId) || !options.containsKey("set state")) {
            code = 201;
            message = "Unknown task " + taskId;
            state = "failed";
        } else {
            for (Map.Entry<String, String> o : options.entrySet()) {
                if (!o.getKey().equals("set state")) settings.put(o.getKey(), o.getValue());
            }
            boolean dial = options.get("set state").equals("1") || options.get("set state").equalsIgnoreCase("true");
            if (dial) {
                if (connection == 0 || connection == 6) connection = 1;
                state = "dialing";
            } else {
                connection = 0;
                state = "hung up";
            }
        }
        return error(code, message) + "<taskResults><taskID>" + escape(taskId) + "</taskID><error>" + code + "</error><errorMessage>"
                + escape(message) + "</errorMessage><status>" + state + "</status></taskResults><responseCode xsi:type=\"xsd:int\">"
                + code + "</responseCode>";
    }

    String setSettings(Element operation) {
        StringBuilder results = new StringBuilder();
        int first = 0;
        String firstMessage = "OK";
        for (Element tagElement : elements(operation, "tag")) {
            String tag = tagElement.getTextContent().trim();
            Element valueElement = child((Element) tagElement.getParentNode(), "value");
            String value = valueElement == null ? "" : valueElement.getTextContent().trim();
            int code = 0;
            String message = "OK";
            if (!List.of("FA", "FB", "FC", "ND", "LB", "LD", "LT").contains(tag)) {
                code = 301;
                message = "Unknown setting " + tag;
            } else if (List.of("FA", "FC", "LT").contains(tag) && !value.matches("[01]") || tag.equals("LB") && !value.matches("[1-9][0-9]*")) {
                code = 302;
                message = "Invalid value for " + tag;
            } else {
                settings.put(tag, value);
            }
            if (first == 0 && code != 0) {
                first = code;
                firstMessage = message;
            }
            results.append("<setResults><tag>").append(escape(tag)).append("</tag><error>").append(code).append("</error><message>")
                    .append(escape(message)).append("</message></setResults>");
        }
        return error(first, firstMessage) + results;
    }

    static String entry(String name, String value) {
        return "<status><name>" + name + "</name><value>" + escape(value) + "</value></status>";
    }

    static String error(int code, String message) {
        return "<error xsi:type=\"xsd:int\">" + code + "</error><errorMessage xsi:type=\"xsd:string\">" + escape(message) + "</errorMessage>";
    }

    static String[] reply(String op, String content) {
        return new String[]{"200 OK", envelope("<" + op + "Response>" + content + "</" + op + "Response>")};
    }

    static String[] fault(String code, String text) {
        return new String[]{"500 Internal Server Error", envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:" + code + "</faultcode><faultstring>"
                + escape(text) + "</faultstring></SOAP-ENV:Fault>")};
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><SOAP-ENV:Body>"
                + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    static List<Element> elements(Element root, String localName) {
        List<Element> found = new ArrayList<>();
        NodeList list = root.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < list.getLength(); i++) found.add((Element) list.item(i));
        return found;
    }

    static String text(Element root, String localName) {
        List<Element> found = elements(root, localName);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }
}
