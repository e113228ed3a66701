/*
 * Robolectric tests that build MainActivity and check its window flags, its system bar state and
 * the scripts its WebView is given. Two shadows replace the service worker controller and the
 * WebView. The WebView shadow appends every evaluated script to one string, and scripts() drains
 * that string after idling the main looper, so each check sees only the scripts sent since the
 * last drain. Every test must call start() first, because it sets the WebView package, builds the
 * activity, takes the bridge's WebView and discards the startup scripts.
 */
package com.obbelio.arenaevolution;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.view.*;
import android.webkit.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ShadowServiceWorkerController.class, MainActivityTest.ShadowPhoneWebView.class})
public class MainActivityTest {

    // Host stand-ins: a service worker controller that takes the client and does nothing, and a loaded
    // page (progress 100) that keeps the scripts it gets.
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebView.class)
    public static class ShadowPhoneWebView extends ShadowWebView {
        /**
         * Grows across calls and is cleared only by scripts().
         */
        String scripts = "";

        @Implementation
        protected int getProgress() { return 100; }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts += script;
            // Calling the parent keeps ShadowWebView's record of the last script and its callback,
            // which the back test reads.
            super.evaluateJavascript(script, callback);
        }
    }

    private MainActivity activity;
    private WebView webView;

    private void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120";
        // Set before the activity is built, so any package lookup made during setup sees it.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // Drains the scripts sent during startup, so later checks see only what the test itself
        // triggers.
        scripts();
    }

    // Runs what is posted; returns the scripts the page got since the last call.
    private String scripts() {
        // Runs the tasks posted to the main looper first, so scripts that are posted rather than
        // evaluated at once are counted.
        shadowOf(getMainLooper()).idle();
        ShadowPhoneWebView page = (ShadowPhoneWebView) shadowOf(webView);
        String run = page.scripts;
        page.scripts = "";
        return run;
    }

    private void assertInsetsThenFont() {
        String scripts = scripts();
        int insets = scripts.indexOf("--native-inset-top");
        // If "--font-scale" is missing, indexOf returns -1 and the check fails. Insets found at 10
        // and font scale at 80 passes.
        assertTrue(insets >= 0 && insets < scripts.indexOf("--font-scale"));
    }

    private void assertBarsHidden() {
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // A zero mask means neither the status bars nor the navigation bars are requested visible.
        assertEquals(0, bars.getRequestedVisibleTypes() & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
    }

    @Test
    public void launchLoadsThePageFullScreen() {
        start();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lp.layoutInDisplayCutoutMode);
        assertEquals(100, webView.getSettings().getTextZoom());
        assertBarsHidden();
    }

    @Test
    @Config(fontScale = 1.15f)
    public void fontScaleGoesToThePageWithTwoDecimals() {
        start();
        // Calls the client's callback directly to stand in for a finished load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost");
        // A scale of 1.15 should reach the page as the text '1.15'.
        assertTrue(scripts().contains("'--font-scale','1.15');window.dispatchEvent"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void cutoutInsetsGoToThePageInCssPixelsUnconsumed() {
        start();
        WindowInsets insets = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(48, 96, 0, 0)).build();
        // Getting back insets equal to the input shows the WebView did not consume them.
        assertEquals(insets, webView.dispatchApplyWindowInsets(insets));
        String scripts = scripts();
        // xxhdpi has a density of 3, so a top of 96 px becomes 32.0 CSS px and a left of 48 px
        // becomes 16.0.
        assertTrue(scripts.contains("top','32.0px'") && scripts.contains("left','16.0px'"));
    }

    @Test
    public void pageLoadAppliesInsetsBeforeFontScale() {
        start();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost");
        assertInsetsThenFont();
    }

    @Test
    public void regainedFocusHidesBarsAndReappliesPageValues() {
        start();
        // Shows the bars first, so the focus handler has to hide them again.
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        activity.onWindowFocusChanged(true);
        assertInsetsThenFont();
        assertBarsHidden();
    }

    @Test
    public void backKeepsTheAppOnlyWhenThePageAnswersTrue() {
        start();
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowWebView page = shadowOf(webView);
        assertTrue(page.getLastEvaluatedJavascript().contains("window.ArenaBack()"));
        // The answer "true" keeps the task in front, while "null" lets it move to the back.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void everyIdInRNamesItsResource() throws Exception {
        start();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Dots are replaced before comparing, so the package prefix becomes
                // com_obbelio_arenaevolution and resource entry names match the field names in R.
                assertEquals("com_obbelio_arenaevolution:" + type.getSimpleName() + "/" + field.getName(),
                    activity.getResources().getResourceName(field.getInt(null)).replace('.', '_'));
            }
        }
    }
}
