/*
 * Decodes a 352-bit or 360-bit sixbit payload into position, UTC time, wind, air, current and
 * water temperature values held in final fields. The constructor picks a bit-offset table by
 * payload length, checks the DAC and FID, and converts the position through Latitude24 and
 * Longitude25. Out-of-range positions and angles are added as AISRuleViolation entries to the
 * inherited fViolations list rather than rejected. The int getters return raw field values; only
 * getPayload scales them into physical units and reports sentinel values as -9999.
 */
package net.sf.marineapi.ais.parser;

import net.sf.marineapi.ais.message.AISMessage08;
import net.sf.marineapi.ais.util.AISRuleViolation;
import net.sf.marineapi.ais.util.Angle9;
import net.sf.marineapi.ais.util.Latitude24;
import net.sf.marineapi.ais.util.Longitude25;
import net.sf.marineapi.ais.util.PositionInfo;
import net.sf.marineapi.ais.util.Sixbit;

/**
 * AISMessage08Parser.
 */
public class AISMessage08Parser extends AISMessageParser implements AISMessage08 {
    /** Field start offsets in bits for 352-bit messages.*/
    public final static int startOffsets352[] = {
        38, 40, 50, 56, 80, 105, 110, 115, 121, 128, 135, 144, 153, 164, 171, 181, 
        190, 192, 200, 209, 211, 219, 228, 236, 245, 250, 258, 267, 272, 280, 286, 
        295, 303, 309, 318, 322, 332, 335, 344, 346
    };
    /** Field end offsets in bits for 352-bit messages.*/
    public final static int endOffsets352[] = {
        40, 50, 56, 80, 105, 110, 115, 121, 128, 135, 144, 153, 164, 171, 181, 
        190, 192, 200, 209, 211, 219, 228, 236, 245, 250, 258, 267, 272, 280, 286, 
        295, 303, 309, 318, 322, 332, 335, 344, 346, 352
    };
    /** Field start offsets in bits for 360-bit messages.*/
    public final static int startOffsets360[] = {
        38, 40, 50, 56, 81, 105, 106, 111, 116, 122, 129, 136, 145, 154, 165, 
        172, 182, 191, 193, 194, 201, 213, 215, 223, 232, 240, 249, 254, 262, 
        271, 276, 284, 290, 299, 307, 313, 322, 326, 336, 339, 348, 350
    };
    /** Field end offsets in bits for 360-bit messages.*/
    public final static int endOffsets360[] = {
        40, 50, 56, 81, 105, 106, 111, 116, 122, 129, 136, 145, 154, 165, 172, 
        182, 191, 193, 194, 201, 213, 215, 223, 232, 240, 249, 254, 262, 271, 276, 
        284, 290, 299, 307, 313, 322, 326, 336, 339, 348, 350, 360
    };
    // FIELD VALUES
    public final int mmsi;
    /**
     * dac and fid are read from table indices 1 and 2. The constructor requires DAC 1 with FID 11
     * for 352-bit payloads and FID 31 for 360-bit payloads; payloads of any other length keep
     * whatever values they hold.
     */
    public final int dac;
    public final int fid;
    public final double latitude;
    public final double longitude;
    public final int utcDay;
    public final int utcHour;
    public final int utcMinute;
    /**
     * Wind speeds are raw values; getPayload reports 127 as -9999, and 511 for either direction
     * field.
     */
    public final int windSpeed;
    public final int windGustSpeed;
    public final int windDirection;
    public final int windGustDirection;
    /**
     * Raw air temperature; getPayload converts it as (raw - 600) * 0.1, so 800 becomes 20.0, and
     * reports 2047 as -9999.0.
     */
    public final int airTemperature;
    /**
     * Raw air pressure; getPayload adds 800, so 213 becomes 1013, and reports 511 as -9999.
     */
    public final int airPressure;
    public final int surfaceCurrentSpeed;
    public final int surfaceCurrentDirection;
    /**
     * Raw water temperature; getPayload converts it as raw * 0.1 - 10, so 250 becomes 15.0, and
     * reports 1023 as -9999.0.
     */
    public final int waterTemperature;
    
