/*
 * Tests, under Robolectric, that the USB serial screen the module's JS methods start shows, or
 * calls back, what a shadowed USB device sends. Each test builds a host activity and a module on a
 * web view, and attaches a CDC data device through the shadow UsbManager. It then calls a jsmethod
 * and opens the screen from the intent the module recorded. Bytes are pushed into the screen's
 * connection through its shadow, and the main looper is run until the expected text or callback
 * appears. After each test, every opened screen is destroyed and static flags on the module,
 * helper and host are cleared.
 */
package com.hoho.android.usbserial.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import com.dorrobex.moduleExt.UZModuleExt;
import com.dorrobex.pkg.sdk.R;
import com.sdk.samples.Recorder;
import com.sdk.samples.WorkingActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialActivityTest {
    private WorkingActivity working;
    private UZModuleExt module;
    /**
     * Controllers of the screens openStarted built, kept so that tearDown can destroy each of
     * them.
     */
    private final List<ActivityController<UsbSerialActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        working = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        module = new UZModuleExt(new UZWebView(working));
    }

    @After
    public void tearDown() {
        for (ActivityController<UsbSerialActivity> screen : screens) {
            screen.destroy();
        }
        // These fields are static, so they outlive the test object; clearing them keeps one test's
        // state from reaching the next.
        UZModuleExt.usbSerialInitlized = false;
        UZModuleExt.usbSerialNative = false;
        UsbSerialHelper.monitor = false;
        WorkingActivity.currentModuleContext = null;
    }

    /** A serial device whose bulk-in packets are 1 byte, as the shadow's UsbRequest waits for a full buffer. */
    private void attach(boolean permission) {
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // 0x01 has the direction bit clear, so it is the OUT endpoint, with 64-byte packets; 0x81
        // has bit 7 set, so it is the IN endpoint.
        serial.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "serial", 0, 50);
        config.setInterfaces(new UsbInterface[] {serial});
        // The boolean passed to addOrUpdateUsbDevice sets whether the app holds permission for the
        // device; false leads to the no-permission message in the last test.
        shadowOf((UsbManager) working.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/002",
                0x1234, 0x5678, 0, 0, 0, null, null, "1.0", new UsbConfiguration[] {config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default()), permission);
    }

    /** Opens the screen the module started, as Android would. */
    private UsbSerialActivity openStarted() {
        // getNextStartedActivity takes the oldest recorded intent off the queue, so each call
        // returns a later start; null means the module started no screen.
        Intent started = shadowOf(working).getNextStartedActivity();
        assertNotNull(started);
        // setup() runs create, start, post-create, resume and visible, so the screen is fully
        // running before any data is fed to it.
        screens.add(Robolectric.buildActivity(UsbSerialActivity.class, started).setup());
        return screens.get(screens.size() - 1).get();
    }

    private void feed(UsbSerialActivity screen, String text) {
        // Bytes written here arrive as if the device sent them, so feed relies on the screen
        // having opened its connection.
        shadowOf(screen.usbSerial.connection).writeIncomingData(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until done, or about 1.5 s (the shadow's pipe wakes its reader once a second). */
    private void settle(BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper's clock by 100 ms, running what the reading thread
        // posted to it, and then sleeps 15 ms of real time so that thread can run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
        }
    }

    @Test
    public void startActivityShowsWhatTheDeviceSends() throws Exception {
        attach(true);
        module.jsmethod_startActivity(new Recorder().call(working, "{}"));
        UsbSerialActivity screen = openStarted();
        final TextView data = screen.findViewById(R.id.usbserial_data);

        feed(screen, "12.5kg");
        // The condition only asks for some text; the assert then expects the whole six-byte
        // reading.
        settle(() -> data.getText().length() > 0);

        assertEquals("12.5kg", data.getText().toString());
    }

    @Test
    public void startUsbSerialMonitorCallsBackEachReadingAndKeepsTheCallback() throws Exception {
        attach(true);
        final Recorder page = new Recorder();
        module.jsmethod_startUsbSerialMonitor(page.call(working, "{\"millSeconds\": 100}"));
        UsbSerialActivity screen = openStarted();

        feed(screen, "12.5kg");
        settle(() -> page.successes.size() > 0);
        // The second reading is fed only after the first callback arrived, so each callback can be
        // matched to one reading.
        feed(screen, "13.0kg");
        settle(() -> page.successes.size() > 1);

        assertEquals("12.5kg", page.successes.get(0).getString("data"));
        // Only the length of the time stamp is checked, since its value depends on the clock.
        assertEquals(19, page.successes.get(0).getString("time").length());
        assertEquals("13.0kg", page.successes.get(1).getString("data"));
    }

    @Test
    public void stopPausesAndASecondStartResumesOnTheSameScreenAndCallback() throws Exception {
        attach(true);
        final Recorder page = new Recorder();
        module.jsmethod_startUsbSerialMonitor(page.call(working, "{\"millSeconds\": 100}"));
        UsbSerialActivity screen = openStarted();

        module.jsmethod_stopUsbSerialMonitor(new Recorder().call(working, "{}"));
        feed(screen, "13.0kg");
        // A condition that is never true runs all 100 rounds, giving a reading sent while stopped
        // every chance to reach the callback.
        settle(() -> false);
        Recorder second = new Recorder();
        module.jsmethod_startUsbSerialMonitor(second.call(working, "{\"millSeconds\": 100}"));
        feed(screen, "13.5kg");
        settle(() -> page.successes.size() > 0);

        // The second start reused the open screen rather than launching another.
        assertNull(shadowOf(working).getNextStartedActivity());
        // Only the reading fed after the restart reaches the first call's callback, and the second
        // start's own callback stays empty.
        assertEquals(1, page.successes.size());
        assertEquals("13.5kg", page.successes.get(0).getString("data"));
        assertTrue(second.successes.isEmpty());
    }

    @Test
    public void closeUsbSerialMonitorLetsTheNextStartOpenTheScreenAgain() throws Exception {
        attach(true);
        module.jsmethod_startUsbSerialMonitor(new Recorder().call(working, "{\"millSeconds\": 100}"));
        openStarted();

        module.jsmethod_closeUsbSerialMonitor(new Recorder().call(working, "{}"));
        module.jsmethod_startUsbSerialMonitor(new Recorder().call(working, "{\"millSeconds\": 100}"));

        // openStarted asserts that an intent was recorded, so this also fails if the start after
        // close launched no new screen.
        assertNotNull(openStarted().usbSerial.connection);
    }

    @Test
    public void withoutADeviceOrItsPermissionTheScreenSaysSoAndReadsNothing() throws Exception {
        module.jsmethod_startActivity(new Recorder().call(working, "{}"));
        UsbSerialActivity screen = openStarted();
        // Runs the main-thread work the screen posted on start, so its toast is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未找到USB设备", ShadowToast.getTextOfLatestToast());
        assertNull(screen.usbSerial.connection);

        // A device now exists but permission is withheld, so the second screen shows the other
        // message.
        attach(false);
        module.jsmethod_startActivity(new Recorder().call(working, "{}"));
        screen = openStarted();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("没有USB设备权限，授权后请重新打开", ShadowToast.getTextOfLatestToast());
        assertNull(screen.usbSerial.connection);
    }
}
