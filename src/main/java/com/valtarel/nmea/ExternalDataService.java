package com.valtarel.nmea;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.util.Log;

import com.valtarel.R;
import com.valtarel.loggers.NMEATextFileLogger;
import com.valtarel.loggers.NmeaFileLogger;
import com.valtarel.paid.SailGribApp;

import net.sf.lorvorio.nmea.parser.SentenceFactory;
import net.sf.lorvorio.nmea.sentence.DepthSentence;
import net.sf.lorvorio.nmea.sentence.GGASentence;
import net.sf.lorvorio.nmea.sentence.GLLSentence;
import net.sf.lorvorio.nmea.sentence.HDGSentence;
import net.sf.lorvorio.nmea.sentence.HeadingSentence;
import net.sf.lorvorio.nmea.sentence.MDASentence;
import net.sf.lorvorio.nmea.sentence.MTWSentence;
import net.sf.lorvorio.nmea.sentence.MWDSentence;
import net.sf.lorvorio.nmea.sentence.MWVSentence;
import net.sf.lorvorio.nmea.sentence.RMBSentence;
import net.sf.lorvorio.nmea.sentence.RMCSentence;
import net.sf.lorvorio.nmea.sentence.RSASentence;
import net.sf.lorvorio.nmea.sentence.Sentence;
import net.sf.lorvorio.nmea.sentence.VHWSentence;
import net.sf.lorvorio.nmea.sentence.VTGSentence;
import net.sf.lorvorio.nmea.sentence.XDRSentence;
import net.sf.lorvorio.nmea.sentence.ZDASentence;
import net.sf.lorvorio.nmea.util.Measurement;
import net.sf.lorvorio.nmea.util.Side;
import net.sf.lorvorio.nmea.util.Units;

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
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads NMEA 0183 from the chosen source (a UDP port, a TCP server, or the device's own GPS when
 * NMEA is off), parses it with the marine library, works out true wind and current, and sends the
 * values to its bound clients as Messages (what = the parameter id, data = a Bundle).
 */
public class ExternalDataService extends Service {

	private static final String TAG = ExternalDataService.class.getSimpleName();

	public static final int MSG_REGISTER_CLIENT = 9991;
	public static final int MSG_UNREGISTER_CLIENT = 9992;

	// The UDP port the log reader replays to and the one the dAISy forwarder sends to
	public static final int LOG_READER_PORT = 11121;
	public static final int DAISY_PORT = 11122;

	private static volatile boolean running = false;

