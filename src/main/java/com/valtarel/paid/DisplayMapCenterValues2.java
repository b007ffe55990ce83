/*
 * Static helpers that convert a wind speed taken as knots into Beaufort, mph, km/h or m/s, build
 * the matching unit label, and turn degrees into a 16-point compass name. One set of methods
 * identifies the unit by comparing it against app string resources through SailGribApp's context.
 * The other set uses integer codes: 0 Beaufort, 1 knots, 2 mph, 3 km/h, 4 m/s. An unknown unit
 * returns the speed unchanged or an empty label. The int overloads truncate their results, while
 * the double overloads keep fractions except for Beaufort, which is rounded.
 */
package com.valtarel.paid;

import android.content.Context;

/**
 * Converts wind speed and direction values for display.
 *
 */
public class DisplayMapCenterValues2
{

	/**
	 * Convert wind direction int.
	 * 
	 * @param windDirection     the wind direction
	 * @param windDirectionUnit the wind direction unit
	 * @return the compass point, or an empty string for other units
	 */
	public static String ConvertWindDirectionInt(int windDirection, int windDirectionUnit)
	{
		final Context appContext = SailGribApp.getAppContext();
        // Only unit code 0 produces a compass name; every other code returns an empty string.
        if (windDirectionUnit == 0) {

            // The 16 sectors of 22.5° have bounds rounded to whole degrees, so 100 gives "E" and
            // 102 gives "ESE". Anything at most 11 or above 348, including negatives and values
            // over 360, gives "N".
            if (windDirection <= 348 && windDirection > 11) {
                if (windDirection > 11 && windDirection <= 33) {
                    return "NNE";
                } else if (windDirection > 33 && windDirection <= 56) {
                    return "NE";
                } else if (windDirection > 56 && windDirection <= 78) {
                    return "ENE";
                } else if (windDirection > 78 && windDirection <= 101) {
                    return "E";
                } else if (windDirection > 101 && windDirection <= 123) {
                    return "ESE";
                } else if (windDirection > 123 && windDirection <= 146) {
                    return "SE";
                } else if (windDirection > 146 && windDirection <= 168) {
                    return "SSE";
                } else if (windDirection > 168 && windDirection <= 191) {
                    return "S";
                } else if (windDirection > 191 && windDirection <= 213) {
                    return "SSW";
                } else if (windDirection > 213 && windDirection <= 236) {
                    return "SW";
                } else if (windDirection > 236 && windDirection <= 258) {
                    return "WSW";
                } else if (windDirection > 258 && windDirection <= 281) {
                    return "W";
                } else if (windDirection > 281 && windDirection <= 303) {
                    return "WNW";
                } else if (windDirection > 303 && windDirection <= 326) {
                    return "NW";
                } else if (windDirection > 326 && windDirection <= 348) {
                    return "NNW";
                } else {
                    return "N";
                }
            } else {
                return "N";
            }

        }
	    return "";

	}
	/**
	 * Convert wind speed.
	 * 
	 * @param windSpeed     the wind speed
	 * @param windSpeedUnit the wind speed unit
	 * @return the converted wind speed
	 */
	public static int ConvertWindSpeed(int windSpeed, String windSpeedUnit)
	{
		final Context appContext = SailGribApp.getAppContext();
		// Starts as the input, so a unit string that matches no resource returns the knots value
		// unchanged.
		int value=windSpeed;
		if (windSpeedUnit.equals(appContext.getString(R.string.display_parameters_knots_unit_wind_speed)))
			value= windSpeed;

        if (windSpeedUnit.equals(appContext.getString(R.string.display_parameters_beaufort_unit_wind_speed))) {
            // Inverts the Beaufort relation v = 0.836·B^1.5 m/s, then rounds and caps at 12. Here
            // knots→m/s is integer division, so 20 kts → 37040/3600 = 10 → (10/0.836)^0.6666 ≈
            // 5.23 → 5.
            final double val = Math.round(Math.pow(windSpeed * 1852 / 3600 / 0.836, 0.6666));
            value = (int) Math.min(12, val);
        }

        if (windSpeedUnit.equals(appContext.getString(R.string.display_parameters_mph_unit_wind_speed)))
			value= (int) (windSpeed * 1852 / 1609.344);

		if (windSpeedUnit.equals(appContext.getString(R.string.display_parameters_kmh_unit_wind_speed)))
			value= (int) (windSpeed * 1.852);

        if (windSpeedUnit.equals(appContext.getString(R.string.display_parameters_ms_unit_wind_speed))) {
            // Pure integer division: 10 kts → 18520/3600 = 5 m/s, with the .14 dropped.
            value = windSpeed * 1852 / 3600;
        }
		return value;
	}
	/**
	 * Convert wind speed int.
	 * 
	 * @param windSpeed     the wind speed
	 * @param windSpeedUnit the wind speed unit
	 * @return the converted wind speed
	 */
	public static int ConvertWindSpeedInt(int windSpeed, int windSpeedUnit)
	{
		int value=windSpeed;
		// Code 1 (knots) and any unknown code fall through and return the input.
		if (windSpeedUnit==0) {
            final double val = Math.round(Math.pow(windSpeed * 1852 / 3600 / 0.836, 0.6666));
            value = (int) Math.min(12, val);
        }
		else if (windSpeedUnit ==2)
			value= (int) (windSpeed * 1852 / 1609.344);

		else if (windSpeedUnit==3)
			value= (int) (windSpeed * 1.852);

		else if (windSpeedUnit==4) {
            value = windSpeed * 1852 / 3600;
        }
		return value;
	}



