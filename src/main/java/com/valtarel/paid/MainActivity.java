package com.valtarel.paid;

import com.brinotor.android.nms.NMSMapView;
import com.valtarel.weather_routing.roadbook.RoadBookActivity;
import com.valtarel.graph.RealtimeMultiLineChartActivity;
import com.valtarel.nmea.AISItemizedOverlay;
import com.valtarel.nmea.AISSettingsActivity;
import com.valtarel.nmea.AISTargetListActivity;
import com.valtarel.customgribregion.CustomGribRegion;
import com.valtarel.customgribregion.CustomGribRegionOverlay;
import com.valtarel.customgribregion.CustomGribRegionPointsOverlay;
import com.valtarel.iridiumgo.InternetFileDownloadCallbacks;
import com.valtarel.iridiumgo.IpDialMaxwell;
import com.valtarel.iridiumgo.IridiumGoFileDownload;
import com.valtarel.iridiumgo.IridiumGoFileGetName;
import com.valtarel.iridiumgo.IridiumGoFileGetNamePost;
import com.valtarel.iridiumgo.NetworkManagerCallbacks;
import com.valtarel.util.OtherGribFilesListDownload;
import com.valtarel.util.RegionsFilesListDownload;
import android.app.Activity;
import android.app.Fragment;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.location.Location;
import android.location.LocationManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.valtarel.navygatio.DB_navygatio;
import com.valtarel.navygatio.LogBookFragment;
import com.valtarel.navygatio.LogBookUtil;
import com.valtarel.util.mFileUtils;
import com.valtarel.billing.BillingManager;
import com.valtarel.chart.ChartChooserActivity;
import com.valtarel.chart.ChartDownloadPurchaseActivity;
import com.valtarel.geogarage.MapsManagementActivity;
import com.valtarel.util.CleanUp;
import com.valtarel.util.MemoryUsage;
import com.valtarel.util.StorageUtils;
import com.valtarel.util.TileCache;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import com.valtarel.chart.GeogarageTile;
import com.valtarel.chart.Mbtile;
import com.valtarel.chart.SgTile;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import java.util.Arrays;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.valtarel.beacon.BeaconEditActivityDD;
import com.valtarel.beacon.BeaconEditActivityDDM;
import com.valtarel.beacon.BeaconEditActivityDMS;
import com.valtarel.beacon.BeaconItemizedOverlay;
import com.valtarel.beacon.DB_Beacons;
import com.valtarel.beacon.LoadBeaconsActivity;
import com.valtarel.beacon.SaveBeaconsCSVActivity;
import com.valtarel.ipolar.IPolarActivity;
import com.valtarel.weather_routing.overlay.RoutingDraw;
import com.valtarel.sat_images.DB_sat_images;
import com.valtarel.sat_images.SatImage;
import com.valtarel.sat_images.SatImageOverlay;
import com.valtarel.slow_zone.SlowZone;
import com.valtarel.slow_zone.SlowZoneChooserActivity;
import com.valtarel.slow_zone.SlowZoneEditActivity;
import com.valtarel.slow_zone.SlowZoneKmlFileReader;
import com.valtarel.slow_zone.SlowZoneOverlay;
import com.valtarel.slow_zone.SlowZonePointsOverlay;

import org.joda.time.MutableDateTime;

import com.valtarel.current_atlas.CurrentAtlasInfoActivity;
import com.valtarel.vr.PositionFile;
import com.valtarel.vr.PositionFileDownloadV2;
import com.valtarel.weather_charts.DB_weather_charts;
import com.valtarel.weather_charts.WeatherChart;
import com.valtarel.weather_charts.WeatherChartOverlay;
import com.valtarel.weather_buoy_nbdc.BuoyNdbcObservation;
import com.valtarel.weather_buoy_nbdc.BuoysNdbcObservationFileDownload;
import com.valtarel.weather_buoy_uk.BuoyUkObservation;
import com.valtarel.weather_buoy_uk.BuoysUkObservationFileDownload;
import com.valtarel.weather_metar.MetarFileDownloadCallbacks;
import com.valtarel.weather_metar.MetarObservation;
import com.valtarel.weather_metar.MetarObservationItemizedOverlay;
import com.valtarel.weather_metar.MetarsObservationFileDownload;
import com.valtarel.current_atlas.CurrentPackPurchaseActivity;
import com.valtarel.current_atlas.CurrentsOverlay;
import com.valtarel.race_tracking.EditRaceActivity;
import com.valtarel.race_tracking.LoadPositionsActivity;
import com.valtarel.race_tracking.LoadRaceActivity;
import com.valtarel.race_tracking.RaceTrackingItemizedOverlay;
import com.valtarel.race_tracking.RaceTrackingOverlay;
import com.valtarel.race_tracking.ShowRaceRankingsActivity;
import com.valtarel.tide.TideShowActivity;
import com.valtarel.tide.TidesOverlay;

