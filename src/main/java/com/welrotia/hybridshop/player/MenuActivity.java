package com.welrotia.hybridshop.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.welrotia.hybridshop.util.Utils;

import player.com.player.mobile.R;

@SuppressLint("NewApi")
public class MenuActivity extends Activity {
	
	/**
	 * Parallel arrays indexed by menu slot. A slot is filled only when its title key exists, and
	 * then its icon and link default to empty strings instead of null.
	 */
	private String[] titles, icons, links;
	private ImageView imageView;
	private LinearLayout warnLayout, pushListLayout;
	private Button pushSwitchButton;
	/**
	 * Starts hidden and is revealed 400 ms after onCreate by the handler message with code 100.
	 */
	private Button closeButton;
	
    // Handler that shows the close button after a delay
    private Handler handler = null;
	
	/**
	 * Shared exit path for the close button, openLink and the push list row; hiding the button
	 * before finishing keeps a second tap during the exit animation from reaching it.
	 */
	private void closeMenu() {
		// immediate invoke when click only single.
		closeButton.setVisibility(View.INVISIBLE);
		
    	finish();
    	// The slide_right pair animates the menu out to the right; it is called after finish() so
    	// it applies to this exit.
    	overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
    }
	
	/**
	 * Maps slot 0–8 to its icon ImageView id; any other number falls back to iconbutton0, so
	 * callers keep to that range. getTextButtonId, getListId and getSeparatorId follow the same
	 * pattern for their views.
	 */
	protected int getIconButtonId(int number) {
		int id = R.id.iconbutton0;
		
		switch(number) {
		case 0: id = R.id.iconbutton0; break;
		case 1: id = R.id.iconbutton1; break;
		case 2: id = R.id.iconbutton2; break;
		case 3: id = R.id.iconbutton3; break;
		case 4: id = R.id.iconbutton4; break;
		case 5: id = R.id.iconbutton5; break;
		case 6: id = R.id.iconbutton6; break;
		case 7: id = R.id.iconbutton7; break;
		case 8: id = R.id.iconbutton8; break;
		default: /* out of range */ break;
		}
		return id;
	}
	
