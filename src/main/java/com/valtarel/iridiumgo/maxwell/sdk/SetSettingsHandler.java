/*
 * Collects the integer from each error element of a settings reply into statuses, in document
 * order. index moves forward after each one, and slots never reached keep the caller's initial
 * value.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import android.util.Log;

import org.xml.sax.Attributes;

public class SetSettingsHandler extends MaxwellSoapClient.SoapResponseHandler{
    public final MaxwellSoapClient soapClient;
    public boolean expectValue = false;
    public final int[] statuses;
    public int index = 0;

    public SetSettingsHandler(MaxwellSoapClient soapClient, int[] statuses) {
        soapClient.super();
        this.soapClient = soapClient;
        this.statuses = statuses;
    }

    @Override
    public void onCharacters(char[] ch, int start, int length) {

        String tag = new String(ch, start, length);
        if(expectValue) {
            // With error elements holding 0, 0 and 5 and a caller array of {-1,-1,-1,-1}, the
            // result is {0,0,5,-1}.
            statuses[index] = Integer.parseInt(new String(ch, start, length));
            index++;
            Log.d(MaxwellSoapClient.getTag(), "MaxwellSoapClient Go - parseSetSettingsResponse status index: " + String.valueOf(index));
            expectValue = false;
        }
    }

    @Override
    public void onStartElement(String uri, String localName, String qName, Attributes attributes) {

        // The tag name is compared ignoring case, and only the first text chunk after the tag is
        // read.
        if(qName.equalsIgnoreCase("error")){
            expectValue = true;
        }
    }
}
