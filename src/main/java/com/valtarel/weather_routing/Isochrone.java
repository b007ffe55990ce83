/*
 * Holds one isochrone of a routing leg as lists of routing points and answers queries over them.
 * Candidate points are appended to calculatedIsochronePoints one by one, while the selected and
 * best-route lists are replaced whole through setters, which store the caller's list reference.
 * Sector and finish queries scan the calculated list linearly, distance-to-waypoint queries read
 * the last best-route point, and start and end times come from the first selected point. Most
 * queries on an empty list return a neutral value such as 0, -1 or 1000000.0 instead of throwing.
 */
package com.valtarel.weather_routing;

import android.util.Log;

import com.valtarel.paid.GeoMath;

import java.util.ArrayList;

public class Isochrone {
	public static final String LOG_TAG = Isochrone.class.getSimpleName();
	public int isochroneId;
	public int legId;
	/**
	 * Every candidate point given to addRoutingPoint; the sector and finish scans and
	 * removeCalculatedIsochronePoint all work on this list.
	 */
	public ArrayList<RoutingPoint> calculatedIsochronePoints;
	/**
	 * Source of the start time, end time and sector count; those getters null-check it because
	 * setSelectedIsochronePoints may store null.
	 */
	public ArrayList<RoutingPoint> selectedIsochronePoints;
	public ArrayList<RoutingPoint> bestRoutePoints;
	public ArrayList<WaypointRouting> bestRoutePointsWithTackGybe;
	/**
	 * Changed only through its setter; nothing here keeps it equal to
	 * calculatedIsochronePoints.size().
	 */
	public int calculatedPointsCount = 0;
	public boolean isVrShift;
	public double hourSinceShift;
	/**
	 * All four lists start empty, so the getters return non-null lists until a setter stores null.
	 */
	public Isochrone(int isochroneId, int legId) {
		this.isochroneId = isochroneId;
		this.legId = legId;
		this.calculatedIsochronePoints = new ArrayList<RoutingPoint>();
		this.selectedIsochronePoints = new ArrayList<RoutingPoint>();
		this.bestRoutePoints = new ArrayList<RoutingPoint>();
		this.bestRoutePointsWithTackGybe = new ArrayList<WaypointRouting>();
		this.isVrShift = false;
		this.hourSinceShift = 0;
	}
	
	public void addRoutingPoint(RoutingPoint routingPoint) {
    	calculatedIsochronePoints.add(routingPoint);
    }
	/**
	 * Sums GeoMath.distance over each consecutive pair of selected points in list order and
	 * divides by the number of gaps. For example, three points with gaps 4 and 6 give (4+6)/2 = 5.
	 * Fewer than two points give 0.
	 */
	public double getAverageDistanceBetweenSelectedIsochronePoints() {
		double averageDistance = 0;
		if (selectedIsochronePoints.size()== 0 || selectedIsochronePoints.size()==1){
    		averageDistance = 0;
    	}
    	else {
    		for (int iIC = 0; iIC<(selectedIsochronePoints.size()-1); iIC++) {
        		averageDistance += GeoMath.distance(selectedIsochronePoints.get(iIC).getLat2(), selectedIsochronePoints.get(iIC).getLng2(), selectedIsochronePoints.get(iIC+1).getLat2(), selectedIsochronePoints.get(iIC+1).getLng2());
        	}
    		averageDistance = averageDistance /(selectedIsochronePoints.size()-1);
    	}
		return averageDistance;
	}
	public ArrayList<RoutingPoint> getBestRoutePoints() {
		return bestRoutePoints;
	}

	public ArrayList<WaypointRouting> getBestRoutePointsWithTackGybe() {
		return bestRoutePointsWithTackGybe;
	}

