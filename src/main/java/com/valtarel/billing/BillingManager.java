/*
 * Wraps a Google Play Billing client so one Activity can connect, load owned purchases, look up
 * product details, launch purchase flows, and acknowledge or consume purchases, with results
 * reported through BillingUpdatesListener. Every billing call is wrapped in a Runnable and passed
 * to connectThen or runWhenReady, so it runs only after the client reports a successful setup. The
 * connected flag tracks the link between calls and is cleared on disconnect. queryPurchases
 * gathers in-app and subscription purchases from two async queries and sends the merged list
 * through processPurchases and onPurchasesUpdated into handlePurchase, which fills the shared
 * purchases cache.
 */
package com.valtarel.billing;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Google Play Billing library.
 */
public class BillingManager implements PurchasesUpdatedListener {
    // Billing client, connection, cached data
    public final BillingClient billingClient;
    /**
     * Set true when the client is ready or setup succeeds, and false on disconnect; runWhenReady
     * trusts this flag instead of asking the client.
     */
    public boolean connected;

    // The Activity parent owning the billing manager
    public final Activity activity;

    // Listener to get the clients notified
    public final BillingUpdatesListener listener;

    /**
     * Shared log tag for every message written by this class.
     */
    public static final String TAG = "BillingManager";

    /**
     * Cache handed to listener.onPurchasesUpdated; handlePurchase appends to it, and only
     * processPurchases clears it.
     */
    public final List<Purchase> purchases = new ArrayList<>();

    /**
     * Purchase tokens already handed to consumeAsync; created on first use and never emptied, so
     * each token is consumed at most once per manager.
     */
    public Set pendingConsumeTokens;

    /**
     * SKU ids keyed by product type (INAPP or SUBS), filled once by the static block and shared by
     * all instances.
     */
    public static final HashMap<String, List<String>> skuLists = new HashMap<>();

