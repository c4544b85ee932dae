/*
 * Schedules local notifications as one-time WorkManager jobs that run AlarmWorker once a network
 * connection is available. The scheduling methods build the same input payload (cmdtype, title,
 * text, url, image url and a wait value) from MainActivity settings or from their arguments. They
 * enqueue it under a unique work name with REPLACE, so a newer request with the same name
 * supersedes a pending one. The two timer methods compute their own delay as seconds until a fixed
 * hour of a later day; the others take the delay from the caller. Configured URLs containing
 * "hs-event" are passed on empty, and the two coupon methods also record the message through
 * DBHelper when they enqueue.
 */
package com.welrotia.hybridshop.player;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.welrotia.hybridshop.util.DBHelper;
import com.welrotia.hybridshop.util.Log;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AlarmManager {

    /**
     * Computes the delay until the next day at (12 + configured hour) o'clock and hands it to
     * enqueueBasketWork, which can still drop the request when no basket URL is configured.
     */
    public static void scheduleBasketTimer(Context context) {

        // Null or empty stops here. A non-numeric hour reaches Integer.parseInt below and throws
        // NumberFormatException.
        String pushHour = MainActivity.getSetting("hs_remind_basket_use_timer_hour");
        if (pushHour == null || "".equalsIgnoreCase(pushHour)) {
            return;
        }

        // Locale.KOREA sets only the calendar's locale; the fields read below come from the
        // device's default time zone.
        Calendar currCal = Calendar.getInstance(Locale.KOREA);
        Log.logDebug("currDate", currCal.get(Calendar.YEAR) + "년 " + (currCal.get(Calendar.MONTH) + 1) + "월 " + currCal.get(Calendar.DATE) + "일 " + currCal.get(Calendar.HOUR_OF_DAY) + "시 " + currCal.get(Calendar.MINUTE) + "분 " + currCal.get(Calendar.SECOND) + "초 ");

        // Captured before the calendar is moved, because the additions below are relative to these
        // values.
        int currentHour = currCal.get(Calendar.HOUR_OF_DAY);
        int currentMin = currCal.get(Calendar.MINUTE);

        // 다음 날 (12 + 설정 시간)시 정각으로 맞춤
        currCal.add(Calendar.HOUR, 24 - currentHour + 12 + Integer.parseInt(MainActivity.getSetting("hs_remind_basket_use_timer_hour")));

        // Removes the current minutes so the target falls on the hour; seconds and milliseconds
        // are kept, so the result is hh:00:ss rather than exactly on the hour.
        currCal.add(Calendar.MINUTE, currentMin * -1);

        Log.logDebug("alarmDate", currCal.get(Calendar.YEAR) + "년 " + (currCal.get(Calendar.MONTH) + 1) + "월 " + currCal.get(Calendar.DATE) + "일 " + currCal.get(Calendar.HOUR_OF_DAY) + "시 " + currCal.get(Calendar.MINUTE) + "분 " + currCal.get(Calendar.SECOND) + "초 ");

        // Whole seconds from now to the target, truncated by integer division.
        int timerS = (int) ((currCal.getTimeInMillis() - System.currentTimeMillis()) / 1000);
        enqueueBasketWork(context, timerS);
    }

    /**
     * Reads the basket notification content from settings and schedules it timeGap seconds ahead;
     * scheduleBasketTimer calls it with the delay it computed.
     */
    public static void enqueueBasketWork(Context context, int timeGap) {

        String url = MainActivity.getSetting("hs_remind_basket_url");
        if (url == null || "".equalsIgnoreCase(url)) {
            return; // URL 값이 없으면 알림 이벤트 발생시키지 않음.
        } else if (url.contains("hs-event")) {
            url = ""; // 이벤트 URL은 비워서 전달
        }

        final String title = MainActivity.getSetting("hs_remind_basket_title");
        final String text = MainActivity.getSetting("hs_remind_basket_description");
        final String imgUrl = MainActivity.getSetting("hs_remind_basket_image");
        // cmdwait carries the configured delay string unchanged; it is separate from the initial
        // delay taken from timeGap.
        final String waitSecond = MainActivity.getSetting("hs_remind_basket_delay");
        // The work runs only once a network is connected, so the notification can fire later than
        // the initial delay.
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data.Builder inputData = new Data.Builder()
                .putString("cmdtype", "HybridBasket")
                .putString("cmdtitle", title)
                .putString("cmdtext", text)
                .putString("cmdurl", url)
                .putString("cmdimgurl", imgUrl)
                .putString("cmdwait", waitSecond);
    	OneTimeWorkRequest alarmWorkRequest = new OneTimeWorkRequest.Builder(AlarmWorker.class)
                .setConstraints(myConstraints)
                .setInitialDelay(timeGap, TimeUnit.SECONDS)
                .addTag("alarmWorker")
                .setInputData(inputData.build())
                .build();

        // With the unique name "HybridBasket" and REPLACE, a second call before the first request
        // runs cancels the pending one and restarts the delay.
        WorkManager.getInstance().enqueueUniqueWork("HybridBasket", ExistingWorkPolicy.REPLACE, alarmWorkRequest);
    }

    /**
     * Schedules an image-ad notification entirely from the caller's values, with no settings
     * lookup; a pending "HybridImgAd" request is replaced.
     */
    public static void enqueueImageAdWork(Context context, int timeGap, String tag, String title, String text, String url, String imgUrl, String waitSecond) {

        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data.Builder inputData = new Data.Builder()
                .putString("cmdtype", "HybridImgAd")
                .putString("cmdtitle", title)
                .putString("cmdtext", text)
                .putString("cmdurl", url)
                .putString("cmdimgurl", imgUrl)
                .putString("cmdwait", waitSecond);
        OneTimeWorkRequest alarmWorkRequest = new OneTimeWorkRequest.Builder(AlarmWorker.class)
                .setConstraints(myConstraints)
                .setInitialDelay(timeGap, TimeUnit.SECONDS)
                .addTag("alarmPushImageTargetWorker")
                .setInputData(inputData.build())
                .build();

        WorkManager.getInstance().enqueueUniqueWork("HybridImgAd", ExistingWorkPolicy.REPLACE, alarmWorkRequest);
    }

    /**
     * Sends a basket-type payload built from the arguments, but under the unique name
     * "HybridEvent". The two coupon methods use that same name, so whichever of the three is
     * enqueued last replaces a still-pending one.
     */
    public static void enqueueBasketEvent(Context context, String title, String text, String url, String imgUrl, int timeGap) {
        // Here cmdwait mirrors the initial delay; for example, a timeGap of 3600 is sent as
        // "3600".
        String waitSecond = timeGap + "";

        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data.Builder inputData = new Data.Builder()
                .putString("cmdtype", "HybridBasket")
                .putString("cmdtitle", title)
                .putString("cmdtext", text)
                .putString("cmdurl", url)
                .putString("cmdimgurl", imgUrl)
                .putString("cmdwait", waitSecond);
        OneTimeWorkRequest alarmWorkRequest = new OneTimeWorkRequest.Builder(AlarmWorker.class)
                .setConstraints(myConstraints)
                .setInitialDelay(timeGap, TimeUnit.SECONDS)
                .addTag("alarmWorker")
                .setInputData(inputData.build())
                .build();

        WorkManager.getInstance().enqueueUniqueWork("HybridEvent", ExistingWorkPolicy.REPLACE, alarmWorkRequest);
    }

    /**
     * Wish reminder for the next day at (18 + configured hour) o'clock. The hour is checked first,
     * then the URL, and the request is built and enqueued here rather than through a helper.
     */
    public static void scheduleWishReminder(Context context) {
        String pushHour = MainActivity.getSetting("hs_remind_wish_use_timer_hour");
        if (pushHour == null || "".equalsIgnoreCase(pushHour)) {
            return;
        }

        // Returns without scheduling when the URL is missing, even if an hour is configured.
        String url = MainActivity.getSetting("hs_remind_wish_url");
        if (url == null || "".equalsIgnoreCase(url)) {
            return; // URL 값이 없으면 알림 이벤트 발생시키지 않음.
        }  else if (url.contains("hs-event")) {
            url = ""; // 이벤트 URL은 비워서 전달
        }

        final String title = MainActivity.getSetting("hs_remind_wish_title");
        final String text = MainActivity.getSetting("hs_remind_wish_description");
        final String imgUrl = MainActivity.getSetting("hs_remind_wish_image");
        final String waitSecond = MainActivity.getSetting("hs_remind_wish_delay");
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data.Builder inputData = new Data.Builder()
                .putString("cmdtype", "HybridWish")
                .putString("cmdtitle", title)
                .putString("cmdtext", text)
                .putString("cmdurl", url)
                .putString("cmdimgurl", imgUrl)
                .putString("cmdwait", waitSecond);

        Calendar currCal = Calendar.getInstance(Locale.KOREA);
        Log.logDebug("currDate", currCal.get(Calendar.YEAR) + "년 " + (currCal.get(Calendar.MONTH) + 1) + "월 " + currCal.get(Calendar.DATE) + "일 " + currCal.get(Calendar.HOUR_OF_DAY) + "시 " + currCal.get(Calendar.MINUTE) + "분 " + currCal.get(Calendar.SECOND) + "초 ");

        // Read before the calendar is moved, because the additions below are relative to these
        // values.
        int currentHour = currCal.get(Calendar.HOUR_OF_DAY);
        int currentMin = currCal.get(Calendar.MINUTE);

        // 다음 날 (18 + 설정 시간)시 정각으로 맞춤
        currCal.add(Calendar.HOUR, 24 - currentHour + 18 + Integer.parseInt(MainActivity.getSetting("hs_remind_wish_use_timer_hour")));

        currCal.add(Calendar.MINUTE, currentMin * -1);

        Log.logDebug("alarmDate", currCal.get(Calendar.YEAR) + "년 " + (currCal.get(Calendar.MONTH) + 1) + "월 " + currCal.get(Calendar.DATE) + "일 " + currCal.get(Calendar.HOUR_OF_DAY) + "시 " + currCal.get(Calendar.MINUTE) + "분 " + currCal.get(Calendar.SECOND) + "초 ");
        // Uses the same truncated seconds calculation as the basket timer; the request replaces
        // any pending "HybridWish" work.
        int timerS = (int) ((currCal.getTimeInMillis() - System.currentTimeMillis()) / 1000);
        OneTimeWorkRequest alarmWorkRequest = new OneTimeWorkRequest.Builder(AlarmWorker.class)
                .setConstraints(myConstraints)
                .setInitialDelay(timerS, TimeUnit.SECONDS)
                .addTag("alarmWishWorker")
                .setInputData(inputData.build())
                .build();

        WorkManager.getInstance().enqueueUniqueWork("HybridWish", ExistingWorkPolicy.REPLACE, alarmWorkRequest);
    }

    /**
     * Install-coupon notification sent after timeGap seconds under the shared "HybridEvent" name.
     * It also stores the message in the local database at enqueue time, not when the notification
     * fires.
     */
    public static void enqueueInstallEventCoupon(Context context, int timeGap) {

        String couponUrl = MainActivity.getSetting("hs_install_event_coupon_url");
        if (couponUrl == null || "".equalsIgnoreCase(couponUrl)) {
            return; // URL 값이 없으면 알림 이벤트 발생시키지 않음.
        } else {
            if (couponUrl.contains("hs-event")) {
                couponUrl = ""; // 이벤트 URL은 비워서 전달
            }
        }

        final String title = MainActivity.getSetting("hs_install_event_title");
        final String text = MainActivity.getSetting("hs_install_event_description");
        final String imgUrl = MainActivity.getSetting("hs_install_event_coupon_imgurl");
        String waitSecond = MainActivity.getSetting("hs_install_event_delay");
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // cmdtype "HybridShop" is shared with the review coupon, so only the tag tells the two
        // requests apart in WorkManager.
        Data.Builder inputData = new Data.Builder()
                .putString("cmdtype", "HybridShop")
                .putString("cmdtitle", title)
                .putString("cmdtext", text)
                .putString("cmdurl", couponUrl)
                .putString("cmdimgurl", imgUrl)
                .putString("cmdwait", waitSecond);

    	OneTimeWorkRequest alarmWorkRequest = new OneTimeWorkRequest.Builder(AlarmWorker.class)
                .setConstraints(myConstraints)
                .setInitialDelay(timeGap, TimeUnit.SECONDS)
                .addTag("alarmEventWorker")
                .setInputData(inputData.build())
                .build();

        WorkManager.getInstance().enqueueUniqueWork("HybridEvent", ExistingWorkPolicy.REPLACE, alarmWorkRequest);

        // The stored entry uses the URL after blanking, an empty fourth field, and a body of title
        // and text joined by a newline; a null title or text is formatted as the text "null".
        DBHelper db = new DBHelper(context);
        db.insertMessage("HybridEvent", couponUrl, String.format("%s\n%s", title, text), "", imgUrl);
    }

    public static void noOp(Context context) {

    }

    /**
     * Schedules an image push with caller-supplied content under "HybridImgPush". This name is
     * separate from the image-ad request, so both can be pending at once.
     */
    public static void enqueueImagePushWork(Context context, int timeGap, String tag, String title, String text, String url, String imgUrl, String waitSecond) {

        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data.Builder inputData = new Data.Builder()
                .putString("cmdtype", "HybridImgPush")
                .putString("cmdtitle", title)
                .putString("cmdtext", text)
                .putString("cmdurl", url)
                .putString("cmdimgurl", imgUrl)
                .putString("cmdwait", waitSecond);
    	OneTimeWorkRequest alarmWorkRequest = new OneTimeWorkRequest.Builder(AlarmWorker.class)
                .setConstraints(myConstraints)
                .setInitialDelay(timeGap, TimeUnit.SECONDS)
                .addTag("alarmPushImageWorker")
                .setInputData(inputData.build())
                .build();

        WorkManager.getInstance().enqueueUniqueWork("HybridImgPush", ExistingWorkPolicy.REPLACE, alarmWorkRequest);
    }

	/**
	 * Follows the same flow as enqueueInstallEventCoupon, using the review setting keys and the
	 * tag "alarmReviewEventWorker". It also replaces any pending "HybridEvent" request, including
	 * an install coupon or basket event.
	 */
	public static void enqueueReviewRewardCoupon(Context context, int timeGap) {

        String couponUrl = MainActivity.getSetting("hs_review_reward_coupon_url");
        if (couponUrl == null || "".equalsIgnoreCase(couponUrl)) {
            return; // URL 값이 없으면 알림 이벤트 발생시키지 않음.
        } else {
            if (couponUrl.contains("hs-event")) {
                couponUrl = ""; // 이벤트 URL은 비워서 전달
            }
        }

        final String title = MainActivity.getSetting("hs_review_reward_coupon_title");
        final String text = MainActivity.getSetting("hs_review_reward_coupon_description");
        final String imgUrl = MainActivity.getSetting("hs_review_reward_coupon_image");
        String waitSecond = MainActivity.getSetting("hs_review_reward_coupon_delay");
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data.Builder inputData = new Data.Builder()
                .putString("cmdtype", "HybridShop")
                .putString("cmdtitle", title)
                .putString("cmdtext", text)
                .putString("cmdurl", couponUrl)
                .putString("cmdimgurl", imgUrl)
                .putString("cmdwait", waitSecond);

    	OneTimeWorkRequest alarmWorkRequest = new OneTimeWorkRequest.Builder(AlarmWorker.class)
                .setConstraints(myConstraints)
                .setInitialDelay(timeGap, TimeUnit.SECONDS)
                .addTag("alarmReviewEventWorker")
                .setInputData(inputData.build())
                .build();

        WorkManager.getInstance().enqueueUniqueWork("HybridEvent", ExistingWorkPolicy.REPLACE, alarmWorkRequest);

        // Records the message immediately, in the same format as the install coupon, whether or
        // not the scheduled work later runs.
        DBHelper db = new DBHelper(context);
        db.insertMessage("HybridEvent", couponUrl, String.format("%s\n%s", title, text), "", imgUrl);
	}
}
