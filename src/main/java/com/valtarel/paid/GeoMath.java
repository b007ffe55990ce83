package com.valtarel.paid;

import static java.lang.Math.PI;
import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import android.util.Log;

import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;

public class GeoMath {

	//	Constants
	public final static double R1         = 3431.30550043233;     // earth radius in nm
	public final static double R2         = 3456.39565565596;     // earth radius in nm

	/**
	 * Same value, to six decimals, as the radians to nm factor in distancetoNM, so R * radians
	 * gives nm.
	 */
	public final static double R        = 3437.746771;            // conversion earth mean radius / nm

	public final static double EARTH_MEAN_RADIUS_KM = 6371000.79d;
	public final static double EARTH_MEAN_RADIUS_NM = 34400.64837473002;


	public final static String LOG_TAG = "GeoMath";

	// Convert knots to meters per second (m/s)
	public static double knotsToMetersPerSec(double knot){
		// 1852 m per nautical mile over 3600 s. Example: 10 kn is about 5.14 m/s.
		return (knot/3600)*1852;
	}

	// Convert knots to Km/H
	public static double knotsToKmh(double knot){
		return (knot)*1.852;
	}

	// Convert m/s to knots
	public static double metersPerSecondToKnots(double mpersec){
		return (mpersec*3600)/(1852);
	}

	// Convert nautical miles to meters
	public static double nauticalMilesToMeters(double nm){
		return (nm*1852);
	}

	// Convert nautical miles to km
	public static double nauticalMilesToKilometers(double nm){
		return (nm*1.852);
	}

	// Convert nautical miles to land miles
	public static double nauticalMilesToMiles(double nm){
		return (nm*1.1508);
	}	

	// Convert meters to nm
	public static double metersToNauticalMiles(double met){
		return (met/1852);
	}

	// Convert feet to fathoms
	public static double FeetToFathoms(double feet){
		return feet/6.0f;
	}

	// Convert feet to meters
	public static double FeetToMeters(double feet){
		return feet*0.3048;
	}

	// Convert fathoms to meters
	public static double FathomsToMeters(double fathoms){
		return fathoms*1.8288;
	}

	// Convert meters to feet
	public static double metersToFeet(double meters){
		return meters/0.3048;
	}

	//Convert meters to fathoms
	public static double metersToFathoms(double meters){
		return meters/1.8288;
	}

	// Direction of the sum of two vectors given as speed and direction
	public static double addDirections(double speedA, double dirA, double speedB, double dirB)
	{
		double x1 = speedA * Math.sin(toRadians(dirA));
		double x2 = speedB * Math.sin(toRadians(dirB));
		double y1 = speedA * Math.cos(toRadians(dirA));
		double y2 = speedB * Math.cos(toRadians(dirB));

		double x3 = x1 + x2;
		double y3 = y1 + y2;

		double dir3 = 0;

		// x is the east component (sin) and y the north one (cos), so 0 is north and angles run
		// clockwise; each branch moves atan's ±90 result into its quadrant. Example: 1 kn at 0
		// plus 1 kn at 90 gives 45.
		if (x3 >= 0 && y3 >= 0){
			dir3 = 180 * atan(x3 / y3) / PI ;			
		}else if(x3 >= 0 && y3 < 0){
			dir3 = 180 + (180 * atan(x3 / y3) / PI );
		}else if (x3 <= 0 && y3 < 0){
			dir3 = 180 + (180 * atan(x3 / y3) / PI );
		}else if (x3 <= 0 && y3 >= 0){
			dir3 = 360 + (180 * atan(x3 / y3) / PI );
		}
		return dir3;
	}

	// Speed of the sum of two vectors given as speed and direction
	public static double addSpeeds(double speedA, double dirA, double speedB, double dirB)
	{
		double x1 = speedA * Math.sin(toRadians(dirA));
		double x2 = speedB * Math.sin(toRadians(dirB));
		double y1 = speedA * Math.cos(toRadians(dirA));
		double y2 = speedB * Math.cos(toRadians(dirB));

		double x3 = x1 + x2;
		double y3 = y1 + y2;

		// Example: 3 kn at 0 plus 4 kn at 90 gives 5 kn.
		return Math.sqrt(x3 * x3 + y3 * y3);
	}




	// distance between 2 points in nm
	public static double distance(double lat1, double lon1, double lat2, double lon2){
		double l1 = toRadians(lat1);
		double l2 = toRadians(lat2);
		double g1 = toRadians(lon1);
		double g2 = toRadians(lon2);

		// Haversine central angle in radians. Example: one degree along a meridian gives 60 nm.
		Double distance = 2*asin(sqrt(sin((l1 - l2)/2)*sin((l1 - l2)/2) + cos(l1)*cos(l2)*sin((g1 - g2)/2)*sin((g1 - g2)/2)));

		return distancetoNM(distance) ;
	}


	// bearing between 2 points
	public static double bearing(double lat1, double lon1, double lat2, double lon2){
		double L1 = toRadians(lat1);
		double L2 = toRadians(lat2);
		double G1 = toRadians(lon1);
		double G2 = toRadians(lon2);

		// distance
		double d = 2*asin(Math.sqrt(Math.sin((L1-L2)/2)*Math.sin((L1-L2)/2)+Math.cos(L1)*Math.cos(L2)*Math.sin((G2-G1)/2)*Math.sin((G2-G1)/2)));

		// bearing
		double bearing = Math.sin(G2-G1)>0 ? acos(Math.max(-1.0,Math.min(1.0,(Math.sin(L2)-Math.sin(L1)*Math.cos(d))/(Math.sin(d)*Math.cos(L1))))) : 2*PI-acos(Math.max(-1.0,Math.min(1.0,(Math.sin(L2)-Math.sin(L1)*Math.cos(d))/(Math.sin(d)*Math.cos(L1)))));

		// Clamping keeps rounding from pushing the acos argument outside [-1, 1]. A target due
		// north has sin(G2-G1) == 0, takes the second branch and returns 360, not 0.
		return (toDegrees(bearing));
	}

	// destination latitude and longitude from lat, long, bearing, distance
	public static GeoPoint destinationGeoPoint(GeoPoint from, double bearing, double distance){
		// from ; start point
		// bearing ; angle
		// distance ; distance in nm
		// destination ; point reached

		GeoPoint destination = new GeoPoint(0.0d, 0.0d);

		double phi1 = toRadians(from.getLatitude());				// latitude in radians
		double lambda1 = toRadians(from.getLongitude());			// longitude in radians
		double theta = toRadians(bearing);							// bearing in radians
		double delta = distancetoRadians(distance);

		double phi2 = asin(sin(phi1)*cos(delta) + cos(phi1)*sin(delta)*cos(theta));
		double lambda2 = lambda1 + atan2(sin(theta)*sin(delta)*cos(phi1), cos(delta)-sin(phi1)*sin(phi2));
		// Shifts by PI, takes the non-negative remainder over a full turn and shifts back.
		// Example: 190 degrees becomes 10 - 180 = -170.
		lambda2 = ((lambda2 + PI) % (2.0d*PI) + 2.0d*PI) % (2.0d*PI) - PI;				// wrap longitude

		destination.setLatitude(toDegrees(phi2));
		destination.setLongitude(toDegrees(lambda2));

		return destination;
	}



