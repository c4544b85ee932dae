/*
 * Shows stored push messages as a paged list and lets the user turn push alerts on or off.
 * onCreate styles the screen from MainActivity config values, draws the switch from the
 * PUSH_STATUS preferences and loads the last pageSize rows by index from DBHelper into
 * PushMessageAdapter. The adapter shows its list in reverse order, so onResume scrolls to the
 * bottom, and the scroll listener appends earlier rows, which then appear at the top. The fields
 * loading and scrollLocked are shared by the scroll listener, the touch listener and
 * scrollToBottom, and keep paging from firing again while a page is being added.
 */
package com.welrotia.hybridshop.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.welrotia.hybridshop.util.DBHelper;
import com.welrotia.hybridshop.util.PushMessageData;
import com.welrotia.hybridshop.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import player.com.player.mobile.R;

@SuppressWarnings("deprecation")
public class PushMsgListActivity extends Activity {
	private ProgressBar progressBar;
	private Button backButton, switchButton;
	private ListView listView;
	private DBHelper dbHelper;
	private PushMessageAdapter adapter;
	/**
	 * Rows fetched per page; also the adapter size at or below which the scroll listener loads
	 * nothing more.
	 */
	private final int pageSize = 4;
	/**
	 * True for one second after a page is added; while it is set, the touch listener swallows drag
	 * moves so the list holds still.
	 */
	private boolean loading = false;
	/**
	 * Color string from config, defaulting to white in onCreate; the adapter also reads it for
	 * date headers.
	 */
	private String textColor = null;
	/**
	 * Starts true so the scroll listener cannot load a page during the first layout;
	 * scrollToBottom clears it, and each page load sets it again until a 3-second timer clears it.
	 */
	private boolean scrollLocked = true;
	

	/**
	 * Both indices are passed on exactly as the callers compute them, so the range rules are
	 * whatever DBHelper applies.
	 */
	private ArrayList<PushMessageData> loadMessages(int startIndex, int endIndex) {
		return dbHelper.getMessagesInRange(startIndex, endIndex);
	}


	private void scrollToBottom() {
		// Posted to the list so it runs after pending layout, when getCount matches the adapter.
		// The last position shows the first element of the adapter's list, since positions run in
		// reverse.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.smoothScrollToPosition(adapter.getCount() - 1);
				scrollLocked = false;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_msg);
		progressBar = (ProgressBar) findViewById(R.id.list_progressbar);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		switchButton = (Button) findViewById(R.id.btn_switch);

		switchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the same PUSH_STATUS preference that onCreate and onResume use to draw the
				// switch.
				SharedPreferences pref = getSharedPreferences("PUSH_STATUS", MODE_PRIVATE);
				boolean push = pref.getBoolean("push_status", false);
				if (!Utils.isNotificationEnabled(MainActivity.instance)) {
					// Notifications are blocked by the system, so open the settings screen instead
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// Sets the package under both the "app_package"/"app_uid" keys and
						// Settings.EXTRA_APP_PACKAGE, which newer platform versions read.
						Intent intent = new Intent();
						intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
						intent.putExtra("app_package", getPackageName());
						intent.putExtra("app_uid", getApplicationInfo().uid);
						intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
						startActivity(intent);
					} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
						Intent intent = new Intent();
						intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivity(intent);
					}
				} else {
					// With notifications allowed, the tap flips push_status, swaps the drawable
					// and shows a toast from config, falling back to a built-in text when the key
					// is missing.
					if (!push) {
						switchButton.setBackgroundResource(R.drawable.push_on);
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("push_status", true);
						// commit writes synchronously, so a later read in onResume sees the new
						// value.
						editor.commit();
						String msg = MainActivity.getConfigValue("hs_push_toast_active_text");
						if (msg == null)
							msg = "새소식 및 이벤트 알림이 설정 되었습니다.";
						Toast.makeText(PushMsgListActivity.this, msg, Toast.LENGTH_SHORT).show();
					} else {
						switchButton.setBackgroundResource(R.drawable.push_off);
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("push_status", false);
						editor.commit();
						String msg = MainActivity.getConfigValue("hs_push_toast_deactive_text");
						if (msg == null)
							msg = "새소식 및 이벤트 알림 설정이 해제되었습니다.";
						Toast.makeText(PushMsgListActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String bgColor = MainActivity.getConfigValue("hs_color_pushlist_background");
		textColor = MainActivity.getConfigValue("hs_color_pushlist_text");

		// Defaulting here makes the styling check below true unless config gives an empty string.
		if (textColor == null)
			textColor = "#FFFFFF";

		// Both the list area and the top bar get the same color; Color.parseColor throws
		// IllegalArgumentException on a string it cannot parse, so config values must be valid
		// color strings.
		if (bgColor != null && !bgColor.equalsIgnoreCase("")) {
			RelativeLayout pushList = (RelativeLayout) findViewById(R.id.pushList);
			pushList.setBackground(null);
			pushList.setBackgroundColor(Color.parseColor(bgColor));
			RelativeLayout mainTop = (RelativeLayout) findViewById(R.id.main_top);
			mainTop.setBackground(null);
			mainTop.setBackgroundColor(Color.parseColor(bgColor));
		} else {
			RelativeLayout pushList = (RelativeLayout) findViewById(R.id.pushList);
			pushList.setBackground(null);
			pushList.setBackgroundColor(Color.parseColor("#FFBDD1DC"));
			RelativeLayout mainTop = (RelativeLayout) findViewById(R.id.main_top);
			mainTop.setBackground(null);
			mainTop.setBackgroundColor(Color.parseColor("#FFBDD1DC"));
		}
		// Tints the back arrow and title with the text color; the configured title is applied only
		// inside this block.
		if (textColor != null && !textColor.equalsIgnoreCase("")) {
			Drawable icon = getResources().getDrawable(R.drawable.btn_back);
			icon.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.SRC_IN);
			backButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

			TextView title = (TextView) findViewById(R.id.txt_pushlist_title);
			String ttl0 = MainActivity.getConfigValue("hs_menu_0_title");
			if (ttl0 != null) {
				title.setText(ttl0);
			}
			title.setTextColor(Color.parseColor(textColor));
		}

		String link = MainActivity.getConfigValue("hs_txt_link");
		if (link != null) {
			TextView linkTitle = (TextView) findViewById(R.id.linktitle);
			linkTitle.setText(link);
		}

		SharedPreferences pref = getSharedPreferences("PUSH_STATUS", MODE_PRIVATE);
		boolean push = pref.getBoolean("push_status", false);
		// The switch shows on only when the system allows notifications and push_status is true.
		if (Utils.isNotificationEnabled(MainActivity.instance) && push)
			switchButton.setBackgroundResource(R.drawable.push_on);
		else
			switchButton.setBackgroundResource(R.drawable.push_off);

		listView = (ListView) findViewById(R.id.list_view);
		dbHelper = new DBHelper(this);
		adapter = new PushMessageAdapter(this);

		// Starts at the last pageSize rows by index: with 10 stored rows the range is 6 to 10, and
		// with 3 rows it is 0 to 4 because the start is clamped at zero.
		int startIndex = Math.max(0, dbHelper.getMessageCount() - pageSize);
		ArrayList<PushMessageData> initialMessages = loadMessages(startIndex, startIndex + pageSize);
		// setMessages is skipped for an empty result, which keeps updateDateHeaders from running
		// on an empty list.
		if (initialMessages != null && initialMessages.size() > 0) {
			adapter.setMessages(initialMessages);
		}

		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(scrollListener);

		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming ACTION_MOVE while loading stops the user dragging the list during the
				// one-second window after a page is added; other events pass through.
				if (event.getAction() == MotionEvent.ACTION_MOVE && loading) {
					return true;
				}
				return false;
			}
		});

	}

	@Override
	protected void onDestroy() {
		((MainActivity) MainActivity.instance).onPushListClosed();
		Log.i(PushMsgListActivity.class.toString() , "onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.i(PushMsgListActivity.class.toString() , "onPause()");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(PushMsgListActivity.class.toString() , "onResume()");
		super.onResume();
		// Redraws the switch on every resume, so a change made in the system settings screen
		// opened by the switch shows when the user comes back.
		SharedPreferences pref = getSharedPreferences("PUSH_STATUS", MODE_PRIVATE);
		boolean push = pref.getBoolean("push_status", false);
		if (Utils.isNotificationEnabled(MainActivity.instance) && push)
			switchButton.setBackgroundResource(R.drawable.push_on);
		else
			switchButton.setBackgroundResource(R.drawable.push_off);

		// Scrolls to the bottom four times, at 500, 750, 1000 and 1500 ms, and each call also
		// clears scrollLocked.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToBottom();
			}
		}, 500);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToBottom();
			}
		}, 750);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToBottom();
			}
		}, 1000);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToBottom();
			}
		}, 1500);
	}

	@Override
	protected void onStart() {
		Log.i(PushMsgListActivity.class.toString() , "onStart()");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.i(PushMsgListActivity.class.toString() , "onStop()");
		super.onStop();
	}

	// Loads the next page of older messages when the list reaches its top
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		private int previousTotal = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Fires only when the first visible item is position 0 and its top edge sits exactly
			// at the list top.
			if (firstVisibleItem == 0 && view.getChildAt(0) != null && view.getChildAt(0).getTop() == 0) {
				// The lock is set before the checks below, so an early return leaves paging locked
				// until scrollToBottom clears it.
				if (scrollLocked) return;
				scrollLocked = true;

				// Nothing is loaded when every stored row is already shown or the adapter holds no
				// more than one page.
				if (dbHelper.getMessageCount() <= adapter.getCount() || adapter.getCount() <= pageSize)
					return;

				// Saves the row count before the page is added, so the selection can be shifted by
				// the number of new rows.
				previousTotal = totalItemCount;
				loading = true;
				progressBar.setVisibility(View.VISIBLE);
				progressBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						loading = false;
					}
				}, 1000);

				progressBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollLocked = false;
					}
				}, 3000);

				// Takes the pageSize rows just before those already held: with 20 stored and 8
				// held the range is 8 to 12. With 10 stored and 8 held the start is -2, which is
				// passed on as is.
				int nextStartIndex = dbHelper.getMessageCount() - (adapter.getCount() + pageSize);
				ArrayList<PushMessageData> nextPageMessages = loadMessages(nextStartIndex, nextStartIndex + pageSize);

				// Appended rows go to the end of the list, which the reversed positions show at
				// the top.
				for (PushMessageData message : nextPageMessages) {
					adapter.addMessage(message);
				}
				adapter.updateDateHeaders();

				// New count minus old count is the number of rows added; selecting that position
				// keeps the row that was on top in place, for example 12 - 8 = 4.
				previousTotal = adapter.getCount() - previousTotal;
				listView.setSelection(previousTotal);
			}
		}
	};

	private class PushMessageAdapter extends BaseAdapter {
		Context context;
		/**
		 * Held in storage order; setMessages replaces it with the caller's list rather than
		 * copying it.
		 */
		ArrayList<PushMessageData> messages = new ArrayList<PushMessageData>();
		AQuery aQuery;
		boolean atLastItem = false;

		public PushMessageAdapter(Context context) {
			super();
			this.context = context;
		}

		/**
		 * Returns null when the asset cannot be opened; try-with-resources closes the stream.
		 */
		public Bitmap loadAssetBitmap(Context context, String filePath) {
			AssetManager assetManager = context.getAssets();
			Bitmap bitmap = null;

			try {
				try (InputStream in = assetManager.open(filePath)) {
					bitmap = BitmapFactory.decodeStream(in);
				}
			} catch (IOException e) {
			}

			return bitmap;
		}

		// List positions are counted from the end of the message list
		public PushMessageData getMessageAt(int position) {
			// With 5 messages, position 0 reads index 4 and position 4 reads index 0.
			position = messages.size() - 1 - position;
			PushMessageData item = messages.get(position);
			if (item != null) {
				return item;
			}
			return null;
		}

		/**
		 * Marks which rows show a date header, comparing the text before the first space of each
		 * date.
		 */
		public void updateDateHeaders() {
			for (PushMessageData message : messages) {
				message.setVisible("n");
			}

			// A row gets a header when its date differs from the next element's; because positions
			// are reversed, that next element is drawn just above it, so each header starts a new
			// date run on screen.
			for (int i = 1; i < messages.size(); i++) {
				PushMessageData previousMessage = messages.get(i - 1);
				String previousDate = previousMessage.getDate().split(" ")[0];
				String currentDate = messages.get(i).getDate().split(" ")[0];
				Log.d(previousDate, currentDate);
				if (!previousDate.equals(currentDate)) {
					previousMessage.setVisible("y");
				}
			}

			// The last element is drawn at position 0, so the top row always has a header; this
			// line needs a non-empty list.
			messages.get(messages.size() - 1).setVisible("y");
		}

		public void addMessage(PushMessageData message) {
			messages.add(message);
		}

		public void setMessages(ArrayList<PushMessageData> list) {
			this.messages = list;
			updateDateHeaders();
		}

		@Override
		public int getCount() {
			return messages !=null ? messages.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getMessageAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PushMessageData data = getMessageAt(position);
			View view;
			// A fresh view is inflated on every call, and convertView is not reused.
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// An empty url gets the plain layout. Otherwise the url is the link target that the
			// click handler below opens.
			if (data.getUrl().isEmpty()) {
				view = layoutInflater.inflate(R.layout.push_message_item, null);
			} else {
				view = layoutInflater.inflate(R.layout.push_message_link_item, null);
			}


			if (position == messages.size() - 1) {
				this.atLastItem = true;
			}

			aQuery = new AQuery(view);

			if (data.getVisible().equals("y")) {
				aQuery.id(R.id.date_layout).visibility(View.VISIBLE);

				// The date text before the first space is split on '-' and needs three fields, or
				// the indexing below throws.
				String text = data.getDate().split(" ")[0];
				String year 	= 	MainActivity.getConfigValue("hs_txt_year");
				String month 	= 	MainActivity.getConfigValue("hs_txt_month");
				String day 		= 	MainActivity.getConfigValue("hs_txt_day");
				String date		= 	text.split("-")[0] + "년 " + text.split("-")[1] + "월 " + text.split("-")[2] + "일";
				// The configured year, month and day suffixes replace the built-in ones only when
				// all three are set.
				if (year != null && month != null && day != null)
				{
					date		= 	text.split("-")[0] + year + " " + text.split("-")[1] + month + " " + text.split("-")[2] + day;
				}
				
				aQuery.id(R.id.header).text(date);

				if (textColor != null)
					aQuery.id(R.id.header).textColor(Color.parseColor(textColor));
			}

			aQuery.id(R.id.title).text(data.getTitle());
			aQuery.id(R.id.message).text(data.getMessage());
			String linktitle = MainActivity.getConfigValue("hs_push_link_text");
			if (linktitle != null)
			{
				aQuery.id(R.id.linktitle).text(linktitle);	
			}

			String imgUrl = data.getImageUrl();
			if (imgUrl != null && !"".equalsIgnoreCase(imgUrl)) {
				// Short local .png names are bundled assets; anything else is loaded remotely
				if (imgUrl.contains(".png") && !imgUrl.contains("http") && imgUrl.length() < 15) {
					// A missing asset gives a null bitmap, which clears the image.
					Bitmap bmp = loadAssetBitmap(MainActivity.instance, imgUrl);
					ImageView imageView = (ImageView) view.findViewById(R.id.imgurl);
					imageView.setImageBitmap(bmp);
				} else {
					// Remote images are loaded by AQuery with corners rounded by 15.
					ImageOptions options = new ImageOptions();
					options.round = 15;
					aQuery.id(R.id.imgurl).image(data.getImageUrl(), options);
				}
			}

			// Tapping the link hands the message url to MainActivity and closes this list.
			aQuery.id(R.id.link).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) MainActivity.instance).loadUrl(data.getUrl());
					finish();
				}
			});
			return view;
		}
	}

}
