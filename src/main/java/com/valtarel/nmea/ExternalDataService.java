/*
 * Clients bind, take the Messenger and send MSG_REGISTER_CLIENT with their own Messenger as
 * replyTo. From then on every value reaches them as a Message: what names the data and a Bundle
 * holds it. onStartCommand opens the source the settings choose, once. The UDP or TCP reader
 * thread, the GPS listener and the anemometer receiver all feed one send path, which keeps the
 * last position, speeds, heading and wind in fields so that true wind, current, laylines and polar
 * targets are derived from whatever arrived last. Each send except the float copy (what 16) first
 * checks the user alarms against its Bundle. RMC sentences drive the performance record and the
 * GRIB and atlas lookups, and AIS sentences feed the target database and the CPA alarm. onDestroy
 * closes the source, stops every alarm and drops the clients.
 */
package com.valtarel.nmea;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.valtarel.R;
import com.valtarel.anemomind.AnemomindUtil;
import com.valtarel.anemomind.CSVLogRecord;
import com.valtarel.ftp.FtpCSVLogRecord;
import com.valtarel.ftp.FtpFileUploader;
import com.valtarel.loggers.AnemomindCSVFileLogger;
import com.valtarel.loggers.FtpNavDataCSVFileLogger;
import com.valtarel.loggers.KFileLogger;
import com.valtarel.loggers.LFileLogger;
import com.valtarel.loggers.NMEATextFileLogger;
import com.valtarel.loggers.NavDataCSVFileLogger;
import com.valtarel.loggers.NavDataFileLogger;
import com.valtarel.loggers.NmeaFileLogger;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.Polar;
import com.valtarel.paid.SailGribApp;

import com.valtarel.graph.DB_graph;
import com.valtarel.graph.GraphPoint;
import com.valtarel.graph.MovingAverage;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.ais.message.AISMessage04;
import net.sf.marineapi.ais.message.AISMessage05;
import net.sf.marineapi.ais.message.AISMessage08;
import net.sf.marineapi.ais.message.AISMessage14;
import net.sf.marineapi.ais.message.AISMessage19;
import net.sf.marineapi.ais.message.AISMessage21;
import net.sf.marineapi.ais.message.AISMessage24;
import net.sf.marineapi.ais.message.AISPositionReport;
import net.sf.marineapi.ais.message.AISPositionReportB;
import net.sf.marineapi.ais.parser.AISMessage08Parser;
import net.sf.marineapi.ais.parser.AISMessageFactory;
import net.sf.marineapi.ais.util.NavAidType;
import net.sf.marineapi.ais.util.NavigationalStatus;
import net.sf.marineapi.ais.util.PositioningDevice;
import net.sf.marineapi.ais.util.ShipType;
import net.sf.marineapi.ais.util.Sixbit;
import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.AISSentence;
import net.sf.marineapi.nmea.sentence.DepthSentence;
import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.sentence.GLLSentence;
import net.sf.marineapi.nmea.sentence.HDGSentence;
import net.sf.marineapi.nmea.sentence.HeadingSentence;
import net.sf.marineapi.nmea.sentence.MDASentence;
import net.sf.marineapi.nmea.sentence.MTWSentence;
import net.sf.marineapi.nmea.sentence.MWDSentence;
import net.sf.marineapi.nmea.sentence.MWVSentence;
import net.sf.marineapi.nmea.sentence.RMBSentence;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.RSASentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.sentence.VHWSentence;
import net.sf.marineapi.nmea.sentence.VTGSentence;
import net.sf.marineapi.nmea.sentence.XDRSentence;
import net.sf.marineapi.nmea.sentence.ZDASentence;
import net.sf.marineapi.nmea.util.Measurement;
import net.sf.marineapi.nmea.util.Side;
import net.sf.marineapi.nmea.util.Units;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Reads NMEA 0183 from the chosen source (a UDP port, a TCP server, or the device's own GPS when
 * NMEA is off) and the wind of the Bluetooth LE ultrasonic anemometer, parses it with the marine
 * library, works out true wind and current, and sends the values to its bound clients as Messages
 * (what = the parameter id, data = a Bundle).
 */
public class ExternalDataService extends Service {

	private static final String TAG = ExternalDataService.class.getSimpleName();

	/**
	 * A client sends these with its own Messenger as replyTo; what it then receives are the data
	 * Messages built in send.
	 */
	public static final int MSG_REGISTER_CLIENT = 9991;
	public static final int MSG_UNREGISTER_CLIENT = 9992;

	// The UDP port the log reader replays to and the one the dAISy forwarder sends to
	public static final int LOG_READER_PORT = 11121;
	public static final int DAISY_PORT = 11122;

	/**
	 * Static and volatile so other components can call isRunning without binding. It turns true
	 * only when the service is started, not when it is merely bound.
	 */
	private static volatile boolean running = false;

