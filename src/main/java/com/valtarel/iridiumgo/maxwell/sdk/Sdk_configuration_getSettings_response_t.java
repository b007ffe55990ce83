/*
 * SOAP body for the result of reading settings: an error code, its message, and an array of
 * Sdk_configuration_t entries. The ksoap2 serializer works through the indexed property methods,
 * where index 0 is error, 1 is errorMessage and 2 is configurations, and getPropertyCount limits
 * that range to 3. The getters ignore their argument.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public final class Sdk_configuration_getSettings_response_t extends org.ksoap2.serialization.SoapObject {
    public int error;
    public String errorMessage;
    public Sdk_configuration_t[] configurations;

    public Sdk_configuration_getSettings_response_t() {
        super("", "");
    }

    public Sdk_configuration_t[] getConfigurations(Sdk_configuration_t[] ignored) {
        return configurations;
    }

    public int getError(int ignored) {
        return error;
    }

    public String getErrorMessage(String ignored) {
        return errorMessage;
    }

    /**
     * error is boxed to Integer for index 0; indices outside 0 to 2 return null.
     */
    @Override
    public Object getProperty(int idx) {
        if (idx == 0) {
            return new Integer(error);
        }
        if (idx == 1) {
            return errorMessage;
        }
        if (idx == 2) {
            return configurations;
        }
        return null;

    }

    /**
     * Index 2 gets a name but no type from this method.
     */
    @Override
    public void getPropertyInfo(int idx, Hashtable table, PropertyInfo info) {
        if (idx == 0) {
            info.name = "error";
            info.type = Integer.class; // int
        }
        if (idx == 1) {
            info.name = "errorMessage";
            info.type = String.class;
        }
        if (idx == 2) {
            info.name = "configurations";
        }
    }

    public void setConfigurations(Sdk_configuration_t[] configurations) {
        this.configurations = configurations;
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * error is parsed from the value's text, so non-numeric text throws NumberFormatException.
     * Index 2 is stored only when the value already is a Sdk_configuration_t array; otherwise
     * configurations keeps its previous value.
     */
    @Override
    public void setProperty(int idx, Object obj) {
        if (idx == 0) {
            error = Integer.parseInt(obj.toString());
        }
        if (idx == 1) {
            errorMessage = (String) obj;
        }
        if (idx == 2 && obj instanceof Sdk_configuration_t[]) {
            configurations = (Sdk_configuration_t[]) obj;
        }
    }

    @Override
    public int getPropertyCount() {
        return 3;
    }
}