	// destination waypoint from lat, long, bearing, distance
	public static Waypoint destinationWpt(double lat1, double lon1, double bearing, double distance){
		// from ; start point
		// bearing ; angle
		// distance ; distance in nm
		// destination ; point reached

		Waypoint destination = new Waypoint();

		double phi1 = toRadians(lat1);				// latitude in radians
		double lambda1 = toRadians(lon1);			// longitude in radians
		double theta = toRadians(bearing);							// bearing in radians
		double delta = distancetoRadians(distance);

		double phi2 = asin(sin(phi1)*cos(delta) + cos(phi1)*sin(delta)*cos(theta));
		double lambda2 = lambda1 + atan2(sin(theta)*sin(delta)*cos(phi1), cos(delta)-sin(phi1)*sin(phi2));
		lambda2 = ((lambda2 + PI) % (2.0d*PI) + 2.0d*PI) % (2.0d*PI) - PI;				// wrap longitude

		destination.setLatitude(toDegrees(phi2));
		destination.setLongitude(toDegrees(lambda2));

		return destination;
	}


	// destination latitude and longitude from lat, long, bearing, distance
	public static double[] destination(double lat1, double lon1, double bearing, double distance){
		// from ; start point
		// bearing ; angle
		// distance ; distance in nm
		// destination ; point reached

		double[] destination = {0.0f,0.0f};

		double phi1 = toRadians(lat1);				// latitude in radians
		double lambda1 = toRadians(lon1);			// longitude in radians
		double theta = toRadians(bearing);							// bearing in radians
		double delta = distancetoRadians(distance);

		double phi2 = asin(sin(phi1)*cos(delta) + cos(phi1)*sin(delta)*cos(theta));
		double lambda2 = lambda1 + atan2(sin(theta)*sin(delta)*cos(phi1), cos(delta)-sin(phi1)*sin(phi2));
		lambda2 = ((lambda2 + PI) % (2.0d*PI) + 2.0d*PI) % (2.0d*PI) - PI;				// wrap longitude

		destination[0] = toDegrees(phi2);
		destination[1] = toDegrees(lambda2);

		return destination;
	}



	//Calculates the velocity towards a waypoint 
	public static double calcVelocityTowardsWaypoint(double speed, double heading, double dir_to_waypoint){

		// cos is even and repeats every 360, so the sign of the difference does not matter.
		// Example: 6 kn at heading 30 towards 90 gives 3 kn; angles beyond 90 give negative
		// values.
		double angle_w_vhm = Math.abs(heading - dir_to_waypoint);

		if (angle_w_vhm>=360){
			angle_w_vhm=angle_w_vhm-360;
		}

		return (speed * cos(toRadians(angle_w_vhm)));
	}

	// distance between 2 points in nm, using a local flat approximation
	public static double local_flat_distance(double lat1, double lon1, double lat2, double lon2){

		double l1 = toRadians(lat1);
		double l2 = toRadians(lat2);
		double g1 = toRadians(lon1);
		double g2 = toRadians(lon2);

		// Longitude difference is scaled by the cosine of the start latitude only. Example: one
		// degree of latitude is R * PI/180 = 60 nm.
		double delta_lat = R*(l2-l1);
		double delta_lng = cos(l1)*R*(g2-g1);

		return (sqrt(delta_lat*delta_lat + delta_lng*delta_lng));
	}

	// bearing between 2 points, using a local flat approximation
	public static double local_flat_bearing(double lat1, double lon1, double lat2, double lon2){

		double l1 = toRadians(lat1);
		double l2 = toRadians(lat2);
		double g1 = toRadians(lon1);
		double g2 = toRadians(lon2);

		double y = R*(l2-l1);
		double x = R*cos(l1)*(g2-g1);

		// atan2 yields (-PI, PI] and Java % keeps the sign, so westward bearings come out
		// negative: due west returns -90.
		return toDegrees((atan2(x,y)) % (2*PI));
	}


	// flat_destination latitude and longitude from lat, long, bearing, distance
	public static double[] local_flat_destination(double lat1, double lon1, double bearing, double distance){
		// from ; start point
		// bearing ; angle
		// distance ; distance in nm
		// destination ; point reached

		double[] destination = {0.0f,0.0f};

		double l1 = toRadians(lat1);
		double g1 = toRadians(lon1);
		double brg = toRadians(bearing);


		double l2 = l1 + ((distance * cos(brg)) / R);



		// A zero cosine would divide by zero below; the caller then gets {0,0}.
		if (cos(l1) == 0){ // start point on a pole
			return destination;
		}else{

			double g2 = g1 + ((distance * sin(brg)) / (R*cos(l1)));

			destination[0] = toDegrees(l2);
			destination[1] = toDegrees(g2);

			return destination;
		} 
	}

	// intersection of two routes given by start point and bearing, using a local flat approximation
	public static double[] local_flat_intersection(double lat1, double lon1, double bearing1, double lat2, double lon2, double bearing2){
		double[] intersection = {0.0d, 0.0d};

		// Only exact equal or exactly opposite bearings are treated as parallel; {0,0} is the
		// no-result value.
		if (bearing1 != bearing2 && bearing1 != (bearing2 + 180.0) % 360.0){
			double l1 = toRadians(lat1);
			double g1 = toRadians(lon1);
			double brg1 = toRadians(bearing1);
			double l2 = toRadians(lat2);
			double g2 = toRadians(lon2);
			double brg2 = toRadians(bearing2);

			double delta_g = g2 - g1;

			try {
				// The computed value is the distance in nm from point 2 along bearing2 to where it
				// meets route 1, passed straight to the flat destination step.
				return local_flat_destination(lat2, lon2, bearing2,
						(delta_g - sin(brg1)*(l2 - l1)/(cos(l1)*cos(brg1)))
						/ (cos(brg2)*sin(brg1)/(cos(l1)*R*cos(brg1)) - sin(brg2)/(cos(l2)*R)));
			} catch (Exception e) {
				Log.e(LOG_TAG, "" + e.getMessage());
				return intersection;
			}
		}
		return intersection;
	}



	// rhumb line bearing between 2 points
	public static double loxo_bearing(double lat1, double lon1, double lat2, double lon2){

		double l1 = toRadians(lat1);
		double l2 = toRadians(lat2);
		double g1 = toRadians(lon1);
		double g2 = toRadians(lon2);

		// Eastward and westward longitude differences, each in [0, 2*PI) while both inputs lie
		// within ±180.
		double dLon = (g2-g1+2*Math.PI) % (2*Math.PI);
		double dLongW = (g1-g2+2*Math.PI) % (2*Math.PI);
		double dPhi = Math.log(Math.tan(l2/2+Math.PI/4)/Math.tan(l1/2+Math.PI/4));
		// dPhi is the Mercator stretched latitude difference; the shorter way round in longitude
		// is chosen. Example: 10 degrees east against 350 west takes east.
		double q = (dLongW>dLon) ? Math.atan2(dLon,dPhi) : Math.atan2(-dLongW,dPhi);

		return toDegrees(((q+2*Math.PI) % (2*Math.PI) ));
	}

