/*
 * Drives the AIR extension's Google sign-in context under Robolectric through its controller and
 * the activity wrapper, and reads each status event it dispatches from a queue filled by the
 * FREContext status listener. setUp binds a fresh activity to the wrapper before creating the
 * context; tearDown disposes the context, clears the token URL property and stops any local HTTP
 * server. Sign-in is completed by hand: the test takes the started sign-in intent from the
 * activity shadow and feeds a result intent back through the wrapper's onActivityResult. Token
 * exchange is pointed at a local server through the googleidentity.tokenUrl system property, and
 * that server records the request body for assertions.
 */
package com.elsarix.extension.googleidentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.elsarix.extension.googleidentity.controller.GoogleIdentityController;
import com.elsarix.extension.googleidentity.controller.GoogleIdentityOptions;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GoogleIdentityTest {

    /**
     * The request code the sign-in result is delivered with; a result under any other code is
     * ignored, as the cancelled sign-in test checks.
     */
    private static final int RC_SIGN_IN = 5432345;

    /**
     * Each entry is the code and level pair the status listener receives, and the tests parse the
     * level as the event's JSON payload.
     */
    private final BlockingQueue<String[]> events = new LinkedBlockingQueue<>();
    private final AndroidActivityWrapper wrapper = AndroidActivityWrapper.GetAndroidActivityWrapper();
    private Activity activity;
    private GoogleIdentityContext context;
    private HttpServer server;
    private String requestBody;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper.setActivity(activity);
        // The listener is set before the context is created, so no event dispatched after setUp is
        // missed.
        FREContext.setStatusListener((ctx, code, level) -> events.add(new String[] {code, level}));
        context = (GoogleIdentityContext) new GoogleIdentityExtension().createContext("");
    }

    @After
    public void tearDown() {
        context.dispose();
        // Clearing the property keeps one test's local token URL out of the next test.
        System.clearProperty("googleidentity.tokenUrl");
        if (server != null) {
            server.stop(0);
        }
    }

    private String[] nextEvent() throws InterruptedException {
        // Events can arrive after the call that causes them has returned, so this waits up to 10 s
        // instead of reading the queue once; a timeout fails the test.
        String[] event = events.poll(10, TimeUnit.SECONDS);
        assertTrue("an event", event != null);
        return event;
    }

    private GoogleIdentityController setUpController() throws Exception {
        GoogleIdentityOptions options = new GoogleIdentityOptions();
        // The server client id and the auth-code request set here are what later show up as
        // client_id=server-client in the token request.
        options.serverClientID = "server-client";
        options.requestServerAuthCode = true;
        options.scopes.add("email");
        GoogleIdentityController controller = context.controller();
        assertTrue(controller.setup(options));
        // Setup called directly on the controller answers true and reports completion as a
        // separate event.
        assertEquals("googleidentity:setupcomplete", nextEvent()[0]);
        return controller;
    }

    private void signIn(GoogleIdentityController controller) throws Exception {
        assertTrue(controller.signIn());
        // Sign-in starts an activity for result; the test takes that intent from the activity
        // shadow because no sign-in screen runs here.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.getAction());
        // These extras are the account data the result carries; idToken and serverAuthCode
        // reappear later, in the token event and in the token request.
        Intent result = new Intent()
                .putExtra("id", "42").putExtra("email", "ann@example.org")
                .putExtra("idToken", "account-id-token").putExtra("serverAuthCode", "auth-code");
        wrapper.onActivityResult(RC_SIGN_IN, Activity.RESULT_OK, result);
        String[] event = nextEvent();
        assertEquals("googleidentity:signin", event[0]);
        assertEquals("ann@example.org", new JSONObject(event[1]).getString("email"));
    }

    @Test
    public void setupThroughAirAnswersFalseWhileTheLicenceFlagIsOff() throws Exception {
        FREObject options = new FREObject("Object", null);
        options.setProperty("clientID", FREObject.newObject("c"));
        options.setProperty("serverClientID", FREObject.newObject("s"));
        options.setProperty("requestIdToken", FREObject.newObject(true));
        options.setProperty("requestServerAuthCode", FREObject.newObject(true));
        FREArray scopes = FREArray.newArray(1);
        scopes.setObjectAt(0, FREObject.newObject("email"));
        options.setProperty("scopes", scopes);

        // The function is looked up by its AIR name in the context's function map and called with
        // the options object as its only argument.
        FREObject result = context.getFunctions().get("setup").call(context, new FREObject[] {options});

        // Through AIR, setup answers false and posts no setup event, while the direct controller
        // setup in the other tests answers true.
        assertFalse(result.getAsBool());
        assertTrue(events.isEmpty());
    }

    @Test
    public void signInSilentSignInSignOutAndDisconnect() throws Exception {
        GoogleIdentityController controller = setUpController();
        assertFalse(controller.isSignedIn());
        // Before sign-in the user JSON is an empty string, not an empty object.
        assertEquals("", controller.getUserJSONString());

        signIn(controller);
        assertTrue(controller.isSignedIn());
        assertEquals("42", new JSONObject(controller.getUserJSONString()).getString("id"));
        // Silent sign-in while already signed in answers true and posts another signin event.
        assertTrue(controller.signInSilently());
        assertEquals("googleidentity:signin", nextEvent()[0]);

        assertTrue(controller.signOut());
        assertEquals("googleidentity:signout", nextEvent()[0]);
        assertFalse(controller.isSignedIn());
        // After signOut, silent sign-in still answers true, but it reports an error event with
        // code 4 instead of signing in.
        assertTrue(controller.signInSilently());
        String[] error = nextEvent();
        assertEquals("googleidentity:error", error[0]);
        assertEquals(4, new JSONObject(error[1]).getInt("errorCode"));

        assertTrue(controller.disconnect());
        assertEquals("googleidentity:disconnect", nextEvent()[0]);
    }

    @Test
    public void aCancelledSignInGivesTheErrorAndOtherRequestCodesAreIgnored() throws Exception {
        GoogleIdentityController controller = setUpController();
        assertTrue(controller.signIn());
        // A result under another request code is dropped without any event, even with RESULT_OK
        // and data.
        wrapper.onActivityResult(RC_SIGN_IN + 1, Activity.RESULT_OK, new Intent().putExtra("id", "1"));
        assertTrue(events.isEmpty());

        // A cancelled result with no intent becomes an error event with code 12501 and leaves the
        // user signed out.
        wrapper.onActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        String[] error = nextEvent();
        assertEquals("googleidentity:error", error[0]);
        assertEquals(12501, new JSONObject(error[1]).getInt("errorCode"));
        assertFalse(controller.isSignedIn());
    }

    @Test
    public void callsBeforeSetupAnswerFalse() {
        GoogleIdentityController controller = context.controller();
        // Before setup each of these calls answers false and posts nothing; getToken refuses even
        // when a secret is given.
        assertFalse(controller.signIn());
        assertFalse(controller.signOut());
        assertFalse(controller.getToken("secret", null));
        assertTrue(events.isEmpty());
    }

    private void serveToken(String body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the
        // property value.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            // The body is kept in a field so the test can check the form fields the extension
            // sent.
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is given up front, so the response is sent with a fixed content length,
            // followed by the body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("googleidentity.tokenUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/token");
    }

    @Test
    public void getTokenExchangesTheAuthCode() throws Exception {
        GoogleIdentityController controller = setUpController();
        // Before sign-in, getToken answers false even though setup has completed.
        assertFalse(controller.getToken("secret", null));
        signIn(controller);
        serveToken("{\"refresh_token\":\"r1\",\"access_token\":\"a1\"}");

        // With a null refresh token, the signed-in account's auth code is exchanged, and the
        // request carries the code, the client id and the secret.
        assertTrue(controller.getToken("secret", null));

        String[] event = nextEvent();
        assertEquals("googleidentity:token:updated", event[0]);
        JSONObject tokens = new JSONObject(event[1]);
        // The idToken in the event comes from the sign-in result; the server body holds only the
        // refresh and access tokens.
        assertEquals("account-id-token", tokens.getString("idToken"));
        assertEquals("r1", tokens.getString("refreshToken"));
        assertEquals("a1", tokens.getString("accessToken"));
        assertTrue(requestBody, requestBody.contains("code=auth-code"));
        assertTrue(requestBody, requestBody.contains("client_id=server-client"));
        assertTrue(requestBody, requestBody.contains("client_secret=secret"));
    }

    @Test
    public void getTokenFailures() throws Exception {
        GoogleIdentityController controller = setUpController();
        signIn(controller);
        serveToken("{\"error\":\"invalid_grant\",\"error_description\":\"Bad code\"}");

        // Given a refresh token, the request uses the refresh grant; the call still answers true,
        // and the failure arrives as an event.
        assertTrue(controller.getToken("secret", "refresh"));
        String[] event = nextEvent();
        assertEquals("googleidentity:token:failed", event[0]);
        JSONObject error = new JSONObject(event[1]);
        // A JSON error body becomes code 0, with the error field as the message.
        assertEquals(0, error.getInt("errorCode"));
        assertEquals("invalid_grant", error.getString("message"));
        assertTrue(requestBody, requestBody.contains("grant_type=refresh_token"));
        assertTrue(requestBody, requestBody.contains("refresh_token=refresh"));

        int closedPort;
        // Binding and then closing a socket gives a port with no listener, so the next token
        // request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("googleidentity.tokenUrl", "http://127.0.0.1:" + closedPort + "/token");
        assertTrue(controller.getToken("secret", null));
        event = nextEvent();
        assertEquals("googleidentity:token:failed", event[0]);
        // A failed connection gives code 1000, unlike the 0 of the server-side error above.
        assertEquals(1000, new JSONObject(event[1]).getInt("errorCode"));
        // Each getToken call here posted exactly one event, so the queue is now empty.
        assertNull(events.poll());
    }
}
