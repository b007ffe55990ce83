/*
 * Builds an Excel workbook that summarises one weather-routing run, using the jxl library. write()
 * creates the file with two sheets, fills the shared cell formats, then calls writeSummarySheet
 * and writeWaypointsSheet and saves. The summary sheet combines figures from the RoutingRun with
 * routing settings read from the app's default SharedPreferences, and the waypoint sheet has one
 * row per leg of the best route from the last isochrone. Every cell goes through the small
 * write*Cell, writeDate, writeTime and writeDateTime helpers, which rely on the format fields that
 * write() sets, so they only work after write() has started.
 */
package com.valtarel.weather_routing.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;
import com.valtarel.weather_routing.RoutingRun;
import com.valtarel.weather_routing.WaypointRouting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jxl.SheetSettings;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Holds the route name, the run to export, the output path and the cell formats that write()
 * shares with the sheet writers.
 */
public class ExcelFileWriter{
	
	/**
	 * Font used by both centredTextFormat and textFormat; it is created in write().
	 */
	public WritableFont timesFont;	
	/**
	 * These formats stay null until write() assigns them, so any write*Cell call made before
	 * write() passes a null format to jxl.
	 */
	public WritableCellFormat centredTextFormat;	
	public WritableCellFormat headerFormat;	
	public WritableCellFormat integerFormat;
	public WritableCellFormat floatFormat;	
	public WritableCellFormat percentFormat;
	public WritableCellFormat textFormat;	
	public WritableCellFormat dateTimeFormat;
	public WritableCellFormat dateFormat;
	public WritableCellFormat timeFormat;
	/**
	 * Must be set through setOutputFile before write(), because write() builds a File from this
	 * path and new File(null) throws NullPointerException.
	 */
	public String outputFile;
	/**
	 * Source of the isochrones, the start and end times, the sailed and motoring distances and the
	 * wind statistics that the sheets show.
	 */
	public RoutingRun routingRun;
	public String routeName;
	public int counter=0;
	
	/*
	 * Constructor: just set the route name and routingRun
	 */
	public ExcelFileWriter(String routeName, RoutingRun routingRun) {

		// Only stores the references; formats and the output file are set up later.
		this.routingRun = routingRun;
		this.routeName = routeName;
	}

	/*
	 * writeDate
	 * 
	 * Convenience routine to format a date
	 * 
	 */
	public final void writeDate(WritableSheet sheet, 
			  int column, 
			  int row,
			  Long longDate)
			  throws WriteException{
		
		//Create a calendar object and set the date to the one given in parameter
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(longDate);
		//Convert the calendar to a date
		Date date = calendar.getTime();		
		// The Date holds the same instant as the millisecond value passed in; dateFormat shows
		// only day, month and year, so the time part is hidden but still kept in the cell.
		sheet.addCell(new DateTime (column, row, date, dateFormat));
	}

	/*
	 * writeDateTime
	 * 
	 * Convenience routine to format a date and the time
	 * 
	 */
	public final void writeDateTime(WritableSheet sheet, 
			  int column, 
			  int row,
			  Long longDate)
			  throws WriteException{
		
		//Create a calendar object and set the date to the one given in parameter
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(longDate);
		//Convert the calendar to a date
		Date date = calendar.getTime();
		
		// dateTimeFormat shows the full "dd MMM yyyy HH:mm:ss" pattern, which the waypoint sheet
		// uses in its first column.
		sheet.addCell(new DateTime (column, row, date, dateTimeFormat));
	}
	
	/**
	 * Takes a double so callers can pass bearings and angles directly; the "#" pattern shows the
	 * value with no decimal places while the cell keeps the full number.
	 */
	public final void writeIntegerCell(WritableSheet sheet, 
			                      int column, 
			                      int row,
			                      double data)
			                      throws WriteException{
		jxl.write.Number number = new jxl.write.Number(column, row, data, integerFormat);
		sheet.addCell(number);		
	}

	/**
	 * Uses jxl's built-in FLOAT number format, centred, for distances, speeds and coordinates.
	 */
	public final void writeFloatCell(WritableSheet sheet, 
            int column, 
            int row,
            double data)
            throws WriteException{
		jxl.write.Number number = new jxl.write.Number(column, row, data, floatFormat);
		sheet.addCell(number);		
	}

