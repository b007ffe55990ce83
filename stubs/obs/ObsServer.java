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
 * (observations.example), the current atlas guide (files.example/help/), the satellite image
 * catalogue and images (gribserver.example, images.example/sat_image/) and the weather fax
 * catalogue and charts (charts.example, files.example/weather_fax/). It answers through
 * the GRIB stand-in (stubs/gribserver/GribServer), the local HTTP proxy the JVM settings
 * http.proxyHost/http.proxyPort point the app at (the requests that carry the app's request_auth,
 * observations, catalogues, position, race file and regatta list, through its HTTPS tunnel,
 * stubs/localtls), so the app's own URLs reach it unchanged.
 * Observations are built from the request: METAR stations inside the asked box, buoys at fixed
 * places, all observed half an hour ago. Images are drawn from the GRIB stand-in's moving low over
 * the area their catalogue row gives, in the Mercator projection the app lays them on the map in,
 * at their valid time (hours from the GRIB stand-in's run; a satellite image's is the hour before
 * the current one, or the time in its name under /sat_image/historical/, as asked over an Iridium
 * GO link): satellite images by their channel (infrared: cold cloud tops bright; visible: cloud
 * bright in sunlight, dark at night), weather charts as isobars every 4 hPa; .tif as uncompressed
 * 8-bit grey TIFF, .gif as an animated GIF of 3 hours.
 * A virtual regatta position file (gribserver.example get_position.pl) is made for the boat asked:
 * its position half an hour ago, its path of the 5 hours before and two friends beside it.
 * The virtual regattas (REGATTAS) give the regatta list (regatta-data.example get_regattalist.pl,
 * "name;address;polar" lines), the race file (gribserver.example get_races_s3.pl, the polar names,
 * one a line) and the polars per sail (polarserver.example/polar_vr/POLAR/SAIL_ID.pol, 1000 for
 * the whole boat), worked out for each sail from its wind angles and the boat's speed factor.
 */
public class ObsServer {

