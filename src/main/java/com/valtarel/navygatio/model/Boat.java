/*
 * Holds one boat's descriptive record: an identifier, name, type, sail number and sail-plan and
 * hull figures, each kept as a String with no parsing or range checks. An instance is filled
 * either through the no-argument constructor followed by setters, or in one step through the
 * thirteen-argument constructor. Getters return the stored values unchanged, and toString renders
 * them for logging.
 */
package com.valtarel.navygatio.model;

public class Boat {

    /**
     * Identifier of the record; nothing in this class generates or checks it, so uniqueness is up
     * to whoever sets it.
     */
    private String uid;
    private String boatName;
    private String boatType;
    /**
     * The area, wind-limit, displacement and length figures from here on are stored as text, so a
     * value such as "12.5" is neither converted nor validated here and callers must parse it
     * themselves; a null or empty string is kept as given.
     */
    private String asySpinnakerArea;
    private String asySpinnakerMaxTWS;
    private String displacement;
    private String jibArea;
    private String lengthOverall;
    private String lengthWaterline;
    private String mainsailArea;
    private String sailNumber;
    private String symSpinnakerArea;
    private String symSpinnakerMaxTWS;

    /**
     * Leaves every field null; pairs with the setters for callers that build the object field by
     * field.
     */
    public Boat() {
    }

    public String getAsySpinnakerArea() {
        return asySpinnakerArea;
    }

    public String getAsySpinnakerMaxTWS() {
        return asySpinnakerMaxTWS;
    }

    public String getBoatName() {
        return boatName;
    }

    public String getBoatType() {
        return boatType;
    }

    public String getDisplacement() {
        return displacement;
    }

    public String getJibArea() {
        return jibArea;
    }

    public String getLengthOverall() {
        return lengthOverall;
    }

    public String getLengthWaterline() {
        return lengthWaterline;
    }

    public String getMainsailArea() {
        return mainsailArea;
    }

    public String getSailNumber() {
        return sailNumber;
    }

    public String getSymSpinnakerArea() {
        return symSpinnakerArea;
    }

    public String getSymSpinnakerMaxTWS() {
        return symSpinnakerMaxTWS;
    }

    public String getUid() {
        return uid;
    }

    public void setAsySpinnakerArea(String asySpinnakerArea) {
        this.asySpinnakerArea = asySpinnakerArea;
    }

    public void setAsySpinnakerMaxTWS(String asySpinnakerMaxTWS) {
        this.asySpinnakerMaxTWS = asySpinnakerMaxTWS;
    }

    public void setBoatName(String boatName) {
        this.boatName = boatName;
    }

    public void setBoatType(String boatType) {
        this.boatType = boatType;
    }

    public void setDisplacement(String displacement) {
        this.displacement = displacement;
    }

    public void setJibArea(String jibArea) {
        this.jibArea = jibArea;
    }

    public void setLengthOverall(String lengthOverall) {
        this.lengthOverall = lengthOverall;
    }

    public void setLengthWaterline(String lengthWaterline) {
        this.lengthWaterline = lengthWaterline;
    }

    public void setMainsailArea(String mainsailArea) {
        this.mainsailArea = mainsailArea;
    }

    public void setSailNumber(String sailNumber) {
        this.sailNumber = sailNumber;
    }

    public void setSymSpinnakerArea(String symSpinnakerArea) {
        this.symSpinnakerArea = symSpinnakerArea;
    }

    public void setSymSpinnakerMaxTWS(String symSpinnakerMaxTWS) {
        this.symSpinnakerMaxTWS = symSpinnakerMaxTWS;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // uid, boatName and sailNumber are wrapped in single quotes while the numeric-looking
        // fields are printed bare; a null field shows as the word null.
        return "Boat{" +
                "uid='" + uid + '\'' +
                ", boatName='" + boatName + '\'' +
                ", asySpinnakerArea=" + asySpinnakerArea +
                ", asySpinnakerMaxTWS=" + asySpinnakerMaxTWS +
                ", displacement=" + displacement +
                ", jibArea=" + jibArea +
                ", lengthOverall=" + lengthOverall +
                ", lengthWaterline=" + lengthWaterline +
                ", mainsailArea=" + mainsailArea +
                ", sailNumber='" + sailNumber + '\'' +
                ", symSpinnakerArea=" + symSpinnakerArea +
                ", symSpinnakerMaxTWS=" + symSpinnakerMaxTWS +
                '}';
    }

    /**
     * All thirteen parameters are Strings in the same order as the field declarations, so the
     * compiler cannot catch two swapped arguments; match the order exactly when calling.
     */
    public Boat(String uid, String boatName, String boatType, String asySpinnakerArea, String asySpinnakerMaxTWS, String displacement, String jibArea, String lengthOverall, String lengthWaterline, String mainsailArea, String sailNumber, String symSpinnakerArea, String symSpinnakerMaxTWS) {
        this.uid = uid;
        this.boatName = boatName;
        this.boatType = boatType;
        this.asySpinnakerArea = asySpinnakerArea;
        this.asySpinnakerMaxTWS = asySpinnakerMaxTWS;
        this.displacement = displacement;
        this.jibArea = jibArea;
        this.lengthOverall = lengthOverall;
        this.lengthWaterline = lengthWaterline;
        this.mainsailArea = mainsailArea;
        this.sailNumber = sailNumber;
        this.symSpinnakerArea = symSpinnakerArea;
        this.symSpinnakerMaxTWS = symSpinnakerMaxTWS;
    }
}
