/*
 * Fills a MaxwellStatus from a full status reply in one SAX pass, and records each error element's
 * integer in codes, in order. Each tracked field uses two flags: an in flag set when a text chunk
 * equals its label, and an expect flag set when a value start tag follows. The next text chunk is
 * then parsed into the status object and both flags are cleared. onStartElement arms capture and
 * onCharacters consumes it, so the two rely on events arriving in document order.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import org.xml.sax.Attributes;

public class StatusHandler extends MaxwellSoapClient.SoapResponseHandler {

    public final MaxwellSoapClient soapClient;
    public boolean expectCode = false;
    /**
     * Slot for the next error code. The caller passes three slots, each starting at -1.
     */
    public int codeIndex = 0;
    public final int[] codes;
    public final MaxwellStatus status;
    /**
     * An in flag marks that a field's label has been seen; the matching expect flag marks that its
     * value element has started.
     */
    public boolean inInternet = false;
    public boolean expectInternet = false;
    public boolean inCall = false;
    public boolean expectCallStatus = false;
    public boolean inCallType = false;
    public boolean expectCallType = false;
    public boolean inSignal = false;
    public boolean expectSignal = false;
    public boolean inRegistration = false;
    public boolean expectRegistration = false;
    public boolean inWifi = false;
    public boolean expectWifi = false; // Is Wi-Fi enabled or disabled?

    public StatusHandler(MaxwellSoapClient soapClient, int[] codes, MaxwellStatus maxwellStatus) {
        soapClient.super();
        this.soapClient = soapClient;
        this.codes = codes;
        this.status = maxwellStatus;
    }

    @Override
    public void onCharacters(char[] ch, int start, int length) {
        String characters = new String(ch, start, length);

        // Error text is checked before any label, so the text of an armed error element is read as
        // a code, never matched as a label.
        if(expectCode) {
            codes[codeIndex] = Integer.parseInt(new String(ch, start, length));
            // Only the first error code is compared with 102; a match sets the credentials status
            // to false.
            if(codeIndex == 0 && codes[codeIndex] == 102) {
                status.setCredentialsStatus(false);
            }

            codeIndex++;
            expectCode = false;
        } else if(characters.equals("Internet connection status")){
            inInternet = true;
        } else if(characters.equals("Call status")){
            inCall = true;
        } else if(characters.equals("Call type")){
            inCallType = true;
        } else if(characters.equals("Iridium signal strength")){
            inSignal = true;
        } else if(characters.equals("Iridium registration")){
            inRegistration = true;
        } else if(characters.equals("Wi-fi status")){
            inWifi = true;
        } else {
            // Only text that is neither a code nor a label reaches this point. The first armed
            // expect flag in this chain wins, and whitespace between elements is skipped because
            // no expect flag is set until a value tag starts.
            if(expectInternet) {
                // A non-numeric internet or signal value throws NumberFormatException, which ends
                // the parse and leaves later fields unset.
                status.setInternetConnectionStatus(Integer.parseInt(new String(ch, start, length)));

                inInternet = false;
                expectInternet = false;
            } else if(expectCallStatus) {
                status.setCallStatus(new String(ch, start, length));

                inCall = false;
                expectCallStatus = false;
            } else if(expectCallType) {
                status.setCallType(new String(ch, start, length));

                inCallType = false;
                expectCallType = false;
            } else if(expectSignal) {
                status.setSignalStrength(Integer.parseInt(new String(ch, start, length)));

                inSignal = false;
                expectSignal = false;
            } else if(expectRegistration) {
                status.setRegistration(new String(ch, start, length));

                inRegistration = false;
                expectRegistration = false;
            } else if(expectWifi) {
                // Boolean.parseBoolean gives true only for "true", ignoring case; any other text
                // gives false.
                status.setWifiStatus(Boolean.parseBoolean(new String(ch, start, length)));

                inWifi = false;
                expectWifi = false;
            }

        }
    }

    @Override
    public void onStartElement(String uri, String localName, String qName, Attributes attributes) {

        // An error tag takes priority over value tags. Among value tags, the first in flag that is
        // set chooses the field, in this order: internet, call status, call type, signal,
        // registration, Wi-Fi.
        if(qName.equalsIgnoreCase("error")){
            expectCode = true;
        } else if(qName.equalsIgnoreCase("value") && inInternet) {
            expectInternet = true;
        } else if(qName.equalsIgnoreCase("value") && inCall) {
            expectCallStatus = true;
        } else if(qName.equalsIgnoreCase("value") && inCallType) {
            expectCallType = true;
        } else if(qName.equalsIgnoreCase("value") && inSignal) {
            expectSignal = true;
        } else if(qName.equalsIgnoreCase("value") && inRegistration) {
            expectRegistration = true;
        } else if(qName.equalsIgnoreCase("value") && inWifi) {
            expectWifi = true;
        }

    }
}
