/*
 * Converts speeds, depths, temperatures and wind directions between units, and maps weather values
 * to display colours. Wind speeds come in as knots. They are converted either by a unit label
 * compared against string resources or by an integer unit code (0 Beaufort, 1 knots, 2 mph, 3
 * km/h, 4 m/s), and the label methods use the same codes. Depth and speed conversions pass through
 * metres or metres per second as a common base. Each colour method turns one weather value into an
 * opaque colour on a fixed scale. All methods are static and keep no state, though the resource
 * lookups need SailGribApp's application context.
 */
package com.valtarel.paid;

import android.content.Context;
import android.graphics.Color;

public class ConvertUnits {
    // speed is in knots
    public static int ConvertWindSpeed(int speed, String windSpeedUnit) {
    	// Picks the conversion by comparing windSpeedUnit with localized unit strings, so it must
    	// receive the exact resource text; knots or any unmatched label returns speed unchanged.
    	Context context = SailGribApp.getAppContext();
        int convertedSpeed = speed;
        if (! windSpeedUnit.equals(context.getString(R.string.display_parameters_knots_unit_wind_speed))) {
            if (windSpeedUnit.equals(context.getString(R.string.display_parameters_beaufort_unit_wind_speed))) {
                // Beaufort from inverting v = 0.836·B^1.5 with v in m/s, capped at 12. The
                // knots-to-m/s step uses int division, so 20 kt gives 37040/3600 = 10, then
                // (10/0.836)^0.6666 ≈ 5.23, rounded to force 5.
                convertedSpeed = (int) Math.min(12, Math.round(Math.pow(speed * 1852 / 3600 / 0.836, 0.6666)));
            } else if (windSpeedUnit.equals(context.getString(R.string.display_parameters_mph_unit_wind_speed))) {
                // 1852·speed is an int, then divided by metres per mile as a double and truncated:
                // 10 kt gives 18520/1609.344 ≈ 11.5, returned as 11.
                convertedSpeed = (int) (1852 * speed / 1609.344);
            } else if (windSpeedUnit.equals(context.getString(R.string.display_parameters_kmh_unit_wind_speed))) {
                convertedSpeed = (int) (1.852 * speed);
            } else if (windSpeedUnit.equals(context.getString(R.string.display_parameters_ms_unit_wind_speed))) {
               // Pure int arithmetic truncates here: 10 kt gives 18520/3600 = 5 rather than 5.14.
               convertedSpeed=1852*speed/3600;
            }
        }
        return convertedSpeed;
    }

    /**
     * Spoken unit name for codes 1 to 4 (knots, mph, km/h, m/s); any other code, including 0,
     * returns an empty string.
     */
    public static String convertSpeedUnitTtsInt(int unit) {
        Context context = SailGribApp.getAppContext();
        String s = "";
        switch (unit) {
            case 1:
                s = context.getString(R.string.alarm_units_knots_tts);
                break;
            case 2:
                s = context.getString(R.string.alarm_units_mph_tts);
                break;
            case 3:
                s = context.getString(R.string.alarm_units_kmh_tts);
                break;
            case 4:
                s = context.getString(R.string.alarm_units_ms_tts);
                break;
        }

        return s;
    }

    /**
     * Short boat-speed abbreviation for codes 1 to 4; other codes, including 0, give an empty
     * string.
     */
    public static String convertBoatSpeedUnitInt(int unit) {
        String s = "";
        switch (unit) {
            case 1:
                s = "kt";
                break;
            case 2:
                s = "mph";
                break;
            case 3:
                s = "km/h";
                break;
            case 4:
                s = "m/s";
                break;
        }
        return s;
    }

    /**
     * Unit label padded with a space on both sides for inline display; code 0 is Beaufort here,
     * and codes outside 0 to 4 give an empty string.
     */
    public static String convertWindSpeedUnitInt(int unit) {
        String s = "";
        switch (unit) {
            case 0:
                s = " Bft ";
                break;
            case 1:
                s = " kts ";
                break;
            case 2:
                s = " mph ";
                break;
            case 3:
                s = " km/h ";
                break;
            case 4:
                s = " m/s ";
                break;
        }
        return s;
    }

