/*
 * Lets the user choose a chart area and a detail level on an osmdroid map, then fetch a GeoGarage
 * tile package for that area, or refresh an atlas already on disk. Confirming a download sends a
 * package request through GeogarageHelper. The callback object built in onCreate then records the
 * package id and ETA, and when a file URL arrives it builds a local file name and runs
 * AtlasDownloadTask to stream the file into the app's geogarage folder. The flags downloadActive,
 * cancelRequested and replacingAtlas, together with the "downloading_geogarage_atlas" preference,
 * link the buttons, the callbacks and the task. The success, failure and cancel paths each ask the
 * server to delete the package.
 */
package com.valtarel.geogarage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.valtarel.R;
import com.valtarel.chart.mMaptileProviderBasic;
import com.valtarel.paid.SailGribApp;
import com.valtarel.paid.ZoomControls;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.NetworkUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * The button handlers, the GeoGarage callbacks and the inner AtlasDownloadTask all read and write
 * the fields below directly, so a change to one path's flag handling affects the others.
 */
public class MapsManagementActivity extends AppCompatActivity {
    private static final String logTag = MapsManagementActivity.class.getSimpleName();

    private final int offshoreZoom = 10;
    private final int coastalZoom = 15;
    private final int portsZoom = 20;
    private final int shortTimeoutMs = 10000;
    private final int longTimeoutMs = 120000;

    /**
     * Set by the field initialiser, which runs before onCreate. Dialog titles and messages are
     * read through this context rather than through the activity.
     */
    private final Context appContext = SailGribApp.getAppContext();

    private Activity activity;

    private DownloadedAtlasesLimitsOverlay atlasLimitsOverlay;
    private DownloadedAtlasesCentersOverlayItems atlasCentersOverlay;
    private MapView mapView;
    private IMapController mapController;
    private Spinner detailLevelSpinner;
    private TextView zoomLevelText;
    private TextView progressText;
    private Button cancelButton;
    private Button downloadButton;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private String chartDirectory;
    private GeogarageHelper geogarageHelper;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private Layers layers;
    private GeoGarageMBTilesAtlas mbTilesAtlas;
    /**
     * Set by cancelDownload and read in three places: the download loop on the worker thread, the
     * file URL callback and onDownloadFinished. It is reset when a new download is confirmed and
     * in the cancelled branch of the file URL callback.
     */
    private boolean cancelRequested = false;
    /**
     * True from the moment a download is confirmed until it is cancelled or the completion
     * dialog's button is pressed. It decides whether a back press asks for confirmation and
     * whether an atlas refresh may start.
     */
    private boolean downloadActive = false;
    private String startDownloadMessage;
    /**
     * Sent to the server as the top zoom of the package. It holds 9 only until the spinner handler
     * replaces it with 10, 15 or 20.
     */
    private int maxZoom = 9;
    private DownloadSquareOverlay downloadSquareOverlay;
    /**
     * Prints whole numbers using DecimalFormat's default half-even rounding, so 47.6 gives "48"
     * and 2.5 gives "2". The sign is dropped earlier with Math.abs and re-expressed as a letter.
     */
    private final DecimalFormat integerFormat = new DecimalFormat("#");
    private final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    /**
     * When true, the file name reuses fileBaseName and the older atlas file is deleted once the
     * new one arrives. readyToUpdateMBTilesFile sets it, and cancelDownload or a successful finish
     * clears it.
     */
    private boolean replacingAtlas = false;
    private String fileBaseName;
    public boolean mDownloadInProgress;
    /**
     * Written by downloadFile on the worker thread and read again in onDownloadFinished. That
     * later step uses it to measure the file and to delete the file when the download fails.
     */
    private String downloadFilePath;
    private boolean progressLogging = true;
    private GeogarageCallbacks geogarageCallbacks;
    /**
     * Empty until didFinishSendingMBTilesRequest stores the uuid the server returned.
     * cancelDownload, a successful finish and onCancelled all pass this value to
     * deletePackageOnServer.
     */
    private String packageId="";

