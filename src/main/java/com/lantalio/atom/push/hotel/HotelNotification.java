/*
 * Shows push notifications with an image loaded through Fresco, using custom RemoteViews layouts.
 * notifyWithBroadcast picks the image URL from the param's style and decodes it asynchronously. It
 * then copies the bitmap and posts back to the caller's thread, where style 0 goes to
 * showNormalNotify and style 1 to showBigStyleNotify. The channel fields and the cached
 * NotificationManager are static and shared. The constructor fills in the channel on API 26+, but
 * get() registers it only when the manager is first created, so an instance must be constructed
 * before the first get() for the channel to exist.
 */
package com.lantalio.atom.push.hotel;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.lantalio.atom.jpush.R;
import com.lantalio.core.basectx.application.QApplication;

public class HotelNotification {

    private final static int ANDROID_O_VERSION = 26;
    private static String NOTIFICATION_CHANNEL_ID;
    private static String NOTIFICATION_CHANNEL_NAME ;
    /**
     * Static cache shared by all callers; it is created once and then reused, so the channel check
     * below runs only on that first creation.
     */
    private static NotificationManager mManager;
    private static NotificationChannel mChannel;

    public HotelNotification() {
        if (ANDROID_O_VERSION <= Build.VERSION.SDK_INT) {
            NOTIFICATION_CHANNEL_NAME = "海鸥假日";
            NOTIFICATION_CHANNEL_ID = QApplication.getContext().getPackageName();
            mChannel = new NotificationChannel( NOTIFICATION_CHANNEL_ID,  NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
        }
    }

    /**
     *  获得 通知栏组件
     */
    public static NotificationManager get() {
        if (mManager == null) {
            mManager = (NotificationManager) QApplication.getContext().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (ANDROID_O_VERSION <= Build.VERSION.SDK_INT) {
                // mChannel is null when no HotelNotification was constructed first or the API
                // level is below 26; in that case no channel is registered.
                if(mChannel!=null) {
                    mManager.createNotificationChannel(mChannel);
                }
            }
        }
        return mManager;
    }

    /**
     * 根据 notifyParam 的样式加载图片，加载成功后显示通知
     */
    public static void notifyWithBroadcast( final PushHotelDealer.NotifyParam notifyParam ) {
        // url stays null unless the style and its matching URL agree. For example, style 1 with
        // only smallImageUrl set shows nothing, and any style other than 0 or 1 shows nothing.
        String url = null;
        if ( notifyParam != null) {
            if (notifyParam.style == 0 && !TextUtils.isEmpty(notifyParam.smallImageUrl)) {
                url = notifyParam.smallImageUrl;
            }

            if (notifyParam.style == 1 && !TextUtils.isEmpty(notifyParam.bigImageUrl)) {
                url = notifyParam.bigImageUrl;
            }

            if (!TextUtils.isEmpty(url)) {

                // The Handler binds to the calling thread's Looper, so this method must run on a
                // thread that has one. The show methods later run on that same thread.
                final Handler handler = new Handler();

                DataSubscriber dataSubscriber =
                        new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                            public void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                                CloseableReference<CloseableImage> imageReference = dataSource.getResult();
                                // getResult can be null when no image was produced, and then no
                                // notification is shown.
                                if (imageReference != null) {
                                    try {
                                        CloseableImage image = imageReference.get();

                                        // Only bitmap images are handled; other decoded image
                                        // types, such as animated ones, produce no notification.
                                        if (image instanceof CloseableBitmap) {
                                            // The posted task runs after the reference closes in
                                            // the finally block below, so it gets a copy that the
                                            // pipeline can't recycle or reuse.
                                            final Bitmap bitmap = ((CloseableBitmap) image).getUnderlyingBitmap()
                                                    .copy(Bitmap.Config.ARGB_8888, false);
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // copy can return null, for example when the
                                                    // conversion fails, and then no notification is
                                                    // posted.
                                                    if (bitmap != null) {
                                                        notifyParam.bitmap = bitmap;
                                                        if (notifyParam.style == 0) {
                                                          showNormalNotify(notifyParam);
                                                        } else if (notifyParam.style == 1) {
                                                          showBigStyleNotify(notifyParam);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    } finally {
                                        // Closing the reference releases the pipeline's hold on
                                        // the decoded image. This is safe only because the posted
                                        // task uses the copy.
                                        imageReference.close();
                                    }
                                }
                            }

                            // A failed download or decode is ignored, so no notification appears
                            // for that push.
                            public void onFailureImpl(DataSource dataSource) {
                            }
                        };

                ImageRequest imageRequest = ImageRequest.fromUri(url);
                ImagePipeline imagePipeline = Fresco.getImagePipeline();

                DataSource dataSource = imagePipeline.fetchDecodedImage(imageRequest, null);
                // CallerThreadExecutor runs the callback on whichever thread delivers the result.
                // The Handler post is what moves the notification work onto the caller's thread.
                dataSource.subscribe(dataSubscriber, CallerThreadExecutor.getInstance());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showBigStyleNotify(PushHotelDealer.NotifyParam notifyParam) {
        // Uses a different request-code source than showNormalNotify, and the code serves as both
        // the PendingIntent request code and the notification id.
        int rcode = PushHotelDealer.NotifyParam.getStaticRequestCode();
        RemoteViews remoteNormalViews = new RemoteViews(
                QApplication.getContext().getPackageName(),
                R.layout.remote_atom_hotel_notification_image_layout);

        RemoteViews remoteBigViews = new RemoteViews(
                QApplication.getContext().getPackageName(),
                R.layout.remote_atom_hotel_notification_big_image_layout);
        Notification notification = null;
        // Building with the channel id attaches the channel on API 26+. If no instance ever set
        // the id, it falls back to a plain Notification that carries no channel.
        if (ANDROID_O_VERSION <= Build.VERSION.SDK_INT && NOTIFICATION_CHANNEL_ID != null) {
            notification = new Notification.Builder(QApplication.getContext(), NOTIFICATION_CHANNEL_ID).build();
        } else {
            notification = new Notification();
        }
        notification.icon = notifyParam.icon;
        notification.tickerText = notifyParam.tickers;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        notification.defaults = Notification.DEFAULT_ALL;
        notification.contentView = remoteNormalViews;
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent for this request code and replaces
        // its extras with those of the new target.
        notification.contentIntent = PendingIntent.getBroadcast(
                QApplication.getContext(), rcode, notifyParam.target, PendingIntent.FLAG_UPDATE_CURRENT); // 点击跳转到指定页面
        // The expanded layout is shown when the notification is expanded; contentView stays the
        // collapsed form.
        notification.bigContentView = remoteBigViews;
        // Priority affects ranking only below API 26; on newer versions the channel's importance
        // decides.
        notification.priority = Notification.PRIORITY_MAX;

        // The RemoteViews object is already attached to the notification, so setting the image now
        // still takes effect because notify runs afterward. Only the expanded view gets the
        // bitmap.
        remoteBigViews.setImageViewBitmap(R.id.remote_atom_iv, notifyParam.bitmap);

        get().notify(rcode, notification);
    }

    public static void showNormalNotify(PushHotelDealer.NotifyParam notifyParam) {
        int rcode = PushHotelDealer.NotifyParam.getDymRequestCode();
        RemoteViews remoteNormalViews = new RemoteViews(
                QApplication.getContext().getPackageName(),
                R.layout.remote_atom_hotel_notification_image_layout);

        Notification notification = null;
        if (ANDROID_O_VERSION <= Build.VERSION.SDK_INT && NOTIFICATION_CHANNEL_ID != null) {
            notification = new Notification.Builder(QApplication.getContext(), NOTIFICATION_CHANNEL_ID).build();
        } else {
            notification = new Notification();
        }
        notification.icon = notifyParam.icon;
        notification.tickerText = notifyParam.tickers;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;
        notification.contentView = remoteNormalViews;
        // Unlike the big-style path, FLAG_ONE_SHOT lets this PendingIntent fire only once.
        notification.contentIntent = PendingIntent.getBroadcast(
                QApplication.getContext(), rcode, notifyParam.target, PendingIntent.FLAG_ONE_SHOT); // 点击跳转到指定页面

        // The downloaded bitmap goes into the single collapsed layout, which is the only view this
        // notification has.
        remoteNormalViews.setImageViewBitmap(R.id.remote_atom_iv, notifyParam.bitmap);

        get().notify(rcode, notification);
    }

}
