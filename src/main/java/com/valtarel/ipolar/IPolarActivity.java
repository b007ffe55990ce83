/*
 * Builds estimated boat-speed polar tables from a few hull and sail measurements and writes them
 * as tab-separated .pol files in the app's polar folder. A button handler set up in onCreate reads
 * the form and converts imperial input to meters, kilograms and square meters. It then validates
 * the input into a digit-coded error number, saves the boat as JSON in shared preferences and runs
 * computePolars. That method chains loadTabulatedData, loadPolarData, interpolateByBreakpoints,
 * interpolateByRatio and buildPolar, and each step fills array fields that the next one reads, so
 * the calls must stay in that order. writePolarFile merges the saved per-sail tables, writes the
 * file and adds a line to the text of the result dialog, whose button selects the last written
 * polar and opens the polar editor.
 */
package com.valtarel.ipolar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.valtarel.R;
import com.valtarel.paid.PolarEditActivity;
import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class IPolarActivity extends AppCompatActivity {


    private static final String LOG_TAG = IPolarActivity.class.getSimpleName();

    /**
     * Folder that receives every written polar; writePolarFile creates only its last level when it
     * does not exist.
     */
    private final static String polarDirPath = SailGribApp.getAppBasePath() + "/sailgrib/polar/";


    // shared prefs
    private SharedPreferences prefs;
    /**
     * Shared by the disclosure dialog, the boat JSON save and the result dialog; each of them
     * calls apply itself.
     */
    private SharedPreferences.Editor prefsEditor;

    // Json deserializer/serializer
    Gson gson;

    // Activity
    Activity activity;
    /**
     * 1 means feet, square feet and thousands of pounds on screen; any other value keeps meters,
     * square meters and tons. The fields below hold metric values after the click handler converts
     * them.
     */
    int unitSystem;

    //boat
    IPolarBoat boat;
    /**
     * Boat loaded from or saved to the "ipolarboat_json" preference; the click handler stores its
     * values in metric units.
     */
    float loa;
    float lwl;
    /**
     * Kilograms after conversion from tons or thousands of pounds.
     */
    float displacement;
    /**
     * Sail areas are in square meters after conversion; 0 means the field was empty or not a
     * number.
     */
    float mainSailArea;
    float jibSailArea;
    float spinSailArea;
    float asymSailArea;

    /**
     * Lowercased form text, used as it is inside the file names.
     */
    String boatName = "";

    // polar parameters
    float scaleFactor = 1.0f;
    /**
     * Position of the checked button in its radio group; 0 selects the cruising data asset and any
     * other value the racing one.
     */
    int sailingStyle;
    /**
     * 0 means a routing polar (speeds scaled by 0.92, "_routing.pol" suffix); any other value
     * means performance (scale 1, "_perf.pol").
     */
    int polarType;

    // number of allowed TWS, TWA and sail breakpoints
    static final int NWS = 32;
    /**
     * Each speed table is 32 wind-angle rows by 32 wind-speed columns, which matches the 32 TWS
     * labels written in the file header.
     */
    static final int NWA = 32;
    /**
     * Three breakpoints per interpolated dimension; the loaders and interpolators below are
     * written for exactly three.
     */
    static final int NBP = 3;

    /**
     * Set in the click handler as (LOA + LWL) / 2 and passed to interpolateByBreakpoints.
     */
    float meanLength;     // average between LOA and LWL

    /**
     * Raw speed tables from the asset file, filled by loadPolarData in the order of its four outer
     * loops; each entry ends in a 32 by 32 angle/speed table.
     */
    float[][][][][][] polarData = new float[NBP][NBP][NBP][NBP][NWS][NWA];
    /**
     * Working table. buildPolar overwrites it, and writePolarFile for configs 3 to 5 replaces it
     * with the merged maximum before writing, so any copy must be taken before the next of those
     * calls.
     */
    float[][] currentPolar = new float[NWS][NWA];
    /**
     * jibPolar, spinPolar and asymPolar are copies of currentPolar taken in computePolars right
     * after each buildPolar; the max merges in writePolarFile read them.
     */
    float[][] jibPolar = new float[NWS][NWA];
    float[][] spinPolar = new float[NWS][NWA];
    float[][] asymPolar = new float[NWS][NWA];

    // internal IPolar data
    float[] tableBreakpoints = new float[NBP]; // breakpoints
    /**
     * Three coefficients per length breakpoint, read by loadTabulatedData;
     * interpolateByBreakpoints turns them into interpolatedRatios.
     */
    float[][] tableCoefficients = new float[3][3];
    /**
     * The first index is the column of a tabul.txt line (0 to 2), followed by the length
     * breakpoint, the coefficient index and the line index within that coefficient.
     */
    float[][][][] tableValues = new float[3][3][3][3];

    // blended polars
    float[][][][][] blendedPolars = new float[3][3][3][32][32];

    /**
     * Displacement breakpoints for the current length, written by interpolateByBreakpoints and
     * compared with the displacement in interpolateByRatio. blendedPolars above holds polarData
     * blended along its second index for the current length.
     */
    float[] interpolatedRatios = new float[3];
    /**
     * tableValues reduced over the length breakpoint; interpolateByRatio reduces it again into
     * windThresholds.
     */
    float[][][] scaledTable = new float[3][3][3];
    /**
     * blendedPolars reduced over its second index by displacement; buildPolar picks one
     * [sail][breakpoint] table from it.
     */
    float[][][][] blendedSlices = new float[3][3][32][32];
    /**
     * For each sail configuration (0 upwind, 1 spin, 2 asym), three sail-area breakpoints that
     * buildPolar compares the area against.
     */
    float[][] windThresholds = new float[NBP][NBP];

    // polar saving
    String polarFilePath;
    /**
     * Name of the last file actually written by config 0, 3, 4 or 5; the result dialog stores it
     * as the selected polar.
     */
    String polarFileName;

    //messages
    String messages = "";
    /**
     * Sum of powers of ten with one term per failed check, so each decimal digit flags one
     * problem. It is a long because the largest term is 10^10.
     */
    long errorCode;


    /**
     * Holds the result of the latest file write only: a later failure overwrites an earlier
     * success, and the reverse.
     */
    boolean success = false;
    /**
     * When true, computePolars logs each table after it is written.
     */
    private boolean showPolars = true;


    /**
     * Runs the whole estimate for the current fields and writes up to four files (jib, spin, asym,
     * all), depending on which downwind areas are above zero. Each buildPolar call overwrites
     * currentPolar, so the copies into jibPolar, spinPolar and asymPolar must happen straight
     * after their build and before any writePolarFile merge.
     */
    void computePolars() {
        int i;
        int j;
        float sailAreaDown;
        float sailAreaUp;

        //read internal ipolar znd polar files
        loadTabulatedData();
        // Both tables are read again from the assets on every run; sailingStyle picks the cruising
        // or the racing file.
        loadPolarData(sailingStyle);
        Log.d(LOG_TAG, "Polars read...");


        // Polar 1: main+jib (calculated first, needed for all other sail configs)
        interpolateByBreakpoints(meanLength);
        Log.d(LOG_TAG, "L= " + meanLength);

        // interpolateByRatio reads interpolatedRatios, scaledTable and blendedPolars, which
        // interpolateByBreakpoints(meanLength) has just written, so the two calls cannot swap.
        interpolateByRatio(displacement);
        Log.d(LOG_TAG, "DSP= " + displacement);

        // Upwind area is main plus jib and is matched against threshold row 0, e.g. 30 + 25 = 55
        // m².
        sailAreaUp = mainSailArea + jibSailArea;
        buildPolar(sailAreaUp, 0);
        Log.d(LOG_TAG, "Calculating polar for main + jib. Upwind sail surface " + sailAreaUp);
        // Config 0 writes currentPolar without merging, so the file holds exactly this build
        // multiplied by scaleFactor.
        writePolarFile(boatName, 0, scaleFactor);
        if (showPolars) {
            logPerformancePolar(0);
        }
        // Save jib polar for further calculations
        for (i = 0; i < NWS; i++) {
            // jibPolar must be filled here because the spin and asym builds below overwrite
            // currentPolar.
            for (j = 0; j < NWA; j++) {
                jibPolar[i][j] = currentPolar[i][j];
            }
        }

        // Polar 2 spin only (always assuming symmetrical spin) - downwind only
        if (spinSailArea > 0) {
            // Spin area is main plus spinnaker, matched against threshold row 1. The config 1 call
            // writes no file; this table only feeds the merges.
            sailAreaDown = mainSailArea + spinSailArea;
            buildPolar(sailAreaDown, 1);
            Log.d(LOG_TAG, "Sail area down with symetrical spinnaker= " + sailAreaDown);
            writePolarFile(boatName, 1, scaleFactor);
            if (showPolars) {
                logPerformancePolar(1);
            }
            // The copy must come before writePolarFile(3) below, which replaces currentPolar with
            // the jib/spin maximum.
            for (i = 0; i < NWS; i++) {
                for (j = 0; j < NWA; j++) {
                    // Save spinJib polar for further calculations
                    spinPolar[i][j] = currentPolar[i][j];
                }
            }

            // Polar 4, jib + spin
            writePolarFile(boatName, 3, scaleFactor);
            // The log shows the merged table that writePolarFile has just left in currentPolar,
            // without scaleFactor.
            if (showPolars) {
                logPerformancePolar(3);
            }
        }


        //Polar 3: asym only
        if (asymSailArea > 0) {
            // Same steps as the spin branch, using threshold row 2 and the asymmetric area.
            sailAreaDown = mainSailArea + asymSailArea;
            buildPolar(sailAreaDown, 2);
            Log.d(LOG_TAG, "Sail area down with asymetrical spinnaker= " + sailAreaDown);
            writePolarFile(boatName, 2, scaleFactor);
            if (showPolars) {
                logPerformancePolar(2);
            }

            for (i = 0; i < NWS; i++) {
                for (j = 0; j < NWA; j++) {
                    // Save asymJib polar for further calculations
                    asymPolar[i][j] = currentPolar[i][j];
                }
            }

            // Polar 5, jib + asym
            writePolarFile(boatName, 4, scaleFactor);
            if (showPolars) {
                logPerformancePolar(4);
            }
        }


        //Polar 6: all combinations (user input both spi and asym)
        if ((spinSailArea > 0) && (asymSailArea > 0)) {
            // Reached only when both spinPolar and asymPolar were rebuilt in this run, so the
            // three-way maximum uses current tables.
            writePolarFile(boatName, 5, scaleFactor);
            if (showPolars) {
                logPerformancePolar(5);
            }
            if (showPolars) {
                logFullPolar(5);
            }
        }
    }

    /**
     * Multiplying by feetToMeters(1) converts input; dividing by it converts stored meters back
     * for display, e.g. 10 m → 32.81 ft.
     */
    float feetToMeters(float feet) {
        return feet * 0.3048f;
    }

    /**
     * The square of the foot factor, about 0.0929 m² per square foot.
     */
    float sqFeetToSqMeters(float feet2) {
        return feet2 * 0.3048f * 0.3048f;
    }

    /**
     * Used together with the factor 1000, so a value in thousands of pounds becomes kilograms,
     * e.g. 11 klbs → 11000 × 0.453592 ≈ 4990 kg.
     */
    float lbsToKg(float lbs) {
        return lbs * 0.453592f;
    }

    /**
     * Text that does not parse reads as 0, which the click handler's checks then treat like an
     * empty field; for example "10,5" gives 0.
     */
    private float parseFieldValue(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Logs all 32 rows of currentPolar under the TWS labels used in the file. The values are not
     * multiplied by scaleFactor, and each row is labelled 5 × its index. Always returns 0.
     */
    int logFullPolar(int sailConfig) {
        int twa;
        int tws;

        String sailConfigName;
        switch (sailConfig) {
            case 0:
                sailConfigName = "jib";
                break;
            case 1:
                sailConfigName = "spin only";
                break;
            case 2:
                sailConfigName = "asym only";
                break;
            case 3:
                sailConfigName = "jib + spin";
                break;
            case 4:
                sailConfigName = "jib + asym";
                break;
            case 5:
                sailConfigName = "jib + spin + asym";
                break;
            default:
                sailConfigName = "crap";
                break;

        }

        Log.d(LOG_TAG, "Polar for: " + sailConfigName + "\n");
        Log.d(LOG_TAG, "TWA\\TWS 0 2 4 5 6 7 8 9 10 12 14 16 18 20 22 24 25 26 28 30 32 34 36 38 40 42 44 46 48 50 60 70 \n");

        for (twa = 0; twa < NWA; twa++) {

            String temp = String.format(Locale.US, "%d ", 5 * twa);
            for (tws = 0; tws < NWS; tws++) {
                // Row index first and column index second, the same layout that writePolarFile
                // writes.
                temp += String.format(Locale.US, "%.2f ", currentPolar[twa][tws]);
            }
            Log.d(LOG_TAG, temp + "\n");
        }

        return 0;
    }

    /**
     * Logs a 9 × 7 extract of currentPolar for common angle and speed pairs, without scaleFactor.
     * Always returns 0.
     */
    int logPerformancePolar(int sailConfig) {

        String sailConfigName;
        switch (sailConfig) {
            case 0:
                sailConfigName = "jib";
                break;
            case 1:
                sailConfigName = "spin only";
                break;
            case 2:
                sailConfigName = "asym only";
                break;
            case 3:
                sailConfigName = "jib + spin";
                break;
            case 4:
                sailConfigName = "jib + asym";
                break;
            case 5:
                sailConfigName = "jib + spin + asym";
                break;
            default:
                sailConfigName = "crap";
                break;

        }
        Log.d(LOG_TAG, "Performance polar for: " + sailConfigName + "\n");
        Log.d(LOG_TAG, "TWA\\TWS 6  8  10  12  14  16  20\n");

        // Row indices follow the file's angle labels 25 + 5 × row (row 5 → 50, row 13 → 90).
        // Column indices pick header columns (4 → 6, 9 → 12, 13 → 20).
        Log.d(LOG_TAG, String.format(Locale.US, "50 %.2f %.2f %.2f %.2f %.2f %.2f %.2f\n", currentPolar[5][4], currentPolar[5][6], currentPolar[5][8], currentPolar[5][9], currentPolar[5][10], currentPolar[5][11], currentPolar[5][13]));
        Log.d(LOG_TAG, String.format(Locale.US, "55 %.2f %.2f %.2f %.2f %.2f %.2f %.2f\n", currentPolar[6][4], currentPolar[6][6], currentPolar[6][8], currentPolar[6][9], currentPolar[6][10], currentPolar[6][11], currentPolar[6][13]));
        Log.d(LOG_TAG, String.format(Locale.US, "60 %.2f %.2f %.2f %.2f %.2f %.2f %.2f\n", currentPolar[7][4], currentPolar[7][6], currentPolar[7][8], currentPolar[7][9], currentPolar[7][10], currentPolar[7][11], currentPolar[7][13]));
        Log.d(LOG_TAG, String.format(Locale.US, "75 %.2f %.2f %.2f %.2f %.2f %.2f %.2f\n", currentPolar[10][4], currentPolar[10][6], currentPolar[10][8], currentPolar[10][9], currentPolar[10][10], currentPolar[10][11], currentPolar[10][13]));
        Log.d(LOG_TAG, String.format(Locale.US, "90 %.2f %.2f %.2f %.2f %.2f %.2f %.2f\n", currentPolar[13][4], currentPolar[13][6], currentPolar[13][8], currentPolar[13][9], currentPolar[13][10], currentPolar[13][11], currentPolar[13][13]));
        Log.d(LOG_TAG, String.format(Locale.US, "110 %.2f %.2f %.2f %.2f %.2f %.2f %.2f\n", currentPolar[17][4], currentPolar[17][6], currentPolar[17][8], currentPolar[17][9], currentPolar[17][10], currentPolar[17][11], currentPolar[17][13]));
        Log.d(LOG_TAG, String.format(Locale.US, "120 %.2f %.2f %.2f %.2f %.2f %.2f %.2f\n", currentPolar[19][4], currentPolar[19][6], currentPolar[19][8], currentPolar[19][9], currentPolar[19][10], currentPolar[19][11], currentPolar[19][13]));
        Log.d(LOG_TAG, String.format(Locale.US, "135 %.2f %.2f %.2f %.2f %.2f %.2f %.2f\n", currentPolar[22][4], currentPolar[22][6], currentPolar[22][8], currentPolar[22][9], currentPolar[22][10], currentPolar[22][11], currentPolar[22][13]));
        Log.d(LOG_TAG, String.format(Locale.US, "150 %.2f %.2f %.2f %.2f %.2f %.2f %.2f\n", currentPolar[25][4], currentPolar[25][6], currentPolar[25][8], currentPolar[25][9], currentPolar[25][10], currentPolar[25][11], currentPolar[25][13]));

        return 0;
    }


    /**
     * Chooses the file name for sailConfig and, for configs 3 to 5, merges the saved tables into
     * currentPolar. It writes currentPolar only for configs 0, 3, 4 and 5; configs 1, 2 and any
     * other value write nothing and leave success and messages as they were. The boatName and
     * scaleFactor parameters hide the fields of the same name. Returns 0 on both success and
     * failure.
     */
    int writePolarFile(String boatName, int sailConfig, float scaleFactor) {
        int twa;
        int tws;
        boolean validfile;

        // check if polar dir exists, if not create it
        File polarDir = new File(polarDirPath);
        // mkdir creates only the last folder level. If it fails, the method returns without a
        // message and success keeps its previous value.
        if (!polarDir.exists() && !polarDir.mkdir()) {
            return 0;
        }

        File polarFile;

        // Create file

        String extension;
        // For example, boat "alpha" with polarType 0 and config 3 gives "alpha_spin_routing.pol".
        if (polarType == 0) {
            extension = "_routing.pol";
        } else {
            extension = "_perf.pol";
        }

        switch (sailConfig) {
            case 0:
                polarFilePath = polarDirPath + boatName + "_jib" + extension;
                polarFile = new File(polarFilePath);
                polarFileName = boatName + "_jib" + extension;
                validfile = true;
                break;
            case 1:
                polarFilePath = polarDirPath + boatName + "_spin_only" + extension;
                polarFile = new File(polarFilePath);
                // Only the path is set here; polarFileName keeps the previous name, so the result
                // dialog never selects these tables.
                validfile = false;
                break;
            case 2:
                polarFilePath = polarDirPath + boatName + "_asym_only" + extension;
                polarFile = new File(polarFilePath);
                validfile = false;
                break;
            case 3:
                polarFilePath = polarDirPath + boatName + "_spin" + extension;
                polarFile = new File(polarFilePath);
                polarFileName = boatName + "_spin" + extension;
                // Cell-by-cell maximum, e.g. jib 6.1 and spin 5.8 give 6.1. This overwrites
                // currentPolar, so spinPolar must already hold the spin build.
                for (twa = 0; twa < NWA; twa++) {
                    for (tws = 0; tws < NWS; tws++) {
                        // keep the faster of the two polars
                        currentPolar[twa][tws] = Math.max(jibPolar[twa][tws], spinPolar[twa][tws]);
                    }
                }
                validfile = true;
                break;
            case 4:
                polarFilePath = polarDirPath + boatName + "_asym" + extension;
                polarFile = new File(polarFilePath);
                polarFileName = boatName + "_asym" + extension;
                for (twa = 0; twa < NWA; twa++) {
                    for (tws = 0; tws < NWS; tws++) {
                        // keep the faster of the two polars
                        currentPolar[twa][tws] = Math.max(jibPolar[twa][tws], asymPolar[twa][tws]);
                    }
                }
                validfile = true;
                break;
            case 5:
                polarFilePath = polarDirPath + boatName + "_all" + extension;
                polarFile = new File(polarFilePath);
                polarFileName = boatName + "_all" + extension;
                for (twa = 0; twa < NWA; twa++) {
                    for (tws = 0; tws < NWS; tws++) {
                        // keep the fastest of the three polars
                        currentPolar[twa][tws] = Math.max(jibPolar[twa][tws], Math.max(spinPolar[twa][tws], asymPolar[twa][tws]));
                    }
                }
                validfile = true;
                break;
            default:
                Log.d(LOG_TAG, "Should not happen");
                // In this case polarFilePath and polarFileName are not updated.
                polarFile = new File(polarDirPath + boatName + "_crap.pol");
                validfile = false;
                break;

        }


        if (validfile) {
            try (FileWriter fw = new FileWriter(polarFile)) {
                // Write the line of header (TWS)
                String outputText = "TWA\\TWS" + "\t" + "0" + "\t" + "2" + "\t" + "4" + "\t" + "5" + "\t" + "6" + "\t" + "7" + "\t" + "8" + "\t" + "9" + "\t" + "10" + "\t" + "12" + "\t" + "14" + "\t" + "16" + "\t" + "18" + "\t" + "20" + "\t" + "22" + "\t" + "24" + "\t" + "25" + "\t" + "26" + "\t" + "28" + "\t" + "30" + "\t" + "32" + "\t" + "34" + "\t" + "36" + "\t" + "38" + "\t" + "40" + "\t" + "42" + "\t" + "44" + "\t" + "46" + "\t" + "48" + "\t" + "50" + "\t" + "60" + "\t" + "70";
                // 32 tab-separated TWS labels follow the corner label, one for each column of
                // currentPolar.
                fw.write(outputText + "\n");

                // Boat speed  by TWA/TWS
                for (twa = 0; twa < 32; twa++) {
                    // Row 0 is labelled 0 and row r > 0 is labelled 25 + 5r, so rows 1 to 31 cover
                    // 30 to 180.
                    if (twa == 0) {
                        outputText = "0" + "\t";
                    } else {
                        outputText = Integer.toString(25 + 5 * twa) + "\t";
                    }
                    for (tws = 0; tws < 32; tws++) {
                        // Each cell is multiplied by scaleFactor and printed with two decimals in
                        // US format, so the decimal separator is a dot, e.g. 7.50 × 0.92 → "6.90".
                        outputText += String.format(Locale.US, "%.2f", scaleFactor * currentPolar[twa][tws])
                                + "\t";
                    }
                    fw.write(outputText + "\n");
                }
                // Close the file
                fw.close();
                Log.d(LOG_TAG, "Successfully created polar with name: " + polarFile.getName());

                // messages gains one line per written file during the run; the "$1" in the
                // resource string is replaced by the file name.
                messages += getString(R.string.ipolar_success_creating_polar_message).replace("$1", polarFile.getName())
                        + "\n";
                success = true;

            } catch (IOException e) {
                Log.d(LOG_TAG, "Failed to create polar with name: " + polarFile.getName());
                Log.e(LOG_TAG, " " + e.getMessage());
                // A write failure is reported in the dialog text, but computePolars still goes on
                // to the remaining configs.
                messages += getString(R.string.ipolar_failed_to_create_polar_message).replace("$1", polarFile.getName())
                        + "\n";
                success = false;
            }
        }

        return 0;

    }


    /**
     * Reads the 81 blocks of the chosen asset into polarData. Each block is a line of indices,
     * then one more line that is read and dropped, then 32 rows. The first token of each row is
     * skipped and the next 32 tokens fill one angle row. An IOException is swallowed, and
     * polarData keeps whatever it held.
     */
    void loadPolarData(int sailingStyle) {

        BufferedReader br = null;
        int dsp;
        int sa_up;
        int sa_down;
        int tws;
        int twa;
        String line;

        AssetManager am = getAssets();

        String filePath;
        // 0 is cruising; every other style value uses the racing table.
        if (sailingStyle == 0) {
            // cruise
            filePath = "iPolar/AllPolars_cruising-processed.txt";
        } else {
            // race
            filePath = "iPolar/AllPolars_racing-processed.txt";
        }


        try {
            br = new BufferedReader(new InputStreamReader(am.open(filePath)));
            // The loop nesting sets the file order: the first index changes slowest and the fourth
            // fastest.
            for (dsp = 0; dsp < NBP; dsp++) {
                for (sa_up = 0; sa_up < NBP; sa_up++) {
                    for (sa_down = 0; sa_down < NBP; sa_down++) {
                        for (tws = 0; tws < NBP; tws++) {
                            line = br.readLine();
                            String[] tabTemp = line.split(" ");
                            // dsp_i, pu_i, pd_i, tws_i
                            int dsp_i = Integer.parseInt(tabTemp[0]);
                            int pu_i = Integer.parseInt(tabTemp[0]);
                            int pd_i = Integer.parseInt(tabTemp[0]);
                            int tws_i = Integer.parseInt(tabTemp[0]);
                            line = br.readLine();
                            for (twa = 0; twa < NWA; twa++) {
                                line = br.readLine();
                                tabTemp = line.split(" ");
                                for (int twsTemp = 0; twsTemp < NWS; twsTemp++) {
                                    // Tokens are split on single spaces, so each row needs exactly
                                    // one space between values and 33 tokens in all.
                                    polarData[dsp][sa_up][sa_down][tws][twa][twsTemp] = Float.parseFloat(tabTemp[twsTemp + 1]);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException ex) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                }
            }
        }

        return;

    }

    /**
     * Reads iPolar/tabul.txt. For each of the three breakpoints there is one breakpoint line, then
     * for each of three coefficients one coefficient line followed by three lines of three
     * space-separated values: 39 lines in all. An IOException is swallowed, and the arrays keep
     * what they held.
     */
    void loadTabulatedData() {
        BufferedReader br = null;
        int k;
        int j;
        int i;
        String line;


        AssetManager am = getAssets();

        String filePath;
        filePath = "iPolar/tabul.txt";

        try {
            br = new BufferedReader(new InputStreamReader(am.open(filePath)));

            for (k = 0; k < NBP; k++) {
                // Read breakpoints
                line = br.readLine();
                // The breakpoint and coefficient lines must each hold a single number with nothing
                // else.
                tableBreakpoints[k] = Float.parseFloat(line);

                for (j = 0; j < NBP; j++) {
                    // Read coefficients
                    line = br.readLine();
                    tableCoefficients[k][j] = Float.parseFloat(line);
                    for (i = 0; i < NBP; i++) {
                        // Read scaling factor
                        line = br.readLine();
                        String[] tabTemp = line.split(" ");
                        // The three columns of a line go to the first index of tableValues, so
                        // tableValues[c] gathers column c of every value line.
                        tableValues[0][k][j][i] = Float.parseFloat(tabTemp[0]);
                        tableValues[1][k][j][i] = Float.parseFloat(tabTemp[1]);
                        tableValues[2][k][j][i] = Float.parseFloat(tabTemp[2]);

                    }
                }
            }
        } catch (IOException ex) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                }
            }
        }

        return;


    }


    /**
     * Interpolates on the displacement dr against interpolatedRatios, producing windThresholds
     * from scaledTable and blendedSlices from blendedPolars. Inside the range it blends linearly
     * between two neighbouring breakpoints; outside it scales the nearest one by the cube root of
     * the ratio. interpolateByBreakpoints must have run for the current length first. Always
     * returns 0.
     */
    int interpolateByRatio(float dr) {

        int i, k, l;
        float r1 = 0;
        float r2 = 0;
        float tempcoef = 0;
        int low = 0;
        int high = 0;

        // Below the first breakpoint only r1 is set, and low and high both point to breakpoint 0,
        // so r2 stays 0 and the final loop gives r1 × breakpoint 0.
        if (dr <= interpolatedRatios[0]) {
            // Cube root scaling below the lowest breakpoint
            tempcoef = (float) Math.pow(dr / interpolatedRatios[0], (1. / 3.));
            r1 = tempcoef;

            for (i = 0; i < NBP; i++) {
                for (k = 0; k < NBP; k++) {
                    windThresholds[i][k] = tempcoef * scaledTable[i][0][k];
                }
            }
            low = 0;
            high = 0;
        } else if (dr <= interpolatedRatios[1]) {
            // Calculate power polar from middle and lower bound
            r1 = (interpolatedRatios[1] - dr) / (interpolatedRatios[1] - interpolatedRatios[0]);
            r2 = (float) (1.0 - r1);
            for (i = 0; i < NBP; i++) {
                for (k = 0; k < NBP; k++) {
                    windThresholds[i][k] = r1 * scaledTable[i][0][k] + r2 * scaledTable[i][1][k];
                }
            }
            low = 0;
            high = 1;
        } else if (dr <= interpolatedRatios[2]) {
            // Calculate power polar from middle and upper bound
            r1 = (interpolatedRatios[2] - dr) / (interpolatedRatios[2] - interpolatedRatios[1]);
            r2 = (float) (1.0 - r1);
            for (i = 0; i < NBP; i++) {
                for (k = 0; k < NBP; k++) {
                    windThresholds[i][k] = r1 * scaledTable[i][1][k] + r2 * scaledTable[i][2][k];
                }
            }
            low = 1;
            high = 2;
        } else {
            // Cube root scaling above the highest breakpoint
            tempcoef = (float) Math.pow(dr / interpolatedRatios[2], (1. / 3.));
            r2 = tempcoef;

            for (i = 0; i < NBP; i++) {
                for (k = 0; k < NBP; k++) {
                    windThresholds[i][k] = tempcoef * scaledTable[i][2][k];
                }
            }
            low = 2;
            high = 2;
        }


        // One loop serves all four cases because low, high, r1 and r2 were chosen above; it
        // removes the second index of blendedPolars.
        for (i = 0; i < NBP; i++) {
            for (k = 0; k < NBP; k++) {
                for (l = 0; l < NWS; l++) {
                    for (int m = 0; m < NWA; m++) {
                        blendedSlices[i][k][l][m] = r1 * blendedPolars[i][low][k][l][m] + r2 * blendedPolars[i][high][k][l][m];
                    }
                }
            }
        }


        return 0;

    }


    /**
     * Interpolates on the mean length l against tableBreakpoints. It fills interpolatedRatios from
     * the coefficients, scaledTable from tableValues and blendedPolars from polarData. Between
     * breakpoints the coefficients and tables use a linear weight and polarData a square-root
     * weight. Beyond the ends the coefficients are scaled by a cube root and the tables and polars
     * by a square root. Always returns 0.
     */
    int interpolateByBreakpoints(float l) {
        int i;
        int k;
        int m;
        float highWeight;
        float lowWeight;

        float temp1;
        float temp2;
        float tempcoef;
        int low = 0;
        int high = 0;

        // Example below the range: l at a quarter of the first breakpoint gives a coefficient
        // factor of about 0.63 and a table and polar factor of 0.5.
        if (l <= tableBreakpoints[0]) {
            // Cube root scaling below the lowest breakpoint
            tempcoef = (float) Math.pow(l / tableBreakpoints[0], (1. / 3.));
            interpolatedRatios[0] = tempcoef * tableCoefficients[0][0];
            interpolatedRatios[1] = tempcoef * tableCoefficients[0][1];
            interpolatedRatios[2] = tempcoef * tableCoefficients[0][2];
            tempcoef = (float) Math.sqrt(l / tableBreakpoints[0]);
            for (i = 0; i < NBP; i++) {
                for (m = 0; m < NBP; m++) {
                    for (k = 0; k < NBP; k++) {
                        scaledTable[i][m][k] = tempcoef * tableValues[i][0][m][k];
                    }
                }
            }
            // lowWeight carries the square-root factor and both indices point to breakpoint 0, so
            // the final loop scales breakpoint 0 alone.
            lowWeight = tempcoef;
            highWeight = 0;
            low = 0;
            high = 0;
        } else if (l <= tableBreakpoints[1]) {
            // Calculate power polar from middle and lower bound
            temp1 = (tableBreakpoints[1] - l) / (tableBreakpoints[1] - tableBreakpoints[0]);
            temp2 = (float) (1.0 - temp1);
            interpolatedRatios[0] = temp1 * tableCoefficients[0][0] + temp2 * tableCoefficients[1][0];
            interpolatedRatios[1] = temp1 * tableCoefficients[0][1] + temp2 * tableCoefficients[1][1];
            interpolatedRatios[2] = temp1 * tableCoefficients[0][2] + temp2 * tableCoefficients[1][2];
            for (i = 0; i < NBP; i++) {
                for (m = 0; m < NBP; m++) {
                    for (k = 0; k < NBP; k++) {
                        scaledTable[i][m][k] = temp1 * tableValues[i][0][m][k] + temp2 * tableValues[i][1][m][k];
                    }
                }
            }
            // The polars are weighted on the square root of length, unlike the linear temp1 weight
            // above. Example: breakpoints 9 and 16 with l = 12.25 give temp1 ≈ 0.536 but
            // lowWeight = (4 - 3.5) / (4 - 3) = 0.5.
            lowWeight = (float) (
                    (Math.sqrt(tableBreakpoints[1]) - Math.sqrt(l))
                            / (Math.sqrt(tableBreakpoints[1]) - Math.sqrt(tableBreakpoints[0]))
            );
            highWeight = (float) (1. - lowWeight);

            low = 0;
            high = 1;
        } else if (l <= tableBreakpoints[2]) {
            // Calculate power polar from middle and upper bound
            temp1 = (tableBreakpoints[2] - l) / (tableBreakpoints[2] - tableBreakpoints[1]);
            temp2 = (float) (1.0 - temp1);

            interpolatedRatios[0] = temp1 * tableCoefficients[1][0] + temp2 * tableCoefficients[2][0];
            interpolatedRatios[1] = temp1 * tableCoefficients[1][1] + temp2 * tableCoefficients[2][1];
            interpolatedRatios[2] = temp1 * tableCoefficients[1][2] + temp2 * tableCoefficients[2][2];

            for (i = 0; i < NBP; i++) {
                for (m = 0; m < NBP; m++) {
                    for (k = 0; k < NBP; k++) {
                        scaledTable[i][m][k] = temp1 * tableValues[i][1][m][k] + temp2 * tableValues[i][2][m][k];
                    }
                }
            }
            // Same square-root weighting as the lower interval, here between breakpoints 1 and 2.
            lowWeight = (float) (
                    (Math.sqrt(tableBreakpoints[2]) - Math.sqrt(l))
                            / (Math.sqrt(tableBreakpoints[2]) - Math.sqrt(tableBreakpoints[1]))
            );
            highWeight = (float) (1. - lowWeight);
            low = 1;
            high = 2;
        } else {
            // Cube root scaling above the highest breakpoint
            tempcoef = (float) Math.pow(l / tableBreakpoints[2], (1. / 3.));

            interpolatedRatios[0] = tempcoef * tableCoefficients[2][0];
            interpolatedRatios[1] = tempcoef * tableCoefficients[2][1];
            interpolatedRatios[2] = tempcoef * tableCoefficients[2][2];

            // The cube-root factor above applies only to the coefficients; the tables and polars
            // use the square root, e.g. l = 4 × the top breakpoint gives 2.
            tempcoef = (float) Math.sqrt(l / tableBreakpoints[2]);
            for (i = 0; i < NBP; i++) {
                for (m = 0; m < NBP; m++) {
                    for (k = 0; k < NBP; k++) {
                        scaledTable[i][m][k] = tempcoef * tableValues[i][2][m][k];
                    }
                }
            }
            // Mirror of the lower case: lowWeight is 0, highWeight is the factor, and both indices
            // point to breakpoint 2.
            lowWeight = 0;
            highWeight = tempcoef;
            low = 2;
            high = 2;
        }

        // Factor calculation
        for (int polarTempIndex = 0; polarTempIndex < NBP; polarTempIndex++) {
            // blendedPolars keeps polarData's layout without its second index; interpolateByRatio
            // later removes the next one.
            for (k = 0; k < NBP; k++) {
                for (i = 0; i < NBP; i++) {
                    for (m = 0; m < NWA; m++) {
                        for (int twaTempIndex = 0; twaTempIndex < NWS; twaTempIndex++) {
                            // Blends along the second index of polarData, with lowWeight on low
                            // and highWeight on high.
                            blendedPolars[polarTempIndex][k][i][m][twaTempIndex] = lowWeight * polarData[polarTempIndex][low][k][i][m][twaTempIndex] + highWeight * polarData[polarTempIndex][high][k][i][m][twaTempIndex];
                        }
                    }
                }
            }

        }


        return 0;

    }

    /**
     * Scales or blends the blendedSlices tables of sail configuration polarFile (0 upwind, 1 spin,
     * 2 asym) by the sail area aire and writes the result into currentPolar. Between breakpoints
     * it blends linearly. Below the first and above the last, it scales that breakpoint's table by
     * the square root of the area ratio. Always returns 0.
     */
    int buildPolar(float aire, int polarFile) {
        int twa;
        int tws;

        float tempcoef;
        float tempstep;
        // Example with thresholds 30, 40 and 50: aire 20 gives sqrt(2/3) ≈ 0.82 × table 0, aire 35
        // gives an even blend of tables 0 and 1, and aire 60 gives about 1.10 × table 2.
        if (aire <= windThresholds[polarFile][0]) {
            tempcoef = (float) Math.sqrt(aire / windThresholds[polarFile][0]);
            for (twa = 0; twa < NWA; twa++) {
                for (tws = 0; tws < NWS; tws++) {
                    currentPolar[twa][tws] = tempcoef * blendedSlices[polarFile][0][twa][tws];
                }
            }
        } else if (aire <= windThresholds[polarFile][1]) {
            for (twa = 0; twa < NWA; twa++) {
                for (tws = 0; tws < NWS; tws++) {
                    // tempstep depends only on the area, so it has the same value for every cell.
                    tempstep = (windThresholds[polarFile][1] - aire) / (windThresholds[polarFile][1] - windThresholds[polarFile][0]);
                    currentPolar[twa][tws] = tempstep * blendedSlices[polarFile][0][twa][tws] + (1 - tempstep) * blendedSlices[polarFile][1][twa][tws];
                }
            }
        } else if (aire <= windThresholds[polarFile][2]) {
            for (twa = 0; twa < NWA; twa++) {
                for (tws = 0; tws < NWS; tws++) {
                    tempstep = (windThresholds[polarFile][2] - aire) / (windThresholds[polarFile][2] - windThresholds[polarFile][1]);
                    currentPolar[twa][tws] = tempstep * blendedSlices[polarFile][1][twa][tws] + (1 - tempstep) * blendedSlices[polarFile][2][twa][tws];
                }
            }
        } else {
            tempcoef = (float) Math.sqrt(aire / windThresholds[polarFile][2]);
            for (twa = 0; twa < NWA; twa++) {
                for (tws = 0; tws < NWS; tws++) {
                    currentPolar[twa][tws] = tempcoef * blendedSlices[polarFile][2][twa][tws];
                }
            }
        }

        return 0;
    }

    /**
     * Sets up the form. It shows a one-time disclosure, reads the unit preference and refills the
     * fields from the saved boat JSON. It then wires the create button and disables it for the
     * free version without premium. Numeric fields are filled by converting the stored metric
     * values into the chosen units.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipolar);
        setTitle(getString(R.string.ipolar_title));


        activity = this;
        // Shared preferences handling
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefsEditor = prefs.edit();


        // First time opening the activity, display a disclosure
        if (prefs.getBoolean("ipolar_first_open", true)) {
            // The flag is cleared only when the dialog button is tapped; closing the dialog
            // another way keeps it true, so the disclosure appears again next time.
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setMessage(getString(R.string.ipolar_disclosure_message));
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ipolar_err_msg_alert_button_neutral),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefsEditor.putBoolean("ipolar_first_open", false);
                            prefsEditor.apply();
                            dialog.dismiss();
                        }
                    });

            alert.show();
        }


        errorCode = 0;

        final RadioGroup sailingStyleGroup = (RadioGroup) findViewById(R.id.radioGroupSailingStyle);
        final RadioButton radioButtonCruising = (RadioButton) findViewById(R.id.radioButtonCruising);
        final RadioButton radioButtonRacing = (RadioButton) findViewById(R.id.radioButtonRacing);

        final RadioGroup polarTypeGroup = (RadioGroup) findViewById(R.id.radioGroupPolarType);
        final RadioButton radioButtonRouting = (RadioButton) findViewById(R.id.radioButtonRouting);
        final RadioButton radioButtonPerformance = (RadioButton) findViewById(R.id.radioButtonPerformance);

        final EditText boatNameEdit = (EditText) findViewById(R.id.editTextBoatName);
        final EditText editTextLoa = (EditText) findViewById(R.id.editTextLoa);
        final EditText editTextDsp = (EditText) findViewById(R.id.editTextDsp);
        final EditText editTextMsa = (EditText) findViewById(R.id.editTextMsa);
        final EditText editTextJsa = (EditText) findViewById(R.id.editTextJsa);
        final EditText editTextLwl = (EditText) findViewById(R.id.editTextLwl);
        final EditText editTextSpin = (EditText) findViewById(R.id.editTextSpin);
        final EditText editTextAsym = (EditText) findViewById(R.id.editTextAsym);

        final TextView textViewLoaUnit = (TextView) findViewById(R.id.textViewLoaUnit);
        final TextView textViewDspUnit = (TextView) findViewById(R.id.textViewDspUnit);
        final TextView textViewMsaUnit = (TextView) findViewById(R.id.textViewMsaUnit);
        final TextView textViewJsaUnit = (TextView) findViewById(R.id.textViewJsaUnit);
        final TextView textViewLwlUnit = (TextView) findViewById(R.id.textViewLwlUnit);
        final TextView textViewSpinUnit = (TextView) findViewById(R.id.textViewSpinUnit);
        final TextView textViewAsymUnit = (TextView) findViewById(R.id.textViewAsymUnit);


        // Get user length unit preference
        unitSystem = Integer.parseInt(
                prefs.getString("ipolar_unit",
                        getString(R.string.ipolar_units_default)));

        // Only the unit labels change here; the same factor is applied when the fields are filled
        // and when they are read back.
        if (unitSystem == 1) {
            // Unit selected: feet / klbs
            textViewLoaUnit.setText(getString(R.string.ipolar_foot));
            textViewDspUnit.setText(getString(R.string.ipolar_klbs));
            textViewMsaUnit.setText(getString(R.string.ipolar_square_foot));
            textViewJsaUnit.setText(getString(R.string.ipolar_square_foot));
            textViewLwlUnit.setText(getString(R.string.ipolar_foot));
            textViewSpinUnit.setText(getString(R.string.ipolar_square_foot));
            textViewAsymUnit.setText(getString(R.string.ipolar_square_foot));
        }


        // Initialize a Gson instance for serialization/deserialization with IPolarBoat
        gson = new Gson();

        // Load last used boat settings
        String jsonBoat = prefs.getString("ipolarboat_json", "");

        // Init to empty
        boat = new IPolarBoat();

        // An empty string means no boat has been saved yet, so the fields keep their layout
        // defaults.
        if (jsonBoat.length() > 0) {
            // Have a previously saved boatName, display it
            boat = gson.fromJson(jsonBoat, IPolarBoat.class);
            boatNameEdit.setText(boat.getName());
            editTextLoa.setText(String.format(Locale.US, "%.2f", boat.getLoa() / ((unitSystem == 1) ? feetToMeters(1) : 1)));
            // Kilograms divided by 1000 give tons, and the extra division gives thousands of
            // pounds, e.g. 5000 kg → 11.02 klbs.
            editTextDsp.setText(String.format(Locale.US, "%.2f", boat.getDsp() / 1000.0f / ((unitSystem == 1) ? lbsToKg(1) : 1)));
            editTextMsa.setText(String.format(Locale.US, "%.2f", boat.getMsa() / ((unitSystem == 1) ? sqFeetToSqMeters(1) : 1)));
            editTextJsa.setText(String.format(Locale.US, "%.2f", boat.getJsa() / ((unitSystem == 1) ? sqFeetToSqMeters(1) : 1)));
            // Zero is shown as an empty field instead of "0.00". The click handler saves the
            // estimated LWL, so a boat saved with an empty LWL field comes back with 95% of its
            // LOA filled in.
            if (boat.getLwl() > 0) {
                editTextLwl.setText(String.format(Locale.US, "%.2f", boat.getLwl() / ((unitSystem == 1) ? feetToMeters(1) : 1)));
            } else {
                editTextLwl.setText("");
            }
            if (boat.getSsa() > 0) {
                editTextSpin.setText(String.format(Locale.US, "%.2f", boat.getSsa() / ((unitSystem == 1) ? sqFeetToSqMeters(1) : 1)));
            } else {
                editTextSpin.setText("");
            }
            if (boat.getAsa() > 0) {
                editTextAsym.setText(String.format(Locale.US, "%.2f", boat.getAsa() / ((unitSystem == 1) ? sqFeetToSqMeters(1) : 1)));
            } else {
                editTextAsym.setText("");
            }
            // A stored 0 checks the cruising and routing buttons; any other value checks the
            // racing and performance buttons.
            if (boat.getSailing_style() == 0)
                radioButtonCruising.setChecked(true);
            else
                radioButtonRacing.setChecked(true);
            if (boat.getPolar_type() == 0)
                radioButtonRouting.setChecked(true);
            else
                radioButtonPerformance.setChecked(true);
        }

        Button buttonCreatePolar = (Button) findViewById(R.id.buttonCreatePolar);
        // Each click reads every field again and validates it, then either computes and writes the
        // polars or lists the problems in a dialog.
        buttonCreatePolar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String errorMessages = "";
                boolean nameIsValid = true;
                boolean paramAreValid = true;
                errorCode = 0;
                messages = "";


                // The stored values are positions of the checked buttons inside their groups, so
                // reordering the layout changes their meaning.
                int radioButtonID = sailingStyleGroup.getCheckedRadioButtonId();
                RadioButton radioButton = findViewById(radioButtonID);
                sailingStyle = sailingStyleGroup.indexOfChild(radioButton);

                radioButtonID = polarTypeGroup.getCheckedRadioButtonId();
                radioButton = findViewById(radioButtonID);
                polarType = polarTypeGroup.indexOfChild(radioButton);

                // Routing polars are written at 92% of the computed speed, e.g. 8.00 → 7.36;
                // performance polars are written unscaled.
                if (polarType == 0) {
                    scaleFactor = 0.92f;
                } else {
                    scaleFactor = 1.0f;
                }

                // Lowercasing makes names that differ only in capitals map to the same files; no
                // other characters are changed.
                boatName = boatNameEdit.getText().toString().toLowerCase();

                // Loa
                if (editTextLoa.getText().toString().length() > 0) {
                    // Convert LOA from feet to meters
                    loa = parseFieldValue(editTextLoa.getText().toString())
                            * ((unitSystem == 1) ? feetToMeters(1) : 1);
                } else {
                    loa = 0;
                }

                // Displacement
                if (editTextDsp.getText().toString().length() > 0) {
                    // Convert displacement from tons/klbs to kilograms
                    displacement = parseFieldValue(editTextDsp.getText().toString()) * 1000
                            * ((unitSystem == 1) ? lbsToKg(1) : 1);
                } else {
                    displacement = 0;
                }

                // LWL
                if (editTextLwl.getText().toString().length() > 0) {
                    // LWL in the chosen length unit, converted to meters like LOA.
                    lwl = parseFieldValue(editTextLwl.getText().toString())
                            * ((unitSystem == 1) ? feetToMeters(1) : 1);
                } else {
                    lwl = 0; // LWL field might be blank, this is OK
                }

                // Jib sail area
                if (editTextJsa.getText().toString().length() > 0) {
                    // Convert display area to meters
                    jibSailArea = parseFieldValue(editTextJsa.getText().toString()) *
                            ((unitSystem == 1) ? sqFeetToSqMeters(1) : 1);
                } else {
                    jibSailArea = 0;
                }

                // Spinnaker sail area
                if (editTextSpin.getText().toString().length() > 0) {
                    // Convert display area to meters
                    spinSailArea = parseFieldValue(editTextSpin.getText().toString()) *
                            ((unitSystem == 1) ? sqFeetToSqMeters(1) : 1);
                } else {
                    spinSailArea = 0;
                }

                // Asymmetrical spinnaker sail area
                if (editTextAsym.getText().toString().length() > 0) {
                    // Convert display area to meters
                    asymSailArea = parseFieldValue(editTextAsym.getText().toString()) *
                            ((unitSystem == 1) ? sqFeetToSqMeters(1) : 1);
                } else {
                    asymSailArea = 0;
                }

                // Main sail Surface
                if (editTextMsa.getText().toString().length() > 0) {
                    // Convert display area to meters
                    mainSailArea = parseFieldValue(editTextMsa.getText().toString()) *
                            ((unitSystem == 1) ? sqFeetToSqMeters(1) : 1);
                } else {
                    mainSailArea = 0;
                }


                // Estimated length
                // i.e if only loa is present, estimate lwl from it.
                // IPolar uses the mean value between lwl and loa.
                if (lwl == 0) {
                    // An empty LWL is estimated as 95% of LOA, e.g. LOA 10 m gives LWL 9.5 m and
                    // meanLength 9.75 m. The estimate is also saved with the boat.
                    lwl = (float) (loa * (1. - .05));
                }
                meanLength = (float) ((loa + lwl) * .5);


                // Validate the polar name is set
                if (boatName.length() == 0) {
                    // A blank name is tracked by nameIsValid rather than errorCode, so its message
                    // is added separately.
                    Log.e(LOG_TAG, "RUNTIME ERROR / Polar name is null");
                    nameIsValid = false;
                }


                // Validate the polar parameter are set
                if (meanLength == 0) {
                    Log.e(LOG_TAG, "RUNTIME ERROR / Boat length = 0\n");
                    // Each check adds its own power of ten; missing length and displacement, for
                    // example, give 1 + 20 = 21, which the else branch below decodes digit by
                    // digit.
                    errorCode += 1;
                    paramAreValid = false;
                }

                // Validate displacement not null
                if (displacement == 0) {
                    Log.e(LOG_TAG, "RUNTIME ERROR / Boat displacement = 0\n");
                    errorCode += 20;
                    paramAreValid = false;
                }

                // Validate upwind sail area not null
                if ((mainSailArea + jibSailArea) == 0) {
                    // Main plus jib is checked, so a boat with only a mainsail passes this check.
                    Log.e(LOG_TAG, "RUNTIME ERROR / Upwind sail area = 0\n");
                    errorCode += 300;
                    paramAreValid = false;
                }

                // Validate downwind sail area not null
                if ((mainSailArea + asymSailArea + spinSailArea) == 0) {
                    // One non-zero area among main, spin and asym is enough to pass.
                    Log.e(LOG_TAG, "RUNTIME ERROR / Downwind sail area = 0\n");
                    errorCode += 4000;
                    paramAreValid = false;
                }

                // Validate range of input parameters
                if (paramAreValid) {
                    // The range checks divide by meanLength and the displacement's cube root, so
                    // they run only after all four required-value checks have passed. LOA is
                    // compared in meters, and 25 m is about 82 feet.
                    if (loa > 25) {
                        Log.e(LOG_TAG, "RUNTIME ERROR / Boat loa > 25m\n");
                        errorCode += 50000;
                    }
                    // Example: 5000 kg and meanLength 9.75 give 17.10 × 28.3 / 9.75 ≈ 49.6, inside
                    // the 30 to 300 range.
                    float dlr = (float) (Math.pow(displacement, 0.3333333333333333) * 28.3 / meanLength);
                    if (dlr < 30.0f) {
                        Log.e(LOG_TAG, "RUNTIME ERROR / Boat displacement/length ratio too small\n");
                        Log.e(LOG_TAG, String.format(Locale.US, "%.2f\n", dlr));
                        errorCode += 600000;
                    }
                    if (dlr > 300.0f) {
                        Log.e(LOG_TAG, "RUNTIME ERROR / Boat displacement/length ratio too large\n");
                        errorCode += 7000000;

                    }
                    // Example: 55 m² upwind with 5000 kg gives 7.42 / 17.10 ≈ 0.43, inside the 0.2
                    // to 0.7 range.
                    double saus = (float) (Math.sqrt(mainSailArea + jibSailArea) / Math.pow(displacement, 0.3333333333333333));
                    if (saus < 0.2f) {
                        Log.e(LOG_TAG, "RUNTIME ERROR / Upwind sail area to displacement ratio too small\n");
                        errorCode += 80000000;
                    }
                    if (saus > 0.7f) {
                        Log.e(LOG_TAG, "RUNTIME ERROR / Upwind sail area to displacement ratio too large\n");
                        errorCode += 900000000;
                    }

                    float sads_spin;
                    float sads_asym;
                    // An absent downwind sail gets 0.7, which passes both the lower and the upper
                    // checks, so only the sails that were entered are judged.
                    if (spinSailArea != 0) {
                        sads_spin = (float) (Math.sqrt(mainSailArea + spinSailArea) / Math.pow(displacement, 0.3333333333333333));
                    } else {
                        sads_spin = 0.7f;
                    }

                    if (asymSailArea != 0) {
                        sads_asym = (float) (Math.sqrt(mainSailArea + asymSailArea) / Math.pow(displacement, 0.3333333333333333));
                    } else {
                        sads_asym = 0.7f;
                    }
                    // Both ratios must be low to flag this, so it needs both sails entered and
                    // both under 0.2.
                    if ((sads_spin < 0.2f) && (sads_asym < 0.2f)) {
                        Log.e(LOG_TAG, "RUNTIME ERROR / Downwind sail area to displacement ratio too small\n");
                        errorCode += 1000000000;
                    }

                    // One sail over 1.0 is enough to flag this.
                    if ((sads_spin > 1.0f) || (sads_asym > 1.0f)) {
                        Log.e(LOG_TAG, "RUNTIME ERROR / Downwind sail area to displacement ratio too large\n");
                        errorCode += 10000000000L;
                    }
                }


                // A failed range check blocks the computation in the same way as a missing value.
                if (nameIsValid && (errorCode == 0)) {
                    // Store boat data in the view and in shared preferences
                    boat = new IPolarBoat(boatName, loa, displacement, mainSailArea, jibSailArea, lwl, spinSailArea, asymSailArea, sailingStyle, polarType);
                    // The boat is saved before computing, so it is kept even if writing the files
                    // fails.
                    String jsonBoat = gson.toJson(boat);
                    prefsEditor.putString("ipolarboat_json", jsonBoat);
                    prefsEditor.apply();

                    // Runs inside the click handler, so the dialog below is created only after all
                    // files have been written.
                    computePolars();


                    // Display the success / failure alert
                    AlertDialog alert = new AlertDialog.Builder(IPolarActivity.this).create();
                    // One line per file written, built up by writePolarFile.
                    alert.setMessage(messages);
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ipolar_err_msg_alert_button_neutral),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // success and polarFileName belong to the last writePolarFile
                                    // call. That is config 5 when both spinnakers were given, else
                                    // 4 for an asym, else 3 for a spin, else 0.
                                    if (success) {
                                        // Set the new polar as selected polar
                                        prefsEditor.putString("polar", polarFileName);
                                        prefsEditor.apply();
                                        // Open the polar editor
                                        Intent i = new Intent(activity, PolarEditActivity.class);
                                        startActivity(i);
                                    }
                                }
                            });
                    alert.show();

                } else {
                    // Invalid input parameters
                    if (!nameIsValid) {
                        Log.e(LOG_TAG, "Cannot calculate polar, no valid polar name");
                        errorMessages = getString(R.string.ipolar_err_msg_invalid_polar_name);
                    }
                    // Units in the messages follow the same preference as the field labels.
                    String loaUnit, dspUnit, areaUnit;
                    if (unitSystem == 1) {
                        loaUnit = getString(R.string.ipolar_foot);
                        dspUnit = getString(R.string.ipolar_klbs);
                        areaUnit = getString(R.string.ipolar_square_foot);
                    } else {
                        loaUnit = getString(R.string.ipolar_meter);
                        dspUnit = getString(R.string.ipolar_ton);
                        areaUnit = getString(R.string.ipolar_square_meter);
                    }

                    Log.e(LOG_TAG, "Cannot calculate polar, parameters not correct, errcode = " + errorCode);
                    // The ones digit is the length check, and each following block tests the next
                    // decimal digit; errorCode 21, for example, yields the length and displacement
                    // messages.
                    if ((errorCode % 10) != 0) {
                        if (errorMessages.length() > 0) {
                            errorMessages += "\n";
                        }
                        errorMessages += getString(R.string.ipolar_err_msg_loa_null).replace("$1", loaUnit);
                    }
                    if (((errorCode / 10) % 10) != 0) {
                        if (errorMessages.length() > 0) {
                            errorMessages += "\n";
                        }
                        errorMessages += getString(R.string.ipolar_err_msg_dsp_null).replace("$1", dspUnit);
                    }
                    if (((errorCode / 100) % 10) != 0) {
                        if (errorMessages.length() > 0) {
                            errorMessages += "\n";
                        }
                        errorMessages += getString(R.string.ipolar_err_msg_msa_jsa_null).replace("$1", areaUnit);
                    }
                    if (((errorCode / 1000) % 10) != 0) {
                        if (errorMessages.length() > 0) {
                            errorMessages += "\n";
                        }
                        errorMessages += getString(R.string.ipolar_err_msg_msa_ssa_asa_null).replace("$1", areaUnit);
                    }
                    if (((errorCode / 10000) % 10) != 0) {
                        if (errorMessages.length() > 0) {
                            errorMessages += "\n";
                        }
                        // Digit 4 is the LOA limit, worded in feet or in meters.
                        errorMessages += (unitSystem == 1) ? getString(R.string.ipolar_err_loa_over_82feet) : getString(R.string.ipolar_err_loa_over_25meters);
                    }
                    if (((errorCode / 100000) % 10) != 0) {
                        if (errorMessages.length() > 0) {
                            errorMessages += "\n";
                        }
                        errorMessages +=
                                getString(R.string.ipolar_err_dlr_under_30);
                    }
                    if (((errorCode / 1000000) % 10) != 0) {
                        if (errorMessages.length() > 0) {
                            errorMessages += "\n";
                        }
                        errorMessages += getString(R.string.ipolar_err_dlr_over_300);
                    }
                    if (((errorCode / 10000000) % 10) != 0) {
                        if (errorMessages.length() > 0) {
                            errorMessages += "\n";
                        }
                        errorMessages +=
                                getString(R.string.ipolar_err_usadr_under_point2);
                    }
                    if (((errorCode / 100000000) % 10) != 0) {
                        if (errorMessages.length() > 0) {
                            errorMessages += "\n";
                        }
                        errorMessages +=
                                getString(R.string.ipolar_err_usadr_over_point7);
                    }
                    if (((errorCode / 1000000000) % 10) != 0) {
                        if (errorMessages.length() > 0) {
                            errorMessages += "\n";
                        }
                        errorMessages +=
                                getString(R.string.ipolar_err_dsadr_under_point2);
                    }
                    if (((errorCode / 10000000000L) % 10) != 0) {
                        if (errorMessages.length() > 0) {
                            errorMessages += "\n";
                        }
                        errorMessages +=
                                getString(R.string.ipolar_err_dsadr_over_1);
                    }


                    // Warn the user that calculation cannot be run with the current parameters
                    AlertDialog alert = new AlertDialog.Builder(IPolarActivity.this).create();
                    alert.setTitle(getString(R.string.ipolar_err_msg_alert_title));
                    alert.setMessage(getString(R.string.ipolar_err_msg_message) + errorMessages);
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ipolar_err_msg_alert_button_neutral),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    alert.show();

                    Log.e(LOG_TAG, errorMessages);
                }

            }
        });

        boolean premium = prefs.getBoolean("isPremium", false);
        // The button is disabled when the stored free/paid setting parses to 0 and premium is
        // false; the setting defaults to SailGribApp.getVersion().
        if(Integer.parseInt(prefs.getString("sailgrib_free_paid",
                Integer.toString(SailGribApp.getVersion())))==0 && ! premium) {
            buttonCreatePolar.setAlpha(0.3f);
            // setOnClickListener above made the button clickable, so this call must come after it
            // to take effect.
            buttonCreatePolar.setClickable(false);
        } else {
            // When creation is allowed, the premium-only notice row is hidden.
            TableRow tableRowPremiumOnly = (TableRow) findViewById(R.id.tableRowPremiumOnly);
            if (tableRowPremiumOnly != null) tableRowPremiumOnly.setVisibility(View.GONE);
        }
    }

}
