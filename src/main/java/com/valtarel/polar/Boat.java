/*
 * Loads a boat's sailing polars from text tables, one Sail per .pol file, and answers
 * speed-through-water queries by interpolating in each sail's table and keeping the fastest sail.
 * loadPolar runs from the name constructor and picks the folder from shared preferences.
 * getBestPointSpeedThroughWater does the per-sail interpolation for one TWS and TWA.
 * getSpeedThroughWater calls it once for every whole knot from 0 to 40 and every whole degree from
 * 0 to 180 to fill the boatSpeeds and bestSails grids, then serves queries below 40 kn from that
 * grid. Sails must be loaded before any query, and the truncate methods change sail speeds in
 * place without refreshing a grid that is already built.
 */
package com.valtarel.polar;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The edge checks in both query methods read the TWA range of the first sail only. Other sails'
 * angle ranges are not checked against the query.
 */
public class Boat {

    public static final String TAG = "Boat";

    /**
     * Pairs a boat speed with the sail that gives it. It is an inner, non-static class, so every
     * instance belongs to an enclosing Boat.
     */
    public class BestPoint{
        public double boatSpeed;
        public Sail bestSail;

        public BestPoint() {
        }
        public BestPoint(double boatSpeed) {
            super();
            this.boatSpeed = boatSpeed;
        }
        public BestPoint(double boatSpeed, Sail bestSail) {
            super();
            this.boatSpeed = boatSpeed;
            this.bestSail = bestSail;
        }

        public Sail getBestSail() {
            return bestSail;
        }
        public double getBoatSpeed() {
            return boatSpeed;
        }
        public void setBestSail(Sail bestSail) {
            this.bestSail = bestSail;
        }
        public void setBoatSpeed(double boatSpeed) {
            this.boatSpeed = boatSpeed;
        }
    }

    /**
     * The match is case-sensitive, so a name ending in .POL is skipped.
     */
    public static class PolFileFilter implements FilenameFilter {
        @Override public boolean accept(File dir, String name) {
            return name.endsWith(".pol");           
        }
    }
    
    /**
     * In loadPolar this filter is used only in VR mode without pro sails. A name must end in .pol
     * and also contain jib or spinnaker, matched in lower case only.
     */
    public static class JibSpinnakerFilter implements FilenameFilter {
        @Override public boolean accept(File dir, String name) {
            return name.endsWith(".pol") && (name.contains("jib") || name.contains("spinnaker"));          
        }
    }


    /**
     * loadPolar sets this to the number of files listed: 0 when the path is missing, 1 for a
     * single file. The count stays the same even if some of those files then fail to load.
     */
    public Integer sailCount;

    /**
     * A raw list that holds Sail objects, so every read casts. The first element is the default
     * sail in zero-speed results and the source of the TWA range checks.
     */
    public ArrayList sails;

    public String name;

    /**
     * A scratch result shared by getBestPointSpeedThroughWater. Each call may replace it or change
     * it in place and then returns it, so a caller must copy the values out before the next call.
     */
    public BestPoint bestPoint;
    /**
     * Extra row 40 and column 180 keep index+1 inside the array when interpolating from cell 39 or
     * 179. The fill loop also writes them, at 40 kn and 180 deg.
     */
    public double boatSpeeds[][] = new double[41][181];
    /**
     * The fastest sail for each [TWS][TWA] cell of boatSpeeds, filled in the same pass as the
     * speeds.
     */
    public Sail bestSails[][] = new Sail[41][181];
    /**
     * Set once the grid is filled, and nothing in this class clears it. The grid therefore keeps
     * the is_vr and pro_sails flags of the first getSpeedThroughWater call and ignores later
     * truncation of sail speeds.
     */
    public boolean polarInitialized = false;

    /**
     * When true, the grid fill logs each of its 41 × 181 cells.
     */
    public boolean debug = false;


    /**
     * Reads the sails at once from the polar folder or file named boatName.
     */
    public Boat(String boatName) {
        name = boatName;
        sails = new ArrayList();
        loadPolar(boatName);
    }

    /**
     * Uses the given list as it is; nothing is parsed. sailCount is stored as given and not
     * checked against the list size.
     */
    public Boat(String name, Integer sailCount, ArrayList<Sail> sails) {
        this.name = name;
        this.sailCount = sailCount;
        this.sails = sails;
    }

    /**
     * Leaves every field at its default, sails included, so a sail list must be set with setSail
     * before any query.
     */
    public Boat() {
    }

