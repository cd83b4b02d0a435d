/*
 * Builds and posts system notifications for push messages, covering both Android O (API 26)
 * notification channels and the older builder. On API 26+, the constructor stores the channel id
 * (the package name) and the channel name in static fields and creates the channel object. get()
 * fetches the NotificationManager lazily and registers that channel on its first call, and every
 * notify or cancel goes through it. notifyWithBroadcast picks a builder by API level, sets a
 * one-shot broadcast PendingIntent as the tap action, and posts under a time-derived id.
 */
package com.lantalio.atom.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lantalio.tools.log.QLog;

public class QNotification {

    private final static int ANDROID_O_VERSION = 26;
    private Context mContext;
    /**
     * Static and shared by all instances; each constructor on API 26+ overwrites it with the
     * package name, so getOBuilder uses whatever the last instance set.
     */
    private static String sNotification_channel_id;
    private static String sNotification_channel_name;

    /*
     * 为了兼容Android O，适配新的通知系统
     * */
    private NotificationManager mManager;
    private NotificationChannel mChannel;

    /**
     * Maps each notification kind to the tag and id pair used by notify and cancel; GPush uses the
     * no-argument constructor, so its type is 0 and its tag is "GPush".
     */
    public enum NotifyType {
        GPush;
        private final int requestCode;
        private final int type;
        private final String tag;

        NotifyType(int requestCode) {
            this.requestCode = requestCode;
            type = ordinal();
            tag = name();
        }

        NotifyType() {
            this.requestCode = ordinal();
            this.type = ordinal();
            this.tag = name();
        }

        /**
         * Returns the current time in milliseconds cast to int, which keeps only the low 32 bits
         * and may be negative. Calls in different milliseconds give different codes, so each
         * broadcast gets its own PendingIntent and notification id.
         */
        public int getRequestCode() {
            return (int) System.currentTimeMillis();
        }
    }

    public QNotification(Context ctx) {
        // The channel name is only assigned on API 26+, the same condition under which the channel
        // itself is created.
        if (ANDROID_O_VERSION <= Build.VERSION.SDK_INT) {
            sNotification_channel_name = "海鸥假日";
        }
        this.mContext = ctx;
        initOVersionQNotification();
    }

    private void initOVersionQNotification() {
        /**
         * Android O 及以上的设备需要初始化通知渠道，渠道 id 为包名
         */
        if (ANDROID_O_VERSION <= Build.VERSION.SDK_INT) {
            sNotification_channel_id = mContext.getPackageName();
            initNotificationChannelConfig();
        }
    }

    /**
     * 初始化Android O Notification的Channel config
     */
    @TargetApi(ANDROID_O_VERSION)
    private void initNotificationChannelConfig() {
        // IMPORTANCE_HIGH governs how the notification is shown on API 26+, where the channel, not
        // the notification, sets importance.
        mChannel = new NotificationChannel(sNotification_channel_id, sNotification_channel_name, NotificationManager.IMPORTANCE_HIGH);
    }

    public NotificationCompat.Builder getBuilder() {
        return new NotificationCompat.Builder(mContext);
    }

    /*
    * 仅在 Android O 及以上的设备返回带渠道的 Builder，否则返回 null
    * */

    public Notification.Builder getOBuilder() {
        // Notifications on API 26+ need a channel id to be shown, so below that level this returns
        // null and callers must check the version first.
        if (ANDROID_O_VERSION <= Build.VERSION.SDK_INT) {
            return new Notification.Builder(mContext, sNotification_channel_id);
        } else {
            QLog.e("this getBuilder() is Android O Version, you get null");
            return null;
        }
    }

    public NotificationManager get() {
        // The manager is cached, so the channel is registered only once per instance, on the first
        // call to get().
        if (mManager == null) {
            mManager = (NotificationManager) mContext.getApplicationContext().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (ANDROID_O_VERSION <= Build.VERSION.SDK_INT) {
                if (mChannel == null) {
                    initNotificationChannelConfig();
                }
                mManager.createNotificationChannel(mChannel);
            }
        }
        return mManager;
    }

    /**
     * Posting with the same tag and id replaces the previous notification of that type, and cancel
     * removes exactly that one.
     */
    public void notify(NotifyType type, Notification notification) {
        get().notify(type.tag, type.type, notification);
    }

    public void cancel(NotifyType type) {
        get().cancel(type.tag, type.type);
    }

    /**
     * Posts with a null tag, so only the numeric id identifies the notification;
     * notifyWithBroadcast passes the time-based request code here.
     */
    public void notifyUntagged(int id, Notification notification) {
        get().notify(id, notification);
    }

    public void notifyWithBroadcast(NotifyType type, String title, String content, Intent target, boolean useOldNotification) {
        int rcode = type.getRequestCode();
        Notification notification = null;
        if (ANDROID_O_VERSION <= Build.VERSION.SDK_INT) {
            // The same version check guards getOBuilder, so it does not return null on this path.
            notification = getOBuilder()
                    .setSmallIcon(getIconByVersion(mContext))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setTicker(title)
                    .setContentIntent(PendingIntent.getBroadcast(mContext, rcode, target, PendingIntent.FLAG_ONE_SHOT))
                    .build();
        } else {
            notification = getBuilder()
                    .setSmallIcon(getIconByVersion(mContext))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setTicker(title)
                    .setContentIntent(PendingIntent.getBroadcast(mContext, rcode, target, PendingIntent.FLAG_ONE_SHOT))
                    .build();
        }

        // Assigning the field replaces whatever defaults the builder set, leaving sound only, with
        // no vibration or lights.
        notification.defaults = Notification.DEFAULT_SOUND;
        // The same rcode serves as both the PendingIntent request code and the notification id.
        notifyUntagged(rcode, notification);
    }

    /**
     * 根据版本获取图标
     */
    public static int getIconByVersion(Context context) {
        int icon = context.getApplicationInfo().icon;

        // Above API 18 it looks up a drawable named spider_ic_notify. getIdentifier returns 0 when
        // that drawable is absent, so the app icon is kept.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                int dyIcon = context.getResources().getIdentifier("spider_ic_notify", "drawable", context.getPackageName());
                if (dyIcon > 0) icon = dyIcon;
            } catch (Throwable t) {
                QLog.e(t);
            }
        }
        return icon;
    }
}
