package com.valtarel.paid;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.widget.Toast;
import com.valtarel.util.SeekBarPreference;
import com.valtarel.util.TimePreference;
import java.io.IOException;

import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.NoValidGribException;
import net.sourceforge.jgrib.NotSupportedException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Settings screen for a weather routing run. It reacts to each stored change by updating
 * summaries, showing or hiding dependent options, clamping input and writing derived values.
 */
public class SetWeatherRoutingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String TAG;
	/**
	 * Full path of the current grib file, rebuilt whenever grib_current_file changes.
	 */
	public static String currentGribPath;
	/**
	 * This must refer to an Activity; the finish step casts it to one.
	 */
	public static Context activityContext;
	public static CheckBoxPreference finishCheck;
	/**
	 * Replaced with a newly built Route whenever the route preference changes.
	 */
	public static Route currentRoute;
	public static Logger logger;
	public EditTextPreference constantWindSpeed;
	public CheckBoxPreference drawIsochrone;
	public EditTextPreference gribWindSpeedMultiplier;
	public EditTextPreference lowWindEfficiency;
	public EditTextPreference highWindEfficiency;
	public EditTextPreference vrWindEfficiency;
	public EditTextPreference nightEfficiencyLoss;
	public EditTextPreference maxWindLimitUp;
	public EditTextPreference maxWindLimitDown;
	public EditTextPreference minWindAngleLimitUp;
	public EditTextPreference maxWindAngleLimitDown;
	public EditTextPreference mixedRoutingSpeedLimit;
	public EditTextPreference mixedRoutingMotoringSpeed;
	public CheckBoxPreference greatCircleRouting;
	public CheckBoxPreference useCurrent;
	public CheckBoxPreference atlasCurrent;
	public CheckBoxPreference gribCurrentCheck;
	public CheckBoxPreference constantCurrentCheck;
	public CheckBoxPreference useWaves;
	public EditTextPreference routingName;
	public EditTextPreference currentSpeedMultiplier;
	public EditTextPreference crossedSeaMinWavesHeight;
	public EditTextPreference crossedSeaEfficiency;
	public EditTextPreference myRouteGpxDirectory;
	public EditTextPreference myRouteExcelDirectory;
	public EditTextPreference gribWindMinutesOffset;
	/**
	 * All direct writes go through this one editor. commit() writes synchronously, and it notifies
	 * this listener again for each key whose value changed. Writing the same value again fires
	 * nothing, which is why the clamping branches stop after one correction.
	 */
	public SharedPreferences.Editor prefsEditor;
	public CheckBoxPreference tackPenalty;
	public ListPreference routeList;
	public SeekBarPreference tackPenaltyPct;
	public ListPreference routeWaypointList;
	public SeekBarPreference tackPenaltySeconds;
	public CheckBoxPreference updateStartPositionIfAtSea;
	public CheckBoxPreference sailChangePenalty;
	public ListPreference shorelineList;
	public CheckBoxPreference proSailsCheck;
	public EditTextPreference shorelineFilename;
	public CheckBoxPreference vrPolishCheck;
	public CheckBoxPreference vrTackPenaltyCheck;
	public TimePreference startTime;
	public CheckBoxPreference vrProBoatCheck;
	public SeekBarPreference minimumWindKts;
	public SeekBarPreference sailChangePenaltyPct;
	public ListPreference windGribfile2Name;
	public SeekBarPreference sailChangePenaltySeconds;
	public EditTextPreference isochroneTimeStep;
	public SeekBarPreference routingDaysMax;
	public ListPreference polar;
	public ListPreference autoSpeedMode;
	public ListPreference startSail;
	public ListPreference gribCurrentFile;
	public ListPreference gribWavesFile;
	// when not set, the start time is shown in local time
	public boolean currentLoaded;
	/**
	 * Read from "is_vr" at the start of every change.
	 */
	public boolean isVr;
	public ListPreference sailchartName;
	/**
	 * Together with currentGribFileName, this decides whether the VR start position option stays
	 * on screen.
	 */
	public String startDate2;
	public EditTextPreference overallSweepAngle;
	public String currentGribFileName;
	public EditTextPreference bearingSectorAngle;
	public CheckBoxPreference vrOptionsCheck;
	public CheckBoxPreference autoModeCheck;
	public EditTextPreference constantCurrentDirection;
	public EditTextPreference constantCurrentSpeed;
	public EditTextPreference constantWindDirection;
	/**
	 * Passed unchanged to updateSlowTheBoatPreferences.
	 */
	public boolean isBpPartner = false;

	/**
	 * Runs on every preference change. It first refreshes the summary of every field shown,
	 * whatever key changed, and then runs the one branch for prefKey. Every prefsEditor.commit(),
	 * setText() or setChecked() below stores a value, so when that value changes, this method runs
	 * again for that key before the outer call goes on. Any branch that writes a key must expect
	 * its own branch for that key to run too.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
			String prefKey) {

		// show the selected route in preference summary
		routeList.setSummary(sharedPrefs.getString("route", ""));
		routeWaypointList.setSummary(sharedPrefs.getString(
				"routing_route_waypoint", ""));
		// The same flag decides at the start_date branch whether the entered time is converted to
		// UTC.
		if (currentLoaded) {
			startTime
					.setSummary(sharedPrefs.getString("start_time", "")
							+ " "
							+ getString(R.string.weatherrouting_messages_utc));

		} else {
			DateTimeZone tz = DateTimeZone.getDefault();
			startTime.setSummary(sharedPrefs.getString("start_time", "") + " "
					+ tz.getID());
		}
		// isVr is reloaded before the key branches, so every branch sees the value just stored.
		isVr = sharedPrefs.getBoolean("is_vr", false);
		isochroneTimeStep
				.setSummary(sharedPrefs.getString("isochrone_time_step", "60")
						+ getString(R.string.weatherrouting_messages_minutes));
		polar.setSummary(sharedPrefs.getString("polar", ""));
		sailchartName.setSummary(sharedPrefs.getString("sailchart_name",
				"sunfast3200.sail"));
		gribCurrentFile.setSummary(sharedPrefs.getString("grib_current_file",
				""));
		gribWavesFile.setSummary(sharedPrefs.getString("grib_waves_file", ""));
		overallSweepAngle.setSummary(sharedPrefs.getString(
				"overall_sweep_angle", "180")
				+ "°");
		bearingSectorAngle.setSummary(sharedPrefs.getString(
				"bearing_sector_angle", "2")
				+ "°");
		constantCurrentDirection.setSummary(sharedPrefs.getString(
				"constant_current_direction", "")
				+ "°");
		constantCurrentSpeed.setSummary(sharedPrefs.getString(
				"constant_current_speed", "")
				+ getString(R.string.weatherrouting_messages_knots));
		constantWindDirection.setSummary(sharedPrefs.getString(
				"constant_wind_direction", "")
				+ "°");
		constantWindSpeed.setSummary(sharedPrefs.getString(
				"constant_wind_speed", "")
				+ getString(R.string.weatherrouting_messages_knots));
		gribWindSpeedMultiplier
				.setSummary(sharedPrefs.getString("grib_wind_speed_multiplier",
						"100") + "%");
		vrWindEfficiency.setSummary(sharedPrefs.getString(
				"vr_wind_efficiency", "") + "%");
		lowWindEfficiency.setSummary(sharedPrefs.getString(
				"low_wind_efficiency", "") + "%");
		highWindEfficiency.setSummary(sharedPrefs.getString(
				"high_wind_efficiency", "") + "%");
		nightEfficiencyLoss.setSummary(sharedPrefs.getString(
				"night_efficiency_loss", "") + "%");
		maxWindLimitUp.setSummary(sharedPrefs.getString("max_wind_limit_up", "")
				+ getString(R.string.weatherrouting_messages_knots));
		maxWindLimitDown.setSummary(sharedPrefs.getString("max_wind_limit_down",
				"") + getString(R.string.weatherrouting_messages_knots));
		minWindAngleLimitUp.setSummary(sharedPrefs.getString(
				"min_wind_angle_limit_up", "")
				+ "°");
		maxWindAngleLimitDown.setSummary(sharedPrefs.getString(
				"max_wind_angle_limit_down", "")
				+ "°");
		currentSpeedMultiplier.setSummary(sharedPrefs.getString(
				"current_speed_multiplier", "100")
				+ "%");
		mixedRoutingSpeedLimit.setSummary(sharedPrefs.getString(
				"mixed_routing_speed_limit", "")
				+ getString(R.string.weatherrouting_messages_knots));
		mixedRoutingMotoringSpeed.setSummary(sharedPrefs.getString(
				"mixed_routing_motoring_speed", "")
				+ getString(R.string.weatherrouting_messages_knots));
		// A name of one character or fewer shows the default routing name.
		if (sharedPrefs.getString("routing_name", "").length() > 1) {
			routingName.setSummary(sharedPrefs.getString("routing_name", ""));
		} else {
			routingName
					.setSummary(getString(R.string.weatherrouting_parameters_default_routing_name));

		}
		myRouteGpxDirectory
				.setSummary(sharedPrefs
						.getString(
								"my_route_gpx_directory",
								getString(R.string.weatherrouting_parameters_default_my_route_gpx_directory)));
		gribWindMinutesOffset.setSummary(sharedPrefs.getString(
				"grib_wind_minutes_offset", "0")
				+ getString(R.string.weatherrouting_messages_minutes));
		// The seek bar values are stored as int, and getInt throws ClassCastException if one of
		// these keys holds a String.
		tackPenaltyPct.setSummary(sharedPrefs.getInt("tack_penalty_pct", 50)
				+ getString(R.string.weatherrouting_messages_percent));
		tackPenaltySeconds.setSummary(sharedPrefs.getInt(
				"tack_penalty_seconds", 75)
				+ getString(R.string.weatherrouting_parameters_text_tack_penalty_seconds));
		minimumWindKts.setSummary(sharedPrefs.getInt("minimum_wind_kts", 2)
				+ getString(R.string.unit_knots));
		sailChangePenaltyPct.setSummary(sharedPrefs.getInt(
				"sail_change_penalty_pct", 50)
				+ getString(R.string.weatherrouting_messages_percent));
		sailChangePenaltySeconds.setSummary(sharedPrefs.getInt(
				"sail_change_penalty_seconds", 75)
				+ getString(R.string.weatherrouting_parameters_text_sail_change_penalty_seconds));

		// In VR mode the update-start-position option stays only while both a boat name and a
		// regatta are set. Otherwise it is stored as false, committed first, and then removed from
		// first_category.
		if (prefKey.equals("vr_boat_name") || prefKey.equals("vr_regatta_list")) {
			if (isVr) {
				if (sharedPrefs.getString("vr_boat_name", "").length() > 0
						&& sharedPrefs.getString("vr_regatta_list", "").length() > 0) {
					updateStartPositionIfAtSea
							.setTitle(getString(R.string.weatherrouting_parameters_title_update_start_position_if_at_sea_vr));
					updateStartPositionIfAtSea
							.setSummary(getString(R.string.weatherrouting_parameters_summary_update_start_position_if_at_sea_vr));
				} else {
					prefsEditor.putBoolean("update_start_position_if_at_sea",
							false);
					prefsEditor.commit();
					// Once a preference has been removed from the screen, findPreference returns
					// null for it. The null check therefore skips a removal that has already
					// happened.
					CheckBoxPreference myPref = (CheckBoxPreference) findPreference("update_start_position_if_at_sea");
					PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
					if (myPref != null) {
						targetCategory.removePreference(myPref);
					}
				}
			}
		} else if (prefKey.equals("is_vr")) {
			if (isVr) {

				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				// In VR mode the option stays only if both startDate2 and currentGribFileName are
				// non-empty; otherwise it is removed.
				if ((startDate2.length() > 0 && currentGribFileName.length() > 0)) {
					updateStartPositionIfAtSea
							.setTitle(getString(R.string.weatherrouting_parameters_title_update_start_position_if_at_sea_vr));
					updateStartPositionIfAtSea
							.setSummary(getString(R.string.weatherrouting_parameters_summary_update_start_position_if_at_sea_vr));
				} else {
					CheckBoxPreference myPref = (CheckBoxPreference) findPreference("update_start_position_if_at_sea");
					if (myPref != null) {
						targetCategory.removePreference(myPref);
					}
				}

				targetCategory
						.addPreference(findPreference("auto_speed_modeListPreference"));
				targetCategory.addPreference(findPreference("pro_sails"));
				targetCategory.addPreference(findPreference("vr_wind_efficiency"));
				vrWindEfficiency.setSummary(sharedPrefs.getString(
						"vr_wind_efficiency", "100")
						+ "%");
				// The removals use the held fields rather than findPreference, because the fields
				// keep the objects after they leave the screen. The non-VR branch re-adds these
				// same objects from the fields.
				EditTextPreference myPref = lowWindEfficiency;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = highWindEfficiency;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = nightEfficiencyLoss;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = maxWindLimitUp;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = maxWindLimitDown;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = minWindAngleLimitUp;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = maxWindAngleLimitDown;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				ListPreference listPref = gribWavesFile;
				if (listPref != null) {
					targetCategory.removePreference(listPref);
				}
				CheckBoxPreference checkPref = useWaves;
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				myPref = crossedSeaMinWavesHeight;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = crossedSeaEfficiency;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = currentSpeedMultiplier;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = mixedRoutingSpeedLimit;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = mixedRoutingMotoringSpeed;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = (EditTextPreference) findPreference("grib_wind_speed_multiplier");
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				checkPref = (CheckBoxPreference) findPreference("wind_limits");
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				checkPref = (CheckBoxPreference) findPreference("continue_after_grib_end");
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				checkPref = (CheckBoxPreference) findPreference("constant_wind");
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				checkPref = (CheckBoxPreference) findPreference("use_current");
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				checkPref = (CheckBoxPreference) findPreference("mixed_routing");
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				// These are the values the options hidden above would otherwise supply. Each
				// committed change re-enters this listener under its own key. For example,
				// use_current=false runs the use_current branch, which hides the current options,
				// and wind_limits=false hides the wind limit fields.
				prefsEditor.putString("grib_wind_speed_multiplier", "100");
				// Low and high efficiency copy vr_wind_efficiency as it is before the vr_polish
				// step further down. If vr_polish then changes vr_wind_efficiency, that commit
				// re-enters the vr_wind_efficiency branch, which copies the new value into both
				// again.
				prefsEditor.putString("low_wind_efficiency",
						sharedPrefs.getString("vr_wind_efficiency", "100"));
				prefsEditor.putString("high_wind_efficiency",
						sharedPrefs.getString("vr_wind_efficiency", "100"));
				prefsEditor.putString("night_efficiency_loss", "0");
				prefsEditor.putBoolean("wind_limits", false);
				prefsEditor.putBoolean("continue_after_grib_end", false);
				prefsEditor.putBoolean("constant_wind", false);
				prefsEditor.putBoolean("use_current", false);
				prefsEditor.putBoolean("mixed_routing", false);
				prefsEditor.commit();
				if (sharedPrefs.getBoolean("pro_sails", false)) {
					prefsEditor.putBoolean("is_round_wind_angle", true);
					prefsEditor.commit();
				} else {
					prefsEditor.putBoolean("is_round_wind_angle", false);
					prefsEditor.commit();
				}

				prefsEditor.putBoolean("show_current_atlases", false);
				prefsEditor.commit();
				// With pro winches, both penalties are reset to 75 s at 50% as VR mode switches
				// on. Without them, this step leaves the stored penalties unchanged.
				if (sharedPrefs.getBoolean("vr_pro_winches", false)) {
					prefsEditor.putInt("tack_penalty_seconds", 75);
					prefsEditor.putInt("tack_penalty_pct", 50);
					prefsEditor.putInt("sail_change_penalty_seconds", 75);
					prefsEditor.putInt("sail_change_penalty_pct", 50);
					prefsEditor.commit();
				}
				if (sharedPrefs.getBoolean("vr_polish", false)) {
					prefsEditor.putString("vr_wind_efficiency", "100.3");
					prefsEditor.commit();
				}
				// The start sail choices depend on pro_sails. The summary shows the stored sail,
				// with "jib" as the default.
				if (sharedPrefs.getBoolean("pro_sails", false)) {
					startSail.setEntries(R.array.vr_pro_sails);
					startSail.setEntryValues(R.array.vr_pro_sails);
				} else {
					startSail.setEntries(R.array.vr_sails);
					startSail.setEntryValues(R.array.vr_sails);
				}

				startSail
						.setSummary(sharedPrefs.getString("start_sail", "jib"));
			} else {
				// Leaving VR restores the normal title, re-adds the ordinary routing options and
				// removes the VR-only ones. is_round_wind_angle is cleared whatever pro_sails
				// holds.
				updateStartPositionIfAtSea
						.setTitle(getString(R.string.weatherrouting_parameters_title_update_start_position_if_at_sea));
				updateStartPositionIfAtSea
						.setSummary(getString(R.string.weatherrouting_parameters_summary_update_start_position_if_at_sea));
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(lowWindEfficiency);
				targetCategory.addPreference(highWindEfficiency);
				targetCategory.addPreference(nightEfficiencyLoss);
				targetCategory.addPreference(maxWindLimitUp);
				targetCategory.addPreference(maxWindLimitDown);
				targetCategory.addPreference(minWindAngleLimitUp);
				targetCategory.addPreference(maxWindAngleLimitDown);

				targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(crossedSeaMinWavesHeight);
				targetCategory.addPreference(crossedSeaEfficiency);
				targetCategory.addPreference(gribWavesFile);

				targetCategory.addPreference(currentSpeedMultiplier);

				targetCategory.addPreference(mixedRoutingSpeedLimit);
				targetCategory.addPreference(mixedRoutingMotoringSpeed);

				targetCategory
						.addPreference(findPreference("grib_wind_speed_multiplier"));
				targetCategory.addPreference(findPreference("wind_limits"));
				targetCategory.addPreference(findPreference("continue_after_grib_end"));
				targetCategory.addPreference(findPreference("constant_wind"));
				targetCategory.addPreference(findPreference("use_current"));
				targetCategory.addPreference(findPreference("mixed_routing"));

				targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference myPref = (EditTextPreference) findPreference("vr_wind_efficiency");
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				CheckBoxPreference myCheckedBoxPref = vrOptionsCheck;
				if (myCheckedBoxPref != null) {
					targetCategory.removePreference(myCheckedBoxPref);
				}
				myCheckedBoxPref = proSailsCheck;
				if (myCheckedBoxPref != null) {
					targetCategory.removePreference(myCheckedBoxPref);
				}
				ListPreference myListPref = startSail;
				if (myListPref != null) {
					targetCategory.removePreference(myListPref);
				}
				myCheckedBoxPref = vrPolishCheck;
				if (myCheckedBoxPref != null) {
					targetCategory.removePreference(myCheckedBoxPref);
				}
				myCheckedBoxPref = vrTackPenaltyCheck;
				if (myCheckedBoxPref != null) {
					targetCategory.removePreference(myCheckedBoxPref);
				}
				myCheckedBoxPref = vrProBoatCheck;
				if (myCheckedBoxPref != null) {
					targetCategory.removePreference(myCheckedBoxPref);
				}
				SeekBarPreference mySeekbarPref = minimumWindKts;
				if (mySeekbarPref != null) {
					targetCategory.removePreference(mySeekbarPref);
				}
				myCheckedBoxPref = sailChangePenalty;
				if (myCheckedBoxPref != null) {
					targetCategory.removePreference(myCheckedBoxPref);
				}
				mySeekbarPref = sailChangePenaltyPct;
				if (mySeekbarPref != null) {
					targetCategory.removePreference(mySeekbarPref);
				}
				mySeekbarPref = sailChangePenaltySeconds;
				if (mySeekbarPref != null) {
					targetCategory.removePreference(mySeekbarPref);
				}
				targetCategory = (PreferenceCategory) findPreference("first_category");
				prefsEditor.putBoolean("is_round_wind_angle", false);
				prefsEditor.commit();
			}
		} else if (prefKey.equals("pro_sails")) {
			// is_round_wind_angle always mirrors pro_sails, here and in the VR switch-on branch.
			if (sharedPrefs.getBoolean("pro_sails", false)) {
				prefsEditor.putBoolean("is_round_wind_angle", true);
				prefsEditor.commit();
			} else {
				prefsEditor.putBoolean("is_round_wind_angle", false);
				prefsEditor.commit();
			}
			if (sharedPrefs.getBoolean("pro_sails", false)) {
				startSail.setEntries(R.array.vr_pro_sails);
				startSail.setEntryValues(R.array.vr_pro_sails);
			} else {
				startSail.setEntries(R.array.vr_sails);
				startSail.setEntryValues(R.array.vr_sails);
				// Without pro sails the start sail list holds only "jib" and "spinnaker". Any
				// other stored sail is reset to "jib", so the stored value stays one of the list
				// entries.
				if (!sharedPrefs.getString("start_sail", "jib").equals("jib")
						&& !sharedPrefs.getString("start_sail", "jib").equals(
								"spinnaker")) {
					prefsEditor.putString("start_sail", "jib");
					prefsEditor.commit();
				}

			}
			startSail.setSummary(sharedPrefs.getString("start_sail", "jib"));
		} else if (prefKey.equals("route")) {
			// The route name is the text before the first dot: "Pornic_Baiona.kml" becomes
			// "Pornic_Baiona", and "a.b.kml" becomes "a". The default file name is used only when
			// the key is absent.
			String routeName = sharedPrefs.getString("route",
					"Pornic_Baiona.kml").split("\\.")[0];
			currentRoute = new Route(routeName, true);

			updateStartWaypointPreference();

		} else if (prefKey.equals("update_start_position_if_at_sea")) {

			updateStartWaypointPreference();
		} else if (prefKey.equals("start_latitude")) {
			// The expected form is "DD°MM.mmm'N" or "DD°MM.mmm'S", with degrees 00 to 90 and
			// minutes 00 to 59 with three decimals, such as "47°06.500'N". A value that does not
			// match stays stored; the dialog only warns.
			if (!matchesPattern(
					sharedPrefs.getString("start_latitude", ""),
					"([0-8][0-9]|[9][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[NS]")) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.weatherrouting_parameters_msg_title_bad_lat_input));
				builder.setMessage(getString(R.string.weatherrouting_parameters_msg_txt_bad_lat_input));
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
			}
		} else if (prefKey.equals("end_latitude")) {

			if (!matchesPattern(
					sharedPrefs.getString("end_latitude", ""),
					"([0-8][0-9]|[9][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[NS]")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.weatherrouting_parameters_msg_title_bad_lat_input));
				builder.setMessage(getString(R.string.weatherrouting_parameters_msg_txt_bad_lat_input));
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
			}
		} else if (prefKey.equals("start_longitude")) {

			// The expected form is "DDD°MM.mmm'E" or "DDD°MM.mmm'W", with three-digit degrees 000
			// to 180, such as "002°10.250'W". A value that does not match stays stored; the dialog
			// only warns.
			if (!matchesPattern(
					sharedPrefs.getString("start_longitude", ""),
					"([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.weatherrouting_parameters_msg_title_bad_lng_input));
				builder.setMessage(getString(R.string.weatherrouting_parameters_msg_txt_bad_lng_input));
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
			}
		} else if (prefKey.equals("end_longitude")) {

			if (!matchesPattern(
					sharedPrefs.getString("end_longitude", ""),
					"([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.weatherrouting_parameters_msg_title_bad_lng_input));
				builder.setMessage(getString(R.string.weatherrouting_parameters_msg_txt_bad_lng_input));
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
			}
		} else if (prefKey.equals("start_date") || prefKey.equals("start_time")) {

			DateTimeZone utcTimeZone = DateTimeZone.UTC;
			DateTimeZone localTimeZone = DateTimeZone.getDefault();
			DateTimeFormatter format = DateTimeFormat
					.forPattern("yyyy.MM.dd HH:mm");
			String s = sharedPrefs.getString("start_date", "") + " "
					+ sharedPrefs.getString("start_time", "");
			// When currentLoaded is false, the date and time were entered in device local time and
			// are converted here. In a zone at UTC+2, "... 14:30" is stored as "... 12:30". When
			// currentLoaded is true, the string is stored unchanged as UTC. parseDateTime throws
			// IllegalArgumentException if either part is empty or does not fit "yyyy.MM.dd HH:mm".
			if (!currentLoaded) {
				DateTime startTime = format.withZone(localTimeZone)
						.parseDateTime(s);
				s = format.withZone(utcTimeZone).print(startTime);
			}
			// start_date_time_utc always holds "yyyy.MM.dd HH:mm" in UTC, whichever zone the user
			// typed in.
			prefsEditor.putString("start_date_time_utc", s);
			prefsEditor.commit();
		} else if (prefKey.equals("constant_wind_direction")) {
			double constantWindDiredction = Double.parseDouble(sharedPrefs
					.getString("constant_wind_direction", "0"));
			// Values of 360 and above are set to 0 rather than reduced: both 360 and 370 become 0.
			// Values below 360 are kept.
			if (constantWindDiredction >= 360) {
				constantWindDirection.setText(Integer.toString(0));
			}
		} else if (prefKey.equals("isochrone_time_step")) {
			if (sharedPrefs.getString("isochrone_time_step", "60").length() == 0) {
				isochroneTimeStep.setText(Integer.toString(60));
			}
		} else if (prefKey.equals("overall_sweep_angle")) {
			// An empty sweep is reset to 160. The value is then clamped to 10..360: 5 becomes 10
			// and 400 becomes 360. Each setText stores the new value and re-enters this branch
			// with it.
			if (sharedPrefs.getString("overall_sweep_angle", "180").length() == 0) {
				overallSweepAngle.setText(Integer.toString(160));
			}
			int x = Integer.parseInt(sharedPrefs.getString(
					"overall_sweep_angle", "180"));
			if (x < 10) {
				overallSweepAngle.setText(Integer.toString(10));
			} else if (x > 360) {
				overallSweepAngle.setText(Integer.toString(360));
			}
		} else if (prefKey.equals("bearing_sector_angle")) {
			if (sharedPrefs.getString("bearing_sector_angle", "2").length() == 0) {
				bearingSectorAngle.setText(Integer.toString(2));
			}
			int x = Integer.parseInt(sharedPrefs.getString(
					"bearing_sector_angle", "2"));
			// The lower bound is 1 degree.
			if (x < 1) {
				bearingSectorAngle.setText(Integer.toString(1));
			}
			// The bearing sector may be at most half the overall sweep, cut to a whole number. A
			// sweep of 180 caps it at 90, and a sweep of 25 caps it at 12. Here the sweep is read
			// with a default of 160.
			double y = Integer.parseInt(sharedPrefs.getString(
					"overall_sweep_angle", "160")) / 2.0;
			if (x > y) {
				bearingSectorAngle.setText(Integer.toString((int) y));
			}
		} else if (prefKey.equals("auto_parameters")) {
			if (sharedPrefs.getBoolean("auto_parameters", true)) {

				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference myPref = (EditTextPreference) findPreference("isochrone_time_step");
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = (EditTextPreference) findPreference("overall_sweep_angle");
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = (EditTextPreference) findPreference("bearing_sector_angle");
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				CheckBoxPreference checkPref = (CheckBoxPreference) findPreference("ellipseFilter");
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				// Automatic parameters always turn ellipseFilter on. Outside VR this is the only
				// tuning written.
				prefsEditor.putBoolean("ellipseFilter", true);
				prefsEditor.commit();
				targetCategory.addPreference(autoSpeedMode);
				// Speed modes are stored as strings: "1" is fast, "2" regular and "3" precise,
				// with 2 as the default. A non-numeric value makes parseInt throw
				// NumberFormatException.
				int speedMode = Integer.parseInt(sharedPrefs.getString(
						"auto_speed_mode", "2"));
				switch (speedMode) {
				case 1:
					autoSpeedMode
							.setSummary(getString(R.string.weatherrouting_parameters_text_auto_speed_mode_fast));
					break;
				case 2:
					autoSpeedMode
							.setSummary(getString(R.string.weatherrouting_parameters_text_auto_speed_mode_regular));

					break;
				case 3:
					autoSpeedMode
							.setSummary(getString(R.string.weatherrouting_parameters_text_auto_speed_mode_precise));
					break;
				default:
					break;
				}
				if (isVr) {
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					int memoryClassLarge;
					try {
						// If the call throws, the heap class falls back to 96. That is below the
						// 128 threshold, so the smaller-heap settings apply.
						memoryClassLarge = am.getLargeMemoryClass();
					} catch (Exception e) {
						Log.e(TAG, "Exception " + e.getMessage());
						memoryClassLarge = 96;
					}
					// This is the same mapping as the auto_speed_mode branch, except for mode 2 on
					// a large heap. There, auto_sector_increment is 2 here and 1 in the
					// auto_speed_mode branch.
					switch (speedMode) {
					case 1:
						// Mode 1 with a heap class above 128 gives multiplier 1 and increment 3.
						// At 128 or below it gives increment 4. Only mode 3 on a large heap raises
						// bs_multiplier to 2.
						if (memoryClassLarge > 128) {
							prefsEditor.putInt("bs_multiplier", 1);
							prefsEditor.putInt("auto_sector_increment", 3);
							prefsEditor.putBoolean("ellipseFilter", true);

						} else {
							prefsEditor.putInt("bs_multiplier", 1);
							prefsEditor.putInt("auto_sector_increment", 4);
							prefsEditor.putBoolean("ellipseFilter", true);

						}
						prefsEditor.commit();
						break;
					case 2:
						if (memoryClassLarge > 128) {
							prefsEditor.putInt("bs_multiplier", 1);
							prefsEditor.putInt("auto_sector_increment", 2);
							prefsEditor.putBoolean("ellipseFilter", true);
						} else {
							prefsEditor.putInt("bs_multiplier", 1);
							prefsEditor.putInt("auto_sector_increment", 2);
							prefsEditor.putBoolean("ellipseFilter", true);
						}
						prefsEditor.commit();
						break;
					case 3:
						if (memoryClassLarge > 128) {
							prefsEditor.putInt("bs_multiplier", 2);
							prefsEditor.putInt("auto_sector_increment", 1);
							prefsEditor.putBoolean("ellipseFilter", false);
						} else {
							prefsEditor.putInt("bs_multiplier", 1);
							prefsEditor.putInt("auto_sector_increment", 1);
							prefsEditor.putBoolean("ellipseFilter", false);
						}
						prefsEditor.commit();
						break;
					default:
						break;
					}
				}

			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(isochroneTimeStep);
				targetCategory.addPreference(overallSweepAngle);
				targetCategory.addPreference(bearingSectorAngle);
				targetCategory.addPreference(autoModeCheck);
				ListPreference autoSpeedModeListPreference = (ListPreference) findPreference("auto_speed_mode");
				if (autoSpeedModeListPreference != null) {
					targetCategory.removePreference(autoSpeedModeListPreference);
				}
				// Manual parameters reset bs_multiplier to 1. auto_sector_increment and
				// ellipseFilter keep their last values.
				prefsEditor.putInt("bs_multiplier", 1);
				prefsEditor.commit();
			}

		} else if (prefKey.equals("auto_speed_mode")) {
			// Unlike auto_parameters, this branch rewrites bs_multiplier, auto_sector_increment
			// and ellipseFilter whether or not isVr is set. Modes outside 1..3 change nothing.
			int speedMode = Integer.parseInt(sharedPrefs.getString(
					"auto_speed_mode", "2"));
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

			int memoryClassLarge;
			try {
				memoryClassLarge = am.getLargeMemoryClass();
			} catch (Exception e) {
				Log.e(TAG, "Exception " + e.getMessage());
				memoryClassLarge = 96;
			}
			switch (speedMode) {
			case 1:
				autoSpeedMode
						.setSummary(getString(R.string.weatherrouting_parameters_text_auto_speed_mode_fast));
				prefsEditor.putBoolean("ellipseFilter", true);
				if (memoryClassLarge > 128) {
					prefsEditor.putInt("bs_multiplier", 1);
					prefsEditor.putInt("auto_sector_increment", 3);
				} else {
					prefsEditor.putInt("bs_multiplier", 1);
					prefsEditor.putInt("auto_sector_increment", 4);
				}
				prefsEditor.commit();
				break;
			case 2:
				autoSpeedMode
						.setSummary(getString(R.string.weatherrouting_parameters_text_auto_speed_mode_regular));
				prefsEditor.putBoolean("ellipseFilter", true);
				if (memoryClassLarge > 128) {
					prefsEditor.putInt("bs_multiplier", 1);
					prefsEditor.putInt("auto_sector_increment", 1);
				} else {
					prefsEditor.putInt("bs_multiplier", 1);
					prefsEditor.putInt("auto_sector_increment", 2);
				}
				prefsEditor.commit();
				break;
			case 3:
				autoSpeedMode
						.setSummary(getString(R.string.weatherrouting_parameters_text_auto_speed_mode_precise));
				prefsEditor.putBoolean("ellipseFilter", false);
				if (memoryClassLarge > 128) {
					prefsEditor.putInt("bs_multiplier", 2);
					prefsEditor.putInt("auto_sector_increment", 1);
				} else {
					prefsEditor.putInt("bs_multiplier", 1);
					prefsEditor.putInt("auto_sector_increment", 1);
				}
				prefsEditor.commit();
				break;
			default:
				break;
			}

		} else if (prefKey.equals("land_avoidance")) {
			if (!sharedPrefs.getBoolean("land_avoidance", true)) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				ListPreference shorelinePreference = (ListPreference) findPreference("shoreline");
				if (shorelinePreference != null) {
					targetCategory.removePreference(shorelinePreference);
				}

			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(shorelineList);
			}
		} else if (prefKey.equals("shoreline")) {
			// At level 0 only the summary changes and the stored shapefile name is kept.
			int shorelineProtectionLevel = Integer.parseInt(sharedPrefs
					.getString("shoreline", "0"));
			Shoreline shoreline = new Shoreline(shorelineProtectionLevel);
			shorelineList.setSummary(shoreline.getShapefileDesc());
			if (shorelineProtectionLevel > 0) {
				shorelineFilename.setText(shoreline.getInShapefile());
			}

		} else if (prefKey.equals("use_waves")) {
			boolean isUseWaves = sharedPrefs.getBoolean("use_waves", false);
			PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
			if (isUseWaves) {
				targetCategory.addPreference(gribWavesFile);
				targetCategory.addPreference(crossedSeaMinWavesHeight);
				targetCategory.addPreference(crossedSeaEfficiency);
			} else {
				if (gribWavesFile != null) {
					targetCategory.removePreference(gribWavesFile);
				}
				if (crossedSeaMinWavesHeight != null) {
					targetCategory.removePreference(crossedSeaMinWavesHeight);
				}
				if (crossedSeaEfficiency != null) {
					targetCategory.removePreference(crossedSeaEfficiency);
				}
			}
		} else if (prefKey.equals("use_current")) {
			boolean useCurrent = sharedPrefs.getBoolean("use_current", false);
			if (!useCurrent) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference viewElem = (EditTextPreference) findPreference("current_speed_multiplier");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				CheckBoxPreference checkBox = (CheckBoxPreference) findPreference("atlas_current");
				if (checkBox != null) {
					targetCategory.removePreference(checkBox);
				}
				CheckBoxPreference checkBox1 = (CheckBoxPreference) findPreference("grib_current");
				if (checkBox1 != null) {
					targetCategory.removePreference(checkBox1);
				}
				ListPreference listPref = (ListPreference) findPreference("grib_current_file");
				if (listPref != null) {
					targetCategory.removePreference(listPref);
				}
				CheckBoxPreference checkBox2 = (CheckBoxPreference) findPreference("constant_current");
				if (checkBox2 != null) {
					targetCategory.removePreference(checkBox2);
				}
				EditTextPreference cc1 = (EditTextPreference) findPreference("constant_current_direction");
				if (cc1 != null) {
					targetCategory.removePreference(cc1);
				}
				EditTextPreference cc2 = (EditTextPreference) findPreference("constant_current_speed");
				if (cc2 != null) {
					targetCategory.removePreference(cc2);
				}

			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(currentSpeedMultiplier);
				targetCategory.addPreference(atlasCurrent);
				targetCategory.addPreference(gribCurrentCheck);
				targetCategory.addPreference(constantCurrentCheck);

				boolean atlasCurrent = sharedPrefs.getBoolean("atlas_current",
						true);
				// After re-adding the common current options, only the fields for the selected
				// source stay visible.
				if (useCurrent && atlasCurrent) {
					ListPreference listPref = (ListPreference) findPreference("grib_current_file");
					if (listPref != null) {
						targetCategory.removePreference(listPref);
					}
					EditTextPreference viewElem2 = (EditTextPreference) findPreference("constant_current_direction");
					if (viewElem2 != null) {
						targetCategory.removePreference(viewElem2);
					}
					EditTextPreference viewElem3 = (EditTextPreference) findPreference("constant_current_speed");
					if (viewElem3 != null) {
						targetCategory.removePreference(viewElem3);
					}
				}
				boolean gribCurrent = sharedPrefs.getBoolean("grib_current",
						false);
				if (useCurrent && gribCurrent) {

					targetCategory = (PreferenceCategory) findPreference("first_category");
					targetCategory.addPreference(gribCurrentFile);
					EditTextPreference viewElem = (EditTextPreference) findPreference("constant_current_direction");
					if (viewElem != null) {
						targetCategory.removePreference(viewElem);
					}
					EditTextPreference viewElem2 = (EditTextPreference) findPreference("constant_current_speed");
					if (viewElem2 != null) {
						targetCategory.removePreference(viewElem2);
					}
				}
				boolean constantCurrent = sharedPrefs.getBoolean(
						"constant_current", false);
				if (useCurrent && constantCurrent) {
					targetCategory = (PreferenceCategory) findPreference("first_category");
					ListPreference listPref = (ListPreference) findPreference("grib_current_file");
					if (listPref != null) {
						targetCategory.removePreference(listPref);
					}
					targetCategory.addPreference(constantCurrentDirection);
					targetCategory.addPreference(constantCurrentSpeed);
				}

			}
		} else if (prefKey.equals("current_speed_multiplier")) {
			// The multiplier is forced to 100 when the field is empty or when constant current is
			// on. A missing constant_current key counts as on.
			boolean constantCurrent = sharedPrefs.getBoolean(
					"constant_current", true);
			if (sharedPrefs.getString("current_speed_multiplier", "100")
					.length() == 0 || constantCurrent) {
				currentSpeedMultiplier.setText(Integer.toString(100));
			}
		} else if (prefKey.equals("atlas_current")) {
			boolean isAtlasCurrent = sharedPrefs.getBoolean("atlas_current", true);

			// Atlas, grib and constant current exclude one another. Unchecking the other two
			// stores false and re-enters their branches, which act only when checked, so nothing
			// cascades further.
			if (isAtlasCurrent) {

				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				gribCurrentCheck.setChecked(false);
				constantCurrentCheck.setChecked(false);
				ListPreference listPref = (ListPreference) findPreference("grib_current_file");
				if (listPref != null) {
					targetCategory.removePreference(listPref);
				}
				EditTextPreference viewElem = (EditTextPreference) findPreference("constant_current_direction");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				EditTextPreference viewElem2 = (EditTextPreference) findPreference("constant_current_speed");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}

			}
		} else if (prefKey.equals("grib_current")) {
			boolean gribCurrent = sharedPrefs.getBoolean("grib_current", true);
			if (gribCurrent) {

				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				atlasCurrent.setChecked(false);
				constantCurrentCheck.setChecked(false);
				targetCategory.addPreference(gribCurrentFile);
				EditTextPreference viewElem = (EditTextPreference) findPreference("constant_current_direction");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				EditTextPreference viewElem2 = (EditTextPreference) findPreference("constant_current_speed");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}

			}
		} else if (prefKey.equals("constant_current")) {
			boolean constantCurrent = sharedPrefs.getBoolean(
					"constant_current", true);
			if (constantCurrent) {

				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				currentSpeedMultiplier.setText(Integer.toString(100));
				atlasCurrent.setChecked(false);
				gribCurrentCheck.setChecked(false);

				ListPreference listPref = (ListPreference) findPreference("grib_current_file");
				if (listPref != null) {
					targetCategory.removePreference(listPref);
				}
				targetCategory.addPreference(constantCurrentDirection);
				targetCategory.addPreference(constantCurrentSpeed);

			}
		} else if (prefKey.equals("grib_current_file")) {
			// The path is external storage, then my_grib_directory (default "Download"), then the
			// file name. An empty file name yields a path ending in "/".
			currentGribPath = SailGribApp.getExternalStoragePath().getAbsolutePath() + "/"
					+ sharedPrefs.getString("my_grib_directory", "Download");
			currentGribPath += "/"
					+ sharedPrefs.getString("grib_current_file", "");
			// Any load failure, including OutOfMemoryError, leaves this null. A null file is then
			// treated as a file with no current.
			GribFile currentGribFile = null;
			try {
				currentGribFile = new GribFile(currentGribPath);
			} catch (IOException e2) {
				Log.e(TAG, "IOException: " + e2.getMessage(), e2);
				logger.error("SetWeatherRoutingActivity onSharedPreferenceChanged IOException: "
						+ e2.getMessage());
			} catch (NotSupportedException e1) {
				Log.e(TAG, "NotSupportedException: " + e1.getMessage(), e1);
				logger.error("SetWeatherRoutingActivity onSharedPreferenceChanged NotSupportedException: "
						+ e1.getMessage());
			} catch (NoValidGribException e) {
				Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);
				logger.error("SetWeatherRgeoutingActivity onSharedPreferenceChanged NoValidGribException: "
						+ e.getMessage());
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemoryError: " + e.getMessage(), e);
				logger.error("SetWeatherRoutingActivity onSharedPreferenceChanged OutOfMemoryError: "
						+ e.getMessage());
			}

			// whether the grib file holds a current (uogrd) component
			boolean currentInGrib = false;
			if (currentGribFile != null) {

				// A file counts as holding current only if one of its type names equals "uogrd",
				// ignoring case.
				for (int i = 0; i < currentGribFile.getTypeNames().length; i++) {
					if (currentGribFile.getTypeNames()[i]
							.equalsIgnoreCase("uogrd")) {
						currentInGrib = true;
					}
				}
			}
			if (currentInGrib == false) {
				Toast.makeText(
						SetWeatherRoutingActivity.this,
						getString(R.string.weather_routing_parameters_message_no_current_in_grib),
						Toast.LENGTH_LONG).show();
				// Unchecking stores use_current=false, which re-enters the use_current branch and
				// hides every current option.
				useCurrent.setChecked(false);
			}
		} else if (prefKey.equals("wind_limits")) {
			boolean windLimits = sharedPrefs.getBoolean("wind_limits", false);
			if (!windLimits) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference viewElem = (EditTextPreference) findPreference("max_wind_limit_up");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				EditTextPreference viewElem2 = (EditTextPreference) findPreference("max_wind_limit_down");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}
			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(maxWindLimitUp);
				targetCategory.addPreference(maxWindLimitDown);
			}
		} else if (prefKey.equals("max_wind_limit_up")) {
			if (sharedPrefs.getString("max_wind_limit_up", "60").length() == 0) {
				maxWindLimitUp.setText(Integer.toString(60));
			}
		} else if (prefKey.equals("max_wind_limit_down")) {
			if (sharedPrefs.getString("max_wind_limit_down", "60").length() == 0) {
				maxWindLimitDown.setText(Integer.toString(60));
			}
		} else if (prefKey.equals("min_wind_angle_limit_up")) {
			if (sharedPrefs.getString("min_wind_angle_limit_up", "0").length() == 0) {
				minWindAngleLimitUp.setText(Integer.toString(0));
			}
		} else if (prefKey.equals("max_wind_angle_limit_down")) {
			if (sharedPrefs.getString("max_wind_angle_limit_down", "180")
					.length() == 0) {
				maxWindAngleLimitDown.setText(Integer.toString(180));
			}
		} else if (prefKey.equals("constant_wind")) {
			boolean constantWind = sharedPrefs.getBoolean("constant_wind",
					false);
			if (!constantWind) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference viewElem = (EditTextPreference) findPreference("constant_wind_direction");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				EditTextPreference viewElem2 = (EditTextPreference) findPreference("constant_wind_speed");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}
			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(constantWindDirection);
				targetCategory.addPreference(constantWindSpeed);
			}
		} else if (prefKey.equals("grib_wind_speed_multiplier")) {
			if (sharedPrefs.getString("grib_wind_speed_multiplier", "100")
					.length() == 0) {
				gribWindSpeedMultiplier.setText(Integer.toString(100));
			}
		} else if (prefKey.equals("vr_wind_efficiency")) {
			if (sharedPrefs.getString("vr_wind_efficiency", "100").length() == 0) {
				vrWindEfficiency.setText(Integer.toString(100));
			}

			// Outside the dedicated VR field, low and high wind efficiency always copy
			// vr_wind_efficiency. The committed changes re-enter their own branches, which check
			// them against night loss.
			prefsEditor.putString("low_wind_efficiency",
					sharedPrefs.getString("vr_wind_efficiency", "100"));
			prefsEditor.putString("high_wind_efficiency",
					sharedPrefs.getString("vr_wind_efficiency", "100"));
			prefsEditor.commit();

		} else if (prefKey.equals("low_wind_efficiency")) {
			if (sharedPrefs.getString("low_wind_efficiency", "100").length() == 0) {
				lowWindEfficiency.setText(Integer.toString(100));
			}
			double figure1 = Double.parseDouble(sharedPrefs.getString(
					"low_wind_efficiency", "100"));
			double figure2 = Double.parseDouble(sharedPrefs.getString(
					"night_efficiency_loss", "0"));
			// Night loss must stay below both low and high wind efficiency. For example, low 80
			// with night 80 gives 0, so night loss is reset to 0 and a toast explains why.
			if (figure1 - figure2 <= 0) {
				nightEfficiencyLoss.setText(Integer.toString(0));
				Toast.makeText(
						SetWeatherRoutingActivity.this,
						getString(R.string.weather_routing_parameters_message_night_efficiency_loss),
						Toast.LENGTH_LONG).show();
			}
		} else if (prefKey.equals("high_wind_efficiency")) {
			if (sharedPrefs.getString("high_wind_efficiency", "100").length() == 0) {
				highWindEfficiency.setText(Integer.toString(100));
			}
			double figure1 = Double.parseDouble(sharedPrefs.getString(
					"high_wind_efficiency", "100"));
			double figure2 = Double.parseDouble(sharedPrefs.getString(
					"night_efficiency_loss", "0"));
			if (figure1 - figure2 <= 0) {
				nightEfficiencyLoss.setText(Integer.toString(0));
				Toast.makeText(
						SetWeatherRoutingActivity.this,
						getString(R.string.weather_routing_parameters_message_night_efficiency_loss),
						Toast.LENGTH_LONG).show();
			}
		} else if (prefKey.equals("night_efficiency_loss")) {
			if (sharedPrefs.getString("night_efficiency_loss", "0").length() == 0) {
				nightEfficiencyLoss.setText(Integer.toString(0));
			}
			double figure1 = Double.parseDouble(sharedPrefs.getString(
					"low_wind_efficiency", "100"));
			double figure2 = Double.parseDouble(sharedPrefs.getString(
					"night_efficiency_loss", "0"));
			if (figure1 - figure2 <= 0) {
				nightEfficiencyLoss.setText(Integer.toString(0));
				Toast.makeText(
						SetWeatherRoutingActivity.this,
						getString(R.string.weather_routing_parameters_message_night_efficiency_loss),
						Toast.LENGTH_LONG).show();
			}
			// A night loss change is checked against high efficiency as well as low.
			figure1 = Double.parseDouble(sharedPrefs.getString(
					"high_wind_efficiency", "100"));
			figure2 = Double.parseDouble(sharedPrefs.getString(
					"night_efficiency_loss", "0"));
			if (figure1 - figure2 <= 0) {
				nightEfficiencyLoss.setText(Integer.toString(0));
				Toast.makeText(
						SetWeatherRoutingActivity.this,
						getString(R.string.weather_routing_parameters_message_night_efficiency_loss),
						Toast.LENGTH_LONG).show();
			}
		} else if (prefKey.equals("mixed_routing")) {
			boolean mixedRouting = sharedPrefs.getBoolean("mixed_routing",
					false);
			if (!mixedRouting) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference viewElem = (EditTextPreference) findPreference("mixed_routing_speed_limit");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				EditTextPreference viewElem2 = (EditTextPreference) findPreference("mixed_routing_motoring_speed");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}
			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(mixedRoutingSpeedLimit);
				targetCategory.addPreference(mixedRoutingMotoringSpeed);
			}
		} else if (prefKey.equals("mixed_routing_speed_limit")) {
			if (sharedPrefs.getString("mixed_routing_speed_limit", "3")
					.length() == 0) {
				mixedRoutingSpeedLimit.setText(Integer.toString(3));
			}
			String s = sharedPrefs.getString("mixed_routing_speed_limit", "3");
			// Only the text before a second dot is kept, so "6.5.2" becomes "6.5". With fewer than
			// two dots, ordinalIndexOf returns -1 and the text is left as it is.
			if (StringUtils.ordinalIndexOf(s, ".", 2) > 1) {
				s = s.substring(0, StringUtils.ordinalIndexOf(s, ".", 2));
				mixedRoutingSpeedLimit.setText(s);
			}
		} else if (prefKey.equals("mixed_routing_motoring_speed")) {
			if (sharedPrefs.getString("mixed_routing_motoring_speed", "6")
					.length() == 0) {
				mixedRoutingMotoringSpeed.setText(Integer.toString(6));
			}
			String s = sharedPrefs.getString("mixed_routing_motoring_speed",
					"6");
			if (StringUtils.ordinalIndexOf(s, ".", 2) > 1) {
				s = s.substring(0, StringUtils.ordinalIndexOf(s, ".", 2));
				mixedRoutingMotoringSpeed.setText(s);
			}
		} else if (prefKey.equals("create_route_gpx_file")) {
			boolean createGpx = sharedPrefs.getBoolean("create_route_gpx_file",
					false);
			PreferenceCategory createRoutingFilesCategory = (PreferenceCategory) findPreference("create_routing_files_category");
			EditTextPreference myPref = (EditTextPreference) findPreference("my_route_gpx_directory");
			if (myPref != null) {
				createRoutingFilesCategory.removePreference(myPref);
			}
			CheckBoxPreference myCheckBoxPref = (CheckBoxPreference) findPreference("gpx_version_11");
			if (myCheckBoxPref != null) {
				createRoutingFilesCategory.removePreference(myCheckBoxPref);
			}

		} else if (prefKey.equals("my_route_gpx_directory")) {
			if (sharedPrefs.getString("my_route_gpx_directory", "").length() == 0) {
				myRouteGpxDirectory
						.setText(getString(R.string.weatherrouting_parameters_default_my_route_gpx_directory));
				myRouteGpxDirectory
						.setSummary(sharedPrefs
								.getString(
										"my_route_gpx_directory",
										getString(R.string.weatherrouting_parameters_default_my_route_gpx_directory)));
			}
		} else if (prefKey.equals("create_route_excel_file")) {
			boolean excelFile = sharedPrefs.getBoolean(
					"create_route_excel_file", false);
			PreferenceCategory createRoutingFilesCategory = (PreferenceCategory) findPreference("create_routing_files_category");
			EditTextPreference myPref = (EditTextPreference) findPreference("my_route_excel_directory");
			if (myPref != null) {
				createRoutingFilesCategory.removePreference(myPref);
			}

		} else if (prefKey.equals("my_route_excel_directory")) {

			if (sharedPrefs.getString("my_route_excel_directory", "").length() == 0) {
				myRouteExcelDirectory
						.setText(getString(R.string.weatherrouting_parameters_default_my_route_excel_directory));
				myRouteExcelDirectory
						.setSummary(sharedPrefs
								.getString(
										"my_route_excel_directory",
										getString(R.string.weatherrouting_parameters_default_my_route_excel_directory)));
			}
		} else if (prefKey.equals("great_circle_routing")) {
			sharedPrefs.getBoolean("great_circle_routing", false);
		} else if (prefKey.equals("best_cmg_routing")) {
			boolean bestCmgRouting = sharedPrefs.getBoolean("best_cmg_routing",
					false);
			// Best CMG routing turns great-circle routing off. Great-circle routing on its own
			// never turns best CMG off.
			if (bestCmgRouting) {
				greatCircleRouting.setChecked(false);
			}
		} else if (prefKey.equals("grib_wind_time_offset")) {
			boolean gribWindTimeOffset = sharedPrefs.getBoolean(
					"grib_wind_time_offset", false);
			if (!gribWindTimeOffset) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference viewElem = (EditTextPreference) findPreference("grib_wind_minutes_offset");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}

			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(gribWindMinutesOffset);
			}

		} else if (prefKey.equals("grib_wind_minutes_offset")) {
			if (sharedPrefs.getString("grib_wind_minutes_offset", "0")
					.length() == 0) {
				gribWindMinutesOffset.setText(Integer.toString(0));
			}

		} else if (prefKey.equals("tack_penalty")
				|| prefKey.equals("tack_penalty_seconds")
				|| prefKey.equals("tack_penalty_pct")) {
			// This branch also runs on seconds and percent changes so that the combined summary
			// stays current. With the defaults it reads as 50% during 75 s.
			boolean isTackPenalty = sharedPrefs.getBoolean("tack_penalty",
					false);
			if (!isTackPenalty) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				SeekBarPreference viewElem = (SeekBarPreference) findPreference("tack_penalty_pct");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				SeekBarPreference viewElem2 = (SeekBarPreference) findPreference("tack_penalty_seconds");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}
				tackPenalty
						.setSummary(getString(R.string.weatherrouting_parameters_summary_tack_penalty));
			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(tackPenaltyPct);
				targetCategory.addPreference(tackPenaltySeconds);
				tackPenaltyPct.setSummary(sharedPrefs.getInt(
						"tack_penalty_pct", 50)
						+ getString(R.string.weatherrouting_messages_percent));
				tackPenaltySeconds
						.setSummary(sharedPrefs.getInt("tack_penalty_seconds",
								75)
								+ getString(R.string.weatherrouting_parameters_text_tack_penalty_seconds));
				tackPenalty
						.setSummary(sharedPrefs.getInt("tack_penalty_pct", 50)
								+ getString(R.string.weatherrouting_messages_percent)
								+ getString(R.string.weatherrouting_messages_during)
								+ sharedPrefs.getInt("tack_penalty_seconds",
										75)
								+ getString(R.string.weatherrouting_parameters_text_sail_change_penalty_seconds));
			}

		} else if (prefKey.equals("sail_change_penalty")
				|| prefKey.equals("sail_change_penalty_seconds")
				|| prefKey.equals("sail_change_penalty_pct")) {
			// This branch also runs on seconds and percent changes so that the combined summary
			// stays current, 50% during 75 s with the defaults.
			boolean isSailChangePenalty = sharedPrefs.getBoolean(
					"sail_change_penalty", false);
			if (!isSailChangePenalty) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				SeekBarPreference viewElem = (SeekBarPreference) findPreference("sail_change_penalty_pct");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				SeekBarPreference viewElem2 = (SeekBarPreference) findPreference("sail_change_penalty_seconds");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}
				sailChangePenalty
						.setSummary(getString(R.string.weatherrouting_parameters_summary_sail_change_penalty));

			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(sailChangePenaltyPct);
				targetCategory.addPreference(sailChangePenaltySeconds);
				sailChangePenaltyPct
						.setSummary(sharedPrefs.getInt(
								"sail_change_penalty_pct", 50)
								+ getString(R.string.weatherrouting_messages_percent));
				sailChangePenaltySeconds
						.setSummary(sharedPrefs.getInt(
								"sail_change_penalty_seconds", 75)
								+ getString(R.string.weatherrouting_parameters_text_sail_change_penalty_seconds));
				sailChangePenalty
						.setSummary(sharedPrefs.getInt(
								"sail_change_penalty_pct", 50)
								+ getString(R.string.weatherrouting_messages_percent)
								+ getString(R.string.weatherrouting_messages_during)
								+ sharedPrefs.getInt(
										"sail_change_penalty_seconds", 75)
								+ getString(R.string.weatherrouting_parameters_text_sail_change_penalty_seconds));
			}

		} else if (prefKey.equals("routing_days_max")) {
			// At least one day is enforced: 0 is stored back as 1. A single day uses the singular
			// unit in the summary.
			if (sharedPrefs.getInt("routing_days_max", 8) == 0) {
				routingDaysMax.setProgress(1);
				prefsEditor.putInt("routing_days_max", 1);
				prefsEditor.commit();
			}
			int days = sharedPrefs.getInt("routing_days_max", 8);
			if (days > 1) {
				routingDaysMax
						.setSummary(sharedPrefs.getInt("routing_days_max", 8)
								+ getString(R.string.weatherrouting_messages_days));
			} else {
				routingDaysMax
						.setSummary(sharedPrefs.getInt("routing_days_max", 8)
								+ getString(R.string.weatherrouting_messages_day));
			}

		} else if (prefKey.equals("wind_gribfile_2_use")) {

			PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
			boolean windGribFile2Use = sharedPrefs.getBoolean(
					"wind_gribfile_2_use", false);
			// The second wind file selector appears only while its use flag is set.
			if (windGribFile2Use) {
				targetCategory.addPreference(windGribfile2Name);
			} else {
				ListPreference listPref = windGribfile2Name;
				if (listPref != null) {
					targetCategory.removePreference(listPref);
				}
			}
		} else if (prefKey.equals("wind_gribfile_2_name")) {
			windGribfile2Name.setSummary(sharedPrefs.getString(
					"wind_gribfile_2_name", ""));
		} else if (prefKey.equals("draw_isochrone")) {
			if (isVr) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("second_category");
				boolean isDrawIsochrone = sharedPrefs.getBoolean(
						"draw_isochrone", true);
				if (isDrawIsochrone) {
					targetCategory.addPreference(drawIsochrone);
				} else {
					CheckBoxPreference checkPreference = drawIsochrone;
					if (checkPreference != null) {
						targetCategory.removePreference(checkPreference);
					}
				}
			}
		} else if (prefKey.equals("vr_pro_winches")) {
			// Pro winches set both penalties to 75 s at 50% and switch both on. Without them, both
			// become 300 s at 50%, and the on/off flags are left as they are.
			if (isVr) {
				boolean isVrProWinches = sharedPrefs.getBoolean(
						"vr_pro_winches", false);
				if (isVrProWinches) {
					prefsEditor.putBoolean("tack_penalty", true);
					prefsEditor.putInt("tack_penalty_seconds", 75);
					prefsEditor.putInt("tack_penalty_pct", 50);
					prefsEditor.putBoolean("sail_change_penalty", true);
					prefsEditor.putInt("sail_change_penalty_seconds", 75);
					prefsEditor.putInt("sail_change_penalty_pct", 50);
					prefsEditor.commit();
				} else {
					prefsEditor.putInt("tack_penalty_seconds", 300);
					prefsEditor.putInt("tack_penalty_pct", 50);
					prefsEditor.putInt("sail_change_penalty_seconds", 300);
					prefsEditor.putInt("sail_change_penalty_pct", 50);
					prefsEditor.commit();
				}
			}

		} else if (prefKey.equals("vr_polish")) {
			if (isVr) {
				boolean isVrPolish = sharedPrefs.getBoolean("vr_polish", false);
				// vr_wind_efficiency is stored as a percent string. The commit re-enters the
				// vr_wind_efficiency branch, which copies the value into low and high efficiency.
				if (isVrPolish) {
					prefsEditor.putString("vr_wind_efficiency", "100.3");
					prefsEditor.commit();
				} else {
					prefsEditor.putString("vr_wind_efficiency", "100.0");
					prefsEditor.commit();
				}
			}

		} else if (prefKey.equals("start_sail")) {
			if (isVr) {
				startSail
						.setSummary(sharedPrefs.getString("start_sail", "jib"));
			}
		} else if (prefKey.equals("sailchart")) {
			// The sail chart choice is shown only outside VR mode.
			if (!isVr) {
				boolean isSailchartFileUsed = sharedPrefs.getBoolean(
						"sailchart", false);
				if (isSailchartFileUsed) {
					PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
					targetCategory.addPreference(sailchartName);
				} else {
					PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
					ListPreference listPref = sailchartName;
					if (listPref != null) {
						targetCategory.removePreference(listPref);
					}
				}
			}
		} else if (prefKey.equals("sailchart_name")) {
			sailchartName.setSummary(sharedPrefs.getString("sailchart_name",
					"sunfast3200.sail"));

		} else if (prefKey.equals("bp_slow_the_boat")
				|| prefKey.equals("bp_slow_the_boat_start_date1")
				|| prefKey.equals("bp_slow_the_boat_start_time1")
				|| prefKey.equals("bp_slow_the_boat_duration_hours1")
				|| prefKey.equals("bp_slow_the_boat_speed_limit1")) {
			// Every slow-the-boat key refreshes the same group, passing isBpPartner.
			updateSlowTheBoatPreferences(isBpPartner);
		} else if (prefKey.equals("finished_loading_other_grib_files")) {
			// Ticks the shared finishCheck and then closes the screen held in activityContext. The
			// cast requires activityContext to be an Activity.
			boolean isFinished = sharedPrefs.getBoolean(
					"finished_loading_other_grib_files", false);
			if (isFinished) {
				finishCheck.setChecked(true);
				((Activity) activityContext).finish();
			}
		} else if (prefKey.equals("crossed_sea_efficiency")) {
			// An empty value is reset to 85%, and the summary is rebuilt after the reset.
			if (sharedPrefs.getString("crossed_sea_efficiency", "85").length() == 0) {
				crossedSeaEfficiency.setText(Integer.toString(85));
			}
			crossedSeaEfficiency
					.setSummary(sharedPrefs.getString(
							"crossed_sea_efficiency", "85")
							+ "%");
		} else if (prefKey.equals("crossed_sea_min_waves_height")) {
			// An empty value is reset to 2 m.
			if (sharedPrefs.getString("crossed_sea_min_waves_height", "2").length() == 0) {
				crossedSeaMinWavesHeight.setText(Integer.toString(2));
			}
			crossedSeaMinWavesHeight
					.setSummary(sharedPrefs.getString(
							"crossed_sea_min_waves_height", "2")
							+ "m");
		}

	}

}
