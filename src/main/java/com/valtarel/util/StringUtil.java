/*
 * String helpers for looking up a string resource by name, testing whether text parses as a
 * double, matching substrings from a list, and XOR-ing characters.
 */
package com.valtarel.util;

import android.util.Log;

import com.valtarel.paid.SailGribApp;

public class StringUtil {
	public final static String logTag = StringUtil.class.getSimpleName();
	
	public StringUtil() {
	}
	
	public static String getStringResourceByName(String aString)
	{
	  try {
		  
		String packageName = SailGribApp.getMPackageName();
		// getIdentifier returns 0 for an unknown name, and getString then throws; the catch turns
		// that into an empty string.
		int resId = SailGribApp.getAppContext().getResources().getIdentifier(aString,"string",packageName);
	    return SailGribApp.getAppContext().getString(resId);	
	  } catch (Exception e) {
		  Log.e(logTag," "+e.getMessage());
		  return "";
	  } 
	}
	
	public static boolean isNumeric(String str)
	{
	  try {
	    // parseDouble also accepts "NaN", "Infinity" and surrounding spaces. A null str throws
	    // NullPointerException, which this does not catch.
	    @SuppressWarnings("unused")
		double d = Double.parseDouble(str);
	  }
	  catch(NumberFormatException nfe)
	  {
	    return false;
	  }
	  return true;
	}
	
	public static boolean stringContainsItemFromList(String inputStr, String[] items)
	{
	    for(int i =0; i < items.length; i++)
	    {
	        // Returns true at the first substring match. An empty item matches any input, and an
	        // empty array gives false.
	        if(inputStr.contains(items[i]))
	        {
	            return true;
	        }
	    }
	    return false;
	    }
	
	 /**
     * XORs every character of the string with the given number.
     * 
     * @param source. String to transform
     * @param offset. Number to xor the characters in the string
     */
    public static String stringTransform(String source, int offset) 
    {
        char temp[] = source.toCharArray();
        for ( int i = 0 ; i < temp.length ; i++ ) {
            // Example: 'A' (65) XOR 1 gives '@' (64), and applying the same offset again restores
            // 'A'.
            temp[i] = (char) (temp[i] ^ offset);
        }
        return String.valueOf(temp);
    }
}
