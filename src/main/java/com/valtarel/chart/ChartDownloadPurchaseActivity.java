/*
 * Lists offline charts from a local database, filtered by a source spinner and search text, sorted
 * by distance from the user and outlined on an osmdroid map, and lets the user download or buy
 * them. A tap goes to onListItemClick, which checks network and disk space. A non-sgtiles chart is
 * then downloaded directly, and an sgtiles chart goes to startChartDownload, where owned charts
 * are downloaded and the rest go to Play Billing through launchPurchaseFlow. Completed purchases
 * come back through the billing listener to acknowledgePurchase, which marks the chart owned and
 * starts its download in ChartDownloadTask. After downloads, purchases, cancels, filter and search
 * changes, updateUi rebuilds the list and each chart's download status from the files on disk. The
 * charts list, selectedIndex and the download flags are shared by all these steps, and onCreate
 * must set up views, preferences and the map before updateUi runs.
 */
package com.valtarel.chart;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.ListActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.AESHelper;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.NetworkConnectivity;
import com.valtarel.util.SpaceAvailable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Extends the app's own ListActivity and listens to its default shared preferences, so the
 * preference writes made in beginDownload come straight back through onSharedPreferenceChanged.
 */
public class ChartDownloadPurchaseActivity extends ListActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final String logTag = ChartDownloadPurchaseActivity.class.getSimpleName();
        private static org.apache.log4j.Logger logger = Logger.getLogger(ChartDownloadPurchaseActivity.class);
        /**
         * Created in onCreate and passed to the BillingClient builder as its purchase listener.
         */
        private PurchasesUpdatedListener purchasesListener;
        private BillingClient billingClient;
        /**
         * Filled by the product details callback once billing connects, and null before that;
         * launchPurchaseFlow searches it by SKU, so a tap before it arrives launches nothing.
         */
        private List<ProductDetails> productDetailsList;
        private SharedPreferences prefs;
        /**
         * Replaced by a new adapter on every updateUi call, so beginDownload, cancelDownload and
         * onPostExecute notify whichever adapter is attached at that moment.
         */
        private ChartListAdapter chartAdapter;
        private TextView progressText;
        /**
         * Reassigned by each updateUi from fresh database queries; positions from onListItemClick
         * index into whichever list is current when they are used.
         */
        private ArrayList<OfflineChart> charts;
        private final String downloadLabel = "Download";
        /**
         * Position of the last tapped row, read later by startChartDownload, the overwrite dialogs
         * and the purchase acknowledgement callback rather than captured at tap time.
         */
        private int selectedIndex;
        private final DB_offline_charts chartDatabase = new DB_offline_charts(Boolean.FALSE);
        private LinearLayout progressLayout;
        private Button cancelButton;

        private MapView mapView;
        private ListView chartList;
        private Activity hostActivity;

        /**
         * Both fields are read only by cancelDownload, which deletes downloadFile only when both
         * are non-null.
         */
        private File downloadFile;
        private SgTilesFileArchive archive;

        /**
         * Recomputed on every tap from the chart format: true sends the tap down the direct
         * download path, false sends it to the ownership and purchase checks in
         * startChartDownload.
         */
        private boolean notSgTiles;
        /**
         * Only consulted in onActivityResult, where it gates a debug log for request code 10001.
         */
        private boolean pendingFlag = false;

        /**
         * SKU of the chart whose purchase flow was launched last; the acknowledgement callback
         * compares purchased product IDs with it using exact, case-sensitive equality, while
         * launchPurchaseFlow matches product details ignoring case.
         */
        private String pendingSku = "";
        private ArrayList<OfflineChart> pendingItems;

        /**
         * Application context used for string lookups in dialogs, toasts and billing messages; the
         * dialogs themselves are still built on the activity.
         */
        private Context appContext = SailGribApp.getAppContext();

        /**
         * Chart source used to filter database queries; the empty string stands for all sources,
         * and the spinner's 'all' entry maps to it.
         */
        private String sourceFilter = "";
        /**
         * Set once in onCreate; every later distance computation in updateUi measures from this
         * point, even if the device has moved since.
         */
        private GeoPoint userLocation;
        private long timeStamp = 0L;
        /**
         * Directory scanned by updateUi and checked for an existing sgtiles file in
         * startChartDownload; it defaults under the app base path and the custom_chart_directory
         * preference can replace it.
         */
        private String chartDirectory;
        /**
         * File name, built as name plus dot plus format, of the chart most recently passed to
         * beginDownload; updateUi compares it with each row to find the one being downloaded.
         */
        private String downloadingFileName = "";
        /**
         * Name plus dot plus format of the tapped chart, used in the overwrite checks and in
         * dialog messages.
         */
        private String selectedFileName;
        private Spinner sourceSpinner;
        private EditText searchEditText;
        /**
         * Kept so that a new toast can cancel the one still showing instead of queueing behind it.
         */
        private Toast toast;
        private String searchText = "";
        private ChartLimitOverlay limitOverlay;

        /**
         * Blocks new taps while true; beginDownload sets it, cancelDownload and onPostExecute
         * clear it, and onSharedPreferenceChanged overwrites it from the downloadInProgress
         * preference.
         */
        private boolean isDownloading = false;
        /**
         * updateUi marks the downloading row with status 0 only while this is true;
         * cancelDownload, onBackPressed and onPostExecute set it to false.
         */
        private boolean isDownloadPending = false;

        /**
         * Every purchase passed to acknowledgePurchase is appended here, whatever its state and
         * whether or not it needed acknowledging.
         */
        private final List<Purchase> purchaseList = new ArrayList<>();

        /**
         * <b>NumberFormat</b> used to round Double value in case the double is actually a long
         */
        private final DecimalFormat integerFormat = new DecimalFormat("#");

        /**
         * <b>DecimalFormat("0.0")</b> used to round Double value (0 or 1 decimal place)
         */
        private final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");

        private String emptyText = "";
        /**
         * Polled by the download loop on the background thread between reads; cancelDownload and
         * onBackPressed set it, and beginDownload resets it for each new download.
         */
        private boolean downloadCancelled = false;
        private boolean downloadAborted = false;
        /**
         * Public flag set to false on cancel, on back press and when a download completes.
         */
        public boolean mDownloadInProgress;
        /**
         * Written by the background download and read in onPostExecute, which AsyncTask runs only
         * after doInBackground has returned, so the final value is the one seen there.
         */
        private boolean downloadSuccess = false;
        /**
         * Target path of the current download, set inside ChartDownloadTask and reused by its
         * onPostExecute to report on the file or delete it.
         */
        private String customChartPath;

        /**
         * Receiver with an empty body; onPause tries to unregister it and tolerates the case where
         * it was never registered.
         */
        private BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

        /**
         * Passes the context returned by LocaleHelper.onAttach to the superclass instead of the
         * raw base context, so this activity's resources are resolved through that returned
         * context.
         */
        @Override
        public void attachBaseContext(Context newBase) {
            super.attachBaseContext(LocaleHelper.onAttach(newBase));
        }


        /**
         * Centers the map on the current location
         * @return the current location
         */
        public GeoPoint centerMapToCurrentLocation()
        {
            GeoPoint userLocation = new GeoPoint(0, 0);

            // Get the location manager
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // getBestProvider is called with enabledOnly true and can return null; in that case
            // the stored fallback coordinates below are used.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);

            String bestProvider = locationManager.getBestProvider(criteria, true);
            GeoPoint gpt = new GeoPoint(0,0);

            // The controller comes from mapView, so this method needs the map view assigned first;
            // onCreate calls it only after finding the map.
            IMapController mapController = mapView.getController();
            if (bestProvider != null)
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                }
                // Reads the provider's cached last fix without requesting a new one; the result is
                // null when the provider has none, and that case falls back to the stored
                // coordinates.
                Location MyLocation = locationManager.getLastKnownLocation(bestProvider);
                if (null != MyLocation) {
                    double latitude = MyLocation.getLatitude();
                    double longitude = MyLocation.getLongitude();
                    gpt = new GeoPoint(latitude, longitude);
                } else {
                    //user location previous file
                    int lat = Integer.parseInt(prefs.getString("lat_prevfile", "46130000"));
                    int lon = Integer.parseInt(prefs.getString("lng_prevfile", "-1180000"));
                    // The fallback preferences hold integers as strings, and the int GeoPoint
                    // constructor reads them as microdegrees, so a stored '12500000' becomes 12.5
                    // degrees. A value that is not an integer makes parseInt throw
                    // NumberFormatException, and nothing here catches it.
                    gpt = new GeoPoint(lat, lon);
                }
            }
            else {
                //user location previous file
                int lat = Integer.parseInt(prefs.getString("lat_prevfile", "46130000"));
                int lon = Integer.parseInt(prefs.getString("lng_prevfile", "-1180000"));
                gpt = new GeoPoint(lat, lon);
            }
            // setCenter moves the map at once and animateTo then animates toward the same point,
            // so the view ends centered on gpt either way.
            mapController.setCenter(gpt);
            mapController.animateTo(gpt);

            // onCreate ignores this return value; the userLocation field comes from
            // getCurrentLocation instead.
            return gpt;
        }

        /**
         * get current location
         * @return the current location
         */
        public GeoPoint getCurrentLocation()
        {
            GeoPoint userLocation = new GeoPoint(0, 0);

            // Get the location manager
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);

            // Same provider and fallback logic as centerMapToCurrentLocation but without touching
            // the map, which is why onCreate can call it before the map view is found.
            String bestProvider = locationManager.getBestProvider(criteria, true);
            GeoPoint gpt = new GeoPoint(0,0);
            if (bestProvider != null)
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                }
                Location MyLocation = locationManager.getLastKnownLocation(bestProvider);
                if (null != MyLocation) {
                    double latitude = MyLocation.getLatitude();
                    double longitude = MyLocation.getLongitude();
                    gpt = new GeoPoint(latitude, longitude);
                } else {
                    //user location previous file
                    int lat = Integer.parseInt(prefs.getString("lat_prevfile", "46130000"));
                    int lon = Integer.parseInt(prefs.getString("lng_prevfile", "-1180000"));
                    gpt = new GeoPoint(lat, lon);
                }
            }
            else {
                //user location previous file
                int lat = Integer.parseInt(prefs.getString("lat_prevfile", "46130000"));
                int lon = Integer.parseInt(prefs.getString("lng_prevfile", "-1180000"));
                gpt = new GeoPoint(lat, lon);
            }

            return gpt;
        }

        /**
         * Handles a tapped sgtiles chart using selectedIndex and selectedFileName from
         * onListItemClick. An owned chart is downloaded after the update period and overwrite
         * checks; any other chart goes to launchPurchaseFlow.
         */
        public void startChartDownload() {
            if (charts.get(selectedIndex).isOwned()) {

                DateTime dateNow = new DateTime();
                // getPurchase_time is in epoch milliseconds, as saved by the purchases query; Joda
                // measures the span from it to now.
                DateTime purchaseTime = new DateTime(charts.get(selectedIndex).getPurchase_time());
                Duration duration = new Duration(purchaseTime, dateNow);
                // getStandardDays truncates to whole days, and the cutoff is 365 * 100 = 36500
                // days. For a purchase made 400 days ago, 400 is not above 36500, so the update
                // branch runs.
                long days = duration.getStandardDays();
                if (days > (365 * 100)) {
                    // cannot download anymore

                    Log.i(logTag,
                            "File " + selectedFileName + " owned but we are no longer within the update period : map cannot be downloaded ");

                    logger.info("File " + selectedFileName + " owned but we are no longer within the update period : map cannot be downloaded ");
                    String title, message, positive;
                    Context context = SailGribApp.getAppContext();
                    title = context.getString(R.string.chart_download_past_update_title);
                    message = context.getString(R.string.chart_download_past_update_dialog_message).replace("$1", selectedFileName).replace("$2", chartDirectory );
                    positive = context.getString(R.string.chart_download_past_update_positive_button);

                    // This dialog only informs the user; its button has no action and no download
                    // starts.
                    new AlertDialog.Builder(ChartDownloadPurchaseActivity.this).setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();
                } else {
                    // Already owned but can still do updates
                    // check if file already exists, if yes prompt user to confirm overwrite
                    if (new File(chartDirectory + "/" + selectedFileName).exists()) {
                        // Reached when chartDirectory, the directory updateUi scans, already holds
                        // this file name; the user must confirm before the file is downloaded
                        // again.
                        Log.i(logTag,
                                "File " + selectedFileName + " already exists in the " + chartDirectory + " directory.");

                        logger.info("File " + selectedFileName + " already exists in the " + chartDirectory + " directory.");

                        String title, message, positive, negative;
                        Context context = SailGribApp.getAppContext();
                        title = context.getString(R.string.chart_download_already_exists_title);
                        message = context.getString(R.string.chart_download_already_exists_dialog_message).replace("$1", selectedFileName).replace("$2", chartDirectory );
                        positive = context.getString(R.string.chart_download_already_exists_positive_button);
                        negative = context.getString(R.string.chart_download_already_exists_negative_button);

                        new AlertDialog.Builder(ChartDownloadPurchaseActivity.this).setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        Log.i(logTag,
                                                "File " + selectedFileName + " owned, we are within the update period, we want to overwrite it: download the map");

                                        // Reads selectedIndex when the button is pressed, not when
                                        // the dialog was built.
                                        beginDownload(selectedIndex);


                                    }
                                })
                                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Log.i(logTag,
                                                "File " + selectedFileName + " owned, we are within the update period, we do not want to overwrite it: do nothing");

                                        // Do nothing anymore
                                    }
                                }).show();
                    } else {
                        Log.i(logTag,
                                "File " + selectedFileName + " owned, the file does not exist on the device and we are within the update period : download it");

                        logger.info("File " + selectedFileName + " owned, the file does not exist on the device and we are within the update period : download it");

                        beginDownload(selectedIndex);
                    }
                }


            } else {
                // For a chart that is not owned, the purchase comes first; the download starts
                // later from the acknowledgement callback once the purchase is confirmed.
                launchPurchaseFlow(selectedIndex);
            }
        }

        /**
         * The dialog is built on the activity, while the button label comes from appContext; a
         * null listener on the neutral button just dismisses the dialog.
         */
        public void showAlert(String message) {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setMessage(message);
            bld.setNeutralButton(appContext.getString(R.string.in_app_billing_iab_error_Ok_button), null);
            bld.create().show();
            Log.i(logTag, "Showing alert dialog: " + message);

            logger.info("Showing alert dialog: " + message);
        }

        public void handleBillingError(String message) {
            Log.e(logTag,
                    "" + message);

            logger.error("" + message);

            // Any message that contains the substring -1005 gets the user-cancelled text; every
            // other message is appended directly to the error title, with no separator.
            if (message.contains("-1005")) {
                showAlert(appContext.getString(R.string.in_app_billing_iab_user_canceled_message));
            } else {
                showAlert(appContext.getString(R.string.in_app_billing_iab_error_title) + message);
            }
        }

        /**
         * Marks a download as started, shows the progress area and launches ChartDownloadTask for
         * the chart at index. The committed preferences also fire onSharedPreferenceChanged on
         * this activity, which applies the same visibility and isDownloading value again.
         */
        public void beginDownload(int index) {
            isDownloading = true;
            downloadCancelled = false;
            progressLayout.setVisibility(View.VISIBLE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("linearlayoutProgress", 1);
            editor.putBoolean("downloadInProgress", true);
            editor.commit();
            try {

                // For name 'Bay' and format 'sgtiles' this gives 'Bay.sgtiles', the same string
                // that updateUi and onPostExecute use to match the row.
                downloadingFileName = charts.get(index).getName() + "." + charts.get(index).getFormat();

                progressText.setText(getString(R.string.chart_downloading_progress).replace("$1", downloadingFileName));

                // params[0] is the URL and params[1] the file name; execute uses AsyncTask's
                // default serial executor, so a second download waits for the first to finish.
                new ChartDownloadTask().execute(charts.get(index).getUrl(), downloadingFileName);
                chartAdapter.notifyDataSetChanged();

                // Keeps the screen on during the transfer; cancelDownload and onPostExecute clear
                // the flag.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            } catch (Exception ex) {
                // An exception here is only logged; isDownloading, the preferences and the visible
                // progress area stay as they were set above.
                Log.e(logTag,
                        "Exception: " + ex.getMessage(), ex);

                logger.error("Exception: " + ex.getMessage(), ex);
            }
        }

        /*
         * Launch the in-app purchase flow for the chart at the given index
         */
        public void launchPurchaseFlow(int index) {
            // Looks up the ProductDetails whose ID matches the chart's SKU, ignoring case, and
            // hands them to Play Billing; the purchase result does not come back here but through
            // purchasesListener.
            setBillingBusy(true);
            pendingSku = charts.get(index).getSku();

            Log.i(logTag, "Launching purchase flow for product ID: " + pendingSku);

            logger.info("Launching purchase flow for product ID: " + pendingSku);

            ProductDetails productDetails = null;
            if (productDetailsList != null) {
                // The loop does not break, so if two product entries match, the last one is used.
                for (ProductDetails detailsIt : productDetailsList) {
                    if (detailsIt.getProductId().equalsIgnoreCase(pendingSku)) {
                        productDetails = detailsIt;
                    }
                    Log.d(logTag, "Billing - productDetails: " + detailsIt.toString());
                }
            }
            // With no match, because the details have not arrived or the SKU was not returned, no
            // flow is launched.
            if (null != productDetails) {
                ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // Launch the billing flow
                BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
                // This code only says whether the purchase screen could be launched; the purchase
                // itself is reported later to onPurchasesUpdated.
                int responseCode = billingResult.getResponseCode();
            }
        }

        /*
         * Purchase authenticity check; currently every purchase is accepted.
         */
        public boolean isPurchaseAuthentic(Purchase purchase) {
            String payload = purchase.getDeveloperPayload();

            return true;
        }

        @Override
        public void onPause() {
            super.onPause();

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is logged and ignored.
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.e(logTag,
                        "" + e.getMessage());
            }

        }

        @Override
        public void onResume() {
            super.onResume();

        }

        /** Called once to create the Activity */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The layout must be inflated before any of the findViewById calls below.
            setContentView(R.layout.chartlist_map);

            hostActivity = this;

            chartList = (ListView) findViewById(R.id.list);
            chartList.setLongClickable(true);

            pendingItems = new ArrayList<OfflineChart>();

            // The button must be found before setupCancelButton attaches its listener.
            cancelButton = findViewById(R.id.btn_cancel);
            setupCancelButton();

            progressLayout = (LinearLayout)findViewById(R.id.linearlayoutProgress);
            // Stays hidden until beginDownload or the linearlayoutProgress preference shows it.
            progressLayout.setVisibility(View.GONE);
            progressText = (TextView)findViewById(R.id.textviewProgress);

            prefs	= PreferenceManager.getDefaultSharedPreferences(this);
            // Registering here means that preference writes, including this activity's own in
            // beginDownload, arrive in onSharedPreferenceChanged.
            prefs.registerOnSharedPreferenceChangeListener(this);
            // The free/paid setting is stored as a string and parsed to an int; the premium title
            // is used only when it parses to 0 and isPremium is true.
            int  free_paid = Integer.parseInt(prefs.getString("sailgrib_free_paid", "0"));
            final boolean isPremium = prefs.getBoolean("isPremium", false);

            setTitle(getString(R.string.app_name));
            if((free_paid==0)&&(isPremium==true)) setTitle(getString(R.string.premium_app_name));

            sourceSpinner = (Spinner) findViewById(R.id.spinnerSource);


            // The spinner entries are the sources that the chart database reports.
            String[] sources = chartDatabase.getSources();
            ArrayAdapter<String> sources_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sources);
            sources_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sourceSpinner.setAdapter(sources_adapter);

            // Runs on each selection and may also run for the initial selection made by
            // setSelection below; it updates sourceFilter and schedules a list refresh.
            sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    sourceFilter = sourceSpinner.getSelectedItem().toString();

                    // The localized 'all sources' entry becomes the empty filter, which matches
                    // every source.
                    if (sourceFilter.equalsIgnoreCase(getString(R.string.chart_download_sources_all))) {
                        sourceFilter = "";
                    }

                    // update the view after a delay

                    Handler handler = new Handler(Looper.getMainLooper());
                    // Each selection queues its own refresh one second later on the main thread;
                    // several quick selections produce several updateUi calls, each using the
                    // sourceFilter current when it runs.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            updateUi();
                        }
                    }, 1000); // milliseconds
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

            int n;

            // The default source depends on the device locale's country: FR and the three listed
            // countries each map to a fixed source label, and every other country starts at
            // spinner position 0 with no filter.
            String countryCode = appContext.getResources().getConfiguration().locale.getCountry();

            if (countryCode.equalsIgnoreCase("FR")) {
                sourceFilter = "SHOM - France";
                n = sources_adapter.getPosition(sourceFilter);
            } else if (Arrays.asList("PT", "ES", "GB").contains(countryCode)) {
                sourceFilter = "UKHO - UK";
                n = sources_adapter.getPosition(sourceFilter);
            } else {
                n = 0; // default spinner value
            }

            // getPosition returns -1 when the chosen label is not among the database sources; the
            // filter then falls back to all sources.
            if (n == -1) {
                sourceFilter="";
            }

            // Math.max turns a missing label's -1 into 0, so the spinner starts on its first
            // entry; a label found at position 2 keeps position 2.
            int spinnerPosition = Math.max(0, sources_adapter.getPosition(sourceFilter));
            sourceSpinner.setSelection(spinnerPosition);

            // The third argument true includes inactive charts, as in updateUi's first query;
            // updateUi replaces this list before it is shown.
            charts = chartDatabase.getOfflineChartsLike(sourceFilter, "", true);

            // Taken before the map view is looked up, which works because getCurrentLocation does
            // not use the map.
            userLocation = getCurrentLocation();

            for (int idxChart = 0; idxChart < charts.size(); idxChart++) {
                // compute center of the chart
                double lat = (charts.get(idxChart).getNorthlat() + charts.get(idxChart).getSouthlat()) / 2;
                // The center is the plain midpoint of the bounds: north 50 and south 40 give
                // latitude 45, and west -10 and east 0 give longitude -5.
                charts.get(idxChart).setCenterLat(lat);
                double lon = (charts.get(idxChart).getWestlong() + charts.get(idxChart).getEastlong()) / 2;
                charts.get(idxChart).setCenterLon(lon);

                // compute distance of chart to user
                double distance = GeoMath.distance(userLocation.getLatitude(), userLocation.getLongitude(), charts.get(idxChart).getCenterLat(), charts.get(idxChart).getCenterLon());

                // Only the relative order of these distances is used; sortChartsByDistance orders
                // the list by them.
                charts.get(idxChart).setDistance(distance);
            }

            // sort by increasing distance
            sortChartsByDistance();

            Log.i(logTag, "Billing - Setting up Play Billing");

            // Purchases reported with OK go to acknowledgePurchase one by one; USER_CANCELED and
            // any other code are only logged.
            purchasesListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    //Callback when a purchase is completed
                    Log.i(logTag, "Billing - onPurchasesUpdated() response: " + billingResult.getResponseCode());
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) { //response code 0 = User purchased an item
                        for (Purchase purchase : purchases) {
                            acknowledgePurchase(purchase);
                        }
                    } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) { //response code 1 = User cancelled the flow
                        Log.i(logTag, "Billing - onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                    } else {
                        Log.w(logTag, "Billing - onPurchasesUpdated() got unknown resultCode: " + responseCode);
                    }
                }
            };
            // Pending one-time purchases are enabled; such a purchase reaches acknowledgePurchase
            // in a state other than PURCHASED and is recorded there but not acknowledged.
            billingClient = BillingClient.newBuilder(this)
                    .setListener(purchasesListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .build();
            // The connection is asynchronous. Only when setup returns OK are product details and
            // owned purchases queried, as two independent requests whose results can arrive in
            // either order.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // The BillingClient is ready. You can query purchases here.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(logTag, "Billing - The BillingClient is ready");

                        // Only charts with a non-empty SKU are queried, taken from whichever
                        // charts list is current when setup finishes.
                        ArrayList<String> skuList = new ArrayList<>();
                        for (int i = 0; i < charts.size(); i++) {
                            if (charts.get(i).getSku().length() > 0) {
                                skuList.add(charts.get(i).getSku());
                            }
                        }

                        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

                        for(String sku: skuList) {
                            products.add(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(sku)
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build()
                            );
                        }

                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(products)
                                        .build();

                        // The callback stores the returned list in productDetailsList, even when
                        // it is null. It then copies each product's formatted price to the first
                        // chart with the same SKU, ignoring case, both in memory and in the
                        // database.
                        billingClient.queryProductDetailsAsync(
                                queryProductDetailsParams,
                                (billingResult2, productDetailsResult) -> {
                                    Log.d(logTag, "Billing - onProductDetailsResponse");

                                    // Process the result
                                    List<ProductDetails> detailsList = productDetailsResult != null ? productDetailsResult.getProductDetailsList() : null;
                                    productDetailsList = detailsList;
                                    // The result's response code is not compared; a non-null
                                    // result and a non-null list are enough for the prices to be
                                    // applied.
                                    if (billingResult2 != null && detailsList != null) {
                                        for (ProductDetails productDetails: detailsList) {
                                            Log.d(logTag, "Billing - productDetails: " + productDetails.toString());

                                            for (int i = 0; i < charts.size(); i++) {
                                                if (charts.get(i).getSku().equalsIgnoreCase(productDetails.getProductId())) {
                                                    // Get details for in-app purchases
                                                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();

                                                    // Products without one-time offer details leave the
                                                    // chart's previous price in place.
                                                    if (oneTimePurchaseOfferDetails != null) {
                                                        String price_formatted = oneTimePurchaseOfferDetails.getFormattedPrice();

                                                        charts.get(i).setPrice(price_formatted);

                                                        chartDatabase.setPrice(charts.get(i).getSku(), price_formatted);
                                                    }

                                                    break;
                                                }
                                            }

                                        }
                                    }

                                }
                        );

                        // Rebuilds ownership for every chart with a SKU: the in-memory flag is
                        // reset to false, then set true when any returned purchase lists that SKU,
                        // and the purchase time is saved. The database owned flag is only ever set
                        // to 1 here.
                        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build();

                        billingClient.queryPurchasesAsync(
                                queryPurchasesParams,
                                new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                                        long time = System.currentTimeMillis();

                                        long length = System.currentTimeMillis() - time;
                                        Log.i(logTag, "Querying INAPP purchases elapsed time: " + length + "ms");
                                        Log.i(logTag, "Querying INAPP purchases result code: " + result.getResponseCode() + " list.size: " + list.size());

                                        // Process the result.
                                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                            // All the ownership and purchase time writes below
                                            // share one database transaction, committed once after
                                            // the loop.
                                            chartDatabase.mBeginTransaction();

                                            for (int i = 0; i < charts.size(); i++) {
                                                if (charts.get(i).getSku().length() > 0) {
                                                    charts.get(i).setOwned(false);

                                                    for (Purchase purch : list)
                                                    {
                                                        for (String strprd : purch.getProducts()) {
                                                            if (strprd.equalsIgnoreCase(charts.get(i).getSku())) {
                                                                charts.get(i).setOwned(true);
                                                                long purchaseTime = purch.getPurchaseTime();
                                                                charts.get(i).setPurchase_time(purchaseTime);
                                                                chartDatabase.setPurchaseTime(charts.get(i).getSku(), purchaseTime);

                                                                chartDatabase.setOwned(charts.get(i).getSku(), 1);

                                                                //debug printout
                                                                if (purchaseTime > 0) {
                                                                    // The purchase time is formatted in UTC only for the
                                                                    // log lines below.
                                                                    DateTime dt = new DateTime( purchaseTime ).withZone( DateTimeZone.UTC );
                                                                    String formatterpattern = "dd/MM/yyyy hh:mm:ss";
                                                                    DateTimeFormatter formatter = DateTimeFormat.forPattern(formatterpattern);
                                                                    String stringDt = formatter.print(dt);

                                                                    Log.i(logTag, "Billing - current pack "+charts.get(i).getSku()+" purchased on "+stringDt);
                                                                    logger.info("Chart purchased on " + stringDt);
                                                                }

                                                                // This break leaves only the product loop; later
                                                                // purchases are still scanned, so if two purchases
                                                                // list the same SKU, the later one's time is the one
                                                                // kept.
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            chartDatabase.mCommitTransaction();

                                            // The refresh is posted to the main looper half a
                                            // second later, so updateUi touches the views on the
                                            // UI thread and shows the new ownership.
                                            new Handler(Looper.getMainLooper()).postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            updateUi();
                                                        }
                                                    },
                                                    500
                                            );
                                        } else {
                                            // Handle error response codes.
                                            Log.e(logTag,
                                                    "Got an error response trying to query INAPP purchases. Error code:" + result.getResponseCode());
                                        }
                                    }
                                }


                        );
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });

            searchEditText = (EditText) findViewById(R.id.searchEditText);

            // Every text change calls updateUi at once, which rescans the chart directory,
            // rewrites statuses in the database and rebuilds the adapter and the map overlay.
            searchEditText.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                    updateUi();
                }

            });


            chartDirectory = SailGribApp.getAppBasePath().getAbsolutePath() + "/" + getString(R.string.custom_chart_directory);
            // When the preference is set, it replaces this default entirely.
            chartDirectory = prefs.getString("custom_chart_directory", chartDirectory);

            // These settings go to osmdroid's global Configuration singleton, which every map view
            // in the process shares.
            Configuration.getInstance().setDebugMode(false);
            Configuration.getInstance().setDebugTileProviders(false);

            Configuration.getInstance().setUserAgentValue("sailgrib");
            // The 1000L literal makes the product a long: 1000*60*60*24*30*3 is 7,776,000,000,
            // which would overflow a 32-bit int.
            long expireMs = 1000L*60*60*24*30*3; // expire every 90 days
            Configuration.getInstance().setExpirationOverrideDuration(expireMs);

            String cachePath = SailGribApp.getAppBasePath() + "/osmdroid/tiles";
            // A stored osmdroid_cache_path preference overrides the default tile cache directory.
            cachePath = prefs.getString("osmdroid_cache_path", cachePath);
            Configuration.getInstance().setOsmdroidTileCache(new File(cachePath));

            mapView = (MapView) findViewById(R.id.chartlist_mapview);
            mapView.setMultiTouchControls(true);
            mapView.setClickable(false);
            mapView.setVisibility(View.VISIBLE);

            // Zoom is limited to levels 1 through 13; the starting zoom of 6 set below lies within
            // that range.
            mapView.setMinZoomLevel(1);
            mapView.setMaxZoomLevel(13);
            mapView.setBuiltInZoomControls(true);


            // A custom tile provider with the standard Mapnik source replaces the map's default
            // provider.
            mMaptileProviderBasic mapTile = new mMaptileProviderBasic(SailGribApp.getAppContext(), TileSourceFactory.MAPNIK);
            mapView.setTileProvider(mapTile);

            mapView.setTilesScaledToDpi(true);

            // Clears the tile provider's in-memory tile cache.
            mapView.getTileProvider().clearTileCache();

            mapView.getController().setZoom(6);

            // Reads the location again to center the map; the return value is ignored, so
            // userLocation keeps the value from getCurrentLocation.
            centerMapToCurrentLocation();

            // Must come last: updateUi needs prefs, chartDirectory, searchEditText, chartList,
            // mapView and userLocation, all assigned above.
            updateUi();
        }

        @Override
        public void onStart()
        {
            super.onStart();

        }

        @Override
        public void onStop()
        {
            super.onStop();

        }

        /*
         * Handle response from purchase activity
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 1 with RESULT_OK carries an account name, which is stored encrypted
            // under the preference key 'gmae' before the chart download check runs; if encryption
            // throws, the error is logged and startChartDownload still runs. Request code 10001
            // only produces a debug log, and only while pendingFlag is true.
            if (requestCode == 1 && resultCode == RESULT_OK) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("gmae", AESHelper.encrypt(accountName));
                    editor.commit();
                } catch (Exception e) {
                    Log.e(logTag,
                            "" + e.getMessage());
                }
                startChartDownload();
            } else if (requestCode == 10001 && pendingFlag) {
                Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
            }
        }

        /**
         * Sets the cancellation flags so that a running download loop stops at its next read, then
         * finishes the activity without calling super.onBackPressed.
         */
        @Override
        public void onBackPressed() {
            downloadCancelled = true;
            mDownloadInProgress = false;
            isDownloadPending = false;

            finish();
        }

        /**
         * Starts the download path for the tapped row. The network and disk space dialogs below
         * only inform the user, and at most one of those three appears per tap; control then
         * continues to the overwrite check and the download whether or not one was shown.
         */
        @Override
        public void onListItemClick(ListView lv, View v, int position, long id) {

            selectedIndex = position;

            // Format matching ignores case, so 'SGTILES' and 'sgtiles' both take the ownership
            // path.
            if (charts.get(selectedIndex).getFormat().equalsIgnoreCase("sgtiles")) {
                notSgTiles = false;
            } else {
                notSgTiles = true;
            }

            // While a download runs, a tap only shows a toast, and none of the checks below run.
            if (isDownloading) {
                if(toast!=null)	toast.cancel();

                toast = Toast.makeText(ChartDownloadPurchaseActivity.this, this.appContext.getString(R.string.chart_download_inprogress), Toast.LENGTH_LONG);
                toast.show();
            } else {

                selectedFileName = charts.get(selectedIndex).getName() + "." + charts.get(selectedIndex).getFormat();

                // the free space dialogs are only shown when no other dialog has been shown
                boolean checkFreeSpace = true;

                new NetworkConnectivity();


                boolean hasInternetAccess = NetworkConnectivity.isNetworkAvailable();

                if (!hasInternetAccess) {
                    String title, message, positive;
                    Context context = SailGribApp.getAppContext();
                    title = context.getString(R.string.chart_download_no_network_dialog_title);
                    message = context.getString(R.string.chart_download_no_network_dialog_message);
                    positive = context.getString(R.string.chart_download_network_positive_button);
                    new AlertDialog.Builder(ChartDownloadPurchaseActivity.this).setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                    // Skips both disk space checks so that only this dialog appears.
                    checkFreeSpace = false;
                }

                double availableSpaceGo = SpaceAvailable.getAvailableExternalMemorySize();

                String filePathDirDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                String filePathDirCustomChart = SailGribApp.getAppBasePath().getAbsolutePath() + "/" + getString(R.string.custom_chart_directory);

                double availableSpaceMoCustomChart = SpaceAvailable.getAvailableExternalMemorySizeForPath(filePathDirCustomChart);


                // Check if device has enough space to store the file
                // currently we check if device has enough free space on external storage
                if (availableSpaceGo < charts.get(selectedIndex).getSize() && checkFreeSpace) {
                    // Keeps the custom chart directory check below from stacking a second space
                    // dialog on top of this one.
                    checkFreeSpace = false;
                    String title, message, positive;
                    Context context = SailGribApp.getAppContext();
                    title = context.getString(R.string.chart_download_not_enough_disk_space_dialog_title);
                    message = context.getString(R.string.chart_download_not_enough_disk_space_dialog_message);
                    positive = context.getString(R.string.chart_download_not_enough_disk_space_positive_button);
                    new AlertDialog.Builder(ChartDownloadPurchaseActivity.this).setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                }

                // Same size check against the space available for the default custom chart
                // directory, reached only when no earlier dialog was shown.
                if (availableSpaceMoCustomChart < charts.get(selectedIndex).getSize() && checkFreeSpace) {
                    String title, message, positive;
                    Context context = SailGribApp.getAppContext();
                    title = context.getString(R.string.chart_download_not_enough_disk_space_dialog_title);
                    message = context.getString(R.string.chart_download_not_enough_disk_space_customchart_dialog_message).replace("$1", filePathDirCustomChart);
                    positive = context.getString(R.string.chart_download_not_enough_disk_space_positive_button);
                    new AlertDialog.Builder(ChartDownloadPurchaseActivity.this).setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                }

                // check if file already exists, if yes delete
                if (new File(filePathDirDownload + "/" + selectedFileName).exists()) {

                    Log.i(logTag,
                            "File " + selectedFileName + " already exists in the " + filePathDirDownload + " directory, deleting it.");

                    // The delete result is not checked; a stale copy in the public Downloads
                    // directory is removed before any new download of this file.
                    new File(filePathDirDownload + "/" + selectedFileName).delete();
                }

                // Non-sgtiles files are checked in the default custom chart directory under the
                // app base path, which ignores the custom_chart_directory preference that
                // chartDirectory follows.
                if (notSgTiles) {
                    // check if file already exists, if yes prompt user to confirm overwrite
                    if (new File(filePathDirCustomChart + "/" + selectedFileName).exists()) {
                        Log.i(logTag,
                                "File " + selectedFileName + " already exists in the " + filePathDirCustomChart + " directory.");

                        String title, message, positive, negative;
                        Context context = SailGribApp.getAppContext();
                        title = context.getString(R.string.chart_download_already_exists_title);
                        message = context.getString(R.string.chart_download_already_exists_dialog_message).replace("$1", selectedFileName).replace("$2", filePathDirCustomChart );
                        positive = context.getString(R.string.chart_download_already_exists_positive_button);
                        negative = context.getString(R.string.chart_download_already_exists_negative_button);

                        new AlertDialog.Builder(ChartDownloadPurchaseActivity.this).setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Overwrite confirmed: downloads the chart at
                                        // selectedIndex as it stands when the button is pressed.
                                        beginDownload(selectedIndex);
                                    }
                                })
                                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Do nothing anymore
                                    }
                                }).show();
                    } else {
                        beginDownload(selectedIndex);
                    }
                } else {
                    // sgtiles: check ownership and update period
                    startChartDownload();
                }
            }
        }

        /**
         * Mirrors preference changes into the UI. linearlayoutProgress 0 hides and 1 shows the
         * progress area, with other values ignored; downloadInProgress is copied into
         * isDownloading, encryptProgress is inserted into the progress text, and encryptionDone
         * changes nothing.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("linearlayoutProgress")) {
                if (sharedPreferences.getInt("linearlayoutProgress", 0) == 0) {
                    progressLayout.setVisibility(View.GONE);
                } else if (sharedPreferences.getInt("linearlayoutProgress", 0) == 1) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
            } else if (key.equals("downloadInProgress")) {
                if (sharedPreferences.getBoolean("downloadInProgress", false) == true) {
                    isDownloading = true;
                } else {
                    isDownloading = false;
                }
            } else if (key.equals("encryptProgress")) {

                String encryptProgressStr = sharedPreferences.getString("encryptProgress", "");
                // String.valueOf leaves the stored string unchanged; a missing value gives the
                // empty default string.
                progressText.setText(getString(R.string.chart_encrypting_progress_pct).replace("$1", String.valueOf(encryptProgressStr)));
            } else if (key.equals("encryptionDone")) {
                if (sharedPreferences.getBoolean("encryptionDone", false) == true) {

                }
            }

        }

        public void setBillingBusy(boolean isBusy) { }

        /**
         * Sends a purchase for acknowledgement only when it is PURCHASED and not yet acknowledged;
         * the listener then marks the chart owned and downloads it. Pending and already
         * acknowledged purchases never reach that listener, so here they are only logged and added
         * to purchaseList.
         */
        public void acknowledgePurchase(Purchase purchase1) {
            AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.d(logTag, "Billing - Purchase acknowledged");
                    Log.i(logTag, "Purchase finished: " + billingResult.getResponseCode() + ", purchase: " + purchase1.getProducts());
                    // Only BillingResponseCode.ERROR stops here; any other code, OK or not, goes
                    // on to the authenticity check and the success path.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                        handleBillingError(appContext.getString(R.string.in_app_billing_iab_error_purchasing_message) + billingResult.getResponseCode());
                        setBillingBusy(false);
                        return;
                    } else if (!isPurchaseAuthentic(purchase1)) {
                        handleBillingError(appContext.getString(R.string.in_app_billing_iab_error_purchasing_authenticity_message));
                        setBillingBusy(false);
                        return;
                    }

                    Log.i(logTag, "Purchase successful.");
                    logger.info("Purchase successful.");

                    // Only a product ID equal to pendingSku triggers the download; purchases of
                    // other SKUs reported in the same update pass through without effect.
                    for (String skuName : purchase1.getProducts()) {
                        if (skuName.equals(pendingSku)) {

                            Log.i(logTag,
                                    "Purchased map Product ID: " + pendingSku + " " + charts.get(selectedIndex).getName());
                            // Marks the first chart with that SKU, ignoring case, as owned both in
                            // memory and in the database.
                            for (int idxChart = 0; idxChart < charts.size(); idxChart++) {
                                if (skuName.equalsIgnoreCase(charts.get(idxChart).getSku())) {

                                    charts.get(idxChart).setOwned(true);

                                    chartDatabase.setOwned(charts.get(idxChart).getSku(), 1);

                                    break;
                                }
                            }

                            // The chart name and the download both come from selectedIndex, the
                            // row tapped before the purchase flow; updateUi afterwards shows the
                            // new owned status.
                            showAlert(getString(R.string.in_app_billing_purchased_map_message).replace("$1", charts.get(selectedIndex).getName()));
                            beginDownload(selectedIndex);
                            updateUi();
                            setBillingBusy(false);
                        }
                    }
                }
            };

            int purchaseState = purchase1.getPurchaseState();

            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                // acknowledge the purchase if it hasn't already been acknowledged
                if (!purchase1.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase1.getPurchaseToken())
                                    .build();
                    // Acknowledgement is asynchronous; acknowledgeListener runs when the billing
                    // service answers.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                }
            }
            Log.d(logTag, "Billing - Got a purchase: " +  purchase1.getProducts());
            purchaseList.add(purchase1);
        }


        /**
         * Sorts charts in place by ascending distance; Collections.sort is stable, so charts at
         * equal distance keep their database order. Distances 12.0, 3.5 and 7.1 end up as 3.5,
         * 7.1, 12.0.
         */
        public void sortChartsByDistance() {
            // sort by increasing distance
            Collections.sort(charts, new Comparator() {

                public int compareByDistance(Object o1, Object o2) {

                    // Double.compare orders NaN after every number, so a chart whose distance is
                    // NaN sorts last.
                    return Double.compare(((OfflineChart) o1).getDistance(), ((OfflineChart) o2).getDistance());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByDistance(o1, o2);
                }

            });

        }

        public void setupCancelButton() {
            View.OnClickListener ocl = new View.OnClickListener() {
                public void onClick(View v) {

                    cancelDownload();
                }
            };
            cancelButton.setOnClickListener(ocl);
        }

        /**
         * Sets the flags that the download loop polls. The running task stops at its next read;
         * its onPostExecute deletes the partial file because downloadSuccess stays false, and
         * skips the completion dialog because downloadCancelled is true. isDownloading is cleared
         * at once, so new taps are accepted.
         */
        private void cancelDownload() {

            isDownloadPending = false;
            downloadCancelled = true;
            mDownloadInProgress = false;
            Log.i(logTag, "Downloads canceled");

            // Deletes downloadFile only when both archive and downloadFile are set.
            if (this.archive != null) {
                if (this.downloadFile != null) {
                    this.downloadFile.delete();
                }
            }

            // updateUi runs before the progress area is hidden, so the list already shows current
            // statuses when the cancel finishes.
            updateUi();

            if (this.toast != null) {
                this.toast.cancel();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // hide progress layout

            progressLayout.setVisibility(View.GONE);

            isDownloading = false;
            chartAdapter.notifyDataSetChanged();

        }
        public void updateUiWithDelay(long delayMs) {

            // new Handler() binds to the calling thread's Looper, so this method must be called
            // from a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    updateUi();

                }
            }, delayMs);

        }


        /**
         * Rebuilds the list from disk and database in stages. It registers the chart files found
         * in chartDirectory, queries all charts including inactive ones, and sets each one's
         * download status in memory and in the database. It then queries only active charts, sorts
         * them by distance and rebinds the adapter and the map overlay. Status values: -1 not on
         * disk, -2 unowned sgtiles, 3 owned sgtiles not on disk, 2 owned sgtiles on disk, 1 other
         * format on disk, 0 currently downloading.
         */
        public void updateUi() {

            // The directory is listed on every call, so each search keystroke and filter change
            // repeats this scan.
            File[] appFiles = ChartTilesFileList.getChartTilesFiles(chartDirectory,"alphabetical");

            // register the chart files found on disk in the db
            chartDatabase.insertMbtilesFiles(appFiles);

            // Empties the list that the current adapter still holds; the adapter is replaced
            // further down in the same call.
            charts.clear();

            searchText = searchEditText.getText().toString();
            // true includes inactive charts, so statuses are refreshed in the database even for
            // charts that the final list will hide.
            charts = chartDatabase.getOfflineChartsLike(sourceFilter, searchText, true);

            Log.i(logTag, "updateUi - Charts count including inactive ones: " + charts.size());

            // compute distance to user for each chart
            for (int idxChart = 0; idxChart < charts.size(); idxChart++) {
                // compute center of the chart
                double lat = (charts.get(idxChart).getNorthlat() + charts.get(idxChart).getSouthlat()) / 2;
                charts.get(idxChart).setCenterLat(lat);
                double lon = (charts.get(idxChart).getWestlong() + charts.get(idxChart).getEastlong()) / 2;
                charts.get(idxChart).setCenterLon(lon);

                // compute distance of chart to user
                double distance = GeoMath.distance(userLocation.getLatitude(), userLocation.getLongitude(), charts.get(idxChart).getCenterLat(), charts.get(idxChart).getCenterLon());

                charts.get(idxChart).setDistance(distance);

            }

            Log.i(logTag, "updateUi - sort by distance increasing ");
            // sort by increasing distance
            sortChartsByDistance();

            ArrayList<OfflineChart> mbTilesMetaDataFromDb = chartDatabase.getMbtilesFiles();

            Log.i(logTag, "updateUi - charts.size(): " + charts.size());
            for (int i = 0; i < charts.size(); i++) {

                // initialize download status as not downloaded

                int downloaded_status = -1;

                // Starting value: -1 for ordinary formats, -2 for sgtiles.
                if (charts.get(i).getFormat().equalsIgnoreCase("sgtiles")) {
                    downloaded_status = -2;
                }

                charts.get(i).setDownload_status(downloaded_status);

                // Each chart's status is written to the database up to four times in this loop,
                // and the last write wins.
                chartDatabase.setDownloaded(charts.get(i).getName(), charts.get(i).getFormat(), charts.get(i).getSku(), downloaded_status);


                // owned sgtiles charts get status 3
                if (charts.get(i).getFormat().equalsIgnoreCase("sgtiles")) {
                    // An owned sgtiles chart moves to 3 before the disk check; an unowned one
                    // stays at -2.
                    if (charts.get(i).isOwned()) {
                        downloaded_status = 3;
                    }

                    charts.get(i).setDownload_status(downloaded_status);

                    chartDatabase.setDownloaded(charts.get(i).getName(), charts.get(i).getFormat(), charts.get(i).getSku(), downloaded_status);

                }

                // if file is in the mbTilesMetaDataFromDb list, mark it as downloaded
                for (int k = 0; k < mbTilesMetaDataFromDb.size(); k++) {
                    // Compares the stored file name with name.format, ignoring case. For an owned
                    // 'Bay.sgtiles' found on disk the status goes -2, then 3, then 2; for
                    // 'Harbor.mbtiles' found on disk it goes -1, then 1; an unowned sgtiles found
                    // on disk keeps -2.
                    if (mbTilesMetaDataFromDb.get(k).getName().equalsIgnoreCase(charts.get(i).getName() + "." + charts.get(i).getFormat())) {

                        if (charts.get(i).getFormat().equalsIgnoreCase("sgtiles")) {
                            if (charts.get(i).isOwned()) {
                                downloaded_status = 2;
                            }
                        } else {
                            downloaded_status = 1;
                        }
                        charts.get(i).setDownload_status(downloaded_status);

                        chartDatabase.setDownloaded(charts.get(i).getName(), charts.get(i).getFormat(), charts.get(i).getSku(), downloaded_status);
                        break;
                    }
                }


                // Now check if we are currently downloading this file (pending download download_status should be 0)
                if (!isDownloadPending || !(charts.get(i).getName() + "." + charts.get(i).getFormat()).equalsIgnoreCase(downloadingFileName) ) {
                } else {
                    downloaded_status = 0;
                    charts.get(i).setDownload_status(downloaded_status);

                    chartDatabase.setDownloaded(charts.get(i).getName(), charts.get(i).getFormat(), charts.get(i).getSku(), downloaded_status);
                }

            }

            // refresh charts list (excluding inactive charts) after db update

            charts = chartDatabase.getOfflineChartsLike(sourceFilter, searchText, false);

 	        // charts was just reassigned from a new query that leaves out inactive charts, so
 	        // centers and distances are computed again for it below.
 	        Log.i(logTag, "updateUi - Keep only the active charts or the ones we already own - charts.size(): " + charts.size());

            for (int idxChart = 0; idxChart < charts.size(); idxChart++) {
                // compute center of the chart
                double lat = (charts.get(idxChart).getNorthlat() + charts.get(idxChart).getSouthlat()) / 2;
                charts.get(idxChart).setCenterLat(lat);
                double lon = (charts.get(idxChart).getWestlong() + charts.get(idxChart).getEastlong()) / 2;
                charts.get(idxChart).setCenterLon(lon);

                // compute distance of chart to user
                double distance = GeoMath.distance(userLocation.getLatitude(), userLocation.getLongitude(), charts.get(idxChart).getCenterLat(), charts.get(idxChart).getCenterLon());

                charts.get(idxChart).setDistance(distance);

            }

            Log.i(logTag, "updateUi - sort by distance decreasing");
            // sort by increasing distance
            sortChartsByDistance();


            // A fresh adapter is built on every call, which is why other methods read chartAdapter
            // only after updateUi has run.
            chartAdapter = new ChartListAdapter(SailGribApp.getAppContext(), R.layout.chartitem, charts);

            chartList.setAdapter(chartAdapter);
            chartAdapter.notifyDataSetChanged();

            chartList.setVisibility(View.VISIBLE);
            Log.i(logTag, "updateUi - customAdapter.notifyDataSetChanged() done");


            // add boundaries to the map each time we query the database
            mapView.getOverlays().clear();
            // Clearing all overlays before adding the new boundary overlay keeps old outlines from
            // piling up across refreshes; any other overlay on the map is removed too.
            limitOverlay = new ChartLimitOverlay(this, charts);
            mapView.getOverlays().add(limitOverlay);

            // invalidate asks the map to redraw with the new overlay.
            mapView.invalidate();

            Log.i(logTag, "updateUi - done");

        }

        /**
         * Downloads one chart on a background thread. Its inputs are the URL and the file name,
         * its progress values are the content length and the bytes written so far, and its result
         * is the HTTP response code as a string.
         */
        public class ChartDownloadTask extends AsyncTask<String, Long, String> {

            private String fileName = "";

            /**
             * Last whole percentage shown, so the progress text changes only when the rounded
             * percentage rises, at most 100 times per download.
             */
            private int lastPercent = 0;

            @Override
            public void onPreExecute() {
                super.onPreExecute();

            }

            /**
             * Streams the response body to customChartPath in 1 KB chunks, and leaves
             * downloadSuccess true only when a 200 response is read to the end without
             * cancellation.
             */
            private String downloadFile(String... params) {

                int responseCode = 0;

                // Reset for each run so that a previous download's success cannot carry over into
                // onPostExecute.
                downloadSuccess = false;

                final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                final Calendar cal = Calendar.getInstance();

                fileName = params[1];
                // The target is a fixed subfolder of the app base path, built separately from
                // chartDirectory; for 'Bay.sgtiles' it ends in /customchart/Bay.sgtiles.
                customChartPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/customchart/" + params[1];

                int fileLength = -1;
                HttpURLConnection httpUrlConnection = null;

                try {
                    URL url = new URL(params[0]);

                    // FirebasePerfUrlConnection.instrument wraps the connection for performance
                    // monitoring; getResponseCode then sends the request and waits for the status
                    // line.
                    httpUrlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    responseCode =		httpUrlConnection.getResponseCode();
                    // getContentLength returns -1 when the server sends no Content-Length or the
                    // value does not fit in an int; that -1 is then passed on as the total in
                    // every progress update.
                    fileLength = httpUrlConnection.getContentLength();
                    String contentLength = httpUrlConnection.getHeaderField("Content-Length");

                    Log.d(logTag, "OfflineChart downloader - fileLength="+fileLength+" Response code="+responseCode+" Header="+contentLength);
                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        String outputPath = customChartPath;

                        FileOutputStream fileOutputStream = new FileOutputStream(new File(outputPath));

                        InputStream input = httpUrlConnection.getInputStream();
                        byte data[] = new byte[1024];
                        long total = 0;

                        try {
                        do {
                            int count = input.read(data);
                            // read returns -1 at the end of the stream, which ends the loop; a
                            // return of 0 also ends it.
                            if (count <= 0) {

                                break;
                            }
                            // Cancellation is checked before writing, so the chunk read after a
                            // cancel is discarded.
                            if(!downloadCancelled)
                            {
                                total += count;
                                // publishProgress hands the pair of values to onProgressUpdate on
                                // the UI thread.
                                publishProgress((long) fileLength, total);

                                fileOutputStream.write(data, 0, count);
                            }
                            else
                            {
                                break;
                            }
                            if (downloadCancelled)
                            {
                                downloadSuccess = false;
                                break;
                            }

                        } while (true);
                        } finally {
                            // The finally block closes both streams whether the loop ended
                            // normally, through a cancel or through an exception.
                            fileOutputStream.close();
                            input.close();
                        }

                        // A cancelled loop leaves downloadSuccess false, which makes onPostExecute
                        // delete the partial file.
                        if (!downloadCancelled)
                            downloadSuccess = true;


                    }
                    else
                    {
                        Log.d(logTag, "OfflineChart downloader - Failed to download grib file - response code is "+responseCode);
                        // Any non-200 code returns at once with downloadSuccess still false, and
                        // that code becomes the task's result.
                        return Integer.toString(responseCode);
                    }
                } catch (Exception exp) {
                    // An exception thrown before a response arrives, such as for a malformed URL,
                    // leaves responseCode at 0 and downloadSuccess false, so the task returns "0".
                    Log.e(logTag, "Exception "+exp.getMessage());
                }

                if(httpUrlConnection != null)
                    httpUrlConnection.disconnect();

                return Integer.toString(responseCode);

            }

            /**
             * Runs on the UI thread for each published chunk and converts bytes to megabytes by
             * dividing by 1,000,000. With a length of 5,000,000 and 1,300,000 bytes received, it
             * shows 1.3/5.0Mo and 26 percent.
             */
            @Override
            public void onProgressUpdate(Long... args) {
                super.onProgressUpdate(args);

                final  double fileSize = args[0]	;
                final double downloadedSize = args[1];

                final double fileSizeMo = fileSize / 1000000;
                final double downloadedSizeMo = args[1] / 1000000d;

                // When fileLength was -1 the percentage is negative and never exceeds lastPercent,
                // so the text keeps the message set by beginDownload.
                final double percentDownloadedDouble = (downloadedSize * 100d) / fileSize;

                int percentDownloadedRound = (int) Math.round(percentDownloadedDouble);

                if (downloadAborted)
                    Log.d(logTag, "OfflineChart - Downloaded bytes: "+args[1]+" ,progress "+oneDecimalFormat.format((float)percentDownloadedDouble));

                // Math.floor of an int returns the same value, so this compares the rounded
                // percentage with lastPercent: after 25, a value of 25.4 rounds to 25 and changes
                // nothing, while 25.6 rounds to 26 and updates the text.
                if (Math.floor(percentDownloadedRound) > lastPercent )
                {
                    lastPercent = (int) Math.floor(percentDownloadedRound);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // The string's placeholders receive the file name, the
                                    // downloaded and total sizes, and the rounded percentage.
                                    progressText.setText(getString(R.string.chart_downloading_progress_pct).replace("$1", fileName).replace("$2", oneDecimalFormat.format(downloadedSizeMo) + "/" + oneDecimalFormat.format(fileSizeMo) + "Mo").replace("$3", String.valueOf(percentDownloadedRound)));
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onCancelled() {
                Log.d(logTag, "OfflineChart - onCancelled called");

            }

            /**
             * Runs on the worker thread; all the work happens in downloadFile.
             */
            @Override
            public String doInBackground(String... params) {

                return downloadFile(params);

            }

            /**
             * Runs on the UI thread after doInBackground returns. It deletes the file when
             * downloadSuccess is false, clears the download flags, refreshes the list and shows a
             * completion dialog unless the user cancelled. It then marks the matching rows 2 for
             * sgtiles and 1 for other formats.
             */
            @Override
            public void onPostExecute(String responseCode) {
                super.onPostExecute(responseCode);

                // customChartPath was set by this task's downloadFile, so this is the file that
                // was just written.
                File file = new File(customChartPath);
                try {
                    if (downloadSuccess) {
                        Log.d(logTag,
                                "OfflineChart downloader - Successfully downloaded chart file: "+file.getCanonicalPath()+" of size "+file.length()/1024+"kb");

                    } else {
                        Log.d(logTag,
                                "OfflineChart downloader - Failed to downloaded chart file: "+file.getCanonicalPath());

                        if (file.exists()) {
                            file.delete();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                mDownloadInProgress = false;
                isDownloadPending = false;

                // updateUi runs before the rows are marked below, so the status it writes from the
                // disk scan is then overwritten for the row whose name matches the downloaded
                // file.
                updateUi();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                if (!downloadCancelled) {
                    String title, message, positive;
                    Context context = SailGribApp.getAppContext();
                    title = context.getString(R.string.chart_download_complete_title);
                    message = context.getString(R.string.chart_download_complete_message).replace("$1", "" + file.getName());
                    positive = context.getString(R.string.chart_download_complete_positive_button);

                    if (!downloadSuccess)
                        message = context.getString(R.string.chart_download_complete_message).replace("$1", "" + file.getName());

                    new AlertDialog.Builder(ChartDownloadPurchaseActivity.this).setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();

                }

                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                isDownloading = false;

                // getAbsolutePath does not return null, and the text after the last slash is the
                // bare file name, such as 'Bay.sgtiles' from a path ending in
                // /customchart/Bay.sgtiles.
                String		filename = file.getAbsolutePath();
                if (filename != null) {
                    filename = filename.substring(filename.lastIndexOf("/") + 1);
                }

                // set download_status to 1 (downloaded), 2 for sgtiles
                for (int k = 0; k < charts.size(); k++) {
                    if (filename.equalsIgnoreCase(charts.get(k).getName() + "." + charts.get(k).getFormat())) {


                        if (charts.get(k).getFormat().equalsIgnoreCase("sgtiles")) {
                            charts.get(k).setDownload_status(2);

                            chartDatabase.setDownloaded(charts.get(k).getName(), charts.get(k).getFormat(), charts.get(k).getSku(), 2);

                        } else {
                            charts.get(k).setDownload_status(1);

                            chartDatabase.setDownloaded(charts.get(k).getName(), charts.get(k).getFormat(), charts.get(k).getSku(), 1);

                        }
                    }
                }

                // Notifies the adapter that updateUi just created, which holds the same charts
                // list changed above.
                chartAdapter.notifyDataSetChanged();

                // hide progress layout
                progressLayout.setVisibility(View.GONE);
            }

        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();

        }

}
