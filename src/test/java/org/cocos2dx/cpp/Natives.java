/*
 * Replaces the bridges' native methods during Robolectric tests. Each nested class is a shadow
 * whose static methods match the bridge's signatures, and each of them appends to one shared list.
 * Tests clear that list in their setup, then compare or print it afterwards. The list is static,
 * so it holds every call made since it was last cleared.
 */
package org.cocos2dx.cpp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers the bridges' native methods, which are the game's C++ code, by recording each call as
 * one line: its name and its arguments.
 */
public class Natives {
    /**
     * Both shadow classes share this list, and nothing here clears it. A test that does not clear
     * it sees lines left by earlier calls.
     */
    static final List<String> calls = new ArrayList<>();

    /**
     * Arrays.deepToString prints nested arrays as lists and boxed values as text. So
     * record("gotIntValue", 7, "config/score", true) adds gotIntValue[7, config/score, true].
     */
    static void record(String name, Object... args) {
        calls.add(name + Arrays.deepToString(args));
    }

    @Implements(FireBaseBridge.class)
    public static class FireBase {
        @Implementation
        protected static void gotAlerts(String[] urls, String[] message, boolean[] isNews) {
            record("gotAlerts", urls, message, isNews);
        }

        @Implementation
        protected static void clickHouseAlertUrl(boolean isYes) {
            record("clickHouseAlertUrl", isYes);
        }

        @Implementation
        protected static void gotIcons(String[] urls, byte[][] bytes, boolean[] isNews) {
            // The byte[][] is passed as a single argument, so deepToString prints it as one list
            // of numbers per inner array.
            record("gotIcons", urls, bytes, isNews);
        }

        @Implementation
        protected static void gotURL(String url, String fileName, boolean successed) {
            record("gotURL", url, fileName, successed);
        }

        @Implementation
        protected static void gotFile(byte[] bytes, String fileName, boolean successed) {
            record("gotFile", bytes, fileName, successed);
        }

        @Implementation
        protected static void gotStringValue(String value, String key) {
            record("gotStringValue", value, key);
        }

        @Implementation
        protected static void gotIntValue(int value, String key, boolean exists) {
            record("gotIntValue", value, key, exists);
        }

        @Implementation
        protected static void gotMapValue(String[] keys, int[] values, String key, boolean exists) {
            record("gotMapValue", keys, values, key, exists);
        }

        @Implementation
        protected static void finishedTransaction(String callBackKey, boolean isSusessed) {
            record("finishedTransaction", callBackKey, isSusessed);
        }
    }

    /**
     * Does the same for ItemStoreBridge's purchase callbacks.
     */
    @Implements(ItemStoreBridge.class)
    public static class ItemStore {
        @Implementation
        protected static void didFinishPayment(String productId, boolean isRestore) {
            record("didFinishPayment", productId, isRestore);
        }

        @Implementation
        protected static void didHappenedError(String productId, boolean isRestore, int errNo, boolean isShowAlert) {
            record("didHappenedError", productId, isRestore, errNo, isShowAlert);
        }

        @Implementation
        protected static void didFinishSubscriptionPayment(String productId, boolean isRestore, String expDate) {
            // The expiry arrives as a String, so the millisecond value is recorded as that text.
            record("didFinishSubscriptionPayment", productId, isRestore, expDate);
        }

        @Implementation
        protected static void didHappenedSubscriptionError(String productId, boolean isRestore, int errNo, boolean isShowAlert) {
            record("didHappenedSubscriptionError", productId, isRestore, errNo, isShowAlert);
        }
    }
}
