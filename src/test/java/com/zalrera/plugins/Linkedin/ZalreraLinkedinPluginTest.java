/*
 * Tests the LinkedIn plug-in's sign-in, session, API, app-check and unknown-action paths. setUp
 * builds a fresh MainActivity, clears any saved session, and starts a local HTTP server that
 * stands in for the API. The plug-in's requests reach that server through a system property, which
 * tearDown removes before stopping the server. Sign-in is completed by answering the pending
 * activity-for-result by hand.
 */
package com.zalrera.plugins.Linkedin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.linkedin.platform.LISessionManager;
import com.sun.net.httpserver.HttpServer;
import com.zalrera.BizGrapp.MainActivity;
import com.zalrera.BizGrapp.MainActivityTest;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Drives the plug-in as the page does, through MainActivity's PluginManager, and reads each result
 * as the page would get it from the native-to-JS queue: "S" or "F", keep-callback flag, status
 * (1 OK, 7 invalid action, 9 error), callback id, then the payload (n number, s text, JSON as is).
 */
@RunWith(RobolectricTestRunner.class)
public class ZalreraLinkedinPluginTest {
    private MainActivity activity;
    private PluginManager pluginManager;
    private NativeToJsMessageQueue queue;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pluginManager = MainActivityTest.appView(activity).getPluginManager();
        queue = MainActivityTest.messageQueue(activity);
        // Each test starts signed out, which is why tokenIsValid first gives n0.
        LISessionManager.getInstance(activity).clearSession();

        // The API on this machine: the profile (with the Authorization it got) at /v1/people/~, the
        // status that the path names, else 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Only these three paths are known; any other path gets 404.
            int status = path.equals("/v1/people/~") ? 200 : path.equals("/v1/500") ? 500 : path.equals("/v1/401") ? 401 : 404;
            // The 200 reply echoes the Authorization header it received, so a test can see which
            // token was sent.
            byte[] body = (status == 200 ? "{\"firstName\":\"Ada\",\"auth\":\"" + auth + "\"}" : "down")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The api test receives this server's JSON, which shows the plug-in builds its request
        // URLs from this property.
        System.setProperty("linkedin.api.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    @After
    public void tearDown() {
        // The property is global to the JVM, so it is cleared before the next test sets its own
        // port.
        System.clearProperty("linkedin.api.base");
        server.stop(0);
    }

    /** Runs action through PluginManager.exec; gives what reached the page since the last call. */
    private String exec(String action, String rawArgs) {
        pluginManager.exec("ZalreraLinkedinPlugin", action, "cb", rawArgs);
        return results();
    }

    private String results() {
        String packed = queue.popAndEncode(false);
        // The packed queue starts with the message length and a space, and this strips that
        // prefix. Only the first prefix is stripped, so a later message would keep its own. An
        // empty queue gives "", which a test reads as nothing sent yet.
        return packed == null ? "" : packed.replaceFirst("^\\d+ ", "");
    }

    /** Answers the pending sign-in screen with result, giving the Intent it was started with. */
    private Intent answerSignIn(int resultCode, Intent result) {
        // This takes the pending sign-in request off the shadow's list, so each started screen can
        // be answered only once.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The shadow delivers the result to the activity as if the sign-in screen had finished,
        // and that reaches the plug-in.
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
        return started.intent;
    }

    private void signIn() {
        exec("login", "[\"r_basicprofile\"]");
        // The expiry is one minute ahead, so the session counts as valid for the rest of the test.
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra("token", "tok-1")
                .putExtra("expiresOn", System.currentTimeMillis() + 60_000));
        assertEquals("S01 cb sOK", results());
    }

    @Test
    public void loginWaitsForTheSignInThenReusesTheSession() {
        assertEquals("S01 cb n0", exec("tokenIsValid", "[]"));
        signIn();
        assertEquals("S01 cb n1", exec("tokenIsValid", "[]"));

        assertEquals("S01 cb sOK", exec("login", "[\"r_basicprofile\"]"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void loginFailsWhenTheSignInGivesNoToken() {
        // login posts nothing until the sign-in screen answers.
        assertEquals("", exec("login", "[\"r_basicprofile\"]"));
        answerSignIn(Activity.RESULT_CANCELED, null);
        // A cancel with no data gives the fixed USER_CANCELLED text.
        assertEquals("F09 cb sUSER_CANCELLED", results());

        exec("login", "[\"r_basicprofile\"]");
        // An error extra is passed to the page unchanged.
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
        assertEquals("F09 cb saccess_denied", results());
        // Neither failed sign-in leaves a session behind.
        assertEquals("S01 cb n0", exec("tokenIsValid", "[]"));
    }

    @Test
    public void loginAsksForThePermissionsNamedAnywhereInTheScopeString() {
        // Permissions here are joined by commas, semicolons, pipes, spaces and a plus. The unknown
        // x_unknown must not be passed on.
        exec("login", "[\"w_share,rw_company_admin;r_contactinfo|x_unknown r_emailaddress r_fullprofile+r_basicprofile\"]");
        Intent signIn = answerSignIn(Activity.RESULT_CANCELED, null);
        // The six known permissions arrive joined by single spaces, in the order listed here
        // rather than as written.
        assertEquals("r_basicprofile r_fullprofile r_emailaddress r_contactinfo rw_company_admin w_share",
                signIn.getStringExtra("scope"));
    }

    @Test
    public void apiGivesTheJsonOfTheRequestedPathWithTheToken() {
        signIn();
        // "Bearer tok-1" shows that the token from signIn was sent with the request.
        assertEquals("S01 cb {\"firstName\":\"Ada\",\"auth\":\"Bearer tok-1\"}",
                exec("api", "[\"/people/~\"]"));
    }

    @Test
    public void apiClearsTheSessionOn401Only() {
        signIn();
        // A 500 fails with the status and the body, and the session survives.
        assertEquals("F09 cb sHTTP 500: down", exec("api", "[\"/500\"]"));
        assertEquals("S01 cb n1", exec("tokenIsValid", "[]"));

        // Only a 401 clears the session, and the page gets the 401_TRY_AGAIN text.
        assertEquals("F09 cb s401_TRY_AGAIN", exec("api", "[\"/401\"]"));
        assertEquals("S01 cb n0", exec("tokenIsValid", "[]"));
    }

    @Test
    public void appInstalledSaysWhetherTheLinkedinAppIsThere() {
        assertEquals("S01 cb n0", exec("appInstalled", "[]"));
        PackageInfo app = new PackageInfo();
        app.packageName = "com.linkedin.android";
        shadowOf(activity.getPackageManager()).installPackage(app);
        // After the com.linkedin.android package is installed, the same call gives n1.
        assertEquals("S01 cb n1", exec("appInstalled", "[]"));
    }

    @Test
    public void unknownActionIsRefused() {
        // An unknown action gets status 7 and the "Invalid action" text.
        assertEquals("F07 cb sInvalid action", exec("share", "[]"));
    }
}