    /**
     * Builds one Sail per .pol file. The first non-blank line lists the wind speeds; each later
     * line holds a TWA followed by one boat speed per wind speed. Any exception, such as a number
     * that fails to parse, is logged and ends the whole load. Sails added before that point stay
     * in the list.
     */
    public final void loadPolar (String polarName){

        FileInputStream fstream = null;

        // is_vr switches reading to the polar_vr folder. pro_sails only matters together with
        // is_vr.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        boolean is_vr = prefs.getBoolean("is_vr", false);
        boolean pro_sails = prefs.getBoolean("pro_sails", false);

        String polarPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/polar/";
        if (is_vr){
            polarPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/polar_vr/";
        }

        try {
            // polarName may name either a folder of .pol files or a single file directly.
            File polarFolder = new File(polarPath + polarName);

            // A missing path leaves the sail list empty and sailCount at 0.
            if ( ! polarFolder.exists()){
                this.sailCount = 0;
            }else {
                File [] polFiles = null;

                // A plain file is read as the only sail, whatever its extension.
                if(! polarFolder.isDirectory()) {
                    polFiles = new File [1];
                    polFiles[0] = polarFolder;
                    this.sailCount = 1;
                } else {
                    FilenameFilter polFilter = new PolFileFilter();
                    polFiles = polarFolder.listFiles(polFilter);
                    this.sailCount = polFiles.length;

                    //restrict to jib and spinnaker sails unless pro sails are enabled
                    if (is_vr && ( ! pro_sails) ){
                        FilenameFilter jsFilter = new JibSpinnakerFilter();
                        // The folder is listed a second time with the stricter filter, which
                        // replaces both the first list and its count.
                        polFiles = polarFolder.listFiles(jsFilter);
                        this.sailCount = polFiles.length;
                    }
                }

                for ( int i = 0; i < polFiles.length; i++){
                    // The sail name is the file name with its last extension dropped. For example,
                    // main.pol becomes main and a.b.pol becomes a.b.
                    Sail sail = new Sail(polFiles[i].getName().replaceFirst("[.][^.]+$", ""));
                    try {
                        // Each listed .pol file is opened; in the single-file case this is the
                        // polar path itself.
                        if ( is_vr){
                            fstream = new FileInputStream(polFiles[i]);
                        } else{
                            fstream = new FileInputStream(polFiles[i]);
                        }
                    } catch (FileNotFoundException e) {
                        Log.e (TAG, "FileNotFoundException: " + e.getMessage(), e) ;
                        fstream = null;
                    }

                    // A file that cannot be opened ends the whole load without an exception, so
                    // later files are not read either.
                    if (fstream == null)
                        return;

                    DataInputStream in = new DataInputStream(fstream);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    ArrayList<Double> trueWindAngles = new ArrayList<Double>();
                    ArrayList<Point> polarPoints = new ArrayList<Point>();
                    String line = "";
                    int lineCounter = 0;

                    while ((line = reader.readLine()) != null) {
                        // Commas become dots so that decimal commas parse. Because of this,
                        // columns must be separated by whitespace, not commas.
                        line = line.trim().replaceAll(",", ".");
                        // Blank lines are skipped and not counted, so the header is the first
                        // non-blank line.
                        if (line.length() != 0){
                            lineCounter ++;
                            String[] tmpStr = line.split("\\s+");
                            if (lineCounter == 1){
                                // If the header contains a TWA label, its first token is that
                                // label and is skipped. Otherwise every token is a wind speed.
                                // Both 'TWA 6 8 10' and '6 8 10' give the speeds 6, 8 and 10.
                                if (line.toLowerCase().contains("twa")){
                                    // This angle count is provisional. It is reset from the real
                                    // number of rows once the file has been read.
                                    sail.setTrueWindAngleCount(tmpStr.length -1);
                                    ArrayList<Double> trueWindSpeeds = new ArrayList<Double>();
                                    for ( int j = 1; j< tmpStr.length ; j++){

                                        trueWindSpeeds.add(Double.parseDouble(tmpStr[j]));
                                    }
                                    sail.setTrueWindSpeeds(trueWindSpeeds);
                                    sail.setTrueWindSpeedCount(trueWindSpeeds.size());
                                } else {
                                    sail.setTrueWindAngleCount(tmpStr.length);
                                    ArrayList<Double> trueWindSpeeds = new ArrayList<Double>();
                                    for ( int j = 0; j< tmpStr.length ; j++){

                                        trueWindSpeeds.add(Double.parseDouble(tmpStr[j]));
                                    }
                                    sail.setTrueWindSpeeds(trueWindSpeeds);
                                    sail.setTrueWindSpeedCount(trueWindSpeeds.size());
                                }
                            } else {
                                // Each data row starts with its TWA, and token j+1 holds the speed
                                // for wind speed j.
                                trueWindAngles.add(Double.parseDouble(tmpStr[0]));
                                for (int j = 0; j < sail.getTrueWindSpeedCount(); j++){
                                    // A row shorter than the header gets 0.0 for the missing wind
                                    // speeds. For example, '52 4.1' under a three-speed header
                                    // gives 4.1, 0.0 and 0.0.
                                    if (j + 1 >= tmpStr.length){
                                        Point point = new Point (Double.parseDouble(tmpStr[0]), sail.getTrueWindSpeeds().get(j), 0.0);
                                        polarPoints.add(point);
                                    }else{
                                        if (tmpStr[j].length() == 0)
                                            tmpStr[j] = "0.0";
                                        Point point = new Point (Double.parseDouble(tmpStr[0]),sail.getTrueWindSpeeds().get(j), Double.parseDouble(tmpStr[j+1]));
                                        polarPoints.add(point);
                                    }
                                }

                            }
                        }

                    }
                    // Points are stored in row order: every wind speed for the first TWA, then
                    // every wind speed for the next. A point's position is therefore angleIndex ×
                    // speedCount + speedIndex.
                    sail.setPolarPoint(polarPoints);
                    sail.setTrueWindAngles(trueWindAngles);
                    sail.setTrueWindAngleCount(sail.getTrueWindAngles().size());
                    // Close the input stream
                    in.close();
                    sail.setBestVMGPoints();
                    sails.add(sail);
                }

            }

        } catch (Exception e) {//Catch exception if any
            // Only the stream of the file that failed is closed here. On a normal exit each stream
            // is closed right after its file is read.
            Log.e (TAG, "Cannot read polar - Exception: " + e.getMessage(), e);
            if (fstream != null) {
                try { fstream.close(); } catch (IOException ignored) { }
            }
        }


    }

