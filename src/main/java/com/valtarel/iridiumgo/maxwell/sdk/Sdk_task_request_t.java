/*
 * Builds the property list for one task request from a task ID plus a variable number of options,
 * so the count ksoap2 sees grows with the options array. getPropertyCount, getProperty and
 * getPropertyInfo all derive their index range from the current options field. Replacing the array
 * through setOptions therefore changes what the next serialization pass visits.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * One task request, with taskID at index 0 and each option named "options" from index 1 on.
 */
public final class Sdk_task_request_t extends SoapObject {
    public int taskID;
    public Sdk_generic_option_t[] options;

    public int getTaskID(int defaultValue) {
        return taskID;
    }

    public void setTaskID(int taskID) {
        this.taskID = taskID;
    }


    public Sdk_generic_option_t[] getOptions(Sdk_generic_option_t[] defaultValue) {
        return options;
    }

    public void setOptions(Sdk_generic_option_t[] options) {
        this.options = options;
    }

    public Sdk_task_request_t() {
        super("", "");
    }


    /**
     * With options null the count is 1 (taskID only). With three options it is 4, and indexes 1 to
     * 3 map to options[0] to options[2].
     */
    public int getPropertyCount() {
        return 1 + (options == null ? 0 : options.length);
    }

    public Object getProperty(int i) {
        switch (i) {
            case 0: return new Integer(taskID);
            default:
                // The bounds check returns null instead of throwing for a negative index, for an
                // index past the last option, or for any index when options is null.
                if (options != null && i >= 1 && i <= options.length) return options[i - 1];
                break;
        }
        return null;
    }

    public void setProperty(int i, Object o) {
        switch (i) {
            // Parses the value's text, so "2" becomes 2; a null value or non-numeric text throws.
            case 0: taskID = Integer.parseInt(o.toString()); break;
        }
    }

    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        switch (i) {
            case 0: propertyInfo.name = "taskID"; propertyInfo.type = Integer.class; break;
            // Every index other than 0 gets the same name, so each option goes out as a repeated
            // element of that name.
            default: propertyInfo.name = "options";  break;
        }
    }
}
