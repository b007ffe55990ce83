package chartserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Stand-in for the offline chart server the app names (charts.example: the chart catalogue
 * /cgi-bin/get_chartlist_s2.pl and the chart files under /charts/) and the atlas guide of
 * downloads.example/help/. It answers through the GRIB stand-in (stubs/gribserver/GribServer),
 * the local HTTP proxy the JVM settings http.proxyHost/http.proxyPort point the app at (the
 * catalogue through its HTTPS tunnel, stubs/localtls), so the app's own URLs reach it unchanged.
 * The catalogue is a chart-list CSV (19 columns, header first) built from the small table below;
 * every chart file is the app's one-tile sample MBTiles chart.
 */
public class ChartServer {

    /** name, sku (empty: free), format, west, north, east, south, size (MB), disclosure */
    static final String[][] CHARTS = {
            {"Pertuis", "", "mbtiles", "-1.6", "46.4", "-1.0", "45.9", "0.02", "FR"},
            {"Gironde", "", "mbtiles", "-1.3", "45.7", "-0.6", "45.0", "0.02", "FR"},
            {"Biscay", "chart_fr_biscay", "sgtiles", "-8.0", "48.0", "-1.0", "43.0", "0.02", "FR"},
    };

    /** The body for a request to these servers, or null when the request is not theirs. */
    public static byte[] answer(String host, String path) throws IOException {
        if (host != null) host = host.replaceFirst(":\\d+$", "");
        if ("charts.example".equals(host) && path.endsWith("/get_chartlist_s2.pl")) {
            return chartList().getBytes(StandardCharsets.UTF_8);
        } else if ("charts.example".equals(host) && path.startsWith("/charts/")) {
            return Files.readAllBytes(new File("src/main/assets/customchart/sample.mbtiles").toPath());
        } else if ("downloads.example".equals(host) && path.startsWith("/help/")) {
            return obs.ObsServer.pdf(path.substring("/help/".length()));
        }
        return null;
    }

    static String chartList() {
        StringBuilder csv = new StringBuilder("sku,active,source,name,description,url,minzoom,maxzoom,type,format,tileformat,"
                + "westlong,northlat,eastlong,southlat,polygon,version,size,disclosure\n");
        for (String[] c : CHARTS) {
            csv.append(String.format(Locale.US, "%s,1,Sample charts,%s,%s sample chart,http://charts.example/charts/%s.%s,0,0,overlay,%s,png,%s,%s,%s,%s,,1,%s,%s\n",
                    c[1], c[0], c[0], c[0], c[2], c[2], c[3], c[4], c[5], c[6], c[7], c[8]));
        }
        return csv.toString();
    }
}
