/*
 * Builds a meteogram table for one position. onCreate reads a GRIB file path and a
 * latitude/longitude from the launching Intent. Every onResume reads that file again, collects
 * forecast times from the wind database, optionally adds each hour of the first day and the
 * current time, and rebuilds two aligned tables from scratch. The left table holds a day header
 * per day and a time cell per row. The weather table holds a parameter header row per day,
 * followed by one data row per time, with columns only for parameters the database reports. When a
 * harbor lies within the configured distance, tide cells start as placeholders; TideLoadTask,
 * started last in onResume, computes the tide points off the UI thread and fills those cells by
 * counting rows and columns in the finished table.
 */
package com.valtarel.meteogram;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.valtarel.R;
import com.valtarel.paid.ConvertUnits;
import com.valtarel.paid.DB_wind;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.Grib;
import com.valtarel.paid.SailGribApp;
import com.valtarel.tide.TidePoint;
import com.valtarel.util.LocaleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MeteogramActivity extends AppCompatActivity {

	public static final String TAG = MeteogramActivity.class.getSimpleName();
	
	/**
	 * Created lazily in onResume and reused on later resumes; it supplies the forecast times and
	 * the list of parameter keys that decide which columns exist.
	 */
	public DB_wind mWind_db ;
	public double mLatitude;
	public double mLongitude;
	/**
	 * Sorted times, one per data row of the weather table; onResume replaces it on every resume,
	 * and TideLoadTask compares its own copy against it to detect a rebuild.
	 */
	public ArrayList<DateTime> mDateTimes;
	/**
	 * One entry per time when a harbor is in range: placeholders at first, then the list computed
	 * by TideLoadTask, which also replaces it when no harbor is in range.
	 */
	public ArrayList<TidePoint> mTidePoints;
	public String mGribFileName = "";
	/**
	 * Decides whether tide header cells and tide data cells are added; TideLoadTask reads it
	 * before touching those cells.
	 */
	public boolean mHarborInRange;
	/**
	 * Child index of the tide icon within each weather row; the tide text sits at the next index.
	 * It is set while a header row is built and read by TideLoadTask.
	 */
	public int mTideColumn = 0;
	public SharedPreferences mSettings ;
	public Locale mLocale;
	public DateTimeZone mTimeZone;
	/**
	 * Only assigned when the show_now setting is on; it is used both to insert the current time
	 * and to pick the yellow background of its time cell.
	 */
	public DateTime mNowTime ;
	/**
	 * Hours inserted by the first-day option; these time cells get the light grey background.
	 */
	public ArrayList<DateTime> mAddedTime;
	public Context mAppContext;
	/**
	 * Holds the last cell built by createHeaderView or createCellView; each call replaces it.
	 */
	public TextView mCellView;
	public TableLayout mWeatherTable;
	/**
	 * Text size in sp for every cell, read from raw_font_size (default 12) before any cell is
	 * created.
	 */
	public int mFontSize;
	
	@Override
	public void attachBaseContext(Context newBase) {
	    // Resources and strings of this activity resolve against the context that LocaleHelper
	    // returns here.
	    super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meteogram);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);


		// Application context used for toasts and resource lookups, including the drawable lookups
		// in TideLoadTask.
		mAppContext = SailGribApp.getAppContext();
		
		// Get SharedPreferences
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);

		
        // The caller must set all three extras; a missing key gives null for the file name and 0.0
        // for a coordinate. Without any extras the activity finishes, and finishing from onCreate
        // skips onResume.
        if (getIntent().getExtras() != null) {
            mGribFileName = getIntent().getExtras().getString("mGribFileName");
            mLatitude = getIntent().getExtras().getDouble("mLatitude");
            mLongitude = getIntent().getExtras().getDouble("mLongitude");
        } else {
            //This activity needs data to do anything in the resume, otherwise just return
        	finish();}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_meteogram, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// Coming back from the settings screen resumes this activity, so onResume rebuilds the
			// whole table with the new preferences.
			startActivity(new Intent(this, SetMeteogramParametersActivity.class));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
    @Override
    public void onResume() {
    	super.onResume();    	
    	
		// The GRIB file is read on every resume, and the elapsed milliseconds are logged.
		Grib gribFile = new Grib(mGribFileName);
		long startTime = System.currentTimeMillis();
		gribFile.readFileRaw();
		long timeSinceData = System.currentTimeMillis() - startTime;
		
		Log.d(TAG , "Time to read grib file " + mGribFileName + ": " + timeSinceData);
		
		//Check if the point is in the grib file range
		if (!gribFile.isInGribFile(mLatitude, mLongitude)) {
			Log.v(TAG , "point outside grib file " + mLatitude  + " / " + mLongitude );
			// The toast uses the application context because the activity finishes right away.
			Toast.makeText(mAppContext, getString(R.string.meteogram_message_point_outside_grib ),Toast.LENGTH_LONG).show();
			finish();
			return;
		}
			
		// The database object is kept in a field, so later resumes reuse it instead of creating a
		// new one.
		if (mWind_db == null) mWind_db = new DB_wind(false);
		
		// Get font size to use in table (set in Settings)
		mFontSize = mSettings.getInt("raw_font_size", 12);
		
		//Convert pixels to density independent pixels
		float pixelDensity = mAppContext.getResources().getDisplayMetrics().density;

    	// get the list of dates form the naviguation data base
	    ArrayList<DateTime> temporaryDateTime = mWind_db.getDateTimes();
	    // The times are fetched twice. temporaryDateTime is kept to tell forecast times from
	    // inserted ones when colouring time cells, while mDateTimes receives the insertions.
	    mDateTimes = mWind_db.getDateTimes();
	    mAddedTime = new ArrayList<DateTime>();
	   
	    // When enabled, each whole hour from the first forecast time up to 23 hours later is
	    // inserted, unless an equal instant already exists. For example, a first time of 06:00
	    // with 3-hourly data adds 07:00, 08:00, 10:00 and so on. An hour is inserted only before a
	    // later existing time, so hours after the last forecast time are not added.
	    if ((mDateTimes.size() > 0) &&
	    		(mSettings.getBoolean("show_every_hour_first_day", false))) {
	    	DateTime firstDay = mDateTimes.get(0);
	    	
	    	for (int hour = 0; hour < 24; hour++) {
	    		DateTime hourDateTime = firstDay.plusHours(hour);
	    		hourDateTime = new DateTime(hourDateTime);

	    		boolean isFound = false;
	    		for (int i = 0; i < mDateTimes.size(); i++) {	    		
	    			// isEqual compares instants, so the same moment in another zone still counts
	    			// as a duplicate.
	    			if (mDateTimes.get(i).isEqual(hourDateTime)) {
	    				isFound = true;
	    			}
	    		}
	    		
	    		if (!isFound) {
	    			//find the right place and insert
	    			for (int i = 0; i < mDateTimes.size(); i++) {
		    			// Inserting at the first later time keeps the list sorted; the break is
		    			// needed because the list has just grown by one element.
		    			if (mDateTimes.get(i).isAfter(hourDateTime)) {
	    					  mDateTimes.add(i, hourDateTime);
	    		    	      mAddedTime.add(hourDateTime);
	    						break;
		    			}
		    		}

	    		}
	    	}
	    }	    
	    
	   
	    // The current time counts as present when a listed time is within one whole minute of it.
	    // For example, at 12:00:40 a 12:00 entry gives 0 minutes and nothing is inserted.
	    // Otherwise it goes before the first later time: a current time before the first forecast
	    // lands at index 0, and one after the last forecast is not added. A list still empty after
	    // this stops onResume before any table is built.
	    if (mSettings.getBoolean("show_now", true)) {
	    	 mNowTime = new DateTime();
	    	
	    	// Add current time if needed
	    	boolean isFound = false;
	    	for (int i = 0; i < mDateTimes.size(); i++) {	    		
	    		if (Math.abs((new Duration(mNowTime, mDateTimes.get(i))).getStandardMinutes())<= 1) {
	    				isFound = true;
	    		}
	    	}
	    	if (!isFound) {
	    		for (int i = 0; i < mDateTimes.size(); i++) {
	    			if (mDateTimes.get(i).isAfter(mNowTime)) {
	    					  mDateTimes.add(i, mNowTime);
	    						break;
	    			}
	    		}
	    	}
	    }

 	    // Meteogram with no data, no need to continue
	    if (mDateTimes.size() == 0) return;
	    	
	    //loop through dates
	    //-----------------------------------
	     
	    // Get list of available parameters to show
	    ArrayList<String> forecastKeyList = mWind_db.getParameters();

	    // Get info about time zone and language
	    // Test is done on first language found for translation
	    Locale systemLocale =  Locale.getDefault();
	    
	    // Three-letter ISO 639-2 language codes. A system language outside this list, such as
	    // Italian ("ita"), makes dates print with Locale.US.
	    List<String> europeanCountry = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
	    
	    DateTimeZone dtz = DateTimeZone.getDefault();

		boolean useGmtTime = mSettings.getBoolean("use_gmt", false);
	
	    if (europeanCountry.contains(systemLocale.getISO3Language())) {
	    	mLocale = Locale.getDefault();
	    } else {
	    	mLocale = Locale.US;
	    }

	    // With use_gmt on, every time prints in UTC; otherwise it prints in the device's default
	    // zone.
	    if (useGmtTime) {
	    	mTimeZone = DateTimeZone.UTC;
	    } else {
	    	mTimeZone = dtz;
	    }
	    
	    // Dates formatters
	    DateTimeFormatter formatHour = DateTimeFormat.forPattern("HH:mm");
	    // "EEE dd" gives a short day name and the day of the month. This text also decides where a
	    // new day starts, both here and in TideLoadTask.
	    DateTimeFormatter formatDay  = DateTimeFormat.forPattern("EEE dd");
	    DateTimeFormatter formatMonth  = DateTimeFormat.forPattern("MMM");
	    // "Z" prints the zone offset without a colon, for example +0100.
	    DateTimeFormatter formatTimeZone = DateTimeFormat.forPattern("Z");
	    
	    // display settings
	    String coordFormat = mSettings.getString("unit_coordinates", "ddm");
	
	    // Both settings are stored as strings and parsed here; a non-numeric value throws
	    // NumberFormatException.
	    int unit_speed = Integer.valueOf(mSettings.getString("unit_wind_speed", "1"));
	    int unit_direction = Integer.valueOf(mSettings.getString("unit_wind_direction", "1"));
	    String unit_tmp = mSettings.getString("unit_tmp", mAppContext.getString(R.string.display_parameters_default_unit_tmp));
	 
	    //Loop trough grib points
	    
		ArrayList<GribDataPoint> gribDataPoints = new ArrayList<GribDataPoint>();
		
		//Get grib data and store in array
		for (int i = 0; i < mDateTimes.size(); i++) {
			// One data point per time, in the same order as mDateTimes, so the row index dt
			// addresses both lists.
			gribDataPoints.add(new GribDataPoint( gribFile,mDateTimes.get(i), mLatitude, mLongitude, false ));
		}
		
		// Check if tide data is available for this location by checking distance to a harbor is less that a set value
		mTidePoints = new ArrayList<TidePoint>();
		// The harbor check uses a tide point for the first time only. Tide header and data cells
		// exist only when the harbor distance is at most max_dist_to_harbor, default 20.
		mHarborInRange = true;
		TidePoint tidePoint = new TidePoint(mDateTimes.get(0) , mLatitude, mLongitude);
		int maxDistToHarbor = mSettings.getInt("max_dist_to_harbor", 20); //Nautical miles
		if (tidePoint.getHarborDistance() > maxDistToHarbor) {
			mHarborInRange = false;
			
		} else {
			// Placeholder points, one per row, stand in until TideLoadTask replaces the list.
			for (int col = 0; col < mDateTimes.size(); col ++) {
				TidePoint tPoint = new TidePoint();
				mTidePoints.add(tPoint);
			}
		}
		
		
		//
		// Add title informations
		//
		TextView textViewLocation = (TextView)findViewById(R.id.textViewLocation);
		// The degree-minute converter is the default; "dd" and "dms" switch to the other two
		// converters, and any other setting value keeps the default.
		String latToDisplay = GeoMath.convertLatitudeDectoDegMin(mLatitude);
		if (coordFormat.equals("dd")) {
			latToDisplay = GeoMath.convertLatitudeDectoDec(mLatitude);
		} else if (coordFormat.equals("dms")) {
			latToDisplay = GeoMath.convertLatitudeDectoDegMinSec(mLatitude);
		}
		String lonToDisplay = GeoMath.convertLongitudeDectoDegMin(mLongitude);
		if (coordFormat.equals("dd")) {
			lonToDisplay =   GeoMath.convertLongitudeDectoDec(mLongitude);
		} else if (coordFormat.equals("dms")) {
			lonToDisplay = GeoMath.convertLongitudeDectoDegMinSec(mLongitude);
		}
		textViewLocation.setText(latToDisplay + " / " + lonToDisplay);
		
		TextView textViewGrib = (TextView)findViewById(R.id.textViewGrib);
		String gribName = mGribFileName;
		// Only the part after the last slash is shown. Without a slash, lastIndexOf gives -1 and
		// the full name is kept.
		gribName = gribName.substring(gribName.lastIndexOf("/") + 1);
		textViewGrib.setText(gribName);
		
		TextView textViewHarbor = (TextView)findViewById(R.id.textViewHarbor);
		TextView textViewHarborLocation = (TextView)findViewById(R.id.textViewHarborLocation);
		if (mHarborInRange) {
			textViewHarbor.setVisibility(View.VISIBLE);
			textViewHarborLocation.setVisibility(View.VISIBLE);

			// A second tide point for the first time supplies the harbor name, position, distance
			// and bearing shown in the title.
			TidePoint harborPoint = new TidePoint(mDateTimes.get(0) , mLatitude, mLongitude);
			String text = "" +  harborPoint.getHarborName();
			textViewHarbor.setText(getString(R.string.meteogram_tide_harbor) + text);
			String strHarborLatitude =  GeoMath.convertLatitudeDectoDegMin(harborPoint.getHarborLatitude());
			if (coordFormat.equals("dd")) {
				strHarborLatitude =  GeoMath.convertLatitudeDectoDec(harborPoint.getHarborLatitude());
			} else if (coordFormat.equals("dms")) {
				strHarborLatitude = GeoMath.convertLatitudeDectoDegMinSec(harborPoint.getHarborLatitude());
			}
			String strHarborLongitude = GeoMath.convertLongitudeDectoDegMin(harborPoint.getHarborLongitude());
			if (coordFormat.equals("dd")) {
				strHarborLongitude =   GeoMath.convertLongitudeDectoDec(harborPoint.getHarborLongitude());
			} else if (coordFormat.equals("dms")) {
				strHarborLongitude = GeoMath.convertLongitudeDectoDegMinSec(harborPoint.getHarborLongitude());
			}


			// Distance has one decimal and bearing whole degrees, for example "12.3NM / 45°".
			String strHarborDetails = 	String.format("%.1f", harborPoint.getHarborDistance()) + "NM / "+ 
					 String.format("%.0f", harborPoint.getHarborBearing()) + "°";

			textViewHarborLocation.setText(strHarborLatitude + " / " + strHarborLongitude  + " - "+ strHarborDetails);
		} else {
			textViewHarbor.setVisibility(View.GONE);
			textViewHarborLocation.setVisibility(View.GONE);
		}

		TextView textViewTimeZone = (TextView)findViewById(R.id.textViewTimeZone);
		// The offset is printed for the current instant, so a zone with daylight saving shows
		// today's offset, next to the zone's ID.
		String strTimeZone = formatTimeZone.withZone(mTimeZone).withLocale(mLocale).print(new DateTime());
		textViewTimeZone.setText(getString(R.string.meteogram_timezone) + strTimeZone + " - "+ mTimeZone.toString());
		
		
		//
    	// Table
		//
		String strTemp = "";
		
    	// Layout params for each TableRow
    	TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
    			TableRow.LayoutParams.WRAP_CONTENT);
    	
    	// Column width
        int[] sizeColumn = { 0, 5, 10, 15, 20, 25 };
        
        //Row height
        int rowHeight = (int)(52 * pixelDensity);
        
        
        // Widths are percentages of screen width taken from sizeColumn (index 2 is 10%, index 3 is
        // 15%). Every row is 52 dp high, for example 104 px at density 2.0, so the time table and
        // the weather table line up row for row.
        TableLayout tableDateTime = (TableLayout) findViewById(R.id.tableLayoutTitle);
        mWeatherTable = (TableLayout) findViewById(R.id.tableLayoutWeather);
        
        tableDateTime.setBackgroundResource(android.R.color.transparent);
        mWeatherTable.setBackgroundResource(android.R.color.transparent);
        
        // Clear tables before adding cells
        tableDateTime.removeAllViews();
        // Clearing both tables lets each resume rebuild them without duplicating rows.
        mWeatherTable.removeAllViews();
		
		
		//
		//
		// Draw the table
		//
		//
		String titleDate = "";
		// A new day text adds a header cell to the time table and a header row to the weather
		// table before that time's data row. This keeps both tables' children in step, and the
		// same order is assumed by TideLoadTask.
		for (int dt = 0; dt < mDateTimes.size(); dt++) {
			
			String strTime = formatHour.withZone(mTimeZone).withLocale(mLocale).print(mDateTimes.get(dt));
			String strDay = formatDay.withZone(mTimeZone).withLocale(mLocale).print(mDateTimes.get(dt));
			String strMonth = formatMonth.withZone(mTimeZone).withLocale(mLocale).print(mDateTimes.get(dt));
			
			// Name of day and month in header
			if (!titleDate.equals(strDay)) {
				//Create day header
				
				strTemp = strDay + "\n" + strMonth;
				// The cell is added straight to the TableLayout, which lays it out as a row of its
				// own.
				tableDateTime.addView(createHeaderView(strTemp,
		                sizeColumn[3], rowHeight, Gravity.CENTER));
				
				//Create meteo parameters header (only for the first hour of each day)
				TableRow tableRowPlaceHolder = new TableRow(this);
				tableRowPlaceHolder.setLayoutParams(layoutParams);
				tableRowPlaceHolder.setGravity(Gravity.CENTER);
				tableRowPlaceHolder.setBackgroundColor(Color.rgb(105, 105, 79));
				
				//Place holder
				// Add wind bearing image and speed
				if (forecastKeyList.contains("ugrd")) {
					// Wind takes two header cells, matching the icon and the text cell of each
					// data row, so a column has the same child index in header and data rows.
					tableRowPlaceHolder.addView(createHeaderView(getString(R.string.meteogram_wind),
				                sizeColumn[3], rowHeight, Gravity.RIGHT));

					tableRowPlaceHolder.addView(createHeaderView("",
				                sizeColumn[3], rowHeight, Gravity.LEFT));
					strTemp = "";
				}
				
				if (forecastKeyList.contains("var180")) {
					strTemp =  getString(R.string.meteogram_gust);
					tableRowPlaceHolder.addView(createHeaderView(strTemp,
				                sizeColumn[2], rowHeight, Gravity.CENTER));
				}
				
				if (forecastKeyList.contains("prmsl")) {
					strTemp =  getString(R.string.meteogram_pressure);
					tableRowPlaceHolder.addView(createHeaderView(strTemp,
				                sizeColumn[2], rowHeight, Gravity.CENTER));
				}
				
				if (forecastKeyList.contains("tcdc")) {
					strTemp =  getString(R.string.meteogram_clouds);
					tableRowPlaceHolder.addView(createHeaderView(strTemp,
				                sizeColumn[2], rowHeight, Gravity.CENTER));
				}
				
				if (forecastKeyList.contains("apcp")) {
					strTemp =  getString(R.string.meteogram_precipitation);
					tableRowPlaceHolder.addView(createHeaderView(strTemp,
			                sizeColumn[2], rowHeight, Gravity.CENTER));
				}
				
				if (forecastKeyList.contains("tmp")) {
					strTemp = getString(R.string.meteogram_air_temp);
					tableRowPlaceHolder.addView(createHeaderView(strTemp,
			                sizeColumn[2], rowHeight, Gravity.CENTER));
				}
				
				if (forecastKeyList.contains("htsgw")) {
					strTemp = getString(R.string.meteogram_sea_state);
					tableRowPlaceHolder.addView(createHeaderView(strTemp,
			                sizeColumn[2], rowHeight, Gravity.CENTER));
				}

				if (forecastKeyList.contains("wvdir")) {
					strTemp = getString(R.string.meteogram_wind_wave);
					tableRowPlaceHolder.addView(createHeaderView(strTemp,
			                sizeColumn[2], rowHeight, Gravity.CENTER));
				}

				if (forecastKeyList.contains("swdir")) {
					strTemp = getString(R.string.meteogram_swell);
					tableRowPlaceHolder.addView(createHeaderView(strTemp,
			                sizeColumn[2], rowHeight, Gravity.CENTER));
				}
				if (forecastKeyList.contains("cape")) {
					strTemp = getString(R.string.meteogram_cape);
					tableRowPlaceHolder.addView(createHeaderView(strTemp,
			                sizeColumn[2], rowHeight, Gravity.CENTER));
				}
				if (forecastKeyList.contains("hgt")) {
					strTemp = getString(R.string.meteogram_hgt500);
					tableRowPlaceHolder.addView(createHeaderView(strTemp,
			                sizeColumn[2], rowHeight, Gravity.CENTER));
				}
				
				if (forecastKeyList.contains("dswrf")) {
					strTemp = getString(R.string.meteogram_solar_radiation);
					tableRowPlaceHolder.addView(createHeaderView(strTemp,
			                sizeColumn[2], rowHeight, Gravity.CENTER));
				}
				
				if (forecastKeyList.contains("uogrd")) {
					strTemp = getString(R.string.meteogram_current);
					tableRowPlaceHolder.addView(createHeaderView(strTemp,
			                sizeColumn[2], rowHeight, Gravity.CENTER));
				}
				
				// The tide label is the last child added so far, so its index is childCount minus
				// one. The "in progress" cell after it is later overwritten with the day's tide
				// coefficients.
				if (mHarborInRange) {
					tableRowPlaceHolder.addView(createHeaderView(getString(R.string.meteogram_tide),
			                sizeColumn[2], rowHeight, Gravity.CENTER));
					
					//Store tide column index for refresh result later on (when tide calculation is over)
					mTideColumn = (tableRowPlaceHolder.getChildCount()) - 1;			
					
					strTemp = getString(R.string.meteogram_calc_in_progress);
					tableRowPlaceHolder.addView(createHeaderView(strTemp,
			                sizeColumn[3], rowHeight, Gravity.CENTER));
				}
				
				//Add parameters header row of the day
				mWeatherTable.addView(tableRowPlaceHolder);
			}
			
			  
			//
			// First column - date and time
			//
			
			
			//
			// Background depends on the kind of time: grib, now or added hour
			//
			Duration duree = new Duration(mNowTime, mDateTimes.get(dt) );
			// Checks run in order: a forecast time stays grey even within a minute of now; then
			// the current time is yellow, inserted hours are light grey, and anything else is grey
			// with a warning. If show_now has never been on, mNowTime is null and Joda measures
			// the duration from the current instant.
			TextView textView = createCellView(strTime, Color.BLACK, sizeColumn[3], rowHeight, null);
				if (temporaryDateTime.contains(mDateTimes.get(dt))) {
					textView.setBackgroundColor(Color.rgb(192, 192, 192)); //grey
				} else if ((Math.abs(duree.getStandardMinutes()) <= 1)) {
					textView.setBackgroundColor(Color.rgb(255, 255, 102)); //yellow
				} else if (mAddedTime.contains(mDateTimes.get(dt))){
					textView.setBackgroundColor(Color.rgb(220, 220, 220)); // light grey
				} else {
					textView.setBackgroundColor(Color.rgb(192, 192, 192)); //grey
					
					Log.w(TAG, "Unclassified dateTime " + mDateTimes.get(dt).toString());
				}

			tableDateTime.addView(textView);




			//
			//  Content of columns with weather 
			//
			TableRow tableRowWeather = new TableRow(this);
			tableRowWeather.setLayoutParams(layoutParams);
			tableRowWeather.setGravity(Gravity.CENTER);
			tableRowWeather.setBackgroundColor(Color.WHITE);
			
			
			//Wind
			if (forecastKeyList.contains("ugrd")) {
				// Add wind bearing image and speed

				boolean isData = false;
				// A row has wind data when the direction value is non-zero or the speed value is
				// positive; otherwise an empty icon and an empty text cell are added.
				isData = (gribDataPoints.get(dt).getWgrdc() != 0.0) |
						(gribDataPoints.get(dt).getWpowc() > 0);
				
				ImageView windImage = new ImageView(this);
				if (isData) {
					// The icon name is "wind_" plus the lower-cased cardinal, for example
					// "wind_nne". When that drawable exists, WindDirection.valueOf needs a
					// constant of the same name, or it throws IllegalArgumentException.
					String windIconName = "wind_" + ConvertUnits.convertWindDirectionCardinal((int)gribDataPoints.get(dt).getWgrdc()).toLowerCase();  
					int id = getResources().getIdentifier(windIconName, "drawable", getPackageName());
					if (id != 0) {
						windImage.setImageResource(id);
						windImage.setContentDescription(WindDirection.valueOf(windIconName).getLabel());
					} else {
						windImage.setImageResource(R.drawable.wind_empty); 
						windImage.setContentDescription("unknown wind icon");
					}
					// Gradient.
					
					int color = ConvertUnits.getWindColor((int)(gribDataPoints.get(dt).getWpowc() / 3600 * 1852));
					// set different colors
					GradientDrawable gradient = new GradientDrawable(
							GradientDrawable.Orientation.LEFT_RIGHT,
							new int[] {color , getResources().getColor(R.color.white)});
					// The background fades from the wind colour on the left to white on the right;
					// alpha 255 keeps it fully opaque.
					gradient.setAlpha(255);
					windImage.setBackground(gradient);
					
					tableRowWeather.addView(windImage);
				} else {
					windImage.setImageResource(R.drawable.wind_empty); 
					windImage.setContentDescription("unknown wind icon");					
					tableRowWeather.addView(windImage);
				}
									
				
		
				//Wind speed	
				if (isData) {
					int windSpeedInUnit = ConvertUnits.convertWindSpeedInt((int)(gribDataPoints.get(dt).getWpowc() ), unit_speed); 
					String windSpeedUnit = ConvertUnits.convertWindSpeedUnitInt( unit_speed);
					String windDirection = ConvertUnits.convertWindDirectionInt((int)gribDataPoints.get(dt).getWgrdc(), unit_direction );
					// Direction setting 0 puts the converted direction text under the speed and
					// unit. Setting 1 puts the direction in whole degrees with a degree sign.
					if (unit_direction == 0) {
						strTemp = String.format("%3d",windSpeedInUnit) +  windSpeedUnit + "\n" 
									+ windDirection;
					} else if (unit_direction == 1) {
						strTemp = String.format("%3d",windSpeedInUnit) + windSpeedUnit + "\n" 
									+ String.format("%3d",(int)gribDataPoints.get(dt).getWgrdc()) + "°";
					}
				} else {
					 strTemp = "";
				}
				textView = createCellView(strTemp, Color.BLACK, sizeColumn[3], rowHeight, null);
				tableRowWeather.addView(textView);
				
			}

		 	
			//Gust
			if (forecastKeyList.contains("var180")) {
				// Gust, pressure and most later columns print nothing when the value is not
				// positive. They still add the cell, so each data row keeps as many children as
				// its header row.
				if (gribDataPoints.get(dt).getGustc() > 0 ) {		
					strTemp = String.format("%3d",ConvertUnits.convertWindSpeedInt((int)gribDataPoints.get(dt).getGustc(), unit_speed)) + "\n" 
								+ ConvertUnits.convertWindSpeedUnitInt(unit_speed);
				} else {
					strTemp = "";
				}
				textView = createCellView(strTemp, Color.BLACK, sizeColumn[2], rowHeight, null);
				tableRowWeather.addView(textView);
			}
			
			
			//Pressure
			if (forecastKeyList.contains("prmsl")) {
				if (gribDataPoints.get(dt).getPrmslc() > 0) {
					strTemp = String.format("%4d",(int)gribDataPoints.get(dt).getPrmslc()) + "\nhPa";	
				} else {
					strTemp = "";
				}
				int colorForth;
				// Pressure above 1013 prints red and below 1013 prints blue. A missing value of 0
				// therefore gives an empty cell whose text colour is blue.
				if (gribDataPoints.get(dt).getPrmslc() > 1013) {
					colorForth = Color.RED;
				} else if (gribDataPoints.get(dt).getPrmslc() < 1013) {
					colorForth = Color.BLUE;	
				} else {
					colorForth = Color.BLACK;
				}
				textView = createCellView(strTemp, colorForth, sizeColumn[2], rowHeight, null);					
				tableRowWeather.addView(textView);
			}

			
			//Clouds
			if (forecastKeyList.contains("tcdc")) {
				// Gradient.
				int color = ConvertUnits.rgbColorToIntCloud((int)gribDataPoints.get(dt).getTcdcc());
				// Alpha grows with cover: 50 gives 60 and 100 gives 120, with min capping it at
				// 255. The percentage text appears only above 0.5.
				int visibility = Math.min(255,(int)(gribDataPoints.get(dt).getTcdcc() * 1.2));
				if (gribDataPoints.get(dt).getTcdcc() > 0.5) {
					strTemp =  String.format("%.0f",gribDataPoints.get(dt).getTcdcc()) + "%" ;
				} else {
					strTemp = "";
				}
				// set same colors for gradient effect
				GradientDrawable gradient = new GradientDrawable(
						GradientDrawable.Orientation.LEFT_RIGHT,
						new int[] {color , color});
				gradient.setAlpha(visibility);
				gradient.setCornerRadius(8);
				textView = createCellView(strTemp, Color.BLACK, sizeColumn[2], rowHeight, gradient);					
				tableRowWeather.addView(textView);
		
			}

			
			//Precipitation 
			if (forecastKeyList.contains("apcp")) {
				// Gradient.
				 if ((int)gribDataPoints.get(dt).getApcpc() > 0) {
					// The amount is truncated before the test, so values below 1 give an empty,
					// uncoloured cell; 2.7 shows " 2" with mm/h.
					int color = ConvertUnits.rgbColorToIntRain((int)gribDataPoints.get(dt).getApcpc());
					strTemp = String.format("%2d",(int)gribDataPoints.get(dt).getApcpc()) + "\nmm/h";
					// set same colors for gradient effect
					GradientDrawable gradient = new GradientDrawable(
							GradientDrawable.Orientation.LEFT_RIGHT,
							new int[] {color , color});
					gradient.setCornerRadius(8);
					gradient.setAlpha(150);
					textView = createCellView(strTemp, Color.BLACK, sizeColumn[2], rowHeight, gradient);	
				
					tableRowWeather.addView(textView);
				} else {
					strTemp = "";
					textView = createCellView(strTemp, Color.BLACK, sizeColumn[2], rowHeight, null);	
					tableRowWeather.addView(textView);
				}
			}
				    		

			
			//Air temperature
			if (forecastKeyList.contains("tmp")) {
				// Values outside -271 to 100, both ends excluded, give an empty cell.
				if ((gribDataPoints.get(dt).getAirtmpc() > -271) &&
					(gribDataPoints.get(dt).getAirtmpc() < 100)) {
					// Gradient.
					int color = ConvertUnits.rgbColorToIntAirTemp((int)gribDataPoints.get(dt).getAirtmpc());

					// Both branches pass unit_tmp to the same conversion call; only the printed
					// suffix differs.
					if (unit_tmp.equals("Fahrenheit")) {
						strTemp = String.format("%3d",(int)(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(gribDataPoints.get(dt).getAirtmpc(), unit_tmp))) + "\n°F";
					} else {
						strTemp = String.format("%3d",(int)(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(gribDataPoints.get(dt).getAirtmpc(), unit_tmp))) + "\n°C";
					}
					// set same colors for gradient effect
					GradientDrawable gradient = new GradientDrawable(
							GradientDrawable.Orientation.LEFT_RIGHT,
							new int[] {color , color});
					gradient.setCornerRadius(8);
					gradient.setAlpha(150);

					textView = createCellView(strTemp, Color.BLACK, sizeColumn[2], rowHeight, gradient);
						
					tableRowWeather.addView(textView);
				} else {
					strTemp = "";
					textView = createCellView(strTemp, Color.BLACK, sizeColumn[2], rowHeight, null);
						
					tableRowWeather.addView(textView);
				}				
			}
			
			
			//Sea state
			if (forecastKeyList.contains("htsgw")) {
				if (gribDataPoints.get(dt).getHtsgwc() > 0) {
					strTemp = String.format("%.1f",gribDataPoints.get(dt).getHtsgwc())  + "\nm" ;
				} else {
					strTemp = "";
				}
				textView = createCellView(strTemp, Color.BLACK, sizeColumn[2], rowHeight, null);	
					
				tableRowWeather.addView(textView);
			}




			//Wind Wave direction and period
			if (forecastKeyList.contains("wvdir")) {
				// The period line is added only when the direction and the period are both
				// positive.
				if (gribDataPoints.get(dt).getWvdirc() > 0) {
					strTemp = String.format("%.0f",gribDataPoints.get(dt).getWvdirc()) + "°";
					if  (gribDataPoints.get(dt).getWvperc() > 0) {
						strTemp = strTemp + "\n" + String.format("%.0f",gribDataPoints.get(dt).getWvperc()) + "s" ;
					} 	
				} else {
					strTemp = "";
				}
				textView = createCellView(strTemp, Color.BLACK, sizeColumn[2], rowHeight, null);	
					
				tableRowWeather.addView(textView);
			}


			//Swell direction
			if (forecastKeyList.contains("swdir")) {
				if (gribDataPoints.get(dt).getSwdirc() > 0) {
					strTemp = String.format("%.0f",gribDataPoints.get(dt).getSwdirc()) + "°";
				} else {
					strTemp = "";
				}
				textView = createCellView(strTemp, Color.BLACK, sizeColumn[2], rowHeight, null);	
					
				tableRowWeather.addView(textView);
			}


			//Cape
			if (forecastKeyList.contains("cape")) {
				if (gribDataPoints.get(dt).getCapec() > 0) {
					strTemp = String.format("%.0f",gribDataPoints.get(dt).getCapec()) + "\nj/Kg" ;
				} else {
					strTemp = "";
				}
				textView = createCellView(strTemp, Color.BLACK, sizeColumn[2], rowHeight, null);	
					
				tableRowWeather.addView(textView);
			}



			//hgt500
			if (forecastKeyList.contains("hgt")) {
				if (gribDataPoints.get(dt).getHgt500c() > 0) {
					strTemp = String.format("%.0f",gribDataPoints.get(dt).getHgt500c()) + "\nm" ;
				} else {
					strTemp = "";
				}

				textView = createCellView(strTemp, Color.BLACK, sizeColumn[2], rowHeight, null);	
				tableRowWeather.addView(textView);
			}

			//Solar radiation
			if (forecastKeyList.contains("dswrf")) {
				if (gribDataPoints.get(dt).getDswrfc() > 0) {
					strTemp = String.format("%.0f",gribDataPoints.get(dt).getDswrfc()) + "\nW/m²";

				} else {
					strTemp = "";
				}
				textView = createCellView(strTemp, Color.BLACK, sizeColumn[2], rowHeight, null);	

				tableRowWeather.addView(textView);
			}

			
			//Currents
			if (forecastKeyList.contains("uogrd")) {
				if (gribDataPoints.get(dt).getCurspeedc() > 0) {
					// The speed is multiplied by 3600/1852 before printing with "kts"; for example
					// 0.5 gives 0.97, printed as 1.0. Direction is rounded to whole degrees.
					strTemp = String.format("%.1f",gribDataPoints.get(dt).getCurspeedc() * 3600 / 1852) + "kts" + "\n" + String.format("%.0f",gribDataPoints.get(dt).getCurdirc())+ "°"  ;
				} else {
					strTemp = "";
				}
				textView = createCellView(strTemp, Color.BLACK, sizeColumn[2], rowHeight, null);	
					
				tableRowWeather.addView(textView);
			}
		
			//Place holder for tide icon and response
			if (mHarborInRange) {
				// Tide placeholders: an empty tide icon at mTideColumn and an empty text at
				// mTideColumn + 1, both filled later by TideLoadTask.
				ImageView tideImage = new ImageView(this);

				tideImage.setImageResource(R.drawable.tide_none);
				
				tideImage.setContentDescription("unknown tide icon");
											
				tableRowWeather.addView(tideImage);
				
				strTemp = "";
				textView = createCellView(strTemp, Color.BLACK, sizeColumn[3], rowHeight, null);	
				
				tableRowWeather.addView(textView);
			
			}
	
			
			//
			// Add the row to table 
			//
			mWeatherTable.addView(tableRowWeather);
			// Remembering this row's day text means the next row adds headers only when the day
			// changes.
			titleDate = strDay;
			
		}
		
		//Now start background calculation to set tide

		new TideLoadTask().execute();

		//Set meteogram is finished preference
		SharedPreferences.Editor editor = mSettings.edit();
		// Reached only when the table was built; the early returns for a point outside the file or
		// an empty time list leave this flag untouched.
		editor.putBoolean("preparing_meteogram", false);
		editor.commit();
    }
    
    //Create cell header
	public final TextView createHeaderView(String cellText, int widthPercent, int height, int gravity) {
	        int widthPixels = this.getResources().getDisplayMetrics().widthPixels;
	        mCellView = new TextView(this);
	        mCellView.setText(cellText);
	        mCellView.setTextColor(Color.BLACK);
	        mCellView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
	        // Width uses integer arithmetic on the screen width, for example 1080 px at 15 gives
	        // 162 px. Gravity is CENTER combined with the given value.
	        mCellView.setWidth(widthPixels * widthPercent / 100);
	        mCellView.setHeight(height);
	        mCellView.setGravity(Gravity.CENTER  | gravity);
	        mCellView.setBackgroundColor(Color.rgb(119, 136, 153));
	        return mCellView;
	    }
	
	// Display cell in Grid table
    public final TextView createCellView(String cellText,int textColor, int widthPercent, int height, GradientDrawable gradient) {
            int widthPixels = this.getResources().getDisplayMetrics().widthPixels;
            mCellView = new TextView(this);
            mCellView.setText(cellText);
            mCellView.setTextColor(textColor);
            mCellView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
            mCellView.setWidth(widthPixels * widthPercent / 100);
            mCellView.setHeight(height);
            mCellView.setGravity(Gravity.CENTER );
            // Without a gradient the cell keeps its default background, so the row's own
            // background colour shows.
            if (gradient != null) {
            	mCellView.setBackground(gradient);
            }          
            return mCellView;
        }
	


	// Name of the tide icon drawable for a tide point
    public final String getTideIconName(TidePoint tidePoint) {
    	String strIconeName = "tide_100_d";
    	
		// Type -2 (falling) and 2 (rising) pick a ten-percent bucket by rounding HlPct up, so 35
		// gives "tide_40_d". Type 1 gives the high icon, and -1 or any other type gives the low
		// icon. A percentage above 100 matches no bucket and keeps the initial name.
		switch ( tidePoint.getHlType() ) {

			case -2: 	// falling
				if ( tidePoint.getHlPct() <= 10.0 ) {
					strIconeName = "tide_10_d";
				} else if (tidePoint.getHlPct() <= 20.0) {
					strIconeName = "tide_20_d";
				} else if (tidePoint.getHlPct() <= 30.0) {
					strIconeName = "tide_30_d";
				} else if (tidePoint.getHlPct() <= 40.0) {
					strIconeName = "tide_40_d";
				} else if (tidePoint.getHlPct() <= 50.0) {
					strIconeName = "tide_50_d";
				} else if (tidePoint.getHlPct() <= 60.0) {
					strIconeName = "tide_60_d";
				} else if (tidePoint.getHlPct() <= 70.0) {
					strIconeName = "tide_70_d";
				} else if (tidePoint.getHlPct() <= 80.0) {
					strIconeName = "tide_80_d";
				} else if (tidePoint.getHlPct() <= 90.0) {
					strIconeName = "tide_90_d";
				} else if (tidePoint.getHlPct() <= 100.0) {
					strIconeName = "tide_100_d";
				}
				break;
				
			case 1: // High
				strIconeName = "tide_high";
				break;
				
			case 2: // Rising
				if (tidePoint.getHlPct() <= 10.0) {
					strIconeName = "tide_10_r";
				} else if (tidePoint.getHlPct() <= 20.0) {
					strIconeName = "tide_20_r";
				} else if (tidePoint.getHlPct() <= 30.0) {
					strIconeName = "tide_30_r";
				} else if (tidePoint.getHlPct() <= 40.0) {
					strIconeName = "tide_40_r";
				} else if (tidePoint.getHlPct() <= 50.0) {
					strIconeName = "tide_50_r";
				} else if (tidePoint.getHlPct() <= 60.0) {
					strIconeName = "tide_60_r";
				} else if (tidePoint.getHlPct() <= 70.0) {
					strIconeName = "tide_70_r";
				} else if (tidePoint.getHlPct() <= 80.0) {
					strIconeName = "tide_80_r";
				} else if (tidePoint.getHlPct() <= 90.0) {
					strIconeName = "tide_90_r";
				} else if (tidePoint.getHlPct() <= 100.0) {
					strIconeName = "tide_100_r";
				}
				break;
				
			case -1: // Low
			default:
				strIconeName = "tide_low";
				break;
		}
		return strIconeName;
    }


	/**
	 * Constant names match the wind drawable names built in onResume, and each label is the
	 * upper-case cardinal used as the icon's content description.
	 */
	public enum WindDirection {
		wind_n("N") ,
		wind_nne("NNE"),
		wind_ne("NE"),
		wind_ene("ENE"),
		wind_e("E"),
		wind_ese("ESE"),
		wind_se("SE"),
		wind_sse("SSE"),
		wind_s("S"),
		wind_ssw("SSW"),
		wind_sw("SW"),
		wind_wsw("WSW"),
		wind_w("W"),
		wind_wnw("WNW"),
		wind_nw("NW"),
		wind_nnw("NNW");
		
		public String label;
		
		private WindDirection(String label) {
			this.label = label;
		}
		
		/**
		 * Returns a new array of all sixteen directions, clockwise from north.
		 */
		public static WindDirection[] allDirections() {
			return new WindDirection[] { wind_n, wind_nne, wind_ne, wind_ene, wind_e, wind_ese, wind_se, wind_sse, wind_s, wind_ssw, wind_sw, wind_wsw, wind_w, wind_wnw, wind_nw, wind_nnw};
		}
		
		public String getLabel() {
			return label;
		}
	}
	
	/**
	 * doInBackground computes one tide point per captured time. onPostExecute runs on the UI
	 * thread and writes the day's coefficients into each tide header row, then an icon, a height
	 * and a percentage into each data row.
	 */
	public class TideLoadTask extends AsyncTask<Void, Void, Integer> {

		// Copy of the dates taken on the UI thread when the task is created.
		private final ArrayList<DateTime> mTaskDates = new ArrayList<DateTime>(mDateTimes);
		private final ArrayList<TidePoint> mTaskTidePoints = new ArrayList<TidePoint>();

		@Override
		public Integer doInBackground(Void... params) {
			// Points are computed into the task's own list, which replaces the placeholder list in
			// onPostExecute. Points are computed even when no harbor is in range, and
			// onPostExecute then ignores them.
			for (int i = 0; i < mTaskDates.size(); i++) {
				TidePoint tidePoint = new TidePoint( mTaskDates.get(i), mLatitude, mLongitude );
				mTaskTidePoints.add(tidePoint);
			}
			return 1;
		}
		
		@Override
		public void onPostExecute(Integer result) {		
			
			// The table was rebuilt for other dates since this task started.
			if (!mTaskDates.equals(mDateTimes)) {
				// Lists compare element by element, so a change in the times, their count or their
				// order since the task started discards the result.
				return;
			}
			// The computed list replaces mTidePoints even when no harbor is in range; only the
			// cell updates below are skipped.
			mTidePoints = mTaskTidePoints;
			
			if (!mHarborInRange) {
				// Harbor not in range, tide data not set
				return;
			}
			
			//Tide calculation is a success
			//Add the result to the table
			
			DateTimeFormatter formatDay  = DateTimeFormat.forPattern("EEE dd");
		    TidePoint tidePoint;
		    TableRow tableRowWeather;
		    ImageView tideImage;
		    TextView textView;
		    String strTemp;
		    ArrayList<Integer> coeffTideList;
		    String titleDate = "";

			// Rows and tide points must pair one to one before cells are addressed by index.
			if (mTidePoints.size() != mDateTimes.size()) {
				return;
			}
			
			
	        // countDt walks the weather table's children. It advances once for each day header row
	        // and once for each data row, in the order onResume added them.
	        int countDt = 0;
			for (int dt = 0; dt < mDateTimes.size(); dt++) {
				
				String strDay = formatDay.withZone(mTimeZone).withLocale(mLocale).print(mDateTimes.get(dt));
				if (!titleDate.equals(strDay)) {
					titleDate = strDay;
					
					//Loop trough tide list to get max and min coef for the day even if time is different from 00:00
					tidePoint = mTidePoints.get(dt);
					int count = dt;
					// Starting at this row, the loop looks for a tide point whose date, printed in
					// UTC, has the same day text as the row. If the list ends first, the last
					// point checked is kept.
					while (!formatDay.withZone(DateTimeZone.UTC).withLocale(mLocale).print(tidePoint.getTideDateTime()).equalsIgnoreCase(strDay)) {
						if (count < mTidePoints.size()){
							tidePoint = mTidePoints.get(count);
							count = count+ 1; 
						} else {
							break;
						}
					}
					// The coefficient list must hold at least one entry; a second entry adds a
					// second line.
					coeffTideList = tidePoint.getCoeffTidesList();
					strTemp = "" + Integer.toString(coeffTideList.get(0));
					if (coeffTideList.size() > 1) {
						strTemp = strTemp  + "\n" + Integer.toString(coeffTideList.get(1));
					}

					tableRowWeather = (TableRow)mWeatherTable.getChildAt(countDt);
					// In a header row, mTideColumn + 1 is the "in progress" cell next to the tide
					// label.
					textView = (TextView) tableRowWeather.getChildAt(mTideColumn +1);
					textView.setText(strTemp);
					countDt++;
				}

				tableRowWeather = (TableRow)mWeatherTable.getChildAt(countDt);
				tideImage = (ImageView) tableRowWeather.getChildAt(mTideColumn);
				String strIconeName = getTideIconName(mTidePoints.get(dt));
				// The icon is looked up by name among the app's drawables; an unknown name falls
				// back to the empty tide icon.
				int id = mAppContext.getResources().getIdentifier(strIconeName, "drawable", mAppContext.getPackageName());
				if (id != 0) {
					tideImage.setImageResource(id);
					tideImage.setContentDescription(strIconeName);
				} else {
					tideImage.setImageResource(R.drawable.tide_none);
					tideImage.setContentDescription("unknown tide icon");
				} 
				
				
				// Add current tide level
				textView = (TextView) tableRowWeather.getChildAt(mTideColumn + 1);
				// "%1$,.1f" uses the default locale's grouping and decimal separators, so 3.456
				// prints 3.5 m; the percentage is rounded to a whole number.
				strTemp = String.format("%1$,.1f", mTidePoints.get(dt).getTideHeight()) + " m" 
						+ "\n" + String.format("%1$,.0f", mTidePoints.get(dt).getHlPct()) + "%" ;

				textView.setText(strTemp);
				// Each data row advances the row counter once, after its day header if it had one.
				countDt++;
			}
		}
	}
}
