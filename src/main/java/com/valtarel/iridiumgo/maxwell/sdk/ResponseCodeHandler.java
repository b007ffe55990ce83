/*
 * Reads an integer result code from a SOAP reply. Each responseCode start tag, matched ignoring
 * case, arms capture, and the next text chunk is parsed into responseCode[0].
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import org.xml.sax.Attributes;

public class ResponseCodeHandler extends MaxwellSoapClient.SoapResponseHandler {

    public final MaxwellSoapClient soapClient;
    public boolean expectValue = false;
    public final int[] responseCode;

    public ResponseCodeHandler(MaxwellSoapClient soapClient, int[] responseCode) {
        soapClient.super();
        this.soapClient = soapClient;
        this.responseCode = responseCode;
    }

    @Override
    public void onCharacters(char[] ch, int start, int length) {
        String tag = new String(ch, start, length);
        if(expectValue) {
            // For example, <responseCode>0</responseCode> stores 0. Non-numeric text throws
            // NumberFormatException and ends the parse.
            responseCode[0] = Integer.parseInt(new String(ch, start, length));
            expectValue = false;
        }
    }

    @Override
    public void onStartElement(String uri, String localName, String qName, Attributes attributes) {

        if(qName.equalsIgnoreCase("responseCode")){
            expectValue = true;
        }
    }
}
