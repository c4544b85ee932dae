/*
 * Robolectric tests for reminders that go through WorkManager: standby push popups, the basket and
 * wish timers and the install coupon. Each test reads the unique work named after its type and,
 * where it matters, runs it. runDue plays the scheduler's part through the test driver; the worker
 * then starts PushAlertActivity, and the test reads that intent back from the application.
 * Settings come from MainActivity's static initInfo, which each test sets before scheduling.
 */
package com.welrotia.hybridshop.player;

import static com.welrotia.hybridshop.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.welrotia.hybridshop.util.DBHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Before
    public void setUp() {
        // on a device the manifest's InitializationProvider starts WorkManager
        WorkManagerTestInitHelper.initializeTestWorkManager(app());
        // initInfo is static, so each test begins from an empty config, not from whatever the
        // previous test left there.
        MainActivity.initInfo = new JSONObject();
    }

    static List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get();
    }

    static WorkInfo only(String name) throws Exception {
        List<WorkInfo> infos = work(name);
        // Unique work by name: exactly one entry means the schedule call left one request, not
        // several.
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    /** Makes the work due and runs it; returns the popup it started. */
    static Intent runDue(WorkInfo work) {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app());
        // Both conditions must be marked met before the test WorkManager runs the worker. Its
        // default synchronous executor runs the worker inside this call, so the popup's start is
        // already recorded on the next line.
        driver.setAllConstraintsMet(work.getId());
        driver.setInitialDelayMet(work.getId());
        Intent popup = shadowOf(app()).getNextStartedActivity();
        assertEquals(PushAlertActivity.class.getName(), popup.getComponent().getClassName());
        return popup;
    }

    @Test
    public void aStandbyPopupWaitsItsTimeThenShowsQuietly() throws Exception {
        // A [HS_STANDBY] title makes the popup finish without a dialog and defer itself; the test
        // expects [RESERVE:5] to become 5 × 60,000 = 300,000 ms of delay.
        PushAlertActivity standby = PushTest.popup("HybridImgPush", "[HS_STANDBY]Sale", "[RESERVE:5]Sale today", "https://shop.example.com/sale");
        assertTrue(standby.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        WorkInfo work = only("HybridImgPush");
        assertEquals(300_000, work.getInitialDelayMillis());
        assertTrue(work.getTags().contains("alarmPushImageWorker"));

        Intent due = runDue(work);
        // AlarmWorker rewrites the standby marker, so this time the popup shows its dialog instead
        // of deferring again.
        assertEquals("[HS_STANDBY_PROCEED]Sale", due.getStringExtra("cmdtitle"));
        PushAlertActivity shown = Robolectric.buildActivity(PushAlertActivity.class, due).setup().get();
        assertFalse(shown.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // No wake lock is taken for the quiet showing.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(WorkInfo.State.SUCCEEDED, only("HybridImgPush").getState());
    }

    @Test
    public void aTargetStandbyPopupBecomesImageAdWorkWithItsFilter() throws Exception {
        // [RESERVE:2] gives 120,000 ms. The test expects only the filter's last part, vip, to
        // reach the popup as its text, and the type to stay HybridImgAd.
        PushAlertActivity standby = PushTest.popup("HybridImgAd", "[HS_STANDBY_TARGET]Ad", "[RESERVE:2][FILTER:skipold.vip]", "https://shop.example.com/sale");
        assertTrue(standby.isFinishing());

        WorkInfo work = only("HybridImgAd");
        assertEquals(120_000, work.getInitialDelayMillis());
        assertTrue(work.getTags().contains("alarmPushImageTargetWorker"));
        Intent due = runDue(work);
        assertEquals("[HS_STANDBY_PROCEED]Ad", due.getStringExtra("cmdtitle"));
        assertEquals("vip", due.getStringExtra("cmdtext"));
        assertEquals("HybridImgAd", due.getStringExtra("cmdtype"));
    }

    @Test
    public void theBasketTimerIsDueTheNextDayAtTwelvePlusTheSetting() throws Exception {
        MainActivity.initInfo = new JSONObject().put("hs_remind_basket_use_timer_hour", "2")
                .put("hs_remind_basket_url", "https://shop.example.com/basket").put("hs_remind_basket_title", "Basket");
        long before = System.currentTimeMillis();
        AlarmManager.scheduleBasketTimer(app());

        WorkInfo work = only("HybridBasket");
        // The day after before, hour 12 + 2 = 14, minute 0; seconds and milliseconds carry over
        // from before, and the 2000 ms delta absorbs the gap between reading the clock and
        // enqueuing.
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(before);
        expected.add(Calendar.DATE, 1);
        expected.set(Calendar.HOUR_OF_DAY, 14);
        expected.set(Calendar.MINUTE, 0);
        assertEquals(expected.getTimeInMillis(), before + work.getInitialDelayMillis(), 2000);
        assertEquals("Basket", runDue(work).getStringExtra("cmdtitle"));

        MainActivity.initInfo.put("hs_remind_wish_use_timer_hour", "1").put("hs_remind_wish_url", "https://shop.example.com/wish");
        before = System.currentTimeMillis();
        AlarmManager.scheduleWishReminder(app());
        // Same next day; a wish setting of 1 is expected at hour 19.
        expected.set(Calendar.HOUR_OF_DAY, 19);
        assertEquals(expected.getTimeInMillis(), before + only("HybridWish").getInitialDelayMillis(), 2000);
    }

    @Test
    public void anInstallCouponIsScheduledAndStored() throws Exception {
        MainActivity.initInfo = new JSONObject().put("hs_install_event_coupon_url", "https://shop.example.com/coupon")
                .put("hs_install_event_title", "Welcome").put("hs_install_event_description", "A coupon");
        AlarmManager.enqueueInstallEventCoupon(app(), 60);

        WorkInfo work = only("HybridEvent");
        assertEquals(60_000, work.getInitialDelayMillis());
        assertTrue(work.getTags().contains("alarmEventWorker"));
        // Scheduling also stores the coupon as a message, with title and description joined by a
        // newline.
        assertTrue(new DBHelper(app()).hasRecentMessage("Welcome\nA coupon", "https://shop.example.com/coupon", ""));
        assertEquals("https://shop.example.com/coupon", runDue(work).getStringExtra("cmdurl"));
    }

    @Test
    public void withoutAUrlSettingNothingIsScheduled() throws Exception {
        MainActivity.initInfo = new JSONObject().put("hs_remind_basket_use_timer_hour", "2")
                .put("hs_remind_wish_use_timer_hour", "1");
        AlarmManager.scheduleBasketTimer(app());
        AlarmManager.scheduleWishReminder(app());
        // With no coupon URL setting this adds no HybridEvent work and, as the count below shows,
        // no stored message.
        AlarmManager.enqueueReviewRewardCoupon(app(), 60);

        assertTrue(work("HybridBasket").isEmpty());
        assertTrue(work("HybridWish").isEmpty());
        assertTrue(work("HybridEvent").isEmpty());
        assertEquals(0, new DBHelper(app()).getMessageCount());

        // an empty hour setting schedules nothing either
        MainActivity.initInfo = new JSONObject().put("hs_remind_basket_use_timer_hour", "")
                .put("hs_remind_basket_url", "https://shop.example.com/basket")
                .put("hs_remind_wish_use_timer_hour", "").put("hs_remind_wish_url", "https://shop.example.com/wish");
        // Both URLs are set here, so only the empty hour settings block scheduling.
        AlarmManager.scheduleBasketTimer(app());
        AlarmManager.scheduleWishReminder(app());
        assertTrue(work("HybridBasket").isEmpty());
        assertTrue(work("HybridWish").isEmpty());
    }
}
