/*
 * Robolectric tests that drive the back-swipe gesture with synthetic touch events on the bridge's
 * WebView and check whether a "backSwipe" event reaches the page. Each test starts from a freshly
 * launched Page with a listener already registered. The test switches the gesture on or off
 * through setEnabled and then plays paths with swipe or touch. swipe spaces the events of a
 * one-finger path evenly in time and returns whatever script Capacitor evaluated afterwards. touch
 * turns dp coordinates into pixels with the screen density before dispatching.
 */
package ru.cydaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidBackSwipePluginTest {
    /**
     * The fragment that marks a swipe event in Capacitor's reply; tests look for it with contains
     * rather than matching the whole JSON.
     */
    private static final String BACK_SWIPE = "\"source\":\"edgeSwipe\"";
    private Page page;
    /**
     * Pixels per dp, read once the activity exists; touch multiplies every coordinate by it so
     * paths are written in dp.
     */
    private float dp;

    @Before
    public void launch() throws InterruptedException {
        page = new Page();
        dp = page.controller.get().getResources().getDisplayMetrics().density;
        // The listener is registered before any test runs, so an accepted swipe produces a reply
        // carrying the event.
        page.call("AndroidBackSwipe", "addListener", "{\"eventName\":\"backSwipe\"}");
    }

    @Test
    public void setEnabledAnswersThePageAndSwitchesTheGestureOnAndOff() throws InterruptedException {
        assertTrue(page.call("AndroidBackSwipe", "setEnabled", "{\"enabled\":true}").contains("\"data\":{\"enabled\":true}"));
        // Three points over 300 ms give events at 0, 150 and 300 ms: down at 10 dp, a move to 60,
        // and up at 110.
        assertTrue(swipe(300, 10, 0, 60, 0, 110, 0).contains(BACK_SWIPE));

        assertTrue(page.call("AndroidBackSwipe", "setEnabled", "{\"enabled\":false}").contains("\"data\":{\"enabled\":false}"));
        // With the gesture off, the same path leaves no new evaluated script, so reply returns the
        // empty string.
        assertEquals("", swipe(300, 10, 0, 60, 0, 110, 0));
    }

    @Test
    public void onlyAnEdgeSwipeThatPassesTheRulesReachesTheListener() throws InterruptedException {
        page.call("AndroidBackSwipe", "setEnabled", "{\"enabled\":true}");

        // The same distance and pace as the passing swipe, only started 40 dp from the left
        // instead of 10.
        assertEquals("start beyond the edge", "", swipe(300, 40, 0, 90, 0, 140, 0));
        // The first move goes 5 dp across and 40 dp down, and the later moves are purely
        // horizontal.
        assertEquals("mostly vertical first", "", swipe(300, 10, 0, 15, 40, 110, 40, 120, 40));
        // A hand-built path of 60 dp over 300 ms, so that the up event's consumed flag can be
        // checked as well as the reply.
        touch(MotionEvent.ACTION_DOWN, 0, 10, 0);
        touch(MotionEvent.ACTION_MOVE, 150, 40, 0);
        assertTrue("short and slow: the up stays from the page", touch(MotionEvent.ACTION_UP, 300, 70, 0));
        assertEquals("short and slow", "", page.reply());
        // The same 60 dp as the slow path, but covered in 50 ms.
        assertTrue("short and fast", swipe(50, 10, 0, 40, 0, 70, 0).contains(BACK_SWIPE));

        // Puts pointer index 1 into the action's index bits, so the POINTER_DOWN and POINTER_UP
        // below refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, 0, 10, 0);
        touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 10, 0, 200, 0);
        touch(MotionEvent.ACTION_MOVE, 100, 110, 0, 200, 0);
        touch(MotionEvent.ACTION_POINTER_UP | second, 150, 110, 0, 200, 0);
        touch(MotionEvent.ACTION_UP, 200, 110, 0);
        // The first finger travels from 10 to 110 dp, as in the passing swipes, but a second
        // finger was down during the gesture.
        assertEquals("second finger", "", page.reply());
    }

    /** A one-finger swipe through the given points (x, y pairs in dp: down, moves, up) at an even pace. */
    private String swipe(long millis, float... path) throws InterruptedException {
        // Index of the last point; for example 6 floats make 3 points and last = 2.
        int last = path.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Times come from integer division: with 300 ms and last = 3 (4 points) the events
            // fall at 0, 100, 200 and 300 ms.
            touch(action, millis * i / last, path[2 * i], path[2 * i + 1]);
        }
        return page.reply();
    }

    /** One event at the given time; each pointer's x and its y below 100 dp, in dp, in pairs. Answers whether it was consumed. */
    private boolean touch(int action, long time, float... xy) {
        // One pointer per x, y pair; each pointer's id equals its index.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i] * dp;
            // Every y is shifted 100 dp down from the top, so the given y values are offsets from
            // that line.
            coords[i].y = (100 + xy[2 * i + 1]) * dp;
        }
        // Every event shares downTime 1000 and has eventTime 1000 + time; precision is 1 and the
        // meta, button, device, edge, source and flag values are 0.
        MotionEvent event = MotionEvent.obtain(1000, 1000 + time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        boolean consumed = page.webView.dispatchTouchEvent(event);
        // The event comes from obtain's pool, so it is recycled once dispatch has returned.
        event.recycle();
        return consumed;
    }
}
