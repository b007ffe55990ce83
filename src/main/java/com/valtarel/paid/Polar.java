package com.valtarel.paid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Reads polar files (boat speed per true wind angle and speed) and interpolates in them. Parsed
 * polars are a flat list: a header row of windSpeedCount + 1 cells (a label, then the wind
 * speeds), then one row of windSpeedCount + 1 cells per angle (the angle, then the boat speeds).
 */
public class Polar {
    public static final String LOG_TAG = Polar.class.getSimpleName();

    /**
     * Number of rows in polar file = Number of real wind angles
     */
    public static int windAngleCount = 0;

    /**
     * Number of colunm in polar file = Number of real wind speeds
     */
    public static int windSpeedCount = 0;

    public static Logger logger = Logger.getLogger(Polar.class);

    /**
     * Extract the wind angles into an array
     *
     * @param datas
     * @return wind angles
     */
    public static double[] extractAngleToArray(ArrayList<String> datas) {
        // Row a, speed column s sits at (a + 1) * (windSpeedCount + 1) + (s + 1). With 3 speeds
        // the rows are 4 wide, so the first angle is at 4 and its speeds are at 5 to 7.
        String[] data = new String[datas.size()];
        double[] windAngles = new double[windAngleCount];

        data = datas.toArray(data);

        // Cell 0 of each data row is the angle. The + 1 skips the header row.
        for (int i = 0; i <= windAngleCount - 1; i++) {
            windAngles[i] = Double.parseDouble(data[(i + 1) * (windSpeedCount + 1)]);
        }
        return windAngles;
    }

    /**
     * Extract the wind angles into a string array
     *
     * @param datas
     * @return wind angles
     */
    public static String[] extractAngleToStringArray(ArrayList<String> datas) {
        // A null list gives the marker array {"-1"} instead of throwing.
        try {
            String[] data = new String[datas.size()];
            double[] windAngles = new double[windAngleCount];
            String[] angleStr = new String[windAngleCount];
            data = datas.toArray(data);

            for (int i = 0; i <= windAngleCount - 1; i++) {
                angleStr[i] = data[(i + 1) * (windSpeedCount + 1)];
            }

            return angleStr;
        } catch (NullPointerException e) {
            Log.e(Polar.LOG_TAG, "" + e.getMessage()); //$NON-NLS-1$
            return new String[]{"-1"};
        }
    }

    /**
     * Convert polar file content into a polar array
     *
     * @param datas raw polar data
     * @return 2d array with polar data
     */
    public static double[][] extractPolarToArray(ArrayList<String> datas) {
        String[] data = new String[datas.size()];
        double[][] polarArray = new double[windAngleCount][windSpeedCount];

        data = datas.toArray(data);

        for (int a = 0; a <= windAngleCount - 1; a++) {
            for (int s = 0; s <= windSpeedCount - 1; s++) {
                // The + 1 on s skips the angle cell that starts each row.
                polarArray[a][s] = Double.parseDouble(data[(a + 1) * (windSpeedCount + 1) + (s + 1)]);
            }
        }
        return polarArray;
    }

    /**
     * Extract the wind speeds into an array
     *
     * @param datas
     * @return wind array
     */
    public static double[] extractWindToArray(ArrayList<String> datas) {
        String[] data = new String[datas.size()];
        double[] windSpeeds = new double[windSpeedCount];

        data = datas.toArray(data);

        for (int i = 0; i <= windSpeedCount - 1; i++) {
            // Header cells 1 to windSpeedCount are the speeds; cell 0 is the label.
            windSpeeds[i] = Double.parseDouble(data[i + 1]);
        }

        return windSpeeds;
    }

    /**
     * Extract the wind speeds into a string array
     *
     * @param datas
     * @return wind speeds
     */
    public static String[] extractWindToStringArray(ArrayList<String> datas) {
        try {
            String[] data = new String[datas.size()];
            String[] windSpeedsStr = new String[windSpeedCount];

            data = datas.toArray(data);

            for (int i = 0; i <= windSpeedCount - 1; i++) {
                windSpeedsStr[i] = data[i + 1];
            }

            return windSpeedsStr;
        } catch (NullPointerException e) {
            Log.e(Polar.LOG_TAG, "" + e.getMessage()); //$NON-NLS-1$
            return new String[]{"-1"};
        }
    }

