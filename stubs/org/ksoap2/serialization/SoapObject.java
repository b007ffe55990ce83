// Stand-in for ksoap2-android's SoapObject (ksoap2 is not served): a named element with ordered,
// named properties. Subclasses (the SDK's *_t types) give their own properties by overriding
// getPropertyCount, getProperty, getPropertyInfo and setProperty; the envelope writes and reads
// them through those methods.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SoapObject {
    protected String namespace;
    protected String name;
    protected final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.type = value == null ? null : value.getClass();
        info.value = value;
        properties.add(info);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        PropertyInfo p = this.properties.get(index);
        info.name = p.name;
        info.type = p.type;
        info.value = p.value;
    }

    public void setProperty(int index, Object value) {
        properties.get(index).value = value;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(name == null ? "" : name).append('{');
        for (int i = 0; i < getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            getPropertyInfo(i, null, info);
            s.append(info.name).append('=').append(getProperty(i)).append("; ");
        }
        return s.append('}').toString();
    }
}
