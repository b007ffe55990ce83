/*
 * Samples a GRIB forecast at one position and one moment: the constructor does all the work and
 * leaves the results in public fields that the getters return. For each variable it asks the wind
 * or seastate database for the record just before and just after the requested time, and blends
 * the two records' grids in time with interpolateRecords. It then scans the interleaved lon, lat
 * coordinates for the four grid points around the position and blends them bilinearly. Every grid
 * helper reads records through the shared gribFile and gribFileName fields, so those must be set
 * before any helper is called, as the constructor does. A variable with an incomplete record pair
 * is skipped, while a failed open, a failed read or a caught exception ends the constructor early,
 * and any value not reached stays 0.
 */
package com.valtarel.meteogram;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.DB_seastate;
import com.valtarel.paid.DB_wind;
import com.valtarel.paid.Grib;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.NoValidGribException;
import net.sourceforge.jgrib.NotSupportedException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * This class handles a grib for one position (lat,lon) Each positon has a lat
 * and lon and all the variables from the grib like wind speed, wind angle, wave
 * height, wave angle, air temperature and so on...
 **/

public class GribDataPoint {

    /**
     * Tag for most of the Android log calls; some helpers log under other literal tags instead.
     */
    public static final String TAG = "GribDataPoint";

    /**
     * Log4j logger that the helpers' catch blocks write to alongside the Android log.
     */
    public Logger log = Logger.getLogger(GribDataPoint.class);

    /**
     * Requested position in degrees; the constructor may add 360 to lon to match a grid laid out
     * in 0..360 longitudes, so lon after construction can differ from the value passed in.
     */
    public double lat, lon;

    /**
     * Requested moment; its millisecond value is the tstamp passed to every record lookup and to
     * the time blend.
     */
    public DateTime time;

    /**
     * Chooses the source: false reads every variable's record ids from the wind database, true
     * reads only the four wave variables from the seastate database. The wave interpolation calls
     * also pass it on to pick which database supplies record times.
     */
    public boolean isSea;

    /**
     * Opened only when isSea is true, and left null otherwise.
     */
    public DB_seastate seaDb;

    /**
     * Opened only when isSea is false; it supplies record ids for every variable, the
     * precipitation durations and the record times used for the time blend.
     */
    public DB_wind windDb;

    /**
     * Source of gribFile and gribFileName; the constructor reads both from it before calling any
     * helper.
     */
    public Grib grib;

    public Context context;

    public SharedPreferences prefs;

    /**
     * Parsed GRIB file shared by every helper; each helper fetches records from it by the integer
     * ids the databases return.
     */
    public GribFile gribFile;
    
    /**
     * Full path of the GRIB file; buildGridCoords and smoothCurrentGrid strip the app base path
     * and test the file name prefix that follows the last slash.
     */
    public String gribFileName;
    
    public long lastTime = 0;

    // wind, wave model values
    public double wgrd, wpow, wpowU, wpowV, gust, prmsl, tcdc, apcp, cape, hgt500, dswrf, htsgw, wvdir, wvper, swdir;

    // air temperature
    public double airTemp;

    // surface current
    public double curSpeed, curDir;

