package com.lantalio.atom.push.hotel;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;

import com.lantalio.atom.push.QNotification;
import com.lantalio.core.basectx.application.QApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's example: posts a broadcast notification and a hotel image notification for the
 * image named by -Dimage, then prints what the NotificationManager holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushExample {

    @Test
    public void run() throws Exception {
        // The image path comes from the system property image and falls back to the bundled icon,
        // relative to the module directory.
        File image = new File(System.getProperty("image", "src/main/res/drawable/spider_ic_notify.png"));
        new QNotification(QApplication.getContext()).notifyWithBroadcast(QNotification.NotifyType.GPush,
                "Atom", "A new offer is waiting", new Intent("push.open"), false);

        // Building a HotelNotification sets up the shared manager that notifyWithBroadcast and get
        // use afterwards.
        new HotelNotification();
        // Style stays at its default of 0, so the small image URL is the one that gets loaded.
        PushHotelDealer.NotifyParam param = new PushHotelDealer.NotifyParam();
        param.smallImageUrl = "file://" + image.getAbsolutePath();
        param.tickers = "Hotel offer";
        param.target = new Intent("hotel.open");
        HotelNotification.notifyWithBroadcast(param);
        // Waits for both posts, the QNotification one and the hotel one, since they land in the
        // same manager.
        HotelNotificationTest.awaitNotifications(2);

        for (StatusBarNotification posted : HotelNotification.get().getActiveNotifications()) {
            Notification n = posted.getNotification();
            // A null contentView marks the standard notification; the hotel one carries custom
            // remote views with an image.
            if (n.contentView == null) {
                System.out.println("id=" + posted.getId() + " title=" + n.extras.getString(Notification.EXTRA_TITLE));
            } else {
                Bitmap bitmap = HotelNotificationTest.imageIn(n.contentView);
                System.out.println("id=" + posted.getId() + " layout="
                        + QApplication.getContext().getResources().getResourceEntryName(n.contentView.getLayoutId())
                        + " image=" + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight()));
            }
        }
    }
}
