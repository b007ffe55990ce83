package com.valtarel.paid;

/**
 * A GRIB file published at a fixed URL by a provider (the "Other" and Weathernco lists).
 */
public class GribFixFile {
    private String source;
    private String description;
    private String url;

    public void setSource(String source) {
        this.source = source;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
