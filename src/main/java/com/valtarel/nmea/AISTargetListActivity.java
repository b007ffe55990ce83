/*
 * Shows a live table of AIS targets around the own boat and refreshes it every 5 seconds. onCreate
 * reads the own position and course from the Intent extras and the thresholds from preferences,
 * then binds ExternalDataService through a ServiceManager whose Handler keeps the own position,
 * COG/SOG and clock time up to date. onResume sets the locale and time zone, calls loadTargets to
 * merge ships, aids to navigation and base stations into one list sorted by distance, then calls
 * populateTable and schedules the same pair to repeat. populateTable fills two parallel tables,
 * the name column and the data columns, row for row. Tapping a row opens a dialog built by
 * buildShipMessage.
 */
package com.valtarel.nmea;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valtarel.R;
import com.valtarel.paid.BaseActivity;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AISTargetListActivity extends BaseActivity {

	private static final String TAG = AISTargetListActivity.class.getSimpleName();
	private TableLayout titleTable;
	private TableLayout targetTable;
	private TableRow currentRow;
	/**
	 * Index 0 is not read by the shown code. Widths become pixels in createCell/createHeaderCell,
	 * e.g. 20% of a 1080 px screen is 216 px.
	 */
	private int[] columnPercents; // width in % of the screen
	private TableRow.LayoutParams rowLayoutParams;
	private Context appContext;
	private boolean listening = false;
	private DateTimeFormatter dateTimeFormatter;
	/**
	 * Raw list of ActiveShip. loadTargets replaces it from the database, then appends converted
	 * aids and base stations before sorting.
	 */
	private ArrayList targets;
	private ArrayList navAids;
	private ArrayList baseStations;
	/**
	 * Rebuilt by each populateTable in row order, so a row's tag is its index here.
	 */
	private ArrayList displayedShips;
	private DB_AIS_Target targetDatabase;
	private Locale displayLocale;
	private DateTimeZone displayZone;
	private boolean useGmt;
	/**
	 * CPA alarm limit in nautical miles, compared with the absolute CPA in isAlarming.
	 */
	private double maxDistCpaAlarm;
	private int maxMinutesCpaAlarm;
	/**
	 * Reference time for position age: wall clock outside log mode, the replayed log time in log
	 * mode.
	 */
	private long logTimeMillis = 0l;
	/**
	 * Scratch view reused by both cell factories; only the returned reference matters.
	 */
	private TextView cellView;
	private int fontSize;
	/**
	 * Own fix. Latitude or longitude equal to 0 is treated as "no fix" when deciding whether to
	 * show bearing and distance.
	 */
	private double ownLatitude;
	private double ownLongitude;
	private double ownCog;
	private double ownSog;
	private int minutesLost;
	private int maxDistCpaCalc;
	private int minutesTrack;
	private int ownMmsi;
	private SharedPreferences prefs;
	private boolean logMode = false;
	private ServiceManager serviceManager;
	/**
	 * Scratch reference shared by populateTable and loadTargets; it holds no state between calls.
	 */
	private ActiveShip currentShip;
	/**
	 * Row height in pixels, derived from 60 dp in onResume.
	 */
	private int rowHeight;
	private Handler handler;
	/**
	 * Self-reposting refresh job. It is removed in onStop and before it is recreated in onResume.
	 */
	private Runnable refreshTask;

	/**
	 * Becomes true when the service Handler receives its first message, and false again after
	 * stopListeningToNmea.
	 */
	public boolean isListeningToNmea() {
		return listening;
	}

	/**
	 * Clears the flag and stops the service manager. Unbinding is left to onDestroy.
	 */
	public void stopListeningToNmea() {
		listening = false;
		serviceManager.stop();
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context through LocaleHelper so resources resolve in the app's chosen
		// language.
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.ais_target_list);
		
		appContext = SailGribApp.getAppContext(); // used to get application context resources
		prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		
		// Load boat position 
		if (getIntent().getExtras() != null){
			// Bundle.getDouble returns 0.0 for a missing key, which later reads as "no fix".
			ownLatitude = getIntent().getExtras().getDouble("mLatitude");
			ownLongitude = getIntent().getExtras().getDouble("mLongitude");
			ownCog = getIntent().getExtras().getDouble("mCOG");
			ownSog = getIntent().getExtras().getDouble("mSOG");
		}
		else{
			// finish only requests closing; the rest of onCreate below still runs, including the
			// service binding.
			finish(); // close since no coordinates were passed to this activity
		}
	
	    // get parameters from preferences to define whether to show or remove a ship 
		minutesLost = prefs.getInt("ais_remove_minutes_lost_target", Integer.parseInt(getString(R.string.ais_remove_minutes_lost_target_default)));
		// These preferences are stored as ints; the defaults come from string resources parsed to
		// int.
		maxDistCpaCalc = prefs.getInt("ais_max_dist_cpa_calculation", Integer.parseInt(getString(R.string.ais_max_dist_cpa_calculation_default)));
    	minutesTrack = prefs.getInt("ais_minutes_track", Integer.parseInt(getString(R.string.ais_minutes_track_default)));
		// parameters to define whether to set off AIS alarm
		maxDistCpaAlarm = (double) prefs.getInt("ais_max_dist_cpa_alarm", Integer.parseInt(getString(R.string.ais_max_dist_cpa_alarm_default)))/10.0;
		// The line above divides the stored alarm distance by 10, so a stored 15 becomes a 1.5 nm
		// limit. This value stays in minutes and is converted to hours in isAlarming.
		maxMinutesCpaAlarm = prefs.getInt("ais_max_minutes_cpa_alarm", Integer.parseInt(getString(R.string.ais_max_minutes_cpa_alarm_default)));
		
		// Log mode switches the time reference to the TIME_MILLI values sent by the service while
		// a log is replayed.
		if (prefs.getString("nmea_source", getString(R.string.nmea_settings_default_nmea_source)).equalsIgnoreCase("Log")){
			logMode = true;
		}
		 // date format used in the display
		dateTimeFormatter = DateTimeFormat.forPattern("HH:mm:ss zz");
		
		// Get own mmsi
		ownMmsi = 0;
		try{
			// A non-numeric MMSI leaves ownMmsi at 0. The value is passed to the database queries
			// in loadTargets.
			ownMmsi = Integer.parseInt(prefs.getString("own_ship_mmsi", "000000000"));
		}
		catch(NumberFormatException e){
			Log.e(TAG, e.getMessage());
		}
		
		// The Handler is created on the main thread, so handleMessage runs on the main looper
		// alongside the refresh task and updates the own-ship fields between refreshes.
		this.serviceManager = new ServiceManager(SailGribApp.getAppContext(), ExternalDataService.class, new Handler () { 
		    @Override 
			public void handleMessage (Message msg) { 
				
		    	listening = true;
		    	Message.obtain();
		    	
		    	// Get time of position 
				if (!logMode){ //in log simulation mode the time comes from the log
					// Outside log mode every incoming message, whatever its code, stamps the
					// current wall-clock time.
					logTimeMillis= System.currentTimeMillis();
				}
		    		
		    	// Codes other than 1, 10 and 2 fall through and only update the listening flag and
		    	// time.
		    	switch (msg.what) { 
		    	
		    		case 1: // own position
		    			ownLatitude = msg.getData().getDouble("LAT");
		    			ownLongitude = msg.getData().getDouble("LON");
		    			break;
		    		case 10: // own COG/SOG
		    			ownCog = msg.getData().getDouble("COG");
		    			ownSog = msg.getData().getDouble("SOG");
		    			break;
		    		case 2: // log time, only used in log mode (replay session)
		    			// Outside log mode, code 2 is ignored, because the wall clock set above is
		    			// used instead.
		    			if (logMode){
		    				logTimeMillis = msg.getData().getLong("TIME_MILLI");
		    			}
		    			break;	
		    	} 
		    } 
		});
		
		// Binding is guarded so a second bind is not made on an already bound manager.
		if (!this.serviceManager.isBound()) { 
			this.serviceManager.bind();
		} // end of if

	}
		
		


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {			
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ais_target_list, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}

	@Override
	protected void onDestroy() { 
		super.onDestroy(); 
		// Unbinds only when a manager exists and is still bound.
		if (this.serviceManager != null) { 
			if (this.serviceManager.isBound()) { 
				this.serviceManager.unbind();
			} // end of if 
		} // end of if 
	} // end of onDestroy()
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// fontSize and use_gmt are reread in onResume when returning from this screen; the
		// thresholds and MMSI read in onCreate are not.
		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SetAISTargetListParametersActivity.class);
			this.startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	protected void onResume() {

		super.onResume();
		
		// A new database helper is created on each resume before loadTargets uses it.
		targetDatabase = new DB_AIS_Target();;
		fontSize = prefs.getInt("raw_font_size", 12);
		
		// Density converts dp to pixels for rowHeight.
		float scale = appContext.getResources().getDisplayMetrics().density;
		
		// Set locale and time zone according to system
		String systemLocale = Locale.getDefault().getISO3Language();
		// ISO 639-2 codes; any other system language falls back to US formatting below.
		List countryList = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
		DateTimeZone systemZone = DateTimeZone.getDefault();
		
		useGmt = prefs.getBoolean("use_gmt", false);
		if (countryList.contains(systemLocale)){
			displayLocale = Locale.getDefault();
		}
		else{ // default to United States format
			displayLocale = Locale.US;
		}
		
		// The chosen zone and locale are applied to every time printed by dateTimeFormatter.
		if (useGmt==true){
			displayZone = DateTimeZone.UTC;
		}
		else{
			displayZone = systemZone;
		}
		
		// Load all ais targets 
		loadTargets();	
		
		// WRAP_CONTENT lets each row shrink to its cells' fixed widths.
		rowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT); 
	    columnPercents = new int[] { 0, 5, 10, 15, 20, 25}; 
	    // For example, at density 2.0 this gives 120 px per row.
	    rowHeight = (int) (60*scale); // row height scaled by screen density

	    // Both tables get one entry per header or ship row, so their rows line up visually.
	    titleTable = (TableLayout) findViewById(R.id.tableLayoutTitle);
	    targetTable = (TableLayout) findViewById(R.id.tableLayoutTarget);

		titleTable.setBackgroundResource(android.R.color.transparent);
		targetTable.setBackgroundResource(android.R.color.transparent);
		
		// First paint happens immediately; the scheduled task only repeats it.
		populateTable();
		
		// Removing the old task first keeps repeated resumes from running several refresh loops at
		// once.
		if (handler!= null && refreshTask !=null){
			handler.removeCallbacks(refreshTask);
		}
		
		handler = new Handler();

		// Each run reloads, repaints and reposts itself, giving a 5000 ms cycle until
		// removeCallbacks is called.
		refreshTask = new Runnable() {
			public void run() {
				loadTargets();
				populateTable();
				handler.postDelayed(this, 5000);
			}
		};
		
		handler.postDelayed(refreshTask, 5000);

	}
	

	@Override
	public void onStop(){ 

		super.onStop();

		// reset value for ui buttonAIS
		SharedPreferences.Editor ed = prefs.edit();
		// commit writes synchronously, so the reset is stored before the activity stops.
		ed.putInt("stateButtonAIS", 0);
		ed.commit(); 
		
		// Stops refreshing while hidden; the service binding remains until onDestroy.
		if (handler!= null && refreshTask !=null){
			handler.removeCallbacks(refreshTask);
		}
	}


	/**
	 * Depends on loadTargets having set targets and on onResume having set the tables, widths and
	 * row height. It clears both tables and rebuilds every row from scratch.
	 */
	private void populateTable(){

		titleTable.removeAllViews();
		targetTable.removeAllViews();
		addHeaderRow();
	
		int rowCount = 0;
		// Fresh list so that row tags, which restart at 0, index the current ships.
		displayedShips = new ArrayList<ActiveShip>();
		
		for (int shipId = 0; shipId < targets.size(); shipId++) {
			
			currentShip = (ActiveShip) targets.get(shipId);
			
			displayedShips.add(currentShip);
			int mmsi = currentShip.getMmsi();
			
			// repeat the header row every 10 rows in order to keep it visible when there are many targets
			if ((shipId % 10 == 0) && (shipId!=0)) {
				// Headers go before rows 0, 10, 20 and so on; for 25 targets that is three header
				// rows. addHeaderRow adds to both tables, keeping them aligned.
				addHeaderRow();
			} 
			
			String mmsiDisplay = "";
			// The name line is omitted when the ship's name equals the localized "unknown" string.
			if (!currentShip.getShipname().equalsIgnoreCase(appContext.getString(R.string.ais_msg_name_unknown))) {
				mmsiDisplay = Integer.toString(mmsi) + "\n" + currentShip.getShipname();
			}
			else{
				mmsiDisplay = Integer.toString(mmsi);
			}
			
			TextView tMmsi;
			if (isAlarming(currentShip)){ // collision warning mmsi is red
				tMmsi = createCell(shipId, mmsiDisplay, Color.RED, columnPercents[4], rowHeight, null);
			}
			else{ // default color mmsi is black
				tMmsi = createCell(shipId, mmsiDisplay, Color.BLACK, columnPercents[4], rowHeight, null);
			}
			
			tMmsi.setText(mmsiDisplay);
			titleTable.addView(tMmsi);
			
			currentRow = new TableRow(this);
			currentRow.setLayoutParams(rowLayoutParams); // this rule shrink the row to fit the text gracefully
			currentRow.setGravity(Gravity.CENTER);
			currentRow.setBackgroundColor(Color.WHITE);
			
			String target_type = "";
	
			// Message type picks the class label: 1 class A, 18 class B, 9 SAR aircraft, 4 base
			// station, 21 aid to navigation. Any other type shows blank. loadTargets assigns 21
			// and 4 to converted aids and stations.
			switch (currentShip.getMsg_type()){
				case 1: 
					target_type = appContext.getString(R.string.ais_msg_class_a);
					break;
				case 18: 
					target_type = appContext.getString(R.string.ais_msg_class_b);
					break;
				case 9: 
					target_type = appContext.getString(R.string.ais_msg_sar_aircraft);
					break;
				case 4: 
					target_type = appContext.getString(R.string.ais_msg_base_station);
					break;
				case 21: 
					target_type = appContext.getString(R.string.ais_msg_sar_aton);
					break;		
				default: 
					target_type = "";
			}
			
			TextView tType = createCell(shipId, target_type, Color.BLACK, columnPercents[1], rowHeight, null);	
			currentRow.addView(tType);
			
			TextView tStatus = createCell(shipId, currentShip.getStatus(), Color.BLACK, columnPercents[3], rowHeight, null);	
			currentRow.addView(tStatus);
			
			String bearing = "";
			// Bearing and distance need a non-zero own latitude and longitude, so a fix exactly on
			// the equator or prime meridian also hides them.
			if (ownLatitude != 0 && ownLongitude != 0){
				 // The format rounds to whole degrees with grouping, e.g. 45.6 becomes "46°".
				 bearing = String.format("%1$,.0f", GeoMath.bearing(ownLatitude, ownLongitude, currentShip.getLat(), currentShip.getLon())) + "°";
			}
			TextView tBearing = createCell(shipId, bearing, Color.BLACK, columnPercents[2], rowHeight, null);	
			currentRow.addView(tBearing);
			
			String distance = "";
			if (ownLatitude != 0 && ownLongitude != 0){
				 // One decimal place, e.g. 1.234 becomes "1.2nm".
				 distance = String.format("%1$,.1f", currentShip.getDistance()) + "nm";
			}
			
			TextView tDistance = createCell(shipId, distance, Color.BLACK, columnPercents[2], rowHeight, null);	
			currentRow.addView(tDistance);
			
			String course = String.format("%1$,.1f", currentShip.getCourse()) + "°";
			TextView tCourse = createCell(shipId, course, Color.BLACK, columnPercents[2], rowHeight, null);	
			currentRow.addView(tCourse);
			
			String speed = String.format("%1$,.1f", currentShip.getSpeed()) + "kt";
			TextView tSpeed = createCell(shipId, speed, Color.BLACK, columnPercents[2], rowHeight, null);	
			currentRow.addView(tSpeed);
			
			// Collision and crossing alert analysis
			// crossing status -1: not available, cpa and tcpa are not shown

			String cpa = "";
			// CPA and TCPA show only for an approaching target (TCPA > 0) with a known crossing
			// state. Converted aids and base stations carry TCPA 0 and crossing -1, so they stay
			// blank.
			if (currentShip.getTcpa() > 0 && currentShip.getCrossing_behind() !=-1){
				 cpa = String.format("%1$,.1f", currentShip.getCpa()) + "nm";
			}
			TextView tCpa = createCell(shipId, cpa, Color.BLACK, columnPercents[2], rowHeight, null);	
			currentRow.addView(tCpa);
			
			String tcpa = "";
			if (currentShip.getTcpa() > 0 && currentShip.getCrossing_behind() !=-1){
				 // TCPA is held in hours, so 0.25 prints as "15min".
				 tcpa = String.format("%1$,.0f", currentShip.getTcpa()*60) + "min";
			}
			TextView tTcpa = createCell(shipId, tcpa, Color.BLACK, columnPercents[2], rowHeight, null);	
			currentRow.addView(tTcpa);
			
			String isAlarm = "";
			if (isAlarming(currentShip)){
				isAlarm = appContext.getString(R.string.ais_msg_true); 
			}
			
			TextView tIsAlarm = createCell(shipId, isAlarm, Color.BLACK, columnPercents[1], rowHeight, null);	
			currentRow.addView(tIsAlarm);
			
			// The update time is epoch millis printed as HH:mm:ss plus zone in the display zone
			// chosen in onResume.
			String updated = dateTimeFormatter.withLocale(displayLocale).withZone(displayZone).print(currentShip.getUpdated());
			TextView tUpdated = createCell(shipId, updated, Color.BLACK, columnPercents[3], rowHeight, null);	
			currentRow.addView(tUpdated);
			
			String latitude = GeoMath.convertLatitudeDectoDegMin(currentShip.getLat());
			TextView tLatitude = createCell(shipId, latitude, Color.BLACK, columnPercents[3], rowHeight, null); 
			currentRow.addView(tLatitude);
			
			String longitude = GeoMath.convertLongitudeDectoDegMin(currentShip.getLon());
			TextView tLongitude = createCell(shipId, longitude, Color.BLACK, columnPercents[3], rowHeight, null);	
			currentRow.addView(tLongitude);
			
			// rowCount equals shipId here because every ship gets a row; header rows carry no tag
			// or listener.
			currentRow.setTag(rowCount); // tag with row count to locate and display ship details
			
			
			View.OnClickListener row_OnClickListener  = new View.OnClickListener() { 
			    @Override 
			    public void onClick(View v) { 
			    	// The tag is resolved against displayedShips at click time. A refresh replaces
			    	// both the rows and the list together.
			    	int shipTag = (Integer)v.getTag();
			    	showShipDialog((ActiveShip) displayedShips.get(shipTag));
			    } 
			}; 
			
			currentRow.setOnClickListener(row_OnClickListener);
			targetTable.addView(currentRow);
			rowCount++;
		}
		
		Log.d(TAG, "Displayed " + rowCount + " AIS targets out of " + targets.size());
	} // end private void populateTable

	/**
	 * Picks one of three database queries by mode, then appends aids to navigation and base
	 * stations as ActiveShip entries so they share the same table columns and sort.
	 */
	private void loadTargets(){

		if (!logMode ) {
			
			// In navigation the query also receives own COG/SOG and the CPA calculation limits,
			// giving CPA/TCPA values.
			if (prefs.getBoolean("in_navigation", false)== true){ // display all targets calculate cpa/tcpa when in navigation
				targets = targetDatabase.getClosestActiveShips(ownLatitude, ownLongitude, ownCog, ownSog, minutesLost, maxDistCpaCalc, minutesTrack, ownMmsi);
			}
			else{ // not in navigation load targets with a display range of 100
				targets = targetDatabase.getShipsInsideCircle(ownLatitude, ownLongitude, 100, minutesLost);
			}
				
			
		}
		else { // in log mode
			// Log mode passes logTimeMillis so that lost-target ageing uses the replayed time
			// instead of the wall clock.
			targets = targetDatabase.getClosestActiveShipsLog(ownLatitude, ownLongitude,ownCog, ownSog, minutesLost, maxDistCpaCalc, minutesTrack, ownMmsi, logTimeMillis);

		}
		
		// Create Aid to navigation virtual ships to display in list
		navAids = targetDatabase.getNavAids(minutesLost);
		
		// Each aid becomes a stationary entry with type 21, zero speed and course, TCPA 0 and
		// crossing -1, so isAlarming never fires for it.
		for (int i=0; i < navAids.size(); i++) {
			NavAid aid = (NavAid) navAids.get(i);
			int mmsi = aid.getMmsi();
			String shipname = aid.getName();
			String status = aid.getAid_type();
			// Extra status lines mark virtual or off-position aids in the status column and
			// dialog.
			if(aid.getVirtual_aid()){ // add line to displayed status when virtual aid
				status += "\n" + appContext.getString(R.string.ais_msg_virtual_aid);
			}
			if (aid.getOff_position()){ // add line to displayed status when off position
				status += "\n" + appContext.getString(R.string.ais_msg_off_position);
			}
			int msg_type = 21;
			int repeat = 0;
			double speed = 0;
			int pos_accuracy = 0;
			double latitude = aid.getLatitude();
			double lon = aid.getLongitude();
			double course = 0;
			double heading = 0;
			long updated = aid.getUpdated();
			// Distance is computed here from the own fix so that the sort places aids among the
			// ships.
			double distance = GeoMath.distance(ownLatitude, ownLongitude, latitude, lon);
			double crossing_distance = 0;
			double tcpa = 0;
			int crossing_behind = -1;
			long static_updated = 0;
			long voyage_data_updated = 0;
			
			// This constructor also takes heading, accuracy, static and voyage timestamps, and a
			// MeteoHydro keyed by the MMSI.
			currentShip = new ActiveShip(repeat, //initialize repeat indicator = 0
			        msg_type,
			        mmsi,
					shipname,
					status,
					speed,
					lon,
					latitude,
					course,
					heading,
					updated,
					distance,
					crossing_distance,
					tcpa,
					crossing_behind,
					pos_accuracy,
					static_updated,
					voyage_data_updated,
					new MeteoHydro(mmsi));
					
					
			targets.add(currentShip);
		}
		// end of load aid to navigation

		// Create Base Station virtual ships to display in list
		baseStations = targetDatabase.getBaseStations(minutesLost);
		
		// Base stations become type 4 entries with empty name and status and no CPA data, built
		// with the shorter constructor.
		for (int i=0; i < baseStations.size(); i++) {
			BaseStation base = (BaseStation) baseStations.get(i);
			int mmsi = base.getMmsi();
			String status = ""; 
			String shipname = "";
			int msg_type = 4;
			int repeat = 0;
			double speed = 0;
			double latitude = base.getLatitude();
			double lon = base.getLongitude();
			double course = 0;
			long updated = base.getUpdated();
			double distance = GeoMath.distance(ownLatitude, ownLongitude, latitude, lon);
			double crossing_distance = 0;
			double tcpa = 0;
			int crossing_behind = -1;
			
			currentShip = new ActiveShip(repeat, //initialize repeat indicator = 0
			        msg_type,
			        mmsi,
					shipname,
					status,
					speed,
					lon,
					latitude,
					course,
					updated,
					distance,
					crossing_distance,
					tcpa,
					crossing_behind);		
					
			targets.add(currentShip);
		}
		
		// Sort ais targets by distance 
		Collections.sort(targets, new DistanceComparator());

	} // End of loadTargets()
	
	/**
	 * Ascending distance via Double.compare, which orders NaN after all numbers. Collections.sort
	 * is stable, so ties keep their query order.
	 */
	private class DistanceComparator implements Comparator<ActiveShip> {
	    @Override
	    public int compare(ActiveShip ship1, ActiveShip ship2) {
	    	double distance1 = ship1.getDistance();
	    	double distance2 = ship2.getDistance();
	        return Double.compare(distance1, distance2);
	    }
	}

	
	/**
	 * All three conditions must hold. For example, a limit of 1.5 nm and 20 minutes gives a TCPA
	 * limit of 0.333 h, so CPA -0.8 nm with TCPA 0.25 h alarms, because the absolute CPA is used.
	 * TCPA 0.4 h, or any non-positive TCPA, does not.
	 */
	private boolean isAlarming(ActiveShip ship){
		boolean alarming = false;
		if (Math.abs(ship.getCpa()) < maxDistCpaAlarm && (ship.getTcpa()) < (double) maxMinutesCpaAlarm/60 && ship.getTcpa() > 0){
			alarming = true; // Set off ais alarm
		}
		
		return alarming;
	}
	
	/**
	 * Not cancelable, so only the OK button closes it; the button performs no action.
	 */
	private void showShipDialog(ActiveShip currentShip) {
		
		new AlertDialog.Builder(this).setCancelable(false).setTitle(currentShip.getShipname()) 
		   .setMessage(buildShipMessage(currentShip)).setNeutralButton(appContext.getString(R.string.dialog_msg_ok),
		        new DialogInterface.OnClickListener() { 
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	/* Do nothing user clicked ok */
		           } 
		        }).show(); 
	} 

	/**
	 * Builds the dialog text by joining fixed sections in order. Each optional section is either
	 * empty or starts with a newline, so omitted parts leave no blank lines.
	 */
	private String buildShipMessage(ActiveShip currentShip) {
		String mmsi = "mmsi: " + currentShip.getMmsi();
		String status = "";
		String distance = "";
		String bearing = "";
		String sog = "";
		String cpa = "";
		String updated = "";
		String position = "";
		String crossingStatus = "";

		String shipname = "";


		// Type 9 skips the name and status lines.
		if (currentShip.getShipname().length()>0 && currentShip.getMsg_type() != 9) { // AIS SART does not transmit name
			shipname = "\n" +  currentShip.getShipname();
		}


		// The literal "not defined" status is suppressed.
		if (!currentShip.getStatus().equalsIgnoreCase("not defined") && currentShip.getMsg_type() != 9 ) { // AIS SART does not transmit status
			status = "\n" + currentShip.getStatus();
		}

		position = "\n" + appContext.getString(R.string.ais_msg_lat) + GeoMath.convertLatitudeDectoDegMin(currentShip.getLat()) + "\n" + appContext.getString(R.string.ais_msg_lon) + GeoMath.convertLongitudeDectoDegMin(currentShip.getLon());

		if (ownLatitude != 0 && ownLongitude != 0){
			distance = "\n" + appContext.getString(R.string.ais_msg_distance) + String.format("%1$,.1f", currentShip.getDistance()) + "nm";
			bearing = "\n" + appContext.getString(R.string.ais_msg_bearing) + String.format("%1$,.1f", GeoMath.bearing(ownLatitude, ownLongitude, currentShip.getLat(), currentShip.getLon())) + "°";
	
		}
		sog = "\n" + appContext.getString(R.string.ais_msg_sog) + String.format("%1$,.1f", currentShip.getSpeed()) + "kt " + appContext.getString(R.string.ais_msg_cog) + String.format("%1$,.0f", currentShip.getCourse()) + "°";

		// Same guard as the table plus CPA < 100, so distant closest approaches are not described.
		if (currentShip.getTcpa() > 0 && currentShip.getCpa() < 100 && currentShip.getCrossing_behind() !=-1){ // show cpa and tcpa
			cpa = "\n" + appContext.getString(R.string.ais_msg_cpa) + String.format("%1$,.1f", currentShip.getCpa()) + appContext.getString(R.string.ais_msg_nm_to_cpa)  + String.format("%1$,.0f", currentShip.getTcpa()*60) + appContext.getString(R.string.ais_msg_minutes_to_cpa);
			
			
			// Within this guard crossing_behind is never -1, so it is 1 (behind), 0 (ahead) or
			// some other value with no line.
			if (currentShip.getCrossing_behind() == 1){
				crossingStatus = "\n" + appContext.getString(R.string.ais_msg_crossing_behind);
			}
			else if (currentShip.getCrossing_behind() == 0){
				crossingStatus = "\n" + appContext.getString(R.string.ais_msg_crossing_ahead);
			}
			else if (currentShip.getCrossing_behind() == -1){
				crossingStatus = "\n" + appContext.getString(R.string.ais_msg_crossing_parallel);
			}

		}


		// With an own fix the age is shown, measured from wall clock or log time; otherwise the
		// absolute update time. For example, 135 s prints "2min 15s".
		if (ownLatitude != 0 && ownLongitude != 0){
			long updatedAgoSeconds = 0;
			if (logMode == false){
				// Rounds the millisecond difference to whole seconds.
				updatedAgoSeconds = Math.round((new DateTime().getMillis() - currentShip.getUpdated()) / 1000.0);
			}
			else{
				updatedAgoSeconds = Math.round((new DateTime(logTimeMillis).getMillis() - currentShip.getUpdated()) / 1000.0);
			}
			String updatedAgoString = "";

			if (updatedAgoSeconds < 60){
				updatedAgoString = Long.toString(updatedAgoSeconds) + "s";
			}
			else{
				updatedAgoString = Long.toString(updatedAgoSeconds / 60) + "min " + Long.toString(updatedAgoSeconds % 60) + "s" ;
			}

			updated = "\n" + appContext.getString(R.string.ais_msg_position_age) + updatedAgoString;
		}
		else{
			updated = "\n" + appContext.getString(R.string.ais_msg_position_updated) + dateTimeFormatter.withLocale(displayLocale).withZone(displayZone).print(currentShip.getUpdated());
		}

		return (mmsi	+ shipname + status + distance + bearing+ sog + cpa + crossingStatus + position +  updated);	

	}

	/**
	 * Integer width in pixels, e.g. 10% of 1080 px gives 108 px. The alignment argument is ORed
	 * with CENTER.
	 */
	private TextView createHeaderCell(String value, int columnWidthPct, int rowHeight, int verticalAlignment){


		int cellWidth = 0; 
		// screen width is device dependent 
		int screenWidth = getResources().getDisplayMetrics().widthPixels; 
		cellWidth = (columnWidthPct * screenWidth) / 100; 

		cellView = new TextView(this); 
		cellView.setText(value);
		cellView.setTextColor(Color.BLACK);
		
		cellView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize); 

		cellView.setWidth(cellWidth); 
		cellView.setHeight(rowHeight); 

		cellView.setGravity(Gravity.CENTER | verticalAlignment); 
		cellView.setBackgroundColor(Color.rgb(119, 136, 153)); // Medium grey
		return cellView; 

	}

	/**
	 * Same width rule as the header cells. The row index sets the alternating background, and a
	 * non-null bgShape replaces it; every call shown passes null.
	 */
	private TextView createCell(int rowCount, String value, int font_color, int columnWidthPct, int rowHeight, GradientDrawable bgShape){ 

		int cellWidth = 0; 
		// screen width is device dependent 
		int screenWidth = getResources().getDisplayMetrics().widthPixels; 
		cellWidth = (columnWidthPct * screenWidth) / 100; 

		cellView = new TextView(this);

		// Even rows are silver and odd rows slightly lighter, giving stripes that match across
		// both tables.
		if ((rowCount % 2) == 0){
			cellView.setBackgroundColor(Color.rgb(192, 192, 192)); // Silver
		}
		else{
			cellView.setBackgroundColor(Color.rgb(212, 212, 212)); // alternate row background
		}	

		cellView.setText(value); 
		cellView.setTextColor(font_color);
		cellView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize); 

		cellView.setWidth(cellWidth); 
		cellView.setHeight(rowHeight); 

		cellView.setGravity(Gravity.CENTER);
		
		if (bgShape != null) {
			cellView.setBackground(bgShape);
		}

		return cellView; 

	} 
	
	/**
	 * Adds one cell to titleTable and one full header row to targetTable. The two tables each grow
	 * by one row, which keeps the name column aligned with the data rows.
	 */
	private void addHeaderRow(){
		// ------------------------------------------------
	    // HeaderRow
	    // ------------------------------------------------
	    TextView tMmsi = createHeaderCell(getString(R.string.ais_target_list_mmsi_name), columnPercents[3], rowHeight, Gravity.CENTER);
	    titleTable.addView(tMmsi);
	    currentRow = new TableRow(this); 
	    currentRow.setLayoutParams(rowLayoutParams); 

	    currentRow.setGravity(Gravity.CENTER); 
	    currentRow.setBackgroundColor(Color.rgb(105, 105, 79)); // dark grey
	    String type = getString(R.string.ais_target_list_class);
	    TextView tType = createHeaderCell(type, columnPercents[1], rowHeight, Gravity.CENTER);
	    currentRow.addView(tType);
	    String status = getString(R.string.ais_target_list_nav_status); 
	    TextView tStatus = createHeaderCell(status, columnPercents[3], rowHeight, Gravity.CENTER);
	    currentRow.addView(tStatus);
	    String bearing = getString(R.string.ais_target_list_bearing);
	    TextView tBearing = createHeaderCell(bearing, columnPercents[2], rowHeight, Gravity.CENTER);
	    currentRow.addView(tBearing);
	    String dist = getString(R.string.ais_target_list_range);
	    TextView tRange = createHeaderCell(dist, columnPercents[2], rowHeight, Gravity.CENTER);
	    currentRow.addView(tRange);
	    String cog = getString(R.string.ais_target_list_cog);
	    TextView tCOG = createHeaderCell(cog, columnPercents[2], rowHeight, Gravity.CENTER);
	    currentRow.addView(tCOG);
	    String sog = getString(R.string.ais_target_list_sog);
	    TextView tSOG = createHeaderCell(sog, columnPercents[2], rowHeight, Gravity.CENTER);
	    currentRow.addView(tSOG);
	    String cpa = getString(R.string.ais_target_list_cpa);
	    TextView tCpa = createHeaderCell(cpa, columnPercents[2], rowHeight, Gravity.CENTER);
	    currentRow.addView(tCpa);
	    String tcpa = getString(R.string.ais_target_list_tcpa);
	    TextView tTcpa = createHeaderCell(tcpa, columnPercents[1], rowHeight, Gravity.CENTER);
	    currentRow.addView(tTcpa);
	    String alarm = getString(R.string.ais_target_list_alarm_state);
	    TextView tAlarm = createHeaderCell(alarm, columnPercents[1], rowHeight, Gravity.CENTER);
	    currentRow.addView(tAlarm);
	    String updated = getString(R.string.ais_target_list_updated);
	    TextView tUpdated = createHeaderCell(updated, columnPercents[3], rowHeight, Gravity.CENTER);
	    currentRow.addView(tUpdated);
	    String latitude = getString(R.string.ais_target_list_latitude);
	    TextView tLatitude = createHeaderCell(latitude, columnPercents[3], rowHeight, Gravity.CENTER);
	    currentRow.addView(tLatitude);
	    String longitude = getString(R.string.ais_target_list_longitude);
	    TextView tLongitude = createHeaderCell(longitude, columnPercents[3], rowHeight, Gravity.CENTER);
	    currentRow.addView(tLongitude);
	    targetTable.addView(currentRow);
	    
		
	}
	
}
