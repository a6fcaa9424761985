/*
 * Runs a native sign-in screen whose network calls are all JavaScript fetch calls injected into a
 * hidden WebView, so the requests go from the loaded web origin with credentials included. The
 * email tab and the phone tab each keep their own captcha token, fetched from one shared captcha
 * endpoint. Every script reports back through a JavaScript bridge that runs off the UI thread, so
 * its handlers move UI work onto the UI thread with runOnUiThread. An email login requested before
 * the page has loaded is held in pending fields and sent from onPageFinished. A 2xx login response
 * with a ticket is stored in two SharedPreferences files and returned as intent extras, and then
 * the activity finishes.
 */
package com.selrato.geoyan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

/**
 * Native sign-in screen with two tabs:
 *   1. Email   — password login via /geoyan/platform/v2/identity/session
 *   2. Phone   — phone number + SMS code via /geoyan/platform/v2/phone-auth/*
 *
 * All HTTP happens in a hidden WebView using fetch with credentials included.
 */
public class NativeAuthActivity extends AppCompatActivity {
    /**
     * Result extras filled by completeSignIn; EXTRA_WEB_ORIGIN is read the other way, from the
     * launching intent, by pickStartUrl to choose the page the hidden WebView loads.
     */
    public static final String EXTRA_TOKEN = "extra_geoauth_token";
    public static final String EXTRA_USER_NAME = "extra_geoauth_user_name";
    public static final String EXTRA_USER_EMAIL = "extra_geoauth_user_email";
    public static final String EXTRA_ACCOUNT_KIND = "extra_geoauth_account_kind";
    public static final String EXTRA_WEB_ORIGIN = "extra_geoauth_web_origin";

    private static final String KIND_CAPTCHA_EMAIL = "email";
    private static final String KIND_CAPTCHA_PHONE = "phone";

    /**
     * SharedPreferences file that completeSignIn fills with token, sessionToken, userName,
     * userEmail and accountKind.
     */
    public static final String PREF_NAME = "geoyan_native";

    /**
     * Tab ids read by showTab, setLoading and the page-finished callback; setLoading uses the id
     * to decide which form's controls it enables or disables.
     */
    private static final int TAB_EMAIL = 0;
    private static final int TAB_PHONE = 1;

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");
    /**
     * Accepts exactly eleven digits and nothing else; the +86 prefix is added only when the number
     * is put into a request, so the user types it without a country code.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^\\d{11}$");

    // ---- Tab bar views ----
    private LinearLayout tabEmail;
    private LinearLayout tabPhone;
    private TextView tabEmailLabel;
    private TextView tabPhoneLabel;
    private View tabEmailIndicator;
    private View tabPhoneIndicator;

    /**
     * Only one panel is VISIBLE at a time; showTab sets the other to GONE so it takes no layout
     * space.
     */
    private LinearLayout panelEmail;
    private LinearLayout panelPhone;

    // ---- Email form ----
    private EditText emailInput;
    private EditText passwordInput;
    private EditText emailCaptchaInput;
    private ImageView emailCaptchaImage;
    private Button submitButton;

    // ---- Phone form ----
    private EditText phoneInput;
    private EditText captchaInput;
    private ImageView captchaImage;
    private Button sendCodeButton;
    private EditText smsCodeInput;
    private Button verifySignInButton;

    // ---- Trial link ----
    private TextView trialLink;

    private TextView errorText;
    private ProgressBar progress;

    /**
     * Last tab passed to showTab; onPageFinished reads it to decide which captcha to prefetch, and
     * onReceivedError reads it to decide which form to unlock.
     */
    private int currentTab = TAB_EMAIL;
    /**
     * Seconds left before a new SMS may be requested; while it is above zero, setSendCodeEnabled
     * keeps the send button disabled. cooldownTick lowers it by one each second.
     */
    private int smsCooldownSeconds = 0;
    /**
     * Created in bindViews on the main looper; cooldownTick is the one repeating runnable,
     * replaced by each startSmsCooldown and removed in onDestroy.
     */
    private Handler cooldownHandler;
    private Runnable cooldownTick;
    /**
     * True from the moment the send script starts until handleSmsSendResult runs, so the send
     * button cannot be re-enabled in between.
     */
    private boolean smsSending = false;
    /**
     * Blocks repeat taps on the trial link until handleLoginResult receives a "trial" result or
     * the script fails to start.
     */
    private boolean trialInFlight = false;

