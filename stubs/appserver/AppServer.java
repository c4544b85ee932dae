/*
 * Stand-in for the shop's app server, which can't be had here: a small HTTP server on this
 * machine. It answers the app's POSTs (/register, /regUser, /payment, /basket, /visit, ...) with
 * 200, printing each request's path and form fields, and serves /hsinit from a config file (a JSON
 * object of hs_* keys) as the one-element JSON array that ServerUtilities.fetchInitInfo reads,
 * AES-256-CBC encrypted (key "hs#<app_id>" lower-cased, zero-padded to 32 bytes, zero IV, PKCS#7
 * padding) and Base64-encoded.
 *
 * Run: java stubs/appserver/AppServer.java CONFIG.json [PORT] [APP_ID]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {

    public static void main(String[] args) throws Exception {
        Path config = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18090;
        String appId = args.length > 2 ? args[2] : "hybridshop";
        String key = ("hs#" + appId).toLowerCase();

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder fields = new StringBuilder();
            for (String pair : body.split("&")) {
                if (!pair.isEmpty()) fields.append(' ').append(URLDecoder.decode(pair, StandardCharsets.UTF_8));
            }
            System.out.println("app server: " + exchange.getRequestMethod() + " " + path + fields);

            String answer = "OK";
            if (path.equals("/hsinit")) {
                try {
                    answer = encrypt(key, "[" + Files.readString(config).trim() + "]");
                } catch (Exception e) {
                    reply(exchange, 500, e.toString());
                    return;
                }
            }
            reply(exchange, 200, answer);
        });
        server.start();
        System.out.println("app server: listening on http://localhost:" + port + " with " + config);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** AES-256-CBC the way ServerUtilities.decrypt reads it. */
    static String encrypt(String key, String text) throws Exception {
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 32);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(new byte[16]));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
