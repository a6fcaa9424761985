package com.selrato.geoyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric the way the launcher does and prints the URL its WebView loaded:
 * {@code mvn -q test -Dtest=Launch}. The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The manifest's launcher activity, created with the launcher's intent; not yet started. */
    static ActivityController<? extends Activity> launcherActivity() throws ClassNotFoundException {
        // A device has a WebView package installed; Capacitor's bridge reads its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent);
    }

    @Test
    public void start() throws Exception {
        BridgeActivity activity = (BridgeActivity) launcherActivity().setup().get();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
    }
}