    @Override
    public void attachBaseContext(Context newBase) {
        // Hands the base context to LocaleHelper.onAttach and uses the context it returns, so the
        // activity's resources are resolved through that wrapper.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }


    /**
     * Replaces the MAPNIK provider installed in onCreate with one that serves tiles for the layer
     * id stored in "geogarage_layer".
     */
    private void setupGeoGarageTiles() {

        Log.d(logTag, "setting GeoGarage Tiles");

        GeoGarageTileSource tileSource = new GeoGarageTileSource(
                preferences.getString("geogarage_layer", ""),
                2,
                18,
                256,
                ".png",
                new String[] { "https://cdn.geogarage.com/sailgrib/" },
                "Geogarage");

        mMaptileProviderBasic tileProvider = new mMaptileProviderBasic(SailGribApp.getAppContext(), tileSource);

        // Making the loading background and grid lines transparent means tiles still being fetched
        // show nothing, instead of a placeholder pattern over the map.
        mapView.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(Color.TRANSPARENT);
        mapView.getOverlayManager().getTilesOverlay().setLoadingLineColor(Color.TRANSPARENT);

        mapView.setTileProvider(tileProvider);
    }

    /**
     * Called from the cancel dialog, from the back-press dialog and from onDownloadFinished on
     * failure. It first asks the server to drop the package, then raises cancelRequested, which
     * makes a running download loop stop at its next chunk and makes a later file URL callback
     * take its cancel branch.
     */
    private void cancelDownload() {

        Log.i(logTag, "Geogarage - Download canceled");
        deletePackageOnServer(packageId);

        cancelRequested = true;
        // Clearing this means an atlas refresh that is cancelled does not leave the next download
        // using the refreshed atlas's file name or deleting its file.
        replacingAtlas = false;

        downloadButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        downloadActive = false;

        // Writes the shared download flag back to false through apply(), which stores
        // asynchronously, so the in-memory preferences change at once.
        preferencesEditor.putBoolean("downloading_geogarage_atlas", false);
        preferencesEditor.apply();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    //create an OkHttpClient to delete the package on the server
    private void deletePackageOnServer(String packageId) {
        // A new client is built for each call. The request is queued asynchronously, so this
        // method returns before the server answers, and its result only ever reaches the log.
        OkHttpClient client = new OkHttpClient();

        HttpUrl.Builder urlBuilder = HttpUrl.parse(GeogarageHelper.getServer() + "/packages/" + packageId).newBuilder();

        // HttpUrl.parse returns null for a string it cannot parse, in which case newBuilder above
        // would throw NullPointerException. The call is wrapped by FirebasePerfOkHttpClient so it
        // is measured, and it is sent as an HTTP DELETE.
        String url = urlBuilder.build().toString();

        //send a DELETE request to server
        FirebasePerfOkHttpClient.enqueue(
                client.newCall(
                        new Request.Builder()
                                .url(url)
                                .delete()
                                .build()),
                new Callback() {
                    // Runs on OkHttp's background thread. A network failure is only logged and is
                    // not retried.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Request failed
                        Log.e(logTag, "Geogarage - Failed deleting file on server: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {

                        // A non-2xx status is logged and the body is not read.
                        if (!response.isSuccessful()) {
                            Log.e(logTag, "Geogarage - Failed deleting file on server: " + response.toString());
                            return;
                        }

                        // string() reads the whole body. Success is judged by the substring
                        // "package deleted" appearing in it, so a 2xx reply without that text is
                        // logged as a failure.
                        String jsonData = response.body().string();
                        if (jsonData.contains("package deleted")) {
                            Log.d(logTag, "Geogarage - File deleted on server: " + jsonData);
                        }
                        else {
                            Log.d(logTag, "Geogarage - Failed to delete file on server: " + jsonData);
                        }
                    }
                }
        );
    }

    /**
     * Installs the download button's handler. Clicking opens a confirmation dialog whose title
     * embeds the layer id in place of "$1" and whose message is the text chosen by the spinner
     * handler.
     */
    private void setupDownloadButton() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a network connection the user only sees an informative dialog, and no
                // state is changed.
                if (NetworkUtil.isNetworkAvailable()) {

                    new AlertDialog.Builder(MapsManagementActivity.this)
                            .setTitle(appContext.getString(R.string.download_geogarage_start_download_title).replace("$1", preferences.getString("geogarage_layer", "")))
                            .setMessage(startDownloadMessage)
                            .setPositiveButton(appContext.getString(R.string.download_geogarage_download_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Runs on the UI thread after confirmation. The flags are set
                                    // before the request is sent so a fast callback already sees
                                    // an active, uncancelled download.
                                    cancelRequested = false; //reset this value if there had been a prior cancellation
                                    downloadActive = true;

                                    preferencesEditor.putBoolean("downloading_geogarage_atlas", true);
                                    preferencesEditor.apply();

                                    downloadButton.setVisibility(View.GONE);
                                    cancelButton.setVisibility(View.VISIBLE);

                                    // The request below takes its bounds from the four stored area
                                    // preferences, which default to 48, 44, -3 and 0 when unset,
                                    // and its top zoom from maxZoom as the spinner last set it.
                                    progressBar.setProgress(0);

                                    //send a Http request to the server to generate a GeoGarageMbTiles file matching the downloaded zone
                                    geogarageHelper.sendMBTilesRequest(preferences.getString("geogarage_username", ""),
                                            preferences.getString("geogarage_layer", ""),
                                            preferences.getFloat("geogarage_download_area_north_latitude", 48.0f),
                                            preferences.getFloat("geogarage_download_area_south_latitude", 44.0f),
                                            preferences.getFloat("geogarage_download_area_left_longitude", -3.0f),
                                            preferences.getFloat("geogarage_download_area_right_longitude", 0.0f),
                                            maxZoom
                                    );

                                    // Shows the progress area with a "request sent" text. The text
                                    // is later overwritten by the ETA and percentage updates.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressLayout.setVisibility(View.VISIBLE);
                                            progressText.setText(getString(R.string.geogarage_chart_request_sent_to_server));
                                        }
                                    });

                                }
                            })
                            .setNegativeButton(appContext.getString(R.string.download_geogarage_download_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                }
                else {
                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.charts_settings_title_login_to_brinotor)) //same message as brinotor
                            .setMessage(getString(R.string.charts_settings_message_login_to_brinotor_offline))
                            .setNeutralButton(getString(R.string.download_brinotor_dialog_neutral), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing. The user will be able to download the charts later when Internet connection is available.
                                }
                            })
                            .show();
                }
            }
        };
        downloadButton.setOnClickListener(listener);
        registerForContextMenu(downloadButton);

    }

    /*
        Centers the map on the last known location, or on the last saved position
     */
    public GeoPoint centerMapToCurrentLocation() {

        // Prefers the last known location from the best enabled coarse provider. It falls back to
        // the saved "lat_prevfile" and "lng_prevfile" values when there is no provider or no last
        // fix, then moves the map there and returns that point.
        GeoPoint geoPoint = new GeoPoint(0, 0);

        LocationManager locmanager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_COARSE);
        // Passing true limits the choice to enabled providers, and the result is null when none
        // matches. That null selects the stored-position branch below.
        String best_provider = locmanager.getBestProvider(crit, true);

        geoPoint = new GeoPoint(0, 0);
        IMapController controller = mapView.getController();

        if (best_provider != null) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                Log.d(logTag, "Should not lend there");
            }
            Location loc = locmanager.getLastKnownLocation(best_provider);
            if (loc != null) {

                geoPoint = new GeoPoint(loc.getLatitude(), loc.getLongitude());
            } else {
                int lat, lng;
                // The stored strings go through Integer.parseInt and into the int GeoPoint
                // constructor. A stored value that is not an integer throws NumberFormatException
                // here.
                lat = Integer.parseInt(preferences.getString("lat_prevfile", "46130000"));
                lng = Integer.parseInt(preferences.getString("lng_prevfile", "-1180000"));
                geoPoint = new GeoPoint(lat, lng);
            }
        } else { //no provider, using last saved position

            int lat, lng;
            lat = Integer.parseInt(preferences.getString("lat_prevfile", "46130000"));
            lng = Integer.parseInt(preferences.getString("lng_prevfile", "-1180000"));
            geoPoint = new GeoPoint(lat, lng);

        }

        // Centering first and then animating to the same point leaves the map on the returned
        // point either way.
        controller.setCenter(geoPoint);
        controller.animateTo(geoPoint);

        return geoPoint;
    }

    /**
     * The cancel dialog cannot be dismissed by tapping outside it. "Yes" runs cancelDownload, and
     * "No" has no listener, so it only closes the dialog.
     */
    private void setupCancelButton() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MapsManagementActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setTitle(appContext.getString(R.string.download_geogarage_cancel_download_title))
                        .setMessage(appContext.getString(R.string.download_geogarage_cancel_download_message))
                        .setPositiveButton(appContext.getString(R.string.download_geogarage_download_yes), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // proceed
                                cancelDownload();
                            }

                        })
                        .setNegativeButton(appContext.getString(R.string.download_geogarage_download_no), null)
                        .show();
            }
        };
        cancelButton.setOnClickListener(listener);
    }

    @Override
    public void onBackPressed() {
        // Because downloadActive stays true until the completion dialog is acknowledged, the
        // confirmation also appears after a finished download whose dialog has not been closed.
        if (downloadActive) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(appContext.getString(R.string.chart_download_exit_title))
                    .setMessage(appContext.getString(R.string.chart_download_exit_message))
                    .setPositiveButton(appContext.getString(R.string.chart_download_exit_positive), new DialogInterface.OnClickListener() {

                        // Cancels before finishing so the server package is deleted and the flags
                        // are reset while the activity still exists.
                        public void onClick(DialogInterface dialog, int which) {
                            // proceed
                            cancelDownload();
                            finish();

                        }
                    })
                    .setNegativeButton(appContext.getString(R.string.chart_download_exit_negative), null)
                    .show();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_management);

        activity = MapsManagementActivity.this;

        // The preferences and their editor must exist before any listener below fires, because
        // every handler reads or writes through them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();

        downloadButton = findViewById(R.id.btn_geogarage_download);
        setupDownloadButton();
        // Clears any "downloading_geogarage_atlas" value left from an earlier run. No download can
        // be running when the screen is first built.
        preferencesEditor.putBoolean("downloading_geogarage_atlas", false);
        preferencesEditor.apply();

        cancelButton = findViewById(R.id.btn_geogarage_cancel);
        setupCancelButton();

        zoomLevelText = findViewById(R.id.textViewZoomLevel);

        progressLayout = findViewById(R.id.geogarageDownloadLinearlayoutProgress);
        progressLayout.setVisibility(View.GONE);

        progressText = findViewById(R.id.geogarageDownloadTextviewProgress);
        progressBar = findViewById(R.id.geogarageDownloadProgressbar);

        // The premium title is used only when "sailgrib_free_paid" parses to 0 and "isPremium" is
        // true. A non-numeric stored value would throw NumberFormatException during onCreate.
        int sailgrib_freepaid = Integer.parseInt(preferences.getString("sailgrib_free_paid","0"));
        boolean isPremium = preferences.getBoolean("isPremium", false);
        setTitle(getString(R.string.app_name));
        if ((sailgrib_freepaid == 0) && (isPremium)) {
            setTitle(getString(R.string.premium_app_name));
        }

        mapView = findViewById(R.id.mapsManagement_mapview);
        mapView.setMultiTouchControls(true);
        // The map itself is not clickable, but multitouch stays on, so users can still pan and
        // pinch to frame the area.
        mapView.setClickable(false);
        mapView.setVisibility(View.VISIBLE);
        mapView.setBuiltInZoomControls(false);

        // A temporary MAPNIK provider. setupGeoGarageTiles later swaps it for the GeoGarage
        // source.
        mMaptileProviderBasic tileProvider = new mMaptileProviderBasic(SailGribApp.getAppContext(), TileSourceFactory.MAPNIK);
        mapView.setTileProvider(tileProvider);

        mapView.setTilesScaledToDpi(true);
        mapView.getTileProvider().clearTileCache();
        // These bounds match the coastal level, index 1, which the spinner is set to below.
        mapView.setMaxZoomLevel(15);
        mapView.setMinZoomLevel(6);
        mapController = mapView.getController();
        mapController.setZoom(7);
        // Only zoom changes matter here. onZoom refreshes the label by substituting the current
        // level for "$1", and both handlers return false, so the event is not treated as consumed.
        mapView.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                zoomLevelText.setText(getString(R.string.download_geogarage_zoom_level).replace("$1", String.valueOf(mapView.getZoomLevel())));
                Log.d(logTag, "Geogarage - zoom level: " + mapView.getZoomLevel());
                return false;
            }
        });
        zoomLevelText.setText(getString(R.string.download_geogarage_zoom_level).replace("$1", String.valueOf(mapView.getZoomLevel())));

        detailLevelSpinner = (Spinner) findViewById(R.id.detailLevelSpinner);
        // The selection is set before the listener is attached, and the listener then applies the
        // same coastal values when it reports the selection.
        detailLevelSpinner.setSelection(1);
        detailLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // Each level sets the zoom range, a starting zoom, the maxZoom sent to the server,
                // the confirmation text and the border colour of the area square. For example,
                // ports gives zoom 8 to 20, starts at 9, sends 20 and draws blue. Any other id
                // changes nothing.
                int selectedDetailLevel = (int) detailLevelSpinner.getSelectedItemId();
                switch (selectedDetailLevel) {
                    case 0: // offshore
                        mapView.setMaxZoomLevel(10);
                        mapView.setMinZoomLevel(2);
                        mapController.setZoom(5);
                        maxZoom = 10;
                        startDownloadMessage = getString(R.string.download_geogarage_start_download_message_offshore);
                        // The square overlay is only created 500 ms after onCreate, so early
                        // selections find it null and skip the colour change.
                        if (downloadSquareOverlay != null) {
                            downloadSquareOverlay.setBorderPaintPaintColor(Color.RED);
                        }
                        break;
                    case 1: // coastal
                        mapView.setMaxZoomLevel(15);
                        mapView.setMinZoomLevel(6);
                        mapController.setZoom(7);
                        maxZoom = 15;
                        startDownloadMessage = getString(R.string.download_geogarage_start_download_message_coastal);
                        if (downloadSquareOverlay != null) {
                            downloadSquareOverlay.setBorderPaintPaintColor(Color.parseColor("#00b000"));
                        }
                        break;
                    case 2: // ports
                        mapView.setMaxZoomLevel(20);
                        mapView.setMinZoomLevel(8);
                        mapController.setZoom(9);
                        maxZoom = 20;
                        startDownloadMessage = getString(R.string.download_geogarage_start_download_message_harbour);
                        if (downloadSquareOverlay != null) {
                            downloadSquareOverlay.setBorderPaintPaintColor(Color.BLUE);
                        }
                        break;
                    default:
                        break;
                }

                // Forces a redraw so the new border colour and zoom show at once.
                mapView.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        FloatingActionButton fabButtonCenter = (FloatingActionButton) findViewById(R.id.fab_mylocation);
        fabButtonCenter.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorWhite)));
        fabButtonCenter.setColorFilter(getResources().getColor(R.color.colorBlackLight), PorterDuff.Mode.MULTIPLY);
        fabButtonCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerMapToCurrentLocation();
            }
        });

        // Custom zoom controls replace the map's built-in ones, which are disabled above.
        ZoomControls zoomControls = new ZoomControls(this, mapView);
        zoomControls.enableZoomcontrols();

        // Init directories to cache tiles
        String defaultChartDir = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/geogarage";
        chartDirectory = preferences.getString("geogarage_chart_directory", defaultChartDir);
        Configuration.getInstance().setDebugMode(false);
        Configuration.getInstance().setDebugTileProviders(false);
        Configuration.getInstance().setUserAgentValue("sailgrib");
        // 1000 × 60 × 60 × 24 × 30 × 3 is 7,776,000,000 ms, or 90 days, as the cache expiration
        // override for tiles.
        Configuration.getInstance().setExpirationOverrideDuration(1000L * 60L * 60L * 24L * 30L * 3L);//tiles are cached 3 months
        String defaultCachePath = SailGribApp.getAppBasePath() + "/osmdroid/tiles";
        String osmdroidCachePath = preferences.getString("osmdroid_cache_path", defaultCachePath);
        // The tile cache folder comes from "osmdroid_cache_path", or the app base path plus
        // "/osmdroid/tiles" when that is unset.
        Configuration.getInstance().setOsmdroidTileCache(new File(osmdroidCachePath));

        // This overrides the zoom of 7 set earlier, before the map is centred.
        mapView.getController().setZoom(6);

        // The map is centred before the GeoGarage tile source is installed, so the first GeoGarage
        // tiles are requested around that point.
        centerMapToCurrentLocation();

        setupGeoGarageTiles();

        // create a geogarageLayer object from preference geogarage_layer
        String _geogarageLayers = preferences.getString("geogarage_layers", "");
        // The stored layers JSON is parsed into a Layers object. If parsing throws, the message is
        // logged and layers stays null when it is handed to the centres overlay below.
        try {
            Gson gson = new Gson();
            layers = gson.fromJson(_geogarageLayers, Layers.class);
        } catch (Exception e) {
            Log.e(logTag, " " + e.getMessage());
        }

        // Callbacks receiving the results of the GeoGarage requests
        geogarageCallbacks = new GeogarageCallbacks() {

            // State shared between callback methods. eta is set when the server accepts a request
            // and is read by the status callback, and uuid is used to delete a package the user no
            // longer wants.
            DateTime eta;
            String uuid = "";

            @Override
            public void didFinishGettingLayers(String _geogarageLayers) {

            }

            @Override
            public void didFinishGettingUserToken(final Token mToken) {

                // Only logs the access token. Nothing here stores it.
                Log.d(logTag, "GeogarageCallbacks - token: " + mToken.getAccess_token());

            }

            @Override
            public void failedGettingUserToken(String message) {
            }

            @Override
            public void didFinishSendingMBTilesRequest(MBTilesRequestResponse mbTilesRequestResponse) {

                // The uuid is copied to packageId so that cancelDownload and the task can delete
                // this package as well.
                uuid = mbTilesRequestResponse.getUuid();
                packageId = uuid;

                //Show the geogarage task progress and ETA
                final long eta_millis = mbTilesRequestResponse.getEta() * 1000L;
                eta = new DateTime(eta_millis);
                DateTime now = new DateTime();
                final int eta_secs = (int) ((eta.getMillis() - now.getMillis()) / 1000);
                final int eta_secs_corrected = Math.max(eta_secs, 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressText.setText(getString(R.string.geogarage_chart_in_progress_on_server).replace("$1",Integer.toString(eta_secs_corrected)));
                    }
                });
            }

            @Override
            public void failedGettingMBTilesRequest(String message) {

            }


            // Decides whether a finished package is fetched. After a cancel it only cleans up.
            // Otherwise it builds a local name from the layer, the detail level and either the
            // area bounds or the refreshed atlas's base name, adds a UTC time stamp and starts
            // AtlasDownloadTask.
            @Override
            public void readyToStartDownloadingMBTilesFile(String file_url) {

                //GeoGarage has returned the name of a file to download
                if (cancelRequested) {
                    //Just tell the server that the file is no wanted anymore, so it can be deleted and resources freed.
                    deletePackageOnServer(uuid);
                    // This cleanup repeats what cancelDownload did, but deletes the package by the
                    // callback's own uuid.
                    downloadButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);

                    downloadActive = false;

                    preferencesEditor.putBoolean("downloading_geogarage_atlas",false);
                    preferencesEditor.apply();

                    // Resetting here lets the next confirmed download run without an earlier
                    // cancel stopping it.
                    cancelRequested = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                }
                else {

                    downloadActive = true;

                    preferencesEditor.putBoolean("downloading_geogarage_atlas", true);
                    preferencesEditor.apply();

                    // The progress-layout and in-progress flags are also stored in preferences, in
                    // the same apply batch as above.
                    preferencesEditor.putInt("linearlayoutProgress", 1);
                    preferencesEditor.putBoolean("downloadInProgress", true);
                    preferencesEditor.apply();

                    int _id = file_url.lastIndexOf('/');
                    String fileName = file_url.substring(_id + 1);
                    String fileNameSuffix = fileName.substring(0, 1).toUpperCase();
                    fileName = fileName.substring(1);

                    String layerId = preferences.getString("geogarage_layer", "");

                    // The detail level is read from the spinner at the time the file arrives, not
                    // at the time of the request, so the name follows the current selection.
                    String fileNameWithLayer = layerId + "_";

                    // There is no default case, so a spinner id outside 0 to 2 leaves the name
                    // ending in "layer_".
                    switch (((int) detailLevelSpinner.getSelectedItemId())) {
                        case 0:
                            fileNameWithLayer = fileNameWithLayer + "offshore";
                            break;
                        case 1:
                            fileNameWithLayer = fileNameWithLayer + "coastal";
                            break;
                        case 2:
                            fileNameWithLayer = fileNameWithLayer + "ports";
                            break;
                    }

                    // A new area is named from its stored bounds, with a sign letter where the
                    // test is strictly greater than zero. For layer "abc", coastal, and bounds 48,
                    // 44, -3 and 0, the name is "abc_coastal_48n_44n_3w_0w". A bound of exactly 0
                    // gets "s" or "w".
                    if (!replacingAtlas) {
                        String north = (preferences.getFloat("geogarage_download_area_north_latitude", 48.0f) > 0 ? "n" : "s");
                        String south = (preferences.getFloat("geogarage_download_area_south_latitude", 44.0f) > 0 ? "n" : "s");
                        String west = (preferences.getFloat("geogarage_download_area_left_longitude", -3.0f) > 0 ? "e" : "w");
                        String east = (preferences.getFloat("geogarage_download_area_right_longitude", 0.0f) > 0 ? "e" : "w");

                        fileNameWithLayer = fileNameWithLayer +
                                "_" + integerFormat.format(Math.abs(preferences.getFloat("geogarage_download_area_north_latitude", 48.0f))) +
                                north +
                                "_" + integerFormat.format(Math.abs(preferences.getFloat("geogarage_download_area_south_latitude", 44.0f))) +
                                south +
                                "_" + integerFormat.format(Math.abs(preferences.getFloat("geogarage_download_area_left_longitude", -3.0f))) +
                                west +
                                "_" + integerFormat.format(Math.abs(preferences.getFloat("geogarage_download_area_right_longitude", 0.0f))) +
                                east;
                    }
                    else {
                        // When refreshing, the base name computed in readyToUpdateMBTilesFile is
                        // used, so the new file keeps the old atlas's stem.
                        fileNameWithLayer = fileBaseName;

                    }

                    //rename the geogaragemap tiles file with the name of the chart
                    fileName = fileNameWithLayer;

                    //append a UTC timestamp to the filename
                    DateTimeFormatter dtfOut = DateTimeFormat.forPattern("yyyyMMdd_HHmmss").withZoneUTC();
                    // The UTC stamp in the "yyyyMMdd_HHmmss" pattern keeps repeated downloads of
                    // one area apart. The example above ends up as "abc_coastal_48n_44n_3w_0w_"
                    // plus the stamp plus ".ggtiles".
                    String datePrinted = dtfOut.print(new DateTime());
                    fileName += "_" + datePrinted + ".ggtiles";

                    String[] values = {file_url, fileName};
                    // The first value is the source URL and the second is the local file name.
                    // downloadFile reads them as strings[0] and strings[1].
                    new MapsManagementActivity.AtlasDownloadTask().execute(values);

                }
            }

            @Override
            public void receivedMbBTilesRequestStatus(MBTilesRequestStatusResponse mbTilesRequestStatusResponse) {

                // The remaining seconds are recomputed from the eta stored by
                // didFinishSendingMBTilesRequest, which must have run first, since eta is null
                // until then. The status payload itself is not read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final int eta_secs = Math.max(0, (int) ((eta.getMillis() - new DateTime().getMillis()) / 1000));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressText.setText(getString(R.string.geogarage_chart_in_progress_on_server).replace("$1", Integer.toString(eta_secs)));
                            }
                        });
                    }
                });
            }

            @Override
            public void readyToUpdateMBTilesFile(final GeoGarageMBTilesAtlas atlas) {

                // Refuses to start a refresh while downloadActive is true and only shows a notice,
                // so one download at a time shares the flags and file names.
                if (downloadActive) { //do not allow starting a new download when another downlaod is in progress
                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.geogarage_chart_download_already_downloading_atlas_title))
                            .setMessage(getString(R.string.geogarage_chart_download_already_downloading_atlas_message))
                            .setNeutralButton(getString(R.string.download_brinotor_dialog_neutral), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                }
                else {

                    // The atlas is kept so that onDownloadFinished can delete its old file after
                    // the replacement arrives.
                    mbTilesAtlas = atlas;

                    if (NetworkUtil.isNetworkAvailable()) {

                        new AlertDialog.Builder(MapsManagementActivity.this)
                                .setTitle(appContext.getString(R.string.download_geogarage_start_download_title).replace("$1", preferences.getString("geogarage_layer", "")))
                                .setMessage(startDownloadMessage)
                                .setPositiveButton(appContext.getString(R.string.download_geogarage_download_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // replacingAtlas is set in this handler, before the
                                        // request goes out, so the later file URL callback uses
                                        // fileBaseName instead of the stored area bounds.
                                        cancelRequested = false; //reset this value if there had been a prior cancellation
                                        downloadActive = true;

                                        //Here, replace an existing atlas file with fresher tiles.
                                        replacingAtlas = true;

                                        downloadButton.setVisibility(View.GONE);
                                        cancelButton.setVisibility(View.VISIBLE);

                                        // The level word comes from the atlas's own max zoom: 10
                                        // gives offshore, 15 coastal, 20 ports, and any other
                                        // value coastal.
                                        fileBaseName = preferences.getString("geogarage_layer", "") + "_";
                                        switch (atlas.getMaxZoom()) {
                                            case 10:
                                                fileBaseName = fileBaseName + "offshore";
                                                break;
                                            case 15:
                                                fileBaseName = fileBaseName + "coastal";
                                                break;
                                            case 20:
                                                fileBaseName = fileBaseName + "ports";
                                               break;
                                            default:
                                                fileBaseName = fileBaseName + "coastal";//standard atlas
                                                break;
                                       }
                                        // Uses the same sign-letter convention as the new-area
                                        // naming. An atlas with bounds 48, 44, -3 and 0 at zoom 15
                                        // on layer "abc" gives "abc_coastal_48n_44n_3w_0w".
                                        String north = integerFormat.format(Math.abs(atlas.getNorthLat())) + (atlas.getNorthLat() > 0 ? "n" : "s");
                                        String south = integerFormat.format(Math.abs(atlas.getSouthLat())) + (atlas.getSouthLat() > 0 ? "n" : "s");
                                        String west = integerFormat.format(Math.abs(atlas.getWestLon())) + (atlas.getWestLon() > 0 ? "e" : "w");
                                        String east = integerFormat.format(Math.abs(atlas.getEastLon()))+ (atlas.getEastLon() > 0 ? "e" : "w");

                                        fileBaseName = fileBaseName + "_" + north + "_" + south + "_" + west + "_" + east;

                                        //send a Http request to the server to generate a GeoGarageMbTiles file matching the atlas zone
                                        geogarageHelper.sendMBTilesRequest(preferences.getString("geogarage_username", ""),
                                                preferences.getString("geogarage_layer", ""),
                                                atlas.getNorthLat(),
                                                atlas.getSouthLat(),
                                                atlas.getWestLon(),
                                                atlas.getEastLon(),
                                                atlas.getMaxZoom()
                                        );

                                        // Only the progress area is shown here. The server ETA
                                        // text replaces its content once the request is accepted.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressLayout.setVisibility(View.VISIBLE);
                                            }
                                        });

                                    }
                                })
                                .setNegativeButton(appContext.getString(R.string.download_geogarage_download_no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                                .show();
                    }
                    else {
                        new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.charts_settings_title_login_to_geogarage))
                                .setMessage(getString(R.string.charts_settings_message_login_to_brinotor_offline)) //same message as brinotor
                                .setNeutralButton(getString(R.string.download_brinotor_dialog_neutral), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing. The user will be able to download the charts later when Internet connection is available.
                                    }
                                })
                                .show();

                    }

                }

            }

            @Override
            public void geoGarageMBTilesCacheUpdated(ArrayList<GeoGarageMBTilesAtlas> atlases) {
                //not used here
            }
        };
        // The helper receives the callback object, and every request the screen sends goes through
        // this helper.
        geogarageHelper = new GeogarageHelper(geogarageCallbacks);

        // The limits overlay is added first, and the centres overlay receives a reference to it.
        atlasLimitsOverlay = new DownloadedAtlasesLimitsOverlay(SailGribApp.getAppContext());
        mapView.getOverlays().add(atlasLimitsOverlay);

        // Here we will store existing atlases
        atlasCentersOverlay = new DownloadedAtlasesCentersOverlayItems(activity, mapView, atlasLimitsOverlay, appContext.getResources().getDrawable(R.drawable.ico_circle_orange), layers, geogarageCallbacks);
        // Atlases already in the local cache for the current layer are loaded so their centres
        // appear on the map at start.
        ArrayList<GeoGarageMBTilesAtlas> atlases = new GeoGarageMBTilesCache().getGeoGarageMBTilesAtlasForLayerId(preferences.getString("geogarage_layer", ""));
        atlasCentersOverlay.setAtlasesCenters(atlases);
        mapView.getOverlays().add(atlasCentersOverlay);

        geogarageCallbacks.geoGarageMBTilesCacheUpdated(atlases);
        // Records through preferences that the atlas list was refreshed.
        preferencesEditor.putBoolean("geoGarageMBTilesCacheUpdated", true);
        preferencesEditor.apply();

        //Add the download area (square that shows the chart area that will be downloaded)

        Handler handler = new Handler();
        // The download square is added 500 ms later on the main looper. Until then
        // downloadSquareOverlay is null, which the spinner handler allows for.
        handler.postDelayed(new Runnable() {
            public void run() {

                downloadSquareOverlay = new DownloadSquareOverlay(SailGribApp.getAppContext(), activity);
                mapView.getOverlays().add(downloadSquareOverlay);
                mapView.invalidate();

            }
        }, 500);
    }

    /**
     * The type parameters are the URL and file name as parameters, a pair of total and downloaded
     * byte counts as progress, and the HTTP status as a string as the result. Because the class is
     * inner, it reads the activity's flags, views and preferences directly.
     */
    public class AtlasDownloadTask extends AsyncTask<String, Long, String> {
        /**
         * Set from strings[1] and substituted into the progress text as "$1".
         */
        public String fileName = "";
        /**
         * The highest whole percentage shown so far. Progress text changes only when a new value
         * passes it.
         */
        public int lastPercent = 0;

        /**
         * Streams strings[0] into a file named strings[1] and returns the HTTP status as a string,
         * or "0" if the request failed.
         */
        public String downloadFile(String... strings) {

            // Raised on the worker thread as the download starts. onDownloadFinished clears it.
            mDownloadInProgress = true;

            //this is to get the current date
            SimpleDateFormat dateFormat_tracks = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Calendar cal_tracks = Calendar.getInstance();
            dateFormat_tracks.setTimeZone(TimeZone.getTimeZone("UTC"));

            fileName = strings[1];
            // The file is written under the app base path in "sailgrib/geogarage". If that folder
            // does not exist, FileOutputStream throws, the exception is caught below and the
            // result is "0".
            downloadFilePath = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/geogarage/"+strings[1];

            HttpURLConnection connection = null;
            FileOutputStream fileOutput = null;
            InputStream inputStream = null;
            int totalSize;

            long downloadedSize = 0;
            int responseCode = 0;

            try {
                URL url = new URL(strings[0]);

                // The connection is wrapped by Firebase performance monitoring, and
                // getResponseCode below is what sends the request.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                responseCode = connection.getResponseCode();
                // getContentLength returns -1 when the server gives no length, and that value is
                // passed on as the total in every progress update.
                totalSize = connection.getContentLength();
                String connectionContentLength = connection.getHeaderField("Content-Length");
                Log.d(logTag, "Geogarage downloader - fileLength=" + totalSize + " Response code=" + responseCode + " Header=" + connectionContentLength);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    fileOutput = new FileOutputStream(new File(downloadFilePath));
                    inputStream = connection.getInputStream();

                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    downloadedSize = 0;

                    // read returns -1 at the end of the stream, which ends the loop. The cancel
                    // check comes before the count and the write, so the chunk in hand when
                    // cancelling is discarded.
                    while ((bufferLength = inputStream.read(buffer)) > 0) {

                        if (cancelRequested)
                            break;

                        downloadedSize += bufferLength;
                        // Progress is published before the chunk is written. onProgressUpdate
                        // therefore receives the running byte count, possibly before the matching
                        // bytes reach the file.
                        publishProgress((long) totalSize, downloadedSize);
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                }
                else {
                    Log.d(logTag, "Geogarage downloader - Failed to download grib file - response code is " + responseCode);
                    // A non-200 status such as 404 returns "404" here. onDownloadFinished treats
                    // anything other than "200" as a failure and deletes the partial file.
                    return Integer.toString(responseCode);
                }
            }
            catch (Exception e) {
                Log.e(logTag, "Exception " + e.getMessage());
                // Any exception, whether network, URL or file, turns the result into "0".
                responseCode = 0;
            }
            finally {
                // The streams are closed in finally whatever the outcome. The connection is
                // disconnected only after the try block completes.
                closeQuietly(fileOutput);
                closeQuietly(inputStream);
            }
            if (connection != null)
                connection.disconnect();
            // responseCode is 0 when an exception is thrown.
            // The caller gets that code back as a string.
            return Integer.toString(responseCode);
        }

        /**
         * Null streams are skipped, and close errors are logged rather than thrown, so cleanup of
         * one stream cannot stop cleanup of the other.
         */
        private void closeQuietly(Closeable closeable) {
            if (closeable == null)
                return;
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(logTag, "Exception " + e.getMessage());
            }
        }

        /**
         * Updating progress bar
         */
        public void publishDownloadProgress(Long... values) {
            // Runs on the UI thread through onProgressUpdate. For a total of 2,000,000 bytes with
            // 1,000,000 received, it computes 50.0%, shows "1.0/2.0Mo" and moves the bar to 50.
            super.onProgressUpdate(values);

            // setting progress percentage
            long totalSize = values[0];
            long downloadedSize = values[1];

            double progress_dbl;
            int progress;
            double encodedFileSizeMO = (double) totalSize / 1000000.0;
            double downloadedSizeMO = (double) values[1] / 1000000.0;
            progress_dbl = (double) downloadedSize * 100.0 / (double) totalSize;

            progress = (int) Math.round(progress_dbl);
            if (progressLogging) {
                Log.d(logTag, "Geogarage - Downloaded bytes: " + downloadedSize + " ,progress " + oneDecimalFormat.format((float) progress_dbl));
            }
            // If reached a boundary <=> xx.0
            if (Math.floor(progress) > lastPercent) {
                lastPercent = (int) Math.floor(progress);

                final int progress_shadow = progress;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressText.setText(getString(R.string.chart_downloading_progress_pct).replace("$1", fileName).replace("$2", oneDecimalFormat.format(downloadedSizeMO) + "/" + oneDecimalFormat.format(encodedFileSizeMO) + "Mo").replace("$3", String.valueOf(progress_shadow)));
                                progressBar.setProgress(progress_shadow);
                            }
                        });
                    }
                });
            }
        }

        /**
         * Runs on the UI thread with the status string from downloadFile. It is either cleanup
         * after failure or cancel, or the success steps ending in the completion dialog.
         */
        public void onDownloadFinished(String result) {
            super.onPostExecute(result);

            File atlasFile = new File(downloadFilePath);
            String filename = "";
            long filesize = -1;
            try {
                filename = atlasFile.getCanonicalPath();
                // The size is logged in whole kilobytes, so 1,536,000 bytes shows as 1500. A
                // missing file reports length 0.
                filesize = (atlasFile.length() / 1024);
                Log.d(logTag, "Geogarage downloader - Successfully downloaded chart file: " + filename + " of size " + filesize + "kb");
            } catch (IOException e) {
                e.printStackTrace();
            }
            mDownloadInProgress = false;

            // A cancel that broke the loop still returns "200", which is why cancelRequested is
            // checked as well as the status before the file is kept.
            if (cancelRequested || !String.valueOf(HttpURLConnection.HTTP_OK).equals(result)) {
                Log.d(logTag, "Geogarage downloader - Download did not complete, code " + result);
                if (atlasFile.exists()) {
                    atlasFile.delete();
                }
                // cancelDownload sends the server delete and resets the buttons, the progress area
                // and the flags for this failure too.
                cancelDownload();
                return;
            }

            // On success the package is no longer needed on the server, so it is deleted.
            deletePackageOnServer(packageId);

            //if this file replaces an older one, we clean up the old one.
            if (replacingAtlas) {
                // The old atlas file is deleted only after the new file has been written
                // successfully, so a failed refresh keeps the previous atlas.
                File oldAtlasFile = mbTilesAtlas.getFile();
                String oldAtlasFileName = oldAtlasFile.getName();
                if (oldAtlasFile.exists()) {
                    oldAtlasFile.delete();
                    Log.d(logTag, "Geogarage - Deleted old atlas : " + oldAtlasFileName);
                }
                replacingAtlas = false;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                }
            });

            //Now the file is  downloaded, it should be displayed in the mapView
            ArrayList<GeoGarageMBTilesAtlas> atlases = new GeoGarageMBTilesCache().getGeoGarageMBTilesAtlasForLayerId(preferences.getString("geogarage_layer", ""));
            // The local cache is re-read so the new file's atlas centre appears on the map right
            // away.
            atlasCentersOverlay.setAtlasesCenters(atlases);
            mapView.invalidate();

            geogarageCallbacks.geoGarageMBTilesCacheUpdated(atlases);
            preferencesEditor.putBoolean("geoGarageMBTilesCacheUpdated", true);
            preferencesEditor.apply();

            // The screen-on flag is cleared here, as in cancelDownload.
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Context appContext = SailGribApp.getAppContext();
            String chartDownloadMessage = appContext.getString(R.string.geogarage_chart_download_complete_title);
            String chartDownloadCompleteText = appContext.getString(R.string.geogarage_chart_download_complete_message).replace("$1", ""+atlasFile.getName());
            String chartDownloadCompleteButtonPositiveText = appContext.getString(R.string.chart_download_complete_positive_button);

            // The limits overlay is refreshed so the new atlas's area shows its border.
            if (atlasLimitsOverlay != null) {
                atlasLimitsOverlay.updateUI();
            }

            // The "previous_geogarage_layer" preference is cleared to an empty string once a
            // download completes.
            preferencesEditor.putString("previous_geogarage_layer", "");
            preferencesEditor.apply();

            new AlertDialog.Builder(MapsManagementActivity.this)
            .setTitle(chartDownloadMessage)
            .setMessage(chartDownloadCompleteText)
            .setPositiveButton(chartDownloadCompleteButtonPositiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {

                    // downloadActive and the stored download flag are cleared only when this
                    // button is pressed. Until then the screen still counts as busy, both for back
                    // presses and for refresh requests.
                    progressLayout.setVisibility(View.GONE);
                    downloadActive = false;

                    preferencesEditor.putBoolean("downloading_geogarage_atlas",false);
                    preferencesEditor.apply();

                }

            })
            .show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on the worker thread. The file name and path chosen there are read later by the
            // UI-thread steps.
            return downloadFile(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // AsyncTask delivers progress on the UI thread, which is where the view updates in
            // publishDownloadProgress are applied.
            publishDownloadProgress(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // All result handling is delegated so the same logic can be found and changed in
            // onDownloadFinished.
            onDownloadFinished(result);
        }

        @Override
        protected void onCancelled() {
            // When the task is cancelled, onPostExecute does not run, so this is where the server
            // is asked to delete the package. The screen's flags and buttons are not reset here.
            Log.d(logTag, "Geogarage - onCancelled called");
            //cancel the map generation on the server
            deletePackageOnServer(packageId);
        }
    }
}
