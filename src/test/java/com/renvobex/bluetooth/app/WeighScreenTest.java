/*
 * Drives the Bluetooth weighing screen end to end under Robolectric, with a shadowed adapter and
 * RFCOMM socket. connect answers the device-list activity with the scale's address and then pumps
 * the main looper until the connect button reads 断开. weigh writes a packet into the socket's input
 * feeder and waits for the weight view to fill, and save fills in the name in the latest dialog
 * and confirms it. The first test covers sending, saving to external storage, clearing and
 * quitting. The second covers a failed save, a failed connect that is retried, and a read thread
 * that ends once the screen is destroyed.
 */
package com.renvobex.bluetooth.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrobex.pkg.sdk.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeighScreenTest {
    /**
     * Sockets the tests create for this address are the ones the screen's connect uses, so data
     * fed to them reaches the screen.
     */
    private static final String SCALE = "00:11:22:33:44:55";

    /** Picks the scale in the device list, then lets the connect, on its own thread, run. */
    private static void connect(MainActivity screen) throws Exception {
        screen.findViewById(R.id.BtnConnect).performClick();
        // The intent the button started for a result is answered directly, without running the
        // device list.
        Intent list = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        shadowOf(screen).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, SCALE));
        TextView button = screen.findViewById(R.id.BtnConnect);
        // Up to 100 rounds of a 10 ms sleep and a looper idle, about 1 s; there is no assert, so
        // after a failed connect this simply returns.
        for (int i = 0; i < 100 && !button.getText().toString().equals("断开"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The scale sends a packet; waits until the screen shows it. */
    private static void weigh(BluetoothSocket socket, TextView weight) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write("=5.2100".getBytes());
        // Up to 200 rounds, about 2 s, until any text shows.
        for (int i = 0; i < 200 && weight.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The shown weight 0012.5 is the packet's characters after '=' in reverse order, preceded
        // by one or more digits and >>>>.
        assertTrue(weight.getText().toString().matches("\\d+>>>>0012\\.5"));
    }

    private static void save(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.sname)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work the click posted, so the caller can check the file or toast
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectWeighSendSaveClearQuit() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BluetoothSocket socket = adapter.getRemoteDevice(SCALE).createRfcommSocketToServiceRecord(UUID.randomUUID());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView weight = screen.findViewById(R.id.txWeight);
        screen.findViewById(R.id.BtnSend).performClick();
        // Send before any connection only shows a toast.
        assertEquals("请先连接耀华蓝牙秤", ShadowToast.getTextOfLatestToast());

        connect(screen);
        screen.findViewById(R.id.BtnSend).performClick();
        // Once connected, an empty input field gives a different toast.
        assertEquals("请先输入数据", ShadowToast.getTextOfLatestToast());

        weigh(socket, weight);
        // The read thread ends once bThread is cleared.
        screen.bThread = false;
        // Waits up to 1 s so the stopped read thread no longer competes for the socket when the
        // sent bytes are checked.
        screen.readThread.join(1000);

        ((EditText) screen.findViewById(R.id.Edit0)).setText("a\nb");
        screen.findViewById(R.id.BtnSend).performClick();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Line feeds in the typed text go out as CR LF, so "a\nb" becomes "a\r\nb".
        assertEquals("a\r\nb", new String(sink.readNBytes(sink.available())));

        screen.findViewById(R.id.BtnSave).performClick();
        save("w");
        // The file under data/ holds the raw packet as received, not the shown weight.
        assertEquals("=5.2100", Files.readString(new File(Environment.getExternalStorageDirectory(), "data/w.txt").toPath()));

        screen.findViewById(R.id.BtnClear).performClick();
        assertEquals("", weight.getText().toString());
        screen.findViewById(R.id.BtnQuit).performClick();
        // Quit closes the socket as well as finishing the screen.
        assertFalse(socket.isConnected());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedFirstConnectIsRetriedAFailedSaveIsShownAndClosingEndsTheReadThread() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.createDirectories(Environment.getExternalStorageDirectory().toPath());
        Files.write(new File(Environment.getExternalStorageDirectory(), "data").toPath(), new byte[0]); // no folder can be made
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity screen = controller.get();
        screen.findViewById(R.id.BtnSave).performClick();
        save("w");
        // With a plain file named data in the way, the save fails and the screen reports it.
        assertEquals("存储失败！", ShadowToast.getTextOfLatestToast());

        adapter.getRemoteDevice(SCALE).createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // its connect fails
        connect(screen);
        // State NEW means the read thread was created but never started after the failed connect.
        assertEquals(Thread.State.NEW, screen.readThread.getState());
        ShadowBluetoothDevice.reset(); // the next connect gets a new socket
        BluetoothSocket socket = adapter.getRemoteDevice(SCALE).createRfcommSocketToServiceRecord(UUID.randomUUID());
        connect(screen);
        weigh(socket, screen.findViewById(R.id.txWeight));

        // Takes the screen through its full teardown, which must stop the read thread within the 1
        // s join.
        controller.pause().stop().destroy();
        screen.readThread.join(1000);
        assertFalse(screen.readThread.isAlive());
    }
}
