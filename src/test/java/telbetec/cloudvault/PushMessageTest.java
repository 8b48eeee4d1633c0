/*
 * Checks that a push message reaching MyGcmListenerService is posted as exactly one notification
 * with the message as its text, and that tapping it opens SignIn. The service is started through
 * Robolectric with a hand-built delivery intent, and the result is read back from the shadowed
 * NotificationManager.
 */
package telbetec.cloudvault;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import telbetec.cloudvault.Notification.MyGcmListenerService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void deliveredMessageIsNotifiedAndItsTapOpensSignIn() {
        Intent delivery = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "sender").putExtra("message", "Your files are safe");
        // startCommand runs onStartCommand, which passes every extra except "from" to
        // onMessageReceived as the message data.
        Robolectric.buildService(MyGcmListenerService.class, delivery).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Your files are safe", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow gives back the intent that the notification's PendingIntent wraps.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(SignIn.class.getName(), tap.getComponent().getClassName());
    }
}