    /** Starts the GRIB stand-in, which hands these hosts' requests to answer(). */
    public static synchronized int start() throws IOException {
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
        } else if ("gribserver.example".equals(host) && path.endsWith("/get_sat_image_list_s2.pl")) {
            return catalogue(SAT_IMAGES).getBytes(StandardCharsets.UTF_8);
        } else if ("charts.example".equals(host) && path.endsWith("/get_weatherfax_list_s2.pl")) {
            return catalogue(WEATHER_CHARTS).getBytes(StandardCharsets.UTF_8);
        } else if ("gribserver.example".equals(host) && path.endsWith("/get_position.pl")) {
            return position(query(rawQuery), observed).getBytes(StandardCharsets.UTF_8);
        } else if ("regatta-data.example".equals(host) && path.endsWith("/get_regattalist.pl")) {
            StringBuilder list = new StringBuilder();
            for (String[] r : REGATTAS) list.append(r[0]).append(';').append(r[1]).append(';').append(r[2]).append('\n');
            return list.toString().getBytes(StandardCharsets.UTF_8);
        } else if ("gribserver.example".equals(host) && path.endsWith("/get_races_s3.pl")) {
            StringBuilder races = new StringBuilder();
            for (String[] r : REGATTAS) races.append(r[2]).append('\n');
            return races.toString().getBytes(StandardCharsets.UTF_8);
        } else if ("polarserver.example".equals(host) && path.matches("/polar_vr/[^/]+/\\d+\\.pol")) {
            String[] p = path.split("/");
            return vrPolar(p[2], Integer.parseInt(p[3].replace(".pol", ""))).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/sat_image/historical/")) { // NAME_yyyyMMddTHH:mmZ.EXT
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+)_(\\d{8}T\\d{2}:\\d{2}Z)(\\.[^.]+)$")
                    .matcher(URLDecoder.decode(path.substring("/sat_image/historical/".length()), StandardCharsets.UTF_8));
            if (!m.matches()) return null;
            long valid = java.time.LocalDateTime.parse(m.group(2), DateTimeFormatter.ofPattern("yyyyMMdd'T'HH:mm'Z'"))
                    .toInstant(ZoneOffset.UTC).toEpochMilli();
            return image(SAT_IMAGES, m.group(1) + m.group(3), false, valid);
        } else if ("images.example".equals(host) && path.startsWith("/sat_image/")) {
            return image(SAT_IMAGES, path.substring("/sat_image/".length()), false, (System.currentTimeMillis() / 3600000L - 1) * 3600000L);
        } else if ("files.example".equals(host) && path.startsWith("/weather_fax/")) {
            return image(WEATHER_CHARTS, path.substring("/weather_fax/".length()), true, 0);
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

    static final String HEADER = "rank,source,mercator,zone,westlong,northlat,eastlong,southlat,type,data,description,reference_time,"
            + "effective_time,file_name,url,rotate_clockwise,map_width,map_height,west_ref_x,west_ref_lon,east_ref_x,east_ref_lon,"
            + "south_ref_y,south_ref_lat,size\n";
    /**
     * Catalogue rows: type, data (a satellite image's channel), description, file name, url, valid hour; all
     * over the Bay of Biscay. The request screen offers the first type's images only, so the channels share it.
     */
    public static final String[][] SAT_IMAGES = {
            {"Meteosat", "Infrared", "Infrared Bay of Biscay", "biscay_infrared.tif", "http://images.example/sat_image/biscay_infrared.tif", "0"},
            {"Meteosat", "Visible", "Visible Bay of Biscay", "biscay_visible.tif", "http://images.example/sat_image/biscay_visible.tif", "0"}};
    public static final String[][] WEATHER_CHARTS = {
            {"Surface analysis", "Pressure", "Surface pressure analysis", "biscay_surface.tif", "http://files.example/weather_fax/biscay_surface.tif", "0"},
            {"Forecast", "Pressure 24h", "Surface pressure forecast 24 h", "biscay_24h.tif", "http://files.example/weather_fax/biscay_24h.tif", "24"}};
    static final double WEST = -10, NORTH = 50, EAST = 0, SOUTH = 42;
    /** Mercator: a degree of latitude takes as many pixels as a degree of longitude times 1 / cos(latitude). */
    static final int WIDTH = 200, HEIGHT = (int) Math.round(WIDTH / (EAST - WEST) * Math.toDegrees(mercator(NORTH) - mercator(SOUTH)));

    static double mercator(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    public static String catalogue(String[][] rows) {
        StringBuilder csv = new StringBuilder(HEADER);
        for (int i = 0; i < rows.length; i++) {
            String[] r = rows[i];
            csv.append(String.format(Locale.US, "%d,%s,1,Bay of Biscay,%.1f,%.1f,%.1f,%.1f,%s,%s,%s,0,%s,%s,%s,0,%d,%d,0,%.1f,%d,%.1f,%d,%.1f,%d\n",
                    i + 1, rows == SAT_IMAGES ? "Example Sat" : "Example Met", WEST, NORTH, EAST, SOUTH, r[0], r[1], r[2], r[5], r[3], r[4],
                    WIDTH, HEIGHT, WEST, WIDTH, EAST, HEIGHT, SOUTH, WIDTH * HEIGHT / 1024));
        }
        return csv.toString();
    }

    /**
     * The image of a catalogue file (or its .gif animation) valid at the time given (a weather
     * chart: its row's hour after the run), or null when the catalogue has no such file.
     */
    public static byte[] image(String[][] rows, String name, boolean chart, long valid) throws IOException {
        String base = name.replaceFirst("[.][^.]+$", "");
        long run = (System.currentTimeMillis() / 21600000L) * 21600000L; // the GRIB stand-in's run
        for (String[] r : rows) {
            if (!r[3].replaceFirst("[.][^.]+$", "").equals(base)) continue;
            int hour = chart ? Integer.parseInt(r[5]) : (int) Math.floorDiv(valid - run, 3600000L);
            if (name.endsWith(".gif")) return gif(r[1], run, hour, chart);
            return tiff(grey(r[1], run, hour, chart));
        }
        return null;
    }

    /**
     * Grey levels of the area at the hour: black isobars on white (chart), or as a satellite's
     * channel sees it: infrared the cloud tops' temperature (air temperature less 0.6 K for each % of
     * cloud, 300 K black to 200 K white), visible the cloud lit by the sun (the sea dark, fading as the sun
     * sets below 15 degrees, all dark at night).
     */
    static byte[] grey(String channel, long run, int hour, boolean chart) {
        byte[] g = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double v;
                if (chart) {
                    double p = value(2, x, y, hour);
                    boolean line = Math.floor(p / 400) != Math.floor(value(2, x + 1, y, hour) / 400)
                            || Math.floor(p / 400) != Math.floor(value(2, x, y + 1, hour) / 400);
                    v = line ? 0 : 255;
                } else if (channel.startsWith("Visible")) {
                    v = 255 * Math.min(1, 4 * sun(lat(y), lon(x), run + hour * 3600000L)) * (0.1 + 0.9 * value(71, x, y, hour) / 100);
                } else {
                    v = 2.55 * (300 - (value(11, x, y, hour) - 0.6 * value(71, x, y, hour)));
                }
                g[y * WIDTH + x] = (byte) Math.max(0, Math.min(255, Math.round(v)));
            }
        }
        return g;
    }

    /** The sine of the sun's elevation at the place and time, 0 when it is below the horizon. */
    static double sun(double lat, double lon, long time) {
        ZonedDateTime t = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC);
        double declination = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (t.getDayOfYear() + 10) / 365.0));
        double hourAngle = Math.toRadians(15 * (t.getHour() + t.getMinute() / 60.0 + lon / 15 - 12));
        double phi = Math.toRadians(lat);
        return Math.max(0, Math.sin(phi) * Math.sin(declination) + Math.cos(phi) * Math.cos(declination) * Math.cos(hourAngle));
    }

    /** Latitude and longitude of a pixel's centre (rows in Mercator from SOUTH at the bottom edge). */
    static double lat(int y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercator(SOUTH) + Math.toRadians((HEIGHT - y - 0.5) * (EAST - WEST) / WIDTH))) - Math.PI / 2);
    }

    static double lon(int x) {
        return WEST + (EAST - WEST) * (x + 0.5) / WIDTH;
    }

    static double value(int parameter, int x, int y, int hour) {
        return gribserver.GribServer.value(parameter, lat(y), lon(x), hour, NORTH, WEST, SOUTH, EAST);
    }

    /** A baseline TIFF: little-endian, 8-bit grey, no compression, one strip. */
    static byte[] tiff(byte[] grey) {
        int[][] tags = {{256, 3, WIDTH}, {257, 3, HEIGHT}, {258, 3, 8}, {259, 3, 1}, {262, 3, 1}, {273, 4, 8 + 2 + 9 * 12 + 4},
                {277, 3, 1}, {278, 3, HEIGHT}, {279, 4, grey.length}};
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(8 + 2 + tags.length * 12 + 4 + grey.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) tags.length);
        for (int[] t : tags) {
            b.putShort((short) t[0]).putShort((short) t[1]).putInt(1);
            if (t[1] == 3) b.putShort((short) t[2]).putShort((short) 0);
            else b.putInt(t[2]);
        }
        return b.putInt(0).put(grey).array();
    }

    /** An animated GIF: the three hours before the image's own. */
    static byte[] gif(String channel, long run, int hour, boolean chart) throws IOException {
        javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (javax.imageio.stream.ImageOutputStream out = javax.imageio.ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int h = hour - 3; h <= hour; h++) {
                java.awt.image.BufferedImage frame = new java.awt.image.BufferedImage(WIDTH, HEIGHT, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
                frame.getRaster().setDataElements(0, 0, WIDTH, HEIGHT, grey(channel, run, h, chart));
                writer.writeToSequence(new javax.imageio.IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    /** The position file of the boat asked: sailing 120 degrees at 7.2 knots off the
     * Pertuis d'Antioche, one path point an hour. */
    static String position(Map<String, String> q, ZonedDateTime observed) {
        String boat = q.getOrDefault("boat", "boat").replaceAll("[<>&\"]", "");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<position_file>\n");
        xml.append(String.format(Locale.US, "<user id_user=\"%d\" pseudo=\"%s\" classement=\"12\"/>\n", Math.abs(boat.hashCode()), boat));
        double lat = 46.05, lon = -1.5, step = 7.2 / 60; // degrees sailed in an hour (north and east parts below)
        double dLat = step * Math.cos(Math.toRadians(120)), dLon = step * Math.sin(Math.toRadians(120)) / Math.cos(Math.toRadians(lat));
        xml.append(String.format(Locale.US, "<position date_gmt=\"%s\" latitude=\"%.4f\" longitude=\"%.4f\" voile=\"1\" vitesse=\"7.2\" wind_speed=\"14.0\""
                + " wind_angle=\"60.0\" cap=\"120.0\" distance_restante=\"310.5\" distance_parcourue=\"36.0\"/>\n",
                observed.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), lat, lon));
        xml.append("<path>");
        for (int h = 5; h >= 1; h--) xml.append(String.format(Locale.US, "<point lat=\"%.4f\" lon=\"%.4f\"/>", lat - h * dLat, lon - h * dLon));
        xml.append("</path>\n");
        for (int f = 1; f <= 2; f++) {
            double fLat = lat - 0.1 * f, fLon = lon - 0.1 * f;
            xml.append(String.format(Locale.US, "<ami pseudo=\"friend%d\" classement=\"%d\" latitude=\"%.4f\" longitude=\"%.4f\" voile=\"2\" vitesse=\"7.0\""
                    + " wind_speed=\"14.0\" wind_angle=\"120.0\" cap=\"120.0\" distance_restante=\"300.0\" distance_parcourue=\"40.0\">", f, 12 - f, fLat, fLon));
            for (int h = 5; h >= 0; h--) xml.append(String.format(Locale.US, "<point lat=\"%.4f\" lon=\"%.4f\"/>", fLat - h * dLat, fLon - h * dLon));
            xml.append("</ami>\n");
        }
        return xml.append("</position_file>\n").toString();
    }

    /** The virtual regattas: name, race address, polar of their boats, the boats' speed factor. */
    public static final String[][] REGATTAS = {{"Atlantic crossing", "race-42", "imoca_60_new", "1.0"},
            {"Biscay sprint", "race-43", "class_40_vr", "0.82"}};
    /** VR sails: id, the true wind angles where each pulls fully, its gain there. */
    static final double[][] SAILS = {{1, 35, 100, 1.0}, {2, 115, 180, 1.0}, {4, 50, 110, 1.03}, {8, 30, 75, 1.02},
            {16, 60, 115, 1.05}, {32, 100, 160, 1.04}, {64, 80, 140, 1.06}};

    /**
     * The polar of a sail (or of the whole boat, the best sail at each point, for 1000) as the app
     * writes polars: a header of wind speeds, then a row of boat speeds for each wind angle. A sail
     * loses 2% a degree outside its angles; the boat goes faster off the wind and in more wind.
     */
    static String vrPolar(String polar, int sailId) {
        double factor = 0.9;
        for (String[] r : REGATTAS) if (r[2].equals(polar)) factor = Double.parseDouble(r[3]);
        int[] speeds = {4, 6, 8, 10, 12, 16, 20, 25, 30, 35};
        StringBuilder pol = new StringBuilder("TWA\\TWS");
        for (int tws : speeds) pol.append('\t').append(tws);
        for (int twa = 30; twa <= 180; twa += 10) {
            pol.append('\n').append(twa);
            for (int tws : speeds) {
                double best = 0;
                for (double[] sail : SAILS) {
                    if (sailId != 1000 && sail[0] != sailId) continue;
                    double off = Math.max(0, Math.max(sail[1] - twa, twa - sail[2]));
                    best = Math.max(best, sail[3] * Math.max(0, 1 - 0.02 * off));
                }
                double hull = 16 * factor * (1 - Math.exp(-tws / 10.0)) * (0.6 + 0.4 * Math.sin(Math.toRadians(twa * 0.75)));
                pol.append('\t').append(String.format(Locale.US, "%.2f", hull * best));
            }
        }
        return pol.append('\n').toString();
    }
}
