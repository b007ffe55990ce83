/*
 * Loads the routing files named in the "loaded_routing_files" preference and draws each one on an
 * osmdroid map as a coloured routing line, isochrone point items and a boat marker at the selected
 * time. CreateOverlay is the entry point: it removes every overlay above the static ones, resets
 * the stored overlay indices, then labels and shows one radio button per routing. Parsed routings
 * are cached by name in the routings list, so later calls reuse them. When boat tracking is on and
 * a radio button is checked, the matching routing also gets a values overlay and its route
 * waypoints joined by great-circle legs.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valtarel.weather_routing.overlay.RoutingOverlayItems;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class RoutingKml {
	public Logger logger = Logger.getLogger(RouteKmlFileReader.class);
	public static final String TAG = RoutingKml.class.getSimpleName();
	/**
	 * Static, so each constructor call replaces the map used by CreateOverlay for every instance.
	 */
	public static MapView mapView;
	public MapCenterTargetOverlay centerTargetOverlay;
	/**
	 * Used as the loop counter in CreateOverlay, so after a call it holds the value the last loop
	 * left.
	 */
	public int routingIndex;
	/**
	 * Raw list of Routing objects. It is created lazily in CreateOverlay, matched by name ignoring
	 * case, and never emptied here.
	 */
	public ArrayList routings;
	public Long selectedTimeMillis;
	/**
	 * Assigned only in CreateOverlay; drawRouteWaypoints writes through it, so it needs
	 * CreateOverlay to have run first.
	 */
	public SharedPreferences preferences;
	public Activity activity;

	public RoutingKml(Activity activity, MapView mapView) {
		super();
		this.activity= activity;

		RoutingKml.mapView = mapView;

	}

	/**
	 * Draws a boat marker at the given position. The colour is only used when the boat is moving,
	 * otherwise a grey marker is shown.
	 * @param bearingValue bearing passed to the marker
	 * @param speedValue speed of the boat
	 */
	public static void drawBoatPoint(MapView mapview, double latitude,double longitude,double bearingValue, double speedValue, String color ){
		Drawable icon;
		Context context = SailGribApp.getAppContext();
		// Anything at or below 0.01 counts as stationary and always gets the grey icon, whatever
		// colour was asked for.
		if (speedValue > 0.01){
			if ( color.equalsIgnoreCase("red")){
				icon = context.getResources().getDrawable(R.drawable.boat_red);
			}
			else if ( color.equalsIgnoreCase("orange")){
				icon = context.getResources().getDrawable(R.drawable.boat_orange);
			}
			else if ( color.equalsIgnoreCase("brown")){
				icon = context.getResources().getDrawable(R.drawable.boat_brown);
			}
			else if ( color.equalsIgnoreCase("blue")){
				icon = context.getResources().getDrawable(R.drawable.boat_blue);
			}
			else if ( color.equalsIgnoreCase("green")){
				icon = context.getResources().getDrawable(R.drawable.boat_green);
			}
			else if ( color.equalsIgnoreCase("yellow")){
				icon = context.getResources().getDrawable(R.drawable.boat_yellow);
			}
			else if ( color.equalsIgnoreCase("clear")){
				icon = context.getResources().getDrawable(R.drawable.boat_clear);
			}
			else if ( color.equalsIgnoreCase("grey")){
				icon = context.getResources().getDrawable(R.drawable.boat_grey);
			}
			else if ( color.equalsIgnoreCase("pink")){
				icon = context.getResources().getDrawable(R.drawable.boat_pink);
			}
			else{
				// Colour names not matched above fall back to the clear icon.
				icon = context.getResources().getDrawable(R.drawable.boat_clear);
			}
		}
		else{
			icon = context.getResources().getDrawable(R.drawable.boat_grey);
		}
		// Degrees become integer microdegrees by truncation, e.g. 45.1234567 gives 45123456.
		int latitudeE6 = (int) (latitude * 1E6);
		int longitudeE6 = (int) (longitude * 1E6);
		// Longitudes below -180 degrees wrap by 360, e.g. -190.5 becomes -190500000 and then
		// 169500000.
		if (longitudeE6 < -180000000) {
			longitudeE6 = 360000000 + longitudeE6;
		}
		// A point at exactly 0,0 is taken as no position and draws nothing. Otherwise each call
		// adds a new overlay, so markers pile up until CreateOverlay strips the overlays.
		if((longitudeE6 !=0) || (latitudeE6!=0) ){
			MyItemizedOverlay itemizedBoatPointOverlay = new MyItemizedOverlay(icon,mapview);

			mapview.getOverlays().add(itemizedBoatPointOverlay);

			GeoPoint geopointData = new GeoPoint(latitudeE6, longitudeE6);

			itemizedBoatPointOverlay.addItem(geopointData, "boat", "boat", bearingValue, 1) ;
		}
	}

	public void drawRouteWaypoints(MapView mapview, Route myRoute) {
		boolean isFirstWpt =true;
		List<Waypoint> wpts = myRoute.getWaypoints();
		Drawable intermediateWaypt = this.activity.getResources().getDrawable(R.drawable.pin_waypoint);
		List<Overlay> listOverlay = mapview.getOverlays();
		RouteWaypointsOverlay myRouteWaypointsOverlay = new RouteWaypointsOverlay(this.activity, myRoute, intermediateWaypt, false, mapview);
		mapview.getOverlays().add(myRouteWaypointsOverlay);
		SharedPreferences.Editor editor = preferences.edit();
		// Records the last index, where the waypoint overlay just added sits, so other code can
		// find it in the overlay list.
		editor.putInt("myRouteWaypointsOverlayId", listOverlay.size()-1);
		editor.commit();
		for (int i=0; i<wpts.size();i++) {
			int latitudeE6 = (int) (wpts.get(i).getLatitude() * 1E6);
			int longitudeE6 = (int) (wpts.get(i).getLongitude() * 1E6);
			wpts.get(i).getAltitude();

			String name = wpts.get(i).getName();

			// Each waypoint's position in the route becomes its snippet text.
			myRouteWaypointsOverlay.addItem(new GeoPoint(latitudeE6, longitudeE6), name, Integer.toString(i), 0.0, 0);
			// The first waypoint has no previous point, so no leg is drawn for it.
			if (isFirstWpt) {
				isFirstWpt = false;
				continue;
			}
			// 21 samples at fractions 0, 0.05 and so on up to about 1.0, so each leg runs from one
			// waypoint to the next.
			double posDataLatArray[] = new double[21];
			double posDataLngArray[] = new double[21];
			double startLat = wpts.get(i-1).getLatitude();
			double startLng = wpts.get(i-1).getLongitude();
			double endLat = wpts.get(i).getLatitude();
			double endLng = wpts.get(i).getLongitude();
			// Legs under 0.0001 degrees in both latitude and longitude get no line and no index
			// stored.
			if ((Math.abs(startLat - endLat)>0.0001)||(Math.abs(startLng - endLng)>0.0001)) { // skip legs too short to draw
				double fraction = 0.0;
				for (int j = 0; j<21;j++){
					double TmpLat = GeoMath.intermediate(startLat, startLng, endLat, endLng, fraction,"lat");
					double TmpLng = GeoMath.intermediate(startLat, startLng, endLat, endLng, fraction,"lng");
					posDataLatArray[j] = TmpLat;
					posDataLngArray[j] = TmpLng; 
					fraction = fraction + 0.05;

				}
				listOverlay.add(new GreatCircleLineOverlay(this.activity,	posDataLatArray, posDataLngArray));
				// Stored only when the first leg is drawn; if that leg was too short the key keeps
				// the 0 that CreateOverlay wrote.
				if (i==1) { //start of the route
					SharedPreferences.Editor editor2 = preferences.edit();
					editor2.putInt("gcolMapOverlayStartIndex", listOverlay.size()-1);
					editor2.commit(); 

				}
				// Same rule for the last leg, whose index is stored under the end key.
				if (i==wpts.size()-1) { //end of the route
					SharedPreferences.Editor editor2 = preferences.edit();
					editor2.putInt("gcolMapOverlayEndIndex", listOverlay.size()-1);
					editor2.commit(); 
				}
			}


		}

	}	

	public void CreateOverlay(String activeRoutingFile, MainActivity act){
		Context appContext = SailGribApp.getAppContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		boolean trackBoat = preferences.getBoolean("track_boat", false);
		List<Overlay> mapOverlays = mapView.getOverlays();
		boolean fileFound;
		// A null name or the "request open file" label returns before the map changes, though
		// preferences is already set.
		if (activeRoutingFile == null) return;
		if (activeRoutingFile.equalsIgnoreCase(appContext.getString(R.string.requestopenfile))) return;
		if (this.routings == null) this.routings = new ArrayList();
		DateTime startInstantLocalTime;
		long startDate;

		// The start instant comes from the file name string. It becomes selectedTimeMillis, which
		// places every boat marker below.
		startDate = DateSpinner.convertDateInStringToLong(activeRoutingFile);

		startInstantLocalTime = new DateTime(startDate);
		selectedTimeMillis = startInstantLocalTime.getMillis();


		int mapoverlaysize = mapOverlays.size();
		int initialOverlaySize = SailGribApp.getStaticOverlaysLastIndex();
		// Removes from the end down to, but not including, the static last index. With 10 overlays
		// and a static last index of 4, indices 9 to 5 go and 0 to 4 stay. Going backwards keeps
		// the remaining indices valid while removing.
		for (int i=mapoverlaysize-1;i> (initialOverlaySize); i-- ) {
			mapOverlays.remove(i);
		}
		this.centerTargetOverlay = (MapCenterTargetOverlay) mapOverlays.get(SailGribApp.getStaticOverlayMapcentertarget());
		this.centerTargetOverlay.disableDrawing();
		// The overlays those indices pointed at were just removed, so they are reset to 0.
		SharedPreferences.Editor editor0 = preferences.edit();
		editor0.putInt("gcolMapOverlayStartIndex", 0);
		editor0.putInt("gcolMapOverlayEndIndex", 0);
		editor0.putInt("myRouteWaypointsOverlayId", 0);
		editor0.commit();

		String[] myRoutingsToLoad = preferences.getString("loaded_routing_files", "").split(",");
		RadioGroup myRoutingGroup;
		// An empty preference still splits into one empty name, so the length check decides. With
		// nothing loaded the method returns with the map already cleared and the group left as it
		// was.
		if (preferences.getString("loaded_routing_files", "").length()> 1) {
			myRoutingGroup = (RadioGroup) this.activity.findViewById(R.id.radioGroupRoutings);
			myRoutingGroup.setVisibility(View.VISIBLE);
		}
		else {
			return;
		}
		
		RadioButton myRadioButton;
		// Hides the unused buttons, found by the id names radioR0 to radioR4. With 2 files,
		// radioR2 to radioR4 are hidden.
		for (routingIndex = myRoutingsToLoad.length; routingIndex < 5; routingIndex++) {
			int r = this.activity.getResources().getIdentifier("radioR"+routingIndex, "id", appContext.getPackageName());
			myRadioButton = (RadioButton) this.activity.findViewById(r);
			myRadioButton.setVisibility(View.GONE);

		}


		DateTimeFormatter routingDateParser = DateTimeFormat.forPattern("ddMMM HH:mm");
		DateTimeZone activeTimeZone; 
		activeTimeZone = DateTimeZone.getDefault();	        

		boolean useGmt = preferences.getBoolean("use_gmt", false);

		// Kept outside the loop so the tracking block below can reuse the last routing found.
		Routing routing = new Routing();
		for (routingIndex = 0; routingIndex < myRoutingsToLoad.length; routingIndex++) {	        	
			String routingfile = myRoutingsToLoad[routingIndex];
			try{
				// check if I already have it
				fileFound = false;
				for (int j=0;j<this.routings.size(); j++) {
					if (((Routing) this.routings.get(j)).getName().equalsIgnoreCase(routingfile)) {
						fileFound = true;
						routing = (Routing) this.routings.get(j);
						break;
					}
				}

				if (!(fileFound)) {
					File inFile;
					// Files not in the cache are read from the routing folder under the app base
					// path and then added to the cache.
					String routingfileFullPath = SailGribApp.getAppBasePath() +  "/sailgrib/routing/"+ routingfile;

					inFile = new File (routingfileFullPath);
					routing = new RoutingKmlFileReader().getRouting(inFile);
					this.routings.add(routing);			

				}

				myRadioButton = (RadioButton)this.activity.findViewById(this.activity.getResources().getIdentifier("radioR"+routingIndex, "id", appContext.getPackageName()));
				myRadioButton.setBackgroundResource(R.drawable.backgroundradiobutton);

	            	
				// The button text has three lines: start time, end time and duration. The use_gmt
				// preference chooses UTC or the device's default zone.
				if (useGmt){
					myRadioButton.setText(routingDateParser.withZone(DateTimeZone.UTC).print(routing.getStartTime())+"\n"
                                                        +routingDateParser.withZone(DateTimeZone.UTC).print(routing.getEndTime())+ "\n" 
							+ DisplayBoatPointValues.getTimeStringDDHHMM(routing.getEndTime() - routing.getStartTime())
							);
				}
				else {
					String routingStringTitle = routingDateParser.withZone(activeTimeZone).print(routing.getStartTime())+"\n";
					routingStringTitle += routingDateParser.withZone(activeTimeZone).print(routing.getEndTime())+ "\n";
					routingStringTitle += DisplayBoatPointValues.getTimeStringDDHHMM(routing.getEndTime() - routing.getStartTime());
					myRadioButton.setText(routingStringTitle);
				}

				// This default only applies when the index is above 4. Index 0 depends on the
				// "is_vr" preference.
				int routingColor = Color.rgb(30, 144, 255); //Dodger blue
				switch (routingIndex)
				{
				case 0: 
					routingColor = (preferences.getBoolean("is_vr", false)==true)? Color.rgb(235,12, 12):Color.rgb(00, 00, 205);
					break;
				case 1: routingColor = Color.rgb(0, 100, 0);;
				break;
				case 2: routingColor = Color.rgb(255, 140, 0);;
				break;
				case 3: routingColor = Color.rgb(255,20,147);;
				break;
				case 4: routingColor = Color.rgb(139, 69, 19);;
				break;
				}

				myRadioButton.setVisibility(View.VISIBLE);

				// Added in this order, so the point items and then the boat marker are drawn over
				// the routing line.
				RoutingOverlay routingO2 = new RoutingOverlay(appContext,routing,routingColor);
				mapOverlays.add(routingO2);
				Drawable myPointDrawable = mapView.getResources().getDrawable(R.drawable.isochrone_point);
				RoutingOverlayItems MyRoutingOverlayItems = new RoutingOverlayItems(routing,  myPointDrawable, mapView, this.activity);
				mapOverlays.add(MyRoutingOverlayItems);

				//add boatpoint at selectedTimeMillis
				double[] posData = routing.getBoatData(selectedTimeMillis);
				String boatColor = "clear";
				switch (routingIndex)
				{
				case 0: boatColor = "red"; break;
				case 1: boatColor = "green"; break;		        			
				case 2: boatColor = "orange"; break;
				case 3: boatColor = "pink"; break;
				case 4: boatColor = "brown"; break;
				}
				drawBoatPoint(mapView, posData[0],posData[1],posData[2],posData[3], boatColor);

			}
			catch (NullPointerException e) {
				Log.e(TAG, "NullPointerException: " + e.getMessage(), e);
				logger.error("KMLRouting createOverlay NullPointerException: " + e.getMessage());
			}
			catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage(), e);
				logger.error("KMLRouting createOverlay Exception: " + e.getMessage());
			}

		}

		// The checked button's position among the group's children is used as an index into the
		// file list, so the button order must match the file order.
		int activeRoutingNumber = myRoutingGroup.indexOfChild(myRoutingGroup.findViewById(myRoutingGroup.getCheckedRadioButtonId()));
		// No radio button checked gives -1: no values are shown then.
		if((trackBoat) && activeRoutingNumber >= 0 &&(activeRoutingNumber< myRoutingsToLoad.length)) {//find routing to draw boatpoint
			String selectedRouteId = myRoutingsToLoad[activeRoutingNumber];
			fileFound = false;
			try{
				for (int j=0;j<this.routings.size(); j++) {
					if (((Routing) this.routings.get(j)).getName().equalsIgnoreCase(selectedRouteId)) {
						fileFound = true;
						routing = (Routing) this.routings.get(j);
						break;
					}
				}
			}
			catch (Exception e) {
				Log.e(TAG, "" + e.getMessage());
			}
			// If no name matched, no values or waypoints are shown.
			if (fileFound) {
				// The values overlay and the route waypoints are added only for the checked
				// routing, after all routing overlays.
				Overlay isoTxt = new DisplayBoatPointRoutingValues(routing, appContext,selectedTimeMillis, this.activity);
				mapOverlays.add(isoTxt);
				drawRouteWaypoints(mapView,routing.getRoute());
			}

		}

		// Redraws the map so that the removed and added overlays take effect.
		mapView.invalidate();
	}

}
