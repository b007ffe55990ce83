package com.valtarel.util;

/**
 * Is a network connection up (the same check as NetworkConnectivity.isNetworkAvailable()).
 */
public class NetworkUtil {

	public static boolean isNetworkAvailable() {
		return NetworkConnectivity.isNetworkAvailable();
	}
}
