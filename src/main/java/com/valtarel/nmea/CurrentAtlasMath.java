package com.valtarel.nmea;

import com.valtarel.current_atlas.DB_Current_atlas;
import com.valtarel.current_atlas.Tide;
import com.valtarel.tide.DB_Tides;

/**
 * Looks up tidal current at a position from the current atlas, anchored to the tide of the atlas
 * reference harbor.
 */
public class CurrentAtlasMath {


	private static String atlasTideRef;
	static DB_Current_atlas atlasDb =  new DB_Current_atlas();
	static DB_Tides tidesDb =  new DB_Tides();
	/**
	 * Function to interpolate current speed and direction based on the current atlas database.
	 * @param lat latitude double
	 * @param lon longitude double
	 * @param currentTime
	 * @return double [currentEast, currentNorth, currentSpeedInKnots, heading]
	 */
	public static double[] getCurrentFull(double lat, double lon, long currentTime) {
		// See if there are currents, if yes what is the zone, speed, direction
		int heading = 0;
		// Stays all zero when no atlas covers the point or the point is not an atlas current
		// point.
		double[] results = {0,0,0,0};
		//if there is no db
		if (atlasDb == null) {return results;}
		
		int atlasId = atlasDb.getAtlasIdForCurrentPoint(lat, lon);
		// If there are booked atlas currents
		if (atlasId > 0) {
			if (!atlasDb.isCurrentPoint(lat, lon, atlasId)) {
				return results;
			}else{
					//Find Atlas time (closest tide from 12h before)
					atlasTideRef = atlasDb.getAtlasTideRef(atlasId);
					int tideHarborRefId = atlasDb.getAtlasRefHarborId(atlasId);
					// The tide calculator is switched to the atlas reference harbor only to find
					// the atlas start time. It is reset to harbor 0 before the coefficient is
					// taken, so the coefficient comes from the default harbor.
					Tide.init_calHeight(tidesDb, tideHarborRefId);
					long atlasDepartTime = 0;
					
					if (atlasTideRef.equalsIgnoreCase("high_tide")) {
						// Searching from 12h earlier anchors the atlas to the tide cycle preceding
						// currentTime.
						atlasDepartTime = Tide.calClosestHighTide(currentTime-43200000L, true); // 43 200 000 [ms] = 12h 
					} else {
						atlasDepartTime = Tide.calClosestLowTide(currentTime-43200000L, true);
					}
					//Set tides back to the default harbor
					Tide.init_calHeight(tidesDb, 0);
					int atlasTideCoeff = Tide.calClosestHighTideCoeff(currentTime);

					//Get atlas point with the closest corresponding tide cycle
					double[] currentPointTimed = atlasDb.getCurrentPoint(lat, lon, atlasId,atlasTideCoeff, atlasDepartTime);
					double currentEast = currentPointTimed[0];
					double currentNorth = currentPointTimed[1];
					// Converts m/s to knots, 3600 s per hour over 1852 m per nautical mile. For
					// example, east 1, north 0 gives about 1.94 kn.
					double currentSpeed = Math.sqrt(currentEast*currentEast+currentNorth*currentNorth)*3600/1852;
					// Quadrant correction turns atan into a 0-360 heading toward which the current
					// flows. For example, east -1, north -1 gives 45 + 180 = 225.
					if (currentEast >= 0 && currentNorth >=0) {
						// The int cast truncates the fraction.
						heading = (int)(Math.atan(currentEast/currentNorth) *180/Math.PI);
					} else if (currentEast >= 0 && currentNorth < 0) {
						heading = (int)(Math.atan(currentEast/currentNorth) *180/Math.PI + 180);
					} else if (currentEast <= 0 && currentNorth < 0) {
						heading = (int)(Math.atan(currentEast/currentNorth)*180/Math.PI + 180);
					} else if (currentEast <= 0 && currentNorth >= 0) { 
						heading = (int)(Math.atan(currentEast/currentNorth) *180/Math.PI + 360);
					} 
					//Fill results
					results[0] = currentEast;
					results[1] = currentNorth;
					results[2] = currentSpeed;
					results[3] = heading;
					return results;
			}
		}
		else return results;
	}

}
