/*
 * Computes the tide at a given instant and position, using the harbor closest to the requested
 * coordinates. The constructor finds that harbor, and for a sub harbor (negative id) it takes the
 * principal harbor's extremes and shifts them by stored time and height adjustments. It then
 * copies height, phase and neighbouring extremes from one computed point into the public fields.
 * Afterwards it switches the shared Tide state to harbor 0 to compute the day's coefficients. With
 * verbose set, it also builds a text report and logs the day's tides.
 */
package com.valtarel.tide;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;

public class TidePoint {

    /**
     * The instant the tide is evaluated for; every calculation and formatter below works in UTC.
     */
    public DateTime  tideTime;
    public double    latitude;
    public double    longitude;
    public double    tideHeight;
    public double    hlPct;
    /**
     * Type code copied from the computed point; in the daily list, -1 is printed as Low and any
     * other value as High.
     */
    public int       hlType;
    public double    prevHeight;
    public double    nextHeight;

    public DB_Tides  tideDb;
    /**
     * Coefficients for the UTC day of tideTime, always taken from harbor 0 rather than the closest
     * harbor.
     */
    public ArrayList<Integer> coeffTides;
    public String    harborName;   // closest harbor
    public double    harborDistance;
    public double    harborBearing;
    public double    harborLatitude;
    public double    harborLongitude;
    public Tide.TidePoint2 hlTide;

    /**
     * Read only inside the constructor, which decides whether report is filled and log lines are
     * written.
     */
    public boolean     verbose = false;
    /**
     * Empty after the full constructor unless verbose applied; left null by the no-argument
     * constructor.
     */
    public String      report;

    /**
     * Placeholder point at 1980-01-01 00:00 UTC with no position, harbor or database lookup;
     * harbor fields stay null or zero.
     */
    public TidePoint() {
        tideTime =  new DateTime(1980,1,1,0,0,0, DateTimeZone.UTC);
        tideHeight = 0.0;
        hlType = 0;
    }

    public double getHarborBearing() {
        return harborBearing;
    }

    public double getHarborDistance() {
        return harborDistance;
    }

    public double getHarborLatitude() {
        return harborLatitude;
    }

    public double getHarborLongitude() {
        return harborLongitude;
    }

    public String getHarborName() {
        return harborName;
    }

    public double getHlPct() {
        return hlPct;
    }

