/*
 * SOAP result for one setting change: the tag it concerns, an error code and a message. Its
 * property order differs from the response wrappers, with tag at index 0, error at 1 and message
 * at 2. getPropertyInfo, getProperty and setProperty must keep that same order so that names match
 * values.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public final class Sdk_configuration_set_Result_t extends org.ksoap2.serialization.SoapObject {
    public int error;
    public String message;
    public String tag;

    public Sdk_configuration_set_Result_t() {
        super("", "");
    }

    public int getError(int ignored) {
        return error;
    }

    public String getMessage(String ignored) {
        return message;
    }

    /**
     * error is boxed to Integer for index 1; indices outside 0 to 2 give null.
     */
    @Override
    public Object getProperty(int idx) {
        if (idx == 0) {
            return tag;
        }
        if (idx == 1) {
            return new Integer(error);
        }
        if (idx == 2) {
            return message;
        }
        return null;

    }

    @Override
    public void getPropertyInfo(int idx, Hashtable table, PropertyInfo info) {
        if (idx == 0) {
            info.name = "tag";
            info.type = String.class;
        }
        if (idx == 1) {
            info.name = "error";
            info.type = Integer.class; // int
        }
        if (idx == 2) {
            info.name = "message";
            info.type = String.class;
        }
    }

    public String getTag(String ignored) {
        return tag;
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Index 1 is parsed from the value's text, so non-numeric text throws NumberFormatException
     * and a null value throws NullPointerException.
     */
    @Override
    public void setProperty(int idx, Object obj) {
        if (idx == 0) {
            tag = (String) obj;
        }
        if (idx == 1) {
            error = Integer.parseInt(obj.toString());
        }
        if (idx == 2) {
            message = (String) obj;
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public int getPropertyCount() {
        return 3;
    }
}
