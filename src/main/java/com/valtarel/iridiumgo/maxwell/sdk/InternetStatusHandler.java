/*
 * Reads the internet connection status from a status response as an integer. Once the "Internet
 * connection status" label has been seen, the next value element's text is parsed into holder[0].
 * Both flags are then cleared.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import org.xml.sax.Attributes;

public class InternetStatusHandler extends MaxwellSoapClient.SoapResponseHandler {

    public final MaxwellSoapClient soapClient;
    public boolean matchedName = false;
    public boolean expectValue = false;
    public final int[] holder;

    public InternetStatusHandler(MaxwellSoapClient soapClient, int[] holder) {
        soapClient.super();
        this.soapClient = soapClient;
        this.holder = holder;
    }

    @Override
    public void onCharacters(char[] ch, int start, int length) {

        String tag = new String(ch, start, length);
        if(tag.equals("Internet connection status")){
            matchedName = true;
        } else if(expectValue) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException, which ends
            // the whole parse, so holder[0] keeps the caller's initial value.
            holder[0] = Integer.parseInt(new String(ch, start, length));
            matchedName = false;
            expectValue = false;
        }
    }

    @Override
    public void onStartElement(String uri, String localName, String qName, Attributes attributes) {

        if(qName.equalsIgnoreCase("value") && matchedName){
            expectValue = true;
        }

    }
}
