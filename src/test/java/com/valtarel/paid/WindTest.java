package com.valtarel.paid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.GribRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

import gribserver.GribEncoder;

/** The wind rules the routing and the read-outs rest on. */
public class WindTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final double KNOT = 3600 / 1852.;

    // u and v fields on a 3 x 3 grid 46..44 N, 4..2 W; the u field grows 1 m/s a column eastwards
    GribRecord[] records(long t0) throws Exception {
        File f = folder.newFile("w.grb");
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (int p1 : new int[]{0, 6}) {
                float[] u = new float[9], v = new float[9];
                for (int k = 0; k < 9; k++) {
                    u[k] = -5 - (k % 3) - (p1 == 6 ? 5 : 0);
                    v[k] = 0;
                }
                GribEncoder.write(out, new GribEncoder.Field(33, t0, p1, 46, -4, 1, 1, 3, 3, u));
                GribEncoder.write(out, new GribEncoder.Field(34, t0, p1, 46, -4, 1, 1, 3, 3, v));
            }
        }
        GribFile g = new GribFile(f.getPath());
        return new GribRecord[]{g.getRecord(1), g.getRecord(2), g.getRecord(3), g.getRecord(4)};
    }

    @Test
    public void gribWindIsInterpolatedInSpaceAndTime() throws Exception {
        long t0 = 1_700_000_000_000L, t1 = t0 + 6 * 3600_000L;
        GribRecord[] r = records(t0);
        // halfway in time, a quarter cell east of the first column: u = -5.25 then -10.25, mean -7.75
        double[] w = Wind.getWind(45.5, -3.75, (t0 + t1) / 2, t0, t1, r[0], r[1], r[2], r[3], 100.0, false);
        assertEquals(-7.75, w[0], 0.01);
        assertEquals(7.75 * KNOT, w[2], 0.02);
        assertEquals(90.0, w[3], 0.01); // air moving west comes from the east
        // the multiplier scales the speed, not the direction
        double[] w150 = Wind.getWind(45.5, -3.75, (t0 + t1) / 2, t0, t1, r[0], r[1], r[2], r[3], 150.0, false);
        assertEquals(1.5 * w[2], w150[2], 0.02);
        assertEquals(90.0, w150[3], 0.01);
        // VR mode interpolates speed and direction: same here, as all directions agree
        double[] vr = Wind.getWind(45.5, -3.75, (t0 + t1) / 2, t0, t1, r[0], r[1], r[2], r[3], 100.0, true);
        assertEquals(w[2], vr[2], 0.05);
        assertEquals(90.0, vr[3], 0.01);
        // outside the grid there is no wind
        assertArrayEquals(new double[]{0, 0, 0, 0}, Wind.getWind(50, -3, t0, t0, t1, r[0], r[1], r[2], r[3], 100.0, false), 0);
    }

    @Test
    public void tackAngleAndCourseFollowTheWindSide() {
        // wind from 0: heading 300 has it on the right (starboard, 0), heading 60 on the left (port, 1)
        assertEquals(0, Wind.calcTack(300, 0));
        assertEquals(1, Wind.calcTack(60, 0));
        assertEquals(60.0, Wind.calcWindAngle(300, 0), 1e-9);
        assertEquals(170.0, Wind.calcWindAngle(10, 180), 1e-9);
        // the course for a tack puts the wind on that side
        assertEquals(300.0, Wind.getCourseThroughWater(0, 60, 0), 1e-9);
        assertEquals(60.0, Wind.getCourseThroughWater(0, 60, 1), 1e-9);
        assertEquals(0, Wind.calcTack(Wind.getCourseThroughWater(350, 45, 0), 350));
    }

    @Test
    public void surfaceWindIsTheWindLessTheCurrent() {
        double[] wind = {0, -10 / KNOT, 10, 0};            // 10 kts from the north
        double[] current = Current.getConstantCurrent(2, 180); // 2 kts setting south
        assertEquals(8.0, Wind.calcSWS(wind, current), 1e-9);
        assertEquals(0.0, Wind.calcSWD(wind, current), 1e-9);
        double[] cross = Current.getConstantCurrent(10, 270);  // 10 kts setting west
        assertEquals(Math.sqrt(200), Wind.calcSWS(wind, cross), 1e-9);
        assertEquals(315.0, Wind.calcSWD(wind, cross), 1e-9);
        assertEquals(10.0, Wind.calcSWS(wind, new double[]{0, 0, 0, 0}), 1e-9);
    }
}
