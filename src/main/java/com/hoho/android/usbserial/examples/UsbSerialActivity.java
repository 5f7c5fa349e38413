package com.hoho.android.usbserial.examples;

import android.app.Activity;

// Placeholder so the tree compiles; the USB serial issue fills it in.
public class UsbSerialActivity extends Activity {
}
