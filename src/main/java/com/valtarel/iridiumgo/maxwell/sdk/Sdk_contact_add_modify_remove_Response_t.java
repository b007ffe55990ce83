/*
 * SOAP response that carries only an error code and its message, exposed to ksoap2 as index 0 and
 * index 1 of a two-property object. The getters ignore their argument.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public final class Sdk_contact_add_modify_remove_Response_t extends org.ksoap2.serialization.SoapObject {
    public int error;
    public String errorMessage;

    public Sdk_contact_add_modify_remove_Response_t() {
        super("", "");
    }

    public int getError(int ignored) {
        return error;
    }

    public String getErrorMessage(String ignored) {
        return errorMessage;
    }

    /**
     * error is boxed to Integer for index 0; any index other than 0 or 1 gives null.
     */
    @Override
    public Object getProperty(int idx) {
        if (idx == 0) {
            return new Integer(error);
        }
        if (idx == 1) {
            return errorMessage;
        }
        return null;

    }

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
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * error comes from parsing the value's text, so non-numeric text throws NumberFormatException;
     * errorMessage must be a String.
     */
    @Override
    public void setProperty(int idx, Object obj) {
        if (idx == 0) {
            error = Integer.parseInt(obj.toString());
        }
        if (idx == 1) {
            errorMessage = (String) obj;
        }
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }
}
