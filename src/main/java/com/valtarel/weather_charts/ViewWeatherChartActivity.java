/*
 * Shows one downloaded weather chart image with its description and, for Mercator charts, lets the
 * user set the date and time the chart is valid. onCreate reads the chart path from the
 * weather_chart_path preference and looks up the chart row and the file's stored effective time in
 * DB_weather_charts, inserting a file row when none exists, before decoding and showing the image.
 * Later changes to the valid date or time preferences are parsed in UTC and written back as that
 * file's effective time. The Open and Cancel buttons record the outcome in open_weather_chart_file
 * and close the activity.
 */
package com.valtarel.weather_charts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.DatePreference;
import com.valtarel.util.ImageUtil;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.TimePreference;
import com.valtarel.util.ZoomableImageView;

import java.io.File;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Activity to handle weather chart preferences
 */
@SuppressWarnings("deprecation")
public class ViewWeatherChartActivity extends PreferenceActivity
        implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = "ViewWeatherChartActivity";
    public static final String chartDirectory = SailGribApp.getAppBasePath().getAbsolutePath() + "/" + SailGribApp.getWeatherChartPath();
    public Context appContext;
    public DatePreference validDatePref;
    public TimePreference validTimePref;
    public EditTextPreference descriptionPref, fileNamePref;
    public SharedPreferences prefs;
    /**
     * These formatters have no zone of their own, so printing uses the zone of the DateTime passed
     * in; the listener adds UTC explicitly when it parses.
     */
    public DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy.MM.dd");
    public DateTimeFormatter dateSummaryFormat = DateTimeFormat.forPattern("E dd MMM yyyy");
    public DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm");
    public DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm");
    public Toast toast;
    public Button openButton, cancelButton;
    public Bitmap bitmap;

    public final DB_weather_charts db = new DB_weather_charts(false);
    /**
     * Left false, so the count logging in onCreate does not run.
     */
    public boolean debugEnabled = false;
    public String chartPath;
    public WeatherChart weatherChart;


    public static Toast getToast(ViewWeatherChartActivity viewWeatherChartActivity) {
        return viewWeatherChartActivity.toast;
    }

    public static SharedPreferences getSharedPrefs(ViewWeatherChartActivity activity) {
        return activity.prefs;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    public final void setupCancelButton() {
        // Set the button listener
        View.OnClickListener cancelButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Cancel stores false; commit writes synchronously, so the flag is saved before
                // finish.
                SharedPreferences.Editor prefsEditor = ViewWeatherChartActivity.getSharedPrefs(ViewWeatherChartActivity.this).edit();
                prefsEditor.putBoolean("open_weather_chart_file", false);
                prefsEditor.commit();
                finish();
            }
        };
        Button requestButton = (Button) findViewById(R.id.buttonCancel);
        requestButton.setOnClickListener(cancelButtonListener);
        this.registerForContextMenu(requestButton);
    }

    public final void setupOpenButton() {
        // Set the button listener
        View.OnClickListener openButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Dismisses the valid-time reminder that Mercator charts show and that may still
                // be on screen; for other charts toast stays null.
                if (ViewWeatherChartActivity.getToast(ViewWeatherChartActivity.this) != null) {
                    ViewWeatherChartActivity.getToast(ViewWeatherChartActivity.this).cancel();
                }
                SharedPreferences.Editor prefsEditor = ViewWeatherChartActivity.getSharedPrefs(ViewWeatherChartActivity.this).edit();
                prefsEditor.putBoolean("open_weather_chart_file", true);
                prefsEditor.commit();
                finish();
            }
        };
        Button requestButton = (Button) findViewById(R.id.buttonOpen);
        requestButton.setOnClickListener(openButtonListener);
        this.registerForContextMenu(requestButton);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            intent.getStringExtra("result");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.weatherchart_viewer_preferences);
        setContentView(R.layout.weatherchart_viewer);
        appContext = SailGribApp.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and removed in onStop only when finishing, so the listener can already
        // hear the date and time writes made further down in this method.
        prefs.registerOnSharedPreferenceChangeListener(this);


        validDatePref = (DatePreference) getPreferenceScreen().findPreference("weatherchart_valid_date");
        validTimePref = (TimePreference) getPreferenceScreen().findPreference("weatherchart_valid_time");
        fileNamePref = (EditTextPreference) getPreferenceScreen().findPreference("weatherchart_file_name");
        descriptionPref = (EditTextPreference) getPreferenceScreen().findPreference("weatherchart_description");

        // The valid date and valid time titles are coloured red over their whole length.
        SpannableString spanString = new SpannableString(this.getString(R.string.weatherchart_title_valid_date));
        spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, spanString.length(), 0);
        validDatePref.setTitle(spanString);
        spanString = new SpannableString(this.getString(R.string.weatherchart_title_valid_time));
        spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, spanString.length(), 0);
        validTimePref.setTitle(spanString);
        openButton = (Button) findViewById(R.id.buttonOpen);
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        ZoomableImageView weatherchartImageView;
        weatherchartImageView = (ZoomableImageView) findViewById(R.id.weatherChartImageView);
        // An empty default gives an empty path, for which the file check below fails and no image
        // is shown.
        chartPath = prefs.getString("weather_chart_path", "");
        // An empty charts table is filled before the lookups below depend on it.
        if (db.getChartCount() == 0) {
            // insert
            db.populateCharts();
        }
        if (debugEnabled) {
            Log.d(TAG, "Charts in charts table: " + db.getChartCount());
            Log.d(TAG, "Files in weatherchart_files table: " + db.getWeatherChartFilesCount());
        }
        int chart_id = db.getWeatherChartId(chartPath);
        weatherChart = db.getWeatherchart(chart_id);
        long effective_date_time = db.getWeatherChartFileEffectiveTime(chartPath);
        // An effective time of 0 means either no stored time or a file not yet in the table; a row
        // is inserted only in the second case.
        if (effective_date_time == 0 && !db.isWeatherChartFileinDb(chartPath)) {
            // not in weatherchart_files db
            db.insertWeatherChartFile(chartPath);
        }

        setupOpenButton();
        setupCancelButton();
        // A stored time of 0 becomes the epoch in UTC, and these printed values become the
        // preference defaults and the summaries.
        DateTime effective_date = new DateTime(effective_date_time).withZone(DateTimeZone.UTC);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("weatherchart_valid_date", dateFormat.print(effective_date));
        prefsEditor.putString("weatherchart_valid_time", timeFormat.print(effective_date));
        prefsEditor.commit();
        validDatePref.setDate(dateFormat.print(effective_date));
        validTimePref.setTime(timeFormat.print(effective_date));
        validDatePref.setSummary(dateSummaryFormat.print(effective_date));
        validTimePref.setSummary(timeFormat.print(effective_date) + " UTC");

        File imgFile = new File(chartPath);
        // Integer division turns any file under 1024 bytes into 0, e.g. 800 / 1024 = 0, so such
        // files count as absent, leaving image, file name and description unset and both buttons
        // visible.
        if (imgFile.exists() && (int) (imgFile.length() / 1024) > 0) {
            String ext = "";
            // The extension is the text after the last dot, and only tif in any case goes to
            // TiffBitmapFactory, so chart.TIF decodes as TIFF while chart.tiff goes to
            // BitmapFactory.
            int i = chartPath.lastIndexOf('.');
            if (i > 0) ext = chartPath.substring(i + 1);
            if (ext.equalsIgnoreCase("tif"))
                bitmap = TiffBitmapFactory.decodeFile(imgFile);
            else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFile(chartPath, options);
            }
            // A failed decode leaves bitmap null and the view empty; otherwise a nonzero clockwise
            // rotation replaces the bitmap that was just shown.
            if (bitmap != null) {
                weatherchartImageView.setImageBitmap(bitmap);
                if (weatherChart.getRotate_clockwise() != 0) {
                    bitmap = ImageUtil.rotateBitmap(bitmap, weatherChart.getRotate_clockwise());
                }
                weatherchartImageView.setImageBitmap(bitmap);

            }
            fileNamePref.setTitle(this.getString(R.string.weatherchart_title_file_name) + imgFile.getName());
            // The summary is the absolute path up to and including the last slash, e.g. /a/b/c.png
            // gives /a/b/.
            fileNamePref.setSummary(this.getString(R.string.weatherchart_title_file_path) + imgFile.getAbsolutePath().substring(0, imgFile.getAbsolutePath().lastIndexOf("/") + 1));

            descriptionPref.setTitle(this.getString(R.string.weatherchart_title_description) + weatherChart.getDescription());

            if (weatherChart.getMercator() == 1) {
                descriptionPref.setSummary(this.getString(R.string.weatherchart_title_mercator));

            } else {
                descriptionPref.setSummary(this.getString(R.string.weatherchart_title_not_mercator));

            }

            // Mercator charts need a valid time. A stored effective time is shown as it is;
            // otherwise the default is midnight UTC today plus the chart's effective hours, e.g.
            // 12 gives 12:00 UTC today, and that default is also written to the preferences.
            if (weatherChart.getMercator() == 1) {
                String message = this.getString(R.string.weatherchart_message_set_valid_time);
                toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CLIP_HORIZONTAL, 0, 0);
                toast.show();
                DateTime startDate = new DateTime();
                //set time to startOfDay
                startDate = startDate.withZone(DateTimeZone.UTC).withTimeAtStartOfDay();
                if (effective_date_time != 0) {
                    startDate = new DateTime(effective_date_time).withZone(DateTimeZone.UTC);
                } else {
                    // compute valid date
                    startDate = startDate.plusHours(weatherChart.getEffective_time());
                    // update weatherchart_valid_time shared prefs used in TimePreference
                    prefsEditor.putString("weatherchart_valid_date", dateFormat.withZone(DateTimeZone.UTC).print(startDate.withZone(DateTimeZone.UTC)));
                    prefsEditor.putString("weatherchart_valid_time", timeFormat.withZone(DateTimeZone.UTC).print(startDate.withZone(DateTimeZone.UTC)));
                    prefsEditor.commit();
                    validDatePref.setDate(dateFormat.print(startDate));
                    validTimePref.setTime(timeFormat.print(startDate));
                }
                validTimePref.setSummary(timeFormat.withZone(DateTimeZone.UTC).print(startDate.withZone(DateTimeZone.UTC)) + " UTC");
                validDatePref.setSummary(dateSummaryFormat.withZone(DateTimeZone.UTC).print(startDate.withZone(DateTimeZone.UTC)));
            } else {
                // Non-Mercator charts drop the date and time rows and hide both buttons, so
                // open_weather_chart_file is not written from this screen.
                PreferenceGroup firstPrefCat = (PreferenceCategory) findPreference("first_category");
                if (validDatePref != null) firstPrefCat.removePreference(validDatePref);
                if (validTimePref != null) firstPrefCat.removePreference(validTimePref);
                openButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
        }
        Log.d(TAG, db.getWeatherchart(chart_id).toString());

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // If the valid date or time changes, store it for the chart file
        if (key.equals("weatherchart_valid_date") || key.equals("weatherchart_valid_time")) {
            // The date and time are joined with a space to fit dateTimeFormat and parsed in UTC;
            // parseDateTime throws IllegalArgumentException on text that does not fit, such as an
            // empty date. The resulting milliseconds are stored as the effective time of the file
            // at chartPath.
            if (weatherChart.getMercator() == 1) {
                if (toast != null) {
                    toast.cancel();
                }
                String strDate = sharedPreferences.getString("weatherchart_valid_date", "") + " "
                        + sharedPreferences.getString("weatherchart_valid_time", "");
                DateTime selectedDateTime = dateTimeFormat.withZone(DateTimeZone.UTC).parseDateTime(strDate);
                db.updateWeatherChartFileEffectiveTime(chartPath, selectedDateTime.getMillis());
                validTimePref.setSummary(timeFormat.withZone(DateTimeZone.UTC).print(selectedDateTime.withZone(DateTimeZone.UTC)) + " UTC");
                validDatePref.setSummary(dateSummaryFormat.withZone(DateTimeZone.UTC).print(selectedDateTime.withZone(DateTimeZone.UTC)));
            }
        }

    }

    @Override
    public void onStop() {
        // Unregisters only when the activity is finishing, pairing with the single registration in
        // onCreate; a stop without finishing keeps the listener active.
        if (isFinishing()) prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

}
