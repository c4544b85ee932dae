/*
 * Shared helpers for the Robolectric tests: the application, a device id, a looper pump that waits
 * for a condition, and an in-process HTTP server standing in for the app server. LocalServer binds
 * the port from R.string.server_url so the app's own requests reach it; answer and config set
 * per-path replies before the code under test runs, and requests and received let a test check
 * what arrived.
 */
package com.welrotia.hybridshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.welrotia.hybridshop.util.ServerUtilities;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import player.com.player.mobile.R;

public final class TestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's part: a device always has an ANDROID_ID, Robolectric has none. */
    public static void setDeviceId() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    /** Idles the main looper, where AQuery's callbacks come back, until cond holds (10 s at most). */
    public static boolean idleUntil(BooleanSupplier cond) throws InterruptedException {
        // The looper is idled before each check, so even a condition that is already true costs
        // one idle pass; a false result lets callers wrap the call in assertTrue.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The app server at R.string.server_url: answers by path (200 "OK" unless told), records requests. */
    public static class LocalServer implements Closeable {
        /**
         * Written from the server's handler threads and read on the test thread, hence the
         * copy-on-write list; each entry is the path, a space and the form-decoded body.
         */
        public final List<String> requests = new CopyOnWriteArrayList<>();
        private final Map<String, Integer> codes = new ConcurrentHashMap<>();
        private final Map<String, String> answers = new ConcurrentHashMap<>();
        private final HttpServer server;

        public LocalServer() throws IOException {
            int port = Uri.parse(app().getString(R.string.server_url)).getPort();
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.add(path + " " + URLDecoder.decode(body, StandardCharsets.UTF_8));
                // Unset paths answer 200 with OK; the byte length, not the string length, goes
                // into Content-Length.
                byte[] answer = answers.getOrDefault(path, "OK").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(codes.getOrDefault(path, 200), answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            server.start();
        }

        public void answer(String path, int code, String body) {
            codes.put(path, code);
            answers.put(path, body);
        }

        /** Serves /hsinit the way the app server does: [config], AES with the app's key. */
        public void config(String json) {
            // The key is the app id behind an hs# prefix, all lower-cased, prefix included.
            String key = ("hs#" + app().getString(R.string.app_id)).toLowerCase();
            answer("/hsinit", 200, ServerUtilities.encrypt(key, "[" + json + "]"));
        }

        public boolean received(String path) {
            // The trailing space keeps the match exact: received("/hs") does not match an /hsinit
            // entry.
            return requests.stream().anyMatch(r -> r.startsWith(path + " "));
        }

        @Override
        public void close() {
            // Zero stops at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