    /**
     * Get best VMG
     *
     * @param windSpeeds
     * @param windAngles
     * @param polarArray
     * @return various VMG
     */
    public static double[] getBestVmg(double[] windSpeeds, double[] windAngles, double[][] polarArray) {
        // Five values per wind speed: speed, best upwind angle, upwind VMG, best downwind angle,
        // downwind VMG. getVelocityMadeGood reads this layout.
        double[] bestVmg = new double[windSpeedCount * 5];
        double reelWindSpeed = 0;
        double reelWindAngle = 0;
        double boatSpeed = 0;
        double vmg = 0;
        double bestVmgUpSpeed = 0;
        double bestVmgUpAngle = 0;
        double bestVmgDownSpeed = 0;
        double bestVmgDownAngle = 0;

        for (int s = 0; s < windSpeedCount; s++) {
            reelWindSpeed = windSpeeds[s];
            bestVmgUpSpeed = 0;
            bestVmgUpAngle = 0;
            bestVmgDownSpeed = 0;
            bestVmgDownAngle = 0;

            // If an index runs out of range, the bests found so far are still stored for this
            // speed.
            try {
                // find best vmg for upwind and downwind
                for (int a = 0; a <= windAngleCount - 1; a++) {
                    reelWindAngle = windAngles[a];

                    // find boat speed through water by interpolation
                    boatSpeed = Polar.getSpeedThroughWater(reelWindSpeed, reelWindAngle, windSpeeds, windAngles, polarArray);

                    // Angles below 90 count as upwind; 90 and above count as downwind, with VMG
                    // taken as the absolute value of the negative cosine.
                    if (reelWindAngle < 90) {
                        vmg = boatSpeed * Math.cos(GeoMath.toRadians(reelWindAngle));
                        // Strict comparison keeps the first (smallest) angle on a tie. The
                        // downwind test uses <=, so there the last (widest) angle wins a tie.
                        if (bestVmgUpSpeed < vmg) { // find best upwind
                            bestVmgUpSpeed = vmg;
                            bestVmgUpAngle = reelWindAngle;
                        }
                    } else {
                        vmg = boatSpeed * Math.abs(Math.cos(GeoMath.toRadians(reelWindAngle)));
                        if (bestVmgDownSpeed <= vmg) { // find best downwind
                            bestVmgDownSpeed = vmg;
                            bestVmgDownAngle = reelWindAngle;
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(Polar.LOG_TAG, "" + e.getMessage()); //$NON-NLS-1$
                logger.error("" + e.getMessage());
            }
            bestVmg[(5 * s) + 0] = reelWindSpeed;
            bestVmg[(5 * s) + 1] = bestVmgUpAngle;
            bestVmg[(5 * s)  + 2] = bestVmgUpSpeed;
            bestVmg[(5 * s) + 3] = bestVmgDownAngle;
            bestVmg[(5 * s) + 4] = bestVmgDownSpeed;
        }
        return bestVmg;
    }

    /**
     * Return the max boat speed found within polar
     *
     * @return max boat speed
     */
    public static double getMaxSpeedThroughWater(double[][] polarArray) {
        // Returns 0 for an empty polar or one with no positive speed.
        double maxSpeed = 0;
        for (int a = 0; a < windAngleCount; a++)
            for (int s = 0; s < windSpeedCount; s++) {
                double speed = polarArray[a][s];
                if (speed > maxSpeed)
                    maxSpeed = speed;
            }

        return maxSpeed;
    }

    /**
     * Interpole the speed between the 2 closest wind speeds and the 2 closest wind angles
     *
     * @return speed through water
     */
    public static double getSpeedThroughWater(double reelWindSpeed, double reelWindAngle, double[] windSpeeds, double[] windAngles, double[][] polarArray) {

        // Zero wind, zero or NaN angle, or an angle outside the polar's angle range all give 0
        // boat speed.
        if (reelWindSpeed == 0.0 || reelWindAngle == 0.0 || Double.isNaN(reelWindAngle))
            return 0.0;

        if (reelWindAngle < windAngles[0]) // angle not found
            return 0.0;

        if (reelWindAngle > windAngles[windAngleCount - 1]) // angle not found
            return 0.0;

        // boundary speeds
        double ls1; // (lower) boundary speed
        double us1 = windSpeeds[0]; // (upper) boundary speed

        // wind speed to interpole
        int si1; // upper speed index
        int si2; // lower speed index

        // first find closed lower and upper speed
        if (reelWindSpeed < us1) { // the speed is lower than the lowest in polar file, interpole from 0
            ls1 = 0;
            si1 = 0;
            si2 = -1;
        } else {
            ls1 = 0;
            int currentSpeedIndex = 0;
            si2 = 0;
            si1 = -1;
            double speed = 0;
            // Walks to the first column not below the wind speed. ls1 keeps the previous column's
            // speed, or 0 for the first. With columns 6, 8, 10 and wind 7: si2 = 0, si1 = 1, ls1 =
            // 6, us1 = 8, giving a fraction of 0.5. Above the last column the walk stops there,
            // and the fraction exceeds 1, so the result extrapolates.
            while (speed < reelWindSpeed && si1 < windSpeedCount - 1) {
                si1++;
                double nextSpeed = windSpeeds[si1];
                si2 = currentSpeedIndex;
                currentSpeedIndex = si1;
                ls1 = speed;
                speed = nextSpeed;
            }
            if (si1 <= windSpeedCount - 1)
                us1 = windSpeeds[si1];
            else {
                us1 = windSpeeds[windSpeedCount - 1];
                si1 = windSpeedCount - 1;
            }
        }

        // find closed angle lower and upper
        double angle = 0;
        double la1 = 0; // (lower) boundary angle
        int currentAngleIndex = 0;
        int ai1 = -1; // upper angle index
        int ai2 = 0; // lower angle index
        // Same walk over angles. la1 is 0 before the first row, so an angle equal to the first row
        // gets a fraction of 1.
        while (angle < reelWindAngle && ai1 < windAngleCount - 1) {
            ai1++;
            double nextAngle = windAngles[ai1];
            ai2 = currentAngleIndex;
            la1 = angle;
            angle = nextAngle;
            currentAngleIndex = ai1;
        }
        double ua1; // (upper) boundary angle
        if (ai1 <= windAngleCount - 1)
            ua1 = windAngles[ai1];
        else {
            ua1 = windAngles[windAngleCount - 1];
            ai1 = windAngleCount - 1;
        }

        double lw = 0.0;
        double hp = 0.0;
        double lk = 0.0;
        double pw = 0.0;
        double pk = 0.0;

        // Here pk and lw stay 0, so the lower speed bound acts as 0 boat speed.
        if (reelWindSpeed < windSpeeds[0]) { // join the closest speed
            pw = polarArray[ai2][si1];
            hp = polarArray[ai1][si1];
        } else {
            pk = polarArray[ai2][si2];
            pw = polarArray[ai2][si1];
            lw = polarArray[ai1][si2];
            hp = polarArray[ai1][si1];
        }

        // interpole speed along the lower angle
        if (us1 - ls1 > 0) {
            // Gives the boat speed at the lower angle (row ai2) for the actual wind speed.
            pw = pk + (pw - pk) * (reelWindSpeed - ls1) / (us1 - ls1);
        }

        // interpole speed along the upper angle
        if (us1 - ls1 > 0) {
            lk = lw + (hp - lw) * (reelWindSpeed - ls1) / (us1 - ls1);
            // After this, hp holds the lower-angle result and lk holds the upper-angle result,
            // which the final angle interpolation blends.
            hp = pw;
        }

        // interpole for angle
        if (ua1 - la1 > 0) {
            return hp + (lk - hp) * (reelWindAngle - la1) / (ua1 - la1);
        }
        // Reached only when the two angle bounds are equal.
        return lk;
    }

    /**
     * Interpole the best VMG speed and angle for the given wind speed, upwind when the
     * wind angle is below 90 degrees, downwind otherwise
     *
     * @param reelWindSpeed
     * @param reelWindAngle
     * @param bestVmg
     * @return VMG speed and VMG angle
     */
    public static double[] getVelocityMadeGood(double reelWindSpeed, double reelWindAngle, double[] bestVmg) {
        double previousVmgSpeed = 0;
        double previousVmgAngle = 0;
        double reelWindSpeedPrevious = 0;
        double reelWindSpeedNext = 0;
        double nextVmgAngle = 0;
        double nextVmgSpeed = 0;

        int s = 0;
        double vmg[] = {0, 0};

        // Zero wind speed or angle gives {0, 0}.
        if (reelWindSpeed == 0 || reelWindAngle == 0)
            return vmg;

        // Below the first tabulated speed, VMG speed rises from 0 while the angle stays at the
        // first entry's best angle.
        if (reelWindSpeed < bestVmg[0]) {
            if (reelWindAngle < 90) {
                previousVmgAngle = bestVmg[1]; // best upwind angle
            } else {
                previousVmgAngle = bestVmg[3]; // best downwind angle
            }
            s = 0;
            previousVmgSpeed = 0;
            reelWindSpeedPrevious = 0;
        } else {
            s = -1;
            // Stops at the first entry whose wind speed is not below the wind speed. Beyond the
            // last entry it stops there, and the interpolation below extrapolates.
            while ((reelWindSpeedNext < reelWindSpeed) && s < windSpeedCount - 1) {
                s++;
                double windSpeed;
                double vmgAngle;
                double vmgSpeed;
                if (reelWindAngle < 90) {
                    windSpeed = bestVmg[s * 5];
                    vmgAngle = bestVmg[(s * 5) + 1];
                    vmgSpeed = bestVmg[(s * 5) + 2];
                } else {
                    windSpeed = bestVmg[(s * 5) + 0];
                    vmgAngle = bestVmg[(s * 5) + 3];
                    vmgSpeed = bestVmg[(s * 5) + 4];
                }
                previousVmgSpeed = nextVmgSpeed;
                nextVmgSpeed = vmgSpeed;
                reelWindSpeedPrevious = reelWindSpeedNext;
                reelWindSpeedNext = windSpeed;
                previousVmgAngle = nextVmgAngle;
                nextVmgAngle = vmgAngle;
            }
        }

        if (reelWindAngle < 90) {
            if (s <= windSpeedCount - 1) {
                reelWindSpeedNext = bestVmg[s * 5];
                nextVmgAngle = bestVmg[(s * 5) + 1];
                nextVmgSpeed = bestVmg[(s * 5) + 2];
            } else {
                reelWindSpeedNext = bestVmg[(windSpeedCount - 1) * 5];
                nextVmgAngle = bestVmg[((windSpeedCount - 1) * 5) + 1];
                nextVmgSpeed = bestVmg[((windSpeedCount - 1) * 5) + 2];
            }
        } else {
            if (s <= windSpeedCount - 1) {
                reelWindSpeedNext = bestVmg[s * 5];
                nextVmgAngle = bestVmg[(s * 5) + 3];
                nextVmgSpeed = bestVmg[(s * 5) + 4];
            } else {
                reelWindSpeedNext = bestVmg[(windSpeedCount - 1) * 5];
                nextVmgAngle = bestVmg[((windSpeedCount - 1) * 5) + 3];
                nextVmgSpeed = bestVmg[((windSpeedCount - 1) * 5) + 4];
            }
        }

        // When the lower bound is the implicit 0 entry, the angle is held at the upper entry's
        // value rather than blended from 0 degrees.
        if (previousVmgSpeed == 0 && previousVmgAngle == 0)
        {
            previousVmgAngle = nextVmgAngle;
        }

        // interpolation
        if (reelWindSpeedNext - reelWindSpeedPrevious > 0) {
            previousVmgSpeed = previousVmgSpeed
                    + (nextVmgSpeed - previousVmgSpeed)
                    * (reelWindSpeed - reelWindSpeedPrevious)
                    / (reelWindSpeedNext - reelWindSpeedPrevious);
            previousVmgAngle = previousVmgAngle
                    + (nextVmgAngle - previousVmgAngle)
                    * (reelWindSpeed - reelWindSpeedPrevious)
                    / (reelWindSpeedNext - reelWindSpeedPrevious);
        }

        vmg[0] = previousVmgSpeed;
        vmg[1] = previousVmgAngle;

        return vmg;
    }

    /**
     * Return the wind angles from the polar file
     *
     * @param datas
     * @return wind angles (view for the boat)
     */
    public static double[] getWindAngles(ArrayList<String> datas) {
        String[] data = new String[datas.size()];
        double[] windAngles = new double[windAngleCount];

        data = datas.toArray(data);

        // we avoid the first line contening information about wind speed
        int c = 1;
        for (int i = 1; i <= windAngleCount; i++) {
            c = i + 1;
            // c - 1 equals i, so this reads the first cell of data row i, the same cell as
            // extractAngleToArray.
            windAngles[i - 1] = Double.parseDouble(data[(c - 1) * (windSpeedCount + 1)]);

        }

        return windAngles;
    }

    public static double[] getWindSpeeds(ArrayList<String> data) {
        String[] datas = new String[data.size()];
        double[] windSpeeds = new double[windSpeedCount];

        datas = data.toArray(datas);

        // we avoid the first cell of the header (TWA\TWS)
        for (int i = 1; i <= windSpeedCount; i++) {
            windSpeeds[i - 1] = Double.parseDouble(datas[i]);
        }

        return windSpeeds;
    }

    public static void importPolarFromDirectory(Activity activity) {
        // Import polar from download directory first
        Polar.importPolarFromDirectory(activity, "Download");
        // Get polar directory from preferences and Reimport if different of Download dir
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        // Polars are looked for in the GRIB directory preference. Download has already been
        // handled above, so it is not imported twice.
        String polarDirectory = preferenceManager.getString("my_grib_directory", "Download");

        if (!polarDirectory.equalsIgnoreCase("Download"))
            Polar.importPolarFromDirectory(activity, polarDirectory);

    }

    /**
     * Read the content of a polar and return an array of String
     *
     * @param filename
     * @return raw polar data
     */
    public static ArrayList<String> readPolar(String filename) {
        ArrayList<String> polars = new ArrayList<String>();

        InputStream raw_polar_stream = null;
        // The is_vr preference switches between the polar and polar_vr folders.
        boolean isVr = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).getBoolean("is_vr", false);
        String polarPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/polar/";
        if (isVr)
            polarPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/polar_vr/";

        // step 0 -- open the polar file
        try {

            File polarFile = new File(polarPath + filename);
            if (polarFile.exists()) {
                raw_polar_stream = new FileInputStream(polarPath + filename);
            } else {
                // Returns null for a missing or unopenable file. A read error after opening
                // returns whatever rows were parsed so far.
                return null;
            }

        }
        catch (FileNotFoundException e) {
            Log.e("com.sailgrib.Polar", "FileNotFoundException: " + e.getMessage(), e);
            logger.error("Polar readPolar FileNotFoundException: " + e.getMessage());
        }

        // step 0. Exit of function because an error occured while opening polar file
        if (raw_polar_stream == null)
            return null;

        try {
            DataInputStream in = new DataInputStream(raw_polar_stream);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            String[] elements = new String[0];
            int lineCount = 0;

            // Step 1. read header line then data lines, skipping empty lines
            while ((line = reader.readLine()) != null) {

                // Decimal commas become dots so Double.parseDouble accepts them.
                line = line.trim().replaceAll(",", ".");

                if (line.length() == 0) {
                    windAngleCount = lineCount - 1;
                    continue;
                }

                lineCount++;
                // Cells are split on any run of whitespace.
                elements = line.split("\\s+");

                // Step 1.1. Get wind speed columns and insert them into an array
                if (lineCount == 1) {
                    // If the header has no TWA label, a placeholder is inserted so every row still
                    // has windSpeedCount + 1 cells.
                    if (line.toLowerCase().contains("twa")) {
                        windSpeedCount = elements.length - 1;
                        for (int i = 0; i <= windSpeedCount; i++)
                            polars.add(elements[i]);
                    } else // no TWA\TWS on first column
                    {
                        polars.add("TWA\\TWS");
                        windSpeedCount = elements.length;
                        for (int i = 0; i < windSpeedCount; i++)
                            polars.add(elements[i]);
                    }
                }
                // Step 1.2. Add polar data to array
                else {
                    // Short rows are padded with "0.0" and extra cells are dropped, so the flat
                    // index formula stays valid.
                    for (int i = 0; i <= windSpeedCount; i++) {
                        // this polar file is not very well constructed, some rows have less columns than header
                        if (i >= elements.length)
                            polars.add("0.0");
                        else {
                            // this polar miss values, replace them by 0.0
                            if (elements[i].length() == 0)
                                elements[i] = "0.0";
                            polars.add(elements[i]);
                        }

                    }
                }

                windAngleCount = lineCount - 1;
            }

            in.close();

        } catch (Exception e) {
            Log.e("com.sailgrib.Polar", "Exception: " + e.getMessage(), e);
            logger.error("Polar readPolar Exception: " + e.getMessage());
        } finally {
            try {
                raw_polar_stream.close();
            } catch (IOException e) {
                Log.e("com.sailgrib.Polar", "IOException: " + e.getMessage(), e);
            }
        }

        return (polars);
    }

    public static ArrayList<ArrayList<String>> readPolarArray(String polarDirectory) {
        ArrayList<ArrayList<String>> polarArray = new ArrayList<ArrayList<String>>();

        // Same folder choice as readPolar.
        boolean isVr = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).getBoolean("is_vr", false);
        String polarPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/polar/";
        if (isVr)
            polarPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/polar_vr/";

        // step 0 -- check if directory exists
        File polarFileDir = new File(polarPath + polarDirectory);
        if (polarFileDir.exists()) {
            if (!polarFileDir.isDirectory())
                return null;
            // step 1 -- polar files in this directory
            File[] polarFiles = polarFileDir.listFiles(new PolFileFilter());

            if (polarFiles == null)
                return null;

            for (int f = 0; f < polarFiles.length; f++) {
                ArrayList<String> polars = new ArrayList<String>();
                InputStream raw_polar_stream = null;

                try {
                    raw_polar_stream = new FileInputStream(
                            polarPath + polarDirectory + "/" + polarFiles[f].getName());

                }
                catch (FileNotFoundException e) {
                    Log.e("com.sailgrib.Polar", "FileNotFoundException: " + e.getMessage(), e);
                    logger.error("Polar readPolar FileNotFoundException: " + e.getMessage());
                }

                // step 0. Exit of function because an error occured while opening polar file
                if (raw_polar_stream == null)
                    return null;

                try {
                    DataInputStream in = new DataInputStream(raw_polar_stream);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line = "";
                    String[] elements = new String[0];
                    int lineCount = 0;

                    // Step 1. read header line then data lines, skipping empty lines
                    while ((line = reader.readLine()) != null) {

                        line = line.trim().replaceAll(",", ".");

                        if (line.length() == 0) {
                            windAngleCount = lineCount - 1;
                            continue;
                        }

                        lineCount++;

                        // Unlike readPolar, cells are split on single tabs only, so two tabs in a
                        // row give an empty cell, which becomes "0.0". A space-separated file
                        // gives one cell per line.
                        elements = line.split("\t"); //$NON-NLS-1$

                        // Step 1.1. Get wind speed columns and insert them into an array
                        if (lineCount == 1) {
                            if (line.toLowerCase().contains("twa")) {
                                windSpeedCount = elements.length - 1;
                                for (int i = 0; i <= windSpeedCount; i++)
                                    polars.add(elements[i]);
                            } else // no TWA\TWS on first column
                            {
                                polars.add("TWA\\TWS");
                                windSpeedCount = elements.length;
                                for (int i = 0; i < windSpeedCount; i++)
                                    polars.add(elements[i]);
                            }
                        }
                        // Step 1.2. Add polar data to array
                        else {
                            for (int i = 0; i <= windSpeedCount; i++)
                            // this polar file is not very well constructed, some rows have less columns
                            // than header
                            {
                                if (i >= elements.length)
                                    polars.add("0.0");
                                else {
                                    // this polar miss values, replace them by 0.0
                                    if (elements[i].length() == 0)
                                        elements[i] = "0.0";
                                    polars.add(elements[i]);
                                }

                            }
                        }

                        // The counts are overwritten for every file, so afterwards they describe
                        // the last file only.
                        windAngleCount = lineCount - 1;
                    }

                    in.close();

                } catch (Exception e) {
                    Log.e("com.sailgrib.Polar", "Exception: " + e.getMessage(), e);
                    logger.error("Polar readPolar Exception: " + e.getMessage());
                } finally {
                    try {
                        raw_polar_stream.close();
                    } catch (IOException e) {
                        Log.e("com.sailgrib.Polar", "IOException: " + e.getMessage(), e);
                    }
                }
                polarArray.add(polars);
            }

            return polarArray;
        }

        return null;
    }

    /**
     * Truncate polar array for minimal TWA up
     *
     * @param windSpeeds
     * @param windAngles
     * @param polarArray
     * @param minAngleUp
     * @return truncated polar
     */
    public static double[][] truncatePolarForMinTWAUp(double[] windSpeeds, double[] windAngles, double[][] polarArray,
                                                      double minAngleUp) {
        // Step 1 -- find angle section within polar
        double ua1 = windAngles[0];
        // Changes windAngles and polarArray in place and returns the same array.
        int ai1 = -1;

        // A minimum at or below the first angle leaves the polar unchanged.
        if (minAngleUp <= ua1)
            return polarArray;

        // find angle index
        while (ua1 < minAngleUp && ai1 < windAngleCount - 1) {
            ai1++;
            ua1 = windAngles[ai1];
        }
        ai1 = ai1 - 1;

        // Step 2 -- deleted wrong angles and insert minimum angle with speeds corresponding to this angle
        double reelWindAngle = minAngleUp;
        double boatSpeed = 0;

        // Speeds are interpolated before windAngles[ai1] is overwritten, because
        // getSpeedThroughWater reads windAngles.
        for (int s = 0; s <= windSpeedCount - 1; s++)
        {
            // find boat speed for this wind speed and wind angle
            boatSpeed = getSpeedThroughWater(windSpeeds[s], reelWindAngle, windSpeeds, windAngles, polarArray);
            polarArray[ai1][s] = boatSpeed;
        }
        windAngles[ai1] = minAngleUp;

        // remove wrong angle in array
        ua1 = windAngles[0];
        int counter = 0;
        // Zeroes every row whose angle is below the minimum, stopping at the rewritten row.
        while (ua1 < minAngleUp && counter < windAngleCount - 1) {
            for (int s = 0; s <= windSpeedCount - 1; s++)
            {
                polarArray[counter][s] = 0;
            }
            counter++;
            ua1 = windAngles[counter];
        }

        return polarArray;

    }

    public static class PolFileFilter implements FilenameFilter {


        @Override
        public boolean accept(File file, String filename) {
            return filename.endsWith(".pol"); //$NON-NLS-1$
        }
    }

    /**
     * Moves every .pol file from the import directory into sailgrib/polar, whatever is_vr is, and
     * shows one toast per file with the outcome.
     */
    public static void importPolarFromDirectory(Activity activity, String importDirectory) {
        String filesPath = SailGribApp.getAppBasePath().getAbsolutePath();

        class PolExtensionFilter implements FilenameFilter {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".pol");
            }

        }

