/*
 * Drives both bridges from Java in the order the game would, while Natives records each native
 * callback in place of the C++ side. FirebaseDatabase reads firebase.database only when it creates
 * its single instance, so the properties are set before the activity starts. The calls queue their
 * callbacks on the main looper, and one idle delivers them all. The record is then printed,
 * followed by the results of three direct getters.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The game's part, as its C++ code plays it, on the data in example/: starts AppActivity, calls
 * each bridge method once, answers the alert with YES and prints every native callback. Run it with
 * mvn -B test -Dtest=GameExample; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.FireBase.class, Natives.ItemStore.class})
public class GameExample {

    @Test
    public void play() {
        System.setProperty("firebase.database", "example/database.json");
        System.setProperty("firebase.storage", "example/storage");
        System.setProperty("iab.products", "example/products.json");
        // Starting the activity creates both bridges. The controller is kept so the activity can
        // be destroyed at the end.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();

        FireBaseBridge.setUpFirebase("gs://example-game.appspot.com");
        FireBaseBridge.loadingAlertHouseAd();
        FireBaseBridge.showHouseAlert("Try our new puzzle game?");
        // The dialog is answered at once, so clickHouseAlertUrl with true joins the record.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FireBaseBridge.loadingIconHouseAd();
        FireBaseBridge.analyticsWithName("game_start");
        FireBaseBridge.analyticsWithParameters("stage_clear", new String[] {"stage"}, new String[] {"3"});
        FireBaseBridge.checkConnected();
        FireBaseBridge.loadingStringValue("config/notice");
        FireBaseBridge.loadingIntValue("config/bonusCoins");
        FireBaseBridge.loadingMapValue("ranking");
        FireBaseBridge.transactionPost("votes", new String[] {"stage3"}, new String[] {"stage2"}, "vote");
        FireBaseBridge.getURL("icons/puzzle.png");
        FireBaseBridge.downloadFile("icons/racing.png");
        ItemStoreBridge.loadingStoreInformation(new String[] {"coins_100", "monthly_pass"});
        // The overload without arguments is called as well, so both forms of the store query show
        // up in the output.
        ItemStoreBridge.loadingStoreInformation();
        ItemStoreBridge.startPurchase("coins_100", false, true, true);
        ItemStoreBridge.startSubscriptionPurchase("monthly_pass", false, true);
        ItemStoreBridge.verifyReceipt("monthly_pass");
        // Nothing posted to the main looper has run until this idle, so every database callback is
        // delivered here, in the order the calls were made.
        shadowOf(Looper.getMainLooper()).idle();
        // This is called after the idle, so the ranking result is already in the record.
        FireBaseBridge.removeAllObserver("ranking");

        for (String call : Natives.calls) {
            System.out.println(call);
        }
        System.out.println("getIsConnected() = " + FireBaseBridge.getIsConnected());
        System.out.println("getPrice(coins_100) = " + ItemStoreBridge.getPrice("coins_100"));
        System.out.println("getDescription(coins_100) = " + ItemStoreBridge.getDescription("coins_100"));
        // Destroying the activity ends the run through AppActivity.onDestroy, and with it
        // ItemStoreBridge.onDestroy.
        controller.destroy();
    }
}
