/*
 * Guides a speed-through-water calibration over one to three runs by comparing averaged speed over
 * ground with averaged speed through water. A spinner sets the run count, which rebuilds the
 * CalibrationRun array and each run's card and button listener. A Handler bound through
 * ServiceManager to ExternalDataService receives STW and SOG/COG messages, feeds the averages of
 * the run in progress, and repaints the visible cards. Each button takes its run from start to
 * stop, then either activates the next run with a U-turn prompt or, after the last run, combines
 * the run coefficients and stores the result in default SharedPreferences. Messages are ignored
 * outside the onStart/onStop window.
 */
package com.valtarel.calibration;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.valtarel.R;
import com.valtarel.nmea.ExternalDataService;
import com.valtarel.paid.BaseActivity;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;
import com.valtarel.graph.MovingAverage;
import com.valtarel.util.ServiceManager;
import com.valtarel.util.StringUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CalibrationActivity extends BaseActivity {
    private static final String TAG = CalibrationActivity.class.getSimpleName();
    /**
     * Sample window for each run's SOG and STW averages; the separate stability average in
     * onCreate uses a window of 10 instead.
     */
    private static int AVERAGE_WINDOW = 500;
    private Context context;
    private boolean started = false;
    /**
     * Short average of raw STW, fed by every STW message, used only to judge whether boat speed is
     * steady enough for a run to be ready.
     */
    private MovingAverage stwAverage;
    /**
     * Latest values from the service; cog is also read by the stop handler to compute the U-turn
     * heading.
     */
    private double stw;
    private double sog;
    private double cog;
    /**
     * Previous calibration factor that multiplies each run's SOG/STW ratio, so a run reports the
     * new overall factor rather than a correction to the old one; it falls back to 1 when the
     * field is empty or zero.
     */
    private float calibrationCoeff;
    /**
     * Run count from the spinner, 1 to 3; every loop over runs and the final combination are
     * bounded by it.
     */
    private int runsCount;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Three fixed slots, but only the first runsCount are rebuilt on each spinner selection, so
     * the handler and buttons index below runsCount.
     */
    private CalibrationRun[] runs = new CalibrationRun[3];
    private ServiceManager serviceManager;
    /**
     * US symbols keep '.' as the decimal separator on any device locale, so shown numbers match
     * what Double.parseDouble accepts.
     */
    private DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
    private DecimalFormat integerFormat = new DecimalFormat("#", symbols);
    private DecimalFormat oneDecimalFormat = new DecimalFormat("0.0", symbols);
    private DecimalFormat twoDecimalFormat = new DecimalFormat("0.00", symbols);
    /**
     * Joda pattern for the stored epoch-millisecond time of the last calibration.
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * onCreate overwrites this from preferences, so the value 1 only holds until then.
     */
    public CalibrationActivity() {
        // variables with starting values
        calibrationCoeff = 1;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calibration_activity);

        // Preferences
        context = SailGribApp.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        // Both keys are written only when the final run completes, in the button handler below.
        calibrationCoeff = prefs.getFloat("prev_calibration", 1);
        long prevCalibrationTimestamp = prefs.getLong("prev_calibration_datetimemilli", 0);
        TextView tvPrevCalibrationDatetime = findViewById(R.id.tv_prev_calibration_datetime);
        // Kept so that on each new selection the new-coefficient texts can be restored from
        // white-on-green to the theme's text colour.
        int defaultColor = tvPrevCalibrationDatetime.getCurrentTextColor();
        stwAverage = new MovingAverage(10, false);
        final EditText etPrevCoeff = findViewById(R.id.et_prev_coeff);
        // A stored factor is shown only if it has both a timestamp and a positive value; otherwise
        // the field shows 1.00, the label shows the "none" string and the factor is reset to 1.
        if ((prevCalibrationTimestamp > 0) && (calibrationCoeff > 0)) {
            tvPrevCalibrationDatetime.setText(dateTimeFormatter.print(prevCalibrationTimestamp));
            etPrevCoeff.setText(twoDecimalFormat.format(calibrationCoeff));
        } else {
            etPrevCoeff.setText(twoDecimalFormat.format(1.0));
            tvPrevCalibrationDatetime.setText(this.getString(R.string.calibration_tv_previous_calibration_none));
            calibrationCoeff = 1;
        }

        // Raw input type brings up a numeric keypad with a decimal point while leaving the text
        // freely editable.
        etPrevCoeff.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etPrevCoeff.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });
        etPrevCoeff.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text sets the factor to 1 but does not return; text that
                // StringUtil.isNumeric rejects leaves the last accepted factor unchanged.
                if (s.length() == 0) {
                    calibrationCoeff = 1;
                    Log.d(TAG, "prev_coeff reset to 1 as cannot be null");
                }
                if (StringUtil.isNumeric(s.toString())) {
                    // A zero factor would make every run coefficient zero, so it is replaced by 1;
                    // for example "0.00" yields 1.
                    if (Double.parseDouble(s.toString()) == 0) {
                        calibrationCoeff = 1;
                        Log.d(TAG, "prev_coeff reset to 1 as cannot be zero");
                    } else {
                        calibrationCoeff = (float) Double.parseDouble(s.toString());
                    }
                }
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Defaults to two runs when no count has been saved yet.
        runsCount = prefs.getInt("calibration_runs_count", 2);

        Spinner spin = findViewById(R.id.spinner_runs);
        // Selects the entry whose text equals the stored count; the listener maps position back to
        // position + 1, so the adapter entries must read "1", "2", "3" in that order.
        spin.setSelection(((ArrayAdapter<String>) spin.getAdapter()).getPosition(String.valueOf(runsCount)));

        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 means one run; commit saves the choice at once so it survives
                // restarts.
                runsCount = position + 1;
                prefsEditor.putInt("calibration_runs_count", runsCount);
                prefsEditor.commit();
                Log.d(TAG, "calibration_runs_count set to " + runsCount);

                LinearLayout ll1 = findViewById(R.id.ll_calibration_0);
                LinearLayout ll2 = findViewById(R.id.ll_calibration_1);
                LinearLayout ll3 = findViewById(R.id.ll_calibration_2);
                if (runsCount == 1) {
                    ll1.setVisibility(View.VISIBLE);
                    ll2.setVisibility(View.GONE);
                    ll3.setVisibility(View.GONE);
                } else if (runsCount == 2) {
                    ll1.setVisibility(View.VISIBLE);
                    ll2.setVisibility(View.VISIBLE);
                    ll3.setVisibility(View.GONE);
                } else if (runsCount == 3) {
                    ll1.setVisibility(View.VISIBLE);
                    ll2.setVisibility(View.VISIBLE);
                    ll3.setVisibility(View.VISIBLE);
                }

                // hide new coefficient card
                CardView cardViewNewCoeff = findViewById(R.id.card_new_coeff);
                // Any new selection discards a finished result, so the result card is hidden and
                // its green styling undone.
                cardViewNewCoeff.setVisibility(View.GONE);
                TextView newCoeffTextView = findViewById(R.id.tv_new_coeff);
                TextView newCoeffLabelTextView = findViewById(R.id.tv_new_coeff_label);
                newCoeffTextView.setText("");
                newCoeffTextView.setBackgroundColor(Color.WHITE);
                newCoeffTextView.setTextColor(defaultColor);
                newCoeffLabelTextView.setBackgroundColor(Color.WHITE);
                newCoeffLabelTextView.setTextColor(defaultColor);
                // Fresh run objects with empty averages replace the old ones, so changing the
                // count mid-calibration restarts every run from scratch.
                for (int i = 0; i < runsCount; i++) {
                    runs[i] = new CalibrationRun(i);
                    runs[i].setmSTWAvg(new MovingAverage(AVERAGE_WINDOW, false));
                    runs[i].setmSOGAvg(new MovingAverage(AVERAGE_WINDOW, false));

                    String layoutId = "ll_calibration_" + i;
                    // Looks up ll_calibration_0 to ll_calibration_2 by name so the shared child
                    // ids can be found inside each card.
                    int resID = getResources().getIdentifier(layoutId, "id", getPackageName());
                    View viewlayout = findViewById(resID);
                    Button button = viewlayout.findViewById(R.id.btn_start_calibration_run);

                    TextView sogTextView = viewlayout.findViewById(R.id.tv_sog);
                    TextView stwTextView = viewlayout.findViewById(R.id.tv_stw);
                    TextView coeffTextView = viewlayout.findViewById(R.id.tv_coeff);
                    TextView cogTextView = viewlayout.findViewById(R.id.tv_cog);

                    button.setText(getString(R.string.calibration_button_start));
                    button.setBackgroundColor(getResources().getColor(R.color.colorRedButton));
                    sogTextView.setText("_._");
                    stwTextView.setText("_._");
                    coeffTextView.setText("_.__");
                    cogTextView.setText("_.__");

                    final int finalI = i;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicks on an inactive run do nothing; at most one run is active,
                            // because a stop deactivates its run before activating the next.
                            if (runs[finalI].isActive()) {
                                // Readiness comes from the handler's stability check and gates
                                // both starting and stopping, so an unsteady boat gets the
                                // not-ready toast either way.
                                if (runs[finalI].isReady()) {
                                    if (!runs[finalI].isInProgress()) {
                                        // START RUN
                                        runs[finalI].setInProgress(true);
                                        button.setText(getString(R.string.calibration_button_stop));
                                        TextView tvCoeff = viewlayout.findViewById(R.id.tv_coeff);
                                        tvCoeff.setText(getString(R.string.calibration_tv_coeff_waiting_for_data));
                                        button.setBackgroundColor(getResources().getColor(R.color.colorRedButton));
                                    } else {
                                        //  STOP RUN and STARTING NEXT RUN
                                        if (!coeffTextView.getText().equals(getString(R.string.calibration_tv_coeff_waiting_for_data))) {
                                            runs[finalI].setActive(false);
                                            runs[finalI].setInProgress(false);
                                            button.setText(getString(R.string.calibration_button_done));

                                            // Any run but the last hands over to the next run and
                                            // prompts a turn onto the reciprocal course.
                                            if ((finalI + 1) < runsCount) {
                                                // Make U-turn
                                                runs[finalI + 1].setActive(true);
                                                // With COG 45 the prompt asks for 225, rounded to
                                                // whole degrees by integerFormat.
                                                double nextCOG = GeoMath.addDegrees(cog, 180.0);
                                                // "$1" in the string resource is replaced by the
                                                // heading.
                                                String message = getString(R.string.calibration_dialog_make_u_turn_message).replace("$1", integerFormat.format(nextCOG));
                                                new AlertDialog.Builder(CalibrationActivity.this)
                                                        .setTitle(getString(R.string.calibration_dialog_make_u_turn_title))
                                                        .setMessage(message)
                                                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                            }
                                                        })
                                                        .setIcon(R.drawable.ic_outline_swap_calls_24px)
                                                        .show();
                                            } else {
                                                // Done
                                                TextView newCoeffTextView = findViewById(R.id.tv_new_coeff);
                                                TextView newCoeffLabelTextView = findViewById(R.id.tv_new_coeff_label);

                                                double newCoeff = 0;
                                                // One run is taken as is and two are averaged; three
                                                // are weighted 1-2-1, e.g. 1.30, 1.20, 1.34 gives
                                                // (1.30 + 2.40 + 1.34) / 4 = 1.26.
                                                switch (runsCount) {
                                                    case 1:
                                                        newCoeff = runs[0].getCoeff();
                                                        break;
                                                    case 2:
                                                        newCoeff = (runs[0].getCoeff() + runs[1].getCoeff()) / 2;
                                                        break;
                                                    case 3:
                                                        newCoeff = (runs[0].getCoeff() + (runs[1].getCoeff() * 2) + runs[2].getCoeff()) / 4;
                                                        break;
                                                }

                                                CardView cardViewNewCoeff = findViewById(R.id.card_new_coeff);
                                                cardViewNewCoeff.setVisibility(View.VISIBLE);
                                                newCoeffTextView.setText(getTwoDecimalFormat().format(newCoeff));
                                                newCoeffTextView.setBackgroundColor(getResources().getColor(R.color.colorGreenButton));
                                                newCoeffTextView.setTextColor(Color.WHITE);
                                                newCoeffLabelTextView.setBackgroundColor(getResources().getColor(R.color.colorGreenButton));
                                                newCoeffLabelTextView.setTextColor(Color.WHITE);

                                                // Saving the factor and current time makes the next
                                                // visit prefill this result, and the next
                                                // calibration multiplies its ratios by it.
                                                prefsEditor.putFloat("prev_calibration", (float) newCoeff);
                                                prefsEditor.putLong("prev_calibration_datetimemilli", System.currentTimeMillis());
                                                prefsEditor.commit();
                                            }
                                        } else {
                                            // Shown when stop is pressed before the run has a
                                            // coefficient.
                                            Toast.makeText(getActivityContext(), getString(R.string.calibration_toast_not_ready_yet), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivityContext(), getString(R.string.calibration_toast_not_ready_yet), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
                // Activate first run
                runs[0].setActive(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Created on the thread running onCreate, so handleMessage runs on the UI thread and may
        // update views directly.
        serviceManager = new ServiceManager(SailGribApp.getAppContext(), ExternalDataService.class, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Message.obtain();
                // Messages between onStop and onStart are dropped, so averages do not grow while
                // the screen is hidden.
                if (!started)
                    return;

                switch (msg.what) {
                    // Messages with what 6 carry "STW", which always feeds the stability average
                    // and feeds per-run averages only while a run is in progress.
                    case 6:
                        stw = msg.getData().getDouble("STW");
                        stwAverage.newNum(stw, false);
                        for (int i = 0; i < runsCount; i++) {
                            if (runs[i].isInProgress()) {
                                runs[i].getmSTWAvg().newNum(stw, false);
                            }
                        }
                        break;

                    // Messages with what 10 carry "SOG" and "COG"; only SOG goes into the run
                    // averages.
                    case 10:
                        sog = msg.getData().getDouble("SOG");
                        cog = msg.getData().getDouble("COG");
                        for (int i = 0; i < runsCount; i++) {
                            if (runs[i].isInProgress()) {
                                runs[i].getmSOGAvg().newNum(sog, false);
                            }
                        }
                        break;
                }

                // After every message the visible cards are refreshed; this assumes the spinner
                // listener has already built runs[0] to runs[runsCount - 1].
                for (int i = 0; i < runsCount; i++) {

                    String layoutId = "ll_calibration_" + i;
                    int resID = getResources().getIdentifier(layoutId, "id", getPackageName());
                    View viewlayout = findViewById(resID);
                    if (viewlayout.getVisibility() == View.VISIBLE) {
                        TextView sogTextView = viewlayout.findViewById(R.id.tv_sog);
                        TextView stwTextView = viewlayout.findViewById(R.id.tv_stw);
                        TextView coeffTextView = viewlayout.findViewById(R.id.tv_coeff);
                        TextView cogTextView = viewlayout.findViewById(R.id.tv_cog);
                        Button button = viewlayout.findViewById(R.id.btn_start_calibration_run);

                        // Only the active run's card is updated, so finished runs keep their last
                        // shown values.
                        if (runs[i].isActive()) {
                            // Zero readings leave the previous value or the placeholder on screen.
                            if (sog > 0) {
                                sogTextView.setText(getOneDecimalFormat().format(sog));
                            }
                            if (stw > 0) {
                                stwTextView.setText(getOneDecimalFormat().format(stw));
                            }
                            cogTextView.setText(getIntegerFormat().format(cog) + "\u00b0");

                            // For example, averages SOG 6.0 and STW 5.0 with factor 1.10 give 6.0
                            // / 5.0 * 1.10 = 1.32; the value is recomputed and stored on each
                            // message, so stopping keeps the latest value.
                            if (runs[i].isInProgress() && (runs[i].getmSTWAvg().getAvg() > 0) && (runs[i].getmSOGAvg().getAvg() > 0)) {
                                double coeff = runs[i].getmSOGAvg().getAvg() / runs[i].getmSTWAvg().getAvg() * getCalibrationCoeff();
                                coeffTextView.setText(getTwoDecimalFormat().format(coeff));
                                runs[i].setCoeff(coeff);
                                button.setBackgroundColor(getResources().getColor(R.color.colorGreenButton));
                            }

                            // Steady means the stability average reports a window size above 4,
                            // the latest STW is within 0.1 of that average, and SOG is positive;
                            // the button turns green here only while it still shows the start
                            // label.
                            if ((stwAverage.getWindowsize() > 4) && Math.abs(stwAverage.getAvg() - stw) < 0.1 && (sog > 0)) {
                                // Boat is considered as stable.
                                runs[i].setReady(true);
                                if (button.getText().equals(getString(R.string.calibration_button_start))) {
                                    button.setBackgroundColor(getResources().getColor(R.color.colorGreenButton));
                                }
                            } else {
                                // When not steady the run loses readiness and its button turns
                                // red, which also blocks stopping until speed settles again.
                                runs[i].setReady(false);
                                button.setBackgroundColor(getResources().getColor(R.color.colorRedButton));
                            }
                        }
                    }
                }
            }
        });

        // Binds once. The handler above receives the service's messages from then on, until onDestroy.
        if (!serviceManager.isBound())
            serviceManager.bind();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens the window in which the service handler processes messages.
        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the handler's window; the service binding stays in place until onDestroy.
        started = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate, so a recreated screen does not add another one.
        if (serviceManager != null && serviceManager.isBound())
            serviceManager.unbind();
    }

    private float getCalibrationCoeff() {
        return calibrationCoeff;
    }

    private DecimalFormat getOneDecimalFormat() {
        return oneDecimalFormat;
    }

    private DecimalFormat getIntegerFormat() {
        return integerFormat;
    }

    private DecimalFormat getTwoDecimalFormat() {
        return twoDecimalFormat;
    }

    /**
     * Returns the application context captured in onCreate, which the toasts use.
     */
    private Context getActivityContext() {
        return context;
    }
}
