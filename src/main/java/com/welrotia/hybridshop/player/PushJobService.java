/*
 * Turns a JSON push payload into either a popup or a system notification. onStartJob reads the
 * payload from the job extras and splits it with parseMessage. Image push and image ad commands
 * that carry an image URL go straight to PushAlertActivity. Otherwise, when the PUSH_STATUS
 * preference allows it (on by default), the payload is broadcast for display and a notification is
 * posted: a plain one at once, or one with a picture after the image downloads. The message is
 * then stored through DBHelper. Both notification builders raise a badge count kept in the BADGE
 * preferences.
 */
package com.welrotia.hybridshop.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.welrotia.hybridshop.util.CommonUtilities;
import com.welrotia.hybridshop.util.DBHelper;
import com.welrotia.hybridshop.util.Log;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import player.com.player.mobile.R;

public class PushJobService extends JobService {

	/**
	 * The latest message and the service's context. The asynchronous image callback in onStartJob
	 * posts with the context and its own job's message.
	 */
	static String lastMessage;
	static Context appContext;
	
	/**
	 * Posts a text notification for message and raises the badge; payloads that do not parse are
	 * logged and dropped.
	 */
	public static void generateNotification(Context context, String message) {
		// The current time in ms is cast to int, which keeps only its low 32 bits; the value
		// serves as both the notification id and the PendingIntent request code, so separate calls
		// normally get separate entries.
		int notifyId = (int) Calendar.getInstance(Locale.KOREA).getTimeInMillis();
		String msgTitle;
		String msgText;
		String msgCmd;
		String msgUrl;

		String[] args = parseMessage(context, message);
		
		if (args == null) {
			Log.logDebug("GCM", "parse error in generateNotification");
			return;
		} else {
			msgCmd = args[0];
			msgUrl = args[1];
			msgText = args[2];
			msgTitle = args[3];
		}
		
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher);

		// Tapping opens MainActivity with the command under prefixed keys; CLEAR_TOP together with
		// SINGLE_TOP reuses an existing instance instead of stacking a new one.
		Intent innerIntent = new Intent(context, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("com.welrotia.hybridshop.cmdtype", msgCmd);
		bundle.putString("com.welrotia.hybridshop.cmdurl", msgUrl);
		bundle.putString("com.welrotia.hybridshop.cmdtitle", msgTitle);
		bundle.putString("com.welrotia.hybridshop.cmdtext", msgText);
		innerIntent.putExtras(bundle);
		
		innerIntent.setAction("VIEW_DETAILS_PROPERTY");
		innerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		Notification notice;

		// From Android O a notification needs a channel; the channel is created on every call,
		// named after the message title, before notify.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder builder = new Notification.Builder(context, "HSGCMFCM-01")
					.setContentTitle(msgTitle)
					.setContentText(msgText).setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(large_icon).setTicker(msgText);

			NotificationChannel channel = new NotificationChannel("HSGCMFCM-01", msgTitle, NotificationManager.IMPORTANCE_HIGH);
			channel.enableLights(true);
			channel.enableVibration(true);
			// The vibration pattern alternates off and on: wait 500 ms, then vibrate 500 ms.
			channel.setVibrationPattern(new long[]{500, 500});

			PendingIntent contentIntent = PendingIntent.getActivity(context,
				notifyId, innerIntent, 0);

			builder.setContentIntent(contentIntent);

			mNotificationManager.createNotificationChannel(channel);

			notice = builder.build();
		} else {
			// Before O, sound and maximum priority are set on the notification itself, the big
			// text style shows the full message, and the screen is woken for 10 s.
			PendingIntent contentIntent = PendingIntent.getActivity(context,
				notifyId, innerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setContentIntent(contentIntent).setContentTitle(msgTitle).setContentText(msgText).setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_launcher).setLargeIcon(large_icon)
				.setTicker(msgText)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setPriority(NotificationCompat.PRIORITY_MAX);

			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle( builder );
			notice = style.bigText(msgText).build();

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
			lock.acquire(10000);
		}

		mNotificationManager.notify(notifyId, notice);

		// The badge count is read, incremented and written back synchronously, so a stored 3
		// becomes 4 and 4 is shown.
		SharedPreferences preferences;
		preferences = context.getSharedPreferences("BADGE", MODE_PRIVATE);
		int prevBadge = preferences.getInt("badge", 0);
		prevBadge++;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("badge", prevBadge);
		editor.commit();