	/**
	 * Header cells are bold white Times text on blue-grey, wrapped and centred with thin borders
	 * on all sides; the waypoint sheet uses them for its first row.
	 */
	public final void writeHeaderCell(WritableSheet sheet, 
			                     int column, 
			                     int row,
			                     String data)
			                     throws WriteException{
		Label label = new Label(column, row, data, headerFormat);
		sheet.addCell(label);		
	}

	/**
	 * centredTextFormat and textFormat are set up the same way in write() (Times 10, centred), so
	 * this and writeTextCell give the same look.
	 */
	public final void writeCentredCell(WritableSheet sheet, 
			                      int column, 
			                      int row,
			                      String data)
			                     throws WriteException{
		Label label = new Label(column, row, data, centredTextFormat);
		sheet.addCell(label);		
	}

	public final void writeTextCell(WritableSheet sheet, 
			                   int column, 
			                   int row,
			                   String data)
			                   throws WriteException{
		Label label = new Label(column, row, data, textFormat);
		sheet.addCell(label);		
	}

	/**
	 * Expects a fraction, not a whole percentage: 0.85 shows as 85.0% under the "0.0%" pattern, so
	 * callers divide stored percentages by 100 first.
	 */
	public final void writePercentCell(WritableSheet sheet, 
            int column, 
            int row,
            double data)
            throws WriteException{
		jxl.write.Number number = new jxl.write.Number(column, row, data, percentFormat);
		sheet.addCell(number);		
	}

	/**
	 * Same as writeDate except that timeFormat shows only HH:mm:ss, so the summary can put a date
	 * and a time side by side.
	 */
	public final void writeTime(WritableSheet sheet, 
			  int column, 
			  int row,
			  Long longDate)
			  throws WriteException{
		
		//Create a calendar object and set the date to the one given in parameter
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(longDate);
		//Convert the calendar to a date
		Date date = calendar.getTime();		
		sheet.addCell(new DateTime (column, row, date, timeFormat));
	}

	/**
	 * Returns the input minus the default time zone's raw offset, and minus its DST savings when
	 * the shifted instant falls in daylight time. Example: in a zone at UTC+1 with no DST, 12:00
	 * UTC becomes 11:00 UTC.
	 */
	public final long toLocalMillis (long epochLoxodromeMillis){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(epochLoxodromeMillis);
		TimeZone tz = calendar.getTimeZone();
		calendar.setTimeZone(tz);
		// The raw offset is subtracted before the DST check, so inDaylightTime is tested on the
		// shifted instant, not on the original one.
		calendar.add(Calendar.MILLISECOND, -1 * tz.getRawOffset());
		if(tz.inDaylightTime(calendar.getTime())){
			calendar.add(Calendar.MILLISECOND, -1 * calendar.getTimeZone().getDSTSavings());
		}
		return calendar.getTimeInMillis() ;
	}

