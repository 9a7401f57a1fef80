/*
 * Drives BillingHelper's init, item request, purchase and restore against the in-process
 * BillingService. Each native callback is replaced by a NativeSide method that records one line of
 * text in calls. BillingHelper's static methods are called by reflection, and the store is reached
 * by registering BillingService's binder for the store's bind intent. The buy screen is played by
 * hand. Answers arrive through the main looper, so a test waits with idleUntil for the number of
 * callbacks it expects. Purchase and restore tests first init and request the items, as
 * initWithStore does, and every test ends by taking the activity down.
 */
package jp.mivivia.billing.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.isao.youthful.runner.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingHelperTest.NativeSide.class)
public class BillingHelperTest {
    /** What the native side received, in order. */
    static final List<String> calls = new ArrayList<String>();

    @Implements(BillingHelper.class)
    public static class NativeSide {
        @Implementation
        protected static void callbackInit(boolean isSuccess) {
            calls.add("init " + isSuccess);
        }

        @Implementation
        protected static void callbackInvalidIds(String[] itemIds) {
            calls.add("invalid " + Arrays.toString(itemIds));
        }

        @Implementation
        protected static void callbackRequestConsumableItems(boolean isSuccess, BillingHelper.ConsumableItemInfo[] items) {
            String text = "items " + isSuccess;
            // A null items array counts as empty, so a failed request logs just "items false".
            for (BillingHelper.ConsumableItemInfo item : items == null ? new BillingHelper.ConsumableItemInfo[0] : items) {
                text += " " + item.itemId + " " + item.title + " " + item.currency + " " + item.price;
            }
            calls.add(text);
        }

        @Implementation
        protected static void callbackPurchaseFinished(int resultCode, String itemId, String transactionId) {
            calls.add("purchase " + resultCode + " " + itemId + " " + transactionId);
        }

        @Implementation
        protected static void callbackConsumedItem(boolean isSuccess, String itemId, String transactionId) {
            calls.add("consumed " + isSuccess + " " + itemId + " " + transactionId);
        }
    }

    private ActivityController<AppActivity> controller;

    @Before
    public void start() throws Exception {
        calls.clear();
        // BillingService keeps its products and its paying switch in statics that outlive a test,
        // so paying is set off and coin100 is set again before each one; 120000000 micros is 120
        // JPY.
        BillingService.setPaying(false);
        BillingService.addProduct("coin100", "100 coins", "A bag of coins", 120000000L, "JPY");
        // setup runs the activity through create, start and resume; finish runs the matching
        // pause, stop and destroy.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    private static void call(String method, ClassParameter<?>... args) {
        // Reflection reaches the static methods whatever their access, with arguments passed as
        // typed ClassParameters.
        ReflectionHelpers.callStaticMethod(BillingHelper.class, method, args);
    }

    /** Runs the main looper until the native side has had count calls. */
    private static void idleUntil(int count) throws InterruptedException {
        // Polls for at most 500 rounds of 5 ms, about 2.5 seconds; the sleep gives work done off
        // the main thread time to post back, and the last idle runs anything posted after the
        // count was reached.
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs the stand-in store, initialises and asks for the items: "coin100" is known, "gem5" is not. */
    private void initWithStore() throws InterruptedException {
        // Binding with the store's action and package now connects to BillingService's binder
        // in-process; without this, init reports false, as initFailsWithNoStore shows.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", BillingService.class.getName()),
                Robolectric.setupService(BillingService.class).onBind(null));
        call("init", ClassParameter.from(String[].class, new String[] { "coin100", "gem5" }));
        idleUntil(1);
        call("requestConsumableItems");
        // Three callbacks in all: init's, then the invalid ids and the item list from the request.
        idleUntil(3);
    }

    /** Plays the store's buy screen that purchase opened; its answer goes back to the activity when delivered. */
    private void answerBuyScreen(boolean deliver) {
        ShadowActivity activity = shadowOf(controller.get());
        // purchase hands the store's buy PendingIntent to startIntentSenderForResult, which the
        // shadow records; sending it starts BuyActivity, whose result is set in onCreate, so it
        // can be read as soon as the activity is created.
        ShadowActivity.IntentSenderRequest request = activity.getLastIntentSenderRequest();
        request.send();
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(BillingService.BuyActivity.class, buy).create().get());
        // Without delivery the store still owns the paid item but the helper never hears of it;
        // the restore test relies on this.
        if (deliver) {
            activity.callOnActivityResult(request.requestCode, screen.getResultCode(), screen.getResultIntent());
        }
    }

    @Test
    public void initFailsWithNoStore() throws Exception {
        call("init", ClassParameter.from(String[].class, new String[] { "coin100" }));
        idleUntil(1);
        assertEquals(Arrays.asList("init false"), calls);
    }

    @Test
    public void initThenRequestReportsInvalidIdsThenTheItemsInUnits() throws Exception {
        initWithStore();
        // The price comes in micros: 120000000 / 1e6 gives 120.0, and gem5, absent from the
        // store's details, is reported invalid before the items.
        assertEquals(Arrays.asList("init true", "invalid [gem5]", "items true coin100 100 coins JPY 120.0"), calls);
    }

    @Test
    public void purchaseOfAnUnvalidatedIdIsNotFound() throws Exception {
        initWithStore();
        calls.clear();
        call("purchase", ClassParameter.from(String.class, "gem5"), ClassParameter.from(String.class, ""));
        idleUntil(1);
        // An id the item request did not validate ends with code 2 and an empty transaction id,
        // and no buy screen is played.
        assertEquals(Arrays.asList("purchase 2 gem5 "), calls);
    }

    @Test
    public void purchaseWhileUnpaidIsCancelled() throws Exception {
        initWithStore();
        calls.clear();
        call("purchase", ClassParameter.from(String.class, "coin100"), ClassParameter.from(String.class, ""));
        answerBuyScreen(true);
        idleUntil(1);
        // Without paying, the buy screen answers cancelled, which the helper reports as code 3.
        assertEquals(Arrays.asList("purchase 3 coin100 "), calls);
    }

    @Test
    public void paidPurchaseSucceedsAndIsConsumed() throws Exception {
        initWithStore();
        calls.clear();
        BillingService.setPaying(true);
        call("purchase", ClassParameter.from(String.class, "coin100"), ClassParameter.from(String.class, "p"));
        answerBuyScreen(true);
        idleUntil(2);
        assertEquals(2, calls.size());
        // The order id is "GPA." plus a random UUID, so it is cut out of the first line and then
        // required in both the purchase and the consume line.
        String orderId = calls.get(0).substring("purchase 0 coin100 ".length());
        assertTrue(orderId.startsWith("GPA."));
        assertEquals(Arrays.asList("purchase 0 coin100 " + orderId, "consumed true coin100 " + orderId), calls);
    }

    @Test
    public void restoreConsumesWhatIsLeftOwnedAndSendsNoItems() throws Exception {
        initWithStore();
        calls.clear();
        BillingService.setPaying(true);
        call("purchase", ClassParameter.from(String.class, "coin100"), ClassParameter.from(String.class, "p"));
        answerBuyScreen(false);
        call("restore");
        idleUntil(1);
        assertEquals(1, calls.size());
        // restore finds coin100 still owned and consumes it, reporting its order id; no items
        // callback follows, so calls holds only this line.
        assertTrue(calls.get(0), calls.get(0).matches("consumed true coin100 GPA\\..+"));
    }
}
