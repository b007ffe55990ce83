/*
 * One phone book contact as exchanged over SOAP: a numeric id, a name, a number and a favourite
 * flag. The ksoap2 serializer uses indices 0 to 3 in the order id, name, number, isFavourite, and
 * getProperty, getPropertyInfo and setProperty keep that same order. Arrays of it arrive in
 * Sdk_contacts_getList_Response_t, and the getters ignore their argument.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;

public final class Sdk_contact_t extends org.ksoap2.serialization.SoapObject {
    public int id;
    public boolean isFavourite;
    public String name;
    public String number;

    public Sdk_contact_t() {
        super("", "");
    }

    public int getId(int ignored) {
        return id;
    }

    public boolean getIsFavourite(boolean ignored) {
        return isFavourite;
    }

    public String getName(String ignored) {
        return name;
    }

    public String getNumber(String ignored) {
        return number;
    }

    /**
     * id and isFavourite are boxed to Integer and Boolean; other indices give null.
     */
    @Override
    public Object getProperty(int idx) {
        if (idx == 0) {
            return new Integer(id);
        }
        if (idx == 1) {
            return name;
        }
        if (idx == 2) {
            return number;
        }
        if (idx == 3) {
            return new Boolean(isFavourite);
        }
        return null;

    }

    @Override
    public void getPropertyInfo(int idx, Hashtable table, PropertyInfo info) {
        if (idx == 0) {
            info.name = "id";
            info.type = Integer.class; // int
        }
        if (idx == 1) {
            info.name = "name";
            info.type = String.class;
        }
        if (idx == 2) {
            info.name = "number";
            info.type = String.class;
        }
        if (idx == 3) {
            info.name = "isFavourite";
            info.type = Boolean.class; // boolean
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Numbers and flags are parsed from the value's text: an id of "42" gives 42, while
     * non-numeric text throws NumberFormatException. isFavourite is true only for the exact text
     * "true", so "TRUE" or "1" give false. A null value at index 0 or 3 throws
     * NullPointerException.
     */
    @Override
    public void setProperty(int idx, Object obj) {
        if (idx == 0) {
            id = Integer.parseInt(obj.toString());
        }
        if (idx == 1) {
            name = (String) obj;
        }
        if (idx == 2) {
            number = (String) obj;
        }
        if (idx == 3) {
            isFavourite = "true".equals(obj.toString());
        }
    }

    @Override
    public int getPropertyCount() {
        return 4;
    }
}
