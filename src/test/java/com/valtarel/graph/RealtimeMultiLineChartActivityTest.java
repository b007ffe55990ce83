/*
 * Drives the performance charts activity against the graph database and the NMEA data service. The
 * first test seeds a minute of recorded points and starts the service on a UDP port, making it
 * bindable. It then opens the charts from the main activity's drawer and checks that one RMC
 * sentence sent over UDP adds a live point to the SOG chart. The second test seeds ten hours of
 * points and checks the first range setting. The third checks MovingAverage's extremes in angle
 * mode.
 */
package com.valtarel.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.navigation.NavigationView;
import com.valtarel.R;
import com.valtarel.nmea.ExternalDataService;
import com.valtarel.paid.MainActivity;

import net.sf.marineapi.nmea.sentence.Checksum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class RealtimeMultiLineChartActivityTest {

    /**
     * The checksum is computed over the same text that is sent, leading dollar sign included.
     */
    private static String nmea(String body) {
        return "$" + body + "*" + Checksum.calculate("$" + body);
    }

    /** Job: the performance charts, from the map's drawer: the recorded hour, then live points. */
    @Test
    public void chartsTheRecordedSpeedsAndGoOnWithLiveData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the static helper instance so that the database opens for this test's application
        // instead of being reused from an earlier test.
        DB_graph.OpenHelper.instance = null;
        DB_graph db = new DB_graph(app);
        long now = System.currentTimeMillis();
        // Sixty points one second apart, ending one second before now, with SOG cycling through 5,
        // 6 and 7; each point becomes one entry of the raw data set.
        for (int i = 0; i < 60; i++) {
            db.insertPoint(new GraphPoint(46f, -1f, 5f + i % 3, 90f, 4.5f, 85f, 12f, 270f, 175f, 0.5f, 180f, 0.9f, 0.8f, "", now - (60 - i) * 1000L));
        }
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("nmea_enabled", true).putString("protocol", "UDP")
                .putString("server_ip_address", "127.0.0.1").putString("port", "" + port).commit();
        ServiceController<ExternalDataService> service = Robolectric.buildService(ExternalDataService.class,
                new Intent(app, ExternalDataService.class)).create().startCommand(0, 1);
        // Robolectric does not connect a bound service on its own; this makes a bind to
        // ExternalDataService return the running service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExternalDataService.class), service.get().onBind(null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_performance_charts);
        main.onNavigationItemSelected(item);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RealtimeMultiLineChartActivity.class.getName(), started.getComponent().getClassName());
        RealtimeMultiLineChartActivity charts = Robolectric.buildActivity(RealtimeMultiLineChartActivity.class, started).setup().get();
        // serviceManager is set once the binding completes on the main looper, so the loop idles
        // the looper for up to two seconds until it appears.
        for (int i = 0; i < 100 && charts.serviceManager == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        ListView list = charts.findViewById(R.id.listView1);
        assertTrue(list.getAdapter().getCount() >= 3);
        // sogIndex is the list row holding the SOG chart; building that row's view gives the chart
        // together with its data.
        View row = list.getAdapter().getView(charts.sogIndex, null, list);
        LineChart sog = row.findViewById(R.id.chart);
        // the raw values and the two averages, one entry a recorded second
        assertEquals(3, sog.getData().getDataSetCount());
        assertEquals(60, sog.getData().getDataSetByIndex(0).getEntryCount());

        // a fix from the instruments: the service records it and sends it to the chart
        byte[] rmc = (nmea("GPRMC,120000.00,A,4600.000,N,00100.000,W,7.5,090.0,150626,,,A") + "\r\n").getBytes("US-ASCII");
        // Gives the service time to bind its UDP socket before the sentence is sent.
        Thread.sleep(100);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(rmc, rmc.length, InetAddress.getLoopbackAddress(), port));
        }
        // Waits up to three seconds for the 61st entry, idling the main looper so that posted
        // chart updates run.
        for (int i = 0; i < 300 && sog.getData().getDataSetByIndex(0).getEntryCount() < 61; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(61, sog.getData().getDataSetByIndex(0).getEntryCount());
        assertTrue(((TextView) charts.findViewById(R.id.textViewMaxRange)).getText().toString().endsWith("h"));
        service.destroy();
    }

    /** Ten hours recorded: the seekbar's first position, 8 h, shows the last eight hours of the chart. */
    @Test
    public void theFirstRangeShowsTheEightHoursItNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DB_graph.OpenHelper.instance = null;
        new DB_graph(app);
        long now = System.currentTimeMillis();
        for (int i = 0; i <= 60; i++) {
            // Sixty-one points, i from 0 to 60, spaced 600000 ms (ten minutes) apart, span 600
            // minutes, that is ten hours ending now; only the columns the chart reads are filled.
            DB_graph.database.execSQL("insert into graph_points (latitude, longitude, sog, polar, timestamp) values (46, -1, 5, '', ?)", new Object[]{now - (60 - i) * 600000L});
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("mpandroidchart_mInitialHours", 11).commit();
        RealtimeMultiLineChartActivity charts = Robolectric.buildActivity(RealtimeMultiLineChartActivity.class).setup().get();
        for (int i = 0; i < 100 && charts.serviceManager == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ListView list = charts.findViewById(R.id.listView1);
        float[] shown = ((LineChart) list.getAdapter().getView(charts.sogIndex, null, list).findViewById(R.id.chart)).getVisibleXRange();
        assertEquals("8 h", ((TextView) charts.findViewById(R.id.textViewMaxRange)).getText().toString());
        // X values are in milliseconds, so eight hours is 28800000; the visible width must match
        // it to within one second.
        assertEquals(8 * 3600000f, shown[1] - shown[0], 1000f);
    }

    /** The extremes of an angle's average (COG, TWD) are those of the running means it holds, not the raw angles. */
    @Test
    public void theExtremesOfAnAngleAverageAreThoseOfItsMeans() {
        MovingAverage cog = new MovingAverage(10, true);
        // The running means go 10, then 15; adding 350, which lies 20 degrees below 10 across
        // north, pulls the mean under 10. So the largest mean is 15 and the smallest is the
        // current one, whereas the largest raw angle would be 350.
        cog.newNum(10, true);
        cog.newNum(20, true);
        cog.newNum(350, true);
        assertEquals(15, cog.getMax(), 0.01);
        assertEquals(cog.getAvg(), cog.getMin(), 0.01);
    }
}
