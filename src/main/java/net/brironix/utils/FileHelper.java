package net.brironix.utils;

import android.content.Context;
import android.net.Uri;

// Placeholder so the tree compiles; the network and files issue fills it in.
public class FileHelper {
    public static String getFilePath(Context context, Uri uri, String column) {
        return null;
    }

    public static long getLocalVideoDuration(String path) {
        return 0;
    }
}
