/*
 * Owned purchases keyed by SKU, filled by IabHelper's inventory query; getPurchase returns null
 * for an SKU that is not owned.
 */
package com.gm.wzsgdcz.sdk.googleutil;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
