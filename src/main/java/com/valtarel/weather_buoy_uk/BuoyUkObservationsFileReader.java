/*
 * Reads a buoy observations JSON file from a file path, parses the "data" array of its top-level
 * object, and turns each element into a BuoyUkObservation. Absent or non-numeric numeric fields
 * become the sentinel -9999 (or -9999.0), wind values are converted from knots to meters per
 * second, and the timestamp is stored as UTC milliseconds. Elements whose id contains any of a
 * fixed set of substrings are dropped. File read errors are logged and JSON errors are printed
 * rather than thrown, so callers get whatever list was built up to that point.
 */
package com.valtarel.weather_buoy_uk;

import android.util.Log;

import com.valtarel.paid.GeoMath;
import com.valtarel.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BuoyUkObservationsFileReader defines methods to read a JSON file and
 * create BuoyUkObservation objects. It uses Android's JSON classes to parse through the file
 * and obtain objects, and returns a list of objects loaded into memory.
 *
 */
public class BuoyUkObservationsFileReader {

    public static final String TAG = "BuoyUkObservationsFileReader";

    /**
     * The pattern ends in Z, so each timestamp must carry a numeric offset such as +0000; the
     * parse below turns it into an instant in UTC.
     */
    public static DateTimeFormatter dateTimeFormatter = DateTimeFormat
            .forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Takes a file system path, not JSON text. Returns an empty list when the file cannot be read
     * or holds no usable "data" array.
     */
    public static ArrayList<BuoyUkObservation> parseBuoyObservationFile(String jsonFile) {

        ArrayList<BuoyUkObservation> list = new ArrayList<>();

        // Stays null if any step of the read fails, which skips parsing entirely.
        String json = null;
        try {
            Log.v(TAG, "Parsing uk buoy obervations file: " + jsonFile);

            InputStream is = new FileInputStream(jsonFile);
            // The buffer is sized from available() and filled by a single read call before the
            // bytes are decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, " " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }

        // nothing to parse when the file could not be read
        if (json != null) {
            try {
                JSONObject jObj = new JSONObject(json);
                // A missing or non-array "data" key throws JSONException, which leaves the list
                // empty.
                JSONArray jArray = jObj.getJSONArray("data");

                for (int i = 0; i < jArray.length(); i++) {

                    JSONObject jObs = jArray.getJSONObject(i);

                    // Each key falls back to an empty string when absent. getString also returns
                    // numeric JSON values as text, so they can go through the isNumeric checks
                    // below.
                    String uk_id = jObs.has("id") ? jObs.getString("id") : "";
                    String buoyName = jObs.has("name") ? jObs.getString("name") : "";
                    String buoyType = jObs.has("type") ? jObs.getString("type") : "";
                    String poll = jObs.has("poll") ? jObs.getString("poll") : "";
                    String interval = jObs.has("interval") ? jObs.getString("interval") : "";
                    String lat = jObs.has("lat") ? jObs.getString("lat") : "";
                    String lng = jObs.has("lng") ? jObs.getString("lng") : "";
                    String site = jObs.has("site") ? jObs.getString("site") : "";
                    String timestamp_str = jObs.has("timestamp") ? jObs.getString("timestamp") : "";
                    String wind_dir = jObs.has("wind_dir") ? jObs.getString("wind_dir") : "";
                    String wind_avg = jObs.has("wind_avg") ? jObs.getString("wind_avg") : "";
                    String wind_gust = jObs.has("wind_gust") ? jObs.getString("wind_gust") : "";
                    String wave_height = jObs.has("wave_height") ? jObs.getString("wave_height") : "";
                    String wave_period = jObs.has("wave_period") ? jObs.getString("wave_period") : "";
                    String air_temp = jObs.has("temp") ? jObs.getString("temp") : "";
                    String sst = jObs.has("sea_temp") ? jObs.getString("sea_temp") : "";
                    String barometer = jObs.has("barometer") ? jObs.getString("barometer") : "";

                    BuoyUkObservation buoyObsLocation = new BuoyUkObservation();

                    buoyObsLocation.setUk_id(uk_id);
                    buoyObsLocation.setName(buoyName != null && !buoyName.isEmpty() ? buoyName : "");
                    buoyObsLocation.setType(buoyType != null && !buoyType.isEmpty() ? buoyType : "");
                    // Values that fail StringUtil.isNumeric fall back to -9999. For example, a
                    // missing "poll" gives "" and then -9999, so readers must treat -9999 as "no
                    // data" rather than a real reading.
                    buoyObsLocation.setPoll(StringUtil.isNumeric(poll) ? Integer
                            .parseInt(poll) : -9999);

                    buoyObsLocation.setInterval(StringUtil.isNumeric(interval) ? Integer
                            .parseInt(interval) : -9999);

                    buoyObsLocation.setLatitude(StringUtil.isNumeric(lat) ? Double
                            .parseDouble(lat) : -9999.0);

                    buoyObsLocation.setLongitude(StringUtil.isNumeric(lng) ? Double
                            .parseDouble(lng) : -9999.0);

                    buoyObsLocation.setSite(site != null && !site.isEmpty() ? site : "");

                    buoyObsLocation.setTimestamp_str(timestamp_str != null && !timestamp_str.isEmpty() ? timestamp_str : "");

                    buoyObsLocation.setWind_direction(StringUtil.isNumeric(wind_dir) ? Double
                            .parseDouble(wind_dir) : -9999.0);

                    // The source value is in knots and is stored in m/s through
                    // GeoMath.knotsToMetersPerSec. The -9999.0 sentinel is not converted.
                    buoyObsLocation.setWind_speed(StringUtil.isNumeric(wind_avg) ? GeoMath
                            .knotsToMetersPerSec(Double.parseDouble(wind_avg)) : -9999.0);

                    buoyObsLocation.setWind_gust(StringUtil.isNumeric(wind_gust) ? GeoMath
                            .knotsToMetersPerSec(Double.parseDouble(wind_gust)) : -9999.0);

                    buoyObsLocation.setSignificant_wave_height(StringUtil.isNumeric(wave_height) ? Double
                            .parseDouble(wave_height) : -9999.0);

                    buoyObsLocation.setAverage_wave_period(StringUtil.isNumeric(wave_period) ? Double
                            .parseDouble(wave_period) : -9999.0);

                    buoyObsLocation.setAir_temperature(StringUtil.isNumeric(air_temp) ? Double
                            .parseDouble(air_temp) : -9999.0);

                    buoyObsLocation.setSea_surface_temperature(StringUtil.isNumeric(sst) ? Double
                            .parseDouble(sst) : -9999.0);

                    buoyObsLocation.setSea_level_pressure(StringUtil.isNumeric(barometer) ? Double
                            .parseDouble(barometer) : -9999.0);

                    //add the datetime in UTC to the object
                    try {
                        // withZoneUTC parses the offset-bearing string as an instant, and
                        // withZone(UTC) keeps the result in UTC. An empty or malformed timestamp
                        // throws here; the error is logged and obsDatetimeMillis keeps its default
                        // of 0.
                        org.joda.time.DateTime utcDateTime = dateTimeFormatter.withZoneUTC()
                                .parseDateTime(timestamp_str)
                                .withZone(DateTimeZone.UTC);
                        buoyObsLocation.setObs_datetimemilli(utcDateTime.getMillis());
                    } catch (Exception e) {
                        Log.e(TAG, " " + e.getMessage());
                    }


                    // The checks are case-sensitive substring matches on the id, so any id
                    // containing one of these strings is excluded, including "k4" anywhere in the
                    // id. Ids default to "", so getUk_id is never null here.
                    if (! buoyObsLocation.getUk_id().contains("airport")
                            && ! buoyObsLocation.getUk_id().contains("gascogne")
                            && ! buoyObsLocation.getUk_id().contains("brittany")
                            && ! buoyObsLocation.getUk_id().contains("channel_lightship")
                            && ! buoyObsLocation.getUk_id().contains("sandettie")
                            && ! buoyObsLocation.getUk_id().contains("k4")
                            && ! buoyObsLocation.getUk_id().contains("seven_stones")
                    ){
                        list.add(buoyObsLocation);
                    }

                }
            } catch (JSONException e) {
                // A JSONException stops the whole loop, but observations added before the failing
                // element stay in the returned list.
                e.printStackTrace();
            }
        }
        Log.v(TAG, "Found " + list.size() + " buoy observations");

        // Never null; it may be empty.
        return list;
    }

}
