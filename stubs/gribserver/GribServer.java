// Stand-in for the outside GRIB and file servers that the app names (weatherfiles.example,
// gribserver.example, files.example, the GMN, Navimetrix and Great Circle hosts): a small HTTP
// server on 127.0.0.1 and a free port. The app reaches it as its HTTP and HTTPS proxy (JVM settings
// http.proxyHost/Port and https.proxyHost/Port, set by start(); the HTTPS tunnel and its
// certificate are stubs/localtls), so the URLs in the code stay as they are. It answers GRIB
// requests (query string, Navimetrix JSON, Great Circle XML, GMN centre and span) with GRIB1 files
// encoded for the requested area, times and parameters from a simple moving low-pressure model,
// catalog requests with lists made from its own small data, and the Great Circle account with the
// models it serves (a sign-in service: every account is let in).
package gribserver;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GribServer {
    private static ServerSocket server;
    /** Requests received, newest last ("METHOD host/path?query"). */
    public static final List<String> requests = new ArrayList<>();
    /** Files made for Iridium GO requests, by name, until fetched from /grib/. */
    static final Map<String, byte[]> made = new java.util.concurrent.ConcurrentHashMap<>();

    /** Starts the server once and points the JVM's HTTP and HTTPS proxies (and sailgrib.server) at it. */
    public static synchronized int start() throws IOException {
        localtls.LocalTls.context();
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> serve(socket)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "GribServer");
            accept.setDaemon(true);
            accept.start();
        }
        int port = server.getLocalPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(port));
        // with a path: through the proxy an empty one would reach no context
        System.setProperty("sailgrib.server", "http://127.0.0.1:" + port + "/");
        return port;
    }

    // one HTTP/1.1 exchange: request line with an absolute URI (proxy form) or a path, headers, body
    static void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String requestLine = line(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            String[] parts = requestLine.split(" ");
            String host = "", length = "0";
            for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                if (c < 0) continue;
                String name = h.substring(0, c).trim().toLowerCase(Locale.US), value = h.substring(c + 1).trim();
                if (name.equals("host")) host = value;
                if (name.equals("content-length")) length = value;
            }
            if (parts[0].equals("CONNECT")) { // an https URL: the exchange comes through the tunnel
                Socket plain = localtls.LocalTls.tunnel(s, parts[1]);
                if (plain != null) serve(plain);
                return;
            }
            byte[] body = in.readNBytes(Integer.parseInt(length));
            URI uri = URI.create(parts[1].replace("|", "%7C")); // GMN sends "GRD|PRMSL" unescaped
            if (uri.getHost() != null) host = uri.getHost();
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            Object[] answer = handle(parts[0], host, path, uri.getRawQuery(), new String(body, StandardCharsets.UTF_8));
            byte[] content = (byte[]) answer[1];
            out.write(("HTTP/1.1 " + answer[0] + " " + ((int) answer[0] == 200 ? "OK" : "Error") + "\r\nContent-Length: " + content.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(content);
        } catch (IOException | RuntimeException e) {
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

    /** @return {status code, body} */
    static Object[] handle(String method, String host, String path, String query, String requestBody) throws IOException {
        Map<String, String> q = params(query);
        q.putAll(params(requestBody));
        providerRequest(q, requestBody);
        synchronized (requests) {
            requests.add(method + " " + host + path + (query == null ? "" : "?" + query));
        }
        String form = requestBody == null ? "" : requestBody;
        byte[] body = obs.ObsServer.answer(host, path, form.isEmpty() ? query : query == null || query.isEmpty() ? form : query + "&" + form);
        if (body == null) body = chartserver.ChartServer.answer(host, path);
        int code = 200;
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.US);
        if (body != null) {
            // observations and guide files (stubs/obs/ObsServer), chart catalogue and files (stubs/chartserver/ChartServer)
        } else if ("yes".equals(q.get("iridiumgo")) || name.equals("extract_grib_url")) {
            // asked over an Iridium GO link: the file is made now and only its address is answered
            boolean bz = "yes".equals(q.get("compress"));
            String file = "iridiumgo_" + made.size() + (bz ? ".grb.bz2" : ".grb");
            made.put(file, bz ? bzip2(grib(q, name)) : grib(q, name));
            body = ("http://" + host + "/grib/" + file).getBytes(StandardCharsets.UTF_8);
        } else if (made.containsKey(name)) {
            body = made.get(name);
        } else if (name.equals("user_account_get.php")) {
            body = greatCircleAccount().getBytes(StandardCharsets.UTF_8);
        } else if (name.contains("region") || name.contains("list") && !name.endsWith(".json")) {
            body = regions().getBytes(StandardCharsets.UTF_8);
        } else if (name.endsWith(".json") || name.endsWith(".txt") || name.endsWith(".csv") || name.contains("gribparamtable")) {
            body = catalog(name).getBytes(StandardCharsets.UTF_8);
        } else if (q.containsKey("toplat") || name.endsWith(".grb") || name.endsWith(".grib") || name.endsWith(".grb.bz2")
                || path.startsWith("/cgi-bin/")) {
            if (q.containsKey("model") && q.get("model").contains("unknown")) {
                code = 415;
                body = new byte[0];
            } else {
                body = grib(q, name);
                if ("yes".equals(q.get("compress")) || name.endsWith(".bz2")) body = bzip2(body);
            }
        } else {
            body = ("<html><body><a href=\"http://files.example/grib/" + (name.isEmpty() ? "sample" : name) + ".grb\">GRIB</a></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        return new Object[]{code, body};
    }

    static java.util.regex.Matcher find(String regex, String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(s == null ? "" : s);
        return m.find() ? m : null;
    }

    /**
     * Reads the providers' own request forms into the query keys grib() reads: the Navimetrix JSON
     * body (area, parameters, 1-based indexes of 3-hourly steps, bz2compress), the Great
     * Circle form (xml: model, step_to, step_dt, var, ll "top left bottom right", compress) and
     * the GMN query (centre latitude/longitude, span dlat/dlon, days, interval, rlat, parameter).
     */
    static void providerRequest(Map<String, String> q, String body) {
        if (body != null && body.trim().startsWith("{")) {
            String[][] json = {{"maxLat", "toplat"}, {"leftLon", "leftlon"}, {"minLat", "bottomlat"}, {"rightLon", "rightlon"}, {"bz2compress", "compress"}};
            for (String[] key : json) {
                java.util.regex.Matcher m = find("\"" + key[0] + "\"\\s*:\\s*(-?[0-9.]+)", body);
                if (m != null) q.put(key[1], key[1].equals("compress") ? (m.group(1).equals("1") ? "yes" : "no") : m.group(1));
            }
            java.util.regex.Matcher model = find("\"model\"\\s*:\\s*\"([^\"]*)\"", body), parameters = find("\"parameters\"\\s*:\\s*\\[([^\\]]*)\\]", body);
            java.util.regex.Matcher steps = find("\"timestep_indexes\"\\s*:\\s*\\[([0-9, ]+)\\]", body);
            if (model != null) q.put("model", model.group(1));
            if (parameters != null) variables(q, parameters.group(1).replace("\"", ""));
            if (steps != null) {
                String[] index = steps.group(1).replace(" ", "").split(",");
                int first = Integer.parseInt(index[0]), last = Integer.parseInt(index[index.length - 1]);
                q.put("step_from", "" + 3 * (first - 1));
                q.put("step_to", "" + 3 * (last - 1));
                if (index.length > 1) q.put("step_dt", "" + Math.max(3, 3 * (Integer.parseInt(index[1]) - first)));
            }
        } else if (q.containsKey("xml")) {
            String xml = q.get("xml");
            String[][] attributes = {{"model", "model"}, {"step_to", "step_to"}, {"step_dt", "step_dt"}};
            for (String[] a : attributes) {
                java.util.regex.Matcher m = find(" " + a[0] + "=\"([^\"]*)\"", xml);
                if (m != null) q.put(a[1], m.group(1));
            }
            java.util.regex.Matcher var = find(" var=\"([^\"]*)\"", xml), ll = find(" ll=\"([^\"]*)\"", xml), compress = find(" compress=\"([^\"]*)\"", xml);
            if (var != null) variables(q, var.group(1));
            if (ll != null) {
                String[] box = ll.group(1).trim().split("\\s+");
                if (box.length == 4) {
                    q.put("toplat", box[0]);
                    q.put("leftlon", box[1]);
                    q.put("bottomlat", box[2]);
                    q.put("rightlon", box[3]);
                }
            }
            q.put("compress", compress != null && compress.group(1).equals("bz2") ? "yes" : "no");
        } else if (q.containsKey("dlat") && q.containsKey("latitude")) {
            double lat = num(q, "latitude", 45), lon = num(q, "longitude", -5), dlat = num(q, "dlat", 5), dlon = num(q, "dlon", 5);
            q.put("toplat", "" + (lat + dlat / 2));
            q.put("bottomlat", "" + (lat - dlat / 2));
            q.put("leftlon", "" + (lon - dlon / 2));
            q.put("rightlon", "" + (lon + dlon / 2));
            q.put("step_to", "" + 24 * (int) num(q, "days", 1));
            q.put("step_dt", q.getOrDefault("interval", "3"));
            q.put("res", q.getOrDefault("rlat", "0.5"));
            String p = q.getOrDefault("parameter", "");
            if (p.contains("PRMSL")) q.put("pressure", "on");
            if (p.contains("HTSGW")) q.put("wave", "on");
            q.put("compress", "yes"); // the app saves it as .grb.bz2
        }
    }

    // the provider variable names of a request, as the parameter switches grib() reads
    static void variables(Map<String, String> q, String list) {
        for (String v : list.split("[,| ]+")) {
            String on = v.equals("prmsl") || v.equals("msl") ? "pressure" : v.equals("tcc") || v.equals("CLCT") ? "clouds"
                    : v.equals("tp") || v.equals("apcp") ? "rain" : v.equals("2t") ? "airtemp" : v.equals("swh") ? "wave" : null;
            if (on != null) q.put(on, "on");
        }
    }

    /**
     * The Great Circle account file: valid for 30 days from now, the models it serves with their
     * area, grid step, variables and forecast steps.
     */
    static String greatCircleAccount() {
        long validity = System.currentTimeMillis() / 1000 + 30 * 86400L;
        return "<account validity=\"" + validity + "\" subscription=\"standard\">\n"
                + " <source name=\"GFS\" resolution=\"0.5\">\n  <variables>10u 10v gust prmsl tcc apcp 2t</variables>\n"
                + "  <steps step_from=\"0\" step_to=\"240\" step_dt=\"3\"/>\n"
                + "  <area model_name=\"gfs_0_5\" top_lat=\"90\" bottom_lat=\"-90\" left_lon=\"-180\" right_lon=\"180\"/>\n </source>\n"
                + " <source name=\"WW3\" resolution=\"1.0\">\n  <variables>wvdir swh</variables>\n"
                + "  <steps step_from=\"0\" step_to=\"180\" step_dt=\"6\"/>\n"
                + "  <area model_name=\"ww3_1_0\" top_lat=\"80\" bottom_lat=\"-78\" left_lon=\"0\" right_lon=\"359\"/>\n </source>\n"
                + "</account>\n";
    }

    static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("[&?]")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8).toLowerCase(Locale.US),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static double num(Map<String, String> q, String key, double def) {
        try {
            return Double.parseDouble(q.get(key));
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * GRIB1 file for the request: area toplat/leftlon/bottomlat/rightlon (default Bay of Biscay),
     * steps step_from..step_to by step_dt hours, wind always, pressure/clouds/rain/airtemp/wave
     * when "on"; grid step from the model name (_025, _050, _100) or res.
     */
    public static byte[] grib(Map<String, String> q, String name) {
        double top = num(q, "toplat", 48), bottom = num(q, "bottomlat", 43), left = num(q, "leftlon", -8), right = num(q, "rightlon", -1);
        if (bottom > top) { double t = top; top = bottom; bottom = t; }
        if (right < left) right += 360;
        String model = q.getOrDefault("model", name);
        double res = num(q, "res", model.contains("025") ? 0.25 : model.contains("100") ? 1.0 : 0.5);
        int from = (int) num(q, "step_from", 0), to = (int) num(q, "step_to", 24), dt = Math.max(1, (int) num(q, "step_dt", 3));
        to = Math.min(to, 240);
        long reference = (System.currentTimeMillis() / 21600000L) * 21600000L; // last 00/06/12/18 UTC run
        return encode(top, left, bottom, right, res, reference, from, to, dt, q);
    }

    public static byte[] encode(double top, double left, double bottom, double right, double res, long reference,
                                int from, int to, int dt, Map<String, String> q) {
        top = Math.ceil(top / res) * res;
        left = Math.floor(left / res) * res;
        bottom = Math.floor(bottom / res) * res;
        right = Math.ceil(right / res) * res;
        int nx = (int) Math.round((right - left) / res) + 1;
        int ny = (int) Math.round((top - bottom) / res) + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int h = from; h <= to; h += dt) {
            for (int p : parameters(q)) {
                float[] v = new float[nx * ny];
                for (int j = 0; j < ny; j++) {
                    for (int i = 0; i < nx; i++) {
                        v[j * nx + i] = (float) value(p, top - j * res, left + i * res, h, top, left, bottom, right);
                    }
                }
                GribEncoder.Field f = new GribEncoder.Field(p, reference, h, top, left, res, res, nx, ny, v);
                if (p == 33 || p == 34) { f.levelType = 105; f.level = 10; }
                if (p == 61) { f.timeRange = 4; f.p1 = Math.max(0, h - dt); f.p2 = h; }
                if (p == 2) f.decimalScale = 0;
                out.writeBytes(GribEncoder.encode(f));
            }
        }
        return out.toByteArray();
    }

    static List<Integer> parameters(Map<String, String> q) {
        List<Integer> p = new ArrayList<>();
        p.add(33);
        p.add(34);
        if ("on".equals(q.get("pressure"))) p.add(2);
        if ("on".equals(q.get("clouds"))) p.add(71);
        if ("on".equals(q.get("rain"))) p.add(61);
        if ("on".equals(q.get("airtemp"))) p.add(11);
        if ("on".equals(q.get("wave"))) p.add(100);
        return p;
    }

    /**
     * A low whose centre starts in the middle of the area and moves east by 0.5 degree an hour
     * (wrapped inside the area): pressure 1013 hPa less 20 hPa at the centre, wind turning
     * anticlockwise round it, up to 20 m/s at 2 degrees from the centre.
     */
    public static double value(int parameter, double lat, double lon, int hour, double top, double left, double bottom, double right) {
        double width = Math.max(1, right - left);
        double clat = (top + bottom) / 2, clon = left + ((right - left) / 2 + 0.5 * hour) % width;
        double dy = lat - clat, dx = (lon - clon) * Math.cos(Math.toRadians(clat));
        double r = Math.sqrt(dx * dx + dy * dy);
        double speed = 20 * (r / 2) * Math.exp(1 - r / 2);
        switch (parameter) {
            case 33: return r == 0 ? 0 : -speed * dy / r;
            case 34: return r == 0 ? 0 : speed * dx / r;
            case 2: return 101300 - 2000 * Math.exp(-r * r / 8);
            case 71: return 100 * Math.exp(-r * r / 8);
            case 61: return 10 * Math.exp(-r * r / 4);
            case 11: return 288.15 - 0.5 * (lat - 45);
            case 100: return 0.1 + speed * speed / 100;
            default: return 0;
        }
    }

    static String regions() {
        // name west,east,south,north size(kb)
        return "biscay -8,-1,43,48 120\nchannel -6,2,48,51 90\nmed_west -2,10,36,44 300\n";
    }

    static String catalog(String name) {
        if (name.contains("weathernco")) {
            return "{\"Weathernco\": [{\"description\": \"Mediterranean, 5 days\", \"url\": \"http://files.example/grib/weathernco_med.grb\"}]}";
        }
        if (name.endsWith(".json")) {
            return "{\"Other\": [{\"description\": \"Greece, 3 days\", \"url\": \"http://files.example/grib/noa_greece.grb\"},"
                    + " {\"description\": \"Bay of Biscay, 2 days\", \"url\": \"http://files.example/grib/biscay.grb\"}]}";
        }
        return "33,ugrd,m/s,U wind\n34,vgrd,m/s,V wind\n2,prmsl,Pa,Pressure reduced to MSL\n71,tcdc,%,Total cloud cover\n61,apcp,kg/m^2,Total precipitation\n";
    }

    static byte[] bzip2(byte[] b) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out)) {
                bz.write(b);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a GRIB1 file for the area, 0..48 h every 6 h, with wind, pressure and clouds. */
    public static void writeSample(File file, double top, double left, double bottom, double right) throws IOException {
        Map<String, String> q = new HashMap<>();
        q.put("pressure", "on");
        q.put("clouds", "on");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(encode(top, left, bottom, right, 0.5, (System.currentTimeMillis() / 21600000L) * 21600000L, 0, 48, 6, q));
        }
    }
}
