package com.valtarel.nmea;

import com.valtarel.nmea.binary.SixbitEncoder;
import com.valtarel.nmea.binary.SixbitException;

import net.sf.marineapi.nmea.sentence.Checksum;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Builds an AIS message 8 binary broadcast with the DAC 1 / FID 11 meteorological payload and
 * wraps it in an NMEA sentence. Input sentinels (2047, 511, 255, 1023) pass through unchanged as
 * not available.
 */
public class AISMessage08Factory {

    public double latitude;
    public double longitude;
    public double windSpeed;
    public int windDirection;
    public double gustSpeed;
    public int gustDirection;
    public double airTemperature;
    public int airPressure;
    public double surfaceCurrentSpeed;
    public int surfaceCurrentDirection;
    public double waterTemperature;
    public long timestamp;

    public String talkerId = "AI";
    public String sentenceIdentifier;
    public int numberOfFragments = 1;
    public int fragmentNumber = 1;
    public String sequentialMessageId = "";
    public String radioChannel = "A";

    /**
     * Rebuilt by every getPayload call, so anything passed to setEncoder is replaced on the next
     * payload.
     */
    public SixbitEncoder encoder;

    public int messageID = 8;
    public int repeatIndicator = 0;
    public int mmsi;
    public int dac = 1; // International Application (meterological information)
    public int fid = 11; // Meterological Information

    /**
     * Longitude comes before latitude here, while the payload writes latitude first.
     */
    public AISMessage08Factory(String sentenceIdentifier, int mmsi, double longitude, double latitude, double windSpeed, int windDirection, double gustSpeed, int gustDirection, double airTemperature, int airPressure, double surfaceCurrentSpeed, int surfaceCurrentDirection, double waterTemperature, long timestamp) {
        this.sentenceIdentifier = sentenceIdentifier;
        this.mmsi = mmsi;
        this.longitude = longitude;
        this.latitude = latitude;
        this.windSpeed = windSpeed;
        this.windDirection = windDirection;
        this.gustSpeed = gustSpeed;
        this.gustDirection = gustDirection;
        this.airTemperature = airTemperature;
        this.airPressure = airPressure;
        this.surfaceCurrentSpeed = surfaceCurrentSpeed;
        this.surfaceCurrentDirection = surfaceCurrentDirection;
        this.waterTemperature = waterTemperature;
        this.timestamp = timestamp;
    }

    public int getAirPressure() {
        return airPressure;
    }

    public double getAirTemperature() {
        return airTemperature;
    }

    public int getDac() {
        return dac;
    }

    public SixbitEncoder getEncoder() {
        return encoder;
    }

    public int getFid() {
        return fid;
    }

    public int getFragmentNumber() {
        return fragmentNumber;
    }

    public int getGustDirection() {
        return gustDirection;
    }