    /**
     * Builds the client with this object as purchase listener and pending one-time purchases
     * enabled, then starts connecting at once.
     */
    public BillingManager(Activity activity, final BillingUpdatesListener klistener) {
        this.activity = activity;
        this.listener = klistener;
        billingClient = BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        // Runs only after a successful setup; if setup fails, the listener is never told and no
        // inventory is loaded.
        connectThen(new Runnable() {
            public void run() {
                // The listener is told setup is done before any purchases are loaded, so it cannot
                // assume the cache is filled yet.
                listener.onBillingClientSetupFinished();

                Log.d(TAG, "Billing - Setup successful. Querying inventory.");

                // Starts the two-query purchase load, which ends in listener.onPurchasesUpdated
                // when the queries succeed.
                queryPurchases();

                // Asks for the details of one subscription product, "premium_3m"; the result is
                // only logged, not stored or passed on.
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("premium_3m")
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build());

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                        // Returns early on a missing result or a missing list, so nothing is
                        // logged in those cases.
                        if (billingResult == null || queryProductDetailsResult == null) {
                            return;
                        }
                        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                        if (productDetailsList == null) {
                            return;
                        }
                        for (ProductDetails productDetails : productDetailsList) {
                            Log.d(TAG, "Billing - productDetails: " + productDetails.toString());
                        }
                    }
                });               

            }
        });
    }

    static {
        // Arrays.asList gives fixed-size lists, so callers of getSkus cannot add or remove
        // entries.
        skuLists.put(BillingClient.ProductType.INAPP, Arrays.asList(SailGribApp.getInappSkus()));
        skuLists.put(BillingClient.ProductType.SUBS, Arrays.asList(SailGribApp.getSubSkus()));
    }

    /**
     * Acknowledges a purchased, not yet acknowledged purchase
     *
     * @param purchase The purchase to acknowledge
     */
    public void acknowledgePurchase(Purchase purchase) {
        // Skips purchases that are pending or already acknowledged; the reply is only logged,
        // whatever its response code.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    Log.d(TAG, "Purchase acknowledged");
                }
            };
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.</p>
     */
    public boolean areSubscriptionsSupported() {
        // Calls the client directly without connecting first, so the answer depends on whether the
        // client is connected at that moment.
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) Log.w(TAG, "Billing - areSubscriptionsSupported() got an error response: " + billingResult);

        // Any code other than OK, including a disconnected service, counts as not supported.
        return (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
    }

    /**
     * Launch the billing flow, which will prompt the user for payment and allow them to approve the purchase within the
     * storefront.
     *
     * @param productDetails The {@link ProductDetails} object used to create the {@link BillingFlowParams.ProductDetailsParams}.
     */
    public void startPurchaseFlow(final ProductDetails productDetails) {
        // Uses connectThen, so if the client is already ready the flow opens at once; otherwise it
        // opens only after setup succeeds.
        connectThen(new Runnable() {
            public void run() {            
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);
                
                // Subscriptions need an offer token; without any offer the flow is dropped after
                // logging, and the caller gets no callback.
                if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    if (productDetails.getSubscriptionOfferDetails() == null || productDetails.getSubscriptionOfferDetails().isEmpty()) {
                        Log.e(TAG, "Billing - No subscription offers available for product: " + productDetails.getProductId());
                        return;
                    }
                    // Use the first available subscription offer
                    String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                    // Always takes the offer at index 0, so with several base plans or offers the
                    // first one listed is bought.
                    productDetailsParamsBuilder.setOfferToken(offerToken);
                    Log.d(TAG, "Billing - Using offer token: " + offerToken);
                }
                
                productDetailsParamsList.add(productDetailsParamsBuilder.build());

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // The user's choice is not returned here; it arrives later in onPurchasesUpdated,
                // because this object is the client's purchase listener.
                BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);
                Log.d(TAG, "Billing - launchBillingFlow result: " + responseCode.getResponseCode());
            }
        });
    }

    /**
     * Start a purchase flow. The replacement arguments are only reported in the log.
     *
     * @param productDetails  The {@link ProductDetails} object used to create the {@link BillingFlowParams.ProductDetailsParams}.
     * @param replacementSkuProductId The SKU to replace.
     * @param replacementMode The replacement mode.
     */
    public void startPurchaseFlow(final ProductDetails productDetails, final String replacementSkuProductId, final String replacementMode) {
        // Uses runWhenReady and the connected flag, unlike the overload above, which uses
        // connectThen.
        runWhenReady(new Runnable() {
            public void run() {
                Log.d(TAG, "Billing - Launching in-app purchase flow. Replace old SKU? " + (replacementSkuProductId != null));
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);

                if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    // Unlike the single-argument overload, a subscription with no offers still
                    // goes ahead, with no offer token set.
                    if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                        productDetailsParamsBuilder.setOfferToken(offerToken);
                    }
                }

                productDetailsParamsList.add(productDetailsParamsBuilder.build());


                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // The result of launchBillingFlow is dropped; the outcome comes only through
                // onPurchasesUpdated.
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        });

    }

    /**
     * Handle a purchase: acknowledge it if it is purchased and not yet acknowledged,
     * then add it to the cached purchases.
     */
    public final void handlePurchase(Purchase purchase) {
        // Does the same acknowledgement check as acknowledgePurchase, inline; the reply is only
        // logged.
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                Log.d(TAG, "Billing - Purchase acknowledged");
            }
        };

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
            }
        }

        Log.d(TAG, "Billing - Got a purchase: " + purchase);

        // Every purchase is appended, including pending ones, so calling this twice for the same
        // purchase without a clear stores it twice.
        purchases.add(purchase);
    }


    /**
     * Marks the token before the consume is sent, so a second call for the same token returns at
     * once even if the first consume failed.
     */
    public void consumeAsync(final String purchaseToken) {
        // If we've already scheduled to consume this token - no action is needed
        if (pendingConsumeTokens == null) {
            // A null set here is the first call, so there is nothing to check for duplicates and
            // the token is simply added.
            pendingConsumeTokens = new HashSet();
        } else if (pendingConsumeTokens.contains(purchaseToken)) {
            Log.i(TAG, "Billing - Token was already scheduled to be consumed - skipping...");
            return;
        }
        pendingConsumeTokens.add(purchaseToken);

        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            public void onConsumeResponse(@NonNull BillingResult responseCode, String purchaseToken) {
                // The token passed to the listener is the one from the billing reply, and the raw
                // response code is forwarded whatever its value.
                listener.onConsumeFinished(purchaseToken, responseCode.getResponseCode());
            }
        };

        // The consume runs once the client is ready; if setup fails, the token stays in the set
        // and the listener is never called.
        runWhenReady(
            new Runnable() {
                public void run() {        
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                    billingClient.consumeAsync(consumeParams, consumeListener);
                }
            }
        );
    }

    /**
     * Clean up the billing manager (remove connection)
     */
    public void destroy() {
        // Only IllegalArgumentException is caught and logged; other exceptions from endConnection
        // reach the caller.
        try {
            billingClient.endConnection();
        } catch (IllegalArgumentException exception) {
            Log.e(TAG, " " + exception.getMessage());
        }
    }

    /**
     * Returns the live cache, so callers see later updates and any changes they make reach the
     * manager.
     */
    public List<Purchase> getPurchases() {
        return this.purchases;
    }

    /**
     * Returns null for any type other than the two keys put in by the static block.
     */
    public List<String> getSkus(String skuType) {
            return skuLists.get(skuType);
        }


    /**
     * Called with the merged results of queryPurchases; the raw List parameter holds Purchase
     * objects from the query callbacks.
     */
    public final void processPurchases(int queryResponseCode, List purchases) {
        // Nothing to process without a client or with a failed query
        if (billingClient == null || queryResponseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + queryResponseCode + ") was bad - quitting");
            return;
        }

        // Clearing first makes the cache match exactly what the query returned instead of adding
        // to earlier results.
        Log.d(TAG, "Query inventory was successful. List<Purchase> size" + purchases.size());
        // Update the UI and purchases inventory with new list of purchases
        this.purchases.clear();

        // Passes a freshly built BillingResult rather than the query's own result; only if its
        // response code is OK does onPurchasesUpdated re-handle the list and notify the listener.
        BillingResult billingResult = BillingResult.newBuilder().build();
        onPurchasesUpdated(billingResult, purchases);
    }

    /**
     * Connect the Billing Client and run a block of code
     *
     * @param executeOnSuccess Run this block of code once the connection to BillingClient is established
     */
    public final void connectThen(final Runnable executeOnSuccess) {
        // When already ready, the block runs at once on the caller's thread; otherwise it runs
        // later in the setup callback.
        if (this.billingClient.isReady()) {
            connected = true;
            if (executeOnSuccess != null) executeOnSuccess.run();
        } else this.billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingServiceDisconnected() {
                // Only clears the flag; nothing reconnects here, and the next runWhenReady call
                // will connect again.
                connected = false;
                Log.w(TAG, "Billing - onBillingServiceDisconnected()");
            }

            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // On any code other than OK the block is never run and the caller is not told, so
                // queued work is dropped.
                if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    Log.i(TAG, "Billing - onBillingSetupFinished() response: " + billingResult.getResponseCode());
                    if (executeOnSuccess != null) executeOnSuccess.run();
                } else Log.w(TAG, "Billing - onBillingSetupFinished() error code: " + billingResult.getResponseCode());

            }
        });
    }

    /**
     * Run a block of code right away if connected, otherwise connect first
     *
     * @param executeWhenFinished Runnable to execute when Billing Client is ready
     */
    public final void runWhenReady(final Runnable executeWhenFinished) {
        // If connected is stale (true while the client has dropped), the block runs against a
        // disconnected client instead of reconnecting.
        if (this.connected) executeWhenFinished.run();
        else this.connectThen(executeWhenFinished);
    }

    /**
     * Interface to be implemented by the parent activity
     */
    public interface BillingUpdatesListener {
        /**
         * On Billing Client setup
         */
        void onBillingClientSetupFinished();

        /**
         * On Purchase Update
         *
         * @param purchases - List of purchases
         */
        void onPurchasesUpdated(List<Purchase> purchases);

        /**
         * Receives the consumed purchase token and the raw billing response code from
         * consumeAsync.
         */
        void onConsumeFinished(String token, int result);
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases() {
        // Both queries are sent back to back; their callbacks may arrive in either order, so
        // results are gathered in shared arrays.
        runWhenReady(new Runnable() {
            public void run() {
                // query all the purchases we have, both in-app and subscription type
                final List<Purchase> purchasesResults = new ArrayList<>();

                // Arrays let the anonymous listeners write values that the enclosing method's
                // effectively-final locals could not hold; index 0 is INAPP and index 1 is SUBS.
                int[] responseCodes = new int[]{BillingClient.BillingResponseCode.ERROR, BillingClient.BillingResponseCode.ERROR};
                // Completion flags: a slot is set to 1 only after its query returns OK, and the
                // merged list is passed on once both are 1, or once INAPP is 1 when subscriptions
                // are unsupported.
                final int[] querySkuChecks = new int[]{0, 0};

                // check for subscription support
                boolean subSupported = areSubscriptionsSupported();

                // Query the purchases for inapp
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                billingClient.queryPurchasesAsync(
                        queryPurchasesParams,
                        new PurchasesResponseListener() {
                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List purchasesList) {
                                responseCodes[0] = billingResult.getResponseCode();
                                long now = System.currentTimeMillis();
                                Log.i(TAG, "Querying INAPP purchases elapsed time: " + (System.currentTimeMillis() - now) + "ms");
                                Log.i(TAG, "Querying INAPP purchases result code: " + billingResult.getResponseCode() + " list.size: " + purchasesList.size());
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    purchasesResults.addAll(purchasesList);
                                    querySkuChecks[0] = 1;
                                    // Example: with subscriptions supported, if INAPP returns
                                    // first, querySkuChecks is {1,0} and this waits; the SUBS
                                    // callback then sees index 0 equal to 1 and sends the merged
                                    // list.
                                    if (querySkuChecks[1] == 1 || !subSupported)
                                        processPurchases(responseCodes[0], purchasesResults);
                                } else
                                    Log.e(TAG, "Got an error response trying to query INAPP purchases. Error code:" + billingResult.getResponseCode());
                            }
                        }
                );

                // When subscriptions are unsupported, no second query runs and the INAPP callback
                // alone finishes the load.
                if (subSupported) {
                    // Query the purchases for subscriptions
                    QueryPurchasesParams queryPurchasesParamsSubs = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build();
                    billingClient.queryPurchasesAsync(
                            queryPurchasesParamsSubs,
                            new PurchasesResponseListener() {
                                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List list) {
                                    responseCodes[1] = billingResult.getResponseCode();
                                    long now = System.currentTimeMillis();
                                    Log.i(TAG, "Querying SUBS purchases elapsed time: " + (System.currentTimeMillis() - now) + "ms");
                                    Log.i(TAG, "Querying SUBS purchases result code: " + billingResult.getResponseCode() + " list.size: " + list.size());
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        purchasesResults.addAll(list);
                                        // An error response leaves the flag at 0, so
                                        // processPurchases is not called from this branch.
                                        querySkuChecks[1] = 1;
                                        // if we have both lists of both skutype => notify
                                        if (querySkuChecks[0] == 1)
                                            processPurchases(responseCodes[1], purchasesResults);
                                    } else
                                        Log.e(TAG, "Got an error response trying to query subscription purchases. Error code:" + billingResult.getResponseCode());
                                }
                            }
                    );
                }
            }
                });
                    }

    /**
     * Notifies when a purchase is updated
     *
     * @param billingResult Response code of the transaction
     * @param purchases     List of new purchases
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Reached both from the client after a purchase flow and from processPurchases with a
        // locally built result.
        Log.i(TAG, "Billing - onPurchasesUpdated() response: " + billingResult.getResponseCode());
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                // Each purchase is acknowledged if needed and appended to the cache; the listener
                // then gets the whole cache, not just the new items.
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
                listener.onPurchasesUpdated(this.purchases);
                break;
            // A cancelled flow changes nothing and does not notify the listener.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "Billing - onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                break;
            default:
                Log.w(TAG, "Billing - onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
        }
    }

    /**
     * Builds one product entry per id, all of the same type, and forwards the raw result to the
     * caller's listener; inside this method, listener means the parameter, not the field.
     */
    public void queryProductDetailsAsync(final String productType, final List<String> productIds, final ProductDetailsResponseListener listener) {
        Log.i(TAG, "Billing - queryProductDetailsAsync called");
        connectThen(new Runnable() {
            public void run() {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String productId : productIds) {
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(productType)
                                    .build());
                }
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                        // The list is read before forwarding, so the caller is notified even when
                        // the list or result turns out to be null.
                        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                        listener.onProductDetailsResponse(billingResult, queryProductDetailsResult);
                        if (billingResult == null || productDetailsList == null) {
                            return;
                        }
                        for (ProductDetails productDetails : productDetailsList) {
                            Log.d(TAG, "Billing - productDetails: " + productDetails.toString());
                        }
                    }
                });               
            }
        });
    }

    /**
     * Method to query for product details
     * @param queryProductDetailsParams The {@link QueryProductDetailsParams} object to perform the query
     * @param listener The listener to call with the results
     */
    public void queryProductDetailsAsync(final QueryProductDetailsParams queryProductDetailsParams, final ProductDetailsResponseListener listener) {
        Log.i(TAG, "Billing - queryProductDetailsAsync called with QueryProductDetailsParams");
        connectThen(new Runnable() {
            public void run() {
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
            }
    });
}    

   
}