    /**
     * Payload length selects the layout. Every branch must assign each final field, so fields a
     * layout lacks get fixed values. A DAC or FID mismatch throws IllegalArgumentException, but
     * only for 352-bit and 360-bit payloads.
     */
    public AISMessage08Parser(Sixbit sb) {
        super(sb);
        if (sb.length() == 352) {
            // MMSI comes from fixed bits 8 to 38, not from a table; the index 0 range (bits 38 to
            // 40) is never read.
            mmsi = sb.getInt(8, 38);

            dac  = sb.getInt(startOffsets352[1], endOffsets352[1]);
            fid = sb.getInt(startOffsets352[2], endOffsets352[2]);

            // Both checks run before any further field is decoded, so a wrong message type fails
            // before position parsing.
            if (dac != 1)  
                throw new IllegalArgumentException("Wrong DAC: " + dac + " - should be 001");
            if (fid != 11)  
                throw new IllegalArgumentException("Wrong FID: " + fid + " - should be 11");

            // Index 3 spans bits 56 to 80, exactly the 24 bits getAs24BitInt expects. A failed
            // range check still leaves the decoded value in the field.
            int lat = sb.getAs24BitInt(startOffsets352[3], endOffsets352[3]);
            double latitudeInDeg = Latitude24.toDegrees(lat);
            this.latitude = latitudeInDeg;
            if (!PositionInfo.isLatitudeCorrect(latitudeInDeg))
                this.fViolations.add(new AISRuleViolation("LatitudeInDegrees", latitudeInDeg, "[-90.0, 90.0] + {91}"));

            // Index 4 spans bits 80 to 105, giving the 25 bits getAs25BitInt expects.
            int lon = sb.getAs25BitInt(startOffsets352[4], endOffsets352[4]);
            double longitudeInDeg = Longitude25.toDegrees(lon);
            this.longitude = longitudeInDeg;
            if (!PositionInfo.isLongitudeCorrect(longitudeInDeg))
                this.fViolations.add(new AISRuleViolation("LongitudeInDegrees", longitudeInDeg, "[-180.0, 180.0] + {181}"));

            // Only indices 1 to 12, 15, 20, 21 and 35 of the 40 ranges are read; the remaining
            // ranges are skipped.
            utcDay = sb.getInt(startOffsets352[5], endOffsets352[5]);
            utcHour = sb.getInt(startOffsets352[6], endOffsets352[6]);
            utcMinute = sb.getInt(startOffsets352[7], endOffsets352[7]);

            windSpeed = sb.getInt(startOffsets352[8], endOffsets352[8]);
            windGustSpeed = sb.getInt(startOffsets352[9], endOffsets352[9]);
            windDirection = sb.getInt(startOffsets352[10], endOffsets352[10]);
            // Angle9.isCorrect accepts 0 to 359 or 511, as the violation text states; any other
            // value is recorded but kept.
            if (!Angle9.isCorrect(windDirection))
                this.fViolations.add(new AISRuleViolation("Wind_Direction", windDirection, "[0,359] + {511}"));

            windGustDirection = sb.getInt(startOffsets352[11], endOffsets352[11]);
            if (!Angle9.isCorrect(windGustDirection))
                this.fViolations.add(new AISRuleViolation("Wind_Gust_Direction", windGustDirection, "[0,359] + {511}"));

            airTemperature = sb.getInt(startOffsets352[12], endOffsets352[12]);
            airPressure = sb.getInt(startOffsets352[15], endOffsets352[15]);
            surfaceCurrentSpeed = sb.getInt(startOffsets352[20], endOffsets352[20]);

            surfaceCurrentDirection = sb.getInt(startOffsets352[21], endOffsets352[21]);
            if (!Angle9.isCorrect(surfaceCurrentDirection))
                this.fViolations.add(new AISRuleViolation("Wind_Current_Direction", surfaceCurrentDirection, "[0,359] + {511}"));

            waterTemperature = sb.getInt(startOffsets352[35], endOffsets352[35]);
        }
        else if (sb.length() == 360) {
            mmsi = sb.getInt(8, 38);

            dac  = sb.getInt(startOffsets360[1], endOffsets360[1]);
            fid = sb.getInt(startOffsets360[2], endOffsets360[2]);

            if (dac != 1)  
                throw new IllegalArgumentException("Wrong DAC: " + dac + " - should be 001");
            if (fid != 31)  
                throw new IllegalArgumentException("Wrong FID: " + fid + " - should be 31");

            // In this layout longitude precedes latitude
            int lat = sb.getAs24BitInt(startOffsets360[4], endOffsets360[4]);
            // Index 4 here spans bits 81 to 105 (24 bits), while index 3 spans bits 56 to 81 (25
            // bits), so the indices are swapped relative to the 352-bit table.
            double latitudeInDeg = Latitude24.toDegrees(lat);
            this.latitude = latitudeInDeg;
            if (!PositionInfo.isLatitudeCorrect(latitudeInDeg))
                this.fViolations.add(new AISRuleViolation("LatitudeInDegrees", latitudeInDeg, "[-90.0, 90.0] + {91}"));

            int lon = sb.getAs25BitInt(startOffsets360[3], endOffsets360[3]);
            double longitudeInDeg = Longitude25.toDegrees(lon);
            this.longitude = longitudeInDeg;
            if (!PositionInfo.isLongitudeCorrect(longitudeInDeg))
                this.fViolations.add(new AISRuleViolation("LongitudeInDegrees", longitudeInDeg, "[-180.0, 180.0] + {181}"));

            // Every field from index 5 on sits one index later than in the 352-bit table, because
            // the extra range at index 5 (bits 105 to 106) shifts them.
            utcDay = sb.getInt(startOffsets360[6], endOffsets360[6]);
            utcHour = sb.getInt(startOffsets360[7], endOffsets360[7]);
            utcMinute = sb.getInt(startOffsets360[8], endOffsets360[8]);

            windSpeed = sb.getInt(startOffsets360[9], endOffsets360[9]);
            // This layout has no gust speed to read, so the value getPayload treats as unavailable
            // is used; gust direction, current speed and current direction below are filled the
            // same way.
            windGustSpeed = 127;
            windDirection = sb.getInt(startOffsets360[11], endOffsets360[11]);
            if (!Angle9.isCorrect(windDirection))
                this.fViolations.add(new AISRuleViolation("Wind_Direction", windDirection, "[0,359] + {511}"));

            windGustDirection = 511;

            airTemperature = sb.getInt(startOffsets360[13], endOffsets360[13]);
            airPressure = sb.getInt(startOffsets360[16], endOffsets360[16]);

            surfaceCurrentSpeed = 255;

            surfaceCurrentDirection = 511;

            waterTemperature = sb.getInt(startOffsets360[37], endOffsets360[37]);
        }
        else {
            // NOT Parsable
            mmsi = sb.getInt(8, 38);

            // Lengths other than 352 and 360 reuse the 352-bit offsets for DAC and FID but never
            // validate them, so no exception is thrown. Every other field gets its unavailable
            // value, with position 0.0, 0.0 and day 1.
            dac  = sb.getInt(startOffsets352[1], endOffsets352[1]);
            fid = sb.getInt(startOffsets352[2], endOffsets352[2]);

            latitude = 0.0;
            longitude = 0.0;
            utcDay = 0x01;
            utcHour = 0;
            utcMinute = 0;
            windSpeed = 127;
            windGustSpeed = 127;
            windDirection = 511;
            windGustDirection = 511;
            airTemperature = 2047;
            airPressure = 511;
            surfaceCurrentSpeed = 255;
            surfaceCurrentDirection = 511;
            waterTemperature = 1023;
        }
    }

