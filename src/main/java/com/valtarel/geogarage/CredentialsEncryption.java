/*
 * Stores and reads the GeoGarage password in the app's default shared preferences under
 * "geogarage_password", reversing each half of the string on both write and read. Because both
 * methods split at the same index, length / 2, the same transform undoes itself, so getPassword
 * returns exactly what setPassword was given.
 */
package com.valtarel.geogarage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtarel.paid.SailGribApp;

public class CredentialsEncryption {

	public CredentialsEncryption() {
		
	}

	public static String getPassword() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		// Stored password is scrambled
		String pwdCrypted = preferences.getString("geogarage_password", "");
		// Worked example: "abcde" splits at 2 into "ab" and "cde", giving "ba" + "edc" = "baedc".
		// Feeding "baedc" back splits into "ba" and "edc", restoring "abcde". An empty or missing
		// value stays empty.
		int part1Size = pwdCrypted.length() / 2;
		// Reverse the chars in each half
		StringBuilder part1 = new StringBuilder(pwdCrypted.substring(0, part1Size));
		StringBuilder part2 = new StringBuilder(pwdCrypted.substring(part1Size));
		part1 = part1.reverse();
		part2 = part2.reverse();
		pwdCrypted = part1.toString() + part2.toString();
		return pwdCrypted;
	}

	public static void setPassword(String pwd) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        SharedPreferences.Editor preferencesEditor = preferences.edit();
		
		// Scramble the password before storing it
		int part1Size = pwd.length() / 2;
		// Reverse the chars in each half
		StringBuilder part1 = new StringBuilder(pwd.substring(0, part1Size));
		StringBuilder part2 = new StringBuilder(pwd.substring(part1Size));

		part1 = part1.reverse();
		part2 = part2.reverse();
		pwd = part1.toString() + part2.toString();
		preferencesEditor.putString("geogarage_password", pwd);
		preferencesEditor.commit();

		
	}
	
	
	
}
