/*
 * Runs the AIS settings screen. It builds the preference list from an XML resource, keeps each
 * preference's summary text in step with its stored value, and corrects or links values as the
 * user edits them. onCreate binds the preference objects to fields by key and fills in the
 * summaries. onResume fills the summaries again so that values written while paused show up, and
 * onPause unregisters the change listener that onCreate and onResume register.
 * onSharedPreferenceChanged dispatches on the changed key, rewrites that key's summary where it
 * has one, and for some keys commits a corrected or dependent value, which fires the listener
 * again.
 */
package com.valtarel.nmea;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.SeekBarDecimalPreference;
import com.valtarel.util.SeekBarPreference;

/**
 * The activity is its own change listener. Callbacks arrive only between registration in onCreate
 * or onResume and removal in onPause.
 */
public class AISSettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener  {
	/**
	 * The default shared preferences for this activity, set in onCreate. onResume reads through a
	 * local variable of the same name instead.
	 */
	public SharedPreferences preferences;
	/**
	 * Preference handles are looked up by key in onCreate and used by every summary update. If the
	 * XML lacks a key, its handle is null and the later setSummary call throws
	 * NullPointerException.
	 */
	public SeekBarPreference aisOverInternetRadius;
	public EditTextPreference ownShipMmsi;
	public EditTextPreference ownShipName;
	public CheckBoxPreference aisAlarm;
	public CheckBoxPreference aisAlarmSound;

	/**
	 * Holds an int in tenths, and every summary shows it divided by 10. A stored 15 reads 1.5 and
	 * a stored 20 reads 2.0.
	 */
	public SeekBarDecimalPreference  maxDistCpaAlarm;
	public SeekBarPreference  maxDistCpaCalculation;
	
	public SeekBarPreference  maxMinutesCpaAlarm;
	public SeekBarPreference  soundMinutesCpaAlarm;
	public SeekBarPreference  ackMinutesCpaAlarm;
	public SeekBarPreference  removeMinutesLostTarget;

	/**
	 * These three handles and keepMinutes follow the same pattern: an int value shown through a
	 * template containing $1.
	 */
	public SeekBarPreference  minutesCogPredictor;
	public SeekBarPreference  minutesTrack;
	public SeekBarPreference  gpsFilterPeriod;
	public SeekBarPreference  keepMinutes;
	
