/*
 * Holds the sea state at one position and instant, and decides whether it counts as crossed sea.
 * The full constructor takes eight GRIB wave records plus a start and end time, then calls
 * calcXSeaState. That method finds the grid cell containing the point and bilinearly interpolates
 * the records at the cell's four corners. It blends the results linearly in time and sets xsea
 * when the height passes a threshold from the default shared preferences and two interpolated
 * directions differ by between 45 and 135 degrees. The short constructor leaves every record null
 * and both times 0, so xsea stays false unless the fields are filled and calcXSeaState is called
 * again.
 */
package com.valtarel.paid;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.NoValidGribException;

public class SeaStatePoint {
    /**
     * Log tag for the error messages written by calcXSeaState.
     */
    public static final String TAG = SeaStatePoint.class.getSimpleName();

    /**
     * Position of the point; longitude is compared with grid bounds whose values above 180 were
     * shifted down by 360.
     */
    public double latitude;
    public double longitude;
    /**
     * Instant to evaluate, in the same unit as startTime and endTime, since the time weight is the
     * ratio of their differences.
     */
    public long timeMilli;
    /**
     * Results of calcXSeaState; they stay 0 when the calculation is skipped or no valid grid cell
     * is found.
     */
    public double totalSeaHeight;
    public double swellDirection;
    public double windWavesDirection;
    public double windWavesPeriod;
    /**
     * Set at the end of every calcXSeaState call, so it is false unless the last call found
     * crossed sea.
     */
    public boolean xsea;
    /**
     * Times of the two sets of records; calcXSeaState only clears xsea unless both are positive.
     */
    public long startTime;
    public long endTime;
    /**
     * Wave records read by calcXSeaState. The grid geometry (size, spacing and corners) comes from
     * swellHeightRecord alone, so the others must share its grid for the (i, j) reads to match. A
     * null record reached in the calculation raises a NullPointerException that calcXSeaState
     * catches.
     */
    public GribRecord swellHeightRecord = null;
    public GribRecord swellPeriodRecord = null;
    public GribRecord swellDirectionRecord = null;
    public GribRecord windWaveHeightRecord = null;
    public GribRecord windWavePeriodRecord = null;
    public GribRecord windWaveDirectionRecord = null;
    public GribRecord seaHeightRecord = null;
    public GribRecord seaPeriodRecord = null;


