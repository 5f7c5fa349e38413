package com.renvobex.bluetooth.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeighScreenTest {

    @Test
    public void connectWeighSendSaveClearQuit() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView weight = screen.findViewById(R.id.txWeight);
        screen.findViewById(R.id.BtnSend).performClick();
        assertEquals("请先连接耀华蓝牙秤", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.BtnConnect).performClick();
        Intent list = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        shadowOf(screen).receiveResult(list, -1, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55"));
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.BtnSend).performClick();
        assertEquals("请先输入数据", ShadowToast.getTextOfLatestToast());

        shadowOf(socket).getInputStreamFeeder().write("=5.2100".getBytes());
        for (int i = 0; i < 200 && weight.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(weight.getText().toString().matches("\\d+>>>>0012\\.5"));
        // The read thread ends only when bThread is cleared and bytes arrive.
        screen.bThread = false;
        shadowOf(socket).getInputStreamFeeder().write('x');
        screen.readThread.join(1000);

        ((EditText) screen.findViewById(R.id.Edit0)).setText("a\nb");
        screen.findViewById(R.id.BtnSend).performClick();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        assertEquals("a\r\nb", new String(sink.readNBytes(sink.available())));

        screen.findViewById(R.id.BtnSave).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.sname)).setText("w");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("=5.2100", Files.readString(new File(Environment.getExternalStorageDirectory(), "data/w.txt").toPath()));

        screen.findViewById(R.id.BtnClear).performClick();
        assertEquals("", weight.getText().toString());
        screen.findViewById(R.id.BtnQuit).performClick();
        assertFalse(socket.isConnected());
        assertTrue(screen.isFinishing());
    }
}
