package com.valtarel.nmea;

import com.valtarel.nmea.binary.SixbitEncoder;
import com.valtarel.nmea.binary.SixbitException;

import net.sf.marineapi.nmea.sentence.Checksum;

/**
 * Builds the two parts of an AIS message 24 as separate NMEA sentences. Fields are public and read
 * afresh on every build, so a change between calls shows up in the next sentence.
 */
public class AISMessage24Factory {
    public String talkerId = "AI";
    public String sentenceIdentifier;

    public int numberOfFragments = 1;
    public int fragmentNumber = 1;
    /**
     * Empty by default, which yields an empty field between the commas.
     */
    public String sequentialMessageId = "";

    public String radioChannel = "A";

    public int messageId = 24;
    public int repeatIndicator = 0;

    public int mmsi;

    public int shipAndCargoType = 36;
    public String vendorId = "";
    public int unitModelCode = 0;
    public int serialNumber = 0;
    public String callSign = "";

    public String boatName;
    public int bow = 0;
    public int stern = 0;
    public int port = 0;
    public int starboard = 0;

    public long timestamp;

    public SixbitEncoder payloadEncoderA;
    public SixbitEncoder payloadEncoderB;

    /**
     * Only these four values are set here; every other field keeps its declared default.
     */
    public AISMessage24Factory(String sentenceIdentifier, int mmsi, String boatName, long timestamp) {
        this.sentenceIdentifier = sentenceIdentifier;
        this.mmsi = mmsi;
        this.boatName = boatName;
        this.timestamp = timestamp;
    }

    public String getBoatName() {
        return boatName;
    }

    public int getBow() {
        return bow;
    }

    public String getCallSign() {
        return callSign;
    }

    public int getMmsi() {
        return mmsi;
    }

    /* * Get the payload part A ready to be sent
     * @return encoded payload part A, or an empty string on error
     */
    public String getPayloadPartA() {
        // A fresh encoder on every call, so the payload always reflects the current fields.
        payloadEncoderA = new SixbitEncoder();
        payloadEncoderA.addVal(messageId, 6); // 6 bit int
        payloadEncoderA.addVal(repeatIndicator, 2); // 2 bit int
        payloadEncoderA.addVal(mmsi, 30); // 30 bit int
        payloadEncoderA.addVal(0L, 2);  // part number : 0, A
        // Six-bit AIS text has no lowercase letters, hence the upper-casing. boatName must be
        // non-null here. The width 20 is a character count, not bits.
        payloadEncoderA.addString(boatName.trim().toUpperCase(), 20);
        // Part A size: 6 + 2 + 30 + 2 header bits, 20 characters × 6 = 120, plus these 8 gives 168
        // bits, i.e. 28 payload characters.
        payloadEncoderA.addVal(0L, 8); // 8 padding

        try {
            return payloadEncoderA.encode();
        } catch (SixbitException e) {
            e.printStackTrace();
        }
        return "";
    }

    /* * Get the payload part B ready to be sent
     * @return encoded payload part B, or an empty string on error
     */
    public String getPayloadPartB() {
        // Part B widths sum to 168 bits: 40 header, 8 type, 3 characters (18 bits), 4 + 20, 7
        // characters (42 bits), 9 + 9 + 6 + 6, then 6 spare. That is 28 payload characters.
        payloadEncoderB = new SixbitEncoder();
        payloadEncoderB.addVal(messageId, 6); // 6 bit int
        payloadEncoderB.addVal(repeatIndicator, 2); // 2 bit int
        payloadEncoderB.addVal(mmsi, 30); // 30 bit int
        payloadEncoderB.addVal(1L, 2);  // part number : 1, B
        payloadEncoderB.addVal(shipAndCargoType, 8);
        payloadEncoderB.addString(vendorId.toUpperCase(), 3);
        payloadEncoderB.addVal(unitModelCode, 4);
        payloadEncoderB.addVal(serialNumber, 20);
        payloadEncoderB.addString(callSign.toUpperCase(), 7);
        payloadEncoderB.addVal(bow, 9);
        payloadEncoderB.addVal(stern, 9);
        payloadEncoderB.addVal(port, 6);
        payloadEncoderB.addVal(starboard, 6);
        payloadEncoderB.addVal(0L, 6); // 6 padding

        try {
            // Return the coded payload
            return payloadEncoderB.encode();
        } catch (SixbitException e) {
            e.printStackTrace();
        }
        return "";
    }

    public int getPort() {
        return port;
    }

    /* * Builds the NMEA sentence for part A
     * @return NMEA formatted String
     */
    public String getSentencePartA() {
        // Start the sentence
        String sentence = "!";
        sentence += talkerId;
        sentence += sentenceIdentifier;
        sentence += ",";

        // Add the number of fragments
        sentence += numberOfFragments;
        sentence += ",";

        // Add the fragment number
        sentence += fragmentNumber;
        sentence += ",";

        // Add the sequential message id
        sentence += sequentialMessageId;
        sentence += ",";

        // Add the radio channel
        sentence += radioChannel;
        sentence += ",";

        // Add the payload
        sentence += getPayloadPartA();
        sentence += ",";

        // Add the pad bits
        sentence += payloadEncoderA.getPadBits();

        // Add the checksum
        String checksum = Checksum.calculate(sentence);
        sentence += "*";
        sentence += checksum;
        return sentence;
    }

    /* * Builds the NMEA sentence for part B
     * @return NMEA formatted String
     */
    public String getSentencePartB() {
        // Start the sentence
        String sentence = "!";
        sentence += talkerId;
        sentence += sentenceIdentifier;
        sentence += ",";

        // Add the number of fragments
        sentence += numberOfFragments;
        sentence += ",";

        // Add the fragment number
        sentence += fragmentNumber;
        sentence += ",";

        // Add the sequential message id
        sentence += sequentialMessageId;
        sentence += ",";

        // Add the radio channel
        sentence += radioChannel;
        sentence += ",";

        // Add the payload
        sentence += getPayloadPartB();
        sentence += ",";

        // Add the pad bits
        sentence += payloadEncoderB.getPadBits();

        // Add the checksum
        String checksum = Checksum.calculate(sentence);
        sentence += "*";
        sentence += checksum;
        return sentence;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public int getShipAndCargoType() {
        return shipAndCargoType;
    }

    public int getStarboard() {
        return starboard;
    }

    public int getStern() {
        return stern;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getUnitModelCode() {
        return unitModelCode;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setBoatName(String boatName) {
        this.boatName = boatName;
    }

    public void setBow(int bow) {
        this.bow = bow;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public void setFragmentNumber(int fragmentNumber) {
        this.fragmentNumber = fragmentNumber;
    }

    public void setMessageID(int messageId) {
        this.messageId = messageId;
    }

    public void setMmsi(int mmsi) {
        this.mmsi = mmsi;
    }

    public void setNumberOfFragments(int numberOfFragments) {
        this.numberOfFragments = numberOfFragments;
    }

    public void setPort(int port) {
        this.port = port;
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

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setShipAndCargoType(int shipAndCargoType) {
        this.shipAndCargoType = shipAndCargoType;
    }

    public void setStarboard(int starboard) {
        this.starboard = starboard;
    }

    public void setStern(int stern) {
        this.stern = stern;
    }

    public void setTalkerId(String talkerId) {
        this.talkerId = talkerId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUnitModelCode(int unitModelCode) {
        this.unitModelCode = unitModelCode;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }
}
