package com.welrotia.hybridshop.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.Iterator;

import player.com.player.mobile.R;

/**
 * The README's start command (mvn -Pstart test): starts the app server stand-in, then starts the
 * app under Robolectric, its host, as the launcher would, prints the page it loaded and the config
 * it got, and saves pictures of the screen and of the menu under target/. It stops by itself and
 * stops the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // redirectErrorStream merges errors into the output, so the one echo thread drains both
        // streams and the child never blocks on a full pipe.
        Process server = new ProcessBuilder("java", "stubs/appserver/AppServer.java",
                "stubs/appserver/config.json").redirectErrorStream(true).start();
        Thread serverOutput = new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream()))
                .lines().forEach(System.out::println));
        serverOutput.start();
        try {
            waitForServer();
            Context app = RuntimeEnvironment.getApplication();
            // the device's part: every device has an ANDROID_ID
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // The config's callback lands on the main looper, so the loop idles it and sleeps 50
            // ms up to 200 times; initInfo may still be null afterwards, which the print below
            // reports as none.
            for (int i = 0; i < 200 && MainActivity.initInfo == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            WebView webView = main.findViewById(R.id.webview);
            System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
            StringBuilder keys = new StringBuilder();
            if (MainActivity.initInfo != null) {
                for (Iterator<String> it = MainActivity.initInfo.keys(); it.hasNext(); ) keys.append(' ').append(it.next());
            }
            System.out.println("config:" + (keys.length() == 0 ? " none" : keys));
            save(main, "target/start-main.png");

            main.findViewById(R.id.btn_menu).performClick();
            Intent menuIntent = shadowOf(main).getNextStartedActivity();
            // The click only records the MenuActivity intent, so the menu is built from that
            // intent here.
            MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            save(menu, "target/start-menu.png");
        } finally {
            // Once the process is gone its output stream ends, which lets the echo thread's
            // lines() finish before join.
            server.destroy();
            server.waitFor();
            serverOutput.join();
        }
    }

    private static void waitForServer() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", 18090)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the app server stand-in did not start");
    }

    private static void save(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // setup() has laid out the decor view, so it has the screen's size; NATIVE graphics mode
        // makes draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
