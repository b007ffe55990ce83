/*
 * Signs in one fixed user with random tokens held in memory for the instance's life, and reports a
 * package as ready only once the wall-clock second reaches its ETA. Each package file holds only
 * metadata rows and an empty tiles table, so it carries no map imagery. start() points
 * geogarage.server at this instance and stop() clears it, so only one instance at a time can be
 * the one the app reaches.
 */
package com.geogarage.caas;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the chart map service's package server (the sign-in service GeogarageHelper and
 * MapsManagementActivity talk to). It runs on 127.0.0.1 and a free port; the JVM setting
 * geogarage.server points the app at it. It signs in one user (POST /oauth/token), builds an
 * MBTiles package of the requested layer, area and zoom (POST /packages), reports it pending until
 * its ETA and then ready with its URL (GET /packages/id), serves the file (GET /files/id.mbtiles)
 * and deletes it (DELETE /packages/id).
 */
public class CaasServer {
    private final String user;
    private final String password;
    private final int secondsToBuild;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> etas = new ConcurrentHashMap<>();
    private final Map<String, File> files = new ConcurrentHashMap<>();
    private final File workDir;
    private HttpServer server;

    public CaasServer(String user, String password, int secondsToBuild, File workDir) {
        this.user = user;
        this.password = password;
        this.secondsToBuild = secondsToBuild;
        this.workDir = workDir;
    }

    public String start() throws IOException {
        workDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("geogarage.server", url);
        return url;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("geogarage.server");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (method.equals("POST") && path.equals("/oauth/token")) {
                Map<String, String> form = form(exchange);
                if (!user.equals(form.get("username")) || !password.equals(form.get("password"))) {
                    send(exchange, 401, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
            } else if (!signedIn(exchange) && path.startsWith("/packages")) {
                send(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else if (method.equals("POST") && path.equals("/packages")) {
                Map<String, String> form = form(exchange);
                String[] bbox = form.getOrDefault("bbox", "").split(",");
                if (bbox.length != 4 || form.get("layer") == null || form.get("layer").isEmpty()) {
                    send(exchange, 400, "{\"error\":\"layer and bbox are needed\"}");
                    return;
                }
                String id = UUID.randomUUID().toString();
                File file = new File(workDir, id + ".mbtiles");
                buildPackage(file, form.get("layer"), bbox, Integer.parseInt(form.getOrDefault("maxzoom", "15")));
                files.put(id, file);
                long eta = System.currentTimeMillis() / 1000L + secondsToBuild;
                etas.put(id, eta);
                send(exchange, 200, "{\"uuid\":\"" + id + "\",\"eta\":" + eta + "}");
            } else if (path.startsWith("/packages/")) {
                String id = path.substring("/packages/".length());
                if (!etas.containsKey(id)) {
                    send(exchange, 404, "{\"error\":\"no such package\"}");
                } else if (method.equals("DELETE")) {
                    etas.remove(id);
                    files.remove(id).delete();
                    send(exchange, 200, "{\"message\":\"package deleted\"}");
                } else if (System.currentTimeMillis() / 1000L < etas.get(id)) {
                    send(exchange, 200, "{\"uuid\":\"" + id + "\",\"status\":\"pending\"}");
                } else {
                    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + id + ".mbtiles";
                    send(exchange, 200, "{\"uuid\":\"" + id + "\",\"status\":\"ready\",\"url\":\"" + url + "\"}");
                }
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                File file = files.get(path.substring("/files/".length()).replace(".mbtiles", ""));
                if (file == null) {
                    send(exchange, 404, "");
                    return;
                }
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } else {
                send(exchange, 404, "");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    private boolean signedIn(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
    }

    // An MBTiles file whose metadata names the layer, its bounds, centre, zoom and version.
    private static void buildPackage(File file, String layer, String[] bbox, int maxZoom) {
        double west = Double.parseDouble(bbox[0]), south = Double.parseDouble(bbox[1]);
        double east = Double.parseDouble(bbox[2]), north = Double.parseDouble(bbox[3]);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        String[][] metadata = {{"name", layer}, {"format", "png"}, {"maxzoom", String.valueOf(maxZoom)},
                {"bounds", String.format(Locale.US, "%f,%f,%f,%f", west, south, east, north)},
                {"center", String.format(Locale.US, "%f,%f", (west + east) / 2, (south + north) / 2)},
                {"version", String.valueOf(System.currentTimeMillis() / 1000L)}};
        for (String[] row : metadata) {
            ContentValues values = new ContentValues();
            values.put("name", row[0]);
            values.put("value", row[1]);
            db.insert("metadata", null, values);
        }
        db.close();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            for (String pair : body.toString(StandardCharsets.UTF_8.name()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