        /**
         * Finds the speed through water for one TWS in knots and one TWA in degrees. It
         * interpolates along TWS and then along TWA in each sail's table and keeps the fastest
         * sail. It returns the shared bestPoint field, not a new copy. Zero wind, a zero or NaN
         * angle, or an angle outside the first sail's TWA range gives speed 0 with the first sail.
         */
        public BestPoint getBestPointSpeedThroughWater(double mTWS, double  mTWA, boolean is_vr, boolean pro_sails) {

            // Created lazily so that the edge branches below have an object to write into.
            if (bestPoint == null) bestPoint = new BestPoint();
            ArrayList <BestPoint> speedThroughWater = new ArrayList<BestPoint>();

            try{
            if (mTWS == 0 || mTWA == 0 || Double.isNaN(mTWA)){
                bestPoint.setBoatSpeed(0);
                bestPoint.setBestSail((Sail)sails.get(0));
            }else if (mTWA < ((Sail)sails.get(0)).getTrueWindAngles().get(0)){
                bestPoint.setBoatSpeed(0);
                bestPoint.setBestSail((Sail)sails.get(0));
            } else if (mTWA > ((Sail)sails.get(0)).getTrueWindAngles().get(((Sail)sails.get(0)).getTrueWindAngleCount() -1)){
                bestPoint.setBoatSpeed(0);
                bestPoint.setBestSail((Sail)sails.get(0));
            }else{
                // Each sail yields its own interpolated speed. The candidates are compared after
                // the loop.
                for(Iterator i = sails.iterator(); i.hasNext(); ) {
                    Sail sail = (Sail) i.next();                  

                    double boatSpeedMinWS = 0;
                    double boatSpeedMaxWS=0;
                    double boatSpeedMin = 0;
                    double boatSpeedMax =0;
                    double twaMin = 0.0;
                    double twaMax = 0.0;

                    int twaBefore = 0;
                    int twsBefore = 0;
                    int twaAfter = 0;
                    int twsAfter = 0;

                    double wsBefore = 0.0;
                    double wsAfter = 0.0;


                    // A fresh object for each sail, so every candidate added to the list stays a
                    // separate object.
                    bestPoint = new BestPoint(0,sail);
                    bestPoint.setBoatSpeed(0);
                    bestPoint.setBestSail(sail);


                    // Below the lowest tabled wind speed the lower bracket is 0 kn, so speed
                    // scales up from zero. With a first column at 6 kn, a wind of 3 kn gives half
                    // of that column's speeds.
                    if (mTWS < sail.getTrueWindSpeeds().get(0)){
                        twsBefore = 0;
                        twsAfter = 0;
                        wsBefore = 0;
                        wsAfter = sail.getTrueWindSpeeds().get(0);

                    }else {
                        Double[] wsArray = new Double[sail.getTrueWindSpeeds().size()]; 
                        wsArray = sail.getTrueWindSpeeds().toArray(wsArray);

                        int twsCount = sail.getTrueWindSpeedCount();

                        int currentWSIndex = -1;
                        int previousWSIndex = -1;
                        double currentWS = 0.0;

                        // Walks the speed columns until one reaches mTWS. With columns 6, 8 and 10
                        // and mTWS 9, the walk stops with twsBefore 1 (8 kn) and twsAfter 2 (10
                        // kn). Above the last column the walk stops at the last two columns, so
                        // the wind step extrapolates linearly: 12 kn gives a factor of (12 − 8)/2
                        // = 2.
                        while ((currentWS < mTWS)&& (currentWSIndex < twsCount-1)){
                            previousWSIndex = currentWSIndex;
                            currentWSIndex++;
                            wsBefore = currentWS;
                            currentWS = wsArray[currentWSIndex];

                        }

                        // An exact hit on the first column leaves the previous index at -1.
                        // Pinning it to 0 makes both brackets column 0, so mTWS 6 gives wsBefore
                        // 0, wsAfter 6 and the plain column-0 value.
                        if (previousWSIndex == -1)
                            previousWSIndex = 0;

                        if (currentWSIndex <= (twsCount-1)){
                            wsAfter = wsArray[currentWSIndex];
                            twsBefore = previousWSIndex;
                            twsAfter = currentWSIndex;
                        } else {
                            wsAfter = wsArray[twsCount-1];
                            twsBefore = previousWSIndex;
                            twsAfter = twsCount-1;
                        }

                    }


                    Double[] twaArray = new Double[sail.getTrueWindAngleCount()]; 
                    twaArray = sail.getTrueWindAngles().toArray(twaArray);

                    int twaCount = sail.getTrueWindAngleCount();

                    int currentTWAIndex = -1;
                    int previousTWAIndex = -1;
                    double currentTWA = 0.0;
                    twaMin = 0.0;

                    // The same walk over the TWA rows, with twaMin starting at 0. With rows 40, 60
                    // and 90 and mTWA 70, it gives twaMin 60, twaMax 90, twaBefore 1 and twaAfter
                    // 2.
                    while ((currentTWA < mTWA)&& (currentTWAIndex < twaCount-1)){
                        previousTWAIndex = currentTWAIndex;
                        currentTWAIndex++;
                        twaMin = currentTWA;                        
                        currentTWA = twaArray[currentTWAIndex];

                    }

                    if (previousTWAIndex == -1)
                        previousTWAIndex = 0;


                    if (currentTWAIndex <= (twaCount-1)){
                        twaMax = twaArray[currentTWAIndex];
                        twaBefore = previousTWAIndex;
                        twaAfter = currentTWAIndex;
                    } else {
                        twaMax = twaArray[twaCount-1];
                        twaBefore = previousTWAIndex;
                        twaAfter = twaCount-1;
                    }



                    if (mTWS < sail.getTrueWindSpeeds().get(0)){
                        //below the lowest wind speed: interpolate from zero boat speed at zero wind
                        boatSpeedMinWS = 0;
                        boatSpeedMaxWS = sail.getBoatSpeedByIndex(twaBefore, twsAfter);
                        boatSpeedMin = 0;
                        boatSpeedMax = sail.getBoatSpeedByIndex(twaAfter, twsAfter);

                    }else{
                        //need interpolation on wind speed
                        boatSpeedMinWS = sail.getBoatSpeedByIndex(twaBefore, twsBefore);
                        boatSpeedMaxWS = sail.getBoatSpeedByIndex(twaBefore, twsAfter);
                        boatSpeedMin = sail.getBoatSpeedByIndex(twaAfter, twsBefore);
                        boatSpeedMax = sail.getBoatSpeedByIndex(twaAfter, twsAfter);
                    }


                    // interpolate on wind speed at both TWA bounds, then on TWA
                    if ((wsAfter - wsBefore) > 0)
                        boatSpeedMinWS = boatSpeedMinWS + (boatSpeedMaxWS - boatSpeedMinWS) *(mTWS - wsBefore)/(wsAfter - wsBefore);

                    // After this step, boatSpeedMax holds the wind-interpolated speed at twaBefore
                    // and boatSpeedMin holds the one at twaAfter, ready for the angle step.
                    if ((wsAfter - wsBefore) > 0) {
                        boatSpeedMin = boatSpeedMin + (boatSpeedMax - boatSpeedMin) *(mTWS - wsBefore)/(wsAfter - wsBefore);
                        boatSpeedMax = boatSpeedMinWS;
                    } else {
                        boatSpeedMin = 0;
                    }

                    // Angle step. For example, 5.0 kn at 60° and 6.5 kn at 90° give 5.0 + 1.5 ×
                    // (70 − 60)/30 = 5.5 kn at 70°.
                    if ((twaMax - twaMin) > 0)
                        boatSpeedMin = boatSpeedMax + (boatSpeedMin - boatSpeedMax) * (mTWA - twaMin) / (twaMax - twaMin);



                    bestPoint.setBoatSpeed(boatSpeedMin);
                    bestPoint.setBestSail(sail);

                    speedThroughWater.add (bestPoint);

                    // Cleared so that the next sail's candidate is a new object rather than an
                    // overwrite of this one.
                    bestPoint = null;
                }

                // Find the best sail and return the STW.
                bestPoint = new BestPoint(0,(Sail)sails.get(0));
                // The strict comparison keeps the earliest of equally fast sails. If every speed
                // is 0, the result is 0 with the first sail.
                for(Iterator j = speedThroughWater.iterator(); j.hasNext(); ) {
                    BestPoint bp = (BestPoint) j.next();
                    if (bp.getBoatSpeed() > bestPoint.getBoatSpeed()){
                        bestPoint.setBoatSpeed(bp.getBoatSpeed());
                        bestPoint.setBestSail(bp.getBestSail());
                    }
                }
                if ( is_vr && pro_sails ) {
                    if (mTWA > 80.0 && mTWA< 160.0) {
                        // pro sails bonus on TWA between 80 and 160 deg: rises to +4% from 10 to 16 kn TWS,
                        // stays at +4% up to 35 kn and falls back to none at 40 kn

                        if (mTWS > 10.0 && mTWS <= 16.0) {
                            // For example, 13 kn gives a factor of 1 + 3 × 0.04/6 = 1.02.
                            bestPoint.setBoatSpeed(bestPoint.getBoatSpeed() * (1.0 + (mTWS - 10.0) * 0.04 / 6.0));
                        } else if (mTWS > 16.0 && mTWS <= 35.0) {
                            bestPoint.setBoatSpeed(bestPoint.getBoatSpeed() * (1.04));
                        } else if (mTWS > 35.0 && mTWS <= 40.0) {
                            // For example, 37.5 kn gives a factor of 1.04 − 2.5 × 0.04/5 = 1.02.
                            bestPoint.setBoatSpeed(bestPoint.getBoatSpeed() * (1.04 - (mTWS - 35.0) * 0.04 / 5.0));
                        }

                    }
                }

            }

        }catch (IndexOutOfBoundsException e){
            // On any exception the method logs it and returns whatever bestPoint holds at that
            // moment, which can be a partly filled candidate.
            Log.e(TAG, " " +  e.getMessage());
        }catch (Exception e){
            Log.e(TAG, " " +  e.getMessage());
        }

        return bestPoint;
    }

