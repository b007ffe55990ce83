package com.valtarel.paid;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.navygatio.DB_navygatio;
import com.valtarel.navygatio.LogBookFragment;
import com.valtarel.navygatio.LogBookUtil;
import com.valtarel.util.mFileUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
        prefs.registerOnSharedPreferenceChangeListener(logBookListener);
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
        } else if (id == R.id.nav_logbook) {
            showLogBook();
        } else if (id == R.id.nav_nmea_debug) {
            startActivity(new Intent(this, com.valtarel.nmea.NMEADebugActivity.class));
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

    public static final int REQUEST_LOGBOOK_PHOTO_GALLERY = 701;
    public static final int REQUEST_LOGBOOK_PHOTO_CAMERA = 702;
    public static final int[] MAP_FABS = {R.id.fab_action, R.id.fab_compass, R.id.fab_layer, R.id.fab_meteogram,
            R.id.fab_mylocation, R.id.fab_next, R.id.fab_panel, R.id.fl_mob};

    /**
     * Shows the logbook over the map, at the boat's last position; the map's buttons come back
     * when the logbook sets reset_fabs_after_logbook_display.
     */
    public void showLogBook() {
        new File(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook").mkdirs();
        Fragment logBook = new LogBookFragment();
        Bundle args = new Bundle();
        args.putDouble("currentLatitude", prefs.getFloat("mLastLocationLatitude", 0));
        args.putDouble("currentLongitude", prefs.getFloat("mLastLocationLongitude", 0));
        logBook.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.logbook_fragment_container, logBook, "HELLO").commit();
        for (int fab : MAP_FABS) findViewById(fab).setVisibility(View.GONE);
    }

    // The logbook forms hand their requests to the map screen through these preferences.
    public final SharedPreferences.OnSharedPreferenceChangeListener logBookListener = (sharedPreferences, key) -> {
        if ("reset_fabs_after_logbook_display".equals(key) && sharedPreferences.getBoolean(key, false)) {
            sharedPreferences.edit().putBoolean(key, false).apply();
            for (int fab : MAP_FABS) findViewById(fab).setVisibility(View.VISIBLE);
        } else if ("navygation_pick_photo_from_gallery".equals(key) && sharedPreferences.getBoolean(key, false)) {
            sharedPreferences.edit().putBoolean(key, false).apply();
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_LOGBOOK_PHOTO_GALLERY);
        } else if ("navygation_take_photo_with_camera".equals(key) && sharedPreferences.getBoolean(key, false)) {
            sharedPreferences.edit().putBoolean(key, false).apply();
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_LOGBOOK_PHOTO_CAMERA);
        }
    };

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
        if (resultCode == RESULT_OK && data != null && requestCode == REQUEST_LOGBOOK_PHOTO_GALLERY) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                recordLogBookPhoto(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                Log.e(TAG, "logbook photo: " + e.getMessage());
            }
        } else if (resultCode == RESULT_OK && data != null && requestCode == REQUEST_LOGBOOK_PHOTO_CAMERA) {
            try {
                recordLogBookPhoto((Bitmap) data.getExtras().get("data"));
            } catch (Exception e) {
                Log.e(TAG, "logbook photo: " + e.getMessage());
            }
        }
        if (resultCode == RESULT_OK && (requestCode == REQUEST_NOGOZONE_CHOOSER || requestCode == REQUEST_SLOWZONE_CHOOSER
                || requestCode == REQUEST_NOGOZONE_EDIT || requestCode == REQUEST_SLOWZONE_EDIT)) {
            loadZones(requestCode == REQUEST_NOGOZONE_EDIT, requestCode == REQUEST_SLOWZONE_EDIT);
        }
    }

    /**
     * Records a photo in the logbook as the forms record their entries: one boat.photo GTS line
     * (the JPEG in Base64) in its own gzip file, and a row of the logbook database.
     */
    public void recordLogBookPhoto(Bitmap photo) throws Exception {
        String boatId = prefs.getString("navygatioSelectedBoatUid", "");
        String eventId = prefs.getString("navygatioEventId", "");
        float latitude = prefs.getFloat("mLatitude", 0);
        float longitude = prefs.getFloat("mLongitude", 0);
        if (photo == null || boatId.length() == 0 || eventId.length() == 0 || latitude == 0 || longitude == 0) {
            Log.d(TAG, "Navygatio - logbook photo not recorded - no photo, boat, event or position");
            return;
        }
        float scale = Math.min(1f, 640f / Math.max(photo.getWidth(), photo.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * scale), Math.round(photo.getHeight() * scale), true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
        String value = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        String uuid = LogBookUtil.createLogBookUUID();
        long utcTimeGTS = System.currentTimeMillis() * 1000L;
        String line = utcTimeGTS + "/" + String.format(Locale.US, "%.5f", latitude) + ":" + String.format(Locale.US, "%.5f", longitude)
                + "/ boat.photo{boat_id=" + boatId + ",event_id=" + eventId + ",uuid=" + uuid + "}{is_valid=true,is_public=false} \"" + value + "\"";
        File file = new File(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook/navygatio_photo_"
                + DateTimeFormat.forPattern("yyyyMMdd_HHmmss").withLocale(Locale.US).withZoneUTC().print(new DateTime()) + ".gts");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(line.getBytes());
        }
        if (mFileUtils.compressGzipFile(file.getAbsolutePath())) file.delete();
        new DB_navygatio().insert(utcTimeGTS, latitude, longitude, 0, "boat.photo", boatId, eventId, uuid, 1, 0, value, file.getAbsolutePath());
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
