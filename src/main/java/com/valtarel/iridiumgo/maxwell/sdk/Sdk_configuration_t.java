/*
 * One configuration setting as exchanged over SOAP: a tag, an internal name, a data type, the
 * current value and its minimum and maximum. The ksoap2 serializer walks indices 0 to 5 in the
 * order tag, internalName, dataType, value, minValue, maxValue. getProperty, getPropertyInfo and
 * setProperty share that order, so changing one means changing all three. Arrays of it arrive in
 * Sdk_configuration_getSettings_response_t, and the getters ignore their argument.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public final class Sdk_configuration_t extends
        org.ksoap2.serialization.SoapObject {
    /**
     * Every field is a String, minValue and maxValue included; no numeric conversion happens in
     * this class.
     */
    public String dataType;
    public String internalName;
    public String maxValue;
    public String minValue;
    public String tag;
    public String value;

    public Sdk_configuration_t() {
        super("", "");
    }

    public String getDataType(String ignored) {
        return dataType;
    }

    public String getInternalName(String ignored) {
        return internalName;
    }

    public String getMaxValue(String ignored) {
        return maxValue;
    }

    public String getMinValue(String ignored) {
        return minValue;
    }

    /**
     * Indices 0 to 5 follow the serializer order given by getPropertyInfo; any other index returns
     * null.
     */
    @Override
    public Object getProperty(int idx) {
        if (idx == 0) {
            return tag;
        }
        if (idx == 1) {
            return internalName;
        }
        if (idx == 2) {
            return dataType;
        }
        if (idx == 3) {
            return value;
        }
        if (idx == 4) {
            return minValue;
        }
        if (idx == 5) {
            return maxValue;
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
            info.name = "internalName";
            info.type = String.class;
        }
        if (idx == 2) {
            info.name = "dataType";
            info.type = String.class;
        }
        if (idx == 3) {
            info.name = "value";
            info.type = String.class;
        }
        if (idx == 4) {
            info.name = "minValue";
            info.type = String.class;
        }
        if (idx == 5) {
            info.name = "maxValue";
            info.type = String.class;
        }
    }

    public String getTag(String ignored) {
        return tag;
    }

    public String getValue(String ignored) {
        return value;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    /**
     * Each index casts the value straight to String, so a value of another type throws
     * ClassCastException; indices outside 0 to 5 change nothing.
     */
    @Override
    public void setProperty(int idx, Object obj) {
        if (idx == 0) {
            tag = (String) obj;
        }
        if (idx == 1) {
            internalName = (String) obj;
        }
        if (idx == 2) {
            dataType = (String) obj;
        }
        if (idx == 3) {
            value = (String) obj;
        }
        if (idx == 4) {
            minValue = (String) obj;
        }
        if (idx == 5) {
            maxValue = (String) obj;
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Six properties, matching the indices 0 to 5 that the methods above use.
     */
    @Override
    public int getPropertyCount() {
        return 6;
    }
}
