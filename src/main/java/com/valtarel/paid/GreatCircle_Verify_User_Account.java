/*
 * Reads an account XML file into one string and answers questions about it with pull-parser scans:
 * whether a model is listed, which models and sources are listed, the account's subscription and
 * validity, and numbers for one model. Each public query rereads and reparses the file from the
 * start, so no parsed state is kept between calls. Models are <area> elements with a model_name
 * attribute. An area belongs to the nearest <source> start tag before it. The two-pass lookups
 * first find that source's name, then scan again for that source's own data. isUserAccountValid
 * builds on getUserAccountValidityDate.
 */
package com.valtarel.paid;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GreatCircle_Verify_User_Account {

	/**
	 * Tag for android Log calls; every error in this class is sent both to Log and to the log4j
	 * logger.
	 */
	public static final String TAG = GreatCircle_Verify_User_Account.class.getSimpleName();
	
	public static Logger logger = Logger.getLogger(GreatCircle_Verify_User_Account.class);
	
	/**
	 * Returns the whole file as one string, read line by line. readLine drops line terminators and
	 * lines are appended with nothing between them, so "a b" and "c d" on two lines become "a bc
	 * d". A missing or unreadable file is logged and yields the empty string, because ret is set
	 * only after the loop finishes.
	 */
	public static String readFromFile(String filename) {
	    String ret = "";
	    FileInputStream inputStream;
	    InputStreamReader inputStreamReader;
	    
	    try {
	        inputStream = new FileInputStream(filename);
	        inputStreamReader = new InputStreamReader(inputStream);
	        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	        String receiveString = "";
	        StringBuilder stringBuilder = new StringBuilder();
	        while ( (receiveString = bufferedReader.readLine()) != null ) {
	            stringBuilder.append(receiveString);
	        }
	        inputStream.close();
	        ret = stringBuilder.toString();
	    }
	    catch (FileNotFoundException e) {
	        Log.e(TAG, "File not found: " + e.toString());
	        logger.error("GreatCircle_Verify_User_Accout readFromFile, FileNotFoundException: " + e.getMessage());


		} catch (IOException e) {
	        Log.e(TAG, "Can not read file: " + e.toString());
	        logger.error("GreatCircle_Verify_User_Accout readFromFile, IOException: " + e.getMessage());
		}
	    
	    return ret;
	}
	
	// parse the user account xml file
	public static ArrayList<String>  getModelParameters(String filename, String model_name) throws IOException {
		// Makes two passes over the file. The first records the name of the <source> last opened
		// before each <area> whose model_name matches, so the last such area decides
		// model_source_name. The second finds a <source> with that name and takes the text of the
		// first <variables> tag after it. That text is split on runs of whitespace: " u v" gives
		// ["", "u", "v"], and no match leaves variables empty, which gives a one-element list
		// holding "".
		String variables = "";
		String source_name = "";
		String model_source_name = "";
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			// Parsing a string instead of the file stream means a file that cannot be read reaches
			// the parser as empty input, not as an IOException from here.
			xpp.setInput(new StringReader(readFromFile(filename)));
			int eventType;
			
			try {
				eventType = xpp.next();
				while (  eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("source")){
						source_name = xpp.getAttributeValue(null, "name");
					}
					// model_name is compared case-sensitively, unlike the tag names, which match
					// in any case.
					if((eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("area") && xpp.getAttributeValue(null, "model_name").equals(model_name))){
						// get the model source name
						model_source_name = source_name;
					}
					eventType = xpp.next();
				}
				// search the source until we find it
				XmlPullParserFactory factory2 = XmlPullParserFactory.newInstance();
				XmlPullParser xpp2 = factory2.newPullParser();
					
				xpp2.setInput(new StringReader(readFromFile(filename)));
				int eventType2;
				eventType2 = xpp2.next();
				while (  eventType2 != XmlPullParser.END_DOCUMENT) {
					if(eventType2 == XmlPullParser.START_TAG && xpp2.getName().equalsIgnoreCase("source") && xpp2.getAttributeValue(null, "name").equals(model_source_name)){
						// The inner scan starts just after the source's start tag and is not
						// limited to that source's children, so the first <variables> tag anywhere
						// later in the file is used.
						eventType2 = xpp2.next();
						while (  eventType2 != XmlPullParser.END_DOCUMENT) {
							if(eventType2 == XmlPullParser.START_TAG && xpp2.getName().equalsIgnoreCase("variables")){
								// The event after the <variables> start tag is expected to be its
								// text, and getText returns the raw list of names.
								eventType2 = xpp2.next();
								variables = xpp2.getText();
								// This break leaves only the inner loop; the outer scan keeps
								// going, so a later source with the same name would overwrite
								// variables.
								break;
							}
							eventType2 = xpp2.next();
						}
						
					}
					eventType2 = xpp2.next();
				}
			} catch (XmlPullParserException e) {
				Log.e(TAG, "XmlPullParserException: " + e.toString());
				logger.error("GreatCircle_Verify_User_Accout getmodelStep, XmlPullParserException: " + e.getMessage());
			}
			
			
		} catch (XmlPullParserException e) {
			Log.e(TAG, "XmlPullParserException: " + e.toString());
			logger.error("GreatCircle_Verify_User_Accout getmodelStep, XmlPullParserException: " + e.getMessage());

		} 
		String[] tokens = variables.split("\\s+");
		ArrayList<String> output = new ArrayList<String>(Arrays.asList(tokens));
		return output;
	}
	
	// parse the user account xml file to get the model source name
	public static String getModelSourceName(String filename, String model_name) throws IOException {
	
		// A single pass that returns at the first <area> with a matching model_name, giving the
		// name of the last <source> start tag before it. If no area matches, or the matching area
		// comes before any source, the result is the empty string.
		String source_name = "";
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
		
			xpp.setInput(new StringReader(readFromFile(filename)));
			int eventType;
			
			eventType = xpp.next();
			while (  eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("source")){
					source_name = xpp.getAttributeValue(null, "name");
				}
				if((eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("area") && xpp.getAttributeValue(null, "model_name").equals(model_name))){
					// get the model source name
					return source_name;
					
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "XmlPullParserException: " + e.toString());
			logger.error("GreatCircle_Verify_User_Accout getmodelStep, XmlPullParserException: " + e.getMessage());
		}
		return "";
	}
	
	// return true if user account has access to a model
	public static boolean getUserAccountModelCheck(String filename, String model_name) throws IOException {
		// Becomes true at the first <area> whose model_name exactly equals the argument; no match
		// or a parse error leaves it false.
		boolean valid = false;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
		
			xpp.setInput(new StringReader(readFromFile(filename)));
			int eventType;
			
			eventType = xpp.next();
			while (  eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("area") && xpp.getAttributeValue(null, "model_name").equals(model_name)){
						valid = true;
						break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "XmlPullParserException: " + e.toString());
			logger.error("GreatCircle_Verify_User_Accout getUserAccountModelCheck, XmlPullParserException: " + e.getMessage());
		}
		return valid;
	}
	// return the list of authorized models
		public static CharSequence[] getUserAccountModelNames(String filename) throws IOException {
			// Collects the model_name of every <area> in document order, duplicates included.
			// Names that contain "gefs" or equal "jpl" in any case are skipped: "GEFS_wind" and
			// "JPL" are left out, but "jpl2" is kept.
			List<CharSequence> list = new ArrayList<CharSequence>();// to store model name in CharSequence 
		
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
			
				xpp.setInput(new StringReader(readFromFile(filename)));
				int eventType;
				
				eventType = xpp.next();
				while (  eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("area")){
						if (!xpp.getAttributeValue(null, "model_name").toLowerCase().contains("gefs") && !xpp.getAttributeValue(null, "model_name").toLowerCase().equals("jpl"))
							list.add(xpp.getAttributeValue(null, "model_name"));
					}
					eventType = xpp.next();
				}
			} catch (XmlPullParserException e) {
				Log.e(TAG, "XmlPullParserException: " + e.toString());
				logger.error("GreatCircle_Verify_User_Accout getUserAccountModelCheck, XmlPullParserException: " + e.getMessage());

			}
			// The result is an empty array when nothing matched or when parsing failed before any
			// area.
			return list.toArray(new CharSequence[list.size()]);
		}
	// return the list of authorized sources
	public static CharSequence[] getUserAccountModels(String filename) throws IOException {
		// Collects the name attribute of every <source> in document order, leaving out names that
		// contain "gefs" in any case.
		List<CharSequence> list = new ArrayList<CharSequence>();// to store model name in CharSequence
	
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
		
			xpp.setInput(new StringReader(readFromFile(filename)));
			int eventType;
			
			eventType = xpp.next();
			while (  eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("source") && !xpp.getAttributeValue(null, "name").toLowerCase().contains("gefs") ){
					
					list.add(xpp.getAttributeValue(null, "name"));
					
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "XmlPullParserException: " + e.toString());
			logger.error("GreatCircle_Verify_User_Accout getUserAccountModelCheck, XmlPullParserException: " + e.getMessage());

		}
		return list.toArray(new CharSequence[list.size()]);
	}
	
	
	// return subscription type
		public static String getUserAccountSubscriptionType(String filename) {
			// The scan runs to the end, so the subscription attribute of the last <account> tag
			// wins. With no account tag the result stays empty, and an account tag without the
			// attribute gives null from getAttributeValue.
			String subscription = "";
			// The outer try catches the IOException that next() can throw and hands it to
			// sneakyThrow, which rethrows it unchanged, so callers still receive it although the
			// method declares no checked exception.
			try {try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
			
				xpp.setInput(new StringReader(readFromFile(filename)));
				int eventType;
					eventType = xpp.next();
					while (  eventType != XmlPullParser.END_DOCUMENT) {
						if(eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("account")){
							subscription = xpp.getAttributeValue(null, "subscription");
						}
						eventType = xpp.next();
					}
				} catch (XmlPullParserException e) {
					Log.e(TAG, " XmlPullParserException " + e.getMessage());
					logger.error("GreatCircle_Verify_User_Accout getUserAccountSubscriptionType, XmlPullParserException: " + e.getMessage());

				}
			} catch (IOException e) {
				// Putting throw in front lets the compiler see that this path ends; sneakyThrow
				// itself never returns normally.
				throw sneakyThrow(e);
			}
			return subscription;
		}
		
		
	// return the account validity date
	public static long getUserAccountValidityDate(String filename) {
		// -1 means no <account> tag was seen. The validity attribute of the last account tag is
		// parsed as a long. A missing or non-numeric value makes Long.parseLong throw
		// NumberFormatException out of the method, and isUserAccountValid catches it.
		long validity = -1;
		try {try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
		
			xpp.setInput(new StringReader(readFromFile(filename)));
			int eventType;
				eventType = xpp.next();
				while (  eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("account")){
						validity = Long.parseLong(xpp.getAttributeValue(null, "validity"));
						
					}
					eventType = xpp.next();
				}
			} catch (XmlPullParserException e) {
				Log.e(TAG, " XmlPullParserException " + e.getMessage());
				logger.error("GreatCircle_Verify_User_Accout getUserAccountValidityDate, XmlPullParserException: " + e.getMessage());

			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		return validity;
	}
	
	// parse the user account xml file to get value of attribute
	public static double getmodelLimit(String filename, String model_name, String attribute) throws IOException {
	
		// Starts as "0" so that a file with no matching area gives 0.0. For the first <area> whose
		// model_name matches, the named attribute is parsed and returned at once; a value of
		// "45.5" gives 45.5.
		String resolution = "0";
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(readFromFile(filename)));
			int eventType;
			
			eventType = xpp.next();
			while (  eventType != XmlPullParser.END_DOCUMENT) {
				if((eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("area") && xpp.getAttributeValue(null, "model_name").equals(model_name))){
					// get the attribute value
					resolution = xpp.getAttributeValue(null, attribute);
					return Double.parseDouble(resolution);
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "XmlPullParserException: " + e.toString());
			logger.error("GreatCircle_Verify_User_Accout getmodelLimit, XmlPullParserException: " + e.getMessage());

		} 
		return Double.parseDouble(resolution);
	}
	
	// parse the user account xml file to get the resolution
	public static double getmodelResolution(String filename, String model_name) throws IOException {
		
			// Uses the same two passes as getModelParameters: find the source named before the
			// last matching <area>, then read the resolution attribute of the first <source> with
			// that name. "0" stays when no source matches, giving 0.0; "0.25" gives 0.25.
			String resolution = "0";
			try{
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(readFromFile(filename)));
				String source_name = "";
				String model_source_name = "";
				int eventType;
				
				eventType = xpp.next();
				while (  eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("source")){
						source_name = xpp.getAttributeValue(null, "name");
					}
					if((eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("area") && xpp.getAttributeValue(null, "model_name").equals(model_name))){
						// get the model source name
						model_source_name = source_name;
					}
					eventType = xpp.next();
				}
				// search the source until we find it
				XmlPullParserFactory factory2 = XmlPullParserFactory.newInstance();
		        XmlPullParser xpp2 = factory2.newPullParser();
					
				xpp2.setInput(new StringReader(readFromFile(filename)));
				int eventType2;
				
				eventType2 = xpp2.next();
				while (  eventType2 != XmlPullParser.END_DOCUMENT) {
					if(eventType2 == XmlPullParser.START_TAG && xpp2.getName().equalsIgnoreCase("source") && xpp2.getAttributeValue(null, "name").equals(model_source_name)){
						resolution = xpp2.getAttributeValue(null, "resolution");
						// Here break ends the whole second scan, so only the first source with
						// that name counts.
						break;
					
					}
					eventType2 = xpp2.next();
				}
			} catch (XmlPullParserException e) {
				Log.e(TAG, "XmlPullParserException: " + e.toString());
				logger.error("GreatCircle_Verify_User_Accout getmodelResolution, XmlPullParserException: " + e.getMessage());
			}
			return Double.parseDouble(resolution);
		}
	
	// parse the user account xml file
	public static int getmodelStep(String filename, String model_name, String attribute) throws IOException {
		
		// Uses the same two passes again. In the second pass, the named attribute of the first
		// <steps> tag after the matching source is parsed as an int. "0" also serves as the
		// not-found value, so no match returns 0.
		String steps = "0";
		try{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
		
			xpp.setInput(new StringReader(readFromFile(filename)));
			String source_name = "";
			String model_source_name = "";
			int eventType;
			
			eventType = xpp.next();
			while (  eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("source")){
					source_name = xpp.getAttributeValue(null, "name");
				}
				if((eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("area") && xpp.getAttributeValue(null, "model_name").equals(model_name))){
					// get the model source name
					model_source_name = source_name;
				}
				eventType = xpp.next();
			}
			// search the source until we find it
			XmlPullParserFactory factory2 = XmlPullParserFactory.newInstance();
	        XmlPullParser xpp2 = factory2.newPullParser();
			
			xpp2.setInput(new StringReader(readFromFile(filename)));
			int eventType2;
			// steps must be "0" before the second pass, because the inner loop below runs only
			// while it still equals "0".
			steps = "0";
			eventType2 = xpp2.next();
			while (  eventType2 != XmlPullParser.END_DOCUMENT) {
				// Once steps has been set, a later source with the same name still enters this
				// branch, but its inner loop does not run, so the first value is kept.
				if(eventType2 == XmlPullParser.START_TAG && xpp2.getName().equalsIgnoreCase("source") && xpp2.getAttributeValue(null, "name").equals(model_source_name)){
					eventType2 = xpp2.next();
					// stop once a steps value has been found
					while (  eventType2 != XmlPullParser.END_DOCUMENT && steps.equals("0")){
						if(eventType2 == XmlPullParser.START_TAG && xpp2.getName().equalsIgnoreCase("steps")){
							steps = xpp2.getAttributeValue(null, attribute);
							break;
						}
						eventType2 = xpp2.next();
					}
					
				}
				eventType2 = xpp2.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "XmlPullParserException: " + e.toString());
			logger.error("GreatCircle_Verify_User_Accout getmodelStep, XmlPullParserException: " + e.getMessage());
		}
		// Integer.parseInt rejects decimals, so a steps value such as "6.0" throws
		// NumberFormatException to the caller.
		return Integer.parseInt(steps);
	}
	
	// test if user account still valid
	public static boolean isUserAccountValid(String filename) {
		// test date
		boolean isValid = false;
		// validity is taken as seconds since the epoch and compared with the current time in
		// seconds. A validity of 1000 checked at 999 s gives 1 > 0, so the account is valid;
		// checked at exactly 1000 s it is already invalid. The -1 returned when no account tag
		// exists is never ahead of the clock, so it gives false.
		try {
			// the validity date lookup may rethrow an undeclared IOException
			if (false) {
				// Java only lets a try catch a checked exception that its body can throw; this
				// statement never runs but makes the IOException catch below legal.
				throw new IOException();
			}
			long validity_date = getUserAccountValidityDate(filename);
			if (((validity_date - System.currentTimeMillis()/1000) > 0))
				isValid = true;
			else
				isValid = false;
		} catch (NumberFormatException e) {
			// Any exception caught here leaves isValid false.
			Log.e(TAG, " NumberFormatException " + e.getMessage());
			logger.error("GreatCircle_Verify_User_Accout isUserAccountValid, NumberFormatException: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, " IOException " + e.getMessage());
			logger.error("GreatCircle_Verify_User_Accout isUserAccountValid, IOException: " + e.getMessage());
		}
		return isValid;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		// The cast to T is unchecked and erased at run time, so the original throwable is thrown
		// as it is. At the call sites T is inferred as RuntimeException, so no throws clause is
		// needed. The RuntimeException return type lets callers write throw sneakyThrow(e).
		throw (T) throwable;
	}
}
