/*
 * Hosts the Capacitor bridge activity, registers the back-swipe plugin and records in a static
 * flag whether the activity is in the foreground. It also changes how window insets are handled:
 * the web view's parent pads itself for the system bars and display cutout, and drops its bottom
 * padding while the keyboard is shown. onCreate and every onResume schedule this inset listener
 * 300 ms later on the web view. Each run replaces any earlier listener on the parent.
 */
package ru.cydaren.app;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final int KEYBOARD_INSETS_FIX_DELAY_MS = 300;
    /**
     * The flag is static so callers can read it through isInForeground without holding the
     * activity. It is set after super.onResume and cleared before super.onPause.
     */
    private static boolean foreground = false;

    public static boolean isInForeground() {
        return foreground;
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
        installKeyboardInsetsFixDelayed();
    }

    @Override
    public void onPause() {
        foreground = false;
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With ADJUST_RESIZE the window shrinks when the keyboard opens, which is why the listener
        // drops the bottom padding while the keyboard is visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        registerPlugin(AndroidBackSwipePlugin.class);
        super.onCreate(savedInstanceState);
        installKeyboardInsetsFixDelayed();
    }

    private void installKeyboardInsetsFixDelayed() {
        final View webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) return;

        // The install is deferred so the web view has been attached to its parent by then. If
        // there is no bridge or web view yet, nothing is scheduled.
        webView.postDelayed(this::installKeyboardInsetsFix, KEYBOARD_INSETS_FIX_DELAY_MS);
    }

    private void installKeyboardInsetsFix() {
        final View webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) return;

        final View parent = webView.getParent() instanceof View ? (View) webView.getParent() : null;
        if (parent == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(parent, (view, insets) -> {
            final Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            final boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            // For example, with a 48 px navigation bar the bottom padding is 48 while the keyboard
            // is hidden and 0 while it is shown.
            view.setPadding(bars.left, bars.top, bars.right, imeVisible ? 0 : bars.bottom);

            // Children receive zeroed bar and cutout insets, so the parent's padding is not
            // applied twice; keyboard insets pass through unchanged.
            return new WindowInsetsCompat.Builder(insets)
                .setInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(),
                    Insets.NONE
                )
                .build();
        });
        // This triggers an inset pass straight away, so the padding updates without waiting for
        // the next inset change.
        ViewCompat.requestApplyInsets(parent);
    }
}
