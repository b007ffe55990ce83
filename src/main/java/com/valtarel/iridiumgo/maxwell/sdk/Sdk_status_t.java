/*
 * Holds one name/value pair of strings, exposed to ksoap2 as name at index 0 and value at index 1.
 * getPropertyCount returns 2, so the serializer asks getPropertyInfo and getProperty only about
 * those two indexes. The parser stores decoded strings back through setProperty at the same
 * indexes.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_status_t extends SoapObject {
    public String name;
    public String value;

    public String getName(String defaultValue) {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue(String defaultValue) {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Sdk_status_t() {
        super("", "");
    }


    public int getPropertyCount() {
        return 2;
    }

    public Object getProperty(int i) {
        switch (i) {
            case 0: return name;
            case 1: return value;
            case 2: return null;
        }
        return null;
    }

    public void setProperty(int i, Object o) {
        switch (i) {
            // Cast to String: null is stored as is, and any other type throws ClassCastException.
            case 0: name = (String)o; break;
            case 1: value = (String)o; break;
        }
    }

    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        switch (i) {
            case 0: propertyInfo.name = "name"; propertyInfo.type = String.class; break;
            case 1: propertyInfo.name = "value"; propertyInfo.type = String.class; break;
        }
    }
}
