/*
 * Wraps the store's In-app Billing service for items of type inapp. startSetup must run first: it
 * binds the service and keeps the binder in mService, which the other calls then use.
 * launchPurchaseFlow opens the buy screen and keeps its request code and listener, so
 * handleActivityResult, called from the activity's onActivityResult, can match the answer and hand
 * a parsed Purchase to that listener once. queryInventoryAsync and consumeAsync make their service
 * calls on a new thread and post the result back through a Handler made on the calling thread.
 * dispose unbinds the service and drops any pending purchase listener.
 */
package jp.mivivia.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's In-app Billing service (version 3) for consumable in-app items. The async
 * calls do their work on a background thread and deliver the result on the thread that made them.
 */
public class IabHelper {
    /**
     * Success code of the store; IabResult.isSuccess compares against it, which is why it is
     * package-visible.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * IabHelper's own codes are negative, apart from the store's codes.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    /**
     * Public so callers can tell a cancelled purchase from a failed one.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Every service call below passes version 3 and item type inapp, so only one-time in-app items
     * are queried, bought or consumed here.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Key under which each service Bundle and the buy screen's result Intent carry their response
     * code.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * The application context, so the service binding is not tied to one activity's lifetime.
     */
    private final Context mContext;
    /**
     * Null until the service connects, and again after a disconnect or dispose; the calls below
     * use it directly, so setup must have finished first.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the one buy screen in flight; a new launch replaces both.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The key is taken as given: purchases are not checked against it.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    /**
     * Binds the store's billing service; setup fails when there is no store service to bind or it
     * does not support in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface gives null for a null binder, and then the check below leaves the
                // response at BILLING_UNAVAILABLE.
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        // Asks whether version 3 supports inapp items for this package; 0 means
                        // setup succeeded.
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped; mServiceConn stays set so dispose still unbinds.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package limits the bind to the store app's billing service.
        serviceIntent.setPackage("com.android.vending");
        // On false nothing will ever connect, so the listener is told at once, and mServiceConn is
        // cleared so dispose does not unbind a connection that never bound.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        }
    }

    public void dispose() {
        // Unbinds only when startSetup managed to bind; a second dispose finds mServiceConn null
        // and skips the unbind.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Opens the store's buy screen; its result comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // extraData is the developer payload that the store returns with the purchase.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // A non-zero code ends the flow here with a null purchase, before any listener is
            // stored, so handleActivityResult will not claim a later result.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before launching, because the answer arrives later in onActivityResult and is
            // matched against these two fields.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clears the listener just stored, so a stray result with this request code is not
            // taken for this purchase.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION), null);
        }
    }

    /**
     * Returns whether the result was the answer of the buy screen that launchPurchaseFlow opened.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is claimed only when its request code matches and a purchase is pending;
        // otherwise the caller passes it on.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so each launch reports once, even if the listener starts
        // another purchase.
        mPurchaseListener = null;

        // Stays unknown when the result code is neither RESULT_CANCELED nor RESULT_OK with data;
        // RESULT_OK with null data, for example, reports -1006.
        int response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            response = IABHELPER_USER_CANCELLED;
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            // A result Intent without a RESPONSE_CODE extra counts as 0, success.
            response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                try {
                    // JSON that fails to parse, such as a purchase without productId, turns the
                    // result into -1002 with a null purchase.
                    purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Finds the owned items and, with querySkuDetails, the listings of those and of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Made on the calling thread, which must have a Looper; the worker thread posts the result
        // back to it.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryInventory(inv, querySkuDetails, moreSkus);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is passed only on success; any non-zero code gives the
                        // listener a null inventory along with that code.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                    }
                });
            }
        }).start();
    }

    private int queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) throws RemoteException, JSONException {
        String packageName = mContext.getPackageName();
        Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> skus = new ArrayList<String>();
        // Each owned item's SKU is collected, so the details query covers the owned items first.
        for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            Purchase purchase = new Purchase(purchaseData);
            inv.addPurchase(purchase);
            skus.add(purchase.getSku());
        }
        if (!querySkuDetails) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // moreSkus are appended without duplicates: owned [a] with moreSkus [a, b] queries [a, b].
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
        response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        // Details are stored by SKU; a SKU the store does not list gets no entry, so
        // Inventory.getSkuDetails returns null for it.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // Consumes by the purchase's token; the listener gets the same Purchase back
                    // together with the service's code.
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }
}