	private final ArrayList<Messenger> clients = new ArrayList<>();
	private final Messenger messenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));

	private SharedPreferences prefs;
	private ScreenReceiver screenReceiver;
	private boolean screenOff;

	private Thread readerThread;
	private volatile boolean reading;
	private DatagramSocket udpSocket, daisySocket;
	private Socket tcpSocket;
	private LocationManager locationManager;
	private NmeaFileLogger nmeaLogger;

	// Last values, for the derived data (true wind, current)
	private double lat = Double.NaN, lon = Double.NaN, sog = Double.NaN, cog = Double.NaN;
	private double heading = Double.NaN, stw = Double.NaN;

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
		running = true;
		prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		// SCREEN_ON/OFF reach only receivers registered at run time
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		registerReceiver(screenReceiver, filter);
		Log.d(TAG, "service created");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("screen_state")) {
			screenOff = intent.getBooleanExtra("screen_state", false);
		}
		if (readerThread == null && locationManager == null) {
			openSource();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		running = false;
		closeSource();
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
		if (prefs.getBoolean("log_nmea_txt", false)) {
			File dir = new File(SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/nmea/");
			dir.mkdirs();
			String day = String.format("%1$tY%1$tm%1$td", Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			nmeaLogger = new NMEATextFileLogger(new File(dir, "nmea_" + day + ".txt"));
		}
		if (!prefs.getBoolean("nmea_enabled", false)) {
			openInternalGps();
			return;
		}
		final String protocol = prefs.getString("protocol", getString(R.string.nmea_settings_default_protocol));
		final String host = prefs.getString("server_ip_address", getString(R.string.nmea_settings_default_ip_address));
		final int port;
		try {
			port = Integer.parseInt(prefs.getString("port", getString(R.string.nmea_settings_default_port)).trim());
		} catch (NumberFormatException e) {
			Log.e(TAG, "invalid port");
			return;
		}
		reading = true;
		readerThread = new Thread(new Runnable() {
			public void run() {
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
		if (readerThread != null) readerThread.interrupt();
		readerThread = null;
		if (locationManager != null) {
			locationManager.removeUpdates(gpsListener);
			locationManager = null;
		}
	}

	private void readUdp(int port) {
		try {
			udpSocket = new DatagramSocket(null);
			udpSocket.setReuseAddress(true);
			udpSocket.bind(new InetSocketAddress(port));
			byte[] buffer = new byte[4096];
			while (reading) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udpSocket.receive(packet);
				processText(new String(packet.getData(), 0, packet.getLength(), "US-ASCII"));
			}
		} catch (SocketException e) {
			// closed by closeSource
		} catch (IOException e) {
			Log.e(TAG, "UDP " + port + ": " + e.getMessage());
		}
	}

	private void readTcp(String host, int port) {
		while (reading) {
			try {
				tcpSocket = new Socket();
				tcpSocket.connect(new InetSocketAddress(host, port), 5000);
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
				return;
			}
		}
	}

	@SuppressLint("MissingPermission")
	private void openInternalGps() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener, Looper.getMainLooper());
		} catch (SecurityException | IllegalArgumentException e) {
			Log.e(TAG, "no GPS: " + e.getMessage());
		}
	}

	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lat = location.getLatitude();
			lon = location.getLongitude();
			sendPosition();
			sendTime(location.getTime());
			if (location.hasSpeed() && location.hasBearing()) {
				// m/s to knots
				sendSogCog(location.getSpeed() * 3600.0 / 1852.0, location.getBearing());
			}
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
		for (String line : text.split("[\r\n]+")) {
			processLine(line);
		}
	}

	void processLine(String line) {
		line = line.trim();
		if (line.length() < 6) return;
		if (prefs.getBoolean("nmea_debug_sentences", false)) {
			Bundle b = new Bundle();
			b.putString("TXT_SENTENCE", line);
			send(0, b);
		}
		if (nmeaLogger != null) {
			try {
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
			parse(s);
		} catch (RuntimeException e) {
			// a field left empty by the instrument
		}
	}

	private void parse(Sentence s) {
		if (s instanceof RMCSentence) {
			RMCSentence rmc = (RMCSentence) s;
			lat = rmc.getPosition().getLatitude();
			lon = rmc.getPosition().getLongitude();
			sendPosition();
			sendTime(rmc.getDate().toDate().getTime() + rmc.getTime().getMilliseconds());
			sendSogCog(rmc.getSpeed(), rmc.getCourse());
		} else if (s instanceof GGASentence) {
			lat = ((GGASentence) s).getPosition().getLatitude();
			lon = ((GGASentence) s).getPosition().getLongitude();
			sendPosition();
		} else if (s instanceof GLLSentence) {
			lat = ((GLLSentence) s).getPosition().getLatitude();
			lon = ((GLLSentence) s).getPosition().getLongitude();
			sendPosition();
		} else if (s instanceof VTGSentence) {
			sendSogCog(((VTGSentence) s).getSpeedKnots(), ((VTGSentence) s).getTrueCourse());
		} else if (s instanceof ZDASentence) {
			ZDASentence zda = (ZDASentence) s;
			sendTime(zda.getDate().toDate().getTime() + zda.getTime().getMilliseconds());
		} else if (s instanceof VHWSentence) {
			stw = ((VHWSentence) s).getSpeedKnots();
			Bundle b = new Bundle();
			b.putDouble("STW", stw);
			send(6, b);
			sendCurrent();
		} else if (s instanceof HeadingSentence) {
			double h = ((HeadingSentence) s).getHeading();
			if (s instanceof HDGSentence && !((HeadingSentence) s).isTrue()) {
				try {
					h += ((HDGSentence) s).getVariation();
				} catch (RuntimeException e) {
					// no variation given: magnetic heading as it is
				}
			}
			heading = normalize(h);
			Bundle b = new Bundle();
			b.putDouble("HDM", heading);
			b.putDouble("CTW", heading);
			send(5, b);
		} else if (s instanceof MWVSentence) {
			MWVSentence mwv = (MWVSentence) s;
			double speed = toKnots(mwv.getSpeed(), mwv.getSpeedUnit());
			if (mwv.isTrue()) {
				sendTrueWind(speed, mwv.getAngle());
			} else {
				double awa360 = normalize(mwv.getAngle());
				Bundle b = new Bundle();
				b.putDouble("AWS", speed);
				b.putDouble("AWA", awa360 > 180 ? 360 - awa360 : awa360);
				b.putDouble("AWA360", awa360);
				send(8, b);
				double boatSpeed = !Double.isNaN(stw) ? stw : sog;
				if (!Double.isNaN(boatSpeed)) {
					double[] tw = trueWind(speed, awa360, boatSpeed);
					sendTrueWind(tw[0], tw[1]);
				}
			}
		} else if (s instanceof MWDSentence) {
			MWDSentence mwd = (MWDSentence) s;
			double twd = mwd.getTrueWindDirection();
			double tws = mwd.getWindSpeedKnots();
			Bundle b = new Bundle();
			b.putDouble("TWS", tws);
			b.putDouble("TWD", twd);
			if (!Double.isNaN(heading)) {
				double twa360 = normalize(twd - heading);
				b.putDouble("TWA360", twa360);
				b.putDouble("TWA", twa360 > 180 ? 360 - twa360 : twa360);
			}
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
				if ("A".equals(m.getType()) && (name.contains("HEEL") || name.contains("ROLL"))) {
					Bundle b = new Bundle();
					b.putDouble("HEEL_ANGLE", m.getValue());
					send(19, b);
				} else if ("P".equals(m.getType()) && name.contains("BARO")) {
					Bundle b = new Bundle();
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
			b.putDouble("RSA", ((RSASentence) s).getRudderAngle(Side.STARBOARD));
			send(18, b);
		} else if (s instanceof RMBSentence) {
			RMBSentence rmb = (RMBSentence) s;
			double range = rmb.getRange();
			double bearing = rmb.getBearing();
			double vmc = rmb.getVelocity();
			double ttg = vmc > 0 ? range / vmc : Double.NaN;
			Bundle b = new Bundle();
			b.putDouble("RANGE", range);
			b.putDouble("BEARING", bearing);
			b.putDouble("TTG", ttg);
			send(9, b);
			Bundle w = new Bundle();
			w.putDouble("DTW", range);
			w.putDouble("BTW", bearing);
			w.putDouble("TTG", ttg);
			send(301, w);
		}
	}

	private void sendPosition() {
		Bundle b = new Bundle();
		b.putDouble("LAT", lat);
		b.putDouble("LON", lon);
		send(1, b);
	}

	private void sendTime(long millis) {
		Bundle b = new Bundle();
		b.putLong("TIME_MILLI", millis);
		send(2, b);
	}

	private void sendSogCog(double speed, double course) {
		sog = speed;
		cog = course;
		Bundle b = new Bundle();
		b.putDouble("SOG", sog);
		b.putDouble("COG", cog);
		send(10, b);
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

	private void sendTrueWind(double tws, double twa360) {
		twa360 = normalize(twa360);
		Bundle b = new Bundle();
		b.putDouble("TWS", tws);
		b.putDouble("TWA360", twa360);
		b.putDouble("TWA", twa360 > 180 ? 360 - twa360 : twa360);
		if (!Double.isNaN(heading)) b.putDouble("TWD", normalize(heading + twa360));
		send(7, b);
	}

	/** The current is what moves the boat over the ground beside its own way through the water. */
	private void sendCurrent() {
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
		double a = Math.toRadians(awa360);
		// Apparent wind vector (where it comes from, boat axes) less the wind the boat's way makes
		double x = aws * Math.sin(a);
		double y = aws * Math.cos(a) - boatSpeed;
		double tws = Math.sqrt(x * x + y * y);
		double twa = tws < 1e-9 ? 0 : normalize(Math.toDegrees(Math.atan2(x, y)));
		return new double[]{tws, twa};
	}

	/** Current speed and the direction it sets to, from the ground and water vectors. */
	static double[] current(double sog, double cog, double stw, double ctw) {
		double x = sog * Math.sin(Math.toRadians(cog)) - stw * Math.sin(Math.toRadians(ctw));
		double y = sog * Math.cos(Math.toRadians(cog)) - stw * Math.cos(Math.toRadians(ctw));
		double cs = Math.sqrt(x * x + y * y);
		double cd = cs < 1e-9 ? 0 : normalize(Math.toDegrees(Math.atan2(x, y)));
		return new double[]{cs, cd};
	}

	static double normalize(double degrees) {
		double d = degrees % 360.0;
		return d < 0 ? d + 360.0 : d;
	}

	private static double toKnots(double speed, Units unit) {
		if (unit == Units.KMH) return speed / 1.852;
		if (unit == Units.METER) return speed * 3600.0 / 1852.0; // m/s
		return speed;
	}

	/** Sends one Message to each client; a client that has gone is dropped. */
	private void send(int what, Bundle data) {
		synchronized (clients) {
			for (int i = clients.size() - 1; i >= 0; i--) {
				Message msg = Message.obtain(null, what);
				msg.setData(data);
				try {
					clients.get(i).send(msg);
				} catch (RemoteException e) {
					clients.remove(i);
				}
			}
		}
	}
}
