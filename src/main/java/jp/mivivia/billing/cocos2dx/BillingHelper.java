/*
 * Static bridge between native game code and an IabHelper billing session for consumable items,
 * with every result delivered through native callbacks on the GL thread. bind must come first to
 * store a weak activity reference and the public key; init starts the helper setup and records the
 * item IDs, and callbackInit reports the outcome. requestConsumableItems queries the inventory on
 * the UI thread, and its listener reports item details and invalid IDs, fills the set of
 * purchasable IDs and consumes any purchases still owned. purchase accepts only IDs from that set
 * and starts the purchase flow, whose listener reports the result and consumes the item at once.
 * restore reuses the inventory query but suppresses the item list callback.
 */
package jp.mivivia.billing.cocos2dx;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.mivivia.billing.util.IabHelper;
import jp.mivivia.billing.util.IabResult;
import jp.mivivia.billing.util.Inventory;
import jp.mivivia.billing.util.Purchase;
import jp.mivivia.billing.util.SkuDetails;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BillingHelper {
    private BillingHelper() {}

    /**
     * Request code passed to launchPurchaseFlow; handleActivityResult lets the helper match the
     * returning activity result against it.
     */
    private static final int REQ_CODE_PURCHASE = 10001;

    /**
     * These values form the resultCode argument of callbackPurchaseFinished.
     */
    private static final int SUCCESS = 0;                //!< 課金成功
    private static final int INVALID_STATUS = 1;         //!< 不正なステータス
    private static final int ITEM_NOT_FOUND = 2;         //!< 指定したアイテムIDが見つからない
    private static final int USER_CANCEL = 3;            //!< ユーザによるキャンセル
    private static final int PURCHASE_FAILURE = 4;       //!< 課金失敗
    private static final int CONSUME_FAILURE = 5;        //!< 未消費アイテムの消費失敗
    private static final int RESTORE_FAILURE = 6;        //!< 復元失敗
    private static final int UNKNOWN = 7;                //!< 不明

    /**
     * Weak so this static holder does not keep the activity alive; each callback path checks get()
     * for null and drops its result when the activity is gone.
     */
    private static WeakReference<Cocos2dxActivity> sActivity;
    private static IabHelper sIabHelper;
    /**
     * True only after a successful setup; init uses it to answer at once on repeat calls.
     */
    private static boolean sIsInitialized = false;
    private static String sBase64EncodedPublicKey;
    /**
     * Item ID of the purchase in progress, used in failure reports where the Purchase may be null;
     * cleared when the flow finishes.
     */
    private static String sLastPurchaseItemId = null;
    private static Set<String> sConsumableItemIds;          // 課金対象アイテムID
    /**
     * Filled only by a successful inventory query and not cleared until release, so purchase
     * rejects every ID before the first requestConsumableItems succeeds.
     */
    private static Set<String> sValidateConsumableItemIds;  // 有効な課金対象アイテムのID
    /**
     * Set by restore and read-and-cleared by the inventory listener; while true, the listener
     * skips the native item list callback.
     */
    private static boolean sIsRestoring = false;            // 復元中かどうか
    
    /**
     * 課金処理開始前のすべての未消費のアイテム問い合わせの終了を待ち受けるリスナー
     */
    private static IabHelper.QueryInventoryFinishedListener sGotInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // 成功した場合は無効なアイテムID、アイテムの情報を受け取る

            boolean ret = false;
            // On a failed query these stay empty, so native receives isSuccess false with null
            // items and no invalid-ID callback.
            ConsumableItemInfo[] nativeResult = null;
            List<String> invalidIds = new ArrayList<String>();

            if (result.isSuccess()) {
                List<ConsumableItemInfo> items = new ArrayList<ConsumableItemInfo>();
                for (String sku : sConsumableItemIds) {
                    SkuDetails details = inv.getSkuDetails(sku);
                    // An ID without details is reported as invalid: IDs a and b with details only
                    // for a give callbackInvalidIds([b]) and then
                    // callbackRequestConsumableItems(true, [a]).
                    if (details == null) {
                        invalidIds.add(sku);
                    }
                    else {
                        // The price is micros divided by 1e6, so 1,200,000 micros becomes 1.2.
                        items.add(new ConsumableItemInfo(
                                details.getSku(),
                                details.getTitle(),
                                details.getDescription(),
                                details.getPriceCurrencyCode(),
                                details.getPrice(),
                                details.getPriceAmountMicros() / 1e6));

                        // 課金可能なアイテムに登録
                        sValidateConsumableItemIds.add(sku);
                    }
                }

                // A successful query with no valid items still reports false with null items.
                if (!items.isEmpty()) {
                    ret = true;
                    nativeResult = items.toArray(new ConsumableItemInfo[items.size()]);
                }

                // 未消費のアイテムがまだ残っていれば消費しに行く
                for (String sku : sConsumableItemIds) {
                    // Any item still owned is consumed here, and each consumption reports through
                    // callbackConsumedItem, during a restore as well.
                    Purchase purchase = inv.getPurchase(sku);
                    if (purchase != null) {
                        sIabHelper.consumeAsync(purchase, sConsumeFinishedListener);
                    }
                }
            }

            // Copied and reset before branching so the next query is not treated as a restore,
            // whatever this one reported.
            boolean isRestoring = sIsRestoring;
            sIsRestoring = false;

            if (!isRestoring) {
                String[] tmpInvalidIdsArray = null;
                if (!invalidIds.isEmpty()) {
                    tmpInvalidIdsArray = invalidIds.toArray(new String[invalidIds.size()]);
                }

                // async内で使用するため変数の再受け取り
                final boolean isSuccess = ret;
                final ConsumableItemInfo[] nativeItems = nativeResult;
                final String[] invalidIdsArray = tmpInvalidIdsArray;
                
                // Results are handed to the GL thread as finals, and invalid IDs arrive there
                // before the item list.
                Cocos2dxActivity activity = sActivity.get();
                if (activity != null) {
                    activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != invalidIdsArray) {
                                callbackInvalidIds(invalidIdsArray);
                            }
                            callbackRequestConsumableItems(isSuccess, nativeItems);
                        }
                    });
                }
            }
        }
    };

    /**
     * 課金終了時のイベントを受け取るためのリスナー
     */
    private static IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // On success native hears SUCCESS with the SKU and order ID before the consume starts,
            // and learns of the consume separately through callbackConsumedItem.
            if (result.isSuccess()) {
                // 成功した場合は課金物のID、トランザクションID
                callPurchaseFinished(SUCCESS, purchase.getSku(), purchase.getOrderId());

                // すぐに消費の処理
                sIabHelper.consumeAsync(purchase, sConsumeFinishedListener);
            }
            else {
                // A failed flow may give a null Purchase, so the transaction ID defaults to an
                // empty string and the item ID comes from sLastPurchaseItemId; user cancellation
                // is told apart from other failures.
                String transactionId = "";
                if (purchase != null) transactionId = purchase.getOrderId();

                // ユーザによるキャンセル
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    callPurchaseFinished(USER_CANCEL, sLastPurchaseItemId, transactionId);
                }
                else {
                    callPurchaseFinished(PURCHASE_FAILURE, sLastPurchaseItemId, transactionId);
                }
            }

            sLastPurchaseItemId = null;
        }
    };

    /**
     * 課金物の消費終了時のイベントを受け取るためのリスナー
     */
    private static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            Cocos2dxActivity activity = sActivity.get();
            if (activity != null) {
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result counts as failure, and a null purchase is reported with
                        // empty item and transaction IDs.
                        boolean ret = false;
                        if (result != null) {
                            ret = result.isSuccess();
                        }

                        String itemId = "";
                        if (purchase != null) {
                            itemId = purchase.getSku();
                        }

                        String transactionId = "";
                        if (purchase != null) {
                            transactionId = purchase.getOrderId();
                        }

                        callbackConsumedItem(ret, itemId, transactionId);
                    }
                });
            }
        }
    };

    /**
     * Must be called before any other method here, since they dereference sActivity; it does not
     * start billing.
     */
    public static void bind(Cocos2dxActivity activity, String base64EncodedPublicKey) {
        sActivity = new WeakReference<Cocos2dxActivity>(activity);
        sBase64EncodedPublicKey = base64EncodedPublicKey;
    }

    /**
     * After unbind the activity reference is null, so bind is needed again before init or any
     * query.
     */
    public static void unbind() {
        sActivity = null;
        release();
    }
    
    /**
     * The activity forwards its results here to complete the purchase flow; false means no helper
     * exists or the helper did not take the result.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (sIabHelper == null) {
            return false;
        }
        return sIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * 初期化済み状態か
     */
    @SuppressWarnings("unused")
    private static boolean isEnable() {
        return sIsInitialized;
    }

    /**
     * 課金UIやサーバ接続などの基本的な準備処理
     */
    @SuppressWarnings("unused")
    private static void init(String[] itemIds) {
        // A missing activity fails at once; a second call after success answers true without
        // changing the item IDs already recorded.
        Cocos2dxActivity activity = sActivity.get();
        if (activity == null) {
            callbackInit(false);
        }
        else if (sIabHelper != null && sIsInitialized) {
            // すでに初期化済みだった場合即座に初期化完了コールバックを返す
            callbackInit(true);
        }
        else {
            sIabHelper = new IabHelper(activity, sBase64EncodedPublicKey);
            sIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(final IabResult result) {
                    // A failed setup leaves sIsInitialized false, so the next init builds a new
                    // helper.
                    sIsInitialized = result.isSuccess();

                    Cocos2dxActivity activity = sActivity.get();
                    if (activity != null) {
                        activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                callbackInit(result.isSuccess());
                            }
                        });
                    }
                }
            });

            // The item sets are created right after setup starts, and an init that builds a new
            // helper also empties the validated set.
            sConsumableItemIds = new HashSet<String>();
            for (String itemId : itemIds) {
                sConsumableItemIds.add(itemId);
            }
            sValidateConsumableItemIds = new HashSet<String>();
        }
    }
    
    /**
     * 認証状態の開放などの基本的な開放処理
     */
    private static void release() {
        // Disposes the helper and drops the item sets and pending purchase ID; init must run again
        // before any query or purchase.
        if (sIabHelper != null) {
            sIabHelper.dispose();
            sIabHelper = null;
        }
        sConsumableItemIds = null;
        sValidateConsumableItemIds = null;
        
        sIsInitialized = false;
        sLastPurchaseItemId = null;
    }
    
    /**
     * 消費アイテムの取得
     */
    @SuppressWarnings("unused")
    private static void requestConsumableItems() {
        // このAPI内でSkuのdetailsの取得失敗により、
        // アイテムリストの取得失敗として返すことがある

        Cocos2dxActivity activity = sActivity.get();
        // With no activity the request fails at once, except during a restore, which reports
        // nothing.
        if (activity == null) {
            if (!sIsRestoring) {
                callbackRequestConsumableItems(false, null);
            }
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With an empty ID set the plain query runs, the loops over sConsumableItemIds
                    // find nothing, and the result is always isSuccess false.
                    List<String> skus = new ArrayList<String>();
                    skus.addAll(sConsumableItemIds);
                    if (skus.isEmpty()) {
                        sIabHelper.queryInventoryAsync(sGotInventoryFinishedListener);
                    }
                    else {
                        sIabHelper.queryInventoryAsync(true, skus, sGotInventoryFinishedListener);
                    }
                }
            });
        }
    }
    
    /**
     * 購入
     */
    @SuppressWarnings("unused")
    private static void purchase(String itemId, String payload) {
        // Rejected before any helper call, with an empty transaction ID; the result still reaches
        // native through the GL thread.
        if (!sValidateConsumableItemIds.contains(itemId)) {
            // アイテムIDがinit時に受け取ったアイテムIDリストの中にない場合
            // ItemNotFound判定とし、コールバックを呼び出し処理を終える

            callPurchaseFinished(ITEM_NOT_FOUND, itemId, "");
            return;
        }

        // 終了時のアイテムIDを保持しておく
        sLastPurchaseItemId = itemId;
        Activity activity = sActivity.get();
        // Launched with REQ_CODE_PURCHASE; the outcome reaches sPurchaseFinishedListener once the
        // activity forwards its result to handleActivityResult.
        sIabHelper.launchPurchaseFlow(activity, itemId, REQ_CODE_PURCHASE, sPurchaseFinishedListener, payload);
    }
    
    /**
     * Posts the result to the GL thread, and drops it if the activity has been collected.
     */
    private static void callPurchaseFinished(final int resultCode, final String itemId, final String transactionId) {
        Cocos2dxActivity activity = sActivity.get();
        if (activity != null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    callbackPurchaseFinished(resultCode, itemId, transactionId);
                }
            });
        }
    }
    
    /**
     * 購入済みの消費アイテム復元
     */
    @SuppressWarnings("unused")
    private static void restore() {
        // The flag is set before the query so the listener suppresses the item list; purchases
        // still owned are then consumed and reported one by one.
        sIsRestoring = true;
        requestConsumableItems();
    }
    
    /**
     * native側へ初期化完了のコールバック
     */
    private static native void callbackInit(boolean isSuccess);
    
    /**
     * native側へ無効なアイテムIDの受け取りのコールバック
     */
    private static native void callbackInvalidIds(String[] itemIds);
    
    /**
     * native側へアイテムリストの受け取りのコールバック
     */
    private static native void callbackRequestConsumableItems(boolean isSuccess, ConsumableItemInfo[] items);
    
    /**
     * native側へ購入完了のコールバック
     */
    private static native void callbackPurchaseFinished(int resultCode, String itemId, String transactionId);
    
    /**
     * native側へ消費完了のコールバック
     */
    private static native void callbackConsumedItem(boolean isSuccess, String itemId, String transactionId);
    
    /**
     * アイテム情報をnative側へ引き渡す場合に中間に作成するクラス
     */
    static class ConsumableItemInfo {
        /**
         * Carries one item's details to native: price is in whole currency units, and
         * localizedPrice is the formatted string from SkuDetails.getPrice.
         */
        ConsumableItemInfo(String itemId, String title, String description, String currency, String localizedPrice, double price) {
            this.itemId = itemId;
            this.title = title;
            this.description = description;
            this.currency = currency;
            this.localizedPrice = localizedPrice;
            this.price = price;
        }
        
        public final String itemId;
        public final String title;
        public final String description;
        public final String currency;
        public final String localizedPrice;
        public final double price;
    }
}
