/*
 * Exports every beacon in the database to a comma-separated file. The constructor opens the target
 * file and loads the beacon list, and writeCSVFile writes a header and one line per beacon, then
 * closes the writer.
 */
package com.valtarel.beacon;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class BeaconsCSVFileWriter {
	
	 public FileWriter writer;
	 public final static String TAG = "BeaconsCSVFileWriter";
	 public ArrayList beacons;
	 public DB_Beacons beaconDb;
	
	public BeaconsCSVFileWriter(File argfile) throws IOException {
		
		
		writer = new FileWriter(argfile);
		
		beaconDb = new DB_Beacons();
		beacons = new ArrayList();		
		// The list loaded here replaces the empty one created just above, and it is what
		// writeCSVFile iterates over.
		beacons = beaconDb.getBeaconList();
	}
	
	public void writeCSVFile() {
		try {
			
			String line = "";
			writer.write("name,comment,light,latitude,longitude,image_filename\n");
			for (int i=0; i<beacons.size(); i++)
			{
				Beacon beacon = (Beacon) beacons.get(i);
				
				// Commas inside names become underscores, and commas in comments or lights become
				// spaces, so each record keeps exactly six columns.
				line = line + beacon.getName().replace(",", "_") + "," + beacon.getComment().replace(",", " ") + "," + beacon.getLight().replace(",", " ");
				// Locale.US forces a '.' decimal separator, which keeps coordinates from adding
				// columns. Five decimals round 43.123456 to "43.12346".
				line = line + "," + String.format(Locale.US,"%.5f", beacon.getLatitude()) + "," + String.format(Locale.US,"%.5f", beacon.getLongitude());
				line = line + "," + String.valueOf(beacon.getImage_filename()).replace(",", "_") + "\n";
				
				writer.write(line);
				line = ""; 				
			}
		} catch (IOException e) {
			Log.e(TAG, "" + e.getMessage());
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
				Log.e(TAG, "" + e.getMessage());
			}
		}
	}

}