        FilenameFilter filter = new PolExtensionFilter();
        File dir = new File(filesPath + "/" + importDirectory);

        File[] filesList = dir.listFiles(filter);
        if (filesList == null)
            return;

        if (filesList.length <= 0)
            return;

        for (int i = 0; i < filesList.length; i++) {
            String filename = filesList[i].getName();
            File appBasePath = SailGribApp.getAppBasePath();
            File sourceFile = new File(appBasePath + "/" + importDirectory, filename);
            File destinationFileDir = new File(appBasePath + "/sailgrib/polar");
            // Creates only the last folder level; sailgrib must already exist.
            if (!destinationFileDir.exists())
                destinationFileDir.mkdir();

            File destinationFile = new File(appBasePath + "/sailgrib/polar", filename);
            // move file from import directory to polar directory
            if (sourceFile.renameTo(destinationFile)) {
                Toast toast = Toast.makeText(SailGribApp.getAppContext(),
                        activity.getString(R.string.copy_polar_message_begin) + filename
                                + activity.getString(R.string.copy_polar_message_success), Toast.LENGTH_SHORT);

                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            } else {
                Toast toast = Toast.makeText(SailGribApp.getAppContext(),
                        activity.getString(R.string.copy_polar_message_begin) + filename
                                + activity.getString(R.string.copy_polar_message_failed), Toast.LENGTH_SHORT);

                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        }


    }

}
