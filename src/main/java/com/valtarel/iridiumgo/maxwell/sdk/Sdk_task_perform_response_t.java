/*
 * Carries a reply made of an error code, error text and an array of per-task results. ksoap2
 * indexes them as error at 0, errorMessage at 1 and taskResults at 2, with getPropertyCount
 * reporting 3. The error code is boxed for output and parsed from text for input. Each result is
 * an Sdk_task_perform_Result_t stored in taskResults and reached through getTaskResults and
 * setTaskResults.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_task_perform_response_t extends SoapObject {
    public int error;
    public String errorMessage;
    /**
     * One Sdk_task_perform_Result_t per task, each carrying its own taskID, error and status.
     */
    public Sdk_task_perform_Result_t[] taskResults;

    public int getError(int defaultValue) {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getErrorMessage(String defaultValue) {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Sdk_task_perform_Result_t[] getTaskResults(Sdk_task_perform_Result_t[] defaultValue) {
        return taskResults;
    }

    public void setTaskResults(Sdk_task_perform_Result_t[] taskResults) {
        this.taskResults = taskResults;
    }

    public Sdk_task_perform_response_t() {
        super("", "");
    }


    public int getPropertyCount() {
        return 3;
    }

    public Object getProperty(int i) {
        switch (i) {
            case 0: return new Integer(error);
            case 1: return errorMessage;
            case 2: return null;
        }
        return null;
    }

    public void setProperty(int i, Object o) {
        switch (i) {
            // "0" becomes 0; a null value or non-numeric text throws NullPointerException or
            // NumberFormatException.
            case 0: error = Integer.parseInt(o.toString()); break;
            case 1: errorMessage = (String)o; break;
            case 2: break;
        }
    }

    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        switch (i) {
            case 0: propertyInfo.name = "error"; propertyInfo.type = Integer.class; break;
            case 1: propertyInfo.name = "errorMessage"; propertyInfo.type = String.class; break;
            case 2: propertyInfo.name = "taskResults";  break;
        }
    }
}
