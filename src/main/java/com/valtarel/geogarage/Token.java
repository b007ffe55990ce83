package com.valtarel.geogarage;

/**
 * The map service's OAuth answer to a sign-in (read with Gson).
 */
public class Token {
    private String access_token;
    private String token_type;
    private long expires_in;

    public String getAccess_token() {
        return access_token;
    }
}
