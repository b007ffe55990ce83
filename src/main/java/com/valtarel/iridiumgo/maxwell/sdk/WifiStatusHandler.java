/*
 * Reads whether Wi-Fi is on from a status response as a boolean. Once the "Wi-fi status" label is
 * seen, the next value element's text is compared and the result is stored in holder[0]. Both
 * flags are then cleared.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import org.xml.sax.Attributes;

public class WifiStatusHandler extends MaxwellSoapClient.SoapResponseHandler {

    public final MaxwellSoapClient soapClient;
    public boolean matchedName = false;
    public boolean expectValue = false;
    public final boolean[] holder;


    public WifiStatusHandler(MaxwellSoapClient soapClient, boolean[] holder) {
        soapClient.super();
        this.soapClient = soapClient;
        this.holder = holder;
    }

    @Override
    public void onCharacters(char[] ch, int start, int length) {
        String tag = new String(ch, start, length);
        if(tag.equals("Wi-fi status")){
            matchedName = true;
        } else if(expectValue) {
            // The comparison ignores case, so "TRUE" gives true, while any other text, including
            // "1", gives false.
            if(new String(ch, start, length).equalsIgnoreCase("true")) {
                holder[0] = true;
            } else {
                holder[0] = false;
            }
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