    /**
     * Code-based twin of ConvertWindSpeed with the same formulas and truncation: 0 Beaufort, 2
     * mph, 3 km/h, 4 m/s, and 1 or any other code leaves the knots value.
     */
    public static int convertWindSpeedInt(int speed, int windSpeedUnit) {

		int convertedSpeed = speed;
        if (windSpeedUnit != 0) {
            if (windSpeedUnit != 2) {
                if (windSpeedUnit != 3) {
                    if (windSpeedUnit == 4) {
                        convertedSpeed = 1852 * speed / 3600;
                    }
                } else {
                    convertedSpeed = (int) (1.852 * speed);
                }
            } else {
                convertedSpeed = (int) (1852 * speed / 1609.344);
            }
        } else {
            convertedSpeed = (int) Math.min(12, Math.round(Math.pow(speed * 1852 / 3600 / 0.836, 0.6666)));
        }
        return convertedSpeed;
    }

    /**
     * Only the exact string Fahrenheit converts, for example 20 becomes 68; any other unit returns
     * value as given.
     */
    public static double convertTemperatureFromCelsiusToFarenheit(
            double value, String unit) {
        double calculatedValue = value;

        if (unit.equals("Fahrenheit"))
            calculatedValue = 1.8 * value + 32;

        return calculatedValue;
    }

    /**
     * Splits the compass into 16 sectors of about 22.5 degrees, each centred on its point, with
     * integer boundaries; 45 falls in (33, 56] and gives NE. Values above 348, including those
     * over 360, and all values up to 11, including negatives, give N, so the result is never
     * empty.
     */
    public static String convertWindDirectionCardinal(int windDirection) {
        String oddDirection = "";
        if (windDirection > 348 || windDirection <= 11) {
            oddDirection = "N";
        } else if (windDirection > 11 && windDirection <= 33) {
            oddDirection = "NNE";
		} else if (windDirection > 33 && windDirection <= 56) {
            oddDirection = "NE";
		} else if (windDirection > 56 && windDirection <= 78) {
            oddDirection = "ENE";
		} else if (windDirection > 78 && windDirection <= 101) {
            oddDirection = "E";
		} else if (windDirection > 101 && windDirection <= 123) {
            oddDirection = "ESE";
		} else if (windDirection > 123 && windDirection <= 146) {
            oddDirection = "SE";
		} else if (windDirection > 146 && windDirection <= 168) {
            oddDirection = "SSE";
		} else if (windDirection > 168 && windDirection <= 191) {
            oddDirection = "S";
		} else if (windDirection > 191 && windDirection <= 213) {
            oddDirection = "SSW";
		} else if (windDirection > 213 && windDirection <= 236) {
            oddDirection = "SW";
		} else if (windDirection > 236 && windDirection <= 258) {
            oddDirection = "WSW";
		} else if (windDirection > 258 && windDirection <= 281) {
            oddDirection = "W";
		} else if (windDirection > 281 && windDirection <= 303) {
            oddDirection = "WNW";
		} else if (windDirection > 303 && windDirection <= 326) {
            oddDirection = "NW";
		} else if (windDirection > 326 && windDirection <= 348) {
            oddDirection = "NNW";
        }
        return oddDirection;
    }

	/**
	 * Same sector table as convertWindDirectionCardinal, applied only when degreesOrCardinal is 0;
	 * any other mode returns an empty string.
	 */
	public static String convertWindDirectionInt(int windDirection, int degreesOrCardinal) {
		String label = "";
        if (degreesOrCardinal == 0) {
            if (windDirection > 348 || windDirection <= 11) {
                label = "N";
            } else if (windDirection > 11 && windDirection <= 33) {
                label = "NNE";
            } else if (windDirection > 33 && windDirection <= 56) {
                label = "NE";
            } else if (windDirection > 56 && windDirection <= 78) {
                label = "ENE";
            } else if (windDirection > 78 && windDirection <= 101) {
                label = "E";
            } else if (windDirection > 101 && windDirection <= 123) {
                label = "ESE";
            } else if (windDirection > 123 && windDirection <= 146) {
                label = "SE";
            } else if (windDirection > 146 && windDirection <= 168) {
                label = "SSE";
            } else if (windDirection > 168 && windDirection <= 191) {
                label = "S";
            } else if (windDirection > 191 && windDirection <= 213) {
                label = "SSW";
            } else if (windDirection > 213 && windDirection <= 236) {
                label = "SW";
            } else if (windDirection > 236 && windDirection <= 258) {
                label = "WSW";
            } else if (windDirection > 258 && windDirection <= 281) {
                label = "W";
            } else if (windDirection > 281 && windDirection <= 303) {
                label = "WNW";
            } else if (windDirection > 303 && windDirection <= 326) {
                label = "NW";
            } else if (windDirection > 326 && windDirection <= 348) {
                label = "NNW";
            }
        }
        return label;
    }