    /**
     * Returns the raw value; the + 800 conversion exists only in getPayload, so callers must apply
     * it themselves.
     */
    @Override
    public int getAirPressure() {
        return airPressure;
    }

    /**
     * Raw value; callers apply the (raw - 600) * 0.1 conversion that getPayload uses.
     */
    @Override
    public int getAirTemperature() {
        return airTemperature;
    }
  
    @Override
    public double getLatitudeInDegrees() {
        // Degrees converted in the constructor; 0.0 when the payload length matched neither
        // layout.
        return latitude;
    }

    @Override
    public double getLongitudeInDegrees() {
        return longitude;
    }

    /**
     * Builds a one-line text summary from the decoded fields. Scaled fields come out as doubles
     * and unavailable ones as -9999 or -9999.0, so a missing value never prints as a plausible
     * reading.
     */
    public String getPayload() {
        StringBuilder sb = new StringBuilder("AISMessage08Parser{");
        
        sb.append("mmsi=").append(mmsi).append(", ");
        sb.append("fDAC=").append(dac).append(", ");
        sb.append("fFID=").append(fid).append(", ");
        sb.append("fLatitude=").append(latitude).append(", ");
        sb.append("fLongitude=").append(longitude).append(", ");
        sb.append("fUTCDay=").append(utcDay).append(", ");
        sb.append("fUTCHour=").append(utcHour).append(", ");
        sb.append("fUTCMinute=").append(utcMinute).append(", ");
        // For example, windSpeed 127 prints as fAverage_Wind_Speed=-9999, and 15 prints as 15.
        sb.append("fAverage_Wind_Speed=").append(windSpeed == 127 ? -9999 : windSpeed).append(", ");
        sb.append("fGust_Speed=").append(windGustSpeed == 127 ? -9999 : windGustSpeed).append(", ");
        sb.append("fWind_Direction=").append(windDirection == 511 ? -9999 : windDirection).append(", ");
        sb.append("fWind_Gust_Direction=").append(windGustDirection == 511 ? -9999 : windGustDirection).append(", ");
        sb.append("fAir_Temperature=").append(airTemperature != 2047 ? (airTemperature - 600) * 0.1 : -9999.0).append(", ");
        sb.append("fAir_Pressure=").append(airPressure != 511 ? (airPressure + 800) : -9999).append(", ");
        // Raw current speed is scaled by 0.1, so 25 prints as 2.5 (subject to double rounding).
        sb.append("fSurface_Current_Speed=").append(surfaceCurrentSpeed != 255 ? surfaceCurrentSpeed * 0.1 : -9999.0).append(", ");
        sb.append("fSurface_Current_Direction=").append(surfaceCurrentDirection != 511 ? surfaceCurrentDirection : -9999).append(", ");
        sb.append("fWater_Temperature=").append(waterTemperature != 1023 ? (waterTemperature * 0.1 - 10) : -9999.0).append('}');
        
        return sb.toString();
    }

