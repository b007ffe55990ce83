package com.valtarel.paid;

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

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.valtarel.beacon.BeaconEditActivityDD;
import com.valtarel.beacon.BeaconEditActivityDDM;
import com.valtarel.beacon.BeaconEditActivityDMS;
import com.valtarel.beacon.LoadBeaconsActivity;
import com.valtarel.beacon.SaveBeaconsCSVActivity;
import com.valtarel.ipolar.IPolarActivity;
import com.valtarel.slow_zone.SlowZone;
import com.valtarel.slow_zone.SlowZoneChooserActivity;
import com.valtarel.slow_zone.SlowZoneEditActivity;
import com.valtarel.slow_zone.SlowZoneKmlFileReader;
import com.valtarel.slow_zone.SlowZoneOverlay;
import com.valtarel.slow_zone.SlowZonePointsOverlay;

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
        loadZones(false, false);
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
        } else {
            startRoutesScreen(id);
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

    // ---- Polars, routes, no-go and slow zones, beacons ----

    public static final int REQUEST_NOGOZONE_CHOOSER = 301;
    public static final int REQUEST_NOGOZONE_EDIT = 302;
    public static final int REQUEST_SLOWZONE_CHOOSER = 303;
    public static final int REQUEST_SLOWZONE_EDIT = 304;
    public static final int REQUEST_SAVE_BEACONS = 305;

    /** The zones of the files ticked in the choosers; the routing avoids or slows in them. */
    public ArrayList<NoGoZone> noGoZones = new ArrayList<NoGoZone>();
    public ArrayList<SlowZone> slowZones = new ArrayList<SlowZone>();

    public void startRoutesScreen(int id) {
        GeoPoint center = (GeoPoint) mapView.getMapCenter();
        Intent intent = null;
        int request = -1;
        if (id == R.id.nav_polars) {
            intent = new Intent(this, PolarEditActivity.class);
        } else if (id == R.id.nav_polar_search) {
            intent = new Intent(this, SearchPolarActivity.class);
        } else if (id == R.id.nav_ipolar) {
            intent = new Intent(this, IPolarActivity.class);
        } else if (id == R.id.nav_gpx_import) {
            intent = new Intent(this, GPXFileListActivity.class);
        } else if (id == R.id.nav_nogozones || id == R.id.nav_slowzones) {
            boolean noGo = id == R.id.nav_nogozones;
            intent = new Intent(this, noGo ? NoGoZoneChooserActivity.class : SlowZoneChooserActivity.class);
            intent.putExtra("centerLat", center.getLatitude());
            intent.putExtra("centerLon", center.getLongitude());
            request = noGo ? REQUEST_NOGOZONE_CHOOSER : REQUEST_SLOWZONE_CHOOSER;
        } else if (id == R.id.nav_nogozone_edit) {
            intent = new Intent(this, NoGoZoneEditActivity.class);
            request = REQUEST_NOGOZONE_EDIT;
        } else if (id == R.id.nav_slowzone_edit) {
            intent = new Intent(this, SlowZoneEditActivity.class);
            request = REQUEST_SLOWZONE_EDIT;
        } else if (id == R.id.nav_beacon_add) {
            intent = beaconEditIntent(-1, false, center.getLatitude(), center.getLongitude());
        } else if (id == R.id.nav_beacons_load) {
            intent = new Intent(this, LoadBeaconsActivity.class);
        } else if (id == R.id.nav_beacons_save) {
            intent = new Intent(this, SaveBeaconsCSVActivity.class);
            request = REQUEST_SAVE_BEACONS;
        }
        if (intent != null) {
            startActivityForResult(intent, request);
        }
    }

    /** The beacon editor in the coordinate format of the pref unit_coordinates (dd, ddm, dms). */
    public Intent beaconEditIntent(int beaconId, boolean atMyLocation, double latitude, double longitude) {
        String unit = prefs.getString("unit_coordinates", "ddm");
        Class<?> editor = unit.equals("dd") ? BeaconEditActivityDD.class
                : unit.equals("dms") ? BeaconEditActivityDMS.class : BeaconEditActivityDDM.class;
        Intent intent = new Intent(this, editor);
        intent.putExtra("beaconId", beaconId);
        intent.putExtra("atMyLocation", atMyLocation);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == REQUEST_NOGOZONE_CHOOSER || requestCode == REQUEST_SLOWZONE_CHOOSER
                || requestCode == REQUEST_NOGOZONE_EDIT || requestCode == REQUEST_SLOWZONE_EDIT)) {
            loadZones(requestCode == REQUEST_NOGOZONE_EDIT, requestCode == REQUEST_SLOWZONE_EDIT);
        }
    }

    /**
     * Reads the zone files listed in the prefs loaded_nogozone_files and loaded_slowzone_files
     * and draws them at their static overlay indexes. After an editor, the vertices of its zones
     * are shown too, to be dragged.
     */
    public void loadZones(boolean noGoPoints, boolean slowPoints) {
        noGoZones = new ArrayList<NoGoZone>();
        for (String name : prefs.getString("loaded_nogozone_files", "").split(",")) {
            File file = new File(SailGribApp.getAppBasePath() + "/" + getString(R.string.nogozone_parameters_default_nogozone_kml_directory), name);
            if (name.length() > 0 && file.exists()) {
                noGoZones.add(new NoGoZoneKmlFileReader().getNoGoZone(file));
            }
        }
        slowZones = new ArrayList<SlowZone>();
        for (String name : prefs.getString("loaded_slowzone_files", "").split(",")) {
            File file = new File(SailGribApp.getAppBasePath() + "/" + getString(R.string.slowzone_parameters_default_slowzone_kml_directory), name);
            if (name.length() > 0 && file.exists()) {
                slowZones.add(new SlowZoneKmlFileReader().getSlowZone(file));
            }
        }
        setStaticOverlay(SailGribApp.getStaticOverlayNogozones(), new NoGoZoneOverlay(this, noGoZones));
        setStaticOverlay(SailGribApp.getStaticOverlaySlowzones(), new SlowZoneOverlay(this, slowZones));
        if (noGoPoints) {
            for (NoGoZone zone : noGoZones) {
                if (zone.getPolygons().size() == 0) continue;
                NoGoZonePointsOverlay points = new NoGoZonePointsOverlay(this, noGoZones, zone, getResources().getDrawable(R.drawable.pin_red), mapView);
                List<NoGoZone.NoGoZoneCoordinate> coordinates = zone.getPolygons().get(0).getPoints();
                for (int i = 0; i < coordinates.size(); i++) {
                    points.addItem(new GeoPoint(coordinates.get(i).getLatitude(), coordinates.get(i).getLongitude()), zone.getZoneName(), Integer.toString(i), 0, 0);
                }
                mapView.getOverlays().add(points);
            }
        }
        if (slowPoints) {
            for (SlowZone zone : slowZones) {
                if (zone.getPolygons().size() == 0) continue;
                SlowZonePointsOverlay points = new SlowZonePointsOverlay(this, slowZones, zone, getResources().getDrawable(R.drawable.pin_red), mapView);
                List<SlowZone.Point2> vertices = zone.getPolygons().get(0).getPoints();
                for (int i = 0; i < vertices.size(); i++) {
                    points.addItem(new GeoPoint(vertices.get(i).getLatitude(), vertices.get(i).getLongitude()), zone.getZoneName(), Integer.toString(i), 0, 0);
                }
                mapView.getOverlays().add(points);
            }
        }
        mapView.invalidate();
    }
}
