/*
 * Robolectric tests of the offline chart features: choosing local tile files for the map,
 * downloading the chart catalogue and a free chart, setting the premium flag from purchase
 * updates, the encrypted inventory file with its TEA cipher, the chart outline overlay, and
 * listing tile files. Activities and helpers share their state through default preferences and the
 * folders given by SailGribApp, so each test checks results there or in the map's fields. purchase
 * builds the store's Purchase objects that the premium and inventory tests feed in.
 */
package com.valtarel.chart;

import static com.valtarel.MainLooperWait.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.valtarel.R;
import com.valtarel.billing.Inventory;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.TEA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OfflineChartsTest {

    // state as the store's purchase JSON gives it: 0 purchased, 4 pending
    static Purchase purchase(String product, int state) throws Exception {
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.valtarel.paid\",\"productId\":\"" + product
                + "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"tok-" + product
                + "\",\"acknowledged\":true}";
        // Only product and state vary between callers; the token is made unique per product.
        return new Purchase(json, "signature");
    }

    @Test
    public void chosenChartFilesAreStoredForTheMap() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = new File(SailGribApp.getAppBasePath(), main.getString(R.string.custom_chart_directory));
        dir.mkdirs();
        // A real MBTiles sample is copied so it can be opened, while the one-byte .sgtiles file
        // only needs to be listed by name.
        Files.copy(new File("src/main/assets/customchart/sample.mbtiles").toPath(), new File(dir, "bay.mbtiles").toPath());
        Files.write(new File(dir, "coast.sgtiles").toPath(), new byte[]{0});

        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_offline_charts);
        main.onNavigationItemSelected(item);
        // Choosing the menu item starts ChartChooserActivity carrying the map centre.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ChartChooserActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("centerLat") && started.hasExtra("centerLon"));

        ChartChooserActivity chooser = Robolectric.buildActivity(ChartChooserActivity.class, started).setup().get();
        // containsAll, because other chart files may sit in the same folder.
        assertTrue(Arrays.asList(chooser.chartNames).containsAll(Arrays.asList("bay.mbtiles", "coast.sgtiles")));
        chooser.findViewById(R.id.buttonAll).performClick();
        chooser.findViewById(R.id.buttonLoad).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Chosen charts are kept as comma-terminated lists, one preference per format, so one
        // MBTiles chart reads "bay.mbtiles,".
        assertTrue(prefs.getString("loaded_mbtiles_charts", "").contains("bay.mbtiles,"));
        assertEquals("coast.sgtiles,", prefs.getString("loaded_sgtiles_charts", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // the map shows the chosen MBTiles chart over its base map, beneath its overlays
        main.onActivityResult(MainActivity.REQUEST_CHART_CHOOSER, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // After the chooser's result the map's layer index preference becomes 2.
        assertEquals(2, prefs.getInt("map_layer_index", 0));
        // The chart overlay object exists, yet it is not one of the mapView's overlays.
        assertTrue(main.layerTilesOverlay != null && !main.mapView.getOverlays().contains(main.layerTilesOverlay));
    }

    @Test
    public void catalogueIsDownloadedListedFilteredAndAFreeChartDownloads() throws Exception {
        // Started before the map so that the map's startup fetch is served locally and recorded in
        // requests.
        gribserver.GribServer.start();
        // the map fetches the catalogue as it starts, then the inventory loads it into the database
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File chartList = new File(SailGribApp.getSailGribPrivatePath(), "chartlist.csv");
        waitFor(chartList::exists);
        assertTrue(gribserver.GribServer.requests.stream().anyMatch(r -> r.contains("charts.example/cgi-bin/get_chartlist_s2.pl")));
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_chart_catalogue);
        main.onNavigationItemSelected(item);
        ChartDownloadPurchaseActivity catalogue = Robolectric.buildActivity(ChartDownloadPurchaseActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        android.widget.ListView list = catalogue.findViewById(R.id.list);
        // The served catalogue lists three charts.
        assertEquals(3, list.getAdapter().getCount());

        ((android.widget.EditText) catalogue.findViewById(R.id.searchEditText)).setText("Gironde");
        // Idling lets the text watcher's filtering reach the list before it is read again.
        ShadowLooper.idleMainLooper();
        list = catalogue.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Gironde", ((OfflineChart) list.getAdapter().getItem(0)).getName());

        // a free chart downloads into the chart folder
        File chart = new File(SailGribApp.getSailGribPrivatePath(), "customchart/Gironde.mbtiles");
        // Deleted first so that the length wait below cannot pass on a file left by an earlier
        // run.
        chart.delete();
        // Row 0 is now the only row, the free Gironde chart.
        list.performItemClick(null, 0, 0);
        File sample = new File("src/main/assets/customchart/sample.mbtiles");
        // Waits until the download reaches the sample's length, then compares every byte.
        waitFor(() -> chart.length() == sample.length());
        assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(chart.toPath()));
    }

    @Test
    public void premiumStaysOffUntilAPurchasedSubscriptionIsReported() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertFalse(prefs.getBoolean("isPremium", false));

        main.onPurchasesUpdated(Collections.singletonList(purchase("premium_3m", 4)));
        assertFalse("a pending purchase is not premium", prefs.getBoolean("isPremium", false));
        main.onPurchasesUpdated(Collections.singletonList(purchase("chart_pack_1", 0)));
        assertFalse("another product is not premium", prefs.getBoolean("isPremium", false));
        main.onPurchasesUpdated(Collections.singletonList(purchase("premium_3m", 0)));
        assertTrue(prefs.getBoolean("isPremium", false));
    }

    @Test
    public void inventoryFileKeepsTheOwnedChartsEncrypted() throws Exception {
        // Starting the map first gives InventoryFile the app context and paths it uses.
        Robolectric.buildActivity(MainActivity.class).setup();
        Inventory inventory = new Inventory();
        inventory.addPurchase(purchase("chart_fr_west", 0));
        inventory.addPurchase(purchase("chart_fr_north", 0));
        InventoryFile file = new InventoryFile();
        file.writeInventoryFile(inventory);

        // ISO-8859-1 maps every byte to one character, so searching for the product name works on
        // any encrypted bytes.
        String raw = new String(Files.readAllBytes(file.file.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains("chart_fr_west"));
        // A second InventoryFile reads the same file back and must return both owned products.
        assertTrue(new InventoryFile().readInventoryFile().containsAll(Arrays.asList("chart_fr_west", "chart_fr_north")));
    }

    @Test
    public void teaRoundTripsAnyLengthAndRefusesAnotherKey() {
        TEA tea = new TEA("device-key-0123456789".getBytes(StandardCharsets.UTF_8));
        // Clear lengths of 0, 1, 11, 8 and 31 bytes; every ciphertext must be a whole number of
        // 8-byte blocks and decrypt to the same bytes.
        for (String clear : new String[]{"", "a", "premium_3m\n", "exactly8", "a longer text of several blocks"}) {
            byte[] crypt = tea.encrypt(clear.getBytes(StandardCharsets.UTF_8));
            assertEquals(0, crypt.length % 8);
            assertArrayEquals(clear.getBytes(StandardCharsets.UTF_8), tea.decrypt(crypt));
        }
        byte[] crypt = tea.encrypt("chart_fr_west".getBytes(StandardCharsets.UTF_8));
        TEA other = new TEA("another-device-key".getBytes(StandardCharsets.UTF_8));
        // Decrypting with another key must give either different bytes or an
        // IllegalArgumentException.
        try {
            assertFalse(Arrays.equals("chart_fr_west".getBytes(StandardCharsets.UTF_8), other.decrypt(crypt)));
        } catch (IllegalArgumentException expected) {
            // a wrong key mostly gives an impossible length
        }
    }

    @Test
    public void everyChartKeepsItsOwnOutlineWhenAnotherOutlineIsUnreadable() {
        OfflineChart spaced = new OfflineChart();
        spaced.setPolygon_string("POLYGON((-5 48, -4 48, -4 47))");
        OfflineChart boxed = new OfflineChart();
        // An empty polygon string leaves only the north, south, west and east limits, from which a
        // four-corner outline is expected.
        boxed.setPolygon_string("");
        boxed.setNorthlat(45); boxed.setSouthlat(44); boxed.setWestlong(-2); boxed.setEastlong(-1);
        ChartLimitOverlay overlay = new ChartLimitOverlay(SailGribApp.getAppContext(), new java.util.ArrayList<>(Arrays.asList(spaced, boxed)));
        // draw pairs polygons.get(i) with chart i
        assertEquals(2, overlay.polygons.size());
        // The second chart still gets its own four points, showing that it did not take another
        // chart's polygon.
        assertEquals(4, ((ChartLimitOverlay.ChartPolygon) overlay.polygons.get(1)).points.size());
    }

    @Test
    public void onlyFilesEndingInATilesExtensionAreListed() throws Exception {
        File dir = new File(SailGribApp.getAppBasePath(), "listed");
        dir.mkdirs();
        for (String name : new String[]{"bay.mbtiles", "bay.mbtiles-journal", "coast.sgtiles", "coast.sgtiles.part"})
            Files.write(new File(dir, name).toPath(), new byte[]{0});
        // Only names ending exactly in .mbtiles or .sgtiles are listed, so journal and .part files
        // are left out; the order is alphabetical.
        assertArrayEquals(new String[]{"bay.mbtiles", "coast.sgtiles"}, ChartTilesFileList.getChartTilesList(dir.getPath(), "alphabetical"));
        assertEquals(2, ChartTilesFileList.getChartTilesFiles(dir.getPath(), "alphabetical").length);
    }
}
