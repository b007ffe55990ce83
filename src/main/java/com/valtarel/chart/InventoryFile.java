/*
 * Keeps the list of owned in-app product SKUs in a file under the app base path, and reads it
 * back. The file is the free or paid one, chosen by the "sailgrib_free_paid" preference. The
 * constructor must run first: it fixes filePath and builds the TEA cipher from a key derived from
 * the device uuid. The encrypted pair writeInventoryFile/readInventoryFile stores
 * newline-separated SKUs. The plain-text pair works on the same file. Every read or write replaces
 * ownedItems with a new list and returns or fills that list.
 */
package com.valtarel.chart;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.billing.Inventory;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.DeviceUuidFactory;
import com.valtarel.util.TEA;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class InventoryFile {
	public static final String LOG_TAG = "InventoryFile";

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	
	/**
	 * Each read or write assigns a new list here, so a list returned by an earlier call is not
	 * changed by later calls.
	 */
	public ArrayList<String> ownedItems = new ArrayList<>();
	public static String paidInventoryPath = "/sailgrib/valtarel.inv";
	public static String freeInventoryPath = "/sailgrib/valtarel_free.inv";
	public File file;

	public String filePath;
	public TEA tea;
	
	public DeviceUuidFactory deviceUuidFactory;
	public UUID deviceUuid;

	/**
	 * XORs every char with the low 16 bits of key, since a char is 16 bits. For example, 'a'
	 * (0x61) ^ 22 (0x16) gives 0x77, 'w'. Applying the same key twice restores the input.
	 */
	public static String xorString(String source, int key) {
		final char[] chars = source.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= key;
		}
		final String xoredString = String.valueOf(chars);
		return xoredString;
	}

	public InventoryFile() {
				
		// determine the correct inventory path depending on the paid / free version
		SharedPreferences sailgrib_prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		// A preference value that is not an integer makes parseInt throw NumberFormatException out
		// of the constructor.
		int mode =  Integer.parseInt(sailgrib_prefs.getString("sailgrib_free_paid", "0"));

		deviceUuidFactory = new DeviceUuidFactory(SailGribApp.getAppContext());
		deviceUuid = deviceUuidFactory.getDeviceUuid();

		// the encryption key is derived from the device uuid
		String xor = xorString(deviceUuid.toString()+"", 22);
		// The UTF-8 bytes of the XORed uuid string are the TEA key, so a file can be read back
		// only with the same device uuid that was used to write it.
		byte[] encryptKey = xor.getBytes(Charset.forName("UTF-8"));
		tea = new TEA(encryptKey);
		
		// Only mode 0 selects the free file; any other number selects the paid one.
		if (mode == 0) {
			filePath = SailGribApp.getAppBasePath() + freeInventoryPath;
		}
		else {
			filePath = SailGribApp.getAppBasePath() + paidInventoryPath;			
		}
		file = new File(filePath);

	}
	
	/**
	 * Returns an empty list when the file is absent. Otherwise it decrypts the whole file and
	 * splits it into one entry per line. All failures are logged rather than thrown, which leaves
	 * the list empty.
	 */
	public ArrayList<String> readInventoryFile() {
		File file = new File(filePath);

		ownedItems = new ArrayList<String>();

		if (!file.exists()) {
			Log.i(LOG_TAG, filePath + " file not found");
			return ownedItems;
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// The buffer is sized to the whole file and filled with a single read call.
			byte fileContent[] = new byte[(int) file.length()];
			fis.read(fileContent);
			
			byte[] bOut = tea.decrypt(fileContent);
			
			// Load file to string
			final String fileString = new String(bOut, "UTF-8");
			// String.split drops trailing empty strings, so the final newline written by
			// writeInventoryFile adds no blank entry: "a\nb\n" gives ["a", "b"].
			final String[] split = fileString.split("\n");
			Collections.addAll(ownedItems, split);

			Log.i(LOG_TAG,"We may have found " + ownedItems.size()+ " owned items");

		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG,filePath + " file not found");
		} catch (IOException e) {
			Log.e(LOG_TAG,"Exception while reading file " + e.getMessage());
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(LOG_TAG,filePath + ": ArrayIndexOutOfBoundsException");
		} catch (Exception e) {
			Log.e(LOG_TAG,filePath + ": Exception");
		} finally {
		    try {
		        if (fis != null)
		        	fis.close();
		    } catch (IOException ex) {
				Log.e(LOG_TAG,"Error while closing stream " + ex.getMessage());
		    }
		}
		return ownedItems;

	}

	/**
	 * Reads the file as UTF-8 text with one SKU per line and no decryption. On IOException it
	 * prints the stack trace and returns the lines read so far.
	 */
	public ArrayList<String> readNotEncryptedInventoryFile() {
		File file = new File(filePath);

		ownedItems = new ArrayList<String>();

		if (!file.exists()) {
			Log.i(LOG_TAG, filePath + " file not found");
			return ownedItems;
		}

		try {
			FileInputStream fisTargetFile = new FileInputStream(filePath);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					fisTargetFile, "UTF-8"));

			String line;
			Log.d(LOG_TAG, "----- reading Inventory File ------");

			while ((line = reader.readLine()) != null) {
				Log.i(LOG_TAG, "" + line + " is owned");
				ownedItems.add(line);
			}
			Log.i(LOG_TAG, "Found " + ownedItems.size() + " owned items");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ownedItems;
	}

	/**
	 * Only SKUs of type "inapp" are stored, and subscriptions are not. IOExceptions reach the
	 * caller.
	 */
	public void writeInventoryFile(Inventory inventory) throws IOException {
		// Opening the FileOutputStream truncates the file before anything is encrypted.
		BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(file));
		ownedItems = new ArrayList<String>();

		ownedItems.addAll(inventory.getAllOwnedSkus(ITEM_TYPE_INAPP));

		Log.d(LOG_TAG, "----- writing inventory File ------");
		
		String s = "";
		for (int i = 0; i < ownedItems.size(); i++) {
			// The newline after each SKU is what readInventoryFile splits on.
			s += ownedItems.get(i) + "\n";
		}
		byte[] clearBytes = s.getBytes("UTF-8");
		
		// With no owned SKUs nothing is written, so the truncated file is left empty.
		if (clearBytes.length > 0) {
			outStream.write(tea.encrypt(clearBytes));
			outStream.flush();
		}
		outStream.close();			
	}

	/**
	 * Writes the in-app SKUs as plain text into the same file that the encrypted writer uses,
	 * which replaces its previous contents.
	 */
	public void writeInventoryFileNotEncrypted(Inventory inventory) throws IOException {
		FileWriter writer = new FileWriter(file);
		ownedItems = new ArrayList<String>();

		ownedItems.addAll(inventory.getAllOwnedSkus(ITEM_TYPE_INAPP));

		Log.d(LOG_TAG, "----- writing inventory File ------");
		for (int i = 0; i < ownedItems.size(); i++) {
			writer.write(ownedItems.get(i));
		}
		writer.close();
	}

}