	// rhumb line destination latitude and longitude from lat, long, bearing, distance
	public static double[] loxo_destination(double lat1, double lon1, double bearing, double distance){
		double[] destination = {0.0d, 0.0d};

		double l1 = toRadians(lat1);
		double g1 = toRadians(lon1);
		double brg = toRadians(bearing);
		double delta = distancetoRadians(distance);

		double l2 = l1 + delta*cos(brg);

		// The straight latitude step cannot cross a pole; {0,0} is returned instead.
		if (Math.abs(l2) > PI/2){ // beyond a pole
			return destination;
		}

		double dLat = l2 - l1;
		// stretch factor along the rhumb line, cos(l1) when the latitude barely changes
		double q = Math.abs(dLat) < Math.sqrt(1e-15) ? cos(l1) : dLat/Math.log(Math.tan(l2/2+PI/4)/Math.tan(l1/2+PI/4));
		// The sqrt(1e-15) threshold is about 3.2e-8 rad; below it the log ratio would be near 0/0.
		// The longitude wrap maps 190 degrees to -170.
		double g2 = ((g1 + delta*sin(brg)/q + PI) % (2*PI) + 2*PI) % (2*PI) - PI;

		destination[0] = toDegrees(l2);
		destination[1] = toDegrees(g2);

		return destination;
	}

	// rhumb line destination waypoint from lat, long, bearing, distance
	public static Waypoint loxo_destinationWpt(double lat1, double lon1, double bearing, double distance){
		Waypoint destination = new Waypoint();

		double l1 = toRadians(lat1);
		double g1 = toRadians(lon1);
		double brg = toRadians(bearing);
		double delta = distancetoRadians(distance);

		double l2 = l1 + delta*cos(brg);

		if (Math.abs(l2) > PI/2){ // beyond a pole
			destination.setLatitude(0.0);
			destination.setLongitude(0.0);
			return destination;
		}

		double dLat = l2 - l1;
		// stretch factor along the rhumb line, cos(l1) when the latitude barely changes
		double q = Math.abs(dLat) < Math.sqrt(1e-15) ? cos(l1) : dLat/Math.log(Math.tan(l2/2+PI/4)/Math.tan(l1/2+PI/4));
		double g2 = ((g1 + delta*sin(brg)/q + PI) % (2*PI) + 2*PI) % (2*PI) - PI;

		destination.setLatitude(toDegrees(l2));
		destination.setLongitude(toDegrees(g2));

		return destination;
	}

	// intersection of two great circle routes given by start point and bearing
	public static double[] radial_intersection(double lat1, double lon1, double bearing1, double lat2, double lon2, double bearing2){
		// {0,0} is what callers get for parallel, identical, coincident or unresolved routes.
		double[] intersection = {0.0d, 0.0d};

		if (bearing1 != bearing2 && bearing1 != (bearing2 + 180.0) % 360.0){
			double l1 = toRadians(lat1);
			double g1 = toRadians(lon1);
			double brg13 = toRadians(bearing1);
			double l2 = toRadians(lat2);
			double g2 = toRadians(lon2);
			double brg23 = toRadians(bearing2);

			double dLon = g2 - g1;
			double half_dLat = (l2 - l1) / 2.0;

			try {
				// angular distance between the 2 start points
				double dist12 = 2*asin(sqrt(sin(half_dLat)*sin(half_dLat) + cos(l1)*cos(l2)*sin(dLon/2.0)*sin(dLon/2.0)));
				if (dist12 == 0){
					return intersection;
				}

				// Initial great-circle bearings between the two start points; rounding can push
				// the acos argument just past 1, which gives NaN, so brgA falls back to 0.
				double brgA = acos((sin(l2) - sin(l1)*cos(dist12))/(sin(dist12)*cos(l1)));
				if (Double.isNaN(brgA)){
					brgA = 0.0;
				}
				double brgB = acos((sin(l1) - sin(l2)*cos(dist12))/(sin(dist12)*cos(l2)));

				// When point 2 lies east of point 1 brgA stays in 0..PI and brgB is moved to the
				// western half; otherwise brgA is mirrored instead.
				if (sin(dLon) > 0){
					brgB = 2*PI - brgB;
				}else{
					brgA = 2*PI - brgA;
				}

				// 9.42477796076938 is 3 * PI
				double alpha1 = (brg13 - brgA + 9.42477796076938) % (2*PI) - PI;
				double alpha2 = (brgB - brg23 + 9.42477796076938) % (2*PI) - PI;

				// alpha1 and alpha2 are the triangle angles at points 1 and 2, shifted into [-PI,
				// PI) by adding 3*PI before the modulo so that the dividend stays positive.
				if (sin(alpha1) == 0 && sin(alpha2) == 0){ // infinite intersections
					return intersection;
				}
				if (sin(alpha1)*sin(alpha2) < 0){ // ambiguous intersection
					return intersection;
				}

				double alpha3 = acos(-cos(alpha1)*cos(alpha2) + sin(alpha1)*sin(alpha2)*cos(dist12));
				double dist13 = atan2(sin(dist12)*sin(alpha1)*sin(alpha2), cos(alpha2) + cos(alpha1)*cos(alpha3));
				double l3 = asin(sin(l1)*cos(dist13) + cos(l1)*sin(dist13)*cos(brg13));
				double g3 = g1 + atan2(sin(brg13)*sin(dist13)*cos(l1), cos(dist13) - sin(l1)*sin(l3));

				intersection[0] = toDegrees(l3);
				// Adding 540 keeps the dividend positive before the modulo. Example: 190 gives
				// (730 % 360) - 180 = -170.
				intersection[1] = (toDegrees(g3) + 540.0) % 360.0 - 180.0;
				return intersection;
			} catch (Exception e) {
				Log.e(LOG_TAG, "" + e.getMessage());
				return intersection;
			}
		}
		return intersection;
	}


	//Calculates the current vector C from the vectors A and B
	public static double[] calcCurrent(double A, double BetaA, double B, double BetaB){
		double[] currentC = {0.0d, 0.0d};
		double C;
		double BetaC;

		double Beta_A = toRadians(BetaA);
		double Beta_B = toRadians(BetaB);

		// Magnitude of A minus B by the law of cosines. Example: A 5 at 0 and B 3 at 0 give C = 2.
		C = Math.sqrt(Math.pow(B, 2) + Math.pow(A, 2) - 2 * B * A * Math.cos(Beta_A - Beta_B));

		// Direction of A minus B; the flip below turns it into the direction of B minus A, so the
		// example ends at 180.
		BetaC = toDegrees(((Beta_A + Math.atan2(B * Math.sin(Beta_A - Beta_B), A - B * Math.cos(Beta_A - Beta_B))) % (2 * Math.PI)));

		// With C == 0 the direction is meaningless and is reported as 0; otherwise it is rounded
		// to whole degrees while C is not.
		if (C > 0){
			BetaC = (BetaC+180) % 360;
		}else{
			BetaC = 0;
		}

		currentC[0] = C;
		currentC[1] = Math.round(BetaC);
		return currentC;
	}

