/*
 * Checks that LocalNotification.show posts a notification on the moneytime_default channel
 * carrying the given title and text. The main looper is idled before the notification manager is
 * read, so any posting queued on the main thread has run.
 */
package com.bellanix.roulette;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    @Test
    public void showPostsTheNotificationOnTheGameChannel() {
        MainActivity activity = Game.start();
        LocalNotification.show("Draw", "Round 7 starts now");
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) relies on this being the only notification posted since the fresh activity
        // started.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("moneytime_default", n.getChannelId());
        assertEquals("Draw", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Round 7 starts now", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