    public int getHlType() {
        return hlType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getNextHeight() {
        return nextHeight;
    }

    public double getPrevHeight() {
        return prevHeight;
    }

    public ArrayList<Integer> getCoeffTidesList() {
        return coeffTides;
    }

    public DateTime getTideDateTime() {
        return tideTime;
    }

    /**
     * Boxed on return, so callers receive a Double object, not a primitive.
     */
    public Double getTideHeight() {
        return tideHeight;
    }

    public Tide.TidePoint2 getHlTide() {
        return hlTide;
    }

    public TidePoint(DateTime datetime, double lat, double lon) {
        tideTime = datetime;
        latitude = lat;
        longitude = lon;
        tideHeight = 0.0;
        hlType = 0;
        DateTimeZone utc = DateTimeZone.UTC;
        report = "";

        // UTC copy of the requested instant; its millisecond value is shared by all Tide calls
        // below.
        MutableDateTime mdt =   new MutableDateTime(datetime, utc);

        tideDb = new DB_Tides();
        // get closest harbor
        int harborId = tideDb.getClosestHarbourId(lat, lon);
        // The name lookup accepts the raw id even when negative; the principal-harbor getters
        // further down receive allHID instead.
        harborName = tideDb.getAllHarborName(harborId);
        harborDistance = tideDb.getDistanceToHarbor(lat, lon, harborId);
        harborBearing = tideDb.getBearingToHarbor(lat, lon, harborId);
        harborLatitude = tideDb.getHarborLatitude(harborId);
        harborLongitude = tideDb.getHarborLongitude(harborId);

        // Formatter for display
        org.joda.time.format.DateTimeFormatter dtFormatterFull = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm ZZ").withZone(utc);
        org.joda.time.format.DateTimeFormatter dtFormatterTime = DateTimeFormat.forPattern("HH'h'mm").withZone(utc);
        org.joda.time.format.DateTimeFormatter dtFormatterDate = DateTimeFormat.forPattern("EEEE dd-MMMM-yyyy").withZone(utc);
        org.joda.time.format.DateTimeFormatter dtFormatterTZ = DateTimeFormat.forPattern("'TU'Z").withZone(utc);
        DecimalFormat decFormat = new DecimalFormat("#0.00");

        int  allHID;
        int  allSID;

        boolean SubHarbor;

        Sub_HarborRec subHarborRec = new Sub_HarborRec();
        HarborRec principalHarborRec = new HarborRec();

        allSID=harborId;

        // negative ids are sub harbors
        SubHarbor = allSID < 0;
        allHID=allSID;

        if(SubHarbor){
            subHarborRec.setId(allSID);
            subHarborRec.setName(tideDb.getSubHarborName(allSID));
            // A sub harbor has no harmonic data of its own, so its tides start from its principal
            // harbor's predictions.
            allHID = tideDb.getPrincipalHarborId(allSID);
        }

        principalHarborRec.setId(allHID);
        principalHarborRec.setName(tideDb.getHarborName(allHID));
        principalHarborRec.setLatitude(tideDb.getHarborLatitude(allHID));
        principalHarborRec.setLongitude(tideDb.getHarborLongitude(allHID));
        principalHarborRec.setTZ(tideDb.getHarborTZ(allHID));
        principalHarborRec.setZ0(tideDb.getHarborZ0(allHID));
        principalHarborRec.setHarmonicParameters(tideDb.getHarborHarmonicParameters(allHID));

        // The Tide calls below take no harbor id, so this must run first to load allHID's
        // parameters.
        Tide.init_calHeight(tideDb, allHID);

        ArrayList<Tide.TidePoint2> calHeights = new ArrayList<>();
        ArrayList<Tide.TidePoint2> calTides = new ArrayList<>();

        hlTide = new Tide.TidePoint2();

        if(! SubHarbor){ // if not, calculate regular Tides

            // The daily lists start at 00:00 UTC of the requested day, while calHeight uses the
            // exact instant.
            calTides = Tide.calHLTides(mdt.toDateTime().withZone(utc).withTimeAtStartOfDay().getMillis(), false);
            calHeights = Tide.calHeights(mdt.toDateTime().withZone(utc).withTimeAtStartOfDay().getMillis());
            hlTide = Tide.calHeight(mdt.getMillis());
        }
        else
        { // if yes, calculate the sub harbor tides
            double pm0[][], sm0[][];

            // Principal and sub harbor adjustment tables, passed together to adjustTime and
            // adjustHeight for each extreme.
            pm0=tideDb.getPrincipalHarborAdjustmentParameters(allHID);
            sm0=tideDb.getSubHarborAdjustmentParameters(allSID);

            ArrayList<Tide.TidePoint2> calHLs = Tide.calHLTides(mdt.toDateTime().withZone(utc).withTimeAtStartOfDay().getMillis(), true);
            ArrayList<Tide.TidePoint2> calHLsTmp = new ArrayList<>();
            // tmin and tmax bound a half-open UTC day, so an extreme exactly at the next midnight
            // is left out of calTides.
            long tmin = mdt.toDateTime().withZone(utc).withTimeAtStartOfDay().getMillis();
            long tmax = mdt.toDateTime().withZone(utc).plusDays(1).withTimeAtStartOfDay().getMillis();
            for (Tide.TidePoint2 calHl : calHLs) {
                // m0 is the time adjustment in days, m1 the height adjustment
                double m0 = Tide.adjustTime(calHl.type, calHl.time.withZone(utc), pm0,sm0);
                double m1 = Tide.adjustHeight(calHl.type, calHl.height, pm0,sm0);
                Tide.TidePoint2 tp;
                tp = new Tide.TidePoint2();
                // The height shift is additive: a 4.20 m high with m1 = -0.35 gives 3.85 m.
                tp.type=calHl.type; tp.height=calHl.height+m1;
                // m0 days become milliseconds: m0 = 0.5 adds 43,200,000 ms, a 12 h shift; the long
                // cast drops any fractional millisecond.
                tp.time= new DateTime(calHl.time.withZone(utc).getMillis()+(long)(m0*24*60*60*1000), utc);
                calHLsTmp.add(tp);
            }
            calHLs=calHLsTmp;
            calTides = new ArrayList<>();

            for (Tide.TidePoint2 tp : calHLs) {
                // Shifted extremes can move across midnight, so the daily list is refiltered after
                // adjustment, not before.
                if ((tp.time.withZone(utc).getMillis() >= tmin && tp.time.withZone(utc).getMillis() < tmax)) {
                    calTides.add(tp);
                }
            }
            // Sub-harbor heights are interpolated between the shifted extremes, because no
            // harmonic curve exists for the sub harbor.
            calHeights = Tide.calHeightsInterpol(mdt.toDateTime().withZone(utc).withTimeAtStartOfDay().getMillis(), calHLs);
            hlTide = Tide.calHeightInterpol(mdt.getMillis(), calHLs);
        }

        // getHeight values
        tideHeight = hlTide.height;
        hlPct = hlTide.percent;
        hlType = hlTide.type;
        prevHeight = hlTide.previousHeight;
        nextHeight = hlTide.nextHeight;

        if (verbose) {
            if (!SubHarbor) {
                logva("Harbor Id: " + allHID);
                logva("Name : " + principalHarborRec.getName());
            } else {
                logva("Harbor Id: " + allSID);
                logva("Name : " + subHarborRec.getName());
            }
            logva("Time : " + dtFormatterFull.print(mdt));
            logva("Height : " + hlTide.height + " | " + Tide.getHLTypeString(hlTide.type));

            if (!SubHarbor)
                report += "Harbor : " + principalHarborRec.getName() + "\n";
            else
                report += "Harbor : " + subHarborRec.getName() + "\n";
            // Report times use HHhmm in UTC and heights use #0.00, so 3.856 prints as 3.86.
            report += "Time : " + dtFormatterTime.print(mdt) + "\n";
            report += "Height : " + decFormat.format(hlTide.height) + " m | " + Tide.getHLTypeString(hlTide.type) + "\n\n";
            report += "Tides for " + dtFormatterDate.print(mdt) + "\n";

            logv("Tides for " + dtFormatterFull.print(mdt));
            if (SubHarbor) {
                logva("Sub Harbor Name : " + subHarborRec.getName());
                logva("Sub Harbor Id: " + allSID);
            }
            logva("Principal Harbor Id: " + allHID);
            logva("Principal Harbor Name : " + principalHarborRec.getName());
            logv("Tides for " + dtFormatterFull.print(mdt));
            for (Tide.TidePoint2 calTide : calTides){
                // Only -1 is treated as a low; any other type value is printed as a high.
                if (calTide.type == -1) {
                    logv("Tide: Low | Height : " + decFormat.format(calTide.height) + " | Time : " + dtFormatterFull.print(calTide.time));
                } else {
                    logv("Tide: High | Height : " + decFormat.format(calTide.height) + " | Time : " + dtFormatterFull.print(calTide.time));
                }
                if (calTide.type == -1) {
                            report += "Low | " + dtFormatterTime.print(calTide.time) + " | "+ decFormat.format(calTide.height)+" m\n";
                } else {
                            report += "High | " + dtFormatterTime.print(calTide.time) +  " | "+ decFormat.format(calTide.height)+" m\n";
                }
            }

            for (Tide.TidePoint2 calHeight : calHeights){
                // The type value is passed through the two-decimal format, so -1 appears as -1.00.
                logv("Time : " + dtFormatterFull.print(calHeight.time) + " | height : " + decFormat.format(calHeight.height) + " | AscDesc : " + decFormat.format(calHeight.type));
            }
        }

        // Compute coefficients using harbor 0
        HarborRec harborRec = new HarborRec();
        harborRec.setId(0);
        harborRec.setName(tideDb.getHarborName(0));
        harborRec.setLatitude(tideDb.getHarborLatitude(0));
        harborRec.setLongitude(tideDb.getHarborLongitude(0));
        harborRec.setTZ(tideDb.getHarborTZ(0));
        harborRec.setZ0(tideDb.getHarborZ0(0));
        harborRec.setHarmonicParameters(tideDb.getHarborHarmonicParameters(0));

        // This replaces the harbor state loaded earlier, so any Tide call after this point works
        // on harbor 0, not allHID.
        Tide.init_calHeight(tideDb, 0);
        coeffTides = new ArrayList<>();
        // mdt is in UTC, so the coefficients cover the same UTC day as calTides.
        coeffTides = Tide.calCoeffTides(mdt.toDateTime().withTimeAtStartOfDay().getMillis());
        if (verbose) {
            for (Integer coeff : coeffTides){
                        logv("Tide Coeff " + coeff);
            }
            logv("Tide coefficients for " + mdt.toString());
            for (Integer coeff : coeffTides) {
                logv("Tide Coeff " + coeff);
            }
            // The day heading uses full weekday and month names in the default locale.
            report += "\nTide coefficients for " + dtFormatterDate.print(mdt) + "\n";
            for (Integer coeff : coeffTides) {
                        report +=  coeff + "\n";
            }
        }

    }

    // Logs
    private void logv(String s){
        // Writes a verbose-level log line only while verbose is set; logva below behaves the same
        // way.
        if (verbose) Log.v("SailGrib_Tides", s);
    }
    private void logva(String s){
        if (verbose) Log.v("SailGrib_tides", s);
    }
}