    /**
     * Creates a point with no records and zero times; xsea is not computed and stays false.
     */
    public SeaStatePoint(double latitude, double longitude, long timeMilli) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeMilli = timeMilli;
        this.startTime = 0;
        this.endTime = 0;
        this.swellHeightRecord = null;
        this.swellPeriodRecord = null;
        this.swellDirectionRecord = null;
        this.windWaveHeightRecord = null;
        this.windWavePeriodRecord = null;
        this.windWaveDirectionRecord = null;
        this.seaHeightRecord = null;
        this.seaPeriodRecord = null;
        this.totalSeaHeight = 0;
        this.swellDirection = 0;
        this.windWavesDirection = 0;
        this.windWavesPeriod = 0;
        this.xsea = false;
    }


    /**
     * Stores the records and times, zeroes the results and computes them at once through
     * calcXSeaState, so the object is ready to read after construction.
     */
    public SeaStatePoint(double latitude, double longitude, long timeMilli,
                         long startTime, long endTime,
                         GribRecord swellHeightRecord, GribRecord swellPeriodRecord,
                         GribRecord swellDirectionRecord, GribRecord windWaveHeightRecord,
                         GribRecord windWavePeriodRecord, GribRecord windWaveDirectionRecord,
                         GribRecord seaHeightRecord, GribRecord seaPeriodRecord) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeMilli = timeMilli;
        this.startTime = startTime;
        this.endTime = endTime;
        this.swellHeightRecord = swellHeightRecord;
        this.swellPeriodRecord = swellPeriodRecord;
        this.swellDirectionRecord = swellDirectionRecord;
        this.windWaveHeightRecord = windWaveHeightRecord;
        this.windWavePeriodRecord = windWavePeriodRecord;
        this.windWaveDirectionRecord = windWaveDirectionRecord;
        this.seaHeightRecord = seaHeightRecord;
        this.seaPeriodRecord = seaPeriodRecord;
        this.totalSeaHeight = 0;
        this.swellDirection = 0;
        this.windWavesDirection = 0;
        this.windWavesPeriod = 0;
        this.xsea = false;
        this.calcXSeaState();
    }


    // identify crossed sea, time weighted, position interpolated
    public void calcXSeaState() {

        double iInter, jInter;
        double left, top, right, bottom;
        int i, j, q221Id, inBounds;
        boolean crossedSea = false;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

        // Zero times mark a point built by the short constructor, so both must be positive for any
        // calculation to run.
        if (startTime > 0 && endTime > 0) {

            try {
                int Ni = swellHeightRecord.getGDS().getGridNX();
                // Despite its name, Nj is the total number of grid points (columns times rows),
                // used below as the upper limit of the flat index.
                int Nj = swellHeightRecord.getGDS().getGridNY() * swellHeightRecord.getGDS().getGridNX();
                double Di = swellHeightRecord.getGDS().getGridDX();
                double Dj = swellHeightRecord.getGDS().getGridDY();
                double la1 = swellHeightRecord.getGDS().getGridLat1();
                double lo1 = swellHeightRecord.getGDS().getGridLon1();
                double la2 = swellHeightRecord.getGDS().getGridLat2();
                double lo2 = swellHeightRecord.getGDS().getGridLon2();

                //shift to [-180, 180]
                if (lo1 > 180) {
                    // For example a grid starting at 350 starts at -10 after this, and the column
                    // index below is measured from -10.
                    lo1 = lo1 - 360;
                }
                if (lo2 > 180) {
                    lo2 = lo2 - 360;
                }

                // top and bottom are the smaller and larger latitude whichever corner comes first,
                // so the bounds test works for grids stored in either latitude order.
                top = Math.min(la1, la2);
                bottom = Math.max(la1, la2);
                left = Math.min(lo1, lo2);
                right = Math.max(lo1, lo2);

                // The bounds are inclusive, so a point exactly on the grid edge counts as inside.
                inBounds = (latitude >= top) && (latitude <= bottom) && (longitude >= left) && (longitude <= right) ? 1 : 0;

                // round to integer lat, long
                i = (int) ((longitude - lo1) / Di);
                // The cast truncates toward zero: with lo1 = 0, Di = 0.5 and longitude 1.3, i =
                // (int) 2.6 = 2, the column at or before the point.
                j = (int) ((latitude - la1) / Dj);

                // Row-major index into the flattened grid, Ni points per row.
                // On the last column or row, use the previous cell so i + 1 and j + 1 stay inside
                // the grid; the interpolation weight then becomes 1.
                i = Math.min(i, Ni - 2);
                j = Math.min(j, swellHeightRecord.getGDS().getGridNY() - 2);

                // Flat row-major index of the lower corner; with Ni = 10, i = 3 and j = 2 it is
                // 23. It is used only for the range check, while values are read by (i, j).
                q221Id = i + j * Ni;

                // Without a valid index and an in-bounds point, the result fields keep their
                // earlier values and xsea becomes false.
                if ((q221Id < Nj) && (q221Id >= 0) && inBounds == 1) {

                    // coordinates of the grid point at indexes i, j
                    iInter = lo1 + i * Di;
                    jInter = la1 + j * Dj;

                    // spatial interpolation of the records at the start time
                    double totalSeaHeightStart = 0;
                    double windWavesDirectionStart = 0;
                    double swellDirectionStart = 0;
                    double windWavesPeriodStart = 0;
                    try {
                        // filterWave turns any value above 1000 into 0 before it enters the
                        // interpolation. The four reads are the cell corners (i, j), (i, j + 1),
                        // (i + 1, j) and (i + 1, j + 1).
                        double q22SwellHeight = filterWave(swellHeightRecord.getValue(i, j));
                        double q22Minus1SwellHeight = filterWave(swellHeightRecord.getValue(i, j + 1));
                        double q12SwellHeight = filterWave(swellHeightRecord.getValue(i + 1, j));
                        double q11SwellHeight = filterWave(swellHeightRecord.getValue(i + 1, j + 1));
                        // Interpolates along row j by the point's offset from the corner
                        // longitude. With Di = 0.5, an offset of 0.25 and corner values 1 and 2,
                        // this gives 1.5.
                        double swellHeightRow = q22SwellHeight + (q12SwellHeight - q22SwellHeight) * (longitude - iInter) / Di;
                        // Does the same along row j + 1, then blends the two rows by the latitude
                        // offset over Dj to get the bilinear value. Each later block repeats this
                        // pattern for one record.
                        totalSeaHeightStart = swellHeightRow
                                + (q22Minus1SwellHeight + (q11SwellHeight - q22Minus1SwellHeight) * (longitude - iInter) / Di - swellHeightRow) * (latitude - jInter) / Dj;

                        double q22SwellDir = filterWave(swellDirectionRecord.getValue(i, j));
                        double q22Minus1SwellDir = filterWave(swellDirectionRecord.getValue(i, j + 1));
                        double q12SwellDir = filterWave(swellDirectionRecord.getValue(i + 1, j));
                        double q11SwellDir = filterWave(swellDirectionRecord.getValue(i + 1, j + 1));
                        double swellDirRow = q22SwellDir + (q12SwellDir - q22SwellDir) * (longitude - iInter) / Di;
                        windWavesDirectionStart = swellDirRow
                                + (q22Minus1SwellDir + (q11SwellDir - q22Minus1SwellDir) * (longitude - iInter) / Di - swellDirRow) * (latitude - jInter) / Dj;

                        double q22WindWavePeriod = filterWave(windWavePeriodRecord.getValue(i, j));
                        double q22Minus1WindWavePeriod = filterWave(windWavePeriodRecord.getValue(i, j + 1));
                        double q12WindWavePeriod = filterWave(windWavePeriodRecord.getValue(i + 1, j));
                        double q11WindWavePeriod = filterWave(windWavePeriodRecord.getValue(i + 1, j + 1));
                        double windWavePeriodRow = q22WindWavePeriod + (q12WindWavePeriod - q22WindWavePeriod) * (longitude - iInter) / Di;
                        swellDirectionStart = windWavePeriodRow
                                + (q22Minus1WindWavePeriod + (q11WindWavePeriod - q22Minus1WindWavePeriod) * (longitude - iInter) / Di - windWavePeriodRow) * (latitude - jInter) / Dj;

                        double q22SeaHeight = filterWave(seaHeightRecord.getValue(i, j));
                        double q22Minus1SeaHeight = filterWave(seaHeightRecord.getValue(i, j + 1));
                        double q12SeaHeight = filterWave(seaHeightRecord.getValue(i + 1, j));
                        double q11SeaHeight = filterWave(seaHeightRecord.getValue(i + 1, j + 1));
                        double seaHeightRow = q22SeaHeight + (q12SeaHeight - q22SeaHeight) * (longitude - iInter) / Di;
                        windWavesPeriodStart = seaHeightRow
                                + (q22Minus1SeaHeight + (q11SeaHeight - q22Minus1SeaHeight) * (longitude - iInter) / Di - seaHeightRow) * (latitude - jInter) / Dj;
                    } catch (NoValidGribException e) {
                        // An invalid record stops this block: values already computed are kept,
                        // the rest stay 0, and the next block still runs.
                        Log.e(TAG, "NoValidGribException: " + e.getMessage());
                    }

                    // spatial interpolation of the records at the end time
                    double totalSeaHeightEnd = 0;
                    double windWavesDirectionEnd = 0;
                    double swellDirectionEnd = 0;
                    double windWavesPeriodEnd = 0;
                    try {
                        // Same four-corner interpolation applied to the other four records; the
                        // results are the end values of the time blend below.
                        double q22SwellPeriod = filterWave(swellPeriodRecord.getValue(i, j));
                        double q22Minus1SwellPeriod = filterWave(swellPeriodRecord.getValue(i, j + 1));
                        double q12SwellPeriod = filterWave(swellPeriodRecord.getValue(i + 1, j));
                        double q11SwellPeriod = filterWave(swellPeriodRecord.getValue(i + 1, j + 1));
                        double swellPeriodRow = q22SwellPeriod + (q12SwellPeriod - q22SwellPeriod) * (longitude - iInter) / Di;
                        totalSeaHeightEnd = swellPeriodRow
                                + (q22Minus1SwellPeriod + (q11SwellPeriod - q22Minus1SwellPeriod) * (longitude - iInter) / Di - swellPeriodRow) * (latitude - jInter) / Dj;

                        double q22WindWaveHeight = filterWave(windWaveHeightRecord.getValue(i, j));
                        double q22Minus1WindWaveHeight = filterWave(windWaveHeightRecord.getValue(i, j + 1));
                        double q12WindWaveHeight = filterWave(windWaveHeightRecord.getValue(i + 1, j));
                        double q11WindWaveHeight = filterWave(windWaveHeightRecord.getValue(i + 1, j + 1));
                        double windWaveHeightRow = q22WindWaveHeight + (q12WindWaveHeight - q22WindWaveHeight) * (longitude - iInter) / Di;
                        windWavesDirectionEnd = windWaveHeightRow
                                + (q22Minus1WindWaveHeight + (q11WindWaveHeight - q22Minus1WindWaveHeight) * (longitude - iInter) / Di - windWaveHeightRow) * (latitude - jInter) / Dj;

                        double q22WindWaveDirection = filterWave(windWaveDirectionRecord.getValue(i, j));
                        double q22Minus1WindWaveDirection = filterWave(windWaveDirectionRecord.getValue(i, j + 1));
                        double q12WindWaveDirection = filterWave(windWaveDirectionRecord.getValue(i + 1, j));
                        double q11WindWaveDirection = filterWave(windWaveDirectionRecord.getValue(i + 1, j + 1));
                        double windWaveDirectionRow = q22WindWaveDirection + (q12WindWaveDirection - q22WindWaveDirection) * (longitude - iInter) / Di;
                        swellDirectionEnd = windWaveDirectionRow
                                + (q22Minus1WindWaveDirection + (q11WindWaveDirection - q22Minus1WindWaveDirection) * (longitude - iInter) / Di - windWaveDirectionRow) * (latitude - jInter) / Dj;

                        double q22SeaPeriod = filterWave(seaPeriodRecord.getValue(i, j));
                        double q22Minus1SeaPeriod = filterWave(seaPeriodRecord.getValue(i, j + 1));
                        double q12SeaPeriod = filterWave(seaPeriodRecord.getValue(i + 1, j));
                        double q11SeaPeriod = filterWave(seaPeriodRecord.getValue(i + 1, j + 1));
                        double seaPeriodRow = q22SeaPeriod + (q12SeaPeriod - q22SeaPeriod) * (longitude - iInter) / Di;
                        windWavesPeriodEnd = seaPeriodRow
                                + (q22Minus1SeaPeriod + (q11SeaPeriod - q22Minus1SeaPeriod) * (longitude - iInter) / Di - seaPeriodRow) * (latitude - jInter) / Dj;
                    } catch (NoValidGribException e) {
                        // As above, a failure leaves the remaining end values at 0.
                        Log.e(TAG, "NoValidGribException: " + e.getMessage());
                    }

                    // weight interpolation for each time, only if the time range is large enough
                    if (Math.abs(endTime - startTime) > 1) {
                        // Linear blend by elapsed fraction; the long differences are promoted to
                        // double, so there is no integer division. With startTime 1000, endTime
                        // 4000, timeMilli 2000 and values 1.5 and 3.0, the result is 1.5 + 1.5 *
                        // 1000 / 3000 = 2.0. A timeMilli outside the range extrapolates rather
                        // than clamps.
                        totalSeaHeight = totalSeaHeightStart + (totalSeaHeightEnd - totalSeaHeightStart) * (timeMilli - startTime) / (endTime - startTime);
                        swellDirection = swellDirectionStart + (swellDirectionEnd - swellDirectionStart) * (timeMilli - startTime) / (endTime - startTime);
                        windWavesDirection = windWavesDirectionStart + (windWavesDirectionEnd - windWavesDirectionStart) * (timeMilli - startTime) / (endTime - startTime);
                        windWavesPeriod = windWavesPeriodStart + (windWavesPeriodEnd - windWavesPeriodStart) * (timeMilli - startTime) / (endTime - startTime);
                    } else {
                        // A time difference of at most 1, including equal times that would divide
                        // by zero, uses the start values alone.
                        totalSeaHeight = totalSeaHeightStart;
                        swellDirection = swellDirectionStart;
                        windWavesDirection = windWavesDirectionStart;
                        windWavesPeriod = windWavesPeriodStart;
                    }

                    // Needs a positive period and a height strictly above the
                    // crossed_sea_min_waves_height preference. That preference is stored as a
                    // string, parsed on every call and defaults to "2".
                    if ((this.windWavesPeriod > 0) && (this.totalSeaHeight > Double.parseDouble(sharedPrefs.getString("crossed_sea_min_waves_height", "2")))) {
                        double angle = GeoMath.getAngle2Directions(this.windWavesDirection, this.swellDirection);
                        // The bounds are exclusive: an angle of exactly 45 or 135 is not crossed
                        // sea.
                        if (angle > 45 && angle < 135) {
                            crossedSea = true;
                        }
                    }
                }
            }
            catch (OutOfMemoryError e) {
                // Both catches abandon the calculation with crossedSea still false, so xsea ends
                // false.
                Log.e(TAG, "OutOfMemoryError getting waves data");
            }
            catch (NullPointerException e) {
                // Raised by any null record reached in the try block.
                Log.e(TAG, "NullPointerException getting waves");
            }
        }
        // Always runs, so a skipped or failed calculation clears an earlier true value.
        this.xsea = crossedSea;
    }

    /**
     * Any value above 1000 becomes 0 and adds nothing to the interpolation; values up to 1000 pass
     * unchanged.
     */
    public static double filterWave(double value) {
        return value > 1000 ? 0 : value;
    }


    public double getLatitude() {
        return latitude;
    }


    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }


    public double getLongitude() {
        return longitude;
    }


    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }


    public double getTotalSeaHeight() {
        return totalSeaHeight;
    }


    public double getSwellDirection() {
        return swellDirection;
    }


    public double getWindWavesDirection() {
        return windWavesDirection;
    }


    public double getWindWavesPeriod() {
        return windWavesPeriod;
    }


    public boolean isXsea() {
        return xsea;
    }


    @Override
    public String toString() {
        // Leaves out windWavesPeriod, the start and end times and the records.
        return "SeaStatePoint{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", timeMilli=" + timeMilli +
                ", totalSeaHeight=" + totalSeaHeight +
                ", swellDirection=" + swellDirection +
                ", windWavesDirection=" + windWavesDirection +
                ", isXsea=" + xsea +
                "}";
    }

}