	//Calculates the SOG and COG from the speed log and the current
	public static double[] calc_sog_cog(double sea_state_dir, double boat_sl, double current_course, double current_speed){
		//current_course is reversed
		double[] sog_cog = {0.0d, 0.0d};
		double sog;
		double cog;

		// Adding 180 turns current_course around, so the formulas below subtract a reversed
		// vector, which equals adding the current itself.
		double B = (current_course +180.0) % 360f;
		double Beta_B = toRadians(B);
		double Beta_A = toRadians(sea_state_dir);
		double A = current_speed;
		double boat_boat_speed = boat_sl;

		// Vector sum of the boat speed along sea_state_dir and the current along current_course.
		// Example: 6 kn at 0 plus 2 kn setting 90 gives sqrt(40) = 6.32 kn.
		sog = Math.sqrt(Math.pow(A, 2) + Math.pow(boat_boat_speed, 2) - 2 * A * boat_boat_speed * Math.cos(Beta_A - Beta_B));

		// Direction of the same sum, here atan2(2, 6) = 18.4 degrees. Java % keeps the sign of the
		// dividend, so cog can come out negative for a current setting to the left.
		cog = toDegrees(((Beta_A + Math.atan2(Math.sin(Beta_A - Beta_B) * A, boat_boat_speed - A * Math.cos(Beta_A - Beta_B))) % (2 * Math.PI)));

		sog_cog[0] = sog;
		sog_cog[1] = cog;
		return sog_cog;
	}




	//Calculates the SOG and the course through water from the speed log and the current
	public static double[] calc_sog_ctw(double sea_state_dir, double boat_log, double current_course, double current_speed){
		//current_course is reversed
		double[] ctw_sog = new double[2];
		double ctw;
		double sog;

		double B = (current_course +180.0) % 360f;
		double Beta_B = toRadians(B);
		double Beta_A = toRadians(sea_state_dir);
		double A = current_speed;
		double boat_speed = boat_log;

		// Solves for the heading through water whose sum with the current runs along
		// sea_state_dir; the current's cross-track part must be cancelled by the boat. Example:
		// log 6 kn, current 3 kn setting 90, track 0 gives sin_ctw -0.5 and ctw 330.
		double sin_ctw = (A / boat_speed) * (Math.sin(Beta_B - Beta_A));

		// A current cross component larger than the boat speed cannot be cancelled, so no heading
		// exists and ctw is set to 0.
		if (Math.abs(sin_ctw) > 1){
			// error
			ctw = 0;
		}else{	
			ctw = Math.asin(sin_ctw) + Beta_A;
			if (ctw < 0d){
				ctw = ctw + 2d*Math.PI;
			}
			if (ctw > 2d*Math.PI){
				ctw = ctw - 2d*Math.PI;
			}

			ctw = toDegrees(ctw);
		}

		// Speed made good along sea_state_dir: the boat's along-track part minus the reversed
		// current's. With the example above 6*cos(30) - 3*cos(270) = 5.20 kn.
		sog = boat_speed * (Math.sqrt(1 - Math.pow(sin_ctw, 2))) - (A * (Math.cos(Beta_B - Beta_A)));
		// A head current stronger than the boat's along-track speed gives no progress; both values
		// are zeroed.
		if (sog < 0){
			sog = 0;
			ctw = 0;
		}

		ctw_sog[0] = sog;
		ctw_sog[1] = ctw;
		return ctw_sog;
	}

	//Calculates the apparent wind speed and angle from the boat speed and the wind speed and angle
	public static double[] calcApparentWind(double VS, double AWS, double AWA){
		double fAWS = 0.0f;
		double fAWA = 0.0f;
		double[] vAW   = {0.0f,0.0f};

		double arad = toRadians(AWA);
		double angle = 0.0f;

		if (VS != 0){
			// Sum of the speed VS along the course and the wind vector at angle AWA. Example: VS
			// 6, AWS 10, AWA 90 gives 11.66 and an angle of 59.0 degrees.
			fAWS    = Math.sqrt(Math.pow(VS,2) + Math.pow(AWS,2) + 2*VS*AWS*Math.cos(arad));

			if (fAWS != 0)
				angle    = Math.acos((AWS *Math.cos(arad)+ VS)/fAWS);
		}else{
			fAWS    = AWS;
		}

		fAWA      = toDegrees(angle);


		vAW[0] = fAWS; 
		vAW[1] = fAWA;
		return vAW;
	}

	//Calculates the true wind from the boat speed, the heading and the apparent wind speed and angle
	public static double[] calcTrueWind(double VS, double heading, double AWS, double AWA){
		double fTWD     = 0.0f;
		double angle  = 0.0f;
		double angle_2d  = 0.0f;
		double fTWS     = 0.0f;
		double TWA_Prime = 0.0f;

		// Result layout: [0] TWS, [1] unsigned angle 0..180, [2] TWA 0..360 on the same side as
		// AWA, [3] TWD as heading plus TWA.
		double[] vTO     = new double[4];
		double vhm_rad  = toRadians(AWA);

		if (VS != 0){
			fTWS   = Math.sqrt(Math.pow(VS, 2) + Math.pow(AWS,2) - VS*2*AWS*Math.cos(vhm_rad));

			if (fTWS !=0){
				// Law of cosines on the triangle of boat speed, apparent wind and true wind gives
				// the angle between true wind and boat course, always in 0..180 because of acos.
				// Example: VS 6, AWS 10, AWA 60 gives TWS 8.72 and about 96.6 degrees.
				angle =  Math.acos((Math.pow(AWS, 2) - Math.pow(fTWS, 2) - Math.pow(VS, 2)) / (2 * fTWS * VS));
				// vhm_rad still holds AWA in radians here, so an AWA above 180 degrees mirrors the
				// result to the other side (2*PI - angle), giving a TWA in 0..360.
				vhm_rad = vhm_rad > PI ? (2*PI)-angle : angle;
			}else{
				vhm_rad = 0;
			}
		}else{
			fTWS = AWS;
			angle = vhm_rad;
			if (vhm_rad > PI){ // pour le calcul angle - le bateau
				angle = (2*PI)-vhm_rad;
			}
		}

		angle_2d  = toDegrees(angle);
		TWA_Prime = toDegrees(vhm_rad);
		fTWD      = addDegrees(heading, TWA_Prime);

		vTO[0] = fTWS; 
		vTO[1] = angle_2d;
		vTO[2] = TWA_Prime;
		vTO[3] = fTWD;
		return vTO;
	}

	// Add a degre to a direction
	public static double addDegrees(double direction, double degrees){
		double new_direction = direction + degrees;
		// One correction each way, so the result is in [0, 360) only while direction + degrees
		// lies in [-360, 720).
		if (new_direction >= 360){
			new_direction = new_direction - 360;
		}

		if (new_direction < 0){
			new_direction = new_direction + 360; 
		}
		return new_direction;
	}


	// Get angle between 2 directions
	public static double getAngle2Directions(double a, double b) {
		// get the difference
		Double angle  = Math.abs(a - b);

		// Inputs are expected in [0, 360). Example: 350 and 10 give 20.
		if (angle <= 180)
			return angle;
		else
			return 360-angle; 
	}


	//Convert longitude from format GGG°MM.mmm'E/W to decimal format
	public static double convertLongitudeDegMinToDecimal(String latlong_dms_coord_val){
		double vLonDec         = 0.000f;
		String[] CoordValues = latlong_dms_coord_val.split("[°']");

		// Empty input and malformed input return different small values, 0.00001 and 0.0001, so
		// callers can tell them apart from each other.
		if (latlong_dms_coord_val.length() == 0){
			vLonDec           = 0.00001d;
		}else if(Pattern.compile("([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]").matcher(latlong_dms_coord_val).matches()==true){
			// The split on ° and ' leaves degrees, decimal minutes and hemisphere. Example:
			// "004°30.000'W" gives -4.5.
			if (CoordValues[2].equals("E")){
				vLonDec = Double.parseDouble(CoordValues[0])+ (Double.parseDouble(CoordValues[1])/60);
			}else{
				vLonDec = -(Double.parseDouble(CoordValues[0])+ (Double.parseDouble(CoordValues[1])/60));
			}
		}else{
			vLonDec           = 0.0001d;
		}

		return vLonDec;
	}

