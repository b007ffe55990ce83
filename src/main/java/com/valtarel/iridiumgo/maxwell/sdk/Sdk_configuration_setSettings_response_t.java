/*
 * SOAP body for the result of changing settings: an error code, a message and an array of per-tag
 * Sdk_configuration_set_Result_t results. For the ksoap2 serializer, the indexed property methods
 * map error to 0, errorMessage to 1 and setResults to 2, with a count of 3. Incoming values arrive
 * through setProperty, and the getters ignore their argument.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import android.util.Log;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public final class Sdk_configuration_setSettings_response_t extends org.ksoap2.serialization.SoapObject {
    public int error;
    public String errorMessage;
    public Sdk_configuration_set_Result_t[] setResults;

    public Sdk_configuration_setSettings_response_t() {
        super("", "");
    }

    public int getError(int ignored) {
        return error;
    }

    public String getErrorMessage(String ignored) {
        return errorMessage;
    }

    /**
     * Returns the boxed error for 0 and errorMessage for 1; every other index, 2 included, gives
     * null.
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
            info.name = "setResults";
        }
    }

    public Sdk_configuration_set_Result_t[] getSetResults(Sdk_configuration_set_Result_t[] ignored) {
        return setResults;
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Each call prints the current thread's stack trace and logs the index and value under the
     * SOAP tag before storing anything. error is parsed from text. Index 2 is kept only when the
     * value already is a result array.
     */
    @Override
    public void setProperty(int idx, Object obj) {
        Thread.dumpStack();
        Log.d("SOAP", "setProperty index=" + idx + " obj=" + obj);
        if (idx == 0) {
            error = Integer.parseInt(obj.toString());
        }
        if (idx == 1) {
            errorMessage = (String) obj;
        }
        if (idx == 2 && obj instanceof Sdk_configuration_set_Result_t[]) {
            setResults = (Sdk_configuration_set_Result_t[]) obj;
        }
    }

    public void setSetResults(Sdk_configuration_set_Result_t[] setResults) {
        this.setResults = setResults;
    }

    @Override
    public int getPropertyCount() {
        return 3;
    }
}