	@Override
	public void attachBaseContext(Context base) {
		// The base context is wrapped by LocaleHelper.onAttach before super attaches it, so every
		// getString call in this activity resolves through the returned context.
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call must come before any findPreference call, because the preference objects exist
		// only after the XML is loaded.
		addPreferencesFromResource(R.xml.ais_settings_preferences);

		// The field is assigned here, before any summary is read. The listener is also registered
		// at once, so edits made right after creation are handled.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);
		// Each cast ties a key to a widget class. If the XML binds a key to a different preference
		// type, a ClassCastException is thrown here.
		aisOverInternetRadius = (SeekBarPreference)findPreference("ais_over_internet_radius");
        ownShipMmsi = (EditTextPreference) getPreferenceScreen().findPreference("own_ship_mmsi");
        this.ownShipName = (EditTextPreference) getPreferenceScreen().findPreference("own_ship_name");
        maxDistCpaCalculation = (SeekBarPreference) getPreferenceScreen().findPreference("ais_max_dist_cpa_calculation");
        maxDistCpaAlarm = (SeekBarDecimalPreference) findPreference("ais_max_dist_cpa_alarm");
        this.maxMinutesCpaAlarm = (SeekBarPreference) getPreferenceScreen().findPreference("ais_max_minutes_cpa_alarm");
        soundMinutesCpaAlarm = (SeekBarPreference) findPreference("ais_sound_minutes_cpa_alarm");
        removeMinutesLostTarget = (SeekBarPreference) getPreferenceScreen().findPreference("ais_remove_minutes_lost_target");
        minutesCogPredictor = (SeekBarPreference) findPreference("ais_minutes_cog_predictor");
        minutesTrack = (SeekBarPreference) findPreference("ais_minutes_track");
        ackMinutesCpaAlarm = (SeekBarPreference) findPreference("ais_ack_minutes_cpa_alarm");
        
        gpsFilterPeriod = (SeekBarPreference) findPreference("ais_gps_filter_period");
        
        keepMinutes = (SeekBarPreference) findPreference("ais_keep_minutes");
        
        aisAlarm = (CheckBoxPreference) findPreference("ais_alarm");
        aisAlarmSound = (CheckBoxPreference) findPreference("ais_alarm_sound");
        
        // Registers the listener on the screen's own SharedPreferences, which is the store that
        // onPause unregisters from.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        
        // Summaries start from the stored strings. A key that was never saved shows an empty
        // summary.
        ownShipMmsi.setSummary(preferences.getString("own_ship_mmsi", ""));
        this.ownShipName.setSummary(preferences.getString("own_ship_name", ""));
        
        // When autodiscovery is on, which is also the case when the key was never saved, the MMSI
        // and name fields are disabled so they can't be edited by hand.
        if (preferences.getBoolean("autodiscover_own_ship_mmsi", true)) {
        	ownShipMmsi.setEnabled(false);
          	this.ownShipName.setEnabled(false);
        }
        else {
        	ownShipMmsi.setEnabled(true);
          	this.ownShipName.setEnabled(true);
        }
        
        
        // Each default comes from a string resource parsed by Integer.parseInt. A resource that
        // isn't a plain integer throws NumberFormatException and onCreate fails.
        int radius = preferences.getInt("ais_over_internet_radius", Integer.parseInt(getString(R.string.ais_over_internet_radius_default_nm)));
        
        // String.replace swaps every $1 in the template. With a stored radius of 50, each
        // placeholder becomes 50.
        aisOverInternetRadius.setSummary(getString(R.string.ais_over_internet_radius_nm).replace("$1", "" + radius));
        
        int alarmDistCalculation  = preferences.getInt("ais_max_dist_cpa_calculation", Integer.parseInt(getString(R.string.ais_max_dist_cpa_calculation_default)));
        maxDistCpaCalculation.setSummary(getString(R.string.ais_summary_max_dist_cpa_calculation).replace("$1", "" + alarmDistCalculation));

        
        // Dividing by 10. keeps the fraction: a stored 7 gives 0.7, while integer division would
        // give 0.
        double alarmDist = ((double) preferences.getInt("ais_max_dist_cpa_alarm", Integer.parseInt(getString(R.string.ais_max_dist_cpa_alarm_default)))) / 10.;
        
        maxDistCpaAlarm.setSummary(getString(R.string.ais_summary_max_dist_cpa_alarm).replace("$1", "" + alarmDist));

        int alarmMinDist = preferences.getInt("ais_max_minutes_cpa_alarm", Integer.parseInt(getString(R.string.ais_max_minutes_cpa_alarm_default)));
        
        maxMinutesCpaAlarm.setSummary(getString(R.string.ais_summary_max_minutes_cpa_alarm).replace("$1", "" + alarmMinDist));
        
        int alarmSoundMinDist = preferences.getInt("ais_sound_minutes_cpa_alarm", Integer.parseInt(getString(R.string.ais_sound_minutes_cpa_alarm_default)));
        
        soundMinutesCpaAlarm.setSummary(getString(R.string.ais_summary_sound_minutes_cpa_alarm).replace("$1", "" + alarmSoundMinDist));

        int alarmAckMinDist = preferences.getInt("ais_ack_minutes_cpa_alarm", Integer.parseInt(getString(R.string.ais_ack_minutes_cpa_alarm_default)));
        
        ackMinutesCpaAlarm.setSummary(getString(R.string.ais_summary_ack_minutes_cpa_alarm).replace("$1", "" + alarmAckMinDist));

        int removeMinutesLostTargetDist = preferences.getInt("ais_remove_minutes_lost_target", Integer.parseInt(getString(R.string.ais_remove_minutes_lost_target_default)));
        
        removeMinutesLostTarget.setSummary(getString(R.string.ais_summary_remove_minutes_lost_target).replace("$1", "" + removeMinutesLostTargetDist));

        
        int minutesCogPredictorDist = preferences.getInt("ais_minutes_cog_predictor", Integer.parseInt(getString(R.string.ais_minutes_cog_predictor_default)));
        
        minutesCogPredictor.setSummary(getString(R.string.ais_summary_minutes_cog_predictor).replace("$1", "" + minutesCogPredictorDist));

        
        int minutesTrackDist = preferences.getInt("ais_minutes_track", Integer.parseInt(getString(R.string.ais_minutes_track_default)));
        
        minutesTrack.setSummary(getString(R.string.ais_summary_minutes_track).replace("$1", "" + minutesTrackDist));

        int gpsFilterPeriodVal = preferences.getInt("ais_gps_filter_period", Integer.parseInt(getString(R.string.ais_gps_filter_period_default)));
        
        gpsFilterPeriod.setSummary(getString(R.string.ais_summary_gps_filter_period).replace("$1", "" + gpsFilterPeriodVal));
        
        // Here the default is parsed from R.string.ais_keep_minutes itself, the same resource the
        // change handler parses.
        int keepMinutesVal = preferences.getInt("ais_keep_minutes", Integer.parseInt(getString(R.string.ais_keep_minutes)));
        
        keepMinutes.setSummary(getString(R.string.ais_summary_ais_keep_minutes).replace("$1", "" + keepMinutesVal));
        
	}
     

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		// This local shadows the field, and both come from getDefaultSharedPreferences for this
		// activity.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		//	registering preference changes listener
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Repeats onCreate's summary fill, so values written while the listener was unregistered
		// appear when the screen returns.
		ownShipMmsi.setSummary(preferences.getString("own_ship_mmsi", ""));
		this.ownShipName.setSummary(preferences.getString("own_ship_name", ""));

		
        int radius = preferences.getInt("ais_over_internet_radius", Integer.parseInt(getString(R.string.ais_over_internet_radius_default_nm)));
        