/**
 * The map screen. The overlays that stay on the map come first in its overlay list, at the
 * indexes SailGribApp gives; everything a GRIB, a routing or a race draws goes above them.
 * The navigation drawer opens the other screens.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        MapEventsReceiver, BillingManager.BillingUpdatesListener, MetarFileDownloadCallbacks, InternetFileDownloadCallbacks,
        NetworkManagerCallbacks {

    public static final String TAG = MainActivity.class.getSimpleName();
    public static final int REQUEST_CHART_CHOOSER = 31;

    public SharedPreferences prefs;
    public MapView mapView;
    public DrawerLayout drawer;
    public TidesOverlay tidesOverlay;
    public RaceTrackingOverlay raceTrackingOverlay;
    public RaceTrackingItemizedOverlay raceTrackingItemizedOverlay;
    public CurrentsOverlay currentsOverlay;
    public MetarObservationItemizedOverlay metarOverlay;
    public ArrayList<BuoyNdbcObservation> buoyNdbcObservations = new ArrayList<>();
    public ArrayList<BuoyUkObservation> buoyUkObservations = new ArrayList<>();

    // map screen: layers, panels and map tools
    public NavPanel navPanel;
    public ZoomControls zoomControls;
    public MaterialTapTargetPromptController tapTargetPromptController;
    public MapEventsOverlay mapEventsOverlay;
    public ShorelineOverlay shorelineOverlay;
    public DisplayGridOverlay displayGridOverlay;
    public TilesOverlay layerTilesOverlay;
    public OpenSeaMap openSeaMap;
    public MyLocationOverlay myLocationOverlay;
    public CompassOverlay compassOverlay;
    public GreatCircleLineOverlay compassLine;
    public boolean compassShown;

    public BillingManager billingManager;

    public AISItemizedOverlay aisOverlay;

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
        // the shipped data is in place before the map and its overlays read it
        installDataAndCleanUp();

        mapView = findViewById(R.id.googlemapview);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        // the chart layer chosen in the layer panel is drawn over the base map, beneath every overlay
        mapView.getOverlayManager().setTilesOverlay(new TilesOverlay(mapView.getTileProvider(), this) {
            @Override
            public void draw(Canvas canvas, MapView map, boolean shadow) {
                super.draw(canvas, map, shadow);
                if (layerTilesOverlay != null) layerTilesOverlay.draw(canvas, map, shadow);
            }
        });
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

        // The boat's track is recorded while the app runs; instruments (nmea helper)
        startService(new Intent(this, com.valtarel.loggers.GPSLoggerService.class));
        joinInstruments(navigationView);
        initGrib();
        prefs.registerOnSharedPreferenceChangeListener(logBookListener);
        prefs.registerOnSharedPreferenceChangeListener(routingListener);
        setStaticOverlay(SailGribApp.getStaticOverlayMapcentertarget(), new MapCenterTargetOverlay(this, this));
        prefs.registerOnSharedPreferenceChangeListener(refreshListener);
        prefs.registerOnSharedPreferenceChangeListener(positionListener);
        loadZones(false, false);
        addBeaconsAndRoute();
        setStaticOverlay(SailGribApp.getStaticOverlayMapcentervalues(), new MapCenterCurrentValueOverlay(this));
        setStaticOverlay(SailGribApp.getStaticOverlayMapcentertarget(), new MapCenterTargetOverlay(this, this));
        myLocationOverlay = new MyLocationOverlay(this, mapView, navPanel, this);
        prefs.registerOnSharedPreferenceChangeListener(navigationListener);
        if (prefs.getBoolean("nmea_service_started", false)) {
            prefs.edit().putBoolean("in_navigation", true).commit();
            listenToNmea(true);
        }
        compassLine = new GreatCircleLineOverlay(this, getString(R.string.prompt_fab_compass_primary));
        compassOverlay = new CompassOverlay(this, getResources().getDrawable(R.drawable.pin_compass), mapView, compassLine, true);
        findViewById(R.id.fab_mylocation).setOnClickListener(v -> followMyLocation());
        findViewById(R.id.fab_compass).setOnClickListener(v -> toggleCompass());
        findViewById(R.id.fab_layer).setOnClickListener(v -> showLayerPanel());
        mapEventsOverlay = new MapEventsOverlay(this, this);
        shorelineOverlay = new ShorelineOverlay(this);
        applyMapLayer();
        addTopOverlays();

        tapTargetPromptController = new MaterialTapTargetPromptController(this);
        if (!prefs.getBoolean("tap_target_prompts_shown", false)) {
            prefs.edit().putBoolean("tap_target_prompts_shown", true).apply();
            mapView.post(() -> tapTargetPromptController.showFabPrompt_action());
        }
        addObsOverlays();
        addAisOverlay();
        billingManager = new BillingManager(this, this);
        // the chart catalogue and the owned charts (the map's .sgtiles charts read them)
        new com.valtarel.chart.ChartListFileDownload().getChartListFile();
    }

    /** AIS targets from the data service's target database, with their CPA alarms. */
    public void addAisOverlay() {
        aisOverlay = new AISItemizedOverlay(this, mapView, new NMSMapView(), getResources().getDrawable(R.drawable.ais_class_a_green));
        mapView.getOverlays().add(aisOverlay);
        aisOverlay.startListeningToNmea();
    }

    /**
     * The current atlas at its static index; tide harbours and the boats of the active race above
     * the static overlays. Fetches the image catalogues and, in virtual regatta mode, the regattas.
     */
    public void addObsOverlays() {
        currentsOverlay = new CurrentsOverlay(this, this, mapView);
        setStaticOverlay(SailGribApp.getStaticOverlayCurrentatlas(), currentsOverlay);
        tidesOverlay = new TidesOverlay(this, mapView);
        // the harbour markers again once the harbour import, queued before on AsyncTask's serial
        // executor, has ended, and after each move or zoom of the map
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                tidesOverlay.updateTidesOverlay(new MutableDateTime(), MainActivity.this);
            }
        }.execute();
        mapView.setMapListener(new org.osmdroid.events.DelayedMapListener(new org.osmdroid.events.MapListener() {
            @Override
            public boolean onScroll(org.osmdroid.events.ScrollEvent event) {
                tidesOverlay.updateTidesOverlay(new MutableDateTime(), MainActivity.this);
                return true;
            }

            @Override
            public boolean onZoom(org.osmdroid.events.ZoomEvent event) {
                tidesOverlay.updateTidesOverlay(new MutableDateTime(), MainActivity.this);
                return true;
            }
        }));
        raceTrackingOverlay = new RaceTrackingOverlay();
        mapView.getOverlays().add(raceTrackingOverlay);
        raceTrackingItemizedOverlay = new RaceTrackingItemizedOverlay(this, mapView,
                getResources().getDrawable(R.drawable.boat_white_race_tracking));
        mapView.getOverlays().add(raceTrackingItemizedOverlay);
        metarOverlay = new MetarObservationItemizedOverlay(this, mapView, getResources().getDrawable(R.drawable.transparent));
        mapView.getOverlays().add(metarOverlay);
        // the catalogues the satellite image and weather chart request screens choose from
        new com.valtarel.sat_images.SatImageListFileDownload().getSatImageListFile();
        new com.valtarel.weather_charts.WeatherChartListFileDownload().getWeatherFaxListFile();
        // virtual regatta: the regatta list, and the race file with the polars per sail that the
        // routing reads from polar_vr (its parameters screen waits for vr_polar_files_updated)
        if (prefs.getBoolean("is_vr", false)) {
            new com.valtarel.vr.RegattaListFileDownload().getRegattaListFile();
            new com.valtarel.vr.Race("").getRaceFile();
        }
    }

    /** Weather stations around the map centre: METAR stations on the map, NDBC and UK buoys kept. */
    public void downloadObservations() {
        if (!prefs.getBoolean("display_weather_stations", true)) return;
        new MetarsObservationFileDownload().getLatestObsFileBoundingBox((GeoPoint) mapView.getMapCenter(), 100, this);
        new BuoysNdbcObservationFileDownload().getFullLatestObsFile(observations -> buoyNdbcObservations = observations);
        new BuoysUkObservationFileDownload().getFullLatestObsFile(observations -> buoyUkObservations = observations);
    }

    @Override
    public void didFinishDownload(ArrayList<MetarObservation> metarObservations) {
        // observations of the last 3 hours, stations up to 1000 m high
        metarOverlay.setMetarObservations(metarObservations, 180, 1000);
        metarOverlay.processMetars(); // the tap bubbles and the unit of the speed labels
        mapView.invalidate();
    }

    public SatImage satImage = new SatImage();
    public SatImageOverlay satImageOverlay = new SatImageOverlay();
    public WeatherChart weatherChart = new WeatherChart();
    public WeatherChartOverlay weatherChartOverlay = new WeatherChartOverlay();

    /**
     * The image viewers' Open (open_sat_image_file, open_weather_chart_file): the image of that
     * file is laid on the map, above the static overlays.
     */
    public void openImagesIfAsked() {
        if (prefs.getBoolean("open_sat_image_file", false)) {
            prefs.edit().putBoolean("open_sat_image_file", false).commit();
            String path = prefs.getString("sat_image_path", "");
            DB_sat_images db = new DB_sat_images(false);
            satImage = db.getSatImage(db.getSatImageId(path));
            satImage.activate(satImageOverlay, path);
            showImageOverlay(satImageOverlay);
        }
        if (prefs.getBoolean("open_weather_chart_file", false)) {
            prefs.edit().putBoolean("open_weather_chart_file", false).commit();
            String path = prefs.getString("weather_chart_path", "");
            DB_weather_charts db = new DB_weather_charts(false);
            weatherChart = db.getWeatherchart(db.getWeatherChartId(path));
            weatherChart.activate(weatherChartOverlay, path);
            showImageOverlay(weatherChartOverlay);
        }
    }

    // a weather chart, once its white is made transparent, asks for the map to be redrawn
    public final SharedPreferences.OnSharedPreferenceChangeListener refreshListener = (sharedPreferences, key) -> {
        if ("refresh_mapview".equals(key) && sharedPreferences.getBoolean(key, false)) {
            sharedPreferences.edit().putBoolean(key, false).apply();
            mapView.invalidate();
        }
    };

    public void showImageOverlay(Overlay overlay) {
        if (!mapView.getOverlays().contains(overlay)) {
            mapView.getOverlays().add(SailGribApp.getStaticOverlaysLastIndex() + 1, overlay);
        }
        mapView.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
        myLocationOverlay.enableMyLocation();
        tidesOverlay.updateTidesOverlay(new MutableDateTime(), this);
        openDownloadedGribFile();
        if (prefs.getBoolean("request_to_load_current_atlas", false)) {
            // atlases chosen on the current atlas screen: load them, the overlay follows
            prefs.edit().putBoolean("request_to_load_current_atlas", false).commit();
            findViewById(R.id.progressBarLoadCurrentAtlas).setVisibility(View.VISIBLE);
            currentsOverlay.getDB_Current_atlas().populateCurrent();
        } else {
            currentsOverlay.updateOverlay(new org.joda.time.DateTime(), this);
        }
        // the map centre is known once the map is laid out
        mapView.post(this::downloadObservations);
        openImagesIfAsked();
        showCustomGribRegion();
        // the display settings' race tracks and boats, as the overlays read them when built
        boolean raceBoats = prefs.getBoolean("display_active_race_boats", true);
        raceTrackingOverlay.setEnabled(prefs.getBoolean("settings_race_tracking_category", false) && raceBoats);
        raceTrackingItemizedOverlay.setDoDraw(prefs.getBoolean("track_race", false) && raceBoats);
        raceTrackingOverlay.refreshTrackedRace();
        raceTrackingItemizedOverlay.refreshTrackedRace();
        mapView.invalidate();
        runWeatherRoutingIfAsked();
        // a GRIB request or provider page saved a file: open it
        if (prefs.getBoolean("open_gc_grib_file", false)) {
            prefs.edit().putBoolean("open_gc_grib_file", false).apply();
            String directory = prefs.getString("my_grib_directory", "Download");
            openGribFile(SailGribApp.getExternalStoragePath() + "/" + (directory.length() == 0 ? "Download" : directory)
                    + "/" + prefs.getString("gc_grib_file_name", ""));
        }
        startIridiumGoDownloadIfAsked();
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
            // the copies run one after another on AsyncTask's serial executor: an empty task
            // queued after them ends when the last one has
            try {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }
                }.execute().get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                Log.w(TAG, "First-run data copy still running", e);
            }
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

    /**
     * Puts the map screen's own overlays back above the static block: the grid, the shoreline and
     * the map events. A GRIB or a routing removes everything above the static block, so it is
     * called again after them.
     */
    public void addTopOverlays() {
        List<Overlay> overlays = mapView.getOverlays();
        overlays.remove(displayGridOverlay);
        overlays.remove(shorelineOverlay);
        overlays.remove(mapEventsOverlay);
        overlays.remove(compassLine);
        overlays.remove(compassOverlay);
        overlays.remove(myLocationOverlay);
        int index = SailGribApp.getStaticOverlaysLastIndex() + 1;
        if (prefs.getBoolean("grid_coordinates", false)) {
            displayGridOverlay = new DisplayGridOverlay(this, 1, 1,
                    new double[]{-180, -85, 180, 85}, mapView.getZoomLevel());
            overlays.add(index++, displayGridOverlay);
        }
        reloadShoreline();
        overlays.add(index++, shorelineOverlay);
        overlays.add(index, mapEventsOverlay);
        overlays.add(compassLine);
        overlays.add(compassOverlay);
        overlays.add(myLocationOverlay);
        mapView.invalidate();
    }

    /**
     * Runs the weather routing when it was asked for: by the parameters screen (run_wr), from an
     * isochrone or wind-shift point (runPivotWr), or once the routing's GRIB or VR position file
     * has arrived (run_wr_after_grib_download, run_wr_after_position_download). Each flag is used once.
     */
    public void runWeatherRoutingIfAsked() {
        for (String key : new String[]{"run_wr_after_position_download", "run_wr", "runPivotWr", "run_wr_after_grib_download"}) {
            if (prefs.getBoolean(key, false)) {
                prefs.edit().putBoolean(key, false).commit();
                if (key.equals("run_wr_after_position_download")) {
                    // the virtual regatta position first (the parameters also ask run_wr); the
                    // routing runs once it has arrived
                    prefs.edit().putBoolean("run_wr", false).commit();
                    positionFileDownload = new PositionFileDownloadV2(this, this);
                    return;
                }
                if (key.equals("run_wr") && !prefs.getBoolean("constant_wind", false)
                        && !new File(prefs.getString("wind_gribfile_name", "")).isFile()) {
                    // no wind GRIB loaded: get one for the route's box; the routing runs once it has arrived
                    Route route = new Route(prefs.getString("route", ""), true);
                    if (route.getWaypointsCount() > 1) {
                        GribRequest.requestGribForWeatherRouting(this, route.getMaxLat(), route.getMinLat(), route.getMaxLon(), route.getMinLon(), myLocationOverlay, route);
                        return;
                    }
                }
                routingTask = new RoutingTask(this, mapView);
                routingTask.execute();
                return;
            }
        }
    }

    public RoutingTask routingTask;
    public RoutingKml routingKml;

    /**
     * The routings of loaded_routing_files (at most five, one radio button each) with the boats
     * at the given time; the map's own overlays go back above them.
     */
    public void showRoutings(long timeMillis) {
        if (routingKml == null) routingKml = new RoutingKml(this, mapView);
        routingKml.CreateOverlay(DateSpinner.convertLongDateToDateInString(timeMillis), this);
        addTopOverlays();
    }

    public PositionFileDownloadV2 positionFileDownload;

    // the virtual regatta position file has arrived: run the routing, then draw my path and my friends' paths
    public final SharedPreferences.OnSharedPreferenceChangeListener positionListener = (sharedPreferences, key) -> {
        if ("positionFileDownloaded".equals(key) && sharedPreferences.getBoolean(key, false)) {
            sharedPreferences.edit().putBoolean(key, false).commit();
            final PositionFile positionFile = positionFileDownload.getPositionFile();
            routingTask = new RoutingTask(this, mapView) {
                @Override
                public void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (!reached) drawPaths(); // else once the routing is shown (draw)
                }

                @Override
                public void draw() {
                    super.draw();
                    drawPaths();
                }

                void drawPaths() {
                    if (routingRun != null) {
                        routingRun.drawVrPath(positionFile);
                        routingRun.drawVrFriendsPath(positionFile);
                        mapView.invalidate();
                    }
                }
            };
            routingTask.positionFile = positionFile;
            routingTask.execute();
        }
    };
    public final SharedPreferences.OnSharedPreferenceChangeListener routingListener = (sharedPreferences, key) -> {
        if ("runPivotWr".equals(key) || "run_wr_after_grib_download".equals(key)) {
            runWeatherRoutingIfAsked();
        }
        // a routing point tapped (RoutingOverlayItems): the routings' boats and values at its time
        if ("routingSetTimeMilli".equals(key)) showRoutings(sharedPreferences.getLong(key, 0));
    };

    /**
     * Shows the base map chosen in the layer panel (map_layer_index): 0 OpenStreetMap, 1 with
     * OpenSeaMap's seamarks, 2 the MBTiles charts of the custom chart folder, 3 sgtiles charts,
     * 4 NOAA (no longer served: OpenStreetMap, as its dialog says), 5 satellite, 6 satellite with
     * seamarks, 7 topographic, 8 SonarChart, 9 GeoGarage. A layer that cannot be shown falls back
     * to OpenStreetMap.
     */
    public void applyMapLayer() {
        int layer = prefs.getInt("map_layer_index", 0);
        layerTilesOverlay = null;
        mapView.setTileSource(layer == 5 || layer == 6 ? TileSourceFactory.USGS_SAT
                : layer == 7 ? TileSourceFactory.USGS_TOPO : TileSourceFactory.MAPNIK);
        prefs.edit().putBoolean("satellite_view", layer == 5 || layer == 6).apply();
        if (layer == 1 || layer == 6) {
            openSeaMap = new OpenSeaMap(mapView);
            layerTilesOverlay = openSeaMap.seaMapOverlay;
        } else if (layer == 2) {
            // the charts ticked in the chart chooser, else every chart of the folder
            ArrayList<String> charts = loadedCharts("loaded_mbtiles_charts");
            if (charts.isEmpty()) charts = chartFiles(prefs.getString("custom_chart_directory",
                    SailGribApp.getAppBasePath().getAbsolutePath() + "/" + getString(R.string.custom_chart_directory)), ".mbtiles");
            if (!charts.isEmpty()) layerTilesOverlay = new Mbtile(mapView, charts).tilesOverlay;
        } else if (layer == 3) {
            ArrayList<String> charts = loadedCharts("loaded_sgtiles_charts");
            if (!charts.isEmpty()) layerTilesOverlay = new SgTile(mapView, charts).tilesOverlay;
        } else if (layer == 9) {
            ArrayList<String> atlases = new ArrayList<String>();
            for (String name : chartFiles(SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/geogarage", ".ggtiles")) {
                atlases.add(SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/geogarage/" + name);
            }
            if (!atlases.isEmpty()) layerTilesOverlay = new GeogarageTile(mapView, atlases).tilesOverlay;
        }
    }

    /** The chart files stored by ChartChooserActivity under the key, a comma-terminated list. */
    public ArrayList<String> loadedCharts(String key) {
        ArrayList<String> names = new ArrayList<String>();
        for (String name : prefs.getString(key, "").split(",")) {
            if (!name.isEmpty()) names.add(name);
        }
        return names;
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

    // The boat is in navigation while the instruments (NMEA service) run: positions are drawn
    // and recorded only then.
    public final SharedPreferences.OnSharedPreferenceChangeListener navigationListener = (sharedPreferences, key) -> {
        if ("nmea_service_started".equals(key)) {
            sharedPreferences.edit().putBoolean("in_navigation", sharedPreferences.getBoolean(key, false)).commit();
            listenToNmea(sharedPreferences.getBoolean(key, false));
        } else if ("draw_shoreline".equals(key) || "shoreline_filename".equals(key)) {
            reloadShoreline();
        }
    };

    /** The own boat follows the data service's positions, wind, current and laylines while it runs. */
    public void listenToNmea(boolean on) {
        if (on) {
            myLocationOverlay.startListeningToNmea();
            myLocationOverlay.bindExternalDataService();
        } else {
            myLocationOverlay.unbindExternalDataService();
            myLocationOverlay.stopListeningToNmea();
        }
    }

    /**
     * Loads the shoreline file the settings name; a file that could not be opened (the first run
     * copies the shapefiles in the background) is tried again.
     */
    public void reloadShoreline() {
        if (shorelineOverlay.reader == null) shorelineOverlay.loadedFilename = null;
        shorelineOverlay.setShapefile();
    }

    /** The layer button opens the layer panel in place of the map's buttons. */
    public void showLayerPanel() {
        for (int id : new int[]{R.id.fab_layer, R.id.fab_mylocation, R.id.fab_action, R.id.fab_next,
                R.id.fab_meteogram, R.id.fab_panel, R.id.spinner, R.id.radioGroupRoutings}) {
            findViewById(id).setVisibility(View.GONE);
        }
        getFragmentManager().beginTransaction().replace(R.id.layer_fragment_container, new LayerFragment()).commit();
    }

    /** The my-location button centres the map on the boat and keeps it there until pressed again. */
    public void followMyLocation() {
        if (myLocationOverlay.isFollowLocationEnabled()) {
            myLocationOverlay.disableFollowLocation();
        } else {
            myLocationOverlay.enableFollowLocation();
        }
    }

    /**
     * The compass button shows two pins to measure the distance and bearing between them: from the
     * boat when its position is known, else from the map's centre. Pressed again it hides them.
     */
    public void toggleCompass() {
        if (compassShown) {
            compassOverlay.hideCompass();
        } else {
            android.location.Location fix = myLocationOverlay.getLastFix();
            compassOverlay.showCompass(fix == null ? null : new GeoPoint(fix), fix != null,
                    fix == null ? 0 : fix.getSpeed() * 1.94384449, fix == null ? 0 : fix.getBearing());
        }
        compassShown = !compassShown;
        mapView.invalidate();
    }

    /** The toolbar's GPS icon and speed / course read-out, which the own-boat overlay keeps up to date. */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        myLocationOverlay.setMi_gps_status(menu.findItem(R.id.mi_gps), menu.findItem(R.id.mi_gps_status));
        return true;
    }

    public NavPanel getNavPanel() {
        return navPanel;
    }

    /** The panel button cycles: no panel (0), navigation panel (1), instrument panel (2). */
    public void toggleNavPanel() {
        prefs.edit().putInt("stateButtonNavPanel", (prefs.getInt("stateButtonNavPanel", 0) + 1) % 3).commit();
    }

    /** A GRIB opened over the whole map hides the custom GRIB region being drawn. */
    public void hideCustomGribRegion() {
        if (customGribRegionPointsOverlay != null) {
            customGribRegionPointsOverlay.hideGribRegionRectangle();
        }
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
        final int beaconId = new DB_Beacons(this).getClosestBeaconIdLessThanMaxDist(lat, lon, BEACON_PICK_DISTANCE);
        CharSequence[] items = beaconId < 0
                ? new CharSequence[]{getString(R.string.beacon_route_to), getString(R.string.beacon_add_here)}
                : new CharSequence[]{getString(R.string.beacon_route_to), getString(R.string.beacon_add_here),
                        getString(R.string.beacon_edit), getString(R.string.beacon_move)};
        new AlertDialog.Builder(this)
                .setTitle(GeoMath.convertLatitudeDectoDegMin(lat) + " " + GeoMath.convertLongitudeDectoDegMin(lon))
                .setItems(items, (dialog, which) -> {
                    if (which == 0) goTo(lat, lon);
                    else if (which == 3) moveBeacon(beaconId);
                    else startActivityForResult(beaconEditIntent(which == 1 ? -1 : beaconId, false, lat, lon), REQUEST_BEACON_EDIT);
                })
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
                .putLong("nav_panel_start_xtrack_timemmili", System.currentTimeMillis())
                .putInt("stateButtonNavPanel", 1).commit();
        navPanel.refreshActiveWaypoint(waypoint);
    }

    // NMEA instruments and the track (nmea helper)
    public MyPathOverlay pathOverlay;
    public com.valtarel.util.ServiceManager nmeaServiceManager;
    public com.valtarel.nmea.NMEAPanel nmeaPanel;
    public com.valtarel.nmea.LogReader logReader;
    public android.widget.CompoundButton nmeaServiceSwitch;

    /**
     * The recorded track at its static overlay index, the drawer's instruments switch (starts and
     * stops the NMEA data service), the instrument panel and the log replay controls, and the
     * start, stop and panel requests other screens leave in the preferences.
     */
    public void joinInstruments(NavigationView navigationView) {
        pathOverlay = new MyPathOverlay(android.graphics.Color.rgb(200, 0, 120), mapView);
        setStaticOverlay(SailGribApp.getStaticOverlayPath(), pathOverlay);
        pathOverlay.removeOldPointsFormTrack();
        pathOverlay.loadTrack(mapView, Integer.parseInt(prefs.getString("reload_track_days", "2")));

        nmeaServiceManager = new com.valtarel.util.ServiceManager(this, com.valtarel.nmea.ExternalDataService.class,
                new android.os.Handler(android.os.Looper.getMainLooper()));
        nmeaPanel = new com.valtarel.nmea.NMEAPanel((LinearLayout) findViewById(R.id.ll_nmea_panel));
        logReader = new com.valtarel.nmea.LogReader((LinearLayout) findViewById(R.id.ll_nmea_log),
                (LinearLayout) findViewById(R.id.ll_nmea_panel), (LinearLayout) findViewById(R.id.ll_nav_panel));
        nmeaServiceSwitch = (android.widget.CompoundButton) navigationView.getMenu().findItem(R.id.nav_start_service).getActionView();
        nmeaServiceSwitch.setChecked(nmeaServiceManager.isRunning());
        nmeaServiceSwitch.setOnCheckedChangeListener((button, on) -> {
            if (on && !nmeaServiceManager.isRunning()) {
                nmeaServiceManager.start();
                nmeaPanel.bindExternalDataService();
            } else if (!on && nmeaServiceManager.isRunning()) {
                nmeaPanel.unbindExternalDataService();
                nmeaServiceManager.stop();
            }
            prefs.edit().putBoolean("nmea_service_started", on).commit();
        });
        prefs.registerOnSharedPreferenceChangeListener(instrumentsListener);
        showPanels();
    }

    public final SharedPreferences.OnSharedPreferenceChangeListener instrumentsListener = (sharedPreferences, key) -> {
        if ("start_nmea_service".equals(key) && sharedPreferences.getBoolean(key, false)) {
            sharedPreferences.edit().putBoolean(key, false).commit();
            if (nmeaServiceManager.isRunning()) nmeaServiceManager.stop();
            nmeaServiceManager.start();
            nmeaPanel.bindExternalDataService();
            nmeaServiceSwitch.setChecked(true);
        } else if ("stop_nmea_service".equals(key) && sharedPreferences.getBoolean(key, false)) {
            sharedPreferences.edit().putBoolean(key, false).commit();
            nmeaPanel.unbindExternalDataService();
            if (nmeaServiceManager.isRunning()) nmeaServiceManager.stop();
            nmeaServiceSwitch.setChecked(false);
        } else if ("stateButtonNavPanel".equals(key) || "nmea_log_reader_mode".equals(key)) {
            showPanels();
        } else if ("log_file".equals(key)) {
            logReader.setLogFilename();
        }
    };

    /** Shows the panel the panel button chose, and the log replay controls in log reader mode. */
    public void showPanels() {
        int state = prefs.getInt("stateButtonNavPanel", 0);
        boolean logMode = prefs.getBoolean("nmea_log_reader_mode", false);
        findViewById(R.id.ll_nav_panel).setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_instruments).setVisibility(state == 2 || logMode ? View.VISIBLE : View.GONE);
        logReader.setPanelState();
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
        } else if (id == R.id.nav_tacktick_settings) {
            startActivity(new Intent(this, com.valtarel.nmea.TacktickSettingsActivity.class));
        } else if (id == R.id.nav_start_service) {
            nmeaServiceSwitch.toggle();
        } else if (id == R.id.nav_nmea_settings) {
            startActivity(new Intent(this, com.valtarel.nmea.NMEASettingsActivity.class));
        } else if (id == R.id.nav_track_settings) {
            startActivity(new Intent(this, SetTrackActivity.class));
        } else if (id == R.id.nav_anemomind) {
            startActivity(new Intent(this, com.valtarel.anemomind.AnemomindLoginActivity.class));
        } else if (id == R.id.nav_reset_all) {
            tapTargetPromptController.showFabPrompt_action();
        } else if (id == R.id.nav_tide_show) {
            startActivity(new Intent(this, TideShowActivity.class));
        } else if (id == R.id.nav_tide_search_harbor) {
            startActivity(new Intent(this, SearchHarborActivity.class));
        } else if (id == R.id.nav_race_load_race) {
            startActivity(new Intent(this, LoadRaceActivity.class));
        } else if (id == R.id.nav_race_load_positions) {
            startActivity(new Intent(this, LoadPositionsActivity.class));
        } else if (id == R.id.nav_race_edit_race) {
            startActivityForResult(new Intent(this, EditRaceActivity.class), 0);
        } else if (id == R.id.nav_race_rankings) {
            startActivity(new Intent(this, ShowRaceRankingsActivity.class));
        } else if (id == R.id.nav_current_atlas) {
            GeoPoint center = (GeoPoint) mapView.getMapCenter();
            startActivityForResult(new Intent(this, CurrentAtlasInfoActivity.class)
                    .putExtra("centerLat", center.getLatitude()).putExtra("centerLon", center.getLongitude()), 0);
        } else if (id == R.id.nav_current_packs) {
            startActivity(new Intent(this, CurrentPackPurchaseActivity.class));
        } else if (id == R.id.nav_sat_image_request) {
            startActivity(new Intent(this, com.valtarel.sat_images.GetSatImageActivity.class));
        } else if (id == R.id.nav_weather_chart_request) {
            startActivity(new Intent(this, com.valtarel.weather_charts.GetWeatherChartActivity.class));
        } else if (id == R.id.nav_sat_image_files) {
            // without the isSatImage extra the list hands the viewer the file in sat_image_path
            startActivity(new Intent(this, com.valtarel.sat_images.SatImageFileListActivity.class));
        } else if (id == R.id.nav_ais_targets) {
            startActivity(new Intent(this, AISTargetListActivity.class)
                    .putExtra("mLatitude", (double) prefs.getFloat("mLatitude", 0)).putExtra("mLongitude", (double) prefs.getFloat("mLongitude", 0))
                    .putExtra("mCOG", 0d).putExtra("mSOG", 0d));
        } else if (id == R.id.nav_ais_settings) {
            startActivity(new Intent(this, AISSettingsActivity.class));
        } else if (id == R.id.nav_performance_charts) {
            startActivity(new Intent(this, RealtimeMultiLineChartActivity.class));
        } else if (id == R.id.nav_open_grib) {
            startActivityForResult(new Intent(this, GribFileListActivity.class), REQUEST_OPEN_GRIB);
        } else if (id == R.id.nav_pick_grib) {
            startActivityForResult(new Intent(this, GribFilePickerActivity.class), REQUEST_OPEN_GRIB);
        } else if (id == R.id.nav_grib_action) {
            showGribActionFragment();
        } else if (id == R.id.nav_great_circle_login) {
            startActivity(new Intent(this, GreatCircle_LoginActivity.class));
        } else if (id == R.id.nav_show_settings) {
            startActivity(new Intent(this, ShowSettingsActivity.class));
        } else if (id == R.id.nav_help) {
            startActivity(new Intent(this, ShowHelpTopLevelActivity.class));
        } else if (id == R.id.nav_chart_catalogue) {
            startActivity(new Intent(this, ChartDownloadPurchaseActivity.class));
        } else if (id == R.id.nav_maps_management) {
            startActivity(new Intent(this, MapsManagementActivity.class));
        } else if (id == R.id.nav_display_settings) {
            startActivity(new Intent(this, SetDisplayActivity.class));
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
        } else if (id == R.id.nav_weather_routing) {
            startActivity(new Intent(this, SetWeatherRoutingActivity.class));
        } else if (id == R.id.nav_show_routing) {
            startActivity(new Intent(this, ShowRoutingActivity.class));
        } else if (id == R.id.nav_roadbook) {
            startActivity(new Intent(this, RoadBookActivity.class).putExtra("mRoutingFileName", prefs.getString("routing_file", "")));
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
    public void onDestroy() {
        if (billingManager != null) billingManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        myLocationOverlay.disableMyLocation();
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
    public static final int REQUEST_BEACON_EDIT = 306;
    public static final int REQUEST_LOAD_BEACONS = 307;
    public static final int REQUEST_ROUTE_EDIT = 308;
    /** How near (miles) a long press must be to a beacon to edit or move it. */
    public static final double BEACON_PICK_DISTANCE = 0.3;

    public BeaconItemizedOverlay beaconItemizedOverlay;
    /** The overlays of the active route: its waypoints and great-circle legs. */
    public List<Overlay> routeOverlays = new ArrayList<Overlay>();

    /** The zones of the files ticked in the choosers; the routing avoids or slows in them. */
    public ArrayList<NoGoZone> noGoZones = new ArrayList<NoGoZone>();
    public ArrayList<SlowZone> slowZones = new ArrayList<SlowZone>();

    public void startRoutesScreen(int id) {
        GeoPoint center = (GeoPoint) mapView.getMapCenter();
        Intent intent = null;
        int request = -1;
        if (id == R.id.nav_routes) {
            intent = new Intent(this, RouteEditActivity.class);
            request = REQUEST_ROUTE_EDIT;
        } else if (id == R.id.nav_polars) {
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
            Location fix = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            intent = beaconEditIntent(-1, true, fix != null ? fix.getLatitude() : center.getLatitude(),
                    fix != null ? fix.getLongitude() : center.getLongitude());
            request = REQUEST_BEACON_EDIT;
        } else if (id == R.id.nav_beacons_load) {
            intent = new Intent(this, LoadBeaconsActivity.class);
            request = REQUEST_LOAD_BEACONS;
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
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("FileName") != null) {
            openGribFile(data.getStringExtra("FileName"));
        }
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
        if (resultCode == RESULT_OK && requestCode == REQUEST_CHART_CHOOSER) {
            // show the chosen offline charts: the MBTiles ones, else the sgtiles ones
            prefs.edit().putInt("map_layer_index", !loadedCharts("loaded_mbtiles_charts").isEmpty() ? 2
                    : !loadedCharts("loaded_sgtiles_charts").isEmpty() ? 3 : prefs.getInt("map_layer_index", 0)).apply();
            applyMapLayer();
            addTopOverlays();
        }
        if (resultCode == RESULT_OK && (requestCode == REQUEST_NOGOZONE_CHOOSER || requestCode == REQUEST_SLOWZONE_CHOOSER
                || requestCode == REQUEST_NOGOZONE_EDIT || requestCode == REQUEST_SLOWZONE_EDIT)) {
            loadZones(requestCode == REQUEST_NOGOZONE_EDIT, requestCode == REQUEST_SLOWZONE_EDIT);
        }
        if (requestCode == REQUEST_ROUTE_EDIT && resultCode == RESULT_OK) {
            showRoute(data.getStringExtra("routeFileName"), true);
        } else if (requestCode == REQUEST_ROUTE_EDIT && (resultCode == 1 || resultCode == 2)) {
            // 1: waypoints may have been edited; 2: a route file was moved to back
            showRoute(prefs.getString("route", ""), false);
        }
        if (requestCode == REQUEST_BEACON_EDIT || requestCode == REQUEST_LOAD_BEACONS) {
            beaconItemizedOverlay.drawBeacons(mapView.getZoomLevel());
            mapView.invalidate();
        }
    }

    /** The beacons of the database (filled from the shipped marks on first run) and the active route. */
    public void addBeaconsAndRoute() {
        new DB_Beacons(this).populateOnFirstRun();
        beaconItemizedOverlay = new BeaconItemizedOverlay(this, this, getResources().getDrawable(R.drawable.default_beacon), mapView);
        mapView.getOverlays().add(beaconItemizedOverlay);
        beaconItemizedOverlay.drawBeacons(mapView.getZoomLevel());
        showRoute(prefs.getString("route", ""), false);
    }

    /** Lets the beacon be dragged to a new place; dragging ends 3 s after it is dropped. */
    public void moveBeacon(int beaconId) {
        prefs.edit().putBoolean("bBeaconEditMode", true).commit();
        beaconItemizedOverlay.setAllowedDragId(beaconId);
        Toast.makeText(this, R.string.beacon_drag_now, Toast.LENGTH_SHORT).show();
    }

    /** Draws the route of <base>/sailgrib/route/routeFileName in place of the previous one. */
    public void showRoute(String routeFileName, boolean zoom) {
        mapView.getOverlays().removeAll(routeOverlays);
        routeOverlays.clear();
        if (routeFileName != null && routeFileName.length() > 1
                && new File(SailGribApp.getAppBasePath(), "sailgrib/route/" + routeFileName).exists()) {
            Route route = new Route(routeFileName, true);
            navPanel.setRoute(route);
            int first = mapView.getOverlays().size();
            RoutingDraw.drawRouteWaypoints(this, mapView, route);
            routeOverlays.addAll(mapView.getOverlays().subList(first, mapView.getOverlays().size()));
            if (zoom) {
                RoutingDraw.zoomToRoute(mapView, route);
            }
        }
        mapView.invalidate();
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

    public Grib grib;
    /** Grib.LoadGrib posts {act:"init", max, fileName} then {total} per record: the load progress. */
    public final Handler gribHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ProgressBar bar = findViewById(R.id.progressBarDownload);
            Bundle b = msg.getData();
            if ("init".equals(b.getString("act"))) {
                bar.setMax(b.getInt("max"));
                bar.setProgress(0);
                bar.setVisibility(View.VISIBLE);
            } else {
                bar.setProgress(b.getInt("total"));
                if (b.getInt("total") >= bar.getMax()) bar.setVisibility(View.GONE);
            }
        }
    };

    /** Opens a GRIB as soon as a request or a provider page has saved it. */
    public final SharedPreferences.OnSharedPreferenceChangeListener gribListener = (sharedPreferences, key) -> {
        if ("open_gc_grib_file".equals(key)) openDownloadedGribFile();
    };

    public void initGrib() {
        findViewById(R.id.fab_action).setOnClickListener(v -> showGribActionFragment());
        // the next forecast time of the loaded GRIB, drawn as the date spinner draws it
        findViewById(R.id.fab_next).setOnClickListener(v -> {
            Spinner dates = findViewById(R.id.spinner);
            if (dates.getSelectedItemPosition() + 1 < dates.getCount()) dates.setSelection(dates.getSelectedItemPosition() + 1);
        });
        prefs.registerOnSharedPreferenceChangeListener(gribListener);
        refreshGribCatalogs();
        findViewById(R.id.fab_meteogram).setOnClickListener(v -> {
            GeoPoint c = (GeoPoint) mapView.getMapCenter();
            startActivity(new Intent(this, com.valtarel.meteogram.MeteogramActivity.class).putExtra("mGribFileName", gribFileName)
                    .putExtra("mLatitude", c.getLatitude()).putExtra("mLongitude", c.getLongitude()));
        });
    }

    /** The custom GRIB region's two pins, shown while the GRIB settings' custom region is ticked. */
    public void showCustomGribRegion() {
        if (prefs.getBoolean("custom_region", false) && customGribRegionPointsOverlay == null) {
            customGribRegionOverlay = new CustomGribRegionOverlay(this, getString(R.string.custom_grib_region_title));
            mapView.getOverlays().add(customGribRegionOverlay);
            customGribRegionPointsOverlay = new CustomGribRegionPointsOverlay(this, getResources().getDrawable(R.drawable.pin_compass),
                    mapView, customGribRegionOverlay, customGribRegion, false);
            mapView.getOverlays().add(customGribRegionPointsOverlay);
            // its corners lie halfway between the centre and the view's corners: placed once the map has its size
            mapView.post(customGribRegionPointsOverlay::showGribRegionRectangle);
        } else if (!prefs.getBoolean("custom_region", false) && customGribRegionPointsOverlay != null) {
            customGribRegionPointsOverlay.hideGribRegionRectangle();
            mapView.getOverlays().removeAll(java.util.Arrays.asList(customGribRegionPointsOverlay, customGribRegionOverlay));
            customGribRegionPointsOverlay = null;
        }
    }

    /** The server lists the GRIB request reads: region file sizes, the fixed-URL GRIB files, the GRIB parameter table. */
    public void refreshGribCatalogs() {
        new RegionsFilesListDownload().getRegionsFiles("arpege_europe_regions.txt", "arpege_europe_regions.txt", "/sailgrib");
        new OtherGribFilesListDownload().getGribFilesList("other_grib_files.json", "other_grib_files.json", "/sailgrib");
        new OtherGribFilesListDownload().getGribFilesList("weathernco_grib_files.json", "weathernco_grib_files.json", "/sailgrib");
        new com.valtarel.util.GribParamFileDownload().getGribParamFile();
    }

    /** The GRIB action menu over the map, for the loaded GRIB's box (else the visible box) and the map centre. */
    public void showGribActionFragment() {
        GeoPoint topLeft = (GeoPoint) mapView.getProjection().fromPixels(0, 0);
        GeoPoint bottomRight = (GeoPoint) mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());
        if (grib != null && grib.getGribFile() != null) {
            try {
                net.sourceforge.jgrib.GribRecordGDS gds = grib.getGribFile().getRecord(1).getGDS();
                topLeft = new GeoPoint(Math.max(gds.getGridLat1(), gds.getGridLat2()), gds.getGridLon1());
                bottomRight = new GeoPoint(Math.min(gds.getGridLat1(), gds.getGridLat2()), gds.getGridLon2());
            } catch (Exception e) {
                Log.e(TAG, "GRIB box: " + e.getMessage());
            }
        }
        GeoPoint center = (GeoPoint) mapView.getMapCenter();
        Bundle args = new Bundle();
        args.putDouble("topLeftLat", topLeft.getLatitude());
        args.putDouble("topLeftLon", topLeft.getLongitude());
        args.putDouble("bottomRightLat", bottomRight.getLatitude());
        args.putDouble("bottomRightLon", bottomRight.getLongitude());
        args.putDouble("currentLatitude", center.getLatitude());
        args.putDouble("currentLongitude", center.getLongitude());
        GribActionFragment fragment = new GribActionFragment();
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "grib_action").commit();
    }

    /** Opens a GRIB file; a downloaded .bz2 is unpacked first. */
    public void openGribFile(String fileName) {
        if (fileName.endsWith(".bz2")) {
            try {
                mFileUtils.decompressbz2(fileName, true);
            } catch (java.io.IOException e) {
                Log.e(TAG, "bz2: " + e.getMessage());
            }
            fileName = fileName.substring(0, fileName.length() - 4);
        }
        if (!new File(fileName).isFile()) return;
        gribFileName = fileName;
        ((android.widget.TextView) findViewById(R.id.textViewBottomInfoGrib)).setText(new File(fileName).getName());
        // load its records, list its forecast times; a time chosen draws its layers
        Spinner spinner = findViewById(R.id.spinner);
        grib = new Grib(fileName, this, gribHandler, this);
        grib.LoadGrib(spinner);
        DateSpinner.populateDatesSpinner(spinner, grib.getDb(), 0L);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                grib.CreateAnyTimeOverlay(new DateTime(DateSpinner.convertDateInStringToLong(parent.getItemAtPosition(position).toString())),
                        mapView, MainActivity.this, position == 0, 0, null, null, null, null, 0);
                // the drawing dropped every overlay above the static block: the map's own come back
                addTopOverlays();
                for (Overlay overlay : new Overlay[]{raceTrackingOverlay, raceTrackingItemizedOverlay, aisOverlay}) {
                    if (!mapView.getOverlays().contains(overlay)) mapView.getOverlays().add(overlay);
                }
                mapView.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** A GRIB request or a provider page saved a file (prefs open_gc_grib_file, gc_grib_file_name): open it. */
    public void openDownloadedGribFile() {
        if (prefs.getBoolean("open_gc_grib_file", false)) {
            prefs.edit().putBoolean("open_gc_grib_file", false).apply();
            String directory = prefs.getString("my_grib_directory", "Download");
            openGribFile(SailGribApp.getExternalStoragePath() + "/" + (directory.length() == 0 ? "Download" : directory)
                    + "/" + prefs.getString("gc_grib_file_name", ""));
        }
    }

    // ---- Iridium GO: dial the data call, get the file name, download, hang up, open the file ----

    public IpDialMaxwell ipDialMaxwell;
    public IridiumGoFileGetName iridiumGoFileGetName;
    public IridiumGoFileGetNamePost iridiumGoFileGetNamePost;
    public IridiumGoFileDownload iridiumGoFileDownload;
    /** Full path the Iridium GO download writes to, while a transfer runs. */
    public String iridiumGoFileName;
    public boolean iridiumGoBusy;
    private boolean iridiumGoCallAnswered;

    {
        internetFileDownloadCallbacks = this;
    }

    /** A satellite image or weather chart request queued for Iridium GO starts when the map shows again. */
    public void startIridiumGoDownloadIfAsked() {
        if ((prefs.getBoolean("download_sat_image_iridium_go", false) || prefs.getBoolean("download_weather_chart_iridium_go", false))
                && prefs.getString("go_download_url", "").length() > 0) {
            readyToStartDownloading();
        }
    }

    public void iridiumGoLog(String text) {
        android.widget.TextView log = (android.widget.TextView) findViewById(R.id.tv_log);
        log.setVisibility(View.VISIBLE);
        String line = DateTimeFormat.forPattern("HH:mm:ss").print(new DateTime()) + " " + text;
        log.setText(log.getText().length() == 0 ? line : line + "\n" + log.getText());
    }

    /** Dials the data call; the device's answer comes back through didConnectToNetwork or failedConnectingToNetwork. */
    @Override
    public void readyToStartDownloading() {
        if (iridiumGoBusy) return;
        iridiumGoBusy = true;
        iridiumGoCallAnswered = false;
        iridiumGoLog(getString(R.string.iridium_go_download_dialing));
        // a tap on the Iridium GO status lines cancels the transfer that runs
        View.OnClickListener cancel = v -> {
            if (iridiumGoFileDownload != null) iridiumGoFileDownload.cancelTaskByUser();
            else if (iridiumGoFileGetName != null) iridiumGoFileGetName.cancelTaskByUser();
            else if (iridiumGoFileGetNamePost != null) iridiumGoFileGetNamePost.cancelTaskByUser();
        };
        findViewById(R.id.tv_log).setOnClickListener(cancel);
        findViewById(R.id.iridium_go_config_files_download_status).setOnClickListener(cancel);
        ipDialMaxwell = new IpDialMaxwell(this);
        new Thread(() -> {
            ipDialMaxwell.logon();
            if (!iridiumGoCallAnswered) failedConnectingToNetwork();
        }, "IridiumGoDial").start();
    }

    @Override
    public void didConnectToNetwork() {
        iridiumGoCallAnswered = true;
        runOnUiThread(() -> {
            iridiumGoLog(getString(R.string.iridium_go_download_connected));
            String url = prefs.getString("go_download_url", "");
            String parameters = prefs.getString("iridium_go_request_parameters", "");
            String navimetrixBody = prefs.getString("iridium_go_navimetrix_body", "");
            prefs.edit().putString("iridium_go_request_parameters", "").putString("iridium_go_navimetrix_body", "").commit();
            if (url.length() > 0) {
                didGetFileNameToDownload();
            } else if (parameters.length() > 0) {
                iridiumGoFileGetName = new IridiumGoFileGetName(this, this, parameters, this);
            } else if (navimetrixBody.length() > 0) {
                iridiumGoFileGetNamePost = new IridiumGoFileGetNamePost(this, this, prefs.getString("iridium_go_navimetrix_url", ""), navimetrixBody, this);
            } else {
                failedToFinishDownload();
            }
        });
    }

    @Override
    public void failedConnectingToNetwork() {
        iridiumGoCallAnswered = true;
        runOnUiThread(() -> {
            iridiumGoLog(getString(R.string.iridium_go_download_connection_failed));
            iridiumGoHangUp();
        });
    }

    /** go_download_url holds the address of the file (or a status code from the server). */
    @Override
    public void didGetFileNameToDownload() {
        iridiumGoFileGetName = null;
        iridiumGoFileGetNamePost = null;
        String url = prefs.getString("go_download_url", "");
        if (!url.startsWith("http")) {
            failedToFinishDownload();
            return;
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (name.contains("?")) name = name.substring(0, name.indexOf('?'));
        if (prefs.getBoolean("download_sat_image_iridium_go", false) || prefs.getBoolean("download_weather_chart_iridium_go", false)) {
            iridiumGoFileName = SailGribApp.getAppBasePath() + "/Download/" + name;
        } else {
            String directory = prefs.getString("my_grib_directory", "Download");
            iridiumGoFileName = SailGribApp.getExternalStoragePath() + "/" + (directory.length() == 0 ? "Download" : directory) + "/" + name;
        }
        iridiumGoFileDownload = new IridiumGoFileDownload(this, this, url, iridiumGoFileName, this);
    }

    /** The file is in: hang up and open it as the job that asked for it does. */
    @Override
    public void didFinishTransfers() {
        String fileName = iridiumGoFileName;
        boolean satImage = prefs.getBoolean("download_sat_image_iridium_go", false);
        boolean weatherChart = prefs.getBoolean("download_weather_chart_iridium_go", false);
        iridiumGoHangUp();
        if (satImage) {
            prefs.edit().putString("sat_image_root_file_name", new File(fileName).getName()).putString("sat_image_path", fileName).commit();
            new com.valtarel.sat_images.DB_sat_images(false).insertSatImageFile(fileName);
            startActivityForResult(new Intent(this, com.valtarel.sat_images.ViewSatImageActivity.class), 1);
        } else if (weatherChart) {
            prefs.edit().putString("weather_chart_root_file_name", new File(fileName).getName()).putString("weather_chart_path", fileName).commit();
            new com.valtarel.weather_charts.DB_weather_charts(false).insertWeatherChartFile(fileName);
            startActivityForResult(new Intent(this, com.valtarel.weather_charts.ViewWeatherChartActivity.class), 1);
        } else {
            openGribFile(fileName);
        }
    }

    @Override
    public void failedToFinishDownload() {
        iridiumGoHangUp();
    }

    @Override
    public void downloadCanceled() {
        iridiumGoHangUp();
    }

    @Override
    public void downloadCanceledByUser() {
        iridiumGoHangUp();
    }

    /** Nothing in the app uploads through Iridium GO. */
    @Override
    public void readyToStartUploading() {
    }

    /** Nothing in the app asks for position tracking through Iridium GO. */
    @Override
    public void updateTrackingParameters() {
    }

    /** Ends the sequence: the queued request is dropped and the data call hung up. */
    public void iridiumGoHangUp() {
        if (!iridiumGoBusy) return;
        iridiumGoBusy = false;
        iridiumGoFileGetName = null;
        iridiumGoFileGetNamePost = null;
        iridiumGoFileDownload = null;
        prefs.edit().putString("go_download_url", "").putBoolean("download_sat_image_iridium_go", false)
                .putBoolean("download_weather_chart_iridium_go", false).commit();
        final IpDialMaxwell call = ipDialMaxwell;
        new Thread(() -> {
            call.doDisconnect();
            runOnUiThread(() -> iridiumGoLog(getString(R.string.iridium_go_download_hung_up)));
        }, "IridiumGoHangUp").start();
    }
}
