/*
 * Carries a reply made of an error code, error text and a reference ID held as an Apache Axis
 * UnsignedLong, which can hold values above Long.MAX_VALUE. ksoap2 walks the three properties by
 * index: error at 0, errorMessage at 1 and referenceID at 2. It uses getPropertyInfo for names and
 * types, getProperty for values and setProperty when parsing. getProperty boxes the error code
 * into an Integer so that all three values come back as objects.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.apache.axis.types.UnsignedLong;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_messages_send_response_t extends SoapObject {
    public int error; 
    public String errorMessage;
    public UnsignedLong referenceID;

    public int getError(int defaultValue) {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getErrorMessage(String defaultValue) {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public UnsignedLong getReferenceID(UnsignedLong def) {
        return referenceID;
    }

    public void setReferenceID(UnsignedLong referenceID) {
        this.referenceID = referenceID;
    }

    public Sdk_messages_send_response_t() {
        super("", "");
    }


    public int getPropertyCount() {
        return 3;
    }

    public Object getProperty(int i) {
        switch (i) {
            case 0: return new Integer(error);
            case 1: return errorMessage;
            case 2: return referenceID;
            case 3: return null;
        }
        return null;
    }

    public void setProperty(int i, Object o) {
        switch (i) {
            // Text parse as in the other replies: "0" becomes 0, while null or non-digit text
            // throws instead of keeping the old value.
            case 0: error = Integer.parseInt(o.toString()); break;
            case 1: errorMessage = (String)o; break;
            // The cast needs an UnsignedLong instance or null; a value of any other type, a plain
            // string included, throws ClassCastException.
            case 2: referenceID = (UnsignedLong) o; break;
        }
    }

    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        switch (i) {
            case 0: propertyInfo.name = "error"; propertyInfo.type = Integer.class; break;
            case 1: propertyInfo.name = "errorMessage"; propertyInfo.type = String.class; break;
            // Declaring UnsignedLong.class tells the serializer the Java type expected for this
            // index.
            case 2: propertyInfo.name = "referenceID"; propertyInfo.type = UnsignedLong.class;             break;
        }
    }

}
