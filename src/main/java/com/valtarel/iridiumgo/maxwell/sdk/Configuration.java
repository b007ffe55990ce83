/*
 * Holds one process-wide web service URL; setConfiguration replaces it unless it is given null.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

public final class Configuration {

    public static String wsUrl = null;

    public static String getWsUrl()
    {
        return wsUrl;
    }

    public static void setConfiguration(String url) {
        if ( url != null) wsUrl = url;
    }
}