	/**
	 * Convert wind speed unit.
	 * 
	 * @param windSpeedUnit the wind speed unit
	 * @return the unit label
	 */
	public static String ConvertWindSpeedUnit(String windSpeedUnit)
	{
		final Context appContext = SailGribApp.getAppContext();
		// Stays empty when the unit matches none of the five resource strings.
		String value="";
		if (windSpeedUnit.equals(appContext.getString(R.string.display_parameters_knots_unit_wind_speed)))
			value= " kts ";
		else
            if (windSpeedUnit.equals(appContext.getString(R.string.display_parameters_beaufort_unit_wind_speed)))
                value = " Bft ";
            else
                if (windSpeedUnit.equals(appContext.getString(R.string.display_parameters_mph_unit_wind_speed)))
                    value = " mph ";
                else
                    if (windSpeedUnit.equals(appContext.getString(R.string.display_parameters_kmh_unit_wind_speed)))
                        value = " km/h ";
                    else if (windSpeedUnit.equals(appContext.getString(R.string.display_parameters_ms_unit_wind_speed))) {
                        value = " m/s ";
                    }


		return value;
	}
	/**
	 * Convert wind speed unit int.
	 * 
	 * @param windSpeedUnit the wind speed unit
	 * @return the unit label
	 */
	public static String ConvertWindSpeedUnitInt(int windSpeedUnit)
	{
		String value="";
		if (windSpeedUnit==1)
			value= " kts ";
		else
			if (windSpeedUnit==0)
				value= " Bft ";
			else
				if (windSpeedUnit==2)
					value= " mph ";
				else
					if (windSpeedUnit==3)
						value= " km/h ";
					else if (windSpeedUnit == 4) {
                        value = " m/s ";
                    }


		return value;
	}
	/**
	 * Convert wind speed int.
	 * 
	 * @param windSpeed     the wind speed
	 * @param windSpeedUnit the wind speed unit
	 * @return the double
	 */
	public static double ConvertWindSpeedInt(double windSpeed, int windSpeedUnit)
	{
		// Unlike the int overload, knots→m/s stays a double here, so 20 kts gives
		// (10.289/0.836)^0.6666 ≈ 5.33, which rounds to 5 Bft. Other units keep their fractions.
		double value=windSpeed;
		if (windSpeedUnit==1)
			value= windSpeed;
		else
            if (windSpeedUnit == 0) {
                final double val = Math.round(Math.pow(windSpeed * 1852 / 3600 / 0.836, 0.6666));
                value = Math.min(12, val);
            } else if (windSpeedUnit == 2)
                value = windSpeed * 1852 / 1609.344;
            else if (windSpeedUnit == 3)
                value = windSpeed * 1.852;
            else if (windSpeedUnit == 4) {
                value = windSpeed * 1852 / 3600;
            }

		return value;
	}


	/**
	 * Convert wind speed double.
	 * 
	 * @param wind_speed the wind speed
	 * @param unit       the unit
	 * @return the double
	 */
	static public double ConvertWindSpeed(double wind_speed, String unit){
		final Context appContext = SailGribApp.getAppContext();
		// Same conversions as the int string-keyed method, but without truncation; only Beaufort
		// is rounded and capped at 12.
		double value = wind_speed;
		if (unit.equals(appContext.getString(R.string.display_parameters_knots_unit_wind_speed)))
			value= wind_speed;

        if (unit.equals(appContext.getString(R.string.display_parameters_beaufort_unit_wind_speed))) {
            final double val = Math.round(Math.pow(wind_speed * 1852 / 3600 / 0.836, 0.6666));
            value = Math.min(12, val);
        } else if (unit.equals(appContext.getString(R.string.display_parameters_mph_unit_wind_speed)))
            value = wind_speed * 1852 / 1609.344;
        else if (unit.equals(appContext.getString(R.string.display_parameters_kmh_unit_wind_speed)))
            value = wind_speed * 1.852;
        else if (unit.equals(appContext.getString(R.string.display_parameters_ms_unit_wind_speed))) {
            value = wind_speed * 1852 / 3600;
        }

		return value;
	}
}
