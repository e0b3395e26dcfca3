/*
 * Tests the app's Firebase messaging service by playing the system's part. Setup starts Firebase
 * once, launches a Page with the token and notification listeners, and builds whichever service
 * class the manifest resolves for the messaging event. deliver feeds message intents to that
 * service. The tests then check three things: the page's reply, the notifications that
 * ShadowNotificationManager recorded, and the badge stored in shared preferences. Pausing the
 * page's activity turns a delivery into the background case.
 */
package ru.cydaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The test plays the system's part: it starts Firebase, grants permissions and delivers intents. */
@RunWith(RobolectricTestRunner.class)
public class CydaRenMessagingServiceTest {
    /**
     * Incremented before each delivery to build a unique google.message_id; a test can read it
     * right after a delivery to learn that message's id.
     */
    private static int sent = 0;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records the notifications and channels that were posted, so tests can count them and fetch
     * one by id.
     */
    private final ShadowNotificationManager shade = shadowOf(app.getSystemService(NotificationManager.class));
    private Page page;
    private FirebaseMessagingService service;

    @Before
    public void launch() throws Exception {
        // The init provider is set up by hand only while no FirebaseApp exists for the
        // application, so Firebase is started at most once.
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.cydaren.app.firebaseinitprovider");
        }
        page = new Page();
        // Page numbers calls from 1, so the token listener gets callbackId "1" and the
        // notification listener gets "2"; the assertions below check those ids.
        page.call("FirebaseMessaging", "addListener", "{\"eventName\":\"tokenReceived\"}");
        page.call("FirebaseMessaging", "addListener", "{\"eventName\":\"notificationReceived\"}");
        // The service that the manifest gives for Firebase's messaging event.
        String name = app.getPackageManager().resolveService(
            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name;
        // Builds and creates the resolved class, so the test exercises whatever service the
        // manifest declares.
        service = Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
    }

    @Test
    public void newTokenReachesThePage() throws InterruptedException {
        assertNotNull(FirebaseMessaging.getInstance());
        // A new-token intent handed to the service the way the system delivers it.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        String reply = page.reply();
        assertTrue(reply.contains("\"callbackId\":\"1\"") && reply.contains("\"data\":{\"token\":\"token-1\"}"));
    }

    @Test
    public void foregroundMessageReachesThePageOnly() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        deliver("type", "order.created", "badgeCount", "7");

        String reply = page.reply();
        assertTrue(reply.contains("\"callbackId\":\"2\"") && reply.contains("\"type\":\"order.created\""));
        // In the foreground nothing is posted, and the badge preference is never written, so it
        // reads -1.
        assertEquals(0, shade.size());
        assertEquals(-1, badge());
    }

    @Test
    public void backgroundMessagePostsOnTheChannelOfItsTypeAndStoresTheBadge() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Pausing the activity makes the app count as being in the background for the deliveries
        // below.
        page.controller.pause();
        // Each row holds the type, the expected channel, the badgeCount sent and the badge
        // expected in storage; -3 and a missing count both store 0, and a missing type goes to
        // "default".
        String[][] cases = {
            {"messenger.message.created", "messages", "7", "7"},
            {"requestCost.message.created", "chat_messages", "-3", "0"},
            {"order.payment.confirmed", "business_events", null, "0"},
            {null, "default", "7", "7"},
        };
        for (int i = 0; i < cases.length; i++) {
            deliver("type", cases[i][0], "messageId", String.valueOf(i + 1), "badgeCount", cases[i][2]);
            // The notification is fetched by the id that matches the messageId extra, i + 1.
            assertEquals(cases[i][1], shade.getNotification(i + 1).getChannelId());
            assertEquals(Integer.parseInt(cases[i][3]), badge());
        }
        // After the four deliveries, exactly these four channels exist.
        assertEquals("business_events,chat_messages,default,messages", shade.getNotificationChannels().stream()
            .map(channel -> ((NotificationChannel) channel).getId()).sorted().collect(Collectors.joining(",")));
    }

    @Test
    public void backgroundNotificationTakesItsTextByPrecedenceAndOpensMainActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.controller.pause();
        // Carries both data and notification-payload (gcm.n.*) title and body; the
        // notification-payload text is expected to win.
        deliver("messageId", "11", "title", "Data title", "body", "Data body",
            "gcm.n.e", "1", "gcm.n.title", "Notice title", "gcm.n.body", "Notice body");
        deliver("messageId", "12", "title", "Data title", "body", "Data body", "orderId", "5");
        // Read right after message 12 is delivered, so it holds that message's google.message_id.
        String tapped = "m-" + sent;
        deliver("messageId", "13");

        assertText("Notice title", "Notice body", shade.getNotification(11));
        assertText("Data title", "Data body", shade.getNotification(12));
        // With no title or body at all, a fixed app title and a fixed body are expected.
        assertText("CydaRen", "Новое уведомление", shade.getNotification(13));
        // The intent saved in notification 12's tap action carries the data extras and the message
        // id.
        Intent tap = shadowOf(shade.getNotification(12).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("5", tap.getStringExtra("orderId"));
        assertEquals("Data title", tap.getStringExtra("title"));
        assertEquals(tapped, tap.getStringExtra("google.message_id"));
    }

    @Test
    public void withoutNotificationPermissionOnlyTheBadgeIsStored() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.controller.pause();
        deliver("type", "order.created", "badgeCount", "7");

        assertEquals(7, badge());
        assertEquals(0, shade.size());
    }

    /** Delivers an FCM message intent with the given extras (key, value pairs; null values left out). */
    private void deliver(String... extras) {
        // The pre-increment makes the first delivery in a run "m-1"; the action is FCM's
        // message-receive intent.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m-" + ++sent);
        for (int i = 0; i < extras.length; i += 2) {
            // A pair with a null value is skipped, so the case table can express a missing extra.
            if (extras[i + 1] != null) {
                intent.putExtra(extras[i], extras[i + 1]);
            }
        }
        service.handleIntent(intent);
    }

    private int badge() {
        // Reads the same file and key that the badge is stored under; -1 means nothing was ever
        // written.
        return app.getSharedPreferences("capacitor.badge", Context.MODE_PRIVATE).getInt("capacitor.badge", -1);
    }

    private static void assertText(String title, String body, Notification notification) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