	/*
	 * writeSummarySheet():
	 * 		Write the summary sheet
	 */
	public final void writeSummarySheet(WritableSheet sheet)
						  throws WriteException{

		//We need access to resources so that the app can be independent of the language
		Context context = SailGribApp.getAppContext();
		
	    // The summary reads the start and end points, the GRIB file, the polar and all routing
	    // options from the default shared preferences, not from the RoutingRun.
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	    
	    // Needs at least two isochrones; with zero or one, nothing is written and the Summary
	    // sheet stays empty.
	    if (routingRun.getIsochrones().size() - 1  > 0 ){
		    // The coordinates are stored as degree-minute strings; they are converted to decimal
		    // for the distance and bearing, while rows 7 and 8 show the strings as they were
		    // stored.
		    String startLatitude = sharedPref.getString("start_latitude", "");
		    String startLongitude = sharedPref.getString("start_longitude", "");
			String endLatitude = sharedPref.getString("end_latitude", "");
			String endLongitude = sharedPref.getString("end_longitude", "");
			double startlatitude = GeoMath.convertLatitudeDegMinToDecimal(startLatitude);
			double startlongitude = GeoMath.convertLongitudeDegMinToDecimal(startLongitude);
			double endlatitude = GeoMath.convertLatitudeDegMinToDecimal(endLatitude);
			double endlongitude = GeoMath.convertLongitudeDegMinToDecimal(endLongitude);
			double overallSailedDistance;
			long startTimeMillis;
			long endTimeMillis;
			long durationMillis;
			double averageSog;
			double gcDistance;
			double loxodromeBearing;
			
			startTimeMillis  = routingRun.getStartTimeMilli();				// Time in millis
			endTimeMillis    = routingRun.getEndTimeMilli(); 				// Time in millis

			durationMillis = endTimeMillis - startTimeMillis;
			overallSailedDistance = routingRun.getOverallSailedDistance();
			// Gives distance per hour. Example: 120 sailed over 72,000,000 ms (20 h) gives 120 /
			// 72,000,000 * 3,600,000 = 6. If start and end times are equal, the double division
			// yields Infinity, or NaN when the distance is also 0, and no exception is thrown.
			averageSog = (overallSailedDistance / durationMillis) * 3600 * 1000;
			
			gcDistance = GeoMath.distance(startlatitude, startlongitude, endlatitude, endlongitude);
			loxodromeBearing = GeoMath.loxo_bearing(startlatitude, startlongitude, endlatitude, endlongitude);
			
			// true wind data
			double maxTrueWindSpeed = routingRun.getMaxTrueWindSpeed();
			double minTrueWindSpeed = routingRun.getMinTrueWindSpeed();
			double avgTrueWindSpeed = routingRun.getAvgTrueWindSpeed();
			double maxTrueWindDirection = routingRun.getMaxTrueWindDirection();
			double minTrueWindDirection = routingRun.getMinTrueWindDirection();
			double avgTrueWindDirection = routingRun.getAvgTrueWindDirection();
			double avgSurfaceWindAngle = routingRun.getAvgSurfaceWindAngle();

			// boat
			
			File appBasePath = SailGribApp.getAppBasePath();
			String absolutePath = appBasePath.getAbsolutePath();
			String gribFileName = sharedPref.getString("wind_gribfile_name", "");
			// String.replace removes every occurrence of the app base path, so "/base/gribs/a.grb"
			// with base "/base" is shown as "/gribs/a.grb".
			gribFileName = gribFileName.replace(absolutePath, "");
			String polar = sharedPref.getString("polar", "");
			
			// Efficiencies are stored as whole-number percentage strings; Double.parseDouble
			// throws NumberFormatException if a stored value is not numeric.
			double low_wind_eff = Double.parseDouble(sharedPref.getString("low_wind_efficiency", "100"));
			double high_wind_eff = Double.parseDouble(sharedPref.getString("high_wind_efficiency", "100"));
			double night_eff_loss = Double.parseDouble(sharedPref.getString("night_efficiency_loss", "0"));
			boolean mixedRouting = sharedPref.getBoolean("mixed_routing", false);

			double mixedRoutingSpeedLimit = Double.parseDouble(sharedPref.getString("mixed_routing_speed_limit", "0"));
			double mixedRoutingMotoringSpeed = Double.parseDouble(sharedPref.getString("mixed_routing_motoring_speed", "6"));
			double motoringDistance = routingRun.getMotoringDistance();
			// Time needed to cover the motoring distance at the configured motoring speed.
			// Example: 12 at speed 6 gives 2 h, or 7,200,000 ms.
			double motoringTime = motoringDistance / mixedRoutingMotoringSpeed * 3600 * 1000; //in millis
			
			boolean windLimit = sharedPref.getBoolean("wind_limits", false);
			
			double minWindLimitUp = Double.parseDouble(sharedPref.getString("min_wind_limit_up", "0"));
			double minWindLimitDown = Double.parseDouble(sharedPref.getString("min_wind_limit_down", "0"));
			double maxWindLimitUp = Double.parseDouble(sharedPref.getString("max_wind_limit_up", "60"));
			double maxWindLimitDown = Double.parseDouble(sharedPref.getString("max_wind_limit_down", "60"));
			
			double minWindAngleLimitUp = Double.parseDouble(sharedPref.getString("min_wind_angle_limit_up", "0"));
			double maxWindAngleLimitDown = Double.parseDouble(sharedPref.getString("max_wind_angle_limit_down", "180"));
			
			double gribWindSpeedMultiplier =  Double.parseDouble(sharedPref.getString("grib_wind_speed_multiplier", "100"));

			boolean landAvoidance = sharedPref.getBoolean("land_avoidance", true);
	        // Picks the localised yes or no wording for land avoidance, which defaults to on when
	        // the preference is absent.
	        String landAvoidanceStr = context.getString(R.string.weatherrouting_show_route_land_avoidance_true);
	        if (!landAvoidance){
	        	landAvoidanceStr = context.getString(R.string.weatherrouting_show_route_land_avoidance_false);
	        }
			
			String shapeFileDesc = sharedPref.getString("shoreline_shapefile_desc", "");

			// Currents
			boolean use_currents = sharedPref.getBoolean("use_current", false);
			boolean atlas_currents = sharedPref.getBoolean("atlas_current", false);
			boolean grib_currents = sharedPref.getBoolean("grib_current", false);
			
			String current_gribfilename = sharedPref.getString("grib_current_file", "");
			// Parsed with Integer.parseInt, so a stored value with a decimal point throws
			// NumberFormatException, unlike the double settings above.
			int current_speed_multiplier = Integer.parseInt(sharedPref.getString("current_speed_multiplier", "100"));
			
			//Set column widths
			sheet.setColumnView(0, 20);
			sheet.setColumnView(1, 13);
			sheet.setColumnView(2, 13);
			sheet.setColumnView(3, 8);
			sheet.setColumnView(4, 13);
			
			//Header
			String cellValue = context.getString(R.string.weatherrouting_excel_summary_route_name);
			// Fixed layout: rows 0 to 28 always sit at these positions, and every row after them
			// is placed through the running index below.
			writeCentredCell(sheet, 0, 0, cellValue);
			writeCentredCell(sheet, 1, 0, this.routeName);
			
			//Start and end time
			writeCentredCell(sheet, 1, 2, context.getString(R.string.weatherrouting_excel_summary_date));
			writeCentredCell(sheet, 2, 2, context.getString(R.string.weatherrouting_excel_summary_time));
			writeCentredCell(sheet, 0, 3, context.getString(R.string.weatherrouting_excel_summary_start));
			// Start and finish pass through toLocalMillis before writing, and the date and time
			// cells take the same shifted value.
			writeDate(sheet, 1, 3, toLocalMillis(startTimeMillis));
			writeTime(sheet, 2, 3, toLocalMillis(startTimeMillis));
			writeCentredCell(sheet, 0, 4, context.getString(R.string.weatherrouting_excel_summary_finish));
			writeDate(sheet, 1, 4, toLocalMillis(endTimeMillis));
			writeTime(sheet, 2, 4, toLocalMillis(endTimeMillis));
			writeCentredCell(sheet, 0, 5, context.getString(R.string.weatherrouting_excel_summary_duration));
			// Duration is written as text from formatDuration, so it cannot be used in spreadsheet
			// arithmetic.
			writeCentredCell(sheet, 1, 5, (formatDuration(durationMillis)));

			//From
			writeCentredCell(sheet, 0, 7, context.getString(R.string.weatherrouting_excel_summary_from));
			writeCentredCell(sheet, 1, 7, startLatitude);
			writeCentredCell(sheet, 2, 7, startLongitude);

			//To
			writeCentredCell(sheet, 0, 8, context.getString(R.string.weatherrouting_excel_summary_to));
			writeCentredCell(sheet, 1, 8, endLatitude);
			writeCentredCell(sheet, 2, 8, endLongitude);

			//Distance
			writeCentredCell(sheet, 0, 10, context.getString(R.string.weatherrouting_excel_summary_total_dog));
			writeFloatCell(sheet, 1, 10, overallSailedDistance);
			writeCentredCell(sheet, 0, 11, context.getString(R.string.weatherrouting_excel_summary_average_sog));
			writeFloatCell(sheet, 1, 11, averageSog);
			writeCentredCell(sheet, 0, 12, context.getString(R.string.weatherrouting_excel_summary_rhumb_line_bearing));
			// The bearing goes through the integer format, so it shows as whole degrees while the
			// cell keeps the full value.
			writeIntegerCell(sheet, 1, 12, loxodromeBearing);
			writeCentredCell(sheet, 0, 13, context.getString(R.string.weatherrouting_excel_summary_great_circle_distance));
			writeFloatCell(sheet, 1, 13, gcDistance);
			
			//Conditions
			writeCentredCell(sheet, 1, 15, context.getString(R.string.weatherrouting_excel_summary_max));
			writeCentredCell(sheet, 2, 15, context.getString(R.string.weatherrouting_excel_summary_min));
			writeCentredCell(sheet, 3, 15, context.getString(R.string.weatherrouting_excel_summary_average));

			writeCentredCell(sheet, 0, 16, context.getString(R.string.weatherrouting_excel_summary_wind_speed));
			writeFloatCell(sheet, 1, 16, maxTrueWindSpeed);
			writeFloatCell(sheet, 2, 16, minTrueWindSpeed);
			writeFloatCell(sheet, 3, 16, avgTrueWindSpeed);
			
			writeCentredCell(sheet, 0, 17, context.getString(R.string.weatherrouting_excel_summary_wind_direction));
			writeIntegerCell(sheet, 1, 17, maxTrueWindDirection);
			writeIntegerCell(sheet, 2, 17, minTrueWindDirection);
			writeIntegerCell(sheet, 3, 17, avgTrueWindDirection);
			
			//Boat polar
			writeCentredCell(sheet, 0, 19, context.getString(R.string.weatherrouting_excel_summary_boat_polar));
			writeCentredCell(sheet, 1, 19, polar);
			
			writeCentredCell(sheet, 0, 20, context.getString(R.string.weatherrouting_excel_summary_polar_efficiency));
			writeCentredCell(sheet, 1, 20, context.getString(R.string.weatherrouting_excel_summary_low_wind));
			writeCentredCell(sheet, 2, 20, context.getString(R.string.weatherrouting_excel_summary_high_wind));
			// Divided by 100 because writePercentCell expects a fraction.
			writePercentCell(sheet, 1, 21, low_wind_eff/100);
			writePercentCell(sheet, 2, 21, high_wind_eff/100);

			writeCentredCell(sheet, 0, 23, context.getString(R.string.weatherrouting_excel_summary_night_efficiency_loss));
			writePercentCell(sheet, 1, 23, night_eff_loss/100);
			
			// GRIB file
			writeCentredCell(sheet, 0, 25, context.getString(R.string.weatherrouting_excel_summary_wind_grib));
			writeTextCell(sheet, 1, 25, gribFileName);
			writeCentredCell(sheet, 0, 26, context.getString(R.string.weatherrouting_excel_summary_grib_wind_speed_multiplier));
			writePercentCell(sheet, 1, 26, gribWindSpeedMultiplier/100);
			
			// Use Current ?
			writeCentredCell(sheet, 0, 28, context.getString(R.string.weatherrouting_excel_summary_use_current));
			if(use_currents){
				writeTextCell(sheet, 1, 28, context.getString(R.string.weatherrouting_excel_summary_yes));
			}else{
				writeTextCell(sheet, 1, 28, context.getString(R.string.weatherrouting_excel_summary_no));
			}
			// From here on, row positions depend on the options. Example: with currents on and
			// both atlas and GRIB currents enabled, rows 29 to 31 are used and land avoidance
			// lands on row 33; with currents off it lands on row 30.
			int index = 29;
			//Currents file, if any
			if(use_currents){
				writeCentredCell(sheet, 0, index, context.getString(R.string.weatherrouting_excel_summary_current_speed_multiplier));
				writePercentCell(sheet, 1, index++, current_speed_multiplier/100.0);
				if(atlas_currents){
					writeCentredCell(sheet, 0, index, context.getString(R.string.weatherrouting_excel_summary_current_atlas));
					writeTextCell(sheet, 1, index++, context.getString(R.string.weatherrouting_excel_summary_yes));
				}
				if(grib_currents){
					writeCentredCell(sheet, 0, index, context.getString(R.string.weatherrouting_excel_summary_current_grib));
					writeTextCell(sheet, 1, index++, current_gribfilename);
				}
			}
			// Leaves one blank row between the current block and land avoidance.
			index++;
			//Land avoidance
			writeCentredCell(sheet, 0, index, context.getString(R.string.weatherrouting_excel_summary_land_avoidance));
			writeCentredCell(sheet, 1, index++, landAvoidanceStr);

			//shoreline
			writeCentredCell(sheet, 0, index, context.getString(R.string.weatherrouting_excel_summary_shoreline));
			// The shoreline description is shown only when land avoidance is on; otherwise the
			// localised "none" text is written.
			if(landAvoidance){
				writeCentredCell(sheet, 1, index++, shapeFileDesc);
			} else {
				writeCentredCell(sheet, 1, index++, context.getString(R.string.weatherrouting_excel_summary_none));				
			}
			
			//Mixed routing
			index++;
			writeCentredCell(sheet, 0, index++, context.getString(R.string.weatherrouting_excel_summary_mixed_routing));
			// The three labels are always written; savedIndex lets the values be written beside
			// them afterwards, only when mixed routing is on, without moving the rows that follow.
			int savedIndex = index;
			writeCentredCell(sheet, 0, index++, context.getString(R.string.weatherrouting_excel_summary_motoring_time));
			writeCentredCell(sheet, 0, index++, context.getString(R.string.weatherrouting_excel_summary_sailing_speed_limit));
			writeCentredCell(sheet, 0, index++, context.getString(R.string.weatherrouting_excel_summary_motoring_speed));

			if(mixedRouting){
				index = savedIndex;
				// Fractional milliseconds are dropped by the cast before formatting.
				writeCentredCell(sheet, 1, index++, formatDuration((long) motoringTime));
				writeIntegerCell(sheet, 1, index++, mixedRoutingSpeedLimit);
				writeIntegerCell(sheet, 1, index++, mixedRoutingMotoringSpeed);
			}

			// wind limits
			index++;
			writeCentredCell(sheet, 0, index++, context.getString(R.string.weatherrouting_excel_summary_wind_limits));
			// index was already advanced by the heading write, so index-1 puts the Min and Max
			// column titles on the heading row.
			writeCentredCell(sheet, 1, index-1, context.getString(R.string.weatherrouting_excel_summary_min));
			writeCentredCell(sheet, 2, index-1, context.getString(R.string.weatherrouting_excel_summary_max));
			
			// Row positions are saved so the values below can be filled in after all labels are
			// placed.
			int upwindIndex = index;
			writeCentredCell(sheet, 0, index++, context.getString(R.string.weatherrouting_excel_summary_upwind));
			int downwindIndex = index;
			writeCentredCell(sheet, 0, index++, context.getString(R.string.weatherrouting_excel_summary_downwind));
			int minWindAngleIndex = index;
			writeCentredCell(sheet, 0, index++, context.getString(R.string.weatherrouting_excel_summary_min_upwind_angle));

			// Speed limits are shown only when wind limits are enabled; otherwise the upwind and
			// downwind rows keep only their labels.
			if(windLimit){
				writeIntegerCell(sheet, 1, upwindIndex, minWindLimitUp);
				writeIntegerCell(sheet, 2, upwindIndex, maxWindLimitUp);
				writeIntegerCell(sheet, 1, downwindIndex, minWindLimitDown);
				writeIntegerCell(sheet, 2, downwindIndex, maxWindLimitDown);
			}
			// Angle limits are written only when they differ from the defaults of 0 and 180; the
			// downwind angle goes in the row after the minimum upwind angle row.
			if(minWindAngleLimitUp > 0){
				writeIntegerCell(sheet, 1, minWindAngleIndex, minWindAngleLimitUp);
			}
			if(maxWindAngleLimitDown < 180){
				writeIntegerCell(sheet, 1, minWindAngleIndex + 1, maxWindAngleLimitDown);
			}
		}
	}
	
