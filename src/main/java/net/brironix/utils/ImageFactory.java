package net.brironix.utils;

import android.graphics.Bitmap;

// Placeholder so the tree compiles; the network and files issue fills it in.
public class ImageFactory {
    public Bitmap ratio(String path, int width, int height) {
        return null;
    }
}