    public double getGustSpeed() {
        return gustSpeed;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getMessageID() {
        return messageID;
    }

    public int getMmsi() {
        return mmsi;
    }

    public int getNumberOfFragments() {
        return numberOfFragments;
    }

    /**
     * Get the AIVDM Message Payload
     * 6 Bits (messageId) Message ID
     * 2 Bits (repeat) Repeat Indicator
     * 30 Bits (mmsi) User ID
     * 2 Bits (spare)
     * 10 Bits (dac) Designated Area Code
     * 6 Bits (fid) Functional ID
     * 24 Bits (latitude) Latitude in 1/1000 minutes
     * 25 Bits (longitude) Longitude in 1/1000 minutes
     * 5 Bits (day) UTC day of month
     * 5 Bits (hour) UTC hour
     * 6 Bits (minute) UTC minute
     * 7 Bits Wind speed knots (127 for not available)
     * 7 Bits (gust) Gust speed knots (127 for not available)
     * 9 Bits (windDirection) Wind direction degrees (511 for not available)
     * 9 Bits (gustDirection) Gust direction degrees (511 for not available)
     * 11 Bits (airTemperature) Air temperature (2047 for not available)
     * 7 Bits Humidity (127 for not available)
     * 10 Bits Dew Point (1023 for not available)
     * 9 Bits (airPressure) Air pressure with +800 offset (511 for not available)
     * 2 Bits Air Pressure Tendency (3 = not available)
     * 8, 9 and 2 Bits fixed values
     * 8 Bits (currentSpeed) Surface current speed 0.1 knots (255 = not available)
     * 9 Bits (currentDirection) Surface current direction degrees (511 = not available)
     * further fields with fixed values
     * 10 Bits (waterTemperature) Water temperature (1023 for not available)
     * 3, 9 and 2 Bits fixed values
     * 6 Bits set to 0
     */
    public String getPayload() {
        // Field order and widths must match the layout above bit for bit; changing one width
        // shifts every later field. The 352 bits fill 58 characters with 4 left over, so the last
        // character carries 2 fill bits.
        encoder = new SixbitEncoder();
        encoder.addVal(messageID, 6);
        encoder.addVal(repeatIndicator, 2);
        encoder.addVal(mmsi, 30);
        encoder.addVal(0, 2); // Spare
        encoder.addVal(dac, 10); // Designated Area Code
        encoder.addVal(fid, 6); // Functional Id
        // Degrees times 60000 gives 1/1000 minutes: 45.5 becomes 2,730,000.
        encoder.addVal((int) Math.round(latitude * 60000), 24); // Latitude in 1/1000 minutes
        encoder.addVal((int) Math.round(longitude * 60000), 25); // Longitude in 1/1000 minutes
        // All three time fields come from the same epoch-millisecond timestamp converted to UTC,
        // so they agree with each other whatever the device time zone.
        encoder.addVal(new DateTime(timestamp).withZone(DateTimeZone.UTC).getDayOfMonth(), 5); // Current Day
        encoder.addVal(new DateTime(timestamp).withZone(DateTimeZone.UTC).getHourOfDay(), 5); // Current Hour
        encoder.addVal(new DateTime(timestamp).withZone(DateTimeZone.UTC).getMinuteOfHour(), 6); // Current Minute
        // Speed and direction both 0 is taken as no wind reading: speed goes out as 127 and
        // direction as 511, so 0 knots from 0 degrees is never sent.
        encoder.addVal((windSpeed == 0 && windDirection == 0) ? 127 : (int) Math.round(windSpeed), 7); // Wind Speed (127 for not available)
        // A gust speed of 0 marks both gust speed and gust direction as not available.
        encoder.addVal((gustSpeed == 0) ? 127 : (int) Math.round(gustSpeed), 7); // Gust (127 for not available)
        encoder.addVal((windSpeed == 0 && windDirection == 0) ? 511 : windDirection, 9); // Wind direction
        encoder.addVal((gustSpeed == 0) ? 511 : gustDirection, 9); // Wind gust direction
        // Degrees Celsius in 0.1 steps from -60: 14.2 encodes as 142 + 600 = 742.
        encoder.addVal((airTemperature == 2047) ? 2047 : (int) Math.round(airTemperature * 10) + 600, 11); // Air Temperature, 2047 for not available
        encoder.addVal(127, 7); // Humidity, 127 for not available
        encoder.addVal(1023, 10); // Dew Point, 1023 for not available
        // An input of 511 passes through unchanged; any other value is hPa above 800: 1013 gives 213.
        encoder.addVal((airPressure == 511) ? 511 : airPressure - 800, 9); // Air pressure, 511 for not available
        encoder.addVal(3, 2); // Air pressure tendency 0 = steady, 1 = decreasing, 2 = increasing, 3 = not available
        // Fixed not-available values between pressure tendency and surface current; their widths
        // must stay as listed in the layout.
        encoder.addVal(255, 8);
        encoder.addVal(511, 9);
        encoder.addVal(3, 2);
        // Either sentinel (speed 255 or direction 511) marks both current fields as not available.
        // Speed goes out in 0.1 knots: 1.3 knots becomes 13.
        encoder.addVal((surfaceCurrentSpeed == 255 || surfaceCurrentDirection == 511) ? 255 : (int) Math.round(surfaceCurrentSpeed * 10), 8); // Surface Current Speed, 255 = not available
        encoder.addVal((surfaceCurrentSpeed == 255 || surfaceCurrentDirection == 511) ? 511 : Math.round(surfaceCurrentDirection), 9); // Surface Current Direction, 511 = not available
        // Remaining fields up to the water temperature are sent with fixed values
        encoder.addVal(255, 8);
        encoder.addVal(511, 9);
        encoder.addVal(31, 5);
        encoder.addVal(255, 8);
        encoder.addVal(511, 9);
        encoder.addVal(31, 5);
        encoder.addVal(255, 8);
        encoder.addVal(63, 6);
        encoder.addVal(511, 9);
        encoder.addVal(255, 8);
        encoder.addVal(63, 6);
        encoder.addVal(511, 9);
        encoder.addVal(14, 4);
        // Otherwise degrees Celsius in 0.1 steps from -10: 16.5 encodes as 165 + 100 = 265.
        encoder.addVal((waterTemperature == 1023) ? 1023 : Math.round(waterTemperature * 10) + 100, 10); // Water temperature, 1023 for not available
        encoder.addVal(7, 3);
        encoder.addVal(511, 9);
        encoder.addVal(3, 2);
        encoder.addVal(0, 6);

        // On SixbitException the payload comes back empty and getSentence still wraps it, so
        // callers get a sentence with an empty payload field instead of an exception.
        try {
            return encoder.encode();
        } catch (SixbitException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getRadioChannel() {
        return radioChannel;
    }

    public int getRepeatIndicator() {
        return repeatIndicator;
    }

    /**
     * getPayload must run before encoder.getPadBits(), since it creates the encoder whose pad
     * count is read. With the defaults the result reads !AI<id>,1,1,,A,<payload>,<pad>*<checksum>;
     * the empty sequential id leaves an empty field.
     */
    public String getSentence() {
        String res = "!" + talkerId;
        res += sentenceIdentifier + ",";
        res += numberOfFragments + ",";
        res += fragmentNumber + ",";
        res += sequentialMessageId + ",";
        res += radioChannel + ",";
        res += getPayload() + ",";
        res += encoder.getPadBits();
        // The checksum covers everything built so far, so it is computed after the last field and
        // before the '*' is appended.
        res = res + "*" + Checksum.calculate(res);
        return res;
    }

    public String getSentenceIdentifier() {
        return sentenceIdentifier;
    }

    public String getSequentialMessageId() {
        return sequentialMessageId;
    }

    public int getSurfaceCurrentDirection() {
        return surfaceCurrentDirection;
    }

    public double getSurfaceCurrentSpeed() {
        return surfaceCurrentSpeed;
    }

    public String getTalkerId() {
        return talkerId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getWaterTemperature() {
        return waterTemperature;
    }

    public int getWindDirection() {
        return windDirection;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public void setAirPressure(int airPressure) {
        this.airPressure = airPressure;
    }

    public void setAirTemperature(double airTemperature) {
        this.airTemperature = airTemperature;
    }

    public void setDac(int dac) {
        this.dac = dac;
    }

    public void setEncoder(SixbitEncoder encoder) {
        this.encoder = encoder;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public void setFragmentNumber(int fragmentNumber) {
        this.fragmentNumber = fragmentNumber;
    }

    public void setGustDirection(int gustDirection) {
        this.gustDirection = gustDirection;
    }

    public void setGustSpeed(double gustSpeed) {
        this.gustSpeed = gustSpeed;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMessageID(int messageID) {
        this.messageID = messageID;
    }

    public void setMmsi(int mmsi) {
        this.mmsi = mmsi;
    }

    public void setNumberOfFragments(int numberOfFragments) {
        this.numberOfFragments = numberOfFragments;
    }

    public void setRadioChannel(String radioChannel) {
        this.radioChannel = radioChannel;
    }

    public void setRepeatIndicator(int repeatIndicator) {
        this.repeatIndicator = repeatIndicator;
    }

    public void setSentenceIdentifier(String sentenceIdentifier) {
        this.sentenceIdentifier = sentenceIdentifier;
    }

    public void setSequentialMessageId(String sequentialMessageId) {
        this.sequentialMessageId = sequentialMessageId;
    }

    public void setSurfaceCurrentDirection(int surfaceCurrentDirection) {
        this.surfaceCurrentDirection = surfaceCurrentDirection;
    }

    public void setSurfaceCurrentSpeed(double surfaceCurrentSpeed) {
        this.surfaceCurrentSpeed = surfaceCurrentSpeed;
    }

    public void setTalkerId(String talkerId) {
        this.talkerId = talkerId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setWaterTemperature(double waterTemperature) {
        this.waterTemperature = waterTemperature;
    }

    public void setWindDirection(int windDirection) {
        this.windDirection = windDirection;
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
    }
}
