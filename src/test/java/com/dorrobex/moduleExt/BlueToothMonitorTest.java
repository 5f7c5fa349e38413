/*
 * Drives UZModuleExt's Bluetooth monitor under Robolectric against a shadow scale.
 * startAndPickTheScale runs the device picker and hands its result back, feed pushes bytes into
 * the shadow socket and waits for callbacks, and loseTheScale makes the next connection fail. The
 * tests check that packets split across reads are joined and called back, that stop ends the read
 * thread and closes the socket, and that a later start reuses the chosen device without a picker.
 * They also check that the monitor reads again after the scale is lost and stops with a toast.
 */
package com.dorrobex.moduleExt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.ListView;

import com.dorrobex.pkg.sdk.R;
import com.renvobex.bluetooth.app.DeviceListActivity;
import com.sdk.samples.Recorder;
import com.sdk.samples.WorkingActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BlueToothMonitorTest {
    /**
     * This is the only bonded device, so it is row 0 of the picker.
     */
    private static final String SCALE = "00:11:22:33:44:55";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private WorkingActivity activity;
    private UZModuleExt module;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        // It is cleared so that every test starts with no remembered device and the first start
        // opens the picker.
        ReflectionHelpers.setStaticField(UZModuleExt.class, "ble_equip_mac", "");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(SCALE)));
        // feed writes to this socket's input feeder, so the module's connect has to hand back this
        // same socket for the bytes to reach the reader.
        socket = adapter.getRemoteDevice(SCALE).createRfcommSocketToServiceRecord(UUID.randomUUID());
        activity = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        module = new UZModuleExt(new UZWebView(activity));
    }

    @After
    public void tearDown() {
        module.bluetoothReadThread = null;
    }

    private Recorder startAndPickTheScale() throws Exception {
        Recorder page = new Recorder();
        // With no remembered device, start launches DeviceListActivity for a result.
        module.jsmethod_startBlueToothMonitor(page.call(activity, "{}"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
        ((ListView) list.findViewById(R.id.devices)).performItemClick(null, 0, 0);
        // The picker's result is delivered to WorkingActivity's onActivityResult, which passes it
        // on to the module.
        shadowOf(activity).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Runs the tasks posted to the main looper, so the connection is set up before data is
        // fed.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** The scale sends bytes; waits until they are read and the page has that many callbacks. */
    private void feed(String bytes, Recorder page, int callbacks) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(bytes.getBytes());
        // Polls up to 200 times at 10 ms each, about 2 s, until the page has the expected number
        // of successes and the socket is drained. It returns without failing on timeout and leaves
        // the check to the assertions.
        for (int i = 0; i < 200 && (page.successes.size() < callbacks || socket.getInputStream().available() > 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void monitorCallsBackPacketsAndStartsAgainAfterStop() throws Exception {
        Recorder page = startAndPickTheScale();
        feed("xy=5.", page, 0); // bytes before '=' are skipped, a packet split across reads joined
        // Each packet starts at '='. The first packet spans the first two feeds, and the third
        // feed completes the second, so callbacks arrive after the second and third feeds.
        feed("2100=6", page, 1);
        feed(".3100", page, 2);
        assertEquals("0012.5", page.successes.get(0).getString("data"));
        assertEquals("0013.6", page.successes.get(1).getString("data"));
        // The thread is kept in a local so it can be joined after stop.
        Thread reader = module.bluetoothReadThread;
        module.jsmethod_stopBlueToothMonitor(page.call(activity, "{}"));
        reader.join(1000);
        // Stop must both end the reader and close the socket.
        assertFalse(reader.isAlive() || socket.isConnected());

        ShadowBluetoothDevice.reset(); // the next connect gets a new socket
        socket = adapter.getRemoteDevice(SCALE).createRfcommSocketToServiceRecord(UUID.randomUUID());
        // A second start reuses the chosen address, so no picker activity is launched.
        module.jsmethod_startBlueToothMonitor(page.call(activity, "{}"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        feed("=7.4100", page, 3);
        assertEquals("0014.7", page.successes.get(2).getString("data"));
    }

    /** The scale goes out of range until the reader gives up, then comes back. */
    private void loseTheScale() throws Exception {
        ShadowBluetoothDevice.reset();
        adapter.getRemoteDevice(SCALE).createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // its connect fails
        // Waits up to 5 s for the reader to give up on the failing socket, then lets the failure
        // toast be posted.
        module.bluetoothReadThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("蓝牙设备连接失败，请重新连接", ShadowToast.getTextOfLatestToast());
        // Reset again so the next connect gets a working socket, kept in the field that feed
        // writes to.
        ShadowBluetoothDevice.reset();
        socket = adapter.getRemoteDevice(SCALE).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    @Test
    public void monitorReadsAgainAfterTheScaleIsLostAndStopsQuietly() throws Exception {
        Recorder page = startAndPickTheScale();
        feed("=1.0000", page, 1);
        loseTheScale();
        // Restarting after the reader gave up must connect again and deliver the next packet.
        module.jsmethod_startBlueToothMonitor(page.call(activity, "{}"));
        feed("=2.0000", page, 2);
        assertEquals("0000.2", page.successes.get(1).getString("data"));

        loseTheScale();
        // Stopping when the reader has already ended must still show the closing toast, and the
        // monitor can then be started once more.
        module.jsmethod_stopBlueToothMonitor(page.call(activity, "{}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("关闭蓝牙", ShadowToast.getTextOfLatestToast());
        module.jsmethod_startBlueToothMonitor(page.call(activity, "{}"));
        feed("=3.0000", page, 3);
        assertEquals("0000.3", page.successes.get(2).getString("data"));
    }
}
