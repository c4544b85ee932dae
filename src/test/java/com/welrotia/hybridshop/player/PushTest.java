/*
 * Drives the push path from start to end under Robolectric. A JSON payload built by payload goes
 * through receive into PushJobService, and each test then reads the effects back from the shadow
 * notification manager, the message database, the BADGE preference, sent broadcasts and started
 * activities. Image notifications need a download from TestSupport.LocalServer, and that download
 * finishes on the main looper, so those tests idle it. The popup tests build PushAlertActivity
 * directly and press its dialog buttons. Counts compare against zero because Robolectric gives
 * each test a fresh application.
 */
package com.welrotia.hybridshop.player;

import static com.welrotia.hybridshop.TestSupport.app;
import static com.welrotia.hybridshop.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.welrotia.hybridshop.TestSupport;
import com.welrotia.hybridshop.util.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Action of the broadcast that shows a message in the app; displayBroadcasts counts only
     * intents with this action.
     */
    private static final String DISPLAY_MESSAGE = "com.welrotia.hybridshop.player.DISPLAY_MESSAGE";

    /**
     * Builds a one-element PUSH array. cmd picks the branch: HybridShop notifies, while
     * HybridImgAd and HybridImgPush open the popup. An empty imgurl means nothing is downloaded.
     * Values are joined in unescaped, so they must not contain quotes, and callers use replace on
     * "Sale today" to change the message.
     */
    static String payload(String cmd, String imgurl) {
        return "{\"PUSH\":[{\"cmd\":\"" + cmd + "\",\"url\":\"https://shop.example.com/sale\","
                + "\"message\":\"Sale today\",\"title\":\"Sale\",\"imgurl\":\"" + imgurl + "\"}]}";
    }

    /** What the job dispatcher does with a push: starts the job service with the message extra. */
    static PushJobService receive(String message) {
        Intent job = new Intent(app(), PushJobService.class);
        // With no extra, JobService.onStartCommand hands onStartJob an empty Bundle, which is the
        // missing-payload case.
        if (message != null) job.putExtra("com.welrotia.hybridshop.msg", message);
        // create() only runs onCreate, so the start is delivered by hand with startId 1, the id
        // that stopSelf and jobFinished later refer to.
        PushJobService service = Robolectric.buildService(PushJobService.class, job).create().get();
        service.onStartCommand(job, 0, 1); // the main looper, where downloads come back, runs later
        return service;
    }

    /**
     * Lists every notification posted so far in this test's application.
     */
    static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static int storedMessages() {
        return new DBHelper(app()).getMessageCount();
    }

    /**
     * Counts display broadcasts among every broadcast sent and ignores the other actions.
     */
    static long displayBroadcasts() {
        return shadowOf(app()).getBroadcastIntents().stream().filter(i -> DISPLAY_MESSAGE.equals(i.getAction())).count();
    }

    @Test
    public void aPlainPushNotifiesCountsAndStoresIt() {
        // No image to fetch, so every effect checked below already exists when receive returns,
        // without idling the looper.
        receive(payload("HybridShop", ""));

        assertEquals(1, notifications().size());
        // The contentIntent is a PendingIntent; its shadow gives back the wrapped intent that a
        // tap would start.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://shop.example.com/sale", tap.getStringExtra("com.welrotia.hybridshop.cmdurl"));
        assertEquals("Sale", tap.getStringExtra("com.welrotia.hybridshop.cmdtitle"));
        // The badge counter goes from its default of 0 to 1.
        assertEquals(1, app().getSharedPreferences("BADGE", Context.MODE_PRIVATE).getInt("badge", 0));
        // The stored text joins title and message with a newline, so "Sale" and "Sale today"
        // become "Sale\nSale today".
        assertTrue(new DBHelper(app()).hasRecentMessage("Sale\nSale today", "https://shop.example.com/sale", ""));
        // get(0) requires the display broadcast to be the first broadcast sent; it carries the raw
        // payload unchanged.
        Intent display = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(DISPLAY_MESSAGE, display.getAction());
        assertEquals(payload("HybridShop", ""), display.getStringExtra("message"));
    }

    @Test
    public void aPushWithAnImageNotifiesOnceTheImageIsFetched() throws Exception {
        try (TestSupport.LocalServer server = new TestSupport.LocalServer()) {
            PushJobService job = receive(payload("HybridShop", "http://localhost:18090/sale.png"));
            assertFalse(shadowOf(job).isStoppedBySelf());
            // A false result means no notification appeared before idleUntil gave up.
            assertTrue(idleUntil(() -> notifications().size() == 1));
            assertTrue(server.received("/sale.png"));
            // EXTRA_TEMPLATE names the style class, which shows that the fetched image was used as
            // a big picture.
            assertEquals(Notification.BigPictureStyle.class.getName(),
                    notifications().get(0).extras.getString(Notification.EXTRA_TEMPLATE));
            assertEquals(1, storedMessages());
            // Once the notification is posted, jobFinished calls stopSelf with the saved startId.
            assertTrue(shadowOf(job).isStoppedBySelf());
        }
    }

    @Test
    public void twoImagePushesEachNotifyTheirOwnMessage() throws Exception {
        try (TestSupport.LocalServer server = new TestSupport.LocalServer()) {
            receive(payload("HybridShop", "http://localhost:18090/a.png").replace("Sale today", "First"));
            receive(payload("HybridShop", "http://localhost:18090/b.png").replace("Sale today", "Second"));
            // one callback at a time, so that each notification gets its own id
            for (int i = 0; i < 500 && notifications().size() < 2; i++) {
                // Running single tasks, for at most 500 steps of 20 ms each (about ten seconds),
                // lets each download callback finish before the next one starts.
                shadowOf(Looper.getMainLooper()).runOneTask();
                Thread.sleep(20);
            }
            // A set ignores the order of arrival. If one notification replaced the other, or both
            // showed one message, the set would not equal First and Second.
            Set<String> texts = notifications().stream()
                    .map(n -> n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString()).collect(Collectors.toSet());
            assertEquals(Set.of("First", "Second"), texts);
        }
    }

    @Test
    public void anImagePushOrAdOnlyOpensThePopup() {
        receive(payload("HybridImgAd", "https://shop.example.com/ad.png"));

        // Takes the first activity started on the application context.
        Intent popup = shadowOf(app()).getNextStartedActivity();
        assertEquals(PushAlertActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("https://shop.example.com/ad.png", popup.getStringExtra("cmdimgurl"));
        assertEquals("HybridImgAd", popup.getStringExtra("cmdtype"));
        // An ad push only opens the popup: it posts no notification, stores no row and sends no
        // broadcast.
        assertEquals(0, notifications().size());
        assertEquals(0, storedMessages());
        assertEquals(0, displayBroadcasts());
    }

    @Test
    public void withPushSwitchedOffOnlyImagePopupsHappen() {
        // commit writes synchronously, so the switch is off before receive reads it.
        app().getSharedPreferences("PUSH_STATUS", Context.MODE_PRIVATE).edit().putBoolean("push_status", false).commit();

        receive(payload("HybridShop", ""));
        assertEquals(0, notifications().size());
        assertEquals(0, storedMessages());
        assertEquals(0, displayBroadcasts());

        // Image pushes skip the push_status check and still start the popup.
        receive(payload("HybridImgPush", "https://shop.example.com/p.png"));
        assertEquals(PushAlertActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMalformedOrMissingPayloadDoesNothing() {
        // Truncated JSON must be dropped without an exception escaping onStartCommand.
        receive("{\"PUSH\":[{\"cmd\":");
        receive(null);

        assertEquals(0, notifications().size());
        assertEquals(0, storedMessages());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * setup() takes the activity through its start-up callbacks, so its dialog is already showing
     * when this returns.
     */
    static PushAlertActivity popup(String type, String title, String text, String url) {
        Intent intent = new Intent(app(), PushAlertActivity.class).putExtra("cmdtype", type)
                .putExtra("cmdtitle", title).putExtra("cmdtext", text)
                .putExtra("cmdurl", url).putExtra("cmdimgurl", "");
        return Robolectric.buildActivity(PushAlertActivity.class, intent).setup().get();
    }

    /**
     * Clicks a button on the newest dialog, then idles the main looper so the click's
     * startActivity and finish happen before the assertions.
     */
    static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePopupsViewOpensTheShopPageAndCloseCloses() {
        // The bracketed prefix in the title is stripped: MainActivity receives "Sale".
        PushAlertActivity alert = popup("HybridImgPush", "[Theme_Holo_Light]Sale", "Sale today", "https://shop.example.com/sale");
        press(DialogInterface.BUTTON_POSITIVE);

        Intent opened = shadowOf(alert).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://shop.example.com/sale", opened.getStringExtra("com.welrotia.hybridshop.cmdurl"));
        assertEquals("Sale", opened.getStringExtra("com.welrotia.hybridshop.cmdtitle"));
        assertTrue(alert.isFinishing());

        // The negative button only finishes the popup; nothing is started.
        PushAlertActivity closed = popup("HybridShop", "Sale", "Sale today", "https://shop.example.com/sale");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(closed.isFinishing());
        assertNull(shadowOf(closed).getNextStartedActivity());
    }

    @Test
    public void thePopupsViewOpensAnAdInTheBrowser() {
        PushAlertActivity ad = popup("HybridImgAd", "Ad", "Sale today", "https://ads.example.com/");
        // For HybridImgAd, the positive button opens the URL with ACTION_VIEW instead of
        // MainActivity.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://ads.example.com/", browser.getDataString());

        // An empty link leaves nothing to open, so the positive button only finishes the popup.
        PushAlertActivity noLink = popup("HybridImgAd", "Ad", "Sale today", "");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(noLink.isFinishing());
        assertNull(shadowOf(noLink).getNextStartedActivity());

        // no installed app opens the ad's link: the popup just closes
        shadowOf(app()).checkActivities(true);
        PushAlertActivity unhandled = popup("HybridImgAd", "Ad", "Sale today", "https://ads.example.com/");
        press(DialogInterface.BUTTON_POSITIVE);
        // With checkActivities on, an unresolved startActivity throws; the popup still finishes,
        // so the failure is caught.
        assertTrue(unhandled.isFinishing());
    }
}
