package jp.mivivia.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the listings of the asked-for products and the owned items.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** Null when the store has no such product. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** Null when the item is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        // Keyed by SKU, so a second listing with the same SKU replaces the first.
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        // Keyed by SKU, so one purchase per SKU is kept and the last one added wins.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