        aisOverInternetRadius.setSummary(getString(R.string.ais_over_internet_radius_nm).replace("$1", "" + radius));

        int alarmDistCalculation  = preferences.getInt("ais_max_dist_cpa_calculation", Integer.parseInt(getString(R.string.ais_max_dist_cpa_calculation_default)));
        maxDistCpaCalculation.setSummary(getString(R.string.ais_summary_max_dist_cpa_calculation).replace("$1", "" + alarmDistCalculation));
        
        double alarmDist = ((double) preferences.getInt("ais_max_dist_cpa_alarm", Integer.parseInt(getString(R.string.ais_max_dist_cpa_alarm_default)))) / 10.;
        
        maxDistCpaAlarm.setSummary(getString(R.string.ais_summary_max_dist_cpa_alarm).replace("$1", "" + alarmDist));

        int alarmMinDist = preferences.getInt("ais_max_minutes_cpa_alarm", Integer.parseInt(getString(R.string.ais_max_minutes_cpa_alarm_default)));
        
        maxMinutesCpaAlarm.setSummary(getString(R.string.ais_summary_max_minutes_cpa_alarm).replace("$1", "" + alarmMinDist));
        
        int alarmSoundMinDist = preferences.getInt("ais_sound_minutes_cpa_alarm", Integer.parseInt(getString(R.string.ais_sound_minutes_cpa_alarm_default)));
        
        soundMinutesCpaAlarm.setSummary(getString(R.string.ais_summary_sound_minutes_cpa_alarm).replace("$1", "" + alarmSoundMinDist));

        int alarmAckMinDist = preferences.getInt("ais_ack_minutes_cpa_alarm", Integer.parseInt(getString(R.string.ais_ack_minutes_cpa_alarm_default)));
        
