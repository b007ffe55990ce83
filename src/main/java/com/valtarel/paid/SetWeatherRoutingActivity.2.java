package com.valtarel.paid;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.valtarel.util.DatePreference;
import com.valtarel.util.SeekBarPreference;
import com.valtarel.util.TimePreference;

/**
 * Settings screen for a weather-routing run. The screen is built from
 * R.xml.weatherrouting_preferences and kept in the default SharedPreferences. The public fields
 * hold the preference objects found in onCreate. They stay null until onCreate runs.
 */
public class SetWeatherRoutingActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;

    /**
     * Set on every onCreate, so static callers always see the most recently created instance.
     */
    public static Context activityContext;

	public	ListPreference				routeList;
    public	ListPreference				routingRouteWaypoint;
	public	CheckBoxPreference			updateStartPositionIfAtSea;
	public EditTextPreference			shorelineFilename;
	public DatePreference				startDate;
	public TimePreference				startTime;
	public	EditTextPreference			windGribfileName;
	public	CheckBoxPreference			windGribfile2Use;
    public	ListPreference				windGribfile2Name;
	public EditTextPreference			isochroneTimeStep;
	public	CheckBoxPreference			raceStart;
    public ListPreference				polarList;
    public	ListPreference				startSail;
	public	CheckBoxPreference			proSails;
	public	CheckBoxPreference			vrFoils;
	public	CheckBoxPreference			vrPolish;
	public	CheckBoxPreference			vrProWinches;
	public SeekBarPreference			minimumWindKts;
    public	ListPreference				shorelineList;
	public CheckBoxPreference			sailchart;
	public	ListPreference				sailchartName;
	public	ListPreference				gribWavesFile;
	public	CheckBoxPreference			useWaves;
	public EditTextPreference			crossedSeaMinWavesHeight;
	public EditTextPreference			crossedSeaEfficiency;
	public	ListPreference				gribCurrentFile;
	public	CheckBoxPreference			gribCurrent;
	public	CheckBoxPreference			constantCurrent;
	public EditTextPreference			constantCurrentDirection;
	public EditTextPreference			constantCurrentSpeed;
	public EditTextPreference			overallSweepAngle;
	public EditTextPreference			bearingSectorAngle;
	public	CheckBoxPreference			autoModeCheck;
	public EditTextPreference			constantWindDirection;
	public EditTextPreference			constantWindSpeed;
	public EditTextPreference			gribWindSpeedMultiplier;
	public EditTextPreference			lowWindEfficiency; 
	public EditTextPreference			highWindEfficiency; 
	public EditTextPreference			nightEfficiencyLoss;
	public EditTextPreference			vrWindEfficiency;
	public EditTextPreference			windLimit;
	public EditTextPreference			maxWindLimitDown;

	public EditTextPreference			minWindAngleLimitUp;
	public EditTextPreference			maxWindAngleLimitDown;
	public EditTextPreference			mixedRoutingSpeedLimit;
	public EditTextPreference			mixedRoutingMotoringSpeed;
	public EditTextPreference			routingName;
	public EditTextPreference			myRouteGpxDirectory;
	public CheckBoxPreference			gpxVersion11;
	public EditTextPreference			myRouteExcelDirectory;
	/**
	 * Static, so it keeps pointing at the preference from the last created screen.
	 */
	public static CheckBoxPreference	finishCheck;
	public CheckBoxPreference			bestCmgRouting;
	public	CheckBoxPreference			useCurrent;
	public	CheckBoxPreference			atlasCurrent;
	public	CheckBoxPreference			gribWindTimeOffset;
	public EditTextPreference			gribWindMinutesOffset;
	public EditTextPreference			currentSpeedMultiplier;
	public	CheckBoxPreference			tackPenalty;
	public SeekBarPreference			tackPenaltyPct;
	public SeekBarPreference			tackPenaltySeconds;
	public	CheckBoxPreference			sailChangePenalty;
	public SeekBarPreference			sailChangePenaltyPct;
	public SeekBarPreference			sailChangePenaltySeconds;
	public ListPreference				autoSpeedMode;
	public	SeekBarPreference			routingDaysMax;
	public	CheckBoxPreference			drawIsochrone;
	public	CheckBoxPreference			drawIsochronePivotPoints;
	public	CheckBoxPreference			vrDrawPivotOnly;
	public CheckBoxPreference			bpSlowTheBoat;
	public  DatePreference				bpSlowTheBoatStartDate1;
	public  TimePreference				bpSlowTheBoatStartTime1;
	public	EditTextPreference			bpSlowTheBoatDurationHours1;
	public	EditTextPreference			bpSlowTheBoatSpeedLimit1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;

		// This must come before any findPreference call. Before it the screen has no preferences,
		// and every lookup would return null.
		addPreferencesFromResource(R.xml.weatherrouting_preferences);
		setContentView(R.layout.wr_parameters_layout);
		// Uses the same default store the XML preferences persist to, so values written through
		// prefsEditor land under the same keys.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        setupUpdateAtlasButton();


		//ROUTE
		routeList = (ListPreference) getPreferenceScreen().findPreference("route");

        routingRouteWaypoint = (ListPreference) getPreferenceScreen().findPreference("routing_route_waypoint");

		updateStartPositionIfAtSea = (CheckBoxPreference) getPreferenceScreen().findPreference("update_start_position_if_at_sea");

		//SHORELINE
		shorelineList = (ListPreference) getPreferenceScreen().findPreference("shoreline");
		// Each cast below assumes the XML declares that key with exactly this type. A different
		// type throws ClassCastException here, and a missing key leaves the field null.
		shorelineFilename = (EditTextPreference) getPreferenceScreen().findPreference("shoreline_filename");

        startDate = (DatePreference) getPreferenceScreen().findPreference("start_date");
        startTime = (TimePreference) getPreferenceScreen().findPreference("start_time");
		
		windGribfileName = (EditTextPreference) getPreferenceScreen().findPreference("wind_gribfile_name");
		// Shown for reference only; the user cannot edit this value on this screen.
		windGribfileName.setEnabled(false);
		
		windGribfile2Use = (CheckBoxPreference) getPreferenceScreen().findPreference("wind_gribfile_2_use");
		windGribfile2Name = (ListPreference) getPreferenceScreen().findPreference("wind_gribfile_2_name");
		
		isochroneTimeStep = (EditTextPreference) getPreferenceScreen().findPreference("isochrone_time_step");

		raceStart = (CheckBoxPreference) getPreferenceScreen().findPreference("race_start");
        polarList = (ListPreference) getPreferenceScreen().findPreference("polar");
        startSail = (ListPreference) getPreferenceScreen().findPreference("start_sail");
		proSails = (CheckBoxPreference) getPreferenceScreen().findPreference("pro_sails");
		vrFoils = (CheckBoxPreference) getPreferenceScreen().findPreference("vr_foils");
		vrPolish = (CheckBoxPreference) getPreferenceScreen().findPreference("vr_polish");
		vrProWinches = (CheckBoxPreference) getPreferenceScreen().findPreference("vr_pro_winches");


		minimumWindKts = (SeekBarPreference) getPreferenceScreen().findPreference("minimum_wind_kts");
		
		sailchart = (CheckBoxPreference) getPreferenceScreen().findPreference("sailchart");
		sailchartName = (ListPreference) getPreferenceScreen().findPreference("sailchart_name");
		
		gribWavesFile = (ListPreference) getPreferenceScreen().findPreference("grib_waves_file");
		useWaves = (CheckBoxPreference) getPreferenceScreen().findPreference("use_waves");
		crossedSeaMinWavesHeight = (EditTextPreference) getPreferenceScreen().findPreference("crossed_sea_min_waves_height");
		crossedSeaEfficiency = (EditTextPreference) getPreferenceScreen().findPreference("crossed_sea_efficiency");

		gribCurrentFile = (ListPreference) getPreferenceScreen().findPreference("grib_current_file");
		constantCurrent = (CheckBoxPreference) getPreferenceScreen().findPreference("constant_current");
		constantCurrentDirection = (EditTextPreference) getPreferenceScreen().findPreference("constant_current_direction");
		constantCurrentSpeed = (EditTextPreference) getPreferenceScreen().findPreference("constant_current_speed");
		
		overallSweepAngle = (EditTextPreference) getPreferenceScreen().findPreference("overall_sweep_angle");
		bearingSectorAngle = (EditTextPreference) getPreferenceScreen().findPreference("bearing_sector_angle");
		// The key does not match the field name. Lookups and stored values go by the key
		// "ellipseFilter", so keep it as written.
		autoModeCheck = (CheckBoxPreference) getPreferenceScreen().findPreference("ellipseFilter");
		
		constantWindDirection = (EditTextPreference) getPreferenceScreen().findPreference("constant_wind_direction");
		constantWindSpeed = (EditTextPreference) getPreferenceScreen().findPreference("constant_wind_speed");
		gribWindSpeedMultiplier = (EditTextPreference) getPreferenceScreen().findPreference("grib_wind_speed_multiplier");
		lowWindEfficiency = (EditTextPreference) getPreferenceScreen().findPreference("low_wind_efficiency");
		highWindEfficiency = (EditTextPreference) getPreferenceScreen().findPreference("high_wind_efficiency");
		nightEfficiencyLoss = (EditTextPreference) getPreferenceScreen().findPreference("night_efficiency_loss");
		vrWindEfficiency = (EditTextPreference) getPreferenceScreen().findPreference("vr_wind_efficiency");
		// This field is bound to the key "max_wind_limit_up", not to a key named after the field.
		windLimit = (EditTextPreference) getPreferenceScreen().findPreference("max_wind_limit_up");
		maxWindLimitDown = (EditTextPreference) getPreferenceScreen().findPreference("max_wind_limit_down");
		// Both minimum wind limits are reset to "0" each time the screen opens, whatever value was
		// stored before. commit() writes synchronously, so the values are on disk before the
		// remaining lookups.
		prefsEditor.putString("min_wind_limit_down", "0");
		prefsEditor.putString("min_wind_limit_up", "0");
		prefsEditor.commit();
		minWindAngleLimitUp = (EditTextPreference) getPreferenceScreen().findPreference("min_wind_angle_limit_up");
		maxWindAngleLimitDown = (EditTextPreference) getPreferenceScreen().findPreference("max_wind_angle_limit_down");
		
		mixedRoutingSpeedLimit = (EditTextPreference) getPreferenceScreen().findPreference("mixed_routing_speed_limit");
		mixedRoutingMotoringSpeed = (EditTextPreference) getPreferenceScreen().findPreference("mixed_routing_motoring_speed");

		routingName = (EditTextPreference) getPreferenceScreen().findPreference("routing_name");
		myRouteGpxDirectory = (EditTextPreference) getPreferenceScreen().findPreference("my_route_gpx_directory");
		gpxVersion11 = (CheckBoxPreference) getPreferenceScreen().findPreference("gpx_version_11");
		myRouteExcelDirectory = (EditTextPreference) getPreferenceScreen().findPreference("my_route_excel_directory");

		// This checkbox is stored under "run_wr". Code that reads that key reads this box.
		finishCheck = (CheckBoxPreference) getPreferenceScreen().findPreference("run_wr");

		// The field is named for best CMG, but the key is "great_circle_routing".
		bestCmgRouting = (CheckBoxPreference) getPreferenceScreen().findPreference("great_circle_routing");
		
        useCurrent = (CheckBoxPreference) getPreferenceScreen().findPreference("use_current");
		atlasCurrent = (CheckBoxPreference) getPreferenceScreen().findPreference("atlas_current");
		
		gribCurrent = (CheckBoxPreference) getPreferenceScreen().findPreference("grib_current");
		constantCurrent = (CheckBoxPreference) getPreferenceScreen().findPreference("constant_current");

		currentSpeedMultiplier = (EditTextPreference) getPreferenceScreen().findPreference("current_speed_multiplier");
		
		gribWindTimeOffset = (CheckBoxPreference) getPreferenceScreen().findPreference("grib_wind_time_offset");
		gribWindMinutesOffset = (EditTextPreference) getPreferenceScreen().findPreference("grib_wind_minutes_offset");
		
		tackPenalty = (CheckBoxPreference) getPreferenceScreen().findPreference("tack_penalty");
		tackPenaltyPct = (SeekBarPreference) getPreferenceScreen().findPreference("tack_penalty_pct");
		tackPenaltySeconds = (SeekBarPreference) getPreferenceScreen().findPreference("tack_penalty_seconds");
		sailChangePenalty = (CheckBoxPreference) getPreferenceScreen().findPreference("sail_change_penalty");
		sailChangePenaltyPct = (SeekBarPreference) getPreferenceScreen().findPreference("sail_change_penalty_pct");
		sailChangePenaltySeconds = (SeekBarPreference) getPreferenceScreen().findPreference("sail_change_penalty_seconds");
		routingDaysMax = (SeekBarPreference) getPreferenceScreen().findPreference("routing_days_max");
		autoSpeedMode = (ListPreference) getPreferenceScreen().findPreference("auto_speed_mode");

		drawIsochrone = (CheckBoxPreference) getPreferenceScreen().findPreference("draw_isochrone");
		drawIsochronePivotPoints = (CheckBoxPreference) getPreferenceScreen().findPreference("draw_isochrone_pivot_points");
		vrDrawPivotOnly = (CheckBoxPreference) getPreferenceScreen().findPreference("vr_draw_pivot_only");

		bpSlowTheBoat = (CheckBoxPreference) getPreferenceScreen().findPreference("bp_slow_the_boat");
		bpSlowTheBoatStartDate1 = (DatePreference) getPreferenceScreen().findPreference("bp_slow_the_boat_start_date1");
		bpSlowTheBoatStartTime1 = (TimePreference) getPreferenceScreen().findPreference("bp_slow_the_boat_start_time1");
		bpSlowTheBoatDurationHours1 = (EditTextPreference) getPreferenceScreen().findPreference("bp_slow_the_boat_duration_hours1");
		bpSlowTheBoatSpeedLimit1 = (EditTextPreference) getPreferenceScreen().findPreference("bp_slow_the_boat_speed_limit1");

		// Every time the screen opens, the stored routing name starts empty. This runs after the
		// preferences were loaded, so it changes the stored value rather than the XML default.
		prefsEditor.putString("routing_name", "");
        prefsEditor.commit();

	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
    }

	
}
