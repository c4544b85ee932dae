/*
 * Exercises the util helpers under Robolectric. It covers DBHelper's message store (paging, unread
 * counts, marking read and the recent-duplicate check), the display and alarm broadcasts from
 * CommonUtilities with their extras, CommonDialogs.showItemsDialog and
 * Utils.isNotificationEnabled. Each test starts with an empty database, so message ids run from 1
 * in insert order.
 */
package com.welrotia.hybridshop.util;

import static com.welrotia.hybridshop.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Title and image URL are null here, but they read back as empty strings.
     */
    private static void insert(String msg, String url) {
        new DBHelper(app()).insertMessage("HybridShop", url, msg, null, null);
    }

    @Test
    public void theMessageStorePagesCountsAndMarksRead() {
        for (int i = 1; i <= 3; i++) insert("message " + i, "https://shop.example.com/" + i);
        DBHelper db = new DBHelper(app());
        assertEquals(3, db.getMessageCount());
        assertEquals(3, db.getUnreadCount());

        // The range is by id and comes back newest first, ids 3 then 2. Reading the page marks
        // those two rows read, so the unread count drops from 3 to 1.
        List<PushMessageData> page = db.getMessagesInRange(2, 3);
        assertEquals(2, page.size());
        assertEquals(3, page.get(0).getMessageId());
        assertEquals(2, page.get(1).getMessageId());
        assertEquals("message 3", page.get(0).getMessage());
        assertEquals("https://shop.example.com/3", page.get(0).getUrl());
        assertEquals("", page.get(0).getTitle());
        assertEquals("", page.get(0).getImageUrl());
        // Dates are stored as yyyy-MM-dd HH:mm:ss text.
        assertTrue(page.get(0).getDate().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals(1, db.getUnreadCount());

        // It returns 3 even though two rows were already read, so it counts every row it updates,
        // not only unread ones.
        assertEquals(3, db.markAllVisible());
        assertEquals(0, db.getUnreadCount());

        // the same helper goes on working after an insert
        db.insertMessage("HybridShop", "", "message 4", "", "");
        // The fourth insert gets id 4 and is readable through the same helper.
        assertEquals(1, db.getMessagesInRange(4, 4).size());
        assertEquals(4, db.markAllVisible());
    }

    @Test
    public void aRecentDuplicateIsFoundAmongTheLastFiveOnly() {
        // "old" ends up sixth from the newest, just outside the five rows that are checked.
        insert("old", "https://shop.example.com/old");
        for (int i = 1; i <= 5; i++) insert("new " + i, "");
        DBHelper db = new DBHelper(app());
        assertTrue(db.hasRecentMessage("new 1", "", ""));
        assertFalse(db.hasRecentMessage("old", "https://shop.example.com/old", ""));
        // Message text alone is not enough; the URL must match too.
        assertFalse(db.hasRecentMessage("new 1", "https://shop.example.com/x", ""));
    }

    @Test
    public void theBroadcastsCarryTheirExtras() {
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.welrotia.hybridshop.player.DISPLAY_MESSAGE");
        filter.addAction("com.welrotia.hybridshop.player.DISPLAY_ALARM");
        // RECEIVER_NOT_EXPORTED still receives broadcasts the app sends to itself.
        app().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        CommonUtilities.sendDisplayMessage(app(), "hello");
        CommonUtilities.sendAlarm(app(), "T", "M", "https://u");
        CommonUtilities.sendAlarmWithImage(app(), "T2", "M2", "https://u2", "https://i2");
        // Delivery happens on the main looper, so queued broadcasts arrive only after this idle,
        // in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, received.size());
        assertEquals("hello", received.get(0).getStringExtra("message"));
        assertEquals("T", received.get(1).getStringExtra("title"));
        assertEquals("M", received.get(1).getStringExtra("message"));
        assertEquals("https://u", received.get(1).getStringExtra("url"));
        assertEquals("https://i2", received.get(2).getStringExtra("imageurl"));
        assertEquals("com.welrotia.hybridshop.player.DISPLAY_ALARM", received.get(2).getAction());
    }

    @Test
    public void theItemsDialogShowsItsItemsAndReportsTheTappedOne() {
        // A one-element array lets the lambda write the tapped index.
        int[] tapped = {-1};
        AlertDialog dialog = new CommonDialogs(app()).showItemsDialog("Pick", new String[] {"one", "two"},
                (d, which) -> tapped[0] = which);
        assertTrue(dialog.isShowing());
        assertEquals("two", dialog.getListView().getAdapter().getItem(1));
        // Clicking row 1 calls the listener with which = 1.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(1, tapped[0]);
    }

    @Test
    public void theNotificationCheckFollowsTheSystemSetting() {
        // Notifications are enabled by default; switching them off in the shadow flips the result.
        assertTrue(Utils.isNotificationEnabled(app()));
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(Utils.isNotificationEnabled(app()));
    }
}
