/*
 * Robolectric tests for MainActivity against a LocalServer that serves a one-key config. They
 * cover the first page and the config fetch, pushed pages from the launch intent and from a new
 * intent, links and HSCMD commands, scroll and fling handling, and image upload from the chooser
 * to the page. An upload ends as a javascript: URL loaded in the web view, so those tests pump the
 * looper until the last loaded URL starts with javascript: and then check its selector and data
 * URL.
 */
package com.welrotia.hybridshop.player;

import static com.welrotia.hybridshop.TestSupport.app;
import static com.welrotia.hybridshop.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welrotia.hybridshop.TestSupport;
import com.welrotia.hybridshop.util.CustomizedWebView;
import com.welrotia.hybridshop.util.WebViewImageUploadHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import player.com.player.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TestSupport.LocalServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.setDeviceId();
        // initInfo is static; clearing it makes the wait in the first test see this test's fetch,
        // not an earlier one.
        MainActivity.initInfo = null;
        server = new TestSupport.LocalServer();
        // This must be set before start(), because onCreate begins the fetch.
        server.config("{\"hs_menu_0_title\":\"Push\"}");
        // the upload helper is a process-wide singleton: each test's activity starts a new one
        Field helper = WebViewImageUploadHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    static MainActivity start() {
        // setup runs create, start and resume, so the base page is loaded and the config fetch has
        // begun before the test goes on.
        return Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
    }

    static CustomizedWebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    static String lastUrl(Activity activity) {
        // Reads the shadow's record of the last loadUrl call; a command that loads nothing leaves
        // the previous value.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void startShowsTheShopPageAndFetchesTheConfig() throws Exception {
        MainActivity main = start();

        assertEquals(main.getString(R.string.base_url), lastUrl(main));
        assertTrue(idleUntil(() -> MainActivity.initInfo != null));
        assertTrue(server.received("/hsinit"));
        assertEquals("Push", MainActivity.getConfigValue("hs_menu_0_title"));
        assertEquals("Push", MainActivity.getSetting("hs_menu_0_title"));
        // A missing key gives null, not an empty string.
        assertNull(MainActivity.getConfigValue("hs_menu_1_title"));
    }

    @Test
    public void aPushedPageOpensOnCreateAndOnANewIntent() {
        Intent pushed = new Intent(app(), MainActivity.class)
                .putExtra("com.welrotia.hybridshop.cmdurl", "https://shop.example.com/event");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, pushed).setup();
        assertEquals("https://shop.example.com/event", lastUrl(controller.get()));

        // newIntent goes through onNewIntent, which loads the pushed URL in the same activity.
        controller.newIntent(new Intent(app(), MainActivity.class)
                .putExtra("com.welrotia.hybridshop.cmdurl", "https://shop.example.com/sale"));
        assertEquals("https://shop.example.com/sale", lastUrl(controller.get()));
    }

    @Test
    public void linksGoToTheWebViewAndCommandsRun() {
        MainActivity main = start();

        main.loadUrl("https://shop.example.com/item");
        assertEquals("https://shop.example.com/item", lastUrl(main));
        main.loadUrl("javascript:go()");
        assertEquals("javascript:go()", lastUrl(main));

        // The host is not upload, so nothing loads and no dialog opens; the last URL stays the
        // javascript call.
        main.loadUrl("HSCMD://unknown?input=a");
        assertEquals("javascript:go()", lastUrl(main));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // the page's own HSCMD links are handed to loadUrl, other links load as usual
        CustomizedWebView webView = webView(main);
        // The client returns true for an HSCMD link and hands it to loadUrl, whose upload host
        // opens the chooser dialog checked below; a plain link returns false and the web view
        // loads it itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "HSCMD://upload?input=a&target=b"));
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example.com/"));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        assertEquals("카메라", chooser.getListView().getAdapter().getItem(0));
        assertEquals("갤러리", chooser.getListView().getAdapter().getItem(1));
    }

    @Test
    public void scrollingShowsAndHidesTheMenuButtonAndFlingsGoBack() {
        MainActivity main = start();
        CustomizedWebView webView = webView(main);
        View menuButton = main.findViewById(R.id.btn_menu);

        main.onScrollingDown();
        assertEquals(View.INVISIBLE, menuButton.getVisibility());
        // After the hide, scrolling the web view to 40 and later back to 0 are both expected to
        // leave the button visible.
        webView.scrollTo(0, 40);
        assertEquals(View.VISIBLE, menuButton.getVisibility());
        main.onScrollingDown();
        webView.scrollTo(0, 0);
        assertEquals(View.VISIBLE, menuButton.getVisibility());

        shadowOf(webView).setCanGoBack(true);
        // With back history, a rightward fling from x 20 to 300 goes back once; 20 to 25 is too
        // short to count, and after setResetGesture(true) the same long fling is ignored.
        fling(webView, 20, 300);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        fling(webView, 20, 25);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        webView.setResetGesture(true);
        fling(webView, 20, 300);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    private static void fling(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 4; i++) {
            // Four equal steps 10 ms apart, the last an ACTION_UP: for 20 to 300 they land at 90,
            // 160, 230 and 300, with y fixed at 200.
            float x = fromX + (toX - fromX) * i / 4;
            view.onTouchEvent(MotionEvent.obtain(down, down + 10 * i, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, 200, 0));
        }
    }

    @Test
    public void aPickedImageGoesIntoThePageAsADataUrl() throws Exception {
        MainActivity main = start();
        main.loadUrl("HSCMD://upload?input=photo&target=preview");
        // The second chooser entry starts an ACTION_CHOOSER picker, and receiveResult feeds the
        // chosen file back through onActivityResult with RESULT_OK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());

        File image = new File(main.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write("abc".getBytes());
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        assertTrue(idleUntil(() -> lastUrl(main).startsWith("javascript:")));
        assertTrue(lastUrl(main), lastUrl(main).startsWith("javascript:$(\"#preview\").attr(\"src\", \"data:"));
        // The file holds the bytes abc, whose Base64 is YWJj; the mime part before ;base64 is not
        // checked.
        assertTrue(lastUrl(main), lastUrl(main).endsWith(";base64,YWJj\");"));
    }

    @Test
    public void aPickedImageReachesTheRecreatedActivitysPage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        controller.get().loadUrl("HSCMD://upload?input=photo&target=preview");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(controller.get()).getNextStartedActivity();

        // recreate replaces the activity as a rotation would; the result goes to the new instance,
        // and the script must land in its web view.
        MainActivity rotated = controller.recreate().get();
        File image = new File(rotated.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write("abc".getBytes());
        }
        shadowOf(rotated).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertTrue(idleUntil(() -> lastUrl(rotated).startsWith("javascript:$(\"#preview\")")));
    }

    @Test
    public void aCapturedPhotoGoesIntoThePageAsOneLine() throws Exception {
        MainActivity main = start();
        main.loadUrl("HSCMD://upload?input=photo&target=preview");
        // the camera's result as MainActivity hands it on (Robolectric has no media provider for the capture)
        WebViewImageUploadHelper.getInstance(main, webView(main))
                .onBitmapSelected(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), "image/jpeg");

        assertTrue(idleUntil(() -> lastUrl(main).startsWith("javascript:")));
        // The pattern allows only Base64 characters between base64, and the closing quote, so a
        // line break inside the encoded image fails it.
        assertTrue(lastUrl(main), lastUrl(main).matches("javascript:\\$\\(\"#preview\"\\)\\.attr\\(\"src\", \"data:image/jpeg;base64,[A-Za-z0-9+/=]+\"\\);"));
    }
}
