package com.valtarel.geogarage;

/**
 * The map service's answer to a package request: the package id and when it should be ready
 * (seconds since the epoch).
 */
public class MBTilesRequestResponse {
    private String uuid;
    private long eta;

    public String getUuid() {
        return uuid;
    }

    public long getEta() {
        return eta;
    }
}
