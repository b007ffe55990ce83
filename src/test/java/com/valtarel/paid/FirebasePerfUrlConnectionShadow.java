package com.valtarel.paid;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Firebase Performance Monitoring wraps URL connections to time them; it needs a running Firebase
 * app and its library chain, which the build leaves out. Under Robolectric the connection is used
 * as it is.
 */
@Implements(FirebasePerfUrlConnection.class)
public class FirebasePerfUrlConnectionShadow {
    @Implementation
    public static Object instrument(Object connection) {
        return connection;
    }
}
