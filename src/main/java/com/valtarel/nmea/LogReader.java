/*
 * Replays a recorded NMEA log file from the app's nmea folder as if it were live data. Each record
 * goes over UDP to the local port of ExternalDataService, right after a generated ZDA sentence
 * that carries the record's time. The three-argument constructor binds a play/pause button, a
 * reset button, a speed bar and a time bar. Their listeners call start, pause and stop, which
 * share the running flag, the socket field and the currentLine position with a background
 * AsyncTask. Sends are paced by the gaps between record timestamps divided by a speed multiplier
 * kept in shared preferences. Preference flags such as nmea_log_reader_started,
 * nmea_log_reader_reset_track and start_nmea_service pass the reader's state to other parts of the
 * app.
 */
package com.valtarel.nmea;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.AutoFitTextView;
import com.valtarel.util.ServiceManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DecimalFormat;

import net.sf.marineapi.nmea.sentence.Checksum;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class LogReader {	
	
	private String nmeaFolder = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/nmea/";
	private boolean debug = false;
	
	private Context context;
	private SharedPreferences prefs;
	private final static String TAG = LogReader.class.getSimpleName();
	/**
	 * These views and layout params are static, so every instance shares them. The no-argument
	 * constructor leaves them as an earlier three-argument construction set them, and methods that
	 * use them without a null check need that construction to have run first.
	 */
	private static LinearLayout logLayout, mainLayout, secondaryLayout;
	private static LinearLayout.LayoutParams mainLayoutParams;
	private static ImageButton playButton, resetButton;
	private static SeekBar speedSeekBar, timeSeekBar;
	private static TextView filenameTextView;
	/**
	 * Editor on the same default preferences that prefs reads; each group of puts is written with
	 * commit, which writes synchronously.
	 */
	private SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).edit();
	private FileInputStream fileInputStream;
	private String host = "localhost";
	/**
	 * Packets go to this port on host, so the replayed records are received on the same device.
	 */
	private int port = ExternalDataService.LOG_READER_PORT;
	private String nmeaData; //nmea data at current step
	private long currentMillis; //used for sleep calculations
	

	/**
	 * Time of the last pair of packets sent; the next sleep subtracts the time since then, so
	 * parsing and I/O time does not slow playback.
	 */
	private long lastSendMillis;//used for sleep calculations
	
	private long millisToSleep;

	private int speedMultiplier;
	/**
	 * currentLine counts lines consumed from the start of the file, including blank and header
	 * lines. It survives pause, so the next start skips that many lines, and the time bar sets it;
	 * lineCount is the total from countLines.
	 */
	private int progressPercent, lineCount, currentLine, previousLine; //number of lines, current line...
	private DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTime().withZoneUTC();
	private DateTimeFormatter zdaTimeFormatter = DateTimeFormat.forPattern("HHmmss.SSS").withZoneUTC();
	private DecimalFormat twoDigitFormat = new DecimalFormat("00");
	private DecimalFormat fourDigitFormat = new DecimalFormat("0000");
	private String zdaSentence;
	private String zdaChecksum;
	private int logType = -1;
	/**
	 * Shared with pause and stop so the UI thread can close the task's socket, which ends the
	 * reading loop.
	 */
	private DatagramSocket socket;
	private AsyncTask readerTask;
	private boolean running;
	private long millisSpentReading;
	private long sentenceMillis;
	
	private long previousSentenceMillis;
	private long millisBetweenSentences;
	private long displayStartMillis;
	private DateTime sentenceDate;
	private DateTime displayDate;
	private String sentence; //sentence of the current log line
	private String[] tokens;
	private Toast toast;
	private ServiceManager serviceManager;

	
	
	/**
	 * Loads only preferences and the folder; binds no views and creates no ServiceManager.
	 */
	public LogReader() {
		context = SailGribApp.getAppContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		nmeaFolder = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/nmea/";
	}
	
	public LogReader(LinearLayout logPanel, LinearLayout mainPanel, LinearLayout secondaryPanel) {
		logLayout = logPanel;
		mainLayout = mainPanel;
		secondaryLayout = secondaryPanel;
		context = SailGribApp.getAppContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		nmeaFolder = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/nmea/";
		
		// The main panel's params are kept so setPanelState and the reset button can change its
		// weight later.
		mainLayoutParams = (LinearLayout.LayoutParams) mainPanel.getLayoutParams();
		playButton = (ImageButton) logPanel.findViewById(R.id.log_but_play);
		speedSeekBar = (SeekBar) logPanel.findViewById(R.id.log_seekBar_speed);
		timeSeekBar = (SeekBar) logPanel.findViewById(R.id.log_seekBar_time);
		resetButton = (ImageButton) logPanel.findViewById(R.id.log_but_reset);
		filenameTextView = (AutoFitTextView) logPanel.findViewById(R.id.log_textView_filename);
		filenameTextView.setText(prefs.getString("log_file", ""));
		
		// A new panel starts playback from the first line.
		currentLine=0;
		previousLine=0;
		
		initSeekBarSpeed();
		initSeekBarTime();
		initPlayButton();
		initResetButton();
		
		serviceManager = new ServiceManager(SailGribApp.getAppContext(), ExternalDataService.class, new Handler());
		
	}
	
	public boolean isEnabled() {
		return prefs.getBoolean("nmea_log_reader_mode", false);
	}
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Acts only once a task has created a socket. Closing the socket fails the loop's isClosed
	 * check or makes a pending send throw, so the task ends while currentLine keeps the position
	 * for the next start.
	 */
	public void pause() {
		if (socket != null) {
			running = false;
			if (socket != null && !socket.isClosed()) {
				socket.close();
				Log.d(TAG, "Log reader DatagramSocket closed");
			}
		}
		Log.d(TAG, "Log reader paused");
	}
	
	// Detect log type from a line: 0 = ISO timestamped log, 1 = nke display log, -1 = unknown
	
	private int detectLogType(String msg) {
		
		// The nke marker line must match apart from surrounding whitespace and letter case.
		if (msg.trim().equalsIgnoreCase("-- nke Display --")) {
			return (1);
		}
		
		String[] tokens = msg.split(" ");
		long timestampMillis;
		
		try {
			// A timestamped line needs a first space-separated token that contains a colon and
			// parses as an ISO 8601 date-time; as a side effect, sentenceDate is set to that time.
			if (tokens[0].contains(":")) {
				timestampMillis = isoFormatter.parseDateTime(tokens[0]).getMillis();
				sentenceDate = new DateTime(timestampMillis, DateTimeZone.UTC);
				
			} else {
				return (-1) ;
			}
			
		} catch (Exception e) {
			
			// Any parse failure is logged and reported as an unknown type.
			Log.e(TAG, ""+e.getMessage());
			return (-1);
		}
		
		return (0);
		
		
	}
	
	private void initPlayButton() {
		// Init play button visual
		editor.putBoolean("log_play_button", false);
		editor.commit();
		setPlayButtonImage();
		
		View.OnClickListener OCL = new View.OnClickListener() {

			public void onClick(View view) {
				// running is toggled before start or pause is called; start sets it true again
				// once the file opens, or back to false if opening fails.
				running = !running;
				editor.putBoolean("log_play_button", running);
				editor.commit();

				if (running) {
					playButton.setImageResource(R.drawable.pause);
					// Set before playback begins, so the data service is asked to run while
					// records are sent.
					editor.putBoolean("start_nmea_service", true);
					editor.commit();
					Log.d(TAG, "start_nmea_service set tu True - line 169 LogReader - starting external data service");
					LogReader.this.start();
				} else { 
					playButton.setImageResource(R.drawable.play);
					LogReader.this.pause();
				}
				
			}
		};
		playButton.setOnClickListener(OCL);
		
	}
	private void initResetButton() {
		// Reset stops playback and restores the normal NMEA setup: source, protocol, server
		// address and port come back from their _back copies, with string resources as fallbacks.
		// It also leaves log reader mode, zeroes two panel button states and hides the log panel
		// with the main panel at full weight.
		View.OnClickListener OCL = new View.OnClickListener() {

			public void onClick(View view) {
				running = false;
				LogReader.this.stop();
				// Clears the position report log kept by DB_AIS_Target.
				DB_AIS_Target dbAIS = new DB_AIS_Target();
				dbAIS.clearPositionReportLog();
				
				currentLine = 0;
				previousLine = 0;
				lineCount = 0;
				
				editor.putBoolean("stop_nmea_service", true);
				editor.commit();

				editor.putString("nmea_source", prefs.getString("nmea_source_back", context.getString(R.string.nmea_settings_default_nmea_source)));
				editor.putString("protocol", prefs.getString("protocol_back", context.getString(R.string.nmea_settings_default_protocol)));
				editor.putString("server_ip_address", prefs.getString("server_ip_address_back", context.getString(R.string.nmea_settings_nke_server_ip_address)));
				editor.putString("port", prefs.getString("port_back", context.getString(R.string.nmea_settings_nke_server_port)));
				editor.commit();
				
				editor.putBoolean("nmea_log_reader_restore_nmea_state", false);
				editor.putBoolean("nmea_log_reader_mode", false);
				editor.commit();

				editor.putInt("stateButtonNavPanel", 0);
				editor.putInt("stateButtonAIS", 0);
				editor.commit();
				Log.d(TAG, "initResetButton stateButtonNavPanel = 0");

				mainLayoutParams.weight = 100;
				mainLayout.setLayoutParams(mainLayoutParams);
				
				logLayout.setVisibility(LinearLayout.GONE);
				
				
			}
		};
		resetButton.setOnClickListener(OCL);
		
	}
	
	
	
	/**
	 * Opens the log file twice: countLines reads the first stream to its end to fill lineCount,
	 * and the task reads the second. If either open fails, running is cleared, the button image
	 * reset and no task starts. The task runs on the thread pool executor, so it does not queue
	 * behind a previous task that is still ending.
	 */
	@SuppressLint("NewApi")
	public void start() {
		int count = 0;
		// A zero previous time means the first record after each start is sent without waiting.
		previousSentenceMillis=0;
		String filename = prefs.getString("log_file", "");
		
		
		
		//Get number of lines in file 
		DataInputStream tmp;
		BufferedReader brTmp;
		
		fileInputStream=null;

		try {
			fileInputStream = new FileInputStream(nmeaFolder + filename);
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "FileNotFoundException: "+ex.getMessage(), ex );
		}
		if (fileInputStream == null) {
			running = false;
			if (playButton != null) setPlayButtonImage();
			return;
		}

		
		
		try {
			
			tmp = new DataInputStream(fileInputStream);
			brTmp = new BufferedReader(new InputStreamReader(tmp));
			// If counting throws, lineCount keeps its former value.
			count = countLines(brTmp);
			lineCount= count;
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "FileNotFoundException: "+ex.getMessage(), ex );
		} catch (Exception ex) {
			Log.e(TAG, "Exception: "+ex.getMessage(), ex );
		}
		
		
		// countLines closed the first stream along with its reader, so a fresh stream reads
		// playback from the first byte.
		fileInputStream=null;

		try {
			fileInputStream = new FileInputStream(nmeaFolder + filename);
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "FileNotFoundException: "+ex.getMessage(), ex );
		}
		if (fileInputStream == null) {
			running = false;
			if (playButton != null) setPlayButtonImage();
			return;
		}
		editor.putBoolean("nmea_log_reader_started", true);
		editor.commit();
		Log.d(TAG, "nmea_log_reader_started set to true");
		
		running = true;

		readerTask = new AsyncTask<Void, Integer, Void>() {	
			protected Void doInBackground(Void... params) {
				socket=null;
				DatagramSocket taskSocket = null;
				
				try {
					taskSocket = new DatagramSocket();
					// Stored in the field at once so pause and stop can close it while the loop
					// runs.
					socket = taskSocket;
					
					InetAddress address = InetAddress.getByName(host);
					taskSocket.setBroadcast(true);
					
		            try {
		            	DataInputStream in;
		            	in = new DataInputStream(fileInputStream);
		            	BufferedReader br;
		            	br = new BufferedReader(new InputStreamReader(in));
		            	
		            	// Skips lines already played so playback resumes at currentLine.
		            	for (int lineIndex=0;lineIndex<currentLine;lineIndex++) {
	            			br.readLine();
	            		}
            			String s;
		                // The loop ends at end of file, when running is cleared, or when pause or
		                // stop closes the socket.
		                while ((s = br.readLine()) != null && LogReader.this.running && !taskSocket.isClosed()) {
		                	if (currentLine==0) {
		                		
		                		logType = detectLogType(s);
		                		
		                		// An unknown format publishes code 0 for a toast and stops
		                		// reading; onPostExecute then resets the button.
		                		if (logType ==-1) {
		            				publishProgress(0);
		            				break;
		            			}
		                	}
		            		
	            			currentLine++;
	            			progressPercent=(int) (((currentLine) / (lineCount+0.00001))*100);
	            			publishProgress(1,progressPercent);
	                		s=s.trim();
		                	// Blank lines advance the position but send nothing.
		                	if (s.length()==0) continue;
		            		
		            		// An exception while parsing or sending one line is logged, and the
		            		// loop moves on to the next line.
		            		try {
		            		
		            		if (logType ==0) {
		                		// Timestamped lines are read as time, a space, then the sentence;
		                		// only the second space-separated token is sent.
		                		tokens = s.split(" ");
		                		if (tokens[0].contains(":")) {
		                			sentenceMillis = isoFormatter.parseDateTime(tokens[0]).getMillis();
		                			sentenceDate = new DateTime(sentenceMillis, DateTimeZone.UTC);
		                			sentence = tokens[1];
		    	                	
		                		} else {
		                			continue;
		                		}
		                	} else if (logType ==1) {
		                		
		                		if (s.equalsIgnoreCase("-- nke Display --")) {
		                			continue;
		                		}
		                		// A header begins with a dash and a space. Two-digit fields at
		                		// character positions 2, 5, 8, 11, 14 and 17 give year (plus
		                		// 2000), month, day, hour, minute and second, whatever characters
		                		// sit between them. A line shorter than two characters throws at
		                		// the substring and is skipped by the catch.
		                		if (s.substring(0, 2).equalsIgnoreCase("- ")) {
		                			// Header line with the start date of the following display records
		                			int year = Integer.parseInt(s.substring(2, 4)) +2000;
		                			int month =Integer.parseInt(s.substring(5, 7));
		                			int day = Integer.parseInt(s.substring(8, 10));
		                			int hour = Integer.parseInt(s.substring(11, 13));
		                			int minute = Integer.parseInt(s.substring(14, 16));
		                			int second = Integer.parseInt(s.substring(17, 19));
		                			
		                			// Joda builds this DateTime in the default zone, and withZone
		                			// keeps the same instant, so header fields are taken as
		                			// device-local time.
		                			displayDate = new DateTime(year, month, day, hour, minute, second).withZone(DateTimeZone.UTC);
		                			displayStartMillis=displayDate.getMillis();
		                			continue;
		                		} else {
		                			tokens = s.split(" ");
		                			// The first token is seconds, possibly fractional, after the
		                			// header time; for example, 12.5 gives displayStartMillis +
		                			// 12500.
		                			sentenceMillis = displayStartMillis + (long) (Double.parseDouble(tokens[0])*1000);
		                			sentenceDate = new DateTime(sentenceMillis,  DateTimeZone.UTC);
		                			
		                			// The sentence is the first later token longer than one
		                			// character; if there is none, sentence keeps the previous
		                			// line's value.
		                			for (int idx=1;idx<tokens.length;idx++) {
		                				if (tokens[idx].length()>1) {
		                					sentence = tokens[idx];
		                					break;
		                				}
		                			}
		                		}
		                	}
		                	
		                	
		                	
		                	if (previousSentenceMillis!=0) {
		                		// Re-read for every record so speed bar changes apply during
		                		// playback; the small addend in the divisor keeps a stored 0 from
		                		// dividing by zero.
		                		speedMultiplier = prefs.getInt("nmea_log_file_speed_multiplier", Integer.parseInt(context.getString(R.string.nmea_log_file_speed_multiplier_default)));
		                		currentMillis = System.currentTimeMillis();
		                		millisSpentReading = currentMillis - lastSendMillis;
		                		millisBetweenSentences= sentenceMillis-previousSentenceMillis;
		                		// Example: records 2000 ms apart at multiplier 4 with 100 ms since
		                		// the last send give 500 − 100 = 400 ms of sleep; a negative
		                		// result becomes 0.
		                		millisToSleep = (long) Math.max(0, (millisBetweenSentences/(speedMultiplier+0.0000001)) - millisSpentReading);
		                		Thread.sleep(millisToSleep);
		                		if (LogReader.this.debug) {
		                			Log.d(TAG, "sleeping millisToSleep: "+millisToSleep+ " / millisBetweenSentences: "+millisBetweenSentences + " / millisSpentReading: "+millisSpentReading + " /nmea_log_file_speed_multiplier: "+speedMultiplier);
		                		}
		                	}

		                	
		                	//Generate ZDA sentence from date

		                	zdaSentence="$IIZDA,"+zdaTimeFormatter.print(sentenceMillis)+","+twoDigitFormat.format(sentenceDate.getDayOfMonth())+","+twoDigitFormat.format(sentenceDate.getMonthOfYear())+","+fourDigitFormat.format(sentenceDate.getYear())+",00,00"; 
		                	// ZDA fields are UTC time as hhmmss.SSS, then the two-digit day,
		                	// two-digit month and four-digit year of sentenceDate, then zero
		                	// local-zone hours and minutes; the checksum is appended after '*'.
		                	zdaChecksum = Checksum.calculate(zdaSentence);
		                	nmeaData = zdaSentence + "*" + zdaChecksum;
		                	
		                	
		                	//send ZDA sentence (so host will correctly know record time), then send the logged sentence
		                	
		                	if (sentence.substring(3, 6).equalsIgnoreCase("ZDA")) {
		                		
		                		// Logged sentences whose type field (characters 3 to 5) is ZDA are
		                		// not forwarded, and previousSentenceMillis and lastSendMillis are
		                		// not advanced for them.
		                		continue;
		                	}
		                	
		                	// The ZDA packet goes first, so the receiver takes the logged
		                	// sentence's time from it.
		                	DatagramPacket packet = new DatagramPacket(nmeaData.getBytes(), nmeaData.length(), address, port);
	                		taskSocket.send(packet);
	                		nmeaData=sentence;
	                		packet = new DatagramPacket(nmeaData.getBytes(), nmeaData.length(), address, port);
		                	taskSocket.send(packet);
		                	
		                	
		                	// The timing base for the next sleep is updated only after both
		                	// packets are sent.
		                	previousSentenceMillis=sentenceMillis;
		                	lastSendMillis=System.currentTimeMillis();

		                	if (LogReader.this.debug) {
			                	Log.v(TAG, "Message sent: "+s);
		                	}
		                	} catch (Exception e) {
		                		Log.e(TAG,  ""+e.getMessage());
		    				}
		                }
		                
		                
		                in.close();
		            
					} catch (Exception e) {
						Log.e(TAG,  "Exception: "+e.getMessage());
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes the socket unless pause or stop already did.
					if (taskSocket != null && !taskSocket.isClosed()) {
						taskSocket.close();
						Log.d(TAG, "Log reader DatagramSocket closed");
					}
				}
				return null;
			}

			// Clear the started flag when reading ends
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Only the latest task resets running and the button; a task replaced by a newer
				// start leaves them alone. Every finishing task clears the started flag, and the
				// commit also writes log_play_button.
				if (readerTask == this) {
					running = false;
					editor.putBoolean("log_play_button", false);
					if (playButton != null) setPlayButtonImage();
				}
				editor.putBoolean("nmea_log_reader_started", false);
				editor.commit();
				Log.d(TAG, "nmea_log_reader_started set to false");
			}
			
			protected void onProgressUpdate (Integer... values) {
				// Code 0 shows the unknown-type toast in place of any earlier one; code 1 moves
				// the time bar to values[1].
				int progress = values[0];
				if (progress==0) {
					
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(context, R.string.nmea_log_unknown_file_type, Toast.LENGTH_LONG);
					toast.show();
					
				} else if (progress == 1) {
					if (timeSeekBar != null) timeSeekBar.setProgress(values[1]);
				}
				
				
			}
		};

		
		readerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);		
	}
	
	
	/**
	 * Closes the socket like pause, then clears the started flag, requests a track reset and
	 * rewinds currentLine and lineCount to 0. The next start therefore reads from the top and
	 * detects the log type again.
	 */
	public void stop() {
		
		
		//Stop previous task if any
		if (socket != null) {
			running = false;
			if (socket != null && !socket.isClosed()) {
				socket.close();
				Log.d(TAG, "Log reader DatagramSocket closed");
			}
		}
		
		
		editor.putBoolean("nmea_log_reader_started", false);
		editor.putBoolean("nmea_log_reader_reset_track", true);
		editor.commit();
		
		currentLine=0;
		lineCount=0;
		Log.d(TAG, "Log reader stopped");
			
	}

	
	/**
	 * Counts every line, then closes the reader and with it the stream under it.
	 */
	private static int countLines(BufferedReader br) throws IOException {
		int count=0;

		while (br.readLine() != null) {
			count++;
		} 
		br.close();
		return count;
	}
	
	private void initSeekBarTime() {
		SeekBar.OnSeekBarChangeListener osblc = new SeekBar.OnSeekBarChangeListener() {
			int lastProgress=0;
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				lastProgress=progress;
				if (fromUser) {
					
					previousLine=currentLine;
					
					currentLine =(int) Math.round(((lastProgress / 100.0) * (lineCount)));
					currentLine = Math.min(Math.max(0, currentLine), Math.max(0, lineCount-1));
					
					// Moving backwards asks for the displayed track to be reset.
					if (currentLine<previousLine) {

						LogReader.this.editor.putBoolean("nmea_log_reader_reset_track", true);
						LogReader.this.editor.commit();
					}
					
					
					
				}
				
			}

			// Touching the bar pauses playback and clears the AIS log; the new position takes
			// effect on the next start.
			public void onStartTrackingTouch(SeekBar seekBar) {
				running = false;
				LogReader.this.pause();
				LogReader.this.setPlayButtonImage();
				DB_AIS_Target dbAIS = new DB_AIS_Target();
				dbAIS.clearPositionReportLog();
			}

			
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		};
		timeSeekBar.setOnSeekBarChangeListener(osblc);

	}
	private void initSeekBarSpeed() {
		// init speed seekbar


		setSeekBarSpeedState();


		SeekBar.OnSeekBarChangeListener osblc = new SeekBar.OnSeekBarChangeListener() {
			int lastProgress=0;
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				lastProgress=progress;
				// Stored with a minimum of 1, so the zero end of the bar plays at recorded speed.
				editor.putInt("nmea_log_file_speed_multiplier", Math.max(1, lastProgress));
				editor.commit();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		};
		speedSeekBar.setOnSeekBarChangeListener(osblc);
	}
	
	
	public void setSeekBarSpeedState() {
		 //Load saved value to seekbar
		int speedMultiplier = prefs.getInt("nmea_log_file_speed_multiplier", Integer.parseInt(context.getString(R.string.nmea_log_file_speed_multiplier_default)));
		speedSeekBar.setProgress(speedMultiplier);
	}
	
	public void setmLine(int line) {
		// Sets the line from which the next start resumes.
		currentLine = line;
	}
	
	public void setLogFilename() {
		if (filenameTextView != null) {
			filenameTextView.setText(prefs.getString("log_file", ""));
		}
	}
	
	public void setPanelState() {
		
		boolean premiumFreeVisible;
		boolean showNmeaLog;
		
		showNmeaLog = prefs.getBoolean("nmea_log_reader_mode", false) ;
		premiumFreeVisible = (prefs.getBoolean("premium_visible", false) == true);
		// In log mode the main panel gets weight 90, the log panel shows and the secondary panel
		// hides; otherwise the weight is 90 when premium_visible is set and 100 when not, and
		// secondaryLayout is left as it is.
		if (showNmeaLog) {
			mainLayoutParams.weight = 90;
			mainLayout.setLayoutParams(mainLayoutParams);
			logLayout.setVisibility(LinearLayout.VISIBLE);
			secondaryLayout.setVisibility(LinearLayout.GONE);
			
		} else {
			if (premiumFreeVisible) {
				mainLayoutParams.weight = 90;
			} else {
				mainLayoutParams.weight = 100;
			}

			
			mainLayout.setLayoutParams(mainLayoutParams);
			logLayout.setVisibility(LinearLayout.GONE);			
		}
				
		
		
	}
	
	public void setPlayButtonImage() {
		// Uses the static playButton without a null check, so a three-argument construction must
		// have run first.
		if (running) {
			playButton.setImageResource(R.drawable.pause);
		} else {
			playButton.setImageResource(R.drawable.play);
		}
		
		
	}
	
	
	public void sendTestMessage() {
		final String nmeaping = "$IIVWR,41,R,20.0,N,10.3,M,37.0,K*56";		
		// Stores the fixed sentence in nmeaData, then runs start, which plays the file named by
		// log_file.
		nmeaData=nmeaping;
		start();
	}
}
