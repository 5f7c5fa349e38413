/*
 * Finds a bulk-in endpoint on the first device that UsbManager lists, claims its interface, and
 * reads it on a daemon thread. That thread queues one UsbRequest at a time and appends each
 * completed packet to a shared byte stream. A Runnable on the main looper drains the stream on a
 * fixed delay, decodes it with the platform default charset and hands the text to the listener.
 * stop clears the running flag, cancels the Runnable and closes the request and connection, which
 * ends the thread.
 */
package com.hoho.android.usbserial.examples;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import net.brironix.utils.BrironixUtils;

/**
 * Reads the first attached USB device through Android's USB host API: its first bulk-in endpoint
 * is read by a thread, one packet per request, and every millSeconds ms what has arrived since
 * goes to the listener on the main thread.
 */
public class UsbSerialHelper {

    private static final String TAG = "UsbSerial";
    /**
     * This is the action of the permission request's broadcast. start itself returns false
     * straight away and must be called again once access is granted.
     */
    private static final String ACTION_USB_PERMISSION = "com.hoho.android.usbserial.examples.USB_PERMISSION";

    /** The polling interval in ms, set by startUsbSerialMonitor. */
    public static int millSeconds = 100;
    /** Whether the monitor reports its readings to the page (false pauses it). */
    public static boolean monitor = false;

    public interface Listener {
        void onData(String data);
    }

    /** The open connection to the device, or null. */
    public UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbRequest request;
    /**
     * It is volatile because stop writes it on the main thread while the read thread checks it
     * before each queue.
     */
    private volatile boolean running = false;
    /**
     * ByteArrayOutputStream's write is synchronized on the stream itself, so tick's synchronized
     * block on received makes size, toString and reset atomic with respect to the read thread.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * It is bound to the main looper, so listener.onData always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tick;

    /** Starts reading; false (and says why) when there is no device to read. */
    public boolean start(Context context, final Listener listener) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // When no device is attached, start returns before anything is opened, and running stays
        // false.
        if (manager.getDeviceList().isEmpty()) {
            BrironixUtils.log(context, TAG, "未找到USB设备");
            return false;
        }
        // It takes whichever device the map's iterator yields first; with several devices
        // attached, this code does not choose among them.
        UsbDevice device = manager.getDeviceList().values().iterator().next();
        if (!manager.hasPermission(device)) {
            Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, permission, PendingIntent.FLAG_IMMUTABLE));
            BrironixUtils.log(context, TAG, "没有USB设备权限，授权后请重新打开");
            return false;
        }
        UsbEndpoint in = null;
        // The outer loop stops at the first interface that has a bulk IN endpoint. The inner break
        // only leaves the endpoint loop; the in == null test ends the outer one.
        for (int i = 0; i < device.getInterfaceCount() && in == null; i++) {
            UsbInterface intf = device.getInterface(i);
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                    usbInterface = intf;
                    break;
                }
            }
        }
        if (in == null) {
            BrironixUtils.log(context, TAG, "USB设备没有可读的端点");
            return false;
        }
        connection = manager.openDevice(device);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            BrironixUtils.log(context, TAG, "打开USB设备失败");
            return false;
        }
        request = new UsbRequest();
        request.initialize(connection, in);
        running = true;
        // These are copied into finals so the thread keeps using this connection and request even
        // after stop sets the connection field to null.
        final UsbDeviceConnection reading = connection;
        final UsbRequest pending = request;
        // The buffer holds exactly one packet. After a completed request, buffer.position() is the
        // number of bytes that arrived.
        final int packetSize = in.getMaxPacketSize();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteBuffer buffer = ByteBuffer.allocate(packetSize);
                    // The loop ends when running is cleared, when queue returns false, or when
                    // requestWait hands back a request other than this one. Because requestWait
                    // blocks, a stop during the wait is noticed only through the exception.
                    while (running && pending.queue(buffer, packetSize) && reading.requestWait() == pending) {
                        // clear resets the position to 0, so the next queue fills the buffer from
                        // the start.
                        received.write(buffer.array(), 0, buffer.position());
                        buffer.clear();
                    }
                } catch (RuntimeException e) {
                    // stop() closed the request while it waited
                }
            }
        }, "UsbSerialRead");
        thread.setDaemon(true);
        thread.start();
        tick = new Runnable() {
            @Override
            public void run() {
                String data = null;
                synchronized (received) {
                    if (received.size() > 0) {
                        // Draining and resetting under the same lock means each received byte
                        // reaches the listener exactly once.
                        data = received.toString();
                        received.reset();
                    }
                }
                if (data != null) {
                    BrironixUtils.log(null, TAG, data);
                    listener.onData(data);
                }
                // It reschedules itself and reads millSeconds anew each time, so a changed
                // interval applies from the next tick, until stop removes it.
                handler.postDelayed(this, millSeconds);
            }
        };
        handler.postDelayed(tick, millSeconds);
        BrironixUtils.log(null, TAG, "开始读取USB设备 " + device.getDeviceName());
        return true;
    }

    /** Stops reading and closes the device; its thread ends. */
    public void stop() {
        // This guards against a second stop, and against a stop after a failed start when request
        // and connection were never set up.
        if (!running) {
            return;
        }
        running = false;
        // The pending tick is cancelled first, so no callback reaches the listener once stop has
        // run on the main thread.
        handler.removeCallbacks(tick);
        request.close();
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }
}
