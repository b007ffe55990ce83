/*
 * SOAP response for the contact list: an error code, its message and an array of Sdk_contact_t.
 * The ksoap2 serializer sees error at index 0, errorMessage at 1 and contacts at 2, even though
 * contacts is declared first, and getPropertyCount of 3 limits that range. The getters ignore
 * their argument.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public final class Sdk_contacts_getList_Response_t extends org.ksoap2.serialization.SoapObject {
    public Sdk_contact_t[] contacts;
    public int error;
    public String errorMessage;

    public Sdk_contacts_getList_Response_t() {
        super("", "");
    }

    public Sdk_contact_t[] getContacts(Sdk_contact_t[] ignored) {
        return contacts;
    }

    public int getError(int ignored) {
        return error;
    }

    public String getErrorMessage(String ignored) {
        return errorMessage;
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
            return contacts;
        }
        return null;

    }

    /**
     * contacts gets a name but no type here.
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
            info.name = "contacts";
        }
    }

    public void setContacts(Sdk_contact_t[] contacts) {
        this.contacts = contacts;
    }

    public void setError(int error) {
        this.error = error;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * contacts is replaced only when the value already is a Sdk_contact_t array; any other value
     * leaves the previous array in place.
     */
    @Override
    public void setProperty(int idx, Object obj) {
        if (idx == 0) {
            error = Integer.parseInt(obj.toString());
        }
        if (idx == 1) {
            errorMessage = (String) obj;
        }
        if (idx == 2 && obj instanceof Sdk_contact_t[]) {
            contacts = (Sdk_contact_t[]) obj;
        }
    }

    @Override
    public int getPropertyCount() {
        return 3;
    }
}
