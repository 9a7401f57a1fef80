/*
 * Parses the store's purchase JSON once, in its constructor: productId is required and its absence
 * throws JSONException, while a missing orderId or purchaseToken does not stop parsing.
 */
package jp.mivivia.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, parsed from the store's INAPP_PURCHASE_DATA JSON.
 */
public class Purchase {
    private final String mSku;
    private final String mOrderId;
    private final String mToken;

    Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mOrderId = o.optString("orderId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    /**
     * Package-private, because only IabHelper's consume call needs the token.
     */
    String getToken() {
        return mToken;
    }
}
