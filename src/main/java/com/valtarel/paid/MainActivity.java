package com.valtarel.paid;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.chart.GeogarageTile;
import com.valtarel.chart.Mbtile;
import com.valtarel.chart.NoaaOnline;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The map screen. The overlays that stay on the map come first in its overlay list, at the
 * indexes SailGribApp gives; everything a GRIB, a routing or a race draws goes above them.
 * The navigation drawer opens the other screens.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        MapEventsReceiver {

    public static final String TAG = MainActivity.class.getSimpleName();

    public SharedPreferences prefs;
    public MapView mapView;
    public DrawerLayout drawer;

    // map screen: layers, panels and map tools
    public NavPanel navPanel;
    public ZoomControls zoomControls;
    public MaterialTapTargetPromptController tapTargetPromptController;
    public MapEventsOverlay mapEventsOverlay;
    public ShorelineOverlay shorelineOverlay;
    public DisplayGridOverlay displayGridOverlay;
    public TilesOverlay layerTilesOverlay;
    public OpenSeaMap openSeaMap;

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

        // map screen: zoom buttons (long press: zoom 14 / 6), nav panel, layers, map tools, tour
        zoomControls = new ZoomControls(this, mapView);
        navPanel = new NavPanel((LinearLayout) findViewById(R.id.ll_nav_panel), null);
        findViewById(R.id.fab_panel).setOnClickListener(v -> toggleNavPanel());
        MyPathOverlay pathOverlay = new MyPathOverlay(Color.rgb(200, 0, 120), mapView);
        pathOverlay.loadTrack(mapView, Integer.parseInt(prefs.getString("keep_track_days", "30")));
        setStaticOverlay(SailGribApp.getStaticOverlayPath(), pathOverlay);
        mapEventsOverlay = new MapEventsOverlay(this, this);
        shorelineOverlay = new ShorelineOverlay(this);
        applyMapLayer();
        addTopOverlays();

        tapTargetPromptController = new MaterialTapTargetPromptController(this);
        if (!prefs.getBoolean("tap_target_prompts_shown", false)) {
            prefs.edit().putBoolean("tap_target_prompts_shown", true).apply();
            mapView.post(() -> tapTargetPromptController.showFabPrompt_action());
        }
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

    /**
     * Puts the map screen's own overlays back above the static block: the chart layer first, then
     * the grid, the shoreline and the map events. A GRIB or a routing removes everything above the
     * static block, so it is called again after them.
     */
    public void addTopOverlays() {
        List<Overlay> overlays = mapView.getOverlays();
        overlays.remove(layerTilesOverlay);
        overlays.remove(displayGridOverlay);
        overlays.remove(shorelineOverlay);
        overlays.remove(mapEventsOverlay);
        int index = SailGribApp.getStaticOverlaysLastIndex() + 1;
        if (layerTilesOverlay != null) overlays.add(index++, layerTilesOverlay);
        if (prefs.getBoolean("grid_coordinates", false)) {
            displayGridOverlay = new DisplayGridOverlay(this, 1, 1,
                    new double[]{-180, -85, 180, 85}, mapView.getZoomLevel());
            overlays.add(index++, displayGridOverlay);
        }
        shorelineOverlay.setShapefile();
        overlays.add(index++, shorelineOverlay);
        overlays.add(index, mapEventsOverlay);
        mapView.invalidate();
    }

    /**
     * Shows the base map chosen in the layer panel (map_layer_index): 0 OpenStreetMap, 1 with
     * OpenSeaMap's seamarks, 2 the MBTiles charts of the custom chart folder, 3 sgtiles charts,
     * 4 NOAA, 5 satellite, 6 satellite with seamarks, 7 topographic, 8 SonarChart, 9 GeoGarage.
     * A layer that cannot be shown falls back to OpenStreetMap.
     */
    public void applyMapLayer() {
        int layer = prefs.getInt("map_layer_index", 0);
        mapView.getOverlays().remove(layerTilesOverlay);
        layerTilesOverlay = null;
        mapView.setTileSource(layer == 5 || layer == 6 ? TileSourceFactory.USGS_SAT
                : layer == 7 ? TileSourceFactory.USGS_TOPO : TileSourceFactory.MAPNIK);
        prefs.edit().putBoolean("satellite_view", layer == 5 || layer == 6).apply();
        if (layer == 1 || layer == 6) {
            openSeaMap = new OpenSeaMap(mapView);
            layerTilesOverlay = openSeaMap.seaMapOverlay;
        } else if (layer == 2) {
            ArrayList<String> charts = chartFiles(prefs.getString("custom_chart_directory",
                    SailGribApp.getAppBasePath().getAbsolutePath() + "/" + getString(R.string.custom_chart_directory)), ".mbtiles");
            if (!charts.isEmpty()) layerTilesOverlay = new Mbtile(mapView, charts).tilesOverlay;
        } else if (layer == 4) {
            new NoaaOnline(mapView).enable();
        } else if (layer == 9) {
            ArrayList<String> atlases = new ArrayList<String>();
            for (String name : chartFiles(SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/geogarage", ".ggtiles")) {
                atlases.add(SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/geogarage/" + name);
            }
            if (!atlases.isEmpty()) layerTilesOverlay = new GeogarageTile(mapView, atlases).tilesOverlay;
        }
    }

    public static ArrayList<String> chartFiles(String directory, String extension) {
        ArrayList<String> names = new ArrayList<String>();
        File[] files = new File(directory).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(extension)) names.add(f.getName());
            }
        }
        return names;
    }

    /** The layer panel has closed: show the layer and the GRIB parameters it chose. */
    public void onLayerPanelClosed() {
        applyMapLayer();
        addTopOverlays();
        if (prefs.getBoolean("show_noaa_no_longer_available_dialog", false)) {
            prefs.edit().putBoolean("show_noaa_no_longer_available_dialog", false).apply();
            new AlertDialog.Builder(this).setMessage(R.string.noaa_no_longer_available)
                    .setPositiveButton(R.string.text_ok, null).show();
        }
    }

    public NavPanel getNavPanel() {
        return navPanel;
    }

    public void toggleNavPanel() {
        View panel = findViewById(R.id.ll_nav_panel);
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** A GRIB opened over the whole map hides the custom GRIB region being drawn. */
    public void hideCustomGribRegion() {
    }

    @Override
    public boolean singleTapUpHelper(IGeoPoint p) {
        return false;
    }

    /** A long press on the map offers to go to that point: it becomes the nav panel's waypoint. */
    @Override
    public boolean longPressHelper(IGeoPoint p) {
        final double lat = p.getLatitude();
        final double lon = p.getLongitude();
        new AlertDialog.Builder(this)
                .setTitle(GeoMath.convertLatitudeDectoDegMin(lat) + " " + GeoMath.convertLongitudeDectoDegMin(lon))
                .setItems(new CharSequence[]{getString(R.string.beacon_route_to)}, (dialog, which) -> goTo(lat, lon))
                .show();
        return true;
    }

    public void goTo(double lat, double lon) {
        Waypoint waypoint = new Waypoint(lat, lon);
        waypoint.setName("WP");
        prefs.edit().putBoolean("nav_panel_active_wpt_status", true)
                .putString("nav_panel_active_wpt_route_name", "")
                .putString("nav_panel_active_wpt_name", waypoint.getName())
                .putFloat("nav_panel_active_wpt_latitude", (float) lat)
                .putFloat("nav_panel_active_wpt_longitude", (float) lon)
                .putLong("nav_panel_start_xtrack_timemmili", System.currentTimeMillis()).commit();
        navPanel.refreshActiveWaypoint(waypoint);
        findViewById(R.id.ll_nav_panel).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_terms_of_use) {
            startActivity(new Intent(this, ShowTermsOfUseActivity.class));
        } else if (id == R.id.nav_reset_all) {
            tapTargetPromptController.showFabPrompt_action();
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
}
