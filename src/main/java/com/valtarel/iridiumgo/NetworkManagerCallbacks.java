package com.valtarel.iridiumgo;

/**
 * 
 * NetworkManagerCallbacks
 * 
 * Interface to implement to learn how IpDialMaxwell's data call ended
 *
 */

public interface NetworkManagerCallbacks {
	void didConnectToNetwork();
	void failedConnectingToNetwork();
}