	//Convert longitude from degrees, minutes and thousandths of a minute to decimal format
	public static double  convertLongitudeDegMinToDecimal(int DegInt, int MinInt, int MinDecInt, String Direction){
		double vLonDec         = 0000f;

		// MinDecInt counts thousandths of a minute. Example: 4, 30, 500, "E" gives 4.50833. Only
		// "W", in any case, negates.
		vLonDec = DegInt+(((double)MinInt)/(60))+(((double)MinDecInt)/(60000));

		if (Direction.equalsIgnoreCase("W")){
			vLonDec = -vLonDec;
		}
		return vLonDec;
	}

	//Conver longitude value in E6 format to degree minute format
	public static String convertLongitudeE6toDegMin(int dec_coord_val_E6){

		//Convert longitude to -180 or +180 if >180 or < -180 degrees
		if (dec_coord_val_E6 > 180000000){
			dec_coord_val_E6 = (dec_coord_val_E6 - 360000000);
		}
		if (dec_coord_val_E6 < -180000000){
			dec_coord_val_E6 = (dec_coord_val_E6 + 360000000);
		}


		final int DegInt = (int)(dec_coord_val_E6/1E6);
		int DegIntLength = ("00"+Integer.toString(Math.abs(DegInt))).length();
		String format = Integer.toString(Math.abs(DegInt));

		// Keeps the last three characters of the zero-padded number. Example: 7 gives "007", 123
		// gives "123".
		format = ("00"+format).substring(DegIntLength-3, DegIntLength);

		if ((Math.abs(dec_coord_val_E6)-Math.abs(DegInt*1000000))*60/1E6 < 10){
			// Minutes are padded to two digits, then "000" is appended and the string is cut to
			// six characters, which truncates rather than rounds: 30.0 becomes "30.000".
			format = format+ "°"+("0"+Double.toString((Math.abs(dec_coord_val_E6)-Math.abs(DegInt*1000000))*60/(1E6)) + "000").substring(0, 6);
		}else{
			format = format+ "°"+(Double.toString((Math.abs(dec_coord_val_E6)-Math.abs(DegInt*1000000))*60/(1E6)) + "000").substring(0, 6);
		}

		if (dec_coord_val_E6 >= 0){
			format = format+"'E";
		}else{
			format = format+"'W";
		}

		// Any string not of the exact shape is replaced by a fixed fallback one thousandth of a
		// minute east, distinct from a real zero longitude.
		if(Pattern.compile("([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]").matcher(format).matches()==false){
			//error
			format = "000°00.001'E";
		}
		return format;

	}


