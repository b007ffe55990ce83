package com.valtarel.sailchart;

import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Sail grid read from a text file, with one row per angle and one column per speed.
 */
public class SailChart {
	public static final String TAG = "SailChart";
	public ArrayList <Double> trueWindSpeeds, trueWindAngles;
	public ArrayList <Point> points;
	public Integer trueWindSpeedCount, trueWindAngleCount;

	public SailChart() {

	}
	/**
	 * Reads the file from the sailchart folder under the app base path. An empty name, a missing
	 * file or a directory only logs, and exceptions are logged, not thrown.
	 */
	public final void loadFromFile(String fileName){
		ArrayList <Point> line = new ArrayList<Point>();
		PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		final String sailchartDir = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/sailchart/";
		try{
			if(fileName.length() == 0){
				Log.d(TAG, "No sailchart selected, sailchart name is empty");
			}
			else {
				File f = new File(sailchartDir + fileName);
				if(!f.exists()){
					Log.d(TAG, "No sailchart found: " + f.getAbsolutePath());
				}
				else if(f.isDirectory()){
					Log.d(TAG, "Wa have sailchart directory, not a file for: " + f.getAbsolutePath());
				}
				else {
					Log.d(TAG, "Reading the sailchart: " + f.getAbsolutePath());
					FileInputStream fstream = null;
					try {
						fstream = new FileInputStream(sailchartDir + fileName);
					} catch (FileNotFoundException e1) {
						 Log.e(TAG, "FileNotFoundException: " + e1.getMessage(), e1);
					}
					if(fstream != null){
						// Get the object of DataInputStream
						DataInputStream in = new DataInputStream(fstream);
						try {
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;
						int readLineCount = 0;
						ArrayList <Double> trueWindAngles = new ArrayList<Double>();
						ArrayList <Point> points = new ArrayList<Point>();

						while ((strLine = br.readLine()) != null)   {
							strLine = strLine.trim(); // Remove white spaces at head and tail
							// Decimal commas become dots, so values can only be separated by
							// whitespace.
							strLine = strLine.replaceAll(",", "."); // some numbers are with "," instead of "."
							// Blank lines are skipped before counting, so the header is the first
							// non-blank line.
							if(strLine.length() == 0)
								continue; // try to ignore white lines in the text files

							String [] vals = strLine.split("\\s+"); // Split the line with one or many white space as separators
							readLineCount ++; // increases the line number
							// "TWA/TWS 6 10 16" and "6 10 16" both give speeds 6, 10, 16 and a
							// speed count of 3.
							if(readLineCount == 1){ // True Wind Speeds values (first line in text)
								// a "twa/tws" header, if found, is followed by the list of true wind speeds (not starting at 0)
								if(strLine.toLowerCase().contains("twa")){ // twa/tws (true wind angle / true wind speed) is found, so the true wind speed values list starts at the second position (1 and not 0)
									// Temporary value, replaced by the number of angle rows once
									// the file is read.
									this.setTrueWindAngleCount(vals.length - 1);
									ArrayList <Double> trueWindSpeeds = new ArrayList<Double>();
									for (int i = 1; i < vals.length; i++) // start at second value
										trueWindSpeeds.add(Double.parseDouble(vals[i]));
									this.setTrueWindSpeeds(trueWindSpeeds);
									this.setTrueWindSpeedCount(trueWindSpeeds.size());
								}
								else { // no twa/tws header found so the whole line is the true wind speed list
									this.setTrueWindAngleCount(vals.length);
									ArrayList <Double> trueWindSpeeds = new ArrayList<Double>();
									for (int i = 0; i < vals.length; i++) // start at first value
										trueWindSpeeds.add(Double.parseDouble(vals[i]));
									this.setTrueWindSpeeds(trueWindSpeeds);
									this.setTrueWindSpeedCount(trueWindSpeeds.size());
								}
							}
							else {
								// add the true wind angle
								trueWindAngles.add(Double.parseDouble(vals[0]));

								// Add all the points normaly
								// if we have empty false in the sail names, replcae them with "0.0"
								for (int i = 0; i < this.getTrueWindSpeedCount(); i++) {
									if(i + 1 >= vals.length){ // we don't have sail names, only speed
										Point pt = new Point(Double.parseDouble(vals[0]), getTrueWindSpeeds().get(i), "0.0");
										line.add(pt);

									}else{ // index is within the line values
										if(vals[i].length() == 0) // replace empty sail name by "0.0" string value
											vals[i] = "0.0";
										// Token 0 is the angle, so speed column i takes token i+1;
										// "45 J1 A2" gives J1 at the first speed.
										Point pt = new Point(Double.parseDouble(vals[0]), getTrueWindSpeeds().get(i), vals[i+1]);
										line.add(pt);
									}
								}
							}
						} // end while line
						// Set only after the whole file is read, so a parse error leaves the
						// header speeds set but points unchanged.
						this.setPoints(line);
						this.setTrueWindAngles(trueWindAngles);
						this.setTrueWindAngleCount(trueWindAngles.size());
						Log.d(TAG, "Found " + this.trueWindSpeedCount + " true wind speeds and " + this.trueWindAngleCount +" for the sailchart: " + f.getAbsolutePath());
						} finally {
							in.close();
						}
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Cannot read sailchart - Exception: " + e.getMessage(), e);
		}
	}  // end loadfromfile

	public ArrayList<Point> getPoints() {
		return points;
	}
	public Integer getTrueWindAngleCount() {
		return trueWindAngleCount;
	}
	public ArrayList<Double> getTrueWindAngles() {
		return trueWindAngles;
	}
	public Integer getTrueWindSpeedCount() {
		return trueWindSpeedCount;
	}
	public ArrayList<Double> getTrueWindSpeeds() {
		return trueWindSpeeds;
	}
	public void setPoints(ArrayList<Point> points) {
		this.points = points;
	}
	public void setTrueWindAngleCount(Integer trueWindAngleCount) {
		this.trueWindAngleCount = trueWindAngleCount;
	}
	public void setTrueWindAngles(ArrayList<Double> trueWindAngles) {
		this.trueWindAngles = trueWindAngles;
	}
	public void setTrueWindSpeedCount(Integer trueWindSpeedCount) {
		this.trueWindSpeedCount = trueWindSpeedCount;
	}
	public void setTrueWindSpeeds(ArrayList<Double> trueWindSpeeds) {
		this.trueWindSpeeds = trueWindSpeeds;
	}
	public SailChart(String fileName) {
		super();
		this.loadFromFile(fileName);
	}

	/**
	 * Picks the cell at the largest angle and speed strictly below the query, clamped at zero.
	 * Both lists must be loaded and ascending.
	 */
	public String getBoatSail(double pointTwa, double pointTws){
		int twaGridCounter = 0;
		int twsGridCounter = 0;
		for (Double twa : trueWindAngles) {
			if(Double.compare(twa,pointTwa) < 0 )
				twaGridCounter++;
			else break;
		}
		// With angles 40, 60, 90, a query of 75 gives row 1, while 60 and 30 give row 0.
		twaGridCounter = Math.max(0, twaGridCounter - 1);

		for (Double tws : trueWindSpeeds) {
			if(Double.compare(tws,pointTws) < 0 )
				twsGridCounter++;
			else break;
		}
		twsGridCounter = Math.max(0, twsGridCounter - 1);
		// Row-major index: with 3 speeds, row 1 and column 2 give index 5.
		Point pt = points.get(twaGridCounter * trueWindSpeedCount + twsGridCounter);

		return pt.getSail();
	}
}
