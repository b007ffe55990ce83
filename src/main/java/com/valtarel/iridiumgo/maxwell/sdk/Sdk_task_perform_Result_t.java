/*
 * Holds the outcome of one task: a numeric task ID, an error code, error text and a status string.
 * The ksoap2 index order (taskID at 0, error at 1, errorMessage at 2, status at 3) differs from
 * the field declaration order. getPropertyCount (4) and all three switches follow that index
 * order. Both integers are boxed in getProperty and parsed from the value's text in setProperty,
 * and the two strings pass through unchanged.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_task_perform_Result_t extends SoapObject {
    public int taskID;
    public int error;
    public String errorMessage, status;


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

    public int getTaskID(int defaultValue) {
        return taskID;
    }

    public void setTaskID(int taskID) {
        this.taskID = taskID;
    }

    public String getStatus(String defaultValue) {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Sdk_task_perform_Result_t() {
        super("", "");
    }


    public int getPropertyCount() {
        return 4;
    }

    public Object getProperty(int i) {
        switch (i) {
            // Index 0 is taskID, not error as in the other reply types, so code that reads these
            // properties by position must not assume the error code comes first.
            case 0: return new Integer(taskID);
            case 1: return new Integer(error);
            case 2: return errorMessage;
            case 3: return status;
            case 4: return null;
        }
        return null;
    }

    public void setProperty(int i, Object o) {
        switch (i) {
            // Parses the value's text, so "7" becomes 7. A null value or non-numeric text throws
            // before the field changes.
            case 0: taskID = Integer.parseInt(o.toString()); break;
            case 1: error = Integer.parseInt(o.toString()); break;
            // The cast accepts a String or null; any other type throws ClassCastException.
            case 2: errorMessage = (String)o; break;
            case 3: status = (String)o; break;
        }
    }

    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        switch (i) {
            case 0: propertyInfo.name = "taskID"; propertyInfo.type = Integer.class; break;
            case 1: propertyInfo.name = "error"; propertyInfo.type = Integer.class; break;
            case 2: propertyInfo.name = "errorMessage"; propertyInfo.type = String.class; break;
            case 3: propertyInfo.name = "status"; propertyInfo.type = String.class; break;
        }
    }
}
