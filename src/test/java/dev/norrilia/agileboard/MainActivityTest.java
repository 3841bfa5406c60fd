/*
 * Robolectric tests for MainActivity's back handling: each test launches the activity through the
 * package's launcher intent, then presses back through its OnBackPressedDispatcher. The pressBack
 * helper checks that the activity evaluated window.agileBoardBack() in the WebView and replies
 * through the recorded JavaScript callback, so each test can check whether the activity does
 * nothing, calls goBack on the WebView, or finishes.
 */
package dev.norrilia.agileboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;

import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowWebView webView;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo(); // the device's WebView
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120";
        // Registers a WebView package with the shadow before the activity is built, so setup code
        // that reads the current WebView package finds one.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context app = RuntimeEnvironment.getApplication();
        // setup() runs the activity through create, start and resume, so the bridge and its
        // WebView exist before the shadow is taken from it below.
        activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    // Presses back and answers as the frontend.
    private ValueCallback<String> pressBack(String answer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(webView.getLastEvaluatedJavascript().contains("window.agileBoardBack()"));
        // This is the callback the activity handed to evaluateJavascript, and calling it plays the
        // frontend's reply.
        ValueCallback<String> callback = webView.getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue(answer);
        return callback;
    }

    @Test
    public void startLoadsTheFrontend() throws Exception {
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        // The WebView must load the local server address, and the bundled page must define the
        // function that back presses call.
        assertEquals("https://localhost", webView.getLastLoadedUrl());
        String page = new String(activity.getAssets().open("public/index.html").readAllBytes());
        assertTrue(page.contains("window.agileBoardBack = function"));
    }

    @Test
    public void backWithoutABridgeFinishesAtOnce() throws Exception {
        // The bridge field is private to BridgeActivity, so reflection clears it to reach the path
        // where back has no WebView to ask.
        Field bridge = BridgeActivity.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        bridge.set(activity, null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTakenByTheFrontendDoesNothingElse() {
        pressBack("true");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesBackInTheHistory() {
        // Two history entries give the WebView a page to return to, so the answer "false" leads to
        // one goBack instead of finishing.
        webView.pushEntryToHistory("https://localhost/");
        webView.pushEntryToHistory("https://localhost/board");
        pressBack("false");
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutHistoryFinishesAndAsksAgainNextTime() {
        ValueCallback<String> first = pressBack("false");
        assertTrue(activity.isFinishing());
        // A later press must evaluate the script again with a new callback rather than reuse the
        // one already answered.
        assertNotSame(first, pressBack("false"));
    }
}
