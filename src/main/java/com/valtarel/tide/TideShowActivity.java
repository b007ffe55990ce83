/*
 * Shows tide predictions for a chosen day at the harbor closest to a position. The position comes
 * from intent extras, the last known device location or a fixed fallback. onCreate reads the paid
 * and time-zone preferences, opens DB_Tides, fills a harbor spinner sorted by that position, wires
 * the date field, then calls computeTides and installs swipe handling. computeTides finds the
 * nearest principal or sub harbor and asks Tide for the current height, the day's highs and lows,
 * a height curve and the coefficients, then rebuilds the banner, table and TideView. The date,
 * latitude, longitude and time-zone fields are shared state: each listener changes them first and
 * then calls computeTides to redraw.
 */
package com.valtarel.tide;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.valtarel.R;
import com.valtarel.paid.BaseActivity;
import com.valtarel.paid.OnSwipeTouchListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TideShowActivity extends BaseActivity {

	/**
	 * Selected day and time, changed in place by swipes and the date picker. It is created at the
	 * current instant in timeZone and used as "now" for the current-height prediction, so its time
	 * of day stays the launch moment when days are added or removed.
	 */
	public MutableDateTime date;
	/**
	 * Position used to pick the closest harbor; it is replaced by a harbor's own coordinates when
	 * one is chosen in the spinner.
	 */
	public double latitude;
	public double longitude;
	public DateTimeFormatter dateFormatter;
	public EditText dateEditText;
	public DB_Tides tideDb;
	public Spinner harborSpinner;
	public String[] harborNames;
	/**
	 * Harbor objects from getSortedHarbourList, in the same order as harborNames, which backs the
	 * spinner.
	 */
	public ArrayList harbors;
	public boolean useGmt;
	/**
	 * UTC when the use_gmt preference is set, otherwise the device default zone. All printed times
	 * and start-of-day boundaries are taken in this zone.
	 */
	public DateTimeZone timeZone;
	public TideView tideView;
	/**
	 * Parsed from the sailgrib_free_paid string preference. Value 1, or the premium flag, unlocks
	 * changing the date; 0 without premium keeps the display on today.
	 */
	public int paidLevel;
	public boolean premium;
	/**
	 * Gates only the Log.v tracing in computeTides; it changes no computed value.
	 */
	public boolean debug = false;

	/**
	 * Returns the last known location as {latitude, longitude}, or {0, 0} if not available
	 */
	public final double[] getLastLocation() {

		// Returned unchanged as {0, 0} when no provider is enabled, no location permission is
		// held, or the provider has no cached fix; onCreate treats that as no location.
		double[] loc = { 0, 0 };

		LocationManager myLocationManager;
		myLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// With coarse accuracy and enabledOnly set to true, only a currently enabled provider is
		// picked; null means none is enabled.
		String bestProviderName = myLocationManager.getBestProvider(criteria, true);

		if (bestProviderName != null) {
			// Either fine or coarse permission is enough. Without both, getLastKnownLocation would
			// throw a SecurityException, so the call is skipped and zeros are returned.
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			   || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				Location lLocation = myLocationManager.getLastKnownLocation(bestProviderName);
				if (lLocation != null) {
					loc[0] = lLocation.getLatitude();
					loc[1] = lLocation.getLongitude();
				}
			}
		} else {
			// With no enabled provider and GPS off, the location settings screen is opened and {0,
			// 0} is still returned.
			if (!myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		}
		return loc;
	}

	/**
	 * Swiping left moves one day forward and right one day back, only for paidLevel 1 or premium
	 * users; other users get a toast and the date stays unchanged.
	 */
	public final void setupSwipeListener() {
		TextView swipeTextView = (TextView) this.findViewById(R.id.textViewSwipe);
		swipeTextView.setBackgroundColor(Color.TRANSPARENT);

		swipeTextView.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeLeft() {
				if (paidLevel == 1 || isPremium(TideShowActivity.this)) {
					// addDays mutates the shared date in place, so the date text is refreshed
					// before computeTides reads it again; for example, a left swipe at 14:30 on a
					// Monday gives 14:30 on Tuesday.
					date.addDays(1);
					refreshDate(TideShowActivity.this);
					Toast.makeText(getApplicationContext(), getString(R.string.tide_new_date_msg) + date.toString("EEEE dd-MMMM-yyyy"), Toast.LENGTH_SHORT)
							.show();
					refreshTides(TideShowActivity.this);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.tide_new_date_free_msg), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onSwipeRight() {
				if (paidLevel == 1 || isPremium(TideShowActivity.this)) {
					date.addDays(-1);
					refreshDate(TideShowActivity.this);
					Toast.makeText(getApplicationContext(), getString(R.string.tide_new_date_msg) + date.toString("EEEE dd-MMMM-yyyy"), Toast.LENGTH_SHORT)
							.show();
					refreshTides(TideShowActivity.this);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.tide_new_date_free_msg), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * These static helpers let the anonymous listeners reach the activity's state through an
	 * explicit TideShowActivity reference.
	 */
	public static boolean isPremium(TideShowActivity act) {
		return act.premium;
	}

	public static void refreshTides(TideShowActivity act) {
		act.computeTides();
	}

	public static void refreshDate(TideShowActivity act) {
		act.updateDateText();
	}

	/**
	 * Reprints date with dateFormatter, which onCreate must build before the first call.
	 */
	public final void updateDateText() {
		// update textbox
		dateEditText.setText(dateFormatter.print(date));
	}

	/**
	 * Rebuilds every tide display for the current latitude, longitude and date. A negative closest
	 * id marks a sub harbor, whose times and heights are derived from its principal harbor's high
	 * and low list. Tide is first initialised for the principal harbor and all height work is
	 * done; only then is it re-initialised for harbor 0 to get coefficients, so that order must be
	 * kept.
	 */
	public final void computeTides() {

		double distanceToHarbor = 0.0;

		// Find the closest harbor to the current position
		Sub_HarborRec mSubHarbor = null; // Current sub harbor
		HarborRec mHarbor = null; // Current principal harbor
		int mSubHarborID = -1;
		int mHarborID = -1; // Principal harbor ID

		if (debug) {
			Log.v("SailGrib_tides", "======== New Tide calculation ========");
			Log.v("SailGrib_tides", "mLatitude :  " + latitude);
			Log.v("SailGrib_tides", "mLongitude : " + longitude);
		}
		// Find the closest (sub)harbor
		int closestHarborID = tideDb.getClosestHarbourId(latitude, longitude);
		// The sign of closestHarborID selects the branch below: negative is a sub harbor id, zero
		// or above a principal harbor id; the raw value is passed unchanged to the DB lookups.
		distanceToHarbor = tideDb.getDistanceToHarbor(latitude, longitude, closestHarborID);
		if (debug) {
			Log.v("SailGrib_tides", "mHarbor Latitude : " + tideDb.getHarborLatitude(closestHarborID));
			Log.v("SailGrib_tides", "mHarbor Longitude : " + tideDb.getHarborLongitude(closestHarborID));
			Log.v("SailGrib_tides", "Distance to harbor : " + distanceToHarbor);
		}

		// Recomputed on every call from useGmt, with the same rule as onCreate.
		if (useGmt) {
			timeZone = DateTimeZone.UTC;
		} else {
			timeZone = DateTimeZone.getDefault();
		}
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm ZZ").withZone(timeZone);
		DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH'h'mm").withZone(timeZone);
		DateTimeFormatter dateHeaderFormat = DateTimeFormat.forPattern("EEEE dd-MMMM-yyyy").withZone(timeZone);
		// The header shows the chosen zone's offset at the selected date, for example TU+0100 for
		// one hour east of UTC.
		DateTimeFormatter timeZoneFormatter = DateTimeFormat.forPattern("'TU'Z").withZone(timeZone);
		DecimalFormat df = new DecimalFormat("#0.00");

		boolean subHarborFlag = false; // Flag to signal if closest harbor is a subharbor or a principal harbor

		if (closestHarborID < 0) {
			subHarborFlag = true;
		}
		if (subHarborFlag) { // Closest is a Sub harbor
			mSubHarborID = closestHarborID;
			mSubHarbor = new Sub_HarborRec();
			mSubHarbor.setId(mSubHarborID);
			mSubHarbor.setName(tideDb.getSubHarborName(mSubHarborID));
			// A sub harbor gets no harmonic constants of its own here; its predictions are derived
			// from the principal harbor returned by this lookup.
			mHarborID = tideDb.getPrincipalHarborId(mSubHarborID);
		} else { // Closest is a Principal harbor
			mHarborID = closestHarborID;
		}
		// Set the principal harbor
		mHarbor = new HarborRec();
		// Only this record's name is read later; its other fields just mirror the DB values for
		// the same id.
		mHarbor.setId(mHarborID);
		mHarbor.setName(tideDb.getHarborName(mHarborID));
		mHarbor.setLatitude(tideDb.getHarborLatitude(mHarborID));
		mHarbor.setLongitude(tideDb.getHarborLongitude(mHarborID));
		mHarbor.setTZ(tideDb.getHarborTZ(mHarborID));
		mHarbor.setZ0(tideDb.getHarborZ0(mHarborID));
		mHarbor.setHarmonicParameters(tideDb.getHarborHarmonicParameters(mHarborID));

		String headerString = getString(R.string.tide_timezone_txt) + timeZoneFormatter.print(date);
		String tideString = headerString;
		TextView tideListTextView = (TextView) this.findViewById(R.id.textViewTimeZone2);
		tideListTextView.setText(headerString);

		// Calculate Tide for the nearest harbor.
		ArrayList<Tide.TidePoint2> altList = new ArrayList<>(); // Predicted altitude
		ArrayList<Tide.TidePoint2> hlList = new ArrayList<>(); // High and Low chronology
		Tide.TidePoint2 hlPredict = new Tide.TidePoint2();

		// Tide's later calls take no harbor id, so they work on the parameters loaded here; this
		// call must come before calHLTides, calHeights and calHeight.
		Tide.init_calHeight(tideDb, mHarborID); // Initialize harmonic parameters

		if (!subHarborFlag) { // closest harbor is a principal harbor
			// Both lists start at midnight of the selected date in timeZone, while calHeight below
			// uses the exact instant held in date for the current height.
			hlList = Tide.calHLTides(date.toDateTime().withZone(timeZone).withTimeAtStartOfDay().getMillis(), false);
			altList = Tide.calHeights(date.toDateTime().withZone(timeZone).withTimeAtStartOfDay().getMillis());
			hlPredict = Tide.calHeight(date.getMillis());
		} else { // Closest is a subharbor
			// Adjust principal harbor prediction with delta time and height

			// Get the harbor adjustment parameters
			double mSubHarborAdjustParameters[][] = tideDb.getPrincipalHarborAdjustmentParameters(mHarborID);
			// Both parameter arrays are passed unchanged to adjustTime and adjustHeight for each
			// principal high and low.
			double mPrincipalHarborAdjustParameters[][] = tideDb.getSubHarborAdjustmentParameters(closestHarborID);

			// Calculate principal harbor prediction
			ArrayList<Tide.TidePoint2> mPrincipalHarborHOP = new ArrayList<>(); // Harbor adjusted tide prediction
			ArrayList<Tide.TidePoint2> mPrincipalHarborHLP = new ArrayList<>(); // Predicted High and Low chronology

			mPrincipalHarborHLP = Tide.calHLTides(date.toDateTime().withZone(timeZone).withTimeAtStartOfDay().getMillis(), true);
			// The selected day is the half-open range [startTime, endTime) in timeZone. On a
			// daylight-saving change day it spans 23 or 25 hours, because plusDays(1) then
			// withTimeAtStartOfDay follows local midnights.
			long startTime = date.toDateTime().withZone(timeZone).withTimeAtStartOfDay().getMillis();
			long endTime = date.toDateTime().withZone(timeZone).plusDays(1).withTimeAtStartOfDay().getMillis();


			Iterator iter = mPrincipalHarborHLP.iterator();
			while (iter.hasNext()) {
				Tide.TidePoint2 HTid = new Tide.TidePoint2();
				double timeScaling = 0;				
				double heightAdjustment = 0;
				
				HTid = (Tide.TidePoint2) iter.next();

				// Compute time adjustment (in days)
				timeScaling = Tide.adjustTime(HTid.type, HTid.time.withZone(timeZone), mSubHarborAdjustParameters, mPrincipalHarborAdjustParameters);

				// Compute height adjustment
				heightAdjustment = Tide.adjustHeight(HTid.type, HTid.height, mSubHarborAdjustParameters, mPrincipalHarborAdjustParameters);

				Tide.TidePoint2 principalHarborHTid = new Tide.TidePoint2();
				
				principalHarborHTid.type = HTid.type;
				// Heights are shifted by adding the returned adjustment, and each event keeps the
				// principal event's high or low type.
				principalHarborHTid.height = HTid.height + heightAdjustment;
				// The offset in days becomes milliseconds: a timeScaling of 0.0625 adds 0.0625 ×
				// 86,400,000 = 5,400,000 ms, or 1 h 30 min. The cast drops any fraction of a
				// millisecond.
				principalHarborHTid.time = new DateTime(
						HTid.time.withZone(timeZone).getMillis() + (long) (timeScaling * 24 * 60 * 60 * 1000), timeZone);
				mPrincipalHarborHOP.add(principalHarborHTid);
			}
			
			// Keep only the tides of the selected day
			iter = mPrincipalHarborHOP.iterator();
			while (iter.hasNext()) {
				Tide.TidePoint2 principalHarborHTidTinday = new Tide.TidePoint2();				
				principalHarborHTidTinday = (Tide.TidePoint2) iter.next();
				// Shifting can move an event across midnight, so only events inside the day are
				// kept. For example, a principal low at 23:40 moved by +30 min lands at 00:10 the
				// next day and is dropped here, though it stays in the unfiltered list.
				if (principalHarborHTidTinday.time.withZone(timeZone).getMillis() >= startTime && principalHarborHTidTinday.time.withZone(timeZone).getMillis() < endTime) {
					hlList.add(principalHarborHTidTinday);
				}					
			}

			// For a sub harbor, the curve and current height are computed from the whole adjusted
			// list, so events just outside the selected day are also available to them.
			altList = Tide.calHeightsInterpol((date.toDateTime().withZone(timeZone).withTimeAtStartOfDay().getMillis()), mPrincipalHarborHOP);
			hlPredict = Tide.calHeightInterpol(date.getMillis(), mPrincipalHarborHOP);
		}

		if (debug) {
			if (!subHarborFlag) {
				Log.v("SailGrib_tides", "Harbor Id: " + mHarborID);
				Log.v("SailGrib_tides", "Name : " + mHarbor.getName());
			} else {
				Log.v("SailGrib_tides", "Harbor Id: " + closestHarborID);
				Log.v("SailGrib_tides", "Name : " + mSubHarbor.getName());
			}
			Log.v("SailGrib_tides", "Time : " + formatter.print(date));
			Log.v("SailGrib_tides", "Height : " + hlPredict.height + " | " + Tide.getHLTypeString(hlPredict.type));
		}

		if (!subHarborFlag) {
			tideString = tideString + "Harbor : " + mHarbor.getName() + "\n";
		} else {
			tideString = tideString + "Harbor : " + mSubHarbor.getName() + "\n";
		}

		tideString = tideString + "Time : " + timeFormat.print(date) + "\n";
		tideString = tideString + "Height : " + df.format(hlPredict.height) + " m | " + Tide.getHLTypeString(hlPredict.type) + "\n\n";
		tideString = tideString + "Tides for " + dateHeaderFormat.print(date) + "\n";
		if (debug) {
			Log.v("SailGrib_Tides", "Tides for " + formatter.print(date));
		}
		if (subHarborFlag) {
			if (debug) {
				Log.v("SailGrib{_tides", "Sub Harbor Name : " + mSubHarbor.getName());
				Log.v("SailGrib_tides", "Sub Harbor Id: " + closestHarborID);
			}
		}
		if (debug) {
			Log.v("SailGrib_tides", "Principal Harbor Id: " + mHarborID);
			Log.v("SailGrib_tides", "Principal Harbor Name : " + mHarbor.getName());
			Log.v("SailGrib_Tides", "Tides for " + formatter.print(date));
		}
		Iterator iter = hlList.iterator();
		Tide.TidePoint2 hlT = new Tide.TidePoint2();
		while (iter.hasNext()) {
			hlT = (Tide.TidePoint2) iter.next();
			if (debug) {
				if (hlT.type == -1) {
					Log.v("SailGrib_Tides", "Tide: Low" + " | Height : " + df.format(hlT.height) + " | Time : " + formatter.print(hlT.time));
				} else {
					Log.v("SailGrib_Tides", "Tide: High" + " | Height : " + df.format(hlT.height) + " | Time : " + formatter.print(hlT.time));
				}
			}

			// A type of -1 marks a low; any other value is printed as a high.
			if (hlT.type == -1) {
				tideString = tideString + "Low | " + timeFormat.print(hlT.time) + " | " + df.format(hlT.height) + " m" + "\n";
			} else {
				tideString = tideString + "High | " + timeFormat.print(hlT.time) + " | " + df.format(hlT.height) + " m" + "\n";
			}
		}

		if (debug) {
			iter = altList.iterator();
			Tide.TidePoint2 altT = new Tide.TidePoint2();
			while (iter.hasNext()) {
				altT = (Tide.TidePoint2) iter.next();
				Log.v("SailGrib_Tides", "Time : " + formatter.print(altT.time) + " | height : " + df.format(altT.height) + " | AscDesc : " + df.format(altT.type));
			}
		}

		// ============== Get Coefficients ========================

		// Get coefficient for the chosen date, computed on harbor 0

		mHarbor = new HarborRec();
		// Coefficients always come from harbor 0, whatever harbor is shown. This re-initialises
		// Tide, so no height for the displayed harbor may be computed after this point.
		mHarborID = 0;
		mHarbor.setId(mHarborID);
		mHarbor.setName(tideDb.getHarborName(mHarborID));
		mHarbor.setLatitude(tideDb.getHarborLatitude(mHarborID));
		mHarbor.setLongitude(tideDb.getHarborLongitude(mHarborID));
		mHarbor.setTZ(tideDb.getHarborTZ(mHarborID));
		mHarbor.setZ0(tideDb.getHarborZ0(mHarborID));
		mHarbor.setHarmonicParameters(tideDb.getHarborHarmonicParameters(mHarborID));

		Tide.init_calHeight(tideDb, mHarborID); // Initialize harmonic

		ArrayList coefficientListSelectedDate = new ArrayList();
		// Set date to start of day
		coefficientListSelectedDate = Tide.calCoeffTides(date.toDateTime().withTimeAtStartOfDay().getMillis());

		if (debug) {
			Log.v("SailGrib_Tides", "Tide coefficients for " + date.toString());

			Iterator iter3 = coefficientListSelectedDate.iterator();
			while (iter3.hasNext()) {
				Integer coeff = (Integer) iter3.next();
				Log.v("SailGrib_Tides", "Tide Coeff " + coeff);
			}
		}
		tideString = tideString + "\nTide coefficients for " + dateHeaderFormat.print(date) + "\n";
		iter = coefficientListSelectedDate.iterator();
		while (iter.hasNext()) {
			Integer coeff = (Integer) iter.next();
			tideString = tideString + coeff + "\n";
		}

		// ============== end Get coefficients ==============

		// if tide for today... update textViewCurrentTide TextView
		TextView currentTideTextView = (TextView) findViewById(R.id.textViewCurrentTide);
		currentTideTextView.setBackgroundColor(Color.BLUE);
		currentTideTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		currentTideTextView.setTextColor(Color.WHITE);
		// Hidden by default and shown only when the predicted instant falls on today's date in
		// timeZone, so browsing other days hides the banner.
		currentTideTextView.setVisibility(View.GONE);

		String currentTideTextString = "";
		if (hlPredict.time.withZone(timeZone).toLocalDate().equals(new DateTime().withZone(timeZone).toLocalDate())) {

			currentTideTextString += getString(R.string.tide_now_txt) + timeFormat.print(date) + " | ";
			currentTideTextString += getString(R.string.tide_height_txt) + df.format(hlPredict.height) + " m | " + Tide.getHLTypeString(hlPredict.type);

			currentTideTextView.setVisibility(View.VISIBLE);
			currentTideTextView.setText(currentTideTextString);
		}

		// Create the table with the tides for the selected date
		// Table heading
		TableRow tr;
		TableLayout.LayoutParams tParams;
		TableLayout tableList = (TableLayout) findViewById(R.id.tableLayoutTides);
		tableList.removeAllViews();
		// Each of the four header columns gets a quarter of the display width, for example 270 px
		// on a 1080 px wide screen; data rows use wrap-content cells instead.
		int columnWidth = getWindowManager().getDefaultDisplay().getWidth() / 4;
		tr = new TableRow(this);
		tr.setBackgroundColor(Color.BLUE); // heading
		TextView tide = new TextView(this);
		tide.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tide.setTextColor(Color.WHITE);
		tide.setWidth(columnWidth);
		tide.setText(this.getString(R.string.tide_tide_title));
		tide.setGravity(Gravity.CENTER);
		tr.addView(tide);
		TextView time = new TextView(this);
		time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		time.setTextColor(Color.WHITE);
		time.setWidth(columnWidth);
		time.setText(this.getString(R.string.tide_time_title));
		time.setGravity(Gravity.CENTER);
		tr.addView(time);
		TextView height = new TextView(this);
		height.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		height.setTextColor(Color.WHITE);
		height.setWidth(columnWidth);
		height.setText(this.getString(R.string.tide_height_title));
		height.setGravity(Gravity.CENTER);
		tr.addView(height);
		TextView coeff = new TextView(this);
		coeff.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		coeff.setTextColor(Color.WHITE);
		coeff.setWidth(columnWidth);
		coeff.setText(this.getString(R.string.tide_coeff_title));
		coeff.setGravity(Gravity.CENTER);
		tr.addView(coeff);
		tParams = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tableList.addView(tr, tParams);

		// kk counts high tides only: the n-th high of the day gets the n-th coefficient, and a
		// high with no matching coefficient gets a row without a fourth cell.
		int kk = 0;
		iter = hlList.iterator();
		while (iter.hasNext()) {
			hlT = (Tide.TidePoint2) iter.next();

			// Low rows have three cells on a gray background; high rows below use light gray and
			// add the coefficient cell.
			if (hlT.type == -1) {
				tr = new TableRow(this); // one row
				tr.setBackgroundColor(Color.GRAY);

				// tide
				TextView tideColumn = new TextView(this);
				tideColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				tideColumn.setText(this.getString(R.string.tide_low_txt));
				tideColumn.setGravity(Gravity.CENTER);
				tr.addView(tideColumn);
				// time
				TextView timeColumn = new TextView(this);
				timeColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				timeColumn.setText(timeFormat.print(hlT.time));
				timeColumn.setGravity(Gravity.CENTER);
				tr.addView(timeColumn);
				// height
				TextView heightColumn = new TextView(this);
				heightColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				heightColumn.setText(df.format(hlT.height) + " m");
				heightColumn.setGravity(Gravity.CENTER);
				tr.addView(heightColumn);
				// add row
				tParams = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tableList.addView(tr, tParams);
			}

			else {
				tr = new TableRow(this); // one row
				tr.setBackgroundColor(Color.LTGRAY);

				// tide
				TextView tideColumn = new TextView(this);
				tideColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				tideColumn.setText(this.getString(R.string.tide_high_txt));
				tideColumn.setGravity(Gravity.CENTER);
				tr.addView(tideColumn);
				// time
				TextView timeColumn = new TextView(this);
				timeColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				timeColumn.setText(timeFormat.print(hlT.time));
				timeColumn.setGravity(Gravity.CENTER);
				tr.addView(timeColumn);
				// height
				TextView heightColumn = new TextView(this);
				heightColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				heightColumn.setText(df.format(hlT.height) + " m");
				heightColumn.setGravity(Gravity.CENTER);
				tr.addView(heightColumn);
				// coeff
				TextView coeffColumn = new TextView(this);
				coeffColumn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				if (kk < coefficientListSelectedDate.size()) {
					coeffColumn.setText(Integer.toString((Integer) coefficientListSelectedDate.get(kk)));
					coeffColumn.setGravity(Gravity.CENTER);
					tr.addView(coeffColumn);
				}
				// add row
				tParams = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tableList.addView(tr, tParams);
				kk++;
			}
		}
		tideView = (TideView) this.findViewById(R.id.tideView);

		// The height curve and current prediction go to TideView last, after the table is built.
		tideView.setTide(altList, hlPredict);
	}

	/** Called when the activity is first created. */
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tide_show);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Integer.parseInt throws NumberFormatException if the preference holds a non-numeric
		// string; the default "0" is the free level.
		paidLevel = Integer.parseInt(settings.getString("sailgrib_free_paid", "0"));
		premium = settings.getBoolean("isPremium", false);
		useGmt = settings.getBoolean("use_gmt", false);

		if (useGmt) {
			timeZone = DateTimeZone.UTC;
		} else {
			timeZone = DateTimeZone.getDefault();
		}

		tideDb = new DB_Tides(this);

		// Use the position passed in, else the last known location
		if (getIntent().getExtras() != null) {
			latitude = getIntent().getExtras().getDouble("mLatitude");
			longitude = getIntent().getExtras().getDouble("mLongitude");
		} else { // -- try to get last location
			double[] loc = getLastLocation();
			latitude = loc[0];
			longitude = loc[1];
			// The product is zero when either coordinate is zero, so a fix lying exactly on the
			// equator or the prime meridian also falls back to this fixed default position.
			if (latitude * longitude == 0) { // no location use default
				latitude = 46.1453;
				longitude = -1.1881;
			}
		}
		harborSpinner = (Spinner) this.findViewById(R.id.spinnerHarbor);
		// Harbors are sorted relative to the starting position, and their names fill the spinner
		// in the same order.
		harbors = tideDb.getSortedHarbourList(latitude, longitude, true);

		harborNames = new String[harbors.size()];
		for (int i = 0; i < harbors.size(); i++) {
			harborNames[i] = ((Harbor) harbors.get(i)).getName();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(TideShowActivity.this, R.layout.spinner_item, R.id.textview, harborNames);
		harborSpinner.setAdapter(adapter);

		harborSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public Adapter previousAdapter = null;

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// The Spinner calls this once when it lays out its initial selection. Skipping
				// that call keeps the startup position instead of jumping to the first list entry.
				if (this.previousAdapter != adapterView.getAdapter()) { // Ignore the first call for a new adapter
					this.previousAdapter = adapterView.getAdapter();
					return;
				}
				String clickedHarbor = adapterView.getItemAtPosition(position).toString();
				// The lookup is by displayed name. The shared position then moves onto that
				// harbor's coordinates, so the nearest-harbor search in computeTides starts from
				// there.
				int harborId = tideDb.getHarborId(clickedHarbor);
				latitude = tideDb.getHarborLatitude(harborId);
				longitude = tideDb.getHarborLongitude(harborId);
				refreshTides(TideShowActivity.this);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// keep soft input hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		dateEditText = (EditText) findViewById(R.id.editTextDate);
		date = new MutableDateTime(timeZone);
		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The picker gives a zero-based month, hence +1 here and -1 when opening it at the
				// click. Only year, month and day change, so date keeps its time of day.
				date.setYear(year);
				date.setMonthOfYear(month + 1);
				date.setDayOfMonth(day);
				// For free users the set calls still run, then date is replaced by the current
				// instant, so the screen always redraws for today.
				if (paidLevel == 0 && !isPremium(TideShowActivity.this)) {
					date = new MutableDateTime(timeZone); // reset date (change only allowed for paid version)
					Toast.makeText(getApplicationContext(), getString(R.string.tide_new_date_free_msg), Toast.LENGTH_SHORT).show();
				}
				refreshDate(TideShowActivity.this);
				refreshTides(TideShowActivity.this);
			}
		};
		dateEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new DatePickerDialog(TideShowActivity.this, dateSetListener, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth()).show();
			}
		});
		// The formatter must exist before updateDateText runs, which first happens from a listener
		// after onCreate.
		dateFormatter = DateTimeFormat.forPattern("EEEE dd-MMMM-yyyy").withZone(timeZone);
		dateEditText.setText(dateFormatter.print(date));

		// Compute tides
		computeTides();
		// Swipe handling is installed after the first computeTides, once date and the views it
		// updates exist.
		setupSwipeListener();
	}
}
