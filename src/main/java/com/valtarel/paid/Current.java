/*
 * Computes a current vector either from a fixed speed and heading or from two GRIB forecasts of X
 * and Y components. getCurrent reads the grid geometry from the first X record and finds the cell
 * holding the point. It interpolates each forecast bilinearly inside that cell, then blends the
 * two forecasts linearly in time, and turns the result into a speed in knots and an angle.
 * getSpeedMultiplied scales such a result in place by a percentage, and filterCurrent zeroes grid
 * values above its limit before interpolation.
 */
package com.valtarel.paid;

import android.util.Log;

import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.NoValidGribException;

import org.apache.log4j.Logger;

//computes the current at a given geographic point and date/time
//it returns it in the form of a double[] array containing the X & Y elements (m/s) + total speed (knots) + angle in degrees
public class Current {
	/**
	 * Used only on the GRIB read error paths in getCurrent, next to the Android log.
	 */
	public static Logger logger = Logger.getLogger(Current.class);
	/**
	 * Converts knots to m/s (1852 m per nautical mile over 3600 s) and splits the speed with sin
	 * for X and cos for Y, so the angle counts clockwise from Y. Example: 2 knots at 90 gives
	 * about 0.514 m/s in X and 0 in Y.
	 */
	public static double[] getConstantCurrent(double vitesse, double angle)
	{
		double ucte[] = {0., 0., 0., 0.};

		// Only one turn is removed, so 400 becomes 40; negative angles are kept as they are.
		if (angle >= 360) angle -= 360;
		/* convert to m/s */
		double speedMs = (vitesse * 1852.)/3600.;

		double ucteX = speedMs * Math.sin(GeoMath.toRadians(angle));
		double ucteY = speedMs * Math.cos(GeoMath.toRadians(angle));
		ucte[0] = ucteX;
		ucte[1] = ucteY;
		// The speed is returned in knots as given, unlike the m/s components.
		ucte[2] = vitesse;
		ucte[3] = angle;

		return ucte;
	}