    private WebView authWebView;
    /**
     * Set on the first onPageFinished; until then attemptEmailSubmit only records the pending
     * values and does not run a script.
     */
    private boolean webViewReady = false;
    /**
     * Set when an email login is requested and cleared by any login result; onPageFinished uses it
     * to replay a queued login, and onReceivedError uses it to clear the loading state.
     */
    private boolean loginInFlight = false;
    /**
     * Copies of the form taken at submit time, so later edits do not change the request that is
     * sent. They are not cleared after a result, and handleLoginResult uses pendingEmail as the
     * fallback user email.
     */
    private String pendingEmail;
    private String pendingPassword;
    /**
     * Stops showTab from starting a second phone captcha fetch while one is running; cleared by
     * handleCaptchaResult or when evaluateJavascript throws.
     */
    private boolean webViewLoadingCaptcha = false;
    /**
     * Token of the phone captcha currently shown; it is sent with the SMS send request.
     */
    private String captchaToken;
    /**
     * Captcha token and typed code captured together with pendingEmail, so a replayed login sends
     * the pair the user saw when submitting.
     */
    private String pendingEmailCaptchaToken;
    private String pendingEmailCaptchaCode;
    /**
     * Token of the email captcha currently shown; handleLoginResult clears it after any failed
     * email login so that a new captcha is fetched.
     */
    private String emailCaptchaToken;
    private boolean webViewLoadingEmailCaptcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry and resizes the window when it opens, so the form
        // fields stay reachable above the keyboard.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // If inflating the layout throws, the activity ends with RESULT_CANCELED before any view
        // is bound, so the caller sees a cancellation instead of a crash.
        try {
            setContentView(R.layout.activity_native_auth);
        } catch (Throwable layoutError) {
            android.util.Log.e("GeoYan", "NativeAuthActivity inflate failed", layoutError);
            Toast.makeText(this, "Sign-in screen failed to load: "
                    + layoutError.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Views are bound before listeners are wired and before showTab styles them.
        // setupAuthWebView runs last, so the email captcha fetch that showTab starts finds
        // authWebView null and returns without setting its loading flag; the first captcha is
        // fetched from onPageFinished instead.
        bindViews();
        wireTabBar();
        wireTabActions();
        wireEmailSubmit();
        wirePhoneSubmit();
        wireTrialSubmit();
        showTab(TAB_EMAIL);
        setupAuthWebView();
    }

    // ------------------------------------------------------------------
    //  Binding & tab switching
    // ------------------------------------------------------------------

    private void bindViews() {
        tabEmail = findViewById(R.id.native_auth_tab_email);
        tabPhone = findViewById(R.id.native_auth_tab_phone);
        tabEmailLabel = findViewById(R.id.native_auth_tab_email_label);
        tabPhoneLabel = findViewById(R.id.native_auth_tab_phone_label);
        tabEmailIndicator = findViewById(R.id.native_auth_tab_email_indicator);
        tabPhoneIndicator = findViewById(R.id.native_auth_tab_phone_indicator);

        panelEmail = findViewById(R.id.native_auth_panel_email);
        panelPhone = findViewById(R.id.native_auth_panel_phone);

        emailInput = findViewById(R.id.native_auth_email);
        passwordInput = findViewById(R.id.native_auth_password);
        emailCaptchaInput = findViewById(R.id.native_auth_email_captcha);
        emailCaptchaImage = findViewById(R.id.native_auth_email_captcha_image);
        submitButton = findViewById(R.id.native_auth_submit);

        phoneInput = findViewById(R.id.native_auth_phone);
        captchaInput = findViewById(R.id.native_auth_captcha);
        captchaImage = findViewById(R.id.native_auth_captcha_image);
        sendCodeButton = findViewById(R.id.native_auth_send_code);
        smsCodeInput = findViewById(R.id.native_auth_sms_code);
        verifySignInButton = findViewById(R.id.native_auth_verify_signin);

        trialLink = findViewById(R.id.native_auth_trial_link);

        errorText = findViewById(R.id.native_auth_error);
        progress = findViewById(R.id.native_auth_progress);

        // Error text and spinner start hidden; showError and setLoading reveal them.
        if (errorText != null) errorText.setVisibility(View.GONE);
        if (progress != null) progress.setVisibility(View.GONE);

        // Bound to the main looper so the cooldown runnable can change the send button directly.
        cooldownHandler = new Handler(Looper.getMainLooper());
    }

    private void wireTabBar() {
        if (tabEmail != null) tabEmail.setOnClickListener(v -> showTab(TAB_EMAIL));
        if (tabPhone != null) tabPhone.setOnClickListener(v -> showTab(TAB_PHONE));
    }

    /**
     * Fetches a captcha only for the tab being shown, and only when that tab has no token and no
     * fetch is running. For example, the first switch to the phone tab starts one fetch, and
     * switching back later reuses the stored token.
     */
    private void showTab(int tab) {
        currentTab = tab;
        if (panelEmail != null) panelEmail.setVisibility(tab == TAB_EMAIL ? View.VISIBLE : View.GONE);
        if (panelPhone != null) panelPhone.setVisibility(tab == TAB_PHONE ? View.VISIBLE : View.GONE);
        applyTabStyle(tabEmailLabel, tabEmailIndicator, tab == TAB_EMAIL);
        applyTabStyle(tabPhoneLabel, tabPhoneIndicator, tab == TAB_PHONE);
        hideError();
        if (tab == TAB_PHONE && TextUtils.isEmpty(captchaToken) && !webViewLoadingCaptcha) {
            loadCaptchaImage();
        } else if (tab == TAB_EMAIL && TextUtils.isEmpty(emailCaptchaToken)
                && !webViewLoadingEmailCaptcha) {
            loadEmailCaptchaImage();
        }
    }

    /**
     * The inactive tab's indicator gets a transparent background rather than being hidden, so the
     * underline disappears without the tab changing size.
     */
    private void applyTabStyle(TextView label, View indicator, boolean active) {
        if (label != null) {
            label.setTextColor(getColor(active
                    ? R.color.native_auth_tab_text_active
                    : R.color.native_auth_tab_text_inactive));
        }
        if (indicator != null) {
            indicator.setBackgroundColor(getColor(active
                    ? R.color.native_auth_tab_indicator
                    : android.R.color.transparent));
        }
    }

    /**
     * Tapping a captcha image fetches a new captcha for that tab; when the response arrives,
     * handleCaptchaResult replaces the token and clears the typed code.
     */
    private void wireTabActions() {
        if (captchaImage != null) {
            captchaImage.setOnClickListener(v -> loadCaptchaImage());
        }
        if (emailCaptchaImage != null) {
            emailCaptchaImage.setOnClickListener(v -> loadEmailCaptchaImage());
        }
    }

    // ------------------------------------------------------------------
    //  Email/password submit
    // ------------------------------------------------------------------

    private void wireEmailSubmit() {
        if (submitButton != null) {
            submitButton.setOnClickListener(v -> attemptEmailSubmit());
        }
    }

    private void wirePhoneSubmit() {
        if (sendCodeButton != null) {
            sendCodeButton.setOnClickListener(v -> attemptSendSmsCode());
        }
        if (verifySignInButton != null) {
            verifySignInButton.setOnClickListener(v -> attemptSmsSignIn());
        }
    }

    private void wireTrialSubmit() {
        if (trialLink != null) {
            trialLink.setOnClickListener(v -> attemptTrial());
        }
    }

    private void attemptEmailSubmit() {
        hideKeyboard();
        // The email is trimmed, but the password and captcha code are taken exactly as typed.
        String email = emailInput.getText() != null ? emailInput.getText().toString().trim() : "";
        String password = passwordInput.getText() != null ? passwordInput.getText().toString() : "";
        String captchaCode = emailCaptchaInput != null && emailCaptchaInput.getText() != null
                ? emailCaptchaInput.getText().toString() : "";

        // Checks run in this order: both fields present, captcha code typed, then a captcha token
        // held. A missing token also starts a new captcha fetch, so the user can retry after it
        // appears.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showError(getString(R.string.native_auth_error_required));
            return;
        }
        if (TextUtils.isEmpty(captchaCode)) {
            showError(getString(R.string.native_auth_error_invalid_captcha));
            return;
        }
        if (TextUtils.isEmpty(emailCaptchaToken)) {
            showError(getString(R.string.native_auth_error_invalid_captcha));
            loadEmailCaptchaImage();
            return;
        }

        showError(null);
        setLoading(true, TAB_EMAIL);
        // Values are copied into pending fields and loginInFlight is set before the ready check,
        // so a tap made before the page loads is sent later by onPageFinished.
        pendingEmail = email;
        pendingPassword = password;
        pendingEmailCaptchaToken = emailCaptchaToken;
        pendingEmailCaptchaCode = captchaCode;
        loginInFlight = true;

        // When the page is not ready, the spinner stays visible and the form stays locked until
        // onPageFinished sends the login or onReceivedError unlocks the form.
        if (webViewReady) {
            runEmailLoginNow();
        }
    }

