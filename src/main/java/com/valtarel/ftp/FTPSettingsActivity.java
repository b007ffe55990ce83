/*
 * Builds the FTP settings screen from a preference resource and keeps each bound item's summary
 * showing its current value, with the password shown either as plain text or as one bullet per
 * character. A connection-test item hands an FtpFileUploader a callback object that writes the
 * result message into the status item. A history item shows up to 100 lines of the uploader's log
 * file, newest first, read through ReverseLineInputStream, which serves a file's lines from last
 * to first. onCreate also creates the data folders under the app base path.
 */
package com.valtarel.ftp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class FTPSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String logTag = "FTPSettingsActivity";
    private SharedPreferences prefs;
    private Preference loginTestPreference;
    private EditTextPreference historyPreference;
    private Preference refreshHistoryPreference;
    private Preference statusPreference;
    /**
     * Created in onCreate; supplies both the log file and the connection test.
     */
    private FtpFileUploader uploader;
    /**
     * Assigned near the end of onCreate, but the test click listener reads the field only at click
     * time, so it is set by then.
     */
    private FTPFileUploadCallbacks moduleCallbacks;
    
    /**
     * Log file obtained from the uploader; loadTransferHistory reads it from its end.
     */
    private File logFile;
    
	/**
	 * Wraps the base context through LocaleHelper so this screen's resources use the locale it
	 * chooses.
	 */
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	/**
	 * Reads the log backwards, so the summary lists the newest lines first.
	 */
	private void loadTransferHistory() {

		// With no log file the history summary keeps whatever it showed before.
		if (!logFile.exists()) {
			return;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new ReverseLineInputStream(logFile)));
			String line;
			String lines = "";
			int i = 0;
			// Stops after 100 lines so an old, long log never has to be read in full.
			while ((i < 100) && ((line = reader.readLine()) != null)) {
				lines = lines + line + '\n';
				i = i + 1;
			}
			// Each line keeps its own '\n', so the summary shows one log line per row.
			historyPreference.setSummary(lines);

		} catch (IOException e) {
			Log.e(logTag, " " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(logTag, " " + e.getMessage());
				}
			}
		}
	}
    
    @Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ftp_settings_preferences);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Initialise summaries on all preferences
	    bindSummary(findPreference("ftp_logging_data_average"));
	    bindSummary(findPreference("ftp_logging_data_sampling"));
	    bindSummary(findPreference("ftp_logging_data_syncing"));
	    bindSummary(findPreference("ftp_server_address"));
	    bindSummary(findPreference("ftp_server_port"));
	    bindSummary(findPreference("ftp_user"));
	    bindSummary(findPreference("ftp_server_directory"));
	    bindSummary(findPreference("ftp_file_name_prefix"));
	    
	    uploader = new FtpFileUploader();
	    // Must come before loadTransferHistory, which needs logFile.
	    logFile = uploader.getMsgFtpLogFile();
		
		EditTextPreference passwordPref = (EditTextPreference)getPreferenceScreen().findPreference("ftp_pwd");
		CheckBoxPreference showPasswordChecked = (CheckBoxPreference)getPreferenceScreen().findPreference("ftp_pwd_show");
		// A hidden password shows one bullet per character, so "abc" becomes three bullets.
		if( showPasswordChecked.isChecked() ) {
			passwordPref.setSummary(prefs.getString("ftp_pwd", ""));
		} else {
			passwordPref.setSummary(repeat(getString(R.string.filled_bullet), prefs.getString("ftp_pwd","").length()));
		}
		
		loginTestPreference = getPreferenceScreen().findPreference("ftp_login_test");
		loginTestPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Passes moduleCallbacks so the test result lands in the status item.
				uploader.testConnection(moduleCallbacks);				
				getStatusPreference().setSummary(getString(R.string.ftp_settings_testing_connection));
				return true;
			}
		});
		
		statusPreference = getPreferenceScreen().findPreference("ftp_status");
		historyPreference = (EditTextPreference)getPreferenceScreen().findPreference("ftp_transfer_history" );
        // Lets the dialog's text field scroll through a history longer than the screen.
        historyPreference.getEditText().setMovementMethod(new ScrollingMovementMethod());
        loadTransferHistory();
        
        refreshHistoryPreference = getPreferenceScreen().findPreference("ftp_reload_transfer_history");
        refreshHistoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick( Preference preference ) {
                reloadTransferHistory();
                return true;
            }
        });
		
		// Both outcomes simply replace the status item's summary with the message text.
		moduleCallbacks = new FTPFileUploadCallbacks() {
			@Override
			public void didFinishConnectionTest(String message) {
				getStatusPreference().setSummary(message);
			}

			@Override
			public void didFinishUpload(String message)
			{
				getStatusPreference().setSummary(message);				
			}
		};
		
        // create directories if they doesn't exist. 
        File myDir = new File(SailGribApp.getAppBasePath() + "/sailgrib/navdata4ftp/");
        // mkdir creates one level only, so the navdata4ftp parent is created before the three
        // folders inside it.
        if(!myDir.exists())
        		myDir.mkdir();
        
        File dataLogDir = new File(SailGribApp.getAppBasePath() + "/sailgrib/navdata4ftp/datalog");
        if(!dataLogDir.exists())
                dataLogDir.mkdir();
	        
	    File dataUploaded = new File(SailGribApp.getAppBasePath() + "/sailgrib/navdata4ftp/sent_datalog");
	    if(!dataUploaded.exists())
	    	dataUploaded.mkdir();
	    
	    File dataInProgressDir = new File(SailGribApp.getAppBasePath() + "/sailgrib/navdata4ftp/datalog_in_progress/");
	    if(!dataInProgressDir.exists())
	    	dataInProgressDir.mkdir();
    
	}
    
    /**
     * Input stream that returns the lines of a file starting with the last one.
     */
    public class ReverseLineInputStream extends InputStream {

        /**
         * Line bounds are byte offsets into the file; the current line is the half-open range from
         * currentLineStart to currentLineEnd, and a currentPos of -1 marks the end of the stream.
         */
        RandomAccessFile in;

        long currentLineStart = -1;
        long currentLineEnd = -1;
        long currentPos = -1;
        long lastPosInFile = -1;

        /**
         * Starts with an empty line at the end of the file so the first read triggers a search for
         * the last line.
         */
        public ReverseLineInputStream(File file) throws FileNotFoundException {
            in = new RandomAccessFile(file, "r");
            currentLineStart = file.length();
            currentLineEnd = file.length();
            lastPosInFile = file.length() - 1;
            currentPos = currentLineEnd;
        }

        /**
         * Moves to the line before the current one: the old start becomes the new end, and the
         * search walks back byte by byte to the previous LF. For "ab\ncd\n" the first call gives
         * the range 3 to 6 ("cd\n"), the next 0 to 3 ("ab\n"), and the third reaches offset 0 and
         * ends the stream.
         */
        public void findPrevLine() throws IOException {

            currentLineEnd = currentLineStart;

            // There are no more lines, since we are at the beginning of the file
                // and no line termination characters were seen.
            if (currentLineEnd == 0) {
                // Setting every position to -1 makes read return -1 from now on; an empty file
                // gets here on its first read.
                currentLineEnd = -1;
                currentLineStart = -1;
                currentPos = -1;
                return;
            }

            // The loop decrements before reading, so the byte just before the current start, which
            // is the LF ending the line being sought, is never taken as its boundary.
            long filePointer = currentLineStart - 1;

            while (true) {
                filePointer--;

                // we are at start of file so this is the first line in the file.
                if (filePointer < 0) {
                    break;
                }

                in.seek(filePointer);
                int readByte = in.readByte();

                // We ignore last LF in file. search backwards for 2nd.
                boolean isLastLFSignInFile = readByte == 0xA && filePointer == lastPosInFile;
                // The loop also stops below offset 0, so the first line of the file starts at 0.
                if (readByte == 0xA && !isLastLFSignInFile) {
                    break;
                }
            }

            // the line starts just after the line feed found (or at the start of the file)
            currentLineStart = filePointer + 1;
            currentPos = currentLineStart;

        }

        /**
         * Serves the bytes of the current line in forward order, including its trailing LF, so a
         * reader on top still sees normal line breaks.
         */
        @Override
        public int read() throws IOException {
            if (currentPos < currentLineEnd) {
                // Seeks before every byte because findPrevLine moves the file pointer during its
                // backward scan.
                in.seek(currentPos++);
                int readByte = in.readByte();
                return readByte;

            } else if (currentPos < 0) {
                // Only findPrevLine sets currentPos below 0, after the first line has been served.
                return -1;
            } else {
                // Recurses once the line is used up; the next call either reads from the new line
                // or returns -1.
                findPrevLine();
                return read();
            }
        }

        @Override
        public void close() throws IOException {
            in.close();
        }

    }

	@Override
	public void onResume() {
	    super.onResume();
	    // Registered on resume so password edits made on this screen refresh its summary.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Only the password and its show toggle are handled here; the other summaries use
	 * summaryListener.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
 	{
 		if(key.equals("ftp_pwd_show") || key.equals("ftp_pwd"))
 		{
 			EditTextPreference passwordPref = (EditTextPreference)getPreferenceScreen().findPreference("ftp_pwd");
 			CheckBoxPreference showPasswordChecked = (CheckBoxPreference)getPreferenceScreen().findPreference("ftp_pwd_show");
        
 			if( showPasswordChecked.isChecked() ) {
 				passwordPref.setSummary(sharedPreferences.getString("ftp_pwd", ""));
 			} else {
 				passwordPref.setSummary(repeat(getString(R.string.filled_bullet), sharedPreferences.getString("ftp_pwd","").length()));
 			}
 		}
 	}
	
    
	/**
	 * Sets up a summary listener for preferences. When one these preferences change their associated summary
	 * will be updated to show the changed value. The summary listener will also immediately send the current
	 * preference value to create the initial summary value.
	 */
	private static void bindSummary (Preference eachPreference)
	{
		// The shared static listener keeps the summary current on later edits.
		eachPreference.setOnPreferenceChangeListener(summaryListener);
		// Trigger summary value creation with change listener.
		summaryListener.onPreferenceChange
		( eachPreference, PreferenceManager.getDefaultSharedPreferences(eachPreference.getContext()).getString(eachPreference.getKey(), ""));
	}
	
	/**
	 * Change listener that keeps the summary value up to date when preference are changed.
	 */
	private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object value)
		{
			// Receives the new value before it is saved, so the summary matches what the user just
			// entered.
			String stringValue = value.toString();
			if( preference instanceof ListPreference) {
				ListPreference lp = (ListPreference) preference;
				int lpIndex = lp.findIndexOfValue(stringValue);
				// A list item shows the label of the chosen entry; a value not among the entries
				// clears the summary.
				preference.setSummary( (lpIndex >= 0) ? lp.getEntries()[lpIndex] : null );
			} else {
				preference.setSummary(stringValue);
			}
			// Returning true lets the new value be saved.
			return true;
		}
	};
	
	/**
	 * Returns the field as it is at call time, so the callbacks and the click listener see the
	 * status item found in onCreate.
	 */
	private Preference getStatusPreference()
	{
		return statusPreference;
	}
       
	/**
	 * Called from the refresh item to re-read the log after uploads have added lines.
	 */
	private void reloadTransferHistory()
	{				
		loadTransferHistory();
	}
	
    /**
     * Builds the string with a capacity of exactly str.length() * times; a times of 0 gives an
     * empty string, and repeat("*", 3) gives "***".
     */
    public static String repeat(String str, int times) {
        StringBuilder ret = new StringBuilder(str.length() * times);
        while (times-- > 0) {
            ret.append(str);
        }
        return ret.toString();
    }
    
}
