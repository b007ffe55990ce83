/*
 * Holds a regatta's name, address and polar name with getters and setters; the polar name
 * accessors are getPolar_name and setPolar_name, while the field is polarName.
 */
package com.valtarel.vr;

/**
 * Regatta info: name, address and polar name.
 */
public class Regatta {
    public String logTag = Regatta.class.getSimpleName();
    public String name;
    public String address;
    public String polarName;

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getPolar_name() {
        return polarName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPolar_name(String polar_name) {
        this.polarName = polar_name;
    }

}
