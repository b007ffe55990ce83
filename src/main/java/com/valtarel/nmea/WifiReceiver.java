package com.valtarel.nmea;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valtarel.paid.SailGribApp;

/**
 * The Wi-Fi network the device is connected to (the instruments' network when they serve NMEA
 * over Wi-Fi).
 */
public class WifiReceiver {

	/** The network's name without quotes, or "" when not connected or not known. */
	public String getSSID() {
		WifiManager wifi = (WifiManager) SailGribApp.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) return "";
		WifiInfo info = wifi.getConnectionInfo();
		if (info == null || info.getSSID() == null) return "";
		String ssid = info.getSSID();
		if (ssid.equals(WifiManager.UNKNOWN_SSID) || ssid.equals("<unknown ssid>")) return "";
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}
}
