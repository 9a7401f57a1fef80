/*
 * Parses one product listing's JSON in its constructor; only productId is required, so a listing
 * without it throws JSONException and IabHelper's inventory query reports a bad response.
 */
package jp.mivivia.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing, parsed from one entry of the store's DETAILS_LIST.
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPriceCurrencyCode;
    private final String mPrice;
    /**
     * Price in millionths of the currency unit, so 1.99 is 1990000; optLong gives 0 when the field
     * is absent.
     */
    private final long mPriceAmountMicros;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPriceCurrencyCode = o.optString("price_currency_code");
        // Price text as the store formats it, ready for display.
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }
}
