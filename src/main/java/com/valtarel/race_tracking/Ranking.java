/*
 * Ranks the boats of a tracked race from their latest positions and renders the results as
 * fixed-width text tables. There is an overall gross table ordered by distance to go, a handicap
 * net table ordered by estimated corrected time, per-class versions of both, and a distance-gain
 * table measured against a reference boat. calcRanking drives the work: it calls loadRoute to find
 * the ranking waypoint, then fills each RaceBoat's adjusted distance and corrected time. It then
 * sorts the shared raceBoats list several times, assigning ranks and persisting each one through
 * the database helper, and finally calls writeRankingFile. The boards are instance state that
 * writeRankingFile reads, so a calcRanking call whose route loaded must come first.
 */
package com.valtarel.race_tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.Route;
import com.valtarel.paid.SailGribApp;
import com.valtarel.paid.Waypoint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import wagu.Block;
import wagu.Board;
import wagu.Table;

// this class calculates all the rankings

public class Ranking {

    public static final String TAG = Ranking.class.getSimpleName();
    /**
     * Directory that receives the ranking text files. It is built once, when the class is
     * initialised, from the app base path and the race sub-path.
     */
    public static final String raceDirectory = SailGribApp.getAppBasePath().getAbsolutePath() + "/" + SailGribApp.getRacePath();


    /**
     * Database helper behind every position query in this class; each rank is written back through
     * it as soon as it is assigned.
     */
    public DB_race_tracking db = new DB_race_tracking();
    public Context context;

    /**
     * Course loaded by loadRoute. Its total length is the starting figure for the distance already
     * covered in the velocity-made-on-course estimate.
     */
    public Route route;
    /**
     * Waypoint names in route order, filled by loadRoute.
     */
    public CharSequence[] waypointNames;

    /**
     * Race being ranked, set by the constructor; its start time is the origin of every
     * elapsed-time figure below.
     */
    public Race2Track race = null;
    /**
     * Stays -1 until calcRanking copies the race id here. writeRankingFile queries the database
     * with it, so it only holds a real id after calcRanking has run.
     */
    public int raceId = -1;

    public String courseFileName;

    /**
     * Name read from the race and matched case-insensitively against the route's waypoint names in
     * loadRoute.
     */
    public String rankingPointName;
    /**
     * Waypoint that every boat's remaining distance is measured to in a straight line before the
     * route remainder is added.
     */
    public Waypoint rankingPoint;
    /**
     * Route distance from the ranking point to the finish, taken from Route.getDistanceToFinish at
     * the matched waypoint index and added to each sailing boat's straight-line distance to the
     * ranking point.
     */
    public double distanceToFinish;

    /**
     * Overall gross table, rebuilt on every successful calcRanking and always written first to the
     * ranking file.
     */
    public Board grossBoard;
    /**
     * Built only when hasHandicap is true, and written to the file only under the same flag.
     */
    public Board netBoard;
    public Board distanceGainBoard;
    /**
     * One board per class, in the order of the class names returned by the database;
     * writeRankingFile indexes them by that same order.
     */
    public ArrayList<Board> classGrossBoards;
    public ArrayList<Board> classNetBoards;

    /**
     * The race's boats. calcRanking sorts this list in place: by corrected time for the net table,
     * by gross rank for the class tables, and again by corrected time for the class net tables.
     */
    public ArrayList<RaceBoat> raceBoats;

    /**
     * Set to true as soon as any boat has a rating other than 1; it gates every net table.
     */
    public boolean hasHandicap;

    /**
     * Result of the last loadRoute call, or false when there is no course file name.
     */
    public boolean routeLoaded;
    /**
     * True when the database reports more than one distinct boat class for the race; it gates the
     * per-class tables.
     */
    public boolean multipleClasses;

    /**
     * Copies the boat list and course file name from the race. The route itself is not read until
     * calcRanking calls loadRoute.
     */
    public Ranking(Race2Track race) {
        super();
        this.race = race;
        context = SailGribApp.getAppContext();
        raceBoats  = race.getRaceBoats();
        this.courseFileName = race.getRace_course_file_name();

    }

    /**
     * Builds the route from the course file name and locates the ranking waypoint. If no waypoint
     * name matches the race's ranking point, rankingPoint and distanceToFinish keep the values
     * they already had.
     */
    public final boolean loadRoute() {
        boolean courseLoaded;
        // The route name is the file name up to its last dot, e.g. "course.gpx" gives "course".
        // An empty file name, or one whose only dot comes first, gives an empty name and the
        // course is reported as not loaded.
        String routeName = courseFileName.lastIndexOf('.') < 0 ? courseFileName : courseFileName.substring(0, courseFileName.lastIndexOf('.'));
        if (routeName.length() > 0) {
            route = new Route(routeName, true);
            // The returned length is not kept here; calcRanking reads route.getLength() again when
            // it needs the value.
            route.getLength();
            waypointNames = new CharSequence[route.getWaypoints().size()];
            for (int i=0; i < route.getWaypoints().size(); i++) {
                waypointNames[i] = route.getWaypoints().get(i).getName();
            }
            rankingPointName = race.getRanking_point();
            // Stops at the first waypoint whose name matches the ranking point, ignoring case, so
            // duplicate names resolve to the earliest one on the route.
            for (int i=0; i < route.getWaypoints().size(); i++) {
                if (route.getWaypoints().get(i).getName().equalsIgnoreCase(rankingPointName)) {
                    rankingPoint = route.getWaypoints().get(i);
                    distanceToFinish = route.getDistanceToFinish(i);
                    break;
                }
            }


            courseLoaded = true;
        } else {
            courseLoaded = false;
        }
        return courseLoaded;
    }



    /**
     * The patterns carry no time zone; every print call below applies UTC through withZone, so
     * report times never depend on the device zone.
     */
    public DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
    /**
     * Used only to stamp the ranking file name, so report names sort by the time of the latest
     * position.
     */
    public DateTimeFormatter fileNameFormat = DateTimeFormat.forPattern("yyyyMMdd_HHmmss");
    public DateTimeFormatter shortDateTimeFormat = DateTimeFormat.forPattern("dd/MM HH:mm");

    /**
     * When true, every boat's intermediate figures are logged at debug level.
     */
    public boolean debug = true;

