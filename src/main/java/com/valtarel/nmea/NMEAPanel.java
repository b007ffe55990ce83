/*
 * Drives a five-cell instrument panel that shows live navigation readings delivered as Android
 * Handler messages from an external data service. The constructor first wires the views through
 * setUI. It then calls startListeningToNmea, which creates a ServiceManager for the service and
 * starts a watchdog, and only after that registers for preference changes. That order matters
 * because the message handler writes to the clock view and reads the locale and zone that setUI
 * fills in. Each cell pairs a spinner with a value view and a unit view, and the spinner position
 * picks a message id from a resource array. Incoming messages are routed by their what code to
 * each cell whose selected id matches, then narrowed by the spinner label.
 */
package com.valtarel.nmea;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarel.R;
import com.valtarel.paid.ConvertUnits;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.AutoFitTextView;
import com.valtarel.util.ServiceManager;
import com.valtarel.util.TimeMath;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Listens to shared preferences so that the log-source flag, the navigation panel state and the
 * log clock follow setting changes made elsewhere. The listener is registered at the end of the
 * constructor. Any change made before that point reaches the panel only through the values setUI
 * reads directly.
 */
public class NMEAPanel implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Simple class name used as the tag for android Log calls, and as a prefix in the log4j
     * messages of the watchdog.
     */
    public final static String LOG_TAG = NMEAPanel.class.getSimpleName();
    /**
     * log4j logger used alongside android Log for the watchdog's restart and loop messages, so
     * those two events also reach log4j output.
     */
    public static Logger LOG = Logger.getLogger(NMEAPanel.class);

    /**
     * The five cells live in static fields, so every NMEAPanel instance shares them and the most
     * recent setUI call decides which views the message handler writes to. Each cell N has a
     * spinner, a value view, a unit view, the selected message id and the restored spinner
     * position.
     */
    public static Spinner spinnerData1;
    public static TextView dataValue1;
    public static TextView dataUnit1;
    /**
     * Message id shown by cell 1, taken from paramMsgIds at the spinner position. The handler
     * compares it with msg.what on every message, and the spinner listener replaces it whenever
     * the selection changes.
     */
    public static int selectedMsg1;
    /**
     * Spinner position restored from the nmea_dynamic_data1 preference. Only setUI reads it; later
     * selections go straight to selectedMsg1 and to the preference.
     */
    public static int selectedIndex1;
    public static Spinner spinnerData2;
    public static TextView dataValue2;
    public static TextView dataUnit2;
    public static int selectedMsg2;
    public static int selectedIndex2;
    public static Spinner spinnerData3;
    public static TextView dataValue3;
    public static TextView dataUnit3;
    public static int selectedMsg3;
    public static int selectedIndex3;
    public static Spinner spinnerData4;
    public static TextView dataValue4;
    public static TextView dataUnit4;
    public static int selectedMsg4;
    public static int selectedIndex4;
    public static Spinner spinnerData5;
    public static TextView dataValue5;
    public static TextView dataUnit5;
    public static int selectedMsg5;
    public static int selectedIndex5;
    /**
     * Message id per spinner entry, parallel by index with paramUnits and the nmea_parameters
     * label array, so the three resource arrays must keep the same length and order. Several
     * entries can share one id, which is why the handler also checks the spinner label before
     * choosing a data key.
     */
    public static int[] paramMsgIds;
    public static String[] paramUnits;
    /**
     * Root layout given to the constructor; setUI searches it with findViewById for the clock view
     * and all five cells.
     */
    public LinearLayout panelLayout;
    /**
     * Created in startListeningToNmea and null before that call. The watchdog, the bind and unbind
     * methods and isBound all go through it.
     */
    public ServiceManager serviceManager;
    public Context context;
    /**
     * Header clock. It is red with a no-service text until the first message, then white with the
     * receipt time, or with the log time when the source is a log file.
     */
    public AutoFitTextView lastMsgTimeView;
    public DateTimeFormatter dateTimeFormatter;
    /**
     * HH:mm:ss formatter used both for the header clock and for cells that show a time message.
     */
    public DateTimeFormatter timeFormatter;
    /**
     * When false, the message handler still stamps lastMessageTime but returns before touching any
     * view.
     */
    public boolean nmeaEnabled;
    /**
     * True only while the stateButtonNavPanel preference equals 2, as kept up to date by
     * onSharedPreferenceChanged.
     */
    public boolean nmeaNavPanelActive;
    public SharedPreferences prefs;
    /**
     * Editor obtained once in the constructor and reused. Values put through it are written only
     * when commit is called, and each caller commits right after its put.
     */
    public SharedPreferences.Editor prefsEditor;
    /**
     * Screen size in density-independent pixels. A width below 480 shrinks the unit text of every
     * cell, and a height below 480 selects the small spinner item layout.
     */
    public float screenWidthDp;
    public float screenHeightDp;
    /**
     * Pattern with no fraction digits and no grouping, used by formatDegrees to print whole
     * degrees; 45 prints as 45.
     */
    public DecimalFormat decimalFormat;
    /**
     * Zone and locale applied to the header clock. Both are set at the end of setUI and can be
     * recomputed later by setDisplayZone.
     */
    public DateTimeZone displayZone;
    public Locale locale;
    /**
     * Copy of the use_gmt preference read in setUI; when true, displayZone becomes UTC instead of
     * the device zone.
     */
    public boolean useGmt;
    /**
     * When set, the watchdog never requests a restart, and the header clock stops showing receipt
     * time and follows time messages instead.
     */
    public boolean logSource; // true if the NMEA source is a log file
    /**
     * Time messages that are not strictly newer than this value are ignored. It starts at 0 and
     * goes back to 0 when nmea_log_reader_started changes, so a replay that restarts from an
     * earlier time is shown again.
     */
    public long logTime; // last time read from the log
    /**
     * Wall-clock milliseconds of the last message of any kind. It is reset to now in
     * startListeningToNmea, so the first check does not count the time before listening began.
     */
    public long lastMessageTime;
    /**
     * Wall-clock time when the checker last rescheduled itself. It starts at 0, so the first pass
     * can always reschedule.
     */
    public long lastCheckTime;
    /**
     * Handler that runs checkRunnable on the thread that called startListeningToNmea. Each call
     * replaces it, after removing the old pending callback.
     */
    public Handler handler;
    public Runnable checkRunnable;
    /**
     * Wall-clock time of the last restart request. Because it starts at 0, the first timeout can
     * trigger a restart at once.
     */
    public long lastRestartTime;
    public boolean listening = false;
    public boolean stopped = false;

    /**
     * Also the delay before the first check and between later checks. If messages stop 10 s after
     * listening starts, the pass near 30 s sees about 20 s of silence and does nothing. The pass
     * near 60 s sees about 50 s of silence and requests a restart.
     */
    public final long messageTimeoutMs = 30000L; // timeout for no message received

    /**
     * Used in two places. A restart is requested only when the previous request is more than 25 s
     * old. The checker reschedules itself only when its previous rescheduling is more than 25 s
     * old, which normally holds because passes are 30 s apart.
     */
    public final long positionTimeoutMs = 25000L; // minimum delay between two restarts or two checks

    /**
     * Must run on a thread with a Looper, because startListeningToNmea creates Handlers with the
     * no-argument constructor. The panel starts enabled, not stopped and not listening to a log.
     * Its context comes from SailGribApp.getAppContext, not from the layout v.
     */
    public NMEAPanel(LinearLayout v) {
        context = SailGribApp.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        stopped = false;
        nmeaEnabled = true;
        dateTimeFormatter = DateTimeFormat.forPattern("EE d MMM yyyy HH:mm:ss ZZ");
        timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");
        // Formats already-rounded longs from formatDegrees; no fraction digits are ever printed.
        decimalFormat = new DecimalFormat("#");
        listening = false;
        logSource = false;
        panelLayout = v;
        // setUI must run before startListeningToNmea. The handler created there writes to
        // lastMsgTimeView and reads locale and displayZone, and only setUI sets those.
        setUI();
        startListeningToNmea();
        // Registered after all setup. Until this point, the panel knows nmea_source only from the
        // value setUI read itself.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key is tested on its own and compared ignoring case. Keys other than these three
        // handled ones are ignored.
        if (key.equalsIgnoreCase("nmea_source")) {
            // Reads the new source, falling back to the resource default. Any value other than
            // Log, in any case, clears logSource. Switching away from a log therefore re-enables
            // the watchdog restart and the live header clock.
            String nmeaSource = sharedPreferences.getString("nmea_source", context.getString(R.string.nmea_settings_default_nmea_source));
            if (nmeaSource.equalsIgnoreCase("Log")) {
                logSource = true;
            } else {
                logSource = false;
            }
        }

        if (key.equalsIgnoreCase("stateButtonNavPanel")) {

            // Only state 2 counts as active; 0 and every other value clear the flag. The watchdog
            // reads this same preference directly and only needs it to be non-zero.
            int nmeaNavPanelState = sharedPreferences.getInt("stateButtonNavPanel", 0);
            if (nmeaNavPanelState == 2) {
                nmeaNavPanelActive = true;

            } else {
                nmeaNavPanelActive = false;

            }
        }

        if (key.equalsIgnoreCase("nmea_log_reader_started")) {
            // The next time message of the replay then passes the strictly-newer test in the
            // handler, even when it is earlier than the last time shown.
            logTime = 0; // reset logTime when the log reader starts again

        }

    }

    /**
     * Recomputes locale and displayZone from the device language and the given flag. It does not
     * touch the useGmt field or the use_gmt preference. Only ISO 639-2 three-letter codes are
     * compared, in both bibliographic and terminology forms. A device in German reports deu and
     * keeps its own locale, while one in Italian reports ita and falls back to Locale.US. Text
     * already printed keeps its old format until the next message rewrites it.
     */
    public void setDisplayZone(boolean useGmt) {

        List<String> listFrenchLanguages = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
        String displayLanguage = Locale.getDefault().getISO3Language();

        // The device zone is read at call time, so a zone change on the device is picked up the
        // next time this method runs with the flag false.
        DateTimeZone deviceTimeZone = DateTimeZone.getDefault();

        // use device locale for the supported languages, else US
        if (listFrenchLanguages.contains(displayLanguage)) {
            locale = Locale.getDefault();
        } else {
            // default English
            locale = Locale.US;
        }

        // set UTC if useGmt is true
        if (useGmt) {

            displayZone = DateTimeZone.UTC;
        } else {

            displayZone = deviceTimeZone;
        }

    }

    /**
     * Looks up the clock view and the five cells, restores each cell's parameter from preferences,
     * and then reads locale and zone. It stores the views in static fields and overwrites the
     * selection state, so calling it again re-binds the panel to the current layout. It must run
     * before any message arrives, because the handler uses these fields without null checks.
     */
    public void setUI() {

        // set an array of the nmea_parameters messages
        paramMsgIds = context.getResources().getIntArray(
                R.array.nmea_parameters_msg);

        // set an array of messages units
        paramUnits = context.getResources().getStringArray(
                R.array.nmea_parameters_unit);
        // get the screen size
        screenWidthDp = context.getResources().getDisplayMetrics().widthPixels
                / context.getResources().getDisplayMetrics().density;
        // Height in dp is pixels divided by density, as for the width above. 1600 px at density
        // 2.0 gives 800 dp and the normal layout; 800 px at density 2.0 gives 400 dp and the small
        // layout.
        screenHeightDp = context.getResources().getDisplayMetrics().heightPixels
                / context.getResources().getDisplayMetrics().density;

        // logSource is only ever set to true here. A non-Log source leaves the field at the false
        // set by the constructor, and later switches are handled by onSharedPreferenceChanged.
        String nmeaSource = prefs.getString("nmea_source", context.getString(R.string.nmea_settings_default_nmea_source));
        if (nmeaSource.equalsIgnoreCase("Log")) {
            logSource = true;
        }


        /**
         * Display Last Message Time
         * **/
        lastMsgTimeView = (AutoFitTextView) panelLayout.findViewById(R.id.textViewNmeaPanelLastMsgTime);
        // Until the first message arrives, the clock shows the no-location-service text in red.
        // The handler turns it white once data flows.
        String nmeaServiceState = context.getResources().getString(R.string.navpanel_no_location_service);
        lastMsgTimeView.setText(nmeaServiceState);
        lastMsgTimeView.setTextColor(Color.parseColor("#ff0000"));

        /**
         * Display parameters data
         * Default layout
         * **/
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                context, R.array.nmea_parameters,
                R.layout.nmea_simple_spinner_item);
        // for small screen
        if (screenHeightDp < 480) {
            // The small item layout replaces the normal one when the height is under 480 dp. That
            // one adapter instance then serves all five spinners, so every spinner gets the same
            // label list.
            adapter = ArrayAdapter.createFromResource(context,
                    R.array.nmea_parameters,
                    R.layout.nmea_simple_spinner_item_small);

        }
        // Dropdown rows use one layout whatever the screen size; only the closed spinner item
        // changes with height.
        adapter.setDropDownViewResource(R.layout.nmea_simple_spinner_dropdown_item);

        // data 1
        spinnerData1 = (Spinner) panelLayout
                .findViewById(R.id.spinnerData1);
        // Cell 1 views. Cells 2 to 5 use the same ids with the digit changed.
        dataValue1 = (TextView) panelLayout.findViewById(R.id.textViewData1);
        dataUnit1 = (TextView) panelLayout
                .findViewById(R.id.textViewData1Unit);
        // for small screen
        if (screenWidthDp < 480) {
            // A width under 480 dp shrinks the unit text to 10 sp so it fits next to the value.
            // For example, 720 px at density 2.0 gives 360 dp.
            dataUnit1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        // Apply the adapter to the spinner
        spinnerData1.setAdapter(adapter);
        // Selecting an entry saves its position, shows that entry's default unit, switches the
        // cell to the entry's message id and blanks the value. Blanking ensures a reading of the
        // previous parameter is never left beside the new unit. The value stays blank until the
        // next message with the new id arrives.
        spinnerData1
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int pos, long id) {
                        // save the selected spinner position to shared pref
                        getPrefsEditor(NMEAPanel.this).putInt("nmea_dynamic_data1", pos);
                        // commit writes synchronously. The put above goes through the shared
                        // editor returned by getPrefsEditor, so any other value pending in that
                        // editor is committed here too.
                        getPrefsEditor(NMEAPanel.this).commit();

                        // set the unit field
                        getDataUnit1().setText(getParamUnits()[pos]);

                        // set the selected message id
                        setSelectedMsg1(getParamMsgIds()[pos]);

                        // reset the view
                        getDataValue1().setText("");

                    }

                    // Nothing selected leaves the previous id, unit and value in place.
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        // restore last selection in the spinner if exists
        selectedIndex1 = prefs.getInt("nmea_dynamic_data1", 4);
        // Position 4 is the default when nothing is stored. The stored or default value indexes
        // paramMsgIds and paramUnits directly, so it must be below the array length or setUI
        // throws ArrayIndexOutOfBoundsException. The id and unit are set here directly, so the
        // cell is ready before the listener ever runs.
        selectedMsg1 = paramMsgIds[selectedIndex1];
        // Selecting the restored position lets the spinner show the label that matches
        // selectedMsg1 and the unit text.
        spinnerData1.setSelection(selectedIndex1);
        dataUnit1.setText(paramUnits[selectedIndex1]);

        // data 2
        spinnerData2 = (Spinner) panelLayout
                .findViewById(R.id.spinnerData2);
        // Cell 2 repeats cell 1 with preference key nmea_dynamic_data2 and its own views.
        dataValue2 = (TextView) panelLayout.findViewById(R.id.textViewData2);
        dataUnit2 = (TextView) panelLayout
                .findViewById(R.id.textViewData2Unit);
        // for small screen
        if (screenWidthDp < 480) {
            dataUnit2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        // Apply the adapter to the spinner
        spinnerData2.setAdapter(adapter);
        // Same listener as cell 1, bound to cell 2's views, message id and preference key.
        spinnerData2
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int pos, long id) {
                        // save the selected spinner position to shared pref
                        getPrefsEditor(NMEAPanel.this).putInt("nmea_dynamic_data2", pos);
                        getPrefsEditor(NMEAPanel.this).commit();

                        // set the unit field
                        getDataUnit2().setText(getParamUnits()[pos]);

                        // set the selected message id
                        setSelectedMsg2(getParamMsgIds()[pos]);

                        // reset the view
                        getDataValue2().setText("");

                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        // restore last selection in the spinner if exists
        selectedIndex2 = prefs.getInt("nmea_dynamic_data2", 5);
        // Cell 2 defaults to position 5, under the same bounds rule as cell 1.
        selectedMsg2 = paramMsgIds[selectedIndex2];
        spinnerData2.setSelection(selectedIndex2);
        dataUnit2.setText(paramUnits[selectedIndex2]);

        // data 3
        spinnerData3 = (Spinner) panelLayout
                .findViewById(R.id.spinnerData3);
        // Cell 3 repeats cell 1 with preference key nmea_dynamic_data3 and its own views.
        dataValue3 = (TextView) panelLayout.findViewById(R.id.textViewData3);
        dataUnit3 = (TextView) panelLayout
                .findViewById(R.id.textViewData3Unit);
        // for small screen
        if (screenWidthDp < 480) {
            dataUnit3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        // Apply the adapter to the spinner
        spinnerData3.setAdapter(adapter);
        spinnerData3
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int pos, long id) {
                        // save the selected spinner position to shared pref
                        getPrefsEditor(NMEAPanel.this).putInt("nmea_dynamic_data3", pos);
                        getPrefsEditor(NMEAPanel.this).commit();

                        // set the unit field
                        getDataUnit3().setText(getParamUnits()[pos]);

                        // set the selected message id
                        setSelectedMsg3(getParamMsgIds()[pos]);

                        // reset the view
                        getDataValue3().setText("");

                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        // restore last selection in the spinner if exists
        selectedIndex3 = prefs.getInt("nmea_dynamic_data3", 6);
        // Cell 3 defaults to position 6, under the same bounds rule as cell 1.
        selectedMsg3 = paramMsgIds[selectedIndex3];
        spinnerData3.setSelection(selectedIndex3);
        dataUnit3.setText(paramUnits[selectedIndex3]);

        // data 4
        spinnerData4 = (Spinner) panelLayout
                .findViewById(R.id.spinnerData4);
        // Cell 4 repeats cell 1 with preference key nmea_dynamic_data4 and its own views.
        dataValue4 = (TextView) panelLayout.findViewById(R.id.textViewData4);
        dataUnit4 = (TextView) panelLayout
                .findViewById(R.id.textViewData4Unit);
        // for small screen
        if (screenWidthDp < 480) {
            dataUnit4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        // Apply the adapter to the spinner
        spinnerData4.setAdapter(adapter);
        spinnerData4
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int pos, long id) {
                        // save the selected spinner position to shared pref
                        getPrefsEditor(NMEAPanel.this).putInt("nmea_dynamic_data4", pos);
                        getPrefsEditor(NMEAPanel.this).commit();

                        // set the unit field
                        getDataUnit4().setText(getParamUnits()[pos]);

                        // set the selected message id
                        setSelectedMsg4(getParamMsgIds()[pos]);

                        // reset the view
                        getDataValue4().setText("");

                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        // restore last selection in the spinner if exists
        selectedIndex4 = prefs.getInt("nmea_dynamic_data4", 7);
        // Cell 4 defaults to position 7, under the same bounds rule as cell 1.
        selectedMsg4 = paramMsgIds[selectedIndex4];
        spinnerData4.setSelection(selectedIndex4);
        dataUnit4.setText(paramUnits[selectedIndex4]);

        // data 5
        spinnerData5 = (Spinner) panelLayout
                .findViewById(R.id.spinnerData5);
        // Cell 5 repeats cell 1 with preference key nmea_dynamic_data5 and its own views.
        dataValue5 = (TextView) panelLayout.findViewById(R.id.textViewData5);
        dataUnit5 = (TextView) panelLayout
                .findViewById(R.id.textViewData5Unit);
        // for small screen
        if (screenWidthDp < 480) {
            dataUnit5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        // Apply the adapter to the spinner
        spinnerData5.setAdapter(adapter);
        // Same listener as the other cells, bound to cell 5's views, message id and preference
        // key.
        spinnerData5
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int pos, long id) {
                        // save the selected spinner position to shared pref
                        getPrefsEditor(NMEAPanel.this).putInt("nmea_dynamic_data5", pos);
                        getPrefsEditor(NMEAPanel.this).commit();

                        // set the unit field
                        getDataUnit5().setText(getParamUnits()[pos]);

                        // set the selected message id
                        setSelectedMsg5(getParamMsgIds()[pos]);

                        // reset the view
                        getDataValue5().setText("");

                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        // restore last selection in the spinner if exists
        selectedIndex5 = prefs.getInt("nmea_dynamic_data5", 11);
        // Cell 5 defaults to position 11, so on a fresh install the resource arrays need at least
        // 12 entries.
        selectedMsg5 = paramMsgIds[selectedIndex5];
        spinnerData5.setSelection(selectedIndex5);
        dataUnit5.setText(paramUnits[selectedIndex5]);


        // Same locale rule as setDisplayZone, repeated here so setUI sets locale and displayZone
        // from the stored use_gmt value without calling that method.
        List<String> listFrenchLanguages = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
        String displayLanguage = Locale.getDefault().getISO3Language();

        DateTimeZone deviceTimeZone = DateTimeZone.getDefault();
        // use_gmt defaults to false, which gives the device zone.
        useGmt = prefs.getBoolean("use_gmt", false);

        // use device locale for the supported languages, else US
        if (listFrenchLanguages.contains(displayLanguage)) {
            locale = Locale.getDefault();
        } else {
            // default English
            locale = Locale.US;
        }

        // set UTC if useGmt is true
        if (useGmt) {

            displayZone = DateTimeZone.UTC;
        } else {
            displayZone = deviceTimeZone;
        }
    }

    /**
     * Starts the lost-signal checker and the service manager that feeds the panel with NMEA data.
     */
    @SuppressLint("HandlerLeak")
    public void startListeningToNmea() {

        // Day/month/year pattern used only to print lastMessageTime in debug log lines, never on
        // screen.
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yy HH:mm:ss");
        // Resetting to now gives a panel that has just started listening a full timeout before the
        // watchdog can treat the signal as lost.
        lastMessageTime = System.currentTimeMillis();

        // stop the checker if it is already running
        if (handler != null && checkRunnable != null) {
            // Without this removal, the previous runnable would keep reposting itself on the old
            // handler alongside the new one.
            handler.removeCallbacks(checkRunnable);
        }

        // create a handler to check for nmea messages
        handler = new Handler();
        // One watchdog pass first decides whether to request a restart, then whether to schedule
        // itself again. Each pass reads the preferences afresh, so settings changed in between
        // take effect on the next pass.
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                // All five tests must hold: more than 30 s without a message, gps_source equal to
                // 1, no restart request in the last 25 s, a non-zero nav panel state and a live
                // source. gps_source goes through Integer.parseInt, so a non-numeric value throws
                // NumberFormatException out of the pass. Example: last message at 100000 ms, now
                // 131000, last restart 0. Then 31000 > 30000 and 131000 > 25000, so a restart
                // follows if the other preferences match.
                if (System.currentTimeMillis() - getLastMessageTime(NMEAPanel.this) > messageTimeoutMs &&
                        Integer.parseInt(getPrefs(NMEAPanel.this).getString("gps_source", "0")) == 1 &&
                        System.currentTimeMillis() - getLastRestartTime(NMEAPanel.this) > positionTimeoutMs && // did not recently restart
                        getPrefs(NMEAPanel.this).getInt("stateButtonNavPanel", 0) != 0 &&
                        !isLogSource(NMEAPanel.this)) {
                    // Elapsed seconds are integer-divided and then incremented, so 31500 ms is
                    // logged as 32 seconds.
                    Log.d(getLogTag(), "No longer receiving nmea messages. Last message time: " + formatter.print(getLastMessageTime(NMEAPanel.this)) + ", " + (((System.currentTimeMillis() - getLastMessageTime(NMEAPanel.this)) / 1000) + 1) + " seconds ago.");

                    // show the last message time in red
                    lastMsgTimeView.setTextColor(Color.parseColor("#ff0000"));

                    // With no ServiceManager, nothing is restarted and lastRestartTime is left
                    // unchanged, so the next pass repeats the same test.
                    if (getServiceManager(NMEAPanel.this) != null) {
                        // Unbinds only. The new start is signalled by writing start_nmea_service
                        // as true and committing it right away, so any listener on that key sees
                        // the request.
                        getServiceManager(NMEAPanel.this).unbind();
                        Log.d(getLogTag(), "Restarting the NMEA service: NMEA_LOST_SIGNAL");

                        getLog().debug(getLogTag() + " Restarting the NMEA service: NMEA_LOST_SIGNAL");
                        getPrefsEditor(NMEAPanel.this).putBoolean("start_nmea_service", true);
                        getPrefsEditor(NMEAPanel.this).commit();
                        Log.d(getLogTag(), "start_nmea_service set tu True - line 161 NMEAPAnel - starting external data service");
                        // Recording the request time blocks another restart for the next 25 s.
                        // With passes 30 s apart, this allows at most one request per pass.
                        setLastRestartTime(NMEAPanel.this, System.currentTimeMillis());

                    }

                } else {
                    // Reached whenever any of the five tests fails. This line is therefore also
                    // logged when the source is a log file, gps_source is not 1 or the nav panel
                    // state is 0, not only while messages keep coming.
                    Log.d(getLogTag(), "We are still receiving nmea messages. Last message time: " + formatter.print(getLastMessageTime(NMEAPanel.this)));
                }

                // keep checking while the service is running
                if (getServiceManager(NMEAPanel.this) != null &&
                        getPrefs(NMEAPanel.this).getBoolean("nmea_enabled", false) &&
                        Integer.parseInt(getPrefs(NMEAPanel.this).getString("gps_source", "0")) == 1 &&
                        System.currentTimeMillis() - getLastCheckTime(NMEAPanel.this) > positionTimeoutMs && // did not recently check
                        getPrefs(NMEAPanel.this).getInt("stateButtonNavPanel", 0) != 0 &&
                        getServiceManager(NMEAPanel.this).isRunning()) {

                    // Posting this same runnable means a single removeCallbacks call cancels the
                    // loop; the time stamp follows so the next pass measures from here.
                    getHandler(NMEAPanel.this).postDelayed(this, messageTimeoutMs);
                    setLastCheckTime(NMEAPanel.this, System.currentTimeMillis());
                    Log.d(getLogTag(), "Looping to check if we have lost connection with the NMEA service");
                    getLog().debug(getLogTag() + " Looping to check if we have lost connection with the NMEA service");

                }


            }
        };

        // The first pass is scheduled 30 s out only when NMEA is enabled and gps_source is 1.
        // Otherwise no watchdog runs for this listening session, even if those settings change
        // later.
        if (prefs.getBoolean("nmea_enabled", false) &&
                Integer.parseInt(prefs.getString("gps_source", "0")) == 1) {

            handler.postDelayed(checkRunnable, messageTimeoutMs);
        }
        // Each call builds a new ServiceManager and stores it in serviceManager. The anonymous
        // Handler given to it handles messages whose what code picks the kind of reading and whose
        // data bundle carries the values under the keys read below.
        serviceManager = new ServiceManager(context, ExternalDataService.class, new Handler() {

            public void handleMessage(Message msg) {
                Message.obtain();
                // The time is stamped before the enabled check, so a disabled panel still counts
                // as receiving and the watchdog does not restart the service. Every what code,
                // known or not, refreshes it.
                setLastMessageTime(NMEAPanel.this, System.currentTimeMillis());
                // A disabled panel shows nothing new, and each cell keeps the last text written to
                // it.
                if (!isEnabled(NMEAPanel.this)) return;

                // set the last message time ui only if NOT coming from a log file
                if (!isLogSource(NMEAPanel.this)) {
                    // For a live source, the header clock shows when the message arrived, in the
                    // display locale and zone, in white. For a log source, the clock is left to
                    // time messages, so it tracks the log and not the device clock.
                    lastMsgTimeView.setText(getTimeFormatter(NMEAPanel.this).withLocale(getLocale(NMEAPanel.this)).withZone(getDisplayZone(NMEAPanel.this)).print(getLastMessageTime(NMEAPanel.this)));

                    lastMsgTimeView.setTextColor(Color.parseColor("#ffffff"));
                }

                // Spinner labels in adapter order. The heel, rudder, temperature and barometer
                // cases match the selected label against fixed entries of this array, not literal
                // text, so reordering the array changes which entries those cases accept. The
                // array is loaded again on every message.
                String[] nmeaParameters = getContext(NMEAPanel.this).getResources().getStringArray(R.array.nmea_parameters);

                // Each case writes to every cell whose selected id equals msg.what. Because one id
                // can back several spinner entries, most cases also compare the selected label,
                // ignoring case, to pick the data key. A cell whose id matches but whose label
                // fits no branch is left unchanged.
                switch (msg.what) {

                    case 1: // position
                        Log.d(getLogTag(), "NMEAPanel MSG_POSITION received " + msg.getData().toString());
                        // Latitude and longitude share id 1. The label decides whether the LAT or
                        // the LON double is converted by GeoMath into a degrees-and-minutes
                        // string, and the two tests are exclusive because a label cannot be both.
                        if (getSelectedMsg1() == 1 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("Lat")) {
                            getDataValue1().setText(GeoMath.convertLatitudeDectoDegMin(msg.getData().getDouble("LAT")));
                        }
                        if (getSelectedMsg1() == 1 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("Lon")) {
                            getDataValue1().setText(GeoMath.convertLongitudeDectoDegMin(msg.getData().getDouble("LON")));
                        }
                        if (getSelectedMsg2() == 1 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("Lat")) {
                            getDataValue2().setText(GeoMath.convertLatitudeDectoDegMin(msg.getData().getDouble("LAT")));
                        }
                        if (getSelectedMsg2() == 1 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("Lon")) {
                            getDataValue2().setText(GeoMath.convertLongitudeDectoDegMin(msg.getData().getDouble("LON")));
                        }
                        if (getSelectedMsg3() == 1 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("Lat")) {
                            getDataValue3().setText(GeoMath.convertLatitudeDectoDegMin(msg.getData().getDouble("LAT")));
                        }
                        if (getSelectedMsg3() == 1 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("Lon")) {
                            getDataValue3().setText(GeoMath.convertLongitudeDectoDegMin(msg.getData().getDouble("LON")));
                        }
                        if (getSelectedMsg4() == 1 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("Lat")) {
                            getDataValue4().setText(GeoMath.convertLatitudeDectoDegMin(msg.getData().getDouble("LAT")));
                        }
                        if (getSelectedMsg4() == 1 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("Lon")) {
                            getDataValue4().setText(GeoMath.convertLongitudeDectoDegMin(msg.getData().getDouble("LON")));
                        }
                        if (getSelectedMsg5() == 1 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("Lat")) {
                            getDataValue5().setText(GeoMath.convertLatitudeDectoDegMin(msg.getData().getDouble("LAT")));
                        }
                        if (getSelectedMsg5() == 1 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("Lon")) {
                            getDataValue5().setText(GeoMath.convertLongitudeDectoDegMin(msg.getData().getDouble("LON")));
                        }
                        break;
                    // Only a log source updates on time messages, and only when the time is
                    // strictly newer than logTime. With logTime at 5000, a message of 4000 or 5000
                    // is dropped, while 6000 is shown and stored. After a reset to 0, any positive
                    // time is accepted.
                    case 2: // time
                        // display time only if received when logSource is active
                        if (isLogSource(NMEAPanel.this) && msg.getData().getLong("TIME_MILLI") > getLogTime(NMEAPanel.this)) {
                            setLogTime(NMEAPanel.this, msg.getData().getLong("TIME_MILLI"));
                            // The header clock shows the log's own time in the display zone and
                            // locale, white as for live data.
                            lastMsgTimeView.setText(getTimeFormatter(NMEAPanel.this).withLocale(getLocale(NMEAPanel.this)).withZone(getDisplayZone(NMEAPanel.this)).print(new DateTime(msg.getData().getLong("TIME_MILLI"))));

                            lastMsgTimeView.setTextColor(Color.parseColor("#ffffff"));
                            if (getSelectedMsg1() == 2) {
                                // Cells print the time from a DateTime built in the JVM default
                                // zone, with a formatter that has no zone or locale override, so
                                // displayZone plays no part in these cells.
                                getDataValue1().setText(getTimeFormatter(NMEAPanel.this).print(new DateTime(msg.getData().getLong("TIME_MILLI"))));
                            }
                            if (getSelectedMsg2() == 2) {
                                getDataValue2().setText(getTimeFormatter(NMEAPanel.this).print(new DateTime(msg.getData().getLong("TIME_MILLI"))));
                            }
                            if (getSelectedMsg3() == 2) {
                                getDataValue3().setText(getTimeFormatter(NMEAPanel.this).print(new DateTime(msg.getData().getLong("TIME_MILLI"))));
                            }
                            if (getSelectedMsg4() == 2) {
                                getDataValue4().setText(getTimeFormatter(NMEAPanel.this).print(new DateTime(msg.getData().getLong("TIME_MILLI"))));
                            }
                            if (getSelectedMsg5() == 2) {
                                getDataValue5().setText(getTimeFormatter(NMEAPanel.this).print(new DateTime(msg.getData().getLong("TIME_MILLI"))));
                            }
                        }

                        break;
                    case 10: // SOG / COG
                        if (getSelectedMsg1() == 10 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("SOG")) {
                            // Speeds use %1$,.1f, which gives one decimal with the default
                            // locale's grouping: 12.34 becomes 12.3, and 1234.5 becomes 1,234.5 in
                            // an English locale. Angles go through formatDegrees and get a degree
                            // sign appended.
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("SOG")));
                        } else if (getSelectedMsg1() == 10 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("COG")) {
                            getDataValue1().setText(formatDegrees(msg.getData().getDouble("COG")) + "\u00B0");
                        }
                        if (getSelectedMsg2() == 10 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("SOG")) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("SOG")));
                        } else if (getSelectedMsg2() == 10 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("COG")) {
                            getDataValue2().setText(formatDegrees(msg.getData().getDouble("COG")) + "\u00B0");
                        }
                        if (getSelectedMsg3() == 10 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("SOG")) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("SOG")));
                        } else if (getSelectedMsg3() == 10 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("COG")) {
                            getDataValue3().setText(formatDegrees(msg.getData().getDouble("COG")) + "\u00B0");
                        }
                        if (getSelectedMsg4() == 10 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("SOG")) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("SOG")));
                        } else if (getSelectedMsg4() == 10 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("COG")) {
                            getDataValue4().setText(formatDegrees(msg.getData().getDouble("COG")) + "\u00B0");
                        }
                        if (getSelectedMsg5() == 10 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("SOG")) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("SOG")));
                        } else if (getSelectedMsg5() == 10 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("COG")) {
                            getDataValue5().setText(formatDegrees(msg.getData().getDouble("COG")) + "\u00B0");
                        }
                        break;
                    case 11: // current
                        if (getSelectedMsg1() == 11 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("CS")) {
                            // Current speed and direction share id 11 and use the same speed and
                            // angle formats as SOG and COG.
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("CS")));
                        } else if (getSelectedMsg1() == 11 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("CD")) {
                            getDataValue1().setText(formatDegrees(msg.getData().getDouble("CD")) + "\u00B0");
                        }
                        if (getSelectedMsg2() == 11 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("CS")) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("CS")));
                        } else if (getSelectedMsg2() == 11 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("CD")) {
                            getDataValue2().setText(formatDegrees(msg.getData().getDouble("CD")) + "\u00B0");
                        }
                        if (getSelectedMsg3() == 11 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("CS")) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("CS")));
                        } else if (getSelectedMsg3() == 11 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("CD")) {
                            getDataValue3().setText(formatDegrees(msg.getData().getDouble("CD")) + "\u00B0");
                        }
                        if (getSelectedMsg4() == 11 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("CS")) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("CS")));
                        } else if (getSelectedMsg4() == 11 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("CD")) {
                            getDataValue4().setText(formatDegrees(msg.getData().getDouble("CD")) + "\u00B0");
                        }
                        if (getSelectedMsg5() == 11 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("CS")) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("CS")));
                        } else if (getSelectedMsg5() == 11 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("CD")) {
                            getDataValue5().setText(formatDegrees(msg.getData().getDouble("CD")) + "\u00B0");
                        }
                        break;
                    case 301: // waypoint from boat
                        if (getSelectedMsg1() == 301 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("DTW")) {
                            // DTW and VMC get one decimal and BTW whole degrees. TTG is shown as
                            // the string TimeMath.getHoursStringDDHHMM builds from the TTG double.
                            // The else-if chain writes at most one field per cell for each
                            // message.
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("DTW")));
                        } else if (getSelectedMsg1() == 301 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("BTW")) {
                            getDataValue1().setText(formatDegrees(msg.getData().getDouble("BTW")) + "\u00B0");
                        } else if (getSelectedMsg1() == 301 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("VMC")) {
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMC")));
                        } else if (getSelectedMsg1() == 301 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("TTG")) {
                            getDataValue1().setText(TimeMath.getHoursStringDDHHMM(msg.getData()
                                    .getDouble("TTG")));
                        }
                        if (getSelectedMsg2() == 301 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("DTW")) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("DTW")));
                        } else if (getSelectedMsg2() == 301 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("BTW")) {
                            getDataValue2().setText(formatDegrees(msg.getData().getDouble("BTW")) + "\u00B0");
                        } else if (getSelectedMsg2() == 301 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("VMC")) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMC")));
                        } else if (getSelectedMsg2() == 301 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("TTG")) {
                            getDataValue2().setText(TimeMath.getHoursStringDDHHMM(msg.getData()
                                    .getDouble("TTG")));
                        }
                        if (getSelectedMsg3() == 301 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("DTW")) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("DTW")));
                        } else if (getSelectedMsg3() == 301 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("BTW")) {
                            getDataValue3().setText(formatDegrees(msg.getData().getDouble("BTW")) + "\u00B0");
                        } else if (getSelectedMsg3() == 301 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("VMC")) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMC")));
                        } else if (getSelectedMsg3() == 301 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("TTG")) {
                            getDataValue3().setText(TimeMath.getHoursStringDDHHMM(msg.getData()
                                    .getDouble("TTG")));
                        }
                        if (getSelectedMsg4() == 301 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("DTW")) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("DTW")));
                        } else if (getSelectedMsg4() == 301 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("BTW")) {
                            getDataValue4().setText(formatDegrees(msg.getData().getDouble("BTW")) + "\u00B0");
                        } else if (getSelectedMsg4() == 301 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("VMC")) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMC")));
                        } else if (getSelectedMsg4() == 301 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("TTG")) {
                            getDataValue4().setText(TimeMath.getHoursStringDDHHMM(msg.getData()
                                    .getDouble("TTG")));
                        }
                        if (getSelectedMsg5() == 301 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("DTW")) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("DTW")));
                        } else if (getSelectedMsg5() == 301 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("BTW")) {
                            getDataValue5().setText(formatDegrees(msg.getData().getDouble("BTW")) + "\u00B0");
                        } else if (getSelectedMsg5() == 301 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("VMC")) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMC")));
                        } else if (getSelectedMsg5() == 301 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("TTG")) {
                            getDataValue5().setText(TimeMath.getHoursStringDDHHMM(msg.getData()
                                    .getDouble("TTG")));
                        }
                        break;
                    case 302: // waypoint layline
                        if (getSelectedMsg1() == 302 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("D2LL")) {
                            // Distances of 999 or more show as a slash, while smaller ones get two
                            // decimals, so 3.2 prints as 3.20. The time branch below applies the
                            // same distance test, so T2LL shows a slash whenever the distance is
                            // 999 or more, whatever LAYLINE_HOURS_TO holds.
                            if (msg.getData().getDouble("LAYLINE_DISTANCE") < 999) {
                                getDataValue1().setText(String.format("%1$,.2f", msg.getData()
                                        .getDouble("LAYLINE_DISTANCE")));
                            } else {
                                getDataValue1().setText("/");
                            }
                        } else if (getSelectedMsg1() == 302 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("T2LL")) {
                            if (msg.getData().getDouble("LAYLINE_DISTANCE") < 999) {
                                // LAYLINE_HOURS_TO goes through getHoursStringDDHHMMSS, the
                                // variant with seconds, unlike TTG in the waypoint case.
                                getDataValue1().setText(TimeMath.getHoursStringDDHHMMSS(msg.getData()
                                        .getDouble("LAYLINE_HOURS_TO")));// in hours
                            } else {
                                getDataValue1().setText("/");
                            }

                        }
                        if (getSelectedMsg2() == 302 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("D2LL")) {
                            if (msg.getData().getDouble("LAYLINE_DISTANCE") < 999) {
                                getDataValue2().setText(String.format("%1$,.2f", msg.getData()
                                        .getDouble("LAYLINE_DISTANCE")));
                            } else {
                                getDataValue2().setText("/");
                            }
                        } else if (getSelectedMsg2() == 302 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("T2LL")) {
                            if (msg.getData().getDouble("LAYLINE_DISTANCE") < 999) {
                                getDataValue2().setText(TimeMath.getHoursStringDDHHMMSS(msg.getData()
                                        .getDouble("LAYLINE_HOURS_TO")));// in hours
                            } else {
                                getDataValue2().setText("/");
                            }
                        }
                        if (getSelectedMsg3() == 302 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("D2LL")) {
                            if (msg.getData().getDouble("LAYLINE_DISTANCE") < 999) {
                                getDataValue3().setText(String.format("%1$,.2f", msg.getData()
                                        .getDouble("LAYLINE_DISTANCE")));
                            } else {
                                getDataValue3().setText("/");
                            }
                        } else if (getSelectedMsg3() == 302 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("T2LL")) {
                            if (msg.getData().getDouble("LAYLINE_DISTANCE") < 999) {
                                getDataValue3().setText(TimeMath.getHoursStringDDHHMMSS(msg.getData()
                                        .getDouble("LAYLINE_HOURS_TO")));// in hours
                            } else {
                                getDataValue3().setText("/");
                            }
                        }
                        if (getSelectedMsg4() == 302 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("D2LL")) {
                            if (msg.getData().getDouble("LAYLINE_DISTANCE") < 999) {
                                getDataValue4().setText(String.format("%1$,.2f", msg.getData()
                                        .getDouble("LAYLINE_DISTANCE")));
                            } else {
                                getDataValue4().setText("/");
                            }
                        } else if (getSelectedMsg4() == 302 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("T2LL")) {
                            if (msg.getData().getDouble("LAYLINE_DISTANCE") < 999) {
                                getDataValue4().setText(TimeMath.getHoursStringDDHHMMSS(msg.getData()
                                        .getDouble("LAYLINE_HOURS_TO")));// in hours
                            } else {
                                getDataValue4().setText("/");
                            }
                        }
                        if (getSelectedMsg5() == 302 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("D2LL")) {
                            if (msg.getData().getDouble("LAYLINE_DISTANCE") < 999) {
                                getDataValue5().setText(String.format("%1$,.2f", msg.getData()
                                        .getDouble("LAYLINE_DISTANCE")));
                            } else {
                                getDataValue5().setText("/");
                            }
                        } else if (getSelectedMsg5() == 302 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("T2LL")) {
                            if (msg.getData().getDouble("LAYLINE_DISTANCE") < 999) {
                                getDataValue5().setText(TimeMath.getHoursStringDDHHMMSS(msg.getData()
                                        .getDouble("LAYLINE_HOURS_TO")));// in hours
                            } else {
                                getDataValue5().setText("/");
                            }
                        }
                        break;
                    case 6: // boat speed
                        if (getSelectedMsg1() == 6) {
                            // Only one spinner entry uses id 6, so no label check is made, and any
                            // cell with this id shows STW with one decimal.
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("STW")));
                        }
                        if (getSelectedMsg2() == 6) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("STW")));
                        }
                        if (getSelectedMsg3() == 6) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("STW")));
                        }
                        if (getSelectedMsg4() == 6) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("STW")));
                        }
                        if (getSelectedMsg5() == 6) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("STW")));
                        }
                        break;
                    case 5: // heading
                        if (getSelectedMsg1() == 5 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("HDG")) {
                            // The HDG entry shows the CTW value from the message and the HDM entry
                            // shows the HDM value, both as whole degrees from formatDegrees.
                            getDataValue1().setText(formatDegrees(msg.getData().getDouble("CTW"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg1() == 5 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("HDM")) {
                            getDataValue1().setText(formatDegrees(msg.getData().getDouble("HDM"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg2() == 5 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("HDG")) {
                            getDataValue2().setText(formatDegrees(msg.getData().getDouble("CTW"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg2() == 5 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("HDM")) {
                            getDataValue2().setText(formatDegrees(msg.getData().getDouble("HDM"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg3() == 5 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("HDG")) {
                            getDataValue3().setText(formatDegrees(msg.getData().getDouble("CTW"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg3() == 5 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("HDM")) {
                            getDataValue3().setText(formatDegrees(msg.getData().getDouble("HDM"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg4() == 5 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("HDG")) {
                            getDataValue4().setText(formatDegrees(msg.getData().getDouble("CTW"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg4() == 5 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("HDM")) {
                            getDataValue4().setText(formatDegrees(msg.getData().getDouble("HDM"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg5() == 5 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("HDG")) {
                            getDataValue5().setText(formatDegrees(msg.getData().getDouble("CTW"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg5() == 5 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("HDM")) {
                            getDataValue5().setText(formatDegrees(msg.getData().getDouble("HDM"))
                                    + "\u00B0");
                        }
                        break;
                    case 7: // true wind
                        if (getSelectedMsg1() == 7 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("TWS")) {
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("TWS")));
                        } else if (getSelectedMsg1() == 7 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("TWD")) {
                            getDataValue1().setText(formatDegrees(msg.getData().getDouble("TWD"))
                                    + "\u00B0");
                        } else if (getSelectedMsg1() == 7 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("TWA")) {
                            // TWA360 picks the side marker and TWA supplies the number, truncated
                            // toward zero by the long cast. With TWA360 200 and TWA 160.7, the
                            // cell reads >160°. With TWA360 45 and TWA 45.9, it reads 45°<. A
                            // TWA360 of exactly 180 takes the second branch.
                            if (msg.getData().getDouble("TWA360") > 180) {
                                getDataValue1().setText(">"
                                        + String.format("%d", (long) (msg
                                        .getData().getDouble("TWA")))
                                        + "\u00B0");
                            } else {
                                getDataValue1().setText(String.format("%d", (long) (msg
                                        .getData().getDouble("TWA")))
                                        + "\u00B0"
                                        + "<");
                            }
                        }
                        if (getSelectedMsg2() == 7 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("TWS")) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("TWS")));
                        } else if (getSelectedMsg2() == 7 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("TWD")) {
                            getDataValue2().setText(formatDegrees(msg.getData().getDouble("TWD"))
                                    + "\u00B0");
                        } else if (getSelectedMsg2() == 7 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("TWA")) {
                            if (msg.getData().getDouble("TWA360") > 180) {
                                getDataValue2().setText(">"
                                        + String.format("%d", (long) (msg
                                        .getData().getDouble("TWA")))
                                        + "\u00B0");
                            } else {
                                getDataValue2().setText(String.format("%d", (long) (msg
                                        .getData().getDouble("TWA")))
                                        + "\u00B0"
                                        + "<");
                            }
                        }
                        if (getSelectedMsg3() == 7 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("TWS")) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("TWS")));
                        } else if (getSelectedMsg3() == 7 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("TWD")) {
                            getDataValue3().setText(formatDegrees(msg.getData().getDouble("TWD"))
                                    + "\u00B0");
                        } else if (getSelectedMsg3() == 7 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("TWA")) {
                            if (msg.getData().getDouble("TWA360") > 180) {
                                getDataValue3().setText(">"
                                        + String.format("%d", (long) (msg
                                        .getData().getDouble("TWA")))
                                        + "\u00B0");
                            } else {
                                getDataValue3().setText(String.format("%d", (long) (msg
                                        .getData().getDouble("TWA")))
                                        + "\u00B0"
                                        + "<");
                            }
                        }
                        if (getSelectedMsg4() == 7 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("TWS")) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("TWS")));
                        } else if (getSelectedMsg4() == 7 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("TWD")) {
                            getDataValue4().setText(formatDegrees(msg.getData().getDouble("TWD"))
                                    + "\u00B0");
                        } else if (getSelectedMsg4() == 7 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("TWA")) {
                            if (msg.getData().getDouble("TWA360") > 180) {
                                getDataValue4().setText(">"
                                        + String.format("%d", (long) (msg
                                        .getData().getDouble("TWA")))
                                        + "\u00B0");
                            } else {
                                getDataValue4().setText(String.format("%d", (long) (msg
                                        .getData().getDouble("TWA")))
                                        + "\u00B0"
                                        + "<");
                            }
                        }
                        if (getSelectedMsg5() == 7 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("TWS")) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("TWS")));
                        } else if (getSelectedMsg5() == 7 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("TWD")) {
                            getDataValue5().setText(formatDegrees(msg.getData().getDouble("TWD"))
                                    + "\u00B0");
                        } else if (getSelectedMsg5() == 7 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("TWA")) {
                            if (msg.getData().getDouble("TWA360") > 180) {
                                getDataValue5().setText(">"
                                        + String.format("%d", (long) (msg
                                        .getData().getDouble("TWA")))
                                        + "\u00B0");
                            } else {
                                getDataValue5().setText(String.format("%d", (long) (msg
                                        .getData().getDouble("TWA")))
                                        + "\u00B0"
                                        + "<");
                            }
                        }
                        break;
                    case 8: // apparent wind
                        if (getSelectedMsg1() == 8 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("AWS")) {
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("AWS")));
                        } else if (getSelectedMsg1() == 8 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("AWA")) {
                            // Same marker rule as the true wind angle: AWA360 picks the side, and
                            // AWA supplies the truncated number.
                            if (msg.getData().getDouble("AWA360") > 180) {
                                getDataValue1().setText(">"
                                        + String.format("%d", (long) (msg
                                        .getData().getDouble("AWA")))
                                        + "\u00B0");
                            } else {
                                getDataValue1().setText(String.format("%d", (long) (msg
                                        .getData().getDouble("AWA")))
                                        + "\u00B0"
                                        + "<");
                            }
                        }
                        if (getSelectedMsg2() == 8 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("AWS")) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("AWS")));
                        } else if (getSelectedMsg2() == 8 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("AWA")) {
                            if (msg.getData().getDouble("AWA360") > 180) {
                                getDataValue2().setText(">"
                                        + String.format("%d", (long) (msg
                                        .getData().getDouble("AWA")))
                                        + "\u00B0");
                            } else {
                                getDataValue2().setText(String.format("%d", (long) (msg
                                        .getData().getDouble("AWA")))
                                        + "\u00B0"
                                        + "<");
                            }
                        }
                        if (getSelectedMsg3() == 8 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("AWS")) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("AWS")));
                        } else if (getSelectedMsg3() == 8 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("AWA")) {
                            if (msg.getData().getDouble("AWA360") > 180) {
                                getDataValue3().setText(">"
                                        + String.format("%d", (long) (msg
                                        .getData().getDouble("AWA")))
                                        + "\u00B0");
                            } else {
                                getDataValue3().setText(String.format("%d", (long) (msg
                                        .getData().getDouble("AWA")))
                                        + "\u00B0"
                                        + "<");
                            }
                        }
                        if (getSelectedMsg4() == 8 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("AWS")) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("AWS")));
                        } else if (getSelectedMsg4() == 8 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("AWA")) {
                            if (msg.getData().getDouble("AWA360") > 180) {
                                getDataValue4().setText(">"
                                        + String.format("%d", (long) (msg
                                        .getData().getDouble("AWA")))
                                        + "\u00B0");
                            } else {
                                getDataValue4().setText(String.format("%d", (long) (msg
                                        .getData().getDouble("AWA")))
                                        + "\u00B0"
                                        + "<");
                            }
                        }
                        if (getSelectedMsg5() == 8 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("AWS")) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("AWS")));
                        } else if (getSelectedMsg5() == 8 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("AWA")) {
                            if (msg.getData().getDouble("AWA360") > 180) {
                                getDataValue5().setText(">"
                                        + String.format("%d", (long) (msg
                                        .getData().getDouble("AWA")))
                                        + "\u00B0");
                            } else {
                                getDataValue5().setText(String.format("%d", (long) (msg
                                        .getData().getDouble("AWA")))
                                        + "\u00B0"
                                        + "<");
                            }
                        }
                        break;
                    case 4: // depth
                        if (getSelectedMsg1() == 4) {
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("DEPTH")));
                            // Depth also replaces the unit text with DEPTH_UNIT from the message,
                            // overriding the unit from paramUnits until the spinner selection
                            // changes again.
                            getDataUnit1().setText(msg.getData().getString("DEPTH_UNIT"));

                        }
                        if (getSelectedMsg2() == 4) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("DEPTH")));
                            getDataUnit2().setText(msg.getData().getString("DEPTH_UNIT"));
                        }
                        if (getSelectedMsg3() == 4) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("DEPTH")));
                            getDataUnit3().setText(msg.getData().getString("DEPTH_UNIT"));
                        }
                        if (getSelectedMsg4() == 4) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("DEPTH")));
                            getDataUnit4().setText(msg.getData().getString("DEPTH_UNIT"));
                        }
                        if (getSelectedMsg5() == 4) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("DEPTH")));
                            getDataUnit5().setText(msg.getData().getString("DEPTH_UNIT"));
                        }
                        break;
                    // Ids 9 and 12 are accepted without any display change. They still refresh
                    // lastMessageTime and, for a live source, the header clock.
                    case 9:
                    case 12:
                        break;
                    case 19: // heel angle
                        // Matches the label stored at a fixed index of nmeaParameters and prints
                        // HEEL_ANGLE with no decimals, so 12.6 becomes 13 followed by a degree
                        // sign.
                        if (getSelectedMsg1() == 19 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[36])) {
                            getDataValue1().setText(String.format("%1$,.0f", msg.getData()
                                    .getDouble("HEEL_ANGLE")) + "\u00B0");
                        }
                        if (getSelectedMsg2() == 19 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[36])) {
                            getDataValue2().setText(String.format("%1$,.0f", msg.getData()
                                    .getDouble("HEEL_ANGLE")) + "\u00B0");
                        }
                        if (getSelectedMsg3() == 19 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[36])) {
                            getDataValue3().setText(String.format("%1$,.0f", msg.getData()
                                    .getDouble("HEEL_ANGLE")) + "\u00B0");
                        }
                        if (getSelectedMsg4() == 19 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[36])) {
                            getDataValue4().setText(String.format("%1$,.0f", msg.getData()
                                    .getDouble("HEEL_ANGLE")) + "\u00B0");
                        }
                        if (getSelectedMsg5() == 19 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[36])) {
                            getDataValue5().setText(String.format("%1$,.0f", msg.getData()
                                    .getDouble("HEEL_ANGLE")) + "\u00B0");
                        }
                        break;
                    case 18: // rudder angle
                        // Rudder angle uses the heel format, reading RSA and matching another
                        // fixed entry of nmeaParameters.
                        if (getSelectedMsg1() == 18 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[35])) {
                            getDataValue1().setText(String.format("%1$,.0f", msg.getData()
                                    .getDouble("RSA")) + "\u00B0");
                        }
                        if (getSelectedMsg2() == 18 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[35])) {
                            getDataValue2().setText(String.format("%1$,.0f", msg.getData()
                                    .getDouble("RSA")) + "\u00B0");
                        }
                        if (getSelectedMsg3() == 18 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[35])) {
                            getDataValue3().setText(String.format("%1$,.0f", msg.getData()
                                    .getDouble("RSA")) + "\u00B0");
                        }
                        if (getSelectedMsg4() == 18 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[35])) {
                            getDataValue4().setText(String.format("%1$,.0f", msg.getData()
                                    .getDouble("RSA")) + "\u00B0");
                        }
                        if (getSelectedMsg5() == 18 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[35])) {
                            getDataValue5().setText(String.format("%1$,.0f", msg.getData()
                                    .getDouble("RSA")) + "\u00B0");
                        }
                        break;
                    case 21: // water temperature
                        // The unit preference is read on every message, so a change to unit_tmp
                        // applies to the next reading. Only the exact string Fahrenheit, compared
                        // case-sensitively, selects the °F branch. The reading is passed to the
                        // converter with the preference string, rounded with Math.round and
                        // padded: %3d turns 68 into a leading space and 68, and %2d turns 5 into a
                        // leading space and 5.
                        if (getSelectedMsg1() == 21 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[38])) {

                            // display temperature
                            double tempCelsius = msg.getData().getDouble("WATER_TEMPERATURE");
                            String dataText = "";
                            String dataUnit = "";

                            String temperatureUnit = prefs.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));

                            if (temperatureUnit.equals("Fahrenheit")) {

                                dataText = String.format("%3d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0F";

                            } else {
                                dataText = String.format("%2d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0C";

                            }

                            // Temperature cells overwrite their unit view, like depth, and keep
                            // that unit until the spinner selection changes.
                            getDataValue1().setText(dataText);
                            getDataUnit1().setText(dataUnit);

                        }

                        // Cells 2 to 5 repeat the same conversion, unit choice and padding with
                        // their own views.
                        if (getSelectedMsg2() == 21 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[38])) {
                            // display temperature
                            double tempCelsius = msg.getData().getDouble("WATER_TEMPERATURE");
                            String dataText = "";
                            String dataUnit = "";

                            String temperatureUnit = prefs.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));

                            if (temperatureUnit.equals("Fahrenheit")) {

                                dataText = String.format("%3d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0F";

                            } else {
                                dataText = String.format("%2d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0C";

                            }

                            getDataValue2().setText(dataText);
                            getDataUnit2().setText(dataUnit);

                        }

                        if (getSelectedMsg3() == 21 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[38])) {
                            // display temperature
                            double tempCelsius = msg.getData().getDouble("WATER_TEMPERATURE");
                            String dataText = "";
                            String dataUnit = "";

                            String temperatureUnit = prefs.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));

                            if (temperatureUnit.equals("Fahrenheit")) {
                                dataText = String.format("%3d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0F";

                            } else {
                                dataText = String.format("%2d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0C";

                            }

                            getDataValue3().setText(dataText);
                            getDataUnit3().setText(dataUnit);

                        }

                        if (getSelectedMsg4() == 21 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[38])) {
                            // display temperature
                            double tempCelsius = msg.getData().getDouble("WATER_TEMPERATURE");
                            String dataText = "";
                            String dataUnit = "";

                            String temperatureUnit = prefs.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));

                            if (temperatureUnit.equals("Fahrenheit")) {

                                dataText = String.format("%3d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0F";

                            } else {
                                dataText = String.format("%2d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0C";

                            }

                            getDataValue4().setText(dataText);
                            getDataUnit4().setText(dataUnit);

                        }

                        if (getSelectedMsg5() == 21 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[38])) {
                            // display temperature
                            double tempCelsius = msg.getData().getDouble("WATER_TEMPERATURE");
                            String dataText = "";
                            String dataUnit = "";

                            String temperatureUnit = prefs.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));

                            if (temperatureUnit.equals("Fahrenheit")) {
                                dataText = String.format("%3d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0F";
                            } else {
                                dataText = String.format("%2d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0C";
                            }

                            getDataValue5().setText(dataText);
                            getDataUnit5().setText(dataUnit);
                        }

                        break;
                    case 22: // air temperature
                        // Air temperature uses the same unit preference, rounding and padding as
                        // water temperature, matched against another fixed label of
                        // nmeaParameters.
                        if (getSelectedMsg1() == 22 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[39])) {
                            double tempCelsius = msg.getData().getDouble("AIR_TEMPERATURE");
                            String dataText = "";
                            String dataUnit = "";

                            String temperatureUnit = prefs.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));

                            if (temperatureUnit.equals("Fahrenheit")) {
                                dataText = String.format("%3d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0F";
                            } else {
                                dataText = String.format("%2d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0C";

                            }

                            getDataValue1().setText(dataText);
                            getDataUnit1().setText(dataUnit);


                        }
                        if (getSelectedMsg2() == 22 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[39])) {
                            // display temperature
                            double tempCelsius = msg.getData().getDouble("AIR_TEMPERATURE");
                            String dataText = "";
                            String dataUnit = "";

                            String temperatureUnit = prefs.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));

                            if (temperatureUnit.equals("Fahrenheit")) {
                                dataText = String.format("%3d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0F";

                            } else {
                                dataText = String.format("%2d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0C";

                            }

                            getDataValue2().setText(dataText);
                            getDataUnit2().setText(dataUnit);


                        }
                        if (getSelectedMsg3() == 22 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[39])) {
                            // display temperature
                            double tempCelsius = msg.getData().getDouble("AIR_TEMPERATURE");
                            String dataText = "";
                            String dataUnit = "";

                            String temperatureUnit = prefs.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));

                            if (temperatureUnit.equals("Fahrenheit")) {
                                dataText = String.format("%3d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0F";

                            } else {
                                dataText = String.format("%2d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0C";

                            }

                            getDataValue3().setText(dataText);
                            getDataUnit3().setText(dataUnit);


                        }
                        if (getSelectedMsg4() == 22 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[39])) {
                            // display temperature
                            double tempCelsius = msg.getData().getDouble("AIR_TEMPERATURE");
                            String dataText = "";
                            String dataUnit = "";

                            String temperatureUnit = prefs.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));

                            if (temperatureUnit.equals("Fahrenheit")) {
                                dataText = String.format("%3d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0F";

                            } else {
                                dataText = String.format("%2d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0C";

                            }

                            getDataValue4().setText(dataText);
                            getDataUnit4().setText(dataUnit);


                        }
                        if (getSelectedMsg5() == 22 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[39])) {
                            // display temperature
                            double tempCelsius = msg.getData().getDouble("AIR_TEMPERATURE");
                            String dataText = "";
                            String dataUnit = "";

                            String temperatureUnit = prefs.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));

                            if (temperatureUnit.equals("Fahrenheit")) {
                                dataText = String.format("%3d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0F";
                            } else {
                                dataText = String.format("%2d", (int) Math.round(ConvertUnits.convertTemperatureFromCelsiusToFarenheit(tempCelsius, temperatureUnit)));
                                dataUnit = "\u00B0C";
                            }

                            getDataValue5().setText(dataText);
                            getDataUnit5().setText(dataUnit);

                        }

                        break;

                    case 20: // barometer
                        // Barometer readings get one decimal and keep the unit text from
                        // paramUnits, because this case never writes the unit view.
                        if (getSelectedMsg1() == 20 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[37])) {

                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("BAROMETER")));
                        }
                        if (getSelectedMsg2() == 20 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[37])) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("BAROMETER")));
                        }
                        if (getSelectedMsg3() == 20 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[37])) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("BAROMETER")));
                        }
                        if (getSelectedMsg4() == 20 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[37])) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("BAROMETER")));
                        }
                        if (getSelectedMsg5() == 20 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase(nmeaParameters[37])) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("BAROMETER")));
                        }
                        break;
                    case 202: // grib true wind
                        // GRIB wind uses the speed and angle formats of measured wind, selected by
                        // the GRIB_TWS and GRIB_TWD labels.
                        if (getSelectedMsg1() == 202 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("GRIB_TWS")) {
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("GRIB_TWS")));
                        } else if (getSelectedMsg1() == 202 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("GRIB_TWD")) {
                            getDataValue1().setText(formatDegrees(msg.getData().getDouble("GRIB_TWD"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg2() == 202 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("GRIB_TWS")) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("GRIB_TWS")));
                        } else if (getSelectedMsg2() == 202 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("GRIB_TWD")) {
                            getDataValue2().setText(formatDegrees(msg.getData().getDouble("GRIB_TWD"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg3() == 202 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("GRIB_TWS")) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("GRIB_TWS")));
                        } else if (getSelectedMsg3() == 202 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("GRIB_TWD")) {
                            getDataValue3().setText(formatDegrees(msg.getData().getDouble("GRIB_TWD"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg4() == 202 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("GRIB_TWS")) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("GRIB_TWS")));
                        } else if (getSelectedMsg4() == 202 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("GRIB_TWD")) {
                            getDataValue4().setText(formatDegrees(msg.getData().getDouble("GRIB_TWD"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg5() == 202 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("GRIB_TWS")) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("GRIB_TWS")));
                        } else if (getSelectedMsg5() == 202 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("GRIB_TWD")) {
                            getDataValue5().setText(formatDegrees(msg.getData().getDouble("GRIB_TWD"))
                                    + "\u00B0");
                        }
                        break;
                    case 203: // grib current
                        // GRIB current follows the same one-decimal speed and whole-degree
                        // direction formats as measured current.
                        if (getSelectedMsg1() == 203 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("GRIB_CS")) {
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("GRIB_CS")));
                        } else if (getSelectedMsg1() == 203 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("GRIB_CD")) {
                            getDataValue1().setText(formatDegrees(msg.getData().getDouble("GRIB_CD"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg2() == 203 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("GRIB_CS")) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("GRIB_CS")));
                        } else if (getSelectedMsg2() == 203 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("GRIB_CD")) {
                            getDataValue2().setText(formatDegrees(msg.getData().getDouble("GRIB_CD"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg3() == 203 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("GRIB_CS")) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("GRIB_CS")));
                        } else if (getSelectedMsg3() == 203 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("GRIB_CD")) {
                            getDataValue3().setText(formatDegrees(msg.getData().getDouble("GRIB_CD"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg4() == 203 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("GRIB_CS")) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("GRIB_CS")));
                        } else if (getSelectedMsg4() == 203 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("GRIB_CD")) {
                            getDataValue4().setText(formatDegrees(msg.getData().getDouble("GRIB_CD"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg5() == 203 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("GRIB_CS")) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("GRIB_CS")));
                        } else if (getSelectedMsg5() == 203 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("GRIB_CD")) {
                            getDataValue5().setText(formatDegrees(msg.getData().getDouble("GRIB_CD"))
                                    + "\u00B0");
                        }
                        break;
                    case 201: // speed targets
                        // Efficiencies arrive as ratios and are shown as whole percentages: 0.934
                        // times 100 is 93.4, which rounds to 93 and shows as 93%. Target speed and
                        // VMG values get one decimal. The target angle is rounded to whole degrees
                        // without the 360 wrap of formatDegrees.
                        if (getSelectedMsg1() == 201 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("STW_TGT")) {
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("STW_TGT")));
                        } else if (getSelectedMsg1() == 201 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("STW_EFF")) {
                            getDataValue1().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("STW_EFF")*100)) + "%");
                        } else if (getSelectedMsg1() == 201 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("VMG")) {
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMG")));
                        } else if (getSelectedMsg1() == 201 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("VMG_TGT")) {
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMG_TGT")));
                        } else if (getSelectedMsg1() == 201 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("VMG_TGT_ANG")) {
                            getDataValue1().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("VMG_TGT_ANG"))) + "\u00B0");
                        } else if (getSelectedMsg1() == 201 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("VMG_EFF")) {
                            getDataValue1().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("VMG_EFF")*100)) + "%");
                        }
                        if (getSelectedMsg2() == 201 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("STW_TGT")) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("STW_TGT")));
                        } else if (getSelectedMsg2() == 201 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("STW_EFF")) {
                            getDataValue2().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("STW_EFF")*100)) + "%");
                        } else if (getSelectedMsg2() == 201 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("VMG")) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMG")));
                        } else if (getSelectedMsg2() == 201 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("VMG_TGT")) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMG_TGT")));
                        } else if (getSelectedMsg2() == 201 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("VMG_TGT_ANG")) {
                            getDataValue2().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("VMG_TGT_ANG"))) + "\u00B0");
                        } else if (getSelectedMsg2() == 201 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("VMG_EFF")) {
                            getDataValue2().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("VMG_EFF")*100)) + "%");
                        }
                        if (getSelectedMsg3() == 201 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("STW_TGT")) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("STW_TGT")));
                        } else if (getSelectedMsg3() == 201 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("STW_EFF")) {
                            getDataValue3().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("STW_EFF")*100)) + "%");
                        } else if (getSelectedMsg3() == 201 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("VMG")) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMG")));
                        } else if (getSelectedMsg3() == 201 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("VMG_TGT")) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMG_TGT")));
                        } else if (getSelectedMsg3() == 201 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("VMG_TGT_ANG")) {
                            getDataValue3().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("VMG_TGT_ANG"))) + "\u00B0");
                        } else if (getSelectedMsg3() == 201 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("VMG_EFF")) {
                            getDataValue3().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("VMG_EFF")*100)) + "%");
                        }
                        if (getSelectedMsg4() == 201 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("STW_TGT")) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("STW_TGT")));
                        } else if (getSelectedMsg4() == 201 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("STW_EFF")) {
                            getDataValue4().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("STW_EFF")*100)) + "%");
                        } else if (getSelectedMsg4() == 201 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("VMG")) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMG")));
                        } else if (getSelectedMsg4() == 201 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("VMG_TGT")) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMG_TGT")));
                        } else if (getSelectedMsg4() == 201 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("VMG_TGT_ANG")) {
                            getDataValue4().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("VMG_TGT_ANG"))) + "\u00B0");
                        } else if (getSelectedMsg4() == 201 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("VMG_EFF")) {
                            getDataValue4().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("VMG_EFF")*100)) + "%");
                        }
                        if (getSelectedMsg5() == 201 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("STW_TGT")) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("STW_TGT")));
                        } else if (getSelectedMsg5() == 201 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("STW_EFF")) {
                            getDataValue5().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("STW_EFF")*100)) + "%");
                        } else if (getSelectedMsg5() == 201 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("VMG")) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMG")));
                        } else if (getSelectedMsg5() == 201 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("VMG_TGT")) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("VMG_TGT")));
                        } else if (getSelectedMsg5() == 201 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("VMG_TGT_ANG")) {
                            getDataValue5().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("VMG_TGT_ANG"))) + "\u00B0");
                        } else if (getSelectedMsg5() == 201 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("VMG_EFF")) {
                            getDataValue5().setText(String.format("%d", (int) Math.round(msg.getData().getDouble("VMG_EFF")*100)) + "%");
                        }
                        break;
                    case 204: // atlas current
                        // Atlas current follows the speed and direction formats of the other
                        // current sources, selected by the ATLAS_CS and ATLAS_CD labels.
                        if (getSelectedMsg1() == 204 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("ATLAS_CS")) {
                            getDataValue1().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("ATLAS_CS")));
                        } else if (getSelectedMsg1() == 204 && getSpinnerData1().getSelectedItem().toString().equalsIgnoreCase("ATLAS_CD")) {
                            getDataValue1().setText(formatDegrees(msg.getData().getDouble("ATLAS_CD"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg2() == 204 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("ATLAS_CS")) {
                            getDataValue2().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("ATLAS_CS")));
                        } else if (getSelectedMsg2() == 204 && getSpinnerData2().getSelectedItem().toString().equalsIgnoreCase("ATLAS_CD")) {
                            getDataValue2().setText(formatDegrees(msg.getData().getDouble("ATLAS_CD"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg3() == 204 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("ATLAS_CS")) {
                            getDataValue3().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("ATLAS_CS")));
                        } else if (getSelectedMsg3() == 204 && getSpinnerData3().getSelectedItem().toString().equalsIgnoreCase("ATLAS_CD")) {
                            getDataValue3().setText(formatDegrees(msg.getData().getDouble("ATLAS_CD"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg4() == 204 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("ATLAS_CS")) {
                            getDataValue4().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("ATLAS_CS")));
                        } else if (getSelectedMsg4() == 204 && getSpinnerData4().getSelectedItem().toString().equalsIgnoreCase("ATLAS_CD")) {
                            getDataValue4().setText(formatDegrees(msg.getData().getDouble("ATLAS_CD"))
                                    + "\u00B0");
                        }
                        if (getSelectedMsg5() == 204 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("ATLAS_CS")) {
                            getDataValue5().setText(String.format("%1$,.1f", msg.getData()
                                    .getDouble("ATLAS_CS")));
                        } else if (getSelectedMsg5() == 204 && getSpinnerData5().getSelectedItem().toString().equalsIgnoreCase("ATLAS_CD")) {
                            getDataValue5().setText(formatDegrees(msg.getData().getDouble("ATLAS_CD"))
                                    + "\u00B0");
                        }
                        break;
                    default:
                        // Unknown ids go to Handler.handleMessage, whose base version does
                        // nothing. They have already refreshed lastMessageTime and the live clock
                        // above.
                        super.handleMessage(msg);
                        break;
                }// end switch

            }// end handle message

        });
    }

    /**
     * Unbinds only when bound, and in either case cancels a pending watchdog pass. The handler and
     * runnable are kept, but bindExternalDataService does not repost the runnable, so the watchdog
     * stays off until startListeningToNmea runs again.
     */
    public void unbindExternalDataService() {
        if (serviceManager != null) {
            if (serviceManager.isBound()) {
                serviceManager.unbind();
                Log.d(LOG_TAG, "Unbinding from ExternalDataService");
            }
        }

        if (handler != null && checkRunnable != null) {
            handler.removeCallbacks(checkRunnable);
        }
    }

    /**
     * Unbinding first when already bound means repeated calls end with a single fresh binding.
     * Does nothing before startListeningToNmea has created the manager.
     */
    public void bindExternalDataService() {
        if (serviceManager != null) {
            if (serviceManager.isBound()) {
                serviceManager.unbind();
                Log.d(LOG_TAG, "Unbinding from ExternalDataService");
            }
            serviceManager.bind();
            Log.d(LOG_TAG, "Binding to ExternalDataService");
        }
    }

    /**
     * Requires serviceManager to exist; the constructor creates it through startListeningToNmea,
     * so any constructed panel has one.
     */
    public boolean isBound() {
        return serviceManager.isBound();
    }

    /**
     * Format an angle in degrees, rounded to the nearest degree. An angle that
     * rounds to 360 is returned as 0.
     *
     * @param degrees angle in degree (between 0 and 360°).
     * @return the formatted angle in a string.
     */
    public final String formatDegrees(double degrees) {
        // Rounding to whole degrees happens before the 360 test. 359.5 rounds half up to 360 and
        // returns 0, and 359.4 returns 359. Only exactly 360 after rounding is wrapped, so 361
        // stays 361, -0.4 gives 0 and -3 gives -3.
        if (decimalFormat.format(Math.round(degrees)).equalsIgnoreCase("360")) {
            return decimalFormat.format(0);
        } else {
            return decimalFormat.format(Math.round(degrees));
        }
    }

    public LinearLayout getlinearLayoutNMEAPanel() {
        // Returns the layout given to the constructor, the same one setUI searched for every view.
        return panelLayout;
    }

    public void disableNMEAPanel() {
        // Only gates the message handler. The watchdog, the binding and lastMessageTime keep
        // working while the panel is disabled.
        nmeaEnabled = false;
    }

    public void enableNMEAPanel() {

        // Re-enabling does not redraw old readings; cells update as the next matching messages
        // arrive.
        nmeaEnabled = true;
    }

    /**
     * Static accessors that take the panel let the anonymous listeners, runnable and handler reach
     * instance state through an explicit NMEAPanel.this argument.
     */
    public static boolean isEnabled(NMEAPanel nmeaPanel) {
        return nmeaPanel.nmeaEnabled;
    }

    public static Context getContext(NMEAPanel nmeaPanel) {
        return nmeaPanel.context;
    }

    /**
     * Cell accessors take no panel because the cell fields are static; they return whatever the
     * last setUI stored.
     */
    public static Spinner getSpinnerData1() {
        return spinnerData1;
    }

    public static int getSelectedMsg1() {
        return selectedMsg1;
    }

    /**
     * Returns the value just assigned; the spinner listener ignores the return value.
     */
    public static int setSelectedMsg1(int msg) {
        return selectedMsg1 = msg;
    }

    public static TextView getDataValue1() {
        return dataValue1;
    }

    public static TextView getDataUnit1() {
        return dataUnit1;
    }

    public static Spinner getSpinnerData2() {
        return spinnerData2;
    }

    public static int getSelectedMsg2() {
        return selectedMsg2;
    }

    public static int setSelectedMsg2(int msg) {
        return selectedMsg2 = msg;
    }

    public static TextView getDataValue2() {
        return dataValue2;
    }

    public static TextView getDataUnit2() {
        return dataUnit2;
    }

    public static Spinner getSpinnerData3() {
        return spinnerData3;
    }

    public static int getSelectedMsg3() {
        return selectedMsg3;
    }

    public static int setSelectedMsg3(int msg) {
        return selectedMsg3 = msg;
    }

    public static TextView getDataValue3() {
        return dataValue3;
    }

    public static TextView getDataUnit3() {
        return dataUnit3;
    }

    public static Spinner getSpinnerData4() {
        return spinnerData4;
    }

    public static int getSelectedMsg4() {
        return selectedMsg4;
    }

    public static int setSelectedMsg4(int msg) {
        return selectedMsg4 = msg;
    }

    public static TextView getDataValue4() {
        return dataValue4;
    }

    public static TextView getDataUnit4() {
        return dataUnit4;
    }

    public static Spinner getSpinnerData5() {
        return spinnerData5;
    }

    public static int getSelectedMsg5() {
        return selectedMsg5;
    }

    public static int setSelectedMsg5(int msg) {
        return selectedMsg5 = msg;
    }

    public static TextView getDataValue5() {
        return dataValue5;
    }

    public static TextView getDataUnit5() {
        return dataUnit5;
    }

    public static DateTimeFormatter getTimeFormatter(NMEAPanel nmeaPanel) {
        return nmeaPanel.timeFormatter;
    }

    public static SharedPreferences getPrefs(NMEAPanel nmeaPanel) {
        return nmeaPanel.prefs;
    }

    public static boolean isLogSource(NMEAPanel nmeaPanel) {
        return nmeaPanel.logSource;
    }

    public static long getLogTime(NMEAPanel nmeaPanel) {
        return nmeaPanel.logTime;
    }

    /**
     * Called by the handler only after the strictly-newer test, so logTime never moves backwards
     * except through the reset in onSharedPreferenceChanged.
     */
    public static long setLogTime(NMEAPanel nmeaPanel, long time) {
        return nmeaPanel.logTime = time;
    }

    public static long getLastMessageTime(NMEAPanel nmeaPanel) {
        return nmeaPanel.lastMessageTime;
    }

    /**
     * Written by the message handler on every message and read by the watchdog timeout test.
     */
    public static long setLastMessageTime(NMEAPanel nmeaPanel, long lastMessageTime) {
        return nmeaPanel.lastMessageTime = lastMessageTime;
    }

    public static long getLastCheckTime(NMEAPanel nmeaPanel) {
        return nmeaPanel.lastCheckTime;
    }

    /**
     * Written after each rescheduling and read by the 25 s rescheduling test.
     */
    public static long setLastCheckTime(NMEAPanel nmeaPanel, long lastCheckTime) {
        return nmeaPanel.lastCheckTime = lastCheckTime;
    }

    public static long getLastRestartTime(NMEAPanel nmeaPanel) {
        return nmeaPanel.lastRestartTime;
    }

    /**
     * Written after each restart request and read by the 25 s restart test.
     */
    public static long setLastRestartTime(NMEAPanel nmeaPanel, long lastRestartTime) {
        return nmeaPanel.lastRestartTime = lastRestartTime;
    }

    public static Locale getLocale(NMEAPanel nmeaPanel) {
        return nmeaPanel.locale;
    }

    public static DateTimeZone getDisplayZone(NMEAPanel nmeaPanel) {
        return nmeaPanel.displayZone;
    }

    public static Handler getHandler(NMEAPanel nmeaPanel) {
        // Returns the handler of the latest startListeningToNmea call, on which the runnable
        // reposts itself.
        return nmeaPanel.handler;
    }

    public static ServiceManager getServiceManager(NMEAPanel nmeaPanel) {
        // Null until startListeningToNmea runs; the watchdog checks for null before each use.
        return nmeaPanel.serviceManager;
    }

    public static Logger getLog() {
        return LOG;
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    public static int[] getParamMsgIds() {
        // Loaded in setUI; the spinner listeners index this array and paramUnits with the same
        // selected position.
        return paramMsgIds;
    }

    public static String[] getParamUnits() {
        return paramUnits;
    }

    public static SharedPreferences.Editor getPrefsEditor(NMEAPanel nmeaPanel) {
        // Returns the single editor created in the constructor, so a put in one call and a commit
        // in the next act on the same pending changes.
        return nmeaPanel.prefsEditor;

    }
}
