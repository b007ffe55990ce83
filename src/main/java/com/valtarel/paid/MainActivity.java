package com.valtarel.paid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.customgribregion.CustomGribRegion;
import com.valtarel.customgribregion.CustomGribRegionOverlay;
import com.valtarel.customgribregion.CustomGribRegionPointsOverlay;
import com.valtarel.iridiumgo.InternetFileDownloadCallbacks;
import com.valtarel.util.mFileUtils;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.io.File;
import java.util.List;

/**
 * The map screen. The overlays that stay on the map come first in its overlay list, at the
 * indexes SailGribApp gives; everything a GRIB, a routing or a race draws goes above them.
 * The navigation drawer opens the other screens.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    public SharedPreferences prefs;
    public MapView mapView;
    public DrawerLayout drawer;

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
        initGrib();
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
        } else if (id == R.id.nav_open_grib) {
            startActivityForResult(new Intent(this, GribFileListActivity.class), REQUEST_OPEN_GRIB);
        } else if (id == R.id.nav_pick_grib) {
            startActivityForResult(new Intent(this, GribFilePickerActivity.class), REQUEST_OPEN_GRIB);
        } else if (id == R.id.nav_show_settings) {
            startActivity(new Intent(this, ShowSettingsActivity.class));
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
    public void onPause() {
        super.onPause();
        GeoPoint center = (GeoPoint) mapView.getMapCenter();
        prefs.edit().putInt("zoom_level", mapView.getZoomLevel())
                .putFloat("map_center_latitude", (float) center.getLatitude())
                .putFloat("map_center_longitude", (float) center.getLongitude()).apply();
    }

    // ---- GRIB: custom request region, action menu, files chosen or downloaded ----

    /** Request code of the GRIB file list and picker; their result extra FileName is opened. */
    public static final int REQUEST_OPEN_GRIB = 1001;
    public CustomGribRegion customGribRegion = new CustomGribRegion();
    public CustomGribRegionOverlay customGribRegionOverlay;
    public CustomGribRegionPointsOverlay customGribRegionPointsOverlay;
    /** Set by the Iridium GO sequence; GribRequest only uses it for Iridium GO requests. */
    public InternetFileDownloadCallbacks internetFileDownloadCallbacks;
    /** Full path of the GRIB file last opened. */
    public String gribFileName = "";

    public void initGrib() {
        if (prefs.getBoolean("custom_region", false)) {
            customGribRegionOverlay = new CustomGribRegionOverlay(this, getString(R.string.custom_grib_region_title));
            mapView.getOverlays().add(customGribRegionOverlay);
            customGribRegionPointsOverlay = new CustomGribRegionPointsOverlay(this, getResources().getDrawable(R.drawable.pin_compass),
                    mapView, customGribRegionOverlay, customGribRegion, true);
            mapView.getOverlays().add(customGribRegionPointsOverlay);
        }
    }

    public void hideCustomGribRegion() {
        if (customGribRegionPointsOverlay != null) {
            customGribRegionPointsOverlay.hideGribRegionRectangle();
        }
    }

    /** Opens a GRIB file; a downloaded .bz2 is unpacked first. */
    public void openGribFile(String fileName) {
        if (fileName.endsWith(".bz2")) {
            mFileUtils.decompressbz2(fileName, true);
            fileName = fileName.substring(0, fileName.length() - 4);
        }
        if (!new File(fileName).isFile()) return;
        gribFileName = fileName;
        ((android.widget.TextView) findViewById(R.id.textViewBottomInfoGrib)).setText(new File(fileName).getName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("FileName") != null) {
            openGribFile(data.getStringExtra("FileName"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // a GRIB request or provider page saved a file: open it
        if (prefs.getBoolean("open_gc_grib_file", false)) {
            prefs.edit().putBoolean("open_gc_grib_file", false).apply();
            String directory = prefs.getString("my_grib_directory", "Download");
            openGribFile(SailGribApp.getExternalStoragePath() + "/" + (directory.length() == 0 ? "Download" : directory)
                    + "/" + prefs.getString("gc_grib_file_name", ""));
        }
    }
}
