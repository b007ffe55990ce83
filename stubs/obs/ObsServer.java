package obs;


import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the observation and file servers the app names by their *.example host names:
 * METAR stations (metar-server.example), NDBC buoys (wxserver.example), UK buoys
 * (observations.example) and the current atlas guide (files.example/help/). It answers through
 * the GRIB stand-in (stubs/gribserver/GribServer), the local HTTP proxy the JVM settings
 * http.proxyHost/http.proxyPort point the app at, so the app's own URLs reach it unchanged.
 * Observations are built from the request: METAR stations inside the asked box, buoys at fixed
 * places, all observed half an hour ago.
 */
public class ObsServer {

    /** Starts the GRIB stand-in, which hands these hosts' requests to answer(). */
    public static int start() throws IOException {
        return gribserver.GribServer.start();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    static byte[] bzip2(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The body for a request to one of these servers, or null when the request is not theirs. */
    public static byte[] answer(String host, String path, String rawQuery) throws IOException {
        if (host != null) host = host.replaceFirst(":\\d+$", "");
        ZonedDateTime observed = Instant.now().minusSeconds(1800).atZone(ZoneOffset.UTC);
        if ("metar-server.example".equals(host) && path.endsWith("/get_observations_metars.pl")) {
            return bzip2(metars(query(rawQuery), observed));
        } else if ("wxserver.example".equals(host) && path.endsWith("/get_observations_ndbc_buoys.pl")) {
            return bzip2(ndbcBuoys(observed));
        } else if ("observations.example".equals(host) && path.endsWith("/get_observations_uk_buoys.pl")) {
            return bzip2(ukBuoys(observed));
        } else if ("files.example".equals(host) && path.startsWith("/help/")) {
            return pdf(path.substring("/help/".length()));
        }
        return null;
    }

    /** Three stations inside the box of the request: its centre and two points towards its corners. */
    static String metars(Map<String, String> q, ZonedDateTime observed) {
        double top = Double.parseDouble(q.getOrDefault("toplat", "47")), bottom = Double.parseDouble(q.getOrDefault("bottomlat", "45"));
        double left = Double.parseDouble(q.getOrDefault("leftlon", "-2")), right = Double.parseDouble(q.getOrDefault("rightlon", "0"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><data>\n");
        double[][] places = {{0.5, 0.5}, {0.25, 0.25}, {0.75, 0.7}};
        for (int i = 0; i < places.length; i++) {
            double lat = bottom + (top - bottom) * places[i][0], lon = left + (right - left) * places[i][1];
            xml.append(String.format(Locale.US, "<METAR><station_id>XS%02d</station_id><observation_time>%s</observation_time>"
                    + "<latitude>%.3f</latitude><longitude>%.3f</longitude><temp_c>%.1f</temp_c><wind_dir_degrees>%d</wind_dir_degrees>"
                    + "<wind_speed_kt>%d</wind_speed_kt><wind_gust_kt>%d</wind_gust_kt><sea_level_pressure_mb>%.1f</sea_level_pressure_mb>"
                    + "<elevation_m>%d</elevation_m></METAR>\n", i + 1, observed.withNano(0).format(DateTimeFormatter.ISO_INSTANT), lat, lon,
                    12.0 + i, 240 + 20 * i, 12 + 3 * i, 18 + 3 * i, 1015.0 - i, 5 + 10 * i));
        }
        return xml.append("</data></response>\n").toString();
    }

    static String ndbcBuoys(ZonedDateTime t) {
        StringBuilder s = new StringBuilder("#STN LAT LON YYYY MM DD hh mm WDIR WSPD GST WVHT DPD APD MWD PRES PTDY ATMP WTMP DEWP VIS TIDE\n");
        String[][] buoys = {{"XB001", "45.200", "-5.000", "250", "9.0", "11.0", "2.5"}, {"XB002", "47.500", "-8.500", "270", "12.0", "15.0", "3.8"}};
        for (String[] b : buoys) {
            s.append(String.format(Locale.US, "%s %s %s %d %02d %02d %02d %02d %s %s %s %s 9 7.0 260 1012.0 -0.5 13.0 14.5 MM MM MM\n",
                    b[0], b[1], b[2], t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), b[3], b[4], b[5], b[6]));
        }
        return s.toString();
    }

    static String ukBuoys(ZonedDateTime t) {
        String time = t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx"));
        return "{\"data\":[" + String.format(Locale.US,
                "{\"id\":\"62001\",\"name\":\"Buoy One\",\"type\":\"buoy\",\"poll\":\"60\",\"interval\":\"60\",\"lat\":\"45.100\",\"lng\":\"-5.000\",\"site\":\"one\","
                        + "\"timestamp\":\"%s\",\"wind_dir\":\"240\",\"wind_avg\":\"15\",\"wind_gust\":\"19\",\"wave_height\":\"2.4\",\"wave_period\":\"8\",\"temp\":\"13.5\",\"sea_temp\":\"14.2\",\"barometer\":\"1013\"},"
                        + "{\"id\":\"62081\",\"name\":\"Buoy Two\",\"type\":\"buoy\",\"poll\":\"60\",\"interval\":\"60\",\"lat\":\"51.000\",\"lng\":\"-13.300\",\"site\":\"two\","
                        + "\"timestamp\":\"%s\",\"wind_dir\":\"200\",\"wind_avg\":\"22\",\"wind_gust\":\"28\",\"wave_height\":\"4.1\",\"wave_period\":\"10\",\"temp\":\"11.0\",\"sea_temp\":\"12.1\",\"barometer\":\"1004\"}",
                time, time) + "]}\n";
    }

    /** A one-page PDF naming the guide asked for. */
    public static byte[] pdf(String name) {
        String text = "BT /F1 18 Tf 50 750 Td (" + name.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
