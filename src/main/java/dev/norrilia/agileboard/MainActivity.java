package dev.norrilia.agileboard;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

/**
 * {@link MainActivity} extends {@link BridgeActivity} to provide our Capacitor plugins, and
 * overrides {@code onCreate()} to intercept the system back button (gesture or 3-button nav).
 *
 * <p>The frontend gets the first chance to handle back. If it doesn't, the WebView goes back in
 * its history when it can; otherwise the app finishes.
 */
public class MainActivity extends BridgeActivity {

    /**
     * JavaScript snippet evaluated inside the WebView. The frontend registers {@code
     * window.agileBoardBack} and returns {@code true} when it consumed the back action, otherwise
     * {@code false}.
     */
    private static final String BACK_SCRIPT =
            "(function(){try{return typeof window.agileBoardBack==='function'&&"
                    + "window.agileBoardBack()===true;}catch(e){return false;}})()";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher()
                .addCallback(
                        this,
                        new OnBackPressedCallback(true) {
                            @Override
                            public void handleOnBackPressed() {
                                // Without a bridge or WebView there is nothing to ask, so back
                                // goes straight to the default behaviour.
                                WebView webView =
                                        getBridge() == null ? null : getBridge().getWebView();
                                if (webView == null) {
                                    finishApp();
                                    return;
                                }
                                // Evaluation is asynchronous: handleOnBackPressed returns before
                                // the frontend answers, and the fallback runs later in the result
                                // callback.
                                webView.evaluateJavascript(
                                        BACK_SCRIPT,
                                        result -> {
                                            // The result arrives JSON-encoded, so a boolean true
                                            // is the string "true". The script yields false for a
                                            // missing or throwing handler, so anything else falls
                                            // through.
                                            if ("true".equals(result)) return;
                                            if (webView.canGoBack()) {
                                                webView.goBack();
                                                return;
                                            }
                                            finishApp();
                                        });
                            }

                            // Temporarily disables this callback so the dispatcher falls
                            // through to the default back behaviour.
                            private void finishApp() {
                                // Disabling first stops the dispatcher from calling this callback
                                // again, which would recurse. Re-enabling afterwards keeps later
                                // back presses going to the frontend.
                                setEnabled(false);
                                getOnBackPressedDispatcher().onBackPressed();
                                setEnabled(true);
                            }
                        });
    }
}
