/*
 * Robolectric tests call FireBaseBridge's static entry points and check the native callbacks that
 * the shadow classes in Natives record as strings in Natives.calls. Some checks read the
 * FirebaseAnalytics log tag or press alert dialog buttons instead. Callbacks posted to the main
 * looper show up only after run() idles it. Each test starts from a set-up activity and an empty
 * call list.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Registers Natives.FireBase and Natives.ItemStore as shadows, whose recorded native calls the
 * tests read back from Natives.calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.FireBase.class, Natives.ItemStore.class})
public class FireBaseBridgeTest {

    @Before
    public void setUp() {
        // The activity is started and Firebase set up before the call list is cleared, so any
        // native calls made during setup stay out of each test's expected list.
        Robolectric.buildActivity(AppActivity.class).setup();
        FireBaseBridge.setUpFirebase("gs://test-game.appspot.com");
        Natives.calls.clear();
    }

    // Runs what was posted to the main looper and gives the native calls made so far.
    private static List<String> run() {
        // Idling runs every posted task. The returned list is never cleared here, so consecutive
        // run() calls see the results piling up.
        shadowOf(Looper.getMainLooper()).idle();
        return Natives.calls;
    }

    @Test
    public void alertsReadTheLocalesMessageAndLeaveOutOwnAndIncompleteEntries() {
        // With ja_JP both alert entries come back with Japanese messages. With language-only ja,
        // just one entry with message A is expected, so the locale changes both the text and which
        // entries are reported.
        Locale.setDefault(Locale.JAPAN);
        FireBaseBridge.loadingAlertHouseAd();
        assertEquals(Arrays.asList("gotAlerts[[market://a, market://b], [ア, ビ], [true, false]]"), run());

        // Cleared so the second assertion sees only the reports from the second load.
        Natives.calls.clear();
        Locale.setDefault(Locale.JAPANESE);
        FireBaseBridge.loadingAlertHouseAd();
        assertEquals(Arrays.asList("gotAlerts[[market://a], [A], [true]]"), run());
    }

    @Test
    public void houseAlertReportsYesAndNo() {
        FireBaseBridge.showHouseAlert("Play?");
        // The positive and then the negative button are clicked on two separate alerts, and their
        // callbacks reach the list in that order, true then false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FireBaseBridge.showHouseAlert("Play?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(Arrays.asList("clickHouseAlertUrl[true]", "clickHouseAlertUrl[false]"), run());
    }

    @Test
    public void iconsLeaveOutUtilAndOwnEntriesAndLoadAgain() {
        // The same report is expected twice because run() keeps earlier calls, so a second load
        // appends an identical entry.
        String icons = "gotIcons[[market://a, market://b], [[97], [98, 98]], [true, false]]";
        FireBaseBridge.loadingIconHouseAd();
        assertEquals(Arrays.asList(icons), run());
        FireBaseBridge.loadingIconHouseAd();
        assertEquals(Arrays.asList(icons, icons), run());
    }

    @Test
    public void analyticsLogsEventsWithTheirParameters() {
        FireBaseBridge.analyticsWithName("launch");
        FireBaseBridge.analyticsWithParameters("stage", new String[] {"level"}, new String[] {"3"});
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // An event logged without parameters shows params=null, while the parameter arrays are
        // paired by index into the Bundle.
        assertEquals("Logging event: name=launch, params=null", logs.get(0).msg);
        assertEquals("Logging event: name=stage, params=Bundle[{level=3}]", logs.get(1).msg);
    }

    @Test
    public void connectionStateIsRead() {
        FireBaseBridge.checkConnected();
        // Idling first lets the posted connection check finish before getIsConnected is read.
        run();
        assertTrue(FireBaseBridge.getIsConnected());
    }

    @Test
    public void valuesAreReadAndMissingOnesReported() {
        FireBaseBridge.loadingStringValue("config/title");
        FireBaseBridge.loadingStringValue("config/ratio");
        FireBaseBridge.loadingStringValue("config/missing");
        FireBaseBridge.loadingIntValue("config/score");
        FireBaseBridge.loadingIntValue("config/missing");
        FireBaseBridge.loadingMapValue("counters");
        FireBaseBridge.loadingMapValue("missing");
        // A missing path still reports back: an empty string, 0 with false, or empty key and value
        // lists with false, in the same order as the calls.
        assertEquals(Arrays.asList(
                "gotStringValue[Hello, config/title]",
                "gotStringValue[42, config/ratio]",
                "gotStringValue[, config/missing]",
                "gotIntValue[7, config/score, true]",
                "gotIntValue[0, config/missing, false]",
                "gotMapValue[[x, y], [1, 2], counters, true]",
                "gotMapValue[[], [], missing, false]"), run());
    }

    @Test
    public void removeAllObserverDetachesThePendingMapRead() {
        FireBaseBridge.loadingMapValue("counters");
        // Removing the observers before idling means the pending read of counters never reports.
        FireBaseBridge.removeAllObserver("counters");
        assertEquals(Collections.emptyList(), run());
    }

    @Test
    public void transactionCountsUpAndDownAndKeepsOtherChildren() {
        // First-array children count up and second-array children count down. Absent ones start
        // from zero, so new ends at 1 and gone at -1, while c keeps 9.
        FireBaseBridge.transactionPost("votes", new String[] {"a", "new"}, new String[] {"b", "gone"}, "voted");
        assertEquals(Arrays.asList("finishedTransaction[voted, true]"), run());
        FireBaseBridge.loadingMapValue("votes");
        // Index 1 is used because the finishedTransaction report is still at index 0.
        assertEquals("gotMapValue[[a, b, c, gone, new], [5, 1, 9, -1, 1], votes, true]", run().get(1));
    }

    @Test
    public void fileUrlAndDownloadReportMissingAndEmptyFiles() {
        FireBaseBridge.getURL("a.txt");
        FireBaseBridge.getURL("missing.txt");
        FireBaseBridge.downloadFile("b.txt");
        FireBaseBridge.downloadFile("missing.txt");
        FireBaseBridge.downloadFile("empty.txt");
        // The expected URL is the file URI of the test resource under storage, so files are read
        // from that folder. An empty file reports false just like a missing one.
        String url = Uri.fromFile(new File("src/test/resources/storage/a.txt")).toString();
        assertEquals(Arrays.asList(
                "gotURL[" + url + ", a.txt, true]",
                "gotURL[, missing.txt, false]",
                "gotFile[[98, 98], b.txt, true]",
                "gotFile[[], missing.txt, false]",
                "gotFile[[], empty.txt, false]"), run());
    }
}
