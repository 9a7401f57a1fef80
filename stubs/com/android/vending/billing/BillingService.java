/*
 * Stand-in for the store's In-app Billing service (version 3), in-process only. It sells the
 * products that its caller adds and keeps what is owned in memory. It answers unpaid: its buy
 * screen comes back cancelled and nothing is owned, unless a test's own call to setPaying(true)
 * lets purchases go through.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BillingService extends Service {
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;
    private static final String EXTRA_SKU = "sku";
    private static final String EXTRA_PAYLOAD = "payload";

    private static final Map<String, JSONObject> sProducts = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, JSONObject> sOwned = new LinkedHashMap<String, JSONObject>(); // by sku
    private static boolean sPaying = false;

    public static synchronized void addProduct(String sku, String title, String description, long priceMicros, String currencyCode) throws JSONException {
        sProducts.put(sku, new JSONObject()
                .put("productId", sku)
                .put("type", "inapp")
                .put("title", title)
                .put("description", description)
                .put("price", String.format(Locale.US, "%s %.2f", currencyCode, priceMicros / 1e6))
                .put("price_amount_micros", priceMicros)
                .put("price_currency_code", currencyCode));
    }

    public static synchronized void setPaying(boolean paying) {
        sPaying = paying;
    }

    /** Owns the product for the buyer when paying is on; null when the purchase does not go through. */
    private static synchronized JSONObject pay(String sku, String payload) throws JSONException {
        if (!sPaying || !sProducts.containsKey(sku) || sOwned.containsKey(sku)) {
            return null;
        }
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", payload)
                .put("purchaseToken", UUID.randomUUID().toString());
        sOwned.put(sku, purchase);
        return purchase;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && "inapp".equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                synchronized (BillingService.class) {
                    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                        if (sProducts.containsKey(sku)) {
                            details.add(sProducts.get(sku).toString());
                        }
                    }
                }
                Bundle bundle = response(RESPONSE_OK);
                bundle.putStringArrayList("DETAILS_LIST", details);
                return bundle;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                synchronized (BillingService.class) {
                    if (!sProducts.containsKey(sku)) {
                        return response(RESPONSE_ITEM_UNAVAILABLE);
                    }
                    if (sOwned.containsKey(sku)) {
                        return response(RESPONSE_ITEM_ALREADY_OWNED);
                    }
                }
                Intent buy = new Intent(BillingService.this, BuyActivity.class)
                        .putExtra(EXTRA_SKU, sku)
                        .putExtra(EXTRA_PAYLOAD, developerPayload);
                Bundle bundle = response(RESPONSE_OK);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT));
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<String>();
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                synchronized (BillingService.class) {
                    // The type and continuation token are ignored here: every owned item comes
                    // back in one bundle with no INAPP_CONTINUATION_TOKEN, whereas Google Play
                    // lists only the asked type and can page a long list.
                    for (Map.Entry<String, JSONObject> owned : sOwned.entrySet()) {
                        skus.add(owned.getKey());
                        data.add(owned.getValue().toString());
                        // Every signature is empty here, while Google Play signs each purchase's
                        // data with the app's key.
                        signatures.add("");
                    }
                }
                Bundle bundle = response(RESPONSE_OK);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return bundle;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (BillingService.class) {
                    for (Map.Entry<String, JSONObject> owned : sOwned.entrySet()) {
                        if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
                            sOwned.remove(owned.getKey());
                            return RESPONSE_OK;
                        }
                    }
                }
                return RESPONSE_ITEM_NOT_OWNED;
            }
        };
    }

    /** The store's buy screen: it answers at once, with the purchase or with a cancel. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            JSONObject purchase = null;
            try {
                purchase = pay(getIntent().getStringExtra(EXTRA_SKU), getIntent().getStringExtra(EXTRA_PAYLOAD));
            } catch (JSONException e) {
                // no purchase
            }
            // This screen shows nothing and answers in onCreate, where Google Play waits for the
            // user; with paying off every purchase comes back as a user cancel.
            if (purchase == null) {
                setResult(Activity.RESULT_CANCELED, new Intent().putExtras(response(RESPONSE_USER_CANCELED)));
            } else {
                setResult(Activity.RESULT_OK, new Intent().putExtras(response(RESPONSE_OK))
                        .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                        .putExtra("INAPP_DATA_SIGNATURE", ""));
            }
            finish();
        }
    }
}
