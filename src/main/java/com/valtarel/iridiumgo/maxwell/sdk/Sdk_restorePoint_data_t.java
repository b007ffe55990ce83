/*
 * Describes one restore point with four strings and a boolean, laid out for ksoap2 as backupName
 * at 0, userName at 1, dateTaken at 2, are_version_matched at 3 and firmwareVersion at 4.
 * getPropertyCount returns 5 to match. getPropertyInfo gives each index its wire name and type,
 * getProperty hands out the values with the boolean boxed, and setProperty stores parsed values
 * back at the same index. dateTaken is kept as plain text and is never parsed into a date here.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_restorePoint_data_t extends SoapObject {
    public String backupName, userName, dateTaken;
    public boolean are_version_matched;
    public String firmwareVersion;

    public String getBackupName(String defaultValue) {
        return backupName;
    }

    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    public String getUserName(String defaultValue) {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDateTaken(String defaultValue) {
        return dateTaken;
    }

    public void setDateTaken(String dateTaken) {
        this.dateTaken = dateTaken;
    }

    public boolean getAre_version_matched(boolean defaultValue) {
        return are_version_matched;
    }

    public void setAre_version_matched(boolean are_version_matched) {
        this.are_version_matched = are_version_matched;
    }

    public String getFirmwareVersion(String defaultValue) {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public Sdk_restorePoint_data_t() {
        super("", "");
    }


    public int getPropertyCount() {
        return 5;
    }

    public Object getProperty(int i) {
        switch (i) {
            case 0: return backupName;
            case 1: return userName;
            case 2: return dateTaken;
            // Boxed because getProperty must return an Object; getPropertyInfo declares
            // Boolean.class for this index to match.
            case 3: return new Boolean(are_version_matched);
            case 4: return firmwareVersion;
            case 5: return null;
        }
        return null;
    }

    public void setProperty(int i, Object o) {
        switch (i) {
            case 0: backupName = (String)o; break;
            case 1: userName = (String)o; break;
            case 2: dateTaken = (String)o; break;
            // Only text exactly equal to "true" sets the flag. "true" gives true, while "TRUE",
            // "1" or "false" all give false, and a null value throws NullPointerException.
            case 3: are_version_matched = "true".equals(o.toString()); break;
            // Index 4 must stay firmwareVersion in getProperty and getPropertyInfo as well, since
            // all three switches share one numbering.
            case 4: firmwareVersion = (String)o; break;
        }
    }

    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        switch (i) {
            case 0: propertyInfo.name = "backupName"; propertyInfo.type = String.class; break;
            case 1: propertyInfo.name = "userName"; propertyInfo.type = String.class; break;
            case 2: propertyInfo.name = "dateTaken"; propertyInfo.type = String.class; break;
            case 3: propertyInfo.name = "are_version_matched"; propertyInfo.type = Boolean.class; break;
            case 4: propertyInfo.name = "firmwareVersion"; propertyInfo.type = String.class; break;
        }
    }
}
