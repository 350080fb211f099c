/*
 * Checks ItemStoreBridge's purchase, restore, subscription and receipt paths by the native
 * callbacks Natives records. Owned purchases are put straight into the static helper's purchase
 * map. Where a purchase has to succeed, the static helper is replaced by an IabHelper subclass
 * that answers at once. Each test starts AppActivity and clears the record afterwards, so only the
 * test's own calls are compared.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.FireBase.class, Natives.ItemStore.class})
public class ItemStoreBridgeTest {
    // One day in milliseconds, 86,400,000; the long factor makes the product a long.
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private ActivityController<AppActivity> mController;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(AppActivity.class).setup();
        Natives.calls.clear();
    }

    // Puts a purchase into the billing stand-in's store, as only test code may.
    private static void own(String sku, String orderId, long purchaseTime) throws JSONException {
        // Builds the purchase from JSON (for example orderId GPA.1, productId noads, the given
        // time and a fixed token) and files it under its SKU.
        ItemStoreBridge.mHelper.mPurchases.put(sku, new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + purchaseTime + ",\"purchaseToken\":\"token\"}"));
    }

    @Test
    public void storeInformationGivesPriceAndDescription() {
        ItemStoreBridge.loadingStoreInformation(new String[] {"coins", "monthly"});
        // Prices and descriptions come from the loaded product data. A SKU that was not loaded
        // gives empty strings rather than null.
        assertEquals("¥120", ItemStoreBridge.getPrice("coins"));
        assertEquals("Monthly pass", ItemStoreBridge.getDescription("monthly"));
        assertEquals("", ItemStoreBridge.getPrice("noads"));
        assertEquals("", ItemStoreBridge.getDescription("noads"));
    }

    @Test
    public void unpaidPurchaseAndRestoreFail() {
        // With nothing owned, both the plain call and the restoring call are expected to report an
        // error. Only the restoring one names the product.
        ItemStoreBridge.startPurchase("noads", false, false, true);
        ItemStoreBridge.startPurchase("noads", true, false, true);
        assertEquals(Arrays.asList("didHappenedError[, false, 5, true]", "didHappenedError[noads, true, 2, true]"), Natives.calls);
    }

    @Test
    public void ownedItemIsRestoredAndNotBoughtAgain() throws JSONException {
        // Once the item is owned, the restore becomes didFinishPayment with true, while buying it
        // again reports error 6.
        own("noads", "GPA.1", System.currentTimeMillis());
        ItemStoreBridge.startPurchase("noads", true, false, true);
        ItemStoreBridge.startPurchase("noads", false, false, true);
        assertEquals(Arrays.asList("didFinishPayment[noads, true]", "didHappenedError[noads, true, 6, true]"), Natives.calls);
    }

    @Test
    public void paidConsumableIsConsumed() {
        // This helper records the purchase as owned and reports success from inside
        // launchPurchaseFlow. The purchase therefore finishes within startPurchase, and no
        // activity result is needed.
        ItemStoreBridge.mHelper = new IabHelper(mController.get(), "") {
            @Override
            public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
                try {
                    own(sku, "GPA.2", System.currentTimeMillis());
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Paid."), mPurchases.get(sku));
            }
        };
        // The third argument is true here. The following restore is expected to fail with error 2,
        // as when nothing is owned.
        ItemStoreBridge.startPurchase("coins", false, true, true);
        ItemStoreBridge.startPurchase("coins", true, false, true);
        assertEquals(Arrays.asList("didFinishPayment[coins, false]", "didHappenedError[coins, true, 2, true]"), Natives.calls);
    }

    @Test
    public void subscriptionIsFailedNotBoughtOrExpired() throws JSONException {
        // Without an owned subscription, the plain and restoring calls fail with errors 5 and 2.
        ItemStoreBridge.startSubscriptionPurchase("monthly", false, true);
        ItemStoreBridge.startSubscriptionPurchase("monthly", true, true);
        // An order renewed 3 times runs 3 + 2 days from its purchase.
        own("monthly", "GPA.3..3", System.currentTimeMillis() - 6 * DAY);
        ItemStoreBridge.startSubscriptionPurchase("monthly", true, true);
        assertEquals(Arrays.asList(
                "didHappenedSubscriptionError[monthly, false, 5, true]",
                "didHappenedSubscriptionError[monthly, true, 2, true]",
                "didHappenedSubscriptionError[monthly, true, 7, true]"), Natives.calls);
    }

    @Test
    public void verifyReceiptChecksTheAskedSubscription() throws JSONException {
        long bought = System.currentTimeMillis() - 4 * DAY;
        // Bought 4 days ago with a 5-day term, this order still has one day left.
        own("monthly", "GPA.4..3", bought);
        // The coins purchase makes the first recorded call, so the receipt result is read at index
        // 1. Checking monthly after a different SKU was bought shows verifyReceipt uses the SKU it
        // is given.
        ItemStoreBridge.startPurchase("coins", false, true, true);
        ItemStoreBridge.verifyReceipt("monthly");
        // The expected expiry adds 5 calendar days to the purchase time and is compared as the
        // millisecond value in text.
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(bought);
        expiry.add(Calendar.DATE, 5);
        assertEquals("didFinishSubscriptionPayment[monthly, false, " + expiry.getTimeInMillis() + "]", Natives.calls.get(1));
    }

    @Test
    public void activityHandsResultAndDestroyToItemStore() {
        final List<Integer> handled = new ArrayList<>();
        // This helper claims every activity result and records its request code.
        ItemStoreBridge.mHelper = new IabHelper(mController.get(), "") {
            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                handled.add(requestCode);
                return true;
            }
        };
        // AppActivity hands the result to the item store before its superclass, so the result
        // should reach this helper.
        mController.get().onActivityResult(10001, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(10001), handled);
        // Destroying the activity is expected to leave the static helper null.
        mController.destroy();
        assertNull(ItemStoreBridge.mHelper);
    }
}