    public String getName() {
        return name;
    }

    public Integer getSailCount() {
        return sailCount;
    }

    /**
     * Returns the live list itself, so changes made by the caller affect this Boat.
     */
    public ArrayList<Sail> getSails() {
        return sails;
    }

    /**
     * On its first call, fills the boatSpeeds and bestSails grids from
     * getBestPointSpeedThroughWater. It then answers a point with TWS below 40 kn and TWA up to
     * 180° by bilinear interpolation on that grid. Other points are computed directly per sail.
     * The grid path and the direct path's edge cases write into bestPoint2, or into a new
     * BestPoint when it is null. The direct path's sail loop returns a new object instead.
     */
    public BestPoint getSpeedThroughWater(double mTWS, double mTWA, boolean is_vr, boolean pro_sails, BestPoint bestPoint2) {
        double boatSpeedMinWS;
        double boatSpeedMaxWS;
        double boatSpeedMin;
        double boatSpeedMax;

        try{
        if (!polarInitialized){
            long t0 = System.currentTimeMillis();

            // 41 × 181 = 7421 interpolations. Cells at TWS 0 or TWA 0 come out as 0.
            for (int i=0; i < 41; i++){
                for ( int j = 0; j < 181; j++){
                    // The call returns the shared bestPoint field, and its zero-speed branches
                    // change that same object in place, so speed and sail are copied out at once.
                    // The grid is indexed [TWS][TWA]: i runs over whole knots 0 to 40, j over
                    // whole degrees 0 to 180.
                    BestPoint polarPoint = getBestPointSpeedThroughWater(i, j, is_vr, pro_sails);
                    boatSpeeds[i][j] = polarPoint.getBoatSpeed();
                    bestSails[i][j] = polarPoint.getBestSail();
                    if (debug) Log.d(TAG, " mSTWArray [" + i + "] [" + j + "] = " + boatSpeeds[i][j]);
                }
            }
            polarInitialized = true;

            long t1 = System.currentTimeMillis();
            long calculationTime = t1 - t0;
            Log.d (TAG, "Polar array initialized in " +  calculationTime + " ms");
        }
        if (bestPoint2 == null)
            bestPoint2 = new BestPoint ();

        // cmp places mTWS against the grid's upper edge of 40 kn: -1 below, 0 equal and 1 above.
        int cmp = 0;
        if ( mTWS < 40 )
            cmp = -1;
        else if (mTWS == 40)
            cmp = 0;
        else
            cmp = 1;


        // The grid serves only TWS under 40 kn with TWA at most 180°. Winds of 40 kn and above,
        // angles over 180° and NaN angles take the direct path, where NaN yields 0.
        if ( !(cmp < 0 && mTWA <= 180) ){
            //fall back to calculations outside the array bounds
            ArrayList <BestPoint> speedThroughWater = new ArrayList<BestPoint>();

            // The same edge cases as in getBestPointSpeedThroughWater, written into the object
            // that was passed in.
            if (mTWS == 0 || mTWA == 0 || Double.isNaN(mTWA)){
                bestPoint2.setBoatSpeed(0);
                bestPoint2.setBestSail((Sail)sails.get(0));
            }else if (mTWA < ((Sail)sails.get(0)).getTrueWindAngles().get(0)){
                bestPoint2.setBoatSpeed(0);
                bestPoint2.setBestSail((Sail)sails.get(0));
            } else if (mTWA > ((Sail)sails.get(0)).getTrueWindAngles().get(((Sail)sails.get(0)).getTrueWindAngleCount() -1)){
                bestPoint2.setBoatSpeed(0);
                bestPoint2.setBestSail((Sail)sails.get(0));
            }else{
                // Per-sail interpolation as in getBestPointSpeedThroughWater. For example, 45 kn
                // over columns that end at 40 kn is extrapolated from the last two columns.
                for(Iterator i = sails.iterator(); i.hasNext(); ) {
                    Sail sail = (Sail) i.next();

                    boatSpeedMinWS = 0;
                    boatSpeedMaxWS=0;
                    boatSpeedMin = 0;
                    boatSpeedMax =0;


                    int twaBefore = 0;
                    int twsBefore = 0;
                    int twaAfter = 0;
                    int twsAfter = 0;

                    double wsBefore = 0.0;
                    double wsAfter = 0.0;
                    double twaMin = 0.0;
                    double twaMax = 0.0;


                    bestPoint2 = new BestPoint(0,sail);
                    bestPoint2.setBoatSpeed(0);
                    bestPoint2.setBestSail(sail);


                    if (mTWS < sail.getTrueWindSpeeds().get(0)){
                        twsBefore = 0;
                        twsAfter = 0;
                        wsBefore = 0;
                        wsAfter = sail.getTrueWindSpeeds().get(0);

                    }else {
                        Double[] wsArray = new Double[sail.getTrueWindSpeeds().size()];
                        wsArray = sail.getTrueWindSpeeds().toArray(wsArray);

                        int twsCount = sail.getTrueWindSpeedCount();
                        int currentWSIndex = -1;
                        int previousWSIndex = -1;
                        double currentWS = 0.0;

                        while ((currentWS < mTWS)&& (currentWSIndex < twsCount-1)){
                            previousWSIndex = currentWSIndex;
                            currentWSIndex++;
                            wsBefore = currentWS;
                            currentWS = wsArray[currentWSIndex];

                        }

                        if (currentWSIndex <= (twsCount-1)){
                            wsAfter = wsArray[currentWSIndex];
                            twsBefore = previousWSIndex;
                            twsAfter = currentWSIndex;

                        } else {
                            wsAfter = wsArray[twsCount-1];
                            twsBefore = previousWSIndex;
                            twsAfter = twsCount-1;

                        }

                    }


                    Double[] twaArray = new Double[sail.getTrueWindAngleCount()];
                    twaArray = sail.getTrueWindAngles().toArray(twaArray);

                    int twaCount = sail.getTrueWindAngleCount();

                    int currentTWAIndex = -1;
                    int previousTWAIndex = -1;
                    double currentTWA = 0.0;
                    twaMin = 0.0;

                    while ((currentTWA < mTWA)&& (currentTWAIndex < twaCount-1)){
                        previousTWAIndex = currentTWAIndex;
                        currentTWAIndex++;
                        twaMin = currentTWA;
                        currentTWA = twaArray[currentTWAIndex];

                    }

                    if (previousTWAIndex == -1)
                        previousTWAIndex = 0;

                    if (currentTWAIndex <= (twaCount-1)){
                        twaMax = twaArray[currentTWAIndex];
                        twaBefore = previousTWAIndex;
                        twaAfter = currentTWAIndex;
                    } else {
                        twaMax = twaArray[twaCount-1];
                        twaBefore = previousTWAIndex;
                        twaAfter = twaCount-1;
                    }



                    if (mTWS < sail.getTrueWindSpeeds().get(0)){
                        //below the lowest wind speed: interpolate from zero boat speed at zero wind
                        boatSpeedMinWS = 0;
                        boatSpeedMaxWS = sail.getBoatSpeedByIndex(twaBefore, twsAfter);
                        boatSpeedMin = 0;
                        boatSpeedMax = sail.getBoatSpeedByIndex(twaAfter, twsAfter);

                    }else{
                        //need interpolation on wind speed
                        boatSpeedMinWS = sail.getBoatSpeedByIndex(twaBefore, twsBefore);
                        boatSpeedMaxWS = sail.getBoatSpeedByIndex(twaBefore, twsAfter);
                        boatSpeedMin = sail.getBoatSpeedByIndex(twaAfter, twsBefore);
                        boatSpeedMax = sail.getBoatSpeedByIndex(twaAfter, twsAfter);
                    }


                    // interpolate on wind speed at both TWA bounds, then on TWA
                    if ((wsAfter - wsBefore) > 0)
                        boatSpeedMinWS = boatSpeedMinWS + (boatSpeedMaxWS - boatSpeedMinWS) *(mTWS - wsBefore)/(wsAfter - wsBefore);

                    if ((wsAfter - wsBefore) > 0) {
                        boatSpeedMin = boatSpeedMin + (boatSpeedMax - boatSpeedMin) *(mTWS - wsBefore)/(wsAfter - wsBefore);
                        boatSpeedMax = boatSpeedMinWS;
                    } else {
                        boatSpeedMin = 0;
                    }

                    if ((twaMax - twaMin) > 0)
                        boatSpeedMin = boatSpeedMax + (boatSpeedMin - boatSpeedMax) * (mTWA - twaMin) / (twaMax - twaMin);


                    bestPoint2.setBoatSpeed(boatSpeedMin);
                    bestPoint2.setBestSail(sail);

                    speedThroughWater.add (bestPoint2);

                    bestPoint2 = null;
                }

                // Find the best sail and return the STW.
                bestPoint2 = new BestPoint(0,(Sail)sails.get(0));
                for(Iterator j = speedThroughWater.iterator(); j.hasNext(); ) {
                    BestPoint bp = (BestPoint) j.next();
                    if (bp.getBoatSpeed() > bestPoint2.getBoatSpeed()){
                        bestPoint2.setBoatSpeed(bp.getBoatSpeed());
                        bestPoint2.setBestSail(bp.getBestSail());
                    }
                }



                if ( is_vr && pro_sails) {
                    if (mTWA > 80.0 && mTWA< 160.0) {
                        // pro sails bonus on TWA between 80 and 160 deg: rises to +4% from 10 to 16 kn TWS,
                        // stays at +4% up to 35 kn and falls back to none at 40 kn

                        if (mTWS > 10.0 && mTWS <= 16.0) {
                            bestPoint2.setBoatSpeed(bestPoint2.getBoatSpeed() * (1.0 + (mTWS - 10.0) * 0.04 / 6.0));
                        } else if (mTWS > 16.0 && mTWS <= 35.0) {
                            bestPoint2.setBoatSpeed(bestPoint2.getBoatSpeed() * (1.04));
                        } else if (mTWS > 35.0) {
                            // On this path mTWS is at least 40, so cmp ≤ 0 means exactly 40 kn.
                            // There the factor is 1.04 − 5 × 0.04/5 = 1.00, and above 40 kn no
                            // factor is applied.
                            if (cmp <= 0)
                                bestPoint2.setBoatSpeed(bestPoint2.getBoatSpeed() * (1.04 - (mTWS - 35.0) * 0.04 / 5.0));
                        }
                    }
                }
            }

        }else{
            //get boat speed from polar array
            int twsBefore = (int)(Math.floor(mTWS));
            // The floors pick the cell whose lower corner holds the point. For example, 12.5 kn at
            // 45.25° uses rows 12 and 13 and columns 45 and 46.
            int twaBefore = (int)(Math.floor(mTWA));
            double bs;
            if (twsBefore == 40)
                twsBefore = 39;
            // A TWA of exactly 180 uses cell 179 with full weight on column 180, so the extra
            // column is read and the index stays inside the array.
            if (twaBefore == 180)
                twaBefore = 179;

            // Interpolates along TWS in both TWA columns, then along TWA. With dx 0.5 and dy 0.25,
            // corners 5.0 and 5.4 at the lower TWA give 5.2, and corners 5.2 and 5.6 at the upper
            // TWA give 5.4. The result is 5.2 + 0.2 × 0.25 = 5.25.
            try{
                // polar array is indexed [TWS][TWA]; perform bilinear interpolation

                bs = boatSpeeds[twsBefore][twaBefore] +
                        (boatSpeeds[twsBefore+1][twaBefore] - boatSpeeds[twsBefore][twaBefore])*(mTWS - twsBefore) +
                        ( (boatSpeeds[twsBefore][twaBefore + 1] + (boatSpeeds[twsBefore + 1][twaBefore + 1] - boatSpeeds[twsBefore][twaBefore + 1])*(mTWS-twsBefore))-
                                (boatSpeeds[twsBefore][twaBefore] +( boatSpeeds[twsBefore + 1][twaBefore] - boatSpeeds[twsBefore][twaBefore])*(mTWS-twsBefore))
                        ) * (mTWA - twaBefore);


            }catch (ArrayIndexOutOfBoundsException e){
                bs = 0;
                Log.e (TAG, "ArrayIndexOutOfBoundsException mTWS= " + mTWS + " | mTWA " + mTWA);

            }

                bestPoint2.setBoatSpeed(bs);
                // The sail is taken from the lower corner cell and is not interpolated.
                bestPoint2.setBestSail(bestSails[twsBefore][twaBefore]);
        }
        } catch (NullPointerException e){
            // Any NullPointerException in the lookup becomes speed 0 with the first sail.
            bestPoint2 = new BestPoint ();
            bestPoint2.setBoatSpeed(0.0);
            bestPoint2.setBestSail((Sail)sails.get(0));
            Log.e (TAG, "Error calculating the STW, set STW to 0");
        }

        return bestPoint2;

    }