    /**
     * Units are case-sensitive codes: M metres, f feet, F fathoms. The value goes through metres,
     * so 10 f to F gives 3.048 m, then about 1.667 fathoms. A matching pair returns at once. An
     * unknown source unit leaves the metre value at 0, and an unknown target returns the input
     * unchanged.
     */
    public static double depth(double value, String valueUnit, String unitExpected) {

        if (valueUnit.equals(unitExpected)) return value;
        //first convert value to Meters
        double retval = 0d;
        if (valueUnit.equals("M")) { //Meters
            retval = value;
        } else if (valueUnit.equals("f")) { //Feet
            retval = value * 0.3048d;
        } else if (valueUnit.equals("F")) { // Fathoms
            retval = value * 1.8288d;
        }


        if (unitExpected.equals("M")) {
            return retval;
        } else if (unitExpected.equals("f")) {
            return retval / 0.3048d;
        } else if (unitExpected.equals("F")) {
            return retval / 1.8288d;
        }

        return value;
    }

	/**
	 * Converts through metres per second, with METER meaning m/s: 10 KNOT to KMH gives
	 * 10·1852/3600 ≈ 5.144 m/s, then 18.52 km/h. As in depth, an unknown source yields 0 and an
	 * unknown target returns the input.
	 */
	public static double speed(double value, String valueUnit, String unitExpected) {

        if (valueUnit.equals(unitExpected)) {
            return value;
        }
        //first convert value to meters/second
        double retval = 0d;
        if (valueUnit.equals("METER")) { //meters
            retval = value;
        } else if (valueUnit.equals("KNOT")) { //nautic miles
            retval = value*1852d/3600d;
        } else if (valueUnit.equals("KMH")) {  //kilometer per hour
            retval = value*1000d/3600d;
        }

        if (unitExpected.equals("METER")) {
            return retval;
        } else if (unitExpected.equals("KNOT")) {
            return retval*3600d/1852d;
        } else if (unitExpected.equals("KMH")) {
            return retval*3600d/1000d;
        }

        return value;
    }

    // Convert wind speed from knots to Beaufort, miles per hours, km/h or m/s
    public static double convertWindSpeedInt(double speed, int windSpeedUnit) {
        // Double version of the code-based conversion, so nothing is truncated: 10 kt gives about
        // 11.508 mph and 5.144 m/s. Beaufort is still rounded to a whole force capped at 12. Code
        // 1 and any other unlisted nonzero code fall to the default and return knots.
        double convertedSpeed = 0d;

        if (windSpeedUnit!=0) {
            switch (windSpeedUnit) {
                case 2: // mph
                    convertedSpeed = (1852d * speed) / 1609.344d;
                    break;
                case 3: // km/h
                    convertedSpeed = 1.852d*speed;
                    break;
                case 4: //m/s
                    convertedSpeed = 1852d*speed/3600d;
                    break;
                default: // knots
                    convertedSpeed = speed;
            }
        } else { // Beaufort
            convertedSpeed = (double)Math.min(12, Math.round(Math.pow(speed*1852/3600d/0.836d, 0.6666)));
        }
        return convertedSpeed;
    }

    /**
     * Builds a blue, cyan, green, yellow, red ramp over 0 to 35 knots, reading wspd0 as m/s and
     * converting it to knots. Knots scale to 0–1020, capped there, and each 255-wide band moves
     * one channel: 10 m/s is 19.44 kt, giving val 566 in the third band, so red 56, green 255,
     * blue 0. A negative input matches no band and returns opaque black.
     */
    public static int getWindColor(double wspd0) {
        // TODO support different unit like kmh mph bft
        double wspdknots = wspd0 * 3600d/1852d;
        int val = (int) Math.min(1020d, Math.floor(wspdknots * 1020d/35d));
        int red = 0;
        int green = 0;
        int blue = 0;

        if ((val>=0) && (val<255)) {
            blue = 255;
            green = val;
            red = 0;
        } else if ((val>=255) && (val<510)) {
            blue = 510-val;
            green = 255;
            red = 0;
        } else if ((val>=510) && (val<765)) {
            blue = 0;
            green = 255;
            red=val-510;
        } else if ((val>=765) && (val<=1020)) {
            blue = 0;
            green = 1020-val;
            red=255;
        }

        return Color.argb(255, red, green, blue);
    }

