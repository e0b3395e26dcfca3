/*
 * Watches single-finger touches on the Capacitor WebView and, when a rightward swipe starts within
 * 28 dp of the left edge and travels far or fast enough, sends a "backSwipe" event to JavaScript
 * listeners. The touch listener is installed on load, but it only acts while the JavaScript side
 * has turned it on through setEnabled. The down, move and up handlers share the tracking fields,
 * and resetGesture clears them at each gesture boundary. A move or up only counts after a down
 * inside the edge zone has set tracking.
 */
package ru.cydaren.app;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AndroidBackSwipe")
public class AndroidBackSwipePlugin extends Plugin {

    private static final String EVENT_BACK_SWIPE = "backSwipe";
    private static final float EDGE_WIDTH_DP = 28f;
    private static final float TRIGGER_DISTANCE_DP = 78f;
    private static final float FAST_DISTANCE_DP = 44f;
    private static final float MIN_VELOCITY_PX_PER_MS = 0.42f;
    private static final float MAX_VERTICAL_DRIFT_DP = 96f;

    private boolean enabled = false;
    private boolean tracking = false;
    private boolean horizontalIntent = false;
    private boolean cancelled = false;
    private float startX = 0f;
    private float startY = 0f;
    private long startTime = 0;

    @Override
    public void load() {
        installTouchListener();
    }

    @Override
    protected void handleOnDestroy() {
        removeTouchListener();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        // A call without "enabled" turns the feature off, and clearing the gesture stops a
        // half-tracked swipe from finishing under the new setting.
        enabled = call.getBoolean("enabled", false);
        resetGesture();
        if (enabled) {
            installTouchListener();
        } else {
            removeTouchListener();
        }
        JSObject response = new JSObject();
        response.put("enabled", enabled);
        call.resolve(response);
    }

    private void installTouchListener() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) {
            return;
        }
        // Setting the listener replaces any earlier one on the WebView, so calling this again from
        // setEnabled does not stack handlers.
        webView.setOnTouchListener(this::onWebViewTouch);
    }

    private void removeTouchListener() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            webView.setOnTouchListener(null);
        }
    }

    private boolean onWebViewTouch(View view, MotionEvent event) {
        // A second finger or a disabled plugin drops the gesture, and returning false lets the
        // WebView handle the event normally.
        if (!enabled || event.getPointerCount() != 1) {
            resetGesture();
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return handleTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                return handleTouchMove(view, event);
            case MotionEvent.ACTION_UP:
                return handleTouchUp(event);
            case MotionEvent.ACTION_CANCEL:
                resetGesture();
                // Returning true consumes the event so the WebView does not also scroll, but only
                // once the gesture has been claimed as a horizontal swipe.
                return horizontalIntent;
            default:
                return horizontalIntent;
        }
    }

    private boolean handleTouchDown(MotionEvent event) {
        resetGesture();
        // A touch beyond the edge strip is marked cancelled so later moves and the up are ignored;
        // at density 2 the strip is 56 px wide.
        if (event.getX() > dpToPx(EDGE_WIDTH_DP)) {
            cancelled = true;
            return false;
        }
        tracking = true;
        startX = event.getX();
        startY = event.getY();
        startTime = event.getEventTime();
        // Returning false even when tracking starts lets taps near the edge still reach the page.
        return false;
    }

    private boolean handleTouchMove(View view, MotionEvent event) {
        if (!tracking || cancelled) {
            return false;
        }

        float deltaX = event.getX() - startX;
        float deltaY = event.getY() - startY;
        float absX = Math.abs(deltaX);
        float absY = Math.abs(deltaY);
        float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // Mostly vertical motion cancels the gesture before it is claimed: at density 2 with a 16
        // px slop, 40 px down and 30 px across cancels, since 40 > 36 and 40 > 34.5.
        if (!horizontalIntent && absY > Math.max(touchSlop, dpToPx(18f)) && absY > absX * 1.15f) {
            cancelled = true;
            return false;
        }

        if (!horizontalIntent) {
            // Only rightward motion can claim the gesture, and once claimed it stays claimed until
            // reset.
            horizontalIntent = deltaX > 0
                && absX > Math.max(touchSlop, dpToPx(12f))
                && absX > absY * 1.15f;
            if (horizontalIntent) {
                // Stops ancestor views from intercepting the rest of the swipe.
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        return horizontalIntent;
    }

    private boolean handleTouchUp(MotionEvent event) {
        if (!tracking || cancelled) {
            resetGesture();
            return false;
        }

        float deltaX = event.getX() - startX;
        float deltaY = event.getY() - startY;
        // Clamping to 1 ms avoids dividing by zero when down and up share a timestamp.
        float elapsed = Math.max(1L, event.getEventTime() - startTime);
        float velocity = deltaX / elapsed;
        // At density 2 a swipe fires at 156 px, or at 88 px or more when moving at least 0.42 px
        // per ms; 100 px in 200 ms gives 0.5 and fires. The speed threshold is raw pixels and is
        // not scaled by density.
        boolean triggered = horizontalIntent
            && deltaX > 0
            && Math.abs(deltaY) <= dpToPx(MAX_VERTICAL_DRIFT_DP)
            && (
                deltaX >= dpToPx(TRIGGER_DISTANCE_DP)
                || (deltaX >= dpToPx(FAST_DISTANCE_DP) && velocity >= MIN_VELOCITY_PX_PER_MS)
            );

        // Captured before resetGesture clears horizontalIntent.
        boolean consumed = horizontalIntent;
        resetGesture();
        if (!triggered) {
            return consumed;
        }

        JSObject payload = new JSObject();
        payload.put("source", "edgeSwipe");
        notifyListeners(EVENT_BACK_SWIPE, payload, false);
        return true;
    }

    private void resetGesture() {
        tracking = false;
        horizontalIntent = false;
        cancelled = false;
        startX = 0f;
        startY = 0f;
        startTime = 0;
    }

    /**
     * 28 dp at density 3 gives 84 px.
     */
    private float dpToPx(float value) {
        return value * getContext().getResources().getDisplayMetrics().density;
    }
}