		// If ShortcutBadger throws, the count is sent instead as a BADGE_COUNT_UPDATE broadcast
		// naming MainActivity.
		try {
			ShortcutBadger.applyCount(context, prevBadge);
		} catch (Exception ex) {
			Intent intent2 = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			ComponentName cn = new ComponentName(context, MainActivity.class);
			intent2.putExtra("badge_count_package_name", cn.getPackageName());
			intent2.putExtra("badge_count_class_name", cn.getClassName());
			intent2.putExtra("badge_count", prevBadge);
			context.sendBroadcast(intent2);
		}
	}
	
	/**
	 * Picture variant of generateNotification that also carries the image URL in the tap intent;
	 * bitmap is whatever the download callback delivered, possibly null.
	 */
	public static void generateBigPictureNotification(Context context, String message, Bitmap bitmap) {
		int notifyId = (int) Calendar.getInstance(Locale.KOREA).getTimeInMillis();

		String msgTitle;
		String msgText;
		String msgCmd;
		String msgUrl;
		String msgImageUrl;

		String[] args = parseMessage(context, message);

		if (args == null) {
			Log.logDebug("GCM", "parse error in generateNotification");
			return;
		} else {
			msgCmd = args[0];
			msgUrl = args[1];
			msgText = args[2];
			msgTitle = args[3];
			msgImageUrl = args[4];
		}

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

		Intent innerIntent = new Intent(context, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("com.welrotia.hybridshop.cmdtype", msgCmd);
		bundle.putString("com.welrotia.hybridshop.cmdurl", msgUrl);
		bundle.putString("com.welrotia.hybridshop.cmdtitle", msgTitle);
		bundle.putString("com.welrotia.hybridshop.cmdtext", msgText);
		bundle.putString("com.welrotia.hybridshop.cmdimgurl", msgImageUrl);
		innerIntent.putExtras(bundle);

		innerIntent.setAction("VIEW_DETAILS_PROPERTY");
		innerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, innerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// With a bitmap, the O+ collapsed text is replaced by a fixed pull-down hint; a null
		// bitmap keeps msgText.
		String msgBigTextOverride = (bitmap != null ? "▽▼▽ 아래로 끌어 내리세요 ▽▼▽" : msgText);

		Notification notice;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			NotificationCompat.Builder ntfBuilder = new NotificationCompat.Builder(context)
					.setContentIntent(contentIntent)
					.setContentTitle(msgTitle)
					.setContentText(msgText).setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(large_icon)
					.setTicker(msgText)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setPriority(NotificationCompat.PRIORITY_MAX);

			NotificationCompat.BigPictureStyle ntfBigStyle = new NotificationCompat.BigPictureStyle(ntfBuilder)
					.setSummaryText(msgText)
					.bigPicture(bitmap)
					;

			notice = ntfBigStyle.build();
		} else {
			Notification.Builder ntfBuilder = new Notification.Builder(context, "HSGCMFCM-01")
					.setContentIntent(contentIntent)
					.setContentTitle(msgTitle)
					.setContentText(msgBigTextOverride)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(large_icon)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(msgText));

			notice = ntfBuilder.build();

			NotificationChannel notificationChannel = new NotificationChannel("HSGCMFCM-01", msgTitle, NotificationManager.IMPORTANCE_HIGH);

			notificationChannel.enableLights(true);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[] { 500, 500 });

			mNotificationManager.createNotificationChannel(notificationChannel);
		}

		// Here the screen is woken for 10 s on every API level.
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
		lock.acquire(10000);

		mNotificationManager.notify(notifyId, notice);

		SharedPreferences preferences;
		preferences = context.getSharedPreferences("BADGE", MODE_PRIVATE);
		int prevBadge = preferences.getInt("badge", 0);
		prevBadge++;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("badge", prevBadge);
		editor.commit();

		try {
			ShortcutBadger.applyCount(context, prevBadge);
		} catch (Exception ex) {
			Intent intent2 = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			ComponentName cn = new ComponentName(context, MainActivity.class);
			intent2.putExtra("badge_count_package_name", cn.getPackageName());
			intent2.putExtra("badge_count_class_name", cn.getClassName());
			intent2.putExtra("badge_count", prevBadge);
			context.sendBroadcast(intent2);
		}
	}
	
	/**
	 * Starts the popup with the unprefixed extra keys that PushAlertActivity.onNewIntent reads;
	 * NEW_TASK is required because the context may be a service rather than an activity.
	 */
	public static void startAlertActivity(Context context, String msgCmd, String msgTitle,
			String msgText, String msgUrl, String msgImageUrl) {
		Bundle bundle = new Bundle();
		bundle.putString("cmdtype", msgCmd);
		bundle.putString("cmdtitle", msgTitle);
		bundle.putString("cmdtext", msgText);
		bundle.putString("cmdurl", msgUrl);
		bundle.putString("cmdimgurl", msgImageUrl);
		Intent innerIntent = new Intent(context, PushAlertActivity.class)
			.putExtras(bundle)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(innerIntent);
	}

	/**
	 * Returns null when the payload does not parse (the callers' parse error). When PUSH holds
	 * several records, the last one wins.
	 */
	public static String[] parseMessage(Context context, String message) {
		// Each slot starts empty, so an empty PUSH array yields five empty strings; the order is
		// cmd, url, message, title, imgurl.
		String[] parsed = {
			new String(), new String(), new String(), new String(), new String()
		};

		try {
			JSONObject jsonObj = new JSONObject(message);
			// Expects an object whose PUSH array holds records with string keys cmd, url, message,
			// title and imgurl; a missing key or a PUSH that is not an array throws, and the whole
			// result becomes null.
			JSONArray array = jsonObj.getJSONArray("PUSH");
			for (int i = 0; i < array.length(); i++) {
				JSONObject record = array.getJSONObject(i);
				parsed[0] = record.getString("cmd");
				parsed[1] = record.getString("url");
				if (parsed[1] != null
						&& (!parsed[1].startsWith("http://")
								&& !parsed[1].startsWith("https://")
								&& parsed[1].length() > 10)) {
					parsed[1] = "http://" + parsed[1];
				}
				parsed[2] = record.getString("message");
				parsed[3] = record.getString("title");
				parsed[4] = record.getString("imgurl");
			}
		} catch (JSONException e) {
			return null;
		}
		return parsed;
	}
	
	/**
	 * Parses message and opens PushAlertActivity with its fields; parse failures are only logged.
	 */
	private static void showAlertFromMessage(Context context, String message) {
		String msgTitle;
		String msgText;
		String msgCmd;
		String msgUrl;
		String msgImageUrl;
		
		String[] args = parseMessage(context, message);
		if (args == null) {
			Log.logDebug("GCM", "parse error in generateNotification");
			return;
		} else {
			msgCmd = args[0];
			msgUrl = args[1];
			msgText = args[2];
			msgTitle = args[3];
			msgImageUrl = args[4];
		}

		startAlertActivity(context, msgCmd, msgTitle, msgText, msgUrl, msgImageUrl);
	}
	
	@Override
	public boolean onStartJob(final JobParameters jobParameters) {
		Log.logInfo("PushJobService", "Performing long running task in scheduled job");
		// Stored for the download callback, which posts the notification after this method has
		// returned.
		appContext = PushJobService.this;
		final String message = jobParameters.getExtras().getString("com.welrotia.hybridshop.msg");

		// Returning false reports the job as done with nothing pending.
		if (message == null) {
			Log.logDebug("FCM", "null data from FCM");
			return false;
		}

		lastMessage = message;

		SharedPreferences pushPrefs = getSharedPreferences("PUSH_STATUS", MODE_PRIVATE);

		String msgCmd;
		String msgUrl;
		String msgText;
		String msgTitle;
		String msgImageUrl;

		String[] args = parseMessage(this, message);
		if (args == null) {
			Log.logDebug("FCM", "parse error in generateNotification");
			return false;
		} else {
			msgCmd = args[0];
			msgUrl = args[1];
			msgText = args[2];
			msgTitle = args[3];
			msgImageUrl = args[4];
		}

		// Image push and image ad commands with a non-empty image URL go to the popup and skip the
		// preference check, the broadcast and the database.
		if ("HybridImgPush".equalsIgnoreCase(msgCmd) || "HybridImgAd".equalsIgnoreCase(msgCmd)) {
			if ("".equalsIgnoreCase(msgImageUrl) || msgImageUrl == null) {
				// no image URL: handled as a normal push below
			} else {
				showAlertFromMessage(this, message);
				return false;
			}
		}

		boolean downloading = false;
		// push_status can turn display off; when it is off, ordinary messages are neither shown
		// nor stored.
		if (pushPrefs.getBoolean("push_status", true)) {
			CommonUtilities.sendDisplayMessage(this, message);

			if (!"".equalsIgnoreCase(msgImageUrl) && msgImageUrl != null) {
				AQuery aq = new AQuery(this);
				// The notification is posted only after the bitmap download completes, using
				// appContext and this job's message; then the job is finished.
				downloading = true;
				// A null bitmap from the download still produces a notification, since
				// generateBigPictureNotification then keeps the plain content text; jobFinished
				// afterwards releases the job.
				aq.ajax(msgImageUrl, Bitmap.class, new AjaxCallback<Bitmap>() {

					@Override
					public void callback(String url, Bitmap bitmap, AjaxStatus status) {
						PushJobService.generateBigPictureNotification(appContext, message,
								bitmap);
						jobFinished(jobParameters, false);
					}
				});
			} else {
				generateNotification(this, message);
			}
			// The message is stored right away, before any download finishes, with title and text
			// joined by a newline, e.g. 'Sale' and 'Today only' become 'Sale\nToday only'.
			new DBHelper(getApplicationContext()).insertMessage(msgCmd,
					msgUrl, String.format("%s\n%s", msgTitle, msgText), "", msgImageUrl);
		}

		// The job stays running while the image download is pending.
		return downloading;
	}

	/**
	 * Returning false tells the dispatcher not to reschedule a job it stopped early.
	 */
	@Override
	public boolean onStopJob(JobParameters job) {
		// No use for this in our code.
		return false;
	}
}
