/*
 * Shows a pushed command as a modal popup, or defers it. onCreate sets CommonUtilities.active and
 * sends the launch intent through onNewIntent, so first launches and relaunches share one path
 * that copies the five cmd* extras into fields. Titles tagged for standby pass the command, with a
 * delay parsed from the text, to AlarmManager and close at once. Other commands go to buildDialog,
 * whose buttons either close the activity or open the link in a browser or MainActivity. The
 * active flag is cleared on destroy and after the positive button.
 */
package com.welrotia.hybridshop.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.welrotia.hybridshop.util.CommonUtilities;
import com.welrotia.hybridshop.util.Log;

import java.util.List;

import player.com.player.mobile.R;

@SuppressLint({"InflateParams"})
public class PushAlertActivity extends Activity {
	// Holds the most recently built dialog; each intent that is not deferred replaces it.
	AlertDialog alertDialog = null;
	
	// Command fields filled from the intent extras; they start as empty strings and keep their
	// previous values when an intent carries no extras.
	String commandType = "";
	String commandTitle = "";
	String commandText = "";
	String commandUrl = "";
	String commandImageUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, because requestWindowFeature
		// throws once content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_popup);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		// Lets the popup appear over the lock screen and keeps the display on while it is up.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Shared flag set for the popup's lifetime; it is cleared in onDestroy and when the
		// positive button is handled.
		CommonUtilities.active = true;
		// Sends the launch intent through the same handler that later intents use.
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CommonUtilities.active = false;
	}
	
	// With an empty body the back key is ignored, so the popup can only be left through its dialog
	// buttons.
	@Override
	public void onBackPressed() { }
	
	@Override
	public void onUserLeaveHint() { }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Without extras nothing is parsed or shown, and the fields keep their earlier values.
		if (intent.getExtras() == null) {
			return;
		}

		Bundle extras = intent.getExtras();
		if (extras !=null) {
			commandType = extras.getString("cmdtype");
			commandTitle = extras.getString("cmdtitle");
			commandText = extras.getString("cmdtext");
			commandUrl = extras.getString("cmdurl");
			commandImageUrl = extras.getString("cmdimgurl");
		}
		
		// Deferred command: no popup is shown; the command is queued with a delay and the activity
		// closes.
		if (commandTitle.contains("[HS_STANDBY]")) {
			// 정해진 타임만큼 기다린 후 별도의 메시지를 정시된다.
			int alarmTime = 10;
			
			// A [RESERVE:n] tag replaces the default 10 with 60 times n, so [RESERVE:5] gives 300;
			// a missing closing bracket or a non-number throws, is logged, and leaves 10.
			if (commandText != null && !commandText.isEmpty() &&  commandText.contains("[RESERVE:")) {
				try {
					String reserveTime1 = "[RESERVE:";
					String reserveTime2 = "]";
					
					int reserveSt = commandText.indexOf(reserveTime1) + reserveTime1.length();
					int reserveEd = commandText.indexOf(reserveTime2, reserveSt);
					String reserved = reserveSt >= 0 ? commandText.substring(reserveSt, reserveEd) :  null;
					
					alarmTime = 60 * Integer.parseInt(reserved);
				} catch (Exception ex) {
					Log.logDebug("error", ex.getMessage());
				}
			}
			AlarmManager.enqueueImagePushWork(this, alarmTime, 
					commandType, commandTitle, commandText, commandUrl, commandImageUrl, null);
			// finish() followed by return ends handling before any dialog is built.
			finish();
			return;
		}
		
		// Targeted variant: the delay is parsed the same way, but the text is also cut down to the
		// FILTER value before the command is queued as ad work.
		if (commandTitle.contains("[HS_STANDBY_TARGET]")) {
			// 정해진 타임만큼 기다린 후 별도의 메시지를 정시된다.
			int alarmTime = 10;
			
			if (commandText != null && !commandText.isEmpty() &&  commandText.contains("[RESERVE:")) {
				try {
					String reserveTime1 = "[RESERVE:";
					String reserveTime2 = "]";
					
					int reserveSt = commandText.indexOf(reserveTime1) + reserveTime1.length();
					int reserveEd = commandText.indexOf(reserveTime2, reserveSt);
					String reserved = reserveSt >= 0 ? commandText.substring(reserveSt, reserveEd) :  null;
					
					alarmTime = 60 * Integer.parseInt(reserved);
				} catch (Exception ex) {
					Log.logDebug("error", ex.getMessage());
				}
			}

			// Text such as 'x [FILTER:skipold.abc] y' becomes 'abc': the bracket content is taken
			// and every 'skipold.' is removed from it; on failure the text stays unchanged.
			if (commandText != null && !commandText.isEmpty() &&  commandText.contains("[FILTER:")) {
				try {
					String target1 = "[FILTER:";
					String target2 = "]";
					
					int targetSt = commandText.indexOf(target1) + target1.length();
					int targetEd = commandText.indexOf(target2, targetSt);
					String target = targetSt >= 0 ? commandText.substring(targetSt, targetEd) :  null;
					target = target.replace("skipold.", "");
					commandText = target;
				} catch (Exception ex) {
					Log.logDebug("error", ex.getMessage());
				}
			}
			
			AlarmManager.enqueueImageAdWork(this, alarmTime,
					commandType, commandTitle, commandText, commandUrl,
					commandImageUrl, null);
			finish();
			return;
		}
		
		// Any other title shows the popup immediately.
		alertDialog = buildDialog();
		alertDialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@SuppressLint("InlinedApi")
	public AlertDialog buildDialog() {
		// Unless the title has [HS_STANDBY_PROCEED], the screen is woken for 10 s, plus 2 s more
		// if it is still off, and the device vibrates for 1.5 s.
		if (!commandTitle.contains("[HS_STANDBY_PROCEED]")) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock lock1 = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
			lock1.acquire(10000);

			if (!pm.isScreenOn()) {
				PowerManager.WakeLock lock2 = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "::: PowerManager :::");
				lock2.acquire(2000);
			}

			// 진동
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(1500);
		}
		
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		// A second copy of the popup layout becomes the dialog body, and its img_picture view
		// receives the image.
		View mainView = inflater.inflate(R.layout.activity_popup, null);
		
		AQuery aq = new AQuery(this);
		
		// The image request sends a User-Agent of 'android', and the callback sets the fetched
		// bitmap on the image view.
		BitmapAjaxCallback callBack =
				new BitmapAjaxCallback() {

					@Override
					public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						iv.setImageBitmap(bm);
					}
		}.header("User-Agent", "android");
		
		aq.id(mainView.findViewById(R.id.img_picture)).image(commandImageUrl, true, true, 0, 0, callBack);
		
		ContextThemeWrapper ctw;
		// The first matching theme tag picks the dialog theme and is stripped from the title, e.g.
		// '[Theme_Light]Sale' gives Theme_Light and the title 'Sale'; with no tag the theme is
		// Theme_Holo.
		if (commandTitle.contains("[Theme_Holo_Light]")) {
			commandTitle = commandTitle.replace("[Theme_Holo_Light]", "");
	        ctw = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);
		} else if (commandTitle.contains("[Theme_Holo]")) {
			commandTitle = commandTitle.replace("[Theme_Holo]", "");
	        ctw = new ContextThemeWrapper(this, android.R.style.Theme_Holo);
		} else if (commandTitle.contains("[Theme_Light]")) {
			commandTitle = commandTitle.replace("[Theme_Light]", "");
	        ctw = new ContextThemeWrapper(this, android.R.style.Theme_Light);
		} else if (commandTitle.contains("[Theme_DeviceDefault_Light]")) {
			commandTitle = commandTitle.replace("[Theme_DeviceDefault_Light]", "");
	        ctw = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light);
		} else if (commandTitle.contains("[Theme_DeviceDefault]")) {
			commandTitle = commandTitle.replace("[Theme_DeviceDefault]", "");
	        ctw = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault);
		} else if (commandTitle.contains("[Theme]")) {
			commandTitle = commandTitle.replace("[Theme]", "");
	        ctw = new ContextThemeWrapper(this, android.R.style.Theme);
		} else {
			ctw = new ContextThemeWrapper(this, android.R.style.Theme_Holo);
		}

		AlertDialog dialog;
		
		// The dialog is not cancelable, so the back key and touches outside leave it open; only
		// the two buttons end it.
		dialog = new AlertDialog.Builder(ctw)
				.setTitle(null)
				.setView(mainView)
				.setCancelable(false)
				.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}})

				.setPositiveButton("보기", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Asks the system to dismiss the keyguard so the screen opened next is not
						// hidden behind the lock screen.
						PushAlertActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

						Intent resultIntent;
						// Uses the same prefixed keys that PushJobService puts on its MainActivity
						// intents.
						Bundle bundle = new Bundle();
						bundle.putString("com.welrotia.hybridshop.cmdtype", commandType);
						bundle.putString("com.welrotia.hybridshop.cmdtitle", commandTitle);
						bundle.putString("com.welrotia.hybridshop.cmdtext", commandText);
						bundle.putString("com.welrotia.hybridshop.cmdurl", commandUrl);

						// Ad commands open commandUrl outside the app; an empty or null URL just
						// closes the popup.
						if ("HybridImgAd".equalsIgnoreCase(commandType)) {
							if (commandUrl == null || commandUrl.isEmpty()) {
								finish();
								CommonUtilities.active = false;
								return;
							}

							resultIntent = new Intent(Intent.ACTION_VIEW);

							PackageManager pm = getPackageManager();
							Uri uri = Uri.parse(commandUrl);
							resultIntent.setDataAndType(uri, "text/html");

							// prefer an installed browser activity for the link
							List<ResolveInfo> list = pm.queryIntentActivities(resultIntent, 0);
							for (ResolveInfo info : list) {
								if (info.activityInfo.name.contains("BrowserActivity")) {
									resultIntent = pm.getLaunchIntentForPackage(info.activityInfo.packageName);
									ComponentName componentName = new ComponentName(
											info.activityInfo.packageName,
											info.activityInfo.name);

									resultIntent.setAction(Intent.ACTION_VIEW);
									resultIntent.addCategory(Intent.CATEGORY_BROWSABLE);
									resultIntent.setComponent(componentName);
									resultIntent.setData(uri);
									break;
								}
							}
						} else {
							// Other commands reopen MainActivity in a new task with the command
							// extras.
							resultIntent = new Intent(
								PushAlertActivity.this,
								MainActivity.class)
									.putExtras(bundle)
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}

						// A missing handler is only logged, and the popup still closes below.
						try {
							startActivity(resultIntent);
						} catch (ActivityNotFoundException ex) {
							Log.logDebug("error", ex.getMessage());
						}

						finish();
						CommonUtilities.active = false;
					}
				})
				.create();
		return dialog;
	}
}
