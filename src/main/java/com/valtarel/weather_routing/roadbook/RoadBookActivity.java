/*
 * Shows a road book for one saved weather routing: a table with one row per waypoint giving wind,
 * apparent wind, sail, speeds, courses, distance to finish, and optional current, weather and
 * sea-state values. onCreate takes the routing file name from the launching intent; onResume then
 * re-reads that file, fills the header views, loads the wind and waves GRIB files when they exist,
 * and rebuilds both tables from scratch. The left table holds date and time cells and the right
 * table holds header and waypoint rows, so both must gain one cell or row per step to stay
 * aligned. Column choice depends on preferences and routing flags, and the header-row and data-row
 * branches use matching conditions in the same order. createTextView and createStyledTextView
 * build every cell; formatDuration formats the route duration.
 */
package com.valtarel.weather_routing.roadbook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.valtarel.R;
import com.valtarel.meteogram.GribDataPoint;
import com.valtarel.paid.ConvertUnits;
import com.valtarel.paid.DB_seastate;
import com.valtarel.paid.DB_wind;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.Grib;
import com.valtarel.paid.Routing;
import com.valtarel.paid.RoutingKmlFileReader;
import com.valtarel.paid.SailGribApp;
import com.valtarel.paid.Wind;
import com.valtarel.sailchart.SailChart;
import com.valtarel.util.LocaleHelper;
import com.valtarel.weather_routing.WaypointRouting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Reloads its data in onResume rather than onCreate, so returning from the road book settings
 * screen redraws the table with the new preferences.
 */
public class RoadBookActivity extends AppCompatActivity {
    public static final String TAG = "RoadBookActivity";

    public Context appContext;
    public SharedPreferences preferences;
    public DB_wind windDb;
    public DB_seastate seaStateDb;
    public ImageButton expandButton;
    /**
     * True while the routing header is visible; the expand button listener flips it after each
     * toggle.
     */
    public boolean expanded = true;
    public String gribFilePath;
    /**
     * Parameter short names read from the wind database, such as "var180" or "tcdc"; a column is
     * added only when its name is in this list.
     */
    public ArrayList windParameters;
    public Grib windGrib;
    /**
     * Relative to SailGribApp.getAppBasePath(); onResume appends the routing file name to build
     * the full path.
     */
    public String routingDirectory = "/sailgrib/routing";
    public String routingFileName;
    /**
     * Replaced on each onResume by a fresh read of the routing file.
     */
    public Routing routing = null;
    /**
     * Set once a wind GRIB file is found and read; together with windGrib it gates the gust and
     * weather columns.
     */
    public boolean gribLoaded = false;
    public boolean wavesLoaded = false;
    public String wavesGribFilePath;
    public ArrayList wavesParameters;
    public Grib wavesGrib;
    /**
     * Text size in scaled pixels for every cell, read from the "roadbook_raw_font_size" preference
     * (12 by default) on each resume.
     */
    public int rawFontSize;
    /**
     * Chosen in onResume and applied to every date and time printed in the header and the left
     * column.
     */
    public DateTimeZone timeZone;
    public Locale locale;
    public LinearLayout headerLayout;
    /**
     * Holds the header rows and waypoint rows; its sibling table tableLayoutTitle holds the
     * matching date and time cells.
     */
    public TableLayout waypointsTable;

    /**
     * Created in onCreate or onResume whenever the "sailchart" preference is on, so the sail
     * column code can call it without a null check.
     */
    public SailChart sailChart;

    /**
     * Always refers to the cell made by the latest call to either cell builder; each call replaces
     * it.
     */
    public TextView lastTextView;

    @Override
    public void attachBaseContext(Context newBase) {
        // Passes the base context through LocaleHelper.onAttach before the activity attaches it,
        // so resources and strings are resolved from the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Builds a heading or date cell; callers pass !mustShow as isAlert, so a repeated same-day
     * header comes out light grey instead of slate grey.
     */
    public final TextView createTextView(String text, int width, int height, int textAlignment, boolean isAlert) {
        lastTextView = new TextView(this);
        lastTextView.setText(text);
        lastTextView.setTextColor(Color.BLACK);
        lastTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, rawFontSize);
        // Width is a percentage of the screen width; for example 15 on a 1080-pixel-wide screen
        // gives 1080 * 15 / 100 = 162 pixels, while height is already in pixels.
        int w = width * getResources().getDisplayMetrics().widthPixels / 100;
        lastTextView.setWidth(w);
        lastTextView.setHeight(height);
        // Centering is ORed into whatever alignment the caller gives, so the text is centred in
        // any case.
        lastTextView.setGravity(textAlignment | Gravity.CENTER);
        if (!isAlert) {
            lastTextView.setBackgroundColor(Color.rgb(119, 136, 153));
        } else {
            lastTextView.setBackgroundColor(Color.LTGRAY);
        }
        return lastTextView;
    }

