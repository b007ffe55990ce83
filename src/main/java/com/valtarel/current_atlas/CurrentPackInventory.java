/*
 * Loads the current packs from DB_Current_atlas and syncs them with Google Play Billing, doing all
 * of this from the constructor. After the BillingClient connects with an OK result, two
 * asynchronous queries start on the shared currentPacks list. The first asks for product details
 * for every pack with a non-empty SKU and writes each formatted one-time price into the pack
 * object and the database. The second asks for INAPP purchases and, inside one database
 * transaction, marks each pack found in a PURCHASED purchase as owned, together with its purchase
 * time. Separately, the PurchasesUpdatedListener writes every purchase list it receives to an
 * inventory file. Because the callbacks run later, the object's state keeps changing after the
 * constructor returns.
 */
package com.valtarel.current_atlas;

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
import com.valtarel.chart.InventoryFile;
import com.valtarel.paid.SailGribApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

// Queries Google Play Billing for current pack prices and purchases and stores them in the current atlas database

public class CurrentPackInventory {
    /**
     * TAG is the tag for android.util.Log; LOG sends the same kind of events through log4j.
     */
    public static final String TAG = "CurrentPackInventory";
    public Context context;
    public static Logger LOG = Logger.getLogger(CurrentPackInventory.class);
    /**
     * Raw list of CurrentPack objects, filled once in the constructor and then updated by both
     * billing callbacks.
     */
    public ArrayList currentPacks;
    public DB_Current_atlas db;
    public PurchasesUpdatedListener purchasesListener;
    public boolean setupDone = false;
    /**
     * replace is only passed on to the DB_Current_atlas constructor.
     */
    public CurrentPackInventory(boolean replace) {

        context = SailGribApp.getAppContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A non-numeric stored value makes Integer.parseInt throw here, before billing is set up.
        final int freePaidState = Integer.parseInt(prefs.getString("sailgrib_free_paid",
                "0"));

        db = new DB_Current_atlas(replace);
        // The packs are read once; packs added to the database later are not seen by these
        // callbacks.
        currentPacks = db.getCurrentPacksLike("", "", false);
        Log.i(TAG, "Billing -Setting up Play Billing");
        purchasesListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // A null list is ignored. Otherwise every purchase given, whatever its state, is
                // added to a new Inventory that is written to the inventory file.
                if (purchases == null) {
                    return;
                }
                InventoryFile inventoryFile = new InventoryFile();
                Inventory inventory = new Inventory();
                for (Purchase p : purchases){
                    inventory.addPurchase(p);
                }
                try {
                    inventoryFile.writeInventoryFile(inventory);
                    Log.i(TAG, "Inventory file written");
                    LOG.info("Inventory file written");
                } catch (IOException exc) {
                    // Concatenating with an empty string turns a null exception message into the
                    // text "null". A write failure is only logged and is not rethrown.
                    Log.e(TAG, exc.getMessage() + "");
                }
            }

        };
        // The listener receives purchase updates, and pending purchases are enabled for one-time
        // products as the billing library requires.
        BillingClient billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged, and this class does not try to reconnect.
                LOG.info("Billing - The BillingClient got disconnected.");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // On any response code other than OK, neither prices nor purchases are queried.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    LOG.info("Billing - The BillingClient is ready.");
                    // Get prices of all products
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    // Packs with an empty SKU have no store product, so they are not part of the
                    // request; a null SKU would throw here.
                    for (int i=0; i<currentPacks.size() ; i++) {
                        if (((CurrentPack) currentPacks.get(i)).getSku().length() > 0) {
                            productList.add(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(((CurrentPack) currentPacks.get(i)).getSku())
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build()
                            );
                        }
                    }
                    // One request covers every collected product id.
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();

                    // Both this query and the purchases query below are asynchronous and have no
                    // set order between them; both update objects in currentPacks.
                    billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                public void onProductDetailsResponse(
                                        BillingResult billingResult,
                                        QueryProductDetailsResult queryDetails) {
                                    Log.d(TAG, "Billing - onProductDetailsResponse");
                                    List<ProductDetails> productDetailsList = queryDetails.getProductDetailsList();
                                    // Process the result.
                                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                                        Log.d(TAG, "Billing - productDetailsList size is "+productDetailsList.size());
                                        for (ProductDetails pd : productDetailsList){
                                            for (int i=0; i<currentPacks.size() ; i++) {
                                                // Matching ignores case, and the break stops at the
                                                // first pack with that SKU, so a duplicate SKU gets
                                                // the price only on its first pack.
                                                if (((CurrentPack) currentPacks.get(i)).getSku().equalsIgnoreCase(pd.getProductId())) {
                                                    // Gets the formatted One Time Purchase Offer Details
                                                    if (!(pd.getOneTimePurchaseOfferDetails() == null)) {
                                                        String one_time_price = pd.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                                        ((CurrentPack) (currentPacks.get(i))).setPrice(one_time_price);
                                                        db.setPrice(((CurrentPack) currentPacks.get(i)).getSku(), one_time_price);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                    );
                    // Start time used only to log how long the purchases query took.
                    long startTIme = System.currentTimeMillis();
                    List<Purchase> purchasesList = new ArrayList<>();
                    // Query inapp purchases
                    final int[] BillingResponseCodes = {6, 6};
                    // Set to 1 once the purchases query has succeeded.
                    final int[] purchaseQueryDone = {0, 0};
                    final int RESPONSE_CODE = 0;
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();

                    billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                        // The billing library makes the purchases list available through onQueryPurchasesResponse
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            BillingResponseCodes[RESPONSE_CODE] = billingResult.getResponseCode();
                            long elapsedTime = System.currentTimeMillis() - startTIme;
                            Log.i(TAG, "Querying INAPP purchases elapsed time: " + elapsedTime + "ms");
                            Log.i(TAG, "Querying INAPP purchases result code: " + billingResult.getResponseCode()
                                    + " list.size: " + purchases.size());
                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                                purchasesList.addAll(purchases);
                                purchaseQueryDone[0] = 1;
                                // update the database with owned currents
                                Log.i(TAG, "Billing - db_offline_charts updated for owned currents");
                                // Every owned flag and purchase time below is written inside one
                                // transaction, which is committed after the loop.
                                db.mBeginTransaction();
                                for (int i = 0; i < currentPacks.size(); i++) {
                                    if (((CurrentPack) currentPacks.get(i)).getSku().length() > 0) {
                                        // The in-memory owned flag is reset first, so a pack with
                                        // no matching purchase ends up false on the object.
                                        boolean owned = false;
                                        ((CurrentPack) (currentPacks.get(i))).setOwned(owned);

                                        for (Purchase p : purchasesList){
                                            // Pending or otherwise unfinished purchases are
                                            // skipped, so only PURCHASED ones count as ownership.
                                            if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                                continue;
                                            }
                                            List<String> skus = p.getProducts();
                                            for (String sku: skus) {
                                                // For example, a purchase with products ["packa"]
                                                // matches a pack with SKU "PACKA", which then gets
                                                // owned = 1 and the purchase's time in the database.
                                                if (sku.equalsIgnoreCase(((CurrentPack) currentPacks.get(i)).getSku())) {
                                                    owned = true;
                                                    ((CurrentPack) (currentPacks.get(i))).setOwned(owned);
                                                    long li_purchaseTime = p.getPurchaseTime();
                                                    ((CurrentPack) (currentPacks.get(i))).setPurchase_time(li_purchaseTime);
                                                    db.setOwned(((CurrentPack) currentPacks.get(i)).getSku(), 1);
                                                    db.setPurchaseTime(((CurrentPack) currentPacks.get(i)).getSku(), li_purchaseTime);
                                                    // The date is logged only for a positive time, in
                                                    // UTC, using the 12-hour "hh" pattern, which has no
                                                    // AM/PM marker.
                                                    if (li_purchaseTime > 0) {
                                                        DateTime dt_date = new DateTime(li_purchaseTime).withZone(DateTimeZone.UTC);
                                                        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy hh:mm:ss");
                                                        String str_date = fmt.print(dt_date);
                                                        Log.i(TAG, "Billing - Current pack " + ((CurrentPack) currentPacks.get(i)).getSku() + " purchased on " + str_date);
                                                    }
                                                    // The break leaves only the product loop, so later
                                                    // purchases are still checked, and a later purchase
                                                    // of the same SKU overwrites the stored time.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                db.mCommitTransaction();
                                Log.i(TAG, "Billing - db_current_atlas updated for owned current packs");
                                // debugging: print the packs owned inside db
                                ArrayList<String> ownedCurrentPacks = db.getFreeAndBoughtPacks();
                                for (int i = 0; i < ownedCurrentPacks.size(); i++) {
                                    Log.i(TAG, "Billing - ownedCurrentPack: " + ownedCurrentPacks.get(i));
                                }

                            } else {
                                // On an error code the database and the owned flags are left
                                // unchanged.
                                Log.e(TAG, "Got an error response trying to query INAPP purchases. Error code:" + billingResult.getResponseCode());
                            }
                        }
                    });

                }
            } //onBillingSetupFinished
        });
    }//constructor
} //class
