/*
 * Presents the NMEA input settings screen: it fills in the address, port and protocol for each
 * predefined data source and lets the user start or stop the external data service while watching
 * live sentence statistics. onCreate binds the preference widgets and a ServiceManager whose
 * handler turns incoming sentences and timestamps into two debug summaries. onResume and
 * onSharedPreferenceChanged both map the chosen source to fixed connection values and set which
 * widgets are enabled; the listener is registered at the end of onResume and removed in onDestroy.
 * Starting and stopping go through startNmeaServiceIfDue, toggleNmeaService and stopNmeaService,
 * which share the nmea_service_started flag in SharedPreferences and a 5 s start throttle. For the
 * dAISy source, a self-reposting handler message 101 probes USB serial ports every 5 s until the
 * service manager reports its dAISy manager running.
 */
package com.valtarel.nmea;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.valtarel.R;
import com.valtarel.calibration.CalibrationActivity;
import com.valtarel.ftp.FTPSettingsActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.IPAddressValidator;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.SeekBarPreference;
import com.valtarel.util.ServiceManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This activity displays the NMEA settings parameters
 * and some test and debugging interface
 *
 */
public class NMEASettingsActivity extends PreferenceActivity 
							  implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Tag used by every Log call in this class: the simple class name.
	 */
	public static final String LOG_TAG = NMEASettingsActivity.class.getSimpleName();
	

	/**
	 * Both this field and the next hold this same instance, so anonymous listeners and dialogs can
	 * reach the activity without writing NMEASettingsActivity.this.
	 */
	public Activity activity = this;
	public Context context = this;
	/**
	 * The default shared preferences and a single editor used by every method; toggleNmeaService
	 * replaces the editor with a fresh one, and later writes anywhere in the class go through that
	 * new editor.
	 */
	public SharedPreferences preferences;
	public SharedPreferences.Editor editor;
	
	/**
	 * Mirror of the nmea_enabled preference, refreshed in onResume and in the listener's
	 * nmea_enabled branch.
	 */
	public boolean nmeaEnabled;
	/**
	 * The widget fields below are looked up by key in onCreate and stay null until then, so no
	 * method that touches them may run before onCreate.
	 */
	public ListPreference sourcePreference;
	public ListPreference protocolPreference;
	public EditTextPreference serverIpPreference;
	public EditTextPreference portPreference;
	public SeekBarPreference maxDistCpaPreference;
	public SeekBarPreference maxTimeCpaPreference;
	public Preference debugSentencesPreference;
	public Preference debugStatsPreference;
	public Preference nmeaStartPreference;
	public Preference speedometerCalibrationPreference;
	public Preference nkeParametersPreference;
	public Preference ultrasonicParametersPreference;
	public CheckBoxPreference logReaderModePreference;
	public ListPreference logFilePreference;
	public ListPreference laylineTypePreference;
	public SeekBarPreference boatSmoothingPreference;
	public SeekBarPreference windSmoothingPreference;

	/**
	 * Created in onCreate; every start, stop, bind and dAISy call in this class goes through this
	 * object.
	 */
	public ServiceManager serviceManager;
	/**
	 * The most recent toast shown by this activity, kept so that it can be cancelled before a new
	 * one appears and messages do not pile up.
	 */
	public Toast toast;
	/**
	 * Newest-first text of received sentences, trimmed to 1500 characters by the message handler
	 * and cleared when a start is clicked.
	 */
	public String sentenceText;
	/**
	 * Counts sentences since the start click; together with startTime it gives the rate shown in
	 * the stats summary.
	 */
	public int messageCount;
	/**
	 * Wall-clock time taken in onCreate; the stats rate is measured from this moment, not from
	 * when the service started.
	 */
	public long startTime;
	/**
	 * Times carried by the what 2 messages; both are 0 until the first one arrives, and
	 * lastMessageTime == 0 is how the handler recognises that first message.
	 */
	public long lastMessageTime;
	public long firstMessageTime;
	public Preference ftpLogPreference;
	
	/**
	 * Time of the last accepted start; startNmeaServiceIfDue refuses a new start within 5000 ms of
	 * it.
	 */
	public long lastServiceStartTime;

	/**
	 * Set once the ultrasonic setup screen has been opened from onResume, so returning from that
	 * screen without choosing a device does not reopen it in a loop.
	 */
	private boolean ultrasonicSetupLaunched;

	// Scheduler for the Service Manager reboot triggered by a click by the user on the preference
	public final static ScheduledExecutorService scheduler =
		      Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * Passes the incoming context through LocaleHelper.onAttach before handing it to the
	 * superclass, so every resource lookup of this activity goes through the returned context.
	 */
	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	/**
	 * Returns true when the secure setting mock_location holds any text other than "0".
	 */
	public static boolean isMockSettingsON(Context context) {
		return !Settings.Secure.getString(context.getContentResolver(), "mock_location").equals("0");
	}

	/**
	 * Asks the app-ops service whether the mock-location operation is allowed for this process's
	 * uid under the package name given; any exception along the way yields false.
	 */
	public boolean isMockLocationEnabled(){ 
	
		boolean isMockLocation = false; 
	
		try 
		{ 
			AppOpsManager opsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE); 
			// Only MODE_ALLOWED counts; ignored, errored or default modes all give false.
			isMockLocation = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), "com.valtarel")== AppOpsManager.MODE_ALLOWED);
		} 
		catch (Exception e)
		{
			isMockLocation = false; 
		} 
		return isMockLocation; 
	}
	
	/**
	 * Only forwards to the superclass; the result of the Wi-Fi settings screen opened with request
	 * code 0x1 is not examined.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Builds the screen from the XML resource, binds the widgets, creates the service manager with
     * its message handler, brings the stored started flag in line with the real service state and
     * wires the click listeners. Summaries for source, address and port are left to onResume,
     * which runs right after.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.nmea_settings_preferences);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
        // Set true here and false in onDestroy; commit writes synchronously, so the flag is stored
        // before the rest of setup continues.
        editor.putBoolean("inNMEASettingsActivity", true);
        editor.commit();

		sourcePreference = (ListPreference) getPreferenceScreen().findPreference("nmea_source");
		protocolPreference = (ListPreference) getPreferenceScreen().findPreference("protocol");
		serverIpPreference = (EditTextPreference) getPreferenceScreen().findPreference("server_ip_address");
		portPreference = (EditTextPreference) getPreferenceScreen().findPreference("port");
		maxDistCpaPreference = (SeekBarPreference) getPreferenceScreen().findPreference("max_dist_cpa_alarm");
		maxTimeCpaPreference = (SeekBarPreference) findPreference("max_time_cpa_alarm");
		boatSmoothingPreference = (SeekBarPreference)getPreferenceScreen().findPreference("boat_smoothing");
		// The smoothing value defaults to 10 and is clamped to at least 1 for the summary only; a
		// stored 0 is shown as 1 while the stored value stays 0. The "$1" placeholder in the
		// resource text is replaced by the number.
		int boatSmoothing = preferences.getInt("boat_smoothing", 10);
		boatSmoothing = Math.max(1, boatSmoothing);
		boatSmoothingPreference.setSummary(getString(R.string.nmea_settings_summary_boat_smoothing).replace("$1", boatSmoothing + ""));
		windSmoothingPreference = (SeekBarPreference)getPreferenceScreen().findPreference("wind_smoothing");
		int windSmoothing = preferences.getInt("wind_smoothing", 10);
		windSmoothing = Math.max(1, windSmoothing);
		windSmoothingPreference.setSummary(getString(R.string.nmea_settings_summary_wind_smoothing).replace("$1", windSmoothing + ""));
        // Resets the throttle and counters; startTime becomes the base from which the stats rate
        // is computed.
        lastServiceStartTime = 0;
		startTime = System.currentTimeMillis();
		messageCount = 0;
		sentenceText = "";

		// The handler is created without a looper argument, so it uses the looper of the thread
		// running onCreate, the main thread, and may touch the widgets directly.
		serviceManager = new ServiceManager(SailGribApp.getAppContext(), ExternalDataService.class,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Message.obtain();
						switch (msg.what) {
							// msgSeconds is really elapsed milliseconds plus 1, which keeps the
							// divisor above zero; multiplying by 1000 gives messages per second.
							// For example 50 messages after 9,999 ms give 50 / 10,000 × 1000 =
							// 5.00 per second and 300 per minute.
							case 0: // sentence received
								messageCount++;
								double msgSeconds = (System.currentTimeMillis() - startTime + 1);
								double msgPerSecond = ((double)messageCount / msgSeconds) * 1000.0; 
								// Ratio of the span covered by sentence timestamps to the time
								// elapsed on this screen, shown after the "*". A span of 8,000 ms
								// over 10,000 ms elapsed shows 0.8.
								double msgDuration = ((double)(lastMessageTime - firstMessageTime) / msgSeconds);
								debugStatsPreference.setSummary("Msg: " + messageCount + " - Msg/Sec: " + String.format("%1$,.2f", msgPerSecond) + " - Msg/Min: " + String.format("%1$,.0f", (msgPerSecond * 60.0)) + " - * " + String.format("%1$,.1f", msgDuration));
								// The new sentence is put in front of the old text and the result
								// is cut to its first 1500 characters, so the oldest lines fall
								// off the end.
								sentenceText = msg.getData().getString("TXT_SENTENCE") + "\n" + sentenceText;
								sentenceText = sentenceText.substring(0, Math.min(sentenceText.length(), 1500));
								debugSentencesPreference.setSummary(sentenceText);
								break;
							case 2: // message timestamp
								// Only the first timestamp is kept as firstMessageTime;
								// lastMessageTime is updated on every what 2 message and is never
								// reset in this class.
								if (lastMessageTime == 0) {
									// First message, keep record
									firstMessageTime = msg.getData().getLong("TIME_MILLI");
								}
								lastMessageTime = msg.getData().getLong("TIME_MILLI");
					  			break;
						}
					}
				});
		
		// These are bound after the handler is created; because the handler runs on the main
		// thread, no message is handled before onCreate returns, so the fields are set before they
		// are first used.
		debugSentencesPreference = getPreferenceScreen().findPreference("debug_nmea_sentences");
		debugStatsPreference = getPreferenceScreen().findPreference("debug_nmea_stats");

		nmeaStartPreference = getPreferenceScreen().findPreference("nmea_start");
		// Check for a running service and change pref if necessary
		if (serviceManager.isRunning()) {
			// The stored flag is made to follow whether the service actually runs, and is
			// committed so that the read a few lines down sees the new value.
			editor.putBoolean("nmea_service_started", true);
		} else {
			editor.putBoolean("nmea_service_started", false);
		}
		editor.commit(); // very important commit of these changes		

		if (preferences.getBoolean("nmea_service_started", false)) {
			// While the service runs the button offers stop; otherwise it offers start.
			nmeaStartPreference.setTitle(getString(R.string.nmea_settings_title_nmea_stop));
			nmeaStartPreference.setSummary(getString(R.string.nmea_settings_summary_nmea_stop));
		} else {
			nmeaStartPreference.setTitle(getString(R.string.nmea_settings_title_nmea_start));
			nmeaStartPreference.setSummary(getString(R.string.nmea_settings_summary_nmea_start));
		}
		// Each click flips nmea_service_started; true leads to a throttled start, false to a stop.
		// When the throttle refuses the start, startNmeaServiceIfDue sets the flag back to false
		// and the button label stays unchanged.
		nmeaStartPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
	       @Override
			public boolean onPreferenceClick(Preference preference)
			{
	    	   // Here the boolean nmea_service_started changes value (from true to false and the opposite)
	    	   editor.putBoolean("nmea_service_started", !preferences.getBoolean("nmea_service_started", false));
	    	   // The commit comes before the read below, so that read returns the flipped value.
	    	   editor.commit(); // very important commit of these changes
	    			 
	    	   if (preferences.getBoolean("nmea_service_started", false)) {
	    		   	startNmeaServiceIfDue();
					// The buffers are cleared after startNmeaServiceIfDue, so "Starting the NMEA
					// service" replaces the summary set inside it; this also happens when the
					// throttle refused the start.
					sentenceText = "";
					messageCount = 0;
					debugSentencesPreference.setSummary("Starting the NMEA service");
	    	   		
	    	   } else {
	            	stopNmeaService();
				}

	           return(true);
	       }
		});
		
		// The stored value is a string index into the layline_current_type array; the default "1"
		// selects the second entry and a stored "0" the first.
		laylineTypePreference = (ListPreference)findPreference("layline_current_type");
		String[] temp_array = getResources().getStringArray(R.array.layline_current_type);
		laylineTypePreference.setSummary(temp_array[Integer.parseInt(preferences.getString("layline_current_type", "1"))]);
	 
		speedometerCalibrationPreference = getPreferenceScreen().findPreference("nmea_speedometer_calibration");
		// Opens the calibration screen; returning true tells the preference framework the click is
		// handled.
		speedometerCalibrationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
	    	   
				Intent intent = new Intent(NMEASettingsActivity.this, CalibrationActivity.class);
				startActivity(intent);
				
				return(true);
			}
		});

		nkeParametersPreference = getPreferenceScreen().findPreference("nmea_set_nke_parameters");
		// Opens the NKE parameter screen.
		nkeParametersPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
	    	   
				Intent intent = new Intent(NMEASettingsActivity.this, NKESettingsActivity.class);
				startActivity(intent);
				return(true);
			}
		});

		ultrasonicParametersPreference = getPreferenceScreen().findPreference("nmea_set_ultrasonic_parameters");
		// Opens the ultrasonic parameter screen; onResume can open the same screen on its own for
		// the Ultrasonic source.
		ultrasonicParametersPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
	    	   
				Intent intent = new Intent(NMEASettingsActivity.this, UltrasonicSettingsActivity.class);
				startActivity(intent);
				
				return(true);
			}
		});

		// Entries and values of the log file list are filled in onResume, which rescans the folder
		// each time the screen returns.
		logFilePreference = (ListPreference)getPreferenceScreen().findPreference("log_file");
		logReaderModePreference = (CheckBoxPreference)getPreferenceScreen().findPreference("nmea_log_reader_mode");

		ftpLogPreference = getPreferenceScreen().findPreference("ftp_log_settings");
		// Opens the FTP log settings screen.
		ftpLogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
	    	   
				Intent intent = new Intent(NMEASettingsActivity.this, FTPSettingsActivity.class);
				startActivity(intent);
				
				return(true);
			}
		});
	}
	

	/**
	 * Clears the in-screen flag, stops listening for preference changes, removes any pending probe
	 * message and unbinds from the service if it is bound.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();

        editor.putBoolean("inNMEASettingsActivity", false);
        editor.commit();

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		// Message 101 reposts itself every 5 s, so removing it here ends the USB probe loop once
		// the activity is gone.
		handler.removeMessages(101);

		if (serviceManager != null && serviceManager.isBound()) {
			serviceManager.unbind();
		}
	}
	
	/**
	 * Recomputes every summary and enabled state from the stored preferences each time the screen
	 * comes back, rescans the log folder and then registers the change listener.
	 */
	@Override
	public void onResume(){
		super.onResume();

		nmeaEnabled = preferences.getBoolean("nmea_enabled", false);

		// The source value is looked up in nmea_sourceValues and its index used in the parallel
		// display array nmea_source. An unknown value gives indexOf -1, so get(-1) throws
		// IndexOutOfBoundsException and the catch below takes over.
		try {
			List<String> sourceOptions = Arrays.asList(getResources().getStringArray(R.array.nmea_sourceValues));
			int index = sourceOptions.indexOf(preferences.getString("nmea_source", getString(R.string.nmea_settings_default_nmea_source)));
	
			List<String> sourceOptionsName = Arrays.asList(getResources().getStringArray(R.array.nmea_source));
			sourcePreference.setSummary(sourceOptionsName.get(index));
		} catch (IndexOutOfBoundsException e) {
			// must change the save nmea source preference
			List<String> sourceOptions = Arrays.asList(getResources().getStringArray(R.array.nmea_sourceValues));
			// The fallback takes the last entry of both arrays and stores it as the new source.
			// For values {a, b, c} and a stored "x", "c" is written and the last display name is
			// shown.
			int indexLoc = sourceOptions.size() - 1;
			String value = sourceOptions.get(indexLoc);
			editor.putString("nmea_source", value);
			editor.commit();
	
			List<String> sourceOptionsName = Arrays.asList(getResources().getStringArray(R.array.nmea_source));
			String valueName = sourceOptionsName.get(sourceOptionsName.size()-1);
	
			sourcePreference.setSummary(valueName);
		}
		
		// Summaries first show the stored values or the resource defaults; the source branches
		// below may overwrite them with fixed values.
		protocolPreference.setSummary(preferences.getString("protocol", getString(R.string.nmea_settings_default_protocol)));
		serverIpPreference.setSummary(preferences.getString("server_ip_address", getString(R.string.nmea_settings_default_ip_address)));
		portPreference.setSummary(preferences.getString("port", getString(R.string.nmea_settings_default_port)));
	
		// Selecting a specific NMEA source can set a lot of configuration options, show it in the UI
		String source = preferences.getString("nmea_source", getString(R.string.nmea_settings_default_nmea_source));
		// Sources are matched case-insensitively. setText and setValue store their values as well
		// as showing them, so a predefined source overwrites whatever address, port or protocol
		// the user typed before.
		String protocol = preferences.getString("protocol", getString(R.string.nmea_settings_default_protocol));
		// NKE fixes the address and port but leaves the protocol selectable; any stored protocol
		// other than exactly "TCP", such as "tcp", is normalised to UDP because equals is
		// case-sensitive.
		if (source.equalsIgnoreCase("NKE")) {
			serverIpPreference.setText(getString(R.string.nmea_settings_nke_server_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_nke_server_port));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_nke_server_ip_address));
			serverIpPreference.setEnabled(false);
			portPreference.setSummary(getString(R.string.nmea_settings_nke_server_port));
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
			protocolPreference.setEnabled(true);
			
			if (preferences.getString("protocol", getString(R.string.nmea_settings_default_protocol)).equals("TCP")) {
				protocolPreference.setValue("TCP");
				protocolPreference.setSummary("TCP");
			} else {
				protocolPreference.setValue("UDP");
				protocolPreference.setSummary("UDP");				
			}
		} else if (source.equalsIgnoreCase("MiniPlex")) {
			// MiniPlex follows the same pattern as NKE: fixed address and port, with the protocol
			// left to the user as TCP or UDP.
			serverIpPreference.setText(getString(R.string.nmea_settings_shipmodul_server_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_shipmodul_server_port));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_shipmodul_server_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_shipmodul_server_port));
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
			protocolPreference.setEnabled(true);
			
			if (preferences.getString("protocol", getString(R.string.nmea_settings_default_protocol)).equals("TCP")) {
				protocolPreference.setValue("TCP");
				protocolPreference.setSummary("TCP");
			} else {
				protocolPreference.setValue("UDP");
				protocolPreference.setSummary("UDP");				
			}
		} else if (source.equalsIgnoreCase("vYacht")) {
			// vYacht fixes all three values, with TCP locked.
			serverIpPreference.setText(getString(R.string.nmea_settings_vyacht_server_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_vyacht_server_port));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_vyacht_server_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_vyacht_server_port));
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
			protocolPreference.setValue("TCP");
			protocolPreference.setSummary("TCP");
			protocolPreference.setEnabled(false);
		} else if (source.equalsIgnoreCase("VesperMarine")) {
			// VesperMarine fixes all three values, with TCP locked.
			serverIpPreference.setText(getString(R.string.nmea_settings_vespermarine_server_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_vespermarine_server_port));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_vespermarine_server_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_vespermarine_server_port));
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
			protocolPreference.setValue("TCP");
			protocolPreference.setSummary("TCP");
			protocolPreference.setEnabled(false);
		} else if (source.equalsIgnoreCase("YachtDevices")) {
			// YachtDevices takes its address from its own resource but picks the port by the
			// stored protocol: UDP, in any case, gives the gmn UDP port and anything else the gmn
			// TCP port. The protocol stays selectable.
			serverIpPreference.setText(getString(R.string.nmea_settings_yacht_devices_server_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_yacht_devices_server_port));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_yacht_devices_server_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_yacht_devices_server_port));
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);

			if (protocol.equalsIgnoreCase("UDP")) {
				portPreference.setText(getString(R.string.nmea_settings_gmn_server_port_udp));
				portPreference.setSummary(getString(R.string.nmea_settings_gmn_server_port_udp));
			} else {
				portPreference.setText(getString(R.string.nmea_settings_gmn_server_port_tcp));
				portPreference.setSummary(getString(R.string.nmea_settings_gmn_server_port_tcp));
			}
			protocolPreference.setEnabled(true);
		} else if (source.equalsIgnoreCase("Optimizer")) {
			// Optimizer enables the address only for the time of the update; the branch ends with
			// address and port locked, the protocol selectable and the port chosen by protocol as
			// for YachtDevices.
			serverIpPreference.setEnabled(true);
			serverIpPreference.setText(getString(R.string.nmea_settings_gmn_server_ip_address));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_gmn_server_ip_address));
			
			if (protocol.equalsIgnoreCase("UDP")) {
				portPreference.setText(getString(R.string.nmea_settings_gmn_server_port_udp));
				portPreference.setSummary(getString(R.string.nmea_settings_gmn_server_port_udp));
			} else {
				portPreference.setText(getString(R.string.nmea_settings_gmn_server_port_tcp));
				portPreference.setSummary(getString(R.string.nmea_settings_gmn_server_port_tcp));
			}
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
			protocolPreference.setEnabled(true);
		} else if (source.equalsIgnoreCase("Log")) {
			// Log locks everything to the log reader address and UDP port.
			serverIpPreference.setText(getString(R.string.nmea_settings_log_reader_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_log_reader_port_udp));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_log_reader_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_log_reader_port_udp));
			protocolPreference.setValue("UDP");
			protocolPreference.setSummary("UDP");
			protocolPreference.setEnabled(false);
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
		} else if (source.equalsIgnoreCase("AIS_Share")) {
			// AIS_Share locks everything to its own address and port over UDP.
			serverIpPreference.setText(getString(R.string.nmea_settings_aisshare_server_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_aisshare_server_port));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_aisshare_server_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_aisshare_server_port));
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
			protocolPreference.setValue("UDP");
			protocolPreference.setSummary("UDP");
			protocolPreference.setEnabled(false);
		} else if (source.equalsIgnoreCase("dAISy")) {
			// dAISy locks the connection fields and also starts the USB probe loop.
			serverIpPreference.setText(getString(R.string.nmea_settings_daisy_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_daisy_port_udp));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_daisy_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_daisy_port_udp));
			protocolPreference.setValue("UDP");
			protocolPreference.setSummary("UDP");
			protocolPreference.setEnabled(false);
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
			// Removing before sending keeps a single probe chain running even when onResume
			// repeats while one is still pending.
			handler.removeMessages(101);
			handler.sendEmptyMessage(101);
		} else if (source.equalsIgnoreCase("DK_Innovation")) {
			// DK_Innovation fixes all three values, with TCP locked.
			serverIpPreference.setText(getString(R.string.nmea_settings_dkinnovation_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_dkinnovation_server_port));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_dkinnovation_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_dkinnovation_server_port));
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
			protocolPreference.setValue("TCP");
			protocolPreference.setSummary("TCP");
			protocolPreference.setEnabled(false);
		} else if (source.equalsIgnoreCase("Digital_Yacht")) {
			// Digital_Yacht presets UDP but leaves the protocol selectable.
			serverIpPreference.setText(getString(R.string.nmea_settings_digital_yacht_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_digital_yacht_server_port));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_digital_yacht_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_digital_yacht_server_port));
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
			protocolPreference.setValue("UDP");
			protocolPreference.setSummary("UDP");
			protocolPreference.setEnabled(true);
		} else if (source.equalsIgnoreCase("teamSurv")) {
			// teamSurv presets UDP but leaves the protocol selectable.
			serverIpPreference.setText(getString(R.string.nmea_settings_team_surv_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_team_surv_server_port));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_team_surv_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_team_surv_server_port));
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
			protocolPreference.setValue("UDP");
			protocolPreference.setSummary("UDP");
			protocolPreference.setEnabled(true);
		} else if (source.equalsIgnoreCase("Digital_Yacht_Demo")) {
			// Digital_Yacht_Demo fixes all three values, with TCP locked.
			serverIpPreference.setText(getString(R.string.nmea_settings_digital_yacht_demo_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_digital_yacht_demo_port));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_digital_yacht_demo_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_digital_yacht_demo_port));
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
			protocolPreference.setValue("TCP");
			protocolPreference.setSummary("TCP");
			protocolPreference.setEnabled(false);
		} else if (source.equalsIgnoreCase("Ultrasonic")) {
			// Ultrasonic sets the protocol text to "Bluetooth LE" and locks it, so the address and
			// port shown come only from resources.
			serverIpPreference.setText(getString(R.string.nmea_settings_ultrasonic_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_ultrasonic_server_port));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_ultrasonic_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_ultrasonic_server_port));
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
			protocolPreference.setValue("Bluetooth LE");
			protocolPreference.setSummary("Bluetooth LE");
			protocolPreference.setEnabled(false);
			// Test if we already have selected and saved a BLE device, start configuration if need be
			if (preferences.getString("mDeviceAddress", "").equals("") && !ultrasonicSetupLaunched) {
				// The setup screen opens only when no device address has been stored and this
				// instance has not opened it yet; the flag is never cleared, so it opens at most
				// once per activity instance.
				ultrasonicSetupLaunched = true;
				Intent intent = new Intent(NMEASettingsActivity.this, UltrasonicSettingsActivity.class);
				startActivity(intent);
			}
		} else if (source.equalsIgnoreCase("BandG_Zeus3")) {
			// BandG_Zeus3 presets the address but leaves it editable; port and TCP are locked.
			serverIpPreference.setText(getString(R.string.nmea_settings_bandg_zeus3_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_bandg_zeus3_server_port));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_bandg_zeus3_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_bandg_zeus3_server_port));
			serverIpPreference.setEnabled(true);
			portPreference.setEnabled(false);
			protocolPreference.setValue("TCP");
			protocolPreference.setSummary("TCP");
			protocolPreference.setEnabled(false);
		} else if (source.equalsIgnoreCase("Comar")) {
			// Comar fixes all three values, with TCP locked.
			serverIpPreference.setText(getString(R.string.nmea_settings_comar_ip_address));
			portPreference.setText(getString(R.string.nmea_settings_comar_port));
			serverIpPreference.setSummary(getString(R.string.nmea_settings_comar_ip_address));
			portPreference.setSummary(getString(R.string.nmea_settings_comar_port));
			serverIpPreference.setEnabled(false);
			portPreference.setEnabled(false);
			protocolPreference.setValue("TCP");
			protocolPreference.setSummary("TCP");
			protocolPreference.setEnabled(false);
		} else { // Custom settings
			// Any unlisted source is treated as custom: the stored values are kept and all three
			// fields are editable.
			protocolPreference.setEnabled(true);
			serverIpPreference.setEnabled(true);
			portPreference.setEnabled(true);
		}
		
		// add in an array all the log file names into the "log_file" ListPreference
		File dir = new File(SailGribApp.getAppBasePath() + "/sailgrib/nmea/");
		
		// mkdirs creates the log folder and any missing parents; a SecurityException is only
		// logged, and the dir.exists check below then decides whether entries are built.
		try {
			dir.mkdirs();
		} catch (SecurityException e) {
			Log.e(LOG_TAG, e.getMessage() + "");
		}
		// A file is accepted when its name contains ".nmea" or ".txt" anywhere, not only at the
		// end, so "run.txt.bak" is listed too.
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				File f = new File(dir, name);
				return name.contains(".nmea") || name.contains(".txt");
			}
		};
		// Stays null when the folder does not exist or cannot be listed, in which case the list
		// preference gets null entries.
		CharSequence[] logEntries = null;

		if (dir.exists()) {
			// listFiles returns null when the folder cannot be read or is not a directory; only a
			// toast is shown then.
			File[] files = dir.listFiles(filter);
			if (files == null){
				Toast.makeText(this, getString(R.string.nmea_settings_message_no_log_file), Toast.LENGTH_LONG).show();
			} else if (files.length > 0) {
				// Sort files by name, case-insensitive
				Arrays.sort(files, new Comparator() {
					// Sorting compares lowercased names, so "b.nmea" and "A.txt" come out as
					// "A.txt", "b.nmea".
					public int compare(Object o1, Object o2) {

						return compareFiles((File) o1, (File) o2);
					}

					private int compareFiles(File file1, File file2) {
						return String.valueOf(file1.getName().toLowerCase())
								.compareTo(file2.getName().toLowerCase());
					}
				});
				// The bare file names serve as both labels and values, so log_file stores a name
				// without its folder.
				logEntries = new CharSequence[files.length];
				for (int i = 0; i < files.length; i++) {
					logEntries[i] = files[i].getName();
				}
			} 
			else{
				
				// With an empty folder a single placeholder holding the no-file message is
				// offered; choosing it stores that message text as log_file.
				logEntries = new CharSequence[1];
				logEntries[0] = getString(R.string.nmea_settings_message_no_log_file);
				Toast.makeText(this, getString(R.string.nmea_settings_message_no_log_file), Toast.LENGTH_LONG).show();	
				
			}
		}

		logFilePreference.setEntries(logEntries);
		logFilePreference.setEntryValues(logEntries);

		// Shows the stored file name, or an empty summary when none is stored.
		logFilePreference.setSummary(preferences.getString("log_file", ""));
		
		// This block only disables; the widgets are enabled again in onSharedPreferenceChanged
		// when nmea_enabled turns true.
		if (!nmeaEnabled) {
			getPreferenceScreen().findPreference("overwite_speed_course_through_water").setEnabled(false);
			getPreferenceScreen().findPreference("log_nmea_txt").setEnabled(false);
			getPreferenceScreen().findPreference("keep_screen_on").setEnabled(false);
			getPreferenceScreen().findPreference("nmea_source").setEnabled(false);
			getPreferenceScreen().findPreference("protocol").setEnabled(false);
			getPreferenceScreen().findPreference("server_ip_address").setEnabled(false);
			getPreferenceScreen().findPreference("port").setEnabled(false);
			getPreferenceScreen().findPreference("nmea_start").setEnabled(false);
			getPreferenceScreen().findPreference("debug_nmea_stats").setEnabled(false);
			getPreferenceScreen().findPreference("debug_nmea_sentences").setEnabled(false);
			getPreferenceScreen().findPreference("nmea_log_reader_mode").setEnabled(false);
			getPreferenceScreen().findPreference("log_file").setEnabled(false);
			getPreferenceScreen().findPreference("nmea_set_nke_parameters").setEnabled(false);
			getPreferenceScreen().findPreference("nmea_set_ultrasonic_parameters").setEnabled(false);
			getPreferenceScreen().findPreference("layline_current_type").setEnabled(false);
		} 
		
		// The listener is registered here and removed only in onDestroy.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		
	}

	/**
	 * Reacts to single preference changes by key. The preferences parameter hides the field of the
	 * same name inside this method. The branches for source, protocol, address and port mark the
	 * service for stopping and reset the start button, since the connection settings have changed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences,
			String key) {
		// Turning NMEA on re-enables the widgets and shows the Wi-Fi dialogs; turning it off stops
		// the service and disables everything.
		if (key.equals("nmea_enabled")) {
			nmeaEnabled = preferences.getBoolean("nmea_enabled", false);
			String source = preferences.getString("nmea_source", getString(R.string.nmea_settings_default_nmea_source));
			if (nmeaEnabled) {
				getPreferenceScreen().findPreference("overwite_speed_course_through_water").setEnabled(true);
				getPreferenceScreen().findPreference("log_nmea_txt").setEnabled(true);
				getPreferenceScreen().findPreference("keep_screen_on").setEnabled(true);
				getPreferenceScreen().findPreference("nmea_source").setEnabled(true);
				getPreferenceScreen().findPreference("protocol").setEnabled(true);
				// The address and port fields are unlocked only for sources outside this list; the
				// test is case-insensitive.
				if (source.equalsIgnoreCase("NKE") || 
					source.equalsIgnoreCase("MiniPlex") || 
						source.equalsIgnoreCase("vYacht") || 
						source.equalsIgnoreCase("VesperMarine") || 
							source.equalsIgnoreCase("YachtDevices") || 
								source.equalsIgnoreCase("Optimizer") || 
									source.equalsIgnoreCase("AIS_Share") || 
										source.equalsIgnoreCase("dAISy") || 
											source.equalsIgnoreCase("Log")) {
					// Predefined sources keep address and port disabled
				} else { // Custom settings
							getPreferenceScreen().findPreference("server_ip_address").setEnabled(true);
							getPreferenceScreen().findPreference("port").setEnabled(true);
				}
				getPreferenceScreen().findPreference("nmea_start").setEnabled(true);
				getPreferenceScreen().findPreference("debug_nmea_stats").setEnabled(true);
				getPreferenceScreen().findPreference("debug_nmea_sentences").setEnabled(true);
				getPreferenceScreen().findPreference("nmea_log_reader_mode").setEnabled(true);
				getPreferenceScreen().findPreference("log_file").setEnabled(true);
				getPreferenceScreen().findPreference("nmea_set_nke_parameters").setEnabled(true);
				getPreferenceScreen().findPreference("nmea_set_ultrasonic_parameters").setEnabled(true);
				getPreferenceScreen().findPreference("layline_current_type").setEnabled(true);

				// An empty SSID selects the not-connected text; otherwise the message names the
				// connected network.
				WifiReceiver wifi = new WifiReceiver();
				Log.d(LOG_TAG, " WifiReceiver SSID" + wifi.getSSID());
				String message = getString(R.string.nmea_settings_messages_wifi_ssid_text_not_connected);
				if (wifi.getSSID().length() >0) {
					message = getString(R.string.nmea_settings_messages_wifi_ssid_text_connected) + wifi.getSSID() + "\n" + 
							getString(R.string.nmea_settings_messages_wifi_ssid_text_connected_1);
				}

				// pop up window here to indicate the SSID Name
				if (!isFinishing()) {
					// The dialog is built only when the activity is not finishing, so it is never
					// attached to a window that is going away.
					AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
					alertDlg.setTitle(getString(R.string.nmea_settings_messages_wifi_ssid_title));
					alertDlg.setMessage(message);
					// The negative button opens the system Wi-Fi settings; the result comes back
					// to onActivityResult, which only forwards it.
					alertDlg.setNegativeButton(getString(R.string.nmea_settings_messages_wifi_ssid_button_negative),
						new android.content.DialogInterface.OnClickListener() {                          
							public void onClick(DialogInterface dialog, int which) {
								
					        	Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					        	startActivityForResult(intent, 0x1);   
							}
						});
					// The positive button opens a second dialog naming the chosen source and the
					// SSID read again at click time; its only button just dismisses it.
					alertDlg.setPositiveButton(getString(R.string.nmea_settings_messages_wifi_ssid_button_positive),
							new android.content.DialogInterface.OnClickListener() {                          
	                    public void onClick(DialogInterface dialog, int which) {
	                    	
							WifiReceiver wifi = new WifiReceiver();
							String message = getString(R.string.nmea_settings_messages_wifi_ssid_text_nmea_source) + source + "\n" + 
												getString(R.string.nmea_settings_messages_wifi_ssid_text_nmea_source_1) + 
												wifi.getSSID();
							AlertDialog.Builder alertDlg1 = new AlertDialog.Builder(context);
							alertDlg1.setTitle(getString(R.string.nmea_settings_messages_wifi_ssid_source_title));
							alertDlg1.setMessage(message);
							alertDlg1.setPositiveButton(getString(R.string.nmea_settings_messages_wifi_ssid_button_positive_1),
									new android.content.DialogInterface.OnClickListener() {                          
							public void onClick(DialogInterface dialog, int which) { 
	
									}
							});
							alertDlg1.show();
	                    }
					});
					alertDlg.show();
				}
				
				} else {					
				// stop now the current service
				editor.putBoolean("stop_nmea_service", true);
				// stop_nmea_service is only written in this class, never read here; the commit
				// stores it before the widgets change.
				editor.commit();
				
				debugSentencesPreference.setSummary(getString(R.string.nmea_settings_summary_last_received_nmea_sentence));
				debugStatsPreference.setSummary(getString(R.string.nmea_settings_summary_debug_nmea_stats));
				
				// The started flag and the button label go back to the stopped state together, so
				// the next click flips the flag to true and starts.
				editor.putBoolean("nmea_service_started", false);
				editor.commit(); // very important commit of these changes
				
				nmeaStartPreference.setTitle(getString(R.string.nmea_settings_title_nmea_start));
				nmeaStartPreference.setSummary(getString(R.string.nmea_settings_summary_nmea_start));

				getPreferenceScreen().findPreference("overwite_speed_course_through_water").setEnabled(false);
				getPreferenceScreen().findPreference("log_nmea_txt").setEnabled(false);
				getPreferenceScreen().findPreference("keep_screen_on").setEnabled(false);
				getPreferenceScreen().findPreference("nmea_source").setEnabled(false);
				getPreferenceScreen().findPreference("protocol").setEnabled(false);
				getPreferenceScreen().findPreference("server_ip_address").setEnabled(false);
				getPreferenceScreen().findPreference("port").setEnabled(false);
				getPreferenceScreen().findPreference("nmea_start").setEnabled(false);
				getPreferenceScreen().findPreference("debug_nmea_stats").setEnabled(false);
				getPreferenceScreen().findPreference("debug_nmea_sentences").setEnabled(false);
				getPreferenceScreen().findPreference("nmea_log_reader_mode").setEnabled(false);
				getPreferenceScreen().findPreference("log_file").setEnabled(false);
				getPreferenceScreen().findPreference("nmea_set_nke_parameters").setEnabled(false);
				getPreferenceScreen().findPreference("nmea_set_ultrasonic_parameters").setEnabled(false);
				getPreferenceScreen().findPreference("layline_current_type").setEnabled(false);
				editor.putString("gps_source", "0");
				editor.commit();
			}
		} else if (key.equals("nmea_source")) {
			// stop now the current service		
			editor.putBoolean("stop_nmea_service", true);
			// A new source invalidates the running connection, so the service is marked to stop
			// before the new defaults are applied.
			editor.commit();
			
			debugSentencesPreference.setSummary(getString(R.string.nmea_settings_summary_last_received_nmea_sentence));
			debugStatsPreference.setSummary(getString(R.string.nmea_settings_summary_debug_nmea_stats));
			
			editor.putBoolean("nmea_service_started", false);
			editor.commit(); // very important commit of these changes
			
			nmeaStartPreference.setTitle(getString(R.string.nmea_settings_title_nmea_start));
			nmeaStartPreference.setSummary(getString(R.string.nmea_settings_summary_nmea_start));
			
			String source = preferences.getString("nmea_source", getString(R.string.nmea_settings_default_nmea_source));
			String protocol = preferences.getString("protocol", getString(R.string.nmea_settings_default_protocol));
			// Uses the same index lookup and last-entry fallback as onResume.
			try {
				List<String> sourceOptions = Arrays.asList(getResources().getStringArray(R.array.nmea_sourceValues));
				int index = sourceOptions.indexOf(preferences.getString("nmea_source", getString(R.string.nmea_settings_default_nmea_source)));
	
				List<String> sourceOptionsName = Arrays.asList(getResources().getStringArray(R.array.nmea_source));
				sourcePreference.setSummary(sourceOptionsName.get(index));
			} catch (IndexOutOfBoundsException e) {
				// must change the save nmea source preference
				List<String> sourceOptions = Arrays.asList(getResources().getStringArray(R.array.nmea_sourceValues));
				int indexLoc = sourceOptions.size() - 1;
				String value = sourceOptions.get(indexLoc);
				editor.putString("nmea_source", value);
				editor.commit();
	
				List<String> sourceOptionsName = Arrays.asList(getResources().getStringArray(R.array.nmea_source));
				String valueName = sourceOptionsName.get(sourceOptionsName.size()-1);
	
				sourcePreference.setSummary(valueName);
			}
			// The per-source table below matches onResume for most sources, but YachtDevices here
			// forces TCP instead of choosing the port by protocol, Digital_Yacht keeps the stored
			// protocol, and Ultrasonic does not open its setup screen. Because the listener is
			// registered, each changed value stored by setText or setValue comes back through this
			// method under its own key.
			if (source.equalsIgnoreCase("NKE")) {
				serverIpPreference.setText(getString(R.string.nmea_settings_nke_server_ip_address));
				portPreference.setText(getString(R.string.nmea_settings_nke_server_port));
				serverIpPreference.setSummary(getString(R.string.nmea_settings_nke_server_ip_address));
				portPreference.setSummary(getString(R.string.nmea_settings_nke_server_port));
				serverIpPreference.setEnabled(false);
				portPreference.setEnabled(false);
				protocolPreference.setEnabled(true);
				
				if (preferences.getString("protocol", getString(R.string.nmea_settings_default_protocol)).equals("TCP")) {
					protocolPreference.setValue("TCP");
					protocolPreference.setSummary("TCP");
				} else {
					protocolPreference.setValue("UDP");
					protocolPreference.setSummary("UDP");				
				}
			} else if (source.equalsIgnoreCase("MiniPlex")) {
				serverIpPreference.setText(getString(R.string.nmea_settings_shipmodul_server_ip_address));
				portPreference.setText(getString(R.string.nmea_settings_shipmodul_server_port));
				serverIpPreference.setSummary(getString(R.string.nmea_settings_shipmodul_server_ip_address));
				portPreference.setSummary(getString(R.string.nmea_settings_shipmodul_server_port));
				serverIpPreference.setEnabled(false);
				portPreference.setEnabled(false);
				protocolPreference.setEnabled(true);
				
				if (preferences.getString("protocol", getString(R.string.nmea_settings_default_protocol)).equals("TCP")) {
					protocolPreference.setValue("TCP");
					protocolPreference.setSummary("TCP");
				} else {
					protocolPreference.setValue("UDP");
					protocolPreference.setSummary("UDP");				
					}
				} else if (source.equalsIgnoreCase("vYacht")) {
					serverIpPreference.setText(getString(R.string.nmea_settings_vyacht_server_ip_address));
					portPreference.setText(getString(R.string.nmea_settings_vyacht_server_port));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_vyacht_server_ip_address));
					portPreference.setSummary(getString(R.string.nmea_settings_vyacht_server_port));
					serverIpPreference.setEnabled(false);
					portPreference.setEnabled(false);
					protocolPreference.setValue("TCP");
					protocolPreference.setSummary("TCP");
					protocolPreference.setEnabled(false);
				} else if (source.equalsIgnoreCase("VesperMarine")) {
					serverIpPreference.setText(getString(R.string.nmea_settings_vespermarine_server_ip_address));
					portPreference.setText(getString(R.string.nmea_settings_vespermarine_server_port));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_vespermarine_server_ip_address));
					portPreference.setSummary(getString(R.string.nmea_settings_vespermarine_server_port));
					serverIpPreference.setEnabled(false);
					portPreference.setEnabled(false);
					protocolPreference.setValue("TCP");
					protocolPreference.setSummary("TCP");
					protocolPreference.setEnabled(false);
				} else if (source.equalsIgnoreCase("YachtDevices")) {
					serverIpPreference.setText(getString(R.string.nmea_settings_yacht_devices_server_ip_address));
					portPreference.setText(getString(R.string.nmea_settings_yacht_devices_server_port));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_yacht_devices_server_ip_address));
					portPreference.setSummary(getString(R.string.nmea_settings_yacht_devices_server_port));
					serverIpPreference.setEnabled(false);
					portPreference.setEnabled(false);
					protocolPreference.setValue("TCP");
					protocolPreference.setSummary("TCP");
					protocolPreference.setEnabled(true);
				} else if (source.equalsIgnoreCase("Optimizer")) {
					serverIpPreference.setEnabled(true);
					serverIpPreference.setText(getString(R.string.nmea_settings_gmn_server_ip_address));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_gmn_server_ip_address));
					
					if (protocol.equalsIgnoreCase("UDP")) {
						portPreference.setText(getString(R.string.nmea_settings_gmn_server_port_udp));
						portPreference.setSummary(getString(R.string.nmea_settings_gmn_server_port_udp));
					} else {
						portPreference.setText(getString(R.string.nmea_settings_gmn_server_port_tcp));
						portPreference.setSummary(getString(R.string.nmea_settings_gmn_server_port_tcp));
					}
					serverIpPreference.setEnabled(false);
					portPreference.setEnabled(false);
					protocolPreference.setEnabled(true);
				} else if (source.equalsIgnoreCase("Log")) {
					serverIpPreference.setText(getString(R.string.nmea_settings_log_reader_ip_address));
					portPreference.setText(getString(R.string.nmea_settings_log_reader_port_udp));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_log_reader_ip_address));
					portPreference.setSummary(getString(R.string.nmea_settings_log_reader_port_udp));
					protocolPreference.setValue("UDP");
					protocolPreference.setSummary("UDP");
					protocolPreference.setEnabled(false);
					serverIpPreference.setEnabled(false);
					portPreference.setEnabled(false);
				} else if (source.equalsIgnoreCase("AIS_Share")) {
					serverIpPreference.setText(getString(R.string.nmea_settings_aisshare_server_ip_address));
					portPreference.setText(getString(R.string.nmea_settings_aisshare_server_port));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_aisshare_server_ip_address));
					portPreference.setSummary(getString(R.string.nmea_settings_aisshare_server_port));
					serverIpPreference.setEnabled(false);
					portPreference.setEnabled(false);
					protocolPreference.setValue("UDP");
					protocolPreference.setSummary("UDP");
					protocolPreference.setEnabled(false);
					serverIpPreference.setEnabled(false);
				} else if (source.equalsIgnoreCase("dAISy")) {
					serverIpPreference.setText(getString(R.string.nmea_settings_daisy_ip_address));
					portPreference.setText(getString(R.string.nmea_settings_daisy_port_udp));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_daisy_ip_address));
					portPreference.setSummary(getString(R.string.nmea_settings_daisy_port_udp));
					protocolPreference.setValue("UDP");
					protocolPreference.setSummary("UDP");
					protocolPreference.setEnabled(false);
					serverIpPreference.setEnabled(false);
					portPreference.setEnabled(false);
					handler.removeMessages(101);
					handler.sendEmptyMessage(101);
				} else if (source.equalsIgnoreCase("DK_Innovation")) {
					serverIpPreference.setText(getString(R.string.nmea_settings_dkinnovation_ip_address));
					portPreference.setText(getString(R.string.nmea_settings_dkinnovation_server_port));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_dkinnovation_ip_address));
					portPreference.setSummary(getString(R.string.nmea_settings_dkinnovation_server_port));
					serverIpPreference.setEnabled(false);
					portPreference.setEnabled(false);
					protocolPreference.setValue("TCP");
					protocolPreference.setSummary("TCP");
					protocolPreference.setEnabled(false);
				} else if (source.equalsIgnoreCase("Digital_Yacht")) {
					serverIpPreference.setText(getString(R.string.nmea_settings_digital_yacht_ip_address));
					portPreference.setText(getString(R.string.nmea_settings_digital_yacht_server_port));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_digital_yacht_ip_address));
					portPreference.setSummary(getString(R.string.nmea_settings_digital_yacht_server_port));
					serverIpPreference.setEnabled(false);
					portPreference.setEnabled(false);
					protocolPreference.setEnabled(true);

					if (preferences.getString("protocol", getString(R.string.nmea_settings_default_protocol)).equals("TCP")) {
						protocolPreference.setValue("TCP");
						protocolPreference.setSummary("TCP");
					} else {
						protocolPreference.setValue("UDP");
						protocolPreference.setSummary("UDP");
					}
				} else if (source.equalsIgnoreCase("teamSurv")) {
					serverIpPreference.setText(getString(R.string.nmea_settings_team_surv_ip_address));
					portPreference.setText(getString(R.string.nmea_settings_team_surv_server_port));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_team_surv_ip_address));
					portPreference.setSummary(getString(R.string.nmea_settings_team_surv_server_port));
					serverIpPreference.setEnabled(false);
					portPreference.setEnabled(false);
					protocolPreference.setValue("UDP");
					protocolPreference.setSummary("UDP");
					protocolPreference.setEnabled(true);
				} else if (source.equalsIgnoreCase("BandG_Zeus3")) {
					serverIpPreference.setText(getString(R.string.nmea_settings_bandg_zeus3_ip_address));
					portPreference.setText(getString(R.string.nmea_settings_bandg_zeus3_server_port));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_bandg_zeus3_ip_address));
					portPreference.setSummary(getString(R.string.nmea_settings_bandg_zeus3_server_port));
					serverIpPreference.setEnabled(true);
					portPreference.setEnabled(false);
					protocolPreference.setValue("TCP");
					protocolPreference.setSummary("TCP");
					protocolPreference.setEnabled(false);
				} else if (source.equalsIgnoreCase("Digital_Yacht_Demo")) {
					serverIpPreference.setText(getString(R.string.nmea_settings_digital_yacht_demo_ip_address));
					portPreference.setText(getString(R.string.nmea_settings_digital_yacht_demo_port));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_digital_yacht_demo_ip_address));
					portPreference.setSummary(getString(R.string.nmea_settings_digital_yacht_demo_port));
					serverIpPreference.setEnabled(false);
					portPreference.setEnabled(false);
					protocolPreference.setValue("TCP");
					protocolPreference.setSummary("TCP");
					protocolPreference.setEnabled(false);
				} else if (source.equalsIgnoreCase("Ultrasonic")) {
					serverIpPreference.setText(getString(R.string.nmea_settings_ultrasonic_ip_address));
					portPreference.setText(getString(R.string.nmea_settings_ultrasonic_server_port));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_ultrasonic_ip_address));
					portPreference.setSummary(getString(R.string.nmea_settings_ultrasonic_server_port));
					serverIpPreference.setEnabled(false);
					portPreference.setEnabled(false);
					protocolPreference.setValue("Bluetooth LE");
					protocolPreference.setSummary("Bluetooth LE");
					protocolPreference.setEnabled(false);
				} else if (source.equalsIgnoreCase("Comar")) {
					serverIpPreference.setText(getString(R.string.nmea_settings_comar_ip_address));
					portPreference.setText(getString(R.string.nmea_settings_comar_port));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_comar_ip_address));
					portPreference.setSummary(getString(R.string.nmea_settings_comar_port));
					serverIpPreference.setEnabled(false);
					portPreference.setEnabled(false);
					protocolPreference.setValue("TCP");
					protocolPreference.setSummary("TCP");
					protocolPreference.setEnabled(false);
				} else { // Custom settings
					protocolPreference.setEnabled(true);
					serverIpPreference.setEnabled(true);
					portPreference.setEnabled(true);
				}
		} else if (key.equals("protocol")) {
			// stop now the current service
			editor.putBoolean("stop_nmea_service", true);
			// A protocol change also resets the service state and the start button.
			editor.commit();
			
			debugSentencesPreference.setSummary(getString(R.string.nmea_settings_summary_last_received_nmea_sentence));
			debugStatsPreference.setSummary(getString(R.string.nmea_settings_summary_debug_nmea_stats));
			
			editor.putBoolean("nmea_service_started", false);
			editor.commit(); // very important commit of these changes
			
			nmeaStartPreference.setTitle(getString(R.string.nmea_settings_title_nmea_start));
			nmeaStartPreference.setSummary(getString(R.string.nmea_settings_summary_nmea_start));

			String protocol = preferences.getString("protocol", getString(R.string.nmea_settings_default_protocol));
			// The summary shows the stored text as it is; only Optimizer gets a new address and
			// port, chosen by the new protocol.
			protocolPreference.setSummary(protocol);
			
			String source = preferences.getString("nmea_source", getString(R.string.nmea_settings_default_nmea_source));
			if (source.equalsIgnoreCase("Optimizer")) {
				serverIpPreference.setText(getString(R.string.nmea_settings_gmn_server_ip_address));
				serverIpPreference.setSummary(getString(R.string.nmea_settings_gmn_server_ip_address));
				if (protocol.equalsIgnoreCase("UDP")) {
					portPreference.setText(getString(R.string.nmea_settings_gmn_server_port_udp));
					portPreference.setSummary(getString(R.string.nmea_settings_gmn_server_port_udp));
				} else {
					portPreference.setText(getString(R.string.nmea_settings_gmn_server_port_tcp));
					portPreference.setSummary(getString(R.string.nmea_settings_gmn_server_port_tcp));
				}
			}

		} else if (key.equals("server_ip_address")) {
			String host = preferences.getString("server_ip_address", getString(R.string.nmea_settings_nke_server_ip_address));
			if (!host.equalsIgnoreCase("localhost")) { // ok this is for the debugging when using a log file and simulating the nmea server without external nmea server present
				// stop now the current service
				editor.putBoolean("stop_nmea_service", true);
				// The service is marked to stop and the buttons reset only for hosts other than
				// "localhost".
				editor.commit();
				
				debugSentencesPreference.setSummary(getString(R.string.nmea_settings_summary_last_received_nmea_sentence));
				debugStatsPreference.setSummary(getString(R.string.nmea_settings_summary_debug_nmea_stats));
				
				editor.putBoolean("nmea_service_started", false);
				editor.commit(); // very important commit of these changes
				
				nmeaStartPreference.setTitle(getString(R.string.nmea_settings_title_nmea_start));
				nmeaStartPreference.setSummary(getString(R.string.nmea_settings_summary_nmea_start));
			
				// An address that fails validation is replaced by the NKE default address; that
				// replacement is stored and so returns through this method as a valid value.
				IPAddressValidator ip = new IPAddressValidator();
		
				if (ip.validate(preferences.getString("server_ip_address", getString(R.string.nmea_settings_nke_server_ip_address)))) {
					serverIpPreference.setSummary(preferences.getString("server_ip_address", getString(R.string.nmea_settings_nke_server_ip_address)));
				} else {
					serverIpPreference.setText(getString(R.string.nmea_settings_nke_server_ip_address));
					serverIpPreference.setSummary(getString(R.string.nmea_settings_nke_server_ip_address));
					Toast.makeText(SailGribApp.getAppContext(), getString(R.string.nmea_settings_invalid_ip_address), Toast.LENGTH_LONG).show();
				}
			}
		} else if (key.equals("port")) {
			// stop now the current service
			editor.putBoolean("stop_nmea_service", true);
			// A port change resets the service state like the other connection keys.
			editor.commit();
			
			debugSentencesPreference.setSummary(getString(R.string.nmea_settings_summary_last_received_nmea_sentence));
			debugStatsPreference.setSummary(getString(R.string.nmea_settings_summary_debug_nmea_stats));
			
			editor.putBoolean("nmea_service_started", false);
			editor.commit(); // very important commit of these changes
			
			nmeaStartPreference.setTitle(getString(R.string.nmea_settings_title_nmea_start));
			nmeaStartPreference.setSummary(getString(R.string.nmea_settings_summary_nmea_start));
			
			// An empty port is first replaced by the NKE default port, so the parse below never
			// sees an empty string.
			if (preferences.getString("port", getString(R.string.nmea_settings_default_port)).length() == 0) {
				editor.putString("port", getString(R.string.nmea_settings_nke_server_port));
				editor.commit();
			}
			// Non-digit text, text too large for an int, or a value above 65535, for example
			// 70000, is replaced by the default port and a toast is shown.
			boolean invalidPort;
			// Only parse failures and values above 65535 count as invalid here; an accepted value
			// is shown as typed.
			try {
				invalidPort = Integer.parseInt(preferences.getString("port", getString(R.string.nmea_settings_default_port))) > 65535;
			} catch (NumberFormatException e) {
				invalidPort = true;
			}
			if (invalidPort) {
				portPreference.setText(getString(R.string.nmea_settings_nke_server_port));
				portPreference.setSummary(getString(R.string.nmea_settings_nke_server_port));
				Toast.makeText(SailGribApp.getAppContext(), getString(R.string.nmea_settings_invalid_port), Toast.LENGTH_LONG).show();
			} else {
				portPreference.setSummary(preferences.getString("port", getString(R.string.nmea_settings_default_port)));
			}
		} else if (key.equalsIgnoreCase("log_file")) {
			// Shows the name of the newly chosen log file.
			logFilePreference.setSummary(preferences.getString("log_file", ""));
		} else if (key.equalsIgnoreCase("nmea_log_reader_mode")) {
			if (preferences.getBoolean("nmea_log_reader_mode", false)) {
				// Saving the previous values for the user before changing it
				editor.putString("nmea_source_back", preferences.getString("nmea_source", getString(R.string.nmea_settings_default_nmea_source)));
				// The four connection values are copied into the _back keys each time the mode is
				// switched on, even when the source is already Log, so the backup then holds the
				// Log values.
				editor.putString("protocol_back", preferences.getString("protocol", getString(R.string.nmea_settings_default_protocol)));
				editor.putString("server_ip_address_back", preferences.getString("server_ip_address", getString(R.string.nmea_settings_nke_server_ip_address)));
				editor.putString("port_back", preferences.getString("port", getString(R.string.nmea_settings_default_port)));
				editor.commit();

				if (!preferences.getString("nmea_source", getString(R.string.nmea_settings_default_nmea_source)).equalsIgnoreCase("Log")) {
					//  set nmea source preference to Logfile
					editor.putString("nmea_source", "Log");
					// The connection is redirected to the local UDP endpoint that the localhost
					// branch for server_ip_address leaves untouched.
					editor.putString("protocol", "UDP");
					editor.putString("server_ip_address", "localhost");
					editor.putString("port", "11121");
					editor.commit();
				}
				
				// Before going into the Log Reader Mode, clear the AIS position report log
				(new DB_AIS_Target()).clearPositionReportLog();
								
				// Fewer than 4 characters, such as an empty string, counts as no file chosen and
				// shows a short toast.
				String fullLogFilePath = SailGribApp.getAppBasePath().getAbsolutePath();
				if (preferences.getString("log_file", "").length() < 4){ // if there is no "log_file" preference selected then show a message
					// Cancelling the previous toast keeps messages from piling up.
					if (toast != null) toast.cancel();
					this.toast = Toast.makeText(activity, R.string.nmea_no_log_file_selected_message, Toast.LENGTH_SHORT);
					this.toast.show();
				}
			} else {
				// set it back to what the user wanted.
				editor.putString("nmea_source", preferences.getString("nmea_source_back", getString(R.string.nmea_settings_default_nmea_source)));
				// Switching the mode off restores the backed-up values; missing backups fall back
				// to resource defaults, with the NKE address and port for address and port, and
				// then the service is stopped.
				editor.putString("protocol", preferences.getString("protocol_back", getString(R.string.nmea_settings_default_protocol)));
				editor.putString("server_ip_address", preferences.getString("server_ip_address_back", getString(R.string.nmea_settings_nke_server_ip_address)));
				editor.putString("port", preferences.getString("port_back", getString(R.string.nmea_settings_nke_server_port)));
				editor.commit();
				stopNmeaService();
			}
		} else if (key.equalsIgnoreCase("layline_current_type")){
			// Same index mapping as in onCreate: the stored string is parsed and used as an index
			// into the array.
			String[] temp_array = getResources().getStringArray(R.array.layline_current_type);
			laylineTypePreference.setSummary(temp_array[Integer.parseInt(preferences.getString("layline_current_type", "1"))]);
		} else if (key.equals("boat_smoothing")) {
			// A stored 0 is pushed back to 1 on the slider before the summary is built; the wind
			// branch below does the same.
			if (preferences.getInt("boat_smoothing", 10) == 0)
				boatSmoothingPreference.setProgress(1);
			int boatSmoothing = preferences.getInt("boat_smoothing", 10);
			boatSmoothingPreference.setSummary(getString(R.string.nmea_settings_summary_boat_smoothing).replace("$1", boatSmoothing + ""));
		} else if (key.equals("wind_smoothing")) {
			if (preferences.getInt("wind_smoothing", 10) == 0)
				windSmoothingPreference.setProgress(1);
			int windSmoothing = preferences.getInt("wind_smoothing", 10);
			windSmoothingPreference.setSummary(getString(R.string.nmea_settings_summary_wind_smoothing).replace("$1", windSmoothing + ""));
		} else if (key.equals("keep_screen_on")) {
			// keep_screen_on defaults to true, so a missing value acquires the screen-dim wake
			// lock.
			if (preferences.getBoolean("keep_screen_on", true)) {
				SailGribApp.acquireScreenDimWakeLock();
				Log.i(LOG_TAG, "Screen Dim wakelock acquired.");
			} else {
				SailGribApp.releaseScreenDimWakeLock();
				Log.i(LOG_TAG, "Screen dim wakelock released.");
			}
		} else if (key.equals("ultrasonic_activate")) {
			// ultrasonic_activate and sailtimer_activate exclude each other: turning one on turns
			// the other off. The resulting change of the other key comes back here with a false
			// value and does nothing, so the two calls do not loop.
			if (preferences.getBoolean("ultrasonic_activate", true)) {
				editor.putBoolean("sailtimer_activate", false);
				editor.commit();
			}
		} else if (key.equals("sailtimer_activate")) {
			if (preferences.getBoolean("sailtimer_activate", false)) {
				editor.putBoolean("ultrasonic_activate", false);
				editor.commit();
			}
		}
	}

	/**
	 * Starts the NMEA service, restarting it after one second if it is already running
	 * 
	 */
	public final void toggleNmeaService() {
		
			// A running service is stopped and started again after 1 s; a stopped one starts at
			// once. start_nmea_service is then cleared in both cases.
			if (serviceManager.isRunning()) {
				serviceManager.stop();

				Log.d(LOG_TAG, "service.stop() - Stop the  NMEA Service");
				
				// The restart runs on the scheduler's single background thread, not on the main
				// thread.
				Runnable task = new Runnable() {
					public void run() {
						serviceManager.start();
	
						Log.d(LOG_TAG, "service.start() - Start the NMEA Service");
					}
				};


				scheduler.schedule(task, 1, TimeUnit.SECONDS);
			} else { // service stopped
				serviceManager.start();

				Log.d(LOG_TAG, "service.start() - Start the NMEA Service");
			}
			// A fresh editor replaces the shared field, and every later write in the class uses
			// it.
			editor = preferences.edit();
			editor.putBoolean("start_nmea_service", false);
			editor.commit(); // very important commit of these changes

			Log.d(LOG_TAG, "start_nmea_service set tu True - line 1309 NMEASettings - starting external data service");
	}
	
	/**
	 * Set by refreshUsbDevices on the main thread and read by its background task.
	 */
	public UsbManager usbManager;

	/**
	 * Filled only in onPostExecute on the main thread, where it is cleared and refilled with each
	 * probe's result.
	 */
	public List<UsbSerialPort> usbPorts = new ArrayList<>();
	
	/**
	 * Runs on the main thread's looper; only message 101, the dAISy probe, is handled here.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Once the dAISy manager runs the chain ends, because no new 101 is posted.
				// Otherwise a probe runs and the next one is posted 5 s later: a receiver plugged
				// in 12 s after the first probe is picked up by the one posted at 15 s.
				case 101: // look for the dAISy USB receiver until its manager runs
					if (serviceManager.isRunningDaisyManager()) {
					}
					else {
						refreshUsbDevices();
						handler.sendEmptyMessageDelayed(101, 5000);
					}
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};


	/**
	 * Probes USB serial drivers off the main thread after a 1 s pause, gathers every port of every
	 * driver, then on the main thread stores the ports and starts the dAISy manager on the first
	 * port matching the expected device IDs.
	 */
	public final void refreshUsbDevices() {
		Log.d(LOG_TAG, "Starting to refresh device list ...");
		
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

		new AsyncTask<Void, Void, List<UsbSerialPort>>() {
			@Override
			protected List<UsbSerialPort> doInBackground(Void... params) {
				Log.d(LOG_TAG, "Refreshing device list ...");
				SystemClock.sleep(1000);

				// findAllDrivers uses the usbManager field fetched just before the task started.
				final List<UsbSerialDriver> drivers =
						UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

				final List<UsbSerialPort> result = new ArrayList<>();
				for (final UsbSerialDriver driver : drivers) {
					final List<UsbSerialPort> ports = driver.getPorts();
					// Logs each driver with its port count, writing "port" for one and "ports"
					// otherwise.
					Log.d(LOG_TAG, String.format("+ %s: %s port%s",
							driver, Integer.valueOf(ports.size()), ports.size() == 1 ? "" : "s"));
					result.addAll(ports);
				}

				return result;
			}

			@Override
			protected void onPostExecute(List<UsbSerialPort> result) {
				// usbPorts is replaced as a whole, so ports that have gone away since the last
				// probe drop out.
				usbPorts.clear();
				usbPorts.addAll(result);

				// Check if we can find the dAISy AIS Receiver
				for (int i = 0; i < usbPorts.size(); i++) {
					UsbSerialPort port = usbPorts.get(i);

					// A port matches only when both its vendor and its product ID equal these
					// values; the loop stops at the first match, so at most one manager is started
					// per probe.
					if ((port.getDriver().getDevice().getVendorId() == 5840)
							&& (port.getDriver().getDevice().getProductId() == 2819)) {
						Log.d(LOG_TAG,  "===========================================");
						Log.d(LOG_TAG,  "Found dAISy AIS Receiver");
						Log.d(LOG_TAG,  "USB port: " +  port.getDriver().getDevice().getDeviceName());
						Log.d(LOG_TAG,  "VendorId: " +  port.getDriver().getDevice().getVendorId()
								+ " / ProductId: " +  port.getDriver().getDevice().getProductId());

						Log.d(LOG_TAG,  "Starting receiving AIS Messages");
						Log.d(LOG_TAG,  "===========================================");
						// Hands the matching port to the service manager; once
						// isRunningDaisyManager reports true, the next 101 tick ends the probe
						// chain.
						serviceManager.startDaisyManager(context, port);

						break;
					}
				}
			}
		}.execute((Void) null);
	}

	// Create a delay between start requests so that
	// there is time for the setup of the just destroyed service
	public final void startNmeaServiceIfDue() {
		// Starts are accepted at most once per 5 s. For example, after a start at t = 10,000 ms, a
		// click at 14,000 ms only clears nmea_service_started and one at 15,001 ms goes through. lastServiceStartTime
		// starts at 0, so the first click always passes.
		if (System.currentTimeMillis() > lastServiceStartTime + 5000) {
			// A passing start updates the throttle time first, then starts or restarts the service
			// and turns the button into a stop button.
			Log.d(LOG_TAG, "startNMEAService passed timer condition, starting service");
			lastServiceStartTime = System.currentTimeMillis();
			toggleNmeaService();
			debugSentencesPreference.setSummary(getString(R.string.nmea_settings_summary_last_received_nmea_sentence));
			debugStatsPreference.setSummary(getString(R.string.nmea_settings_summary_debug_nmea_stats));
			nmeaStartPreference.setTitle(getString(R.string.nmea_settings_title_nmea_stop));
			nmeaStartPreference.setSummary(getString(R.string.nmea_settings_summary_nmea_stop));
		} else {
			// A refused start puts back the flag that the click had just set, so the stored state
			// stays "stopped" and the start label is kept.
			editor.putBoolean("nmea_service_started", false);
			editor.commit();
		}
	}
	
	/**
	 * Does nothing unless the service runs. Otherwise it unbinds first, then stops the service,
	 * resets the debug summaries, zeroes stateButtonNavPanel and stateButtonAIS, shows a toast and
	 * restores the start label.
	 */
	public final void stopNmeaService(){
    	if (serviceManager.isRunning()) {	
    		if (serviceManager != null && serviceManager.isBound()) {
     			serviceManager.unbind();
     			Log.d(LOG_TAG, "Service unbound from NMEASettingsActivity");
    		}
			if (serviceManager.isRunning()) {
				serviceManager.stop();

    			debugSentencesPreference.setSummary(getString(R.string.nmea_settings_summary_last_received_nmea_sentence));
    			debugStatsPreference.setSummary(getString(R.string.nmea_settings_summary_debug_nmea_stats));

    			// Both button states are committed together with a single commit.
    			editor.putInt("stateButtonNavPanel", 0);
    			editor.putInt("stateButtonAIS", 0);
    			editor.commit();
    			Log.d(LOG_TAG, "stopNMEAService stateButtonNavPanel = 0");
				// The previous toast is cancelled so the stopped message is shown at once.
				if (this.toast != null) this.toast.cancel();	
				this.toast = Toast.makeText(this.activity, R.string.nmea_local_service_stopped, Toast.LENGTH_SHORT);
				this.toast.show();
    		}
			nmeaStartPreference.setTitle(getString(R.string.nmea_settings_title_nmea_start));
			nmeaStartPreference.setSummary(getString(R.string.nmea_settings_summary_nmea_start));
    	}
	}
	}
