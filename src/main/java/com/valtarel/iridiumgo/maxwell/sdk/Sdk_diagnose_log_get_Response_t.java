/*
 * SOAP response to a diagnostic log request: an error code, its message, and the log itself as a
 * single string. ksoap2 accesses these as indices 0, 1 and 2, with all three indexed methods using
 * the same order and getPropertyCount returning 3. The getters ignore their argument.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public final class Sdk_diagnose_log_get_Response_t extends org.ksoap2.serialization.SoapObject {
    public int error;
    public String errorMessage;
    public String log;

    public Sdk_diagnose_log_get_Response_t() {
        super("", "");
    }

    public int getError(int ignored) {
        return error;
    }

    public String getErrorMessage(String ignored) {
        return errorMessage;
    }

    public String getLog(String ignored) {
        return log;
    }

    /**
     * error is boxed to Integer; indices outside 0 to 2 return null.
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
            return log;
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
        if (idx == 2) {
            info.name = "log";
            info.type = String.class;
        }
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setLog(String log) {
        this.log = log;
    }

    /**
     * error is parsed from the value's text and throws NumberFormatException on non-numeric text.
     * errorMessage and log are cast to String, so a value of another type throws
     * ClassCastException.
     */
    @Override
    public void setProperty(int idx, Object obj) {
        if (idx == 0) {
            error = Integer.parseInt(obj.toString());
        }
        if (idx == 1) {
            errorMessage = (String) obj;
        }
        if (idx == 2) {
            log = (String) obj;
        }
    }

    @Override
    public int getPropertyCount() {
        return 3;
    }
}
