// Stand-in for ksoap2-android's SoapSerializationEnvelope (ksoap2 is not served). It writes
// bodyOut (a SoapObject, its properties as child elements, lists as "item" children) into a SOAP
// 1.1 envelope, and reads a reply's body back: an element with children becomes a SoapObject,
// a text element typed xsd:string, int, long, boolean or double the matching Java value, and an
// untyped one a SoapPrimitive.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The reply's result: the only child of the body's element, or all of them. */
    public Object getResponse() {
        if (!(bodyIn instanceof SoapObject)) return bodyIn;
        SoapObject body = (SoapObject) bodyIn;
        if (body.getPropertyCount() == 0) return null;
        if (body.getPropertyCount() == 1) return body.getProperty(0);
        Vector<Object> all = new Vector<>();
        for (int i = 0; i < body.getPropertyCount(); i++) all.add(body.getProperty(i));
        return all;
    }

    public String write() {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>");
        SoapObject body = (SoapObject) bodyOut;
        writeElement(s, body.getName(), body.getNamespace(), body);
        return s.append("</v:Body></v:Envelope>").toString();
    }

    static void writeElement(StringBuilder s, String name, String namespace, Object value) {
        if (value == null) return;
        s.append('<').append(name);
        // The namespace goes out as a default xmlns, so the unprefixed children inherit it, which
        // ksoap2 does only with dotNet set; otherwise ksoap2 uses an n0 prefix and leaves the
        // children in no namespace.
        if (namespace != null && namespace.length() > 0) s.append(" xmlns=\"").append(escape(namespace)).append('"');
        s.append('>');
        if (value instanceof SoapObject) {
            SoapObject o = (SoapObject) value;
            for (int i = 0; i < o.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                o.getPropertyInfo(i, null, info);
                // Children carry no i:type attribute here, while ksoap2 writes one on each
                // property unless implicitTypes is set.
                writeElement(s, info.name, "", o.getProperty(i));
            }
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) writeElement(s, "item", "", item);
        } else {
            s.append(escape(value.toString()));
        }
        s.append("</").append(name).append('>');
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads a reply envelope into bodyIn; a SOAP fault is thrown as an IOException. */
    public void parse(String xml) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));
        while (parser.next() != XmlPullParser.START_TAG || !(ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName()))) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("no SOAP body");
        }
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            bodyIn = null;
            return;
        }
        boolean fault = "Fault".equals(parser.getName());
        bodyIn = readElement(parser);
        // ksoap2 instead stores a SoapFault, itself an IOException, in bodyIn and throws it only
        // from getResponse; here parse throws and bodyIn keeps a plain SoapObject.
        if (fault) {
            SoapObject f = (SoapObject) bodyIn;
            String text = "";
            for (int i = 0; i < f.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                f.getPropertyInfo(i, null, info);
                if ("faultstring".equals(info.name)) text = String.valueOf(f.getProperty(i));
            }
            throw new IOException("SOAP fault: " + text);
        }
    }

    static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace(), name = parser.getName();
        String type = parser.getAttributeValue(XSI, "type");
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (object == null) object = new SoapObject(namespace, name);
                String childName = parser.getName();
                object.addProperty(childName, readElement(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unclosed element " + name);
            }
        }
        if (object != null) return object;
        if (nil) return null;
        String value = text.toString();
        String t = type == null ? "" : type.substring(type.indexOf(':') + 1);
        switch (t) {
            case "string": return value;
            case "int": return Integer.valueOf(value.trim());
            case "long": return Long.valueOf(value.trim());
            case "boolean": return Boolean.valueOf(value.trim());
            case "double": return Double.valueOf(value.trim());
            default: return new SoapPrimitive(namespace, name, value);
        }
    }
}
