/*
 * Holds the ordered isochrones of one weather-routing run and the steps that flag, filter and
 * select their points, rebuild the best route and draw results as osmdroid overlays. Each
 * isochrone keeps a calculated point list and a selected point list. The update methods set
 * per-point flags on the calculated list: minimum distance to finish, maximum distance from start,
 * and best path for sector. The filter methods clear the best-path flag. updateSelectedPoints
 * copies the flagged points into the selected list, which updateBestRoutePoints later walks back
 * through using a slash-separated path id string. updateBestRoutePointsWithTackGybe expands that
 * route into timed waypoints for the statistics getters, and the draw methods append overlays to
 * the shared map view.
 */
package com.valtarel.weather_routing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.MyItemizedOverlay;
import com.valtarel.paid.Route;
import com.valtarel.paid.SailGribApp;
import com.valtarel.paid.Waypoint;
import com.valtarel.vr.PositionFile;
import com.valtarel.weather_routing.overlay.BestRouteOverlay;
import com.valtarel.weather_routing.overlay.IsochroneCourseDataOverlay;
import com.valtarel.weather_routing.overlay.IsochroneOverlay;
import com.valtarel.weather_routing.overlay.IsochronePivotOverlayItems;
import com.valtarel.weather_routing.overlay.IsochroneSegmentsOverlay;
import com.valtarel.weather_routing.overlay.IsochroneVrWindShiftOverlay;
import com.valtarel.weather_routing.overlay.IsochroneVrWindShiftOverlayItems;
import com.valtarel.weather_routing.overlay.PathVrOverlay;
import com.valtarel.weather_routing.overlay.PointsCloudOverlay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class RoutingRun {

	/**
	 * Route given to the pivot and wind-shift overlay items when they are drawn. drawCourseData
	 * and checkForNonGoThroughWaypoints take their own route argument instead of reading this
	 * field.
	 */
	public Route route;
	/**
	 * Map whose overlay list every draw method appends to. It stays null with the no-argument and
	 * list constructors, so it must be assigned before any draw call.
	 */
	public MapView mapView;
	public Activity activity;
	/**
	 * Path ids of the best route, one entry per isochrone index, split from the winning point's
	 * path id string by updateBestRoutePoints. A later call only replaces it when the winning
	 * point has a non-empty path string.
	 */
	public String[] pathIdParts;
	
	public ArrayList<Isochrone> getIsochrones() {
		return isochrones;
	}

	public void setIsochrones(ArrayList<Isochrone> isochrones) {
		this.isochrones = isochrones;
	}

	/**
	 * Isochrones in calculation order; every index parameter in this class is a position in this
	 * list. Most methods return early when it is null, but it can be replaced through the public
	 * field or setIsochrones.
	 */
	public ArrayList<Isochrone> isochrones;
	/**
	 * Only stored and returned in this class; nothing here updates it.
	 */
	public int calculatedPointsCount = 0;
	
	//LOG_TAG
	public static final String LOG_TAG = RoutingRun.class.getSimpleName();
	
	/**
	 * Leaves mapView, route and activity null, so this instance can hold and process isochrones
	 * but cannot draw until mapView is set.
	 */
	public RoutingRun()
	{
		super();
		isochrones = new ArrayList<Isochrone>();
	}
	
	public RoutingRun(MapView mapView, Route route, Activity activity)
	{
		super();
		this.mapView = mapView;
		isochrones = new ArrayList<Isochrone>();
		this.route = route;
		this.activity = activity;
	}
			
	public RoutingRun(MapView mapView)
	{
		super();
		this.mapView = mapView;
		isochrones = new ArrayList<Isochrone>();
	}
		
	/**
	 * Keeps the caller's list itself, not a copy, so isochrones added or modified through this run
	 * also appear in the caller's list. A null argument leaves the run in the state that most
	 * methods treat as empty.
	 */
	public RoutingRun(ArrayList<Isochrone> isochrones) {
		super();
		this.isochrones = isochrones;
	}
	
	/**
	 * Appends at the end, so the new isochrone's index equals the list size before the call. The
	 * selection and route methods rely on this position, for example iso - 1 as the previous
	 * isochrone.
	 */
	public void addIsochrone(Isochrone i)
	{
		isochrones.add(i);
	}
	
	public void setRoute(Route route)
	{
		this.route = route;
	}
	
	public Route getRoute()
	{
		return this.route;
	}

	public int getCalculatedPointsCount()
	{
		return calculatedPointsCount;
	}

	public void setCalculatedPointsCount(int calculatedPointsCount)
	{
		this.calculatedPointsCount = calculatedPointsCount;
	}

	/**
	 * Validates the index (only the upper bound is checked, so a negative value reaches get and
	 * throws), skips null entries, then adds an outline overlay for that isochrone.
	 */
	public void drawIsochrone(Integer i)
	{
		if(isochrones == null)
			return;
		
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(i);
		
		if(isochrone == null)
			return;

		List<Overlay> mapOverlays = mapView.getOverlays();
		
		// Each call appends a new overlay, so drawing the same index twice stacks two overlays on
		// the map.
		mapOverlays.add(new IsochroneOverlay(SailGribApp.getAppContext(), isochrone));
	}

	/**
	 * Uses the same index guard as drawIsochrone, but adds an overlay built from the isochrone's
	 * segments.
	 */
	public void drawIsochroneSegments(Integer i)
	{
		if(isochrones == null)
			return;
		
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(i);
		
		if(isochrone == null)
			return;
		
		List<Overlay> mapOverlays = mapView.getOverlays();
		
		mapOverlays.add(new IsochroneSegmentsOverlay(SailGribApp.getAppContext(), isochrone));
		
	}

	/**
	 * Uses the same guard and adds an overlay for the isochrone's point cloud.
	 */
	public void drawPointsCloud(Integer i)
	{
		if(isochrones == null)
			return;
		
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(i);
		
		if(isochrone == null)
			return;
		
		List<Overlay> mapOverlays = mapView.getOverlays();		
		mapOverlays.add(new PointsCloudOverlay(SailGribApp.getAppContext(), isochrone));
	}	
	
	/**
	 * draw all the isochrone points
	 * @param i 
	 */
	public void drawPivotIsochronePoints(Integer i)
	{
		if(isochrones == null)
			return;
		
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(i);

		if(isochrone == null)
			return;
		
		List<Overlay> mapOverlays = mapView.getOverlays();
		// All items share this one drawable loaded from the map view's resources.
		Drawable icon = mapView.getResources().getDrawable(R.drawable.isochrone_point);
		
		// Passes the route and activity fields, which stay null when this run was built without
		// them.
		IsochronePivotOverlayItems overlayitems = new IsochronePivotOverlayItems ( isochrone, route, icon, mapView, activity );
		mapOverlays.add(overlayitems);
			
	}	

	/**
	 * Uses the same guard and adds the wind-shift overlay for one isochrone.
	 */
	public void drawVrWindShiftIsochrone(Integer i)
	{
		if(isochrones == null)
			return;
		
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(i);
		
		if(isochrone == null)
			return;
		
		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.add(new IsochroneVrWindShiftOverlay(SailGribApp.getAppContext(), isochrone));
	}

	/**
	 * draw all the isochrone points 
	 */
	public void drawVrWindShiftIsochronePoints(Integer i)
	{
		if(isochrones == null)
			return;
		
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(i);

		if(isochrone == null)
			return;
		
		List<Overlay> mapOverlays = mapView.getOverlays();
		// Shares one drawable across every item, the same icon used by drawPivotIsochronePoints.
		Drawable icon = mapView.getResources().getDrawable(R.drawable.isochrone_point);

		IsochroneVrWindShiftOverlayItems overlayitems = new IsochroneVrWindShiftOverlayItems ( isochrone, route, icon, mapView, activity );
		mapOverlays.add(overlayitems);

	}

	/**
	 * Builds one red path from the file's recorded path points and closes it at the file's current
	 * position. A null file draws nothing.
	 */
	public void drawVrPath(PositionFile positionFile)
	{
		if(positionFile == null)
			return;
		
		List<Overlay> mapOverlays = mapView.getOverlays();
		PathVrOverlay pathOverlay = new PathVrOverlay(Color.RED, SailGribApp.getAppContext());
		for(int i = 0; i < positionFile.getPathPoints().size(); i++)
		{
			PositionFile.PathPoint pathPoint = positionFile.getPathPoints().get(i);
			// Multiplying by 1E6 turns decimal degrees into the integer microdegrees the overlay
			// takes; for example, 43.5 becomes 43500000. The cast truncates toward zero.
			pathOverlay.addPoint((int) (pathPoint.getLat() * 1E6), (int) (pathPoint.getLon() * 1E6));
		}
		// end the path at the current position
		pathOverlay.addPoint((int) (positionFile.getPosition().getLatitude() * 1E6), (int) (positionFile.getPosition().getLongitude() * 1E6));
		mapOverlays.add(pathOverlay);
	}

	/**
	 * Adds one separate grey path overlay for each entry of the file's friends list, in list
	 * order, without a final current-position point.
	 */
	public void drawVrFriendsPath(PositionFile positionFile)
	{
		if(positionFile == null)
			return;
		
		List<Overlay> mapOverlays = mapView.getOverlays();
		for(int i = 0; i < positionFile.getAmis().size(); i++)
		{
			// each friend gets its own shade of grey
			int grey = i * 10 % 255;
			PathVrOverlay pathOverlay = new PathVrOverlay(Color.rgb(grey, grey, grey), SailGribApp.getAppContext());
			PositionFile.Ami ami = positionFile.getAmis().get(i);
			for(int j = 0; j < ami.getPathPoints().size(); j++)
			{
				PositionFile.PathPoint pathPoint = ami.getPathPoints().get(j);
				pathOverlay.addPoint((int) (pathPoint.getLat() * 1E6), (int) (pathPoint.getLon() * 1E6));
			}
			mapOverlays.add(pathOverlay);
		}
	}

	/**
	 * Takes index i without any bounds or null-list check, so i must be a valid index. The overlay
	 * receives this run, the isochrone index, the isochrone's start time, the extra index j and
	 * the given route.
	 */
	public void drawCourseData(Integer i, Integer j, Route route)
	{
		Context context = SailGribApp.getAppContext();
		Isochrone isochrone = isochrones.get(i);
		if(isochrone == null)
			return;
		
		long loopTimeNr = isochrone.getStartTime();
		
		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.add(new IsochroneCourseDataOverlay(context, this, i, loopTimeNr, j, route));
	}
	
	/**
	 * Returns how many calculated points isochrone iso held, then drops that list, leaving only
	 * its selected points. Invalid input returns 0.
	 */
	public int cleanUpIsochronePointsNotSelected(int iso)
	{
		if(isochrones == null)
			return 0;
		
		if(iso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+iso+"/"+isochrones.size());
			return 0;
		}
		
		Isochrone isochrone = isochrones.get(iso);
		if(isochrone == null)
			return 0;
		
		int size = isochrone.getCalculatedIsochronePoints().size();
		// After this call getCalculatedIsochronePoints returns null for this isochrone.
		// updateMinEndDistforSector returns early on that null list.
		isochrone.setCalculatedIsochronePoints(null);
		return size;
	}
	
	public void drawBestRoute(Integer i)
	{
		if(isochrones == null)
			return;
		
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(i);
		
		if(isochrone == null)
			return;
		
		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.add(new BestRouteOverlay(SailGribApp.getAppContext(), isochrone));
	}
	
	/**
	 * Reads the loop time of the first selected point of isochrone 0 with no checks, so at least
	 * one isochrone with one selected point must exist.
	 */
	public long getStartTimeMilli()
	{
		return isochrones.get(0).getSelectedIsochronePoints().get(0).getLoop_timenr();
	}
	
	/**
	 * Returns the loop time of the first selected point of the last isochrone. It returns 0 when
	 * there are no isochrones, the selected list is null or empty, or the lookup throws.
	 */
	public long getEndTimeMilli()
	{
		if(isochrones == null)
			return 0;
		
		if(isochrones.size() == 0)
			return 0;
		
		if(isochrones.get(isochrones.size()-1).getSelectedIsochronePoints() == null)
			return 0;
		
		if(isochrones.get(isochrones.size()-1).getSelectedIsochronePoints().size() == 0)
			return 0;

		try {
			return isochrones.get(isochrones.size()-1).getSelectedIsochronePoints().get(0).getLoop_timenr();		
		}
		catch (IndexOutOfBoundsException err) {
			Log.e(LOG_TAG, " " + err.getMessage());
		}
		
		return 0;
	}
	/**
	 * Scans the last isochrone's selected points for the largest path id. The result starts at 0,
	 * so an empty list, or ids that are all zero or negative, give 0.
	 */
	public int getLastPathId()
	{
		if(isochrones == null)
			return 0;

		if(isochrones.size() < 1)
			return 0;
		
		int lastId = isochrones.size() - 1;
		ArrayList<RoutingPoint> selectedPoints = isochrones.get(lastId).getSelectedIsochronePoints();
		int pathId = 0;
		for(int j = 0; j < selectedPoints.size(); j++)
		{
			if(selectedPoints.get(j).getPath_id() > pathId)
			{
				pathId = selectedPoints.get(j).getPath_id();
			}			
		}
		return pathId;
	}
		
	/**
	 * Returns the index of the last isochrone, size - 1, or 0 when the list is null or empty.
	 */
	public int getArrivalIsochroneId()
	{
		if(isochrones == null)
			return 0;
	
		if(isochrones.size() == 0)
			return 0;

		int bestIso = isochrones.size()-1;
		Isochrone isochrone = isochrones.get(bestIso);
		
		ArrayList<RoutingPoint> bestPoints = isochrone.getSelectedIsochronePoints();
		
		int point = 0;
		for(int j = 0; j < bestPoints.size(); j++)
		{
			if(bestPoints.get(j).getDist_to_finish() < 0.05)
			{
				point = j;
				break;
			}
		}
		
		return bestIso;
	}
	
	/**
	 * Collects every calculated point of isochrone bestIso that carries the
	 * minimum-distance-to-finish flag set by updateMinEndDistforSector. Invalid input gives an
	 * empty list, never null.
	 */
	public ArrayList<RoutingPoint> getMinDistToFinishPoints(int bestIso)
	{
		ArrayList<RoutingPoint> returnedPoints = new ArrayList<RoutingPoint>();
		
		if(this.isochrones == null)
			return returnedPoints;
	
		if(bestIso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+bestIso+"/"+isochrones.size());
			return returnedPoints;
		}
		
		Isochrone isochrone = isochrones.get(bestIso);
		if(isochrone == null)
			return returnedPoints;

		ArrayList<RoutingPoint> bestPoints = isochrone.getCalculatedIsochronePoints();
		
		for(int j = 0; j < bestPoints.size(); j++)
		{
			if(bestPoints.get(j).getIs_dist_to_finish_min() == 1)
			{
				returnedPoints.add(bestPoints.get(j));
			}
		}
		
		return returnedPoints;
	}

	/**
	 * Returns the largest distance from start among the selected points of isochrone bestIso. The
	 * result starts at 0, so an empty selection or invalid index gives 0.
	 */
	public double getMaxDistFromStart(int bestIso)
	{
		double dist = 0;
		
		if(isochrones == null)
			return dist;
	
		if(bestIso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+bestIso+"/"+isochrones.size());
			return dist;
		}
		
		Isochrone isochrone = isochrones.get(bestIso);
		if(isochrone == null)
			return dist;

		ArrayList<RoutingPoint> bestPoints = isochrone.getSelectedIsochronePoints();
		
		for(int j = 0; j < bestPoints.size(); j++)
		{
			if(bestPoints.get(j).getDist_from_start() > dist)
			{
				dist = bestPoints.get(j).getDist_from_start();
			}
		}
		
		return dist;
	}

	/**
	 * Collects the calculated points flagged by updateMaxStartDistforSector. Invalid input gives
	 * an empty list.
	 */
	public ArrayList<RoutingPoint> getMaxDistFromStartPoints(int bestIso)
	{
		ArrayList<RoutingPoint> returnedPoints = new ArrayList<RoutingPoint>();
		
		if(this.isochrones == null)
			return returnedPoints;
	
		if(bestIso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+bestIso+"/"+isochrones.size());
			return returnedPoints;
		}
		
		Isochrone isochrone = isochrones.get(bestIso);
		if(isochrone == null)
			return returnedPoints;

		ArrayList<RoutingPoint> bestPoints = isochrone.getCalculatedIsochronePoints();
		
		for(int j = 0; j < bestPoints.size(); j++)
		{
			if(bestPoints.get(j).getIs_dist_from_start_max() == 1)
			{
				returnedPoints.add(bestPoints.get(j));
			}
		}
		
		return returnedPoints;
	}

	/**
	 * updates best path and marks which points should be continued
	 * @param dist_to_start 
	 * @param iso 
	 */
	public void updateBestPathforSector(int iso, double dist_to_start)
	{
		// This method returns silently on an out-of-range index, without the warning the other
		// methods log.
		if(isochrones == null)
			return;
	
		if(iso >= isochrones.size())
			return;
		
		Isochrone isochrone = isochrones.get(iso);
		if(isochrone == null)
			return;

		// Stays a fresh default point when no calculated point qualifies; its flags then decide
		// whether the first marking pass runs.
		RoutingPoint bestPoint = new RoutingPoint();
		
		ArrayList<RoutingPoint> points = isochrone.getCalculatedIsochronePoints();
		
		// Upper starting bound for the minimum search; a candidate must have a distance to finish
		// below it.
		double dist = 1000000; 
		for(int j = 0; j < points.size(); j++)
		{
			// A candidate must carry the minimum-distance flag and must not already be marked
			// best. Among candidates the smallest distance to finish wins, for example 12.0 over
			// 15.5.
			if(points.get(j).getIs_dist_to_finish_min() == 1 && points.get(j).getDist_to_finish() < dist && points.get(j).getIs_best_path_for_sector() != 1)
			{
				dist = points.get(j).getDist_to_finish();
				bestPoint = points.get(j);
			}
		}
		int bestPathId = 0;
		// Out-of-range sector default, so when no best point is marked the exclusion test below
		// rejects only points with path id 0 or sector 1000.
		int bestSecId = 1000;
		
		// The winner is marked only when it is at sea and its is_xing flag is 0. The first point
		// with its path id gets the flag, and its path id and sector are recorded.
		if(bestPoint.getIs_at_sea() == 1 && bestPoint.getIs_xing() ==0)
		{
			for(int j = 0; j < points.size(); j++)
			{
				if(points.get(j).getPath_id() == bestPoint.getPath_id())
				{
					points.get(j).setIs_best_path_for_sector(1);
					bestPathId = bestPoint.getPath_id();
					bestSecId = bestPoint.getBearing_sector();
					break;
				}
			}
		}
		
		//keep also best point in max dist from start
		for(int j = 0; j < points.size(); j++)
		{
			if(points.get(j).getIs_dist_from_start_max() == 1 && points.get(j).getIs_at_sea() == 1 && points.get(j).getIs_xing() == 0)
			{
				// A maximum-distance point must reach at least dist_to_start, must not be marked
				// already, and must differ from the best point in both sector and path id. For
				// example, with dist_to_start 40 a point at 38 is skipped.
				if(points.get(j).getDist_from_start() >= dist_to_start && points.get(j).getIs_best_path_for_sector() == 0 && points.get(j).getBearing_sector() != bestSecId && points.get(j).getPath_id() != bestPathId)
				{
					points.get(j).setIs_best_path_for_sector(1);
				}
			}
		}
			
		(isochrones.get(iso)).setCalculatedIsochronePoints(points);
		
	}

	/**
	 * updates best path and marks which points should be continued - points outside of ellipse are not selected
	 */
	public int updateBestPathforSectorEllipseFilter(int iso, double start_lat, double start_lng, double end_lat, double end_lng, double aspectRatio, boolean selectPoints)
	{
		// Works in two modes. With selectPoints true it clears the best-path flag of marked points
		// whose end position lies outside the ellipse and returns 0. With selectPoints false it
		// changes nothing and returns how many marked points lie outside.
		if(isochrones == null)
			return 0;
	
		if(iso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+iso+"/"+isochrones.size());
			return 0;
		}
		
		Isochrone isochrone = isochrones.get(iso);
		if(isochrone == null)
			return 0;
		
		int returnPoints = 0;
		
		// calculate ellipse parameters
		double bearing = GeoMath.loxo_bearing(start_lat, start_lng, end_lat, end_lng);
		double dist =  GeoMath.distance(start_lat, start_lng, end_lat, end_lng);
		// Each focus is moved out by 5% of the start-to-end distance. For a distance of 100, both
		// foci sit 5 beyond the endpoints along the rhumb-line bearing, so the ellipse spans the
		// whole leg plus margins.
		double f1 = dist * 0.05;
		double f2 = dist * 0.05;
		Waypoint foci1 = GeoMath.destinationWpt(end_lat, end_lng, bearing, f1); // select focal point '1' in the arrival direction
		Waypoint foci2 = GeoMath.destinationWpt(start_lat, start_lng, GeoMath.loxo_bearing(end_lat, end_lng, start_lat, start_lng), f2); // select foci point '2' in the opposite direction
		double foci1_lat = foci1.getLatitude();
		double foci1_lng = foci1.getLongitude();
		double foci2_lat = foci2.getLatitude();
		double foci2_lng = foci2.getLongitude();
		
		ArrayList<RoutingPoint> points = isochrone.getCalculatedIsochronePoints();
		
		// Only points already marked best path are tested, using their end coordinates lat2/lng2
		// against the ellipse, with aspectRatio passed straight to GeoMath.isInsideEllipse.
		for(int j = 0; j < points.size(); j++)
		{
			if(points.get(j).getIs_best_path_for_sector() == 1)
			{
				if(!GeoMath.isInsideEllipse(points.get(j).getLat2(), points.get(j).getLng2(), foci2_lat, foci2_lng, foci1_lat, foci1_lng, aspectRatio))
				{
					if(selectPoints)
					{
						points.get(j).setIs_best_path_for_sector(0);						
					}
					else
					{
						returnPoints++;
					}
				}
			}
		}
		
		if(selectPoints)
		{
			(isochrones.get(iso)).setCalculatedIsochronePoints(points);
		}
		
		return returnPoints;
		
	}	

		
	/**
	 * updates best path and marks which points should be continued - remove those which are far to endpoint or to closest point or too far from start point
	 * @param xing 
	 * @param i 
	 */
	public void updateBestPathforSectorRemovePointsWayTooFar(int i, double factorDistMax, double factorDistMin, double factorDistStart, boolean drawAll, int xing)
	{
		// Works on the selected points of isochrone i, not the calculated ones, and clears
		// best-path flags by three distance rules and one heading rule. An empty selection returns
		// before any statistics are computed.
		if(isochrones == null)
			return;
	
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(i);
		if(isochrone == null)
			return;

		ArrayList<RoutingPoint> points = isochrone.getSelectedIsochronePoints();
		
		if(points.size() == 0)
			return;
		
		// loop to get average distance to finish
		double dist_sum = 0;
		// Upper starting bound for the minimum distance to finish, which is gathered in the same
		// pass as the sum and the maximum distance from start.
		double dist_min = 1000000;
		double dist_from_start_max = 0;
		
		
		for(int j = 0; j < points.size(); j++)
		{
			dist_sum += points.get(j).getDist_to_finish();
			if(points.get(j).getDist_to_finish() < dist_min)
			{
				dist_min = points.get(j).getDist_to_finish();
			}
			if(points.get(j).getDist_from_start() > dist_from_start_max)
			{
				dist_from_start_max = points.get(j).getDist_from_start();
			}
			
		}
		// Example: distances to finish of 40, 50 and 60 give an average of 50. With factorDistMax
		// 1.5, the first rule clears points above 75.
		double dist_avg = dist_sum / (double) points.size();
		
		// The three distance rules run only when drawAll is set and even the closest point is more
		// than 10 from the finish. Near the finish nothing is cleared by distance.
		if(drawAll && dist_min > 10)
		{
			for(int j = 0; j < points.size(); j++)
			{
				if(points.get(j).getDist_to_finish() > factorDistMax * dist_avg)
				{
					points.get(j).setIs_best_path_for_sector(0);
				}
			}
		}
		
		// Example: dist_min 20 and factorDistMin 2 clear every point farther than 40 from the
		// finish, so the remaining points stay within a band relative to the closest one.
		if(drawAll && dist_min > 10)
		{
			for(int j = 0; j < points.size(); j++)
			{
				if(points.get(j).getDist_to_finish() > factorDistMin * dist_min)
				{
					points.get(j).setIs_best_path_for_sector(0);
				}
			}
		}

		// Also needs the farthest point to be more than 10 from start. Example: a maximum of 100
		// and factorDistStart 0.8 clear points that have covered less than 80.
		if(drawAll && dist_min > 10 && dist_from_start_max > 10)
		{
			for(int j = 0; j < points.size(); j++)
			{
				if(points.get(j).getDist_from_start() < factorDistStart * dist_from_start_max)
				{
					points.get(j).setIs_best_path_for_sector(0);
				}
			}
		}
		
		
		// With xing set to 1, a point is cleared when GeoMath.getAngle2Directions between its
		// bearing sector and its course through water exceeds 160. This runs regardless of
		// drawAll.
		if(xing == 1)
		{
			for(int j = 0; j < points.size(); j++)
			{
				double diff =  GeoMath.getAngle2Directions(points.get(j).getBearing_sector(), points.get(j).getCourse_through_water());
				if(diff > 160)
				{
					points.get(j).setIs_best_path_for_sector(0);
				}
			}
	
		}
		
	}
	
	/**
	 * updates best path and marks which points should be continued - remove segments crossing other isochrones path
	 * @param legId 
	 * @param iso 
	 */
	public void updateBestPathforSectorRemoveSegmentsXingPreviousIsochroneOnes(int legId, int iso)
	{
		if(iso == 1) 
		{
			//can't cross in this case
			return; 
		}
		
		// Reads isochrone iso - 1 below, so iso must be at least 1. The leg check then decides
		// whether iso - 2 is read as well.
		if(isochrones == null)
			return;
	
		if(iso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+iso+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(iso);
		if(isochrone == null)
			return;

		ArrayList<RoutingPoint> points = isochrone.getCalculatedIsochronePoints();
		
		// Holds the selected points of up to two earlier isochrones. The current points' segments
		// are tested against all of them in one list.
		ArrayList<RoutingPoint> prevpoints = new ArrayList<RoutingPoint>();
		
		//update previous isochrone
		prevpoints.addAll(isochrones.get(iso-1).getSelectedIsochronePoints());

		//as well as the isochrone before for the same leg which has been found
		if(iso > 1 && (isochrones.get(iso-1).getLeg_id() == legId)) 
		{
			prevpoints.addAll(isochrones.get(iso-2).getSelectedIsochronePoints());
		}
	
		// Only points still marked best path are tested. A single crossing with any earlier
		// segment is enough to clear the flag, and flags are only cleared here, never set.
		for(int i = 0; i <points.size(); i++)
		{
			if(points.get(i).getIs_best_path_for_sector() == 1)
			{
				// check if the current point crosses some point in the previous isochrone
				for(int k = 0; k < prevpoints.size(); k++)
				{
					// A pair is tested only when both the latitude and the longitude of this
					// segment's start differ from the earlier segment's end. A segment that starts
					// where an earlier one ends would otherwise touch it at that shared point.
					if(points.get(i).getLat1() != prevpoints.get(k).getLat2() && points.get(i).getLng1() != prevpoints.get(k).getLng2())
					{
						if(GeoMath.intersects(points.get(i).getLat1(),points.get(i).getLng1(),points.get(i).getLat2(),points.get(i).getLng2(),
								prevpoints.get(k).getLat1(),prevpoints.get(k).getLng1(),prevpoints.get(k).getLat2(),prevpoints.get(k).getLng2()))
						{
							points.get(i).setIs_best_path_for_sector(0);							
						}
					}
				}
			}
		}
		
		(isochrones.get(iso)).setCalculatedIsochronePoints(points);
		
	}

	/**
	 * updates min endpoints for each sector but mark the are selected only best of them
	 * @param i
	 */
	public void updateMinEndDistforSector(int index, boolean drawPointsOnSea)
	{
		// For each distinct bearing sector, finds the qualifying calculated point nearest the
		// finish and sets the minimum-distance flag on the first point that has its path id. Flags
		// are only ever set to 1 here, so marks from earlier calls remain.
		if(isochrones == null)
			return;
	
		if(index >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+index+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(index);
		if(isochrone == null)
			return;

		ArrayList<Integer> sectors = new ArrayList<Integer>();
		
		ArrayList<RoutingPoint> points = isochrone.getCalculatedIsochronePoints();

		// A null list, for example after cleanUpIsochronePointsNotSelected, ends the method
		// without changes.
		if(points == null)
			return;
		
		//get all different sectors in the isochrone points
		for(int j = 0; j < points.size(); j++)
		{
			sectors.add(points.get(j).getBearing_sector());
		}
	
		// Removes duplicate sectors so each sector is handled once. HashSet order is unspecified,
		// but every sector is handled independently, so the order does not change the result.
		Set<Integer> sectoritems = new HashSet<Integer>(sectors);

		for(Integer secid : sectoritems) 
		{
			double dist_to_finish = 1000000;
			int pathid = 0;
			for(int j = 0; j < points.size(); j++)
			{
				// When drawPointsOnSea is false, a point with a non-zero lat3 or lng3 (a third
				// position) is excluded. When it is true, every point passes this test.
				int is_on_sea = 1;
				if(!drawPointsOnSea)
				{
					if(points.get(j).getLat3() != 0 || points.get(j).getLng3() != 0)
					{
						is_on_sea = 0;
					}
					
				}
					
				// A candidate must be in the current sector, at sea, have is_xing 0, pass the test
				// above and not be marked as a crossing segment by updateXingSegment.
				if(points.get(j).getBearing_sector() == secid && 
						points.get(j).getIs_at_sea() == 1 && 
						points.get(j).getIs_xing() == 0 && 
						is_on_sea == 1 && 
						!points.get(j).isXing_segment())
				{
					if(points.get(j).getDist_to_finish() < dist_to_finish)
					{
						dist_to_finish = points.get(j).getDist_to_finish();
						pathid = points.get(j).getPath_id();
					}
				}
			}
		
			for(int j = 0; j < points.size(); j++)
			{
				// The distance check skips sectors where no point qualified. Without it, pathid 0
				// would flag the first point whose path id is 0.
				if(dist_to_finish < 1000000 && points.get(j).getPath_id() == pathid)
				{
					points.get(j).setIs_dist_to_finish_min(1);
					break;
				}
			}
		}
		(isochrones.get(index)).setCalculatedIsochronePoints(points);
	}
	
	/**
	 * updates max start dist for each sector 
	 * @param i
	 * @param drawPointsOnSea
	 */
	public void updateMaxStartDistforSector(int index, boolean drawPointsOnSea)
	{
		// Mirrors updateMinEndDistforSector but picks, per sector, the qualifying point with the
		// largest distance from start and sets the maximum-distance flag. Unlike that method, it
		// has no guard for a null calculated list.
		if(isochrones == null)
			return;
	
		if(index >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+index+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(index);
		if(isochrone == null)
			return;
		
		ArrayList<Integer> sectors = new ArrayList<Integer>();
		
		ArrayList<RoutingPoint> points = isochrone.getCalculatedIsochronePoints();

		//get all different sectors in the isochrone points
		for(int j = 0; j < points.size(); j++)
		{
			sectors.add(points.get(j).getBearing_sector());
		}
	
		Set<Integer> sectoritems = new HashSet<Integer>(sectors);

		for(Integer secid : sectoritems) 
		{
			// Starting at 0 with a strict greater-than test means a point that has covered no
			// distance is never picked, and a sector whose points are all at 0 gets no flag.
			double dist_from_start = 0;
			int pathid = 0;
			for(int j = 0; j < points.size(); j++)
			{
				int is_on_sea = 1;
				if(!drawPointsOnSea)
				{
					if(points.get(j).getLat3() != 0 || points.get(j).getLng3() != 0)
					{
						is_on_sea = 0;
					}
					
				}
				
				if(points.get(j).getBearing_sector() == secid && 
						points.get(j).getDist_from_start() > dist_from_start && 
						points.get(j).getIs_at_sea() == 1 && 
						points.get(j).getIs_xing() == 0 && 
						is_on_sea == 1 && 
						!points.get(j).isXing_segment())
				{
						dist_from_start = points.get(j).getDist_from_start();
						pathid = points.get(j).getPath_id();
				}
			}
		
			for(int j = 0; j < points.size(); j++)
			{
				// Marks only the first point carrying the winning path id, then moves on to the
				// next sector.
				if(dist_from_start > 0 && points.get(j).getPath_id() == pathid)
				{
					points.get(j).setIs_dist_from_start_max(1);
					break;
				}
			}
		}
		(isochrones.get(index)).setCalculatedIsochronePoints(points);
	}

	/**
	 * updates at sea and crossing flags of the point with the given path id
	 */
	public void updatePointsIsAtSea(int iso, int pathId, int isAtSea, int isXing)
	{
		// Stops at the first calculated point whose path id equals pathId, so only one point
		// changes even if several share that id. When no point matches, nothing changes.
		if(isochrones == null)
			return;
	
		if(iso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+iso+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(iso);
		if(isochrone == null)
			return;

		ArrayList<RoutingPoint> points = isochrone.getCalculatedIsochronePoints();
		
		for(int j = 0; j < points.size(); j++)
		{
			if(points.get(j).getPath_id() == pathId)
			{
				points.get(j).setIs_at_sea(isAtSea);
				points.get(j).setIs_xing(isXing);
				// a point on land or crossing land is not continued
				if(points.get(j).getIs_at_sea() == 0 || points.get(j).getIs_xing() == 1)
				{
					points.get(j).setIs_best_path_for_sector(0);
				}
				break;
			}
		}
		
		(isochrones.get(iso)).setCalculatedIsochronePoints(points);
	}

	/**
	 * selects the points marked as best path, sorted by bearing sector
	 */
	public void updateSelectedPoints(int iso)
	{
		// Rebuilds the selected list from scratch, taking every calculated point with the
		// best-path flag, so a point cleared by an earlier filter drops out here.
		if(isochrones == null)
			return;
	
		if(iso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+iso+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(iso);
		if(isochrone == null)
			return;

		ArrayList<RoutingPoint> points = isochrone.getCalculatedIsochronePoints();
		ArrayList<RoutingPoint> selectedPoints = new ArrayList<RoutingPoint>();
		
		for(int j = 0; j < points.size(); j++)
		{
			if(points.get(j).getIs_best_path_for_sector() == 1)
			{
				selectedPoints.add(points.get(j));
			}
		}
		
		// Collections.sort is stable, so points in the same bearing sector keep their order from
		// the calculated list. The getters that search by sector depend on this order.
		Collections.sort(selectedPoints, new Comparator<RoutingPoint>() {
			@Override
			public int compare(RoutingPoint p1, RoutingPoint p2) {
				return Integer.valueOf(p1.getBearing_sector()).compareTo(Integer.valueOf(p2.getBearing_sector()));
			}
		});
		
		(isochrones.get(iso)).setSelectedIsochronePoints(selectedPoints);
	}
	
	/**
	 * updates segments to be removed as they cross paths (from te same isochrone)
	 * @param i
	 */
	public void updateXingSegment(int i)
	{
		// Marks points whose segments cross a nearby segment of the same isochrone. Of each
		// crossing pair, the one that has covered less distance from start is marked. Marks are
		// only set, never cleared.
		if(isochrones == null)
			return;
	
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(i);
		if(isochrone == null)
			return;
		
		// Each point is compared only with the next 299 points in list order. Pairs farther apart
		// than that are never checked, which bounds the work on large isochrones.
		int limit = 300;
		ArrayList<RoutingPoint> points = isochrone.getCalculatedIsochronePoints();
		// With an empty list, size - 1 is -1, so the loop does not run.
		for(int j =0; j < points.size()-1; j++)
		{
			for(int k = j+1; k < Math.min(j + limit,points.size()); k++)
			{
				// Once a point is marked it is skipped in later pairs, so one short segment cannot
				// knock out many others.
				if(!points.get(j).isXing_segment() && !points.get(k).isXing_segment())
				{
					// Pairs whose start latitude or start longitude is equal are not tested, which
					// skips segments sharing a start point.
					if(points.get(j).getLat1() != points.get(k).getLat1() && points.get(j).getLng1() != points.get(k).getLng1())
					{
						if( GeoMath.intersects(points.get(j).getLat1(),points.get(j).getLng1(),points.get(j).getLat2(),points.get(j).getLng2(),
								points.get(k).getLat1(),points.get(k).getLng1(),points.get(k).getLat2(),points.get(k).getLng2()))
						{
							// Example: distances from start of 30 for j and 35 for k mark j. On a
							// tie, k is marked.
							if(points.get(j).getDist_from_start() < points.get(k).getDist_from_start())
							{
								points.get(j).setXing_segment(true);
							}
							else
							{
								points.get(k).setXing_segment(true);
							}
						}					
					}
				}
			}		
		}
	}

	/**
	 * Finds which isochrone points in a sector have wind speed too high or too low
	 * @param index
	 */
	public void checkForWindSpeedLimits(int index)
	{
		// The preferences are read before any check, so a stored value that is not a number makes
		// Double.parseDouble throw even when limits are turned off.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		boolean is_limited = preferences.getBoolean("wind_limits", false);
		// The defaults, a minimum of 0 and a maximum of 60, clear nothing unless wind is negative
		// or above 60. Separate limits apply when the surface wind angle is at or below 90 and
		// when it is above it.
		double limit_up_a = Double.parseDouble(preferences.getString("min_wind_limit_up", "0"));
		double limit_down_a = Double.parseDouble(preferences.getString("min_wind_limit_down", "0"));
		double limit_up_b = Double.parseDouble(preferences.getString("max_wind_limit_up", "60"));
		double limit_down_b = Double.parseDouble(preferences.getString("max_wind_limit_down", "60"));
		
		
		if(!is_limited)
			return;
		
		if(isochrones == null)
			return;

		if(index >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+index+"/"+isochrones.size());
			return;
		}
		
		// This entry is used without a null check, unlike in most other methods.
		Isochrone isochrone = isochrones.get(index);
		
		ArrayList<RoutingPoint> points = isochrone.getSelectedIsochronePoints();
		for(int i = 0; i <points.size(); i++)
		{
			RoutingPoint p = points.get(i);
			double wind = p.getTrue_wind_speed();
			double dir = p.getSurface_wind_angle();
			
			// Example: with min_wind_limit_up 8, a point with wind 5 at angle 45 is cleared. The
			// same wind at angle 120 is judged against min_wind_limit_down instead.
			if(wind < limit_up_a && dir <= 90)
			{
				p.setIs_best_path_for_sector(0);	
			}

			if(wind < limit_down_a && dir > 90)
			{
				p.setIs_best_path_for_sector(0);	
			}

			if(wind > limit_up_b && dir <= 90)
			{
				p.setIs_best_path_for_sector(0);	
			}

			if(wind > limit_down_b && dir > 90)
			{
				p.setIs_best_path_for_sector(0);	
			}

		}
		
	}

	/**
	 * Finds which isochrone points have segments crossing the line drawn off a waypoint that must not be passed through
	 */
	public void checkForNonGoThroughWaypoints(int start_id, int end_id, Route route, int iso)
	{
		// Local copy of each selected point's path id and up to three positions, taken once so the
		// waypoint loop below reads plain fields.
		class PathSegment
		{
			int pathId;
			double lat1,lng1,lat2,lng2,lat3,lng3;  //segment start long lat, segment end, end x In sea long, lat
			
		}
		
		ArrayList<PathSegment> pointsList = new ArrayList<PathSegment>();
		
		ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
		List<Waypoint> allWaypoints = route.getWaypoints();
		// Looks at waypoints from start_id up to but not including end_id. Only those whose
		// altitude magnitude exceeds 1 are treated as waypoints not to be passed; the sign of the
		// altitude picks the side.
		for(int i=start_id; i<end_id;i++)
		{
			Waypoint wpt = allWaypoints.get(i);
			if(Math.abs(wpt.getAltitude()) > 1)
			{
				waypoints.add(allWaypoints.get(i));
			}
		}
		// Returns before touching the isochrones when no waypoint in the range has such an
		// altitude.
		if(waypoints.size() == 0)
			return;
		
		if(isochrones == null)
			return;

		if(iso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+iso+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(iso);
		
		ArrayList<RoutingPoint> points = isochrone.getSelectedIsochronePoints();
		for(int i = 0; i <points.size(); i++)
		{
			PathSegment p = new PathSegment();
			p.pathId = points.get(i).getPath_id();
			p.lat1 = points.get(i).getLat1();
			p.lng1 = points.get(i).getLng1(); 
			p.lat2 = points.get(i).getLat2();
			p.lng2 = points.get(i).getLng2();
			p.lat3 = points.get(i).getLat3();
			p.lng3 = points.get(i).getLng3();
			pointsList.add(p);
		}	
		
		for(Waypoint p : waypoints)
		{
		
			//calculate offset point from waypoint to create segment to look for intersection when select best segment		
			double d = GeoMath.loxo_bearing(route.getWaypoints().get(start_id).getLatitude(), route.getWaypoints().get(start_id).getLongitude(), route.getWaypoints().get(end_id).getLatitude(), route.getWaypoints().get(end_id).getLongitude());
			// The barrier length is the start-to-end distance, capped at 2000. Both start_id and
			// end_id must be valid indexes into the route's waypoints.
			double offset = Math.min(2000, GeoMath.distance( route.getWaypoints().get(start_id).getLatitude(), route.getWaypoints().get(start_id).getLongitude(), route.getWaypoints().get(end_id).getLatitude(), route.getWaypoints().get(end_id).getLongitude()));
			double a;
			// A negative altitude turns the leg bearing 90 degrees one way, otherwise 90 degrees
			// the other way. The barrier therefore runs perpendicular to the leg from the waypoint
			// toward the chosen side.
			if(p.getAltitude() < 0)
			{
				a = GeoMath.addDegrees(d, -90);				
			}
			else
			{
				a = GeoMath.addDegrees(d, 90);
			}
					
			// The barrier is the segment from the waypoint to this rhumb-line destination.
			Waypoint landWpt = GeoMath.loxo_destinationWpt(p.getLatitude(), p.getLongitude(), a, offset);
			
			for(PathSegment point : pointsList)
			{
				boolean intersects = GeoMath.intersects(p.getLatitude(), p.getLongitude(), landWpt.getLatitude(), landWpt.getLongitude(), point.lat1, 
						point.lng1, point.lat2, point.lng2);
				
				boolean intersects2 = false;
				boolean intersects3 = false;
				// A point with a non-zero lat3 also gets its two segments through the third
				// position tested. A zero lat3 means only the direct segment is checked.
				if(point.lat3 != 0)
				{
					intersects2 = GeoMath.intersects(p.getLatitude(), p.getLongitude(), landWpt.getLatitude(), landWpt.getLongitude(), point.lat1, 
							point.lng1, point.lat3, point.lng3);
					intersects3 = GeoMath.intersects(p.getLatitude(), p.getLongitude(), landWpt.getLatitude(), landWpt.getLongitude(), point.lat2, 
							point.lng2, point.lat3, point.lng3);
				}
				
				
				if(intersects || intersects2 || intersects3)
				{
					// Clears the flag on the isochrone's point looked up by path id, which changes
					// that point object itself.
					isochrone.getRoutingPoint(point.pathId).setIs_best_path_for_sector(0);;
				}			
			}
		}
		
	}

	/**
	 * updates best path and marks which points should be continued
	 * @param iso 
	 */
	public void updateBestPathforSectorForPivot(int iso)
	{
		// Uses the pivot stored in preferences. When some selected point of isochrone iso ends
		// within 0.0001 degrees of it, every other selected point loses its best-path flag,
		// keeping only the route through the pivot.
		if(isochrones == null)
			return;
	
		if(iso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+iso+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(iso);
		if(isochrone == null)
			return;

		// Preferences hold the pivot as floats. A pivot of exactly (0, 0) means no pivot is set.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		float pivotLat = preferences.getFloat("pivot_point_latitude", 0f);
		float pivotLng = preferences.getFloat("pivot_point_longitude", 0f);

		// return immediately no pivot point defined
		if(pivotLat == 0 && pivotLng == 0)
		{
			return;
		}
		
		// check if pivot point is in the isochrone - if not return 
		ArrayList<RoutingPoint> points = isochrone.getSelectedIsochronePoints();
		boolean is_found = false;

		// return immediately no points in isochrone
		if(points.size() == 0)
			return;
		
		
		for(int i = 0; i < points.size(); i++)
		{
			// The match needs both coordinates within 0.0001 degrees. Finding several matches
			// still counts as one hit.
			if(Math.abs(points.get(i).getLat2() - pivotLat) < 0.0001 && Math.abs(points.get(i).getLng2() - pivotLng) < 0.0001)
			{
				Log.v(LOG_TAG, "Found a pivot point in isochrone "+iso);
				is_found = true;
			}
		}
		// return immediately pivot point not in isochrone
		if(!is_found)
			return;
		
		
			for(int j = 0; j < points.size(); j++)
			{
				// Every point but the pivot (within 0.0001 degrees in latitude and longitude) is unflagged.
				if(Math.abs(points.get(j).getLat2() - pivotLat) >= 0.0001 || Math.abs(points.get(j).getLng2() - pivotLng) >= 0.0001)
				{
					points.get(j).setIs_best_path_for_sector(0);
				}
			}
		
		
	}
		
	/**
	 * Rebuilds the best route that ends at isochrone end. The winning point's path id string lists
	 * one path id per isochrone, and each is looked up in that isochrone's selected points.
	 */
	public void updateBestRoutePoints(int end)
	{
		if(isochrones == null)
			return;
	
		if(end >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+end+"/"+isochrones.size());
			return;
		}
		
		
		Isochrone isochrone = isochrones.get(end);
		if(isochrone == null)
			return;
		
		ArrayList<RoutingPoint> bestPoints = new ArrayList<RoutingPoint>();

		try {
			RoutingPoint bestPoint = getMinDistToFinishBestPoint(end);
			// Works only when the winning point has a non-empty path string; otherwise the stored
			// best route points and pathIdParts stay as they were.
			if (bestPoint.getPath_id_path() != null && !bestPoint.getPath_id_path().isEmpty()) {
				// Example: "3/7/12" gives parts for isochrones 0, 1 and 2, so the route takes the
				// selected point with path id 3 from isochrone 0, 7 from isochrone 1 and 12 from
				// isochrone 2.
				pathIdParts = getMinDistToFinishBestPoint(end).getPath_id_path().split("/");
				for (int i = 0; i <= end; i++) {
					Isochrone isochroneTemp = isochrones.get(i);

					// Isochrones beyond the number of parts add nothing. If several selected
					// points share an id, all of them are added.
					if (i < pathIdParts.length) {
						ArrayList<RoutingPoint> pointsTemp = isochroneTemp.getSelectedIsochronePoints();
						for (int k = 0; k < pointsTemp.size(); k++) {
							if (pointsTemp.get(k).getPath_id() == Integer.parseInt(pathIdParts[i]))
								bestPoints.add(pointsTemp.get(k));
						}
					}
				}

				(isochrones.get(end)).setBestRoutePoints(bestPoints);
			}
		} catch (NullPointerException e) {
			// A null anywhere in the walk is logged and the best route is left unchanged for this
			// call.
			Log.e(LOG_TAG, "NullPointerException " + e.getMessage());
		}
	}
		
	/**
	 * Turns the best route points of isochrone end into timed waypoints. A point with a third
	 * position yields two waypoints, otherwise one, and a final arrival waypoint follows. The list
	 * is stored even when it is empty.
	 */
	public void updateBestRoutePointsWithTackGybe(int end)
	{
		if(isochrones == null)
			return;
	
		if(end >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+end+"/"+isochrones.size());
			return;
		}
		
		Isochrone isochrone = isochrones.get(end);
		if(isochrone == null)
			return;
		
		ArrayList<WaypointRouting> tackGybePoints = new ArrayList<WaypointRouting>();
		

		// Waypoint names use this pattern in UTC with a literal Z, prefixed by a running counter
		// and an underscore.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH:mm'Z'"); // $NON-NLS-1$
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		ArrayList<RoutingPoint> bestRoutePoints = isochrone.getBestRoutePoints();
		int cnt = 1;
		if(bestRoutePoints.size() > 0)
		{
			
			// Starts at index 1, so the first best route point adds no waypoint of its own.
			for(int j = 1; j < bestRoutePoints.size(); j++)
			{
				RoutingPoint p = bestRoutePoints.get(j);
				
				// A non-zero third position splits the step into two parts: from position 1 to
				// position 3 using the fields suffixed 3, then from position 3 to position 2 using
				// the plain fields.
				if(p.getLat3() != 0 || p.getLng3() != 0)
				{
					// Distance divided by speed is taken as hours and times 3600 × 1000 gives
					// milliseconds back from the point's loop time. The small addend keeps zero
					// speed from dividing by zero. Example: distance 3 at speed 6 is 0.5 h, or
					// 1,800,000 ms earlier.
					long wptTime1 = (long) (p.getLoop_timenr() - p.getDistance_over_ground()/ (p.getSpeed_over_ground() + 0.00001d) * 3600 * 1000);
					// Also subtracts the time of the first part, so this is when the boat left
					// position 1. Example: 0.5 h on the second part plus 0.25 h on the first gives
					// 2,700,000 ms before the loop time.
					long wptTime2 = (long) (p.getLoop_timenr() - p.getDistance_over_ground()/ (p.getSpeed_over_ground() + 0.00001d) * 3600 * 1000 - p.getDistance_over_ground3() / (p.getSpeed_over_ground3() + 0.00001d) * 3600 * 1000);
	
					WaypointRouting wpt = new WaypointRouting();
					// The counter increases by one for each waypoint, so names stay unique and
					// ordered within one call.
					wpt.setName(cnt+"_"+ sdf.format(wptTime2));
					cnt++;
					wpt.setTimenr(wptTime2);
					wpt.setTimestamp(wpt.getTimenr());
					// This first waypoint sits at the segment start and carries the course, speed
					// and distance of the first part, whose fields are suffixed 3.
					wpt.setLatitude(p.getLat1());
					wpt.setLongitude(p.getLng1());
					wpt.setCourseOverGround(p.getCourse_over_ground3());
					wpt.setSpeedOverGround(p.getSpeed_over_ground3());
					wpt.setDistanceOverGround(p.getDistance_over_ground3());
					wpt.setTrueWindSpeed(p.getTrue_wind_speed());
					wpt.setTrueWindDirection(p.getTrue_wind_direction());
					wpt.setSurfaceWindAngle(p.getSurface_wind_angle());
					wpt.setDistToWaypoint(p.getInit_dist_to_finish());
					wpt.setIsMotoring(p.getIs_motoring());
					wpt.setCurrentSpeed(p.getCurrent_speed());
					wpt.setCurrentDirection(p.getCurrent_direction());
					wpt.setCourseThroughWater(p.getCourse_through_water3());
					wpt.setSpeedThroughWater(p.getSpeed_through_water());
					wpt.setRemDistToRouteEnd(p.getRem_distance_to_route_end());
					wpt.setTack(p.getTack());
					wpt.setSail_name(p.getSail_name());
					wpt.setIs_tack_penalty(p.getIs_tack_penalty());
					wpt.setIs_tack_inside_penalty(p.getIs_tack_inside_penalty());
					wpt.setIs_sail_change_penalty(p.getIs_sail_change_penalty());
					wpt.setHtsgw(p.getHtsgw());
					wpt.setWvdir(p.getWvdir());
					wpt.setWvper(p.getWvper());
					wpt.setSwdir(p.getSwdir());							
					if(p.is_crossed_sea()){
						wpt.setIsXSea(1);
					}else{
						wpt.setIsXSea(0);
					}						
					tackGybePoints.add(wpt);		

					// The second waypoint sits at the third position, at the later time, with the
					// plain course, speed and distance of the part that follows.
					wpt = new WaypointRouting();
					wpt.setName(cnt+"_"+ sdf.format(wptTime1));
					cnt++;
					wpt.setTimenr(wptTime1);
					wpt.setTimestamp(wpt.getTimenr());
					wpt.setLatitude(p.getLat3());
					wpt.setLongitude(p.getLng3());
					wpt.setCourseOverGround(p.getCourse_over_ground());
					wpt.setSpeedOverGround(p.getSpeed_over_ground());
					wpt.setDistanceOverGround(p.getDistance_over_ground());
					wpt.setTrueWindSpeed(p.getTrue_wind_speed());
					wpt.setTrueWindDirection(p.getTrue_wind_direction());
					wpt.setSurfaceWindAngle(p.getSurface_wind_angle());
					wpt.setDistToWaypoint(p.getInit_dist_to_finish3());
					wpt.setIsMotoring(p.getIs_motoring());
					wpt.setCurrentSpeed(p.getCurrent_speed());
					wpt.setCurrentDirection(p.getCurrent_direction());
					wpt.setCourseThroughWater(p.getCourse_through_water());
					wpt.setSpeedThroughWater(p.getSpeed_through_water());
					wpt.setRemDistToRouteEnd(p.getRem_distance_to_route_end());
					wpt.setTack(p.getTack());
					wpt.setSail_name(p.getSail_name());
					wpt.setIs_tack_penalty(p.getIs_tack_penalty());
					wpt.setIs_tack_inside_penalty(p.getIs_tack_inside_penalty());
					wpt.setIs_sail_change_penalty(p.getIs_sail_change_penalty());
					wpt.setHtsgw(p.getHtsgw());
					wpt.setWvdir(p.getWvdir());
					wpt.setWvper(p.getWvper());
					wpt.setSwdir(p.getSwdir());							
					if(p.is_crossed_sea()){
						wpt.setIsXSea(1);
					}else{
						wpt.setIsXSea(0);
					}						
					tackGybePoints.add(wpt);						
				}
				else
				{
					// Without a third position, one waypoint at the segment start is timed back
					// from the loop time by the single part.
					long wptTime1 = (long) (p.getLoop_timenr() - p.getDistance_over_ground()/ (p.getSpeed_over_ground() + 0.00001d) * 3600 * 1000);
					
					WaypointRouting wpt = new WaypointRouting();
					wpt.setName(cnt+"_"+ sdf.format(wptTime1));
					cnt++;
					wpt.setTimenr(wptTime1);
					wpt.setTimestamp(wpt.getTimenr());
					wpt.setLatitude(p.getLat1());
					wpt.setLongitude(p.getLng1());
					wpt.setCourseOverGround(p.getCourse_over_ground());
					wpt.setSpeedOverGround(p.getSpeed_over_ground());
					wpt.setDistanceOverGround(p.getDistance_over_ground());
					wpt.setTrueWindSpeed(p.getTrue_wind_speed());
					wpt.setTrueWindDirection(p.getTrue_wind_direction());
					wpt.setSurfaceWindAngle(p.getSurface_wind_angle());
					wpt.setDistToWaypoint(p.getInit_dist_to_finish());
					wpt.setIsMotoring(p.getIs_motoring());
					wpt.setCurrentSpeed(p.getCurrent_speed());
					wpt.setCurrentDirection(p.getCurrent_direction());
					wpt.setCourseThroughWater(p.getCourse_through_water());
					wpt.setSpeedThroughWater(p.getSpeed_through_water());
					wpt.setRemDistToRouteEnd(p.getRem_distance_to_route_end());
					wpt.setTack(p.getTack());
					wpt.setSail_name(p.getSail_name());
					wpt.setIs_tack_penalty(p.getIs_tack_penalty());
					wpt.setIs_tack_inside_penalty(p.getIs_tack_inside_penalty());
					wpt.setIs_sail_change_penalty(p.getIs_sail_change_penalty());
					wpt.setHtsgw(p.getHtsgw());
					wpt.setWvdir(p.getWvdir());
					wpt.setWvper(p.getWvper());
					wpt.setSwdir(p.getSwdir());							
					if(p.is_crossed_sea()){
						wpt.setIsXSea(1);
					}else{
						wpt.setIsXSea(0);
					}						
					tackGybePoints.add(wpt);						
				}				
			}
			
			// The arrival waypoint uses the last best route point's end position and its loop
			// time. It gets no name and no wind or speed data.
			RoutingPoint p = bestRoutePoints.get(bestRoutePoints.size()-1);
	        // add the arrival point
	        WaypointRouting wpt = new WaypointRouting();
			wpt.setLatitude(p.getLat2());
			wpt.setLongitude(p.getLng2());
			wpt.setRemDistToRouteEnd(p.getRem_distance_to_route_end());
			if(p.getRem_distance_to_route_end() < 0.1)
			{
				wpt.setTimenr(p.getLoop_timenr());
			}
			else
			{
				if(bestRoutePoints.size()-1 >= 2)
				{
					wpt.setTimenr(p.getLoop_timenr());
				}
				else
				{
					wpt.setTimenr(p.getLoop_timenr());
				}
			}		
			tackGybePoints.add(wpt);

		}
		
		(isochrones.get(end)).setBestRoutePointsWithTackGybe(tackGybePoints);
	}

	/**
	 * Among calculated points with the minimum-distance flag, returns the one nearest the finish,
	 * the first one on ties. With no flagged point or invalid input it returns a new default
	 * point, never null.
	 */
	public RoutingPoint getMinDistToFinishPoint(int bestIso)
	{
		RoutingPoint returnedPoint = new RoutingPoint();
		ArrayList<RoutingPoint> returnedPoints = new ArrayList<RoutingPoint>();
		
		if(this.isochrones == null)
			return returnedPoint;
	
		if(bestIso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+bestIso+"/"+isochrones.size());
			return returnedPoint;
		}
		
		Isochrone isochrone = isochrones.get(bestIso);
		if(isochrone == null)
			return returnedPoint;

		ArrayList<RoutingPoint> bestPoints = isochrone.getCalculatedIsochronePoints();
		double minDist = 1000000;
		
		for(int j = 0; j < bestPoints.size(); j++)
		{
			if(bestPoints.get(j).getIs_dist_to_finish_min() == 1)
			{
				if(bestPoints.get(j).getDist_to_finish() < minDist)
				{
					minDist = bestPoints.get(j).getDist_to_finish();
					returnedPoint = bestPoints.get(j);
				}
			}
		}
		
		return returnedPoint;
	}

	/**
	 * Like getMinDistToFinishPoint, but first limits the search to flagged points still marked
	 * best path. Only if none exists does it fall back to all flagged points.
	 * updateBestRoutePoints uses this to pick the route's end.
	 */
	public RoutingPoint getMinDistToFinishBestPoint(int bestIso)
	{
		RoutingPoint returnedPoint = new RoutingPoint();
		ArrayList<RoutingPoint> returnedPoints = new ArrayList<RoutingPoint>();

		if(this.isochrones == null)
			return returnedPoint;

		if(bestIso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+bestIso+"/"+isochrones.size());
			return returnedPoint;
		}

		Isochrone isochrone = isochrones.get(bestIso);
		if(isochrone == null)
			return returnedPoint;

		ArrayList<RoutingPoint> bestPoints = isochrone.getCalculatedIsochronePoints();
		double minDist = 1000000;
		boolean pointFound = false;

		for(int j = 0; j < bestPoints.size(); j++)
		{
			if(bestPoints.get(j).getIs_dist_to_finish_min() == 1)
			{
				if(bestPoints.get(j).getIs_best_path_for_sector() == 1) {
					if (bestPoints.get(j).getDist_to_finish() < minDist) {
						minDist = bestPoints.get(j).getDist_to_finish();
						returnedPoint = bestPoints.get(j);
						pointFound = true;
					}
				}
			}
		}

		// minDist is still at its starting bound here, because the first pass found nothing, so
		// the fallback searches with the full range.
		if(!pointFound) {
			for (int j = 0; j < bestPoints.size(); j++) {
				if(bestPoints.get(j).getIs_dist_to_finish_min() == 1) {
					if (bestPoints.get(j).getDist_to_finish() < minDist) {
						minDist = bestPoints.get(j).getDist_to_finish();
						returnedPoint = bestPoints.get(j);
					}
				}
			}
		}

		return returnedPoint;
	}

	/**
	 * Sums distance over ground of the last isochrone's tack/gybe waypoints whose motoring value
	 * equals 1.0. It reads the list filled by updateBestRoutePointsWithTackGybe.
	 */
	public double getMotoringDistance()
	{
		double dist = 0;
		if(isochrones == null)
			return dist;
		ArrayList<WaypointRouting> points = isochrones.get(isochrones.size()-1).getBestRoutePointsWithTackGybe();
		for(int i =0; i<points.size(); i++)
		{
			if(points.get(i).getIsMotoring() == 1.0)
			{
				dist += points.get(i).getDistanceOverGround();
			}
		}
		return dist;
	}
	

	/**
	 * Sums distance over ground of every tack/gybe waypoint of the last isochrone. The arrival
	 * waypoint has no distance set and adds only its default.
	 */
	public double getOverallSailedDistance()
	{
		double dist = 0;
		if(isochrones == null)
			return dist;
		ArrayList<WaypointRouting> points = isochrones.get(isochrones.size()-1).getBestRoutePointsWithTackGybe();
		for(int i =0; i<points.size(); i++)
		{
			dist += points.get(i).getDistanceOverGround();			
		}
		return dist;
	}

	/**
	 * Returns the earliest loop time among selected points of isochrone bestIso that lie within
	 * 0.05 of the finish, or 0 when none do. Invalid input returns the large sentinel instead of
	 * 0.
	 */
	public long getBestRouteTime(int bestIso)
	{
		if(this.isochrones == null)
			return 1000000000000000000L;
	
		if(bestIso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+bestIso+"/"+isochrones.size());
			return 1000000000000000000L;
		}
		
		Isochrone isochrone = isochrones.get(bestIso);
		if(isochrone == null)
			return 1000000000000000000L;

		ArrayList<RoutingPoint> points = isochrone.getSelectedIsochronePoints();
		long timenr = 1000000000000000000L;
		
		for(int j = 0; j < points.size(); j++)
		{
			// Using less than or equal lets a later point with the same time replace an earlier
			// one, which does not change the result.
			if(points.get(j).getLoop_timenr() <= timenr && points.get(j).getDist_to_finish() < 0.05)
			{
					timenr = points.get(j).getLoop_timenr();
			}
		}
		
		if(timenr == 1000000000000000000L)
			return 0;
		
		return timenr;
	}
	
	/**
	 * The wind getters read the last isochrone's best route points and skip the first and last
	 * entries. Example: with 5 points only indexes 1 to 3 count, so with 2 or fewer points the
	 * starting value is returned.
	 */
	public double getMaxTrueWindSpeed()
	{
		if(isochrones == null)
			return 0;
		
		ArrayList<RoutingPoint> points = new ArrayList<RoutingPoint>();
		
		points = isochrones.get(isochrones.size()-1).getBestRoutePoints();
		
		if(points == null)
			return 0;
		
		double wind = 0;
		
		for(int j = 1; j < points.size()-1; j++)
		{
			if(points.get(j).getTrue_wind_speed() > wind)
			{
			   wind = points.get(j).getTrue_wind_speed();
			}
		}
		
		return wind;
	}
	
	public double getMinTrueWindSpeed()
	{
		if(isochrones == null)
			return 0;
		
		ArrayList<RoutingPoint> points = new ArrayList<RoutingPoint>();
		
		points = isochrones.get(isochrones.size()-1).getBestRoutePoints();
		
		if(points == null)
			return 0;
		
		// Starts high so any real speed is lower. With fewer than 3 points, 10000 itself is
		// returned.
		double wind = 10000;
		
		for(int j = 1; j < points.size()-1; j++)
		{
			if(points.get(j).getTrue_wind_speed() < wind)
			{
			   wind = points.get(j).getTrue_wind_speed();
			}
		}
		
		return wind;
	}

	public double getAvgTrueWindSpeed()
	{
		if(isochrones == null)
			return 0;
		
		ArrayList<RoutingPoint> points = new ArrayList<RoutingPoint>();
		
		points = isochrones.get(isochrones.size()-1).getBestRoutePoints();
		
		if(points == null)
			return 0;

		if(points.size() == 0)
			return 0;
		
		double wind = 0;
		
		for(int j = 1; j < points.size()-1; j++)
		{
			wind += points.get(j).getTrue_wind_speed();
		}
		
		// Divides by the number of inner points with a floor of 1. Example: 5 points with inner
		// speeds 10, 12 and 14 give 36 / 3 = 12.
		return wind/(double) Math.max(1, points.size()-2);
	}

	/**
	 * Takes the plain numeric maximum of directions, with no wrap-around at 360.
	 */
	public double getMaxTrueWindDirection()
	{
		if(isochrones == null)
			return 0;
		
		ArrayList<RoutingPoint> points = new ArrayList<RoutingPoint>();
		
		points = isochrones.get(isochrones.size()-1).getBestRoutePoints();
		
		if(points == null)
			return 0;
		
		double direction = 0;
		
		for(int j = 1; j < points.size()-1; j++)
		{
			if(points.get(j).getTrue_wind_direction() > direction)
			{
				direction = points.get(j).getTrue_wind_direction();;
			}
		}
		return direction;
	}
	
	public double getMinTrueWindDirection()
	{
		if(isochrones == null)
			return 0;
		
		ArrayList<RoutingPoint> points = new ArrayList<RoutingPoint>();
		
		points = isochrones.get(isochrones.size()-1).getBestRoutePoints();
		
		if(points == null)
			return 0;
		
		double direction = 10000;
			
		for(int j = 1; j < points.size()-1; j++)
		{
			if(points.get(j).getTrue_wind_direction() < direction)
			{
			   direction = points.get(j).getTrue_wind_direction();;
			}
		}
		return direction;
	}

	/**
	 * Averages directions as plain numbers, so 350 and 10 give 180 rather than a direction near
	 * north.
	 */
	public double getAvgTrueWindDirection()
	{
		if(isochrones == null)
			return 0;
		
		ArrayList<RoutingPoint> points = new ArrayList<RoutingPoint>();
		
		points = isochrones.get(isochrones.size()-1).getBestRoutePoints();
		
		if(points == null)
			return 0;

		if(points.size() == 0)
			return 0;

	
		double direction = 0;
		
		for(int j = 1; j < points.size()-1; j++)
		{
			direction += points.get(j).getTrue_wind_direction();
		}
		return direction/(double) Math.max(1, points.size()-2);
		
	}

	/**
	 * Unlike the wind getters, this includes the first point and skips only the last. Example: 4
	 * points average indexes 0 to 2, dividing by 3.
	 */
	public double getAvgSurfaceWindAngle()
	{
		if(isochrones == null)
			return 0;
		
		ArrayList<RoutingPoint> points = new ArrayList<RoutingPoint>();
		
		points = isochrones.get(isochrones.size()-1).getBestRoutePoints();
		
		if(points == null)
			return 0;

		if(points.size() == 0)
			return 0;
	
		double angle = 0;
		
		for(int j = 0; j < points.size()-1; j++)
		{
			angle += points.get(j).getSurface_wind_angle();
		}
		return angle/(double) Math.max(1, points.size()-1);
		
	}

	/**
	 * Returns {lat2, lng2} of the first selected point in bearing sector j of isochrone i, or {0,
	 * 0} when none matches or the input is invalid.
	 */
	public double[] getPoint(int i, int j)
	{
		double[] return_point = new double[2];
		return_point[0] = 0;
		return_point[1] = 0;
		
		if(isochrones == null)
			return return_point;
	
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return return_point;
		}
		
		Isochrone isochrone = isochrones.get(i);
		if(isochrone == null)
			return return_point;

		ArrayList<RoutingPoint> points = isochrone.getSelectedIsochronePoints();
		
		for(int k = 0; k < points.size(); k++)
		{
			if(points.get(k).getBearing_sector() == j)
			{
				return_point[0] = points.get(k).getLat2();
				return_point[1] = points.get(k).getLng2();
				break;
			}
		}
		return return_point;
		
	}

	/**
	 * Returns the surface wind angle of the first selected point in sector j, or 0 when none
	 * matches.
	 */
	public double getSWA(int i, int j)
	{
		double swa = 0;
			
		if(isochrones == null)
			return swa;
	
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return swa;
		}
		
		Isochrone isochrone = isochrones.get(i);
		if(isochrone == null)
			return swa;

		ArrayList<RoutingPoint> points = isochrone.getSelectedIsochronePoints();
		
		for(int k = 0; k < points.size(); k++)
		{
			if(points.get(k).getBearing_sector() == j)
			{
				swa = points.get(k).getSurface_wind_angle();
				break;
			}
		}
		return swa;
	}
	
	/**
	 * Returns the tack of the first selected point in sector j, or -1 when none matches or the
	 * input is invalid.
	 */
	public int getTack(int i, int j)
	{
		int tack = -1;
			
		if(isochrones == null)
			return tack;
	
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return tack;
		}
		
		Isochrone isochrone = isochrones.get(i);
		if(isochrone == null)
			return tack;

		ArrayList<RoutingPoint> points = isochrone.getSelectedIsochronePoints();
		
		for(int k = 0; k < points.size(); k++)
		{
			if(points.get(k).getBearing_sector() == j)
			{
				tack = points.get(k).getTack();
				break;
			}
		}
		return tack;
	}

	/**
	 * Returns the sail name of the first selected point in sector j, or an empty string when none
	 * matches.
	 */
	public String getSailName(int i, int j)
	{
		String sailName = "";

		if(isochrones == null)
			return sailName;

		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return sailName;
		}

		Isochrone isochrone = isochrones.get(i);
		if(isochrone == null)
			return sailName;

		ArrayList<RoutingPoint> points = isochrone.getSelectedIsochronePoints();

		for(int k = 0; k < points.size(); k++)
		{
			if(points.get(k).getBearing_sector() == j)
			{
				sailName = points.get(k).getSail_name();
				break;
			}
		}
		return sailName;
	}

	/**
	 * The loop does not stop at a match, so the last selected point in sector j sets the returned
	 * bearing path.
	 */
	public String getPath(int i, int j)
	{
		String path = "";
			
		if(isochrones == null)
			return path;
	
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return path;
		}
		
		Isochrone isochrone = isochrones.get(i);
		if(isochrone == null)
			return path;

		ArrayList<RoutingPoint> points = isochrone.getSelectedIsochronePoints();
		
		for(int k = 0; k < points.size(); k++)
		{
			if(points.get(k).getBearing_sector() == j)
			{
				path = points.get(k).getBearing_path();
			}
		}
		return path;
	}

    /**
     * Draws the stored pivot as a map pin. The float degrees are converted to integer
     * microdegrees, and nothing is drawn when both are 0, which means no pivot is set.
     */
    public void drawVrPivotPoint () 
    {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
            int pp_lat = (int) (preferences.getFloat("pivot_point_latitude",0) * 1E6);
            int pp_long = (int) (preferences.getFloat("pivot_point_longitude",0) * 1E6);
            
            Context context = SailGribApp.getAppContext();
            Drawable drawable = context.getResources().getDrawable(R.drawable.pin_waypoint);           

            if (pp_lat != 0 || pp_long != 0) {
                MyItemizedOverlay itemizedOverlay = new MyItemizedOverlay(drawable, mapView);
                mapView.getOverlays().add(itemizedOverlay);
                // Each call adds a new overlay holding one item, so repeated calls stack pins at
                // the same place.
                itemizedOverlay.addItem(new GeoPoint(pp_lat, pp_long), "pivot", "pivot", 0.0, 0);
            }
    }

	/**
	 * Like getPath, this returns the path id string of the last selected point in sector j, the
	 * same format updateBestRoutePoints splits on "/".
	 */
	public String getPathIdPath(int i, int j)
	{
		String path = "";
			
		if(isochrones == null)
			return path;
	
		if(i >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+i+"/"+isochrones.size());
			return path;
		}
		
		Isochrone isochrone = isochrones.get(i);
		if(isochrone == null)
			return path;

		ArrayList<RoutingPoint> points = isochrone.getSelectedIsochronePoints();
		
		for(int k = 0; k < points.size(); k++)
		{
			if(points.get(k).getBearing_sector() == j)
			{
				path = points.get(k).getPath_id_path();
			}
		}
		return path;
	}
	
	/**
	 * Counts calculated points still marked best path in isochrone iso. It dereferences the entry
	 * and its list without null checks.
	 */
	public int getSectorCount(int iso)
	{
		int counter = 0;
		
		if(isochrones == null)
			return 0;
		
		if(iso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+iso+"/"+isochrones.size());
			return 0;
		}
		
		Isochrone isochrone = isochrones.get(iso);

		ArrayList<RoutingPoint> points = new ArrayList<RoutingPoint>();
		points = isochrone.getCalculatedIsochronePoints();
		
		for(int j = 0; j < points.size(); j++)
		{
			if(points.get(j).getIs_best_path_for_sector() == 1)
			{
				counter++;
			}
		}
		
		return counter;
	}
	
	/**
	 * Returns the bearing sectors of points picked by type: 0 for points without the
	 * minimum-distance flag, 1 for points with it, 2 for best-path points, any other value for all
	 * points. grouped picks the calculated list, otherwise the selected list.
	 */
	public int[] getBearingSectors(int iso, int type, boolean grouped)
	{
		if(isochrones == null)
			return null;
	
		if(iso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+iso+"/"+isochrones.size());
			return null;
		}
		
		Isochrone isochrone = isochrones.get(iso);

		ArrayList<RoutingPoint> points;

		if(grouped) {
			points = isochrone.getCalculatedIsochronePoints();
		}
		else
		{
			points = isochrone.getSelectedIsochronePoints();
		}

		ArrayList<Integer> sectorList = new ArrayList<Integer>();
		
		RoutingPoint p;

		for(int j = 0; j < points.size(); j++)
		{
			p = points.get(j);
			
			if(type == 0)
			{
				if(p.getIs_dist_to_finish_min() == 0)
					sectorList.add(p.getBearing_sector());
			}
			else if(type == 1)
			{
				if(p.getIs_dist_to_finish_min() == 1)
					sectorList.add(p.getBearing_sector());
			}
			else if(type == 2)
			{
				if(p.getIs_best_path_for_sector() == 1)
					sectorList.add(p.getBearing_sector());
			}
			else
			{
				sectorList.add(p.getBearing_sector());
			}
		}
		
		// Copies into a primitive array in list order, so repeated sectors repeat in the result.
		int sectors[] = new int[sectorList.size()]; 
		
		for(int k =0; k < sectorList.size(); k++)
		{
			sectors[k] = sectorList.get(k);
		}
		
		return sectors;
	}

	/**
	 * Returns the smallest distance to finish among the selected points of isochrone bestIso, or 0
	 * when there are none or the input is invalid.
	 */
	public double getMinDistToEnd(int bestIso) {

		double dist = 0;

		if(this.isochrones == null)
			return dist;

		if(bestIso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+bestIso+"/"+isochrones.size());
			return dist;
		}

		Isochrone isochrone = isochrones.get(bestIso);
		if(isochrone == null)
			return dist;

		ArrayList<RoutingPoint> bestPoints = isochrone.getSelectedIsochronePoints();

		dist = 1000000;
		for(int j = 0; j < bestPoints.size(); j++)
		{
			if(bestPoints.get(j).getDist_to_finish() < dist)
			{
				dist = bestPoints.get(j).getDist_to_finish();
			}
		}

		// Still at the starting bound means no point was read, so 0 is returned instead.
		if(dist == 1000000)
			return 0;

		return dist;
	}

	/**
	 * Returns the leg for pivot point or 0 if it cannot be found
	 * @param bestIso
	 */
	public int getLegForPivot(int bestIso)
	{
		// 0 doubles as the "not found" result, so a pivot found on a leg whose id is 0 cannot be
		// told apart from no match.
		int legId = 0;
		if(isochrones == null)
			return legId;

		if(bestIso >= isochrones.size())
		{
			Log.w(LOG_TAG,"Trying to access a non valid isochrone"+bestIso+"/"+isochrones.size());
			return legId;
		}

		Isochrone isochrone = isochrones.get(bestIso);
		if(isochrone == null)
			return legId;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		double pivotLat = (double) preferences.getFloat("pivot_point_latitude",0);
		double pivotLng = (double) preferences.getFloat("pivot_point_longitude",0);

		// return immediately no pivot point defined
		if(pivotLat == 0 && pivotLng == 0)
		{
			return legId;
		}

		ArrayList<RoutingPoint> selectedPoints = isochrone.getSelectedIsochronePoints();

		// return immediately no points in isochrone
		if(selectedPoints.size() == 0)
			return legId;

		for(int i = 0; i < selectedPoints.size(); i++)
		{
			// Uses the same 0.0001-degree match on end coordinates as
			// updateBestPathforSectorForPivot. The first matching point gives the leg.
			if((Math.abs(selectedPoints.get(i).getLat2() - pivotLat) < 0.0001) && (Math.abs(selectedPoints.get(i).getLng2() - pivotLng) < 0.0001))
			{
				legId = selectedPoints.get(i).getLeg_id();
				Log.v(LOG_TAG, "Found a pivot point in isochrone "+bestIso +" in leg " + legId);
				break;
			}
		}

		return legId;
	}
}
