/*
 * Carries a reply made of an error code, error text and an integer send status, exposed to ksoap2
 * by index as error at 0, errorMessage at 1 and msgSentStatus at 2. getProperty boxes both
 * integers, and setProperty parses them from the value's text. getPropertyInfo declares both as
 * Integer.class so that their declared type matches the boxed values getProperty returns.
 * getPropertyCount returns 3, matching the three indexes handled by every switch.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_messages_status_response_t extends SoapObject {
    public int error;
    public String errorMessage;
    public int msgSentStatus;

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

    public int getMsgSentStatus(int defaultValue) {
        return msgSentStatus;
    }

    public void setMsgSentStatus(int msgSentStatus) {
        this.msgSentStatus = msgSentStatus;
    }

    public Sdk_messages_status_response_t() {
        super("", "");
    }


    public int getPropertyCount() {
        return 3;
    }

    public Object getProperty(int i) {
        switch (i) {
            case 0: return new Integer(error);
            case 1: return errorMessage;
            // Boxed for the same reason as error, since getProperty returns Object.
            case 2: return new Integer(msgSentStatus);
            case 3: return null;
        }
        return null;
    }

    public void setProperty(int i, Object o) {
        switch (i) {
            case 0: error = Integer.parseInt(o.toString()); break;
            case 1: errorMessage = (String)o; break;
            // Same text parse as error: "3" becomes 3. A null value or non-digit text throws
            // rather than leaving the previous status in place.
            case 2: msgSentStatus = Integer.parseInt(o.toString()); break;
        }
    }

    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        switch (i) {
            case 0: propertyInfo.name = "error"; propertyInfo.type = Integer.class; break;
            case 1: propertyInfo.name = "errorMessage"; propertyInfo.type = String.class; break;
            case 2: propertyInfo.name = "msgSentStatus"; propertyInfo.type = Integer.class; break;
        }
    }
}
