/*
 * Shows a scrolling list of line charts of boat and wind data: first the history stored by
 * DB_graph, then live values pushed by ExternalDataService. onCreate loads the points of the
 * configured window and builds one RealtimeLineChartItem per available parameter, recording each
 * item's list position in an index field. Every chart is seeded with the first point.
 * GraphInitTask then replays the remaining points through addChartEntries, attaches the adapter
 * and binds the service, whose handler appends each live sample the same way. The value fields,
 * lastTimestamp and startTimestamp are state shared between these steps: they must be assigned
 * before each addChartEntries call, which reads them. The seek bar sets the visible time span, and
 * the floating button toggles real-time mode on every chart.
 */
package com.valtarel.graph;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtarel.R;
import com.valtarel.nmea.ExternalDataService;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.ServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RealtimeMultiLineChartActivity extends AppCompatActivity
		implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Supplies the initial points, the per-parameter availability checks and the newest timestamp
	 * used by onProgressChanged.
	 */
	public DB_graph dbGraph;

	public static final String TAG = "RealtimeMultiLineChartActivity";
	/**
	 * Used only to print the entry time in the log of addChartEntries, always in UTC.
	 */
	public DateTimeFormatter mFormat = DateTimeFormat.forPattern(
			"yyyyMMdd HH:mm:ss:SSS").withZone(DateTimeZone.UTC);

	/**
	 * Timestamp of the first loaded point; every chart X value is the offset in milliseconds from
	 * it.
	 */
	public long startTimestamp;

	/**
	 * Timestamp of the sample about to be charted; set before each addChartEntries call.
	 */
	public long lastTimestamp;

	/**
	 * Filled from live messages only; no chart plots the position.
	 */
	public double latitude;
	public double longitude;
	/**
	 * Current value of each series, overwritten per sample and read by addChartEntries.
	 */
	public float sog;
	public float cog;
	public float stw;
	public float ctw;
	public float tws;
	public float twd;
	public float twa;
	public float cs;
	public float cd;
	/**
	 * Efficiency ratios times 100, so a ratio of 1.0 is stored as 100.
	 */
	public float stw_eff_percent;
	public float vmg_eff_percent;

	// which charts are displayed
	public boolean showSog, showCog, showStw, showCtw, showTws, showTwd, showTwa,
			showCs, showCd, showStwEff, showVmgEff;

	// position of each chart in the adapter
	public int sogIndex, cogIndex, stwIndex, ctwIndex, twsIndex, twdIndex,
			twaIndex, csIndex, cdIndex, stwEffIndex, vmgEffIndex;

	/**
	 * The preference is in hours and is converted to minutes here, e.g. 6 hours gives 360.
	 */
	public int initialMinutes;
	public int sampleInterval = 1;
	public int avgSeconds = 1;
	/**
	 * Average windows in seconds, from minute preferences times 60, e.g. 5 minutes gives 300.
	 */
	public int avgWindowSet1 = 300;
	public int avgWindowSet2 = 1200;
	public float lineWidth;
	public float avgLineWidth1;
	public float avgLineWidth2;
	/**
	 * Zero until onProgressChanged first runs, which onCreate forces right after starting the init
	 * task.
	 */
	public int visibleRangeMinutes;
	public int chartHeight = 290;
	public boolean displayAverages = true;
	public boolean realTime = true;

	// index of the point being loaded during initialization
	public int pointIndex;

	/**
	 * displays the seekbar value on a textview
	 */
	public TextView maxRangeText;
	
	/**
	 * Holds one ChartItem per shown parameter, in the order recorded by the index fields.
	 */
	public ChartAdapter adapter;
	/** -- Realtime service -- ***/	
	public ServiceManager serviceManager;
	public boolean liveFeedActive = false;
	public boolean dataReady = false;
	/**
	 * Gates the message-rate log line in the service handler.
	 */
	public boolean debugLogging = false;
	/**
	 * Counts handled live messages, for the rate log only.
	 */
	public int messageCount;
	public long lastRequestMillis;
	public long lastReceivedMillis;
	public SeekBar maxRangeSeekBar;
	public FloatingActionButton realTimeFab;

	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	/**
	 * Application context used for string lookups when labelling the average series.
	 */
	public Context appContext;

	@Override
	public void attachBaseContext(Context newBase) {
		// Resources of this activity are then resolved through the context returned by
		// LocaleHelper.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = SailGribApp.getAppContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		setContentView(R.layout.activity_listview_chart);
		ListView lv = (ListView) findViewById(R.id.listView1);
		// The hour default comes from a string resource parsed as an int, so that resource must
		// hold digits.
		initialMinutes = prefs.getInt("mpandroidchart_mInitialHours",
				Integer.parseInt(getString(R.string.mpandroidchart_mInitialHours_default))) * 60;
		avgSeconds = prefs.getInt("mpandroidchart_mYAvg0Seconds", 1);
		avgWindowSet1 = prefs.getInt("mpandroidchart_mYAvg1Minutes", Integer
				.parseInt(getString(R.string.mpandroidchart_mYAvg1Minutes_default))) * 60;
		avgWindowSet2 = prefs.getInt("mpandroidchart_mYAvg2Minutes", Integer
				.parseInt(getString(R.string.mpandroidchart_mYAvg2Minutes_default))) * 60;
		displayAverages = prefs.getBoolean("mpandroidchart_displayAverages", true);
		// Average line width is at least 1; the main line is two thirds of it rounded up, e.g. 4
		// gives ceil(2.67) = 3 and 1 gives 1.
		avgLineWidth1 = Math.max(1, prefs.getInt("mpandroidchart_mYAvg1LineWidth", 4));
		avgLineWidth2 = avgLineWidth1;
		lineWidth = (int) Math.max(1.0, Math.ceil(avgLineWidth1 * 2.0f / 3.0f));
		
		dbGraph = new DB_graph(appContext);
		
		// The first returned point becomes the time origin and the seed value of every chart.
		final ArrayList<GraphPoint> points = dbGraph
				.getPerformancePointsMinutes(initialMinutes);
		Log.d(TAG, "Points for initialization with " + initialMinutes
				+ " minutes: " + points.size());

		// With no data only the dialog is shown, and its button closes the activity; no adapter or
		// service exists, so onDestroy must check serviceManager for null.
		if (points.size() == 0) {
			Log.d(TAG, "No points for initialization with " + initialMinutes
					+ " minutes: stopping");
			// Alert user via a dialog
			new AlertDialog.Builder(this)
					.setTitle(
							appContext.getString(R.string.mpandroidchart_no_data_title))
					.setMessage(R.string.mpandroidchart_no_data_message)
					.setNeutralButton(R.string.mpandroidchart_no_data_neutral,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();

		} else {
			ArrayList<ChartItem> chartItemlist = new ArrayList<ChartItem>();
			int position = 0; // position of the various ChartItems in the list
			// Starting lastTimestamp at the origin makes the seed entries sit at X = 0.
			startTimestamp = points.get(0).getTimestamp();
			lastTimestamp = startTimestamp;
			// SOG and COG are also shown when only latitude data exists. Each shown chart takes
			// the next position, so the indices stay contiguous in the order of these checks.
			if (dbGraph.isParameterAvailable("sog", initialMinutes) || dbGraph.isParameterAvailable("latitude", initialMinutes)) {
				showSog = true;
				sogIndex = position;
				position++;
				sog = points.get(0).getSog();
				// each ChartItem in the list contains a different chart with
				// its own dataset
				chartItemlist.add(new RealtimeLineChartItem("SOG",
						getString(R.string.mpandroidchart_knots_short), 1, chartHeight, sampleInterval, avgSeconds,
						avgWindowSet1, avgWindowSet2, startTimestamp, buildLineData("SOG", lastTimestamp, sog),
						getApplicationContext()));
			}
			if (dbGraph.isParameterAvailable("cog", initialMinutes) || dbGraph.isParameterAvailable("latitude", initialMinutes)) {
				showCog = true;
				cogIndex = position;
				position++;
				cog = points.get(0).getCog();
				chartItemlist.add(new RealtimeLineChartItem("COG",
						getString(R.string.mpandroidchart_degrees_short), 0, chartHeight, sampleInterval, avgSeconds,
						avgWindowSet1, avgWindowSet2, startTimestamp, buildLineData("COG", lastTimestamp, cog),
						getApplicationContext()));
			}
			// STW and CTW use the same pair of checks, so they are always shown together;
			// addChartEntries relies on that by gating CTW with showStw.
			if (dbGraph.isParameterAvailable("stw", initialMinutes) || dbGraph.isParameterAvailable("ctw", initialMinutes)) {
				// STW and CTW
				showStw = true;
				stwIndex = position;
				position++;
				stw = points.get(0).getStw();
				chartItemlist.add(new RealtimeLineChartItem("STW",
						getString(R.string.mpandroidchart_knots_short), 1, chartHeight, sampleInterval, avgSeconds,
						avgWindowSet1, avgWindowSet2, startTimestamp, buildLineData("STW", lastTimestamp, stw),
						getApplicationContext()));
			}
			if (dbGraph.isParameterAvailable("ctw", initialMinutes) || dbGraph.isParameterAvailable("stw", initialMinutes)) {
				showCtw = true;
				ctwIndex = position;
				position++;
				ctw = points.get(0).getCtw();
				chartItemlist.add(new RealtimeLineChartItem("CTW",
						getString(R.string.mpandroidchart_degrees_short), 0, chartHeight, sampleInterval, avgSeconds,
						avgWindowSet1, avgWindowSet2, startTimestamp, buildLineData("CTW", lastTimestamp, ctw),
						getApplicationContext()));
			}
			if (dbGraph.isParameterAvailable("tws", initialMinutes)) {
				showTws = true;
				twsIndex = position;
				position++;
				tws = points.get(0).getTws();
				chartItemlist.add(new RealtimeLineChartItem("TWS",
						getString(R.string.mpandroidchart_knots_short), 1, chartHeight, sampleInterval, avgSeconds,
						avgWindowSet1, avgWindowSet2, startTimestamp, buildLineData("TWS", lastTimestamp, tws),
						getApplicationContext()));
			}
			if (dbGraph.isParameterAvailable("twd", initialMinutes)) {
				showTwd = true;
				twdIndex = position;
				position++;
				twd = points.get(0).getTwd();
				chartItemlist.add(new RealtimeLineChartItem("TWD",
						getString(R.string.mpandroidchart_degrees_short), 0, chartHeight, sampleInterval, avgSeconds,
						avgWindowSet1, avgWindowSet2, startTimestamp, buildLineData("TWD", lastTimestamp, twd),
						getApplicationContext()));
			}
			if (dbGraph.isParameterAvailable("twa", initialMinutes)) {
				showTwa = true;
				twaIndex = position;
				position++;
				twa = points.get(0).getTwa();
				chartItemlist.add(new RealtimeLineChartItem("TWA",
						getString(R.string.mpandroidchart_degrees_short), 0, chartHeight, sampleInterval, avgSeconds,
						avgWindowSet1, avgWindowSet2, startTimestamp, buildLineData("TWA", lastTimestamp, twa),
						getApplicationContext()));
			}
			if (dbGraph.isParameterAvailable("cs", initialMinutes)) {
				showCs = true;
				csIndex = position;
				position++;
				cs = points.get(0).getCs();
				chartItemlist.add(new RealtimeLineChartItem("CS",
						getString(R.string.mpandroidchart_knots_short), 1, chartHeight, sampleInterval, avgSeconds,
						avgWindowSet1, avgWindowSet2, startTimestamp, buildLineData("CS", lastTimestamp, cs),
						getApplicationContext()));
			}
			if (dbGraph.isParameterAvailable("cd", initialMinutes)) {
				showCd = true;
				cdIndex = position;
				position++;
				cd = points.get(0).getCd();
				chartItemlist.add(new RealtimeLineChartItem("CD",
						getString(R.string.mpandroidchart_degrees_short), 0, chartHeight, sampleInterval, avgSeconds,
						avgWindowSet1, avgWindowSet2, startTimestamp, buildLineData("CD", lastTimestamp, cd),
						getApplicationContext()));
			}
			if (dbGraph.isParameterAvailable("stw_eff", initialMinutes)) {
				showStwEff = true;
				stwEffIndex = position;
				position++;
				// The seed value is the raw ratio times 100, without the 50 to 150 clamp the init
				// task applies to later points.
				stw_eff_percent = points.get(0).getStw_eff()*100;
				chartItemlist.add(new RealtimeLineChartItem("STW_EFF",
						getString(R.string.mpandroidchart_percent), 0, chartHeight, sampleInterval, avgSeconds,
						avgWindowSet1, avgWindowSet2, startTimestamp, buildLineData("STW_EFF", lastTimestamp,
								stw_eff_percent), getApplicationContext()));
			}
			// Last chart, so position is not advanced.
			if (dbGraph.isParameterAvailable("vmg_eff", initialMinutes)) {
				showVmgEff = true;
				vmgEffIndex = position;
				vmg_eff_percent = points.get(0).getVmg_eff()*100;
				chartItemlist.add(new RealtimeLineChartItem("VMG_EFF",
						getString(R.string.mpandroidchart_percent), 0, chartHeight, sampleInterval, avgSeconds,
						avgWindowSet1, avgWindowSet2, startTimestamp, buildLineData("VMG_EFF", lastTimestamp,
								vmg_eff_percent), getApplicationContext()));
			}
			
			// load the ChartItems to an adapter; the listview gets it once the task below has filled them
			adapter = new ChartAdapter(getApplicationContext(),
					chartItemlist);

			// Applies the visible range (still 0 here) and the averages setting to every item
			// before any data is replayed.
			for (int i = 0; i < adapter.getCount(); i++) {
				adapter.getItem(i)
						.setVisibleXRangeMaximum(visibleRangeMinutes * 60);
				adapter.getItem(i)
				.setDisplayAverages(displayAverages);
			}
			
			// Populate the graphs with array points in a separate thread
			class GraphInitTask extends AsyncTask<Void, Void, Long> {

				@Override
				public Long doInBackground(Void... params) {

					long start = System.currentTimeMillis();
					// Starts at 1 because point 0 already seeded every chart through
					// buildLineData.
					for (pointIndex = 1; pointIndex < points.size(); pointIndex++) {
						GraphPoint point = points.get(pointIndex);
						lastTimestamp = point.getTimestamp();

						sog = point.getSog();
						cog = point.getCog();
						stw = point.getStw();
						ctw = point.getCtw();
						tws = point.getTws();
						twd = point.getTwd();
						twa = point.getTwa();
						cs = point.getCs();
						cd = point.getCd();
						// Clamps the ratio to 50..150 percent: 1.2 gives 120, 2.0 gives 150 and
						// 0.3 gives 50. A NaN ratio matches no branch and keeps the previous
						// value.
						if (point.getStw_eff() < 1.5
								&& point.getStw_eff() > 0.5) {
							stw_eff_percent = point.getStw_eff() * 100;
						} else if (point.getStw_eff() >= 1.5) {
							stw_eff_percent = 150;
						} else if (point.getStw_eff() <= 0.5) {
							stw_eff_percent = 50;
						}
						if (point.getVmg_eff() < 1.5
								&& point.getVmg_eff() > 0.5) {
							vmg_eff_percent = point.getVmg_eff() * 100;
						} else if (point.getVmg_eff() >= 1.5) {
							vmg_eff_percent = 150;
						} else if (point.getVmg_eff() <= 0.5) {
							vmg_eff_percent = 50;
						}

						// Charts repaint only on the final point, so replaying thousands of points
						// does not redraw each time.
						if (pointIndex < (points.size() - 1)) {
							addChartEntries(false); 
						} else {
							// repaint the graphs only for the last point
							addChartEntries(true);
						}
					}
					Long elapsed = System.currentTimeMillis() - start;
					Log.d(TAG, "Finished graph initialization for :"
							+ points.size() + " points in " + elapsed
							+ " ms");

					return elapsed;
				}

				/***
				 * After initialization, init the realtime service to complete with new values
				 */
				@Override
				public void onPostExecute(Long result) {
					// The list gets the adapter only now, so it never draws charts that are half
					// filled.
					lv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					
					// Initialize Realtime service
					serviceManager = new ServiceManager(
							SailGribApp.getAppContext(),
							ExternalDataService.class, new Handler() {
								@Override
								public void handleMessage(Message msg) {
									Message.obtain();

									// Only messages with what equal to 16 carry samples; all
									// others are ignored.
									if (msg.what == 16) {
										messageCount++;
										latitude = msg.getData().getFloat("LAT");
										longitude = msg.getData().getFloat("LON");
										sog = msg.getData().getFloat("SOG");
										cog = msg.getData().getFloat("COG");
										stw = msg.getData().getFloat("STW");
										ctw = msg.getData().getFloat("CTW");
										tws = msg.getData().getFloat("TWS");
										twd = msg.getData().getFloat("TWD");
										twa = msg.getData().getFloat("TWA");
										cs = msg.getData().getFloat("CS");
										cd = msg.getData().getFloat("CD");
										// Live ratios are scaled to percent but not clamped here;
										// addChartEntries clamps what it plots.
										stw_eff_percent = msg.getData().getFloat("STW_EFF");
										stw_eff_percent*=100;
										vmg_eff_percent = msg.getData().getFloat("VMG_EFF");
										vmg_eff_percent*=100;
										// The sample's own time sets its X position, as an offset
										// from startTimestamp.
										lastTimestamp = msg.getData().getLong("TIME_MILLI");
										addChartEntries(true);
										adapter.notifyDataSetChanged();
										if (debugLogging) {
											// Messages per second since the first loaded point;
											// the +1 ms prevents division by zero. For example,
											// 120 messages over 60000 ms give 2.00 per second and
											// 120 per minute.
											double msgPerSec = ((double) messageCount)
													/ ((double) (System
															.currentTimeMillis() - startTimestamp + 1))
													* 1000;
											//	Write to log
											Log.d(TAG,
													"Msg: "
															+ messageCount
															+ " - Msg/Sec: "
															+ String.format(
																	"%1$,.2f",
																	msgPerSec)
															+ " - Msg/Min: "
															+ String.format(
																	"%1$,.0f",
																	msgPerSec * 60)
															+ " - * "
															+ String.format(
																	"%1$,.1f",
																	(double) (lastReceivedMillis - lastRequestMillis)
																			/ (double) (System
																					.currentTimeMillis()
																					- startTimestamp + 1)));
										}
									}
								}
							});
				}
			}
			// Start task to initialize the graphs
			new GraphInitTask().execute();
			
			// setProgress runs before the listener is attached, so onProgressChanged is called by
			// hand. Progress 10 gives ceil(7.2) = 8 hours, which becomes the initial visible
			// range.
			maxRangeText = (TextView) findViewById(R.id.textViewMaxRange);
			maxRangeSeekBar = (SeekBar) findViewById(R.id.seekBarMaxRange);
			maxRangeSeekBar.setProgress(10);
			maxRangeSeekBar.setOnSeekBarChangeListener(this);
			onProgressChanged (maxRangeSeekBar, 10, false);
			
			realTimeFab = (FloatingActionButton) findViewById(R.id.fabRealTime);
			// Each tap flips real-time mode on every chart and swaps the icon: pause while live,
			// play while halted.
			realTimeFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					realTime = !realTime;
					for (int i = 0; i < adapter.getCount(); i++) {
						adapter.getItem(i)
								.setRealTime(realTime);
					}
					if (realTime == true) {
						Drawable img = getResources().getDrawable(R.drawable.ic_baseline_pause_24px);
						realTimeFab.setImageDrawable(img);
					} else {
						Drawable img = getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24px);
						realTimeFab.setImageDrawable(img);
					}
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// clean up service connection
		if (serviceManager != null && serviceManager.isBound() == true) {
			// serviceManager stays null when there was no data or the init task never finished,
			// hence the check.
			serviceManager.unbind();
			Log.d(TAG,"unbound service");
		}
	}

	/**
	 * X is milliseconds since startTimestamp, held as a float. Each shown chart receives its
	 * current value. The last argument is true for the degree charts (COG, CTW, TWD, TWA, CD) and
	 * false for the others.
	 */
	public final void addChartEntries(boolean forceRepaint) {
		float mX;
		mX = lastTimestamp - startTimestamp;

		if (showSog)
			adapter.getItem(sogIndex).addEntry(mX, sog, 0,
					forceRepaint, false);
		if (showCog)
			adapter.getItem(cogIndex).addEntry(mX, cog, 0,
					forceRepaint, true);
		if (showStw)
			adapter.getItem(stwIndex).addEntry(mX, stw, 0,
					forceRepaint, false);
		// Gated by showStw; onCreate sets showCtw under the same condition.
		if (showStw)
			adapter.getItem(ctwIndex).addEntry(mX, ctw, 0,
					forceRepaint, true);
		if (showTws)
			adapter.getItem(twsIndex).addEntry(mX, tws, 0,
					forceRepaint, false);
		if (showTwd)
			adapter.getItem(twdIndex).addEntry(mX, twd, 0,
					forceRepaint, true);
		if (showTwa)
			adapter.getItem(twaIndex).addEntry(mX, twa, 0,
					forceRepaint, true);
		if (showCs)
			adapter.getItem(csIndex).addEntry(mX, cs, 0,
					forceRepaint, false);
		if (showCd)
			adapter.getItem(cdIndex).addEntry(mX, cd, 0,
					forceRepaint, true);
		if (showStwEff) {
			// Plots efficiency clamped to 50..150 percent, e.g. 172 is plotted as 150. A NaN value
			// matches no branch, so no entry is added.
			if (stw_eff_percent < 150 && stw_eff_percent > 50) {
				adapter.getItem(stwEffIndex).addEntry(mX,
						stw_eff_percent, 0, forceRepaint, false);
			} else if (stw_eff_percent >= 150) {
				adapter.getItem(stwEffIndex).addEntry(mX,
						150, 0, forceRepaint, false);
				
			} else if (stw_eff_percent <= 50) {
				adapter.getItem(stwEffIndex).addEntry(mX,
						50, 0, forceRepaint, false);
				
			}
		}
		if (showVmgEff) {
			if (vmg_eff_percent < 150 && vmg_eff_percent > 50) {
				adapter.getItem(vmgEffIndex).addEntry(mX,
						vmg_eff_percent, 0, forceRepaint, false);
			} else if (vmg_eff_percent >= 150) {
				adapter.getItem(vmgEffIndex).addEntry(mX,
						150, 0, forceRepaint, false);
				
			} else if (vmg_eff_percent <= 50) {
				adapter.getItem(vmgEffIndex).addEntry(mX,
						50, 0, forceRepaint, false);
				
			}
		}

		Log.d(TAG,
				"Added entry for mX: " + mX + " / "
						+ mFormat.print(lastTimestamp));
	}

	/**
	 * Returns three data sets in a fixed order, main, first average and second average, each
	 * seeded with the same single entry at the point's offset from startTimestamp.
	 */
	public final LineData buildLineData(String unit, long timestamp, float value) {
		ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
		LineDataSet dataSet = createStyledSet(unit);
		float mX = timestamp - startTimestamp;
		dataSet.addEntry(new Entry(mX, value));

		LineDataSet averageSet1 = createAverageSet1(avgWindowSet1);
		averageSet1.addEntry(new Entry(mX, value));
		LineDataSet averageSet2 = createAverageSet2(avgWindowSet2);
		averageSet2.addEntry(new Entry(mX, value));

		dataSets.add(dataSet);
		dataSets.add(averageSet1);
		dataSets.add(averageSet2);
		return new LineData(dataSets);
	}

	public final LineDataSet createStyledSet(String unit) {

		// The label passed in is the parameter name; the line is holo blue, without circles or
		// value text.
		LineDataSet set = new LineDataSet(null, unit);
		set.setAxisDependency(YAxis.AxisDependency.LEFT);
		set.setColor(ColorTemplate.getHoloBlue());
		set.setCircleColor(Color.WHITE);
		set.setLineWidth(lineWidth);
		set.setDrawCircles(false);
		set.setDrawCircleHole(false);
		set.setCircleRadius(4f);
		set.setFillAlpha(65);
		set.setFillColor(ColorTemplate.getHoloBlue());
		set.setHighLightColor(Color.rgb(244, 117, 117));
		set.setValueTextColor(Color.WHITE);
		set.setValueTextSize(9f);
		set.setDrawValues(false);

		return set;
	}

	public final LineDataSet createAverageSet1(int windowSeconds) {

		String unit;
		// The label fills $1 and $2 of a template. Below 120 seconds the window is given in
		// seconds, otherwise in rounded minutes: 90 gives 90 seconds, 300 gives 5 minutes and 150
		// gives 3 minutes, since 2.5 rounds up.
		if (windowSeconds < 120) {
			unit = appContext.getString(
					R.string.mpandroidchart_average_set)
					.replace("$1", String.valueOf(windowSeconds))
					.replace("$2",
							appContext.getString(
									R.string.mpandroidchart_seconds_full));
		} else {
			Long minutes = Math.round(windowSeconds / 60.0);
			unit = appContext.getString(
					R.string.mpandroidchart_average_set)
					.replace("$1", String.valueOf(minutes))
					.replace("$2",
							appContext.getString(
									R.string.mpandroidchart_minutes_full));
		}
		LineDataSet set = new LineDataSet(null, unit);
		set.setAxisDependency(YAxis.AxisDependency.LEFT);
		set.setColor(Color.RED);
		set.setLineWidth(avgLineWidth1);
		set.setDrawCircles(false);
		set.setDrawCircleHole(false);
		set.setDrawValues(false);

		return set;
	}

	/**
	 * Same labelling as createAverageSet1, but dark gray and drawn with avgLineWidth2.
	 */
	public final LineDataSet createAverageSet2(int windowSeconds) {
		String unit;
		if (windowSeconds < 120) {
			unit = appContext.getString(
					R.string.mpandroidchart_average_set)
					.replace("$1", String.valueOf(windowSeconds))
					.replace("$2",
							appContext.getString(
									R.string.mpandroidchart_seconds_full));
		} else {
			Long minutes = Math.round(windowSeconds / 60.0);
			unit = appContext.getString(
					R.string.mpandroidchart_average_set)
					.replace("$1", String.valueOf(minutes))
					.replace("$2",
							appContext.getString(
									R.string.mpandroidchart_minutes_full));
		}
		LineDataSet set = new LineDataSet(null, unit);
		set.setAxisDependency(YAxis.AxisDependency.LEFT);
		set.setColor(Color.DKGRAY);
		set.setLineWidth(avgLineWidth2);
		set.setDrawCircles(false);
		set.setDrawCircleHole(false);
		set.setDrawValues(false);

		return set;
	}

	// on a change of the seekbar
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		float maxRange;
		Long maxRangeHours;
		// The visible span is ceil(p² × 0.072) hours, with p at least 1, bounded to 1..720: p 1
		// gives 1 hour, 30 gives 65 hours and 100 gives 720 hours.
		progress = Math.max (1, progress);
		maxRangeHours = (long) (Math.max(1.0, Math.min (720.0, Math.ceil (progress * progress * 0.072))));
		Log.d(TAG, "maxRangeHours: " + maxRangeHours);
		// From 72 hours on, days are shown with one decimal, e.g. 96 hours shows 4.0.
		if (maxRangeHours < 72) {
			maxRangeText.setText(maxRangeHours + " " + getString(
					R.string.mpandroidchart_hours_short));
		} else {
			maxRange = maxRangeHours;
			maxRange /= 24.0f;
			maxRangeText.setText(String.format(Locale.US,
					"%.01f ", maxRange) + getString(
							R.string.mpandroidchart_days_short));
		}
		// Items take the range in seconds, hence minutes times 60.
		visibleRangeMinutes = (int) (maxRangeHours * 60);

		float mX = 0f;
		// Each chart gets the offset of the newest stored point, so the view can be placed
		// relative to the latest data.
		mX = dbGraph.getMaxTimestamp() - startTimestamp;
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.getItem(i)
					.setVisibleXRangeMaximum(visibleRangeMinutes * 60);
			adapter.getItem(i).setMx(mX);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * adapter that supports different item types
	 */
	public class ChartAdapter extends ArrayAdapter<ChartItem> {

		public ChartAdapter(Context context, List<ChartItem> objects) {
			super(context, 0, objects);
		}

		@Override
		public int getItemViewType(int position) {
			// return the views type
			ChartItem ci = getItem(position);
			return ci.getItemType();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChartItem ci = getItem(position);
			// ListView passes a recycled view only from an item of the same view type.
			return ci.getView(position, convertView, getContext());
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}
	}
}