    private void runEmailLoginNow() {
        // Reached directly from a submit or replayed from onPageFinished; missing pending values
        // or a missing WebView unlock the email form and report the problem.
        if (authWebView == null || pendingEmail == null || pendingPassword == null) {
            setLoading(false, TAB_EMAIL);
            showError("Sign-in is not ready yet, please try again");
            return;
        }
        // Set again here because this method can be reached from onPageFinished as well as from a
        // submit.
        loginInFlight = true;
        String emailJs = jsString(pendingEmail);
        String pwdJs = jsString(pendingPassword);
        // A null captcha token or code becomes an empty JavaScript string instead of the word
        // null.
        String tokenJs = jsString(pendingEmailCaptchaToken == null ? "" : pendingEmailCaptchaToken);
        String codeJs = jsString(pendingEmailCaptchaCode == null ? "" : pendingEmailCaptchaCode);
        // Every value goes through jsString, so a quote or backslash in a password cannot end the
        // string literal early. The base URL comes from window.GEOYAN_BASE_URL if the page defines
        // it, otherwise origin plus /geoyan/platform/v2. The body is read as text and paired with
        // the status, so non-JSON error pages still reach onResult. Rejected or thrown errors are
        // reported with status 0 and an empty origin.
        String js = "(function(){"
                + "  try {"
                + "    var path = (window.GEOYAN_BASE_URL || (location.origin + '/geoyan/platform/v2')) + '/identity/session';"
                + "    fetch(path, {"
                + "      method:'POST',"
                + "      credentials:'include',"
                + "      headers:{'Content-Type':'application/json','Accept':'application/json'},"
                + "      body: JSON.stringify({email:" + emailJs + ", password:" + pwdJs + ", captcha_token:" + tokenJs + ", captcha_code:" + codeJs + "})"
                + "    }).then(function(r){return r.text().then(function(t){return [r.status, t];});})"
                + "      .then(function(p){window.GeoYanNativeAuth.onResult('email', p[0], p[1], location.origin);})"
                + "      .catch(function(e){window.GeoYanNativeAuth.onResult('email', 0, String(e && e.message || e), '');});"
                + "  } catch(e) {"
                + "    window.GeoYanNativeAuth.onResult('email', 0, String(e && e.message || e), '');"
                + "  }"
                + "})();";
        // If the script cannot be started, the form is unlocked and loginInFlight is cleared, so a
        // later onPageFinished does not send it again.
        try {
            authWebView.evaluateJavascript(js, null);
        } catch (Throwable t) {
            android.util.Log.e("GeoYan", "evaluateJavascript failed", t);
            setLoading(false, TAB_EMAIL);
            showError("Sign-in failed to start");
            loginInFlight = false;
        }
    }

