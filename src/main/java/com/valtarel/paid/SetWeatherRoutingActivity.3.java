package com.valtarel.paid;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.util.Log;
import android.widget.Toast;

import com.valtarel.util.DatePreference;
import com.valtarel.util.MD5;
import com.valtarel.util.SeekBarPreference;
import com.valtarel.util.TimePreference;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TimeZone;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Routing parameter screen. Every onResume decides again which preferences are visible, by
 * removing and re-adding them in "first_category" and "second_category". The choice depends on
 * is_vr, the partner code and the on/off switches. It also writes several forced routing values
 * back to the shared preferences. onResume uses preferences, editor and most preference fields
 * without null checks, so they must be set before it runs.
 */
public class SetWeatherRoutingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String TAG;

	/**
	 * Replaced on each resume with the route read from the selected file. It keeps its old value
	 * when the selection is "pick a route".
	 */
	public static Route currentRoute;
	public static Logger logger;

	public SharedPreferences preferences;
	public SharedPreferences.Editor editor;

	// use_gmt
	public boolean currentLoaded;
	/**
	 * Read from "is_vr" on each resume. It selects between the VR and non-VR layouts and the
	 * values forced for each.
	 */
	public boolean isVr;
	// current regatta
	public String startDate2;
	// vr_boat_name
	public String currentGribFileName;
	public int sailgribFreePaid;
	public boolean isPremium;
	public boolean isBpPartner = false;

	public ListPreference routeList;
	public ListPreference routeWaypoint;
	public TimePreference startTime;
	public DatePreference startDate;
	public CheckBoxPreference updateStartPositionIfAtSea;

	public ListPreference autoSpeedMode;
	public EditTextPreference isochroneTimeStep;
	public EditTextPreference routingName;
	public EditTextPreference bearingSectorAngle;
	public EditTextPreference overallSweepAngle;
	public EditTextPreference gribWindMinutesOffset;

	public ListPreference shorelineList;
	public EditTextPreference shorelineFilename;

	public EditTextPreference windGribfile1Name;
	public CheckBoxPreference windGribfile2Use;
	public ListPreference windGribfile2Name;
	public EditTextPreference gribWindSpeedMultiplier;
	public EditTextPreference lowWindEfficiency;
	public EditTextPreference highWindEfficiency;
	public EditTextPreference vrWindEfficiency;
	public EditTextPreference nightEfficiencyLoss;
	public EditTextPreference maxWindLimitUp;
	public EditTextPreference maxWindLimitDown;
	public EditTextPreference minWindAngleLimitUp;
	public EditTextPreference maxWindAngleLimitDown;
	public EditTextPreference constantWindDirection;
	public EditTextPreference constantWindSpeed;

	public CheckBoxPreference useWaves;
	public ListPreference gribWavesFile;
	public EditTextPreference crossedSeaMinWavesHeight;
	public EditTextPreference crossedSeaEfficiency;

	public EditTextPreference currentSpeedMultiplier;
	public CheckBoxPreference atlasCurrent;
	public CheckBoxPreference gribCurrent;
	public CheckBoxPreference constantCurrent;
	public ListPreference gribCurrentFile;
	public EditTextPreference constantCurrentDirection;
	public EditTextPreference constantCurrentSpeed;

	public EditTextPreference mixedRoutingSpeedLimit;
	public EditTextPreference mixedRoutingMotoringSpeed;

	public ListPreference polar;
	public CheckBoxPreference sailchart;
	public ListPreference sailchartName;

	public CheckBoxPreference tackPenalty;
	public SeekBarPreference tackPenaltyPct;
	public SeekBarPreference tackPenaltySeconds;
	public CheckBoxPreference sailChangePenalty;
	public SeekBarPreference sailChangePenaltyPct;
	public SeekBarPreference sailChangePenaltySeconds;
	public SeekBarPreference routingDaysMax;

	// preferences shown only in VR mode
	public CheckBoxPreference raceStart;
	public CheckBoxPreference proSails;
	public ListPreference startSail;
	public CheckBoxPreference vrFoils;
	public CheckBoxPreference vrPolish;
	public CheckBoxPreference vrProWinches;
	public SeekBarPreference minimumWindKts;
	public CheckBoxPreference drawIsochrone;

	// display preference hidden in VR mode
	public CheckBoxPreference nonVrDisplayOption;

	public EditTextPreference myRouteExcelDirectory;
	public EditTextPreference myRouteGpxDirectory;

	/** Host Activity is resumed. Refresh the routing preference screen and its list choices. */
	@Override
	public void onResume() {
		// The layout is rebuilt here rather than once at creation, so changes made elsewhere (VR
		// mode, route, GRIB files) show up when the user returns to this screen.
		super.onResume();
		
		// currentLoaded holds "use_gmt". True means the start date and time are entered and shown
		// in UTC; false means in the device time zone.
		currentLoaded = preferences.getBoolean("use_gmt", false);
		
		isVr = preferences.getBoolean("is_vr", false);
		startDate2 = preferences.getString("vr_regatta_list", "");
		currentGribFileName = preferences.getString("vr_boat_name", "");
		
		// display Slow the boat BP parameters if BP auth
		String authCode = "8a8f68da190628ede5ea61e1d4798f14";
		// The stored partner code is hashed and compared with a fixed digest. An absent or empty
		// code is hashed too and fails the comparison. A match counts only outside VR mode.
		String partnerAuthentication = MD5.MD5_Hash(preferences.getString("partner_authentication", ""));
		if (partnerAuthentication.equals(authCode) && !isVr) {
				updateSlowTheBoatPreferences(true);
				isBpPartner = true;
		} else {
			// On a mismatch, or in VR mode, the "bp_category" group is taken off the screen.
			PreferenceCategory mybpPrefCat = (PreferenceCategory) findPreference("bp_category");
			if (mybpPrefCat!=null)
				getPreferenceScreen().removePreference(mybpPrefCat);
			updateSlowTheBoatPreferences(false);
			isBpPartner = false;
		}
		
		Log.d(TAG, "Partner authentication isBpPartner: "+isBpPartner);
		
		// routes
		CharSequence[] routes = null;
		// Creating the route directory is best effort. A SecurityException is ignored, and if the
		// directory still does not exist, routes stays null and the list gets null entries.
		File gpxFileFile = new File(SailGribApp.getAppBasePath()
				+ "/sailgrib/route/");
		try {
			gpxFileFile.mkdirs();
		} catch (SecurityException e) {
		}

		if (gpxFileFile.exists()) {
			File[] gpxFiles = gpxFileFile.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					// Matches ".kml" anywhere in the name, so "a.kml.bak" is listed as well as
					// "a.kml".
					return filename.contains(".kml") ;
				}
			});

			// listFiles returns null on an I/O error even when the directory exists. A toast is
			// shown and routes stays null.
			if (gpxFiles == null) {
				Toast toast = Toast
						.makeText(
								this,
								this.getString(R.string.weatherrouting_messages_no_polar),
								Toast.LENGTH_LONG);
				toast.show();
			}

			if (gpxFiles != null && gpxFiles.length > 0) {
				// order by last modification, newest first
				Arrays.sort(gpxFiles, new Comparator()
				{
					@Override
					public int compare(Object o1, Object o2) {

					    return  compareFiles((File)o1, (File)o2);

					}

					public int compareFiles(File file, File file2) {
						Long l_file = file.lastModified();
					    Long l_file2 = file2.lastModified();
						  return  l_file2.compareTo(l_file);
					}
				});
				// The entry text and the stored value are the same file name, so "route" holds a
				// name such as "leg1.kml".
				routes = new CharSequence[gpxFiles.length];
				for (int i = 0; i < gpxFiles.length; i++) {
					routes[i] = gpxFiles[i].getName();
				}
			} else {
				// The placeholder is a real entry: choosing it stores "no route found" as the
				// route.
				CharSequence none[] = { "no route found" };
				routes = none;
			}

		}

		routeList.setEntries(routes);
		routeList.setEntryValues(routes);

		routeList.setSummary(preferences.getString("route", ""));
		
		// Read from the preferences rather than the list, so a stored route whose file has gone
		// still reaches the Route constructor below.
		String route = preferences.getString("route", "");
		// Splits on dots; routeName[0] is everything before the first dot. "leg1.kml" gives "leg1"
		// and "my.route.kml" gives "my". An empty string gives one empty element, so index 0
		// always exists.
		String[] routeName = route.split("\\.");
		
		// Compared case-insensitively with the placeholder value.
		if (route.equalsIgnoreCase("pick a route")) {
			// alert and exit
			showNoRouteDialog();
			// Returning here skips every step below: start date handling, the layout changes, the
			// forced parameters and the change-listener registration at the end of this method.
			return;
		} else {
			// read the route file, route file name is routeName[0]
			currentRoute = new Route(routeName[0], true);
			
			updateStartWaypointPreference();
		}
		
	
		// Start date and time
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd");
		SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf3.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The current instant. It is only used to build defaults for start_date and start_time
		// when they are not stored yet.
		DateTime dateTimeUtc = new DateTime();
		DateTimeZone utcTimeZone = DateTimeZone.UTC;
		DateTimeZone localTimeZone = DateTimeZone.getDefault();
		
		DateTimeFormatter formatDateTime = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm");
		DateTimeFormatter formatDate = DateTimeFormat.forPattern("yyyy.MM.dd");
		DateTimeFormatter formatTime = DateTimeFormat.forPattern("HH:mm");
		DateTimeFormatter formatDisplayDate = DateTimeFormat.forPattern("EEEE dd MMM yyyy");
		
		String dateString = null;
		String timeString = null;
		
		// Defaults use the same zone as the entry: the current UTC date and time with use_gmt,
		// otherwise the device zone's. The time summary ends with the UTC label or with the zone
		// ID, e.g. "14:00 Europe/Paris".
		if (currentLoaded) {
			 dateString = formatDate.withZone(utcTimeZone).print(dateTimeUtc);
			 timeString = formatTime.withZone(utcTimeZone).print(dateTimeUtc);
			 
			 startTime.setSummary(preferences.getString("start_time", timeString) +" "+this.getString(R.string.weatherrouting_messages_utc));
		} else {
			 dateString = formatDate.withZone(localTimeZone).print(dateTimeUtc);
			 timeString = formatTime.withZone(localTimeZone).print(dateTimeUtc);
			 
			 startTime.setSummary(preferences.getString("start_time", timeString) +" "+localTimeZone.getID());
		}

		// Stored values win; the "now" defaults apply only to absent keys. The combined string has
		// the form "yyyy.MM.dd HH:mm".
		String dateTimeString2 = preferences.getString("start_date", dateString) +" "+preferences.getString("start_time", timeString);
		
		if (!currentLoaded) {
			// if in local time, translate start date and time to UTC when starting weather routing calculation
			DateTime localDateTime = formatDateTime.withZone(localTimeZone).parseDateTime(dateTimeString2);
			dateTimeString2 = formatDateTime.withZone(utcTimeZone).print(localDateTime);
		}
		
		// save values
		editor.putString("start_date", preferences.getString("start_date", dateString));
		editor.putString("start_time", preferences.getString("start_time", timeString));
		// start_date and start_time are written back so they exist after the first visit.
		// start_date_time_utc is always UTC, whatever use_gmt says.
		editor.putString("start_date_time_utc", dateTimeString2 );
		editor.commit();

		
		// VR mode removes the non-VR preferences from "first_category" and overwrites the routing
		// parameters it does not use.
		if (isVr) {
			PreferenceCategory firstCat = (PreferenceCategory) findPreference("first_category");
			
			// currentGribFileName holds "vr_boat_name" and startDate2 holds "vr_regatta_list". The
			// start position option is kept, with its VR title and summary, only when both are
			// non-empty.
			if (currentGribFileName.length() > 0 && startDate2.length() > 0) {
				// "update_start_position_if_at_sea"
				updateStartPositionIfAtSea.setTitle(this.getString(R.string.weatherrouting_parameters_title_update_start_position_if_at_sea_vr));
				updateStartPositionIfAtSea.setSummary(this.getString(R.string.weatherrouting_parameters_summary_update_start_position_if_at_sea_vr));
				
				
			} else {
				CheckBoxPreference updateStartPositionPref = (CheckBoxPreference) findPreference("update_start_position_if_at_sea");
				if (updateStartPositionPref!=null)
					firstCat.removePreference(updateStartPositionPref);
			}
			// Removing a preference that is not in the group leaves the group unchanged, so these
			// removals can run on every resume. The null checks only guard the fields.
			if (windGribfile1Name!=null)
				firstCat.removePreference(windGribfile1Name);
			if (windGribfile2Use!=null)
				firstCat.removePreference(windGribfile2Use);
			
			if (windGribfile2Name!=null)
				firstCat.removePreference(windGribfile2Name);  // "wind_gribfile_2_name"
			if (lowWindEfficiency!=null)
				firstCat.removePreference(lowWindEfficiency); //  "low_wind_efficiency"
			if (highWindEfficiency!=null)
				firstCat.removePreference(highWindEfficiency); //"high_wind_efficiency"
			if (nightEfficiencyLoss!=null)
				firstCat.removePreference(nightEfficiencyLoss);  //  "night_efficiency_loss"
			if ( maxWindLimitUp!=null)
				firstCat.removePreference(maxWindLimitUp); // "max_wind_limit_up"
			
			if (maxWindLimitDown!=null)
				firstCat.removePreference(maxWindLimitDown); 
			if (minWindAngleLimitUp!=null)
				firstCat.removePreference(minWindAngleLimitUp); 
			if (maxWindAngleLimitDown!=null)
				firstCat.removePreference(maxWindAngleLimitDown);
			if (gribWavesFile!=null)
				firstCat.removePreference(gribWavesFile); // "grib_waves_file"
			if (useWaves!=null)
				firstCat.removePreference(useWaves);
			if (crossedSeaMinWavesHeight!=null)
				firstCat.removePreference(crossedSeaMinWavesHeight);
			if (crossedSeaEfficiency!=null)
				firstCat.removePreference(crossedSeaEfficiency);
			
			if (currentSpeedMultiplier!=null)
				firstCat.removePreference(currentSpeedMultiplier); // "current_speed_multiplier"
			
			// mixed_routing_speed_limit  mixed_routing_motoring_speed
			if (mixedRoutingSpeedLimit!=null)
				firstCat.removePreference(mixedRoutingSpeedLimit);
			if (mixedRoutingMotoringSpeed!=null)
				firstCat.removePreference(mixedRoutingMotoringSpeed);
			
			// Looked up by key on each pass. Once it has been removed from the screen,
			// findPreference returns null, which the check covers.
			EditTextPreference my_gribWindSpeedMultiplier = (EditTextPreference) findPreference("grib_wind_speed_multiplier");
			if (my_gribWindSpeedMultiplier!=null)
				firstCat.removePreference(my_gribWindSpeedMultiplier);
			
			CheckBoxPreference my_windLimits = (CheckBoxPreference) findPreference("wind_limits");
			if (my_windLimits!=null)
				firstCat.removePreference(my_windLimits);
			
			
			CheckBoxPreference my_continueAfterGribEnd = (CheckBoxPreference) findPreference("continue_after_grib_end");
			if (my_continueAfterGribEnd!=null)
				firstCat.removePreference(my_continueAfterGribEnd);
			
			CheckBoxPreference my_constantWind = (CheckBoxPreference) findPreference("constant_wind");
			if (my_constantWind!=null)
				firstCat.removePreference(my_constantWind);
			
			CheckBoxPreference my_useCurrent = (CheckBoxPreference) findPreference("use_current");
			if (my_useCurrent!=null)
				firstCat.removePreference(my_useCurrent);
			
			
			CheckBoxPreference my_mixedRouting = (CheckBoxPreference) findPreference("mixed_routing");
			if (my_mixedRouting!=null)
				firstCat.removePreference(my_mixedRouting);
			
			PreferenceCategory secondCat = (PreferenceCategory) findPreference("second_category");
			
			if (nonVrDisplayOption!=null)
				secondCat.removePreference(nonVrDisplayOption);
			
			// addPreference leaves the group unchanged when the preference is already in it, so
			// re-adding on each resume does not duplicate it. The summary shows the stored
			// percentage, default "100".
			firstCat.addPreference(vrWindEfficiency);
			vrWindEfficiency.setSummary(preferences.getString("vr_wind_efficiency", "100")+"%");
			
			// draw isochrone if option selected
			PreferenceCategory focCateg = (PreferenceCategory) findPreference("second_category");
			boolean vr_draw_isochrone = preferences.getBoolean("draw_isochrone", true);
			if (vr_draw_isochrone)
				focCateg.addPreference(drawIsochrone);
			else if (drawIsochrone!=null)
				focCateg.removePreference(drawIsochrone);
			
			// force routing parameters
			// disable grib_wind_speed_multiplier
			editor.putString("grib_wind_speed_multiplier", "100");
			// vr_wind_efficiency
			editor.putString("low_wind_efficiency", preferences.getString("vr_wind_efficiency", "100"));
			// Low and high wind efficiency both take the single vr_wind_efficiency value. The GRIB
			// speed multiplier is pinned to 100 and the night loss to 0. These writes run on every
			// resume in VR mode and overwrite values set outside it.
			editor.putString("high_wind_efficiency", preferences.getString("vr_wind_efficiency", "100"));
			editor.putString("night_efficiency_loss", "0");
			// uncheck wind_limits
			editor.putBoolean("wind_limits", false);
			editor.putBoolean("continue_after_grib_end", false); // uncheck continue_after_grib_end
			editor.putBoolean("constant_wind", false);
			editor.putBoolean("use_current", false);
			editor.putBoolean("mixed_routing", false);
			// Routing is no longer started automatically after a position or GRIB download in VR
			// mode.
			editor.putBoolean("run_wr_after_position_download", false); 
			editor.putBoolean("run_wr_after_grib_download", false);
			editor.commit();
		
			// pro_sails
			if (preferences.getBoolean("pro_sails", false)) {
				//is_round_wind_angle
				editor.putBoolean("is_round_wind_angle", true);
				editor.commit();
			} else {
				//is_round_wind_angle
				editor.putBoolean("is_round_wind_angle", false);
				editor.commit();
			}
	
			// Without pro sails, only "jib" and "spinnaker" are valid start sails. Any other
			// stored sail, such as one picked while pro_sails was on, is reset to "jib" so the
			// stored value matches the shorter list. is_round_wind_angle, set just above, follows
			// pro_sails.
			if (preferences.getBoolean("pro_sails", false)) {
				startSail.setEntries(R.array.vr_pro_sails);
				startSail.setEntryValues(R.array.vr_pro_sails);
			} else {
				startSail.setEntries(R.array.vr_sails);
				startSail.setEntryValues(R.array.vr_sails);
				if (!preferences.getString("start_sail", "jib").equals("jib") && !preferences.getString("start_sail", "jib").equals("spinnaker")){
					editor.putString("start_sail", "jib");
					editor.commit();
				}
			}
			startSail.setSummary(preferences.getString("start_sail", "jib"));
			
			
			// atlas current
			editor.putBoolean("show_current_atlases", false);
			editor.commit();
			
		} else {
			// "update_start_position_if_at_sea"
			updateStartPositionIfAtSea.setTitle(this.getString(R.string.weatherrouting_parameters_title_update_start_position_if_at_sea));
			updateStartPositionIfAtSea.setSummary(this.getString(R.string.weatherrouting_parameters_summary_update_start_position_if_at_sea));
			
			// Non-VR mode adds back what the VR branch may have removed and removes the VR-only
			// preferences. Switching is_vr between visits therefore restores the right layout.
			PreferenceCategory firstCat = (PreferenceCategory) findPreference("first_category");
		
			// set grib name
			firstCat.addPreference(windGribfile1Name);
		
			firstCat.addPreference(windGribfile2Use);
			//windGribfile2Name
			if (preferences.getBoolean("wind_gribfile_2_use", false)) {
				// The second wind GRIB picker is shown only while "wind_gribfile_2_use" is
				// checked.
				firstCat.addPreference(windGribfile2Name);
			} else {
				if (windGribfile2Name!=null)
					firstCat.removePreference(windGribfile2Name);
			}
			firstCat.addPreference(lowWindEfficiency);
			//high_wind_efficiency
			firstCat.addPreference(highWindEfficiency); //"high_wind_efficiency"
			firstCat.addPreference(nightEfficiencyLoss);  //  "night_efficiency_loss"
			firstCat.addPreference( maxWindLimitUp); // "max_wind_limit_up"
			firstCat.addPreference(maxWindLimitDown); 
			firstCat.addPreference(minWindAngleLimitUp); 
			firstCat.addPreference(maxWindAngleLimitDown);
			
			firstCat.addPreference(currentSpeedMultiplier);
			//mixed_routing_speed_limit  mixed_routing_motoring_speed
			firstCat.addPreference(mixedRoutingSpeedLimit);
			firstCat.addPreference(mixedRoutingMotoringSpeed);
	
			EditTextPreference gribWindSpeedMultiplierPref = (EditTextPreference) findPreference("grib_wind_speed_multiplier");
				firstCat.addPreference(gribWindSpeedMultiplierPref);
			
			CheckBoxPreference windLimitsPref = (CheckBoxPreference) findPreference("wind_limits");
				firstCat.addPreference(windLimitsPref);
				
			CheckBoxPreference continueAfterGribEndPref = (CheckBoxPreference) findPreference("continue_after_grib_end");
				firstCat.addPreference(continueAfterGribEndPref);
			
			CheckBoxPreference constantWindPref = (CheckBoxPreference) findPreference("constant_wind");
				firstCat.addPreference(constantWindPref);
		
			CheckBoxPreference useCurrentPref = (CheckBoxPreference) findPreference("use_current");
				firstCat.addPreference(useCurrentPref);
			
			CheckBoxPreference mixedRoutingPref = (CheckBoxPreference) findPreference("mixed_routing");
				firstCat.addPreference(mixedRoutingPref);
					
			// remove the VR only preferences
			if (raceStart!=null)
				firstCat.removePreference(raceStart);
		
			if (proSails!=null)
				firstCat.removePreference(proSails);
			
			if (startSail!=null)
				firstCat.removePreference(startSail); // vr_sails
			if (vrFoils!=null)
				firstCat.removePreference(vrFoils);
			if (vrPolish!=null)
				firstCat.removePreference(vrPolish);
			if (vrProWinches!=null)
				firstCat.removePreference(vrProWinches);
			if (minimumWindKts!=null)
				firstCat.removePreference(minimumWindKts);
			if (sailChangePenalty!=null)
				firstCat.removePreference(sailChangePenalty);
			if (sailChangePenaltyPct!=null)
				firstCat.removePreference(sailChangePenaltyPct);
			if (sailChangePenaltySeconds!=null)
				firstCat.removePreference(sailChangePenaltySeconds);
			
			// remove auto_speed_mode
			PreferenceCategory autoParameters = (PreferenceCategory) findPreference("first_category");
			// Removed here outside VR mode. The auto-parameter block further down adds it back
			// when "auto_parameters" is on, so this removal must stay before that block.
			ListPreference removeAutoSpeedMode = (ListPreference) findPreference("auto_speed_mode");
			if (removeAutoSpeedMode!=null)
				autoParameters.removePreference(removeAutoSpeedMode);
			
			PreferenceCategory to_remove = (PreferenceCategory) findPreference("second_category");
			CheckBoxPreference best_route_sail_color_pref = (CheckBoxPreference) findPreference("best_route_sail_color");
			if (best_route_sail_color_pref!=null)
				to_remove.removePreference(best_route_sail_color_pref);
			//vr_wind_efficiency
			PreferenceCategory to_remove2 = (PreferenceCategory) findPreference("first_category");
			EditTextPreference vrWindEfficiency_pref = (EditTextPreference) findPreference("vr_wind_efficiency");
			if (vrWindEfficiency_pref!=null)
				to_remove2.removePreference(vrWindEfficiency_pref);
			
			// isochrone pivot pref
			PreferenceCategory focCateg2 = (PreferenceCategory) findPreference("second_category");
			if (drawIsochrone!=null)
				focCateg2.removePreference(drawIsochrone);
			
			// force routing parameters
			// bs_multiplier 
			editor.putInt("bs_multiplier", 1);
			// Outside VR, bs_multiplier is pinned to 1, auto_sector_increment to 2 and
			// is_round_wind_angle to false. The speed mode switch below writes these values only
			// in VR mode.
			editor.putInt("auto_sector_increment", 2);
			editor.commit();
			//is_round_wind_angle
			editor.putBoolean("is_round_wind_angle", false);
			editor.commit();
		}

		DateTime dt = new DateTime();
		try {
			// formatDate has no zone set, so it parses in the device zone. If the stored date is
			// malformed, the error is logged and dt stays at now, so the summary shows today's
			// date.
			dt = formatDate.parseDateTime(preferences.getString("start_date", dateString));
		} catch (IllegalArgumentException e) {
			Log.e(TAG, ""+e.getMessage());
			logger.error(""+e.getMessage());
		}

		startDate.setSummary(formatDisplayDate.print(dt));
		
		
		if (preferences.getBoolean("wind_gribfile_loaded", false)) {
      	  String gribfile = preferences.getString("wind_gribfile_name", "");
      	  // keep only filename, do not display whole path
      	 
      	  String noPathGribFile = "";
      	  // Names of 4 characters or fewer give an empty summary. lastIndexOf returns -1 when
      	  // there is no "/", so the whole name is kept. "/sdcard/Download/gfs.grb" shows
      	  // "gfs.grb", and "gfs.grb" stays as it is.
      	  if (gribfile.length() > 4) {
      		  noPathGribFile = gribfile.substring(gribfile.lastIndexOf("/") + 1);
      	  }
          windGribfile1Name.setSummary(noPathGribFile);
        } else {
        	windGribfile1Name.setSummary(this.getString(R.string.weather_routing_parameters_summary_wind_gribfile_1_not_loaded));
        }
		
		// Each summary is the stored string plus a unit. An empty stored value shows only the
		// unit, e.g. "°".
		isochroneTimeStep.setSummary(preferences.getString("isochrone_time_step", "60")+this.getString(R.string.weatherrouting_messages_minutes));
		overallSweepAngle.setSummary(preferences.getString("overall_sweep_angle", "180")+"°");
		bearingSectorAngle.setSummary(preferences.getString("bearing_sector_angle", "2")+"°");
		constantCurrentDirection.setSummary(preferences.getString("constant_current_direction", "")+"°"); 
		constantCurrentSpeed.setSummary(preferences.getString("constant_current_speed", "")+this.getString(R.string.weatherrouting_messages_knots));
		constantWindDirection.setSummary(preferences.getString("constant_wind_direction", "")+"°");
		constantWindSpeed.setSummary(preferences.getString("constant_wind_speed", "")+this.getString(R.string.weatherrouting_messages_knots));
		gribWindSpeedMultiplier.setSummary(preferences.getString("grib_wind_speed_multiplier", "")+"%");
		lowWindEfficiency.setSummary(preferences.getString("low_wind_efficiency", "")+"%");
		highWindEfficiency.setSummary(preferences.getString("high_wind_efficiency", "")+"%");
		nightEfficiencyLoss.setSummary(preferences.getString("night_efficiency_loss", "")+"%");
		maxWindLimitUp.setSummary(preferences.getString("max_wind_limit_up", "")+this.getString(R.string.weatherrouting_messages_knots));
		maxWindLimitDown.setSummary(preferences.getString("max_wind_limit_down", "")+this.getString(R.string.weatherrouting_messages_knots));
		minWindAngleLimitUp.setSummary(preferences.getString("min_wind_angle_limit_up", "")+"°");
		maxWindAngleLimitDown.setSummary(preferences.getString("max_wind_angle_limit_down", "")+"°");
		currentSpeedMultiplier.setSummary(preferences.getString("current_speed_multiplier", "")+"%");
		mixedRoutingSpeedLimit.setSummary(preferences.getString("mixed_routing_speed_limit", "")+this.getString(R.string.weatherrouting_messages_knots));
		mixedRoutingMotoringSpeed.setSummary(preferences.getString("mixed_routing_motoring_speed", "")+this.getString(R.string.weatherrouting_messages_knots));
		
		// A one-character name counts as unset and shows the default routing name.
		if (preferences.getString("routing_name", "").length() > 1)
		routingName.setSummary(preferences.getString("routing_name", ""));
		else
			routingName.setSummary(this.getString(R.string.weatherrouting_parameters_default_routing_name));
	
		// setText persists the default directory, so the summary on the next line reads it back
		// even though the stored value was empty. The getString default there only covers an
		// absent key.
		if(preferences.getString("my_route_gpx_directory", "").length()==0)
			myRouteGpxDirectory.setText(this.getString(R.string.weatherrouting_parameters_default_my_route_gpx_directory));
		myRouteGpxDirectory.setSummary(preferences.getString("my_route_gpx_directory", this.getString(R.string.weatherrouting_parameters_default_my_route_gpx_directory)));
		
		if(preferences.getString("my_route_excel_directory", "").length()==0)
			myRouteExcelDirectory.setText(this.getString(R.string.weatherrouting_parameters_default_my_route_excel_directory));
		myRouteExcelDirectory.setSummary(preferences.getString("my_route_excel_directory", this.getString(R.string.weatherrouting_parameters_default_my_route_excel_directory)));
		
		gribWindMinutesOffset.setSummary(preferences.getString("grib_wind_minutes_offset", "0")+this.getString(R.string.weatherrouting_messages_minutes));
		
		tackPenaltyPct.setSummary(preferences.getInt("tack_penalty_pct", 50)+this.getString(R.string.weatherrouting_messages_percent));
		tackPenaltySeconds.setSummary(preferences.getInt("tack_penalty_seconds", 75)+" "+this.getString(R.string.weatherrouting_parameters_text_tack_penalty_seconds));
		minimumWindKts.setSummary(preferences.getInt("minimum_wind_kts", 2)+this.getString(R.string.unit_knots));
		
		boolean my_tackPenalty_pref = preferences.getBoolean("tack_penalty", false);
		
		if (!my_tackPenalty_pref) {
			tackPenalty.setSummary(this.getString(R.string.weatherrouting_parameters_summary_tack_penalty));
		} else {
			// With the penalty on, the checkbox summary combines both seek bars. With the defaults
			// 50 and 75 it reads 50, the percent text, the "during" text, 75 and the seconds text.
			tackPenalty.setSummary(preferences.getInt("tack_penalty_pct", 50)+this.getString(R.string.weatherrouting_messages_percent)
					+this.getString(R.string.weatherrouting_messages_during)
					+preferences.getInt("tack_penalty_seconds", 75)+" "
					+this.getString(R.string.weatherrouting_parameters_text_tack_penalty_seconds));
		}
		
		sailChangePenaltyPct.setSummary(preferences.getInt("sail_change_penalty_pct", 50)+this.getString(R.string.weatherrouting_messages_percent));
		sailChangePenaltySeconds.setSummary(preferences.getInt("sail_change_penalty_seconds", 75)+" "
				+this.getString(R.string.weatherrouting_parameters_text_sail_change_penalty_seconds));
		
		boolean my_sailChangePenalty_pref = preferences.getBoolean("sail_change_penalty", false);
		
		if (!my_sailChangePenalty_pref) {
			sailChangePenalty.setSummary(this.getString(R.string.weatherrouting_parameters_summary_sail_change_penalty));
		} else {
			sailChangePenalty.setSummary(preferences.getInt("sail_change_penalty_pct", 50)+this.getString(R.string.weatherrouting_messages_percent)
					+this.getString(R.string.weatherrouting_messages_during)
					+preferences.getInt("sail_change_penalty_seconds", 75)+" "
					+this.getString(R.string.weatherrouting_parameters_text_sail_change_penalty_seconds));
		}
		
		// The singular label is used for 1 or less, the plural for 2 and more; the default is 8.
		if (preferences.getInt("routing_days_max", 8) > 1)
			routingDaysMax.setSummary(preferences.getInt("routing_days_max", 8)+
					this.getString(R.string.weatherrouting_messages_days));
		else
			routingDaysMax.setSummary(preferences.getInt("routing_days_max", 8)+
					this.getString(R.string.weatherrouting_messages_day));
		
		// "shoreline" is stored as a numeric string. A non-numeric value makes parseInt throw
		// NumberFormatException, which is not caught.
		int value = Integer.parseInt(preferences.getString("shoreline", "0"));
		Shoreline shoreline = new Shoreline(value);
		shorelineList.setSummary(shoreline.getShapefileDesc());
		// setText persists the file name from Shoreline, so "shoreline_filename" follows the
		// chosen list entry even though its preference is hidden below.
		shorelineFilename.setText(shoreline.getInShapefile());
		
		// my auto param
		if (preferences.getBoolean("auto_parameters", true)) {
			// With auto parameters on (the default), the manual isochrone step, sweep angle,
			// sector angle and ellipse filter are hidden, and the speed mode list is shown
			// instead.
			PreferenceCategory myAutoParameters = (PreferenceCategory) findPreference("first_category");
			EditTextPreference isochrone_time_step = (EditTextPreference) findPreference("isochrone_time_step");
			if (isochrone_time_step!=null)
				myAutoParameters.removePreference(isochrone_time_step);
			EditTextPreference overall_sweep_angle = (EditTextPreference) findPreference("overall_sweep_angle");
			if (overall_sweep_angle!=null)
				myAutoParameters.removePreference(overall_sweep_angle);
			EditTextPreference bearing_sector_angle = (EditTextPreference) findPreference("bearing_sector_angle");
			if (bearing_sector_angle!=null)
				myAutoParameters.removePreference(bearing_sector_angle);
			CheckBoxPreference ellipseFilter = (CheckBoxPreference) findPreference("ellipseFilter");
			if (ellipseFilter!=null)
				myAutoParameters.removePreference(ellipseFilter);

			myAutoParameters = (PreferenceCategory) findPreference("first_category");
			myAutoParameters.addPreference(autoSpeedMode);

			// The local autoSpeedMode holds the parsed "1", "2" or "3" and shadows the field,
			// which is reached as this.autoSpeedMode. A non-numeric value throws
			// NumberFormatException. Any other number leaves the summary and the forced values
			// untouched.
			int autoSpeedMode = Integer.parseInt(preferences.getString("auto_speed_mode", "2"));
			// 96 is the fallback if getLargeMemoryClass throws, and it selects the second branch
			// in each case below. getLargeMemoryClass reports megabytes, so the threshold is 128
			// MB.
			int memClass = 96;
			ActivityManager mgr = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
		    try {
		       memClass = mgr.getLargeMemoryClass();
		    } catch (Exception e) {
		         Log.e(TAG, "Exception "+e.getMessage());
		    }
			
			// Values forced in VR mode, as (ellipseFilter, bs_multiplier, auto_sector_increment),
			// for more than 128 MB / otherwise. 1 fast: (on, 1, 3) / (on, 1, 4). 2 regular: (on,
			// 1, 1) / (on, 1, 2). 3 precise: (off, 2, 1) / (off, 1, 1). Outside VR only the
			// summary changes.
			switch (autoSpeedMode) {
			case 1:
				// fast
				this.autoSpeedMode.setSummary(this.getString(R.string.weatherrouting_parameters_text_auto_speed_mode_fast));
				// force routing parameters if vr
				if (isVr) {
					editor.putBoolean("ellipseFilter", true);
					if (memClass > 128) {
						editor.putInt("bs_multiplier", 1);
						editor.putInt("auto_sector_increment", 3);
					} else {
						editor.putInt("bs_multiplier", 1);
						editor.putInt("auto_sector_increment", 4);
					}
					editor.commit();  
				}
				
				break;
			case 2:
				this.autoSpeedMode.setSummary(this.getString(R.string.weatherrouting_parameters_text_auto_speed_mode_regular));
				// force routing parameters if vr
				if (isVr) {
					editor.putBoolean("ellipseFilter", true);
					if (memClass > 128) {
						editor.putInt("bs_multiplier", 1);
						editor.putInt("auto_sector_increment", 1);
					} else {
						editor.putInt("bs_multiplier", 1);
						editor.putInt("auto_sector_increment", 2);
					}
					editor.commit();  
				}
				break;
			case 3:
				this.autoSpeedMode.setSummary(this.getString(R.string.weatherrouting_parameters_text_auto_speed_mode_precise));
				// force routing parameters if vr
				if (isVr) {
					editor.putBoolean("ellipseFilter", false);
					if (memClass > 128) {
						editor.putInt("bs_multiplier", 2);
						editor.putInt("auto_sector_increment", 1);
					} else {
						editor.putInt("bs_multiplier", 1);
						editor.putInt("auto_sector_increment", 1);
					}
					editor.commit();  
				}
			}
		} else {
			// With manual parameters, the speed mode list is hidden and bs_multiplier is reset to
			// 1, in VR mode as well.
			PreferenceCategory myAutoParameters = (PreferenceCategory) findPreference("first_category");
			ListPreference autoSpeedMode = (ListPreference) findPreference("auto_speed_mode");
			if (autoSpeedMode!=null)
				myAutoParameters.removePreference(autoSpeedMode);
			// force bs_multiplier to 1
			editor.putInt("bs_multiplier", 1);
			editor.commit();  
			
		}

		// The local shorelineList shadows the field. The shoreline picker is hidden when land
		// avoidance is off (it is on by default).
		if (!preferences.getBoolean("land_avoidance", true)) {
			PreferenceCategory myAutoParameters = (PreferenceCategory) findPreference("first_category");
			ListPreference shorelineList = (ListPreference) findPreference("shoreline");
			if (shorelineList!=null)
				myAutoParameters.removePreference(shorelineList);
		}
		
		PreferenceCategory myAutoParameters = (PreferenceCategory) findPreference("first_category");
		// The file name preference is always hidden; its value comes from the shoreline choice
		// above.
		EditTextPreference shorelineFilename = (EditTextPreference) findPreference("shoreline_filename");
		if (shorelineFilename!=null)
			myAutoParameters.removePreference(shorelineFilename);
		
		if (!preferences.getBoolean("wind_limits", false)) {
			myAutoParameters = (PreferenceCategory) findPreference("first_category");
			// Keys "min_wind_limit_up" and "min_wind_limit_down" are looked up too. If the screen
			// has no such preference, findPreference returns null and the removal is skipped.
			EditTextPreference maxWindLimitUp = (EditTextPreference) findPreference("min_wind_limit_up");
			if (maxWindLimitUp!=null)
				myAutoParameters.removePreference(maxWindLimitUp);
			maxWindLimitUp = (EditTextPreference) findPreference("max_wind_limit_up");
			if (maxWindLimitUp!=null)
				myAutoParameters.removePreference(maxWindLimitUp);
			EditTextPreference maxWindLimitDown = (EditTextPreference) findPreference("min_wind_limit_down");
			if (maxWindLimitDown!=null)
				myAutoParameters.removePreference(maxWindLimitDown);
			maxWindLimitDown = (EditTextPreference) findPreference("max_wind_limit_down");
			if (maxWindLimitDown!=null)
				myAutoParameters.removePreference(maxWindLimitDown);
		}
		
		if (!preferences.getBoolean("constant_wind", false)) {
			PreferenceCategory myAutoParameters2 = (PreferenceCategory) findPreference("first_category");
			EditTextPreference constantWindSpeed = (EditTextPreference) findPreference("constant_wind_direction");
			if (constantWindSpeed!=null)
				myAutoParameters2.removePreference(constantWindSpeed);
			constantWindSpeed = (EditTextPreference) findPreference("constant_wind_speed");
			if (constantWindSpeed!=null)
				myAutoParameters2.removePreference(constantWindSpeed);
		}
		
		if (!preferences.getBoolean("mixed_routing", false)) {
			PreferenceCategory myAutoParameters2 = (PreferenceCategory) findPreference("first_category");
			EditTextPreference mixedRoutingSpeedLimit = (EditTextPreference) findPreference("mixed_routing_speed_limit");
			if (mixedRoutingSpeedLimit!=null)
				myAutoParameters2.removePreference(mixedRoutingSpeedLimit);
			mixedRoutingSpeedLimit = (EditTextPreference) findPreference("mixed_routing_motoring_speed");
			if (mixedRoutingSpeedLimit!=null)
				myAutoParameters2.removePreference(mixedRoutingSpeedLimit);
		}
				
		// the routing file directories are always hidden
		preferences.getBoolean("create_route_gpx_file", false);
		{
			PreferenceCategory create_cat = (PreferenceCategory) findPreference("create_routing_files_category");
			EditTextPreference mercatorCoastDB = (EditTextPreference) findPreference("my_route_gpx_directory");
			if (mercatorCoastDB!=null)
				create_cat.removePreference(mercatorCoastDB);
			
			CheckBoxPreference gpx_version_11 = (CheckBoxPreference) findPreference("gpx_version_11");
			if (gpx_version_11!=null)
				create_cat.removePreference(gpx_version_11);
		}
		
		preferences.getBoolean("create_route_excel_file", false);
		{
			PreferenceCategory create_cat = (PreferenceCategory) findPreference("create_routing_files_category");
			EditTextPreference mercatorCoastDB = (EditTextPreference) findPreference("my_route_excel_directory");
			if (mercatorCoastDB!=null)
				create_cat.removePreference(mercatorCoastDB);
			
		}
				
		{
			PreferenceCategory create_cat = (PreferenceCategory) findPreference("second_category");
			CheckBoxPreference boatChartSailColor = (CheckBoxPreference) findPreference("run_wr");
			if (boatChartSailColor!=null)
				create_cat.removePreference(boatChartSailColor);
		}
				
		// get the paid free state
		sailgribFreePaid = Integer.parseInt(preferences.getString("sailgrib_free_paid", "0"));
		isPremium = preferences.getBoolean("isPremium", false);
		this.setTitle(getString(R.string.app_name));
		if (sailgribFreePaid==0 && isPremium) {
			// if premium change name from sailgrib  to sailgrib premium
			this.setTitle(getString(R.string.premium_app_name));
		}
		
		// GRIB File
		String defaultGribDirectory = preferences.getString("my_grib_directory", "Download");
		File gribFileFile = new File(SailGribApp.getExternalStoragePath()
				+ "/" + defaultGribDirectory + "/");
		try {
			gribFileFile.mkdirs();
		} catch (SecurityException e) {
			Log.e(TAG, "Uunable to write on sd card ");
		}
		// browse to the place where gribfile is stored
		CharSequence[] gribfiles = null;
		
		if (gribFileFile.exists()) {
			// Subdirectories are listed too, and ".grb" matches anywhere in the name, so both
			// "gfs.grb2" and a folder named "old" appear.
			File[] listOfGrib = gribFileFile.listFiles(new FilenameFilter() {
		
				@Override
				public boolean accept(File dir, String filename) {
					File fileOrDirectory = new File(dir, filename);
					// if the file extension is .grb return true, else false
					return filename.contains(".grb") || fileOrDirectory.isDirectory();
				}
			});
		
			preferences.getBoolean("grib_current", false);
		
			if (listOfGrib != null) {
		
				if (listOfGrib.length > 0) {
					Arrays.sort(listOfGrib, new Comparator()
					{
						@Override
						public int compare(Object o1, Object o2) {

						    return  compareFiles((File)o1, (File)o2);

						}

						public int compareFiles(File file, File file2) {
							Long l_file = file.lastModified();
						    Long l_file2 = file2.lastModified();
							// newest first
							  return  l_file2.compareTo(l_file);
						}
					});
					gribfiles = new CharSequence[listOfGrib.length];
					
					for (int i = 0; i < listOfGrib.length; i++) {
						gribfiles[i] = listOfGrib[i].getName();
					}
				} else {
					CharSequence[] no_gribfile = { "no grib found" };
					gribfiles = no_gribfile;
				}
			}
		}
		// gribfiles stays null when the directory is missing or listFiles fails, and the list then
		// has no entries. No toast is shown for this list.
		this.windGribfile2Name.setEntries(gribfiles);
		this.windGribfile2Name.setEntryValues(gribfiles);
	
		this.windGribfile2Name.setSummary(preferences.getString("wind_gribfile_2_name", ""));
		
		
		// polar
		File polarFile = new File(SailGribApp.getAppBasePath()
				+ "/sailgrib/polar/");
		
		// VR polars come from "polar_vr", where each polar is a directory. Non-VR polars are
		// ".pol" files or folders in "polar".
		if (isVr)
			polarFile = new File(SailGribApp.getAppBasePath()
					+ "/sailgrib/polar_vr/");

		
		try {
			polarFile.mkdirs();
		} catch (SecurityException e) {
		}
		if (!isVr) {
			CharSequence[] cs_polarFiles = null;
			if (polarFile.exists()) {
				File[] polarFiles = polarFile.listFiles(new FilenameFilter() {
		
					@Override
					public boolean accept(File dir, String filename) {
						File fileOrDirectory = new File(dir, filename);
						// if the file extension is .pol return true, else false
						return filename.contains(".pol") || fileOrDirectory.isDirectory();
		
					}
				});
		
				if (polarFiles == null) {
					Toast toast = Toast
							.makeText(
									this,
									this.getString(R.string.weatherrouting_messages_no_polar),
									Toast.LENGTH_LONG);
					toast.show();
				}
		
				if (polarFiles != null && polarFiles.length > 0) {
					Arrays.sort(polarFiles, new Comparator()
					{
						@Override
						public int compare(Object o1, Object o2) {

						    return  compareFiles((File)o1, (File)o2);

						}

						public int compareFiles(File file, File file2) {
							// Polars are sorted by name, ignoring case, not newest first like the
							// route and GRIB lists.
							return  String.valueOf(file.getName().toLowerCase())
									.compareTo(file2.getName().toLowerCase());

						}
					});
					cs_polarFiles = new CharSequence[polarFiles.length];
					for (int i = 0; i < polarFiles.length; i++) {
						cs_polarFiles[i] = polarFiles[i].getName();
					}
				} else {
					CharSequence none[] = { "no polar found" };
					cs_polarFiles = none;
					Toast toast = Toast
							.makeText(
									this,
									this.getString(R.string.weatherrouting_messages_no_polar),
									Toast.LENGTH_LONG);
					toast.show();
				}
		
			}
		
			polar.setEntries(cs_polarFiles);
			polar.setEntryValues(cs_polarFiles);
		
			// The default shown when no polar is stored is "sunfast3200.pol" here and
			// "imoca_60_new" in VR mode.
			polar.setSummary(preferences.getString("polar", "sunfast3200.pol"));
		} else {
			CharSequence[] cs_polarFiles = null;
			if (polarFile.exists()) {
				File[] polarFiles = polarFile.listFiles(new FilenameFilter() {
		
					@Override
					public boolean accept(File dir, String filename) {
						File fileOrDirectory = new File(dir, filename);
						// VR polars are directories
						return fileOrDirectory.isDirectory();
		
					}
				});
		
				if (polarFiles == null) {
					Toast toast = Toast
							.makeText(
									this,
									this.getString(R.string.weatherrouting_messages_no_polar),
									Toast.LENGTH_LONG);
					toast.show();
				}
		
				if (polarFiles != null && polarFiles.length > 0) {
					Arrays.sort(polarFiles, new Comparator()
					{
						@Override
						public int compare(Object o1, Object o2) {

						    return  compareFiles((File)o1, (File)o2);

						}

						public int compareFiles(File file, File file2) {
							return  String.valueOf(file.getName().toLowerCase())
									.compareTo(file2.getName().toLowerCase());

						}
					});
					cs_polarFiles = new CharSequence[polarFiles.length];
					for (int i = 0; i < polarFiles.length; i++) {
						cs_polarFiles[i] = polarFiles[i].getName();
					}
				} else {
					CharSequence none[] = { "no polar found" };
					cs_polarFiles = none;
					Toast toast = Toast
							.makeText(
									this,
									this.getString(R.string.weatherrouting_messages_no_polar),
									Toast.LENGTH_LONG);
					toast.show();
				}
		
			}
		
			polar.setEntries(cs_polarFiles);
			polar.setEntryValues(cs_polarFiles);
		
			polar.setSummary(preferences.getString("polar", "imoca_60_new"));
			
		}
		// sailchart
		File sailchartFile = new File(SailGribApp.getAppBasePath()
				+ "/sailgrib/sailchart/");
		try {
			sailchartFile.mkdirs();
		} catch (SecurityException e) {
		}
		
		// Sail charts apply only outside VR mode. The name picker is shown only while "sailchart"
		// is checked.
		if (!isVr) {
			CharSequence[] cs_sailchartFiles = null;
			if (sailchartFile.exists()) {
				File[] sailchartFiles = sailchartFile
						.listFiles(new FilenameFilter() {
		
							@Override
							public boolean accept(File dir, String filename) {
								File fileOrDirectory = new File(dir, filename);
								// if the file extension is .sail return true, else false
								return filename.contains(".sail") || fileOrDirectory.isDirectory();
		
							}
						});
		
				if (sailchartFiles != null && sailchartFiles.length > 0) {
					Arrays.sort(sailchartFiles, new Comparator()
					{
						@Override
						public int compare(Object o1, Object o2) {
		
						    return  compareFiles((File)o1, (File)o2);
		
						}
		
						public int compareFiles(File file, File file2) {
							return  String.valueOf(file.getName().toLowerCase())
									.compareTo(file2.getName().toLowerCase());
		
						}
					});
					cs_sailchartFiles = new CharSequence[sailchartFiles.length];
					for (int i = 0; i < sailchartFiles.length; i++) {
						cs_sailchartFiles[i] = sailchartFiles[i].getName();
					}
				} else {
					CharSequence none[] = { "no sailchart found" };
					cs_sailchartFiles = none;
					Toast toast = Toast
							.makeText(
									this,
									this.getString(R.string.weatherrouting_messages_no_polar),
									Toast.LENGTH_LONG);
					toast.show();
				}
		
			}
			
			sailchartName.setEntries(cs_sailchartFiles);
			sailchartName.setEntryValues(cs_sailchartFiles);
		
			sailchartName.setSummary(preferences.getString("sailchart_name", "sunfast3200.sail"));
			
			if (preferences.getBoolean("sailchart", false)) {
				
				PreferenceCategory myEnble2 = (PreferenceCategory) findPreference("first_category");
				myEnble2.addPreference(sailchartName);
				
			} else {
				
				PreferenceCategory myEnble = (PreferenceCategory) findPreference("first_category");
				
				if (sailchartName!=null)
					myEnble.removePreference(sailchartName);
				
			}
		} else {
			// setChecked persists false, so "sailchart" is stored as off in VR mode before the
			// checkbox and picker are removed.
			sailchart.setChecked(false);
			
			PreferenceCategory myEnble = (PreferenceCategory) findPreference("first_category");
			
			if (sailchart!=null)
				myEnble.removePreference(sailchart);
			
			if (sailchartName!=null)
				myEnble.removePreference(sailchartName);
			
		}

		// Read before the scan so the missing-waves-GRIB toast is shown only when waves are turned
		// on.
		boolean use_waves = preferences.getBoolean("use_waves", false);
		
		String defaultGribDirectory2= preferences.getString("my_grib_directory", "Download");
		File gribFileFile2 = new File(SailGribApp.getExternalStoragePath()
				+ "/" + defaultGribDirectory2 + "/");
		try {
			gribFileFile2.mkdirs();
		} catch (SecurityException e) {
			Log.e("com.valtarel.swra", "unable to write on sd card ");
		}
		// browse to the place where gribfile is stored
		CharSequence[] gribfiles2 = null;
		if (gribFileFile2.exists()) {
			File[] listOfGrib = gribFileFile2.listFiles(new FilenameFilter() {
		
				@Override
				public boolean accept(File dir, String filename) {
					File fileOrDirectory = new File(dir, filename);
					// if the file extension is .grb return true, else false
					return filename.contains(".grb") || fileOrDirectory.isDirectory();
				}
			});

			if (listOfGrib == null) {
				if (use_waves) {
					Toast toast = Toast.makeText(this, this.getString(R.string.weatherrouting_messages_no_grib_waves), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		
			if (listOfGrib != null && listOfGrib.length > 0) {
				Arrays.sort(listOfGrib, new Comparator()
				{
					@Override
					public int compare(Object o1, Object o2) {

					    return  compareFiles((File)o1, (File)o2);

					}

					public int compareFiles(File file, File file2) {
						Long l_file = file.lastModified();
					    Long l_file2 = file2.lastModified();
						// newest first
						  return  l_file2.compareTo(l_file);
					}
				});
				gribfiles2 = new CharSequence[listOfGrib.length];
				
				for (int i = 0; i < listOfGrib.length; i++) {
					gribfiles2[i] = listOfGrib[i].getName();
				}
			} else {
				CharSequence[] no_gribfile = { "no grib with waves data found" };
				gribfiles2 = no_gribfile;
				if (use_waves) {
					Toast toast = Toast.makeText(this, this.getString(R.string.weatherrouting_messages_no_grib_waves), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		this.gribWavesFile.setEntries(gribfiles2);
		this.gribWavesFile.setEntryValues(gribfiles2);
		
		this.gribWavesFile.setSummary(preferences.getString("grib_waves_file", ""));
		
		// The getString default only applies to an absent key. An empty stored string is replaced
		// by 2 (metres) or 85 (percent) through setText, which persists it.
		if (preferences.getString("crossed_sea_min_waves_height", "2").length() == 0)
			crossedSeaMinWavesHeight.setText(Integer.toString(2));
		crossedSeaMinWavesHeight.setSummary(preferences.getString("crossed_sea_min_waves_height", "2")+"m");
		if (preferences.getString("crossed_sea_efficiency", "85").length() == 0)
			crossedSeaEfficiency.setText(Integer.toString(85));
		crossedSeaEfficiency.setSummary(preferences.getString("crossed_sea_efficiency", "85")+"%");
		
		String defaultGribDirectory3= preferences.getString("my_grib_directory", "Download");
		File gribFileFile3 = new File(SailGribApp.getExternalStoragePath()
				+ "/" + defaultGribDirectory3 + "/");
		try {
			gribFileFile3.mkdirs();
		} catch (SecurityException e) {
			Log.e("com.valtarel.swra", "unable to write on sd card ");
		}
		// browse to the place where gribfile is stored
		CharSequence[] gribfiles3 = null;
		if (gribFileFile3.exists()) {
			File[] listOfGrib3 = gribFileFile3.listFiles(new FilenameFilter() {
		
				@Override
				public boolean accept(File dir, String filename) {
					File fileOrDirectory = new File(dir, filename);
					// if the file extension is .grb return true, else false
					return filename.contains(".grb") || fileOrDirectory.isDirectory();
				}
			});

			// The same rule as for waves: the toast appears only when GRIB current is on.
			boolean grib_current_pref = preferences.getBoolean("grib_current", false);

			if (listOfGrib3==null) {
				if (grib_current_pref) {
					Toast toast = Toast.makeText(this, this.getString(R.string.weatherrouting_messages_no_grib_current), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		
			if (listOfGrib3 != null && listOfGrib3.length > 0) {
				Arrays.sort(listOfGrib3, new Comparator()
				{
					@Override
					public int compare(Object o1, Object o2) {

					    return  compareFiles((File)o1, (File)o2);

					}

					public int compareFiles(File file, File file2) {
						Long l_file = file.lastModified();
					    Long l_file2 = file2.lastModified();
						// newest first
						  return  l_file2.compareTo(l_file);
					}
				});
				gribfiles3 = new CharSequence[listOfGrib3.length];
				
				for (int i = 0; i < listOfGrib3.length; i++) {
					gribfiles3[i] = listOfGrib3[i].getName();
				}
			} else {
				CharSequence[] no_gribfile = { "no grib of current found" };
				gribfiles3 = no_gribfile;
				if (grib_current_pref) {
					Toast toast = Toast.makeText(this, this.getString(R.string.weatherrouting_messages_no_grib_current), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		this.gribCurrentFile.setEntries(gribfiles3);
		this.gribCurrentFile.setEntryValues(gribfiles3);
		
		this.gribCurrentFile.setSummary(preferences.getString("grib_current_file", ""));
		
		
		// With current off, the multiplier, all three current sources and their details are
		// hidden.
		boolean use_current = preferences.getBoolean("use_current", false);
		if (!use_current) {
			PreferenceCategory to_remove = (PreferenceCategory) findPreference("first_category");
			
			EditTextPreference currentSpeedMultiplier = (EditTextPreference) findPreference("current_speed_multiplier");
			if (currentSpeedMultiplier!=null)
				to_remove.removePreference(currentSpeedMultiplier);
			
			CheckBoxPreference atlasCurrentPref = (CheckBoxPreference) findPreference("atlas_current");
			if (atlasCurrentPref!=null)
				to_remove.removePreference(atlasCurrentPref);
			CheckBoxPreference gribCurrent_pref = (CheckBoxPreference) findPreference("grib_current");
			if (gribCurrent_pref!=null)
				to_remove.removePreference(gribCurrent_pref);
			ListPreference gribCurrentFile_pref = (ListPreference) findPreference("grib_current_file");
			if (gribCurrentFile_pref!=null)
				to_remove.removePreference(gribCurrentFile_pref);
			CheckBoxPreference constantCurrent_pref = (CheckBoxPreference) findPreference("constant_current");
			if (constantCurrent_pref!=null)
				to_remove.removePreference(constantCurrent_pref);
			EditTextPreference constantCurrentDirection_pref = (EditTextPreference) findPreference("constant_current_direction");
			if (constantCurrentDirection_pref!=null)
				to_remove.removePreference(constantCurrentDirection_pref);
			EditTextPreference constantCurrentSpeed_pref = (EditTextPreference) findPreference("constant_current_speed");
			if (constantCurrentSpeed_pref!=null)
				to_remove.removePreference(constantCurrentSpeed_pref);
		}
		
		// Each of the three source branches below re-adds the multiplier and the three source
		// checkboxes, then shows only its own details. They run in the order atlas, grib,
		// constant, so the later match wins. With grib_current and constant_current both on, the
		// constant branch removes the GRIB file picker and shows direction and speed.
		PreferenceCategory myEnble2 = (PreferenceCategory) findPreference("first_category");
	
		boolean atlas_current_pref = preferences.getBoolean("atlas_current", true);
		if (use_current && atlas_current_pref) {
			myEnble2 = (PreferenceCategory) findPreference("first_category");
			myEnble2.addPreference(currentSpeedMultiplier);
			myEnble2.addPreference(atlasCurrent);
			myEnble2.addPreference(gribCurrent);
			myEnble2.addPreference(constantCurrent);
			
			ListPreference gribCurrentFile_pref = (ListPreference) findPreference("grib_current_file");
			if (gribCurrentFile_pref!=null)
				myEnble2.removePreference(gribCurrentFile_pref);
			EditTextPreference constantCurrentDirection_pref = (EditTextPreference) findPreference("constant_current_direction");
			if (constantCurrentDirection_pref!=null)
				myEnble2.removePreference(constantCurrentDirection_pref);
			EditTextPreference constantCurrentSpeed_pref = (EditTextPreference) findPreference("constant_current_speed");
			if (constantCurrentSpeed_pref!=null)
				myEnble2.removePreference(constantCurrentSpeed_pref);
			
		}
		
		// is use_waves checked ?
		if (use_waves) {
			PreferenceCategory wavesCat = (PreferenceCategory) findPreference("first_category");
			wavesCat.addPreference(crossedSeaMinWavesHeight);
			wavesCat.addPreference(crossedSeaEfficiency);
			wavesCat.addPreference(gribWavesFile);
		} else {
			// myEnble2 is "first_category" here, the same group the waves preferences are added to
			// above.
			myEnble2.removePreference(gribWavesFile);
			myEnble2.removePreference(crossedSeaMinWavesHeight);
			myEnble2.removePreference(crossedSeaEfficiency);
		}
		
		// is use current checked and grib current checked
		boolean grib_current_pref = preferences.getBoolean("grib_current", false);
		if (use_current && grib_current_pref) {
			myEnble2 = (PreferenceCategory) findPreference("first_category");
			myEnble2.addPreference(currentSpeedMultiplier);
			myEnble2.addPreference(atlasCurrent);
			myEnble2.addPreference(gribCurrent);
			myEnble2.addPreference(constantCurrent);
			
			myEnble2.addPreference(gribCurrentFile);
		
			EditTextPreference constantCurrentDirection_pref = (EditTextPreference) findPreference("constant_current_direction");
			if (constantCurrentDirection_pref!=null)
				myEnble2.removePreference(constantCurrentDirection_pref);
			EditTextPreference constantCurrentSpeed_pref = (EditTextPreference) findPreference("constant_current_speed");
			if (constantCurrentSpeed_pref!=null)
				myEnble2.removePreference(constantCurrentSpeed_pref);
		}
		
		// is constant current clicked
		boolean constant_current_pref = preferences.getBoolean("constant_current", false);
		if (use_current && constant_current_pref) {
			myEnble2 = (PreferenceCategory) findPreference("first_category");
			myEnble2.addPreference(currentSpeedMultiplier);
			myEnble2.addPreference(atlasCurrent);
			myEnble2.addPreference(gribCurrent);
			myEnble2.addPreference(constantCurrent);
		
			
			ListPreference gribCurrentFile_pref = (ListPreference) findPreference("grib_current_file");
			if (gribCurrentFile_pref!=null)
				myEnble2.removePreference(gribCurrentFile_pref);
			myEnble2.addPreference(constantCurrentDirection);
			// The currentSpeedMultiplier.setText call just below persists "100" as
			// current_speed_multiplier every time constant current is active.
			myEnble2.addPreference(constantCurrentSpeed);
			// force  current_speed_multiplier to 100
			currentSpeedMultiplier.setText("100");
		}
		
		// The minutes offset field is shown only while the GRIB time offset switch is on.
		boolean grib_wind_time_offset = preferences.getBoolean("grib_wind_time_offset", false);
		if (!grib_wind_time_offset) {
			PreferenceCategory to_remove = (PreferenceCategory) findPreference("first_category");
			EditTextPreference grib_wind_minutes_offset = (EditTextPreference) findPreference("grib_wind_minutes_offset");
			if (grib_wind_minutes_offset!=null)
				to_remove.removePreference(grib_wind_minutes_offset);
		}
		
		if (!my_tackPenalty_pref) {
			PreferenceCategory to_remove = (PreferenceCategory) findPreference("first_category");
			SeekBarPreference tack_penalty_pct = (SeekBarPreference) findPreference("tack_penalty_pct");
			if (tack_penalty_pct!=null)
				to_remove.removePreference(tack_penalty_pct);
			SeekBarPreference tack_penalty_seconds = (SeekBarPreference) findPreference("tack_penalty_seconds");
			if (tack_penalty_seconds!=null)
				to_remove.removePreference(tack_penalty_seconds);
		}
		
		if (!my_sailChangePenalty_pref) {
			PreferenceCategory to_remove = (PreferenceCategory) findPreference("first_category");
			SeekBarPreference sail_change_penalty_pct = (SeekBarPreference) findPreference("sail_change_penalty_pct");
			if (sail_change_penalty_pct!=null)
				to_remove.removePreference(sail_change_penalty_pct);
			SeekBarPreference sail_change_penalty_seconds = (SeekBarPreference) findPreference("sail_change_penalty_seconds");
			if (sail_change_penalty_seconds!=null)
				to_remove.removePreference(sail_change_penalty_seconds);
		}
		// isPivotWr is cleared on every visit to this screen.
		editor.putBoolean("isPivotWr", false);
		editor.commit();
		
		// Reset writes its defaults in several committed batches. It then finishes and restarts
		// this activity with the same intent, so the screen is rebuilt from the new values.
		findPreference("reset_routing_parameters").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("routing_name", "");
				
				// routing start
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("update_start_position_if_at_sea", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("routing_route_waypoint", "");
				getPrefsEditor(SetWeatherRoutingActivity.this).putInt("routing_days_max", 8);
				
				//  routing parameters
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("wind_gribfile_2_use", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("wind_gribfile_2_name", "");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("grib_wind_speed_multiplier", "100");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("grib_wind_time_offset", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("grib_wind_minutes_offset", "0");
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				
				//VR
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("race_start", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("vr_wind_efficiency", "100");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("pro_sails", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("start_sail", "jib");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("vr_foils", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("vr_polish", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("vr_pro_winches", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putInt("minimum_wind_kts", 2);
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				
				//"low_wind_efficiency"
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("low_wind_efficiency", "100");
				//"high_wind_efficiency"
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("high_wind_efficiency", "100");
				// night_efficiency_loss
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("night_efficiency_loss", "0");
				// "min_wind_angle_limit_up"
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("min_wind_angle_limit_up", "0");
				
				// "max_wind_angle_limit_down"
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("max_wind_angle_limit_down", "180");
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				
				// sailchart
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("sailchart", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("sailchart_name", getString(R.string.weather_routing_parameters_default_sailchart_name));
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				
				// routing parameters
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("auto_parameters", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("auto_speed_mode", "2");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("isochrone_time_step", "60");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("overall_sweep_angle", "160");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("bearing_sector_angle", "2");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("ellipseFilter", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("land_avoidance", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("shoreline", "0");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("shoreline_filename", "sailgrib/shapefile/GSHHS_i_L1.shp");
				
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("nogozone", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("slowzone", false);
				
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("wind_limits", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("max_wind_limit_up", "60");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("max_wind_limit_down", "60");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("continue_after_grib_end", false);
				
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("constant_wind", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("constant_wind_direction", "0");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("constant_wind_speed", "12");
				// current
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("use_current", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("current_speed_multiplier", "100");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("atlas_current", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("grib_current", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("grib_current_file", "");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("constant_current", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("constant_current_direction", "0");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("constant_current_speed", "2");
				// mixed_routing_speed_limit 3   mixed_routing_motoring_speed
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("mixed_routing", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("mixed_routing_speed_limit", "3");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("mixed_routing_motoring_speed", "6");
				
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("tack_penalty", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putInt("tack_penalty_pct", 50);
				getPrefsEditor(SetWeatherRoutingActivity.this).putInt("tack_penalty_seconds", 75);
				
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("sail_change_penalty", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putInt("sail_change_penalty_pct", 50);
				getPrefsEditor(SetWeatherRoutingActivity.this).putInt("sail_change_penalty_seconds", 75);
				
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("tack_inside_isochrone", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				
				// BP only
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("bp_slow_the_boat", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				
				// boat display
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_shoreline", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_best_route_windbarbs", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_best_route_current_arrows", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_best_route_cogs", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("best_route_sail_color", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_isochrone", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("vr_draw_pivot_only", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_isochrone_pivot_points", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_isochrone_segment", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("run_wr", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				// restart parameters gui
				
				SetWeatherRoutingActivity.this.finish();
				SetWeatherRoutingActivity.this.startActivity(SetWeatherRoutingActivity.this.getIntent());
				
				return true;
			}
		});
		
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

}
