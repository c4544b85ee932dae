package com.welrotia.hybridshop.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welrotia.hybridshop.util.CustomizedWebView;
import com.welrotia.hybridshop.util.DBHelper;
import com.welrotia.hybridshop.util.ServerUtilities;
import com.welrotia.hybridshop.util.WebViewImageUploadHelper;

import org.json.JSONObject;

import me.leolin.shortcutbadger.ShortcutBadger;
import player.com.player.mobile.R;

/**
 * The launcher activity: the shop page in the web view, the menu button, pushed pages and the
 * commands that the menu, the push list and the page send.
 */
public class MainActivity extends Activity {

	/** The running activity, reached by the other screens and helpers. */
	public static Activity instance;
	/** The app server's config, set by ServerUtilities.fetchInitInfo. */
	public static JSONObject initInfo;
	public static String currentProduct = "";
	public static String currentCategory = "";

	private CustomizedWebView webView;
	private Button menuButton;

	/**
	 * The value of key in the config, or null when there is no config or no such key.
	 */
	public static String getConfigValue(String key) {
		if (initInfo == null || initInfo.isNull(key)) return null;
		return initInfo.optString(key);
	}

	public static String getSetting(String key) {
		return getConfigValue(key);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);

		webView = (CustomizedWebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// page links carrying a command run it instead of loading
				if (url.contains("HSCMD")) {
					loadUrl(url);
					return true;
				}
				return false;
			}
		});

		menuButton = (Button) findViewById(R.id.btn_menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MenuActivity.class));
			}
		});

		CustomizedWebView.baseUrl = getString(R.string.base_url);
		if (!openPushedPage(getIntent())) {
			webView.loadUrl(CustomizedWebView.baseUrl);
		}

		ServerUtilities.fetchInitInfo(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openPushedPage(intent);
	}

	/**
	 * Opens the page that a notification or the push popup sends; false when there is none.
	 */
	private boolean openPushedPage(Intent intent) {
		String url = intent.getStringExtra("com.welrotia.hybridshop.cmdurl");
		if (url == null || url.isEmpty()) return false;
		webView.loadUrl(url);
		return true;
	}

	/**
	 * Loads an http link or a javascript call in the web view, or runs an HSCMD command
	 * (HSCMD://upload?input=ID&target=ID shows the image chooser).
	 */
	public void loadUrl(String url) {
		if (url == null) return;
		if (url.contains("HSCMD")) {
			Uri command = Uri.parse(url);
			if ("upload".equalsIgnoreCase(command.getHost())) {
				WebViewImageUploadHelper.getInstance(this, webView).showChooser(
						command.getQueryParameter("input"), command.getQueryParameter("target"));
			}
		} else if (url.contains("http") || url.startsWith("javascript:")) {
			webView.loadUrl(url);
		}
	}

	/** The web view is at its top. */
	public void onScrolledToTop() {
		menuButton.setVisibility(View.VISIBLE);
	}

	/** The web view is at its bottom. */
	public void onScrolledToBottom() {
		menuButton.setVisibility(View.VISIBLE);
	}

	/** The web view scrolls up. */
	public void onScrollingUp() {
		menuButton.setVisibility(View.VISIBLE);
	}

	/** The web view scrolls down. */
	public void onScrollingDown() {
		menuButton.setVisibility(View.INVISIBLE);
	}

	/** A leftward fling goes forward. */
	public void goForward() {
		if (webView.canGoForward()) webView.goForward();
	}

	/** A rightward fling goes back. */
	public void goBack() {
		if (webView.canGoBack()) webView.goBack();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) return;

		WebViewImageUploadHelper helper = WebViewImageUploadHelper.getInstance(this, webView);
		if (requestCode == 10002 && data != null) {
			helper.onImageSelected(data.getData());
		} else if (requestCode == 10003) {
			helper.onBitmapSelected(helper.loadCapturedBitmap(), "image/jpeg");
		}
	}

	/**
	 * The launcher badge shows the messages still unread once the push list closes.
	 */
	public void onPushListClosed() {
		int unread = new DBHelper(this).getUnreadCount();
		getSharedPreferences("BADGE", MODE_PRIVATE).edit().putInt("badge", unread).commit();
		ShortcutBadger.applyCount(this, unread);
	}
}
