/*
 * Keeps in-memory maps from SKU id to SkuDetails and to Purchase, filled by addSkuDetails and
 * addPurchase and read back through the lookup and listing methods. A purchase with several SKUs
 * is stored once under each of its ids.
 */
package com.valtarel.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory {

    /**
     * Maps each SKU id to the Purchase that contains it; several keys can point to the same
     * Purchase.
     */
    public Map purchaseMap;
    /**
     * Maps each SKU id to its SkuDetails; a later add for the same id replaces the earlier one.
     */
    public Map skuDetailsMap;

    public Inventory() {
        this.purchaseMap = new HashMap();
        this.skuDetailsMap = new HashMap();
    }

    public void addSkuDetails(SkuDetails d) {
        this.skuDetailsMap.put(d.getSku(), d);
    }

    /**
     * A purchase holding SKUs a and b ends up under both keys, replacing any purchase stored
     * earlier for those ids.
     */
    public void addPurchase(Purchase p) {
        Iterator skuIterator = p.getSkus().iterator();

        while(skuIterator.hasNext()) {
            String sku = (String)skuIterator.next();
            this.purchaseMap.put(sku, p);
        }

    }

    /**
     * Removes only the given key; other keys of the same multi-SKU purchase stay.
     */
    public void erasePurchase(String sku) {
        if(this.purchaseMap.containsKey(sku)) {
            this.purchaseMap.remove(sku);
        }

    }

    public SkuDetails getSkuDetails(String sku) {
        return (SkuDetails)this.skuDetailsMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return (Purchase)this.purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return this.purchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return this.skuDetailsMap.containsKey(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList(this.purchaseMap.keySet());
    }

    /**
     * Gathers the SKUs of every stored purchase value with no filtering; a purchase stored under
     * keys a and b is visited twice, giving [a, b, a, b].
     */
    public List<String> getAllOwnedSkus(String skuType) {
        ArrayList result = new ArrayList();
        Iterator purchaseIterator = this.purchaseMap.values().iterator();

        while(purchaseIterator.hasNext()) {
            Purchase purchase = (Purchase)purchaseIterator.next();
            Iterator skuIterator = purchase.getSkus().iterator();

            while(skuIterator.hasNext()) {
                String sku = (String)skuIterator.next();
                result.add(sku);
            }
        }

        return result;
    }
}