    /**
     * Does all the sampling, so the public fields hold the results when it returns. Each early
     * return keeps every later field at its default 0, so a value that was never computed reads as
     * 0 through its getter.
     */
    public GribDataPoint(Grib grib, DateTime time, double lat, double lon, boolean isSea) {

        this.grib = grib;
        this.time = time;
        this.lat = lat;
        this.lon = lon;
        this.isSea = isSea;

        if (grib == null || time == null)
            // nothing to read without a grib and a time
            return;

        // Exactly one of the two databases is opened, chosen by isSea; if it does not open,
        // construction stops before any record is read.
        if (!this.isSea) {

            windDb = new DB_wind(false);

            if (!windDb.isOpen()) {
                return;
            }

        } else {
            seaDb = new DB_seastate(false);

            if (!seaDb.isOpen()) {
                return;
            }
        }

        context = SailGribApp.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Both fields must be set here, before the helper calls below, because every helper reads
        // records through them.
        gribFile = grib.getGribFile();

        gribFileName = grib.getGribFileName();

        // init all checks for recordID
        int ugrdi = 0;
        // Each variable gets a pair of record ids, the one before and the one after the requested
        // time. The code treats 0 as no record, and most variables are used only when both ids of
        // their pair are positive.
        int ugrdiAfter = 0;
        int vgrdi = 0;
        int vgrdiAfter = 0;

        // gusts
        int var180i = 0;
        int var180iAfter = 0;

        // pressure
        int prmsli = 0;
        int prmsliAfter = 0;
        // precipitation
        int apcpi = 0;
        int apcpiAfter = 0;
        // Accumulation lengths of the two precipitation records; they stay 1.0, meaning no
        // rescaling, unless the wind database supplies them.
        double durationBefore = 1.0;
        double durationAfter = 1.0;
        // clouds
        int tcdci = 0;
        int tcdciAfter = 0;
        // surface air temperature
        int tmpi = 0;
        int tmpiAfter = 0;

        // special seastate record
        int htsgwi = 0;
        int htsgwiAfter = 0;
        int wvdiri = 0;
        int wvdiriAfter = 0;
        int wvperi = 0;
        int wvperiAfter = 0;
        int swdiri = 0;
        int swdiriAfter = 0;
        
        // cape
        int capei = 0;
        int capeiAfter = 0;
        
        // geopotential height
        int hgti = 0;
        int hgtiAfter = 0;
        
        // downward short-wave radiation flux
        int dswrfi = 0;
        int dswrfiAfter = 0;

        // uogrd for Ocean currents
        int uogrdi = 0;
        int uogrdiAfter = 0;
        // vogrd for Ocean currents
        int vogrdi = 0;
        int vogrdiAfter = 0;

        // Millisecond time used for every lookup below and again inside the time blend.
        long tstamp = time.getMillis();

        if (!this.isSea) {
            if (windDb != null) {
                // given the requested time get 2 records, 1 before
                // and 1 after
                ugrdi = windDb.getPrevRecordForType(tstamp, "ugrd");
                // The wind database is also asked for the wave and current types, so one wind file
                // can feed the wave and current outputs as well.
                ugrdiAfter = windDb.getNextRecordForType(tstamp, "ugrd");

                vgrdi = windDb.getPrevRecordForType(tstamp, "vgrd");
                vgrdiAfter = windDb.getNextRecordForType(tstamp, "vgrd");
                
                var180i = windDb.getPrevRecordForType(tstamp, "var180");
                var180iAfter = windDb.getNextRecordForType(tstamp, "var180");

                prmsli = windDb.getPrevRecordForType(tstamp, "prmsl");
                prmsliAfter = windDb.getNextRecordForType(tstamp, "prmsl");

                apcpi = windDb.getPrevRecordForType(tstamp, "apcp");
                apcpiAfter = windDb.getNextRecordForType(tstamp, "apcp");

                // Precipitation records are rescaled by these lengths below, through factors of 1
                // / duration; for example a duration of 6 turns an amount of 12 into 2.
                durationBefore = windDb.getAPCPDuration(apcpi);
                durationAfter = windDb.getAPCPDuration(apcpiAfter);

                tcdci = windDb.getPrevRecordForType(tstamp, "tcdc");
                tcdciAfter = windDb.getNextRecordForType(tstamp, "tcdc");
                
                tmpi = windDb.getPrevRecordForType(tstamp, "tmp");
                tmpiAfter = windDb.getNextRecordForType(tstamp, "tmp");
                
                // seastate records
                htsgwi = windDb.getPrevRecordForType(tstamp, "htsgw");
                htsgwiAfter = windDb.getNextRecordForType(tstamp, "htsgw");
                
                wvdiri = windDb.getPrevRecordForType(tstamp, "wvdir");
                wvdiriAfter = windDb.getNextRecordForType(tstamp, "wvdir");

                wvperi = windDb.getPrevRecordForType(tstamp, "wvper");
                wvperiAfter = windDb.getNextRecordForType(tstamp, "wvper");

                swdiri = windDb.getPrevRecordForType(tstamp, "swdir");
                swdiriAfter = windDb.getNextRecordForType(tstamp, "swdir");
                
                capei = windDb.getPrevRecordForType(tstamp, "cape");
                capeiAfter = windDb.getNextRecordForType(tstamp, "cape");

                hgti = windDb.getPrevRecordForType(tstamp, "hgt");
                hgtiAfter = windDb.getNextRecordForType(tstamp, "hgt");
                
                dswrfi = windDb.getPrevRecordForType(tstamp, "dswrf");
                dswrfiAfter = windDb.getNextRecordForType(tstamp, "dswrf");

                uogrdi = windDb.getPrevRecordForType(tstamp, "uogrd");
                uogrdiAfter = windDb.getNextRecordForType(tstamp, "uogrd");

                vogrdi = windDb.getPrevRecordForType(tstamp, "vogrd");
                vogrdiAfter = windDb.getNextRecordForType(tstamp, "vogrd");
                
            } else {
                return;
            }
        } else
            // seastate grib
            if (seaDb != null) {

            // seastate records
            htsgwi = seaDb.getPrevRecordForType(tstamp, "htsgw");
            // On this path only the four wave variables get ids, so wind, pressure, cloud,
            // temperature and current fields stay 0.
            htsgwiAfter = seaDb.getNextRecordForType(tstamp, "htsgw");

            wvdiri = seaDb.getPrevRecordForType(tstamp, "wvdir");
            wvdiriAfter = seaDb.getNextRecordForType(tstamp, "wvdir");

            wvperi = seaDb.getPrevRecordForType(tstamp, "wvper");
            wvperiAfter = seaDb.getNextRecordForType(tstamp, "wvper");

            swdiri = seaDb.getPrevRecordForType(tstamp, "swdir");
            swdiriAfter = seaDb.getNextRecordForType(tstamp, "swdir");

        } else {
            return;

        }

        // u without v
        if (ugrdi > 0 && vgrdi == 0) {
            // A u record without a matching v record cannot give wind components, so construction
            // stops here.
            Log.w(TAG, "Grib File must be corrupt");
            return;
        }

        // Construction stops, leaving every value at 0, when each group in this test has at least
        // one zero id; a single group with both ids set is enough to continue.
        if ((ugrdi == 0 || vgrdi == 0 || ugrdiAfter == 0 || vgrdiAfter == 0) && (htsgwi == 0 || htsgwiAfter == 0) && (uogrdi == 0 || uogrdiAfter == 0) && (htsgwi == 0 || swdiriAfter == 0) && (wvdiri == 0 || wvdiriAfter == 0) && (swdiri == 0 || swdiriAfter == 0)) {

            // there is no before and after records
            return;
        }

        float ugrdvalues[] = null;
        float vgrdvalues[] = null;
        float var180values[] = null;
        float prmslvalues[] = null;
        float tcdcvalues[] = null;
        float tmpvalues[] = null;
        float capevalues[] = null;
        float hgtvalues[] = null;
        float dswrfvalues[] = null;
        float apcpvalues[] = null;

        // Wind grid coordinates as interleaved lon, lat pairs: point k has its longitude at index
        // 2k and its latitude at 2k + 1, which is why every value array below is read at a
        // coordinate index divided by 2.
        double ugrdcoords[] = null;

        int gNY_ugrd = 0;
        int gNX_ugrd = 0;

        // Per-point wind speed and direction derived from the u and v grids; their length lenV
        // comes from the record's value count so the loop below fits them.
        double[] uspeed;
        double[] udir;

        // waves data
        float htsgwvalues[] = null;
        float wvdirvalues[] = null;
        float wvpervalues[] = null;
        float swdirvalues[] = null;
        double htsgwcoords[] = null;

        int gNY_htsgw = 0;
        int gNX_htsgw = 0;

        // currents data
        float uogrdvalues[] = null;
        float vogrdvalues[] = null;
        double uogrdcoords[] = null;

        int gNY_uogrd = 0;
        int gNX_uogrd = 0;

        // rectangular region
        double btLat = 0;
        double topLat = 0;
        double lftLon = 0;
        double rgtLon = 0;
        // True when latitudes fall along the array, i.e. the first point's latitude is above the
        // last point's; the wind scan below uses it to know which way rows run.
        boolean desc = false;

        // Wind grib
        if (ugrdi > 0 && ugrdiAfter > 0) {
            ugrdcoords = getWrappedGridCoords(tstamp, ugrdi, ugrdiAfter);

            gNY_ugrd = getGridNY2(tstamp, ugrdi, ugrdiAfter);

            gNX_ugrd = getGridNX2(tstamp, ugrdi, ugrdiAfter);
        }

        // lenV stays 0 without a complete u pair, which gives zero-length arrays and skips all
        // wind work below.
        int lenV = 0;
        if (ugrdi > 0 && ugrdiAfter > 0) {
            lenV = getValuesCount(tstamp, ugrdi, ugrdiAfter);
        }

        // An allocation failure on a large grid ends construction here, leaving all fields at 0.
        try {
            // arrays for POWER and DIR values
            uspeed = new double[lenV];
            udir = new double[lenV];

        } catch (OutOfMemoryError e) {
            Log.e("Grib", "OutOfMemoryError creating wgrd wpow ");
            return;
        }

        // get ugrd values
        if (ugrdi > 0 && ugrdiAfter > 0) {

            // U
            ugrdvalues = interpolateValues(tstamp, ugrdi, ugrdiAfter, true, 10000f, 0f);

            // V
            vgrdvalues = interpolateValues(tstamp, vgrdi, vgrdiAfter, true, 10000f, 0f);

            // wind direction and speed for each grid point
            for (int ii = 0; ii < lenV; ii++) {

                // atan2(u, v) gives the bearing from the v axis toward the u axis, and adding π
                // turns it half a turn, so udir lies in 0..2π. Example: u = 3, v = 0 gives π/2,
                // plus π is 3π/2.
                double u1 = ugrdvalues[ii];
                double v1 = vgrdvalues[ii];

                udir[ii] = Math.atan2(u1, v1) + Math.PI;
                // Magnitude of the two components, e.g. u = 3, v = 4 gives 5.
                uspeed[ii] = Math.sqrt(u1 * u1 + v1 * v1);
            }

        } // end if ugrd

        // get var180 values
        if (var180i > 0 && var180iAfter > 0) {

            // These values pass through without any threshold replacement; they are converted and
            // rounded only when sampled below.
            var180values = interpolateValues(tstamp, var180i, var180iAfter, false, 0f, 0f);

        } // end if var180

        // get prmslvalues
        if (prmsli > 0 && prmsliAfter > 0) {

            // Pressure is taken without any threshold; it is divided by 100 only when sampled
            // below.
            prmslvalues = interpolateValues(tstamp, prmsli, prmsliAfter, false, 0f, 0f);

        } // end if prmsl

        // get apcpvalues
        if (apcpi > 0 && apcpiAfter > 0) {

            // scale by the accumulation duration of each record
            float scaleBefore = (float) (1d / durationBefore);
            // Each record gets its own factor, so two records with different accumulation lengths
            // are both rescaled before blending; after scaling, values above 1000 become 0.
            float scaleAfter = (float) (1d / durationAfter);

            apcpvalues = interpolateScaled(tstamp, apcpi, apcpiAfter, scaleBefore,
                    scaleAfter, true, 1000f, 0f);

        } // end if apcp

        // get tcdcvalues
        if (tcdci > 0 && tcdciAfter > 0) {

            // Values above 1000 are replaced by 0 before sampling.
            tcdcvalues = interpolateValues(tstamp, tcdci, tcdciAfter, true, 1000f, 0f);

        } // end if tcdc
        
        // get tmpvalues
        if (tmpi > 0 && tmpiAfter > 0) {

            // The temperature grid is still in kelvin here; values above 1000 become 0, and the
            // conversion to Celsius happens per corner during sampling.
            tmpvalues = interpolateValues(tstamp, tmpi, tmpiAfter, true, 1000f, 0f);

        } // end if tmpc
        
        // get cape
        if (capei > 0 && capeiAfter > 0) {

            capevalues = interpolateValues(tstamp, capei, capeiAfter, true, 1000f, 0f);

        } // end if capec

        // get height
        if (hgti > 0 && hgtiAfter > 0) {

            // No threshold is applied to the hgt grid, and none to the dswrf grid below.
            hgtvalues = interpolateValues(tstamp, hgti, hgtiAfter, false, 0f, 0f);

        } // end if hgtc
        
        // get Downward Short Wave Radiation Flux
        if (dswrfi > 0 && dswrfiAfter > 0) {

            dswrfvalues = interpolateValues(tstamp, dswrfi, dswrfiAfter, false, 0f, 0f);

        } // end if dswrfiAfter

        if (htsgwi > 0 && htsgwiAfter > 0) {
            // Heights above 100 become 0. Times for the blend come from the database that is open.
            htsgwvalues = interpolateValuesFlagged(tstamp, htsgwi, htsgwiAfter, true, 100f, 0f, isSea);

            int dlng_htsgwvalues = htsgwvalues.length;

            // get coords for those values
            htsgwcoords = getWrappedGridCoords(tstamp, htsgwi, htsgwiAfter);

            // htsgw number of rows
            gNY_htsgw = getGridNY2(tstamp, htsgwi, htsgwiAfter);
            // waves number of columns
            gNX_htsgw = getGridNX2(tstamp, htsgwi, htsgwiAfter);

        } // end if waves

        // Wave direction, wave period and swell direction are sampled on the grid located from
        // htsgw, so without an htsgw pair these arrays are filled but never read.
        if (wvdiri > 0 && wvdiriAfter > 0) {
            wvdirvalues = interpolateValuesFlagged(tstamp, wvdiri, wvdiriAfter, true,
            1000f, 0f, isSea);
        } // end if waves
        
        if (wvperi > 0 && wvperiAfter > 0) {
            wvpervalues = interpolateValuesFlagged(tstamp, wvperi, wvperiAfter, true,
            1000f, 0f, isSea);
        } // end if waves
        
        if (swdiri > 0 && swdiriAfter > 0) {
            swdirvalues = interpolateValuesFlagged(tstamp, swdiri, swdiriAfter, true,
                    1000f, 0f, isSea);
        } // end if waves

        // get uogrdvalues
        if (uogrdi > 0) {
            // 1000 is the flag for land

            uogrdvalues = interpolateValues(tstamp, uogrdi, uogrdiAfter, true, 1000f, 1000f);

            // Threshold and replacement are both 1000 here, so any value above 1000 is capped to
            // exactly 1000, the land mark that smoothCurrentGrid and the current sampling test
            // for.
            vogrdvalues = interpolateValues(tstamp, vogrdi, vogrdiAfter, true, 1000f, 1000f);
            
            if (uogrdvalues != null) {
                int dlng_uogrdvalues = uogrdvalues.length;

                // Current coordinates are built from the u record alone, using regular steps for
                // recognised grids instead of getWrappedGridCoords.
                uogrdcoords = buildGridCoords(uogrdi, dlng_uogrdvalues);

                gNY_uogrd = getGridNY2(tstamp, uogrdi, uogrdiAfter);

                gNX_uogrd = getGridNX2(tstamp, uogrdi, uogrdiAfter);

                // Both components are smoothed over the length of the u grid, and the returned
                // arrays replace the interpolated ones.
                uogrdvalues = smoothCurrentGrid(uogrdi, uogrdvalues, dlng_uogrdvalues);
                vogrdvalues = smoothCurrentGrid(vogrdi, vogrdvalues, dlng_uogrdvalues);
            }
        }

        // The first grid with a non-zero size decides the bounds; for N points the last pair sits
        // at index 2N - 2 (lon) and 2N - 1 (lat).
        if (gNY_ugrd * gNX_ugrd > 0) {
            // wind grid
            btLat = Math.min(ugrdcoords[1], ugrdcoords[(2 * gNX_ugrd * gNY_ugrd) - 1]);
            topLat = Math.max(ugrdcoords[1], ugrdcoords[(2 * gNX_ugrd * gNY_ugrd) - 1]);
            // Left and right longitudes come from the first and last points; the shift below then
            // moves, for example, lon = -5 to 355 for a grid spanning 0..359.5, so the strict
            // bounds test can match.
            lftLon = ugrdcoords[0];
            rgtLon = ugrdcoords[(2 * gNX_ugrd * gNY_ugrd) - 2];
            desc = ugrdcoords[1] > ugrdcoords[(2 * gNX_ugrd * gNY_ugrd) - 1];
            // grid in 0..360 longitudes, shift a western longitude
            if (lftLon >= 0 && rgtLon >= 180 && lon < 0)
                lon += 360d;

        } else if (gNY_htsgw * gNX_htsgw > 0) {
            // waves grid
            btLat = Math.min(htsgwcoords[1], htsgwcoords[(2 * gNX_htsgw * gNY_htsgw) - 1]);
            // Same bounds rule, applied to the wave coordinates; it is used only when there is no
            // wind grid.
            topLat = Math.max(htsgwcoords[1], htsgwcoords[(2 * gNX_htsgw * gNY_htsgw) - 1]);
            lftLon = htsgwcoords[0];
            rgtLon = htsgwcoords[(2 * gNX_htsgw * gNY_htsgw) - 2];
            desc = htsgwcoords[1] > htsgwcoords[(2 * gNX_htsgw * gNY_htsgw) - 1];
            // grid in 0..360 longitudes, shift a western longitude
            if (lftLon >= 0 && rgtLon >= 180 && lon < 0)
                lon += 360d;

        } else if (gNY_uogrd * gNX_uogrd > 0) {
            // uogrd grid
            btLat = Math.min(uogrdcoords[1], uogrdcoords[(2 * gNX_uogrd * gNY_uogrd) - 1]);
            // Same bounds rule for the current coordinates, used only when neither a wind nor a
            // wave grid exists.
            topLat = Math.max(uogrdcoords[1], uogrdcoords[(2 * gNX_uogrd * gNY_uogrd) - 1]);
            lftLon = uogrdcoords[0];
            rgtLon = uogrdcoords[(2 * gNX_uogrd * gNY_uogrd) - 2];
            desc = uogrdcoords[1] > uogrdcoords[(2 * gNX_uogrd * gNY_uogrd) - 1];
            // grid in 0..360 longitudes, shift a western longitude
            if (lftLon >= 0 && rgtLon >= 180 && lon < 0)
                lon += 360d;

        }

        // wind grid: indexes (into the lon, lat pairs) of the 4 points around
        // the position and the longitude weights of the upper and lower rows
        int o11i = 0;
        int o12i = 0;
        int o21i = 0;
        int o22i = 0;
        double right = 0d;
        double rleft = 0d;

        // same for the waves grid
        int wo11i = 0;
        int wo12i = 0;
        int wo21i = 0;
        int wo22i = 0;
        double wRight = 0d;
        double wLeft = 0d;

        // same for the currents grid
        int co11i = 0;
        int co12i = 0;
        int co21i = 0;
        int co22i = 0;
        double cRight = 0d;
        double cLeft = 0d;

        // outside the grid all indexes and weights stay 0
        if (lat > btLat && lat < topLat && lon > lftLon && lon < rgtLon) {

            if (gNY_ugrd * gNX_ugrd > 0) {

                // walk the lon, lat pairs until both lon and lat are passed
                int ip2 = -2;
                // The scan stops at the first point in array order whose longitude is at or east
                // of lon and whose latitude has reached lat in the row direction; ip2 is that
                // point's longitude index. The guard stops at the last point, so ip2 never passes
                // 2N - 2.
                double llonx0 = ugrdcoords[0];
                double llaty0 = ugrdcoords[1];
                while (llonx0 < lon || (desc ? llaty0 > lat : llaty0 < lat)) {
                    int ctr = ip2 + 2;
                    if (ctr >= gNY_ugrd * 2 * gNX_ugrd - 2) {
                        ip2 = ctr;
                        break;
                    }
                    llonx0 = ugrdcoords[ctr];
                    llaty0 = ugrdcoords[ctr + 1];
                    ip2 = ctr;
                }

                // [o11] [o12]
                // [o21] [o22]
                o11i = Math.min(2 * gNX_ugrd * gNY_ugrd - 1, Math.max(0, ip2 - (gNX_ugrd + 1) * 2));
                o12i = Math.min(2 * gNX_ugrd * gNY_ugrd - 1, Math.max(0, ip2 - gNX_ugrd * 2));
                o21i = Math.min(2 * gNX_ugrd * gNY_ugrd - 1, Math.max(0, ip2 - 2));
                o22i = Math.min(2 * gNX_ugrd * gNY_ugrd - 1, Math.max(0, ip2));

                double llon_o11i = ugrdcoords[o11i];
                double llon_o21i = ugrdcoords[o21i];
                double llon_o12i = ugrdcoords[o12i];
                double llon_o22i = ugrdcoords[o22i];

                // right is the fraction of the way from o11 to o12 in longitude along the earlier
                // row, and rleft the same along the found row; lon = 5.25 between 5.0 and 5.5
                // gives 0.5.
                right = (lon - llon_o11i) / (llon_o12i - llon_o11i);

                rleft = (lon - llon_o21i) / (llon_o22i - llon_o21i);

            } // end ugrd

            // waves
            if (gNX_htsgw > 0 && gNY_htsgw > 0) {

                // The wave grid keeps its own row direction, independent of desc, which came from
                // whichever grid set the bounds.
                boolean wavesDesc = htsgwcoords[1] > htsgwcoords[gNX_htsgw * 2 * gNY_htsgw - 1];

                int ip2 = -2;
                double llonx0 = htsgwcoords[0];
                double llaty0 = htsgwcoords[1];
                // Same scan as for the wind grid, over the wave coordinates.
                while (llonx0 < lon || (wavesDesc ? llaty0 > lat : llaty0 < lat)) {
                    int ctr = ip2 + 2;
                    if (ctr >= gNY_htsgw * 2 * gNX_htsgw - 2) {
                        ip2 = ctr;
                        break;
                    }
                    llonx0 = htsgwcoords[ctr];
                    llaty0 = htsgwcoords[ctr + 1];
                    ip2 = ctr;
                }

                // Same corner layout as o11i..o22i, for the wave grid.
                wo11i = Math.min(gNX_htsgw * gNY_htsgw * 2 - 1, Math.max(0, ip2 - (gNX_htsgw + 1) * 2));
                wo12i = Math.min(gNX_htsgw * gNY_htsgw * 2 - 1, Math.max(0, ip2 - gNX_htsgw * 2));
                wo21i = Math.min(gNX_htsgw * gNY_htsgw * 2 - 1, Math.max(0, ip2 - 2));
                wo22i = Math.min(gNX_htsgw * gNY_htsgw * 2 - 1, Math.max(0, ip2));

                double llon_o11i = htsgwcoords[wo11i];
                double llon_o21i = htsgwcoords[wo21i];
                double llon_o12i = htsgwcoords[wo12i];
                double llon_o22i = htsgwcoords[wo22i];

                // wRight weights the earlier row and wLeft the found row, as right and rleft do
                // for wind.
                wRight = (lon - llon_o11i) / (llon_o12i - llon_o11i);

                wLeft = (lon - llon_o21i) / (llon_o22i - llon_o21i);

            } // end if htsgw

            // currents
            if (gNX_uogrd > 0 && gNY_uogrd > 0) {

                // The current grid likewise keeps its own row direction.
                boolean currentsDesc = uogrdcoords[1] > uogrdcoords[gNX_uogrd * 2 * gNY_uogrd - 1];

                int ip2 = -2;
                double llonx0 = uogrdcoords[0];
                double llaty0 = uogrdcoords[1];
                // Same scan again, over the coordinates built by buildGridCoords.
                while (llonx0 < lon || (currentsDesc ? llaty0 > lat : llaty0 < lat)) {
                    int ctr = ip2 + 2;
                    if (ctr >= gNY_uogrd * 2 * gNX_uogrd - 2) {
                        ip2 = ctr;
                        break;
                    }
                    llonx0 = uogrdcoords[ctr];
                    llaty0 = uogrdcoords[ctr + 1];
                    ip2 = ctr;
                }

                // Same corner layout, for the current grid.
                co11i = Math.min(gNX_uogrd * gNY_uogrd * 2 - 1, Math.max(0, ip2 - (gNX_uogrd + 1) * 2));
                co12i = Math.min(gNX_uogrd * gNY_uogrd * 2 - 1, Math.max(0, ip2 - gNX_uogrd * 2));
                co21i = Math.min(gNX_uogrd * gNY_uogrd * 2 - 1, Math.max(0, ip2 - 2));
                co22i = Math.min(gNX_uogrd * gNY_uogrd * 2 - 1, Math.max(0, ip2));

                double llon_o11i = uogrdcoords[co11i];
                double llon_o21i = uogrdcoords[co21i];
                double llon_o12i = uogrdcoords[co12i];
                double llon_o22i = uogrdcoords[co22i];

                // cRight and cLeft weight the earlier and the found row of the current grid.
                cRight = (lon - llon_o11i) / (llon_o12i - llon_o11i);

                cLeft = (lon - llon_o21i) / (llon_o22i - llon_o21i);

            } // end if uogrd
        }

        // Every sample below blends four corners the same way: first along each row with its
        // longitude weight, then between the two rows by (lat - lat11) / (lat21 - lat11). Example:
        // corners 10 and 12 on the earlier row, 14 and 18 on the found row, both longitude weights
        // 0.5 and a latitude fraction of 0.25 give 11 and 16, then 11 + (16 - 11) * 0.25 = 12.25.
        try {

            // temperature
            if (gNY_ugrd * gNX_ugrd > 0 && tmpvalues != null) {

                // Kelvin to Celsius
                double tmp11 = tmpvalues[o11i / 2] - 273.15d;
                // The kelvin offset for the right-hand corners tmp12 and tmp22 is subtracted
                // inside the blend below, so every corner ends in Celsius, e.g. 283.15 becomes 10.
                float tmp12 = tmpvalues[o12i / 2];
                double tmp21 = tmpvalues[o21i / 2] - 273.15d;
                float tmp22 = tmpvalues[o22i / 2];

                double airTempTop = tmp11 + (tmp12 - 273.15d - tmp11) * right;
                double lat11 = ugrdcoords[o11i + 1];
                airTemp = airTempTop + (tmp21 + (tmp22 - 273.15d - tmp21) * rleft - airTempTop) * (lat - lat11) / (ugrdcoords[o21i + 1] - lat11);
            } // end if airtmpc

            // Wind is sampled only with a wind grid (lenV > 0); an index outside the arrays zeroes
            // speed and direction without ending construction.
            if (lenV > 0) {
                try {
                    // Per-point speed and direction are turned back into two components with sin
                    // and cos, and each component is blended on its own, so opposite directions at
                    // neighbouring points partly cancel instead of their angles being averaged.
                    double wU = uspeed[o11i / 2] * Math.sin(udir[o11i / 2]);
                    double wU2 = uspeed[o12i / 2] * Math.sin(udir[o12i / 2]);
                    double wV = uspeed[o21i / 2] * Math.sin(udir[o21i / 2]);
                    double wV2 = uspeed[o22i / 2] * Math.sin(udir[o22i / 2]);

                    // compute for components
                    double wUv1 = wU + (wU2 - wU) * right;
                    double lat11 = ugrdcoords[o11i + 1];
                    wpowU = wUv1 + (wV + (wV2 - wV) * rleft - wUv1) * (lat - lat11) / (ugrdcoords[o21i + 1] - lat11);

                    wU = uspeed[o11i / 2] * Math.cos(udir[o11i / 2]);
                    wU2 = uspeed[o12i / 2] * Math.cos(udir[o12i / 2]);
                    wV = uspeed[o21i / 2] * Math.cos(udir[o21i / 2]);
                    wV2 = uspeed[o22i / 2] * Math.cos(udir[o22i / 2]);

                    // compute for components
                    double wVv1 = wU + (wU2 - wU) * right;
                    lat11 = ugrdcoords[o11i + 1];
                    wpowV = wVv1 + (wV + (wV2 - wV) * rleft - wVv1) * (lat - lat11) / (ugrdcoords[o21i + 1] - lat11);

                    // speed in knots from m/s
                    wpow = Math.sqrt(wpowU * wpowU + wpowV * wpowV) * 3600d / 1852d;

                    // Direction in whole degrees from the blended components, with the quadrant
                    // choosing the offset so the result lies in 0..360. Example: wpowU = 1, wpowV
                    // = 1 gives 45; wpowU = -1, wpowV = 1 gives -45 + 360 = 315; wpowU = 1, wpowV
                    // = -1 gives -45 + 180 = 135. Both zero give NaN, which the int cast turns
                    // into 0.
                    wgrd = 0d;
                    if (wpowU >= 0 && wpowV >= 0) {

                        wgrd = (int) (Math.atan(wpowU / wpowV) * 180d / Math.PI);

                    } else if (wpowU >= 0 && wpowV < 0) {

                        wgrd = (int) (Math.atan(wpowU / wpowV) * 180d / Math.PI + 180d);

                    } else if (wpowU <= 0 && wpowV < 0) {

                        wgrd = (int) (Math.atan(wpowU / wpowV) * 180d / Math.PI + 180d);

                    } else if (wpowU <= 0 && wpowV >= 0) {

                        wgrd = (int) (Math.atan(wpowU / wpowV) * 180d / Math.PI + 360d);

                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    wpow = 0d;
                    wgrd = 0d;
                }
            }
            
            // Gust corners are converted to knots before the blend, and the result is rounded to a
            // whole number.
            if (var180values != null) {
                try {
                    // in knots
                    double wust = var180values[o11i / 2] * 3600d / 1852d;
                    double wu2 = var180values[o12i / 2] * 3600d / 1852d;
                    double wv = var180values[o21i / 2] * 3600d / 1852d;
                    double wv2 = var180values[o22i / 2] * 3600d / 1852d;

                    double gustTop = wust + (wu2 - wust) * right;
                    double lat11 = ugrdcoords[o11i + 1];
                    gust = Math.round(gustTop + (wv + (wv2 - wv) * rleft - gustTop) * (lat - lat11) / (ugrdcoords[o21i + 1] - lat11));
                } catch (ArrayIndexOutOfBoundsException e) {
                    gust = 0d;
                }
            } // end var180
            
            // Each pressure corner is divided by 100 and the blend is rounded, e.g. 101325 gives
            // 1013.25 and then 1013.
            if (prmslvalues != null) {
                try {
                    // millibars (hPa)
                    double pres = prmslvalues[o11i / 2] / 100f;
                    double pres2 = prmslvalues[o12i / 2] / 100f;
                    double pres21 = prmslvalues[o21i / 2] / 100f;
                    double pres22 = prmslvalues[o22i / 2] / 100f;

                    double presTop = pres + (pres2 - pres) * right;
                    double lat11 = ugrdcoords[o11i + 1];
                    prmsl = Math.round(presTop + (pres21 + (pres22 - pres21) * rleft - presTop) * (lat - lat11) / (ugrdcoords[o21i + 1] - lat11));
                } catch (ArrayIndexOutOfBoundsException e) {
                    prmsl = 0d;
                }
            } // end prmsl
            
            // Cloud values are blended with the wind grid's corners and weights, without rounding.
            if (tcdcvalues != null) {
                try {
                    double temp = tcdcvalues[o11i / 2];
                    double temp2 = tcdcvalues[o12i / 2];
                    double temp21 = tcdcvalues[o21i / 2];
                    double temp22 = tcdcvalues[o22i / 2];

                    double tempTop = temp + (temp2 - temp) * right;
                    double lat11 = ugrdcoords[o11i + 1];
                    tcdc = tempTop + (temp21 + (temp22 - temp21) * rleft - tempTop) * (lat - lat11) / (ugrdcoords[o21i + 1] - lat11);
                } catch (ArrayIndexOutOfBoundsException e) {
                    tcdc = 0d;
                }
            } // end tcdc
            
            // Precipitation, already rescaled by each record's duration, is blended and rounded to
            // a whole number.
            if (apcpvalues != null) {
                try {
                    double temp = apcpvalues[o11i / 2];
                    double temp2 = apcpvalues[o12i / 2];
                    double temp21 = apcpvalues[o21i / 2];
                    double temp22 = apcpvalues[o22i / 2];

                    double tempTop = temp + (temp2 - temp) * right;
                    double lat11 = ugrdcoords[o11i + 1];
                    apcp = Math.round(tempTop + (temp21 + (temp22 - temp21) * rleft - tempTop) * (lat - lat11) / (ugrdcoords[o21i + 1] - lat11));
                } catch (ArrayIndexOutOfBoundsException e) {
                    apcp = 0d;
                }
            } // end apcp
            
            // cape, hgt and dswrf below use the same wind-grid blend with no unit change and no
            // rounding.
            if (capevalues != null) {
                try {
                    double temp = capevalues[o11i / 2];
                    double temp2 = capevalues[o12i / 2];
                    double temp21 = capevalues[o21i / 2];
                    double temp22 = capevalues[o22i / 2];

                    double tempTop = temp + (temp2 - temp) * right;
                    double lat11 = ugrdcoords[o11i + 1];
                    cape = tempTop + (temp21 + (temp22 - temp21) * rleft - tempTop) * (lat - lat11) / (ugrdcoords[o21i + 1] - lat11);
                } catch (ArrayIndexOutOfBoundsException e) {
                    cape = 0d;
                }
            } // end capec
            
            if (hgtvalues != null) {
                try {
                    double temp = hgtvalues[o11i / 2];
                    double temp2 = hgtvalues[o12i / 2];
                    double temp21 = hgtvalues[o21i / 2];
                    double temp22 = hgtvalues[o22i / 2];

                    double tempTop = temp + (temp2 - temp) * right;
                    double lat11 = ugrdcoords[o11i + 1];
                    hgt500 = tempTop + (temp21 + (temp22 - temp21) * rleft - tempTop) * (lat - lat11) / (ugrdcoords[o21i + 1] - lat11);
                } catch (ArrayIndexOutOfBoundsException e) {
                    hgt500 = 0d;
                }
            } // end hgt
            
            if (dswrfvalues != null) {
                try {
                    double temp = dswrfvalues[o11i / 2];
                    double temp2 = dswrfvalues[o12i / 2];
                    double temp21 = dswrfvalues[o21i / 2];
                    double temp22 = dswrfvalues[o22i / 2];

                    double tempTop = temp + (temp2 - temp) * right;
                    double lat11 = ugrdcoords[o11i + 1];
                    dswrf = tempTop + (temp21 + (temp22 - temp21) * rleft - tempTop) * (lat - lat11) / (ugrdcoords[o21i + 1] - lat11);
                } catch (ArrayIndexOutOfBoundsException e) {
                    dswrf = 0d;
                }
            } // end dswrf

            // Each wave field is set to 0 before its sample, so a flagged corner or an index error
            // leaves exactly 0.
            htsgw = 0;
            if (htsgwvalues != null && gNX_htsgw > 0 && gNY_htsgw > 0) {
                try {
                    // 100 and more marks points without data
                    double temp = htsgwvalues[wo11i / 2];
                    double temp2 = htsgwvalues[wo12i / 2];
                    double temp21 = htsgwvalues[wo21i / 2];
                    double temp22 = htsgwvalues[wo22i / 2];
                    // Wave samples use the wave grid's corners wo11i..wo22i, its weights and the
                    // latitudes stored in htsgwcoords.
                    double wgrdLeft = temp + (temp2 - temp) * wRight;
                    double wgrdRight = temp21 + (temp22 - temp21) * wLeft;

                    // Blending only when all four corners are below 100 keeps a marked point out
                    // of the height; a single such corner leaves htsgw at 0.
                    if (temp < 100 && temp21 < 100 && temp2 < 100 && temp22 < 100) {
                        double lat11 = htsgwcoords[wo11i + 1];
                        htsgw = wgrdLeft + (wgrdRight - wgrdLeft) * (lat - lat11) / (htsgwcoords[wo21i + 1] - lat11);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    htsgw = 0;
                }
            } // end htsgw

            // interpolate for wave direction between grid points
            wvdir = 0d;
            if (wvdirvalues != null && gNX_htsgw > 0 && gNY_htsgw > 0) {
                try {
                    // 1000 and more marks points without data
                    double temp = wvdirvalues[wo11i / 2];
                    double temp2 = wvdirvalues[wo12i / 2];
                    double temp21 = wvdirvalues[wo21i / 2];
                    double temp22 = wvdirvalues[wo22i / 2];
                    double wgrdLeft = temp + (temp2 - temp) * wRight;
                    double wgrdRight = temp21 + (temp22 - temp21) * wLeft;

                    // Only a corner of 1000 or more blocks this blend; values above 1000 were
                    // already replaced by 0 in interpolateValuesFlagged.
                    if (temp < 1000 && temp21 < 1000 && temp2 < 1000 && temp22 < 1000) {
                        double lat11 = htsgwcoords[wo11i + 1];
                        wvdir = wgrdLeft + (wgrdRight - wgrdLeft) * (lat - lat11) / (htsgwcoords[wo21i + 1] - lat11);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    wvdir = 0d;
                }
            } // end wvdir

            // interpolate for wave period between grid points
            wvper = 0d;
            if (wvpervalues != null && gNX_htsgw > 0 && gNY_htsgw > 0) {
                try {
                    // 100 and more marks points without data
                    double temp = wvpervalues[wo11i / 2];
                    double temp2 = wvpervalues[wo12i / 2];
                    double temp21 = wvpervalues[wo21i / 2];
                    double temp22 = wvpervalues[wo22i / 2];
                    double wgrdLeft = temp + (temp2 - temp) * wRight;
                    double wgrdRight = temp21 + (temp22 - temp21) * wLeft;

                    if (temp < 100 && temp21 < 100 && temp2 < 100 && temp22 < 100) {
                        double lat11 = htsgwcoords[wo11i + 1];
                        wvper = wgrdLeft + (wgrdRight - wgrdLeft) * (lat - lat11) / (htsgwcoords[wo21i + 1] - lat11);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    wvper = 0d;
                }
            } // end wvper

            // interpolate for swell direction between grid points
            swdir = 0d;
            if (swdirvalues != null && gNX_htsgw > 0 && gNY_htsgw > 0) {
                try {
                    // 1000 and more marks points without data
                    double temp = swdirvalues[wo11i / 2];
                    double temp2 = swdirvalues[wo12i / 2];
                    double temp21 = swdirvalues[wo21i / 2];
                    double temp22 = swdirvalues[wo22i / 2];
                    double wgrdLeft = (temp2 - temp) * wRight + temp;
                    double wgrdRight = temp21 + (temp22 - temp21) * wLeft;

                    if (temp < 1000 && temp21 < 1000 && temp2 < 1000 && temp22 < 1000) {
                        double lat11 = htsgwcoords[wo11i + 1];
                        swdir = wgrdLeft + (wgrdRight - wgrdLeft) * (lat - lat11) / (htsgwcoords[wo21i + 1] - lat11);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    swdir = 0d;
                }
            } // end swdir

            // interpolate for currents
            if (uogrdvalues != null && vogrdvalues != null && gNY_uogrd * gNX_uogrd > 0) {
                try {
                    // Current corners use the current grid's own indexes and weights
                    // (co11i..co22i, cRight, cLeft).
                    double wU = uogrdvalues[co11i / 2];
                    double wU2 = uogrdvalues[co12i / 2];
                    double wV = uogrdvalues[co21i / 2];
                    double wV2 = uogrdvalues[co22i / 2];

                    // 1000 is the land flag
                    if (Math.abs(wU - 1000) < 0.01)
                        wU = 0;
                    if (Math.abs(wU2 - 1000) < 0.01)
                        wU2 = 0;
                    if (Math.abs(wV - 1000) < 0.01)
                        wV = 0;
                    if (Math.abs(wV2 - 1000) < 0.01)
                        wV2 = 0;

                    // compute for components
                    double wUv1 = wU + (wU2 - wU) * cRight;
                    double lat11 = uogrdcoords[co11i + 1];
                    double curU = wUv1 + (wV + (wV2 - wV) * cLeft - wUv1) * (lat - lat11) / (uogrdcoords[co21i + 1] - lat11);

                    // The same land handling and blend are repeated for the v component, reusing
                    // the same local variables.
                    wU = vogrdvalues[co11i / 2];
                    wU2 = vogrdvalues[co12i / 2];
                    wV = vogrdvalues[co21i / 2];
                    wV2 = vogrdvalues[co22i / 2];

                    if (Math.abs(wU - 1000) < 0.01)
                        wU = 0;
                    if (Math.abs(wU2 - 1000) < 0.01)
                        wU2 = 0;
                    if (Math.abs(wV - 1000) < 0.01)
                        wV = 0;
                    if (Math.abs(wV2 - 1000) < 0.01)
                        wV2 = 0;

                    // compute for components
                    double wVv1 = wU + (wU2 - wU) * cRight;
                    lat11 = uogrdcoords[co11i + 1];
                    double curV = wVv1 + (wV + (wV2 - wV) * cLeft - wVv1) * (lat - lat11) / (uogrdcoords[co21i + 1] - lat11);

                    // Magnitude = √( (u*u) + (v*v) )
                    curSpeed = Math.sqrt(curU * curU + curV * curV);

                    // compute dir
                    curDir = 0d;
                    // Direction follows the same quadrant rule as wind direction, e.g. curU = 0.3,
                    // curV = -0.3 gives -45 + 180 = 135; curSpeed gets no knot conversion, unlike
                    // wind speed.
                    if (curU >= 0 && curV >= 0) {
                        curDir = (int) (Math.atan(curU / curV) * 180d / Math.PI);

                    } else if (curU >= 0 && curV < 0) {

                        curDir = (int) (Math.atan(curU / curV) * 180d / Math.PI + 180d);

                    } else if (curU <= 0 && curV < 0) {

                        curDir = (int) (Math.atan(curU / curV) * 180d / Math.PI + 180d);

                    } else if (curU <= 0 && curV >= 0) {

                        curDir = (int) (Math.atan(curU / curV) * 180d / Math.PI + 360d);

                    } // end calc dir
                } catch (ArrayIndexOutOfBoundsException e) {
                    curSpeed = 0d;
                    curDir = 0d;
                }
            } // end uogrd

        } catch (ArrayIndexOutOfBoundsException e) {
            // Any other failure during sampling is only logged; fields set before it keep their
            // values and the later ones stay 0.
            Log.e(TAG, "" + e.getMessage());
            return;
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return;
        } // end try-catch

    }

    /**
     * Fills gaps in one current component grid, but only for files whose name after the last slash
     * starts with bsh_current_ and whose record reports center 255, subcenter 0 and table version
     * 3; any other grid comes back unchanged. The steps run in order: single interior gaps, whole
     * rows, whole columns, then every magnitude above 100 becomes the 1000 mark. Because the
     * caller caps values at 1000, a row or column sums to count * 1000 only when all of it is
     * 1000.
     */
    public final float[] smoothCurrentGrid(int grbid, float values[], int dlng_uogrdvalues) {

        GribRecord grec = null;
        try {
            grec = gribFile.getRecord(grbid);
        } catch (NoSuchElementException e) {
            Log.e(TAG, "NoSuchElementException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, NoSuchElementException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, IOException: " + e.getMessage());
        } catch (NoValidGribException e) {
            Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, NoValidGribException: " + e.getMessage());
        } catch (NotSupportedException e) {
            Log.e(TAG, "NotSupportedException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, NotSupportedException: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, OutOfMemoryError: " + e.getMessage());
        }

        File basePathPrefix = SailGribApp.getAppBasePath();

        // path of the grib file relative to the app base dir
        String relativePathSuffix = gribFileName.replaceFirst(basePathPrefix.getAbsolutePath(), "");

        // lastIndexOf gives -1 without a slash, so the name test then starts at index 0.
        int indSlash = relativePathSuffix.lastIndexOf("/");

        // The length check keeps the 12-character substring taken just after the slash inside the
        // string.
        if (grec.getPDS().getCenterId() == 255 && grec.getPDS().getSubcenterId() == 0
                && grec.getPDS().getTableVersion() == 3 && relativePathSuffix.length() >= indSlash + 13) {
            String ccf = relativePathSuffix.substring(indSlash + 1, indSlash + 13);
            if (ccf.equalsIgnoreCase("bsh_current_")) {

                // fill in holes in grid vector components
                for (int i = 1; i < dlng_uogrdvalues - 1; i++) {
                    // Example: 0.2, 1000, 0.4 becomes 0.2, 0.3, 0.4; a gap beside another gap is
                    // left for the row and column passes. Indexes run over the flat array, so the
                    // neighbours of a row's last point include the next row's first point.
                    if (values[i] == 1000) {
                        if (values[i - 1] < 1000 && values[i + 1] < 1000) {
                            values[i] = (values[i - 1] + values[i + 1]) / 2;
                        }
                    } // interior point is null
                } // end i grid point

                // check for entire rows of null grid values
                int gny = grec.getGDS().getGridNY();
                int gnx = grec.getGDS().getGridNX();
                // The first and last rows are never filled because each lacks a neighbour row on
                // one side; a filled row then serves as the upper neighbour of the next row
                // checked.
                for (int j = 1; j < gny - 1; j++) {
                    double countNulls = 0;
                    for (int i = 0; i < gnx; i++) {
                        countNulls += (double) values[j * gnx + i];
                    }
                    // avg of row above and below
                    if (countNulls == gnx * 1000) {
                        for (int i = 0; i < gnx; i++) {
                            values[j * gnx + i] = (values[(j - 1) * gnx + i] + values[(j + 1) * gnx + i]) / 2;
                        }
                    }
                } // end for j

                // Columns are handled the same way, averaging the columns on the left and right,
                // with the first and last columns skipped.
                for (int j = 1; j < gnx - 1; j++) {
                    double countNulls = 0;
                    for (int i = 0; i < gny; i++) {
                        countNulls += (double) values[i * gnx + j];
                    }
                    // avg of the neighbouring lines
                    if (countNulls == gny * 1000) {
                        for (int i = 0; i < gny; i++) {
                            values[i * gnx + j] = (values[i * gnx + j - 1] + values[i * gnx + j + 1]) / 2;
                        }
                    }
                } // end for j

                // values above 100 are land
                for (int i = 0; i < dlng_uogrdvalues; i++) {
                    // Anything above 100 in magnitude, including an average that mixed in the mark
                    // (0.2 and 1000 give 500.1), becomes the land mark again.
                    if (Math.abs(values[i]) > 100) {
                        values[i] = 1000;
                    }
                } // end for loop

                return values;
            }
        }

        return values;

    }
    
    /**
     * Returns lon, lat pairs for record grbid, replacing the record's coordinates with a regular
     * grid when the file name or grid step is recognised. Point i gets lon0 + (i % NX) * deltaX
     * and lat0 - ip * deltaY * (i / NX), so ip = 1 makes latitudes fall row by row and ip = -1
     * makes them rise. Example: NX = 3, steps of 0.25, i = 4 (row 1, column 1) and ip = -1 give
     * lon0 + 0.25 and lat0 + 0.25.
     */
    public final double[] buildGridCoords(int grbid, int dlng) {

        GribRecord grec = null;
        try {
            grec = gribFile.getRecord(grbid);
        } catch (NoSuchElementException e) {
            Log.e(TAG, "NoSuchElementException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, NoSuchElementException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, IOException: " + e.getMessage());
        } catch (NoValidGribException e) {
            Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, NoValidGribException: " + e.getMessage());
        } catch (NotSupportedException e) {
            Log.e(TAG, "NotSupportedException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, NotSupportedException: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, OutOfMemoryError: " + e.getMessage());
        }

        File basePathPrefix = SailGribApp.getAppBasePath();

        // path of the grib file relative to the app base dir
        String relativePathSuffix = gribFileName.replaceFirst(basePathPrefix.getAbsolutePath(), "");

        int indSlash = relativePathSuffix.lastIndexOf("/");

        // default: keep the coordinates of the grib record
        double deltaX = 1;
        double deltaY = 1;
        int ip = 1;

        boolean ibiFileMatch = false;
        // The myocean_ibi test needs 11 characters after the slash plus center 255, subcenter 0
        // and table version 2; it keeps ip = 1, so latitudes fall row by row.
        if (relativePathSuffix.length() >= indSlash + 12
                && relativePathSuffix.substring(indSlash + 1, indSlash + 12).equalsIgnoreCase("myocean_ibi")
                && grec.getPDS().getCenterId() == 255 && grec.getPDS().getSubcenterId() == 0
                && grec.getPDS().getTableVersion() == 2) {
            deltaY = 10d / 360d;
            deltaX = 10d / 360d;

            ibiFileMatch = true;
        }

        int centerV = grec.getPDS().getCenterId();
        int subCenter = grec.getPDS().getSubcenterId();
        int tableV = grec.getPDS().getTableVersion();

        // The step tests below run in order, and each match overwrites ip, deltaX and deltaY, so a
        // later match wins over an earlier one.
        boolean hrFileMatch = false;

        // test if the gridDX and gridDY params are 0.027
        if (centerV == 0 && subCenter == 0 && tableV == 0 && Math.abs(grec.getGDS().getGridDX() - 0.027) < 0.005 && Math.abs(grec.getGDS().getGridDY() - 0.027) < 0.005) {
            // ip = -1 builds latitudes that rise from the first point row by row.
            ip = -1;

            deltaX = 10d / 360d;
            deltaY = 10d / 360d;

            hrFileMatch = true;
        }

        boolean gfsQ3 = false;

        // test if the gridDX and gridDY params are 0.083
        if (centerV == 0 && subCenter == 0 && tableV == 0 && Math.abs(grec.getGDS().getGridDX() - 0.083) < 0.010 && Math.abs(grec.getGDS().getGridDY() - 0.083) < 0.010) {
            ip = -1;

            deltaX = 0.08333333333333333;
            deltaY = 0.08333333333333333;

            gfsQ3 = true;
        }

        boolean fnmoc = false;

        // test if the gridDX and gridDY params are 0.25
        if (centerV == 0 && subCenter == 0 && tableV == 0 && Math.abs(grec.getGDS().getGridDX() - 0.25) < 0.010 && Math.abs(grec.getGDS().getGridDY() - 0.25) < 0.010) {
            ip = -1;
            deltaX = 0.25;
            deltaY = 0.25;

            fnmoc = true;
        }

        boolean fnmocSlp = false;

        // test if the gridDX and gridDY params are 0.063
        if (centerV == 0 && subCenter == 0 && tableV == 0 && Math.abs(grec.getGDS().getGridDX() - 0.063) < 0.010 && Math.abs(grec.getGDS().getGridDY() - 0.063) < 0.010) {
            ip = -1;

            deltaX = 0.0625;
            deltaY = 0.0625;

            fnmocSlp = true;
        }

        boolean fnmocSlp2 = false;

        // test if the gridDX is 0.028 and gridDY is 0.017
        if (centerV == 0 && subCenter == 0 && tableV == 0 && Math.abs(grec.getGDS().getGridDX() - 0.028) < 0.002 && Math.abs(grec.getGDS().getGridDY() - 0.017) < 0.002) {
            ip = -1;

            deltaX = 0.02777778;
            deltaY = 0.016666672;

            fnmocSlp2 = true;
        }

        boolean isBSH = false;

        // BSH: the grid step comes from the grid bounds
        if (centerV == 255 && subCenter == 0 && tableV == 3 && relativePathSuffix.length() >= indSlash + 13) {
            int charIndex = indSlash + 1;
            int charIndex12 = indSlash + 13;

            String currentFN = relativePathSuffix.substring(charIndex, charIndex12);

            boolean bshFileMatch = currentFN.equalsIgnoreCase("bsh_current_");

            if (bshFileMatch) {

                double la1 = grec.getGDS().getGridLat1();
                double la2 = grec.getGDS().getGridLat2();

                double lo1 = grec.getGDS().getGridLon1();
                double lo2 = grec.getGDS().getGridLon2();

                int numDLat = grec.getGDS().getGridNY();
                int numDLon = grec.getGDS().getGridNX();

                // Steps come from the bounds over the point count minus one, with deltaY negated
                // so that, with ip = 1, rows move from la1 toward la2. Example: la1 = 50, la2 =
                // 56, NY = 4 give deltaY = -2, so each row is 2 degrees above the one before.
                // Math.max(1, n - 1) avoids dividing by zero for a single row or column.
                deltaY = -(la2 - la1) / Math.max(1, numDLat - 1);
                deltaX = (lo2 - lo1) / Math.max(1, numDLon - 1);

                isBSH = true;
            }
        }

        double[] ugrdcoords = null;
        // build the lon lat grid
        try {
            ugrdcoords = grec.getGridCoords();

            grec.getGDS().getGridNY();
            // number of columns
            int vNX_ugrd = grec.getGDS().getGridNX();

            // Without any recognised match, or when gribFileName has no slash, the record's
            // coordinates are returned as read.
            if (dlng > 0 && indSlash != -1) {
                for (int i = 0; i < dlng; i++) {
                    if (ibiFileMatch || hrFileMatch || gfsQ3 || fnmoc || fnmocSlp || fnmocSlp2 || isBSH) {
                        ugrdcoords[i * 2] = ugrdcoords[0] + (i % vNX_ugrd) * deltaX;
                        ugrdcoords[i * 2 + 1] = ugrdcoords[1] - ip * deltaY * (i / vNX_ugrd);
                    }
                }
            } // end there are requested values

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "NotSupportedException: " + e.getMessage(), e);

            log.error("Grib loadGrib, NotSupportedException: " + e.getMessage());
        } // end try

        return ugrdcoords;
    }

    /**
     * Returns lon, lat pairs for a before/after pair of records. With equal grid sizes the before
     * record's coordinates are used; otherwise the before record is kept unless the requested time
     * is later than the after record's time, and gNY and gNX follow that choice. Longitudes are
     * then wrapped for a grid that crosses 180.
     */
    public final double[] getWrappedGridCoords(long tstamp, int ugrdi, int ugrdiAfter) {

        double[] coords = null;
        GribRecord rug = null;
        GribRecord rugA;

        // Both reads share one try, so a failure on either leaves rug or rugA null and the method
        // returns null.
        try {
            rug = gribFile.getRecord(ugrdi);
            rugA = gribFile.getRecord(ugrdiAfter);
        } catch (NoSuchElementException e) {
            Log.e("com.sailgrib.paid.Grib", "NoSuchElementException: " + e.getMessage(), e);
            log.error("Grib GribDataPoint, NoSuchElementException: " + e.getMessage());
            rugA = null;
        } catch (IOException e) {
            Log.e("com.sailgrib.paid.Grib", "IOException: " + e.getMessage(), e);
            log.error("Grib GribDataPoint, IOException: " + e.getMessage());
            rugA = null;
        } catch (NoValidGribException e) {
            Log.e("com.sailgrib.paid.Grib", "NoValidGribException: " + e.getMessage(), e);
            log.error("Grib GribDataPoint, NoValidGribException: " + e.getMessage());
            rugA = null;
        } catch (NotSupportedException e) {
            Log.e("com.sailgrib.paid.Grib", "NotSupportedException: " + e.getMessage(), e);
            log.error("Grib GribDataPoint, NotSupportedException: " + e.getMessage());
            rugA = null;
        } catch (OutOfMemoryError e) {
            Log.e("com.sailgrib.paid.Grib", "OutOfMemoryError: " + e.getMessage(), e);
            log.error("Grib GribDataPoint, OutOfMemoryError: " + e.getMessage());
            rugA = null;
        } catch (Exception e) {
            Log.e("com.sailgrib.paid.Grib", "Exception: " + e.getMessage(), e);
            log.error("Grib GribDataPoint, Exception: " + e.getMessage());
            rugA = null;
        } // end try

        if (rug != null && rugA != null) {

            int gNY;
            int gNX;
            try {
                gNY = rug.getGDS().getGridNY();
                gNX = rug.getGDS().getGridNX();

                int vNY = rugA.getGDS().getGridNY();
                int vNX = rugA.getGDS().getGridNX();

                // Equal row and column counts are taken to mean the same layout, so the before
                // record's coordinates serve both.
                if (gNY == vNY && gNX == vNX) {

                    coords = rug.getGridCoords();

                } else {

                    // take the coordinates of the record closest to the
                    // requested time
                    long producedTime = rug.getTime().getTimeInMillis();

                    // The test reduces to tstamp <= after time; with the before record at 0 h and
                    // the after record at 6 h, a request at 7 h picks the after record.
                    if (tstamp - producedTime <= rugA.getTime().getTimeInMillis() - producedTime) {

                        coords = rug.getGridCoords();

                    } else {

                        coords = rugA.getGridCoords();
                        gNY = vNY;
                        gNX = vNX;

                    } // end ugrd closer

                } // end else
            } catch (NoSuchElementException e) {
                Log.e("Grib", "NoSuchElementException: " + e.getMessage());
                gNY = 0;
                gNX = 0;
            } catch (OutOfMemoryError e) {
                Log.e("Grib", "OutOfMemoryError getting coords ");
                return null;
            }

            // grid crossing the antimeridian: wrap longitudes to 0..360
            int lastLon = gNX * 2 * gNY - 2;
            if (coords[0] >= 0 && coords[lastLon] < 0) {
                for (int i = 0; i <= lastLon; i += 2) {
                    if (coords[i] <= 0) {
                        coords[i] += 360d;
                    }
                }
            }
        }

        return coords;
    }

    /**
     * Returns the value count of the before record unless the requested time is later than the
     * after record's time, then that of the after record. Any read failure gives 0, which the
     * constructor turns into empty wind arrays.
     */
    public final int getValuesCount(long tstamp, int ugrdi, int ugrdiAfter) {

        try {

            GribRecord rug = gribFile.getRecord(ugrdi);
            GribRecord rugA = gribFile.getRecord(ugrdiAfter);

            // use the record closest to the requested time
            long producedTime = rug.getTime().getTimeInMillis();

            long afterProducedTime = rugA.getTime().getTimeInMillis();

            if (tstamp - producedTime <= afterProducedTime - producedTime) {
                return rug.getValues().length;
            } else {
                return rugA.getValues().length;
            } // end ugrd closer

        } catch (NoSuchElementException e) {
            Log.e("com.sailgrib.paid.Grib", "NoSuchElementException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, NoSuchElementException: " + e.getMessage());
        } catch (IOException e) {
            Log.e("com.sailgrib.paid.Grib", "IOException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, IOException: " + e.getMessage());
        } catch (NoValidGribException e) {
            Log.e("com.sailgrib.paid.Grib", "NoValidGribException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, NoValidGribException: " + e.getMessage());
        } catch (NotSupportedException e) {
            Log.e("com.sailgrib.paid.Grib", "NotSupportedException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, NotSupportedException: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e("com.sailgrib.paid.Grib", "OutOfMemoryError: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, OutOfMemoryError: " + e.getMessage());
        } // end try

        return 0;
    } // end getValuesCount

    /**
     * Returns the row count from the GDS of record ugrdi; the after record must load too, and any
     * failure gives 0, which skips sampling on that grid.
     */
    public final int getGridNY2(long tstamp, int ugrdi, int ugrdiAfter) {

        try {

            GribRecord rug = gribFile.getRecord(ugrdi);
            GribRecord rugA = gribFile.getRecord(ugrdiAfter);

            long producedTime = rug.getTime().getTimeInMillis();

            long afterProducedTime = rugA.getTime().getTimeInMillis();

            if (tstamp - producedTime <= afterProducedTime - producedTime) {
                return rug.getGDS().getGridNY();
            } else {
                return rug.getGDS().getGridNY();
            } // end ugrd closer

        } catch (NoSuchElementException e) {
            Log.e(TAG, "NoSuchElementException: " + e.getMessage(), e);
            log.error(TAG + " NoSuchElementException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage(), e);
            log.error(TAG + " IOException: " + e.getMessage());
        } catch (NoValidGribException e) {
            Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);
            log.error(TAG + " NoValidGribException: " + e.getMessage());
        } catch (NotSupportedException e) {
            Log.e(TAG, "NotSupportedException: " + e.getMessage(), e);
            log.error(TAG + " NotSupportedException: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError: " + e.getMessage(), e);
            log.error(TAG + " OutOfMemoryError: " + e.getMessage());
        } catch (RuntimeException e) {
            Log.e(TAG, "RuntimeException: " + e.getMessage(), e);
            log.error(TAG + " RuntimeException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage(), e);
            log.error(TAG + " Exception: " + e.getMessage());
        } // end try

        return 0;

    } // end getGridNY2

    /**
     * Returns the column count from the GDS of record ugrdi under the same rules; 0 on any
     * failure.
     */
    public final int getGridNX2(long tstamp, int ugrdi, int ugrdiAfter) {

        try {

            GribRecord rug = gribFile.getRecord(ugrdi);
            GribRecord rugA = gribFile.getRecord(ugrdiAfter);

            long producedTime = rug.getTime().getTimeInMillis();

            long afterProducedTime = rugA.getTime().getTimeInMillis();

            if (tstamp - producedTime <= afterProducedTime - producedTime) {
                return rug.getGDS().getGridNX();
            } else {
                return rug.getGDS().getGridNX();
            } // end ugrd closer

        } catch (NoSuchElementException e) {
            Log.e("com.sailgrib.paid.Grib", "NoSuchElementException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, NoSuchElementException: " + e.getMessage());
        } catch (IOException e) {
            Log.e("com.sailgrib.paid.Grib", "IOException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, IOException: " + e.getMessage());
        } catch (NoValidGribException e) {
            Log.e("com.sailgrib.paid.Grib", "NoValidGribException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, NoValidGribException: " + e.getMessage());
        } catch (NotSupportedException e) {
            Log.e("com.sailgrib.paid.Grib", "NotSupportedException: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, NotSupportedException: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e("com.sailgrib.paid.Grib", "OutOfMemoryError: " + e.getMessage(), e);
            log.error("Grib CreateOverlay, OutOfMemoryError: " + e.getMessage());
        } // end try

        return 0;

    } // end getGridNX2

    // interpolate values such as precipitation which are scaled by the record duration
    public final float[] interpolateScaled(long tstamp, int p1i, int p2i, float scale1, float scale2, boolean scaleThreshold, float threshold, float scaledValue) {

        // Delegates with times from the wind database; scale1 applies to the before record and
        // scale2 to the after record.
        return interpolateRecords(tstamp, p1i, p2i, scale1, scale2, scaleThreshold, threshold, scaledValue, false);
    }

    /**
     * Each getter returns its field as the constructor left it; a field whose data was missing was
     * never assigned and reads 0.
     */
    public double getAirtmpc() {
        return airTemp;
    }

    public double getGustc() {
        return gust;
    }
    
    public double getPrmslc() {
        return prmsl;
    }
    
    public double getApcpc() {
        return apcp;
    }
    
    public double getTcdcc() {
        return tcdc;
    }
    
    public double getCapec() {
        return cape;
    }
    
    public double getHgt500c() {
        return hgt500;
    }
    
    public double getDswrfc() {
        return dswrf;
    }

    public double getWpowc() {
        return wpow;
    }
    
    public double getWpowcu() {
        return wpowU;
    }

    public double getWgrdc() {
        return wgrd;
    }

    public double getWpowcv() {
        return wpowV;
    }

    public double getHtsgwc() {
        return htsgw;
    }

    public double getWvdirc() {
        return wvdir;
    }
    
    public double getWvperc() {
        return wvper;
    }

    public double getSwdirc() {
        return swdir;
    }

    public double getCurdirc() {
        return curDir;
    }

    public double getCurspeedc() {
        return curSpeed;
    }

    // time interpolation between the records p1i and p2i; values above the
    // threshold are replaced by scaledValue when scaleThreshold is set
    public final float[] interpolateRecords(long tstamp, int p1i, int p2i, float scale1, float scale2, boolean scaleThreshold, float threshold, float scaledValue, boolean useSeaDb) {
        // Both records must load; otherwise null is returned and the caller's variable stays
        // unsampled.
        GribRecord grec1 = null;
        GribRecord grec2 = null;
        try {
            grec1 = gribFile.getRecord(p1i);
            grec2 = gribFile.getRecord(p2i);

        } catch (NoSuchElementException e) {
            Log.e(TAG, "NoSuchElementException: " + e.getMessage(), e);

            log.error("Grib CreateOverlay, NoSuchElementException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage(), e);

            log.error("Grib CreateOverlay, IOException: " + e.getMessage());
        } catch (NoValidGribException e) {
            Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);

            log.error("Grib CreateOverlay, NoValidGribException: " + e.getMessage());
        } catch (NotSupportedException e) {
            Log.e(TAG, "NotSupportedException: " + e.getMessage(), e);

            log.error("Grib CreateOverlay, NotSupportedException: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError: " + e.getMessage(), e);

            log.error("Grib CreateOverlay, OutOfMemoryError: " + e.getMessage());
        }

        if (grec1 == null || grec2 == null) {
            Log.e(TAG, "prevRec or nextRec null ");
            return null;
        }

        float[] values = null;

        // Record times come from the database chosen by useSeaDb; if that database is null they
        // stay 0, which gives a zero date range.
        long prev = 0;
        long after = 0;
        if (!useSeaDb) {
            if (windDb != null) {
                prev = windDb.getRecDateTimeMilli(p1i);
                after = windDb.getRecDateTimeMilli(p2i);
            } // end winddb

        } else {
            if (seaDb != null) {
                prev = seaDb.getRecDateTimeMilli(p1i);
                after = seaDb.getRecDateTimeMilli(p2i);
            } // end if seadb
        }

        int lidxb = grec1.getValues().length;
        int lidxv = grec2.getValues().length;

        // With equal lengths each point is blended: the before value is weighted by (after -
        // tstamp) / range times scale1 and the after value by (tstamp - prev) / range times
        // scale2. Example: prev 0 h, after 6 h, tstamp 2 h, values 10 and 16, scales 1 give 10 *
        // 4/6 + 16 * 2/6 = 12.
        if (lidxv == lidxb) {
            values = new float[lidxb];

            float v1[] = grec1.getValues();
            float v2[] = grec2.getValues();

            // These starting weights stay in place when the range is zero or negative, so only the
            // before record, times scale1, is used.
            float v1Scale = 1f * scale1;
            float v2Scale = 0f * scale2;
            long dateRange = after - prev;

            if (dateRange > 0) {
                float range = dateRange;
                v1Scale = (after - tstamp) * scale1 / range;
                v2Scale = (tstamp - prev) * scale2 / range;
            }

            for (int i = 0; i < lidxb; i++) {
                values[i] = v1[i] * v1Scale + v2[i] * v2Scale;
            }

        } else {
            // Grids of different length cannot be blended point by point, so one record is used
            // whole: the before record unless tstamp is past the after record's time.
            if ((tstamp - prev) <= (after - prev)) {
                values = new float[lidxb];
                float v1[] = grec1.getValues();

                for (int i = 0; i < lidxb; i++) {
                    values[i] = v1[i] * scale1;
                }
            } else {
                values = new float[lidxv];
                float v1[] = grec2.getValues();

                for (int i = 0; i < lidxv; i++) {
                    values[i] = v1[i] * scale2;
                }
            }
        } // end requested date ahead of v

        // Replacement runs after scaling and blending, so the threshold applies to the final
        // values; with threshold 1000 and scaledValue 0, 1200 becomes 0 while exactly 1000 is
        // kept.
        if (scaleThreshold) {
            for (int i = 0; i <= values.length - 1; i++) {
                if (values[i] > threshold) {
                    values[i] = scaledValue;
                }
            } // end for loop
        } // end scaleThreshold

        return values;
    }

    /**
     * Unscaled blend with times from the wind database; the last three arguments become the
     * threshold switch, the threshold and the replacement value of interpolateRecords.
     */
    public final float[] interpolateValues(long tstamp, int p1i, int p2i, boolean usePercentDiff, float percentDiffThreshold, float percentDiffFlag) {

        return interpolateRecords(tstamp, p1i, p2i, 1f, 1f, usePercentDiff, percentDiffThreshold, percentDiffFlag, false);
    }

    /**
     * Same as interpolateValues, except that useSeaDb picks which database supplies the record
     * times.
     */
    public final float[] interpolateValuesFlagged(long tstamp, int p1i, int p2i, boolean usePercentDiff, float percentDiffThreshold, float percentDiffFlag, boolean useSeaDb) {

        return interpolateRecords(tstamp, p1i, p2i, 1f, 1f, usePercentDiff, percentDiffThreshold, percentDiffFlag, useSeaDb);
    }
    
}
