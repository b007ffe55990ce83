package com.valtarel.geogarage;

/**
 * One chart layer of the map service: its id and the date of its latest version (yyyy-MM-dd).
 */
public class Layer {
    private String layer;
    private String version_date;

    public String getLayer() {
        return layer;
    }

    public String getVersion_date() {
        return version_date;
    }
}
