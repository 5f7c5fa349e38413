package net.brironix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageFactory {
    /** The image decoded with the smallest power-of-two sample size that fits it in width by height. */
    public Bitmap ratio(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / sampleSize > width || options.outHeight / sampleSize > height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
