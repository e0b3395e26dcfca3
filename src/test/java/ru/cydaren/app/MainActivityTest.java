/*
 * Tests MainActivity's launch and its window-insets handling. The first test checks four things:
 * the bridge's start URL, the bundled start page served by the local server, plug-in registration
 * and the foreground flag across a pause. The second test feeds built insets to the WebView's
 * parent and checks the padding and what is passed on to the WebView. The request helper and the
 * bars helper supply the minimal inputs for these checks.
 */
package ru.cydaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeLoadsTheStartPageAndThePlugins() throws IOException {
        Page launched = new Page();
        Bridge bridge = launched.bridge;

        // The bridge loads the local origin with no path; its local server answers for it.
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // Asks the local server as the WebView would, so the bundled start page is read without a
        // real network.
        WebResourceResponse startPage = bridge.getLocalServer().shouldInterceptRequest(request("https://localhost/"));
        assertTrue(new String(startPage.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<title>CydaRen</title>"));
        assertTrue(bridge.getPlugin("AndroidBackSwipe").getInstance() instanceof AndroidBackSwipePlugin);
        assertTrue(MainActivity.isInForeground());
        // Pausing flips the static foreground flag that was set during launch.
        launched.controller.pause();
        assertFalse(MainActivity.isInForeground());
    }

    @Test
    public void insetsPadTheWebViewParentAfterTheDelay() {
        WebView webView = new Page().webView;
        View parent = (View) webView.getParent();
        // Lets 300 ms of main-looper time pass, so work the activity posts with a delay has run
        // before any insets are dispatched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        WindowInsetsCompat[] passedOn = new WindowInsetsCompat[1];
        // Records whatever insets reach the WebView itself after the parent has handled them.
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> passedOn[0] = insets);

        // With the keyboard hidden, the parent is expected to take the bars' 10, 20, 30, 40 as
        // padding and pass on insets with the bars and cutout used up.
        ViewCompat.dispatchApplyWindowInsets(parent, bars(false));
        assertEquals(Insets.of(10, 20, 30, 40), Insets.of(parent.getPaddingLeft(), parent.getPaddingTop(),
            parent.getPaddingRight(), parent.getPaddingBottom()));
        assertEquals(Insets.NONE, passedOn[0].getInsets(
            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()));

        // With a 500 px keyboard inset shown, the bottom padding drops to 0 while the top padding
        // stays 20.
        ViewCompat.dispatchApplyWindowInsets(parent, bars(true));
        assertEquals(0, parent.getPaddingBottom());
        assertEquals(20, parent.getPaddingTop());
    }

    private static WebResourceRequest request(String url) {
        // Only the fields the local server may read are filled in: the URL, main frame, GET and
        // empty headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * System bars of 10, 20, 30 and 40 px, plus a keyboard inset of 500 px at the bottom when the
     * keyboard is shown.
     */
    private static WindowInsetsCompat bars(boolean keyboardVisible) {
        return new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(10, 20, 30, 40))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboardVisible ? 500 : 0))
            .setVisible(WindowInsetsCompat.Type.ime(), keyboardVisible)
            .build();
    }
}
