/*
 * Builds the list of selectable forecast times for an Android Spinner and converts between those
 * times and their displayed strings. populateDatesSpinner gathers epoch-millisecond times from
 * several sources: the wind database cursor, optional hourly times on the first day, routing KML
 * times, optional fixed-step times from now when a current atlas is shown, and the previously
 * selected time. It then sorts and deduplicates them, formats them, installs an adapter and
 * returns the position of the previous time. Every formatting path makes the same two choices:
 * use_gmt picks UTC or the device zone, and the device language picks the default or US locale. As
 * a result, strings printed here parse back with convertDateInStringToLong.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateSpinner {
	public final static String TAG = DateSpinner.class.getSimpleName();
	public static Logger			LOG 				= Logger.getLogger(DateSpinner.class);
	/**
	 * LOCAL_FORMATTER is applied in the device zone when use_gmt is false, and UTC_FORMATTER in
	 * the UTC zone when it is true; parsing and printing must pick the same one for strings to
	 * round-trip.
	 */
	public static DateTimeFormatter LOCAL_FORMATTER = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm");
	public static DateTimeFormatter UTC_FORMATTER = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm 'UTC");
	
	public DateSpinner() {
	}

	public int getSpinnerPositionFromDateString() {
		return 0;
	}

	/**
	 * Returns 0 when parsing throws, and callers treat 0 as no date: populateDatesSpinner only
	 * adds a previous date greater than 0.
	 */
	public static long convertDateInStringToLong(String date) {
		SharedPreferences loadedSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		boolean useGmt = loadedSharedPreferences.getBoolean("use_gmt",false);
		final DateTimeZone zone = DateTimeZone.getDefault();
		String language = Locale.getDefault().getISO3Language();
		// Only these ISO 639-2 codes keep the device locale for day and month names; any other
		// language uses US names, matching what the printing methods produce.
		List<String> languages = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
		long millis = 0;
		try {
			if (useGmt)
				if (languages.contains(language))
					millis = UTC_FORMATTER.withZone(DateTimeZone.UTC).withLocale(Locale.getDefault()).parseDateTime(date).getMillis();
				else
					millis = UTC_FORMATTER.withZone(DateTimeZone.UTC).withLocale(Locale.US).parseDateTime(date).getMillis();
			else
				if (languages.contains(language))
					millis = LOCAL_FORMATTER.withZone(zone).withLocale(Locale.getDefault()).parseDateTime(date).getMillis();
				else
					millis = LOCAL_FORMATTER.withZone(zone).withLocale(Locale.US).parseDateTime(date).getMillis();
		} catch (Exception e) {
			Log.e(TAG, "Exception: "+e.getMessage(), e);
			LOG.error("DateSpinner.ConvertDateInStringToLong, Exception: "+e.getMessage());
		}
		return millis;
	}
	
	/**
	 * Inverse of convertDateInStringToLong with the same zone and locale choices; returns an empty
	 * string if printing throws.
	 */
	public static String convertLongDateToDateInString(Long date) {
		SharedPreferences loadedSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		boolean useGmt = loadedSharedPreferences.getBoolean("use_gmt",false);
		final DateTimeZone zone = DateTimeZone.getDefault();	
		String language = Locale.getDefault().getISO3Language();
		List<String> languages = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
		String dateString = "";
		try {
			if (useGmt)
				if (languages.contains(language))
					dateString = UTC_FORMATTER.withZone(DateTimeZone.UTC).withLocale(Locale.getDefault()).print(date);
				else
					dateString = UTC_FORMATTER.withZone(DateTimeZone.UTC).withLocale(Locale.US).print(date);
			else
				if (languages.contains(language))
					dateString = LOCAL_FORMATTER.withZone(zone).withLocale(Locale.getDefault()).print(date);
				else
					dateString = LOCAL_FORMATTER.withZone(zone).withLocale(Locale.US).print(date);		
		
		} catch (Exception e) {
			Log.e(TAG, "Exception: "+e.getMessage(), e);
			LOG.error("DateSpinner.convertLongDateToDateInString, Exception: "+e.getMessage());
		}	
		return dateString;
	}
	
	/**
	 * Unboxes the list into a primitive array of the same size; the iterator is advanced exactly
	 * once per slot.
	 */
	public static long[] convertLongs(List<Long> longs) {
        long[] ret = new long[longs.size()];
        Iterator<Long> iterator = longs.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }
	
    /**
     * Input must be sorted, since only neighbouring values are compared. The output keeps the
     * input length and leaves trailing zeros, e.g. [3,3,5,7,7] gives [3,5,7,0,0]; the caller drops
     * the zeros by counting positive values.
     */
    public static long[] removeDuplicate(long[] prevArray) {
        long[] currArray = new long[prevArray.length];
        if (prevArray.length > 0) {
            currArray[0] = prevArray[0];
            int j = 1;
            for (int i = 0; i < prevArray.length - 1; i++) {
                if (prevArray[i+1] != prevArray[i]) {
                    currArray[j++] = prevArray[i+1];
                }
            }
        }
        return currArray;
    }

    /**
     * Parses the displayed string back to millis; an unparsable string yields 0, which is then not
     * added as a previous date.
     */
    public static int populateDatesSpinner(Spinner datesSpinner, DB_wind dbWind, String previousDateString) {
    	Long previousDateLong = convertDateInStringToLong(previousDateString);
    	return populateDatesSpinner(datesSpinner, dbWind, previousDateLong);
    }
    
    /**
     * Without a database, the list holds only routing times, extra times and the previous date.
     */
    public static int populateDatesSpinner(Spinner datesSpinner, long previousDateLong) {
    	return populateDatesSpinner(datesSpinner, null, previousDateLong);
    }
    
    /**
     * Returns the spinner position of previousDateLong, -1 when it is absent, or 0 if formatting
     * fails.
     */
    public static int populateDatesSpinner(Spinner datesSpinner, DB_wind dbWind, Long previousDateLong) {
    	String[] entries = null;
    	int index = 0;
    	
    	Context appContext = SailGribApp.getAppContext();
        SharedPreferences loadedSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    	long[] allTimes = null;
    	long[] dates = null;
    	ArrayList<Long> datesEveryHour = null;
    	ArrayList<Long> routingTimesArrList = new ArrayList<Long>();
    	Cursor temp_cursor;
    	if (dbWind != null) {
    		temp_cursor = dbWind.getDates();
    		// Each row's datetimenr column is read as epoch millis, in cursor order.
    		int datetimenrid = temp_cursor.getColumnIndex("datetimenr");
    		
    		int count = temp_cursor.getCount();
    		dates = new long[count];
    		
    		if (temp_cursor.moveToFirst()) {
    			index = 0;
    			do {
    				dates[index] = temp_cursor.getLong(datetimenrid); 
                    index++;
                } while (temp_cursor.moveToNext());
    		}
    		temp_cursor.close();
    		// The count check keeps dates[0] from being read on an empty cursor. With a first date
    		// of 00:00 UTC, this adds 00:00 through 23:00 of that day.
    		if (loadedSharedPreferences.getBoolean("show_every_hour_first_day", false) && count > 0) {
    			// add dates every hour on the first day
    			datesEveryHour = new ArrayList<Long>();
    			DateTime firstDate  = new DateTime(dates[0],DateTimeZone.UTC);
    			int hours = 24;
    			for (int i = 0; i < hours; i++) {
    				DateTime nextDateTime = new DateTime(firstDate.plusHours(i));
    				datesEveryHour.add(nextDateTime.getMillis());
    			}
    		}
		} 
    	
        // The preference holds comma-separated routing file names, read from the routing folder
        // under the app base path.
        String[] routingFiles = loadedSharedPreferences.getString("loaded_routing_files", "").split(",");

    	// A value of one character or fewer is skipped.
    	if (loadedSharedPreferences.getString("loaded_routing_files", "").length() > 1) {
    		for (int i = 0; i < routingFiles.length; i++) {
    			String routingFile = routingFiles[i];
    			File routingKML = new File(SailGribApp.getAppBasePath() +"/sailgrib/routing/"+routingFile);
    			RoutingKmlFileReader kmlReader = new RoutingKmlFileReader();
    			long[] times = kmlReader.getRouting(routingKML).getTimes();
    			for (int j = 0; j < times.length; j++) {
    				long time = times[j];
    				// Only positive routing times are kept.
    				if (time > 0) {
    					routingTimesArrList.add(time);
    				}
    			}
    		}
    	} 
    	boolean atlasLoaded = loadedSharedPreferences.getBoolean("current_atlas_loaded", false);
    	boolean showAltases = loadedSharedPreferences.getBoolean("show_current_atlases", true);
    	boolean showExtraTimes = loadedSharedPreferences.getBoolean("show_extra_times", false);
    	// Clamps keep the step at least 10 minutes and the span at most 240 hours.
    	int extraTimesIncrement = Math.max(10, loadedSharedPreferences.getInt("show_extra_times_increment_minutes", 60));
    	int extraTimesHours = Math.min(240, loadedSharedPreferences.getInt("show_extra_times_max_hours", 24));

    	ArrayList<Long> tidesEveryXMinutes = null;
    	if (showExtraTimes && showAltases && atlasLoaded) {
    		tidesEveryXMinutes = new ArrayList<Long>();
    		// These extra times start at the current moment, not at a database date.
    		DateTime firstDate = new DateTime(DateTimeZone.UTC);
    		// Includes both ends: 24 hours at 60 minutes gives 24*60/60+1 = 25 times, and 240
    		// hours at 10 minutes gives 1441.
    		int totalIterations = extraTimesHours * 60 / extraTimesIncrement + 1;
    		for (int i = 0; i < totalIterations; i++) {
    			DateTime nextDateTime = new DateTime(firstDate.plusMinutes(i * extraTimesIncrement));
    			tidesEveryXMinutes.add(nextDateTime.getMillis());
    		}
    	}
    	
    	ArrayList<Long> datesArrList = new ArrayList<Long>();
    	if (dates != null)
	    	for (int i = 0; i < dates.length; i++) {
	    			datesArrList.add(dates[i]);
	    	}
	    // Adding the previous date keeps the user's selection available even when no source
	    // contains it.
	    if (previousDateLong > 0)
	    		datesArrList.add(previousDateLong); // previous date not necessarily in the list of available dates
    	if (datesEveryHour != null)
        	for (int i = 0; i < datesEveryHour.size(); i++) {
        			datesArrList.add(datesEveryHour.get(i));
        	}
        	
    	if (routingTimesArrList != null)
        	for (int i = 0; i < routingTimesArrList.size(); i++) {
        			datesArrList.add(routingTimesArrList.get(i));
        	}
    	
    	if (tidesEveryXMinutes != null)
        	for (int i = 0; i < tidesEveryXMinutes.size(); i++) {
        			datesArrList.add(tidesEveryXMinutes.get(i));
        	}
    	
    	allTimes = convertLongs(datesArrList);
    	// Sorting orders the entries and lets removeDuplicate catch every repeat.
    	Arrays.sort(allTimes);
    	
		allTimes = removeDuplicate(allTimes);
		
		// Only positive values get an entry, so the zero padding left by removeDuplicate is
		// excluded.
		int entriesLength = 0;
		
		for (int i = 0; i < allTimes.length; i++)
    		if (allTimes[i] > 0)
    			entriesLength++;
		
		entries = new String[entriesLength];

		String language = Locale.getDefault().getISO3Language();
		List<String> languages = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
    	DateTimeZone zone = DateTimeZone.getDefault();
    	boolean useGmt = loadedSharedPreferences.getBoolean("use_gmt",false);
    	// Formats the first entriesLength sorted values, using the same zone and locale choices as
    	// convertLongDateToDateInString.
    	for (int i = 0; i < entriesLength ; i++) {
    		try {
    			if (allTimes[i] > 0) {
    				if (useGmt) {
    					if (languages.contains(language)) 
    						entries[i] = UTC_FORMATTER.withZone(DateTimeZone.UTC).withLocale(Locale.getDefault()).print(allTimes[i]);
    					else
    						entries[i] = UTC_FORMATTER.withZone(DateTimeZone.UTC).withLocale(Locale.US).print(allTimes[i]);
    				} else {
    					if (languages.contains(language))
    						entries[i] = LOCAL_FORMATTER.withZone(zone).withLocale(Locale.getDefault()).print(allTimes[i]);
    					else
    						entries[i] = LOCAL_FORMATTER.withZone(zone).withLocale(Locale.US).print(allTimes[i]);
    				}
    			}
    		} catch(IllegalArgumentException e) {
    			Log.e("com.sailgrib.Grib", "IllegalArgumentException: "+e.getMessage(), e);
    			LOG.error("Grib CreateOverlay, IllegalArgumentException: "+e.getMessage());
    			// Returns before setAdapter, so the spinner keeps whatever adapter it had.
    			return 0;
    		}
    	}
    
		// spinner item layout chosen from the font size preference
        int fontSizeId = Integer.parseInt(loadedSharedPreferences.getString("font_size_int", "1"));
        // The regular layout is the default and also covers any font size value other than 0, 1 or
        // 2.
        int layoutId = R.layout.msimple_spinner_item_red;
        switch (fontSizeId) {
        case 0: 
        	layoutId = R.layout.msimple_spinner_item_red_small;
        	break;
        case 1: 
        	layoutId = R.layout.msimple_spinner_item_red;
        	break;
        case 2:
        	layoutId = R.layout.msimple_spinner_item_red_large;
        	break;
        }
        ArrayAdapter dateAdapter = new ArrayAdapter(appContext, layoutId, entries);
        dateAdapter.setDropDownViewResource(R.layout.msimple_spinner_dropdown_item);
        
        // The adapter is installed before the index search; the caller uses the returned index to
        // select an item.
        datesSpinner.setAdapter(dateAdapter);
			
		// Stays -1 if the previous date is not among the entries.
		index = -1;
    	// Finds the index of the previous date
    	if (allTimes.length > 0) {
    		int i = 0;
    		// Stops at the first match, and after deduplication there is at most one.
    		while ((i < entriesLength) && (index == -1)) {
    			if (allTimes[i] == previousDateLong) {
    				index = i;
    			}
    			i++;
    		}
    	}
    	return index;


    }


}
