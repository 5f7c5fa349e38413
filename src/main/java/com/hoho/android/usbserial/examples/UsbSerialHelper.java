package com.hoho.android.usbserial.examples;

// Placeholder so the tree compiles; the USB serial issue fills it in.
public class UsbSerialHelper {
    public static int millSeconds = 100;
    public static boolean monitor = false;
}