	/*
	 * writeWaypointsSheet():
	 * 		Write The waypoints sheet (sheet 2)	
	 */
	public final void writeWaypointsSheet(WritableSheet sheet) throws WriteException{
		
		// Columns not set explicitly get width 12; column 0 is widened to fit the date-time text.
		SheetSettings ss = sheet.getSettings();
		ss.setDefaultColumnWidth(12);

		// Table Header
		sheet.setColumnView(0, 20);
		sheet.setRowView(0, 600, false);
		// Freezes the first row and first column so the header and the time of each leg stay
		// visible while scrolling.
		ss.setHorizontalFreeze(1);
		ss.setVerticalFreeze(1);

		//We need access to resources so that the app can be independent of the language
		Context context = SailGribApp.getAppContext();

		int colIndex = 0;
		int rowIndex = 0;

		// Writes 19 header columns; the last four reuse the latitude and longitude titles because
		// those columns repeat the same positions as decimal numbers.
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_loop_timenr));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_lat1));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_lng1));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_lat2));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_lng2));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_course_over_ground));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_speed_over_ground));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_distance_over_ground));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_true_wind_speed));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_true_wind_direction));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_surface_wind_angle));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_dist_to_finish));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_is_motoring));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_current_speed));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_current_direction));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_lat1));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_lng1));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_lat2));
		writeHeaderCell(sheet, colIndex++, rowIndex , context.getString(R.string.weatherrouting_excel_waypoints_lng2));
		
		//Parse the isochrones 
		ArrayList<WaypointRouting> bestRouteWPs = routingRun.getIsochrones().size() < 1 ? new ArrayList<WaypointRouting>()
				: routingRun.getIsochrones().get(routingRun.getIsochrones().size() - 1).getBestRoutePointsWithTackGybe();
		rowIndex = 0;
		// Each row describes the leg from point i to point i+1, so n points give n-1 rows; an
		// empty list gives size()-1 = -1 and a single point gives 0, and no rows are written in
		// either case.
		while (rowIndex < bestRouteWPs.size() - 1){
			
			WaypointRouting wp = bestRouteWPs.get(rowIndex);
	
			colIndex = 0;				
			// Incrementing before writing keeps row 0 for the header and puts leg i on row i+1; it
			// also makes bestRouteWPs.get(rowIndex) the end point of the leg.
			rowIndex++;
			
			writeDateTime(sheet, colIndex++, rowIndex, toLocalMillis(wp.getTimenr()));
			writeCentredCell(sheet, colIndex++, rowIndex, GeoMath.convertLatitudeDectoDegMin(wp.getLatitude()));
			writeCentredCell(sheet, colIndex++, rowIndex, GeoMath.convertLongitudeDectoDegMin(wp.getLongitude()));
			writeCentredCell(sheet, colIndex++, rowIndex, GeoMath.convertLatitudeDectoDegMin(bestRouteWPs.get(rowIndex).getLatitude()));
			writeCentredCell(sheet, colIndex++, rowIndex, GeoMath.convertLongitudeDectoDegMin(bestRouteWPs.get(rowIndex).getLongitude()));
			writeIntegerCell(sheet, colIndex++, rowIndex, wp.getCourseOverGround());
			writeFloatCell(sheet, colIndex++, rowIndex, wp.getSpeedOverGround());
			writeFloatCell(sheet, colIndex++, rowIndex, wp.getDistanceOverGround());	
			writeFloatCell(sheet, colIndex++, rowIndex, wp.getTrueWindSpeed());
			writeIntegerCell(sheet, colIndex++, rowIndex, wp.getTrueWindDirection());
			writeIntegerCell(sheet, colIndex++, rowIndex, wp.getSurfaceWindAngle());
			// Distance to finish adds the remaining route distance to this point's distance to its
			// waypoint.
			writeFloatCell(sheet, colIndex++, rowIndex, wp.getRemDistToRouteEnd() + wp.getDistToWaypoint());  // dist to route finish
			writeIntegerCell(sheet, colIndex++, rowIndex, wp.getIsMotoring()); // is_motoring
			writeFloatCell(sheet, colIndex++, rowIndex, wp.getCurrentSpeed()); // Current speed 
			writeIntegerCell(sheet, colIndex++, rowIndex, wp.getCurrentDirection()); // current direction
			
			// Decimal versions of the same start and end positions, so the coordinates can be used
			// in calculations.
			writeFloatCell(sheet, colIndex++, rowIndex, wp.getLatitude());	
			writeFloatCell(sheet, colIndex++, rowIndex, wp.getLongitude());	
			writeFloatCell(sheet, colIndex++, rowIndex, bestRouteWPs.get(rowIndex).getLatitude());	
			writeFloatCell(sheet, colIndex++, rowIndex, bestRouteWPs.get(rowIndex).getLongitude());	
		}	
	}
	
	/*
	 * formatDuration():
	 * 		Format a duration as days, hours and minutes
	 */	
	public final String formatDuration (long millis){
		
		//We need access to resources so that the app can be independent of the language
		Context context = SailGribApp.getAppContext();
		
		//Find out how many days, hours and minutes, minutes rounded off to the nearest minute
		
		long days = millis/24/3600/1000;
		// Whole days and hours are taken by truncation, and the larger units are then subtracted
		// out to leave the remainder.
		long hours = millis/3600/1000 - days * 24;
		// Adding 29,999 ms rounds to the nearest minute, with exactly 30 s rounding down. Example:
		// 90,061,000 ms gives 1 day, 1 hour and (90,090,999 / 60,000 = 1501) - 60 - 1440 = 1
		// minute.
		long minutes = (millis + 29999)/60/1000 - hours * 60 - days * 1440;
		
		// Rounding can reach 60 minutes. Example: 3,599,700 ms gives 0 hours and 60 minutes, which
		// becomes 1 hour and 0 minutes.
		if (minutes ==60){
			hours++;
			minutes = 0;
		}
		// The minute carry can push hours to 24. Example: 86,399,700 ms gives 23 h and 60 min,
		// then 24 h, then 1 day and 0 hours.
		if (hours ==24){
			days++;
			hours = 0;
		}
		// Zero components are left out, so 0 ms gives an empty string; the localised unit text is
		// appended straight after each number with no separator added here.
		String duration = "";
		//Days to string, plural if more than 1
		if (days>0 && days < 2){
			duration = duration + days + context.getString(R.string.weatherrouting_show_route_day);
		} else if (days>0 && days > 1){
			duration = duration + days +context.getString(R.string.weatherrouting_show_route_days);			
		}
		//Hours to string, plural if more than 1
		if (hours>0 && hours < 2){
			duration = duration +  hours + context.getString(R.string.weatherrouting_show_route_hour);
		} else if (hours>0 && hours > 1){
			duration = duration +  hours + context.getString(R.string.weatherrouting_show_route_hours);			
		}
		//Minutes to string, plural if more than 1
		if (minutes > 0 && minutes < 2){
			duration = duration +  minutes + context.getString(R.string.weatherrouting_show_route_minute);
		}
		else if (minutes > 0 && minutes > 1){
			duration = duration +  minutes + context.getString(R.string.weatherrouting_show_route_minutes);
		}
		return duration;
	}
	
	/**
	 * Must be called before write(), which opens this path.
	 */
	public void setOutputFile(String outputFile) {
    	this.outputFile = outputFile;
    }

	/*
	 * write()
	 * 		Write the summary and waypoint sheets
	 */
	public void write() throws IOException, WriteException {

		//Create the workbook and the two sheets
	    WritableWorkbook workbook = Workbook.createWorkbook(new File(outputFile), new WorkbookSettings());
	    // The finally block closes the workbook even when a sheet writer or the save throws.
	    try {
	    // The sheets are created at indexes 0 and 1, which getSheet uses below.
	    workbook.createSheet("Summary", 0);
	    workbook.createSheet("WayPoints", 1);
	    
	    //Fonts and types
	    
	    timesFont = new WritableFont(WritableFont.TIMES, 10);
	    
	    centredTextFormat = new WritableCellFormat(timesFont);
	    centredTextFormat.setAlignment(Alignment.CENTRE);

	    headerFormat = new WritableCellFormat(new WritableFont(WritableFont.TIMES, 10, WritableFont.BOLD, false,
				UnderlineStyle.NO_UNDERLINE, Colour.WHITE));
		headerFormat.setWrap(true);
		headerFormat.setAlignment(Alignment.CENTRE);
		headerFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
		headerFormat.setBackground(Colour.BLUE_GREY);
		headerFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
	 
	    // The "#" pattern shows numbers with no decimal places.
	    NumberFormat nf = new NumberFormat("#");
		integerFormat = new WritableCellFormat(nf);
		integerFormat.setAlignment(Alignment.CENTRE);

	    floatFormat = new WritableCellFormat(NumberFormats.FLOAT);
		floatFormat.setAlignment(Alignment.CENTRE);

		// "0.0%" multiplies by 100 for display and shows one decimal place, matching the fraction
		// inputs of writePercentCell.
		NumberFormat pf = new NumberFormat("0.0%");
	    percentFormat = new WritableCellFormat(pf);
		percentFormat.setAlignment(Alignment.CENTRE);

		textFormat = new WritableCellFormat(timesFont);
		textFormat.setAlignment(Alignment.CENTRE);
		
		// Three date patterns for the full date-time, date-only and time-only cells.
		DateFormat dtf = new DateFormat("dd MMM yyyy HH:mm:ss");
		dateTimeFormat = new WritableCellFormat(dtf);

		DateFormat df = new DateFormat("dd MMM yyyy");
		dateFormat = new WritableCellFormat(df);
		
		DateFormat tf = new DateFormat("HH:mm:ss");
		timeFormat = new WritableCellFormat(tf);
		
		//Write first sheet summary sheet = summary of the run
		WritableSheet sheet = workbook.getSheet(0);
		writeSummarySheet(sheet);
		//write second sheet = waypoints 
		sheet = workbook.getSheet(1);
		writeWaypointsSheet(sheet);
		
		// Writes all sheets to outputFile in one pass; close() in finally then releases the file.
		workbook.write(); 
	    } finally {
		workbook.close();
	    }
	}	
}