	public ArrayList<RoutingPoint> getCalculatedIsochronePoints() {
		return calculatedIsochronePoints;
	}
	public int getCalculatedPointsCount() {
		return calculatedPointsCount;
	}
	/**
	 * Returns the last best route point, or null when that list is empty.
	 */
	public RoutingPoint getClosetPoint() {
		RoutingPoint closestPoint = null;
		if (getBestRoutePoints().size() > 0) {
			closestPoint = getBestRoutePoints().get(getBestRoutePoints().size()-1);
		}
		return closestPoint;
	}
	public double getDistanceFromStart() {
		double distance = 0;
		if (getBestRoutePoints().size() == 0) {
			// No best route points
			distance = 0;
		} else {
			distance = getBestRoutePoints().get(getBestRoutePoints().size()-1).getDist_from_start();
		}
		return distance;
	}
	/**
	 * Keeps the first point of the sector with the strictly greatest distance from start, so ties
	 * go to the earlier index. Because the running maximum starts at 0, a point at distance 0 or
	 * less never qualifies, and such a sector yields -1 just as an empty list does.
	 */
	public int getDistanceFromStartMaxIndex(int bearingSector) {
		int maxDistanceIndex = -1;
		int totalCount = calculatedIsochronePoints.size();
		if(totalCount == 0) {
			maxDistanceIndex = -1;
		}
		else {
			double maxDistFromStart = 0;
			for(int i=0; i<totalCount; i++) {
				if((calculatedIsochronePoints.get(i).getBearing_sector() == bearingSector)&&(calculatedIsochronePoints.get(i).getDist_from_start() > maxDistFromStart)) {
					maxDistFromStart = calculatedIsochronePoints.get(i).getDist_from_start();
					maxDistanceIndex = i;
				}
			}
		}
		return maxDistanceIndex;
	}
	/**
	 * Uses the same scan as getDistanceFromStartMaxIndex but returns the path id. An empty list
	 * gives 0, which differs from the value for a sector that is simply not found.
	 */
	public int getDistanceFromStartMaxPathId(int bearingSector) {
		int pathIdDistFromStart = 0;
		int totalCount = calculatedIsochronePoints.size();
		if(totalCount == 0) {
			pathIdDistFromStart = 0;
		}
		else {
			// -1 when no point of this sector is found
			pathIdDistFromStart = -1;
			double maxDistFromStart = 0;
			for(int i=0; i<calculatedIsochronePoints.size(); i++) {
				if((calculatedIsochronePoints.get(i).getBearing_sector() == bearingSector)&&(calculatedIsochronePoints.get(i).getDist_from_start() > maxDistFromStart)) {
					maxDistFromStart = calculatedIsochronePoints.get(i).getDist_from_start();
					pathIdDistFromStart = calculatedIsochronePoints.get(i).getPath_id();
				}
			}
		}
		return pathIdDistFromStart ;
	}
	/**
	 * 1000000.0 is both the empty-list result and the starting bound, so a point at or beyond that
	 * distance never lowers it.
	 */
	public double getDistanceToEndMin() {
		double leastDistanceToEnd = 1000000.0;
		int totalCount = calculatedIsochronePoints.size();
		if(totalCount == 0) {
			leastDistanceToEnd = 1000000.0;
		}
		else {
			for(int i=0; i<totalCount; i++) {
				if(calculatedIsochronePoints.get(i).getDist_to_finish() < leastDistanceToEnd) {
					leastDistanceToEnd = calculatedIsochronePoints.get(i).getDist_to_finish();
				}
			}
		}
		return leastDistanceToEnd;
	}
	/**
	 * Ties keep the earliest index. The result is -1 when the list is empty or every
	 * dist_to_finish is at least 1000000.0.
	 */
	public int getDistanceToEndMinIndex() {
		int minDistanceToEndIndex = -1;
		int totalCount = calculatedIsochronePoints.size();
		if(totalCount == 0) {
			minDistanceToEndIndex = -1;
		}
		else {
			double minDistanceToEnd = 1000000.0;
			for(int i=0; i<totalCount; i++) {
				if(calculatedIsochronePoints.get(i).getDist_to_finish() < minDistanceToEnd) {
					minDistanceToEnd = calculatedIsochronePoints.get(i).getDist_to_finish();
					minDistanceToEndIndex = i;
				}
			}
		}
		return minDistanceToEndIndex;
	}
	public double getDistanceToWaypoint() {
		double distance = 0;
		if (getBestRoutePoints().size() == 0) {
			// No best route points
			distance = 0;
			Log.w(LOG_TAG, "getBestRoutePoints().size()==0");
		} else {
			distance = getBestRoutePoints().get(getBestRoutePoints().size()-1).getDist_to_finish();
		}
		return distance;
	}
	public long getEndTime() {
		long endTime;
		if(selectedIsochronePoints==null){
			endTime = 0;
			return endTime;
		}
		else if (selectedIsochronePoints.size() == 0) {
			Log.w(LOG_TAG, "selectedIsochronePoints.size()==0");
			endTime = 0;
			return endTime;
		} else {
			// Scales incr_time by 60000, truncates the product to long and adds it to loop_timenr.
			// For example, incr_time 30 adds 1,800,000.
			endTime = selectedIsochronePoints.get(0).getLoop_timenr() + (long) (selectedIsochronePoints.get(0).getIncr_time()*60000.0);
			return endTime;
		}
	}
	public double getHourSinceShift() {
		return hourSinceShift;
	}

