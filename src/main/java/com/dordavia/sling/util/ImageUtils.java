/*
 * Loads images from files at a reduced resolution to keep memory use down, and holds the size
 * limit for media picked for the live chat.
 */
package com.dordavia.sling.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Image helpers.
 */
public class ImageUtils {

    /** The largest picked media file the live chat accepts. */
    public static final long MAX_MEDIA_SIZE_BYTES = 10L * 1024 * 1024;

    /** The image at path scaled down by a power of two to about w x h; null when it cannot be read. */
    public static Bitmap decodeSampledBitmap(String path, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read into outWidth and outHeight, and no
        // pixels are allocated.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the halved image still covers the target. For a 4000x3000
        // image and 1000x700 this gives 2, then 4, and stops because 4000/8 = 500 is below 1000.
        // An unreadable file leaves the bounds at -1, the loop stays at 1, and the second decode
        // returns null.
        while (options.outWidth / (options.inSampleSize * 2) >= w && options.outHeight / (options.inSampleSize * 2) >= h) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