    // ------------------------------------------------------------------
    //  Captcha and phone tab actions (captcha, send SMS, verify SMS)
    // ------------------------------------------------------------------

    private void loadCaptchaImage() {
        loadCaptchaImage("phone");
    }

    private void loadEmailCaptchaImage() {
        loadCaptchaImage("email");
    }

    /**
     * Both kinds call the same captcha endpoint; only the kind that the script echoes back to
     * onCaptcha decides which token and image the response fills. Any kind other than "phone"
     * counts as email. Returns without setting a flag while the WebView does not exist yet.
     */
    private void loadCaptchaImage(String kind) {
        if (authWebView == null) return;
        if ("phone".equals(kind)) {
            webViewLoadingCaptcha = true;
        } else {
            webViewLoadingEmailCaptcha = true;
        }
        String kindJs = jsString(kind);
        String js = "(function(){"
                + "  try {"
                + "    var base = window.GEOYAN_BASE_URL || (location.origin + '/geoyan/platform/v2');"
                + "    fetch(base + '/phone-auth/captcha', {"
                + "      method:'GET',"
                + "      credentials:'include',"
                + "      headers:{'Accept':'application/json','Accept-Language':'zh-CN'}"
                + "    }).then(function(r){return r.text().then(function(t){return [r.status, t];});})"
                + "      .then(function(p){window.GeoYanNativeAuth.onCaptcha(" + kindJs + ", p[0], p[1]);})"
                + "      .catch(function(e){window.GeoYanNativeAuth.onCaptcha(" + kindJs + ", 0, String(e && e.message || e));});"
                + "  } catch(e) {"
                + "    window.GeoYanNativeAuth.onCaptcha(" + kindJs + ", 0, String(e && e.message || e));"
                + "  }"
                + "})();";
        // Clearing the flag on failure lets a later showTab or image tap try again.
        try {
            authWebView.evaluateJavascript(js, null);
        } catch (Throwable t) {
            android.util.Log.e("GeoYan", "captcha fetch failed", t);
            if ("phone".equals(kind)) {
                webViewLoadingCaptcha = false;
            } else {
                webViewLoadingEmailCaptcha = false;
            }
        }
    }

    /**
     * Expects a data URL and Base64-decodes everything after the first comma; for
     * "data:image/png;base64,AAAA" it decodes "AAAA". Input without a comma, Base64 that cannot be
     * decoded, or bytes BitmapFactory cannot read all leave the previous image in place.
     */
    private void renderCaptchaImage(ImageView target, String dataUrl) {
        if (target == null || dataUrl == null || dataUrl.isEmpty()) return;
        int comma = dataUrl.indexOf(',');
        if (comma < 0) return;
        String b64 = dataUrl.substring(comma + 1);
        try {
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            Bitmap bmp = BitmapFactory
                    .decodeByteArray(bytes, 0, bytes.length);
            if (bmp != null) {
                target.setImageBitmap(bmp);
            }
        } catch (Throwable t) {
            android.util.Log.w("GeoYan", "Failed to decode captcha image", t);
        }
    }

    /**
     * Checks run in this order: phone format, captcha token held (a missing one starts a new
     * fetch), then captcha code typed. The number is sent with a +86 prefix, so 12345678901 is
     * sent as "+8612345678901", with purpose "login".
     */
    private void attemptSendSmsCode() {
        hideKeyboard();
        String phone = phoneInput.getText() != null ? phoneInput.getText().toString().trim() : "";
        String captcha = captchaInput.getText() != null ? captchaInput.getText().toString().trim() : "";

        if (!PHONE_PATTERN.matcher(phone).matches()) {
            showError(getString(R.string.native_auth_error_invalid_phone));
            return;
        }
        if (TextUtils.isEmpty(captchaToken)) {
            loadCaptchaImage();
            showError(getString(R.string.native_auth_error_invalid_captcha));
            return;
        }
        if (TextUtils.isEmpty(captcha)) {
            showError(getString(R.string.native_auth_error_invalid_captcha));
            return;
        }

        showError(null);
        // smsSending is set before the script runs, so setSendCodeEnabled keeps the button
        // disabled; only handleSmsSendResult or a failed evaluateJavascript clears it.
        smsSending = true;
        setSendCodeEnabled(false);

        String tokenJs = jsString(captchaToken);
        String js = "(function(){"
                + "  try {"
                + "    var base = window.GEOYAN_BASE_URL || (location.origin + '/geoyan/platform/v2');"
                + "    fetch(base + '/phone-auth/send', {"
                + "      method:'POST',"
                + "      credentials:'include',"
                + "      headers:{'Content-Type':'application/json','Accept':'application/json'},"
                + "      body: JSON.stringify({phone:" + jsString("+86" + phone)
                +        ", purpose:'login', captcha_token:" + tokenJs
                +        ", captcha_code:" + jsString(captcha) + "})"
                + "    }).then(function(r){return r.text().then(function(t){return [r.status, t];});})"
                + "      .then(function(p){window.GeoYanNativeAuth.onSmsSend(p[0], p[1]);})"
                + "      .catch(function(e){window.GeoYanNativeAuth.onSmsSend(0, String(e && e.message || e));});"
                + "  } catch(e) {"
                + "    window.GeoYanNativeAuth.onSmsSend(0, String(e && e.message || e));"
                + "  }"
                + "})();";
        try {
            authWebView.evaluateJavascript(js, null);
        } catch (Throwable t) {
            android.util.Log.e("GeoYan", "send sms failed", t);
            smsSending = false;
            setSendCodeEnabled(true);
            showError(getString(R.string.native_auth_error_sms_send));
        }
    }

