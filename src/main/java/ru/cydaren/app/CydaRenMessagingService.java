/*
 * Receives Firebase Cloud Messaging token and message callbacks, passes both to the Capacitor
 * Firebase messaging plugin, and posts a system notification itself only while MainActivity is not
 * in the foreground. For each such message it first stores and applies the launcher badge count
 * from the data payload, then checks notification permission, makes sure four channels exist,
 * picks a channel from the data "type", and builds the title, body and launch intent. The same
 * derived id is used as the PendingIntent request code and as the notification id, so a repeated
 * id replaces the earlier notification and its intent extras.
 */
package ru.cydaren.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.capawesome.capacitorjs.plugins.firebase.messaging.FirebaseMessagingPlugin;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class CydaRenMessagingService extends FirebaseMessagingService {
    private static final String TAG = "CydaRenPush";
    private static final String BADGE_STORAGE_KEY = "capacitor.badge";
    private static final String DEFAULT_CHANNEL_ID = "default";
    private static final String MESSAGES_CHANNEL_ID = "messages";
    private static final String CHAT_MESSAGES_CHANNEL_ID = "chat_messages";
    private static final String BUSINESS_EVENTS_CHANNEL_ID = "business_events";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Forwarding lets the JavaScript side refresh its stored token.
        FirebaseMessagingPlugin.onNewToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        FirebaseMessagingPlugin.onMessageReceived(message);

        // While MainActivity reports foreground, no system notification is posted; the message
        // then reaches the app only through the plugin forwarding above.
        if (MainActivity.isInForeground()) {
            return;
        }

        showNotification(message);
    }

    private void showNotification(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        // The badge is updated before the permission check, so the count changes even when
        // notifications cannot be shown; a missing or bad "badgeCount" sets it to zero.
        applyAbsoluteBadgeCount(parseBadgeCount(data.get("badgeCount")));

        // From Android 13 posting needs the runtime POST_NOTIFICATIONS grant, so without it the
        // method stops here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String channelId = resolveChannelId(message);
        // All four channels are created each time, not just the chosen one, so every category
        // shows up in system settings after the first notification.
        ensureChannel(DEFAULT_CHANNEL_ID, "CydaRen", "CydaRen notifications");
        ensureChannel(MESSAGES_CHANNEL_ID, "Сообщения", "Уведомления о новых сообщениях");
        ensureChannel(
            CHAT_MESSAGES_CHANNEL_ID,
            "Чаты заказов и заявок",
            "Уведомления о сообщениях в заказах и заявках");
        ensureChannel(
            BUSINESS_EVENTS_CHANNEL_ID,
            "Заявки и события",
            "Уведомления о заявках, заказах и событиях компании");

        // A title or body in the notification payload wins; otherwise the data payload is used,
        // and then a fixed default.
        String title = message.getNotification() != null && message.getNotification().getTitle() != null
            ? message.getNotification().getTitle()
            : data.getOrDefault("title", "CydaRen");
        String body = message.getNotification() != null && message.getNotification().getBody() != null
            ? message.getNotification().getBody()
            : data.getOrDefault("body", "Новое уведомление");

        Intent launchIntent = new Intent(this, MainActivity.class);
        // With these flags an already running MainActivity at the top receives the intent as a new
        // intent rather than a second instance being stacked.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            launchIntent.putExtra(entry.getKey(), entry.getValue());
        }
        // These extras are written after the data loop, so they overwrite any data keys with the
        // same names; without an FCM id the current time in milliseconds is used.
        launchIntent.putExtra(
            "google.message_id",
            message.getMessageId() != null
                ? message.getMessageId()
                : String.valueOf(System.currentTimeMillis()));
        launchIntent.putExtra("title", title);
        launchIntent.putExtra("body", body);

        // FLAG_UPDATE_CURRENT swaps in the new extras when the request code matches, and Android
        // 12 and later require an explicit mutability flag such as FLAG_IMMUTABLE.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            createNotificationId(message),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The app launcher icon serves as the small icon, and high priority governs heads-up
        // display on versions without channels.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setAutoCancel(true)
            .setContentIntent(contentIntent);

        NotificationManagerCompat.from(this)
            .notify(createNotificationId(message), builder.build());
    }

    /**
     * Non-numeric input gives 0 and negatives clamp to 0, so "5" gives 5 and "-3" gives 0.
     */
    private int parseBadgeCount(@Nullable String value) {
        if (value == null) {
            return 0;
        }

        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private void applyAbsoluteBadgeCount(int count) {
        int safeCount = Math.max(0, count);
        SharedPreferences prefs = getSharedPreferences(BADGE_STORAGE_KEY, Context.MODE_PRIVATE);
        // The preferences file and the key share the name "capacitor.badge"; apply writes in the
        // background without blocking delivery.
        prefs.edit().putInt(BADGE_STORAGE_KEY, safeCount).apply();

        try {
            ShortcutBadger.applyCount(getApplicationContext(), safeCount);
        } catch (Exception exception) {
            Log.w(TAG, "Failed to apply launcher badge count " + safeCount, exception);
        }
    }

    private void ensureChannel(String channelId, String name, String description) {
        // Channels exist only from Android 8, so earlier versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        // An existing channel is left untouched, so changing the name, description or importance
        // here does not alter a channel already created on a device.
        if (manager.getNotificationChannel(channelId) != null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            channelId,
            name,
            NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.enableVibration(true);
        channel.enableLights(true);
        manager.createNotificationChannel(channel);
    }

    private String resolveChannelId(@NonNull RemoteMessage message) {
        // A missing type is null, which matches nothing and falls through to the default channel,
        // as does any unlisted type.
        String type = message.getData().get("type");
        if ("messenger.message.created".equals(type)) {
            return MESSAGES_CHANNEL_ID;
        }
        if ("order.chat.message.created".equals(type) || "requestCost.message.created".equals(type)) {
            return CHAT_MESSAGES_CHANNEL_ID;
        }
        // Business, social, community, moderation and approval events all share one channel.
        if (
            "company.partnershipRequest.created".equals(type)
                || "company.partnershipRequest.accepted".equals(type)
                || "company.partnershipRequest.rejected".equals(type)
                || "company.employmentRequest.created".equals(type)
                || "order.created".equals(type)
                || "order.updated".equals(type)
                || "order.invoice.issued".equals(type)
                || "order.preliminaryPrice.updated".equals(type)
                || "order.payment.registered".equals(type)
                || "order.payment.confirmed".equals(type)
                || "order.payment.rejected".equals(type)
                || "order.fulfillment.updated".equals(type)
                || "order.completed".equals(type)
                || "order.completion.reverted".equals(type)
                || "requestCost.published".equals(type)
                || "productSkill.assigned".equals(type)
                || "user.points.assigned".equals(type)
                || "user.hardSkill.increased".equals(type)
                || "company.employmentRequest.accepted".equals(type)
                || "company.employmentRequest.rejected".equals(type)
                || "manufacturerMonthlyInvoice.issued".equals(type)
                || "manufacturerMonthlyInvoice.paymentMarked".equals(type)
                || "manufacturerMonthlyInvoice.paymentConfirmed".equals(type)
                || "social.userPostComment.created".equals(type)
                || "social.companyPostComment.created".equals(type)
                || "product.postComment.created".equals(type)
                || "product.commentReply.created".equals(type)
                || "itvc.comment.created".equals(type)
                || "conversation.answer.created".equals(type)
                || "conversation.answerComment.created".equals(type)
                || "social.userPost.created".equals(type)
                || "social.companyPost.created".equals(type)
                || "itvc.published".equals(type)
                || "community.post.created".equals(type)
                || "community.postComment.created".equals(type)
                || "community.joinRequest.created".equals(type)
                || "community.joinRequest.approved".equals(type)
                || "community.joinRequest.rejected".equals(type)
                || "community.invite.created".equals(type)
                || "community.member.removed".equals(type)
                || "productScheme.participant.assigned".equals(type)
                || "productScheme.participant.confirmed".equals(type)
                || "productScheme.participant.rejected".equals(type)
                || "product.changed".equals(type)
                || "productCatalog.approvalRequested".equals(type)
                || "productCatalog.approved".equals(type)
                || "productCatalog.rejected".equals(type)
                || "companyReview.approvalRequested".equals(type)
                || "companyReview.approved".equals(type)
                || "company.approvalRequested".equals(type)
                || "company.approved".equals(type)
                || "productSkill.approvalRequested".equals(type)
                || "productSkill.approved".equals(type)
                || "productSkill.rejected".equals(type)
                || "advertising.balance.paymentConfirmed".equals(type)
                || "community.subscription.paymentConfirmed".equals(type)
                || "referral.userRegistered".equals(type)
                || "community.postComplaint.created".equals(type)
                || "community.commentComplaint.created".equals(type)
                || "moderation.userComplaint.created".equals(type)
                || "moderation.userPostComplaint.created".equals(type)
                || "moderation.companyPostComplaint.created".equals(type)
                || "moderation.itvcComplaint.created".equals(type)
                || "moderation.socialCommentComplaint.created".equals(type)
                || "moderation.productPostComplaint.created".equals(type)
                || "moderation.productCommentComplaint.created".equals(type)
                || "moderation.conversationAnswerComplaint.created".equals(type)
                || "moderation.conversationCommentComplaint.created".equals(type)
                || "superAdmin.userRegistered".equals(type)
        ) {
            return BUSINESS_EVENTS_CHANNEL_ID;
        }

        return DEFAULT_CHANNEL_ID;
    }

    /**
     * A numeric data "messageId" is used as given, so "42" and "-42" both give 42; otherwise the
     * FCM message id's hash is used, and without either the current time folded below
     * Integer.MAX_VALUE.
     */
    private int createNotificationId(@NonNull RemoteMessage message) {
        String messageId = message.getData().get("messageId");
        if (messageId != null) {
            try {
                return Math.abs(Integer.parseInt(messageId));
            } catch (NumberFormatException ignored) {
            }
        }

        if (message.getMessageId() != null) {
            return Math.abs(message.getMessageId().hashCode());
        }

        return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
    }
}