	/**
	 * Guarded by its own lock: the handler adds and removes clients on the main thread, while send
	 * walks the list from the reader thread as well.
	 */
	private final ArrayList<Messenger> clients = new ArrayList<>();
	/**
	 * The handler runs on the main looper, so registration is always handled on the main thread,
	 * whatever thread the client sends from.
	 */
	private final Messenger messenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));

	private SharedPreferences prefs;
	private ScreenReceiver screenReceiver;
	private boolean screenOff;

	private Thread readerThread;
	/**
	 * Volatile because closeSource clears it on the main thread while the reader thread loops on
	 * it.
	 */
	private volatile boolean reading;
	private DatagramSocket udpSocket, daisySocket;
	private Socket tcpSocket;
	private LocationManager locationManager;
	private NmeaFileLogger nmeaLogger;
	private NavDataFileLogger navDataLogger;
	/**
	 * These are data times in milliseconds, taken from NMEA or GPS time rather than the phone
	 * clock; each one gates one output's rate.
	 */
	private long lastNavDataTime, lastAnemomindTime, anemomindSyncTime, lastFtpTime, ftpFileStartTime, nmeaTime;
	private File ftpFile, anemomindFile;

	// Last values, for the derived data (true wind, current)
	private double lat = Double.NaN, lon = Double.NaN, sog = Double.NaN, cog = Double.NaN;
	/**
	 * NaN means not heard yet. variation starts at 0, so magnetic and true headings agree until an
	 * HDG sentence supplies one.
	 */
	private double heading = Double.NaN, stw = Double.NaN, variation;
	/**
	 * Apparent wind starts at 0 rather than NaN, so data records written before any wind arrives
	 * carry zeros.
	 */
	private double aws, awa;
	private double tws = Double.NaN, twa = Double.NaN, twd = Double.NaN;

	public static boolean isRunning() {
		return running;
	}

	private class IncomingHandler extends Handler {
		IncomingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					synchronized (clients) {
						// A client that registers twice is kept only once, so it never receives
						// each value twice.
						if (!clients.contains(msg.replyTo)) clients.add(msg.replyTo);
					}
					break;
				case MSG_UNREGISTER_CLIENT:
					synchronized (clients) {
						clients.remove(msg.replyTo);
					}
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Reads the default preferences of the application context, the same store the settings
		// screens write.
		prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		// SCREEN_ON/OFF reach only receivers registered at run time
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		registerReceiver(screenReceiver, filter);
		// This listener lets the settings screens acknowledge the CPA tone and switch user alarms
		// off while the service runs.
		prefs.registerOnSharedPreferenceChangeListener(alarmSettings);
		tts = new TextToSpeech(this, null);
		Log.d(TAG, "service created");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started, not only created by a client's bind
		running = true;
		// A START_STICKY restart can deliver a null intent, hence the null check; the screen_state
		// extra is optional.
		if (intent != null && intent.hasExtra("screen_state")) {
			screenOff = intent.getBooleanExtra("screen_state", false);
		}
		// A later start while a reader thread, the GPS or the anemometer is already open leaves
		// the source alone; only closeSource resets these.
		if (readerThread == null && locationManager == null && !bleBound) {
			openSource();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same Messenger; data flows to a client only after it registers
		// through it.
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		running = false;
		// Closing the sockets before interrupting unblocks receive or readLine in the reader
		// thread, which then finds reading false and ends.
		closeSource();
		prefs.unregisterOnSharedPreferenceChangeListener(alarmSettings);
		// Alarm slots are numbered from 1, matching the alarm_*_N keys.
		for (int i = 1; i <= AlarmActivity.MAX_ALARM_COUNT; i++) stopAlarm(i);
		tts.shutdown();
		try {
			unregisterReceiver(screenReceiver);
		} catch (IllegalArgumentException e) {
			// not registered
		}
		synchronized (clients) {
			clients.clear();
		}
		Log.d(TAG, "service destroyed");
		super.onDestroy();
	}

	public boolean isScreenOff() {
		return screenOff;
	}

	/** Opens the source the settings name and starts reading it. */
	private void openSource() {
		// Creates a fresh GRIB helper for each opening; sendGribAndAtlas skips the GRIB lookups
		// while it is null.
		gribMath = new GribMath();
		if (prefs.getBoolean("log_nmea_txt", false)) {
			File dir = new File(SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/nmea/");
			dir.mkdirs();
			// The log files are named by the UTC day the source opens, as eight digits for year,
			// month and day. A source left open past midnight keeps writing the same files.
			String day = String.format("%1$tY%1$tm%1$td", Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			nmeaLogger = new NMEATextFileLogger(new File(dir, "nmea_" + day + ".txt"));
			navDataLogger = new NavDataCSVFileLogger(new File(dir, "navdata_" + day + ".csv"));
		}
		final String protocol = prefs.getString("protocol", getString(R.string.nmea_settings_default_protocol));
		boolean nmeaEnabled = prefs.getBoolean("nmea_enabled", false);
		// Opens the anemometer when it is switched on by itself or chosen as the NMEA protocol.
		// With NMEA off, its wind can then join the internal GPS.
		if (prefs.getBoolean("ultrasonic_activate", false) || nmeaEnabled && protocol.equals("Bluetooth LE")) {
			openBluetoothLe();
		}
		// With NMEA off, the phone's GPS supplies the position and no reader thread starts.
		if (!nmeaEnabled) {
			openInternalGps();
			return;
		}
		if (protocol.equals("Bluetooth LE")) return; // the anemometer is the only source
		final String host = prefs.getString("server_ip_address", getString(R.string.nmea_settings_default_ip_address));
		final int port;
		try {
			// A port setting that is not a number leaves no reader open, only a log line.
			port = Integer.parseInt(prefs.getString("port", getString(R.string.nmea_settings_default_port)).trim());
		} catch (NumberFormatException e) {
			Log.e(TAG, "invalid port");
			return;
		}
		// Set before the thread starts, so the reader loop's condition holds from its first pass.
		reading = true;
		readerThread = new Thread(new Runnable() {
			public void run() {
				// Any protocol other than TCP is read as UDP datagrams on the port; the host is
				// used only for TCP.
				if (protocol.equalsIgnoreCase("TCP")) {
					readTcp(host, port);
				} else {
					readUdp(port);
				}
			}
		}, "nmea-reader");
		readerThread.start();
	}

	private void closeSource() {
		reading = false;
		if (udpSocket != null) udpSocket.close();
		if (daisySocket != null) daisySocket.close();
		try {
			if (tcpSocket != null) tcpSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		// The interrupt ends the pause between TCP reconnects.
		if (readerThread != null) readerThread.interrupt();
		// Cleared so that onStartCommand can open a source again.
		readerThread = null;
		if (locationManager != null) {
			locationManager.removeUpdates(gpsListener);
			locationManager = null;
		}
		if (bleBound) {
			if (bluetoothLeService != null) bluetoothLeService.close();
			// Unbinding, unregistering and resetting bleBound together let a later openBluetoothLe
			// register the receiver again without a duplicate.
			unbindService(bleConnection);
			unregisterReceiver(bleReceiver);
			bleBound = false;
		}
	}

	// ---- The ultrasonic anemometer: BluetoothLeService keeps the GATT connection to the device its
	// settings screen saved (mDeviceAddress) and broadcasts the readings; the wind comes in here
	// once the notifications of its wind data are on.

	private BluetoothLeService bluetoothLeService;
	private boolean bleBound;

	private final ServiceConnection bleConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is the in-process service's LocalBinder, so the cast yields the service
			// object itself.
			bluetoothLeService = ((BluetoothLeService.LocalBinder) binder).getService();
			// Connects to the address the settings screen saved; connect refuses an empty setting.
			if (bluetoothLeService.initialize()) bluetoothLeService.connect(prefs.getString("mDeviceAddress", ""));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the reference is dropped; bleBound stays true until closeSource unbinds.
			bluetoothLeService = null;
		}
	};

	private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(intent.getAction())) {
				// The anemometer's wind enters the same fields and sends as the NMEA parse, so it
				// takes the service lock that processLine holds.
				synchronized (ExternalDataService.this) {
					sendApparentWind(intent.getDoubleExtra("APPARENT_WIND_SPEED", 0), intent.getIntExtra("APPARENT_WIND_ANGLE", 0));
				}
			} else if (bluetoothLeService != null && bluetoothLeService.getSupportedGattServices() != null) {
				for (BluetoothGattService service : bluetoothLeService.getSupportedGattServices()) {
					BluetoothGattCharacteristic wind = service.getCharacteristic(UUID.fromString(UltrasonicGattAttributes.WIND_DATA));
					if (wind != null) bluetoothLeService.setCharacteristicNotification(wind, true);
				}
			}
		}
	};

	private void openBluetoothLe() {
		IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		// Registered as not exported, so only broadcasts from inside the app reach it;
		// BluetoothLeService sets the package on its broadcasts to match.
		ContextCompat.registerReceiver(this, bleReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		// BIND_AUTO_CREATE creates BluetoothLeService if needed; the device connection starts in
		// onServiceConnected.
		bindService(new Intent(this, BluetoothLeService.class), bleConnection, BIND_AUTO_CREATE);
		// Set at once, before the bind completes, so onStartCommand already counts the anemometer
		// as an open source.
		bleBound = true;
	}

	private void readUdp(int port) {
		try {
			// Created unbound so that address reuse, set on the next line, is in force when the
			// port is bound.
			udpSocket = new DatagramSocket(null);
			udpSocket.setReuseAddress(true);
			udpSocket.bind(new InetSocketAddress(port));
			// One buffer serves every datagram. Each string is built from the received length
			// only, so leftover bytes from a longer earlier datagram are never read.
			byte[] buffer = new byte[4096];
			while (reading) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udpSocket.receive(packet);
				// Decoded as US-ASCII because NMEA 0183 sentences are ASCII text.
				processText(new String(packet.getData(), 0, packet.getLength(), "US-ASCII"));
			}
		} catch (SocketException e) {
			// closed by closeSource, or the port could not be bound
			if (reading) Log.e(TAG, "UDP " + port + ": " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "UDP " + port + ": " + e.getMessage());
		}
	}

	private void readTcp(String host, int port) {
		// Each pass opens a new connection. A refused connect, the 5 second connect timeout or the
		// server closing the stream each lead to a 2 second pause and another try, for as long as
		// reading stays true.
		while (reading) {
			try {
				tcpSocket = new Socket();
				tcpSocket.connect(new InetSocketAddress(host, port), 5000);
				// readLine returns null once the server closes the stream, which ends the inner
				// loop.
				BufferedReader reader = new BufferedReader(new InputStreamReader(tcpSocket.getInputStream(), "US-ASCII"));
				String line;
				while (reading && (line = reader.readLine()) != null) {
					processLine(line);
				}
			} catch (IOException e) {
				Log.e(TAG, "TCP " + host + ":" + port + ": " + e.getMessage());
			} finally {
				try {
					tcpSocket.close();
				} catch (IOException e) {
					// closing anyway
				}
			}
			// The server went away: try again after a pause
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// An interrupt from closeSource ends the thread instead of reconnecting.
				return;
			}
		}
	}

	@SuppressLint("MissingPermission")
	private void openInternalGps() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// Asks for at most one location a second, at any distance moved, delivered on the main
			// looper. Without permission or a GPS provider the error is logged and no position
			// comes.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener, Looper.getMainLooper());
		} catch (SecurityException | IllegalArgumentException e) {
			Log.e(TAG, "no GPS: " + e.getMessage());
		}
	}

	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// This listener runs on the main looper and calls the send path directly, not through
			// processLine.
			lat = location.getLatitude();
			lon = location.getLongitude();
			sendPosition();
			sendTime(location.getTime());
			if (location.hasSpeed() && location.hasBearing()) {
				// m/s to knots
				sendSogCog(location.getSpeed() * 3600.0 / 1852.0, location.getBearing());
			}
			// GPS locations drive the data logs just as RMC does, but the performance record and
			// the GRIB and atlas lookups come only from RMC.
			logRecords(location.getTime());
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/** A datagram may hold several sentences. */
	void processText(String text) {
		// Any run of CR and LF counts as one break; stray empty pieces fall below processLine's
		// length test.
		for (String line : text.split("[\r\n]+")) {
			processLine(line);
		}
	}

	/**
	 * Synchronized on the service, so lines from the reader thread and wind from the anemometer
	 * receiver never update the shared fields at the same time.
	 */
	synchronized void processLine(String line) {
		line = line.trim();
		// A line shorter than six characters cannot hold even a header such as $GPRMC, so it is
		// dropped before it is sent or logged.
		if (line.length() < 6) return;
		if (prefs.getBoolean("nmea_debug_sentences", false)) {
			Bundle b = new Bundle();
			b.putString("TXT_SENTENCE", line);
			// With debugging on, each raw line goes to clients as what 0 before parsing, lines the
			// parser will reject included.
			send(0, b);
		}
		if (nmeaLogger != null) {
			try {
				// The raw line is logged before parsing, so the file also keeps sentences the
				// library rejects.
				nmeaLogger.Write(line, 0);
			} catch (IOException e) {
				Log.e(TAG, "NMEA log: " + e.getMessage());
			}
		}
		Sentence s;
		try {
			s = SentenceFactory.getInstance().createParser(line);
		} catch (RuntimeException e) {
			// not a sentence the library knows, or a bad checksum
			return;
		}
		try {
			// When a sentence throws partway through, whatever it had already set and sent stays;
			// the rest of that sentence is lost.
			parse(s);
		} catch (RuntimeException e) {
			// a field left empty by the instrument
		}
	}

	private void parse(Sentence s) {
		if (s instanceof RMCSentence) {
			RMCSentence rmc = (RMCSentence) s;
			// The position is kept in fields for the derived values, the logs and the CPA check;
			// GGA and GLL below do the same.
			lat = rmc.getPosition().getLatitude();
			lon = rmc.getPosition().getLongitude();
			sendPosition();
			// The date's milliseconds plus the time-of-day milliseconds give one epoch time.
			long time = rmc.getDate().toDate().getTime() + rmc.getTime().getMilliseconds();
			sendTime(time);
			sendSogCog(rmc.getSpeed(), rmc.getCourse());
			// Among NMEA sentences, only RMC drives the performance record, the data logs and the
			// GRIB and atlas lookups.
			recordPerformance(rmc.getDate().toDate().getTime() + rmc.getTime().getMilliseconds());
			logRecords(time);
			sendGribAndAtlas(time);
		} else if (s instanceof GGASentence) {
			lat = ((GGASentence) s).getPosition().getLatitude();
			lon = ((GGASentence) s).getPosition().getLongitude();
			sendPosition();
		} else if (s instanceof GLLSentence) {
			lat = ((GLLSentence) s).getPosition().getLatitude();
			lon = ((GLLSentence) s).getPosition().getLongitude();
			sendPosition();
		} else if (s instanceof VTGSentence) {
			// VTG's speed in knots and its true course go down the same path as RMC's.
			sendSogCog(((VTGSentence) s).getSpeedKnots(), ((VTGSentence) s).getTrueCourse());
		} else if (s instanceof ZDASentence) {
			ZDASentence zda = (ZDASentence) s;
			// ZDA only updates the time; nothing else is driven by it.
			sendTime(zda.getDate().toDate().getTime() + zda.getTime().getMilliseconds());
		} else if (s instanceof VHWSentence) {
			// the log's speed times the coefficient of the calibration screen, or none (SOG stands in)
			if (overGround()) return;
			// The calibration coefficient defaults to 1. For example, a log reading of 5.0 kn with
			// coefficient 1.1 becomes 5.5 kn before smoothing.
			stw = smooth("STW", ((VHWSentence) s).getSpeedKnots() * prefs.getFloat("prev_calibration", 1), false, "boat_smoothing");
			Bundle b = new Bundle();
			b.putDouble("STW", stw);
			send(6, b);
			// A new STW may complete the four values the current calculation needs.
			sendCurrent();
		} else if (s instanceof HeadingSentence) {
			double h = ((HeadingSentence) s).getHeading(), magnetic = h;
			if (((HeadingSentence) s).isTrue()) {
				// A true heading gives the magnetic one by taking off the variation: with
				// variation 3, true 103 gives magnetic 100.
				magnetic = h - variation;
			} else if (s instanceof HDGSentence) {
				try {
					// HDG's variation is kept for later HDM and true-heading sentences; with
					// variation 3, magnetic 100 becomes true 103.
					variation = ((HDGSentence) s).getVariation();
					h += variation;
				} catch (RuntimeException e) {
					// no variation given: magnetic heading as it is
				}
			} else {
				// HDM: the variation known from the last HDG
				h += variation;
			}
			// When ground values stand in, CTW comes from COG in sendSogCog, and the compass here
			// only feeds the magnetic heading.
			if (!overGround()) heading = smooth("CTW", normalize(h), true, "boat_smoothing");
			Bundle b = new Bundle();
			// HDM and CTW are smoothed under separate names, so each keeps its own history.
			b.putDouble("HDM", smooth("HDM", normalize(magnetic), true, "boat_smoothing"));
			b.putDouble("CTW", heading);
			send(5, b);
		} else if (s instanceof MWVSentence) {
			MWVSentence mwv = (MWVSentence) s;
			// Converted to knots whatever the sentence's unit: 10 km/h becomes 5.40 kn and 10 m/s
			// becomes 19.44 kn.
			double speed = toKnots(mwv.getSpeed(), mwv.getSpeedUnit());
			if (mwv.isTrue()) {
				// A true-wind MWV already gives the angle from the bow, so it goes straight to
				// sendTrueWind, smoothed, and skips the apparent-wind calculation.
				sendTrueWind(smooth("TWS", speed, false, "wind_smoothing"), smooth("TWA", normalize(mwv.getAngle()), true, "wind_smoothing"));
			} else {
				sendApparentWind(speed, mwv.getAngle());
			}
		} else if (s instanceof MWDSentence) {
			MWDSentence mwd = (MWDSentence) s;
			double twd = smooth("TWD", mwd.getTrueWindDirection(), true, "wind_smoothing");
			double tws = smooth("TWS", mwd.getWindSpeedKnots(), false, "wind_smoothing");
			Bundle b = new Bundle();
			b.putDouble("TWS", tws);
			b.putDouble("TWD", twd);
			if (!Double.isNaN(heading)) {
				// The angle is direction minus heading: TWD 30 with heading 350 gives TWA360 40
				// and TWA 40, while a TWA360 of 320 would also fold to TWA 40.
				double twa360 = normalize(twd - heading);
				b.putDouble("TWA360", twa360);
				b.putDouble("TWA", twa360 > 180 ? 360 - twa360 : twa360);
			}
			// Without a heading, only TWS and TWD go out.
			send(7, b);
		} else if (s instanceof DepthSentence) {
			Bundle b = new Bundle();
			b.putDouble("DEPTH", ((DepthSentence) s).getDepth());
			b.putString("DEPTH_UNIT", "m");
			send(4, b);
		} else if (s instanceof MTWSentence) {
			Bundle b = new Bundle();
			b.putDouble("WATER_TEMPERATURE", ((MTWSentence) s).getTemperature());
			send(21, b);
		} else if (s instanceof MDASentence) {
			MDASentence mda = (MDASentence) s;
			// Only a secondary pressure given in bars is used; 1.013 bar becomes 1013 hPa.
			if (!Double.isNaN(mda.getSecondaryBarometricPressure()) && mda.getSecondaryBarometricPressureUnit() == 'B') {
				Bundle b = new Bundle();
				// bar to hPa
				b.putDouble("BAROMETER", mda.getSecondaryBarometricPressure() * 1000.0);
				send(20, b);
			}
			if (!Double.isNaN(mda.getAirTemperature())) {
				Bundle b = new Bundle();
				b.putDouble("AIR_TEMPERATURE", mda.getAirTemperature());
				send(22, b);
			}
		} else if (s instanceof XDRSentence) {
			for (Measurement m : ((XDRSentence) s).getMeasurements()) {
				String name = m.getName() == null ? "" : m.getName().toUpperCase();
				// Measurements are matched by type letter and by a name containing HEEL or ROLL,
				// BARO or AIR, upper-cased first so case does not matter; all others are ignored.
				if ("A".equals(m.getType()) && (name.contains("HEEL") || name.contains("ROLL"))) {
					Bundle b = new Bundle();
					b.putDouble("HEEL_ANGLE", m.getValue());
					send(19, b);
				} else if ("P".equals(m.getType()) && name.contains("BARO")) {
					Bundle b = new Bundle();
					// Bars are multiplied by 1000; any other unit is divided by 100, so 101300
					// becomes 1013.
					b.putDouble("BAROMETER", "B".equals(m.getUnits()) ? m.getValue() * 1000.0 : m.getValue() / 100.0);
					send(20, b);
				} else if ("C".equals(m.getType()) && name.contains("AIR")) {
					Bundle b = new Bundle();
					b.putDouble("AIR_TEMPERATURE", m.getValue());
					send(22, b);
				}
			}
		} else if (s instanceof RSASentence) {
			Bundle b = new Bundle();
			// Only the starboard rudder sensor's angle is sent.
			b.putDouble("RSA", ((RSASentence) s).getRudderAngle(Side.STARBOARD));
			send(18, b);
		} else if (s instanceof RMBSentence) {
			RMBSentence rmb = (RMBSentence) s;
			double range = rmb.getRange();
			double bearing = rmb.getBearing();
			double vmc = rmb.getVelocity();
			// Time to go in hours when the closing speed is positive: 12 NM at 6 kn gives 2. A
			// zero or negative closing speed gives NaN.
			double ttg = vmc > 0 ? range / vmc : Double.NaN;
			Bundle b = new Bundle();
			b.putDouble("RANGE", range);
			b.putDouble("BEARING", bearing);
			b.putDouble("TTG", ttg);
			// The same figures go out twice: under route keys as what 9, and under waypoint keys
			// as what 301.
			send(9, b);
			Bundle w = new Bundle();
			w.putDouble("DTW", range);
			w.putDouble("BTW", bearing);
			w.putDouble("TTG", ttg);
			send(301, w);
		} else if (s instanceof AISSentence) {
			receiveAIS((AISSentence) s);
		}
	}

	private void sendPosition() {
		Bundle b = new Bundle();
		b.putDouble("LAT", lat);
		b.putDouble("LON", lon);
		send(1, b);
	}

	private void sendTime(long millis) {
		// Stored so that AIS reports recorded during a log replay carry the log's time.
		nmeaTime = millis;
		Bundle b = new Bundle();
		b.putLong("TIME_MILLI", millis);
		send(2, b);
	}

	private void sendSogCog(double speed, double course) {
		sog = smooth("SOG", speed, false, "boat_smoothing");
		cog = smooth("COG", course, true, "boat_smoothing");
		Bundle b = new Bundle();
		b.putDouble("SOG", sog);
		b.putDouble("COG", cog);
		send(10, b);
		if (overGround()) {
			stw = sog;
			heading = cog;
			Bundle w = new Bundle();
			w.putDouble("STW", stw);
			send(6, w);
			Bundle c = new Bundle();
			c.putDouble("CTW", heading);
			send(5, c);
		}
		// What 14 combines position and motion, and is held back until a position is known.
		if (!Double.isNaN(lat)) {
			Bundle full = new Bundle();
			full.putDouble("LAT", lat);
			full.putDouble("LON", lon);
			full.putDouble("SOG", sog);
			full.putDouble("COG", cog);
			send(14, full);
		}
		sendCurrent();
	}

	/** The apparent wind (knots, 0..360 clockwise from the bow) and the true wind worked out from it. */
	private void sendApparentWind(double speed, double angle) {
		speed = smooth("AWS", speed, false, "wind_smoothing");
		double awa360 = smooth("AWA", normalize(angle), true, "wind_smoothing");
		Bundle b = new Bundle();
		aws = speed;
		// Folded to 0..180 for display, so 300 becomes 60; the 0..360 value keeps the side for the
		// true-wind calculation.
		awa = awa360 > 180 ? 360 - awa360 : awa360;
		b.putDouble("AWS", speed);
		b.putDouble("AWA", awa);
		b.putDouble("AWA360", awa360);
		send(8, b);
		// STW is preferred and SOG stands in for it; with neither heard, no true wind is sent.
		double boatSpeed = !Double.isNaN(stw) ? stw : sog;
		if (!Double.isNaN(boatSpeed)) {
			double[] tw = trueWind(speed, awa360, boatSpeed);
			sendTrueWind(tw[0], tw[1]);
		}
	}

	private void sendTrueWind(double tws, double twa360) {
		twa360 = normalize(twa360);
		this.tws = tws;
		this.twa = twa360 > 180 ? 360 - twa360 : twa360;
		// TWD is heading plus TWA360: heading 350 with TWA360 40 gives 30.
		this.twd = Double.isNaN(heading) ? Double.NaN : normalize(heading + twa360);
		Bundle b = new Bundle();
		b.putDouble("TWS", tws);
		b.putDouble("TWA360", twa360);
		b.putDouble("TWA", twa360 > 180 ? 360 - twa360 : twa360);
		if (!Double.isNaN(heading)) b.putDouble("TWD", normalize(heading + twa360));
		send(7, b);
		// Every true wind, whether from MWV or worked out, also triggers the polar targets and
		// laylines.
		sendTargetsAndLaylines(twa360);
	}

	/**
	 * Writes the navigation data records, each at its own rate: the day's CSV beside the NMEA log
	 * (log_nmea_txt, every second), the Anemomind data log (anemomind_activate_datalog, every
	 * anemomind_data_frequency seconds; sent every anemomind_sync_frequency minutes) and the FTP
	 * data log (when an FTP server is set, every ftp_logging_data_sampling seconds; every
	 * ftp_logging_data_syncing minutes the file is closed and the closed files are uploaded).
	 */
	void logRecords(long time) {
		// No record is written before the first position.
		if (Double.isNaN(lat)) return;
		// NaN motion values are written as 0 in the records.
		double s = Double.isNaN(sog) ? 0 : sog, c = Double.isNaN(cog) ? 0 : cog;
		double h = Double.isNaN(heading) ? 0 : heading, w = Double.isNaN(stw) ? 0 : stw;
		try {
			// At most one record per second of data time; the first passes at once because the
			// last time starts at 0.
			if (navDataLogger != null && time - lastNavDataTime >= 1000) {
				lastNavDataTime = time;
				navDataLogger.Write(new CSVLogRecord(time, lat, lon, c, s, h, w, aws, awa, tws, twa, twd, 0, 0, 0, 0, 0, 0));
			}
			if (prefs.getBoolean("anemomind_activate_datalog", false)
					&& time - lastAnemomindTime >= 1000L * Math.max(1, prefs.getInt("anemomind_data_frequency", 1))) {
				lastAnemomindTime = time;
				File dir = new File(SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/anemomind/datalog/");
				dir.mkdirs();
				// a file of its own for each send, named by its first record (a file sent is moved to sent/)
				if (anemomindFile == null || !anemomindFile.exists()) {
					// Named after the UTC time of its first record.
					anemomindFile = new File(dir, String.format("datalog_%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS.csv", utc(time)));
				}
				// A logger is built for each record on the same file, so nothing stays open
				// between records.
				KFileLogger anemomindLogger = new AnemomindCSVFileLogger(anemomindFile);
				anemomindLogger.Write(new CSVLogRecord(time, lat, lon, c, s, h, w, aws, awa, tws, twa, twd, 0, 0, 0, 0, 0, 0));
				// The first record starts the sync clock, so the first send comes sync_frequency
				// minutes later, 60 by default.
				if (anemomindSyncTime == 0) anemomindSyncTime = time;
				if (time - anemomindSyncTime >= 60000L * prefs.getInt("anemomind_sync_frequency", 60)) {
					anemomindSyncTime = time;
					// Setting the file to null makes the next record start a new one.
					anemomindFile = null;
					new AnemomindUtil().new SyncDataWithAnemomindTask(prefs.getString("anemomind_token", "")).execute();
				}
			}
			if (prefs.getString("ftp_server_address", "").length() > 0
					&& time - lastFtpTime >= 1000L * intPref("ftp_logging_data_sampling", 10)) {
				lastFtpTime = time;
				String base = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/navdata4ftp/";
				if (ftpFile == null) {
					// The file's own start time, not the last sampling time, decides when it is
					// closed.
					ftpFileStartTime = time;
					new File(base + "datalog_in_progress").mkdirs();
					ftpFile = new File(base + "datalog_in_progress/" + prefs.getString("ftp_file_name_prefix", "")
							+ String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS", utc(time)) + ".csv");
				}
				LFileLogger ftpLogger = new FtpNavDataCSVFileLogger(ftpFile);
				ftpLogger.Write(new FtpCSVLogRecord(time, lat, lon, c, s, h, w, aws, awa, tws, twa, twd, 0, 0));
				// With the default 10 minutes, the file moves from datalog_in_progress to datalog
				// after that much data time, and the uploader is started.
				if (time - ftpFileStartTime >= 60000L * intPref("ftp_logging_data_syncing", 10)) {
					new File(base + "datalog").mkdirs();
					new File(base + "sent_datalog").mkdirs();
					ftpFile.renameTo(new File(base + "datalog/" + ftpFile.getName()));
					ftpFile = null;
					new FtpFileUploader().uploadFiles();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "data log: " + e.getMessage());
		}
	}

	private int intPref(String key, int defaultValue) {
		try {
			// A text setting that is not a whole number falls back to the default instead of
			// throwing.
			return Integer.parseInt(prefs.getString(key, "" + defaultValue).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static Calendar utc(long time) {
		// Supplies the UTC fields used in the data log file names.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(time);
		return calendar;
	}

	/** The current is what moves the boat over the ground beside its own way through the water. */
	private void sendCurrent() {
		// Needs all four values; if any is missing, nothing is sent.
		if (Double.isNaN(sog) || Double.isNaN(cog) || Double.isNaN(stw) || Double.isNaN(heading)) return;
		double[] c = current(sog, cog, stw, heading);
		Bundle b = new Bundle();
		b.putDouble("CS", c[0]);
		b.putDouble("CD", c[1]);
		send(11, b);
	}

	/**
	 * True wind speed and angle (0..360, clockwise from the bow) from the apparent wind and the
	 * boat's speed through the water, all speeds in one unit.
	 */
	static double[] trueWind(double aws, double awa360, double boatSpeed) {
		// Works in boat axes: y points ahead, x to starboard, and angles run clockwise from the
		// bow.
		double a = Math.toRadians(awa360);
		// Apparent wind vector (where it comes from, boat axes) less the wind the boat's way makes
		double x = aws * Math.sin(a);
		// Example: AWS 10 at AWA 90 with boat speed 5 gives x = 10 and y = −5.
		double y = aws * Math.cos(a) - boatSpeed;
		double tws = Math.sqrt(x * x + y * y);
		// That example gives TWS √125 ≈ 11.18 and TWA atan2(10, −5) ≈ 116.6°. With no true wind at
		// all the angle is set to 0.
		double twa = tws < 1e-9 ? 0 : normalize(Math.toDegrees(Math.atan2(x, y)));
		return new double[]{tws, twa};
	}

	/** Current speed and the direction it sets to, from the ground and water vectors. */
	static double[] current(double sog, double cog, double stw, double ctw) {
		// Ground vector minus water vector, in east and north parts: SOG 6 at COG 0 with STW 5 at
		// CTW 0 leaves 1 kn north, so CS is 1 and CD is 0.
		double x = sog * Math.sin(Math.toRadians(cog)) - stw * Math.sin(Math.toRadians(ctw));
		double y = sog * Math.cos(Math.toRadians(cog)) - stw * Math.cos(Math.toRadians(ctw));
		double cs = Math.sqrt(x * x + y * y);
		// When the speed is nearly zero, the direction is reported as 0.
		double cd = cs < 1e-9 ? 0 : normalize(Math.toDegrees(Math.atan2(x, y)));
		return new double[]{cs, cd};
	}

	static double normalize(double degrees) {
		// Java's % keeps the sign, so −30 becomes 330 once 360 is added; 725 becomes 5.
		double d = degrees % 360.0;
		return d < 0 ? d + 360.0 : d;
	}

	private static double toKnots(double speed, Units unit) {
		if (unit == Units.KMH) return speed / 1.852;
		if (unit == Units.METER) return speed * 3600.0 / 1852.0; // m/s
		// Any other unit, knots included, passes through unchanged.
		return speed;
	}

	// ---- AIS: !AIVDM (other stations) and !AIVDO (own transponder) sentences fill the target
	// database the map, the target list and the CPA alarms read. Clients hear of new positions by
	// what = 101 (class A), 118 (class B) and 121 (aid to navigation).

	private final ArrayList<AISSentence> aisFragments = new ArrayList<>();
	private DB_AIS_Target aisTargets;
	private AlarmController cpaAlarmSound;
	private final HashSet<Integer> cpaAlarms = new HashSet<>();
	private long cpaAlarmSoundStart;

	void receiveAIS(AISSentence sentence) {
		// A first fragment starts the list over, so the pieces of a message whose last part never
		// arrived are dropped.
		if (sentence.isFirstFragment()) aisFragments.clear();
		aisFragments.add(sentence);
		if (!sentence.isLastFragment()) return;
		// On the last fragment the parts are joined into one payload, and the fill bits come from
		// the last part.
		AISSentence[] parts = aisFragments.toArray(new AISSentence[0]);
		aisFragments.clear();
		StringBuilder payload = new StringBuilder();
		for (AISSentence part : parts) payload.append(part.getPayload());
		Sixbit bits = new Sixbit(payload.toString(), parts[parts.length - 1].getFillBits());
		// The message type is the first 6 bits; the MMSI is the 30 bits after the 2-bit repeat
		// indicator, as AIS lays them out.
		int type = bits.getInt(0, 6);
		int mmsi = bits.getInt(8, 38);
		// The target database is opened on the first complete AIS message.
		if (aisTargets == null) aisTargets = new DB_AIS_Target();
		// Positions and station reports are stamped with the phone clock.
		long now = System.currentTimeMillis();
		boolean own = "VDO".equals(sentence.getSentenceId());
		// VDO sentences come from the own transponder. Its MMSI is saved as nine digits with
		// leading zeros, so 12345678 becomes 012345678, unless auto discovery is switched off.
		if (own && prefs.getBoolean("autodiscover_own_ship_mmsi", true)) {
			prefs.edit().putString("own_ship_mmsi", String.format("%09d", mmsi)).apply();
		}
		// Types 8 and 14 bypass the factory and are parsed from the bits further down.
		AISMessage message = type == 8 || type == 14 ? null : AISMessageFactory.getInstance().create(parts);
		switch (type) {
			case 1: case 2: case 3: case 18: case 19: {
				String status = "";
				int sog, cog, heading, second, maneuver = 0;
				boolean accuracy;
				double targetLat, targetLon;
				// Types 1 to 3 are read as class A reports with status and manoeuvre; types 18 and
				// 19 are read as class B reports without them, leaving status "" and manoeuvre 0.
				if (message instanceof AISPositionReport) {
					AISPositionReport a = (AISPositionReport) message;
					status = NavigationalStatus.toString(a.getNavigationalStatus());
					sog = a.getSpeedOverGround(); cog = a.getCourseOverGround(); heading = a.getTrueHeading();
					second = a.getTimeStamp(); maneuver = a.getManouverIndicator();
					accuracy = a.getPositionAccuracy(); targetLat = a.getLatitudeInDegrees(); targetLon = a.getLongitudeInDegrees();
				} else {
					AISPositionReportB b = (AISPositionReportB) message;
					sog = b.getSpeedOverGround(); cog = b.getCourseOverGround(); heading = b.getTrueHeading();
					second = b.getTimeStamp();
					accuracy = b.getPositionAccuracy(); targetLat = b.getLatitudeInDegrees(); targetLon = b.getLongitudeInDegrees();
				}
				// Inserts a placeholder static row, so the target list can join the report before
				// the target's name arrives.
				if (!aisTargets.isStaticData(mmsi)) {
					aisTargets.insertStaticData(new Ship(mmsi, "", "", "", 0, 0, 0, 0, "not defined", 0, ""));
				}
				// Type 19 also carries the name, ship type and size, which are stored as part A.
				if (message instanceof AISMessage19) {
					AISMessage19 b = (AISMessage19) message;
					aisTargets.updateStaticDataPartA(new Ship(mmsi, "", b.getName(), ShipType.shipTypeToString(b.getTypeOfShipAndCargoType()),
							b.getBow(), b.getStern(), b.getPort(), 0, PositioningDevice.toString(b.getTypeOfEPFD()), 0, ""));
				}
				// source 0: heard by the boat's own receiver (the map treats other sources as AIS over the internet)
				aisTargets.insertPositionReport(new PositionReport(0, type, mmsi, status, sog / 10.0,
						accuracy, targetLon, targetLat, cog / 10.0, heading, second, "" + maneuver, now));
				// a replayed log: the target list and the map read position_report_log, at the log's time
				if ("Log".equalsIgnoreCase(prefs.getString("nmea_source", ""))) {
					// During a log replay, the report is stored a second time, stamped with the
					// log's NMEA time.
					aisTargets.insertPositionReportLog(new PositionReport(0, type, mmsi, status, sog / 10.0,
							accuracy, targetLon, targetLat, cog / 10.0, heading, second, "" + maneuver, nmeaTime));
				}
				// SOG and COG come in tenths, so 123 becomes 12.3. The own transponder's reports
				// never raise a CPA alarm.
				if (!own) checkCpaAlarm(mmsi, targetLat, targetLon, sog / 10.0, cog / 10.0);
				// Sends what 101 for class A (types below 18) and 118 for types 18 and 19.
				send(type < 18 ? 101 : 118, new Bundle());
				break;
			}
			case 4: {
				AISMessage04 station = (AISMessage04) message;
				BaseStation baseStation = new BaseStation(mmsi, station.getPositionAccuracy(), station.getLongitudeInDegrees(), station.getLatitudeInDegrees(), now);
				// Each new report replaces the station's earlier one.
				if (aisTargets.isBaseStation(mmsi)) aisTargets.updateBaseStation(baseStation);
				else aisTargets.insertBaseStation(baseStation);
				break;
			}
			case 5: {
				// Draught comes in tenths: 52 becomes 5.2 below.
				AISMessage05 m = (AISMessage05) message;
				Ship ship = new Ship(mmsi, m.getCallSign(), m.getName(), ShipType.shipTypeToString(m.getTypeOfShipAndCargoType()),
						m.getBow(), m.getStern(), m.getPort(), m.getStarboard(), PositioningDevice.toString(m.getTypeOfEPFD()),
						m.getMaximumDraught() / 10.0, m.getDestination());
				if (aisTargets.isStaticData(mmsi)) aisTargets.updateStaticData(ship);
				else aisTargets.insertStaticData(ship);
				// The own ship's name is saved along with its MMSI.
				if (own && prefs.getBoolean("autodiscover_own_ship_mmsi", true)) {
					prefs.edit().putString("own_ship_name", m.getName()).apply();
				}
				break;
			}
			case 24: {
				AISMessage24 m = (AISMessage24) message;
				// Part A (number 0) carries the name; part B carries the call sign, ship type and
				// dimensions. The other part's fields are left empty.
				Ship ship = new Ship(mmsi, m.getPartNumber() == 0 ? "" : m.getCallSign(), m.getPartNumber() == 0 ? m.getName() : "",
						m.getPartNumber() == 0 ? "" : ShipType.shipTypeToString(m.getTypeOfShipAndCargoType()),
						m.getBow(), m.getStern(), m.getPort(), m.getStarboard(), "not defined", 0, "");
				if (m.getPartNumber() == 0) {
					if (aisTargets.isStaticData(mmsi)) aisTargets.updateStaticDataPartA(ship);
					else aisTargets.insertStaticDataPartA(ship);
				} else {
					if (aisTargets.isStaticData(mmsi)) aisTargets.updateStaticDataPartB(ship);
					else aisTargets.insertStaticDataPartB(ship);
				}
				break;
			}
			case 21: {
				AISMessage21 m = (AISMessage21) message;
				NavAid navAid = new NavAid(mmsi, NavAidType.toString(m.getAidType()), m.getName(), m.getPositionAccuracy(),
						m.getLongitudeInDegrees(), m.getLatitudeInDegrees(), m.getBow(), m.getStern(), m.getPort(), m.getStarboard(),
						PositioningDevice.toString(m.getTypeOfEPFD()), m.getUtcSecond(), m.getOffPositionIndicator(), m.getRegional(),
						m.getRAIMFlag(), m.getVirtualAidFlag(), m.getAssignedModeFlag(), now);
				if (aisTargets.isNavAid(mmsi)) aisTargets.updateNavAid(navAid);
				else aisTargets.insertNavAid(navAid);
				send(121, new Bundle());
				break;
			}
			case 8: {
				AISMessage08 m;
				try {
					// Parsed straight from the bits. The values below are scaled: air temperature
					// 750 gives 15.0 °C, pressure 213 gives 1013 hPa, water temperature 250 gives
					// 15.0 °C, and current speed 12 gives 1.2.
					m = new AISMessage08Parser(bits);
				} catch (IllegalArgumentException e) {
					return; // another application than the meteorological one
				}
				// 127, 511, 2047, 255 and 1023 are "not available", stored as -9999
				aisTargets.insertMeteoHydro(new MeteoHydro(mmsi, m.getLatitudeInDegrees(), m.getLongitudeInDegrees(),
						m.getWindSpeed() != 127 ? m.getWindSpeed() : -9999, m.getWindDirection() != 511 ? m.getWindDirection() : -9999,
						m.getWindGustSpeed() != 127 ? m.getWindGustSpeed() : -9999, m.getWindGustDirection() != 511 ? m.getWindGustDirection() : -9999,
						m.getAirTemperature() != 2047 ? (m.getAirTemperature() - 600) / 10.0 : -9999, m.getAirPressure() != 511 ? m.getAirPressure() + 800 : -9999,
						m.getSurfaceCurrentSpeed() != 255 ? m.getSurfaceCurrentSpeed() / 10.0 : -9999,
						m.getSurfaceCurrentDirection() != 511 ? m.getSurfaceCurrentDirection() : -9999, m.getWaterTemperature() != 1023 ? m.getWaterTemperature() / 10.0 - 10 : -9999, now));
				break;
			}
			case 14: {
				try {
					// the library's factory builds its parsers by reflection; message 14's is package private
					java.lang.reflect.Constructor<?> parser = Class.forName("net.sf.marineapi.ais.parser.AISMessage14Parser")
							.getConstructor(Sixbit.class);
					parser.setAccessible(true);
					// Reflection reaches the parser despite its visibility; any failure is logged
					// and the message is dropped.
					AISMessage14 m = (AISMessage14) parser.newInstance(bits);
					aisTargets.insertSafetyRelatedMessage(mmsi, m.getSafetyRelatedMessage());
				} catch (ReflectiveOperationException e) {
					Log.e(TAG, "AIS 14: " + e.getMessage());
				}
				break;
			}
		}
	}

	/**
	 * Raises (alarm_status 1) or clears the CPA alarm of a target: raised when its CPA is under
	 * ais_max_dist_cpa_alarm (tenths of NM) within ais_max_minutes_cpa_alarm. With
	 * ais_alarm_sound on, a newly raised alarm sounds for ais_sound_minutes_cpa_alarm minutes or
	 * until it is acknowledged (ais_stop_sound).
	 */
	private void checkCpaAlarm(int mmsi, double targetLat, double targetLon, double targetSog, double targetCog) {
		// Without the own position or speed, no CPA can be worked out, and the target's alarm
		// state stays as it was.
		if (Double.isNaN(lat) || Double.isNaN(sog)) return;
		CPA cpa = CPAMath.calcCpa(lat, lon, cog, sog, targetLat, targetLon, targetSog, targetCog);
		// The setting is in tenths of a nautical mile: 5 means 0.5 NM.
		double maxDist = prefs.getInt("ais_max_dist_cpa_alarm", Integer.parseInt(getString(R.string.ais_max_dist_cpa_alarm_default))) / 10.0;
		int maxMinutes = prefs.getInt("ais_max_minutes_cpa_alarm", Integer.parseInt(getString(R.string.ais_max_minutes_cpa_alarm_default)));
		// Alarms when the CPA is under the distance limit and the closest point is still ahead and
		// sooner than the time limit. The minutes are turned into hours for the comparison, so 15
		// minutes becomes 0.25.
		boolean alarming = Math.abs(cpa.getCpa()) < maxDist && cpa.getTimeToCpa() > 0 && cpa.getTimeToCpa() < maxMinutes / 60.0;
		AISAlarm previous = aisTargets.getAlarmStatus(mmsi);
		// acknowledged (status 0 again), the alarm goes on without a sound until the target is clear
		boolean wasAlarming = cpaAlarms.contains(mmsi) || previous != null && previous.getAlarm_status() == 1;
		if (alarming) cpaAlarms.add(mmsi);
		else cpaAlarms.remove(mmsi);
		if (alarming != wasAlarming) {
			// The database is written only when the state changes.
			aisTargets.updateAlarmStatus(mmsi, alarming ? 1 : 0);
		}
		long now = System.currentTimeMillis();
		// The tone starts only on the change into alarm, and only with alarm sound enabled.
		if (alarming && !wasAlarming && prefs.getBoolean("ais_alarm_sound", false)) {
			if (cpaAlarmSound == null) cpaAlarmSound = new AlarmController(this);
			cpaAlarmSound.playSound("android.resource://" + getPackageName() + "/" + R.raw.alarm_tone_double);
			cpaAlarmSoundStart = now;
		} else if (cpaAlarmSound != null && now - cpaAlarmSoundStart > 60000L
				* prefs.getInt("ais_sound_minutes_cpa_alarm", Integer.parseInt(getString(R.string.ais_sound_minutes_cpa_alarm_default)))) {
			// The tone stops after ais_sound_minutes of phone time, checked whenever another
			// target's report arrives.
			cpaAlarmSound.releasePlayer();
			cpaAlarmSound = null;
		}
	}

	/** With overwite_speed_course_through_water, speed and course over ground stand in for speed and course through water. */
	private boolean overGround() {
		// Read on every call, so a change to the setting applies from the next sentence.
		return prefs.getBoolean("overwite_speed_course_through_water", false);
	}

	// ---- Smoothing: boat speed and course over the last boat_smoothing values, the wind over the
	// last wind_smoothing values (0 or 1: off); courses and angles as angles.

	private final HashMap<String, MovingAverage> averages = new HashMap<>();

	private double smooth(String name, double value, boolean circular, String setting) {
		// Read for every value, so a changed setting applies to the next one.
		int period = prefs.getInt(setting, 10);
		// A period of 0 or 1, or a NaN value, passes through unchanged and leaves the average
		// untouched.
		if (period <= 1 || Double.isNaN(value)) return value;
		MovingAverage average = averages.get(name);
		// A changed period replaces the average and drops its history.
		if (average == null || average.period != period) {
			average = new MovingAverage(period, circular);
			averages.put(name, average);
		}
		average.newNum(value, false);
		return average.getAvg();
	}

	// ---- The alarms of AlarmActivity (alarm_*_N): each active one is checked against the value it
	// names as the data arrives. Past its limit it is raised (alarm_raised_N), plays its tone and
	// speaks; it stops when the value is back within the limit or the alarm is switched off.

	private static final int[] ALARM_TONES = {R.raw.alarm_tone_beep, R.raw.alarm_tone_low, R.raw.alarm_tone_high,
			R.raw.alarm_tone_double, R.raw.alarm_tone_triple, R.raw.alarm_tone_rising, R.raw.alarm_tone_falling,
			R.raw.alarm_tone_two_tone, R.raw.alarm_tone_chirp, R.raw.alarm_tone_horn, R.raw.alarm_tone_long};
	private final AlarmController[] alarmSounds = new AlarmController[AlarmActivity.MAX_ALARM_COUNT + 1];
	private TextToSpeech tts;

	private final SharedPreferences.OnSharedPreferenceChangeListener alarmSettings = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences p, String key) {
			// Acknowledging stops the CPA tone at once. The target stays in cpaAlarms, so
			// checkCpaAlarm does not play the tone again until the target clears and alarms anew.
			if ("ais_stop_sound".equals(key) && p.getBoolean(key, false) && cpaAlarmSound != null) {
				// the CPA alarm acknowledged
				synchronized (ExternalDataService.this) {
					if (cpaAlarmSound != null) cpaAlarmSound.releasePlayer();
					cpaAlarmSound = null;
				}
				Log.i(TAG, "CPA alarm acknowledged: tone stopped");
			} else if (key != null && key.startsWith("alarm_active_") && !p.getBoolean(key, false)) {
				// Switching an alarm off, for example alarm_active_3 to false, stops slot 3 at
				// once rather than at the next value.
				stopAlarm(Integer.parseInt(key.substring("alarm_active_".length())));
			}
		}
	};

	/** The value an alarm names, in the unit of its limit, from the data of one message; NaN if it is not there. */
	private double alarmValue(int i, String parameter, Bundle data) {
		switch (parameter) {
			case "TIME": // minutes since the alarm was set
				// TIME does not depend on the message's data, so any message can raise it.
				return (System.currentTimeMillis() - prefs.getLong("alarm_timestamp_" + i, 0)) / 60000.0;
			case "DBT":
				return data.getDouble("DEPTH", Double.NaN);
			case "D2LL":
				return data.getDouble("LAYLINE_DISTANCE", Double.NaN);
			case "T2LL": // hours to minutes
				return data.getDouble("LAYLINE_HOURS_TO", Double.NaN) * 60;
			case "TTG":
				// Converts hours to minutes: 2 h becomes 120.
				return data.getDouble("TTG", Double.NaN) * 60;
			case "STW_EFF": // percent
				return data.getDouble("STW_EFF", Double.NaN) * 100;
			default:
				// Any other parameter is read from the Bundle key of the same name, such as SOG or
				// TWS.
				return data.getDouble(parameter, Double.NaN);
		}
	}

	private void checkAlarms(Bundle data) {
		for (int i = 1; i <= AlarmActivity.MAX_ALARM_COUNT; i++) {
			String parameter = prefs.getString("alarm_parameter_" + i, "");
			double value = alarmValue(i, parameter, data);
			// Inactive alarms and messages that lack the value are skipped, and the slot's raised
			// state stays as it was.
			if (!prefs.getBoolean("alarm_active_" + i, false) || Double.isNaN(value)) continue;
			double limit;
			try {
				// The limit is stored as text; a limit that cannot be parsed skips the alarm.
				limit = Double.parseDouble(prefs.getString("alarm_limit_" + i, ""));
			} catch (NumberFormatException e) {
				continue;
			}
			// comparator 0: above the limit, 1: below; a bearing is above within 180 degrees clockwise of it
			boolean above = prefs.getInt("alarm_comparator_" + i, 1) == 0;
			boolean past = above ? value > limit : value < limit;
			if (Arrays.asList("COG", "HDG", "HDM", "TWD", "BTW").contains(parameter)) {
				double clockwise = normalize(value - limit);
				// Bearings wrap around. With limit 350, a value of 10 gives clockwise 20, which
				// counts as above; a value of 340 gives 350, which counts as below.
				past = above ? clockwise > 0 && clockwise < 180 : clockwise > 180;
			}
			// The raised state is whether the slot holds a controller, so a slot sounds once per
			// crossing of its limit.
			boolean raised = alarmSounds[i] != null;
			if (past && !raised) {
				prefs.edit().putBoolean("alarm_raised_" + i, true).apply();
				int tone = prefs.getInt("alarm_tone_" + i, 0);
				// The spoken text looks like "DBT 2.5" followed by the unit text; Locale.US keeps
				// the decimal point.
				String text = parameter + " " + String.format(java.util.Locale.US, "%.1f", value) + " " + prefs.getString("alarm_unit_tts_" + i, "");
				Log.i(TAG, "alarm " + i + " raised: tone " + tone + ", says \"" + text + "\"");
				if (alarmSounds[i] == null) alarmSounds[i] = new AlarmController(this);
				// A stored tone index out of range falls back to the first tone.
				alarmSounds[i].playSound("android.resource://" + getPackageName() + "/" + ALARM_TONES[tone >= 0 && tone < ALARM_TONES.length ? tone : 0]);
				// QUEUE_ADD plays this after earlier announcements instead of cutting them off.
				tts.speak(text, TextToSpeech.QUEUE_ADD, null, "alarm_" + i);
			} else if (!past && raised) {
				prefs.edit().putBoolean("alarm_raised_" + i, false).apply();
				stopAlarm(i);
			}
		}
	}

	private synchronized void stopAlarm(int i) {
		// Synchronized with processLine, which reaches checkAlarms through send, so the settings
		// listener cannot release a slot while it is being raised.
		if (alarmSounds[i] == null) return;
		alarmSounds[i].releasePlayer();
		alarmSounds[i] = null;
		Log.i(TAG, "alarm " + i + " stopped");
	}

	// ---- Performance record: one point a second into sailgrib_performance.db and to the charts
	// (what = 16, float values).

	private DB_graph performance;
	private long lastPerformanceTime;

	private void recordPerformance(long time) {
		// At most one point per second of data time, and none before a position is known.
		if (Double.isNaN(lat) || time - lastPerformanceTime < 1000) return;
		lastPerformanceTime = time;
		// NaN values are stored as 0; the two current slots stay 0 unless all four inputs are
		// known.
		float[] v = {(float) lat, (float) lon, f(sog), f(cog), f(stw), f(heading), f(tws), f(twd), f(twa), 0, 0};
		if (!Double.isNaN(sog) && !Double.isNaN(cog) && !Double.isNaN(stw) && !Double.isNaN(heading)) {
			double[] c = current(sog, cog, stw, heading);
			v[9] = (float) c[0];
			v[10] = (float) c[1];
		}
		// The performance database is opened on the first point.
		if (performance == null) performance = new DB_graph(this);
		performance.insertPoint(new GraphPoint(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10],
				(float) efficiency.getStwEfficiency(), (float) efficiency.getVmgEfficiency(), polarName == null ? "" : polarName, time));
		Bundle b = new Bundle();
		String[] keys = {"LAT", "LON", "SOG", "COG", "STW", "CTW", "TWS", "TWD", "TWA", "CS", "CD"};
		for (int i = 0; i < keys.length; i++) b.putFloat(keys[i], v[i]);
		b.putFloat("STW_EFF", (float) efficiency.getStwEfficiency());
		b.putFloat("VMG_EFF", (float) efficiency.getVmgEfficiency());
		b.putLong("TIME_MILLI", time);
		// The float copy goes out as what 16, which send does not check against the alarms.
		send(16, b);
	}

	private static float f(double value) {
		return Double.isNaN(value) ? 0 : (float) value;
	}

	// ---- Targets from the boat's polar (what = 201), wind and current of the loaded GRIB files
	// (202, 203) and of the current atlas (204), laylines to the active waypoint (15, 302).

	private GribMath gribMath;
	/**
	 * Last GRIB and atlas current as {speed, direction}. Both are zero until a lookup covers the
	 * boat, then keep the last covered value.
	 */
	private double[] gribCurrent = {0, 0}, atlasCurrent = {0, 0};
	private final PerformanceEfficiency efficiency = new PerformanceEfficiency();
	private String polarName;
	private double[] polarWindSpeeds, polarWindAngles, polarBestVmg;
	private double[][] polarSpeeds;

	/** Reads the polar the settings name (sailgrib/polar/), again only when the setting changes. */
	private boolean loadPolar() {
		String name = prefs.getString("polar", "");
		// Compared with the loaded name, so the file is read only when the setting changes. An
		// empty or unreadable polar leaves polarSpeeds null.
		if (!name.equals(polarName)) {
			polarName = name;
			polarSpeeds = null;
			ArrayList<String> data = name.length() == 0 ? null : Polar.readPolar(name);
			if (data != null) {
				polarWindSpeeds = Polar.extractWindToArray(data);
				polarWindAngles = Polar.extractAngleToArray(data);
				polarSpeeds = Polar.extractPolarToArray(data);
				polarBestVmg = Polar.getBestVmg(polarWindSpeeds, polarWindAngles, polarSpeeds);
			}
		}
		if (polarSpeeds == null) return false;
		// the table sizes are shared by every polar the app reads
		Polar.windSpeedCount = polarWindSpeeds.length;
		Polar.windAngleCount = polarWindAngles.length;
		return true;
	}

	/**
	 * Speed and VMG targets of the polar at the true wind, and the boat's share of them (1 = on
	 * target). The laylines are the courses of the VMG target angle on each tack; those through the
	 * active waypoint cut them where the boat has to tack or gybe.
	 */
	private void sendTargetsAndLaylines(double twa360) {
		// Needs a boat speed through the water and a loaded polar; tws and twa were already set by
		// sendTrueWind.
		if (Double.isNaN(stw) || !loadPolar()) return;
		double target = Polar.getSpeedThroughWater(tws, twa, polarWindSpeeds, polarWindAngles, polarSpeeds);
		double[] vmgTarget = Polar.getVelocityMadeGood(tws, twa, polarBestVmg);
		// VMG along the wind: STW 6 at TWA 45 gives about 4.24.
		double vmg = Math.abs(stw * Math.cos(Math.toRadians(twa)));
		efficiency.setStwTarget(target);
		// STW 6 against a target of 7 gives 0.857; a zero target gives 0.
		efficiency.setStwEfficiency(target > 0 ? stw / target : 0);
		efficiency.setVmgTarget(vmgTarget[0]);
		efficiency.setVmgTargetAngle(vmgTarget[1]);
		efficiency.setVmgEfficiency(vmgTarget[0] > 0 ? vmg / vmgTarget[0] : 0);
		Bundle b = new Bundle();
		b.putDouble("STW_TGT", efficiency.getStwTarget());
		b.putDouble("STW_EFF", efficiency.getStwEfficiency());
		b.putDouble("VMG", vmg);
		b.putDouble("VMG_TGT", efficiency.getVmgTarget());
		b.putDouble("VMG_TGT_ANG", efficiency.getVmgTargetAngle());
		b.putDouble("VMG_EFF", efficiency.getVmgEfficiency());
		send(201, b);

		// Laylines need TWD (and so a heading), a position and a positive VMG target angle.
		if (Double.isNaN(twd) || Double.isNaN(lat) || vmgTarget[1] <= 0) return;
		// starboard tack: the wind comes over the starboard side, heading = TWD - angle
		double starboard = normalize(twd - vmgTarget[1]);
		// Example: TWD 200 with a VMG angle of 40 gives starboard 160 and port 240.
		double port = normalize(twd + vmgTarget[1]);
		// over the ground, with the current the settings choose (layline_current_type)
		double[] drift = laylineCurrent();
		// The speed along the layline whose upwind component equals the VMG target: 5 kn at 40°
		// gives about 6.53 kn.
		double speedOnLayline = Math.abs(vmgTarget[0] / Math.cos(Math.toRadians(vmgTarget[1])));
		if (drift[0] > 0 && speedOnLayline > 0) {
			// With a current, each course becomes the course over ground, index 1 of
			// calc_sog_cog's result.
			starboard = normalize(GeoMath.calc_sog_cog(starboard, speedOnLayline, drift[1], drift[0])[1]);
			port = normalize(GeoMath.calc_sog_cog(port, speedOnLayline, drift[1], drift[0])[1]);
		}
		Bundle bearings = new Bundle();
		bearings.putDouble("LAYLINE_STARBOARD", starboard);
		bearings.putDouble("LAYLINE_PORT", port);
		send(15, bearings);

		// Stops here unless a waypoint is active.
		if (!prefs.getBoolean("nav_panel_active_wpt_status", false)) return;
		double wptLat = prefs.getFloat("nav_panel_active_wpt_latitude", 0);
		double wptLon = prefs.getFloat("nav_panel_active_wpt_longitude", 0);
		// on starboard tack the boat meets the waypoint's port tack layline, and the other way round
		double[] onStarboard = GeoMath.local_flat_intersection(lat, lon, starboard, wptLat, wptLon, port);
		double[] onPort = GeoMath.local_flat_intersection(lat, lon, port, wptLat, wptLon, starboard);
		// A TWA360 up to 180 means starboard tack, so the intersection along the starboard course
		// is the one ahead.
		double[] ahead = twa360 <= 180 ? onStarboard : onPort;
		double distance = 999, hours = 999;
		// An intersection of 0,0 means none was found, and distance and hours stay 999.
		if (ahead[0] != 0 || ahead[1] != 0) {
			double bearingTo = GeoMath.bearing(lat, lon, ahead[0], ahead[1]);
			double off = Math.abs(normalize(bearingTo - (twa360 <= 180 ? starboard : port)));
			// a layline behind the boat has been passed
			if (Math.min(off, 360 - off) < 90) {
				distance = GeoMath.distance(lat, lon, ahead[0], ahead[1]);
				double speed = !Double.isNaN(sog) ? sog : stw;
				// Below 0.1 kn the hours stay 999; otherwise 3 NM at 6 kn gives 0.5 h.
				if (speed > 0.1) hours = distance / speed;
			}
		}
		Bundle l = new Bundle();
		l.putDouble("LAYLINE_DISTANCE", distance);
		l.putDouble("LAYLINE_HOURS_TO", hours);
		l.putDouble("LAYLINE_INTERSECT_LATITUDE_STARBOARD", onStarboard[0]);
		l.putDouble("LAYLINE_INTERSECT_LONGITUDE_STARBOARD", onStarboard[1]);
		l.putDouble("LAYLINE_INTERSECT_LATITUDE_PORT", onPort[0]);
		l.putDouble("LAYLINE_INTERSECT_LONGITUDE_PORT", onPort[1]);
		send(302, l);
	}

	/** Speed and direction of the current: none (0), the instruments' (1), the GRIB file's (2) or the atlas' (3). */
	private double[] laylineCurrent() {
		// Read through intPref because the setting is stored as text; the default is 1.
		switch (intPref("layline_current_type", 1)) {
			case 1:
				// Any missing input breaks out of the switch, and no current is applied.
				if (Double.isNaN(sog) || Double.isNaN(cog) || Double.isNaN(stw) || Double.isNaN(heading)) break;
				return current(sog, cog, stw, heading);
			case 2:
				return gribCurrent;
			case 3:
				return atlasCurrent;
		}
		return new double[]{0, 0};
	}

	/** Wind and current of the GRIB files and the atlas current at the boat, where they cover it. */
	private void sendGribAndAtlas(long time) {
		if (gribMath != null) {
			double[] wind = gribMath.getWindGrib(lat, lon, time);
			// A speed above zero means the grid covers the boat; otherwise nothing is sent and the
			// last current is kept.
			if (wind[2] > 0) {
				Bundle b = new Bundle();
				b.putDouble("GRIB_TWS", wind[2]);
				b.putDouble("GRIB_TWD", wind[3]);
				send(202, b);
			}
			double[] current = gribMath.getCurrentGrib(lat, lon, time);
			if (current[2] > 0) {
				Bundle b = new Bundle();
				b.putDouble("GRIB_CS", current[2]);
				b.putDouble("GRIB_CD", current[3]);
				send(203, b);
				gribCurrent = new double[]{current[2], current[3]};
			}
		}
		// The atlas is looked up even when there is no GRIB helper.
		double[] atlas = CurrentAtlasMath.getCurrentFull(lat, lon, time);
		if (atlas[2] > 0) {
			Bundle b = new Bundle();
			b.putDouble("ATLAS_CS", atlas[2]);
			b.putDouble("ATLAS_CD", atlas[3]);
			send(204, b);
			atlasCurrent = new double[]{atlas[2], atlas[3]};
		}
	}

	/** Sends one Message to each client; a client that has gone is dropped. */
	private void send(int what, Bundle data) {
		// Every other value passes the user alarms before it reaches the clients.
		if (what != 16) checkAlarms(data); // 16: the same values again, as floats
		synchronized (clients) {
			// Walks backwards, so removing a client that has gone does not skip the next one.
			for (int i = clients.size() - 1; i >= 0; i--) {
				// A fresh Message for each client, since a Message can be sent only once; all of
				// them share the same Bundle.
				Message msg = Message.obtain(null, what);
				msg.setData(data);
				try {
					clients.get(i).send(msg);
				} catch (RemoteException e) {
					// A RemoteException means the client's process is gone.
					clients.remove(i);
				}
			}
		}
	}
}
