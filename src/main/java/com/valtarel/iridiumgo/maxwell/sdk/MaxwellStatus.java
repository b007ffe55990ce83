/*
 * Mutable snapshot of device state: call status and type, signal strength, registration, wifi and
 * credential flags, and a numeric internet connection code. The int constants name the values that
 * the code is compared against, and getInternetConnectionStatusStr turns the code into a
 * ConnectionState. Fields are public and also have plain getters and setters, so either route
 * changes the same state.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

public class MaxwellStatus {
    /**
     * Connection codes 0 to 6, compared against internetConnectionStatus; the setter does not
     * check that a value is one of them.
     */
    public static final int MAXWELL_CONNECTION_UNKNOWN = 0;
    public static final int MAXWELL_CONNECTION_DIALING = 1;
    public static final int MAXWELL_CONNECTION_NEGOTIATING = 2;
    public static final int MAXWELL_CONNECTION_AUTHENTICATED = 3;
    public static final int MAXWELL_CONNECTION_CONNECTED = 4;
    public static final int MAXWELL_CONNECTION_TERMINATING = 5;
    public static final int MAXWELL_CONNECTION_TERMINATED = 6;
    /**
     * Defaults for a new instance: credentials treated as valid, connection code 0 (unknown), call
     * status idle, no signal, and wifi off.
     */
    public boolean credentialsStatus = true;
    public int internetConnectionStatus = 0;
    public String callStatus = "idle";
    public String callType = "None";
    public int signalStrength = 0;
    public String registration = "unknown";
    public boolean wifiStatus = false;

    public String getCallStatus() {
        return callStatus;
    }

    public String getCallType() {
        return callType;
    }

    public int getInternetConnectionStatus() {
        return internetConnectionStatus;
    }

    /**
     * Compares the code against each constant in turn and returns the matching state. Code 0 and
     * any unlisted code, such as 7 or -1, both give disconnected, so this method never returns
     * ConnectionState.unknown. For example, a code of 4 gives connected.
     */
    public ConnectionState getInternetConnectionStatusStr() {
        if (internetConnectionStatus == MAXWELL_CONNECTION_CONNECTED) return ConnectionState.connected;
        if (internetConnectionStatus == MAXWELL_CONNECTION_DIALING) return ConnectionState.dialing;
        if (internetConnectionStatus == MAXWELL_CONNECTION_NEGOTIATING) return ConnectionState.negotiating;
        if (internetConnectionStatus == MAXWELL_CONNECTION_AUTHENTICATED)
            return ConnectionState.authenticated;
        if (internetConnectionStatus == MAXWELL_CONNECTION_TERMINATING)
            return ConnectionState.terminating;
        if (internetConnectionStatus == MAXWELL_CONNECTION_TERMINATED)
            return ConnectionState.terminated;
        if (internetConnectionStatus == MAXWELL_CONNECTION_UNKNOWN)
            return ConnectionState.disconnected;
        return ConnectionState.disconnected;
    }

    public String getRegistration() {
        return registration;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public boolean isCredentialsStatus() {
        return credentialsStatus;
    }

    public boolean isWifiStatus() {
        return wifiStatus;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setCredentialsStatus(boolean credentialsStatus) {
        this.credentialsStatus = credentialsStatus;
    }

    public void setInternetConnectionStatus(int internetConnectionStatus) {
        this.internetConnectionStatus = internetConnectionStatus;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setWifiStatus(boolean wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

    /**
     * Names of the connection states that getInternetConnectionStatusStr returns; no code maps to
     * unknown there.
     */
    public enum ConnectionState {
        unknown,
        dialing,
        negotiating,
        authenticated,
        connected,
        terminating,
        terminated,
        disconnected
    }
}