    /**
     * Builds a data cell; isAlert paints it yellow, which is how a time cell marks that the
     * previous waypoint was flagged.
     */
    public final TextView createStyledTextView(String text, int textColor, int width, int height, GradientDrawable background, boolean isAlert) {
        lastTextView = new TextView(this);
        lastTextView.setText(text);
        lastTextView.setTextColor(textColor);
        if (isAlert) {
            lastTextView.setBackgroundColor(Color.YELLOW);
        }
        lastTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, rawFontSize);
        int w = width * getResources().getDisplayMetrics().widthPixels / 100;
        lastTextView.setWidth(w);
        lastTextView.setHeight(height);
        lastTextView.setGravity(Gravity.CENTER);
        // Applied after the yellow colour, so a non-null drawable replaces the alert background.
        if (background != null) {
            lastTextView.setBackground(background);
        }
        return lastTextView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.roadbook);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appContext = SailGribApp.getAppContext();
        //récupération des paramètres
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        //Chargement du tableau de voiles
        boolean wantSailChart = preferences.getBoolean("sailchart", false);
        // sailChart is also created in onResume when the preference is turned on later.
        if (wantSailChart) {

            // With no sail chart name stored, the file name given here is used.
            String fileName = preferences.getString("sailchart_name", "sunfast3200.sail");
            sailChart = new SailChart(fileName);
        }


        //1) récupération du nom du fichier de routage
        if (getIntent().getExtras() != null) {
            // The routing file name is the only thing this activity needs from its caller;
            // onResume builds the path from it.
            this.routingFileName = getIntent().getExtras().getString("mRoutingFileName");
        } else {
            // Without extras there is no routing to show, so the activity closes at once.
            this.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Full path is the app base path, then routingDirectory, then the file name taken from the
        // intent.
        String routingPath = SailGribApp.getAppBasePath() + routingDirectory + "/" + routingFileName;
        File routingFile = new File(routingPath);
        RoutingKmlFileReader routingReader = new RoutingKmlFileReader();
        // Re-read on every resume so the header and rows reflect the current file and settings.
        routing = routingReader.getRouting(routingFile);
        // A routing file that is gone or unreadable has no route, and nothing to show.
        if (routing.getRoute() == null) {
            finish();
            return;
        }

        boolean isCurrentRoute = routing.isCurrent();
        boolean isMixedRouting = routing.getMixedRouting();
        boolean isVr = preferences.getBoolean("is_vr", false);
        // Covers the case where the sail chart preference was switched on in the settings screen
        // after onCreate ran.
        if (sailChart == null && preferences.getBoolean("sailchart", false)) {
            sailChart = new SailChart(preferences.getString("sailchart_name", "sunfast3200.sail"));
        }
        // localDensity below converts the fixed row height from dp to pixels.
        rawFontSize = preferences.getInt("roadbook_raw_font_size", 12);
        float localDensity = appContext.getResources().getDisplayMetrics().density;
        //get Arrays of waypoints date, in ms since epoch, UTC
        ArrayList<Long> routingTime = routing.getRoutingTimeMillis();
        //Préparation des éléments de formattage des dates
        //collecte de la langue de l'utilisateur
        String userLocaleLanguage = Locale.getDefault().getISO3Language();
        // Three-letter ISO 639-2 codes for French, English, Spanish and German in both their
        // bibliographic and terminology forms; any other device language falls back to Locale.US.
        List<String> supportedLanguages = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
        //récupération du fuseau horaire
        DateTimeZone deviceTimeDateTimeZone = DateTimeZone.getDefault();
        boolean wantUTC = this.preferences.getBoolean("use_gmt", false);
        //Détermination de la langue à utiliser
        if (supportedLanguages.contains(userLocaleLanguage)) {
            locale = Locale.getDefault();
        } else {
            //English is default
            locale = Locale.US;
        }
        //Détérmination du time Zone à utiliser
        if (wantUTC) {
            // The "use_gmt" preference forces UTC; otherwise times follow the device time zone.
            timeZone = DateTimeZone.UTC;
        } else {
            timeZone = deviceTimeDateTimeZone;
        }
        // Locale and zone are attached at print time with withLocale and withZone, so these
        // patterns hold no state of their own.
        DateTimeFormatter fmtLongDate = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm");
        DateTimeFormatter fmtTime = DateTimeFormat.forPattern("HH:mm");
        DateTimeFormatter fmtShortDate = DateTimeFormat.forPattern("EEE dd");
        DateTimeFormatter fmtMonth = DateTimeFormat.forPattern("MMM");
        DateTimeFormatter fmtTimeZone = DateTimeFormat.forPattern("Z");
        headerLayout = (LinearLayout) findViewById(R.id.LinearLayoutRoutingHeader);
        expandButton = (ImageButton) findViewById(R.id.imageButtonExpand);
        // Hides or shows the routing header and switches the arrow icon to match, then flips
        // expanded.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View view) {
                if (expanded) {

                    headerLayout.setVisibility(View.GONE);
                    expandButton.setImageResource(R.drawable.ic_expand_more_24px);
                } else {
                    headerLayout.setVisibility(View.VISIBLE);
                    expandButton.setImageResource(R.drawable.ic_expand_less_24px);
                }
                expanded = !expanded;
            }
        };
        expandButton.setOnClickListener(listener);

        //********** Building Header ****************
        //RoutingName
        TextView t;
        t = (TextView) this.findViewById(R.id.textViewRoutingName);
        t.setText(routing.getRoutingName());

        //Starting/End Time | Duration
        t = (TextView) this.findViewById(R.id.textViewArrivalTimeDuration);
        // Arrival time in the chosen zone and locale, followed by the duration string from
        // formatDuration.
        t.setText(fmtLongDate.withLocale(locale).withZone(timeZone).print(routing.getEndTime()) + " - " + formatDuration(routing.getDuration()));

        //polar
        t = (TextView) this.findViewById(R.id.textViewPolar);
        // Polar name followed by the low-wind, high-wind and night efficiency percentages stored
        // in the routing.
        t.setText(routing.getPolar() + " - " + routing.getLowWindEfficiency() + "% " + routing.getHighWindEfficiency() + "% " + routing.getNightEfficiencyLoss() + "%");

        //grib file
        t = (TextView) this.findViewById(R.id.textViewGrib);
        // Keeps only the text after the last "/"; a path with no slash gives lastIndexOf -1, so
        // the whole string is kept.
        t.setText(routing.getGribFile().substring(routing.getGribFile().lastIndexOf("/") + 1) + " " + routing.getGribFileSpeedMultiplier() + "%");

        //statistics
        double distOverGround = routing.getLength();
        routing.getDuration();
        double directDist = routing.getRoute().getLength();
        // Extra distance sailed relative to the route length; for example 110 over 100 gives 0.1,
        // shown as "+10.0%", and a ratio at or below zero leaves the string empty.
        double deviation = distOverGround / directDist - 1;
        String deviationString = "";
        if (deviation > 0) {
            deviationString = "+" + String.format("%1$,.1f%%", Math.abs(deviation * 100));
        }
        t = (TextView) this.findViewById(R.id.textViewStatistics);
        // The statistics string resource holds $1, $2 and $3 placeholders for the direct distance,
        // the distance over ground and the deviation.
        t.setText(getString(R.string.weatherrouting_roadbook_statistics).replace("$1", String.format("%1$,.1f", directDist)).replace("$2", String.format("%1$,.1f", distOverGround)).replace("$3", deviationString));

        //Read wind data to grid
        gribFilePath = routing.getGribFile();
        File f = new File(gribFilePath);
        windParameters = new ArrayList();
        // Only a wind GRIB file present on disk enables the gust and weather columns; otherwise
        // windParameters stays empty.
        if (f.exists()) {
            gribLoaded = true;
            windGrib = new Grib(gribFilePath);
            long elapsedTime = System.currentTimeMillis();
            // Reads the whole file and logs the time it took in milliseconds.
            windGrib.readFileRaw();
            elapsedTime = System.currentTimeMillis() - elapsedTime;
            Log.d(TAG, "Time to read grib file " + gribFilePath + ": " + elapsedTime);
            //Lecture de la base de données wind
            if (windDb == null) {
                // Created once per activity instance and reused on later resumes.
                this.windDb = new DB_wind(false);
            }
            // These names decide which optional weather columns appear in both the header rows and
            // the data rows.
            windParameters = windDb.getParameters();
        }

        //Read waves data to grid
        wavesGribFilePath = routing.getWavesGribFile();
        File wf = new File(wavesGribFilePath);
        wavesParameters = new ArrayList();
        // Waves are loaded only when the routing was computed with waves and the waves file
        // exists.
        if (routing.getUseWaves() && wf.exists()) {
            wavesLoaded = true;
            wavesGrib = new Grib(wavesGribFilePath);
            long elapsedTime = System.currentTimeMillis();
            wavesGrib.readFileRaw();
            elapsedTime = System.currentTimeMillis() - elapsedTime;
            Log.d(TAG, "Time to read grib file " + wavesGribFilePath + ": " + elapsedTime);
            //Lecture de la base de données seaState
            if (seaStateDb == null) {
                this.seaStateDb = new DB_seastate(false);
            }
            wavesParameters = seaStateDb.getParameters();
        }


        // TimeZone information
        TextView tz = (TextView) this.findViewById(R.id.textViewTimeZone);
        // Pattern "Z" prints the zone's current UTC offset, such as +0100, which is followed by
        // the zone ID.
        String timeZoneString = fmtTimeZone.withZone(timeZone).withLocale(locale).print(new DateTime());
        tz.setText(getString(R.string.meteogram_timezone) + timeZoneString + " - " + timeZone.toString());

        //préparation des paramètres de table
        TableRow.LayoutParams lrow = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        //Column width in %
        int[] columnWidth = {0, 5, 10, 15, 20, 25};
        //hauteur colonne en pixels
        int cellHeight = (int) (52 * localDensity);
        // columnWidth values are screen-width percentages used through createTextView: index 2
        // (10%) for data columns and index 3 (15%) for the date, time and mixed-routing cells;
        // cellHeight is 52 dp in pixels, for example 104 at density 2.0, and is shared by both
        // tables so their rows line up.
        TableLayout tl = (TableLayout) findViewById(R.id.tableLayoutTitle);
        waypointsTable = (TableLayout) findViewById(R.id.tableLayoutWaypoints);
        // Transparent background
        tl.setBackgroundResource(android.R.color.transparent);
        waypointsTable.setBackgroundResource(android.R.color.transparent);
        // Both tables are emptied first because onResume runs again after every return to this
        // screen and would otherwise append a second copy.
        tl.removeAllViews();
        waypointsTable.removeAllViews();
        TableRow tr = null;
        TableRow headTr;

        //Nombre de lignes entre deux rappels de dates / en-tête de colonne.
        int linesBetweenSubtitle = preferences.getInt("roadbook_lines_between_subtitle", 15);


        //Distance threshold under which a waypoint is flagged
        double warningDist;
        // A waypoint is flagged when its distance to the next waypoint and its distance over
        // ground differ by less than this threshold, which is wider for routings that use current.
        if (isCurrentRoute) {
            warningDist = 0.1;
        } else {
            warningDist = 0.001;
        }
        boolean mustShow; //false when the date title is hidden
        // Rows added since the last header; the header block resets it to zero.
        int numberOfLinesAdded = 0;
        //The time cell is highlighted when the previous waypoint was flagged
        boolean previousIsAlert = false;
        // Rows start with no alert, so the first time cell is never highlighted.
        boolean isAlert = false;
        // Empty at the start, so the first waypoint always differs and always opens with a header.
        String lastDay = "";
        // Waypoints are indexed in step with routingTime, one entry per row.
        for (int i = 0; i < routingTime.size(); i++) {
            WaypointRouting w = routing.getWaypoint(i);
            ++numberOfLinesAdded;
            mustShow = true;

            String dayMonth;
            String calenDate;
            // The alert is shown on the next row's time cell through previousIsAlert, not on this
            // row.
            isAlert = (Math.abs(w.getDistToWaypoint() - w.getDistanceOverGround()) < warningDist);
            // Time, short day and month are printed from the same instant in the chosen zone; day
            // and month are later joined on two lines for the date cell.
            String time = fmtTime.withZone(timeZone).withLocale(locale).print(routingTime.get(i));
            String day = fmtShortDate.withZone(timeZone).withLocale(locale).print(routingTime.get(i));
            String month = fmtMonth.withZone(timeZone).withLocale(locale).print(routingTime.get(i));
            dayMonth = day + "\n" + month;

            // A header forced only by the line count on the same day is drawn grey, with an empty
            // date cell.
            if ((numberOfLinesAdded > linesBetweenSubtitle) && lastDay.equals(day)) {
                mustShow = false;
            }
            // With the default of 15, a repeated header is inserted before the 17th waypoint row
            // of the same day, since the count is raised before this test and the row that
            // triggered the previous header is included.
            if (!lastDay.equals(day) || numberOfLinesAdded > linesBetweenSubtitle) {
                lastDay = day;
                //Set first cell with title when first date changes
                calenDate = mustShow ? dayMonth : "";
                // Every header row in the right table gets one cell here in the left table,
                // keeping the two tables aligned.
                tl.addView(createTextView(calenDate, columnWidth[3], cellHeight, Gravity.CENTER, !mustShow));

                //Add header row
                headTr = new TableRow(this);
                headTr.setLayoutParams(lrow);
                headTr.setGravity(Gravity.CENTER);
                // Olive background for a new day, light grey for a header repeated for
                // readability.
                if (mustShow) {
                    headTr.setBackgroundColor(Color.rgb(105, 105, 79));
                } else {
                    headTr.setBackgroundColor(Color.LTGRAY);
                }
                //Titres colonnes
                //Wind
                headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_wind), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                //Speed
                headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_tws), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                //Gust
                if (gribLoaded && windGrib != null) {
                    // The gust heading uses the same tests as the gust cell added to each data row
                    // further down.
                    if ((windParameters.size() > 0) && !isVr) {
                        //GUST
                        if (windParameters.contains("var180")) {
                            headTr.addView(createTextView(getString(R.string.meteogram_gust), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                        }
                    }
                }
                //TWD
                headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_twd), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                //TWA
                headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_twa), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                //Sail/sail2
                if (isVr) {
                    // In VR mode the only extra column is the sail name stored in the waypoint,
                    // and the apparent-wind columns are left out.
                    headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_sail2), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                } else {
                    if (preferences.getBoolean("sailchart", false)) {
                        String sail2Title = getString(R.string.weatherrouting_roadbook_sail2);
                        headTr.addView(createTextView(sail2Title, columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                    }
                    //AWS
                    headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_aws), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                    //AWA
                    headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_awa), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                }
                // Speed and course through water exist only for routings computed with current.
                if (isCurrentRoute) {
                    //STW
                    headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_stw), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                    //CTW
                    headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_ctw), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                }
                //SOG
                headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_sog), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                //COG
                headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_cog), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                //DTF
                headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_dtf), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                //Mixed routing
                if (isMixedRouting) {
                    headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_mixed_routing), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                }
                if (isCurrentRoute) {
                    //CS (current speed)
                    headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_cs), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                    //CD (current dir)
                    headTr.addView(createTextView(getString(R.string.weatherrouting_roadbook_cd), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                }
                //Grib
                if (gribLoaded && windGrib != null) {
                    // Each weather heading appears only when its parameter was found in the wind
                    // database, matching the cell tests in the data rows.
                    if ((windParameters.size() > 0) && !isVr) {
                        //CLOUDS
                        if (windParameters.contains("tcdc")) {
                            headTr.addView(createTextView(getString(R.string.meteogram_clouds), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                        }
                        //PRECIPITATION
                        if (windParameters.contains("apcp")) {
                            headTr.addView(createTextView(getString(R.string.meteogram_precipitation), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                        }
                        //AIRTEMP
                        if (windParameters.contains("tmp")) {
                            headTr.addView(createTextView(getString(R.string.meteogram_air_temp), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                        }
                        //CAPE
                        if (windParameters.contains("cape")) {
                            headTr.addView(createTextView(getString(R.string.meteogram_cape), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                        }
                        //HGT500
                        if (windParameters.contains("hgt")) {
                            headTr.addView(createTextView(getString(R.string.meteogram_hgt500), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                        }
                        //Solar radiation
                        if (windParameters.contains("dswrf")) {
                            headTr.addView(createTextView(getString(R.string.meteogram_solar_radiation), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                        }
                    }
                }
                //Waves
                if (wavesLoaded && wavesGrib != null) {
                    // Crossed sea needs height, both directions and wave period, so its heading
                    // requires all four parameters.
                    if ((wavesParameters.size() > 0) && !isVr) {
                        //Sea state
                        if (wavesParameters.contains("htsgw")) {
                            headTr.addView(createTextView(getString(R.string.meteogram_sea_state), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                        }
                        //Wind wave
                        if (wavesParameters.contains("wvdir")) {
                            headTr.addView(createTextView(getString(R.string.meteogram_wind_wave), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                        }
                        //Swell
                        if (wavesParameters.contains("swdir")) {
                            headTr.addView(createTextView(getString(R.string.meteogram_swell), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                        }
                        //Crossed Sea
                        if (wavesParameters.contains("htsgw") && wavesParameters.contains("wvdir") && wavesParameters.contains("swdir") && wavesParameters.contains("wvper")) {
                            headTr.addView(createTextView(getString(R.string.meteogram_crossed_sea), columnWidth[2], cellHeight, Gravity.CENTER, !mustShow));
                        }
                    }
                }
                //Add the header row when date change
                waypointsTable.addView(headTr);
                //Reset line counter
                numberOfLinesAdded = 0;
                //Reset mustShow flag
                mustShow = false;
            }

            //********** Building leftmost column ****************
            //Add left title cell with the time
            tl.addView(createStyledTextView(time, Color.BLACK, columnWidth[3], cellHeight, null, previousIsAlert));
            //Add one row for the waypoint
            tr = new TableRow(this);
            // Each waypoint gets one row here and one time cell in the left table.
            tr.setLayoutParams(lrow);
            tr.setGravity(Gravity.CENTER);
            tr.setBackgroundColor(Color.WHITE);
            //********** Building rows ****************
            //******** Wind icon *****************
            ImageView tws = new ImageView(this);
            // The true wind direction is turned into a lowercase cardinal name used to look up a
            // drawable called "wind_" plus that name.
            String windDirection = ConvertUnits.convertWindDirectionCardinal((int) w.getTrueWindDirection()).toLowerCase();
            // getIdentifier returns 0 when no drawable has that name, which falls back to
            // wind_empty.
            int drawableResourceId = this.getResources().getIdentifier("wind_" + windDirection, "drawable", this.getPackageName());
            if (drawableResourceId != 0) {
                tws.setImageResource(drawableResourceId);
                // The enum constant names match the drawable names; valueOf throws
                // IllegalArgumentException for a name that has a drawable but no constant.
                tws.setContentDescription(CardinalDirection.valueOf("wind_" + windDirection).getDescription());
            } else {
                tws.setImageResource(R.drawable.wind_empty);
                tws.setContentDescription("unknown wind icon");
            }
            // Speed is scaled by 1852/3600, the factor from nautical miles per hour to metres per
            // second, before the colour lookup; for example 20 gives 10.29, truncated to 10; the
            // gradient fades from that colour to white.
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ConvertUnits.getWindColor((int) (w.getTrueWindSpeed() / 3600 * 1852)), getResources().getColor(R.color.white)});
            gd.setAlpha(255);
            tws.setBackground(gd);
            tr.addView(tws);
            //******** TWS *****************
            String tw = String.format("%.1f", w.getTrueWindSpeed());
            tr.addView(createStyledTextView(tw, Color.BLACK, columnWidth[2], cellHeight, null, false));

            //******** GUST **************
            if (gribLoaded && windGrib != null && !isVr) {
                // Prepare DateTime Object for Weather data
                DateTime forecastDate = new DateTime(routingTime.get(i)).withZone(DateTimeZone.UTC);
                //Get grib data at waypoint
                GribDataPoint gribDataPoint = new GribDataPoint(windGrib, forecastDate, w.getLatitude(), w.getLongitude(), false);

                //Gust
                if (windParameters.contains("var180")) {
                    // A gust value of zero or less shows an empty cell.
                    String gust = (gribDataPoint.getGustc() > 0) ? String.format("%.1f", gribDataPoint.getGustc()) : "";
                    tr.addView(createStyledTextView(gust, Color.BLACK, columnWidth[2], cellHeight, null, false));
                }
            }
            //******** TWD *****************
            String twd = String.format("%3d", (int) w.getTrueWindDirection()) + "°";
            tr.addView(createStyledTextView(twd, Color.BLACK, columnWidth[2], cellHeight, null, false));
            //******** TWA *****************
            if (Wind.calcTack(w.getCourseOverGround(), w.getTrueWindDirection()) == 1) {
                //STARBOARD Tack, color red
                tr.addView(createStyledTextView(">" + String.format("%3d", (int) w.getSurfaceWindAngle()) + "°", Color.RED, columnWidth[2], cellHeight, null, false));
            } else {
                //Port Tack  color GREEN
                tr.addView(createStyledTextView(String.format("%3d", (int) w.getSurfaceWindAngle()) + "°" + "<", Color.GREEN, columnWidth[2], cellHeight, null, false));

            }

            // The tack test below uses course over ground and true wind direction for both TWA and
            // AWA, so the two columns always show the same side.
            if (isVr) {
                //******** SAIL *****************
                tr.addView(createStyledTextView(w.getSail_name(), Color.BLACK, columnWidth[2], cellHeight, null, false));
            } else {
                // Any exception while computing apparent wind is only logged, and the sail, AWS
                // and AWA cells are then left out of this row.
                try {
                    double trueWindSpeed = w.getTrueWindSpeed();
                    double trueWindDir = w.getTrueWindDirection();
                    double currentSpeed = w.getCurrentSpeed();
                    double currentDir = w.getCurrentDirection();

                    //Composition TWS+Current (if needed)
                    double surfaceWindSpeed = GeoMath.addSpeeds(trueWindSpeed, trueWindDir, currentSpeed, currentDir);
                    // Speed over ground stands in for boat speed in the apparent wind calculation.
                    double boatSpeed = w.getSpeedOverGround();
                    double surfaceWindDir = GeoMath.addDirections(trueWindSpeed, trueWindDir, currentSpeed, currentDir);
                    // Surface wind is true wind combined with the current vector; its angle is
                    // measured against the course through water.
                    double surfaceWindAngle = GeoMath.getAngle2Directions(surfaceWindDir, w.getCourseThroughWater());
                    // Returns apparent wind speed at index 0 and apparent wind angle in degrees at
                    // index 1.
                    double[] appWind = GeoMath.calcApparentWind(boatSpeed, surfaceWindSpeed, surfaceWindAngle);

                    double appWindSpeed = appWind[0];
                    double appWindAngleDeg = appWind[1];
                    // sailChart is set whenever this preference is true, by onCreate or by the
                    // check near the top of onResume.
                    if (preferences.getBoolean("sailchart", false)) {
                        String sailName = sailChart.getBoatSail(surfaceWindAngle, surfaceWindSpeed);
                        tr.addView(createStyledTextView(sailName, Color.BLACK, columnWidth[2], cellHeight, null, false));
                    }
                    //******** AWS *****************
                    String sVal = String.format("%.1f", appWindSpeed);
                    tr.addView(createStyledTextView(sVal, Color.BLACK, columnWidth[2], cellHeight, null, false));
                    //******** AWA *****************
                    //Starboard Tack, red
                    if (Wind.calcTack(w.getCourseOverGround(), w.getTrueWindDirection()) == 1) {
                        // Same ">" prefix for starboard and "<" suffix for port as the TWA column.
                        tr.addView(createStyledTextView(">" + String.format("%3d", (int) appWindAngleDeg) + "°", Color.RED, columnWidth[2], cellHeight, null, false));
                    } else {
                        //Port tack, Green
                        tr.addView(createStyledTextView(String.format("%3d", (int) appWindAngleDeg) + "°" + "<", Color.GREEN, columnWidth[2], cellHeight, null, false));

                    }
                } catch (Exception ex) {
                    Log.e(TAG, " " + ex.getMessage());
                }
            }

            // Mixed-routing and current columns follow the same order as in the header row.
            if (isCurrentRoute) {
                //******** STW ****************
                tr.addView(createStyledTextView(String.format("%.1f", w.getSpeedThroughWater()), Color.BLACK, columnWidth[2], cellHeight, null, false));
                //******** CTW ****************
                tr.addView(createStyledTextView(String.format("%3d", (int) w.getCourseThroughWater()) + "°", Color.BLACK, columnWidth[2], cellHeight, null, false));
            }
            //********** SOG ******************
            tr.addView(createStyledTextView(String.format("%.1f", w.getSpeedOverGround()), Color.BLACK, columnWidth[2], cellHeight, null, false));
            //********** COG ******************
            tr.addView(createStyledTextView(String.format("%3d", (int) w.getCourseOverGround()) + "°", Color.BLACK, columnWidth[2], cellHeight, null, false));
            //*********** DTF ******************
            tr.addView(createStyledTextView(String.format("%.1f", w.getDistToWaypoint() + w.getRemDistToRouteEnd()), Color.BLACK, columnWidth[2], cellHeight, null, false));
            //**** Mixed Routing
            if (isMixedRouting) {
                // A motoring flag equal to 1.0 shows the motor label; any other value shows the
                // sail label.
                String sail = (w.getIsMotoring() == 1.0) ? getString(R.string.weatherrouting_roadbook_motor) : getString(R.string.weatherrouting_roadbook_sail);
                tr.addView(createStyledTextView(sail, Color.BLACK, columnWidth[3], cellHeight, null, false));
            }
            //******* Current routing *********
            if (isCurrentRoute) {
                //Speed
                tr.addView(createStyledTextView(String.format("%.1f", w.getCurrentSpeed()), Color.BLACK, columnWidth[2], cellHeight, null, false));
                //Direction
                tr.addView(createStyledTextView(String.format("%3d", (int) w.getCurrentDirection()) + "°", Color.BLACK, columnWidth[2], cellHeight, null, false));
            }
            //******** GRIB **************
            if (gribLoaded && windGrib != null && !isVr) {
                // Prepare DateTime Object for Weather data
                DateTime forecastDate = new DateTime(routingTime.get(i)).withZone(DateTimeZone.UTC);
                //Get grib data at waypoint
                GribDataPoint gribDataPoint = new GribDataPoint(windGrib, forecastDate, w.getLatitude(), w.getLongitude(), false);
                // A second GribDataPoint is read at the waypoint's position and time in UTC; the
                // false argument is the one used for the wind file, and the waves file passes
                // true.
                if (windParameters.contains("tcdc")) {
                    // Cloud cover at or below 0.5 shows nothing; above it the value is rounded to
                    // a whole percent.
                    String cloud = (gribDataPoint.getTcdcc() > 0.5) ? String.format("%.0f", gribDataPoint.getTcdcc()) + "%" : "";
                    tr.addView(createStyledTextView(cloud, Color.BLACK, columnWidth[2], cellHeight, null, false));
                }
                if (windParameters.contains("apcp")) {
                    // Precipitation is truncated to an integer, so 0.7 prints as " 0" even though
                    // the cell is not empty.
                    String precipitation = (gribDataPoint.getApcpc() > 0) ? String.format("%2d", (int) gribDataPoint.getApcpc()) + "\nmm/h" : "";
                    tr.addView(createStyledTextView(precipitation, Color.BLACK, columnWidth[2], cellHeight, null, false));
                }
                if (windParameters.contains("tmp")) {
                    String airTemp;
                    // Both branches call the same conversion with the unit name, so the conversion
                    // method handles the unit and only the °F or °C suffix differs here.
                    String unitTmp = preferences.getString("unit_tmp", appContext.getString(R.string.display_parameters_default_unit_tmp));
                    if (unitTmp.equals("Fahrenheit")) {
                        //Fahrenheit
                        airTemp = String.format("%3d", (int) ConvertUnits.convertTemperatureFromCelsiusToFarenheit(gribDataPoint.getAirtmpc(), unitTmp)) + "\n°F";
                    } else {
                        //Celsius
                        airTemp = String.format("%3d", (int) ConvertUnits.convertTemperatureFromCelsiusToFarenheit(gribDataPoint.getAirtmpc(), unitTmp)) + "\n°C";
                    }
                    tr.addView(createStyledTextView(airTemp, Color.BLACK, columnWidth[2], cellHeight, null, false));
                }
                if (windParameters.contains("cape")) {
                    // CAPE, 500 hPa height and solar radiation follow the same rule: zero or less
                    // gives an empty cell, otherwise a rounded value with its unit on a second
                    // line.
                    String cape = (gribDataPoint.getCapec() > 0) ? String.format("%.0f", gribDataPoint.getCapec()) + "\nj/Kg" : "";
                    tr.addView(createStyledTextView(cape, Color.BLACK, columnWidth[2], cellHeight, null, false));
                }
                if (windParameters.contains("hgt")) {
                    String hgt500 = (gribDataPoint.getHgt500c() > 0.0) ? String.format("%.0f", gribDataPoint.getHgt500c()) + "\nm" : "";
                    tr.addView(createStyledTextView(hgt500, Color.BLACK, columnWidth[2], cellHeight, null, false));
                }
                if (windParameters.contains("dswrf")) {
                    String solarRadiation = (gribDataPoint.getDswrfc() > 0.0) ? String.format("%.0f", gribDataPoint.getDswrfc()) + "\nW/m²" : "";
                    tr.addView(createStyledTextView(solarRadiation, Color.BLACK, columnWidth[2], cellHeight, null, false));
                }
            }
            //******** Waves **************
            if (wavesLoaded && wavesGrib != null && !isVr) {
                // Prepare DateTime Object for Weather data
                DateTime forecastDate = new DateTime(routingTime.get(i)).withZone(DateTimeZone.UTC);
                //Get waves data at waypoint
                String seaString;
                // Waves data come from the separate waves file at the same time and position as
                // the wind data.
                GribDataPoint gribDataPoint = new GribDataPoint(wavesGrib, forecastDate, w.getLatitude(), w.getLongitude(), true);
                //Sea State
                if (wavesParameters.contains("htsgw")) {
                    // Significant wave height at or below zero shows an empty cell.
                    seaString = (gribDataPoint.getHtsgwc() > 0) ? String.format("%.1f", gribDataPoint.getHtsgwc()) + "\nm" : "";
                    tr.addView(createStyledTextView(seaString, Color.BLACK, columnWidth[2], cellHeight, null, false));
                }
                if (wavesParameters.contains("wvdir")) {
                    //Wind waves
                    seaString = "";
                    // A direction of exactly zero counts as missing; the period is added only when
                    // a direction is shown.
                    if ((gribDataPoint.getWvdirc() > 0)) {
                        seaString = String.format("%.0f", gribDataPoint.getWvdirc()) + "°";
                        if (gribDataPoint.getWvperc() > 0) {
                            seaString += "\n" + String.format("%.0f", gribDataPoint.getWvperc()) + "s";
                        }
                    }
                    tr.addView(createStyledTextView(seaString, Color.BLACK, columnWidth[2], cellHeight, null, false));

                }
                if (wavesParameters.contains("swdir")) {
                    //Swell
                    seaString = (gribDataPoint.getSwdirc() > 0) ? String.format("%.0f", gribDataPoint.getSwdirc()) + "°" : "";
                    tr.addView(createStyledTextView(seaString, Color.BLACK, columnWidth[2], cellHeight, null, false));
                }
                // A check mark means crossed sea: a positive wave period, significant height above
                // the "crossed_sea_min_waves_height" preference (default "2", parsed on each row)
                // and wind-wave and swell directions more than 45 and less than 135 degrees apart;
                // for example 90 and 180 with a height of 2.5 qualifies.
                if (wavesParameters.contains("htsgw") && wavesParameters.contains("wvdir") && wavesParameters.contains("swdir") && wavesParameters.contains("wvper")) {
                    //crossed sea ?
                    seaString = ((gribDataPoint.getWvperc() > 0)
                            && (gribDataPoint.getHtsgwc() > Double.parseDouble(preferences.getString("crossed_sea_min_waves_height", "2")))
                            && ((GeoMath.getAngle2Directions(gribDataPoint.getWvdirc(), gribDataPoint.getSwdirc()) > 45) &&
                            (GeoMath.getAngle2Directions(gribDataPoint.getWvdirc(), gribDataPoint.getSwdirc()) < 135))) ? "✔" : "";

                    // Drawn in red so a crossed sea stands out.
                    tr.addView(createStyledTextView(seaString, Color.RED, columnWidth[2], cellHeight, null, false));
                }
            }
            waypointsTable.addView(tr);
            // Carries this waypoint's flag to the next row's time cell.
            previousIsAlert = isAlert;
        }
        //Clear the roadbook preparation flag
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes the cleared flag synchronously, before onResume returns.
        editor.putBoolean("preparing_roadbook", false);
        editor.commit();
    }

    /**
     * Splits a millisecond duration into days, hours and whole minutes, with singular or plural
     * units, leaving out any part equal to zero; anything under 30 seconds gives an empty string.
     */
    private String formatDuration(long dureeMilli) {
        long tJours;
        long tHeures;
        long tMins;
        String tStr = "";
        //Qté de jours de la navigation
        tJours = (dureeMilli / 24 / 3600 / 1000);
        //Qté d'heures sans comptabiliser les jours entiers
        tHeures = dureeMilli / 3600 / 1000 - tJours * 24;
        //minutes arrondies à la minute la plus proche
        tMins = ((dureeMilli + 29999) / 60 / 1000 - tJours * 1440 - tHeures * 60);
        // Adding 29999 ms before the division rounds to the nearest minute, which can give 60; for
        // example 1 day 23 h 59 min 40 s gives 60 minutes, carried here to 24 hours and then below
        // to 2 days 0 hours.
        if (tMins == 60) {
            tHeures += 1;
            tMins = 0;
        }
        if (tHeures == 24) {
            tJours += 1;
            tHeures = 0;
        }
        // Exactly one uses the singular unit string and two or more use the plural.
        if (tJours > 0 && tJours < 2) {
            tStr = tJours + getString(R.string.weatherrouting_show_route_day);
        } else if (tJours > 0 && tJours > 1) {
            tStr = tJours + getString(R.string.weatherrouting_show_route_days);
        }
        if (tHeures > 0 && tHeures < 2) {
            tStr += tHeures + getString(R.string.weatherrouting_show_route_hour);
        } else if (tHeures > 0 && tHeures > 1) {
            tStr += tHeures + getString(R.string.weatherrouting_show_route_hours);
        }
        if (tMins > 0 && tMins < 2) {
            tStr += tMins + getString(R.string.weatherrouting_show_route_minute);
        } else if (tMins > 0 && tMins > 1) {
            tStr += tMins + getString(R.string.weatherrouting_show_route_minutes);
        }
        return tStr;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_roadbook, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings screen changes preferences that onResume reads, so the table is rebuilt on
        // return.
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SetRoadbookParametersActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Sixteen compass points whose constant names equal the wind icon drawable names; the
     * description becomes the icon's content description.
     */
    public enum CardinalDirection {
        wind_n("N"),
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

        /**
         * Returns a new array on each call, in the declared order from north clockwise.
         */
        public static CardinalDirection[] valuesArray() {
            return new CardinalDirection[]{wind_n, wind_nne, wind_ne, wind_ene, wind_e, wind_ese, wind_se, wind_sse, wind_s, wind_ssw, wind_sw, wind_wsw, wind_w, wind_wnw, wind_nw, wind_nnw};
        }

        /**
         * Short compass label such as "NNE", set once by the constructor.
         */
        public String description;

        CardinalDirection(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

    }
}
