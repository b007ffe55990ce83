/*
 * Sends SOAP requests to a device endpoint over HTTP and turns the XML replies into Java values.
 * Each request method builds an sdk body with escaped credentials and passes it, with its
 * operation id, to post. post wraps the body in an envelope, sends it and returns the full
 * response text, and a matching parse method then reads that text. Each parse method builds a
 * fresh SAX parser and a handler that writes into a holder created there, and returns the holder's
 * content. Errors are rethrown as MaxwellException, except a socket timeout, which post returns as
 * the text "sockettimeout".
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.R;
import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MaxwellSoapClient {

    /**
     * Endpoint opened on every post call. It is set by the constructor but is public, so a change
     * applies to the next request.
     */
    public String url;

    /**
     * Applied as both the connect timeout and the read timeout of each request; 60000 ms is one
     * minute.
     */
    public int timeoutMillis = 60000;
    /**
     * When true, post prints the URL and the full response text to standard output.
     */
    public boolean debug = false;

    public MaxwellSoapClient(String endPointUrl) {
        url = endPointUrl;
    }

    /**
     * Static accessor for TAG, used by the handlers for their Android log output.
     */
    public static String getTag() {
        return TAG;
    }


    /**
     * Base SAX handler for every response parser. It captures faultstring text, then forwards
     * start-element and character events to the subclass hooks. As a non-static inner class, each
     * instance is bound to one client.
     */
    public abstract class SoapResponseHandler extends DefaultHandler {

        /**
         * Set by a faultstring start tag and cleared by the next character chunk, which is stored
         * in faultString[0].
         */
        public boolean readFaultString = false;
        public final String[] faultString = {null};
        public StringBuilder text = null;

        /**
         * Optional hook for end tags; by default it does nothing.
         */
        public void onEndElement(String uri, String localName, String qName) {}
        public abstract void onCharacters(char[] ch, int start, int length);
        public abstract void onStartElement(String uri, String localName, String qName, Attributes attributes);

        /**
         * Fault capture runs before the subclass hook, so the subclass receives the same chunk
         * after faultString is set.
         */
        public void characters(char[] ch, int start, int length) {
            if (readFaultString) {
                faultString[0] = new String(ch, start, length);
                readFaultString = false;
            }
            if (text != null) {
                for (int i = start; i < start+length; i++) {
                    text.append(ch[i]);
                }
            }
            onCharacters(ch, start, length);
        }

        public void endElement(String uri, String localName, String qName) {
            onEndElement(uri, localName, qName);
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // The tag name is compared ignoring case, and the flag stays set until some text
            // arrives.
            if (qName.equalsIgnoreCase("faultstring")) {
                readFaultString = true;
            }
            text = new StringBuilder();

            onStartElement(uri, localName, qName, attributes);

        }
    }


    /**
     * Parses a full status reply. StatusHandler writes each error element's integer into codes in
     * order (three slots, -1 when absent) and the recognised fields into the returned
     * MaxwellStatus.
     */
    public final MaxwellStatus parseStatus(String status) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        final int[] codes = new int[]{-1, -1, -1};
        final MaxwellStatus maxwellStatus = new MaxwellStatus();

        DefaultHandler handler = new StatusHandler(this, codes, maxwellStatus);


        parser.parse(new InputSource(new StringReader(status)), handler);
        return maxwellStatus;
    }

    /**
     * Returns the text that follows the Call status label, or "idle" when that label or its value
     * never appears.
     */
    public final String parseCallStatus(String status) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        // A one-element array lets the handler write a result that outlives the parse call.
        String[] callStatus = {"idle"};
        DefaultHandler handler = new CallStatusHandler(this, callStatus);

        parser.parse(new InputSource(new StringReader(status)), handler);
        return callStatus[0];
    }

    /**
     * Returns the Call type value, or "None" when the reply does not carry one.
     */
    public final String parseCallType(String status) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        String[] callType = {"None"};
        DefaultHandler handler = new CallTypeHandler(this, callType);

        parser.parse(new InputSource(new StringReader(status)), handler);
        return callType[0];
    }

    /**
     * Returns the registration value, or "unknown" when it is absent.
     */
    public final String parseRegistration(String status) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        String[] registration = {"unknown"};
        DefaultHandler handler = new RegistrationHandler(this, registration);

        parser.parse(new InputSource(new StringReader(status)), handler);
        return registration[0];
    }

    /**
     * Returns -1 when no signal strength value is found; a non-numeric value ends the parse with
     * NumberFormatException.
     */
    public final int parseSignalStrength(String status) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        final int[] signalStrength = new int[]{-1};
        DefaultHandler handler = new SignalStrengthHandler(this, signalStrength);

        parser.parse(new InputSource(new StringReader(status)), handler);
        return signalStrength[0];
    }

    /**
     * Returns -1 when the Internet connection status label or its value is missing.
     */
    public final int parseInternetStatus(String status) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        final int[] internetConnectionStatus = new int[]{-1};
        DefaultHandler handler = new InternetStatusHandler(this, internetConnectionStatus);
        parser.parse(new InputSource(new StringReader(status)), handler);
        return internetConnectionStatus[0];
    }

    public static final String TAG = "MaxwellSoapClient";

    // Values given by the user go into the SOAP body as XML text
    public static String escape(String value) {
        // String.valueOf turns null into the text "null". The ampersand is replaced first so that
        // the entities added by later replacements are not escaped again; for example a<b&c
        // becomes a&lt;b&amp;c.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }


    // Get complete Iridium GO status
    public MaxwellStatus getAllStatus(String iridiumGoCredentialUsername, String iridiumGoCredentialPassword) throws MaxwellException {
        // Operation name. It is used both as the sdk element name in the body and as the suffix of
        // the SOAPAction header that post builds.
        String id = "getStatus";

        // One options entry named all, with an empty value, asks for every status item. The XML
        // comment inside the string is sent as part of the body.
        String postContent = ""+
                "<sdk:" + id +">\n" +
                "         <userCredentials>\n" +
                "            <userName>"+escape(iridiumGoCredentialUsername)+"</userName>\n" +
                "            <password>"+escape(iridiumGoCredentialPassword)+"</password>\n" +
                "         </userCredentials>\n" +
                "         <request>\n" +
                "     \n" +
                "         <!--Zero or more repetitions:-->\n" +
                "            <options>\n" +
                "               <name>all</name>\n" +
                "               <value></value>\n" +
                "               <dataType>null</dataType>\n" +
                "            </options>\n" +
                "         </request>\n" +
                "      </sdk:" + id +">";

        // post returns the raw response text, or "sockettimeout" when the socket timed out.
        String soapResp = post(postContent, id);

        try {
            // Error codes in the reply are gathered inside parseStatus, and only the status object
            // comes back here.
            MaxwellStatus maxwellStatus = parseStatus(soapResp);
            return maxwellStatus;
        } catch (Exception e) {
            // Any parse failure is printed, then rethrown as a MaxwellException that wraps the
            // cause.
            e.printStackTrace();
            throw new MaxwellException(e);
        }
    }

    // Call status
    public String getCallStatus(String iridiumGoCredentialUsername, String iridiumGoCredentialPassword) throws MaxwellException {
        String id = "getStatus";

        // Asks for the active call option. getCallType and getStatus send this same body and read
        // other labels from the reply.
        String postContent = ""+
                "<sdk:" + id +">\n" +
                "         <userCredentials>\n" +
                "            <userName>"+escape(iridiumGoCredentialUsername)+"</userName>\n" +
                "            <password>"+escape(iridiumGoCredentialPassword)+"</password>\n" +
                "         </userCredentials>\n" +
                "         <request>\n" +
                "     \n" +
                "         <!--Zero or more repetitions:-->\n" +
                "            <options>\n" +
                "               <name>active call</name>\n" +
                "               <value></value>\n" +
                "               <dataType>null</dataType>\n" +
                "            </options>\n" +
                "         </request>\n" +
                "      </sdk:" + id +">";

        String soapResp = post(postContent, id);
        try {
            // Falls back to "idle" when the reply has no Call status value.
            String callStatus = parseCallStatus(soapResp);
            return callStatus;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MaxwellException(e);
        }
    }

    // Call type
    public String getCallType(String iridiumGoCredentialUsername, String iridiumGoCredentialPassword) throws MaxwellException {
        String id = "getStatus";

        // The body matches the one in getCallStatus; only the parser differs, reading the Call
        // type label instead.
        String postContent = ""+
                "<sdk:" + id +">\n" +
                "         <userCredentials>\n" +
                "            <userName>"+escape(iridiumGoCredentialUsername)+"</userName>\n" +
                "            <password>"+escape(iridiumGoCredentialPassword)+"</password>\n" +
                "         </userCredentials>\n" +
                "         <request>\n" +
                "     \n" +
                "         <!--Zero or more repetitions:-->\n" +
                "            <options>\n" +
                "               <name>active call</name>\n" +
                "               <value></value>\n" +
                "               <dataType>null</dataType>\n" +
                "            </options>\n" +
                "         </request>\n" +
                "      </sdk:" + id +">";

        String soapResp = post(postContent, id);
        try {
            // Falls back to "None" when no Call type value is present.
            String callType = parseCallType(soapResp);
            return callType;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MaxwellException(e);
        }
    }


    // Iridium registration
    public String getRegistration(String iridiumGoCredentialUsername, String iridiumGoCredentialPassword) throws MaxwellException {
        String id = "getStatus";

        // getSignalStrength sends the same option group and reads a different label from the
        // reply.
        String postContent = ""+
                "<sdk:" + id +">\n" +
                "         <userCredentials>\n" +
                "            <userName>"+escape(iridiumGoCredentialUsername)+"</userName>\n" +
                "            <password>"+escape(iridiumGoCredentialPassword)+"</password>\n" +
                "         </userCredentials>\n" +
                "         <request>\n" +
                "     \n" +
                "         <!--Zero or more repetitions:-->\n" +
                "            <options>\n" +
                "               <name>iridium</name>\n" +
                "               <value></value>\n" +
                "               <dataType>null</dataType>\n" +
                "            </options>\n" +
                "         </request>\n" +
                "      </sdk:" + id +">";

        String soapResp = post(postContent, id);
        try {
            // Falls back to "unknown" when the registration label is absent.
            String registrationStatus = parseRegistration(soapResp);
            return registrationStatus;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MaxwellException(e);
        }
    }

    // Iridium signal strength
    public int getSignalStrength(String iridiumGoCredentialUsername, String iridiumGoCredentialPassword) throws MaxwellException {
        String id = "getStatus";

        // The body matches the one in getRegistration; the signal strength label is read from the
        // reply.
        String postContent = ""+
                "<sdk:" + id +">\n" +
                "         <userCredentials>\n" +
                "            <userName>"+escape(iridiumGoCredentialUsername)+"</userName>\n" +
                "            <password>"+escape(iridiumGoCredentialPassword)+"</password>\n" +
                "         </userCredentials>\n" +
                "         <request>\n" +
                "     \n" +
                "         <!--Zero or more repetitions:-->\n" +
                "            <options>\n" +
                "               <name>iridium</name>\n" +
                "               <value></value>\n" +
                "               <dataType>null</dataType>\n" +
                "            </options>\n" +
                "         </request>\n" +
                "      </sdk:" + id +">";

        String soapResp = post(postContent, id);
        try {
            // Returns -1 when no signal strength value is found.
            int signalStrength = parseSignalStrength(soapResp);
            return signalStrength;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MaxwellException(e);
        }
    }

    // Internet status
    public int getStatus(String iridiumGoCredentialUsername, String iridiumGoCredentialPassword) throws MaxwellException {
        String id = "getStatus";

        // Sends the active call query and reads the Internet connection status label from the
        // reply.
        String postContent = ""+
                "<sdk:" + id +">\n" +
                "         <userCredentials>\n" +
                "            <userName>"+escape(iridiumGoCredentialUsername)+"</userName>\n" +
                "            <password>"+escape(iridiumGoCredentialPassword)+"</password>\n" +
                "         </userCredentials>\n" +
                "         <request>\n" +
                "     \n" +
                "         <!--Zero or more repetitions:-->\n" +
                "            <options>\n" +
                "               <name>active call</name>\n" +
                "               <value></value>\n" +
                "               <dataType>null</dataType>\n" +
                "            </options>\n" +
                "         </request>\n" +
                "      </sdk:" + id +">";

        String soapResp = post(postContent, id);
        try {
            // The timeout text from post is mapped to status 0 here rather than being parsed.
            if(soapResp.equals("sockettimeout")) {
                return 0;
            } else {
                int internetConnectionStatus = parseInternetStatus(soapResp);
                return internetConnectionStatus;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new MaxwellException(e);
        }
    }

    // Wi-Fi status
    public boolean getWifiStatus(String iridiumGoCredentialUsername, String iridiumGoCredentialPassword) throws MaxwellException {
        String id = "getStatus";

        // Asks for the power option group and reads the Wi-fi status label from the reply.
        String postContent = ""+
                "<sdk:" + id +">\n" +
                "         <userCredentials>\n" +
                "            <userName>"+escape(iridiumGoCredentialUsername)+"</userName>\n" +
                "            <password>"+escape(iridiumGoCredentialPassword)+"</password>\n" +
                "         </userCredentials>\n" +
                "         <request>\n" +
                "     \n" +
                "         <!--Zero or more repetitions:-->\n" +
                "            <options>\n" +
                "               <name>power</name>\n" +
                "               <value></value>\n" +
                "               <dataType>null</dataType>\n" +
                "            </options>\n" +
                "         </request>\n" +
                "      </sdk:" + id +">";

        String soapResp = post(postContent, id);
        try {
            // Returns false when the reply carries no Wi-fi status value.
            boolean wifiStatus = parseWifiStatus(soapResp);
            return wifiStatus;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MaxwellException(e);
        }

    }

    /**
     * Any value other than true, ignoring case, gives false, and so does a reply without the
     * label.
     */
    public final boolean parseWifiStatus(String status) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        final boolean[] wifiStatus = {false};
        DefaultHandler handler = new WifiStatusHandler(this, wifiStatus);

        parser.parse(new InputSource(new StringReader(status)), handler);
        return wifiStatus[0];
    }

    /**
     * Returns the integer inside the responseCode element, or -1 when there is none. When there
     * are several, each one overwrites the last.
     */
    public final int parseResponseCode(String resp) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        final int[] responseCode = new int[]{-1};

        DefaultHandler handler = new ResponseCodeHandler(this, responseCode);

        parser.parse(new InputSource(new StringReader(resp)), handler);
        return responseCode[0];
    }

    /**
     * Returns the four-slot array with one status per error element, in document order, and
     * unfilled slots stay -1. For a reply with three error elements, the result is the three codes
     * followed by -1.
     */
    public final int[] parseSetSettings(String resp) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        final int[] responseCode = new int[]{-1, -1, -1, -1};

        DefaultHandler handler = new SetSettingsHandler(this, responseCode);

        parser.parse(new InputSource(new StringReader(resp)), handler);
        return responseCode;
    }



    /**
     * Wraps content in a SOAP 1.1 envelope, POSTs it to url and returns the response body with a
     * newline after every line. A socket timeout returns the literal "sockettimeout". Any other
     * failure, including an HTTP error status met when the response is read, is wrapped in
     * MaxwellException.
     */
    public final String post(String content, String id) throws MaxwellException {
        try {

            if (debug) {

                System.out.println("URL -->" + url);
            }

            URL urlObj = new URL(url);
            // The connection is passed through Firebase Performance Monitoring instrumentation
            // before use, so the request is recorded by that library.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "text/xml");
            connection.setRequestProperty("Content-Language", "en-US");

            // The header is the sdk namespace followed by the operation id, so id must match the
            // element name used in content.
            connection.setRequestProperty("SOAPAction", "http://192.168.0.1/sdk/" + id);

            // Output must be enabled before getOutputStream is called to send the request body.
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);

            // The envelope declares the sdk prefix that every body built by this class uses for
            // its operation element.
            String postContent = "" +
                    "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sdk=\"http://192.168.0.1/sdk/\">\n" +
                    "   <soapenv:Header/>\n" +
                    "   <soapenv:Body>\n";
            postContent += content;
            postContent += "" +
                    "   </soapenv:Body>\n" +
                    "</soapenv:Envelope>";

            DataOutputStream printout = new DataOutputStream (connection.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, so the body is sent as one
            // byte per character.
            printout.writeBytes(postContent);
            printout.flush ();
            // Closing the stream completes the request body before the response is read.
            printout.close ();


            // Get Response
            InputStream is;

            is = connection.getInputStream();

            // The reader uses the platform default charset. readLine strips line endings, and the
            // loop then appends a newline after each line.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }

            if (debug) {
                System.out.println (response.toString().length() + ": SOAP RESPONSE:\n" + response);
            }

            return response.toString();

        } catch(SocketTimeoutException ste) {
            return "sockettimeout";
        }
        catch(Exception e) {
            throw new MaxwellException(e);
        }
    }

    // Set Firewall
    public int[] setFirewall(String iridiumGoCredentialUsername, String iridiumGoCredentialPassword, boolean enableFirewall, boolean allowIncomingPackets, String forwardIncomingPackets) throws MaxwellException {
        String id = "setSettings";

        // FC carries 1 when enableFirewall is true, and FA carries 0 when allowIncomingPackets is
        // true. FB carries the forwarding rule, with a fixed default rule when
        // forwardIncomingPackets is null.
        String postContent = ""+
                " <sdk:" + id +">\n" +
                "         <userCredentials>\n" +
                "            <userName>"+escape(iridiumGoCredentialUsername)+"</userName>\n" +
                "            <password>"+escape(iridiumGoCredentialPassword)+"</password>\n" +
                "         </userCredentials>\n" +
                "         <setList>\n" +
                "            <!--Zero or more repetitions:-->\n" +
                "            <setRequests>\n" +
                "               <tag>FC</tag>\n" +
                "                  <value>" + (!enableFirewall?"0":"1") + "</value>\n" +
                "            </setRequests>\n" +
                "            <setRequests>\n" +
                "               <tag>FA</tag>\n" +
                "                  <value>" + (allowIncomingPackets?"0":"1") + "</value>\n" +
                "            </setRequests>\n" +
                "             <setRequests>\n" +
                "               <tag>FB</tag>\n" +
                "       \t    <value>" + escape(forwardIncomingPackets==null?"1.1.1.1-9999-udp":forwardIncomingPackets) + "</value>\n" +
                "            </setRequests>\n"+
                "         </setList>\n" +
                "      </sdk:" + id +">";

        String soapResp = post(postContent, id);
        try {
            // Statuses are matched to the setRequests entries by position in the reply.
            int[] statuses = parseSetSettings(soapResp);
            return statuses;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MaxwellException(e);
        }

    }

    // Set phone
    public int[] setPhone(String iridiumGoCredentialUsername, String iridiumGoCredentialPassword, String sendDisconnectToNumber) throws MaxwellException {
        String id = "setSettings";

        // A single ND request. escape sends a null number as the text null.
        String postContent = ""+
                " <sdk:" + id +">\n" +
                "         <userCredentials>\n" +
                "            <userName>"+escape(iridiumGoCredentialUsername)+"</userName>\n" +
                "            <password>"+escape(iridiumGoCredentialPassword)+"</password>\n" +
                "         </userCredentials>\n" +
                "         <setList>\n" +
                "            <setRequests>\n" +
                "               <tag>ND</tag>\n" +
                "                  <value>" + escape(sendDisconnectToNumber) + "</value>\n" +
                "            </setRequests>\n" +
                "         </setList>\n" +
                "      </sdk:" + id +">";

        String soapResp = post(postContent, id);
        try {
            int[] statuses = parseSetSettings(soapResp);
            return statuses;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MaxwellException(e);
        }

    }

    // Enable tracking
    public int[] setTrackingForNavygatio(String iridiumGoCredentialUsername, String iridiumGoCredentialPassword, String ipAndPort, int trackingInterval, boolean enableLocationReporting) throws MaxwellException {
        String id = "setSettings";

        // LD takes the escaped address and port, LB takes the interval as a decimal integer, and
        // LT takes 1 or 0 for enableLocationReporting.
        String postContent = ""+
                " <sdk:" + id +">\n" +
                "         <userCredentials>\n" +
                "            <userName>"+escape(iridiumGoCredentialUsername)+"</userName>\n" +
                "            <password>"+escape(iridiumGoCredentialPassword)+"</password>\n" +
                "         </userCredentials>\n" +
                "         <setList>\n" +
                "            <setRequests>\n" +
                "               <tag>LD</tag>\n" +
                "                  <value>" + escape(ipAndPort) + "</value>\n" +
                "            </setRequests>\n" +
                "            <setRequests>\n" +
                "               <tag>LB</tag>\n" +
                "                  <value>" + trackingInterval + "</value>\n" +
                "            </setRequests>\n" +
                "            <setRequests>\n" +
                "               <tag>LT</tag>\n" +
                "                  <value>" + (enableLocationReporting==true?"1":"0") + "</value>\n" +
                "            </setRequests>\n" +
                "         </setList>\n" +
                "      </sdk:" + id +">";

        String soapResp = post(postContent, id);
        try {
            int[] statuses = parseSetSettings(soapResp);
            return statuses;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MaxwellException(e);
        }

    }



    /**
     * Runs task 2 with options built from the connect flag and stored preferences. Returns the
     * reply's response code, or -1 when the reply has none.
     */
    public int toggleInternetConnection(String iridiumGoCredentialUsername, String iridiumGoCredentialPassword, boolean connect) throws MaxwellException {
        int responseCode = 0;

        String id = "performTask";

        // All firewall and DNS options come from the application's default shared preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

        // The set state option is sent as 1 to connect and 0 to disconnect.
        String connectState = (connect)?"1":"0";

        String firewallExceptionString = "";

        // When this flag is false, the exception list holds the server from preferences plus fixed
        // entries; when it is true, a single udp entry is sent instead.
        boolean firewallAllowAll = preferences.getBoolean("iridium_go_firewall_allow_all", false);

        // Falls back to a string resource when the preference is unset.
        String ipGribServer = preferences.getString("iridium_go_sailgrib_grib_server_ip", SailGribApp.getAppContext().getString(R.string.iridium_go_settings_default_ip_grib_server));


        if(!firewallAllowAll) {

            // Firewall exceptions: ip-port-protocol entries, each terminated by ';'
            firewallExceptionString += ipGribServer + "-80-all;";
            firewallExceptionString += "192.168.0.1-80-all;";

            firewallExceptionString += "203.0.113.10-9090-all;";

            firewallExceptionString += "203.0.113.20-8080-all;";
            firewallExceptionString += "203.0.113.20-9090-all;";

            firewallExceptionString += "203.0.113.30-443-all;";
            firewallExceptionString += "203.0.113.30-80-all;";


        } else {
            firewallExceptionString = "192.168.0.1-80-udp;";
        }

        Log.d(TAG, "Iridium GO Seachart grib server ip: " + ipGribServer);
        Log.d(TAG, "Iridium GO Firewall Exception string->" + firewallExceptionString);

        String postContent;

        // The boolean options are written as true or false by string concatenation, while set
        // state uses 1 or 0. The exception list is escaped as XML text.
        postContent = "<sdk:" + id +">\n" +
                "         <userCredentials>\n" +
                "            <userName>"+escape(iridiumGoCredentialUsername)+"</userName>\n" +
                "            <password>"+escape(iridiumGoCredentialPassword)+"</password>\n" +
                "         </userCredentials>\n" +
                "         <taskList>\n" +
                "            <!--1 or more repetitions:-->\n" +
                "            <requestList>\n" +
                "               <taskID>2</taskID>\n" +
                "               <!--Zero or more repetitions:-->\n" +
                "               <options>\n" +
                "                  <name>set state</name>\n" +
                "                  <value>"+connectState+"</value>\n" +
                "                  <dataType>boolean</dataType>\n" +
                "               </options>\n" +
                "               <options>\n" +
                "                   <name>Firewall allow all traffic</name>\n" +
                "                   <value>"+firewallAllowAll+"</value>\n" +
                "                   <dataType>boolean</dataType>\n" +
                "               </options>\n" +
                "               <options>\n" +
                "                   <name>Firewall exceptions</name>\n" +
                "                   <value>"+escape(firewallExceptionString)+"</value>\n" +
                "                   <dataType>string</dataType>\n" +
                "               </options>\n" +
                "               <options>\n" +
                "                   <name>Enable DNS forwarding</name>\n" +
                "                   <value>"+preferences.getBoolean("iridium_go_firewall_allow_dns_forwarding", false)+"</value>\n" +
                "                   <dataType>boolean</dataType>\n" +
                "               </options>\n" +
                "            </requestList>\n" +
                "         </taskList>\n"+
                "      </sdk:" + id +">";

        String soapResp = post(postContent, id);
        try {
            // If no responseCode element arrives, the result is -1, replacing the initial 0.
            responseCode = parseResponseCode(soapResp);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MaxwellException(e);
        }

        return responseCode;
    }

}
