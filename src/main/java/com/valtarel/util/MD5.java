/*
 * Returns the MD5 digest of a string's default-charset bytes as a 32-digit hex string.
 */
package com.valtarel.util;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	public static final String TAG = "MD5";
	
	public static String MD5_Hash(String s) {
	    MessageDigest m = null;

	    try {
	        m = MessageDigest.getInstance("MD5");
	    } catch (NoSuchAlgorithmException e) {
	        Log.e(TAG, "NoSuchAlgorithmException: " + e.getMessage(), e);
	    }

	    m.update(s.getBytes());
	    // Signum 1 keeps the value positive. toString(16) drops leading zero digits, which the
	    // loop below adds back.
	    String hash =  new BigInteger(1, m.digest()).toString(16);
	    
	    // left-pad with zeros to 32 hex digits
	    while (hash.length() < 32) {
	        hash = "0" + hash;
	    }

	    return hash;
	}
}
