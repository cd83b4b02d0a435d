/*
 * Defines the parameters for a hotel push notification; the nested class carries what to show and
 * supplies either a fixed request code or one taken from the clock.
 */
package com.lantalio.atom.push.hotel;

import android.content.Intent;
import android.graphics.Bitmap;

public class PushHotelDealer {

    /**
     * What a hotel push shows: style 0 is the normal notification with smallImageUrl, style 1 the
     * big-picture one with bigImageUrl; target is broadcast on a tap.
     */
    public static class NotifyParam {
        private final static int STATIC_REQUEST_CODE = 1;

        public int style;
        public String smallImageUrl;
        public String bigImageUrl;
        public String tickers;
        public Bitmap bitmap;
        public int icon;
        public Intent target;

        public static int getStaticRequestCode() {
            return STATIC_REQUEST_CODE;
        }

        /**
         * Casts the millisecond clock to int, so calls at least a millisecond apart get different
         * codes; the cast can give a negative value.
         */
        public static int getDymRequestCode() {
            return (int) System.currentTimeMillis();
        }
    }
}
