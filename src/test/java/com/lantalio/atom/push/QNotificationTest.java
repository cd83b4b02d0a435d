/*
 * Checks QNotification under Robolectric against the shadowed NotificationManager. The tests cover
 * a broadcast notification's title, text, sound, icon, channel and pending intent, and replacing
 * or cancelling notifications by type tag versus bare id. They also cover the fallback below API
 * 26, where no channel builder exists. Each test builds its own QNotification on the test
 * application and reads back what the shadow manager holds after posting.
 */
package com.lantalio.atom.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.lantalio.atom.jpush.R;
import com.lantalio.core.basectx.application.QApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QNotificationTest {

    /**
     * The cast fails unless Robolectric runs with QApplication as the application class.
     */
    private final QApplication app = (QApplication) RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private ShadowNotificationManager manager() {
        return shadowOf(notificationManager);
    }

    @Test
    public void broadcastPostsWithChannelIconAndOneShotBroadcast() {
        new QNotification(app).notifyWithBroadcast(QNotification.NotifyType.GPush, "title", "text",
                new Intent("push.open"), false);

        assertEquals(1, manager().size());
        Notification n = manager().getAllNotifications().get(0);
        assertEquals("title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("text", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("title", n.tickerText);
        assertEquals(Notification.DEFAULT_SOUND, n.defaults);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(R.drawable.spider_ic_notify, n.getSmallIcon().getResId());
        // The channel id is the package name, and the channel the code creates under it has high
        // importance.
        assertEquals(pkg, n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel(pkg).getImportance());
        ShadowPendingIntent intent = shadowOf(n.contentIntent);
        assertTrue(intent.isBroadcast());
        // Masks the flags so that only the one-shot bit is compared, since other flag bits may
        // also be set.
        assertEquals(PendingIntent.FLAG_ONE_SHOT, intent.getFlags() & PendingIntent.FLAG_ONE_SHOT);
        assertEquals("push.open", intent.getSavedIntent().getAction());
    }

    @Test
    public void typedSlotIsReplacedAndCancelledBareIdIsKept() {
        QNotification q = new QNotification(app);
        Notification first = q.getBuilder().setContentTitle("first").build();
        Notification second = q.getOBuilder().setContentTitle("second").build();
        assertEquals(pkg, second.getChannelId());

        q.notify(QNotification.NotifyType.GPush, first);
        // Posting a second time with the same type replaces the first, because both go under tag
        // GPush and id 0.
        q.notify(QNotification.NotifyType.GPush, second);
        assertEquals(1, manager().size());
        assertEquals(second, manager().getNotification("GPush", 0));

        // A notification posted under the bare id 7 survives cancelling the GPush type, so cancel
        // removes only the tagged slot.
        q.notifyUntagged(7, first);
        q.cancel(QNotification.NotifyType.GPush);
        assertEquals(1, manager().size());
        assertEquals(first, manager().getNotification(7));
    }

    @Test
    public void belowOUsesSupportBuilderWithoutChannel() {
        // Pretends to run below API 26, where getOBuilder returns null and an error is logged
        // under the tag QLog.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        QNotification q = new QNotification(app);

        assertNull(q.getOBuilder());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("QLog").get(0).type);

        q.notifyWithBroadcast(QNotification.NotifyType.GPush, "title", "text", new Intent("push.open"), false);
        assertEquals(1, manager().size());
        assertEquals(Notification.DEFAULT_SOUND, manager().getAllNotifications().get(0).defaults);
        // No channel is created below API 26, yet the notification still uses the default sound.
        assertTrue(manager().getNotificationChannels().isEmpty());

        // At SDK 18, getIconByVersion returns the icon from the application info instead of the
        // notify drawable.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        assertEquals(app.getApplicationInfo().icon, QNotification.getIconByVersion(app));
    }
}
