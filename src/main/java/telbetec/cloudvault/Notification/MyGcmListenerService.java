/*
 * Posts a system notification for each incoming cloud message, showing the bundle's "message"
 * text. The system calls onMessageReceived, which picks a notification id and hands the text to
 * sendNotification. That method builds a notification that opens SignIn when tapped. The id is
 * kept in the static NOTIFICATION_ID, so onMessageReceived must set it before sendNotification
 * reads it.
 */
package telbetec.cloudvault.Notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import telbetec.cloudvault.R;
import telbetec.cloudvault.SignIn;

import java.util.Random;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";
    /**
     * Set anew on every message and read by sendNotification both as the PendingIntent request
     * code and as the notification id, so the two always match for one message.
     */
    public static int NOTIFICATION_ID;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Bundle.getString gives null when the bundle has no "message" key, and that null is
        // passed on unchanged as the notification text.
        String message = data.getString("message");
        Random rand = new Random();
        // nextInt(15) yields 0 to 14, so ids fall in 65 to 79: a draw of 0 gives 65 and a draw of
        // 14 gives 79.
        NOTIFICATION_ID = rand.nextInt(15) + 65;

        sendNotification(message);
    }

    private void sendNotification(String message) {

        Intent i = new Intent(this, SignIn.class);
        // CLEAR_TOP makes the system close any activities above an existing SignIn instance
        // instead of stacking a new copy on top.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once; the request code varies with the
        // id, so messages with different ids get separate intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID /* Request code */, i, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_ico_notification_54)
                .setContentTitle("Cloud Vault")
                .setContentText(message)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // Lollipop (API 21) and newer get default sound, vibration and lights plus an accent
        // color; older versions get only the explicit sound set above.
        if (Build.VERSION.SDK_INT >= 21) {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            // Color literal in ARGB order; the leading FF byte makes it fully opaque.
            int color = 0xFF64ADD6;
            notificationBuilder.setColor(color);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an id that is already on screen replaces that notification rather than
        // adding a second one.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
}
