package com.valtarel.geogarage;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Talks to the map service for MapsManagementActivity: signs in with the stored user name and
 * password, asks for an MBTiles package of an area and layer, polls its state until it is ready,
 * then hands the package URL on. Each step answers through GeogarageCallbacks, from a background
 * thread. The JVM setting geogarage.server points it at another server (a local stand-in).
 */
public class GeogarageHelper {
    public static final String LOG_TAG = GeogarageHelper.class.getSimpleName();
    public static long pollIntervalMillis = 2000L;

    private final GeogarageCallbacks callbacks;
    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();

    public GeogarageHelper(GeogarageCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public static String getServer() {
        return System.getProperty("geogarage.server", "https://caas.geogarage.com");
    }

    public void sendMBTilesRequest(String username, String layer, double north, double south, double west, double east, int maxZoom) {
        new Thread(() -> requestPackage(username, layer, north, south, west, east, maxZoom)).start();
    }

    public void sendMBTilesRequest(String username, String layer, float north, float south, float west, float east, int maxZoom) {
        sendMBTilesRequest(username, layer, (double) north, (double) south, (double) west, (double) east, maxZoom);
    }

    private void requestPackage(String username, String layer, double north, double south, double west, double east, int maxZoom) {
        Token token;
        try {
            token = getToken(username, CredentialsEncryption.getPassword());
        } catch (IOException e) {
            Log.e(LOG_TAG, "Geogarage - sign-in failed: " + e.getMessage());
            callbacks.failedGettingUserToken(e.getMessage());
            return;
        }
        callbacks.didFinishGettingUserToken(token);
        try {
            FormBody body = new FormBody.Builder()
                    .add("layer", layer)
                    .add("bbox", String.format(Locale.US, "%f,%f,%f,%f", west, south, east, north))
                    .add("maxzoom", String.valueOf(maxZoom))
                    .build();
            MBTilesRequestResponse response = gson.fromJson(call(new Request.Builder().url(getServer() + "/packages")
                    .header("Authorization", "Bearer " + token.getAccess_token()).post(body).build()), MBTilesRequestResponse.class);
            callbacks.didFinishSendingMBTilesRequest(response);
            while (true) {
                Thread.sleep(pollIntervalMillis);
                MBTilesRequestStatusResponse status = gson.fromJson(call(new Request.Builder().url(getServer() + "/packages/" + response.getUuid())
                        .header("Authorization", "Bearer " + token.getAccess_token()).build()), MBTilesRequestStatusResponse.class);
                if ("ready".equals(status.getStatus())) {
                    callbacks.readyToStartDownloadingMBTilesFile(status.getUrl());
                    return;
                }
                if ("failed".equals(status.getStatus())) {
                    callbacks.failedGettingMBTilesRequest(status.getStatus());
                    return;
                }
                callbacks.receivedMbBTilesRequestStatus(status);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "Geogarage - package request failed: " + e.getMessage());
            callbacks.failedGettingMBTilesRequest(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Token getToken(String username, String password) throws IOException {
        FormBody body = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", username)
                .add("password", password)
                .build();
        Token token = gson.fromJson(call(new Request.Builder().url(getServer() + "/oauth/token").post(body).build()), Token.class);
        if (token == null || token.getAccess_token() == null) {
            throw new IOException("no token");
        }
        return token;
    }

    private String call(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + request.url());
            }
            return response.body().string();
        }
    }
}
