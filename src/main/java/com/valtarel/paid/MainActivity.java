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
import java.util.List;
import java.util.Locale;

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
        }
        // NMEA instruments, tracks, Anemomind (nmea helper)
        if (id == R.id.nav_nmea_debug) {
            startActivity(new Intent(this, com.valtarel.nmea.NMEADebugActivity.class));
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
}
