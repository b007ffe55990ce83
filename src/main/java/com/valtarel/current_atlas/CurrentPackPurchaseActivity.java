/*
 * Shows current packs from DB_Current_atlas as a list and as outlines on a map, filtered by source
 * and search text and ordered by distance from the user's position, and sells the unowned packs
 * through Play Billing. onCreate builds the first list, connects the BillingClient, and then
 * queries prices and existing purchases, writing price, owned flag and purchase time back to the
 * database. updateUi rebuilds currentPacks from the database after each filter change and after
 * billing results, then replaces the list adapter and the map overlay. Clicking an unowned pack
 * launches the billing flow, and processPurchase acknowledges the purchase and marks the matching
 * pack owned. selectedSku and selectedPosition carry the clicked pack from the click to the
 * purchase callback.
 */
package com.valtarel.current_atlas;

import static android.os.Environment.DIRECTORY_DOWNLOADS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.valtarel.R;
import com.valtarel.chart.mMaptileProviderBasic;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.ListActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class CurrentPackPurchaseActivity extends ListActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public Spinner sourceSpinner;
	public BillingClient billingClient;
	public static Logger LOG = Logger.getLogger(CurrentPackPurchaseActivity.class);
	public SharedPreferences preferences;
	public MapView mapView;
	public GeoPoint userLocation;
	public ListView listView;
	public CurrentPackListAdapter adapter;
	public ArrayList<CurrentPack> currentPacks;
	/**
	 * An empty string means no source filter; the spinner listener maps the "all sources" entry to
	 * it.
	 */
	public String selectedSource = "";
	public String searchText = "";
	public EditText searchEditText;
	public Activity activity;
	public DB_Current_atlas database;
	/**
	 * Index into currentPacks of the last clicked row; the purchase callback reads it for the pack
	 * name in its alert.
	 */
	public int selectedPosition;
	/**
	 * Set by launchPurchase and compared case-sensitively with each purchased product id in the
	 * acknowledge callback.
	 */
	public String selectedSku = "";
	public Context context = SailGribApp.getAppContext();
	public CurrentPackLimitOverlay limitOverlay;
	public final String downloadLabel = "Download";

	public static final String TAG = "CurrentPackPurchaseActivity";
	public PurchasesUpdatedListener purchasesUpdatedListener;
	/**
	 * Filled by the product details query once billing setup succeeds; stays null until then, and
	 * launchPurchase does nothing while it is null.
	 */
	public List<ProductDetails> productDetailsList;
	public Button helpButton;
	/**
	 * False by default, so onActivityResult logs nothing unless this is switched on.
	 */
	public boolean logActivityResults = false;
	/**
	 * Every purchase passed to processPurchase is appended here, whether or not it needed
	 * acknowledging.
	 */
	public final List<Purchase> purchases = new ArrayList<Purchase>();

	/**
	 * Looks up the ProductDetails whose id matches the clicked pack's SKU, ignoring case, and
	 * starts the Play purchase flow with it; the result arrives later in purchasesUpdatedListener.
	 */
	private void launchPurchase(int position) {
		setPurchaseInProgress(true);
		selectedSku = currentPacks.get(position).getSku();
		Log.i(TAG, "Launching purchase flow for sku: " + selectedSku);
		LOG.info("Launching purchase flow for sku: " + selectedSku);

		ProductDetails productDetails = null;
		// Find the product details matching the selected SKU
		if (productDetailsList != null) {
			// The loop has no break, so if several details match, the last one wins.
			for (ProductDetails details : productDetailsList) {
				if (details.getProductId().equalsIgnoreCase(selectedSku)) {
					productDetails = details;
				}
				Log.d(TAG, "Billing - productDetails: " + details.toString());
			}
		}
		// If no details match, for example before the product query has answered, no flow is
		// launched and the click has no visible effect.
		if (productDetails != null) {
			List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Arrays.asList(
					BillingFlowParams.ProductDetailsParams.newBuilder()
							.setProductDetails(productDetails)
							.build()
			);

			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(productDetailsParamsList)
					.build();

			// Launch the billing flow
			BillingResult result = billingClient.launchBillingFlow(this, billingFlowParams);
			Log.d(TAG,"Billing flow launched with response code: " + result.getResponseCode());
		}
	}

	/**
	 * Returns the last known position from the best coarse provider. It falls back to the saved
	 * "lat_prevfile"/"lng_prevfile" strings when no provider is enabled or the provider has no
	 * fix. If a provider exists but neither location permission is granted, it returns (0, 0).
	 */
	private GeoPoint findUserLocation() {
		LocationManager locman = null;
		Criteria criteria;
		String best;
		GeoPoint myLocation = new GeoPoint(0, 0);

		locman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		best = locman.getBestProvider(criteria, true);

		if (best != null) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				Location loc = locman.getLastKnownLocation(best);
				if (loc != null) {
					myLocation = new GeoPoint(loc.getLatitude(), loc.getLongitude());
				} else {
					// The saved values are integer strings passed to the int GeoPoint constructor,
					// which takes millionths of a degree; a non-numeric string makes parseInt
					// throw NumberFormatException.
					int lat = Integer.parseInt(preferences.getString("lat_prevfile", "46130000"));
					int lon = Integer.parseInt(preferences.getString("lng_prevfile", "-1180000"));
					myLocation = new GeoPoint(lat, lon);
				}
			}
		} else {
			int lat = Integer.parseInt(preferences.getString("lat_prevfile", "46130000"));
			int lon = Integer.parseInt(preferences.getString("lng_prevfile", "-1180000"));
			myLocation = new GeoPoint(lat, lon);
		}
		return myLocation;
	}

	/**
	 * Acknowledges a new purchase and does the success handling inside the acknowledge callback. A
	 * purchase that is pending, or already acknowledged, is only logged and kept in purchases and
	 * never reaches that handling.
	 */
	private void processPurchase(Purchase purchase) {
		AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				Log.d(TAG, "Billing - Purchase acknowledged");

				Log.i(TAG, "Purchase finished: " + billingResult.getResponseCode() + ", purchase: " + purchase);

				// Only the ERROR response code stops here; any other code goes on to the ownership
				// update below.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
					showError(context.getString(R.string.in_app_billing_iab_error_purchasing_message) + billingResult.getResponseCode());
					setPurchaseInProgress(false);
					return;
				}

				if (!verifyPurchase(purchase)) {
					showError(context.getString(R.string.in_app_billing_iab_error_purchasing_authenticity_message));
					setPurchaseInProgress(false);
					return;
				}

				Log.i(TAG, "Purchase successful.");
				LOG.info("Current pack purchase successful.");

				// Success handling runs only for the product equal to selectedSku, so a purchase
				// of another product is acknowledged but changes no pack.
				for (String product : purchase.getProducts()) {
					if (product.equals(selectedSku)) {
						Log.i(TAG, "Purchased current pack SKU: " + selectedSku + " " + currentPacks.get(selectedPosition).getName());

						// Marks the first pack with that SKU (ignoring case) owned in memory and
						// in the database, so a later updateUi, which re-reads the database, still
						// shows it as owned.
						for (int i = 0; i < currentPacks.size(); i++) {
							if (product.equalsIgnoreCase(currentPacks.get(i).getSku())) {
								currentPacks.get(i).setOwned(true);
								database.setOwned(currentPacks.get(i).getSku(), 1);
								break;
							}
						}

						// Inform the user of the purchase
						showAlert(getString(R.string.in_app_billing_purchased_current_pack_message).replace("$1", currentPacks.get(selectedPosition).getName()));

						updateUi();
						setPurchaseInProgress(false);
					}
				}
			}
		};


		// Acknowledge the purchase if it has not been acknowledged yet
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
			}
		}

		Log.d(TAG, "Billing - Got a purchase: " + purchase);
		// Keep a list of the purchases
		purchases.add(purchase);
	}


	/**
	 * Sorts currentPacks in place by ascending distance, which must already be set on every pack.
	 * Double.compare gives a total order, so equal distances keep their order in this stable sort.
	 */
	public final void sortByDistance() {

		Collections.sort(currentPacks, new Comparator<CurrentPack>() {

			@Override
			public int compare(CurrentPack lhs, CurrentPack rhs) {
				return Double.compare(lhs.getDistance(), rhs.getDistance());
			}
		});
	}

	/**
	 * Returns true for every purchase, so the authenticity branch in processPurchase is never
	 * taken.
	 */
	public boolean verifyPurchase(Purchase purchase) {
		String payload = purchase.getDeveloperPayload();

		return true;
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	/**
	 * Works out a position the same way as findUserLocation and moves the map there. The one
	 * difference is that without location permission it returns (0, 0) before touching the map, so
	 * the map keeps its current center.
	 */
	public GeoPoint centerMapToCurrentLocation() {
		LocationManager locman;
		Criteria criteria;
		String best;
		GeoPoint myLocation = new GeoPoint(0, 0);

		locman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		best = locman.getBestProvider(criteria, true);
		myLocation = new GeoPoint(0, 0);

		final IMapController mapController = mapView.getController();

		if (best != null) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				Location loc = locman.getLastKnownLocation(best);

				if (loc != null) {
					myLocation = new GeoPoint(loc.getLatitude(), loc.getLongitude());
				} else {
					int lat = Integer.parseInt(preferences.getString("lat_prevfile", "46130000"));
					int lon = Integer.parseInt(preferences.getString("lng_prevfile", "-1180000"));
					myLocation = new GeoPoint(lat, lon);
				}
			} else {
				// No location permission: leave the map where it is
				return myLocation;
			}
		} else {
			int lat = Integer.parseInt(preferences.getString("lat_prevfile", "46130000"));
			int lon = Integer.parseInt(preferences.getString("lng_prevfile", "-1180000"));
			myLocation = new GeoPoint(lat, lon);
		}
		// setCenter jumps straight to the point, and animateTo then asks for an animated move to
		// the same point.
		mapController.setCenter(myLocation);
		mapController.animateTo(myLocation);
		return myLocation;
	}

	/**
	 * Changes the button label to the "view" text when the guide file is already in the downloads
	 * folder under the app base path. Whether or not the file is there, a click hands the work to
	 * DownloadCurrentPackGuideFile with the activity and context fields.
	 */
	public final void setupHelpButton() {
		String guideFileName = context.getString(R.string.current_help_file_name);
		String fullFileName = SailGribApp.getAppBasePath() + "/" + DIRECTORY_DOWNLOADS + "/" + guideFileName;
		File file = new File(fullFileName);
		if (file.exists()) {
			helpButton.setText(getString(R.string.current_help_view_button_text));
		}

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DownloadCurrentPackGuideFile download = new DownloadCurrentPackGuideFile(activity, context);
				download.getAtlasGuideFile();
			}
		};

		helpButton.setOnClickListener(onClickListener);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only this request code is considered, and only for logging when logActivityResults is
		// true.
		if (requestCode == 10001) {
			if (logActivityResults) Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean isFree = false;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.currentlist_map);

		// Must be set before setupHelpButton, whose click handler passes this field to the
		// downloader.
		activity = this;

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		listView = (ListView) findViewById(R.id.list);
		listView.setLongClickable(true);
		helpButton = (Button) findViewById(R.id.btn_download_current_guide_file);
		setupHelpButton();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);
		// The free/paid preference is stored as a string; "0" means free, and a free install with
		// isPremium true gets the premium title.
		isFree = (Integer.parseInt(preferences.getString("sailgrib_free_paid", "0")) == 0);
		boolean has_paid = preferences.getBoolean("isPremium", false);

		setTitle(getString(R.string.app_name));
		if ((isFree) && (has_paid)) {
			setTitle(getString(R.string.premium_app_name));
		}


		database = new DB_Current_atlas(true);

		sourceSpinner = (Spinner) findViewById(R.id.spinnerSource);
		String[] sources = database.getSources();
		ArrayAdapter<String> sourceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sources);
		sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sourceSpinner.setAdapter(sourceAdapter);
		// Each selection change reloads the list through updateUi with the chosen source.
		sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				selectedSource = sourceSpinner.getSelectedItem().toString();
				if (selectedSource.equalsIgnoreCase(getString(R.string.current_pack_sources_all))) selectedSource = "";
				updateUi();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		context.getResources().getConfiguration().locale.getCountry();
		// The initial source is fixed to this literal; setSelection below moves the spinner to the
		// matching adapter entry.
		selectedSource = "SHOM - France";


		sourceSpinner.setSelection(sourceAdapter.getPosition(selectedSource));


		// The last argument true includes inactive packs in this first load; updateUi later
		// reloads with false.
		currentPacks = database.getCurrentPacksLike(selectedSource, "", true);
		userLocation = findUserLocation();
		for (int ch = 0; ch < currentPacks.size(); ch++) {
			// Each pack's center is the midpoint of its bounds, for example north 48 and south 46
			// give 47, and its distance from userLocation is computed from that center.
			currentPacks.get(ch).setCenterLat((currentPacks.get(ch).getNorthlat() + currentPacks.get(ch).getSouthlat()) / 2);
			currentPacks.get(ch).setCenterLon((currentPacks.get(ch).getWestlong() + currentPacks.get(ch).getEastlong()) / 2);

			currentPacks.get(ch).setDistance(GeoMath.distance(userLocation.getLatitude(), userLocation.getLongitude(), currentPacks.get(ch).getCenterLat(), currentPacks.get(ch).getCenterLon()));
		}
		sortByDistance();

		Log.i(TAG, "Billing -Setting up Play Billing");

		// Receives every purchase flow result. OK hands each purchase to processPurchase, a user
		// cancel is only logged, and any other code is logged as a warning.
		purchasesUpdatedListener = new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
				Log.i(TAG, "Billing - onPurchasesUpdated() response: " + billingResult.getResponseCode());
				int responseCode = billingResult.getResponseCode();
				switch (responseCode) {
					case BillingClient.BillingResponseCode.OK:
						for (Purchase purchase : purchases) {
							processPurchase(purchase);
						}
						break;
					case BillingClient.BillingResponseCode.USER_CANCELED:
						Log.i(TAG, "Billing - onPurchasesUpdated() - user cancelled the purchase flow - skipping");
						break;
					default:
						Log.w(TAG, "Billing - onPurchasesUpdated() got unknown resultCode: " + responseCode);
				}
			}
		};

		billingClient = BillingClient.newBuilder(this)
				.setListener(purchasesUpdatedListener)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.build();

		// Once setup is OK, starts two async queries in a row: product details for prices, and
		// owned in-app purchases for ownership. Their callbacks can run in either order.
		BillingClientStateListener stateListener = new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// The BillingClient is ready.
					Log.i(TAG, "Billing - The BillingClient is ready");
					// Begin purchase list query for Current Packs
					List<QueryProductDetailsParams.Product> queryProductDetailsParamList = new ArrayList<>();

					// Packs with an empty SKU are left out of the query, so they never receive a
					// price.
					for (int j = 0; j < currentPacks.size(); j++) {
						if (currentPacks.get(j).getSku().length() > 0) {
							queryProductDetailsParamList.add(QueryProductDetailsParams.Product.newBuilder()
									.setProductId(currentPacks.get(j).getSku())
									.setProductType(BillingClient.ProductType.INAPP)
									.build());
						}
					}

					QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
							.setProductList(queryProductDetailsParamList)
							.build();

					billingClient.queryProductDetailsAsync(
							queryProductDetailsParams,
							new ProductDetailsResponseListener() {
								@Override
								public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {

									Log.d(TAG, "Billing - onProductDetailsResponse");

									final List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
									// Stored before the response code is checked, so
									// launchPurchase sees whatever list the library returned, even
									// after a failed query.
									CurrentPackPurchaseActivity.this.productDetailsList = productDetailsList;
									int responseCode = billingResult.getResponseCode();
									if (responseCode == BillingClient.BillingResponseCode.OK) {
										if (productDetailsList != null) {
											for (ProductDetails productDetails : productDetailsList) {
												Log.d(TAG, "Billing - productDetails: " + productDetails.toString());
												for (int i = 0; i < currentPacks.size(); i++) {
													if (currentPacks.get(i).getSku().equalsIgnoreCase(productDetails.getProductId())) {
														// Only products with a one-time offer have a
														// formatted price; the break stops at the first pack
														// with that SKU, and the price is saved to the
														// database as well.
														if (productDetails.getOneTimePurchaseOfferDetails() != null) {
															String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
															currentPacks.get(i).setPrice(price);
															database.setPrice(currentPacks.get(i).getSku(), price);
														}
														break;
													}
												}
											}
										}
									}
								}
							});

						// Holds the time just before the purchases query, so elapsedTime in the
						// callback measures how long the query took.
						long deadline = System.currentTimeMillis();
					final List<Purchase> ownedPurchases = new ArrayList<>();

					// One-element slots in final arrays let the anonymous callback write results,
					// since captured locals must be effectively final.
					final int[] responseCodes = { BillingClient.BillingResponseCode.ERROR, //in-app responseCode
							BillingClient.BillingResponseCode.ERROR //sub responseCode
					};
					final boolean[] queried = { false, false};

					QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
							.setProductType(BillingClient.ProductType.INAPP)
							.build();

					// Query in-app purchases and update the owned state of the current packs
					billingClient.queryPurchasesAsync(
							queryPurchasesParams,
							new PurchasesResponseListener() {
								@Override
								public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
									responseCodes[0] = billingResult.getResponseCode();
									long elapsedTime = System.currentTimeMillis() - deadline;
									Log.i(TAG, "Querying INAPP purchases elapsed time: " + elapsedTime + "ms");
									Log.i(TAG, "Querying INAPP purchases result code: " + billingResult.getResponseCode() + " list.size: " + list.size());
									if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
										ownedPurchases.addAll(list);

										queried[0] = true;

										// The loop's owned and purchase-time writes are grouped in
										// one database transaction that is committed after the
										// loop.
										database.mBeginTransaction();

										for (int i = 0; i < currentPacks.size(); i++) {
											if (currentPacks.get(i).getSku().length() > 0) {
												// Each pack with a SKU starts as not owned in memory
												// and becomes owned only if some returned purchase
												// lists its SKU, ignoring case.
												currentPacks.get(i).setOwned(false);
												for (Purchase purchase : ownedPurchases) {
													for (String product : purchase.getProducts()) {
														if (product.equalsIgnoreCase(currentPacks.get(i).getSku())) {
															currentPacks.get(i).setOwned(true);
															long purchaseTime = purchase.getPurchaseTime();
															currentPacks.get(i).setPurchase_time(purchaseTime);
															database.setPurchaseTime(currentPacks.get(i).getSku(), purchaseTime);
															database.setOwned(currentPacks.get(i).getSku(), 1);
															// A zero or negative purchase time is stored but not
															// logged; positive values are epoch milliseconds,
															// printed in UTC.
															if (purchaseTime > 0) {
																DateTime date = new DateTime(purchaseTime).withZone(DateTimeZone.UTC);
																DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy hh:mm:ss");
																final String stringDate = formatter.print(date);
																Log.i(TAG, "Current pack purchased on " + stringDate);
																LOG.info("Current pack purchased on " + stringDate);
															}
															break;
														}
													}
												}
											}
										}
										database.mCommitTransaction();
										// The delayed refresh rebuilds currentPacks from the
										// database, so the database writes above, not these
										// in-memory flags, decide what is shown.
										updateUiWithDelay(1500);
									}
									else {
										Log.e(TAG, "Got an error response trying to query INAPP purchases. Error code:" + billingResult.getResponseCode());
									}

								}
							}
					);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		};

		billingClient.startConnection(stateListener);

		// Every keystroke in the search box triggers a full updateUi with the new text.
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateUi();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		Configuration.getInstance().setDebugMode(false);
		Configuration.getInstance().setDebugTileProviders(false);
		Configuration.getInstance().setUserAgentValue("sailgrib");
		// 90 * 1000L * 24 * 3600 = 7,776,000,000 ms, i.e. 90 days; the long literal 1000L keeps
		// the product from overflowing int.
		Configuration.getInstance().setExpirationOverrideDuration(90 * 1000L * 24 * 3600);

		String app_data_path = SailGribApp.getAppBasePath() + "/osmdroid/tiles";
		// A cache path saved in preferences overrides the default tiles folder under the app base
		// path.
		String osm_drodi_path = preferences.getString("osmdroid_cache_path", app_data_path);
		Configuration.getInstance().setOsmdroidTileCache(new File(osm_drodi_path));


		mapView = findViewById(R.id.currentlist_mapview);

		mapView.setMultiTouchControls(true);
		mapView.setClickable(false);
		mapView.setVisibility(View.VISIBLE);
		// Zoom is limited to levels 1 through 13, and the map starts at level 6.
		mapView.setMinZoomLevel(1);
		mapView.setMaxZoomLevel(13);
		mapView.setBuiltInZoomControls(true);
		mMaptileProviderBasic tileProvider = new mMaptileProviderBasic(SailGribApp.getAppContext(), TileSourceFactory.MAPNIK);
		mapView.setTileProvider(tileProvider);
		mapView.setTilesScaledToDpi(true);
		mapView.getTileProvider().clearTileCache();
		mapView.getController().setZoom(6);
		centerMapToCurrentLocation();

		// The delay gives the first list and overlay 1.5 seconds before being rebuilt from the
		// database.
		updateUiWithDelay(1500);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		selectedPosition = position;

		if (!currentPacks.get(position).isOwned()) {
			launchPurchase(selectedPosition);

		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Reloads the packs matching selectedSource and the current search text, recomputes centers
	 * and distances from userLocation, sorts them, and replaces both the list adapter and the map
	 * overlay. It reads searchEditText, userLocation, listView and mapView, so it must run only
	 * after onCreate has set them.
	 */
	public void updateUi() {
		// Empties the old list, which the current adapter was built from, before currentPacks is
		// pointed at a new query result.
		currentPacks.clear();
		searchText = searchEditText.getText().toString();
		currentPacks = database.getCurrentPacksLike(selectedSource, searchText, true);
		Log.i(TAG, "inactive current_packs count: " + currentPacks.size());
		LOG.info("inactive current_packs count: " + currentPacks.size());

		for (int ch = 0; ch < currentPacks.size(); ch++) {
			currentPacks.get(ch).setCenterLat((currentPacks.get(ch).getNorthlat() + currentPacks.get(ch).getSouthlat()) / 2);
			currentPacks.get(ch).setCenterLon((currentPacks.get(ch).getWestlong() + currentPacks.get(ch).getEastlong()) / 2);

			currentPacks.get(ch).setDistance(GeoMath.distance(userLocation.getLatitude(), userLocation.getLongitude(), currentPacks.get(ch).getCenterLat(), currentPacks.get(ch).getCenterLon()));
		}

		// Only this second query, without inactive packs, reaches the adapter and overlay; the
		// first query serves the inactive-included count in the log.
		currentPacks = database.getCurrentPacksLike(selectedSource, searchText, false);

		Log.i(TAG, "current_packs count without inactive ones: " + currentPacks.size());
		LOG.info("current_packs count without inactive ones: " + currentPacks.size());
		for (int ch = 0; ch < currentPacks.size(); ch++) {

			currentPacks.get(ch).setCenterLat((currentPacks.get(ch).getNorthlat() + currentPacks.get(ch).getSouthlat()) / 2);
			currentPacks.get(ch).setCenterLon((currentPacks.get(ch).getWestlong() + currentPacks.get(ch).getEastlong()) / 2);


			currentPacks.get(ch).setDistance(GeoMath.distance(userLocation.getLatitude(), userLocation.getLongitude(), currentPacks.get(ch).getCenterLat(), currentPacks.get(ch).getCenterLon()));
		}
		sortByDistance();
		adapter = new CurrentPackListAdapter(SailGribApp.getAppContext(), R.layout.currentpackitem, currentPacks);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		Log.i(TAG, "Refreshing customAdapter for current_packs, Count: " + currentPacks.size());

		// Removing every overlay before adding the new CurrentPackLimitOverlay stops outlines from
		// repeated refreshes from piling up.
		mapView.getOverlays().clear();

		limitOverlay = new CurrentPackLimitOverlay(this, currentPacks);
		mapView.getOverlays().add(limitOverlay);
		mapView.invalidate();

	}

	/**
	 * Runs updateUi after x milliseconds on the looper of the thread that calls this method.
	 */
	public void updateUiWithDelay(long x) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateUi();
			}
		}, x);
	}

	/**
	 * Shows a modal message with a single neutral OK button that just closes it, and logs the text
	 * to both loggers.
	 */
	public void showAlert(String alert) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(alert);
		builder.setNeutralButton(context.getString(R.string.in_app_billing_iab_error_Ok_button), null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		Log.i(TAG, "Showing alert dialog: " + alert);
		LOG.info("Showing alert dialog: " + alert);

	}

	public void showError(String message) {
		Log.e(TAG, message + "");
		LOG.error(message + "");
		// A message containing "-1005" is replaced with the user-cancelled text; any other message
		// is shown after the error title.
		if (message.contains("-1005")) {
			showAlert(context.getString(R.string.in_app_billing_iab_user_canceled_message));
		} else {
			showAlert(context.getString(R.string.in_app_billing_iab_error_title) + message);
		}
	}

	public void setPurchaseInProgress(boolean value) {
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

} //end Class CurrentPackPurchaseActivity
