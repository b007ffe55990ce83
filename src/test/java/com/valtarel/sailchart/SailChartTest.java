/*
 * Robolectric tests of SailChart. The first copies the shipped sailchart assets, loads
 * sunfast3200.sail, checks its 5 wind speeds and 6 wind angles, and looks up sails for three angle
 * and speed pairs. The second checks that a file name with no chart leaves getPoints null.
 */
package com.valtarel.sailchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valtarel.paid.RoutesTestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SailChartTest {

    @Test
    public void theShippedChartGivesTheSailOfTheCellBelowTheWind() throws Exception {
        // The assets must be copied before the constructor reads the chart file.
        RoutesTestFiles.copyAssets("sailchart");
        SailChart chart = new SailChart("sunfast3200.sail");
        assertEquals(5, chart.getTrueWindSpeedCount().intValue());
        assertEquals(6, chart.getTrueWindAngleCount().intValue());
        // TWA 100 lies in the 90 row, TWS 18 in the 16 column
        assertEquals("A3", chart.getBoatSail(100, 18));
        // Lookups at 45°/8 kts and 175°/30 kts follow the same rule and cover other cells of the
        // table.
        assertEquals("J1", chart.getBoatSail(45, 8));
        assertEquals("A4", chart.getBoatSail(175, 30));
    }

    @Test
    public void aMissingChartLeavesNoCells() {
        assertNull(new SailChart("none.sail").getPoints());
    }
}