        ackMinutesCpaAlarm.setSummary(getString(R.string.ais_summary_ack_minutes_cpa_alarm).replace("$1", "" + alarmAckMinDist));

        int removeMinutesLostTargetDist = preferences.getInt("ais_remove_minutes_lost_target", Integer.parseInt(getString(R.string.ais_remove_minutes_lost_target_default)));
        
        removeMinutesLostTarget.setSummary(getString(R.string.ais_summary_remove_minutes_lost_target).replace("$1", "" + removeMinutesLostTargetDist));

        
        int minutesCogPredictorDist = preferences.getInt("ais_minutes_cog_predictor", Integer.parseInt(getString(R.string.ais_minutes_cog_predictor_default)));
        
        minutesCogPredictor.setSummary(getString(R.string.ais_summary_minutes_cog_predictor).replace("$1", "" + minutesCogPredictorDist));

        
        int minutesTrackDist = preferences.getInt("ais_minutes_track", Integer.parseInt(getString(R.string.ais_minutes_track_default)));
        
        minutesTrack.setSummary(getString(R.string.ais_summary_minutes_track).replace("$1", "" + minutesTrackDist));

        int gpsFilterPeriodVal = preferences.getInt("ais_gps_filter_period", Integer.parseInt(getString(R.string.ais_gps_filter_period_default)));
        
        gpsFilterPeriod.setSummary(getString(R.string.ais_summary_gps_filter_period).replace("$1", "" + gpsFilterPeriodVal));
        // Same fallback resource as in onCreate, so both paths show the same default when the key
        // is absent.
        int keepMinutesVal = preferences.getInt("ais_keep_minutes", Integer.parseInt(getString(R.string.ais_keep_minutes)));

        keepMinutes.setSummary(getString(R.string.ais_summary_ais_keep_minutes).replace("$1", "" + keepMinutesVal));
        
        //  registering preference changes listener
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		// The listener is removed before super.onPause, so no summary updates or value corrections
		// run while the screen is hidden. onResume re-reads every value to catch up.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
    
