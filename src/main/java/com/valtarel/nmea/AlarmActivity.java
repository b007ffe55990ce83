/*
 * Lets the user set up to six alarm rows, each a parameter, a comparator, a limit, a tone and an
 * on/off switch, and saves every edit at once to the default SharedPreferences under keys ending
 * in the row number. During onCreate the saved values are loaded into the widgets with initialized
 * false, so listeners that check it store no tone and stamp no start time. Only after that are
 * edits treated as the user's own. Data messages from the bound service update the shared reading
 * fields and then redraw each visible row's current value, coloured against its limit. A
 * one-second poll started in onStart keeps TIME countdowns moving between messages, and a saved
 * tone change plays a short preview once the user has touched the screen.
 */
package com.valtarel.nmea;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtarel.R;
import com.valtarel.paid.BaseActivity;
import com.valtarel.paid.ConvertUnits;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.ServiceManager;
import com.valtarel.util.StringUtil;
import com.valtarel.util.TimeMath;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * Registers itself as a preference listener so that a stored tone change can be heard as a
 * preview.
 */
public class AlarmActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String LOG_TAG = "AlarmActivity";

    /**
     * Row views are found as ll_alarm_1 to ll_alarm_6, and every preference key used here ends in
     * the same 1-based row number.
     */
    public static final int MAX_ALARM_COUNT = 6;


    /**
     * Latest readings taken from service messages. Each stays 0 until its first message arrives,
     * and the handler's redraw loop reads them.
     */
    double sog, cog, hdm, stw, aws, awa, tws, twa, twd, depth, dtw, bearing, ttg, laylineDistance, laylineHoursTo, stwEffective;
    /**
     * False while onCreate fills the rows from preferences and true afterwards. The tone and
     * switch listeners check it so that loading saved values neither stores a tone nor resets an
     * alarm's start time.
     */
    protected boolean initialized;
    /**
     * Set by onUserInteraction and never cleared, so no tone preview plays before the first touch.
     */
    private boolean userInteracted;
    /**
     * True from onStart to onStop. The service handler ignores messages while it is false.
     */
    private boolean running = false;

    protected Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    // Formating
    private DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
    /**
     * US symbols keep the decimal point as '.' in any locale. This pattern rounds to a whole
     * number, so 273.6 shows as "274".
     */
    private DecimalFormat integerFormat = new DecimalFormat("#", symbols);
    /**
     * One decimal place, so 6.47 shows as "6.5".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.0", symbols);
    /**
     * A pattern holding the percent character makes DecimalFormat multiply the value by 100 before
     * formatting.
     */
    private DecimalFormat percentFormat = new DecimalFormat("%", symbols);

    // Alarm sounds
    private AlarmController alarmController;

    // Current data update
    Handler pollHandler;
    /**
     * Re-posts itself every second. onStart replaces it.
     */
    Runnable pollRunnable;

    // Service
    private ServiceManager serviceManager;

    private FloatingActionButton fab;


    // Play alarm sound
    private void playAlarmSound(int i) {
        // Maps a tone index from 0 to 10 to a resource URI of this package, addressed by numeric
        // resource id. Any other index falls back to the index 0 sound.
        String resource;
        switch (i) {
            case 0:
                resource = "android.resource://" + this.getPackageName() + "/2131755009";
                break;
            case 1:
                resource = "android.resource://" + this.getPackageName() + "/2131755010";
                break;
            case 2:
                resource = "android.resource://" + this.getPackageName() + "/2131755011";
                break;
            case 3:
                resource = "android.resource://" + this.getPackageName() + "/2131755012";
                break;
            case 4:
                resource = "android.resource://" + this.getPackageName() + "/2131755016";
                break;
            case 5:
                resource = "android.resource://" + this.getPackageName() + "/2131755017";
                break;
            case 6:
                resource = "android.resource://" + this.getPackageName() + "/2131755018";
                break;
            case 7:
                resource = "android.resource://" + this.getPackageName() + "/2131755026";
                break;
            case 8:
                resource = "android.resource://" + this.getPackageName() + "/2131755027";
                break;
            case 9:
                resource = "android.resource://" + this.getPackageName() + "/2131755028";
                break;
            case 10:
                resource = "android.resource://" + this.getPackageName() + "/2131755029";
                break;
            default:
                resource = "android.resource://" + this.getPackageName() + "/2131755009";
        }
        // Created again when needed, because onStop releases the controller and sets it to null.
        if (alarmController == null) {
            alarmController = new AlarmController(this);
        }
        alarmController.playSound(resource);

        // The preview is cut off after 4000 ms. The null check covers onStop having released the
        // controller within those four seconds. This handler is not pollHandler, so onStop does
        // not cancel it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (alarmController != null) {
                    alarmController.stopSound();
                }
            }
        }, 4000);
    }

    /**
     * Colours a row's current value red when it breaks the limit and grey otherwise. The limit is
     * read from preferences, not from the edit field. If the stored limit is not numeric, the
     * colour is left as it was. A value equal to the limit is never red.
     */
    private void updateLimitColor(int i, Spinner spComp, TextView tvVal, double value, String par) {
        String[] absoluteVals = {"COG", "HDG", "HDM", "TWD", "BTW"};
        double limit;
        if (StringUtil.isNumeric(prefs.getString("alarm_limit_" + i, ""))) {
            limit = Double.parseDouble(prefs.getString("alarm_limit_" + i, ""));
            if (spComp.getSelectedItemPosition() == 0) {
                // Angles wrap at 360, so "beyond" means within the next 180 degrees past the
                // limit. For example, with comparator 0, limit 350 and value 10, the check 10 >
                // 350 fails, but 370 lies between 350 and 530, so the value is red. A value of 200
                // fails both tests and stays grey.
                if (Arrays.asList(absoluteVals).contains(par)) {
                    // Check if currentValue is within 180 degrees of limit value
                    if ((value > limit && value < limit + 180)
                            || (value + 360 > limit && value + 360 < limit + 180)) {
                        tvVal.setTextColor(Color.parseColor("#d50000"));
                    } else {
                        tvVal.setTextColor(Color.parseColor("#546e7a"));
                    }
                } else {
                    if (value > limit) {
                        tvVal.setTextColor(Color.parseColor("#d50000"));
                    } else {
                        tvVal.setTextColor(Color.parseColor("#546e7a"));
                    }
                }
            } else {
                // This is the mirror case, within 180 degrees below the limit. With limit 10 and
                // value 350, 350 < 10 fails, but 350 lies between 190 and 370, so the value is
                // red.
                if (Arrays.asList(absoluteVals).contains(par)) {
                    // Check if currentValue is within 180 degrees of limit value
                    if ((value < limit && value > limit - 180)
                            || (value < limit + 360 && value > limit + 180)) {
                        tvVal.setTextColor(Color.parseColor("#d50000"));
                    } else {
                        tvVal.setTextColor(Color.parseColor("#546e7a"));
                    }
                } else {
                    if (value < limit) {
                        tvVal.setTextColor(Color.parseColor("#d50000"));
                    } else {
                        tvVal.setTextColor(Color.parseColor("#546e7a"));
                    }
                }
            }
        }
    }


    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarm_activity);

        // The application context is used for preferences and the service binding, not the
        // activity.
        context = SailGribApp.getAppContext();

        // Preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unregistered in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(this);
        prefsEditor = prefs.edit();

        prefs.getString("unit_depth", context.getString(R.string.nmea_settings_default_depth_unit));

        String boatSpeedUnitPref = prefs.getString("unit_boat_speed", "1");
        // The unit preferences must hold integer strings, or Integer.parseInt throws here. The
        // speed units become display and speech strings for the parameter listener.
        String boatSpeedUnitDescription = ConvertUnits.convertBoatSpeedUnitInt(Integer.parseInt(boatSpeedUnitPref));
        String boatSpeedUnitTtsDescription = ConvertUnits.convertSpeedUnitTtsInt(Integer.parseInt(boatSpeedUnitPref));

        String windSpeedUnitPref = prefs.getString("unit_wind_speed", "1");
        String windSpeedUnitDescription = ConvertUnits.convertWindSpeedUnitInt(Integer.parseInt(windSpeedUnitPref));
        String windSpeedUnitTtsDescription = ConvertUnits.convertSpeedUnitTtsInt(Integer.parseInt(windSpeedUnitPref));

        initialized = false;

        // Wires each row in turn. The row view is looked up by an id name built from the loop
        // index.
        for (int i = 1; i <= MAX_ALARM_COUNT; i++) {
            final String layoutName = "ll_alarm_" + i;
            final int layoutNameId = this.getResources().getIdentifier(layoutName, "id", this.getPackageName());
            final View alarmRow = findViewById(layoutNameId);
            final Spinner spPar = alarmRow.findViewById(R.id.spinner_parameter);
            final Spinner spComp = alarmRow.findViewById(R.id.spinner_comparator);
            final EditText etLim = alarmRow.findViewById(R.id.et_limit);
            final Spinner spTone = alarmRow.findViewById(R.id.spinner_tone);
            final Switch switchAlarm = alarmRow.findViewById(R.id.switch_alarm);

            // The parameter list shown depends on whether NMEA input is enabled.
            if (prefs.getBoolean("nmea_enabled", false)) {
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item, this.getResources().getStringArray(R.array.alarm_parameters));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spPar.setAdapter(adapter);
            } else {
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item, this.getResources().getStringArray(R.array.alarm_parameters_no_nmea));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spPar.setAdapter(adapter);
            }

            // A final copy of the row number, captured by every listener created in this pass.
            final int alarmNumber = i;
            Alarm alarm = new Alarm();
            alarm.setParameter(prefs.getString("alarm_parameter_" + alarmNumber, ""));
            alarm.setComparator(prefs.getInt("alarm_comparator_" + alarmNumber, 1));
            // The limit is copied only when the stored text is numeric. Otherwise the Alarm keeps
            // its default limit.
            if (StringUtil.isNumeric(prefs.getString("alarm_limit_" + alarmNumber, ""))) {
                alarm.setLimit(Double.parseDouble(prefs.getString("alarm_limit_" + alarmNumber, "")));
            }
            alarm.setTone(prefs.getInt("alarm_tone_" + alarmNumber, 0));
            alarm.setActive(prefs.getBoolean("alarm_active_" + alarmNumber, false));
            alarm.setVisible(prefs.getBoolean("alarm_visible_" + alarmNumber, true));

            final String boatSpeedUnitFinal = boatSpeedUnitDescription;
            final String boatSpeedTtsUnitFinal = boatSpeedUnitTtsDescription;
            final String windSpeedUnitFinal = windSpeedUnitDescription;
            final String windSpeedTtsUnitFinal = windSpeedUnitTtsDescription;

            // Get parameters from preferences, set spinners and switches

            spPar.setSelection(((ArrayAdapter<String>) spPar.getAdapter()).getPosition(String.valueOf(alarm.getParameter())));

            // Any stored comparator other than 0 is shown as position 1.
            if (prefs.getInt("alarm_comparator_" + alarmNumber, 1) == 0) {
                spComp.setSelection(0);
            } else {
                spComp.setSelection(1);
            }

            // This runs before the TextWatcher is added below, so loading the saved limit neither
            // turns the switch off nor writes the preference again.
            etLim.setText(String.valueOf(alarm.getLimit()));

            spTone.setSelection(alarm.getTone());

            // Is it on or off
            switchAlarm.setChecked(alarm.isActive());

            // Show row
            alarmRow.setVisibility(View.VISIBLE);

            // Dont show switch if no parameter
            if (alarm.getParameter().length() > 0) {
                switchAlarm.setVisibility(View.VISIBLE);
            } else {
                switchAlarm.setChecked(false);
                switchAlarm.setVisibility(View.INVISIBLE);
            }

            // Parameter selection
            final Spinner spinnerPar = spPar;
            // Stores the chosen parameter name, then derives the unit from its group. It saves
            // both the display unit and the spoken unit under the row's keys and forces the
            // comparator to 0 for TIME. An empty choice unchecks and hides the switch.
            spPar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    prefsEditor.putString("alarm_parameter_" + alarmNumber, parent.getItemAtPosition(pos).toString());
                    prefsEditor.commit();
                    Log.d(LOG_TAG, "alarm_parameter_" + alarmNumber + " set to " + parent.getItemAtPosition(pos).toString());

                    Switch switchAlarm = alarmRow.findViewById(R.id.switch_alarm);

                    // Dont show switch if no parameter
                    TextView tvUnit = alarmRow.findViewById(R.id.tv_unit);
                    String unit = "";
                    String unitTts = "";
                    if (parent.getItemAtPosition(pos).toString().length() > 0) {
                        switchAlarm.setVisibility(View.VISIBLE);
                        String[] speedParameters = {"SOG", "STW"};
                        String[] angleParameters = {"COG", "HDG", "HDM", "AWA", "TWA", "TWD", "BTW"};
                        String[] timeParameters = {"TIME", "TTG", "T2LL"};
                        String[] windSpeedParameters = {"AWS", "TWS"};
                        String[] nmParameters = {"DTW", "D2LL"};
                        String[] pctParameters = {"STW_EFF"};
                        // Each group sets the unit label, the stored unit and the spoken form. An
                        // item in none of the groups stores empty strings for both.
                        if (Arrays.asList(speedParameters).contains(spinnerPar.getSelectedItem())) {
                            tvUnit.setText(boatSpeedUnitFinal);
                            unit = boatSpeedUnitFinal;
                            unitTts = boatSpeedTtsUnitFinal;
                        } else if (Arrays.asList(angleParameters).contains(spinnerPar.getSelectedItem())) {
                            tvUnit.setText("°");
                            unit = "°";
                            unitTts = getString(R.string.alarm_units_degrees_tts);
                        } else if (Arrays.asList(timeParameters).contains(spinnerPar.getSelectedItem())) {
                            // Minutes only for now
                            tvUnit.setText("min");
                            unit = "min";
                            unitTts = getString(R.string.alarm_units_minutes_tts);
                        } else if (Arrays.asList(windSpeedParameters).contains(spinnerPar.getSelectedItem())) {
                            tvUnit.setText(windSpeedUnitFinal);
                            unit = windSpeedUnitFinal;
                            unitTts = windSpeedTtsUnitFinal;
                        } else if (Arrays.asList(nmParameters).contains(spinnerPar.getSelectedItem())) {
                            tvUnit.setText("NM");
                            unit = "NM";
                            unitTts = getString(R.string.alarm_units_nm_tts);
                        } else if (Arrays.asList(pctParameters).contains(spinnerPar.getSelectedItem())) {
                            tvUnit.setText("%");
                            unit = "%";
                            unitTts = getString(R.string.alarm_units_pct_tts);
                        }
                        prefsEditor.putString("alarm_unit_" + alarmNumber, unit);
                        prefsEditor.putString("alarm_unit_tts_" + alarmNumber, unitTts);
                        prefsEditor.commit();

                        Spinner sp = alarmRow.findViewById(R.id.spinner_comparator);
                        // TIME countdowns are shown only for comparator position 0, so that
                        // position is selected.
                        if (spinnerPar.getSelectedItem().equals("TIME")) {
                            sp.setSelection(0);
                        }
                    } else {
                        switchAlarm.setChecked(false);
                        switchAlarm.setVisibility(View.INVISIBLE);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }

            });

            // Comparator selection
            spComp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    // For TIME, the position given to this call is stored first. Selecting 0 makes
                    // the spinner call this listener again with position 0, and that later call
                    // overwrites it.
                    if (spinnerPar.getSelectedItem().equals("TIME")) {
                        spComp.setSelection(0);
                    }

                    prefsEditor.putInt("alarm_comparator_" + alarmNumber, pos);
                    prefsEditor.commit();
                    Log.d(LOG_TAG, "alarm_comparator_" + alarmNumber + " set to " + pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }

            });

            // Brings up a numeric keypad that also allows a decimal point.
            etLim.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Hides the soft keyboard once the limit field loses focus.
            etLim.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
            });

            // Limit on text changed
            etLim.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // Every edit unchecks the switch. Its listener then clears the active, raised and
                // timestamp keys, so a changed limit has to be armed again.
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Turn off if alarm limit changed
                    Switch switchAlarm = alarmRow.findViewById(R.id.switch_alarm);
                    switchAlarm.setChecked(false);
                    Log.d(LOG_TAG, "alarm_active_" + alarmNumber + " set to false - beforeTextChanged");
                }

                // The raw text is stored even when it is not a number. Every reader checks it with
                // StringUtil.isNumeric before parsing.
                public void afterTextChanged(Editable s) {
                    prefsEditor.putString("alarm_limit_" + alarmNumber, s.toString());
                    prefsEditor.commit();
                    Log.d(LOG_TAG, "alarm_limit_" + alarmNumber + " set to " + s.toString());
                }
            });

            // Tone selection
            spTone.setSelection(
                    ((ArrayAdapter<String>) spTone.getAdapter()).getPosition(String.valueOf(alarm.getTone())),
                    false
            );
            // The tone is stored only after setup. Storing it fires onSharedPreferenceChanged,
            // which plays the preview.
            spTone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    if (initialized == true) {
                        prefsEditor.putInt("alarm_tone_" + alarmNumber, pos);
                        prefsEditor.commit();
                        Log.d(LOG_TAG, "alarm_tone_" + alarmNumber + " set to " + pos);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }

            });

            // Alarm on/off

            switchAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // A switch with only a default branch, so every row's switch takes the same
                    // path.
                    switch (buttonView.getId()) {
                        default:
                            if (isChecked) {
                                // An alarm can only be armed while the service reports itself
                                // started. Otherwise a dialog explains this, the switch is turned
                                // back off and the row's keys are reset.
                                if (prefs.getBoolean("nmea_service_started", false) == false) {
                                    // Start service first
                                    AlertDialog alertDialog = new AlertDialog.Builder(AlarmActivity.this).create();
                                    alertDialog.setTitle(getString(R.string.alarm_dialog_start_service_title));
                                    alertDialog.setMessage(getString(R.string.alarm_dialog_start_service_message));
                                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.alarm_dialog_start_service_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();

                                    Switch switchAlarm = alarmRow.findViewById(R.id.switch_alarm);
                                    // Unchecking re-enters this listener with isChecked false,
                                    // which writes the same reset values again.
                                    switchAlarm.setChecked(false);

                                    prefsEditor.putBoolean("alarm_active_" + alarmNumber, false);
                                    prefsEditor.putBoolean("alarm_raised_" + alarmNumber, false);
                                    prefsEditor.putLong("alarm_timestamp_" + alarmNumber, 0);
                                    prefsEditor.commit();
                                    Log.d(LOG_TAG, "alarm_active_" + alarmNumber + " set to false as service not started");
                                } else {
                                    EditText etLim = alarmRow.findViewById(R.id.et_limit);
                                    // Arming copies the limit as it stands in the field and clears
                                    // raised.
                                    prefsEditor.putString("alarm_limit_" + alarmNumber, String.valueOf(etLim.getText().toString()));
                                    prefsEditor.putBoolean("alarm_active_" + alarmNumber, true);
                                    prefsEditor.putBoolean("alarm_raised_" + alarmNumber, false);
                                    // The timestamp is the start of a TIME countdown. Rows
                                    // restored during onCreate keep their saved start.
                                    if (initialized == true) {// This is to avoid to do it when loading preferences
                                        prefsEditor.putLong("alarm_timestamp_" + alarmNumber, System.currentTimeMillis());
                                    }
                                    prefsEditor.commit();
                                    Log.d(LOG_TAG, "alarm_active_" + alarmNumber + " set to true");
                                }
                            } else {
                                // Turning off clears the raised flag and the start time.
                                prefsEditor.putBoolean("alarm_active_" + alarmNumber, false);
                                prefsEditor.putBoolean("alarm_raised_" + alarmNumber, false);
                                prefsEditor.putLong("alarm_timestamp_" + alarmNumber, 0);
                                prefsEditor.commit();
                                Log.d(LOG_TAG, "alarm_active_" + alarmNumber + " set to false");
                            }
                            break;
                    }
                }
            });

            // If parameter missing, hide row
            if (prefs.getString("alarm_parameter_" + alarmNumber, "").length() == 0) {
                alarmRow.setVisibility(View.INVISIBLE);
            }
        }

        // From here on, listener calls count as user edits.
        initialized = true;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        fab = findViewById(R.id.fab_add);
        // fab color
        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorRedButton)));

        // Each tap shows only the first row that has no stored parameter. When all six rows are in
        // use, the tap does nothing.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add alarm
                for (int i = 1; i <= MAX_ALARM_COUNT; i++) {
                    final String layoutName = "ll_alarm_" + i;
                    final int layoutNameId = getResources().getIdentifier(layoutName, "id", getPackageName());
                    final View alarmRow = findViewById(layoutNameId);
                    if (prefs.getString("alarm_parameter_" + i, "").length() == 0) {
                        alarmRow.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        });


        alarmController = new AlarmController(this);

        // Service
        serviceManager = new ServiceManager(SailGribApp.getAppContext(), ExternalDataService.class, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Message.obtain();
                // Readings received while the screen is stopped are dropped, not stored.
                if (running == false) {
                    return;
                }
                switch (msg.what) {
                    // Codes 10 and 14 both carry COG and SOG.
                    case 10:
                        cog = msg.getData().getDouble("COG");
                        sog = msg.getData().getDouble("SOG");
                        break;
                    case 4:
                        depth = msg.getData().getDouble("DEPTH");
                        break;
                    case 5:
                        hdm = msg.getData().getDouble("HDM");
                        break;
                    case 6:
                        stw = msg.getData().getDouble("STW");
                        break;
                    case 7:
                        tws = msg.getData().getDouble("TWS");
                        twd = msg.getData().getDouble("TWD");
                        twa = msg.getData().getDouble("TWA");
                        break;
                    case 8:
                        aws = msg.getData().getDouble("AWS");
                        awa = msg.getData().getDouble("AWA");
                        break;
                    case 9:
                        dtw = msg.getData().getDouble("RANGE");
                        bearing = msg.getData().getDouble("BEARING");
                        // TTG arrives here in seconds.
                        ttg = msg.getData().getDouble("TTG"); // secs
                        break;
                    case 14:
                        cog = msg.getData().getDouble("COG");
                        sog = msg.getData().getDouble("SOG");
                        break;
                    case 302:
                        laylineDistance = msg.getData().getDouble("LAYLINE_DISTANCE");
                        laylineHoursTo = msg.getData().getDouble("LAYLINE_HOURS_TO");
                        break;
                    case 301:
                        dtw = msg.getData().getDouble("DTW"); // NM
                        bearing = msg.getData().getDouble("BTW");
                        // Here TTG arrives in hours and is stored in seconds, so 1.5 becomes 5400.
                        ttg = msg.getData().getDouble("TTG") * 60 * 60; // From hours to secs
                        break;
                    case 201:
                        stwEffective = msg.getData().getDouble("STW_EFF");
                        break;
                }

                // Update alarm numbers
                for (int i = 1; i <= MAX_ALARM_COUNT; i++) {
                    final String layoutName = "ll_alarm_" + i;
                    final int layoutNameId = getResources().getIdentifier(layoutName, "id", getPackageName());
                    final View alarmRow = findViewById(layoutNameId);
                    if (alarmRow.getVisibility() == View.VISIBLE) {// do not update if not visible

                        final int rowNumber = i;
                        final Spinner spinnerPar = alarmRow.findViewById(R.id.spinner_parameter);
                        final TextView tvCurVal = alarmRow.findViewById(R.id.tv_current_value);
                        final Spinner spinnerComp = alarmRow.findViewById(R.id.spinner_comparator);
                        final Switch switchAlarm = alarmRow.findViewById(R.id.switch_alarm);

                        // Time left is the start timestamp plus the limit in minutes, minus now.
                        // With a limit of 30 and a start 600000 ms ago, that gives 1800000 -
                        // 600000 = 1200000 ms, or 20 minutes. The result turns negative once the
                        // time has passed.
                        if (spinnerPar.getSelectedItem().equals("TIME")) {
                            // Minutes only for now
                            final EditText etLim = alarmRow.findViewById(R.id.et_limit);
                            double limit;

                            if (switchAlarm.isChecked() && spinnerComp.getSelectedItemPosition() == 0 && etLim.length() > 0) {
                                if (StringUtil.isNumeric(prefs.getString("alarm_limit_" + rowNumber, ""))) {
                                    limit = Double.parseDouble(prefs.getString("alarm_limit_" + rowNumber, ""));
                                    long timestamp = prefs.getLong("alarm_timestamp_" + rowNumber, 0);
                                    long timeLeft = timestamp + (long) (limit * 60 * 1000) - System.currentTimeMillis();
                                    tvCurVal.setText(TimeMath.getTimeStringDDHHMMSS(timeLeft));

                                }
                            }

                        } else if (spinnerPar.getSelectedItem().equals("SOG")) {
                            tvCurVal.setText(decimalFormat.format(sog));
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, sog, spinnerPar.getSelectedItem().toString());
                        } else if (spinnerPar.getSelectedItem().equals("COG")) {
                            tvCurVal.setText(integerFormat.format(cog));
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, cog, spinnerPar.getSelectedItem().toString());
                        } else if (spinnerPar.getSelectedItem().equals("STW")) {
                            tvCurVal.setText(decimalFormat.format(stw));
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, stw, spinnerPar.getSelectedItem().toString());
                        } else if (spinnerPar.getSelectedItem().equals("HDM")) {
                            tvCurVal.setText(integerFormat.format(hdm));
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, hdm, spinnerPar.getSelectedItem().toString());
                        } else if (spinnerPar.getSelectedItem().equals("AWS")) {
                            tvCurVal.setText(decimalFormat.format(aws));
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, aws, spinnerPar.getSelectedItem().toString());
                        } else if (spinnerPar.getSelectedItem().equals("AWA")) {
                            tvCurVal.setText(integerFormat.format(awa));
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, awa, spinnerPar.getSelectedItem().toString());
                        } else if (spinnerPar.getSelectedItem().equals("TWS")) {
                            tvCurVal.setText(decimalFormat.format(tws));
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, tws, spinnerPar.getSelectedItem().toString());
                        } else if (spinnerPar.getSelectedItem().equals("TWA")) {
                            tvCurVal.setText(integerFormat.format(twa));
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, twa, spinnerPar.getSelectedItem().toString());
                        } else if (spinnerPar.getSelectedItem().equals("TWD")) {
                            tvCurVal.setText(integerFormat.format(twd));
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, twd, spinnerPar.getSelectedItem().toString());
                        } else if (spinnerPar.getSelectedItem().equals("DBT")) {
                            tvCurVal.setText(decimalFormat.format(depth));
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, depth, spinnerPar.getSelectedItem().toString());
                        } else if (spinnerPar.getSelectedItem().equals("BTW")) {
                            tvCurVal.setText(integerFormat.format(bearing));
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, bearing, spinnerPar.getSelectedItem().toString());
                        } else if (spinnerPar.getSelectedItem().equals("DTW")) {
                            tvCurVal.setText(decimalFormat.format(dtw));
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, dtw, spinnerPar.getSelectedItem().toString());
                        } else if (spinnerPar.getSelectedItem().equals("TTG")) {
                            // TTG in seconds becomes milliseconds. A zero or negative value shows
                            // nothing, and TTG has no limit colouring.
                            long timeMillis = (long) (ttg * 1000);
                            if (timeMillis > 0) {
                                tvCurVal.setText(TimeMath.getTimeStringDDHHMMSS(timeMillis));
                            } else {
                                tvCurVal.setText("");
                            }
                        } else if (spinnerPar.getSelectedItem().equals("D2LL")) {
                            tvCurVal.setText(decimalFormat.format(laylineDistance));
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, laylineDistance, spinnerPar.getSelectedItem().toString());
                        } else if (spinnerPar.getSelectedItem().equals("T2LL")) {
                            // Hours become milliseconds, so 0.25 h gives 900000. T2LL has no limit
                            // colouring.
                            long timeMillis = (long) (laylineHoursTo * 60 * 60 * 1000);
                            tvCurVal.setText(TimeMath.getTimeStringDDHHMMSS(timeMillis));
                        } else if (spinnerPar.getSelectedItem().equals("STW_EFF")) {
                            tvCurVal.setText(percentFormat.format(stwEffective));
                            // The colour check gets the same multiplied figure that is shown.
                            updateLimitColor(rowNumber, spinnerComp, tvCurVal, stwEffective * 100, spinnerPar.getSelectedItem().toString());
                        }

                    }
                }
            }
        });

        // Binds once, in onCreate. onDestroy unbinds.
        if (!serviceManager.isBound()) {
            serviceManager.bind();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        running = true;

        // Removes the old runnable before replacing it, so a restart does not leave two loops
        // running.
        if (pollHandler != null && pollRunnable != null) {
            // reset handler
            pollHandler.removeCallbacks(pollRunnable);
        }
        pollHandler = new Handler();
        // Refresh the countdown of active TIME alarms every second
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Recomputes the TIME countdowns every second, using the same formula as the
                // service handler, so they keep moving when no data arrives.
                for (int i = 1; i <= MAX_ALARM_COUNT; i++) {
                    final String layoutName = "ll_alarm_" + i;
                    final int layoutNameId = getResources().getIdentifier(layoutName, "id", getPackageName());
                    final View alarmRow = findViewById(layoutNameId);
                    if (alarmRow.getVisibility() == View.VISIBLE) {
                        final Spinner spinnerPar = alarmRow.findViewById(R.id.spinner_parameter);
                        final TextView tvCurVal = alarmRow.findViewById(R.id.tv_current_value);
                        final Spinner spinnerComp = alarmRow.findViewById(R.id.spinner_comparator);
                        final Switch switchAlarm = alarmRow.findViewById(R.id.switch_alarm);

                        if (spinnerPar.getSelectedItem().equals("TIME")) {
                            final EditText etLim = alarmRow.findViewById(R.id.et_limit);
                            if (switchAlarm.isChecked() && spinnerComp.getSelectedItemPosition() == 0 && etLim.length() > 0
                                    && StringUtil.isNumeric(prefs.getString("alarm_limit_" + i, ""))) {
                                double limit = Double.parseDouble(prefs.getString("alarm_limit_" + i, ""));
                                long timestamp = prefs.getLong("alarm_timestamp_" + i, 0);
                                long timeLeft = timestamp + (long) (limit * 60 * 1000) - System.currentTimeMillis();
                                tvCurVal.setText(TimeMath.getTimeStringDDHHMMSS(timeLeft));
                            }
                        }
                    }
                }
                // Re-posts itself. The loop stops only when onStop clears the handler's queue.
                pollHandler.postDelayed(pollRunnable, 1000);
            }
        };
        pollHandler.post(pollRunnable);

    }

    @Override
    public void onStop() {
        super.onStop();
        running = false;
        try {
            if (pollHandler != null) {
                // Poll callbacks are removed. A present controller is then released and nulled, so
                // playAlarmSound builds a fresh one.
                pollHandler.removeCallbacksAndMessages(null);
                if (alarmController != null) {
                    alarmController.releasePlayer();
                    alarmController = null;
                }
            }
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, " " + e.getMessage());
        } catch (Exception e2) {
            Log.e(LOG_TAG, " " + e2.getMessage());
        }

    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed screen no longer plays previews.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Releases the binding made in onCreate, so a recreated screen does not add another one.
        if (serviceManager != null && serviceManager.isBound()) {
            serviceManager.unbind();
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A stored tone change plays that tone as a preview, but only after setup and after the
        // user has touched the screen. For example, picking position 3 for row 2 stores
        // alarm_tone_2 = 3 and plays sound index 3.
        if (key.startsWith("alarm_tone_")) {
            if (initialized == true) {
                if (userInteracted == true) {
                    playAlarmSound((sharedPreferences.getInt(key, 0)));
                }
            }
        }
    }

    // Catch-all for user interaction
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Stays true for the rest of this activity's life.
        userInteracted = true;
    }


}
