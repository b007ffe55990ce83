package com.valtarel.paid;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.vr.Interpol;

import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.NoValidGribException;

//computes the wind at a given geographic point and date/time
//it returns it in the form of a double[] array containing the U & V elements (m/s, the direction the air moves to)
//+ total speed (knots) + direction the wind comes from in degrees
public class Wind {

	/**
	 * Wind from the routing preferences constant_wind_speed (knots) and constant_wind_direction
	 * (degrees, from).
	 */
	public static double[] getConstantWind() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		double speed = Double.parseDouble(prefs.getString("constant_wind_speed", "12"));
		double direction = Double.parseDouble(prefs.getString("constant_wind_direction", "0"));
		return fromSpeedDirection(speed, direction);
	}

	/**
	 * Wind at a point and time, interpolated in space inside the grid cell and in time between the
	 * previous (U1/V1) and next (U2/V2) forecasts. The speed is scaled by multiplier percent. Points
	 * outside the grid give the all-zero array. In VR mode the corners are interpolated as speed and
	 * direction (vr.Interpol) instead of U and V.
	 */
	public static double[] getWind(double latitude, double longitude, long timeMillis, long prevForecastMillis, long nextForecastMillis,
			GribRecord u1, GribRecord v1, GribRecord u2, GribRecord v2, double multiplier, boolean isVr) {
		double[] wind = {0, 0, 0, 0};
		try {
			double[] first = interpolate(latitude, longitude, u1, v1, isVr);
			double[] second = interpolate(latitude, longitude, u2, v2, isVr);
			if (first == null || second == null) return wind;
			double f = 0;
			if (Math.abs(nextForecastMillis - prevForecastMillis) > 1) {
				f = (double) (timeMillis - prevForecastMillis) / (nextForecastMillis - prevForecastMillis);
			}
			double speed, direction;
			if (isVr) {
				// speed linear in time, direction along the shorter way round
				speed = first[0] + f * (second[0] - first[0]);
				double turn = ((second[1] - first[1] + 540) % 360) - 180;
				direction = (first[1] + f * turn + 360) % 360;
			} else {
				double u = first[0] + f * (second[0] - first[0]);
				double v = first[1] + f * (second[1] - first[1]);
				speed = Math.sqrt(u * u + v * v) * 3600 / 1852.;
				direction = directionFrom(u, v);
			}
			return fromSpeedDirection(speed * multiplier / 100., direction);
		} catch (NoValidGribException e) {
			Log.e("Wind", "NoValidGribException: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e("Wind", "NullPointerException getting wind");
		}
		return wind;
	}

	// U, V (m/s) at the point, or in VR mode speed (knots) and direction (degrees); null outside the grid
	private static double[] interpolate(double lat, double lon, GribRecord u, GribRecord v, boolean isVr) throws NoValidGribException {
		int nx = u.getGDS().getGridNX();
		int ny = u.getGDS().getGridNY();
		double lat1 = u.getGDS().getGridLat1();
		double lon1 = u.getGDS().getGridLon1();
		double width = Math.abs((u.getGDS().getGridLon2() - lon1) / Math.max(1, nx - 1)) * (u.getGDS().getGridDX() > 0 ? 1 : -1);
		double height = Math.abs((u.getGDS().getGridLat2() - lat1) / Math.max(1, ny - 1)) * (u.getGDS().getGridDY() > 0 ? 1 : -1);
		// same longitude convention as the grid
		double fx = (lon - lon1) / width;
		if (fx < 0) fx = (lon + 360 - lon1) / width;
		if (fx > nx - 1) fx = (lon - 360 - lon1) / width;
		double fy = (lat - lat1) / height;
		if (fx < 0 || fy < 0 || fx > nx - 1 || fy > ny - 1) return null;
		int x = Math.min((int) fx, Math.max(0, nx - 2));
		int y = Math.min((int) fy, Math.max(0, ny - 2));
		int x2 = Math.min(x + 1, nx - 1), y2 = Math.min(y + 1, ny - 1);
		double wx = fx - x, wy = fy - y;
		if (isVr) {
			double[] s = new double[4], d = new double[4];
			int[][] corners = {{x, y}, {x2, y}, {x, y2}, {x2, y2}};
			for (int k = 0; k < 4; k++) {
				double cu = filterWind(u.getValue(corners[k][0], corners[k][1]));
				double cv = filterWind(v.getValue(corners[k][0], corners[k][1]));
				s[k] = Math.sqrt(cu * cu + cv * cv) * 3600 / 1852.;
				d[k] = directionFrom(cu, cv);
			}
			double cellLat1 = lat1 + y * height, cellLat2 = lat1 + y2 * height;
			double cellLon1 = lon1 + x * width, cellLon2 = lon1 + x2 * width;
			return Interpol.interpolWind((float) lat, (float) (lon1 + fx * width), cellLat1, cellLat1, cellLat2, cellLat2,
					cellLon1, cellLon2, cellLon1, cellLon2, s[0], s[1], s[2], s[3], d[0], d[1], d[2], d[3]);
		}
		return new double[]{bilinear(u, x, y, x2, y2, wx, wy), bilinear(v, x, y, x2, y2, wx, wy)};
	}

	private static double bilinear(GribRecord r, int x, int y, int x2, int y2, double wx, double wy) throws NoValidGribException {
		double a = filterWind(r.getValue(x, y)) + wx * (filterWind(r.getValue(x2, y)) - filterWind(r.getValue(x, y)));
		double b = filterWind(r.getValue(x, y2)) + wx * (filterWind(r.getValue(x2, y2)) - filterWind(r.getValue(x, y2)));
		return a + wy * (b - a);
	}

	// values above 1000 (missing points) are treated as no wind
	private static double filterWind(double value) {
		return Math.abs(value) > 1000 ? 0 : value;
	}

	// direction the air comes from, in degrees 0..360, for U and V the direction it moves to
	private static double directionFrom(double u, double v) {
		if (u == 0 && v == 0) return 0;
		return (Math.toDegrees(Math.atan2(u, v)) + 180) % 360;
	}

	private static double[] fromSpeedDirection(double speedKnots, double direction) {
		double ms = speedKnots * 1852. / 3600.;
		return new double[]{-ms * Math.sin(Math.toRadians(direction)), -ms * Math.cos(Math.toRadians(direction)), speedKnots, direction};
	}

	/** Speed (knots) of the wind felt over the water: the wind less the current. */
	public static double calcSWS(double[] wind, double[] current) {
		double[] s = surfaceWind(wind, current);
		return Math.sqrt(s[0] * s[0] + s[1] * s[1]);
	}

	/** Direction (degrees, from) of the wind felt over the water. */
	public static double calcSWD(double[] wind, double[] current) {
		double[] s = surfaceWind(wind, current);
		return directionFrom(s[0], s[1]);
	}

	// east and north components (knots) of the air moving over the water; current[3] is where the water goes
	private static double[] surfaceWind(double[] wind, double[] current) {
		double wd = Math.toRadians(wind[3]), cd = Math.toRadians(current[3]);
		return new double[]{-wind[2] * Math.sin(wd) - current[2] * Math.sin(cd), -wind[2] * Math.cos(wd) - current[2] * Math.cos(cd)};
	}

	/** Angle between the course and the wind direction, 0..180 degrees. */
	public static double calcWindAngle(double course, double windDirection) {
		double angle = Math.abs(course - windDirection) % 360.0;
		return angle > 180.0 ? 360.0 - angle : angle;
	}

	/** 0 = starboard tack (the wind comes over the right-hand side), 1 = port tack. */
	public static int calcTack(double course, double windDirection) {
		double fromRight = ((windDirection - course) % 360.0 + 360.0) % 360.0;
		return fromRight < 180.0 ? 0 : 1;
	}

	/** Course sailed at windAngle off the wind on the given tack (0 starboard, 1 port). */
	public static double getCourseThroughWater(double windDirection, double windAngle, int tack) {
		double course = tack == 0 ? windDirection - windAngle : windDirection + windAngle;
		return (course % 360.0 + 360.0) % 360.0;
	}
}