	public int getIsochrone_id() {
		return isochroneId;
	}

	public int getLeg_id() {
		return legId;
	}
	/**
	 * Requires at least one best route point. With an empty list the index is -1 and get throws.
	 */
	public double getRemainingDistanceToEnd() {
		return getBestRoutePoints().get(getBestRoutePoints().size()-1).getRem_distance_to_route_end();
	}

	/**
	 * Returns the first calculated point with a matching path id. When none matches, it returns a
	 * newly constructed RoutingPoint instead of null, so a miss cannot be detected by a null
	 * check.
	 */
	public RoutingPoint getRoutingPoint(int routingPointId) {
		RoutingPoint selectedPoint = new RoutingPoint();
		for(int j=0; j<calculatedIsochronePoints.size(); j++) {
			if(calculatedIsochronePoints.get(j).getPath_id() == routingPointId) {
				selectedPoint = calculatedIsochronePoints.get(j);
				break;
			}
		}
		return selectedPoint;
	}
	/**
	 * @return the sectorCount
	 */
	public int getSectorCount() {
		// Counts the selected points, one per sector, and returns 0 when the list is null.
		int sectorCount;
		if(selectedIsochronePoints==null) {
			sectorCount = 0;
			return sectorCount;
		}
		else
		{
			sectorCount = selectedIsochronePoints.size();
			return sectorCount;
		}
	}
	/**
	 * @return the selectedIsochronePoints
	 */
	public ArrayList<RoutingPoint> getSelectedIsochronePoints() {
		return selectedIsochronePoints;
	}

	public long getStartTime() {
		long startTime;
		if(selectedIsochronePoints==null){
			startTime = 0;
			return startTime;
		}
		else if (selectedIsochronePoints.size() == 0) {
			Log.w(LOG_TAG, "selectedIsochronePoints.size()==0");
			startTime = 0;
			return startTime;
		} else {
			startTime = selectedIsochronePoints.get(0).getLoop_timenr();
			return startTime;
		}
	}

	public boolean isVrShift() {
		return isVrShift;
	}
	/**
	 * A rank at or past the end is ignored. A negative rank still reaches remove, which throws
	 * IndexOutOfBoundsException.
	 */
	public void removeCalculatedIsochronePoint(int rank) {
		int totalCount = calculatedIsochronePoints.size();
		if (totalCount == 0) {
			return;
		}
		if (rank >= totalCount) {
			return;
		}
		calculatedIsochronePoints.remove(rank);
	}

	public void setBestRoutePoints(ArrayList<RoutingPoint> bestRoutePoints) {
		this.bestRoutePoints = bestRoutePoints;
	}
	public void setBestRoutePointsWithTackGybe(ArrayList<WaypointRouting> bestRoutePointsWithTackGybe) {
		this.bestRoutePointsWithTackGybe = bestRoutePointsWithTackGybe;
	}
	public void setCalculatedIsochronePoints(ArrayList<RoutingPoint> calculatedIsochronePoints) {
		this.calculatedIsochronePoints = calculatedIsochronePoints;
	}
	public void setCalculatedPointsCount(int calculatedPointsCount) {
		this.calculatedPointsCount = calculatedPointsCount;
	}
	public void setHourSinceShift(double hourSinceShift) {
		this.hourSinceShift = hourSinceShift;	
	}
	public void setIsVrShift(boolean isVrShift) {
		this.isVrShift = isVrShift;
	}
	public void setIsochrone_id(int isochrone_id) {
		this.isochroneId = isochrone_id;
	}
	public void setLeg_id(int leg_id) {
		this.legId = leg_id;
	}
	/**
	 * @param selectedIsochronePoints the selectedIsochronePoints to set
	 */
	public void setSelectedIsochronePoints(ArrayList<RoutingPoint> selectedIsochronePoints) {
		this.selectedIsochronePoints = selectedIsochronePoints;
	}
	
	
}