    @SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Keys are compared without regard to case. A key that matches no branch is ignored.
		if (key.equalsIgnoreCase("ais_over_internet_radius"))
		{
		      int radius = preferences.getInt("ais_over_internet_radius", Integer.parseInt(getString(R.string.ais_over_internet_radius_default_nm)));
		        
		      aisOverInternetRadius.setSummary(getString(R.string.ais_over_internet_radius_nm).replace("$1", "" + radius));
		}
		else if(key.equalsIgnoreCase("ais_max_dist_cpa_calculation")) {
			int alarmDistCalculation  = preferences.getInt("ais_max_dist_cpa_calculation", Integer.parseInt(getString(R.string.ais_max_dist_cpa_calculation_default)));
			
			maxDistCpaCalculation.setSummary(getString(R.string.ais_summary_max_dist_cpa_calculation).replace("$1", "" + alarmDistCalculation));
		}
		else if(key.equalsIgnoreCase("ais_max_dist_cpa_alarm")) {
			// Same tenths conversion as in onCreate, so a change to 12 shows 1.2.
			double alarmDist = ((double) preferences.getInt("ais_max_dist_cpa_alarm", Integer.parseInt(getString(R.string.ais_max_dist_cpa_alarm_default)))) / 10.;
			
			maxDistCpaAlarm.setSummary(getString(R.string.ais_summary_max_dist_cpa_alarm).replace("$1", "" + alarmDist));
		}
		else if(key.equalsIgnoreCase("ais_max_minutes_cpa_alarm")) {
			int alarmMinDist = preferences.getInt("ais_max_minutes_cpa_alarm", Integer.parseInt(getString(R.string.ais_max_minutes_cpa_alarm_default)));
			
			maxMinutesCpaAlarm.setSummary(getString(R.string.ais_summary_max_minutes_cpa_alarm).replace("$1", "" + alarmMinDist));
		}
		else if(key.equalsIgnoreCase("ais_sound_minutes_cpa_alarm")) {
			int alarmSoundMinDist = preferences.getInt("ais_sound_minutes_cpa_alarm", Integer.parseInt(getString(R.string.ais_sound_minutes_cpa_alarm_default)));
			
			soundMinutesCpaAlarm.setSummary(getString(R.string.ais_summary_sound_minutes_cpa_alarm).replace("$1", "" + alarmSoundMinDist));
		}
		else if(key.equalsIgnoreCase("ais_ack_minutes_cpa_alarm")) {
			int alarmAckMinDist = preferences.getInt("ais_ack_minutes_cpa_alarm", Integer.parseInt(getString(R.string.ais_ack_minutes_cpa_alarm_default)));
			
			ackMinutesCpaAlarm.setSummary(getString(R.string.ais_summary_ack_minutes_cpa_alarm).replace("$1", "" + alarmAckMinDist));
		}
		else if(key.equalsIgnoreCase("ais_remove_minutes_lost_target")) {
			int removeMinutesLostTargetDist = preferences.getInt("ais_remove_minutes_lost_target", Integer.parseInt(getString(R.string.ais_remove_minutes_lost_target_default)));
			
			removeMinutesLostTarget.setSummary(getString(R.string.ais_summary_remove_minutes_lost_target).replace("$1", "" + removeMinutesLostTargetDist));

			// keep at least 6 minutes
			if (removeMinutesLostTargetDist < 6) {
				// Values under 6 are raised to 6. The commit fires this listener again for the
				// same key, and that second pass shows 6 and stops because 6 is not below 6. A
				// stored 3 therefore shows 3 briefly, then 6.
				Editor editor = preferences.edit();
				editor.putInt("ais_remove_minutes_lost_target", 6);
		        editor.commit();
			}
		}
		else if(key.equalsIgnoreCase("ais_minutes_cog_predictor")) {
			int minutesCogPredictorDist = preferences.getInt("ais_minutes_cog_predictor", Integer.parseInt(getString(R.string.ais_minutes_cog_predictor_default)));
			
			minutesCogPredictor.setSummary(getString(R.string.ais_summary_minutes_cog_predictor).replace("$1", "" + minutesCogPredictorDist));
		}
		else if(key.equalsIgnoreCase("ais_minutes_track")) {
			int minutesTrackDist = preferences.getInt("ais_minutes_track", Integer.parseInt(getString(R.string.ais_minutes_track_default)));
			
			minutesTrack.setSummary(getString(R.string.ais_summary_minutes_track).replace("$1", "" + minutesTrackDist));
		}
		else if(key.equalsIgnoreCase("ais_gps_filter_period")) {
			int minutesFilterDist = preferences.getInt("ais_gps_filter_period", Integer.parseInt(getString(R.string.ais_gps_filter_period_default)));
			
			gpsFilterPeriod.setSummary(getString(R.string.ais_summary_gps_filter_period).replace("$1", "" + minutesFilterDist));
			// Only exactly 0 is replaced, by 1. The commit re-enters this branch, which then reads
			// 1 and writes nothing.
			if (minutesFilterDist == 0) {
				Editor editor = preferences.edit();
				editor.putInt("ais_gps_filter_period", 1);
		        editor.commit();
			}

		}
		else if(key.equalsIgnoreCase("ais_keep_minutes")) {
			int keepMinutesMin = preferences.getInt("ais_keep_minutes", Integer.parseInt(getString(R.string.ais_keep_minutes)));
			keepMinutes.setSummary(getString(R.string.ais_summary_ais_keep_minutes).replace("$1", "" + keepMinutesMin));
			// The same minute value bounds both database calls. getOldPositionReports runs before
			// clearOldPositionReports, and its int result replaces $1 in the toast.
			DB_AIS_Target db = new DB_AIS_Target();
			int delNum = db.getOldPositionReports(keepMinutesMin);
			db.clearOldPositionReports(keepMinutesMin);
			Toast.makeText(this, getString(R.string.ais_deleted_ais_keep_minutes).replace("$1", "" + delNum), Toast.LENGTH_SHORT).show();
		}
		else if(key.equalsIgnoreCase("ais_alarm_sound")) {
			// Turning sound on forces the alarm on and ticks its box, so sound never stays enabled
			// with the alarm off. The nested commit re-enters for ais_alarm, whose branch acts
			// only when the alarm is off, so the chain ends there.
			if (preferences.getBoolean("ais_alarm_sound", false)) {
				Editor editor = preferences.edit();
				editor.putBoolean("ais_alarm", true);
		        editor.commit();
		        aisAlarm.setChecked(true);
			}
		}
		else if(key.equalsIgnoreCase("ais_alarm")) {
			// The mirror rule: turning the alarm off forces sound off and unticks it. The
			// re-entrant call for ais_alarm_sound acts only when sound is on, so it does nothing.
			// The toast uses the application context rather than this activity.
			if (!preferences.getBoolean("ais_alarm", false)) {
				Editor editor = preferences.edit();
				editor.putBoolean("ais_alarm_sound", false);
		        editor.commit();
		        aisAlarmSound.setChecked(false);
		        Toast.makeText(SailGribApp.getAppContext(), getString(R.string.ais_alarm_sound_message), Toast.LENGTH_LONG).show();
			}
		}
		else if(key.equalsIgnoreCase("autodiscover_own_ship_mmsi")) {
			// Applies the same enable rule as onCreate when the toggle changes, so hand editing is
			// allowed only while autodiscovery is off.
			if (preferences.getBoolean("autodiscover_own_ship_mmsi", true)) {
				ownShipMmsi.setEnabled(false);
				this.ownShipName.setEnabled(false);
			}
			else {
				ownShipMmsi.setEnabled(true);
				this.ownShipName.setEnabled(true);
			}
		}

