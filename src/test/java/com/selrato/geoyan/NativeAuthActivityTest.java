/*
 * Drives the native sign-in screen that MainActivity opens when the web app finishes /access.
 * Setup builds the screen from the very intent MainActivity started, then finds its hidden
 * WebView. Tests type into fields and tap views, read the last JavaScript the screen evaluated,
 * and answer through the registered "GeoYanNativeAuth" interface the way the page's fetch
 * callbacks would. The main looper is idled after each tap and each answer so posted UI work runs.
 * Outcomes are read from the visible error text, the activity's result intent, and the
 * "geoyan_native" and "GeoYan" preference files.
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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/** Plays the hidden WebView's browser and the platform behind it: reads the script, answers through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class NativeAuthActivityTest {
    /**
     * A captcha image in data-URL form; answering onCaptcha with it gives the captcha ImageView a
     * drawable.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJ"
            + "AAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private MainActivity main;
    private Intent started;
    /**
     * Built by Robolectric with MainActivity's intent, not launched by MainActivity, so the two
     * activities are joined only through receiveResult.
     */
    private NativeAuthActivity auth;
    private WebView hidden;

    /** Opens the sign-in screen the way MainActivity starts it: the web app finishes loading /access. */
    @Before
    public void open() throws Exception {
        main = (MainActivity) Launch.launcherActivity().setup().get();
        WebView bridgeView = main.getBridge().getWebView();
        // Finishing /access on the bridge's own client makes MainActivity start the sign-in screen
        // for a result; that intent carries the web origin the screen needs.
        shadowOf(bridgeView).getWebViewClient().onPageFinished(bridgeView, "https://localhost/access");
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        auth = Robolectric.buildActivity(NativeAuthActivity.class, started).setup().get();
        ViewGroup content = auth.findViewById(android.R.id.content);
        // The hidden WebView is looked for only among the direct children of the content view; it
        // stays null if none is found, and every helper that reads it then fails.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) hidden = (WebView) content.getChildAt(i);
        }
    }

    /**
     * Reports that the hidden page loaded. The first call runs the email captcha fetch. An email
     * sign-in submitted before it waits: the marker survives the submit, and the session script
     * appears only after this call.
     */
    private void pageFinished() {
        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, "https://localhost/");
    }

    private String script() {
        return shadowOf(hidden).getLastEvaluatedJavascript();
    }

    /** Answers through the "GeoYanNativeAuth" interface the screen registered, as the page's script does. */
    private void answer(String method, Object... args) throws Exception {
        // Every declared method with that name is invoked with the given arguments; setAccessible
        // lets reflection call it whatever the interface class's access. Boxed numbers such as 200
        // are unboxed into int parameters by Method.invoke.
        Object bridge = shadowOf(hidden).getJavascriptInterface("GeoYanNativeAuth");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        // Idles so whatever the callback posts to the main thread has run before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    private <T extends View> T view(int id) {
        return auth.findViewById(id);
    }

    private void type(int id, String text) {
        this.<EditText>view(id).setText(text);
    }

    private void tap(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * An empty string means no error is visible, even if the view still holds an old message.
     */
    private String error() {
        TextView error = view(R.id.native_auth_error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    private String string(int id) {
        return auth.getString(id);
    }

    private SharedPreferences prefs(String name) {
        return auth.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void screenShowsEveryViewAndTheTabsSwitchPanelsAndColours() throws Exception {
        // Every id in R.id must resolve on this screen, so adding an id that this layout lacks
        // fails the test.
        for (Field field : R.id.class.getFields()) {
            assertNotNull(field.getName(), auth.findViewById(field.getInt(null)));
        }
        int active = auth.getColor(R.color.native_auth_tab_text_active);
        int inactive = auth.getColor(R.color.native_auth_tab_text_inactive);
        assertEquals(View.VISIBLE, view(R.id.native_auth_panel_email).getVisibility());
        assertEquals(View.GONE, view(R.id.native_auth_panel_phone).getVisibility());
        assertEquals(active, this.<TextView>view(R.id.native_auth_tab_email_label).getCurrentTextColor());

        // The phone tab hides the email panel, shows its own and swaps the two label colours.
        tap(R.id.native_auth_tab_phone);
        assertEquals(View.GONE, view(R.id.native_auth_panel_email).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.native_auth_panel_phone).getVisibility());
        assertEquals(inactive, this.<TextView>view(R.id.native_auth_tab_email_label).getCurrentTextColor());
        assertEquals(active, this.<TextView>view(R.id.native_auth_tab_phone_label).getCurrentTextColor());
    }

    @Test
    public void captchaIsFetchedShownAndRefetchedOnTap() throws Exception {
        // Nothing is evaluated before the hidden page finishes loading.
        assertNull(script());
        pageFinished();
        assertTrue(script().contains("fetch(base + '/phone-auth/captcha'"));
        assertTrue(script().contains("onCaptcha(\"email\""));

        // Arguments are kind, HTTP status and body; the token and image from the body are kept for
        // that kind.
        answer("onCaptcha", "email", 200, "{\"token\":\"c1\",\"image\":\"" + PNG + "\"}");
        assertNotNull(this.<ImageView>view(R.id.native_auth_email_captcha_image).getDrawable());

        // Tapping the image fetches a new captcha, so the marker gets replaced.
        hidden.evaluateJavascript("marker", null);
        tap(R.id.native_auth_email_captcha_image);
        assertTrue(script().contains("onCaptcha(\"email\""));

        // A 500 shows the network error; a 200 body without a token shows the invalid-captcha
        // error.
        answer("onCaptcha", "email", 500, "");
        assertEquals(string(R.string.native_auth_error_network), error());
        answer("onCaptcha", "phone", 200, "{\"image\":\"" + PNG + "\"}");
        assertEquals(string(R.string.native_auth_error_invalid_captcha), error());
    }

    @Test
    public void emailSignInRefusesIncompleteFormsThenPostsAndReturnsTheSession() throws Exception {
        // Validation runs in order: empty fields give the required error; then no captcha token
        // gives invalid captcha and starts a captcha fetch, even when a code is typed.
        tap(R.id.native_auth_submit);
        assertEquals(string(R.string.native_auth_error_required), error());
        type(R.id.native_auth_email, "ann@example.com");
        // The double quote checks escaping: the request body must carry it as pa\"ss.
        type(R.id.native_auth_password, "pa\"ss");
        tap(R.id.native_auth_submit);
        assertEquals(string(R.string.native_auth_error_invalid_captcha), error());
        type(R.id.native_auth_email_captcha, "abcd");
        tap(R.id.native_auth_submit);
        assertEquals(string(R.string.native_auth_error_invalid_captcha), error());
        assertTrue(script().contains("/phone-auth/captcha"));

        answer("onCaptcha", "email", 200, "{\"token\":\"c1\",\"image\":\"" + PNG + "\"}");
        hidden.evaluateJavascript("marker", null);
        type(R.id.native_auth_email_captcha, "abcd");
        tap(R.id.native_auth_submit);
        assertEquals("marker", script());

        pageFinished();
        assertTrue(script().contains("/identity/session"));
        assertTrue(script().contains("{email:\"ann@example.com\", password:\"pa\\\"ss\","
                + " captcha_token:\"c1\", captcha_code:\"abcd\"}"));

        // The fourth argument is the origin. session_ticket wins over token, so "ticket" is
        // returned; display_name becomes the user name, and the result is saved to both preference
        // files.
        answer("onResult", "email", 200, "{\"session_ticket\":\"ticket\",\"token\":\"t\","
                + "\"account\":{\"display_name\":\"Ann\",\"email\":\"ann@example.com\"}}", "https://localhost");
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        Intent result = shadowOf(auth).getResultIntent();
        assertEquals("ticket", result.getStringExtra(NativeAuthActivity.EXTRA_TOKEN));
        assertEquals("Ann", result.getStringExtra(NativeAuthActivity.EXTRA_USER_NAME));
        assertEquals("ticket", prefs("geoyan_native").getString("sessionToken", null));
        assertEquals("Ann", prefs("geoyan_native").getString("userName", null));
        assertEquals("ann@example.com", prefs("geoyan_native").getString("userEmail", null));
        assertEquals("email", prefs("geoyan_native").getString("accountKind", null));
        assertEquals("ticket", prefs("GeoYan").getString("auth.sessionToken", null));

        // Handing the result to MainActivity makes the bridge load ORIGIN + "/".
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        assertEquals("https://localhost/", shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void waitingEmailSignInReportsAFailedPageLoad() throws Exception {
        answer("onCaptcha", "email", 200, "{\"token\":\"c1\",\"image\":\"" + PNG + "\"}");
        type(R.id.native_auth_email, "ann@example.com");
        type(R.id.native_auth_password, "secret");
        type(R.id.native_auth_email_captcha, "abcd");
        // The page has not finished, so this sign-in is left waiting.
        tap(R.id.native_auth_submit);

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the description appears in parentheses in the
        // shown message.
        shadowOf(hidden).getWebViewClient().onReceivedError(hidden, -2, "net::ERR_NAME", "https://localhost/");
        ShadowLooper.idleMainLooper();
        assertEquals("Cannot reach login server (net::ERR_NAME)", error());
    }

    @Test
    public void smsCodeIsRefusedWithoutPhoneOrCaptchaThenSentAndCountedDown() throws Exception {
        tap(R.id.native_auth_tab_phone);
        // Ten digits are refused; the eleven-digit number is sent with "+86" in front,
        // "13800000000" giving "+8613800000000".
        type(R.id.native_auth_phone, "1380000000");
        tap(R.id.native_auth_send_code);
        assertEquals(string(R.string.native_auth_error_invalid_phone), error());
        type(R.id.native_auth_phone, "13800000000");
        tap(R.id.native_auth_send_code);
        assertEquals(string(R.string.native_auth_error_invalid_captcha), error());
        assertTrue(script().contains("onCaptcha(\"phone\""));

        answer("onCaptcha", "phone", 200, "{\"token\":\"c2\",\"image\":\"" + PNG + "\"}");
        type(R.id.native_auth_captcha, "wxyz");
        tap(R.id.native_auth_send_code);
        assertTrue(script().contains("fetch(base + '/phone-auth/send'"));
        assertTrue(script().contains("{phone:\"+8613800000000\", purpose:'login', captcha_token:\"c2\","
                + " captcha_code:\"wxyz\"}"));

        TextView send = view(R.id.native_auth_send_code);
        // cooldown_seconds 2 disables the button and shows the countdown; idling three seconds
        // runs it out, and the button shows the resend label and is enabled again.
        answer("onSmsSend", 200, "{\"cooldown_seconds\":2}");
        assertEquals(auth.getString(R.string.native_auth_sms_cooldown, 2), send.getText().toString());
        assertFalse(send.isEnabled());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(string(R.string.native_auth_resend_code), send.getText().toString());
        assertTrue(send.isEnabled());

        hidden.evaluateJavascript("marker", null);
        // A failed send shows the invalid-captcha error and fetches a fresh phone captcha.
        answer("onSmsSend", 400, "{\"detail\":\"bad request\"}");
        assertEquals(string(R.string.native_auth_error_invalid_captcha), error());
        assertTrue(script().contains("onCaptcha(\"phone\""));
    }

    @Test
    public void phoneSignInChecksTheCodeThenPostsAndReturnsTheSession() throws Exception {
        tap(R.id.native_auth_tab_phone);
        type(R.id.native_auth_phone, "13800000000");
        // Without an SMS code the screen shows the invalid-code error.
        tap(R.id.native_auth_verify_signin);
        assertEquals(string(R.string.native_auth_error_invalid_code), error());

        type(R.id.native_auth_sms_code, "123456");
        tap(R.id.native_auth_verify_signin);
        assertTrue(script().contains("fetch(base + '/phone-auth/session'"));
        assertTrue(script().contains("{phone:\"+8613800000000\", code:\"123456\"}"));

        // With no account data the user name falls back to the typed number without the "+86", and
        // the session comes from the "token" field.
        answer("onResult", "phone", 200, "{\"token\":\"phone-token\"}", "https://localhost");
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("phone-token", shadowOf(auth).getResultIntent().getStringExtra(NativeAuthActivity.EXTRA_TOKEN));
        assertEquals("phone", prefs("geoyan_native").getString("accountKind", null));
        assertEquals("13800000000", prefs("geoyan_native").getString("userName", null));
    }

    @Test
    public void trialPostsAGuestSessionAndReturnsIt() throws Exception {
        // The trial link shows its loading text while the guest-session post is pending.
        tap(R.id.native_auth_trial_link);
        assertTrue(script().contains("fetch(base + '/identity/guest-session'"));
        assertEquals(string(R.string.native_auth_trial_link_loading),
                this.<TextView>view(R.id.native_auth_trial_link).getText().toString());

        answer("onResult", "trial", 200, "{\"session_ticket\":\"guest\"}", "https://localhost");
        assertEquals("guest", shadowOf(auth).getResultIntent().getStringExtra(NativeAuthActivity.EXTRA_TOKEN));
        assertEquals("trial", prefs("geoyan_native").getString("accountKind", null));
    }

    @Test
    public void failedSignInsShowTheMessageForTheirKindAndCause() throws Exception {
        // The same 403 gives the trial-limit message for the "Trial already used" detail and the
        // generic trial message for any other detail shown here.
        answer("onResult", "trial", 403, "{\"detail\":\"Trial already used\"}", "");
        assertEquals(string(R.string.native_auth_error_trial_limit), error());
        answer("onResult", "trial", 403, "{\"detail\":\"Forbidden\"}", "");
        assertEquals(string(R.string.native_auth_error_trial_generic), error());
        // A 401 on phone means a wrong code; status 0 with a fetch failure means the network
        // error.
        answer("onResult", "phone", 401, "", "");
        assertEquals(string(R.string.native_auth_error_invalid_code), error());
        answer("onResult", "phone", 0, "Failed to fetch", "");
        assertEquals(string(R.string.native_auth_error_network), error());
        // A 200 body with no token shows the missing-token error and the screen stays open.
        answer("onResult", "phone", 200, "{\"account\":{}}", "https://localhost");
        assertEquals(string(R.string.native_auth_error_missing_token), error());
        assertFalse(auth.isFinishing());

        answer("onCaptcha", "email", 200, "{\"token\":\"c1\",\"image\":\"" + PNG + "\"}");
        // A 400 on email shows the credentials error, clears the typed captcha code and fetches a
        // new email captcha.
        answer("onResult", "email", 400, "{\"detail\":{\"message\":\"Invalid password\"}}", "");
        assertEquals(string(R.string.native_auth_error_invalid_credentials), error());
        assertTrue(script().contains("onCaptcha(\"email\""));
        assertEquals("", this.<EditText>view(R.id.native_auth_email_captcha).getText().toString());
    }
}
