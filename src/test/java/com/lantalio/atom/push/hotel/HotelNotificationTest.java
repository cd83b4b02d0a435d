/*
 * Tests HotelNotification with native graphics, with Fresco loading the project's own icon through
 * a file URL. A static manager is reset before each test so that it belongs to the current test
 * application. notifyWithBroadcast delivers its notification through the main looper, so the tests
 * poll and idle that looper until the expected count appears. The layouts and bitmaps inside
 * RemoteViews are checked by inflating the views. The cases cover the small and big styles, a
 * bitmap that must survive Fresco clearing its caches, inputs that post nothing, and which
 * notifications replace each other.
 */
package com.lantalio.atom.push.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.lantalio.atom.jpush.R;
import com.lantalio.core.basectx.application.QApplication;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HotelNotificationTest {

    /**
     * The relative path resolves only when the working directory is the module directory.
     */
    private static final String IMAGE = "file://" + new File("src/main/res/drawable/spider_ic_notify.png").getAbsolutePath();

    @Before
    public void newManagerForThisApplication() {
        // Clears the cached manager so the constructor below gets it again from this test's
        // application; without this, a manager from an earlier test would be reused.
        ReflectionHelpers.setStaticField(HotelNotification.class, "mManager", null);
        new HotelNotification();
    }

    private static PushHotelDealer.NotifyParam param(int style, String smallUrl, String bigUrl) {
        PushHotelDealer.NotifyParam param = new PushHotelDealer.NotifyParam();
        param.style = style;
        param.smallImageUrl = smallUrl;
        param.bigImageUrl = bigUrl;
        param.tickers = "hotel";
        param.target = new Intent("hotel.open");
        return param;
    }

    /** Lets Fresco answer and runs what HotelNotification posts to the main looper. */
    static ShadowNotificationManager awaitNotifications(int count) throws InterruptedException {
        ShadowNotificationManager manager = shadowOf(HotelNotification.get());
        // Polls up to 200 times, 50 ms apart, so about 10 seconds at most, and idles the main
        // looper each time so posted work runs. It returns even when fewer than count have
        // arrived, which leaves the assertion to the caller.
        for (int i = 0; i < 200 && manager.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager;
    }

    static Bitmap imageIn(RemoteViews views) {
        FrameLayout parent = new FrameLayout(QApplication.getContext());
        // Applies the remote views into a throwaway parent to reach the ImageView, so
        // R.id.remote_atom_iv must exist in both hotel layouts.
        ImageView image = views.apply(QApplication.getContext(), parent).findViewById(R.id.remote_atom_iv);
        // Returns null when the view holds no drawable; otherwise the drawable must be a
        // BitmapDrawable or the cast fails.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void smallImagePushShowsImageLayoutWithOneShotBroadcast() throws Exception {
        HotelNotification.notifyWithBroadcast(param(0, IMAGE, null));

        ShadowNotificationManager manager = awaitNotifications(1);
        assertEquals(1, manager.size());
        Notification n = manager.getAllNotifications().get(0);
        assertEquals(R.layout.remote_atom_hotel_notification_image_layout, n.contentView.getLayoutId());
        // Checks that the decoded image reached the view, at 48 pixels wide.
        assertEquals(48, imageIn(n.contentView).getWidth());
        ShadowPendingIntent intent = shadowOf(n.contentIntent);
        assertTrue(intent.isBroadcast());
        assertEquals("hotel.open", intent.getSavedIntent().getAction());
    }

    @Test
    public void bigImagePushShowsBigLayoutUnderStaticCode() throws Exception {
        HotelNotification.notifyWithBroadcast(param(1, null, IMAGE));

        // The big style posts under the fixed request code 1 as its id, so the test can look it up
        // by that id.
        Notification n = awaitNotifications(1).getNotification(PushHotelDealer.NotifyParam.getStaticRequestCode());
        assertNotNull(n);
        assertEquals(R.layout.remote_atom_hotel_notification_big_image_layout, n.bigContentView.getLayoutId());
        assertEquals(48, imageIn(n.bigContentView).getWidth());
    }

    @Test
    public void imageOutlivesPipelineReleaseBeforeThePost() throws Exception {
        HotelNotification.notifyWithBroadcast(param(0, IMAGE, null));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits until the main looper holds queued work, meaning the image has arrived but the
        // post has not run. Fresco's memory caches are then cleared before the post runs, and the
        // bitmap shown must still not be recycled.
        for (int i = 0; i < 200 && main.isIdle(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(50);
        Fresco.getImagePipeline().clearMemoryCaches();

        Bitmap shown = imageIn(awaitNotifications(1).getAllNotifications().get(0).contentView);
        assertFalse(shown.isRecycled());
    }

    @Test
    public void missingParamUrlOrImageShowsNothing() throws Exception {
        // A null param, an empty small URL for style 0, and a missing big image file each post
        // nothing, so only the last call yields a notification.
        HotelNotification.notifyWithBroadcast(null);
        HotelNotification.notifyWithBroadcast(param(0, "", IMAGE));
        HotelNotification.notifyWithBroadcast(param(1, null, IMAGE.replace(".png", "_missing.png")));
        HotelNotification.notifyWithBroadcast(param(0, IMAGE, null));

        ShadowNotificationManager manager = awaitNotifications(1);
        // The extra wait and idle give any late post from the earlier calls a chance to appear
        // before the count is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, manager.size());
        // Style 0 leaves the big content view unset.
        assertNull(manager.getAllNotifications().get(0).bigContentView);
    }

    @Test
    public void bigStyleReplacesItselfNormalOnesCoexist() throws Exception {
        ShadowNotificationManager manager = shadowOf(HotelNotification.get());
        assertNotNull(HotelNotification.get().getNotificationChannel(QApplication.getContext().getPackageName()));
        PushHotelDealer.NotifyParam param = param(0, null, null);
        // Passing a bitmap directly skips loading, so these calls post at once and the counts can
        // be checked without waiting.
        param.bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

        HotelNotification.showBigStyleNotify(param);
        // The big style reuses the fixed id, so the second call replaces the first.
        HotelNotification.showBigStyleNotify(param);
        assertEquals(1, manager.size());
        HotelNotification.showNormalNotify(param);
        // The 2 ms sleep gives the two normal notifications different clock-based ids, so both
        // stay and the total reaches 3.
        Thread.sleep(2);
        HotelNotification.showNormalNotify(param);
        assertEquals(3, manager.size());
    }
}