    /**
     * The button is enabled only when enabling is asked for, no cooldown remains and no send is
     * running. The label goes back to the send text only when neither of those blocks it, so a
     * countdown label is left alone. For example, setLoading(false) during a 30-second cooldown
     * keeps the button disabled and still counting.
     */
    private void setSendCodeEnabled(boolean enabled) {
        if (sendCodeButton != null) {
            sendCodeButton.setEnabled(enabled && smsCooldownSeconds == 0 && !smsSending);
            if (smsCooldownSeconds == 0 && !smsSending) {
                sendCodeButton.setText(getString(R.string.native_auth_send_code));
            }
        }
    }

    /**
     * Any earlier runnable is removed first, so two chains never count down the same field at
     * double speed. The first tick runs at once through post. With seconds = 60, the label shows
     * 60 down to 1, one step per second, and about a second after 1 the button is enabled with the
     * resend label. A value of 0 or below enables it at once.
     */
    private void startSmsCooldown(int seconds) {
        smsCooldownSeconds = seconds;
        if (cooldownTick != null) {
            cooldownHandler.removeCallbacks(cooldownTick);
        }
        cooldownTick = new Runnable() {
            @Override public void run() {
                if (smsCooldownSeconds <= 0) {
                    if (sendCodeButton != null) {
                        sendCodeButton.setEnabled(true);
                        sendCodeButton.setText(getString(R.string.native_auth_resend_code));
                    }
                    return;
                }
                if (sendCodeButton != null) {
                    sendCodeButton.setEnabled(false);
                    sendCodeButton.setText(getString(R.string.native_auth_sms_cooldown, smsCooldownSeconds));
                }
                smsCooldownSeconds--;
                cooldownHandler.postDelayed(this, 1000);
            }
        };
        cooldownHandler.post(cooldownTick);
    }

    /**
     * Checks only the phone format and that a code was typed; no captcha is needed at this step.
     * The phone gets the same +86 prefix as the send request, and the result comes back through
     * onResult with kind "phone".
     */
    private void attemptSmsSignIn() {
        hideKeyboard();
        String phone = phoneInput.getText() != null ? phoneInput.getText().toString().trim() : "";
        String code = smsCodeInput.getText() != null ? smsCodeInput.getText().toString().trim() : "";

        if (!PHONE_PATTERN.matcher(phone).matches()) {
            showError(getString(R.string.native_auth_error_invalid_phone));
            return;
        }
        if (TextUtils.isEmpty(code)) {
            showError(getString(R.string.native_auth_error_invalid_code));
            return;
        }

        showError(null);
        setLoading(true, TAB_PHONE);

        String js = "(function(){"
                + "  try {"
                + "    var base = window.GEOYAN_BASE_URL || (location.origin + '/geoyan/platform/v2');"
                + "    fetch(base + '/phone-auth/session', {"
                + "      method:'POST',"
                + "      credentials:'include',"
                + "      headers:{'Content-Type':'application/json','Accept':'application/json'},"
                + "      body: JSON.stringify({phone:" + jsString("+86" + phone)
                +        ", code:" + jsString(code) + "})"
                + "    }).then(function(r){return r.text().then(function(t){return [r.status, t];});})"
                + "      .then(function(p){window.GeoYanNativeAuth.onResult('phone', p[0], p[1], location.origin);})"
                + "      .catch(function(e){window.GeoYanNativeAuth.onResult('phone', 0, String(e && e.message || e), '');});"
                + "  } catch(e) {"
                + "    window.GeoYanNativeAuth.onResult('phone', 0, String(e && e.message || e), '');"
                + "  }"
                + "})();";
        try {
            authWebView.evaluateJavascript(js, null);
        } catch (Throwable t) {
            android.util.Log.e("GeoYan", "sms sign-in failed", t);
            setLoading(false, TAB_PHONE);
            showError(getString(R.string.native_auth_error_network));
        }
    }

    // ------------------------------------------------------------------
    //  Trial action
    // ------------------------------------------------------------------

    private void attemptTrial() {
        // Sends a POST with no body to /identity/guest-session. It does not use setLoading;
        // instead the trial link itself is disabled and relabelled until handleLoginResult
        // restores it for kind "trial" or the script fails to start.
        if (trialInFlight) return;
        hideKeyboard();
        showError(null);
        trialInFlight = true;
        if (trialLink != null) {
            trialLink.setEnabled(false);
            trialLink.setText(getString(R.string.native_auth_trial_link_loading));
        }

        String js = "(function(){"
                + "  try {"
                + "    var base = window.GEOYAN_BASE_URL || (location.origin + '/geoyan/platform/v2');"
                + "    fetch(base + '/identity/guest-session', {"
                + "      method:'POST',"
                + "      credentials:'include',"
                + "      headers:{'Content-Type':'application/json','Accept':'application/json'}"
                + "    }).then(function(r){return r.text().then(function(t){return [r.status, t];});})"
                + "      .then(function(p){window.GeoYanNativeAuth.onResult('trial', p[0], p[1], location.origin);})"
                + "      .catch(function(e){window.GeoYanNativeAuth.onResult('trial', 0, String(e && e.message || e), '');});"
                + "  } catch(e) {"
                + "    window.GeoYanNativeAuth.onResult('trial', 0, String(e && e.message || e), '');"
                + "  }"
                + "})();";
        try {
            authWebView.evaluateJavascript(js, null);
        } catch (Throwable t) {
            android.util.Log.e("GeoYan", "trial fetch failed", t);
            trialInFlight = false;
            if (trialLink != null) {
                trialLink.setEnabled(true);
                trialLink.setText(getString(R.string.native_auth_trial_link));
            }
            showError(getString(R.string.native_auth_error_trial_generic));
        }
    }

