/*
 * SOAP body for one setting to change, a tag paired with a value. ksoap2 serializes it through the
 * indexed property methods, with tag at index 0 and value at index 1, so the count of 2 and this
 * order set the element order. The getters ignore their argument.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public final class Sdk_configuration_setRequst_t extends org.ksoap2.serialization.SoapObject {
    public String tag;
    public String value;

    public Sdk_configuration_setRequst_t() {
        super("", "");
    }

    /**
     * Indices other than 0 or 1 return null.
     */
    @Override
    public Object getProperty(int idx) {
        if (idx == 0) {
            return tag;
        }
        if (idx == 1) {
            return value;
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
            info.name = "value";
            info.type = String.class;
        }
    }

    public String getTag(String ignored) {
        return tag;
    }

    public String getValue(String ignored) {
        return value;
    }

    /**
     * Both indices cast the value straight to String, so a value of another type throws
     * ClassCastException; other indices are ignored.
     */
    @Override
    public void setProperty(int idx, Object obj) {
        if (idx == 0) {
            tag = (String) obj;
        }
        if (idx == 1) {
            value = (String) obj;
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }
}
