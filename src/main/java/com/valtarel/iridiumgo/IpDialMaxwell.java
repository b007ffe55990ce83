package com.valtarel.iridiumgo;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.iridiumgo.maxwell.sdk.MaxwellException;
import com.valtarel.iridiumgo.maxwell.sdk.MaxwellSoapClient;
import com.valtarel.iridiumgo.maxwell.sdk.MaxwellStatus;
import com.valtarel.paid.SailGribApp;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class IpDialMaxwell {
	
	public static final String TAG = "IpDialMaxwell";
	public static final String DEFAULT_IRIDIUM_GO_HOSTNAME = "192.168.0.1";
	
	// path of the SOAP endpoint on the device
	public static final String SOAP_URL = "/sdk/sdk.php";
	
	/**
	 * These credentials are used only when the preferences "iridium_go_user" and "iridium_go_pwd"
	 * are absent.
	 */
	public static final String DEFAULT_IRIDIUM_GO_USER = "guest";
	public static final String DEFAULT_IRIDIUM_GO_PWD = "guest";
	
	
	/**
	 * disconnect closes this channel and the selector below when they are non-null, then clears
	 * both.
	 */
	protected SocketChannel socketChannel = null;
	protected Selector selector = null;
	
	public boolean connected = false;
    public boolean debug = false;
	
    public NetworkManagerCallbacks callbacks;
    
    public int status;
    /**
     * While this is true, every getConnectionStatus call runs HangUp again and reports
     * disconnected without querying the device.
     */
    public boolean hangingUp;
    
    /**
     * The hostname of the iridium modem.
     */
    public String hostname;
    
    public String user;
    public String pwd;
    
    public int retryCount = 0;
	
	/**
	 * allStatuses returns a new array on each call, in declaration order.
	 */
	public enum ConnectionStatus {
		
		unknown, // timeout or error
		connecting,
		disconnected,
		connected;
		
		public static ConnectionStatus[] allStatuses() {
			return new ConnectionStatus[] { unknown, connecting, disconnected, connected };
		}
	}
	
	/**
	 * Hostname and credentials are read only once, here, so later preference changes take effect
	 * only through the setters.
	 */
	public IpDialMaxwell(NetworkManagerCallbacks callbacks) {
		this.callbacks = callbacks;
		
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		hostname = mySharedPreferences.getString("iridium_go_hostname", DEFAULT_IRIDIUM_GO_HOSTNAME);
    	user = mySharedPreferences.getString("iridium_go_user", DEFAULT_IRIDIUM_GO_USER);
    	pwd = mySharedPreferences.getString("iridium_go_pwd", DEFAULT_IRIDIUM_GO_PWD);
	
	}
	
	/**
	 * Any failure of the SOAP toggle is printed and swallowed, so the connected check and the
	 * status = -1 step always run. Only disconnect can throw.
	 */
	public void HangUp() throws IOException {
		
		hangingUp = true;
		if (debug) {
			Log.d(TAG, String.format("hanging up now"));
		}
		
		try {
			int responseCode = toggleConnection(false);
			
			if (debug) {
				Log.d(TAG, String.format("response code: %d", responseCode));
			}
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d("@@@@", "isConnected -->" + connected + "<--");
		if (connected) {
		    disconnect();
		} else {
			Log.d(TAG, "notificationOfHangUp");
		}
		
		Log.d("@@@", "DONE HANGUP !!!");
		
		status = -1;
		Log.d(TAG, "Status: " + status + " / " + retryCount);
	}

	/**
	 * Builds a new client from the current hostname on every call, so setHostname, setUser and
	 * setPwd apply to the next request. The call returns the device's response code unchanged.
	 */
	public final int toggleConnection(boolean connect) throws MaxwellException {
		
		String hostUrl="http://" + hostname + SOAP_URL;
		
		MaxwellSoapClient mfr = new MaxwellSoapClient(hostUrl);
		int response = mfr.toggleInternetConnection(user, pwd, connect);
		
		return response;
	}
	
	/**
	 * Every exception, including one from the nested HangUp, is rethrown wrapped in an
	 * IOException.
	 */
	public final ConnectionStatus getConnectionStatus() throws IOException {
		
		try {
			
			if (hangingUp) {
				HangUp();
				return ConnectionStatus.disconnected;
			}
			
			String hostUrl="http://" + hostname + SOAP_URL;
			MaxwellSoapClient mfr = new MaxwellSoapClient(hostUrl);
			int status=0;
			status=mfr.getStatus(user, pwd);
			Log.d("@@@", "SOAP RESPONSE STATUS--> " + status);

			// 4 means connected; 1, 2, 3 and 5 are treated as still connecting
			if (status == MaxwellStatus.MAXWELL_CONNECTION_CONNECTED) {
				return ConnectionStatus.connected;
			} else if (status == MaxwellStatus.MAXWELL_CONNECTION_DIALING){
				return ConnectionStatus.connecting;
			} else if (status == MaxwellStatus.MAXWELL_CONNECTION_NEGOTIATING){
				return ConnectionStatus.connecting;
			} else if (status == MaxwellStatus.MAXWELL_CONNECTION_AUTHENTICATED){
				return ConnectionStatus.connecting;
			} else if (status == MaxwellStatus.MAXWELL_CONNECTION_TERMINATING){
				return ConnectionStatus.connecting;
			} else  {
				return ConnectionStatus.disconnected;
			}
		    
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	/**
	 * Because both references are nulled, a repeated call does nothing.
	 */
	public void disconnect() throws IOException {
		
		Thread.dumpStack();
		
		if (socketChannel != null) {
			socketChannel.close();
		}
		if (selector != null) {
			selector.close();
		}
		socketChannel = null;
		selector = null;
	
	}
	
	/**
	 * Used where a checked exception cannot propagate; an IOException from HangUp is only printed.
	 */
	public void doDisconnect() {
		try {
			Log.d("@@@", "###### DO HANGUP MAXWELL");
			HangUp();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the hostname
	 */
	public String getHostname() {
		return hostname;
	}
	
	public String getPwd() {
		return pwd;
	}

	/**
	 * A one-shot probe that sets status to 2 or 0. hangingUp is cleared first so the query reaches
	 * the device. On any error it returns early, leaving status unchanged and skipping disconnect.
	 */
	public void getStatus() throws IOException {
		
		Log.d("@@@@@@@@@@@@", "@@@@@@@@@@@ IN getStatus");
		
		connected = false;
		
		if (debug) {
			Log.d(TAG, String.format("getting status for Maxwell type device at %s", hostname));
		}
		
		hangingUp = false;
		
		try {
			//get connected status
			ConnectionStatus status = getConnectionStatus();
			
			if (status == ConnectionStatus.connected) {
				Log.d(TAG, String.format("connected to %s", hostname));
				this.status = 2;
			} else {
				this.status = 0;
			}
				
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
			return;
		}
		
		disconnect();
		
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}
	
	/**
	 * @return the connected
	 */
	public boolean isConnected() {
		return connected;
	}
	
	public void logon() {	
		
		connected = false;
		hangingUp = false;
		
		try {
			int responseCode = toggleConnection(true);
			ConnectionStatus currentStatus, previousStatus;
			
		 	if (debug) {
	    		Log.d(TAG, String.format("response code: %d", responseCode));
		    }
	    	
	    	previousStatus = null;
	    	// The loop polls with no delay and no limit, and exits only on a non-connecting state
	    	// or an exception. For example, the sequence dialing, negotiating, connected maps to
	    	// connecting, connecting, connected, and the loop stops on the third poll.
	    	do {

	    		currentStatus = getConnectionStatus();

	    		// previousStatus starts as null, so the first state is always logged; after that,
	    		// only changes are logged unless debug is set.
	    		if (debug || previousStatus != currentStatus) {
	    			Log.d(TAG, String.format("status: %s", currentStatus));
	    			previousStatus = currentStatus;
	    		}
	    	} while (currentStatus == ConnectionStatus.connecting);
	    	

		    if (currentStatus == ConnectionStatus.connected) {
		    	Log.d(TAG, String.format("connected to %s", hostname));
		    	status = 2;
		    	
		    	callbacks.didConnectToNetwork();
		    }
		    else if (currentStatus == ConnectionStatus.unknown) {
		    	Log.d(TAG, "Unknown status - most likely timed out");
		    	status = -1;
		    }
		    else {
		    	
		    	callbacks.failedConnectingToNetwork();
		    	
				Log.d(TAG, "Failed to connect to network");
				Log.d(TAG, "Done");
				status = 0;
			
		    }
		    
		} catch (Exception e) {
			// A failure in toggling or polling leaves status as it was and skips both the
			// callbacks and the pause below.
			e.printStackTrace();
			Log.d(TAG, "Error connecting");
			return;
		}
		
		// give the network a moment to stabilize
		if (status == 2) {
		    
		    try {
				Log.d(TAG, "Waiting 10 seconds for network to stabilize");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else if (status == -1){
		    
		}
		else{
			// status is 0 here: the device reported a state that maps to disconnected.
			Log.d(TAG, "Not connected: " + status + " / " + retryCount);
		}
	
	}

	/**
	 * @param hostname the hostname to set
	 */
	public void setHostname(String hostname) {
		// This takes effect on the next SOAP call, because each call rebuilds the URL from this
		// field.
		this.hostname = hostname;
	}
	
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

}
