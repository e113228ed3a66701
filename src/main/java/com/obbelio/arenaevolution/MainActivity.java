/*
 * Runs the Capacitor web app fullscreen with the screen kept on and its content laid out under the
 * display cutout, and passes native measurements to the page as CSS variables. The font scale is
 * turned into a script once in onCreate, and the cutout insets are turned into a script each time
 * the insets listener runs. applyToPage sends both scripts to the page after an inset change,
 * after each page load and whenever the window gains focus. The back button asks the page's
 * window.ArenaBack hook first, and the app moves to the background unless that hook returns true.
 */
package com.obbelio.arenaevolution;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    // Pre-built JS snippets applied to the page on load, focus and inset changes
    private String insetsJs = null;
    /**
     * Both scripts stay null until they are built, and applyToPage skips a null one, so a page
     * load before the first inset pass gets only the font scale.
     */
    private String fontJs   = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // SHORT_EDGES: app uses cutout area in both portrait and landscape
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Called again from onWindowFocusChanged, so the bars are hidden once more whenever focus
        // returns.
        immersive();

        WebView webView = getBridge().getWebView();

        // Disable Android WebView text-zoom so the --font-scale CSS variable controls text size.
        webView.getSettings().setTextZoom(100);

        // Build font scale JS at startup; it is applied in onPageLoaded
        float fontScale = getResources().getConfiguration().fontScale;
        // Locale.US keeps '.' as the decimal separator so CSS can parse the value: a fontScale of
        // 1.3 becomes '1.30'.
        fontJs = String.format(Locale.US,
            "(function(){if(!document.documentElement)return;" +
            "document.documentElement.style.setProperty('--font-scale','%.2f');" +
            "window.dispatchEvent(new Event('resize'));})()",
            fontScale);

        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, windowInsets) -> {
            Insets cutout =
                windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            float density = getResources().getDisplayMetrics().density;
            // Cutout sizes come in physical pixels and are divided by density to get CSS px: a 96
            // px top cutout at density 3.0 becomes '32.0px'.
            insetsJs = String.format(Locale.US,
                "(function(){if(!document.documentElement)return;" +
                "var s=document.documentElement.style;" +
                "s.setProperty('--native-inset-top','%.1fpx');" +
                "s.setProperty('--native-inset-bottom','%.1fpx');" +
                "s.setProperty('--native-inset-left','%.1fpx');" +
                "s.setProperty('--native-inset-right','%.1fpx');" +
                "window.dispatchEvent(new Event('resize'));})()",
                cutout.top/density, cutout.bottom/density, cutout.left/density, cutout.right/density);
            applyToPage();
            // The insets are returned unchanged, so they are not marked as consumed.
            return windowInsets;
        });

        // Re-apply the insets and font scale after each page load
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                applyToPage();
            }
        });


        // Handle back button — ask webapp; if it can't handle it, background the app
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = getBridge().getWebView();
                if (wv == null) { moveTaskToBack(true); return; }
                // The callback receives the script's result as a JSON string, which is "true" only
                // when the hook exists and returns a truthy value. A missing hook or a thrown
                // error gives false, and the app is sent to the background.
                wv.evaluateJavascript(
                    "(function(){try{return !!(window.ArenaBack&&window.ArenaBack());}catch(e){return false;}})()",
                    res -> { if (!"true".equals(res)) moveTaskToBack(true); }
                );
            }
        });
    }

    private void applyToPage() {
        WebView webView = getBridge().getWebView();
        if (webView == null) return;
        // Posting both scripts puts them on the WebView's queue, so the insets script runs before
        // the font script.
        if (insetsJs != null) webView.post(() -> webView.evaluateJavascript(insetsJs, null));
        if (fontJs   != null) webView.post(() -> webView.evaluateJavascript(fontJs,   null));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) { immersive(); applyToPage(); }
    }

    private void immersive() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat ctrl =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        ctrl.hide(WindowInsetsCompat.Type.systemBars());
        ctrl.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
