/*
 * Collects owned purchases keyed by sku, in the order they were added; a second purchase with the
 * same sku replaces the first and keeps its place. getAllPurchases returns a new list, so changing
 * it leaves the map untouched.
 */
package com.norlanex.senkiImperial.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that the store lists as owned, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }
}
