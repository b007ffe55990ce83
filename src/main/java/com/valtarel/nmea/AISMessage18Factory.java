/*
 * Builds one AIS type 18 (Class B position report) as a complete NMEA sentence from an MMSI,
 * position, speed, course, heading and time. getPayload packs the values into a fixed 168-bit
 * layout with SixbitEncoder and stores that encoder in a field. getSentence calls getPayload,
 * reads the same encoder's pad-bit count, wraps the payload in the comma-separated sentence fields
 * and appends a checksum. Each call rebuilds the payload from the current field values, so setters
 * may be used between calls.
 */
package com.valtarel.nmea;

import com.valtarel.nmea.binary.SixbitEncoder;
import com.valtarel.nmea.binary.SixbitException;

import net.sf.marineapi.nmea.sentence.Checksum;

import org.joda.time.DateTime;

public class AISMessage18Factory {

    /**
     * Speed over ground in knots and course in whole degrees; getPayload applies the scaling for
     * each.
     */
    public double sog;
    public double longitude;
    public double latitude;
    public int cog;
    public int trueHeading;
    public long timestamp;


    /**
     * Sentence framing defaults: with sentenceIdentifier "VDM" these yield !AIVDM,1,1,,A, ahead of
     * the payload.
     */
    public String talkerId = "AI";
    public String sentenceIdentifier;
    public int numberOfFragments = 1;
    public int fragmentNumber = 1;
    public String sequentialMessageId = "";
    public String radioChannel = "A";


    /**
     * Null until getPayload runs, then replaced by a new encoder on every call.
     */
    public SixbitEncoder encoder;

    public int messageID = 18;
    public int repeatIndicator = 0;
    public int mmsi;

    /**
     * Sent as the 1-bit accuracy flag; 0 marks low accuracy.
     */
    public int positionAccuracy = 0; // Low Accuracy

    public AISMessage18Factory(String sentenceIdentifier, int mmsi,
                               double longitude, double latitude, double sog, int cog, int trueHeading, long timestamp) {
        this.sentenceIdentifier = sentenceIdentifier;
        this.mmsi = mmsi;
        this.sog = sog;
        this.longitude = longitude;
        this.latitude = latitude;
        this.cog = cog;
        this.trueHeading = trueHeading;
        this.timestamp = timestamp;
    }

    public int getCog() {
        return cog;
    }

    public int getFragmentNumber() {
        return fragmentNumber;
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
     * 8 Bits (reserved)
     * 10 Bits (sog) SOG in 0.1 knots
     * 1 Bit (Position Accuracy)
     * 28 Bits (longitude) Longitude in 1/10000 min
     * 27 Bits (latitude) Latitude in 1/10000 min
     * 12 Bits (cog) COG in 0.1 degrees
     * 9 Bits (trueHeading) True heading in 0-359
     * 6 Bits (timeStamp)
     * 2 Bits(regional= "")
     * 8 x 1 Bit flags, all set to 0
     * 19 Bits (spare) 19 Spare Bits
     */
    public String getPayload() {
        // A new encoder per call keeps bits from an earlier call from being appended twice.
        encoder = new SixbitEncoder();
        encoder.addVal(messageID, 6);
        encoder.addVal(repeatIndicator, 2);
        encoder.addVal(mmsi, 30);
        encoder.addVal(0, 8); //Spare
        // Example: 6.37 knots becomes 64; 10 bits cap the field at 1023, i.e. 102.3 knots.
        encoder.addVal((int) Math.round(sog * 10), 10); // SOG in 0.1 knots
        encoder.addVal(positionAccuracy, 1);
        // Degrees times 600000 gives 1/10000 minutes: 12.5 degrees becomes 7500000.
        encoder.addVal(Math.round(longitude * 600000), 28);
        encoder.addVal(Math.round(latitude * 600000), 27);
        // cog is whole degrees, so the tenths digit is always 0: 245 becomes 2450, within the
        // 12-bit limit of 4095.
        encoder.addVal(cog * 10, 12);
        encoder.addVal(trueHeading, 9);
        // Only the second of the minute is sent, taken from the millisecond timestamp.
        encoder.addVal(new DateTime(timestamp).getSecondOfMinute(), 6);
        encoder.addVal(0, 2);
        encoder.addVal(0, 1);
        encoder.addVal(0, 1);
        encoder.addVal(0, 1);
        encoder.addVal(0, 1);
        encoder.addVal(0, 1);
        encoder.addVal(0, 1);
        encoder.addVal(0, 1);
        encoder.addVal(0, 1);
        // The fields above total 168 bits, a multiple of 6, so the payload fills whole six-bit
        // characters.
        encoder.addVal(0, 19);
        try {
            return encoder.encode();

        } catch (SixbitException e) {
            // On an encoding failure the payload is an empty string, and getSentence still builds
            // a sentence around it.
            e.printStackTrace();
            return "";
        }
    }

    public int getPositionAccuracy() {
        return positionAccuracy;
    }

    public String getRadioChannel() {
        return radioChannel;
    }

    public int getRepeatIndicator() {
        return repeatIndicator;
    }

    public String getSentence() {
        // Concatenation runs left to right, so getPayload has already replaced encoder before
        // getPadBits reads it; reading getPadBits first would see the previous encoder or null.
        String res = "!" + talkerId;
        res += sentenceIdentifier + ",";
        res += numberOfFragments + ",";
        res += fragmentNumber + ",";
        res += sequentialMessageId + ",";
        res += radioChannel + ",";
        res += getPayload() + ",";
        res += encoder.getPadBits();
        // The checksum is computed over everything built so far and joined after '*'.
        res = res + "*" + Checksum.calculate(res);
        return res;
    }

    public String getSentenceIdentifier() {
        return sentenceIdentifier;
    }

    public double getSog() {
        return sog;
    }

    public String getTalkerId() {
        return talkerId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTrueHeading() {
        return trueHeading;
    }

    public void setCog(int cog) {
        this.cog = cog;
    }

    public void setFragmentNumber(int fragmentNumber) {
        this.fragmentNumber = fragmentNumber;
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

    public void setPositionAccuracy(int positionAccuracy) {
        this.positionAccuracy = positionAccuracy;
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

    public void setSog(double sog) {
        this.sog = sog;
    }

    public void setTalkerId(String talkerId) {
        this.talkerId = talkerId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTrueHeading(int trueHeading) {
        this.trueHeading = trueHeading;
    }


}
