/*
 * Wraps a SOAP 1.1 web service in one blocking Java method per operation, built on ksoap2. Each
 * method builds a request object named after the operation in an empty namespace. Except in
 * getVersion, it adds the caller's userCredentials first and then the operation's own arguments,
 * and posts the envelope with an empty SOAPAction to the URL from Configuration.getWsUrl(). It
 * then reads envelope.getResponse(). Most methods copy each child of the reply by index into a
 * typed response object. getConnectionStatus, performTask and getVersion instead pull out one
 * value. The class holds only constants and each call builds its own envelope and transport, so
 * methods need no set-up call and can run in any order.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import android.util.Log;

import java.io.IOException;
import java.util.Vector;

import org.apache.axis.types.UnsignedLong;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public final class Sdk_PortType
{
	// Modem connection states
	public final static int MAXWELL_CONNECTION_UNKNOWN = 0;
	/**
	 * Codes run from 0 for unknown up to 6 for terminated, in the order a connection passes
	 * through. Nothing in this class reads them, but the int that getConnectionStatus returns can
	 * be compared against them, and its not-found result 0 matches MAXWELL_CONNECTION_UNKNOWN.
	 */
	public final static int MAXWELL_CONNECTION_DIALING = 1;
	public final static int MAXWELL_CONNECTION_NEGOTIATING = 2;
	public final static int MAXWELL_CONNECTION_AUTHENTICATED = 3;
	public final static int MAXWELL_CONNECTION_CONNECTED = 4;
	public final static int MAXWELL_CONNECTION_TERMINATING = 5;
	public final static int MAXWELL_CONNECTION_TERMINATED = 6;
	
	// Value returned by function performTask when no task status is found in the response
	public final static String UNKNOWN_RESPONSE = "UNKNOWN_RESPONSE";
	
    /**
     * Every typed-response method below follows this pattern: build the request, wrap it, call,
     * and copy the reply's children into a fresh response object. Network errors, SOAP faults and
     * malformed XML all reach the caller as the declared IOException or XmlPullParserException.
     */
    public Sdk_user_add_modify_remove_Response_t addModifyUser(Sdk_user_credentials_t userCredentials, Sdk_user_t userDetails) throws IOException, XmlPullParserException {

        // With an empty namespace the body element is unqualified, so its name string alone tells
        // the service which operation to run; a typo here calls a different or unknown operation.
        SoapObject request = new SoapObject("", "addModifyUser");
        // ksoap2 writes properties in the order they are added, so userCredentials comes first in
        // the XML, followed by user; the property names become element names and must match what
        // the service expects.
        request.addProperty("userCredentials", userCredentials);
        request.addProperty("user", userDetails);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        // The transport serializes whatever bodyOut holds, so it must be set before call; an
        // envelope left without a body sends no operation.
        envelope.bodyOut = request;

        // Each call makes a new transport with the library's default timeout and fetches the URL
        // anew from Configuration.
        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        // The call blocks until the reply arrives and stores the parsed body in the envelope. An
        // empty SOAPAction header is sent, and the operation is selected by the body element name
        // instead.
        transport.call("", envelope);

        // getResponse returns the first child of the reply body and throws a SoapFault, an
        // IOException subtype, if the service answered with a fault. The cast throws
        // ClassCastException if that child is a plain value rather than a complex element.
        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_user_add_modify_remove_Response_t result =
            new Sdk_user_add_modify_remove_Response_t();
        // Children are copied purely by position, so the result type's setProperty must number its
        // fields in the same order as the service's reply elements; for example, the reply's first
        // child lands in slot 0 and its second in slot 1, whatever their names.
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * Adds a contact from loose fields, unlike modifyContact and removeContact, which take a whole
     * contact object.
     */
    public Sdk_contact_add_modify_remove_Response_t addNewContact(Sdk_user_credentials_t userCredentials, String name, String number, boolean isFavourite) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "addNewContact");
        request.addProperty("userCredentials", userCredentials);
        request.addProperty("name", name);
        request.addProperty("number", number);
        // Concatenating with an empty string turns the flag into the text "true" or "false", so it
        // goes out as a plain string element rather than through ksoap2's boolean marshalling.
        request.addProperty("isFavourite", ""+isFavourite);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_contact_add_modify_remove_Response_t result =
            new Sdk_contact_add_modify_remove_Response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * Looks up a previously sent message by its reference number; the UnsignedLong is added as an
     * object and no custom marshaller is registered on this envelope.
     */
    public Sdk_messages_status_response_t checkMessageStatus(Sdk_user_credentials_t userCredentials, UnsignedLong referenceID) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "checkMessageStatus");
        request.addProperty("userCredentials", userCredentials);
        request.addProperty("referenceID", referenceID);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_messages_status_response_t result =
            new Sdk_messages_status_response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * createRestorePoint, removeRestorePoint and restoreFromRestorePoint build identical requests,
     * the credentials plus a restorePointName, and differ only in the operation name.
     */
    public Sdk_restorePoint_add_remove_restore_Response_t createRestorePoint(Sdk_user_credentials_t userCredentials, String restorePointName) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "createRestorePoint");
        request.addProperty("userCredentials", userCredentials);
        request.addProperty("restorePointName", restorePointName);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_restorePoint_add_remove_restore_Response_t result =
            new Sdk_restorePoint_add_remove_restore_Response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }
    /**
     * Returns the value of the "Internet connection status" entry of the modem status, or 0 if not found
     */
    public int getConnectionStatus(Sdk_user_credentials_t userCredentials, Sdk_generic_option_t [] requestList) throws IOException, XmlPullParserException {
        // Uses the same getStatus operation and request shape as the getStatus method; the two
        // differ only in how they read the reply.
        SoapObject request = new SoapObject("", "getStatus");
        request.addProperty("userCredentials", userCredentials);
        // The array is copied into a Vector because ksoap2 serializes a Vector as a repeated list
        // of items. A null array becomes an empty Vector, so the request element is still sent,
        // just with no items.
        Vector<Sdk_generic_option_t> temp_request = new Vector<Sdk_generic_option_t>();
        if (requestList!=null) {
          for (Sdk_generic_option_t sdk_generic_option_t : requestList) {
            temp_request.add(sdk_generic_option_t);
          }
        }
        request.addProperty("request", temp_request);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        // The second argument sets a 60000 ms, that is 60-second, timeout for this status call in
        // place of the transport's default.
        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl(),60000); 
        // With debug on, the transport keeps the raw request and reply XML in requestDump and
        // responseDump, which the Log lines below print; without it those fields stay null.
        transport.debug = true;
        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();

        // Writes the whole reply XML to the debug log on every call, under the tag SOAP.
        Log.d("SOAP", "responseDump -->" + transport.responseDump);
        
        Log.d("SOAP", "RESPONSE -->" + response);
        
        int propertyCount = response.getPropertyCount();

        Log.d("SOAP", "PROPERTY COUNT -->" + propertyCount);
        Sdk_status_get_response_t result = new Sdk_status_get_response_t();
        String propName = null;
        // Walks the top-level children of the reply; only complex children are treated as
        // name/value entries, and plain values are skipped.
        for (int i = 0; i < propertyCount; i++) {
          
          Object o = response.getProperty(i);
          
          if (o instanceof SoapObject) {
              SoapObject entry = (SoapObject) response.getProperty(i);
              // first property is the entry name, the next one its value
              for (int j=0; j < entry.getPropertyCount(); j++) {
                // Within an entry, index 0 is taken as the entry's name and later indices as its
                // values. propName is reset at the start of each entry, so a name never carries
                // over to the next entry's values.
                Object entryProperty = entry.getProperty(j);
                Log.d("SOAP",j+": GET PROP -->"+entryProperty);
                // Example: an entry holding ("Internet connection status", "4") sets propName at j
                // = 0, then at j = 1 matches the name and returns 4. An entry with any other name
                // is read through without returning.
                if (j == 0 ) {                    
                          propName = entryProperty.toString();
                }
                else if (propName.equals("Internet connection status")) {           
                  // parseInt throws the unchecked NumberFormatException if the value is not a
                  // plain decimal integer; that exception is not among the declared ones and
                  // passes straight to the caller.
                  int value = Integer.parseInt(entryProperty.toString()) ;
                  Log.d("SOAP",j+": GET STATUS -->"+value);
                  return value;
                } 
              }
          }         
        }
        
        // Reached when no entry has the matching name, or a matching entry has only its name and
        // no value; 0 is the same code as MAXWELL_CONNECTION_UNKNOWN.
        return 0;
    }
    
    /**
     * Fetches the contact list; the request carries only the credentials.
     */
    public Sdk_contacts_getList_Response_t getContactList(Sdk_user_credentials_t userCredentials) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "getContactList");
        request.addProperty("userCredentials", userCredentials);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_contacts_getList_Response_t result =
            new Sdk_contacts_getList_Response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * The tag requests are copied into a Vector so they serialize as a repeated list; a null array
     * sends an empty reqList.
     */
    public Sdk_configuration_getSettings_response_t getSettings(Sdk_user_credentials_t userCredentials, Sdk_configuration_tagRequest_t [] reqList) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "getSettings");
        request.addProperty("userCredentials", userCredentials);
        Vector<Sdk_configuration_tagRequest_t> temp_reqList = new Vector<Sdk_configuration_tagRequest_t>();
        if (reqList!=null) {
          for (Sdk_configuration_tagRequest_t sdk_configuration_tagRequest_t : reqList) {
            temp_reqList.add(sdk_configuration_tagRequest_t);
          }
        }
        request.addProperty("reqList", temp_reqList);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_configuration_getSettings_response_t result =
            new Sdk_configuration_getSettings_response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * Sends the same request as getConnectionStatus, with the same 60-second timeout and debug
     * dumps.
     */
    public Sdk_status_get_response_t getStatus(Sdk_user_credentials_t userCredentials, Sdk_generic_option_t [] requestList) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "getStatus");
        request.addProperty("userCredentials", userCredentials);
        Vector<Sdk_generic_option_t> temp_request = new Vector<Sdk_generic_option_t>();
        if (requestList!=null) {
          for (Sdk_generic_option_t sdk_generic_option_t : requestList) {
            temp_request.add(sdk_generic_option_t);
          }
        }
        request.addProperty("request", temp_request);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl(),60000); 
        transport.debug = true;
        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();

        Log.d("SOAP", "responseDump -->" + transport.responseDump);
        
        Log.d("SOAP", "RESPONSE -->" + response);
        
        int propertyCount = response.getPropertyCount();

        Log.d("SOAP", "PROPERTY COUNT -->" + propertyCount);
        Sdk_status_get_response_t result = new Sdk_status_get_response_t();
        for (int i = 0; i < propertyCount; i++) {
          
          Object o = response.getProperty(i);
          // Logs each top-level child of the reply with its runtime class, which shows whether
          // ksoap2 parsed it as a complex object or a primitive.
          Log.d("SOAP",o.getClass()+": GET PROP -->"+o.toString());
          
        }
        return result;
    }

    /**
     * Fetches the user list; the request carries only the credentials.
     */
    public Sdk_user_getList_Response_t getUserList(Sdk_user_credentials_t userCredentials) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "getUserList");
        request.addProperty("userCredentials", userCredentials);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_user_getList_Response_t result =
            new Sdk_user_getList_Response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }
    
    /**
     * Get the version of the modem web service API
     */
    public String getVersion() throws IOException, XmlPullParserException {

        // The only operation here sent without credentials, so the body element has no children.
        SoapObject request = new SoapObject("", "getVersion");


        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());
        // Debug mode is switched on so that both the request and the reply XML can be logged
        // below.
        transport.debug=true;
        transport.call("", envelope);

        Log.d("SOAP", "requestDump -->" + transport.requestDump);
        Log.d("SOAP", "responseDump -->" + transport.responseDump);
        
        
        // The version comes back as a single text value, so the reply is cast to SoapPrimitive; a
        // complex reply would throw ClassCastException here.
        SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
        
        Log.d("SOAP", "RESPONSE -->" + response);
        
        // toString returns the primitive's text content, so the caller receives the version
        // exactly as the service wrote it.
        return response.toString();
    }

    /**
     * Lists the stored restore points; the request carries only the credentials.
     */
    public Sdk_restorePoint_list_Response_t listRestorePoints(Sdk_user_credentials_t userCredentials) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "listRestorePoints");
        request.addProperty("userCredentials", userCredentials);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_restorePoint_list_Response_t result =
            new Sdk_restorePoint_list_Response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * Sends the whole contact object under the element "contact"; removeContact builds the same
     * request under a different operation name.
     */
    public Sdk_contact_add_modify_remove_Response_t modifyContact(Sdk_user_credentials_t userCredentials, Sdk_contact_t contact) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "modifyContact");
        request.addProperty("userCredentials", userCredentials);
        request.addProperty("contact", contact);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_contact_add_modify_remove_Response_t result =
            new Sdk_contact_add_modify_remove_Response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * Performs the first task of the list and returns the fourth field of the first task status
     * found in the response, or UNKNOWN_RESPONSE
     */
    public String performTask(Sdk_user_credentials_t userCredentials, Sdk_task_request_t [] taskList) throws IOException, XmlPullParserException {
        SoapObject request = new SoapObject("", "performTask");
        request.addProperty("userCredentials", userCredentials);
        
        // The list wrapper holds a single request, set by setRequest_t.
        Sdk_task_request_list_t taskRequestList = new Sdk_task_request_list_t(); // only the first task is sent
        
        // Only taskList[0] is sent and any later elements are ignored. The array must be non-null
        // and non-empty; otherwise a NullPointerException or ArrayIndexOutOfBoundsException is
        // thrown before any network traffic.
        taskRequestList.setRequest_t(taskList[0]); 
        request.addProperty("taskList", taskRequestList);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        
        // This call uses the transport's default timeout, unlike the 60-second timeout of the
        // status calls, with debug on only so the reply can be logged.
        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl()); 
        transport.debug = true;
        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        
        Log.d("SOAP", "responseDump -->" + transport.responseDump);
        
        Log.d("SOAP", "RESPONSE -->" + response);
        
        int propertyCount = response.getPropertyCount();

        Log.d("SOAP", "PROPERTY COUNT -->" + propertyCount);
        
        // The search stops at the first complex child of the reply that has at least four
        // properties; plain values and shorter complex children are passed over.
        for (int i = 0; i < propertyCount; i++) {
          
          Object o = response.getProperty(i);
          
          if (o instanceof SoapObject) {
              SoapObject entry = (SoapObject) response.getProperty(i);
              
              if (entry.getPropertyCount() >= 4) {
                // Index 3 is the fourth field. For example, a child with properties (a, b, c,
                // "done") makes the method return "done". The cast throws ClassCastException if
                // that field is itself complex.
                return ((SoapPrimitive)entry.getProperty(3)).toString();
              }
            
          }      
        
        }
        
        // Returned when no child qualifies, for example on an empty reply, so callers can tell "no
        // status found" apart from a real status string.
        return UNKNOWN_RESPONSE;
    }

    /**
     * Same request shape as modifyContact; only the operation name differs.
     */
    public Sdk_contact_add_modify_remove_Response_t removeContact(Sdk_user_credentials_t userCredentials, Sdk_contact_t contact) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "removeContact");
        request.addProperty("userCredentials", userCredentials);
        request.addProperty("contact", contact);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_contact_add_modify_remove_Response_t result =
            new Sdk_contact_add_modify_remove_Response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * Same request as createRestorePoint except for the operation name.
     */
    public Sdk_restorePoint_add_remove_restore_Response_t removeRestorePoint(Sdk_user_credentials_t userCredentials, String restorePointName) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "removeRestorePoint");
        request.addProperty("userCredentials", userCredentials);
        request.addProperty("restorePointName", restorePointName);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_restorePoint_add_remove_restore_Response_t result =
            new Sdk_restorePoint_add_remove_restore_Response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * Removes a user by name only, whereas addModifyUser sends a full user object.
     */
    public Sdk_user_add_modify_remove_Response_t removeUser(Sdk_user_credentials_t userCredentials, String userName) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "removeUser");
        request.addProperty("userCredentials", userCredentials);
        request.addProperty("userName", userName);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_user_add_modify_remove_Response_t result =
            new Sdk_user_add_modify_remove_Response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * The credentials are the whole request; the reply is copied into the login response type like
     * the other typed calls.
     */
    public Sdk_user_requstLogin_response_t requestLogin(Sdk_user_credentials_t userCredentials) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "requestLogin");
        request.addProperty("userCredentials", userCredentials);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_user_requstLogin_response_t result =
            new Sdk_user_requstLogin_response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * Same request as createRestorePoint except for the operation name.
     */
    public Sdk_restorePoint_add_remove_restore_Response_t restoreFromRestorePoint(Sdk_user_credentials_t userCredentials, String restorePointName) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "restoreFromRestorePoint");
        request.addProperty("userCredentials", userCredentials);
        request.addProperty("restorePointName", restorePointName);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_restorePoint_add_remove_restore_Response_t result =
            new Sdk_restorePoint_add_remove_restore_Response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * Fetches the log; the request carries only the credentials and the reply is copied child by
     * child.
     */
    public Sdk_diagnose_log_get_Response_t retrieveLog(Sdk_user_credentials_t userCredentials) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "retrieveLog");
        request.addProperty("userCredentials", userCredentials);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_diagnose_log_get_Response_t result =
            new Sdk_diagnose_log_get_Response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    public Sdk_messages_retrieve_response_t retrieveMessages(Sdk_user_credentials_t userCredentials, Sdk_generic_option_t [] options) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "retrieveMessages");
        request.addProperty("userCredentials", userCredentials);
        // The options are copied into a Vector for list serialization; a null array sends an empty
        // options element.
        Vector<Sdk_generic_option_t> temp_options = new Vector<Sdk_generic_option_t>();
        if (options!=null) {
          for (Sdk_generic_option_t sdk_generic_option_t : options) {
            temp_options.add(sdk_generic_option_t);
          }
        }
        request.addProperty("options", temp_options);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_messages_retrieve_response_t result =
            new Sdk_messages_retrieve_response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * The filePath string itself is sent under the element name "message", with no file opened or
     * read here, so the service receives only the text of the path.
     */
    public Sdk_messages_send_response_t sendSBD(Sdk_user_credentials_t userCredentials, String filePath) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "sendSBD");
        request.addProperty("userCredentials", userCredentials);
        request.addProperty("message", filePath);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);
        
        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());
        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_messages_send_response_t result =
            new Sdk_messages_send_response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * The number is sent under the element "destination" and the text under "message";
     * sendTextMessage builds the same request under a different operation name.
     */
    public Sdk_messages_send_response_t sendSMS(Sdk_user_credentials_t userCredentials, String targetNumber, String message) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "sendSMS");
        request.addProperty("userCredentials", userCredentials);
        request.addProperty("destination", targetNumber);
        request.addProperty("message", message);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_messages_send_response_t result =
            new Sdk_messages_send_response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * Same element names and order as sendSMS; only the operation string differs.
     */
    public Sdk_messages_send_response_t sendTextMessage(Sdk_user_credentials_t userCredentials, String targetNumber, String message) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "sendTextMessage");
        request.addProperty("userCredentials", userCredentials);
        request.addProperty("destination", targetNumber);
        request.addProperty("message", message);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_messages_send_response_t result =
            new Sdk_messages_send_response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    public Sdk_configuration_setSettings_response_t setSettings(Sdk_user_credentials_t userCredentials, Sdk_configuration_setRequst_t [] setList) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "setSettings");
        request.addProperty("userCredentials", userCredentials);
        // The set requests are copied into a Vector so they serialize as a repeated list; a null
        // array sends an empty setList.
        Vector<Sdk_configuration_setRequst_t> temp_setList = new Vector<Sdk_configuration_setRequst_t>();
        if (setList!=null) {
          for (Sdk_configuration_setRequst_t sdk_configuration_setRequst_t : setList) {
            temp_setList.add(sdk_configuration_setRequst_t);
          }
        }
        request.addProperty("setList", temp_setList);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_configuration_setSettings_response_t result =
            new Sdk_configuration_setSettings_response_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }

    /**
     * newUsername goes out under the element "nickName" and newPassword under "password", both as
     * given.
     */
    public Sdk_user_basic_info_updateResponse_t updateBasicUserInfo(Sdk_user_credentials_t userCredentials, String newUsername, String newPassword) throws IOException, XmlPullParserException {

        SoapObject request = new SoapObject("", "updateBasicUserInfo");
        request.addProperty("userCredentials", userCredentials);
        request.addProperty("nickName", newUsername);
        request.addProperty("password", newPassword);

        SoapSerializationEnvelope envelope =
            new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = request;

        HttpTransportSE transport = new HttpTransportSE(Configuration.getWsUrl());

        transport.call("", envelope);

        SoapObject response = (SoapObject) envelope.getResponse();
        int propertyCount = response.getPropertyCount();
        Sdk_user_basic_info_updateResponse_t result =
            new Sdk_user_basic_info_updateResponse_t();
        for (int i = 0; i < propertyCount; i++) {
            result.setProperty(i, response.getProperty(i));
        }
        return result;
    }
}
