/*
 * SOAP request that names a setting by tag, with an optional array of Sdk_generic_option_t
 * options. ksoap2 reads tag at index 0 and options at index 1. getProperty hands options out as a
 * list, and getPropertyInfo names index 1 without setting a type.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public final class Sdk_configuration_tagRequest_t extends org.ksoap2.serialization.SoapObject {
    public String tag;
    public Sdk_generic_option_t[] options;

    public Sdk_configuration_tagRequest_t() {
        super("", "");
    }

    public Sdk_generic_option_t[] getOptions(Sdk_generic_option_t[] ignored) {
        return options;
    }

    /**
     * Builds a new Vector on every call, so changing it does not change options; null options give
     * null.
     */
    @Override
    public Object getProperty(int idx) {
        if (idx == 0) {
            return tag;
        }
        if (idx == 1) {
            // As a list, the form the serializer writes an array in (see Sdk_PortType).
            return options == null ? null : new java.util.Vector<Sdk_generic_option_t>(java.util.Arrays.asList(options));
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
            info.name = "options";
        }
    }

    public String getTag(String ignored) {
        return tag;
    }

    public void setOptions(Sdk_generic_option_t[] options) {
        this.options = options;
    }

    /**
     * Only index 0 is read back here; options are set through setOptions.
     */
    @Override
    public void setProperty(int idx, Object obj) {
        if (idx == 0) {
            tag = (String) obj;
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }
}
