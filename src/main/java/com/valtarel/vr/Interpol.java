package com.valtarel.vr;

/**
 * Wind interpolation as the VR game does it: speed and direction are interpolated, not U and V.
 * Corners A, B lie on one grid row (left, right), C, D on the next row.
 */
public class Interpol {

	/**
	 * @return {speed, direction}: speed in the corners' unit, direction in degrees 0..360
	 */
	public static double[] interpolWind(float lat, float lon, double latA, double latB, double latC, double latD,
			double lonA, double lonB, double lonC, double lonD, double speedA, double speedB, double speedC, double speedD,
			double dirA, double dirB, double dirC, double dirD) {
		double wAB = weight(lon, lonA, lonB);
		double wCD = weight(lon, lonC, lonD);
		double wRow = weight(lat, (latA + latB) / 2, (latC + latD) / 2);

		double speedAB = speedA + wAB * (speedB - speedA);
		double speedCD = speedC + wCD * (speedD - speedC);
		double speed = speedAB + wRow * (speedCD - speedAB);

		// directions through unit vectors, so that 350 and 10 give 0
		double xAB = Math.sin(Math.toRadians(dirA)) * (1 - wAB) + Math.sin(Math.toRadians(dirB)) * wAB;
		double yAB = Math.cos(Math.toRadians(dirA)) * (1 - wAB) + Math.cos(Math.toRadians(dirB)) * wAB;
		double xCD = Math.sin(Math.toRadians(dirC)) * (1 - wCD) + Math.sin(Math.toRadians(dirD)) * wCD;
		double yCD = Math.cos(Math.toRadians(dirC)) * (1 - wCD) + Math.cos(Math.toRadians(dirD)) * wCD;
		double x = xAB + wRow * (xCD - xAB);
		double y = yAB + wRow * (yCD - yAB);
		double direction = (x == 0 && y == 0) ? 0 : (Math.toDegrees(Math.atan2(x, y)) + 360) % 360;
		return new double[]{speed, direction};
	}

	// share of the second end at value, 0 when both ends are one point
	private static double weight(double value, double first, double second) {
		return second == first ? 0 : (value - first) / (second - first);
	}
}
