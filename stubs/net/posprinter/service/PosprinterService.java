// Stand-in for the posprinter SDK's print service (vendor code, not served here): its binder
// connects to a Bluetooth printer with Android's Bluetooth API (an RFCOMM socket on the SPP UUID),
// writes each command's bytes in order and reads the printer's replies. Callbacks run on the
// main thread.
package net.posprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;

/**
 * Serves a binder whose connect and write calls run in turn on one worker thread, so a write made
 * after a connect goes out on the new link, and each outcome is posted to the main thread. The
 * socket field is shared: connectBtPort closes the old link and stops the reader thread before
 * opening a new one, writes use whatever socket is current at the time they run, and
 * acceptdatafromprinter needs a connected socket, or it answers onfailed at once.
 */
public class PosprinterService extends Service {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final IBinder binder = new MyBinder();
    /** Connects and writes one after another, off the main thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BluetoothSocket socket;
    private Thread reader;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        close();
        worker.shutdown();
    }

    private synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
    }

    private void answer(final UiExecute execute, final boolean success) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    execute.onsucess();
                } else {
                    execute.onfailed();
                }
            }
        });
    }

    public class MyBinder extends Binder implements IMyBinder {

        @Override
        public void connectBtPort(final String mac, final UiExecute execute) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    close();
                    try {
                        BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                                .createRfcommSocketToServiceRecord(SPP_UUID);
                        s.connect();
                        socket = s;
                        answer(execute, true);
                    } catch (IOException | IllegalArgumentException e) {
                        answer(execute, false);
                    }
                }
            });
        }

        @Override
        public void writeDataByYouself(final UiExecute execute, ProcessData processData) {
            final List<byte[]> data = processData.processDataBeforeSend();
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    BluetoothSocket s = socket;
                    try {
                        if (s == null) {
                            throw new IOException("not connected");
                        }
                        OutputStream out = s.getOutputStream();
                        for (byte[] bytes : data) {
                            out.write(bytes);
                        }
                        out.flush();
                        answer(execute, true);
                    } catch (IOException e) {
                        answer(execute, false);
                    }
                }
            });
        }

        /** Reads what the printer sends: onsucess for each reply, onfailed once the link is lost. */
        @Override
        public void acceptdatafromprinter(final UiExecute execute) {
            final BluetoothSocket s = socket;
            if (s == null) {
                answer(execute, false);
                return;
            }
            Thread thread = new Thread() {
                @Override
                public void run() {
                    byte[] buffer = new byte[1024];
                    try {
                        InputStream in = s.getInputStream();
                        while (in.read(buffer) >= 0) {
                            answer(execute, true);
                        }
                    } catch (IOException e) {
                    }
                    // A connection that close() ended was not lost.
                    if (s == socket) {
                        answer(execute, false);
                    }
                }
            };
            synchronized (PosprinterService.this) {
                reader = thread;
            }
            thread.start();
        }
    }
}
