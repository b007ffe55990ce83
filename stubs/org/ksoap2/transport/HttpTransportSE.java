// Stand-in for ksoap2-android's HttpTransportSE (ksoap2 is not served): posts a
// SoapSerializationEnvelope to a SOAP 1.1 endpoint with HttpURLConnection and reads the reply
// (also from an HTTP error status, which carries a SOAP fault) back into the envelope.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {
    public String url;
    public int timeout = 20000;
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
        String request = soap.write();
        if (debug) requestDump = request;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Only these two headers are set and the action is always quoted; ksoap2 also sends
        // User-Agent and Accept-Encoding gzip, unzips such replies, and passes the action through
        // as given.
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
        byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) throw new IOException("HTTP " + status);
        String response;
        try (InputStream body = in) {
            response = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
        if (debug) responseDump = response;
        soap.parse(response);
    }
}
