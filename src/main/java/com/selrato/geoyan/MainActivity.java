/*
 * Hosts the Capacitor web app and connects a native sign-in screen to it through a session token.
 * On post-create it installs a custom WebViewClient that logs selected identity requests, launches
 * native sign-in when a page at /access finishes loading, and injects a pending token into the web
 * app's localStorage when an origin page starts loading. Tokens arrive either as the sign-in
 * activity's result or through a change listener on the "geoyan_native" preferences, and both
 * paths call applyNativeToken, which stashes the token and reloads the origin root. The flags
 * suppressNextAccessLaunch and nativeAuthInProgress are shared by triggerNativeAuth,
 * onActivityResult and onPageFinished so that only one sign-in launch is active at a time.
 */
package com.selrato.geoyan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    private static final String APP_PREFS = "GeoYan";
    private static final String SESSION_PREF_KEY = "auth.sessionToken";
    /**
     * Request code passed to startActivityForResult and compared in onActivityResult; results
     * carrying any other code only clear the suppression flag.
     */
    private static final int REQUEST_NATIVE_AUTH = 9421;
    /**
     * Compared against the parsed URL path exactly, so "/access/" or "/app/access" do not count as
     * the access page.
     */
    private static final String ACCESS_PATH = "/access";
    /**
     * While this is false, shouldLaunchNativeAuth returns false before reading any preference, so
     * onPostCreate always takes the stored-token branch.
     */
    private static final boolean NATIVE_AUTH_ENABLED = false;
    /**
     * Boolean key in the APP_PREFS file; when true, sign-in is launched even if a session token is
     * stored.
     */
    private static final String PREF_FORCE_NATIVE_AUTH = "forceNativeAuth";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resize the window for the keyboard and show it when navigating
        // to this activity.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // If the bridge or its WebView is still null, installation is skipped and the installed
        // flag stays false; onPostCreate is its only caller.
        installAccessHandoff();

        try {
            if (shouldLaunchNativeAuth()) {
                // Blank the WebView while the native sign-in screen is pending.
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().loadUrl("about:blank");
                }
                // The launch is deferred to onResume rather than started here; onResume clears
                // this flag before launching so it fires once.
                pendingNativeAuth = true;
            } else {
                // Already signed in — hand the stored token to the WebView.
                String token = readPersistedSessionToken();
                if (token != null && !token.isEmpty()) {
                    // applyNativeToken reloads the origin root, so a stored token is written into
                    // localStorage again on each creation of the activity.
                    applyNativeToken(token);
                }
            }
        } catch (Throwable t) {
            // An exception in either branch resets all three flags, so the WebView carries on with
            // no pending or blocked sign-in launch.
            Log.e("GeoYan", "Native auth handoff failed; falling back to WebView", t);
            suppressNextAccessLaunch = false;
            nativeAuthInProgress = false;
            pendingNativeAuth = false;
        }
    }

    /**
     * Set once the custom WebViewClient is attached, so a repeat call does not replace it.
     */
    private boolean accessHandoffInstalled = false;
    private boolean suppressNextAccessLaunch = false;
    /**
     * Handle on the "geoyan_native" preferences file; onResume registers nativeAuthListener on it
     * when it creates the handle there.
     */
    private android.content.SharedPreferences nativeAuthPrefs;
    private boolean nativeAuthInProgress = false;

    // Set in onPostCreate when native auth should launch; consumed in onResume.
    private boolean pendingNativeAuth = false;

    // Listens for the token written by NativeAuthActivity.
    // It is registered the first time onResume runs.
    private final android.content.SharedPreferences.OnSharedPreferenceChangeListener
            nativeAuthListener = (prefs, key) -> {
        // Only the "token" key is handled; removing it below fires the listener again for "token",
        // but getString then returns null and nothing repeats.
        if ("token".equals(key)) {
            String token = prefs.getString("token", null);
            if (token != null && !token.isEmpty()) {
                persistSessionToken(token);
                prefs.edit().remove("token").apply();
                // applyNativeToken is posted to the UI thread because it loads a URL into the
                // WebView.
                runOnUiThread(() -> applyNativeToken(token));
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Register the listener once, on the first resume.
        if (nativeAuthPrefs == null) {
            // persistSessionToken writes "sessionToken" to this same file, a key the listener
            // ignores.
            nativeAuthPrefs = getSharedPreferences("geoyan_native", MODE_PRIVATE);
            nativeAuthPrefs.registerOnSharedPreferenceChangeListener(nativeAuthListener);
        }

        // Launch the native sign-in screen deferred from onPostCreate.
        if (pendingNativeAuth && !nativeAuthInProgress) {
            // Cleared before the call so a later resume does not relaunch; while a launch is in
            // progress the pending flag is kept for a later resume.
            pendingNativeAuth = false;
            triggerNativeAuth();
        }
    }

    // ─── Access intercept ─────────────────────────────────────────────────────

    private void installAccessHandoff() {
        if (accessHandoffInstalled) return;
        if (getBridge() == null) return;

        WebView webView = getBridge().getWebView();
        if (webView == null) return;

        accessHandoffInstalled = true;

        android.webkit.WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Zoom controls are off and text zoom is pinned at 100 percent, so the system font scale
        // does not change the page layout.
        settings.setTextZoom(100);

        // Every override calls through to BridgeWebViewClient, so Capacitor's own request serving
        // and navigation handling still run.
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                if (req != null && req.getUrl() != null) {
                    String url = req.getUrl().toString();
                    // Matching requests are only logged; the method always returns super's
                    // response, and the Authorization value is masked, only its presence shown.
                    if (url.contains("/geoyan/system/v1/bootstrap")
                            || url.contains("/geoyan/platform/v2/identity/me")
                            || url.contains("/identity/session")) {
                        String auth = null;
                        if (req.getRequestHeaders() != null) {
                            auth = req.getRequestHeaders().get("Authorization");
                        }
                        Log.i("GeoYan", "Captured request → " + url
                                + " | Authorization=" + (auth != null ? "Bearer ***" : "<none>"));
                        // "/identity/me" also matches the v2 identity URL checked above.
                        if (auth == null && url.contains("/identity/me")) {
                            Log.w("GeoYan", "identity/me without token — backend will reject");
                        }
                    }
                }
                return super.shouldInterceptRequest(v, req);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(v, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // No hijacking of /access here.
                return super.shouldOverrideUrlLoading(v, url);
            }

            @Override
            public void onPageStarted(WebView v, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(v, url, favicon);
                // Inject the token as soon as the page starts loading so it is in
                // localStorage before the page's scripts run.
                if (isWebAppOriginUrl(url)) {
                    injectPendingTokenIfAny(v);
                }
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                super.onPageFinished(v, url);
                // Repeat loads of /access do not stack sign-in screens; triggerNativeAuth's guards
                // block them while a launch is active. The /access reload after a cancelled
                // sign-in only clears the suppression flag, so the user can leave the screen.
                if (isAccessPath(url)) {
                    // Example: after a cancelled sign-in, onActivityResult leaves suppress true
                    // and in-progress false, then loads /access; this branch clears the flag
                    // without launching, and the next /access load calls triggerNativeAuth.
                    if (suppressNextAccessLaunch && !nativeAuthInProgress) {
                        suppressNextAccessLaunch = false;
                    } else {
                        triggerNativeAuth();
                    }
                }
                // Clear the pending token once the origin page has finished loading.
                if (isWebAppOriginUrl(url)) {
                    // Cleared after the load that already injected the token in onPageStarted, so
                    // later loads of the origin do not write it again.
                    pendingTokenForOrigin = null;
                    pendingTokenRedirectInFlight = false;
                }
            }
        });
    }

    private boolean isAccessPath(String url) {
        if (url == null) return false;
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (path == null) return false;
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            return ACCESS_PATH.equals(path);
        } catch (Exception ignore) {
            return false;
        }
    }

    private boolean isHtmlNavigation(WebResourceRequest request) {
        if (request == null) return false;
        String method = request.getMethod();
        if (method != null && !method.equalsIgnoreCase("GET")) return false;
        String accept = null;
        String secFetchDest = null;
        if (request.getRequestHeaders() != null) {
            accept = request.getRequestHeaders().get("Accept");
            secFetchDest = request.getRequestHeaders().get("Sec-Fetch-Dest");
        }
        if (secFetchDest != null) {
            if (secFetchDest.equalsIgnoreCase("empty")
                    || secFetchDest.equalsIgnoreCase("script")
                    || secFetchDest.equalsIgnoreCase("style")
                    || secFetchDest.equalsIgnoreCase("image")
                    || secFetchDest.equalsIgnoreCase("font")) {
                return false;
            }
        }
        return accept == null || accept.contains("text/html") || !accept.contains("application/json");
    }

    // ─── Native auth ──────────────────────────────────────────────────────────

    private boolean shouldLaunchNativeAuth() {
        if (!NATIVE_AUTH_ENABLED) {
            return false;
        }
        android.content.SharedPreferences prefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        if (prefs.getBoolean(PREF_FORCE_NATIVE_AUTH, false)) {
            return true;
        }
        String token = readPersistedSessionToken();
        // With force off, sign-in is needed only when no non-empty token is stored.
        return token == null || token.isEmpty();
    }

    private String readPersistedSessionToken() {
        try {
            // Any exception while reading is treated like an absent or empty token and yields
            // null.
            String token = getSharedPreferences(APP_PREFS, MODE_PRIVATE).getString(SESSION_PREF_KEY, null);
            if (token != null && !token.isEmpty()) {
                return token;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    private void persistSessionToken(String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        try {
            getSharedPreferences(APP_PREFS, MODE_PRIVATE)
                    .edit()
                    .putString(SESSION_PREF_KEY, token)
                    .apply();
        } catch (Throwable ignore) {
            // Best effort only.
        }
        if (nativeAuthPrefs == null) {
            nativeAuthPrefs = getSharedPreferences("geoyan_native", MODE_PRIVATE);
        }
        // The token is also kept under "sessionToken" in the "geoyan_native" file; the change
        // listener reacts only to "token", so this write does not loop back.
        nativeAuthPrefs.edit().putString("sessionToken", token).apply();
    }

    private void triggerNativeAuth() {
        // Both guards are set before the launch. nativeAuthInProgress is cleared when the matching
        // result arrives. suppressNextAccessLaunch is cleared in onActivityResult for any request
        // code, or when the launch fails; after a cancel, by the /access reload's onPageFinished.
        if (suppressNextAccessLaunch || nativeAuthInProgress) return;
        Bridge bridge = getBridge();
        if (bridge == null) return;
        if (bridge.getWebView() == null) return;

        suppressNextAccessLaunch = true;
        nativeAuthInProgress = true;

        // A failing launch releases both guards inside launchNativeAuth.
        launchNativeAuth();
    }

    private String resolveWebAppOrigin() {
        // The origin is computed once per activity instance and reused for injection, matching and
        // the sign-in extra.
        if (cachedWebAppOrigin != null) return cachedWebAppOrigin;
        String origin = "https://localhost";
        try {
            Bridge bridge = getBridge();
            String appUrl = bridge != null ? bridge.getAppUrl() : null;
            if (appUrl != null) {
                Uri uri = Uri.parse(appUrl);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                if (scheme != null && host != null) {
                    int port = uri.getPort();
                    origin = port > 0 ? scheme + "://" + host + ":" + port : scheme + "://" + host;
                }
            }
        } catch (Throwable t) {
            Log.w("GeoYan", "resolveWebAppOrigin fell back to local origin", t);
        }
        cachedWebAppOrigin = origin;
        return origin;
    }

    /** Token waiting to be injected in onPageStarted for the next load of the web app origin. */
    private String pendingTokenForOrigin = null;
    private boolean pendingTokenRedirectInFlight = false;
    private String cachedWebAppOrigin = null;

    private boolean isWebAppOriginUrl(String url) {
        if (url == null) return false;
        String origin = resolveWebAppOrigin();
        return url.startsWith(origin + "/") || url.equals(origin);
    }

    private void applyNativeToken(String token) {
        Bridge bridge = getBridge();
        WebView webView = bridge != null ? bridge.getWebView() : null;
        // Without a WebView or a non-empty token nothing is stashed or loaded.
        if (webView == null || token == null || token.isEmpty()) return;

        // Stash the token; it is injected into localStorage in onPageStarted
        // once the web app origin starts loading.
        pendingTokenForOrigin = token;
        pendingTokenRedirectInFlight = true;

        // Hard-load the root URL of the web app.
        webView.loadUrl(resolveWebAppOrigin() + "/");
    }

    private String escapeJs(String s) {
        if (s == null) return "";
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled; the result sits inside a single-quoted JS string. Example: a'b becomes
        // a\'b.
        return s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    private void requestIme(WebView webView) {
        try {
            // Focus is requested first because the input method attaches to the focused view.
            webView.requestFocus();
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Throwable t) {
            Log.w("GeoYan", "requestIme failed", t);
        }
    }

    private void injectPendingTokenIfAny(WebView v) {
        // Read into a local so the null check and the script use the same value.
        String pending = pendingTokenForOrigin;
        if (pending == null) return;
        // The script's own try/catch keeps a localStorage failure from throwing inside the page;
        // the null callback ignores the result.
        String js = "try{localStorage.setItem('geoyan.session.v1','"
                + escapeJs(pending) + "');}catch(e){}";
        v.evaluateJavascript(js, null);
        Log.i("GeoYan", "Injected native auth token into " + resolveWebAppOrigin()
                + " localStorage (pre-onPageStarted)");
    }

    private void launchNativeAuth() {
        try {
            Intent intent = new Intent(this, NativeAuthActivity.class);
            // The sign-in screen receives the same origin that token injection and /access
            // matching use.
            intent.putExtra("extra_geoauth_web_origin", resolveWebAppOrigin());
            startActivityForResult(intent, REQUEST_NATIVE_AUTH);
        } catch (Throwable t) {
            Log.e("GeoYan", "Failed to launch native auth", t);
            Toast.makeText(this,
                    "Failed to open the sign-in screen: " + t.getClass().getSimpleName(),
                    Toast.LENGTH_LONG).show();
            // Release the guards so a retry is possible rather than being permanently locked out.
            suppressNextAccessLaunch = false;
            nativeAuthInProgress = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes leave nativeAuthInProgress untouched and only clear
        // suppression.
        if (requestCode != REQUEST_NATIVE_AUTH) {
            suppressNextAccessLaunch = false;
            return;
        }
        nativeAuthInProgress = false;

        String token = null;
        // A token is read only on RESULT_OK with data; any other outcome is handled as a
        // cancellation below.
        if (resultCode == RESULT_OK && data != null) {
            token = data.getStringExtra("extra_geoauth_token");
        }

        if (token != null && !token.isEmpty()) {
            applyNativeToken(token);
            // The suppression flag is cleared here; a cancel leaves it to the /access reload.
            suppressNextAccessLaunch = false;
            return;
        }

        // Auth was cancelled — navigate back to /access so the user can retry.
        Bridge bridge = getBridge();
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView != null) {
            // The flag stays set until this reload finishes, so it does not relaunch sign-in.
            webView.loadUrl(resolveWebAppOrigin() + "/access");
            return;
        }
        // With no WebView to reload, no onPageFinished would clear suppression, so it is cleared
        // here to allow a later launch.
        suppressNextAccessLaunch = false;
    }
}