    /**
     * Fixed colour per 5-degree band from -15 to 40, open below -15 and at or above 40. Each band
     * includes its lower bound, so 20 falls in [20, 25) and gives (0xFE, 0x96, 0). The separate
     * ifs match exactly one band for any number; NaN matches none and gives black.
     */
    public static int rgbColorToIntAirTemp(double t2m) {
        int red = 0;
        int green = 0;
        int blue = 0;

        if (t2m < -15d) {
            red = 0;
            green = 0x64;
            blue = 0xFE;
        }
        if ((t2m >= -15d)&&(t2m<-10d)) {
            red = 0xC0;
            green = 0xC8;
            blue = 0xFE;
        }
        if ((t2m >= -10d)&&(t2m<-5d)) {
            red = 0;
            green = 0xE6;
            blue = 0xA0;
        }
        if ((t2m >= -5d)&&(t2m<0d)) {
            red = 0;
            green = 0xE6;
            blue = 0x78;
        }
        if ((t2m >= 0d)&&(t2m < 5d)) {
            red = 0;
            green = 0xF0;
            blue = 0x28;
        }
        if ((t2m >= 5d)&&(t2m < 10d)) {
            red = 0;
            green = 0xFA;
            blue = 0;
        }
        if ((t2m >= 10d)&&(t2m < 15d)) {
            red = 0xFE;
            green = 0xFE;
            blue = 0;
        }
        if ((t2m >= 15d)&&(t2m < 20d)) {
            red = 0xFE;
            green = 0xAF;
            blue = 0;
        }
        if ((t2m >= 20d)&&(t2m < 25d)) {
            red = 0xFE;
            green = 0x96;
            blue = 0;
        }
        if ((t2m >= 25d)&&(t2m < 30d)) {
            red = 0xE6;
            green = 0x64;
            blue = 0;
        }
        if ((t2m >= 30d)&&(t2m < 35d)) {
            red = 0xB4;
            green = 0x19;
            blue = 0x1E;
        }
        if ((t2m >= 35d)&&(t2m < 40d)) {
            red = 0xB4;
            green = 0x00;
            blue = 0;
        }
        if (t2m >= 40d) {
            red = 0xFE;
            green = 0x00;
            blue = 0x96;
        }
        return Color.rgb(red, green, blue);
    }

    /**
     * Grey level falls by 2.5 per unit of tcc from white at 0 and is floored at 0: 40 gives 155,
     * 100 gives 5, and anything from 102 up gives black.
     */
    public static int rgbColorToIntCloud(double tcc) {
        int colorVal = (int)Math.max(0d, 255d + (-1d * tcc) * 2.5d);
        int red = colorVal;
        int green = colorVal;
        int blue = colorVal;

        return Color.rgb(red, green, blue);
    }

    /**
     * Scales precip by 102 into a palette index. Up to 255 the colour slides from green to blue:
     * 1.0 gives 102, so green 153 and blue 153, with blue capped at 255 from index 204. Above 255,
     * green is 0, red is the index minus 510 clamped to 0–255, and blue takes the rest. Indexes
     * 256 to 510 are pure blue, and 6.0 gives 612, so red 102 and blue 153.
     */
    public static int rgbColorToIntRain(double precip) {
        int red = 0;
        int green = 0;
        int blue = 0;

        int palette_index = (int)Math.floor(precip*102d);

        if (palette_index<=255) {
            red = 0;
            green = 255-palette_index;
            blue = 51+palette_index;
            blue = Math.min(255, blue);
        } else {
            red = palette_index-510;
            red = Math.max(0, Math.min(255, red));
            green = 0;
            blue = 255-red;
            blue = Math.max(0, blue);
        }

        return Color.rgb(red, green,blue);
    }
}
