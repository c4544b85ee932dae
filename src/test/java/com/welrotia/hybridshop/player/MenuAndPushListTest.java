/*
 * Robolectric tests for the menu and the push message list, reached as a user reaches them. setUp
 * serves a three-row menu config, starts MainActivity and waits for the config; openMenu clicks
 * the menu button and builds MenuActivity from the intent that click recorded. Push list tests
 * fill the message database through DBHelper before building the list. Link clicks are checked on
 * MainActivity's web view, where the menu and the list send their links.
 */
package com.welrotia.hybridshop.player;

import static com.welrotia.hybridshop.TestSupport.app;
import static com.welrotia.hybridshop.TestSupport.idleUntil;
import static com.welrotia.hybridshop.player.MainActivityTest.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrotia.hybridshop.TestSupport;
import com.welrotia.hybridshop.util.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import player.com.player.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class MenuAndPushListTest {

    private TestSupport.LocalServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.setDeviceId();
        MainActivity.initInfo = null;
        server = new TestSupport.LocalServer();
        // Row 0 has no link, row 1 no icon, row 2 both, and there is no row 3; the hs_txt_ values
        // are what follows year, month and day in the list's date headers.
        server.config("{\"hs_menu_0_title\":\"Messages\",\"hs_menu_0_icon\":\"bell.png\","
                + "\"hs_menu_1_title\":\"Home\",\"hs_menu_1_link\":\"https://shop.example.com/home\","
                + "\"hs_menu_2_title\":\"Cart\",\"hs_menu_2_icon\":\"cart.png\",\"hs_menu_2_link\":\"https://shop.example.com/cart\","
                + "\"hs_menu_copyright\":\"(c) Shop\",\"hs_txt_year\":\"/\",\"hs_txt_month\":\"/\",\"hs_txt_day\":\"\"}");
        // MainActivity must exist, because link clicks are checked on its web view.
        main = MainActivityTest.start();
        assertTrue(idleUntil(() -> MainActivity.initInfo != null));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private MenuActivity openMenu() {
        main.findViewById(R.id.btn_menu).performClick();
        Intent menu = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MenuActivity.class, menu).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theMenuShowsTheConfiguredRowsAndOpensTheirLinks() {
        MenuActivity menu = openMenu();

        assertEquals("Messages", text(menu.getWindow().getDecorView(), R.id.textbutton0));
        assertEquals("Home", text(menu.getWindow().getDecorView(), R.id.textbutton1));
        assertEquals("Cart", text(menu.getWindow().getDecorView(), R.id.textbutton2));
        assertEquals("(c) Shop", text(menu.getWindow().getDecorView(), R.id.copyright));
        assertEquals(View.GONE, menu.findViewById(R.id.iconbutton1).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.iconbutton2).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.list2).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.list3).getVisibility());

        View close = menu.findViewById(R.id.button_close);
        // The close button starts hidden and is expected to show within 400 ms of looper time.
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, close.getVisibility());

        // A row with a link loads it in MainActivity's web view and finishes the menu.
        menu.findViewById(R.id.list2).performClick();
        assertEquals("https://shop.example.com/cart", lastUrl(main));
        assertTrue(menu.isFinishing());

        MenuActivity again = openMenu();
        // Row 0 has no link and is expected to open the push list instead.
        again.findViewById(R.id.list0).performClick();
        assertEquals(PushMsgListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void thePushSwitchTurnsPushOnAndOffOrOpensTheSettings() {
        MenuActivity menu = openMenu();
        SharedPreferences prefs = app().getSharedPreferences("PUSH_STATUS", Context.MODE_PRIVATE);
        View warning = menu.findViewById(R.id.menu_warn);
        // The warning shows while push is off; each click flips the PUSH_STATUS preference, and
        // turning it on hides the warning and shows a toast.
        assertEquals(View.VISIBLE, warning.getVisibility());

        menu.findViewById(R.id.btn_switch).performClick();
        assertTrue(prefs.getBoolean("push_status", false));
        assertEquals(View.INVISIBLE, warning.getVisibility());
        assertEquals("새소식 및 이벤트 알림이 설정 되었습니다.", ShadowToast.getTextOfLatestToast());

        menu.findViewById(R.id.btn_switch).performClick();
        assertFalse(prefs.getBoolean("push_status", true));
        assertEquals(View.VISIBLE, warning.getVisibility());

        // Once the system blocks notifications, the switch leaves the preference off and opens the
        // app's notification settings, with the package name as an extra.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        menu.findViewById(R.id.btn_switch).performClick();
        assertFalse(prefs.getBoolean("push_status", true));
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app().getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    private static void store(String title, String url, String date) {
        // The date is set afterwards by a direct update of the hspush table; the update matches
        // rows by message text, so each title must differ or several rows change.
        new DBHelper(app()).insertMessage("HybridShop", url, title, "", "");
        ContentValues values = new ContentValues();
        values.put("date", date);
        new DBHelper(app()).getWritableDatabase().update("hspush", values, "message = ?", new String[] {title});
    }

    @Test
    public void thePushListShowsStoredMessagesByDateAndOpensLinks() {
        store("first", "", "2026-12-01 09:00:00");
        store("second", "", "2026-12-02 10:00:00");
        store("third", "https://shop.example.com/third", "2026-12-02 11:00:00");

        ActivityController<PushMsgListActivity> controller = Robolectric.buildActivity(PushMsgListActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        // Rows come oldest first, and a date header shows only where the day differs from the row
        // above: the first two rows have one, and the third, on the second's day, has none.
        assertEquals(3, adapter.getCount());

        View oldest = adapter.getView(0, null, list);
        View second = adapter.getView(1, null, list);
        View newest = adapter.getView(2, null, list);
        assertEquals("first", text(oldest, R.id.message));
        assertEquals("third", text(newest, R.id.message));
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.date_layout).getVisibility());
        // The header joins year, month and day, each followed by its hs_txt_ setting, with a space
        // between the parts.
        assertEquals("2026/ 12/ 01", text(oldest, R.id.header));
        assertEquals(View.VISIBLE, second.findViewById(R.id.date_layout).getVisibility());
        assertEquals("2026/ 12/ 02", text(second, R.id.header));
        assertEquals(View.GONE, newest.findViewById(R.id.date_layout).getVisibility());
        // A message with no URL has no link view at all.
        assertEquals(null, second.findViewById(R.id.link));

        // Clicking the link loads it in MainActivity's web view and finishes the list.
        newest.findViewById(R.id.link).performClick();
        assertEquals("https://shop.example.com/third", lastUrl(main));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void closingThePushListBadgesWhatIsStillUnread() {
        for (int i = 1; i <= 7; i++) new DBHelper(app()).insertMessage("HybridShop", "", "message " + i, "", "");

        // the list reads ids count-4 .. count, the five newest
        Robolectric.buildActivity(PushMsgListActivity.class).setup().destroy();
        // Seven messages and five read by the list, so the badge stored when the list closes is 7
        // − 5 = 2.
        assertEquals(2, app().getSharedPreferences("BADGE", Context.MODE_PRIVATE).getInt("badge", -1));
    }

    @Test
    public void scrollingToTheTopLoadsTheOlderPage() {
        for (int i = 1; i <= 7; i++) new DBHelper(app()).insertMessage("HybridShop", "", "message " + i, "", "");
        PushMsgListActivity activity = Robolectric.buildActivity(PushMsgListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // Only the five newest rows are loaded at first.
        assertEquals(5, list.getAdapter().getCount());

        // The looper is advanced two seconds before the scroll; reaching the top is then expected
        // to add the two older messages ahead of the rest, oldest first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("message 1", text(list.getAdapter().getView(0, null, list), R.id.message));
    }

    @Test
    public void anEmptyPushListShowsNoRowsAndItsSwitchOpensTheSettingsWhileBlocked() {
        PushMsgListActivity list = Robolectric.buildActivity(PushMsgListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With no messages the adapter exists but has no rows.
        assertEquals(0, ((ListView) list.findViewById(R.id.list_view)).getAdapter().getCount());

        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // With notifications blocked, the list's own switch also opens the app's notification
        // settings.
        list.findViewById(R.id.btn_switch).performClick();
        assertEquals(app().getPackageName(), shadowOf(list).getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
