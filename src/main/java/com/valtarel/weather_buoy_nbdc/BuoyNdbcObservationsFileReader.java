/*
 * Turns a text file of buoy readings into a list of BuoyNdbcObservation objects, one per data
 * line. Each line is split on runs of spaces and read by fixed column position from 0 to 21, and
 * the date columns are also combined into a UTC millisecond time. Any exception stops the loop,
 * and the observations built so far are returned, so the list may be shorter than the file or
 * empty if the file cannot be opened.
 */
package com.valtarel.weather_buoy_nbdc;

import android.util.Log;

import com.valtarel.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Reads a latest observations file. Each data line holds the station id, latitude, longitude,
 * year, month, day, hour and minute followed by the observation columns; lines starting with '#'
 * are comments. Non numeric values are stored as -9999.
 **/
public class BuoyNdbcObservationsFileReader {
    public static final String logTag = "BuoyNdbcObservationsFileReader";

    /**
     * senderFileUrl is opened as a local file path with FileInputStream; the downloader passes the
     * path of its latest_obs.txt file.
     */
    public static ArrayList<BuoyNdbcObservation> parseBuoyObservationFile(final String senderFileUrl) {
        final ArrayList<BuoyNdbcObservation> tempList = new ArrayList<BuoyNdbcObservation>();
        BufferedReader br = null;

        try {
            // Open the senderFileUrl
            Log.v(logTag, "Parsing buoy obervations file: " + senderFileUrl);
            FileInputStream fstream = new FileInputStream(senderFileUrl);
            // Decodes the file as UTF-8 whatever the device's default charset is.
            br = new BufferedReader(new InputStreamReader(fstream, "UTF-8"));

            String line;
            while ((line = br.readLine()) != null) {
                // Splitting on " +" merges runs of spaces, so columns padded for alignment still
                // land at fixed indexes; for example "X1  34.7 -72.7" gives three entries.
                final String cols[] = line.split(" +");

                // Ignore commented and empty lines
                if (line.startsWith("#")) continue;
                // An empty line splits into a single empty entry, so this check stops it before
                // cols[1] is read.
                if (line.length() <= 0) continue;

                // Populate the latest observation info
                final BuoyNdbcObservation tempObservation = new BuoyNdbcObservation();
                // Columns 0 to 7 are required: a missing or non-numeric value here throws, which
                // is caught below and ends parsing of the whole file.
                tempObservation.setNdbc_id(cols[0]);
                tempObservation.setLatitude(Double.parseDouble(cols[1]));
                tempObservation.setLongitude(Double.parseDouble(cols[2]));
                final int obs_year = Integer.parseInt(cols[3]);
                tempObservation.setObs_year(obs_year);
                final int obs_month = Integer.parseInt(cols[4]);
                tempObservation.setObs_month(obs_month);
                final int obs_day = Integer.parseInt(cols[5]);
                tempObservation.setObs_day(obs_day);
                final int obs_hour = Integer.parseInt(cols[6]);
                tempObservation.setObs_hour(obs_hour);
                final int obs_minute = Integer.parseInt(cols[7]);
                tempObservation.setObs_minute(obs_minute);
                // Columns 8 to 21 may hold a non-numeric marker; StringUtil.isNumeric decides, and
                // anything it rejects becomes -9999, but a line with fewer than 22 columns still
                // throws.
                tempObservation.setWind_direction(StringUtil.isNumeric(cols[8]) ? Integer.parseInt(cols[8]) : -9999);
                tempObservation.setWind_speed(StringUtil.isNumeric(cols[9]) ? Double.parseDouble(cols[9]) : -9999);
                tempObservation.setWind_gust(StringUtil.isNumeric(cols[10]) ? Double.parseDouble(cols[10]) : -9999);
                tempObservation.setSignificant_wave_height(StringUtil.isNumeric(cols[11]) ? Double.parseDouble(cols[11]) : -9999);
                tempObservation.setDominant_wave_period(StringUtil.isNumeric(cols[12]) ? Double.parseDouble(cols[12]) : -9999);
                tempObservation.setAverage_wave_period(StringUtil.isNumeric(cols[13]) ? Double.parseDouble(cols[13]) : -9999);
                tempObservation.setDominant_wave_direction(StringUtil.isNumeric(cols[14]) ? Integer.parseInt(cols[14]) : -9999);
                tempObservation.setSea_level_pressure(StringUtil.isNumeric(cols[15]) ? Double.parseDouble(cols[15]) : -9999);
                tempObservation.setSea_level_pressure_tendency(StringUtil.isNumeric(cols[16]) ? Double.parseDouble(cols[16]) : -9999);
                tempObservation.setAir_temperature(StringUtil.isNumeric(cols[17]) ? Double.parseDouble(cols[17]) : -9999);
                tempObservation.setSea_surface_temperature(StringUtil.isNumeric(cols[18]) ? Double.parseDouble(cols[18]) : -9999);
                tempObservation.setDewpoint(StringUtil.isNumeric(cols[19]) ? Double.parseDouble(cols[19]) : -9999);
                tempObservation.setVisibility(StringUtil.isNumeric(cols[20]) ? Double.parseDouble(cols[20]) : -9999);
                tempObservation.setTide(StringUtil.isNumeric(cols[21]) ? Double.parseDouble(cols[21]) : -9999);

                // Convert date time components into long millisecond
                tempObservation.setObs_datetimemilli((new DateTime(obs_year, obs_month, obs_day, obs_hour, obs_minute, DateTimeZone.UTC)).getMillis());

                // Save data in list
                tempList.add(tempObservation);
            }
            // Closed here once every line is read; the finally block also closes the reader on
            // every path, including failures.
            br.close();
            Log.v(logTag, "Found " + tempList.size() + " buoy observations");
        } catch (IOException ioe) {
            Log.e(logTag, " " + ioe.getMessage());
        } catch (Exception e) {
            // Catches parse failures such as NumberFormatException or an index error from a short
            // line; reading stops and the list built so far is returned.
            Log.e(logTag, " " + e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    Log.e(logTag, " " + ioe.getMessage());
                }
            }
        }
        return tempList;
    }
}
