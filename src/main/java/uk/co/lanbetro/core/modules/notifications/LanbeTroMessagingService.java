/*
 * Handles each incoming push message. The title and body come from the notification part when
 * there is one, otherwise from the data map; the URL always comes from the data map. The message
 * is first offered as a local broadcast. Only when no receiver takes it does showNotification
 * build a system notification, whose tap reopens MainActivity with the URL. Every notification
 * uses the same ID and request code, so a new message replaces the one before instead of stacking.
 */
package uk.co.lanbetro.core.modules.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Push messages: an app screen in the foreground shows the message itself (the NOTIFICATION local
 * broadcast, which BaseActivity receives while resumed); otherwise a notification is posted that
 * opens MainActivity with the message's URL.
 */
public class LanbeTroMessagingService extends FirebaseMessagingService {

    /**
     * Action of the local broadcast; receivers read the BODY and URL extras from it.
     */
    public static final String NOTIFICATION = "uk.co.lanbetro.core.modules.notifications.LanbeTroMessagingService.NOTIFICATION";

    private static final String CHANNEL_ID = "push-message";
    /**
     * Serves both as the notification ID and as the PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 4000;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        // A data-only message takes its title and body from the title and body keys. A missing key
        // gives null.
        String title = notification != null ? notification.getTitle() : message.getData().get("title");
        String body = notification != null ? notification.getBody() : message.getData().get("body");
        String url = message.getData().get("url");

        Intent broadcast = new Intent(NOTIFICATION);
        broadcast.putExtra("BODY", body);
        broadcast.putExtra("URL", url);

        // sendBroadcast is false when no receiver is registered, i.e. no app screen is resumed
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)) {
            showNotification(title, body, url);
        }
    }

    private void showNotification(String title, String body, String url) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("URL", url);
        // CLEAR_TASK together with NEW_TASK clears the app's existing screens, so MainActivity
        // starts as the only one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so a tap always
        // carries the newest URL.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Creating a channel with an ID that
        // already exists adds no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH));
        }

        // With no title, the theme's app name is used. BigTextStyle lets a long body expand past
        // one line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_place_notification)
                .setContentTitle(title != null ? title : Theme.getInstance().getString("app_name"))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
