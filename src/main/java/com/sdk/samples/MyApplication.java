package com.sdk.samples;

import android.app.Application;

public class MyApplication extends Application {
    // The push channel id; the push service hands it over, and it stays empty until then.
    public static String UpchannelId = "";
}
