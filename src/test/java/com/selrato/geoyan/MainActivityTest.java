/*
 * Checks how the launcher activity sets up its Capacitor WebView and hands sign-in to the native
 * screen. Each test starts the app through Launch, then plays the browser by calling the WebView
 * client's callbacks directly. It then reads back what the shadow WebView recorded: the last
 * loaded URL and the last evaluated script. Tokens come in through two preference files, "GeoYan"
 * and "geoyan_native". A test either writes them before start() or, after start(), writes them and
 * idles the main looper so the activity handles the change.
 */
package com.selrato.geoyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Origin the app is served from; expected URLs are built on it, e.g. ORIGIN + "/access".
     */
    private static final String ORIGIN = "https://localhost";

    /**
     * These three are null until start() sets them, so every test calls start() first.
     */
    private MainActivity main;
    private WebView webView;
    private WebViewClient client;

    /**
     * Opens the named preferences file of the Robolectric application, the same store the activity
     * under test reads and writes.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * setup() runs the activity through create, start and resume. The client is read from the
     * shadow so tests can call its callbacks on the same WebView the bridge loads into.
     */
    private void start() throws Exception {
        main = (MainActivity) Launch.launcherActivity().setup().get();
        webView = main.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
    }

    /** Plays the browser: the page at url starts, then finishes. */
    private void load(String url) {
        // Started comes before finished, so the client sees a whole page load, as a real WebView
        // would report it.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    /**
     * Null until any script is evaluated; tests evaluate a "marker" script first so that an
     * unchanged result proves nothing new was injected.
     */
    private String injected() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void startLoadsTheAppUrlWithZoomOffAndTheHandoffClient() throws Exception {
        start();
        // With no stored token the URL is ORIGIN with no trailing slash; with one, the next test
        // expects ORIGIN + "/".
        assertEquals(ORIGIN, shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.getSettings().supportZoom());
        assertFalse(webView.getSettings().getBuiltInZoomControls());
        assertEquals(100, webView.getSettings().getTextZoom());
        // The mask keeps only the adjust bits, so other soft-input flags cannot fail the
        // comparison.
        int softInput = main.getWindow().getAttributes().softInputMode;
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                softInput & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertTrue(client instanceof BridgeWebViewClient);
    }

    @Test
    public void storedTokenReachesLocalStorageOnlyOnTheOriginPageUntilItFinishes() throws Exception {
        // The apostrophe checks escaping: the injected script must carry it as \' inside the
        // single-quoted JavaScript string.
        prefs("GeoYan").edit().putString("auth.sessionToken", "it's").apply();
        start();
        assertEquals(ORIGIN + "/", shadowOf(webView).getLastLoadedUrl());

        // A page from another origin starting does not trigger injection.
        client.onPageStarted(webView, "https://other.example/", null);
        assertNull(injected());

        load(ORIGIN + "/");
        // The Java literal "\\'" is \' in the script; the try/catch keeps a failing localStorage
        // from throwing in the page.
        assertEquals("try{localStorage.setItem('geoyan.session.v1','it\\'s');}catch(e){}", injected());

        // After the first injection a second finished load of the origin injects nothing, so the
        // marker stays the last script.
        webView.evaluateJavascript("marker", null);
        load(ORIGIN + "/");
        assertEquals("marker", injected());
    }

    @Test
    public void accessPageStartsSignInOnceAndItsResultIsApplied() throws Exception {
        start();
        load(ORIGIN + "/access");
        // Finishing /access starts NativeAuthActivity for a result and passes the origin along as
        // EXTRA_WEB_ORIGIN.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NativeAuthActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ORIGIN, started.intent.getStringExtra(NativeAuthActivity.EXTRA_WEB_ORIGIN));

        // A second finished /access while sign-in is open starts no second screen.
        load(ORIGIN + "/access");
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // An OK result carrying EXTRA_TOKEN makes the bridge load ORIGIN + "/", and that page's
        // finish injects the token.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(NativeAuthActivity.EXTRA_TOKEN, "signed-in"));
        assertEquals(ORIGIN + "/", shadowOf(webView).getLastLoadedUrl());
        load(ORIGIN + "/");
        assertTrue(injected().contains("'signed-in'"));
    }

    @Test
    public void cancelledSignInGoesBackToAccessWithoutRelaunchingAndMayStartAgain() throws Exception {
        start();
        load(ORIGIN + "/access");
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;

        // A cancelled result reloads /access. The first finish of that reload does not relaunch
        // sign-in; the next finish of /access does.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(ORIGIN + "/access", shadowOf(webView).getLastLoadedUrl());
        load(ORIGIN + "/access");
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        load(ORIGIN + "/access");
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void tokenWrittenToNativePrefsIsSavedRemovedAndApplied() throws Exception {
        start();
        // Written after start(); idling the looper lets the activity react. The value is copied to
        // both session keys, the "token" key is removed and the origin reloads.
        prefs("geoyan_native").edit().putString("token", "from-prefs").apply();
        shadowOf(main.getMainLooper()).idle();

        assertEquals("from-prefs", prefs("GeoYan").getString("auth.sessionToken", null));
        assertEquals("from-prefs", prefs("geoyan_native").getString("sessionToken", null));
        assertFalse(prefs("geoyan_native").contains("token"));
        assertEquals(ORIGIN + "/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void identityRequestsAreLoggedWithWhetherTheyCarryAuthorization() throws Exception {
        start();
        // A null return lets the WebView load the request itself; the header-less identity/me
        // request also logs a warning.
        assertNull(client.shouldInterceptRequest(webView,
                request("https://api.example/geoyan/platform/v2/identity/me", Map.of())));
        // The Authorization value is masked in the log as "Bearer ***".
        client.shouldInterceptRequest(webView, request("https://api.example/geoyan/platform/v2/identity/session",
                Map.of("Authorization", "Bearer secret")));
        // This request is not under identity/, so it adds no line to the expected log.
        client.shouldInterceptRequest(webView, request("https://api.example/geoyan/platform/v2/maps", Map.of()));

        // Keeps INFO and above, so debug and verbose lines cannot change the joined log.
        String log = ShadowLog.getLogsForTag("GeoYan").stream()
                .filter(item -> item.type >= Log.INFO)
                .map(item -> item.msg)
                .collect(Collectors.joining("\n"));
        assertEquals("Captured request → https://api.example/geoyan/platform/v2/identity/me | Authorization=<none>\n"
                + "identity/me without token — backend will reject\n"
                + "Captured request → https://api.example/geoyan/platform/v2/identity/session"
                + " | Authorization=Bearer ***", log);
    }

    /**
     * Only the URL and headers matter to the client here; the other answers are fixed.
     */
    private static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
