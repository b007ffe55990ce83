package com.valtarel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valtarel.paid.SailGribApp;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Network checks made before a download: is a network up, and does the server answer.
 * The server checked is the app's GRIB and file server (SailGribApp.getSailgribGribServerIp()).
 */
public class NetworkConnectivity {

	public static final int DEFAULT_TIMEOUT_MS = 3000;

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) SailGribApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isInternetReachable() {
		return isNetworkAvailable() && isServerReachable(DEFAULT_TIMEOUT_MS);
	}

	// the UI thread may not open sockets: the check runs on a worker thread, waited for at most timeoutMs
	public static boolean isInternetReachableUIThread(int timeoutMs) {
		if (!isNetworkAvailable()) return false;
		final boolean[] reachable = {false};
		Thread thread = new Thread(() -> reachable[0] = isServerReachable(timeoutMs));
		thread.start();
		try {
			thread.join(timeoutMs + 100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return reachable[0];
	}

	private static boolean isServerReachable(int timeoutMs) {
		try (Socket socket = new Socket()) {
			URL url = new URL(SailGribApp.getSailgribGribServerIp());
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			socket.connect(new InetSocketAddress(url.getHost(), port), timeoutMs);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