	/**
	 * Geometry comes from curX1 alone, so all four records must share its grid; a null record
	 * raises NullPointerException, which is caught below and yields zeros.
	 */
	public static double[] getCurrent(String filePath, double latitude, double longitude, long currentTimeMillis, long prevForecastDateMillis, long nextForecastDateMillis, GribRecord curX1, GribRecord curY1, GribRecord curX2, GribRecord curY2 )
	{
		// result array
		double current[] = {0,0,0,0};

		try {

			double curDX, curDY, curLat1, curLat2, curLon1, curLon2;
			double curGridWidth, curGridHeight;
			int curN, curX, curY, curSizeY, curSizeX, curSize;

			curSizeY = curX1.getGDS().getGridNY();
			curSizeX = curX1.getGDS().getGridNX();
			curSize = curX1.getGDS().getGridNY()*curX1.getGDS().getGridNX();
			curDX = curX1.getGDS().getGridDX();
			curDY = curX1.getGDS().getGridDY();
			curLat1 = curX1.getGDS().getGridLat1();
			curLat2 = curX1.getGDS().getGridLat2();
			curLon1 = curX1.getGDS().getGridLon1();
			curLon2 = curX1.getGDS().getGridLon2();
			// Cell size is span over (points - 1), with the sign of DX. Math.max stops a
			// one-column grid from dividing by zero. Example: longitudes 0 to 10 over 11 points
			// give 1.0.
			curGridWidth = Math.abs((curLon2 - curLon1) / Math.max(1, curSizeX-1)) * (((curDX > 0) ? 1 : -1));
			curGridHeight = Math.abs((curLat2 - curLat1) / Math.max(1, curSizeY-1)) * (((curDY > 0) ? 1 : -1));

			String shortPath = filePath.replaceFirst(SailGribApp.getAppBasePath().getAbsolutePath(), "");
			// Myocean files use a fixed grid step
			int index = shortPath.lastIndexOf("/");
			boolean isMyocean = shortPath.regionMatches(true, index+1, "myocean", 0, 7);
			// Index -1 means there is no separator, so the prefix test on the whole path is not
			// used.
			if (index!= -1 && isMyocean && curX1.getPDS().getCenterId() == 255 && curX1.getPDS().getSubcenterId() == 0 && curX1.getPDS().getTableVersion() == 2){
				// A step of 1/36 degree, with latitude falling from Lat1.
				curGridHeight = -0.0277777777777777777;
				curGridWidth = 0.0277777777777777777;
			}

			// set variables for interpolation
			double curLat = latitude;
			double curLon = longitude;

			// define the actual zone covered by GRIB2 data
			// longitudes above 180 are moved to the -180..180 range
			curLat1 = curX1.getGDS().getGridLat1();
			curLat2 = curX1.getGDS().getGridLat2();
			curLon1 = curX1.getGDS().getGridLon1();
			curLon2 = curX1.getGDS().getGridLon2();
			if (curLon1 > 180) curLon1 = curLon1 - 360;
			// Lon2 is shifted only if it stays at or above Lon1, so a grid from 170 to 190 keeps
			// 190 rather than turning into -170.
			if (curLon2 > 180 && curLon2 - 360 >= curLon1) curLon2 = curLon2 - 360;
			double latMin = curLat1;
			double latMax = curLat2;
			if (curLat1 > curLat2) {
				latMax = curLat1;
				latMin = curLat2;
			}
			double lonMin = curLon1;
			double lonMax = curLon2;
			if (curLon1 > curLon2) {
				lonMax = curLon1;
				lonMin = curLon2;
			}
			// a grid running past 180 holds western longitudes in 180..360
			if (curLon < lonMin && curLon + 360 <= lonMax) curLon = curLon + 360;

			// calculate the i / j  grid reference
			curY = (int) ((curLat - curLat1)/curGridHeight);
			curX = (int) ((curLon - curLon1)/curGridWidth);
			// test if it is a valid grib point,
			curN = curX + (curSizeX)*curY;
			// A point outside the box returns zeros, the same result as a calm current.
			if ((curN > curSize) || (curN < 0) || (curLat < latMin) || (curLat > latMax) || (curLon < lonMin) || (curLon > lonMax)){
				current[0] = 0;
				current[1] = 0;
				current[2] = 0;
				current[3] = 0;
				return current; // (0,0,0,0) = outside the grid
			}

			// Coordinates of the cell's first corner, the origin for the fractional offsets below.
			double curLon_X_DX_min = curLon1 + curX * curGridWidth;
			double curLat_Y_DY_min = curLat1 + curY * curGridHeight;

			// first forecast: X then Y; an error skips the remaining values of this forecast
			double curTempX1 = 0;
			double curTempY1 = 0;
			boolean ok1 = false;
			try{
				double x00 = filterCurrent(curX1.getValue(curX, curY));
				double x01 = filterCurrent(curX1.getValue(curX, curY+1));
				double x10 = filterCurrent(curX1.getValue(curX+1, curY));
				double x11 = filterCurrent(curX1.getValue(curX+1, curY+1));
				// The fraction along the cell runs from 0 to 1, so 0.4 takes 60% of x00 and 40% of
				// x10.
				double x0 = x00 + ((curLon - curLon_X_DX_min)/curGridWidth)*(x10-x00);
				double x1 = x01 + ((curLon - curLon_X_DX_min)/curGridWidth)*(x11-x01);
				double x = x0 + ((curLat - curLat_Y_DY_min)/curGridHeight)*(x1-x0);
				curTempX1 = x;

				double y00 = filterCurrent(curY1.getValue(curX, curY));
				double y01 = filterCurrent(curY1.getValue(curX, curY+1));
				double y10 = filterCurrent(curY1.getValue(curX+1, curY));
				double y11 = filterCurrent(curY1.getValue(curX+1, curY+1));
				double y0 = y00 + ((curLon - curLon_X_DX_min)/curGridWidth)*(y10-y00);
				double y1 = y01 + ((curLon - curLon_X_DX_min)/curGridWidth)*(y11-y01);
				double y = y0 + ((curLat - curLat_Y_DY_min)/curGridHeight)*(y1-y0);
				curTempY1 = y;
				ok1 = true;
			}catch (NoValidGribException e) {
				Log.e("Current", "NoValidGribException: "+e.getMessage());
				logger.error("Current , NoValidGribException: "+e.getMessage());
			}

			// second forecast: X then Y; an error skips the remaining values of this forecast
			double curTempX2 = 0;
			double curTempY2 = 0;
			boolean ok2 = false;
			try{
				double x00 = filterCurrent(curX2.getValue(curX, curY));
				double x01 = filterCurrent(curX2.getValue(curX, curY+1));
				double x10 = filterCurrent(curX2.getValue(curX+1, curY));
				double x11 = filterCurrent(curX2.getValue(curX+1, curY+1));
				double x0 = x00 + ((curLon - curLon_X_DX_min)/curGridWidth)*(x10-x00);
				double x1 = x01 + ((curLon - curLon_X_DX_min)/curGridWidth)*(x11-x01);
				double x = x0 + ((curLat - curLat_Y_DY_min)/curGridHeight)*(x1-x0);
				curTempX2 = x;

				double y00 = filterCurrent(curY2.getValue(curX, curY));
				double y01 = filterCurrent(curY2.getValue(curX, curY+1));
				double y10 = filterCurrent(curY2.getValue(curX+1, curY));
				double y11 = filterCurrent(curY2.getValue(curX+1, curY+1));
				double y0 = y00 + ((curLon - curLon_X_DX_min)/curGridWidth)*(y10-y00);
				double y1 = y01 + ((curLon - curLon_X_DX_min)/curGridWidth)*(y11-y01);
				double y = y0 + ((curLat - curLat_Y_DY_min)/curGridHeight)*(y1-y0);
				curTempY2 = y;
				ok2 = true;
			}catch (NoValidGribException e) {
				Log.e("Current", "NoValidGribException: "+e.getMessage());
				logger.error("Current , NoValidGribException: "+e.getMessage());
			}

			//interpolate between upGRIB and downGRIB
			if(!ok1 && ok2){
				curTempX1 = curTempX2;
				curTempY1 = curTempY2;
			} else if(ok1 && ok2 && java.lang.Math.abs(nextForecastDateMillis-prevForecastDateMillis) > 1){
				curTempX1 = curTempX1 + (currentTimeMillis-prevForecastDateMillis)*(curTempX2-curTempX1)/(nextForecastDateMillis-prevForecastDateMillis);
				curTempY1 = curTempY1 + (currentTimeMillis-prevForecastDateMillis)*(curTempY2-curTempY1)/(nextForecastDateMillis-prevForecastDateMillis);
			}


			double curSpeed = Math.sqrt((curTempX1*curTempX1) + (curTempY1*curTempY1));
			double curAngle = 0;
			// calculate the angle of the current
			if( (curTempX1 >= 0) && (curTempY1 >= 0) ) {
				curAngle =  (int) ((Math.atan(curTempX1/curTempY1)) * 180 / Math.PI );
			} else if ( (curTempX1 >= 0) && (curTempY1 < 0) ){
				curAngle =  (int) ((Math.atan(curTempX1/curTempY1)) * 180 / Math.PI + 180);
			} else if ( (curTempX1 <= 0) && (curTempY1 < 0) ){
				curAngle =  (int) ((Math.atan(curTempX1/curTempY1)) * 180 / Math.PI + 180);
			} else if ( (curTempX1 <= 0) && (curTempY1 >= 0) ){
				curAngle =  (int) ((Math.atan(curTempX1/curTempY1)) * 180 / Math.PI + 360);
			}

			current[0] = curTempX1;
			current[1] = curTempY1;
			// m/s to knots, the inverse of the conversion in getConstantCurrent.
			current[2] = (curSpeed*3600)/1852.;// speed to knots
			current[3] = curAngle;

		} catch (OutOfMemoryError e) {
			Log.e("Current", "OutOfMemoryError getting current");
		} catch (NullPointerException e) {
			Log.e("Current", "NullPointerException getting current");
		}
		return current;
	}

	/**
	 * The multiplier is a percentage, so 150 scales the components and the speed by 1.5. The
	 * passed array itself is changed and returned.
	 */
	public static double[] getSpeedMultiplied(double[] aCurrent, int currentMultiplier) {
		aCurrent[0] = aCurrent[0]*(double)currentMultiplier / 100.;
		aCurrent[1] = aCurrent[1]*(double)currentMultiplier / 100.;
		aCurrent[2] = aCurrent[2]*(double)currentMultiplier / 100.;
		aCurrent[3]	= aCurrent[3];// angle stays unchanged
		return aCurrent;
	}

	// values above 1000 are treated as no current
	public static double filterCurrent(double currentValue){
		// The test is strict, so 1000 is kept, and NaN also passes because the comparison is
		// false.
		if(currentValue>1000){
			return 0;
		}
		return currentValue;
	}

}