    /**
     * Runs the whole ranking pass and returns whether the route loaded. On false, no tables are
     * built, no ranks are persisted and no file is written.
     */
    public Boolean calcRanking() {

        // A null course file name skips loadRoute entirely and reports the route as not loaded.
        if (this.courseFileName != null) {
            routeLoaded = loadRoute();
        } else {
            routeLoaded = false;
        }



        if (routeLoaded) {
            // route is loaded

            String most_recent_positions_datetime_str = "";
            long most_recent_positions_datetime_milli = 0;

            raceId = race.getId();

            Log.d(TAG, "Positions for race (id: " + raceId + ") " + race.getName() + ": " + db.getPositionsCount(raceId));

            // get the most recent position time
            // needed to calculate the distance to go
            most_recent_positions_datetime_milli = db.getMostRecentPositionTimeMilli(raceId);

            // A value of 0 or less means the database has no positions for the race; the title's
            // time placeholder is then left blank.
            if (most_recent_positions_datetime_milli > 0) {
                DateTime most_recent_positions_datetime = new DateTime(most_recent_positions_datetime_milli);
                // The instant is converted to UTC before printing, and the text carries an
                // explicit UTC suffix.
                most_recent_positions_datetime = most_recent_positions_datetime.withZone(DateTimeZone.UTC);
                most_recent_positions_datetime_str = dateTimeFormat.withZone(DateTimeZone.UTC).print(most_recent_positions_datetime) + " UTC";
                if (debug) Log.d(TAG, "Most recent position file: " + most_recent_positions_datetime_str + " /" + most_recent_positions_datetime_milli);

            } else {
                most_recent_positions_datetime_str = "";
            }

            hasHandicap = false;
            multipleClasses = false;
            // Both flags are reset on each run so that a previous calculation cannot leak into the
            // gating of the tables.
            if (db.getDistinctBoatClasses(raceId).size() > 1) {
                multipleClasses = true;
            }

            // Get settings ("Calculate ranking between positions based on..."
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
            // The stored preference is a string; "1" selects the velocity-made-on-course method,
            // and any other value, including the default "0", selects distance sailed since the
            // start.
            String rankingBasedOn = prefs.getString("track_race_ranking_method", "0");

            if (rankingBasedOn.equals("1")) { // velocity made

                // Calculate the estimated corrected sailing time for each boat
                for (RaceBoat boat : raceBoats) {

                    // Any rating other than exactly 1 switches on the handicap tables, even if
                    // every boat shares that same rating.
                    if (boat.getRating() != 1) {
                        hasHandicap = true;
                    }


                    // The retired sentinels are larger than the no-position sentinels (10000 and
                    // 100000), so retired boats sort after every other boat by distance and by
                    // corrected time.
                    if (boat.isRetired()) {
                        boat.setDist_to_finish_adjusted(1000000);
                        boat.setEstimated_corrected_sailing_time(1000000);
                    } else if (boat.isArrived()) {
                        // Arrived boats have zero distance to go and sort ahead of sailing boats.
                        // Their time is start-to-arrival in milliseconds, converted to hours and
                        // multiplied by the rating.
                        boat.setDist_to_finish_adjusted(0);

                        //calculate corrected time

                        double sailing_time_hours = (boat.getArrival_datetime() - race.getStart_time()) / 3600000.0;
                        // Worked example: a boat that arrives 30 hours after the start with rating
                        // 0.95 gets 30 × 0.95 = 28.5 corrected hours.
                        boat.setEstimated_corrected_sailing_time(sailing_time_hours * boat.getRating());
                    } else {

                        double distToGo_adjusted;
                        // The straight-line distance from the boat's last position to the ranking
                        // point plus the route remainder after it. For example, 12 to the ranking
                        // point plus 40 beyond it gives 52.
                        distToGo_adjusted = distanceToFinish + GeoMath.distance(boat.getCurrentLatitude(), boat.getCurrentLongitude(), rankingPoint.getLatitude(), rankingPoint.getLongitude());

                        // get VMC at last boat's position
                        double boat_vmc;
                        // The speed component toward the ranking point, computed from the boat's
                        // last SOG and COG. A NaN result becomes 0 below, so such a boat is simply
                        // not extrapolated forward.
                        boat_vmc = rankingPoint.getVelocityMadeonCourse(boat.getCurrentLatitude(), boat.getCurrentLongitude(), boat.getCurrentSOG(), boat.getCurrentCOG());

                        if (Double.isNaN(boat_vmc)) {
                            boat_vmc = 0.0;
                        }

                        if (most_recent_positions_datetime_milli - boat.getCurrentPositionTimeMilli() >= 3600000) {
                            // Check if the last position was received more than 1 hour before the "leader" (= most_recent_position)
                            // If it is the case, it means we have not received position anymore
                            // Don't use the position to calculate the ranking
                            boat.setDist_to_finish_adjusted(10000);
                            // Display code recognises a boat without a recent position only by
                            // this exact pair of values, 10000 and 100000, so both setters must
                            // keep them together.
                            boat.setEstimated_corrected_sailing_time(100000);
                        } else {
                            // Moves the boat forward to the leader's timestamp. With a lag of 30
                            // minutes and a VMC of 6, the distance to go drops by 0.5 × 6 = 3, so
                            // 52 becomes 49.
                            distToGo_adjusted = distToGo_adjusted - (most_recent_positions_datetime_milli - boat.getCurrentPositionTimeMilli()) / 3600000.0 * boat_vmc;

                            boat.setDist_to_finish_adjusted(distToGo_adjusted);

                            // VMG_overall = distance sailed from the start to now / time interval since start
                            double VMG_overall = (route.getLength() - distToGo_adjusted) / ((most_recent_positions_datetime_milli - race.getStart_time()) / 3600000.0);

                            // VMG_overall divides the distance already covered (route length minus
                            // distance to go) by the elapsed hours. It is computed before this
                            // check but is only used when the elapsed time is positive. Example:
                            // length 100, distance to go 60, 8 hours elapsed gives a VMG of 5.
                            if ((most_recent_positions_datetime_milli - race.getStart_time()) > 0) {
                                if (VMG_overall > 0) {
                                    // Elapsed hours plus the hours still needed at the overall
                                    // VMG, scaled by rating. With the numbers above: (8 + 60 / 5)
                                    // = 20 hours, times the rating.
                                    boat.setEstimated_corrected_sailing_time(((most_recent_positions_datetime_milli - race.getStart_time()) / 3600000.0 + distToGo_adjusted / VMG_overall) * boat.getRating());
                                } else {
                                    // A boat with no progress toward the finish gets the same
                                    // 100000 hours as a stale boat, but keeps its real distance to
                                    // go.
                                    boat.setEstimated_corrected_sailing_time(100000);
                                }
                            } else {
                                // The latest position is not after the race start, so no corrected
                                // time can be projected yet.
                                boat.setEstimated_corrected_sailing_time(0);
                            }
                        }
                    }
                }
            } else { // Distance sailed since start

                // Calculate the estimated corrected sailing time for each boat
                for (RaceBoat boat : raceBoats) {
                    if (debug) Log.d(TAG, "raceboat = " + boat.getBoat_id_in_race() + " " + boat.getName());
                    if (boat.getRating() != 1) {
                        hasHandicap = true;
                    }

                    if (boat.isRetired()) {
                        boat.setDist_to_finish_adjusted(1000000);
                        boat.setEstimated_corrected_sailing_time(1000000);
                    } else if (boat.isArrived()) {
                        boat.setDist_to_finish_adjusted(0);

                        //calculate corrected time

                        double sailing_time_hours = (boat.getArrival_datetime() - race.getStart_time()) / 3600000.0;

                        boat.setEstimated_corrected_sailing_time(sailing_time_hours * boat.getRating());
                    } else {
                        // Same one-hour staleness test and sentinel pair as in the
                        // velocity-made-on-course branch.
                        if (most_recent_positions_datetime_milli - boat.getCurrentPositionTimeMilli() >= 3600000) {
                            // Check if the last position was received more than 1 hour before the "leader" (= most_recent_position)
                            // If it is the case, it means we have not received position anymore
                            // Don't use the position to calculate the ranking
                            boat.setDist_to_finish_adjusted(10000);
                            boat.setEstimated_corrected_sailing_time(100000);
                        } else {
                            // Hours between this boat's last fix and the latest fix in the race;
                            // the boat is dead-reckoned forward over this gap.
                            double adj_time_hour = (most_recent_positions_datetime_milli - boat.getCurrentPositionTimeMilli()) / 3600000.0;

                            Waypoint boat_position_adj;
                            // Projects the last position along its COG for SOG × lag distance. For
                            // example, 6 knots over 0.5 hours moves the boat 3 along its course.
                            boat_position_adj = GeoMath.destinationWpt(boat.getCurrentLatitude(), boat.getCurrentLongitude(), (double) boat.getCurrentCOG(), adj_time_hour * boat.getCurrentSOG());
                            if (debug) Log.d(TAG, "boat_position_adj = " + boat_position_adj.toString());

                            double distToGo_adjusted;
                            // Unlike the other method, the distance is measured from the projected
                            // position rather than from the reported one, and the route remainder
                            // is added after that.
                            distToGo_adjusted = GeoMath.distance(boat_position_adj.getLatitude(), boat_position_adj.getLongitude(), rankingPoint.getLatitude(), rankingPoint.getLongitude()) + distanceToFinish;

                            boat.setDist_to_finish_adjusted(distToGo_adjusted);
                            if (debug) Log.d(TAG, "dist_to_finish_adjusted = " + distToGo_adjusted);
                            // Distance the boat actually sailed up to the latest fix, as summed by
                            // the database helper.
                            double sailed_dist = db.getSailedDistance(raceId, boat.getBoat_id_in_race(), most_recent_positions_datetime_milli);
                            if (debug) Log.d(TAG, "sailed_dist = " + sailed_dist);
                            // Average speed since the start: for example, 40 sailed in 8 hours
                            // gives 5.
                            double bsp_start = sailed_dist / ((most_recent_positions_datetime_milli - race.getStart_time()) / 3600000.0);
                            if (debug) Log.d(TAG, "bsp_start = " + bsp_start);

                            if ((most_recent_positions_datetime_milli - race.getStart_time()) > 0) {
                                if (bsp_start > 0) {
                                    // estimated time at finish line = time since race start (1st boat) + time needed for the current boat to finish the race based on its average boat speed
                                    double estimated_corrected_sailing_time_hours;
                                    // Worked example: 8 elapsed hours plus 30 to go at 5 gives 6
                                    // more hours, so the result is 14 hours times the rating.
                                    estimated_corrected_sailing_time_hours = ((most_recent_positions_datetime_milli - race.getStart_time()) / 3600000.0 + distToGo_adjusted / bsp_start) * boat.getRating();
                                    boat.setEstimated_corrected_sailing_time(estimated_corrected_sailing_time_hours);

                                    if (debug) Log.d(TAG, "estimated_corrected_sailing_time_hours = " + estimated_corrected_sailing_time_hours);
                                } else {
                                    boat.setEstimated_corrected_sailing_time(100000);
                                }
                            } else {
                                boat.setEstimated_corrected_sailing_time(0);
                            }


                        }
                    }
                }
            }


            // Column widths of the three table layouts; each list has one entry per header cell.
            // The name columns (32 and 29) match the lengths the names are cut to in the rows.
            List<Integer> grossRankingColumns = Arrays.asList(4, 5, 32, 12, 12, 5, 5, 8, 23);
            List<Integer> netRankingColumns = Arrays.asList(4, 5, 32, 6, 5, 5, 23, 23);
            List<Integer> rankingDistanceGainColumns = Arrays.asList(4, 5, 29, 11, 12, 12, 12, 12, 12);

            List<String> grossRankingTitleHeader;
            List<String> netRankingTitleHeader;
            List<String> classGrossRankingTitleHeader;
            List<String> classNetRankingTitleHeader;
            List<String> rankingDistanceGainTitleHeader;

            //Create the headers
            grossRankingTitleHeader = Arrays.asList(context.getString(R.string.track_race_ranking_title_rank),
                    context.getString(R.string.track_race_ranking_title_id),
                    context.getString(R.string.track_race_ranking_title_name),
                    context.getString(R.string.track_race_ranking_title_latitude),
                    context.getString(R.string.track_race_ranking_title_longitude),
                    context.getString(R.string.track_race_ranking_title_sog),
                    context.getString(R.string.track_race_ranking_title_cog),
                    context.getString(R.string.track_race_ranking_title_dtf),
                    context.getString(R.string.track_race_ranking_title_dtl)
            );

            // The class tables reuse the overall header lists rather than copies.
            classGrossRankingTitleHeader = grossRankingTitleHeader;

            netRankingTitleHeader = Arrays.asList(context.getString(R.string.track_race_ranking_title_rank),
                    context.getString(R.string.track_race_ranking_title_id),
                    context.getString(R.string.track_race_ranking_title_name),
                    context.getString(R.string.track_race_ranking_title_rating),
                    context.getString(R.string.track_race_ranking_title_sog),
                    context.getString(R.string.track_race_ranking_title_cog),
                    context.getString(R.string.track_race_ranking_title_est),
                    context.getString(R.string.track_race_ranking_title_status)
            );

            classNetRankingTitleHeader = netRankingTitleHeader;

            rankingDistanceGainTitleHeader = Arrays.asList(context.getString(R.string.track_race_ranking_title_rank),
                    context.getString(R.string.track_race_ranking_title_id),
                    context.getString(R.string.track_race_ranking_title_name),
                    context.getString(R.string.track_race_ranking_title_dtf),
                    context.getString(R.string.track_race_ranking_title_dtl),
                    context.getString(R.string.track_race_ranking_title_distance_gain1),
                    context.getString(R.string.track_race_ranking_title_distance_gain2),
                    context.getString(R.string.track_race_ranking_title_distance_gain3),
                    context.getString(R.string.track_race_ranking_title_distance_gain4)
            );


            // Start creation  grossBoard
            grossBoard = new Board(120);
            // The localized title holds placeholders: $1 is replaced by the upper-cased race name
            // and $2 by the time of the latest position.
            String gross_title = context.getString(R.string.track_race_ranking_title_overall_gross).replace("$1", race.getName().toUpperCase());
            gross_title = gross_title.replace("$2", most_recent_positions_datetime_str);
            grossBoard.setInitialBlock(new Block(grossBoard, 120, 5, gross_title).allowGrid(false).setBlockAlign(Block.BLOCK_CENTRE).setDataAlign(Block.DATA_CENTER));

            List<List<String>> grossRankingRows = new ArrayList<List<String>>();

            int rankingGross = 0;

            // Arrived boats take ranks 1..n in the order the database returns them, ahead of every
            // sailing boat.
            ArrayList<RaceBoat> arrivedBoats = db.getArrivedBoats(raceId);
            int nbArrivedBoats = arrivedBoats.size();
            boolean hasRankedArrivedBoats = false;

            for (int i=0 ; i < nbArrivedBoats ; i++) {
                hasRankedArrivedBoats = true;
                rankingGross = i+1;

                arrivedBoats.get(i).setRanking_gross(rankingGross);
                // The database returns separate objects, so the rank is copied onto the matching
                // race boat by its in-race id before being persisted.
                for (int j = 0; j < raceBoats.size(); j++) {
                    if (raceBoats.get(j).getBoat_id_in_race() == arrivedBoats.get(i).getBoat_id_in_race()) {
                        raceBoats.get(j).setRanking_gross(rankingGross);
                        db.updateBoatRankingGross(raceId, raceBoats.get(j));
                        break;
                    }
                }

                DateTime arrivalDate = new DateTime(arrivedBoats.get(i).getArrival_datetime());
                arrivalDate = arrivalDate.withZone(DateTimeZone.UTC);

                String arrTime = dateTimeFormat.withZone(DateTimeZone.UTC).print(arrivalDate) + " UTC";


                // For arrived boats, the last column shows the arrival time instead of the
                // distance to the leader; the speed, course and distance columns are blank.
                grossRankingRows.add(Arrays.asList(String.format("%02d", arrivedBoats.get(i).getRanking_gross()),
                        String.valueOf(arrivedBoats.get(i).getBoat_id_in_race()),
                        arrivedBoats.get(i).getName().substring(0, Math.max(0, Math.min(arrivedBoats.get(i).getName().length(), 32))),

                        GeoMath.convertLatitudeDectoDegMin(arrivedBoats.get(i).getCurrentLatitude()),
                        GeoMath.convertLongitudeDectoDegMin(arrivedBoats.get(i).getCurrentLongitude()),
                        " ",
                        " ",
                        " ",
                        arrTime
                ));

                if (debug) Log.d(TAG, "Arrived: " + arrivedBoats.get(i).getRanking_gross() + " - " + arrivedBoats.get(i).getBoat_id_in_race() + " " + arrivedBoats.get(i).getName() + " - " + dateTimeFormat.withZone(DateTimeZone.UTC).print(arrivalDate) + " UTC");
            }

            // Built from raceBoats, so these are the same objects; setting a rank here also
            // changes the race boat.
            ArrayList<RaceBoat> sailingBoats = new ArrayList<RaceBoat>();
            for (int i=0; i<raceBoats.size(); i++) {
                if (! raceBoats.get(i).isArrived() && ! raceBoats.get(i).isRetired()) {
                    sailingBoats.add(raceBoats.get(i));
                }
            }
            int nbSailingBoats = sailingBoats.size();

            // Sort boats on estimated distance to finish adjusted
            Collections.sort(sailingBoats, new estimated_distance_to_finishComparator());

            double minimumDtF = 0;

            // The distance to the leader is measured from the first sailing boat only while nobody
            // has arrived. Once a boat has finished, that column is left blank.
            if (!hasRankedArrivedBoats && sailingBoats.size() > 0) {
                minimumDtF = sailingBoats.get(0).getDist_to_finish_adjusted();
            }
            int rankToUseForUnknownStatus = 0;
            for (int i=0; i<sailingBoats.size(); i++) {

                // Numbering continues after the arrived boats: with 3 arrived, the first sailing
                // boat is ranked 4.
                rankingGross++;
                sailingBoats.get(i).setRanking_gross(rankingGross);
                for (int j = 0; j < raceBoats.size(); j++) {
                    if (raceBoats.get(j).getBoat_id_in_race() == sailingBoats.get(i).getBoat_id_in_race()) {
                        raceBoats.get(j).setRanking_gross(rankingGross);
                        db.updateBoatRankingGross(raceId, raceBoats.get(j));
                        break;
                    }
                }



                // Locale.US keeps a decimal point in the numbers regardless of the device locale.
                String dtf = String.format(Locale.US, "%.1f", sailingBoats.get(i).getDist_to_finish_adjusted());
                String dtl;
                if (hasRankedArrivedBoats) {
                    dtl = " ";
                } else {
                    dtl = String.format(Locale.US, "%.1f", sailingBoats.get(i).getDist_to_finish_adjusted() - minimumDtF);
                }

                String sog;
                String cog;
                String lat;
                String lon;

                lat = GeoMath.convertLatitudeDectoDegMin(sailingBoats.get(i).getCurrentLatitude());
                lon = GeoMath.convertLongitudeDectoDegMin(sailingBoats.get(i).getCurrentLongitude());

                sog = String.format(Locale.US, "%.1f", sailingBoats.get(i).getCurrentSOG());
                if (Double.isNaN(sailingBoats.get(i).getCurrentSOG())) {
                    sog = " ";
                }

                cog = String.format(Locale.US, "%.0f", sailingBoats.get(i).getCurrentCOG());
                if (Double.isNaN(sailingBoats.get(i).getCurrentCOG())) {
                    cog = " ";
                }

                // Stale boats sort after every normal sailing boat because of their 10000
                // distance, and they all share the rank of the first one. Example: 3 arrived and 4
                // sailing, of which the last 2 are stale, gives ranks 4, 5, 6, 6.
                if (sailingBoats.get(i).getDist_to_finish_adjusted() == 10000 && sailingBoats.get(i).getEstimated_corrected_sailing_time() == 100000) {
                    // no position received for the boat during more than 1h before the "leader" = most_recent_position
                    dtl = context.getString(R.string.track_race_status_no_position);

                    // Ranks start at 1, so 0 can safely mean that no stale boat has been seen yet.
                    if (rankToUseForUnknownStatus == 0) { // if rankToUseForUnknownStatus is not yet set
                        rankToUseForUnknownStatus = sailingBoats.get(i).getRanking_gross();
                    } else {
                        sailingBoats.get(i).setRanking_gross(rankToUseForUnknownStatus);
                        // The later stale boats have already been persisted with their running
                        // rank in the loop above; this second update overwrites that rank with the
                        // shared one.
                        db.updateBoatRankingGross(raceId, sailingBoats.get(i));
                    }
                    lat = " ";
                    lon = " ";
                    sog = " ";
                    cog = " ";
                    dtf = " "; //if no position has been received for the boat during more than 1h, dtf has been set to 10000, it should not be displayed
                }


                grossRankingRows.add(Arrays.asList(String.format("%02d", sailingBoats.get(i).getRanking_gross()),
                        String.valueOf(sailingBoats.get(i).getBoat_id_in_race()),
                        sailingBoats.get(i).getName().substring(0 , Math.max(0, Math.min(sailingBoats.get(i).getName().length(), 32))),

                        lat,
                        lon,
                        sog,
                        cog,
                        dtf,
                        dtl


                ));

                if (debug) Log.d(TAG, "Sailing: " + sailingBoats.get(i).getRanking_gross() + " - " + sailingBoats.get(i).getBoat_id_in_race() + " " + sailingBoats.get(i).getName() + " - " + String.format("%.1f", sailingBoats.get(i).getDist_to_finish_adjusted()) + " - " + dtl);

            }

            // Display retired boats
            int rankRetired = nbArrivedBoats + nbSailingBoats + 1;
            // Every retired boat shares the rank after all arrived and sailing boats, in both the
            // gross and the net ranking. For example, 3 arrived and 4 sailing gives retired boats
            // rank 8.
            for (int i=0; i<raceBoats.size(); i++) {
                if (raceBoats.get(i).isRetired()) {

                    raceBoats.get(i).setRanking_gross(rankRetired);
                    db.updateBoatRankingGross(raceId, raceBoats.get(i));

                    raceBoats.get(i).setRanking_net(rankRetired);
                    db.updateBoatRankingNet(raceId, raceBoats.get(i));


                    grossRankingRows.add(Arrays.asList(String.format("%02d", raceBoats.get(i).getRanking_gross()),
                            String.valueOf(raceBoats.get(i).getBoat_id_in_race()),
                            raceBoats.get(i).getName().substring(0 , Math.max(0, Math.min(raceBoats.get(i).getName().length(), 32))),

                            " ",
                            " ",
                            " ",
                            " ",
                            " ",
                            context.getString(R.string.track_race_status_retired)
                    ));

                    if (debug) Log.d(TAG, "Retired: " + rankRetired + " - " + raceBoats.get(i).getBoat_id_in_race() + " " + raceBoats.get(i).getName());

                }
            }

            // Builds the table under the title block at a board width of 120; the header list, row
            // cells and width list must all have the same length.
            Table gross_ranking_table = new Table(grossBoard, 120, grossRankingTitleHeader, grossRankingRows, grossRankingColumns);

            grossBoard.appendTableTo(0, 17, gross_ranking_table);


            // Building a board's preview is also how the text is produced for the file later; here
            // it is only logged.
            Log.d(TAG, grossBoard.invalidate().build().getPreview());

            // START NET RANKING TABLE

            if (hasHandicap) {

                int rankingNet;

                netBoard = new Board(120);
                // Sorts the shared list in place. Arrived boats (actual corrected hours) and
                // sailing boats (projected hours) are mixed, and the retired and no-position
                // sentinels fall to the end.
                Collections.sort(raceBoats, new estimated_corrected_sailing_timeComparator());
                String net_title = context.getString(R.string.track_race_ranking_title_overall_net).replace("$1", race.getName().toUpperCase());
                net_title = net_title.replace("$2", most_recent_positions_datetime_str);
                netBoard.setInitialBlock(new Block(netBoard, 120, 5, net_title).allowGrid(false).setBlockAlign(Block.BLOCK_CENTRE).setDataAlign(Block.DATA_CENTER));

                List<List<String>> netRankingRows = new ArrayList<List<String>>();

                for (int i=0; i<raceBoats.size(); i++) {

                    // The position in the sorted list gives the net rank, which is persisted
                    // immediately. Retired and stale boats have it overwritten below.
                    rankingNet = i + 1;
                    raceBoats.get(i).setRanking_net(rankingNet);
                    db.updateBoatRankingNet(raceId, raceBoats.get(i));

                    String est = "";

                    // Converts corrected hours to whole seconds, then splits them into days,
                    // hours, minutes and seconds. For example, 26.5 hours gives 95400 seconds,
                    // shown as 1d02h30m00s.
                    long estimated_corrected_sailing_time_seconds = (long) (raceBoats.get(i).getEstimated_corrected_sailing_time() * 3600);
                    est = String.format("%dd%02dh%02dm%02ds", estimated_corrected_sailing_time_seconds / 86400, (estimated_corrected_sailing_time_seconds % 86400) / 3600, (estimated_corrected_sailing_time_seconds % 3600) / 60, estimated_corrected_sailing_time_seconds % 60);
                    String sog = "";
                    sog = String.format(Locale.US, "%.1f", raceBoats.get(i).getCurrentSOG());
                    if (Double.isNaN(raceBoats.get(i).getCurrentSOG())) {
                        sog = " ";
                    }

                    String cog = "";
                    cog = String.format(Locale.US, "%.0f", raceBoats.get(i).getCurrentCOG());
                    if (Double.isNaN(raceBoats.get(i).getCurrentCOG())) {
                        cog = " ";
                    }

                    String status;
                    // Arrived boats show only their status and corrected time; their last speed
                    // and course are hidden.
                    if (raceBoats.get(i).isArrived()) {
                        status = context.getString(R.string.track_race_status_arrived);
                        sog = " ";
                        cog = " ";
                    } else if (raceBoats.get(i).isRetired()) {
                        status = context.getString(R.string.track_race_status_retired);
                        // retired boats share the rank after all other boats
                        raceBoats.get(i).setRanking_net(rankRetired);
                        db.updateBoatRankingNet(raceId, raceBoats.get(i));
                        sog = " ";
                        cog = " ";
                        est = "  "; //est has been set to 1000000 for retired boats, it should not be displayed
                    } else if (raceBoats.get(i).getDist_to_finish_adjusted() != 10000
                            || raceBoats.get(i).getEstimated_corrected_sailing_time() != 100000) {
                        // A boat with a usable estimate has a blank status; only the exact stale
                        // pair of sentinels reaches the else branch.
                        status = "  ";
                    } else {
                        status = context.getString(R.string.track_race_status_no_position);
                        // boats without position share the rank used in the gross ranking
                        raceBoats.get(i).setRanking_net(rankToUseForUnknownStatus);
                        db.updateBoatRankingNet(raceId, raceBoats.get(i));
                        sog = " ";
                        cog = " ";
                        est = "  "; //if no position has been received for the boat during more than 1h, est has been set to 100000, it should not be displayed
                    }


                    netRankingRows.add(Arrays.asList(String.format("%02d", raceBoats.get(i).getRanking_net()),
                            String.valueOf(raceBoats.get(i).getBoat_id_in_race()),
                            raceBoats.get(i).getName().substring(0 , Math.max(0, Math.min(raceBoats.get(i).getName().length(), 32))),
                            String.format(Locale.US, "%.3f", raceBoats.get(i).getRating()),
                            sog,
                            cog,
                            est,
                            status));

                }



                Table net_ranking_table = new Table(netBoard, 120, netRankingTitleHeader, netRankingRows, netRankingColumns);
                netBoard.appendTableTo(0, 17, net_ranking_table);

                Log.d(TAG, netBoard.invalidate().build().getPreview());
            }


            // START MULTI CLASSES RANKINGS


            ArrayList<String> classesNames = db.getDistinctBoatClasses(raceId);
            // The class tables need the list in gross-rank order, so it is re-sorted here after
            // the net sort. Collections.sort is stable, so boats that share a rank keep their
            // previous relative order.
            if (multipleClasses) {

                // reorder boats by gross ranking
                Collections.sort(raceBoats, new gross_rankingComparator());

                // Boards are appended in the same order as classesNames, which writeRankingFile
                // relies on when it indexes them.
                classGrossBoards = new ArrayList<>();

                for (int i=0 ; i<classesNames.size() ; i++ ) {

                    Board classBoard = new Board(120);
                    String classGrossTitle = context.getString(R.string.track_race_ranking_title_class_gross).replace("$1", race.getName().toUpperCase());
                    classGrossTitle = classGrossTitle.replace("$2", most_recent_positions_datetime_str);
                    classGrossTitle = classGrossTitle.replace("$3", classesNames.get(i));

                    classBoard.setInitialBlock(new Block(classBoard, 120, 5, classGrossTitle).allowGrid(false).setBlockAlign(Block.BLOCK_CENTRE).setDataAlign(Block.DATA_CENTER));


                    List<List<String>> classGrossRankingRows = new ArrayList<List<String>>();

                    int classRankToUseForUnknownStatus = 0;
                    int rankToUseForRetiredBoats = 0;
                    int rankInClass = 0;
                    int ranking = 0;
                    boolean hasClassArrivedBoats = false;
                    double minimumclassDtF = 0;
                    // Walks the list in gross order and keeps only the boats whose class matches,
                    // ignoring case, so class ranks follow the overall gross order.
                    for (int j=0 ; j< raceBoats.size() ; j++) {
                        // Retired boats come last in gross order, so by the time one is reached,
                        // rankInClass already counts every non-retired boat in the class.
                        if (raceBoats.get(j).getBoat_class().equalsIgnoreCase(classesNames.get(i))) {
                            if (!raceBoats.get(j).isRetired()) {
                                rankInClass++;
                                ranking = rankInClass;
                            } else {
                                // retired boats are left out of the rankInClass counter
                                rankToUseForRetiredBoats = rankInClass + 1;
                            }


                            if (raceBoats.get(j).isArrived()) {
                                String arrTime="";
                                DateTime arrivalDate = new DateTime(raceBoats.get(j).getArrival_datetime());
                                arrivalDate = arrivalDate.withZone(DateTimeZone.UTC);

                                arrTime = dateTimeFormat.withZone(DateTimeZone.UTC).print(arrivalDate) + " UTC";
                                raceBoats.get(j).setRanking_gross_class(rankInClass);
                                db.updateBoatRankingGrossClass(raceId, raceBoats.get(j));

                                classGrossRankingRows.add(Arrays.asList(String.format("%02d", rankInClass),
                                        String.valueOf(raceBoats.get(j).getBoat_id_in_race()),
                                        raceBoats.get(j).getName().substring(0 , Math.max(0, Math.min(raceBoats.get(j).getName().length(), 32))),

                                        GeoMath.convertLatitudeDectoDegMin(raceBoats.get(j).getCurrentLatitude()),
                                        GeoMath.convertLongitudeDectoDegMin(raceBoats.get(j).getCurrentLongitude()),
                                        " ",
                                        " ",
                                        " ",
                                        arrTime

                                ));
                                hasClassArrivedBoats = true;

                            } else if (!raceBoats.get(j).isArrived() && !raceBoats.get(j).isRetired())  {
                                // The first sailing class member becomes the reference for the
                                // distance to the leader, but only when no class member has
                                // arrived. A distance of exactly 0 would leave the reference unset
                                // for the next boat.
                                if (!hasClassArrivedBoats && minimumclassDtF==0) {
                                    minimumclassDtF = raceBoats.get(j).getDist_to_finish_adjusted();
                                }

                                String dtl = "";

                                String dtf = String.format(Locale.US, "%.1f", raceBoats.get(j).getDist_to_finish_adjusted());

                                if (hasClassArrivedBoats) {
                                    dtl = " ";
                                } else {
                                    dtl = String.format(Locale.US, "%.1f", raceBoats.get(j).getDist_to_finish_adjusted() - minimumclassDtF);
                                }

                                String lat = GeoMath.convertLatitudeDectoDegMin(raceBoats.get(j).getCurrentLatitude());
                                String lon = GeoMath.convertLongitudeDectoDegMin(raceBoats.get(j).getCurrentLongitude());
                                String sog = "";
                                String cog = "";

                                sog = String.format(Locale.US, "%.1f", raceBoats.get(j).getCurrentSOG());
                                if (Double.isNaN(raceBoats.get(j).getCurrentSOG())) {
                                    sog = " ";
                                }

                                cog = String.format(Locale.US, "%.0f", raceBoats.get(j).getCurrentCOG());
                                if (Double.isNaN(raceBoats.get(j).getCurrentCOG())) {
                                    cog = " ";
                                }

                                // Stale class members share the class rank of the first stale
                                // member, which mirrors the shared rank used in the overall table.
                                if (raceBoats.get(j).getDist_to_finish_adjusted() == 10000 && raceBoats.get(j).getEstimated_corrected_sailing_time() == 100000) {
                                    // no position received for the boat during more than 1h before the "leader" = most_recent_position
                                    dtl = context.getString(R.string.track_race_status_no_position);

                                    if (classRankToUseForUnknownStatus == 0) {
                                        classRankToUseForUnknownStatus = ranking;
                                    } else {
                                        // Only the displayed and persisted rank changes;
                                        // rankInClass keeps counting, so the next non-stale boat
                                        // gets its true position.
                                        ranking = classRankToUseForUnknownStatus;
                                    }
                                    lat = " ";
                                    lon = " ";
                                    sog = " ";
                                    cog = " ";
                                    dtf = " "; //if no position has been received for the boat during more than 1h, dtf has been set to 10000, it should not be displayed
                                }

                                // The arrived branch already persisted its class rank, so this
                                // update covers the sailing boats only.
                                raceBoats.get(j).setRanking_gross_class(ranking);
                                db.updateBoatRankingGrossClass(raceId, raceBoats.get(j));

                                classGrossRankingRows.add(Arrays.asList(String.format("%02d", ranking),
                                        String.valueOf(raceBoats.get(j).getBoat_id_in_race()),
                                        raceBoats.get(j).getName().substring(0 , Math.max(0, Math.min(raceBoats.get(j).getName().length(), 32))),

                                        lat,
                                        lon,
                                        sog,
                                        cog,
                                        dtf,
                                        dtl


                                ));
                            } else if (raceBoats.get(j).isRetired()) {
                                // All retired class members take the rank after the last
                                // non-retired member. For example, 5 active boats gives retired
                                // boats rank 6.
                                raceBoats.get(j).setRanking_gross_class(rankToUseForRetiredBoats);
                                db.updateBoatRankingGrossClass(raceId, raceBoats.get(j));

                                classGrossRankingRows.add(Arrays.asList(String.format("%02d", rankToUseForRetiredBoats),
                                        String.valueOf(raceBoats.get(j).getBoat_id_in_race()),
                                        raceBoats.get(j).getName().substring(0 , Math.max(0, Math.min(raceBoats.get(j).getName().length(), 32))),

                                        " ",
                                        " ",
                                        " ",
                                        " ",
                                        " ",
                                        context.getString(R.string.track_race_status_retired)

                                ));

                            }
                        }
                    }

                    // The class tables reuse the overall gross column widths and header.
                    Table classGross_ranking_table = new Table(classBoard, 120, classGrossRankingTitleHeader, classGrossRankingRows, grossRankingColumns);
                    classBoard.appendTableTo(0, 17, classGross_ranking_table);
                    classGrossBoards.add(classBoard);

                    // END GROSS CLASS RANKING TABLE

                    Log.d(TAG, classBoard.invalidate().build().getPreview());

                }

                // START MULTI CLASSES NET RANKING

                if (hasHandicap) {
                    // Re-sorts by corrected time so that each class's net order follows the
                    // overall net order.
                    Collections.sort(raceBoats, new estimated_corrected_sailing_timeComparator());
                    classNetBoards = new ArrayList<>();

                    for (int i=0; i<classesNames.size(); i++) {
                        // The class counter restarts for each class.
                        int rankInClass = 0;

                        Board classBoard = new Board(120);
                        String classNetTitle = context.getString(R.string.track_race_ranking_title_class_net).replace("$1", race.getName().toUpperCase());
                        classNetTitle = classNetTitle.replace("$2", most_recent_positions_datetime_str);
                        classNetTitle = classNetTitle.replace("$3", classesNames.get(i));

                        classBoard.setInitialBlock(new Block(classBoard, 120, 5, classNetTitle).allowGrid(false).setBlockAlign(Block.BLOCK_CENTRE).setDataAlign(Block.DATA_CENTER));

                        List<List<String>> classNetRankingRows = new ArrayList<List<String>>();

                        int myRetiredBoatsRanking = 0;
                        int myNoPositionBoatsRanking = 0;

                        for (int j=0; j<raceBoats.size(); j++) {
                            if (raceBoats.get(j).getBoat_class().equalsIgnoreCase(classesNames.get(i))) {
                                // Unlike the class gross table, retired boats advance the counter
                                // here; they sort last, so their shared rank is the count of
                                // non-retired members plus one.
                                rankInClass++;
                                int classRankingNet = rankInClass;

                                String est = "";
                                String sog = "";
                                String cog = "";
                                long estimated_corrected_sailing_time_seconds = (long) (raceBoats.get(j).getEstimated_corrected_sailing_time() * 3600);
                                est = String.format("%dd%02dh%02dm%02ds", estimated_corrected_sailing_time_seconds / 86400, (estimated_corrected_sailing_time_seconds % 86400) / 3600, (estimated_corrected_sailing_time_seconds % 3600) / 60, estimated_corrected_sailing_time_seconds % 60);

                                sog = String.format(Locale.US, "%.1f", raceBoats.get(j).getCurrentSOG());
                                if (Double.isNaN(raceBoats.get(j).getCurrentSOG())) {
                                    sog = " ";
                                }

                                cog = String.format(Locale.US, "%.0f", raceBoats.get(j).getCurrentCOG());
                                if (Double.isNaN(raceBoats.get(j).getCurrentCOG())) {
                                    cog = " ";
                                }

                                String status;
                                if (raceBoats.get(j).isArrived()) {
                                    status = context.getString(R.string.track_race_status_arrived);
                                    sog = " ";
                                    cog = " ";
                                } else if (raceBoats.get(j).isRetired()) {
                                    status = context.getString(R.string.track_race_status_retired) ;
                                    // Ranks start at 1, so 0 means that no retired member has been
                                    // seen yet in this class.
                                    if (myRetiredBoatsRanking == 0) {
                                        myRetiredBoatsRanking = rankInClass; // it's the first retired boat
                                    } else {// if there is already a retired boat the ranking is the same as the first retired boat
                                        classRankingNet = myRetiredBoatsRanking; //ranking for retired class mates is the same as first class mate retired
                                    }
                                    sog = " ";
                                    cog = " ";
                                    est = "  "; //est has been set to 1000000 for retired boats, it should not be displayed
                                } else if (raceBoats.get(j).getDist_to_finish_adjusted() != 10000
                                        || raceBoats.get(j).getEstimated_corrected_sailing_time() != 100000) {
                                    status = "  ";
                                } else {
                                    status = context.getString(R.string.track_race_status_no_position);
                                    // Stale class members share the class rank of the first one
                                    // met in corrected-time order.
                                    if (myNoPositionBoatsRanking == 0) {
                                        myNoPositionBoatsRanking = rankInClass; // it's the first boat without position
                                    } else {// if there is already a boat without position the ranking is the same as the first one
                                        classRankingNet = myNoPositionBoatsRanking;
                                    }
                                    sog = " ";
                                    cog = " ";
                                    est = "  "; //if no position has been received for the boat during more than 1h, est has been set to 100000, it should not be displayed
                                }

                                raceBoats.get(j).setRanking_net_class(classRankingNet);
                                db.updateBoatRankingNetClass(raceId, raceBoats.get(j));

                                classNetRankingRows.add(Arrays.asList(String.format("%02d", classRankingNet),
                                        String.valueOf(raceBoats.get(j).getBoat_id_in_race()),
                                        raceBoats.get(j).getName().substring(0 , Math.max(0, Math.min(raceBoats.get(j).getName().length(), 32))),

                                        String.format(Locale.US, "%.3f", raceBoats.get(j).getRating()),
                                        sog,
                                        cog,
                                        est,
                                        status));

                            }
                        }

                        // The class net tables reuse the overall net column widths and header.
                        Table classNet_ranking_table = new Table(classBoard, 120, classNetRankingTitleHeader, classNetRankingRows, netRankingColumns);
                        classBoard.appendTableTo(0, 17, classNet_ranking_table);
                        classNetBoards.add(classBoard);

                        // END NET CLASS RANKING TABLE

                        Log.d(TAG, classBoard.invalidate().build().getPreview());

                    }
                }
            }

            // Get reference boat
            int reference_boat_id_in_race = db.getReferenceBoatIdInRace(raceId);
            // Reference boat for the distance-gain table, looked up by the in-race id stored for
            // the race. The board title is built even when the table itself is skipped below.
            RaceBoat referenceBoat = db.getBoat(raceId, reference_boat_id_in_race);

            String distanceGainTitle = context.getString(R.string.track_race_ranking_title_distance_gain).replace("$1", race.getName().toUpperCase());
            distanceGainTitle = distanceGainTitle.replace("$2", most_recent_positions_datetime_str);
            // The title has two lines; the second names the reference boat through the $1
            // placeholder.
            distanceGainTitle = distanceGainTitle + "\n" + context.getString(R.string.track_race_ranking_title2_distance_gain).replace("$1", referenceBoat.getName());

            distanceGainBoard = new Board(120);
            distanceGainBoard.setInitialBlock(new Block(distanceGainBoard, 120, 5, distanceGainTitle).allowGrid(false).setBlockAlign(Block.BLOCK_CENTRE).setDataAlign(Block.DATA_CENTER));



            // the distance gain is only calculated if a position of the reference boat was received less than 1h before the "leader" = most_recent_position
            if ((most_recent_positions_datetime_milli - referenceBoat.getCurrentPositionTimeMilli()) < 3600000) {



                // Rows are only built when the reference boat's last fix is less than an hour
                // older than the latest fix in the race. Otherwise the board keeps just its title
                // and is written that way.
                List<List<String>> rankingDistanceGainRows = new ArrayList<List<String>>();

                // A fresh set of arrived boat objects; the ranks set on them here are for display
                // only and are not persisted.
                ArrayList<RaceBoat> arrivedBoats2 = db.getArrivedBoats(raceId);
                boolean hasRankedArrivedBoats2 = false;
                for (int i = 0; i < arrivedBoats2.size(); i++) {
                    hasRankedArrivedBoats2 = true;
                    arrivedBoats2.get(i).setRanking_gross(i + 1);

                    DateTime arrivalDate = new DateTime(arrivedBoats2.get(i).getArrival_datetime());
                    arrivalDate = arrivalDate.withZone(DateTimeZone.UTC);

                    String arrTime = dateTimeFormat.withZone(DateTimeZone.UTC).print(arrivalDate) + " UTC";

                    // The arrival time goes in the last column, so it lines up with the fourth
                    // comparison column rather than with the distance to the leader.
                    rankingDistanceGainRows.add(Arrays.asList(String.format("%02d", arrivedBoats2.get(i).getRanking_gross()),
                            String.valueOf(arrivedBoats2.get(i).getBoat_id_in_race()),
                            arrivedBoats2.get(i).getName().substring(0, Math.max(0, Math.min(arrivedBoats2.get(i).getName().length(), 29))),

                            " ",
                            " ",
                            " ",
                            " ",
                            " ",
                            arrTime
                    ));
                }


                // Same selection as the gross pass, but raceBoats is now in corrected-time or
                // class order, so the list is sorted again by distance.
                ArrayList<RaceBoat> sailingBoats2 = new ArrayList<RaceBoat>();
                for (int i = 0; i < raceBoats.size(); i++) {
                    if (!raceBoats.get(i).isArrived() && !raceBoats.get(i).isRetired()) {
                        sailingBoats2.add(raceBoats.get(i));
                    }
                }
                int nbSailingBoats2 = sailingBoats2.size();
                // Sort boats on estimated distance to finish adjusted
                Collections.sort(sailingBoats2, new estimated_distance_to_finishComparator());

                double minimumDtF2 = 0;

                // As in the gross table, the leader gap is shown only while no boat has arrived.
                if (!hasRankedArrivedBoats2 && sailingBoats2.size() > 0) {
                    minimumDtF2 = sailingBoats2.get(0).getDist_to_finish_adjusted();
                }

                // Times and straight-line distances to the ranking point for up to five of the
                // reference boat's most recent positions; index 0 holds the newest.
                ArrayList<Long> start_time_dist_compare = new ArrayList<Long>();
                String[] time_dist_compare_str;
                time_dist_compare_str = new String[5];
                time_dist_compare_str[0] = " ";
                time_dist_compare_str[1] = " ";
                time_dist_compare_str[2] = " ";
                time_dist_compare_str[3] = " ";
                time_dist_compare_str[4] = " ";


                ArrayList<Double> start_dist_compare = new ArrayList<Double>();

                // Position index size-1-j walks backwards from the latest fix. A reference boat
                // with fewer than five positions fills fewer entries, and the remaining header
                // cells stay blank.
                int nb_positions_compare = 5;
                for (int j = 0; j < nb_positions_compare; j++) {
                    int pos_index = referenceBoat.getBoatPositions().size() - 1 - j;
                    if (pos_index >= 0) {

                        long pos_time = referenceBoat.getBoatPositions().get(pos_index).getPosition_time();
                        start_time_dist_compare.add(pos_time);
                        double dist_time = GeoMath.distance(referenceBoat.getBoatPositions().get(pos_index).getLatitude(),
                                referenceBoat.getBoatPositions().get(pos_index).getLongitude(),
                                rankingPoint.getLatitude(),
                                rankingPoint.getLongitude());
                        start_dist_compare.add(dist_time);

                        DateTime time_for_compare = new DateTime(pos_time);
                        // Entry 0 is kept for the calculations but never shown; the header
                        // displays entries 1 to 4, the times of the second to fifth most recent
                        // reference positions.
                        time_dist_compare_str[j] = shortDateTimeFormat.withZone(DateTimeZone.UTC).print(time_for_compare);

                        String lat_for_compare_str = GeoMath.convertLatitudeDectoDegMin(referenceBoat.getBoatPositions().get(pos_index).getLatitude());
                        String lon_for_compare_str = GeoMath.convertLongitudeDectoDegMin(referenceBoat.getBoatPositions().get(pos_index).getLongitude());

                        if (debug) Log.d(TAG, "Compare | " + j + " | " + pos_time + " | " + time_dist_compare_str[j] + " | " + String.format(Locale.US, "%.1f", dist_time) + " | " + lat_for_compare_str + " | " + lon_for_compare_str);
                    }
                }

                // the header shows the times of the reference boat's positions used for comparison
                rankingDistanceGainTitleHeader = Arrays.asList(context.getString(R.string.track_race_ranking_title_rank),
                        context.getString(R.string.track_race_ranking_title_id),
                        context.getString(R.string.track_race_ranking_title_name),
                        context.getString(R.string.track_race_ranking_title_dtf),
                        context.getString(R.string.track_race_ranking_title_dtl2),
                        time_dist_compare_str[1],
                        time_dist_compare_str[2],
                        time_dist_compare_str[3],
                        time_dist_compare_str[4]
                );


                // Rows follow the sorted distance order, but the rank shown is the gross rank
                // persisted earlier, so boats that share a rank display the same number.
                for (int i = 0; i < nbSailingBoats2; i++) {

                    String dtf;
                    String dist_gain;

                    dtf = String.format(Locale.US, "%.1f", sailingBoats2.get(i).getDist_to_finish_adjusted());
                    // Only the distance sentinel is tested here, so a stale boat's 10000 is
                    // replaced by a slash.
                    if (sailingBoats2.get(i).getDist_to_finish_adjusted() == 10000) {
                        dtf = " / ";
                    }

                    if (hasRankedArrivedBoats2) {
                        dist_gain = " ";
                    } else {
                        dist_gain = String.format(Locale.US, "%.1f", sailingBoats2.get(i).getDist_to_finish_adjusted() - minimumDtF2);
                    }

                    // The stale text replaces the leader gap even when the gap column would
                    // otherwise be blank because boats have arrived.
                    if (sailingBoats2.get(i).getDist_to_finish_adjusted() == 10000
                            && sailingBoats2.get(i).getEstimated_corrected_sailing_time() == 100000) {
                        // no position received for the boat during more than 1h before the "leader" = most_recent_position

                        dist_gain = context.getString(R.string.track_race_status_no_position2);
                    }

                    // Per-boat lists, aligned by index with the reference lists. The shared string
                    // array is reset so that no cell leaks from the previous boat.
                    ArrayList<Long> time_dist_compare = new ArrayList<Long>();
                    ArrayList<Double> dist_dist_compare = new ArrayList<Double>();
                    time_dist_compare_str[0] = " ";
                    time_dist_compare_str[1] = " ";
                    time_dist_compare_str[2] = " ";
                    time_dist_compare_str[3] = " ";
                    time_dist_compare_str[4] = " ";



                    // For each reference time, the boat's own position is looked up with a
                    // one-hour offset window; a negative index means no position was returned.
                    for (int j = 0; j < start_time_dist_compare.size(); j++) {
                        int id_position_nearest_time = sailingBoats2.get(i).getIdPositionForTimeOffsetMilli(start_time_dist_compare.get(j), 3600000);
                        if (id_position_nearest_time >= 0) {
                            long time = sailingBoats2.get(i).getBoatPositions().get(id_position_nearest_time).getPosition_time();
                            time_dist_compare.add(time);
                            double dist_time = GeoMath.distance(sailingBoats2.get(i).getBoatPositions().get(id_position_nearest_time).getLatitude(),
                                    sailingBoats2.get(i).getBoatPositions().get(id_position_nearest_time).getLongitude(),
                                    rankingPoint.getLatitude(),
                                    rankingPoint.getLongitude());

                            dist_dist_compare.add(dist_time);

                            String lat_for_compare_str = GeoMath.convertLatitudeDectoDegMin(sailingBoats2.get(i).getBoatPositions().get(id_position_nearest_time).getLatitude());
                            String lon_for_compare_str = GeoMath.convertLongitudeDectoDegMin(sailingBoats2.get(i).getBoatPositions().get(id_position_nearest_time).getLongitude());

                            if (debug) {
                                DateTimeFormatter dateTimeFormat1 = DateTimeFormat.forPattern("dd/MM HH:mm");
                                Log.d(TAG, sailingBoats2.get(i).getName() + " | " + j + " | " + time + " | " + dateTimeFormat1.withZone(DateTimeZone.UTC).print(time) + " | " + String.format(Locale.US, "%.1f", dist_time) + " | " + lat_for_compare_str+ " | "+lon_for_compare_str);
                            }

                            // Comparisons start at j = 1, each against the newest pair at index 0.
                            // The slope is the boat's time between its two fixes divided by the
                            // reference's time between its two; for example, 2 hours against 2
                            // hours gives 1.
                            if (j > 0) {

                                // ratio between the boat's time interval and the reference boat's time interval
                                double slope = (double) (time_dist_compare.get(0) - time_dist_compare.get(j)) / (start_time_dist_compare.get(0) - start_time_dist_compare.get(j));


                                // The reference's drop in distance to the ranking point minus the
                                // boat's drop scaled by the slope. Example: the reference goes
                                // from 50 to 40 (10) and the boat from 52 to 44 (8) with slope 1,
                                // giving 10 − 8 = 2.
                                double dist_gain_time = start_dist_compare.get(j) - start_dist_compare.get(0) - (dist_dist_compare.get(j) - dist_dist_compare.get(0)) * slope;

                                // Results of 10000 or more in absolute value are left blank
                                // instead of being printed.
                                if (Math.abs(dist_gain_time) < 10000) {
                                    time_dist_compare_str[j] = String.format(Locale.US, "%.1f", dist_gain_time);
                                } else {
                                    time_dist_compare_str[j] = " ";
                                }

                                if (debug) Log.d(TAG, sailingBoats2.get(i).getName() + " | " + j + " | " + String.format(Locale.US, "%.12f", slope) + " | " + String.format(Locale.US, "%.1f", dist_gain_time));
                            }
                        } else {
                            // Zero placeholders keep the boat lists aligned by index with the
                            // reference lists, so later j values still read the matching slot.
                            time_dist_compare.add(0L);

                            dist_dist_compare.add(0.0);
                            time_dist_compare_str[j] = " / ";
                        }
                    }

                    // The comparison cells start at index 1, matching the header, which also omits
                    // entry 0.
                    List<String> distanceGainRow = Arrays.asList(String.format("%02d", sailingBoats2.get(i).getRanking_gross()),
                            String.valueOf(sailingBoats2.get(i).getBoat_id_in_race()),
                            sailingBoats2.get(i).getName().substring(0 , Math.max(0, Math.min(sailingBoats2.get(i).getName().length(), 29))),

                            dtf,
                            dist_gain,
                            time_dist_compare_str[1],
                            time_dist_compare_str[2],
                            time_dist_compare_str[3],
                            time_dist_compare_str[4]
                    );

                    if (debug) Log.d(TAG, "t5Row: " + distanceGainRow.toString());
                    rankingDistanceGainRows.add(distanceGainRow);

                }



                // Retired boats are appended after the sailing boats, with their shared gross rank
                // and the retired status in the distance column; all other cells are blank.
                for (int i=0; i<raceBoats.size(); i++) {
                    if (raceBoats.get(i).isRetired()) {

                        // Nine cells, one per column of the distance-gain layout.
                        String[] retired_str = new String[9];
                        for (int k=0; k<retired_str.length; k++) {
                            retired_str[k] = " ";
                        }
                        retired_str[0] = String.format("%02d", raceBoats.get(i).getRanking_gross());
                        retired_str[1] = String.valueOf(raceBoats.get(i).getBoat_id_in_race());
                        retired_str[2] = raceBoats.get(i).getName().substring(0 , Math.max(0, Math.min(raceBoats.get(i).getName().length(), 29)));
                        retired_str[3] = context.getString(R.string.track_race_status_retired);

                        rankingDistanceGainRows.add(Arrays.asList(retired_str));
                    }
                }


                // Header, rows and widths all have nine columns; the header uses the reference
                // times built above rather than the fixed titles.
                Table distanceGain_table = new Table(distanceGainBoard, 120, rankingDistanceGainTitleHeader, rankingDistanceGainRows, rankingDistanceGainColumns);

                distanceGainBoard.appendTableTo(0, 17, distanceGain_table);

                Log.d(TAG, distanceGainBoard.invalidate().build().getPreview());

            }


            // Runs on every successful calculation, so each run writes a new report named after
            // the latest position time.
            writeRankingFile();
        }
        // True only when the route loaded and all tables were built.
        return routeLoaded;
    }