	//Conver longitude value in decimal format to Longitude  Format G°MM.mmm'E/W
	public static String  convertLongitudeDectoDegMin(double dec_coord_val){
		//Convert longitude to -180 or +180 if >180 or < -180 degrees
		if (dec_coord_val > 180){
			dec_coord_val = dec_coord_val - 360;
		}
		if (dec_coord_val < -180){
			dec_coord_val = dec_coord_val + 360;
		}

		final int DegInt = (int)(Math.floor(Math.abs(dec_coord_val)));
		int DegIntLength = ("00"+Integer.toString(DegInt)).length();
		String format = Integer.toString(DegInt);

		format = ("00"+format).substring(DegIntLength-3, DegIntLength);


		if ((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*60 < 10){
			format = format+ "°"+("0"+Double.toString((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*60) + "000").substring(0, 6);
		}else{
			format = format+ "°"+(Double.toString((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*60) + "000").substring(0, 6);
		}

		if (dec_coord_val >= 0){
			format = format+"'E";
		}else{
			format = format+"'W";
		}

		if(Pattern.compile("([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]").matcher(format).matches()==false){
			//error
			format = "000°00.001'E";
		}
		return format;

	}

	//Conver longitude value in decimal format to Longitude  Format G°MM'SS"E/W
	public static String  convertLongitudeDectoDegMinSec(double dec_coord_val){
		//Convert longitude to -180 or +180 if >180 or < -180 degrees
		if (dec_coord_val > 180){
			dec_coord_val = dec_coord_val - 360;
		}
		if (dec_coord_val < -180){
			dec_coord_val = dec_coord_val + 360;
		}

		final int DegInt = (int)(Math.floor(Math.abs(dec_coord_val)));
		int DegIntLength = ("00"+Integer.toString(DegInt)).length();

		String format = Integer.toString(DegInt);


		format = ("00"+format).substring(DegIntLength-3, DegIntLength);


		Double  int_val;


		int_val = Math.floor(60*(Math.abs(dec_coord_val)-DegInt));
		if ((60*(Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))) < 10){
			// Double.toString gives "30.0", so the first two characters hold the minutes; below 10
			// the leading "0" makes "05.0" give "05".
			format = format+"°"+("0"+(int_val.toString())).substring(0, 2);
		}else{
			format = format+"°"+(int_val.toString()).substring(0, 2);
		}

		// The 0.0051 nudge lifts values a hair below a whole second, such as 29.99999, up to that
		// second before the floor.
		int_val = Math.floor(60*(60*(Math.abs(dec_coord_val)-DegInt)-int_val)+0.0051);
		if (int_val < 10){
			format = format+"'"+("0"+(int_val.toString())).substring(0, 2);
		}else{
			format = format+"'"+(int_val.toString()).substring(0, 2);
		}

		if (dec_coord_val >= 0){
			format = format+"\"E";
		}else{
			format = format+"\"W";
		}

		if(Pattern.compile("([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]'[0-5][0-9]\"[EW]").matcher(format).matches()==false){
			//error
			format = "000°00'01\"E";
		}

		return format;

	}

	//Conver longitude value in decimal format to Longitude Format G°MM'E/W
	public static String  convertLongitudeDectoDegIntMin(double dec_coord_val){
		//Convert longitude to -180 or +180 if >180 or < -180 degrees
		if (dec_coord_val > 180){
			dec_coord_val = dec_coord_val - 360;
		}
		if (dec_coord_val < -180){
			dec_coord_val = dec_coord_val + 360;
		}

		final int DegInt = (int)(Math.floor(Math.abs(dec_coord_val)));
		int DegIntLength = ("00"+Integer.toString(DegInt)).length();
		String format = Integer.toString(DegInt);

		format = ("00"+format).substring(DegIntLength-3, DegIntLength);


		if ((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*60 < 10){
			format = format+ "°"+("0"+Long.toString(Math.round((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*60))).substring(0, 2);
		}else{
			format = format+ "°"+(Long.toString(Math.round((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*60))).substring(0, 2);
		}

		if (dec_coord_val >= 0){
			format = format+"'E";
		}else{
			format = format+"'W";
		}

		if(Pattern.compile("([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]'[EW]").matcher(format).matches()==false){
			//error
			format = "000°00'E";
		}

		return format;

	}

	//Conver longitude value in decimal format to decimal format
	public static String  convertLongitudeDectoDec(double dec_coord_val){
		// String.format uses the default locale, so the decimal separator and grouping follow the
		// device settings.
		String format = String.format("%1$,.3f", Math.abs(dec_coord_val));

		if (dec_coord_val >= 0){
			format = format+"°E";
		}else{
			format = format+"°W";
		}

		return format;
	}

	//Conver longitude value decimal decimal format to decimal format
	public static double  convertLongitudeDegDecimalToDecimal(int DegInt, int DecInt, String Direction){
		double vLonDec         = 0000f;

		// DecInt counts thousandths of a degree, so 4.05 must be passed as 4 and 50.
		vLonDec = DegInt+(((double)DecInt)/(1000d));

		if (Direction.equalsIgnoreCase("W")){
			vLonDec = -vLonDec;
		}
		return vLonDec;
	}

	//Conver longitude value Deg Min. seconds to decimal format
	public static double  convertLongitudeDegMinSecToDecimal(int DegInt, int MinInt, int SecInt, String Direction){
		double vLonDec         = 0000f;

		vLonDec = DegInt+(((double)MinInt)/(60))+(((double)SecInt)/(3600));

		if (Direction.equalsIgnoreCase("W")){
			vLonDec = -vLonDec;
		}
		return vLonDec;
	}



	//Convert latitude from format GG°MM.mmm'N/S to decimal format
	public static double convertLatitudeDegMinToDecimal(String latlong_dms_coord_val){
		double vLatDec           = 0.000f;
		String[] CoordValues = latlong_dms_coord_val.split("[°']");

		if (latlong_dms_coord_val.length() == 0){
			vLatDec           = 0.00001d;
		}else if(Pattern.compile("([0-8][0-9]|[9][0])°[0-9][0-9]\\.[0-9][0-9][0-9]'[NS]").matcher(latlong_dms_coord_val).matches()==true){
			if (CoordValues[2].equals("N")){
				vLatDec = Double.parseDouble(CoordValues[0])+ (Double.parseDouble(CoordValues[1])/60);
			}else{
				vLatDec = -(Double.parseDouble(CoordValues[0])+ (Double.parseDouble(CoordValues[1])/60));
			}
		}else{
			vLatDec           = 0.0001d;
		}

		return vLatDec;
	}

	//Convert latitude from degrees, minutes and thousandths of a minute to decimal format
	public static double convertLatitudeDegMinToDecimal(int DegInt, int MinInt, int MinDecInt, String Direction){
		double vLatDec         = 0000f;

		vLatDec = DegInt+(((double)MinInt)/(60))+(((double)MinDecInt)/(60000));

		if (Direction.equalsIgnoreCase("S")){
			vLatDec = -vLatDec;
		}

		return vLatDec;
	}

	//Conver Latitude value decimal degree decimal format to decimal 
	public static double convertLatitudeDegDecimalToDecimal(int DegInt, int DecInt, String Direction){
		double vLatDec         = 0000f;

		vLatDec = DegInt+(((double)DecInt)/(1000));

		if (Direction.equalsIgnoreCase("S")){
			vLatDec = -vLatDec;
		}

		return vLatDec;
	}


	//Conver Latitude Deg Min seconds to decimal 
	public static double  convertLatitudeDegMinSecToDecimal(int DegInt, int MinInt, int SecInt, String Direction){
		double vLatDec         = 0000f;

		vLatDec = DegInt+(((double)MinInt)/(60))+(((double)SecInt)/(3600));

		if (Direction.equalsIgnoreCase("S")){
			vLatDec = -vLatDec;
		}

		return vLatDec;
	}



	//Conver latitude value in decimal format to Latitude Format G°MM'SS"N/S
	public static String convertLatitudeDectoDegMinSec(double dec_coord_val){

		double DegFloor = Math.floor(Math.abs(dec_coord_val));

		String format;
		if (DegFloor < 10){
			format = "0"+Integer.toString((int)Math.floor(Math.abs(dec_coord_val)));
		}else{
			format = Integer.toString((int)Math.floor(Math.abs(dec_coord_val)));
		}

		String format_min;
		double min_floor = Math.floor(60*(Math.abs(dec_coord_val)-DegFloor));
		Double int_val = min_floor;
		if (min_floor < 10){
			format_min = ("0"+int_val).substring(0, 2);
		}else{
			format_min = (int_val.toString()).substring(0, 2);
		}

		String format_sec;
		double sec_floor = Math.floor(60*(60*(Math.abs(dec_coord_val)-DegFloor)-min_floor)+0.0051);
		Double sec_val = sec_floor;
		if (sec_floor < 10){
			format_sec = ("0"+sec_val).substring(0, 2);
		}else{
			format_sec = (sec_val.toString()).substring(0, 2);
		}

		//Correction to avoid 60 sec
		if (sec_floor==60){
			int_val = min_floor+1;
			if (int_val < 10){
				format_min = ("0"+int_val).substring(0, 2);
			}else{
				format_min = (int_val.toString()).substring(0, 2);
			}
			format_sec = "00";
		}

		//Correction to avoid 60 min
		if (int_val.doubleValue() == 60){
			if (DegFloor+1 < 10){
				format = "0"+Integer.toString((int)Math.floor(Math.abs(dec_coord_val))+1);
			}else{
				format = Integer.toString((int)Math.floor(Math.abs(dec_coord_val))+1);
			}
			format_min = "00";
		}

		if (dec_coord_val >= 0){
			format = format+"°"+format_min+"'"+format_sec+"\"N";
		}else{
			format = format+"°"+format_min+"'"+format_sec+"\"S";
		}


		if(Pattern.compile("([0-8][0-9]|[9][0])°[0-5][0-9]'[0-5][0-9]\"[NS]").matcher(format).matches()==false){
			//error				    		
			format = "00°00'01\"N";
		}

		return format;

	}

	//Conver latitude value in decimal format to decimal format
	public static String convertLatitudeDectoDec(double dec_coord_val){

		String format = String.format("%1$,.3f", Math.abs(dec_coord_val));

		if (dec_coord_val >= 0){
			format = format+"°N";
		}else{
			format = format+"°S";
		}

		return format;

	}


	//Conver latitude value in decimal format to Latitude Format G°MM.mmm'N/S
	public static String convertLatitudeDectoDegMin(double dec_coord_val){

		String format;
		if (Math.abs(dec_coord_val) < 10){  
			format = "0"+Integer.toString((int)Math.floor(Math.abs(dec_coord_val)));
		}else{
			format = Integer.toString((int)Math.floor(Math.abs(dec_coord_val)));
		}

		if ((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*60 < 10){
			format = format+ "°"+("0"+Double.toString((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*60) + "000").substring(0, 6);
		}else{
			format = format+ "°"+(Double.toString((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*60) + "000").substring(0, 6);
		}

		if (dec_coord_val >= 0){
			format = format+"'N";
		}else{
			format = format+"'S";
		}

		if(Pattern.compile("([0-8][0-9]|[9][0])°[0-9][0-9]\\.[0-9][0-9][0-9]'[NS]").matcher(format).matches()==false){
			//error				    		
			format = "00°00.001'N";
		}

		return format;
	}


	//Conver latitude value in decimal format to Latitude Format G°MM'N/S
	public static String convertLatitudeDectoDegIntMin(double dec_coord_val){

		String format;
		if (Math.abs(dec_coord_val) < 10){  
			format = "0"+Long.toString((long)Math.floor(Math.abs(dec_coord_val)));
		}else{
			format = Long.toString((long)Math.floor(Math.abs(dec_coord_val)));
		}

		if ((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*(60) < 10){
			format = format+ "°"+("0"+Long.toString(Math.round((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*(60)))).substring(0, 2);
		}else{
			format = format+"°"+(Long.toString(Math.round((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*(60)))).substring(0, 2);
		}

		if (dec_coord_val >= 0){
			format = format+"'N";
		}else{
			format = format+"'S";
		}

		if(Pattern.compile("([0-8][0-9]|[9][0])°[0-9][0-9]'[NS]").matcher(format).matches()==false){
			//error				    		
			format = "00°00'N";
		}

		return format;

	}


	//Conver latitude value in E6 format to Latitude Format G°MM.mmm'N/S
	public static String convertLatitudeE6toDegMin(int dec_coord_val_E6){


		String format;
		// Integer division truncates toward zero before the sign is dropped. Example: -45500000
		// gives "45°30.000'S".
		if (Math.abs(dec_coord_val_E6/1000000) < 10){
			format = "0"+Integer.toString(Math.abs(dec_coord_val_E6/1000000));
		}else{
			format = Integer.toString(Math.abs(dec_coord_val_E6/1000000));
		}

		if((Math.abs(dec_coord_val_E6)-((Math.abs(dec_coord_val_E6)/1000000)*1000000))*60.0/(1000000) < 10){
			format = format+ "°"+("0"+Double.toString((Math.abs(dec_coord_val_E6)-((Math.abs(dec_coord_val_E6)/1000000)*1000000))*60.0/(1000000))+"000").substring(0, 6);
		}else{
			format = format+"°"+(Double.toString((Math.abs(dec_coord_val_E6)-((Math.abs(dec_coord_val_E6)/1000000)*1000000))*60.0/(1000000))+"000").substring(0, 6);
		}

		if (dec_coord_val_E6 >= 0){
			format = format+"'N";
		}else{
			format = format+"'S";
		}

		if(Pattern.compile("([0-8][0-9]|[9][0])°[0-9][0-9]\\.[0-9][0-9][0-9]'[NS]").matcher(format).matches()==false){
			//error				    		
			format = "00°00.001'N";
		}

		return format;
	}


	//Thousandths of a degree of a decimal coordinate
	public static int  getCoordDecDec(double dec_coord_val){
		int vCoordDec         = 0;

		if (dec_coord_val >= 0){
			// Both branches return the magnitude of the fraction in thousandths of a degree; the
			// positive branch truncates and the negative one rounds. Example: 4.5 and -4.5 both
			// give 500.
			vCoordDec = (int)(1000*dec_coord_val-Math.floor(dec_coord_val)*1000);
		}else{
			vCoordDec = (int)Math.round(-dec_coord_val%1*1000);
		}
		return vCoordDec;
	}


	//Whole degrees of a decimal coordinate
	public static int getCoordDecDeg(double dec_coord_val){
		int vCoordDeg         = 0;

		vCoordDeg = (int)(Math.floor(Math.abs(dec_coord_val)));

		return vCoordDeg;
	}

	//Whole minutes of a decimal coordinate
	public static int getCoordDecMin(double dec_coord_val){
		int vCoordMin;

		vCoordMin = (int)((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*60);

		return vCoordMin;
	}

	//Thousandths of a minute of a decimal coordinate
	public static int getCoordDecMinDec(double dec_coord_val){
		int vCoordDec;

		// Fraction of a degree to minutes, then the fractional minute in thousandths. Example:
		// 4.5625 gives 33 minutes, 750 thousandths and 45 seconds.
		vCoordDec =(int)(1000*((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*(60)-(int)((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*(60))));

		return vCoordDec;
	}

	//Whole seconds of a decimal coordinate
	public static int getCoordDecSec(double dec_coord_val){
		int vCoordDec;

		vCoordDec = (int)Math.floor((((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*(60)-(int)((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*(60)))*(60)));

		return vCoordDec;
	}


	//Thousandths of a minute of a decimal coordinate, as a 3 digit string
	public static String  getStrCoordDecMinDec(double dec_coord_val){
		int vCoordDec = 0;
		String format;

		vCoordDec =(int)(1000*((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*(60)-(int)((Math.abs(dec_coord_val)-Math.floor(Math.abs(dec_coord_val)))*(60))));

		if (vCoordDec < 10){
			// Left-pads to three digits, so 7 becomes "007" and 75 becomes "075".
			format = "00"+Integer.toString(vCoordDec);
		}else if (vCoordDec < 100){
			format = "0"+Integer.toString(vCoordDec);
		}else{
			format = Integer.toString(vCoordDec);
		}

		return format;
	}


	//deg to rad
	public static double toRadians(double degrees){
		return (PI/180.0)*degrees;
	}

	//rad to degrees
	public static double toDegrees(double rad){
		return (rad*(180.0/PI));
	}


	//rad to nautical miles (one nautical mile per arc minute)
	public static double distancetoNM(double radius){
		// 3437.74677... is 10800 / PI: 60 nm per degree times degrees per radian.
		// distancetoRadians is its inverse.
		return radius*3437.7467707849396;
	}

	//nm to rad (one arc minute per nautical mile)
	public static double distancetoRadians(double distance){
		return distance*0.0002908882086657216;
	}

	//Limit angle between -180 and +180
	public static double clampAngle180(double angle){
		// Any finite input ends in [-180, 180), so 180 maps to -180; an infinite angle never
		// leaves these loops.
		while (angle < -180.0d) { angle = angle + 360.0d; }
		while (angle >= 180.0d) { angle = angle - 360.0d; }
		return angle;
	}

	//Limit angle between 0 and 360
	public static double clampAngle360(double angle) {
		// Same loops as clampAngle180, ending in [0, 360).
		while (angle < 0.0d) { angle = angle + 360.0d; }
		while (angle >= 360.0d) { angle = angle - 360.0d; }
		return angle;
	}

	//Limit angle between 0 and 360
	public static double degreesToDegrees(double angle) {
		// Single correction, so the result is in [0, 360) only for input in [-360, 720).
		if (angle<0){
			angle = angle + 360d;
		} else if (angle>=0 & angle<360){
			// already in range
		} else if (angle>=360){
			angle = angle - 360d;
		}
		return angle;
	}



	// Cross track distance in nm of point 3 from the great circle through points 1 and 2
	public static double cross_track_distance(double lat1dec, double lng1dec, double lat2dec, double lng2dec, double lat3dec, double lng3dec){
		double d_13nm, d_13rad, bearing_13, bearing_12;
		double dist_boat_on_AB;

		d_13nm = distance(lat1dec, lng1dec, lat3dec, lng3dec);
		d_13rad = distancetoRadians(d_13nm);

		bearing_13 = toRadians(bearing(lat1dec, lng1dec, lat3dec, lng3dec));
		bearing_12 = toRadians(bearing(lat1dec, lng1dec, lat2dec, lng2dec));

		// Signed angular distance: positive when point 3 is right of the course from 1 to 2,
		// negative when left. Example: one degree north of an eastbound course gives -60 nm.
		dist_boat_on_AB = Math.asin(Math.sin(d_13rad)*Math.sin(bearing_13-bearing_12));

		return dist_boat_on_AB*R;  
	}


	// Point of the great circle through points 1 and 2 closest to point 3
	public static GeoPoint cross_track_closest_point(double lat1dec, double lng1dec, double lat2dec, double lng2dec, double lat3dec, double lng3dec){
		double d_13nm, d_13rad, bearing_13, bearing_12;
		double dist_boat_on_AB;
		GeoPoint closest_point = new GeoPoint(0.000d, 0.000d);

		d_13nm = distance(lat1dec, lng1dec, lat3dec, lng3dec);
		d_13rad = distancetoRadians(d_13nm);

		bearing_13 = toRadians(bearing(lat1dec, lng1dec, lat3dec, lng3dec));
		bearing_12 = toRadians(bearing(lat1dec, lng1dec, lat2dec, lng2dec));

		dist_boat_on_AB = asin(Math.sin(d_13rad)*Math.sin(bearing_13-bearing_12));

		// Spherical right triangle: cos(d13) = cos(along) * cos(cross), solved for the along-track
		// distance, which acos keeps in 0..PI.
		double dist_12nm = acos(Math.cos(d_13rad)/Math.cos(dist_boat_on_AB));


		closest_point = destinationGeoPoint(new GeoPoint(lat1dec, lng1dec), toDegrees(bearing_12), distancetoNM(dist_12nm));

		return closest_point;  
	}

	//Latitude or longitude of the point at the given fraction of the great circle from point 1 to point 2
	public static double intermediate(double lat1dec, double lng1dec, double lat2dec, double lng2dec, double fraction, String lat_lng_mode){
		double l1 = toRadians(lat1dec);
		double g1 = toRadians(lng1dec);
		double l2 = toRadians(lat2dec);
		double g2 = toRadians(lng2dec);
		double d_12 = 2*asin(Math.sqrt((pow(sin((l1 - l2)/2),2)) + (cos(l1)*cos(l2)*(pow(sin((g1 - g2)/2),2)))));


		// Slerp weights; the points must be neither identical nor antipodal, since sin(d_12) is
		// then 0. fraction 0 gives point 1, 1 gives point 2. Example: (0,0) to (0,90) at 0.5 gives
		// (0,45).
		double A = sin((1-fraction)*d_12)/sin(d_12);
		double B = sin(fraction*d_12)/sin(d_12);

		double x = A * cos(l1) * cos(g1) +  B * cos(l2) * cos(g2);
		double y = A * cos(l1) * sin(g1) +  B * cos(l2) * sin(g2);
		double z = A * sin(l1) + B * sin(l2);

		double l3 = atan2(z,Math.sqrt(Math.pow(x,2) + Math.pow(y,2)));
		double g3 = atan2(y,x);

		// Any mode other than "lat" or "lng" returns 0.
		if (lat_lng_mode.equals("lat")) return toDegrees(l3);
		if (lat_lng_mode.equals("lng")) return toDegrees(g3);
		return 0;
	}  

	//Latitude and longitude of the point at the given fraction of the great circle from point 1 to point 2
	public static double[] intermediate(double lat1dec, double lng1dec, double lat2dec, double lng2dec, double fraction){
		double[] point = {0.0d, 0.0d};
		double l1 = toRadians(lat1dec);
		double g1 = toRadians(lng1dec);
		double l2 = toRadians(lat2dec);
		double g2 = toRadians(lng2dec);
		double d_12 = 2*asin(Math.sqrt((pow(sin((l1 - l2)/2),2)) + (cos(l1)*cos(l2)*(pow(sin((g1 - g2)/2),2)))));


		double A = sin((1-fraction)*d_12)/sin(d_12);
		double B = sin(fraction*d_12)/sin(d_12);

		double x = A * cos(l1) * cos(g1) +  B * cos(l2) * cos(g2);
		double y = A * cos(l1) * sin(g1) +  B * cos(l2) * sin(g2);
		double z = A * sin(l1) + B * sin(l2);

		double l3 = atan2(z,Math.sqrt(Math.pow(x,2) + Math.pow(y,2)));
		double g3 = atan2(y,x);

		point[0] = toDegrees(l3);
		point[1] = toDegrees(g3);
		return point;
	}

	//	Whether segment (x1,y1)-(x2,y2) intersects segment (x3,y3)-(x4,y4)
	public static boolean  intersects(double x1,double y1,double x2,double y2, double x3,double y3,double x4,double y4){
		// Bounding-box rejections first; they are cheap and also cover collinear segments that do
		// not overlap.
		if (Math.max(x1, x2) < Math.min(x3, x4)) {
			return false;
		}

		if (Math.min(x1, x2) > Math.max(x3, x4)) {
			return false;
		}


		if (Math.max(y1, y2) < Math.min(y3, y4)) {
			return false;
		}

		if (Math.min(y1, y2) > Math.max(y3, y4)) {
			return false;
		}

		double denominator = (((x1-x2)*(y3-y4))-((y1-y2)*(x3-x4)));
		// A zero determinant means parallel or collinear lines, which are reported as not
		// intersecting.
		if (denominator == 0) { // parallel lines
			return false;
		}

		double x = ((((x1*y2)-(y1*x2))*(x3-x4))-((x1-x2)*((x3*y4)-(y3*x4))))
				/denominator;

		// Comparisons are inclusive, so segments that only touch at an endpoint count as
		// intersecting.
		if (x < Math.min(x1, x2) || x > Math.max(x1, x2)|| x < Math.min(x3, x4) || x > Math.max(x3, x4)){
			return false;
		}

		return true;
	}

	//Whether point (px, py) lies inside the ellipse whose major axis runs from A to B
	public static boolean  isInsideEllipse(double px, double py, double xa, double ya, double xb, double yb, double ellipse_Yab ){
		//ellipse_Yab : ratio of the minor to the major semi-axis
		double theta_pw;
		double xc = (xb+xa)/2;
		double yc = (yb+ya)/2;

		// Axis angle is measured from the y axis; A and B must differ, or aAB is 0 and the test
		// divides by zero.
		if (xb != xa) theta_pw = Math.atan((xb-xa)/(yb-ya));
		else theta_pw = 0;

		double aAB = Math.pow((Math.pow(yb-ya,2) + Math.pow(xb-xa,2)),.5)/2;
		double ellipse_Yc = aAB * ellipse_Yab;
		Math.pow(1.0 - Math.pow(ellipse_Yc/aAB, 2.0), 0.5);

		// coordinates of the point relative to the centre, rotated along the axis
		double dy = py - yc;
		double dx = px - xc;
		// u runs along the A-B axis and v across it, so u is compared with the semi-major axis aAB
		// and v with ellipse_Yc.
		double u = Math.cos(theta_pw) * dy + Math.sin(theta_pw) * dx;
		double v = dy * Math.sin(theta_pw) - dx * Math.cos(theta_pw);

		// Tolerance 1.01 on the squared form accepts points up to about 0.5 percent beyond the
		// edge, since sqrt(1.01) is about 1.005.
		if ((Math.pow(u,2)/Math.pow(aAB,2)) + (Math.pow(v,2)/Math.pow(ellipse_Yc,2)) <= 1.01){
			return true ;
		}else{
			return false ;
		}
	}
}
