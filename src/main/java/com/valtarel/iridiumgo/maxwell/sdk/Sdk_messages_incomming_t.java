/*
 * Holds one incoming message as three strings and exposes them to ksoap2's index-based
 * serialization. getPropertyCount reports 3, and getPropertyInfo, getProperty and setProperty all
 * use the same order: from at 0, message at 1 and transportType at 2. The serializer reads names
 * and types through getPropertyInfo and values through getProperty, and the parser writes each
 * decoded value back through setProperty at the same index, so the three switches must change
 * together if a field is added or moved.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_messages_incomming_t extends SoapObject {
    public String transportType, from, message;

    /**
     * Returns the stored field; the argument is not read, so an unset field comes back as null.
     */
    public String getTransportType(String defaultValue) {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public String getFrom(String defaultValue) {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMessage(String defaultValue) {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Sdk_messages_incomming_t() {
        super("", "");
    }


    public int getPropertyCount() {
        return 3;
    }

    public Object getProperty(int i) {
        switch (i) {
            case 0: return from;
            case 1: return message;
            case 2: return transportType;
            case 3: return null;
        }
        return null;
    }

    public void setProperty(int i, Object o) {
        switch (i) {
            // The cast accepts a String or null; a value of any other type throws
            // ClassCastException.
            case 0: from = (String)o; break;
            case 1: message = (String)o; break;
            case 2: transportType = (String)o; break;
        }
    }

    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        switch (i) {
            case 0: propertyInfo.name = "from"; propertyInfo.type = String.class; break;
            case 1: propertyInfo.name = "message"; propertyInfo.type = String.class; break;
            case 2: propertyInfo.name = "transportType"; propertyInfo.type = String.class; break;
        }
    }
}
