package com.renvobex.bluetooth.app;

import android.app.Activity;

// Placeholder so the tree compiles; the Bluetooth scale issue fills it in.
public class DeviceListActivity extends Activity {
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
}
