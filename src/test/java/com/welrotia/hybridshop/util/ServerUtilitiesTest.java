/*
 * Tests ServerUtilities against TestSupport.LocalServer on localhost:18090. The server records
 * each request as its path, a space and the form body, and answers with the status and text set
 * through answer. registerDevice, logBasket, registerUser and fetchInitInfo finish in the
 * background and are awaited with idleUntil, while postForm returns the answer directly. The
 * device uuid and the encrypt and decrypt pair are checked too.
 */
package com.welrotia.hybridshop.util;

import static com.welrotia.hybridshop.TestSupport.app;
import static com.welrotia.hybridshop.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrotia.hybridshop.TestSupport;
import com.welrotia.hybridshop.player.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilitiesTest {

    private TestSupport.LocalServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.setDeviceId();
        server = new TestSupport.LocalServer();
    }

    @After
    public void tearDown() {
        // Closing the server frees port 18090 for the next test's server.
        server.close();
    }

    private String request(String path) {
        // Matching on the path plus a space keeps "/form" from matching a longer path. Returns
        // null when no such request was recorded.
        return server.requests.stream().filter(r -> r.startsWith(path + " ")).findFirst().orElse(null);
    }

    @Test
    public void registerDeviceKeepsThePushKeyOnlyAfterA200() throws Exception {
        SharedPreferences prefs = app().getSharedPreferences("PUSH_STATUS", Context.MODE_PRIVATE);
        server.answer("/register", 500, "down");
        ServerUtilities.registerDevice(app(), "bad-id");
        assertTrue(idleUntil(() -> server.received("/register")));
        // There is no event to wait for when nothing should be saved, so the test idles for up to
        // one second after the request arrives, giving a wrongly stored key time to show up.
        long answered = System.currentTimeMillis();
        idleUntil(() -> prefs.contains("push_key") || System.currentTimeMillis() - answered > 1000);
        assertFalse(prefs.contains("push_key"));

        server.answer("/register", 200, "OK");
        ServerUtilities.registerDevice(app(), "good-id");
        assertTrue(idleUntil(() -> prefs.contains("push_key")));
        assertEquals("good-id", prefs.getString("push_key", null));
        // request returns the first recorded /register, the bad-id one. The request text is the
        // failure message.
        assertTrue(request("/register"), request("/register").contains("regId=bad-id"));
    }

    @Test
    public void theLogCallsPostTheirFields() throws Exception {
        // These static fields supply the product and category fields of the basket log.
        MainActivity.currentProduct = "P-1";
        MainActivity.currentCategory = "shoes";
        ServerUtilities.logBasket(app(), "kim", "12000", "2", "y", "n", "add");
        ServerUtilities.registerUser(app(), "kim", "secret");
        assertTrue(idleUntil(() -> server.received("/basket") && server.received("/regUser")));

        String basket = request("/basket");
        for (String field : new String[] {"user=kim", "price=12000", "count=2", "product=P-1", "category=shoes",
                "is_push=y", "is_basketpush=n", "basket_type=add", "uuid=" + ServerUtilities.getUuid(app())}) {
            assertTrue(basket, basket.contains(field));
        }
        assertTrue(request("/regUser").contains("userpass=secret"));
    }

    @Test
    public void anInitAnswerThatDoesNotDecryptLeavesNoConfig() throws Exception {
        // Preset so the test can see the failed fetch clear it.
        MainActivity.initInfo = new JSONObject().put("hs_menu_0_title", "old");
        // A 200 answer whose body does not decrypt under the app's key.
        server.answer("/hsinit", 200, "bm90IGVuY3J5cHRlZA==");
        ServerUtilities.fetchInitInfo(app());
        // The old config is dropped: initInfo becomes null instead of keeping "old".
        assertTrue(idleUntil(() -> MainActivity.initInfo == null));
        assertNull(MainActivity.getConfigValue("hs_menu_0_title"));
    }

    @Test
    public void postFormPostsTheBodyAndReturnsTheAnswer() throws Exception {
        server.answer("/form", 200, "thanks");
        // The answer body is returned, and the recorded request shows the form body was sent
        // verbatim.
        assertEquals("thanks", ServerUtilities.postForm("http://localhost:18090/form", "a=1&b=2"));
        assertEquals("/form a=1&b=2", request("/form"));

        // A 5000-character answer checks that a long body is read whole.
        String longAnswer = "x".repeat(5000);
        server.answer("/form", 200, longAnswer);
        assertEquals(longAnswer, ServerUtilities.postForm("http://localhost:18090/form", "a=1"));
    }

    @Test
    public void postFormPostsAnSslFormAgainToItsAction() throws Exception {
        // An answer holding a form named sslForm makes postForm post that form's sslEncodedString
        // input to its action URL.
        server.answer("/form", 200, "<form name=\"sslForm\" action=\"http://localhost:18090/ssl\">"
                + "<input name=\"sslEncodedString\" value=\"XYZ\"></form>");
        ServerUtilities.postForm("http://localhost:18090/form", "a=1");
        assertEquals("/ssl sslEncodedString=XYZ", request("/ssl"));
    }

    @Test
    public void postFormFailsOnAnErrorAnswerOrABadUrl() {
        server.answer("/form", 404, "missing");
        // A 404 answer comes back as an IOException, and a string that is not a URL as an
        // IllegalArgumentException.
        assertThrows(IOException.class, () -> ServerUtilities.postForm("http://localhost:18090/form", "a=1"));
        assertThrows(IllegalArgumentException.class, () -> ServerUtilities.postForm("no url", "a=1"));
    }

    @Test
    public void theDeviceIdStaysTheSame() {
        String id = ServerUtilities.getUuid(app());
        // 36 characters is the length of a UUID in its usual hyphenated text form; the second call
        // gives the same id.
        assertEquals(36, id.length());
        assertEquals(id, ServerUtilities.getUuid(app()));
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() {
        // The text includes a non-ASCII character, so the round trip also checks the UTF-8
        // handling.
        String sealed = ServerUtilities.encrypt("hs#shop", "[{\"k\":\"값\"}]");
        assertNotEquals("[{\"k\":\"값\"}]", sealed);
        assertEquals("[{\"k\":\"값\"}]", ServerUtilities.decrypt("hs#shop", sealed));
    }

    @Test
    public void badCryptoInputGivesNothing() {
        String sealed = ServerUtilities.encrypt("hs#shop", "text");
        // A wrong key, an empty key or empty input makes decrypt return an empty string instead of
        // throwing.
        assertEquals("", ServerUtilities.decrypt("hs#other", sealed));
        assertEquals("", ServerUtilities.decrypt("", sealed));
        assertEquals("", ServerUtilities.decrypt("hs#shop", ""));
        assertThrows(NullPointerException.class, () -> ServerUtilities.encrypt("", "text"));
    }
}
