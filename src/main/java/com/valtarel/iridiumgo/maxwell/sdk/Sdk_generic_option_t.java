/*
 * A named option with a value and a data type, used as the elements of the options array in
 * Sdk_configuration_tagRequest_t. The ksoap2 property order for indices 0 to 2 is name, value,
 * dataType, which differs from the order the fields are declared in. The three indexed methods
 * must stay in step with that order.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public final class Sdk_generic_option_t extends org.ksoap2.serialization.SoapObject {
    public String dataType;
    public String name;
    public String value;

    public Sdk_generic_option_t() {
        super("", "");
    }

    public String getDataType(String ignored) {
        return dataType;
    }

    public String getName(String ignored) {
        return name;
    }

    /**
     * Indices outside 0 to 2 fall through to null.
     */
    @Override
    public Object getProperty(int index) {
        if (index == 0) return name;
        else if (index == 1) return value;
        else if (index == 2) return dataType;
        return null;
    }

    @Override
    public void getPropertyInfo(int idx, Hashtable table, PropertyInfo info) {
        if (idx == 0) {
            info.name = "name";
            info.type = String.class;
        } else if (idx == 1) {
            info.name = "value";
            info.type = String.class;
        } else if (idx == 2) {
            info.name = "dataType";
            info.type = String.class;
        }
    }

    /**
     * The parameter shadows the field and is ignored; the stored value is returned.
     */
    public String getValue(String value) {
        return this.value;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Every index casts the value to String, so a value of another type throws ClassCastException;
     * indices outside 0 to 2 change nothing.
     */
    @Override
    public void setProperty(int index, Object obj) {
        if (index == 0) {
            name = (String) obj;
        } else if (index == 1) {
            value = (String) obj;
        } else if (index == 2) {
            dataType = (String) obj;
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int getPropertyCount() {
        return 3;
    }
}