    public void setName(String name) {
        this.name = name;
    }



    /**
     * Replaces the list but leaves polarInitialized and both grids untouched.
     */
    public void setSail(ArrayList<Sail> sails) {
        this.sails = sails;
    }

    /**
     * Sets the count only; the sails list is not changed.
     */
    public void setSailConfigCount(Integer sailCount) {
        this.sailCount = sailCount;
    }

    /**
     * In each sail, zeroes the speed of every point whose TWA exceeds deltaNorthHemi, then
     * recomputes that sail's best VMG points. The Sail and Point objects are changed in place, and
     * the new list holds the same sails. polarInitialized is left as it is, so a grid that is
     * already filled keeps its old speeds.
     */
    public void truncateForMaxTWADown(double deltaNorthHemi){
        ArrayList<Sail> new_sails = new ArrayList<Sail>();
        for( Iterator iterSail = sails.iterator();iterSail.hasNext();){
            Sail sail = (Sail)iterSail.next();
            for (Iterator iterPoints = sail.getPoints().iterator(); iterPoints.hasNext();){
                Point point = (Point) iterPoints.next();
                if (point.getTrueWindAngle() > deltaNorthHemi){
                    point.setBoatSpeed(0);
                }
            }
            sail.setBestVMGPoints();
            new_sails.add(sail);
        }

        sails = new_sails;
    }

    /**
     * Does the same as truncateForMaxTWADown, but zeroes points whose TWA is below deltaSouthHemi.
     * It makes the same in-place change and also leaves an already filled grid with its old
     * speeds.
     */
    public void truncateForMinTWAUp(double deltaSouthHemi){
        ArrayList<Sail> new_sails = new ArrayList<Sail>();
        for( Iterator iterSail = sails.iterator();iterSail.hasNext();){
            Sail sail = (Sail)iterSail.next();
            for (Iterator iterPoints = sail.getPoints().iterator(); iterPoints.hasNext();){
                Point point = (Point) iterPoints.next();
                if (point.getTrueWindAngle() < deltaSouthHemi){
                    point.setBoatSpeed(0);
                }
            }
            sail.setBestVMGPoints();
            new_sails.add(sail);
        }

        sails = new_sails;
    }
}