	protected void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only code 100, sent at the end of onCreate, reveals the button; other codes go
				// straight to the base handler.
				if (msg.what == 100) {
					// show the close button after the delay
					closeButton.setVisibility(View.VISIBLE);
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Opens an action link in the main activity and closes the menu.
	 * @param actionUrl action url (e.g. "javascript:callScript()")
	 */
	protected void openLink(String actionUrl) {
		// accepts http links, HSCMD commands and javascript calls
		if (actionUrl != null && (actionUrl.contains("http") || actionUrl.contains("HSCMD") || actionUrl.contains("javascript"))) {
			MainActivity mainActivity = (MainActivity) MainActivity.instance;
			mainActivity.loadUrl(actionUrl);
			closeMenu();
		}
	}
	
	protected int getTextButtonId(int number) {
		int id = R.id.textbutton0;
		
		switch(number) {
		case 0: id = R.id.textbutton0; break;
		case 1: id = R.id.textbutton1; break;
		case 2: id = R.id.textbutton2; break;
		case 3: id = R.id.textbutton3; break;
		case 4: id = R.id.textbutton4; break;
		case 5: id = R.id.textbutton5; break;
		case 6: id = R.id.textbutton6; break;
		case 7: id = R.id.textbutton7; break;
		case 8: id = R.id.textbutton8; break;
		default: /* out of range */ break;
		}
		return id;
	}
	
	/**
	 * Lower-cases the name and matches it by substring in a fixed order, so more specific words
	 * are tested before their prefixes: "bell2.png" gets btn_bell2 because "bell2" is checked
	 * before "bell", and "share3" comes before "share2" and "share". Names without ".png" or
	 * without a known word end with imageres at 0.
	 */
	protected Drawable getIconDrawable(String name) {
		int imageres = 0;
		if (name != null) name = name.toLowerCase();
		if (name.contains(".png")) {
			if (name.contains("bag"))		imageres = R.drawable.btn_bag;
			else if (name.contains("back")) 	imageres = R.drawable.btn_arrow_back;
			else if (name.contains("forward")) 	imageres = R.drawable.btn_arrow_forward;
			else if (name.contains("bell2")) 	imageres = R.drawable.btn_bell2;
			else if (name.contains("bell")) 	imageres = R.drawable.btn_bell;
			else if (name.contains("box")) 		imageres = R.drawable.btn_box;
			else if (name.contains("cart")) 	imageres = R.drawable.btn_cart;
			else if (name.contains("gift")) 	imageres = R.drawable.btn_gift;
			else if (name.contains("grid")) 	imageres = R.drawable.btn_grid;
			else if (name.contains("heart2")) 	imageres = R.drawable.btn_heart2;
			else if (name.contains("heart")) 	imageres = R.drawable.btn_heart;
			else if (name.contains("home")) 	imageres = R.drawable.btn_home;
			else if (name.contains("house")) 	imageres = R.drawable.btn_house;
			else if (name.contains("list")) 	imageres = R.drawable.btn_list;
			else if (name.contains("mail_new")) imageres = R.drawable.btn_mail_new;
			else if (name.contains("mail2")) 	imageres = R.drawable.btn_mail2;
			else if (name.contains("mail")) 	imageres = R.drawable.btn_mail;
			else if (name.contains("menu")) 	imageres = R.drawable.btn_menu;
			else if (name.contains("more")) 	imageres = R.drawable.btn_more;
			else if (name.contains("my")) 		imageres = R.drawable.btn_my;
			else if (name.contains("paperplane")) imageres = R.drawable.btn_paperplane;
			else if (name.contains("refresh")) 	imageres = R.drawable.btn_refresh;
			else if (name.contains("search")) 	imageres = R.drawable.btn_search;
			else if (name.contains("share3")) 	imageres = R.drawable.btn_share3;
			else if (name.contains("share2")) 	imageres = R.drawable.btn_share2;
			else if (name.contains("share")) 	imageres = R.drawable.btn_share;
			else if (name.contains("star")) 	imageres = R.drawable.btn_star;
			else if (name.contains("store")) 	imageres = R.drawable.btn_store;
			else if (name.contains("thumbsup")) imageres = R.drawable.btn_thumbsup;
			else if (name.contains("facebook")) imageres = R.drawable.btn_facebook;
			else if (name.contains("instagram")) imageres = R.drawable.btn_instagram;
			else if (name.contains("kakaostory")) imageres = R.drawable.btn_kakaostory;
			else if (name.contains("line")) 	imageres = R.drawable.btn_line;
			else if (name.contains("tag")) 		imageres = R.drawable.btn_tag;
		}
		// Zero means no match, and the method then returns the empty drawable instead of null, so
		// callers can tint the result without a null check.
		if (imageres != 0) {
			return getResources().getDrawable( imageres );
		}
		
		// default icon image not found
		return getResources().getDrawable( R.drawable.empty );
	}
	
	/**
	 * Row container for a slot; onCreate makes rows 1–8 visible and attaches their click handlers.
	 */
	protected int getListId(int position) {
		int id = R.id.list0;
		
		switch(position) {
		case 0: id = R.id.list0; break;
		case 1: id = R.id.list1; break;
		case 2: id = R.id.list2; break;
		case 3: id = R.id.list3; break;
		case 4: id = R.id.list4; break;
		case 5: id = R.id.list5; break;
		case 6: id = R.id.list6; break;
		case 7: id = R.id.list7; break;
		case 8: id = R.id.list8; break;
		default: /* out of range */ break;
		}
		return id;
	}
	
	/**
	 * Divider shown together with its row, using the same 0–8 range.
	 */
	protected int getSeparatorId(int position) {
		int id = R.id.seperator0;
		
		switch(position) {
		case 0: id = R.id.seperator0; break;
		case 1: id = R.id.seperator1; break;
		case 2: id = R.id.seperator2; break;
		case 3: id = R.id.seperator3; break;
		case 4: id = R.id.seperator4; break;
		case 5: id = R.id.seperator5; break;
		case 6: id = R.id.seperator6; break;
		case 7: id = R.id.seperator7; break;
		case 8: id = R.id.seperator8; break;
		default: /* out of range */ break;
		}
		return id;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		
		// Hides the status bar so the menu covers the whole screen.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	    		 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		AQuery aq = new AQuery(this);
		titles = new String[10];
		icons = new String[10];
		links = new String[10];
		// Reads hs_menu_<i>_title, _icon and _link for slots 0 to 8 and stops at the first missing
		// title. If titles 0, 1 and 3 exist, only slots 0 and 1 are filled, because slot 2 ends
		// the loop.
		for(int i = 0; i < 9; i++) {
			String title_key = String.format("hs_menu_%d_title", i);
			String icon_key = String.format("hs_menu_%d_icon", i);
			String link_key = String.format("hs_menu_%d_link", i);

			String title = MainActivity.getConfigValue(title_key);
			String icon = MainActivity.getConfigValue(icon_key);
			String link = MainActivity.getConfigValue(link_key);
	
			if (title != null) {
				titles[i] = title;
				if (icon != null) 	icons[i] = icon; else icons[i] = "";
				if (link != null) 	links[i] = link; else links[i] = "";
			}
	
			// break point (only supported from 0 to 8, max 9)
			if (title == null) break;
		}
		
		// Initialize images passed to ImageView
		String imgurl = MainActivity.getConfigValue("push_imgurl");
		// The image is fetched only when the URL contains "http"; AQuery loads it with both cache
		// flags set and an "android" User-Agent header, and the callback puts the bitmap into the
		// view.
		if (imgurl != null) {
			// image url supported, if image url format of the line containing "http".
			if (imgurl.contains("http")) {
				AQuery imageQuery = aq.id(findViewById(R.id.imgurl));
				imageQuery.image(imgurl, true, true, 0, 0, new BitmapAjaxCallback() {
				    @Override
				    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				        iv.setImageBitmap(bm);
				    }
				}.header("User-Agent","android"));
			}
		}
		// Tapping the image sends "push_url" to openLink, so that value needs one of the markers
		// openLink accepts or the tap does nothing.
		imageView = (ImageView)findViewById(R.id.imgurl);		
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = MainActivity.getConfigValue("push_url");
				if (url != null) {
					openLink(url);
				}
			}
		});
		
		// ios warning message setting
		String warnMsg = MainActivity.getConfigValue("hs_alert_ios_first_warn_msg");
		// Falls back to the bundled alert_warn string when the config key is absent.
		if (warnMsg == null) warnMsg = getResources().getString(R.string.alert_warn);
		aq.id(R.id.text_warn).text(warnMsg);

		// copyright setting
		String copyright = MainActivity.getConfigValue("hs_menu_copyright");
		if (copyright != null) aq.id(R.id.copyright).text(copyright);
		((LinearLayout) findViewById(R.id.menu_copyright)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String link = MainActivity.getConfigValue("hs_menu_copyright_link");
				if (link != null && link.contains("http")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					startActivity(intent);
				}
			}
		});
		
		// color setting
		String strFgcolor = MainActivity.getConfigValue("hs_color_menu_text");
		String strLineColor = MainActivity.getConfigValue("hs_color_menu_seperator");
		String strBgcolor = MainActivity.getConfigValue("hs_color_menu_background");
		String strCfgcolor = MainActivity.getConfigValue("hs_color_menu_copyright_text");
		String strCbgcolor = MainActivity.getConfigValue("hs_color_menu_copyright_background");
		
		// Each color goes through Color.parseColor, which accepts forms such as "#RRGGBB" and
		// throws on a malformed value, ending onCreate. When no text color is set, strFgcolor
		// becomes black because it is reused below to tint bundled icons.
		if (strFgcolor != null) {
			aq.id(R.id.textbutton0).textColor(Color.parseColor(strFgcolor));
			aq.id(R.id.textbutton1).textColor(Color.parseColor(strFgcolor));
			aq.id(R.id.textbutton2).textColor(Color.parseColor(strFgcolor));
			aq.id(R.id.textbutton3).textColor(Color.parseColor(strFgcolor));
			aq.id(R.id.textbutton4).textColor(Color.parseColor(strFgcolor));
			aq.id(R.id.textbutton5).textColor(Color.parseColor(strFgcolor));
			aq.id(R.id.textbutton6).textColor(Color.parseColor(strFgcolor));
			aq.id(R.id.textbutton7).textColor(Color.parseColor(strFgcolor));
			aq.id(R.id.textbutton8).textColor(Color.parseColor(strFgcolor));
		} else {
			strFgcolor = "#000000";			
		}
		if (strLineColor != null) {
			aq.id(R.id.seperator0).backgroundColor(Color.parseColor(strLineColor));
			aq.id(R.id.seperator1).backgroundColor(Color.parseColor(strLineColor));
			aq.id(R.id.seperator2).backgroundColor(Color.parseColor(strLineColor));
			aq.id(R.id.seperator3).backgroundColor(Color.parseColor(strLineColor));
			aq.id(R.id.seperator4).backgroundColor(Color.parseColor(strLineColor));
			aq.id(R.id.seperator5).backgroundColor(Color.parseColor(strLineColor));
			aq.id(R.id.seperator6).backgroundColor(Color.parseColor(strLineColor));
			aq.id(R.id.seperator7).backgroundColor(Color.parseColor(strLineColor));
			aq.id(R.id.seperator8).backgroundColor(Color.parseColor(strLineColor));
		}
		if (strBgcolor != null) 	aq.id(R.id.menu).backgroundColor(Color.parseColor(strBgcolor));
		if (strCfgcolor != null) 	aq.id(R.id.copyright).textColor(Color.parseColor(strCfgcolor));
		if (strCbgcolor != null) 	aq.id(R.id.menu_copyright).backgroundColor(Color.parseColor(strCbgcolor));		
		
		
		pushSwitchButton = (Button)findViewById(R.id.btn_switch);
		pushSwitchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the stored flag, defaulting to false on first use, and toggles it only
				// while the system notification check passes; otherwise the tap opens system
				// settings instead.
				SharedPreferences settings = getSharedPreferences("PUSH_STATUS", MODE_PRIVATE);
				boolean push = settings.getBoolean("push_status", false);

				if (Utils.isNotificationEnabled(MainActivity.instance)) {
					if (!push) {
						pushSwitchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.push_on, 0);

						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("push_status", true);
						// commit writes synchronously, so onResume sees the new value when the
						// user comes back.
						editor.commit();

						// enabled toast message
						String msg = MainActivity.getConfigValue("hs_push_toast_active_text");
						if (msg == null)	msg = "새소식 및 이벤트 알림이 설정 되었습니다.";

						Toast.makeText(MenuActivity.this, msg, Toast.LENGTH_SHORT).show();						
						// Turning push on hides the warning panel; turning it off shows it again,
						// matching what onResume draws.
						warnLayout.setVisibility(View.INVISIBLE);
					} else {
						pushSwitchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.push_off, 0);

						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("push_status", false);
						editor.commit();
						
						// disabled toast message
						String msg = MainActivity.getConfigValue("hs_push_toast_deactive_text");
						if (msg == null)	msg = "새소식 및 이벤트 알림 설정이 해제되었습니다.";

						Toast.makeText(MenuActivity.this, msg, Toast.LENGTH_SHORT).show();
						warnLayout.setVisibility(View.VISIBLE);
					}
				} else {
					Intent intent = null;
					// From Lollipop the app's notification settings screen is opened, with package
					// and uid extras under both the raw and the Settings key names.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						intent = new Intent();
						intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
						intent.putExtra("app_package", getPackageName());
						intent.putExtra("app_uid", getApplicationInfo().uid);
						intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

					} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
						// KitKat has no notification settings screen, so the app details page is
						// opened by package URI.
						intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setData(Uri.parse("package:" + getPackageName()));
					} else return;

					// Older versions returned above without an intent, so the intent is set here.
					startActivity(intent);
				}
			}
		});

		// Row list0 opens the push message list; CLEAR_TOP reuses an existing PushMsgListActivity
		// on the back stack, and the menu then closes.
		pushListLayout = (LinearLayout)findViewById(R.id.list0);
		pushListLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), PushMsgListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				closeMenu();
			}
		});
		
		// Change button image
		if (titles[0] != null) {
			// Slot 0 sets only text and icon; its row keeps its layout visibility, while rows 1–8
			// are made visible in the loop below.
			aq.id(R.id.textbutton0).text(titles[0]);
			if (icons[0] != null && icons[0].contains("http")) {
				aq.id(getIconButtonId(0)).image(icons[0]);
			} else if (icons[0] != null && icons[0].contains("png")) {
				Drawable d = getIconDrawable(icons[0]);
				// SRC_IN keeps the icon's alpha shape and fills it with the text color, so
				// "#FF0000" gives a red silhouette; icons with "http" are loaded from the network
				// untinted.
				d.setColorFilter(Color.parseColor(strFgcolor), PorterDuff.Mode.SRC_IN);
				aq.id(getIconButtonId(0)).image( d );
			} else {
				// no icon configured: hide the icon
				aq.id(getIconButtonId(0)).visibility(View.GONE);
			}
		}
		
		// Stops at the first null title, mirroring the load loop; rows past that point keep their
		// layout visibility.
		for(int i = 1; i <= 8; i++) {
			if (titles[i] == null) break;
	
			aq.id(getTextButtonId(i)).text(titles[i] );
			if (icons[i] != null && icons[i].contains("http")) {
				aq.id(getIconButtonId(i)).image( icons[i] );
			} else if (icons[i] != null && icons[i].contains("png")) {
				Drawable d = getIconDrawable(icons[i]);
				d.setColorFilter(Color.parseColor(strFgcolor), PorterDuff.Mode.SRC_IN);
				aq.id(getIconButtonId(i)).image( d );
			} else {
				// no icon configured: hide the icon
				aq.id(getIconButtonId(i)).visibility(View.GONE);
			}
			// A filled slot always has a non-null link because of the empty-string default; an
			// empty link reaches openLink and is ignored there.
			if (links[i] != null) {
				// The listener captures a final copy of i so each row opens its own link.
				final int j = i;
				((LinearLayout)findViewById(getListId(i))).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openLink(links[j]);
					}
				});
			}
			aq.id(getListId(i)).visibility(View.VISIBLE);
			aq.id(getSeparatorId(i)).visibility(View.VISIBLE);
		}

		// Assigned here, before any click handler that uses it can run, since clicks are only
		// delivered after onCreate returns.
		warnLayout = (LinearLayout)findViewById(R.id.menu_warn);

		closeButton = (Button)findViewById(R.id.button_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeButton.setVisibility(View.INVISIBLE); // immediate invoke when click only single.
				closeMenu();
			}
		});
		// initHandler must come first because handler stays null until it runs.
		initHandler();
		handler.sendEmptyMessageDelayed(100, 400);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs after onCreate and on each return, for example from the notification settings
		// screen. The switch shows on only when the notification check passes and the stored flag
		// is true; in every other case it shows off and the warning panel is visible.
		SharedPreferences settings = getSharedPreferences("PUSH_STATUS", MODE_PRIVATE);
		boolean push = settings.getBoolean("push_status", false);
		if (Utils.isNotificationEnabled(MainActivity.instance) && push) {
			pushSwitchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.push_on, 0);
			warnLayout.setVisibility(View.INVISIBLE);
		} else {
			pushSwitchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.push_off, 0);
			warnLayout.setVisibility(View.VISIBLE);
		}
	}
}