    // Function to write ranking tables to text file

    public void writeRankingFile() {
        // Save report in a file
        long most_recent_positions_datetime_milli = db.getMostRecentPositionTimeMilli(raceId);
        // The report name uses the same latest-position time as the titles, so each report matches
        // its content.
        DateTime most_recent_positions_datetime = new DateTime(most_recent_positions_datetime_milli);
        most_recent_positions_datetime = most_recent_positions_datetime.withZone(DateTimeZone.UTC);
        // Builds "rank_", then the lower-cased race name with spaces turned into underscores and
        // cut to 15 characters, then "_" and the UTC time as yyyyMMdd_HHmmss, then ".txt". A race
        // named "Autumn Cup" gives a name starting rank_autumn_cup_.
        String reportName = race.getName().toLowerCase().replace(" ", "_");
        reportName = "rank_" + reportName.substring(0, Math.min(race.getName().length(), 15)) + "_" + fileNameFormat.withZone(DateTimeZone.UTC).print(most_recent_positions_datetime) + ".txt";

        File rankingFile = new File(raceDirectory+"/"+reportName);
        // The class list is fetched again and used to index the class boards, which were stored in
        // the same class order.
        ArrayList<String> classesNamesList = db.getDistinctBoatClasses(raceId);

        FileWriter fw = null;
        try {
            // FileWriter replaces any existing file of the same name.
            fw = new FileWriter(rankingFile);

            // Boards are written in a fixed order: gross, net, class gross, class net, then
            // distance gain. Each block after the first is preceded by a newline.
            fw.write(grossBoard.invalidate().build().getPreview());
            fw.write("\n");

            // The same flags that decided which boards calcRanking built decide which boards are
            // written here.
            if (hasHandicap) {
                fw.write(netBoard.invalidate().build().getPreview());

            }
            if (multipleClasses) {

                for (int i=0 ; i<classesNamesList.size() ; i++) {
                    fw.write("\n");

                    fw.write(classGrossBoards.get(i).invalidate().build().getPreview());

                }

                if (hasHandicap) {
                    for (int i=0; i<classesNamesList.size(); i++) {
                        fw.write("\n");
                        fw.write(classNetBoards.get(i).invalidate().build().getPreview());

                    }
                }
            }
            fw.write("\n");

            fw.write(distanceGainBoard.invalidate().build().getPreview());

            // Closed here on success and again in finally; under the Writer contract, a second
            // close has no effect.
            fw.close();
        } catch (IOException ioe) {
            // Write failures are printed and not rethrown, so the calling code is not told that
            // the report is missing.
            ioe.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        }
    }

