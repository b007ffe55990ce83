package com.valtarel.geogarage;

/**
 * The state of a requested package: "pending" while the server builds it, "ready" with the URL of
 * the file, or "failed".
 */
public class MBTilesRequestStatusResponse {
    private String uuid;
    private String status;
    private String url;

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }
}
