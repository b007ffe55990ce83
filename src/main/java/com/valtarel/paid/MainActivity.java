package com.valtarel.paid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.valtarel.billing.BillingManager;
import com.valtarel.chart.ChartChooserActivity;
import com.valtarel.util.CleanUp;
import com.valtarel.util.MemoryUsage;
import com.valtarel.util.StorageUtils;
import com.valtarel.util.TileCache;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The map screen. The overlays that stay on the map come first in its overlay list, at the
 * indexes SailGribApp gives; everything a GRIB, a routing or a race draws goes above them.
 * The navigation drawer opens the other screens.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        BillingManager.BillingUpdatesListener {

    public static final String TAG = MainActivity.class.getSimpleName();
    public static final int REQUEST_CHART_CHOOSER = 31;

    public SharedPreferences prefs;
    public MapView mapView;
    public DrawerLayout drawer;
    public BillingManager billingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration.getInstance().load(this, prefs);
        Configuration.getInstance().setUserAgentValue(getPackageName());

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mapView = findViewById(R.id.googlemapview);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(prefs.getInt("zoom_level", 8));
        mapView.getController().setCenter(new GeoPoint(
                (double) prefs.getFloat("map_center_latitude", 46.15f),
                (double) prefs.getFloat("map_center_longitude", -1.15f)));

        findViewById(R.id.imageButtonZoomIn).setOnClickListener(v -> mapView.getController().zoomIn());
        findViewById(R.id.imageButtonZoomOut).setOnClickListener(v -> mapView.getController().zoomOut());

        addStaticOverlays();

        installDataAndCleanUp();
        billingManager = new BillingManager(this, this);
    }

    /**
     * First run: copies the shipped data folders from the assets; an install that kept its data in
     * the shared sailgrib folder moves it to the app's storage instead. Then the housekeeping:
     * old GRIB and log files, old no-go zone files, and a report of memory, storage and tile cache.
     */
    public void installDataAndCleanUp() {
        if (!prefs.getBoolean("shared_sailgrib_dir_copied", false)) {
            boolean firstRunEver = !new File(SailGribApp.getExternalStoragePath(), "sailgrib").isDirectory();
            FileUtil.copyFileFromAssetsOrShared(true, firstRunEver);
        }
        CleanUp.cleanUpOldNogoZoneFiles();
        FileUtil.deleteOldMetarFiles();
        FileUtil.compressOldSailGribLogFiles("nmea", 30);
        FileUtil.deleteOldFiles(this);
        MemoryUsage.logHeap();
        Log.i(TAG, "Storage: " + StorageUtils.megabytesAvailable(SailGribApp.getAppBasePath()) + " MB free; tile cache: "
                + TileCache.getStorageSizeInfo());
    }

    /**
     * Saves a picture of the map screen for the support e-mail and returns its path.
     */
    public String takeScreenshot() {
        File file = new File(SailGribApp.getSailGribPrivatePath(), "screenshot/screenshot.png");
        View root = getWindow().getDecorView().getRootView();
        try {
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            }
        } catch (Exception e) {
            Log.e(TAG, "screenshot: " + e.getMessage());
        }
        return file.getAbsolutePath();
    }

    @Override
    public void onBillingClientSetupFinished() {
    }

    /**
     * Premium is on while a purchased subscription of the app's subscription SKUs is in the list.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        boolean premium = false;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && !java.util.Collections.disjoint(purchase.getProducts(), Arrays.asList(SailGribApp.getSubSkus()))) {
                premium = true;
            }
        }
        prefs.edit().putBoolean("isPremium", premium).apply();
    }

    @Override
    public void onConsumeFinished(String token, int result) {
    }

    /**
     * Fills the fixed block of the overlay list: each static index holds its overlay, or an empty
     * one until that overlay is set with setStaticOverlay.
     */
    public void addStaticOverlays() {
        List<Overlay> overlays = mapView.getOverlays();
        overlays.clear();
        for (int i = 0; i <= SailGribApp.getStaticOverlaysLastIndex(); i++) {
            overlays.add(new EmptyOverlay(this));
        }
    }

    public void setStaticOverlay(int index, Overlay overlay) {
        mapView.getOverlays().set(index, overlay);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_terms_of_use) {
            startActivity(new Intent(this, ShowTermsOfUseActivity.class));
        } else if (id == R.id.nav_help_guide) {
            startActivity(new Intent(this, ShowHelpUserGuideActivity.class));
        } else if (id == R.id.nav_help_faq) {
            startActivity(new Intent(this, ShowHelpFAQActivity.class));
        } else if (id == R.id.nav_help_web) {
            startActivity(new Intent(this, ShowHelpWebViewActivity.class));
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, ShowAboutActivity.class));
        } else if (id == R.id.nav_facebook) {
            startActivity(new Intent(this, ShowFacebookPageActivity.class));
        } else if (id == R.id.nav_contact_us) {
            startActivity(new Intent(this, ContactUsActivity.class).putExtra("screenshotPath", takeScreenshot()));
        } else if (id == R.id.nav_show_display) {
            startActivity(new Intent(this, ShowDisplayActivity.class));
        } else if (id == R.id.nav_offline_charts) {
            GeoPoint center = (GeoPoint) mapView.getMapCenter();
            startActivityForResult(new Intent(this, ChartChooserActivity.class)
                    .putExtra("centerLat", center.getLatitude()).putExtra("centerLon", center.getLongitude()), REQUEST_CHART_CHOOSER);
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        if (billingManager != null) billingManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        GeoPoint center = (GeoPoint) mapView.getMapCenter();
        prefs.edit().putInt("zoom_level", mapView.getZoomLevel())
                .putFloat("map_center_latitude", (float) center.getLatitude())
                .putFloat("map_center_longitude", (float) center.getLongitude()).apply();
    }
}