    // START SORT FUNCTIONS

    public class estimated_distance_to_finishComparator implements Comparator<RaceBoat> {
        /**
         * Ascending by adjusted distance to go: arrived boats (0) come first, then sailing boats,
         * then stale boats (10000), then retired boats (1000000).
         */
        @Override
        public int compare(RaceBoat b1, RaceBoat b2) {
            if(b1.getDist_to_finish_adjusted() < b2.getDist_to_finish_adjusted())
                return -1;
            else if(b1.getDist_to_finish_adjusted() == b2.getDist_to_finish_adjusted())
                return 0;
            else
                return 1;
        }
    }

    public class gross_rankingComparator implements Comparator<RaceBoat> {
        /**
         * Ascending by stored gross rank; boats with equal ranks, such as shared stale or retired
         * ranks, compare as equal.
         */
        @Override
        public int compare(RaceBoat b1, RaceBoat b2) {
            if(b1.getRanking_gross() < b2.getRanking_gross())
                return -1;
            else if(b1.getRanking_gross() == b2.getRanking_gross())
                return 0;
            else
                return 1;
        }

    }

    public class estimated_corrected_sailing_timeComparator implements Comparator<RaceBoat> {
        /**
         * Ascending by corrected hours, so the lowest corrected time ranks first. The stale
         * (100000) and retired (1000000) sentinels sort last, in that order.
         */
        @Override
        public int compare(RaceBoat b1, RaceBoat b2) {
            if(b1.getEstimated_corrected_sailing_time() < b2.getEstimated_corrected_sailing_time())
                return -1;
            else if(b1.getEstimated_corrected_sailing_time() == b2.getEstimated_corrected_sailing_time())
                return 0;
            else
                return 1;
        }

    }

}