		else if(key.equalsIgnoreCase("own_ship_mmsi")) {
			// An empty entry is replaced by nine zeros before parsing.
			if (preferences.getString("own_ship_mmsi", "000000000").length() == 0) {
				Editor editor = preferences.edit();
				editor.putString("own_ship_mmsi", "000000000");
		        editor.commit();
			}
			// Integer.parseInt serves only as a check, and its result is dropped. Text it rejects,
			// such as 12AB or a ten-digit 9999999999 beyond int range, is reset to nine zeros.
			// Anything it accepts is kept exactly as typed.
			try {
				Integer.parseInt(preferences.getString("own_ship_mmsi", "000000000"));
			}
		    catch( NumberFormatException e )
		    {
		       Editor editor = preferences.edit();
				editor.putString("own_ship_mmsi", "000000000");
		        editor.commit();
		    }
			// The stored value, reset or not, is pushed back into both the summary and the edit
			// dialog text, so the screen matches the store after any correction above.
			this.ownShipMmsi.setSummary(preferences.getString("own_ship_mmsi", "000000000"));
			this.ownShipMmsi.setText(preferences.getString("own_ship_mmsi", "000000000"));
		}
		else if(key.equalsIgnoreCase("own_ship_name")) {
			String taxt = preferences.getString("own_ship_name", ""); 
			// Names are stored trimmed and upper-case, so " Sea Breeze " becomes "SEA BREEZE". The
			// commit re-enters with the normalised value, which already equals its own trimmed
			// upper-case form, so no further write happens.
			if (!taxt.equals(taxt.trim().toUpperCase())) {
				Editor editor = preferences.edit();
				editor.putString("own_ship_name", taxt.trim().toUpperCase());
		        editor.commit();
			}
			this.ownShipName.setSummary(preferences.getString("own_ship_name", ""));
			this.ownShipName.setText(preferences.getString("own_ship_name", ""));
		}
	}
}
