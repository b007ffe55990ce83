package com.valtarel.paid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtarel.slow_zone.SlowZone;
import com.valtarel.slow_zone.SlowZoneCheck;
import com.valtarel.slow_zone.SlowZoneKmlFileReader;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The routing's answers for a point or a leg, from the zones of the shipped files. */
@RunWith(RobolectricTestRunner.class)
public class NoGoZoneCheckTest {

    // the shipped box around Ile d'Aix: lon -1.185..-1.155, lat 46.005..46.025
    static ArrayList<NoGoZone> aix() throws Exception {
        File dir = RoutesTestFiles.copyAssets("nogozone");
        ArrayList<NoGoZone> zones = new ArrayList<NoGoZone>();
        zones.add(new NoGoZoneKmlFileReader().getNoGoZone(new File(dir, "ile_d_aix.kml")));
        return zones;
    }

    @Test
    public void aPointInsideANoGoZoneIsNotAtSeaAndALegAcrossItCrosses() throws Exception {
        NoGoZoneCheck.noGoZones = aix();
        assertFalse(NoGoZoneCheck.checkNoGo(46.015, -1.17));
        assertTrue(NoGoZoneCheck.checkNoGo(46.015, -1.20));
        // leg from west to east of the island, ending at sea: at sea but crossing
        assertArrayEquals(new int[]{1, 1}, NoGoZoneCheck.checkNoGoAndIntersecting(46.010, -1.20, 46.020, -1.14, true, true));
        // leg ending on the island
        assertArrayEquals(new int[]{0, 1}, NoGoZoneCheck.checkNoGoAndIntersecting(46.015, -1.20, 46.015, -1.17, true, true));
        // leg passing north of it
        assertArrayEquals(new int[]{1, 0}, NoGoZoneCheck.checkNoGoAndIntersecting(46.03, -1.20, 46.04, -1.14, true, true));
    }

    static NoGoZone zone(String name, String coordinates) throws Exception {
        return new NoGoZoneKmlFileReader().getNoGoZone(RoutesTestFiles.write("sailgrib/nogozone/" + name, "<kml><Document><name>" + name
                + "</name><Placemark><description>" + name + "</description><Polygon><outerBoundaryIs><LinearRing><coordinates>"
                + coordinates + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></Document></kml>"));
    }

    @Test
    public void aLegCrossesOnlyTheZonesItReallyPassesThrough() throws Exception {
        NoGoZoneCheck.noGoZones = new ArrayList<NoGoZone>();
        // a triangle whose slanted edge meets latitude 46.5 at lon -0.625
        NoGoZoneCheck.noGoZones.add(zone("wedge.kml", "-1.25,46,0 0,47,0 0,46,0 -1.25,46,0"));
        // a box just east of the date line
        NoGoZoneCheck.noGoZones.add(zone("dateline.kml", "-179.9,-17,0 -179.7,-17,0 -179.7,-16,0 -179.9,-16,0 -179.9,-17,0"));
        // due east along 46.5, ending west of the triangle: clear
        assertArrayEquals(new int[]{1, 0}, NoGoZoneCheck.checkNoGoAndIntersecting(46.5, -1.5, 46.5, -1.0, true, true));
        // from 179.5 E over the date line to 179.5 W, through the box
        assertArrayEquals(new int[]{1, 1}, NoGoZoneCheck.checkNoGoAndIntersecting(-16.5, 179.5, -16.5, -179.5, true, true));
    }

    @Test
    public void withoutLoadedZonesEveryPointIsAtSea() {
        NoGoZoneCheck.noGoZones = null;
        assertTrue(NoGoZoneCheck.checkNoGo(46.015, -1.17));
        assertFalse(NoGoZoneCheck.isIntersecting(46.010, -1.20, 46.020, -1.14));
    }

    @Test
    public void insideASlowZoneTheBoatKeepsItsEfficiency() throws Exception {
        RoutesTestFiles.write("sailgrib/slowzone/bay.kml", "<kml xmlns:sg=\"http://www.sailgrib.com\"><Document><name>bay.kml</name>"
                + "<Placemark><ExtendedData><sg:polar_efficiency>0.5</sg:polar_efficiency></ExtendedData><description>bay</description>"
                + "<Polygon><outerBoundaryIs><LinearRing><coordinates>-1.2,46.1,0 -1.1,46.1,0 -1.1,46.2,0 -1.2,46.2,0 -1.2,46.1,0</coordinates>"
                + "</LinearRing></outerBoundaryIs></Polygon></Placemark></Document></kml>");
        ArrayList<SlowZone> zones = new ArrayList<SlowZone>();
        zones.add(new SlowZoneKmlFileReader().getSlowZone(new File(SailGribApp.getAppBasePath(), "sailgrib/slowzone/bay.kml")));

        assertEquals(0.5, SlowZoneCheck.getSlowZoneEfficiency(46.15, -1.15, zones), 0);
        assertEquals(100, SlowZoneCheck.getSlowZoneEfficiency(46.3, -1.15, zones), 0);
        assertEquals(100, SlowZoneCheck.getSlowZoneEfficiency(46.15, -1.15, null), 0);
        SlowZoneCheck.slowZones = zones;
        assertArrayEquals(new int[]{1, 1}, SlowZoneCheck.checkSlowAndIntersecting(46.14, -1.3, 46.16, -1.0, true, true));
    }
}
