/*
 * Stand-in for the Telegram gallery picker's Utils (com.tangxiaolv.telegramgallery), which no registry
 * here serves: only its Bitmaps helper, with the call the app makes.
 */
package com.tangxiaolv.telegramgallery;

import android.graphics.Bitmap;

public class Utils {

    private Utils() {
    }

    public static class Bitmaps {

        private Bitmaps() {
        }

        /**
         * A copy of the bitmap scaled to the size given (the bitmap itself when it has that size already),
         * as Bitmap.createScaledBitmap.
         */
        public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
            return Bitmap.createScaledBitmap(src, Math.max(1, dstWidth), Math.max(1, dstHeight), filter);
        }
    }
}