    @Override
    public int getSurfaceCurrentDirection() {
        return surfaceCurrentDirection;
    }

    /**
     * Raw value; in 360-bit and unrecognised payloads it is always 255.
     */
    @Override
    public int getSurfaceCurrentSpeed() {
        return surfaceCurrentSpeed;
    }

    @Override
    public int getUtcDay() {
        return utcDay;
    }

    @Override
    public int getUtcHour() {
        return utcHour;
    }

    @Override
    public int getUtcMinute() {
        return utcMinute;
    }

    @Override
    public int getWaterTemperature() {
        return waterTemperature;
    }

    @Override
    public int getWindDirection() {
        return windDirection;
    }

    /**
     * In 360-bit and unrecognised payloads this is always 511, because those branches never read
     * it.
     */
    @Override
    public int getWindGustDirection() {
        return windGustDirection;
    }

    @Override
    public int getWindGustSpeed() {
        return windGustSpeed;
    }

    @Override
    public int getWindSpeed() {
        return windSpeed;
    }

    /**
     * These overrides return constants that do not depend on the payload.
     */
    @Override
    public boolean getPositionAccuracy() {
        // N/A in AIS8 
        return false;
    }

    @Override
    public int getTypeOfEPFD() {
        // N/A in AIS8
        return 0;
    }
    
    @Override
    public int getUtcMonth() {
        // N/A in AIS8
        return 0;
    }

    @Override
    public int getUtcSecond() {
        // N/A in AIS8
        return 0;
    }

    @Override
    public int getUtcYear() {
        // N/A in AIS8
        return 0;
    }

}
