/*
 * Holds one boat's record as public fields, with matching getters and setters and a toString for
 * logging; no method checks or transforms its input. The full constructor fills every field, while
 * the two-argument one sets only id and name and leaves the rest at Java defaults. Fields and
 * accessors read and write the same storage, so a change made through either is seen by both.
 */
package com.valtarel.anemomind;

import java.util.ArrayList;

public class AnemomindBoat {


    /**
     * Keeps the caller's list instances as given, so later changes the caller makes to sails,
     * readers or invited show up here and in toString. admins is a single String, while readers
     * and invited are lists.
     */
    public AnemomindBoat(ArrayList<String> sails, String admins, ArrayList<String> readers, String id, String name, ArrayList<String> invited, int v, String length_unit, String sail_number, String type, boolean public_access) {
        this.sails = sails;
        this.admins = admins;
        this.readers = readers;
        this.id = id;
        this.name = name;
        this.invited = invited;
        this.v = v;
        this.lengthUnit = length_unit;
        this.sailNumber = sail_number;
        this.type = type;
        this.publicAccess = public_access;
    }

    /**
     * sails, admins, readers, invited, lengthUnit, sailNumber and type stay null and v stays 0, so
     * users of such a boat must null-check them; publicAccess is set to false, which is also its
     * default.
     */
    public AnemomindBoat(String id, String name) {
        this.id = id;
        this.name = name;
        this.publicAccess = false;
    }
    public ArrayList<String> sails;
    public String admins;
    public ArrayList<String> readers;
    public String id;
    public String name;
    public ArrayList<String> invited;
    public int v;
    public String lengthUnit;
    public String sailNumber;
    public String type;
    public boolean publicAccess;

    public ArrayList<String> getSails() {
        return sails;
    }

    public void setSails(ArrayList<String> sails) {
        this.sails = sails;
    }

    public String getAdmins() {
        return admins;
    }

    public void setAdmins(String admins) {
        this.admins = admins;
    }

    public ArrayList<String> getReaders() {
        return readers;
    }

    public void setReaders(ArrayList<String> readers) {
        this.readers = readers;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getInvited() {
        return invited;
    }

    public void setInvited(ArrayList<String> invited) {
        this.invited = invited;
    }

    public int getV() {
        return v;
    }

    public void setV(int v) {
        this.v = v;
    }

    /**
     * Accessor names keep the snake_case spelling of the constructor parameters, such as
     * length_unit, sail_number and public_access, although the fields are camelCase, so renaming
     * one side does not rename the other.
     */
    public String getLength_unit() {
        return lengthUnit;
    }

    public void setLength_unit(String length_unit) {
        this.lengthUnit = length_unit;
    }

    public String getSail_number() {
        return sailNumber;
    }

    public void setSail_number(String sail_number) {
        this.sailNumber = sail_number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isPublic_access() {
        return publicAccess;
    }

    public void setPublic_access(boolean public_access) {
        this.publicAccess = public_access;
    }

    /**
     * String fields are wrapped in single quotes, so a null one prints as 'null'; lists print
     * through ArrayList.toString, and a null list prints as null.
     */
    @Override
    public String toString() {
        return "AnemomindBoat{" +
                "sails=" + sails +
                ", admins='" + admins + '\'' +
                ", readers=" + readers +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", invited=" + invited +
                ", v=" + v +
                ", length_unit='" + lengthUnit + '\'' +
                ", sail_number='" + sailNumber + '\'' +
                ", type='" + type + '\'' +
                ", public_access=" + publicAccess +
                '}';
    }
}