    // ------------------------------------------------------------------
    //  WebView setup
    // ------------------------------------------------------------------

    private void setupAuthWebView() {
        // A 1x1 view that is GONE is added with addContentView, so it is part of the window but
        // never shown. JavaScript must be enabled because every request is an injected script.
        WebView wv = new WebView(this);
        wv.setVisibility(View.GONE);
        wv.setLayoutParams(new android.view.ViewGroup.LayoutParams(1, 1));
        addContentView(wv, wv.getLayoutParams());

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The name must match window.GeoYanNativeAuth, which every injected script calls.
        wv.addJavascriptInterface(new AuthResultBridge(), "GeoYanNativeAuth");

        final String startUrl = pickStartUrl();
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page finish, this prefetches the captcha for the visible tab if it
                // has no token, then sends any queued email login. Unlike showTab, it does not
                // check the captcha loading flags.
                webViewReady = true;
                if (currentTab == TAB_PHONE && TextUtils.isEmpty(captchaToken)) {
                    loadCaptchaImage();
                }
                if (currentTab == TAB_EMAIL && TextUtils.isEmpty(emailCaptchaToken)) {
                    loadEmailCaptchaImage();
                }
                if (pendingEmail != null && pendingPassword != null && loginInFlight) {
                    runEmailLoginNow();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                android.util.Log.e("GeoYan", "Auth WebView failed to load " + failingUrl + ": " + description);
                // Only an email login in progress is unlocked here; the controls reset are those
                // of currentTab.
                if (loginInFlight) {
                    runOnUiThread(() -> {
                        setLoading(false, currentTab);
                        showError("Cannot reach login server (" + description + ")");
                    });
                }
            }
        });
        // Assigned before loadUrl. If loadUrl throws, webViewReady never becomes true and email
        // submits stay queued.
        authWebView = wv;
        try {
            wv.loadUrl(startUrl);
        } catch (Throwable t) {
            android.util.Log.e("GeoYan", "Auth WebView loadUrl failed", t);
        }
    }

    /**
     * Order of precedence: the intent extra, then GEOYAN_BASE_URL from the shared key-value prefs
     * file, then a built-in default; an empty string counts as missing. Trailing slashes are
     * collapsed to exactly one, so "host///" becomes "host/".
     */
    private String pickStartUrl() {
        String origin = null;
        if (getIntent() != null) {
            origin = getIntent().getStringExtra(EXTRA_WEB_ORIGIN);
        }
        SharedPreferences capSp = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
        if (origin == null || origin.isEmpty()) {
            origin = capSp.getString("GEOYAN_BASE_URL", null);
        }
        if (origin == null || origin.isEmpty()) {
            origin = "https://auth.example";
        }
        return origin.replaceAll("/+$", "") + "/";
    }

    // ------------------------------------------------------------------
    //  JS bridge callbacks
    // ------------------------------------------------------------------

    private final class AuthResultBridge {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        @JavascriptInterface
        public void onResult(String kind, int status, String body, String origin) {
            NativeAuthActivity.this.handleLoginResult(kind, status, body, origin);
        }

        @JavascriptInterface
        public void onCaptcha(String kind, int status, String body) {
            NativeAuthActivity.this.handleCaptchaResult(kind == null ? "phone" : kind, status, body);
        }

        @JavascriptInterface
        public void onSmsSend(int status, String body) {
            NativeAuthActivity.this.handleSmsSendResult(status, body);
        }
    }

    /**
     * The loading flag is cleared on the bridge thread before the UI hop, so a retry is allowed
     * even after an error. A non-2xx status keeps the old token. A success needs a non-empty
     * "token" and an "image"; the new token replaces the old one, and the typed code is cleared
     * because it belonged to the previous image.
     */
    private void handleCaptchaResult(String kind, int status, String body) {
        boolean isEmail = "email".equals(kind);
        if (isEmail) {
            webViewLoadingEmailCaptcha = false;
        } else {
            webViewLoadingCaptcha = false;
        }
        runOnUiThread(() -> {
            if (status < 200 || status >= 300) {
                showError(getString(R.string.native_auth_error_network));
                return;
            }
            try {
                org.json.JSONObject o = new org.json.JSONObject(body);
                String token = o.optString("token", null);
                String image = o.optString("image", null);
                if (token == null || token.isEmpty() || image == null) {
                    showError(getString(R.string.native_auth_error_invalid_captcha));
                    return;
                }
                if (isEmail) {
                    emailCaptchaToken = token;
                    if (emailCaptchaInput != null) emailCaptchaInput.setText("");
                } else {
                    captchaToken = token;
                    if (captchaInput != null) captchaInput.setText("");
                }
                renderCaptchaImage(isEmail ? emailCaptchaImage : captchaImage, image);
            } catch (Exception ex) {
                android.util.Log.e("GeoYan", "Failed to parse captcha", ex);
                showError(getString(R.string.native_auth_error_invalid_captcha));
            }
        });
    }

    /**
     * On failure, error text that mentions captcha, or status 400, shows the captcha error and
     * fetches a new captcha; other failures show the send error. In both cases the button is
     * re-enabled and no cooldown starts. On success the cooldown comes from "cooldown_seconds",
     * defaulting to 60, and a body that cannot be parsed still starts 60 seconds.
     */
    private void handleSmsSendResult(int status, String body) {
        runOnUiThread(() -> {
            smsSending = false;
            if (status < 200 || status >= 300) {
                String errSummary = summarizeError(body);
                if (errSummary.toLowerCase().contains("captcha") || status == 400) {
                    showError(getString(R.string.native_auth_error_invalid_captcha));
                    loadCaptchaImage();
                } else {
                    showError(getString(R.string.native_auth_error_sms_send));
                }
                setSendCodeEnabled(true);
                return;
            }
            try {
                org.json.JSONObject o = new org.json.JSONObject(body);
                int seconds = o.optInt("cooldown_seconds", 60);
                startSmsCooldown(seconds);
                if (smsCodeInput != null) {
                    smsCodeInput.setText("");
                    smsCodeInput.requestFocus();
                }
            } catch (Exception ex) {
                android.util.Log.e("GeoYan", "Failed to parse sms/send response", ex);
                startSmsCooldown(60);
            }
        });
    }

    /**
     * Runs on the bridge thread: resets to the UI go through runOnUiThread, while JSON parsing
     * happens directly here. The controls of the form that sent the request are reset first, then
     * the status decides between error classification and reading the ticket.
     */
    private void handleLoginResult(String kind, int status, String body, String origin) {
        loginInFlight = false;
        runOnUiThread(() -> {
            switch (kind) {
                case "email":
                    setLoading(false, TAB_EMAIL);
                    break;
                case "phone":
                    setLoading(false, TAB_PHONE);
                    break;
                case "trial":
                    trialInFlight = false;
                    if (trialLink != null) {
                        trialLink.setEnabled(true);
                        trialLink.setText(getString(R.string.native_auth_trial_link));
                    }
                    break;
            }
        });

        // Trial errors need "trial" together with used, expired or limit; for example "Trial
        // already used" shows the limit message. Other kinds show the credential or code message
        // on a listed keyword or on 401 or 403, and the network message otherwise. Status 0 from a
        // script error goes to the network message unless its text has a keyword.
        if (status < 200 || status >= 300) {
            String errSummary = summarizeError(body).toLowerCase();
            if ("trial".equals(kind)) {
                if (errSummary.contains("trial") && (errSummary.contains("used")
                        || errSummary.contains("expired") || errSummary.contains("limit"))) {
                    runOnUiThread(() -> showError(getString(R.string.native_auth_error_trial_limit)));
                } else {
                    runOnUiThread(() -> showError(getString(R.string.native_auth_error_trial_generic)));
                }
                return;
            } else if (errSummary.contains("invalid") || errSummary.contains("credential")
                    || errSummary.contains("password") || errSummary.contains("not verified")
                    || errSummary.contains("user not found") || errSummary.contains("验证码")
                    || status == 401 || status == 403) {
                String msg = "phone".equals(kind)
                        ? getString(R.string.native_auth_error_invalid_code)
                        : getString(R.string.native_auth_error_invalid_credentials);
                runOnUiThread(() -> showError(msg));
            } else {
                runOnUiThread(() -> showError(getString(R.string.native_auth_error_network)));
            }
            // After any failed email login, the captcha token is dropped and a new image is
            // fetched, so the next try answers a new captcha.
            if ("email".equals(kind)) {
                runOnUiThread(() -> {
                    emailCaptchaToken = null;
                    if (emailCaptchaInput != null) emailCaptchaInput.setText("");
                    loadEmailCaptchaImage();
                });
            }
            return;
        }

        try {
            org.json.JSONObject o = new org.json.JSONObject(body);
            // "session_ticket" is used first, then "token"; if both are missing or empty, the user
            // sees the missing-token error and the activity stays open.
            String sessionTicket = o.optString("session_ticket", null);
            if (sessionTicket == null || sessionTicket.isEmpty()) {
                sessionTicket = o.optString("token", null);
            }
            if (sessionTicket == null || sessionTicket.isEmpty()) {
                runOnUiThread(() -> showError(getString(R.string.native_auth_error_missing_token)));
                return;
            }

            // userName starts as the phone field text, but when "account" is present it is
            // replaced by display_name, or by name if display_name is empty. For example,
            // {"account":{"name":"A"}} gives "A". A phone login that still has an empty name gets
            // a fixed label. userEmail comes from the account if present, otherwise from
            // pendingEmail.
            String userEmail = pendingEmail != null ? pendingEmail : "";
            String userName = "";
            if (phoneInput != null && phoneInput.getText() != null) {
                userName = phoneInput.getText().toString().trim();
            }
            if (o.has("account")) {
                org.json.JSONObject account = o.getJSONObject("account");
                userName = account.optString("display_name", "");
                if (account.has("name") && userName.isEmpty()) {
                    userName = account.optString("name", "");
                }
                userEmail = account.optString("email", userEmail);
            }
            if ("phone".equals(kind) && userName.isEmpty()) {
                userName = "GeoYan Phone User";
            }

            // The base URL is stored before completeSignIn, because completeSignIn finishes the
            // activity.
            persistBaseUrlForWebView(sessionTicket, origin);
            completeSignIn(kind, sessionTicket, userName, userEmail);
        } catch (Exception ex) {
            android.util.Log.e("GeoYan", "Failed to parse auth response", ex);
            runOnUiThread(() -> showError("Unable to parse server response"));
        }
    }

    /**
     * Writes GEOYAN_BASE_URL only when it is absent or empty, so a stored value always wins over
     * the reported origin. The origin is the page's location.origin from a successful fetch; an
     * empty origin writes nothing. Any exception is swallowed.
     */
    private void persistBaseUrlForWebView(String token, String origin) {
        if (origin == null || origin.isEmpty()) return;
        try {
            SharedPreferences capSp = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
            String existing = capSp.getString("GEOYAN_BASE_URL", origin);
            if (existing == null || existing.isEmpty()) existing = origin;
            capSp.edit().putString("GEOYAN_BASE_URL", existing).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The token is stored under both "token" and "sessionToken" in the native prefs, and under
     * auth.sessionToken in the "GeoYan" prefs; apply() writes in the background. A null kind is
     * stored and returned as "email". The result intent carries the same values, then the activity
     * finishes.
     */
    private void completeSignIn(String kind, String token, String userName, String userEmail) {
        SharedPreferences nativePrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        nativePrefs.edit()
                .putString("token", token)
                .putString("sessionToken", token)
                .putString("userName", userName)
                .putString("userEmail", userEmail)
                .putString("accountKind", kind == null ? "email" : kind)
                .apply();
        try {
            getSharedPreferences("GeoYan", MODE_PRIVATE)
                    .edit().putString("auth.sessionToken", token).apply();
        } catch (Throwable ignored) {
        }

        Intent result = new Intent();
        result.putExtra(EXTRA_TOKEN, token);
        result.putExtra(EXTRA_USER_NAME, userName);
        result.putExtra(EXTRA_USER_EMAIL, userEmail);
        result.putExtra(EXTRA_ACCOUNT_KIND, kind == null ? "email" : kind);
        setResult(RESULT_OK, result);
        finish();
    }

    // ------------------------------------------------------------------
    //  UI helpers
    // ------------------------------------------------------------------

    private void setLoading(boolean loading, int activeTab) {
        if (progress != null) progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (activeTab == TAB_EMAIL) {
            if (submitButton != null) {
                submitButton.setEnabled(!loading);
                submitButton.setText(loading ? "" : getString(R.string.native_auth_submit));
            }
            if (emailInput != null) emailInput.setEnabled(!loading);
            if (passwordInput != null) passwordInput.setEnabled(!loading);
        } else if (activeTab == TAB_PHONE) {
            if (verifySignInButton != null) {
                verifySignInButton.setEnabled(!loading);
                verifySignInButton.setText(loading ? "" : getString(R.string.native_auth_verify_and_signin));
            }
            if (phoneInput != null) phoneInput.setEnabled(!loading);
            if (captchaInput != null) captchaInput.setEnabled(!loading);
            if (smsCodeInput != null) smsCodeInput.setEnabled(!loading);
            if (captchaImage != null) captchaImage.setEnabled(!loading);
        }
        setSendCodeEnabled(!loading);
    }

    private void showError(String message) {
        if (errorText == null) return;
        // A null or empty message hides the error line and clears its text; this is how callers
        // dismiss an earlier error.
        if (message == null || message.isEmpty()) {
            errorText.setVisibility(View.GONE);
            errorText.setText("");
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(message);
        }
    }

    private void hideError() {
        showError(null);
    }

    private void hideKeyboard() {
        // Does nothing when no view has focus, because there is no window token to hide the
        // keyboard from.
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending tick stops the countdown from changing a destroyed view. The
        // WebView is stopped and destroyed, and the field is set to null.
        if (cooldownHandler != null && cooldownTick != null) {
            cooldownHandler.removeCallbacks(cooldownTick);
        }
        if (authWebView != null) {
            try {
                authWebView.stopLoading();
                authWebView.destroy();
            } catch (Throwable ignored) {
            }
            authWebView = null;
        }
        super.onDestroy();
    }

    /** Quotes a value as a JavaScript string literal, escaping quotes, backslashes and control characters. */
    private static String jsString(String value) {
        if (value == null) return "\"\"";
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append("\"");
        return sb.toString();
    }

    /**
     * Returns, in order: a string "detail"; the "message" of an object detail, defaulting to
     * "invalid"; a string "message"; otherwise the raw body cut to 200 characters. For example,
     * {"detail":{"code":1}} gives "invalid", which matches a credential keyword in
     * handleLoginResult. A null or empty body gives "".
     */
    private static String summarizeError(String body) {
        if (body == null || body.isEmpty()) return "";
        try {
            org.json.JSONObject o = new org.json.JSONObject(body);
            if (o.has("detail")) {
                Object detail = o.get("detail");
                if (detail instanceof String) return (String) detail;
                if (detail instanceof org.json.JSONObject) {
                    return ((org.json.JSONObject) detail).optString("message", "invalid");
                }
            }
            if (o.has("message")) {
                Object m = o.get("message");
                if (m instanceof String) return (String) m;
            }
        } catch (Exception ignored) {
        }
        return body.length() > 200 ? body.substring(0, 200) : body;
    }
}
