package net.brironix.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class BrironixUtils {

    /** Logs the message; given a context it also shows it as a Toast, on the main thread. */
    public static void log(final Context context, String tag, final String msg) {
        Log.d(tag, msg);
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
