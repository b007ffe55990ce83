// Stand-in for ksoap2-android's PropertyInfo (ksoap2 is not served): the name, type and value of
// one property of a SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public Object type;
    public Object value;
}
