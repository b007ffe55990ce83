package com.valtarel.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Targets as the data service stores them and the map and the list read them back: distance,
 * CPA, time to CPA and the order of the targets around the own boat.
 */
@RunWith(RobolectricTestRunner.class)
public class AISTargetsTest {

    @Before
    public void setUp() {
        DB_AIS_Target.OpenHelper.instance = null; // each test its own target database
    }

    private static void report(DB_AIS_Target db, int mmsi, String name, double lat, double lon, double sog, double cog) {
        db.insertStaticData(new Ship(mmsi, "", name, "", 10, 5, 2, 2, "GPS", 1.5, ""));
        db.insertPositionReport(new PositionReport(0, 1, mmsi, "Under way", sog, true, lon, lat, cog, (int) cog, 0, "", System.currentTimeMillis()));
    }

    // The own course comes before the own speed, as the map and the list pass them
    @Test
    public void closestTargetsCarryTheirCpaAndComeNearestFirst() {
        DB_AIS_Target db = new DB_AIS_Target();
        report(db, 227000002, "FAR AWAY", 46.5, -1.0, 0, 0);
        // 6 NM ahead, coming straight at us: both at 6 kn, they meet in half an hour
        report(db, 227000001, "HEAD ON", 46.1, -1.0, 6, 180);
        // 2 NM to the east, steaming north beside us at our speed: never closer than 2 NM
        report(db, 227000003, "ALONGSIDE", 46.0, -1.0 + 2 / (60 * Math.cos(Math.toRadians(46))), 6, 0);

        ArrayList<ActiveShip> ships = db.getClosestActiveShips(46.0, -1.0, 0, 6, 20, 20, 30, 0);

        assertEquals(3, ships.size());
        assertEquals("ALONGSIDE", ships.get(0).getShipname());
        assertEquals(2.0, ships.get(0).getDistance(), 0.05);
        assertEquals("HEAD ON", ships.get(1).getShipname());
        assertEquals(6.0, ships.get(1).getDistance(), 0.05);
        assertEquals(0.0, ships.get(1).getCpa(), 0.05);
        assertEquals(0.5, ships.get(1).getTcpa(), 0.02);
        // beyond the CPA radius: distance only, CPA left at its "not computed" value
        assertEquals("FAR AWAY", ships.get(2).getShipname());
        assertEquals(30.0, ships.get(2).getDistance(), 0.1);
        assertEquals(999, ships.get(2).getCpa(), 0);
    }

    @Test
    public void ownBoatAndLostTargetsAreLeftOut() {
        DB_AIS_Target db = new DB_AIS_Target();
        report(db, 227000010, "OWN BOAT", 46.0, -1.0, 6, 0);
        db.insertStaticData(new Ship(227000011, "", "LOST", "", 0, 0, 0, 0, "GPS", 0, ""));
        db.insertPositionReport(new PositionReport(0, 1, 227000011, "", 5, true, -1.0, 46.05, 90, 90, 0, "",
                System.currentTimeMillis() - 60 * 60 * 1000));

        ArrayList<ActiveShip> ships = db.getClosestActiveShips(46.0, -1.0, 0, 6, 20, 20, 30, 227000010);

        assertTrue(ships.isEmpty());
    }

    @Test
    public void aTargetWithoutStaticDataLendsItsTrackToNoOtherShip() {
        DB_AIS_Target db = new DB_AIS_Target();
        report(db, 227000001, "NEAR", 46.05, -1.0, 6, 180);
        // heard before its name: a position report without static data
        db.insertPositionReport(new PositionReport(0, 1, 227000002, "", 5, true, -1.5, 46.5, 90, 90, 0, "", System.currentTimeMillis()));

        ArrayList<ActiveShip> ships = db.getClosestActiveShips(46.0, -1.0, 0, 6, 20, 20, 30, 0);

        assertEquals(1, ships.size());
        assertEquals(46.05, ships.get(0).getTrackPoints().get(0).getLatitude(), 1e-6);
    }

    @Test
    public void aReplayedLogShowsTheTargetsAsOfItsTime() {
        DB_AIS_Target db = new DB_AIS_Target();
        long time = 1781524800000L;
        db.insertStaticData(new Ship(227000001, "", "NEAR", "", 10, 5, 2, 2, "GPS", 1.5, ""));
        db.insertPositionReportLog(new PositionReport(0, 1, 227000001, "", 6, true, -1.0, 46.05, 180, 180, 0, "", time - 60000));
        db.insertPositionReportLog(new PositionReport(0, 1, 227000001, "", 6, true, -1.0, 46.04, 180, 180, 0, "", time + 60000));

        ActiveShip ship = db.getClosestActiveShipsLog(46.0, -1.0, 0, 6, 10, 20, 30, 0, time).get(0);

        assertEquals(time - 60000, ship.getUpdated());
        assertEquals(1, ship.getTrackPoints().size());
    }

    @Test
    public void aTargetAlongsideHasNoCpaAndOneCrossingAheadOfANorthCourseIsAhead() {
        // same course and speed: no closest point, the "not computed" values stay
        assertEquals(999, CPAMath.calcCpa(46.0, -1.0, 0, 6, 46.0, -0.97, 6, 0).getCpa(), 0);
        // heading north, a faster target from the north-east reaches the crossing first
        assertEquals(0, CPAMath.calcCpa(43.2, 5.3, 0, 6, 43.3, 5.4, 10, 250).getCrossingBehind());
    }
}
