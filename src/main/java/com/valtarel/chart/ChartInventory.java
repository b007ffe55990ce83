/*
 * Loads the offline chart list from DB_offline_charts, then reconciles it with Google Play
 * Billing. The constructor builds a BillingClient whose purchases-updated listener writes each
 * delivered batch of purchases to the inventory file, and starts a connection. Once setup reports
 * OK, two asynchronous queries follow: product details, which copy each chart's formatted price
 * into memory and the database, and in-app purchases, which reset and then set each chart's owned
 * flag and purchase time inside one database transaction. All of these callbacks run after the
 * constructor returns, so until they fire offlineCharts holds only what the database returned.
 */
package com.valtarel.chart;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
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
import com.valtarel.billing.Inventory;
import com.valtarel.paid.SailGribApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChartInventory {
	public static final String TAG = ChartInventory.class.getSimpleName();
	public static Logger LOG = Logger.getLogger(ChartInventory.class);

	public Context context;
	public boolean enabled = false;
	/**
	 * Raw list whose elements are OfflineChart objects, hence the casts wherever an element is
	 * read.
	 */
	public ArrayList offlineCharts;
	public DB_offline_charts offlineChartsDb;
	/**
	 * Registered on the BillingClient below, so it receives purchase updates delivered while the
	 * client is in use.
	 */
	public PurchasesUpdatedListener purchasesListener;
	
	public ChartInventory(boolean enable) {

		this.context = SailGribApp.getAppContext();
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// Integer.parseInt throws NumberFormatException if the stored string is not an integer;
    	// the "0" default covers a missing key.
    	int sailgrib_free_paid = Integer.parseInt(prefs.getString("sailgrib_free_paid", "0"));
		
		// The chart list is loaded before billing setup so both query callbacks can match product
		// IDs against it.
		offlineChartsDb = new DB_offline_charts(enable);
		offlineCharts = offlineChartsDb.getOfflineCharts("");

        // ---------------------------
        // Purchases listener
        // ---------------------------
		
        Log.i(TAG,"Billing - Setting up Play Billing");

        purchasesListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult_test,
                                           List<Purchase> purchases) {

                // process the new purchases
                if (purchases == null) {
                    return;
                } else {

                    // write purchases to the inventory file
                    InventoryFile inventoryFile = new InventoryFile();
                    // The Inventory holds only the purchases in this callback; an IOException on
                    // writing is logged and the update is not retried.
                    Inventory i = new Inventory();
                    for (Purchase purchase : purchases) {
                        i.addPurchase(purchase);
                    }
                    try {
                        inventoryFile.writeInventoryFile(i);
                        Log.i(TAG, "Inventory file written");
                        LOG.info("Inventory file written");
                    } catch (IOException e) {
                        Log.e(TAG, "" + e.getMessage());
                    }
                }
            }
        };

        // ---------------------------
        // BillingClient setup
        // ---------------------------
        // BillingClient
        BillingClient billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();

        // Establish connection to billing client
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup result continues; any other result leaves prices and ownership
                // as the database supplied them.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready.
                    Log.i(TAG,"Billing - The BillingClient is ready");

                    // first prepare the list of skus
                    ArrayList<String> skuList = new ArrayList<>();
                    // Charts with an empty SKU are left out of the product query; getSku() must
                    // return a non-null string here.
                    for (int i = 0; i < offlineCharts.size(); i++) {
                        if (((OfflineChart)offlineCharts.get(i)).getSku().length() > 0) {
                            skuList.add(((OfflineChart)offlineCharts.get(i)).getSku());
                        }
                    }

                    // then we query the products
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    // Each SKU is requested as an INAPP, one-time product.
                    for (String productId : skuList) {
                        productList.add(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build());
                    }

                    // Query product details
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();

                    // The response arrives later on a callback; the purchase query below is issued
                    // without waiting for it.
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult_test,
                                                             QueryProductDetailsResult queryProductDetailsResult) {

                            Log.d(TAG,"Billing - onProductDetailsResponse");

                            List<ProductDetails> productDetailsList = null;
                            // A null result object leaves productDetailsList null, which the next
                            // test treats as nothing to update.
                            if (queryProductDetailsResult != null)
                                productDetailsList = queryProductDetailsResult.getProductDetailsList(); // get the list of offline charts from the response to the product query

                            if((billingResult_test== null)
                                    || (productDetailsList == null)){
                                // No product details: nothing to update
                            } else {
                                Log.d(TAG,"Billing - productDetailsList size is " + productDetailsList.size());

                                // For each returned product, the first chart whose SKU matches the
                                // product ID ignoring case is updated, e.g. product "chart_x"
                                // matches SKU "CHART_X"; the break stops at that first match, so a
                                // later chart with the same SKU keeps its old price.
                                for (ProductDetails pd_test : productDetailsList) {
                                    // go through our offline chart list and fill with price
                                    for (int i=0; i < offlineCharts.size(); i++) {
                                        if (((OfflineChart)offlineCharts.get(i)).getSku().equalsIgnoreCase(pd_test.getProductId())) {
                                            // use the formatted price of the one time purchase offer
                                            ProductDetails.OneTimePurchaseOfferDetails otpod = pd_test.getOneTimePurchaseOfferDetails();
                                            // A product without one-time offer details leaves the
                                            // chart's price unchanged but still ends the search
                                            // through the chart list.
                                            if (otpod != null) {
                                                ((OfflineChart) offlineCharts.get(i)).setPrice(otpod.getFormattedPrice());
                                                // Update the db_offline_charts table
                                                offlineChartsDb.setPrice(((OfflineChart) offlineCharts.get(i)).getSku(), otpod.getFormattedPrice());
                                            }
                                            break;
                                        }
                                    }
                                } // end go through all products
                            }
                        }

                    }); // end product details query

                    // -------------------------------------------
                    // Purchase history
                    // -------------------------------------------

                    // ---------------------------
                    // Now look for this sku in the purchase history
                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();

                    // This query runs without waiting for the product details response, so the two
                    // callbacks can complete in either order; they update different fields (price
                    // versus owned and purchase time).
                    billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult,
                                                             List<Purchase> list) {
                            long startTime = System.currentTimeMillis();
                            Log.i(TAG, "Querying INAPP purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                            Log.i(TAG, "Querying INAPP purchases result code: " + billingResult.getResponseCode() + " list.size: " + list.size());

                            // Nothing is touched unless the response is OK, so the transaction is
                            // only started on this path.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                // Start the db transaction
                                offlineChartsDb.mBeginTransaction();
                                // Proceed only for non empty charts
                                for (int i=0; i < offlineCharts.size(); i++) {
                                    // The in-memory owned flag is reset to false for each chart
                                    // with a SKU, so a chart absent from the returned purchases
                                    // ends up not owned in memory; the database flag is only ever
                                    // set to 1 here, never cleared.
                                    if (((OfflineChart)offlineCharts.get(i)).getSku().length() > 0) {
                                        // Reset the owned flag before looking at the purchases
                                        ((OfflineChart)offlineCharts.get(i)).setOwned(false);

                                        // Look into the list of purchases
                                        for (Purchase purchase: list) {
                                            // Only completed purchases grant ownership
                                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                                continue;
                                            }
                                            // A purchase can list several products; each one is
                                            // compared with the chart's SKU ignoring case.
                                            for (String sku_test: purchase.getProducts()) {
                                                if (sku_test.equalsIgnoreCase(((OfflineChart) offlineCharts.get(i)).getSku())) {
                                                    // OK, this chart has been purchased already
                                                    ((OfflineChart) offlineCharts.get(i)).setOwned(true);
                                                    // Purchase time is in milliseconds since the epoch
                                                    // and is stored both on the chart and in the
                                                    // database.
                                                    long purchaseTime = purchase.getPurchaseTime();
                                                    ((OfflineChart) offlineCharts.get(i)).setPurchase_time(purchaseTime);

                                                    // update the db_offline_charts with the purchase time
                                                    offlineChartsDb.setPurchaseTime(((OfflineChart) offlineCharts.get(i)).getSku(), purchaseTime);
                                                    offlineChartsDb.setOwned(((OfflineChart) offlineCharts.get(i)).getSku(), 1);
                                                    // The log line is only produced for a positive time,
                                                    // which is printed in UTC; a time of 0 is still
                                                    // stored but not logged.
                                                    if (purchaseTime > 0) {
                                                        DateTime dt = new DateTime(purchaseTime).withZone(DateTimeZone.UTC);
                                                        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy hh:mm:ss");
                                                        String purchase_time_string = fmt.print(dt);
                                                        Log.i(TAG, "Billing - Chart " + ((OfflineChart) offlineCharts.get(i)).getSku() + " purchased on " + purchase_time_string);
                                                    }
                                                    // The break leaves only the loop over this
                                                    // purchase's products; later matching purchases are
                                                    // still examined and overwrite the purchase time.
                                                    break;
                                                } // end if purchase is found
                                            } // end for all products in a purchase
                                        } // end for all purchases
                                    }
                                }
                                // Commit the transaction
                                offlineChartsDb.mCommitTransaction();
                                Log.i(TAG, "Billing - db_offline_charts updated for owned charts");
                            }
                            else {
                                // On an error response, both memory and database keep their
                                // earlier ownership values.
                                Log.e(TAG,"Got an error response trying to query INAPP purchases. Error code:" + billingResult.getResponseCode());
                            }
                        }
                    });

                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
	}

}
