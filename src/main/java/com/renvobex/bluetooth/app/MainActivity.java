/*
 * Connects to a Bluetooth serial device over RFCOMM, shows the weight text it sends, and lets the
 * user send typed text and save everything received to a file. The connect button opens
 * DeviceListActivity, whose returned address goes through onActivityResult to the handler, which
 * on a worker thread runs connectBle and then starts or resumes readThread. readThread polls
 * bleInputStream, cuts the bytes into 7-byte packets that begin with '=', and posts the reversed
 * payload through the handler to tv_weight. State is shared across the main, connect and read
 * threads: _socket, bleInputStream, weight, fmsg and the two volatile flags bThread and bRun.
 */
package com.renvobex.bluetooth.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrobex.pkg.sdk.R;
import com.sdk.samples.Utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import net.brironix.utils.BrironixUtils;

public class MainActivity extends AppCompatActivity {
    private TextView tv_in, tv_weight;
    /**
     * Written by the read threads and read on the main thread when a GUI_UPDATE_WEIGHT message is
     * handled.
     */
    private String weight = "";
    private String smsg = "";  //显示用数据缓存
    /**
     * Grows by every chunk readThread receives and is emptied only by the clear button; Save
     * writes it out as is.
     */
    private String fmsg = "";  //保存用数据缓存
    public String filename = ""; //存储文件名

    private EditText edit0;
    private ScrollView sv;
    private static final String TAG = "MainActivity";
    /**
     * Static, so it is shared by every instance; each pass of readThread's inner loop and each
     * tick adds one, and its value prefixes the shown weight.
     */
    private static int inc_id = 1;

    private final static int REQUEST_CONNECT_DEVICE = 1;    //宏定义查询设备句柄

    private final static String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";   //SPP服务UUID号

    protected static final int GUI_UPDATE_DATA = 0x101;
    protected static final int GUI_UPDATE_WEIGHT = 0x102;
    protected static final int GUI_CONNECT_BT = 0x103;
    private InputStream bleInputStream;

    private Class<?> cls;
    private TickThread mTickThread;

    public static final String KEY_TITLE = "key_title";
    public static final String KEY_IS_QR_CODE = "key_code";
    /*
     是否连续扫描二维码
    */
    public static final String KEY_IS_CONTINUOUS = "key_continuous_scan";
    public static final int RC_CAMERA = 1;
    public static final int REQUEST_CODE_SCAN = 1;
    public static final int RC_READ_PHOTO = 2;
    public static final int REQUEST_CODE_PHOTO = 2;

    private boolean isContinuousScan;// 是否连续扫描 ture是 false否

    BluetoothDevice _device = null;     //蓝牙设备
    BluetoothSocket _socket = null;      //蓝牙通信socket
    boolean _discoveryFinished = false;
    /**
     * Pause flag for readThread: while it is false and no bytes are waiting, the thread spins
     * until it becomes true again.
     */
    volatile boolean bRun = true;
    /**
     * True once readThread has been started; clearing it makes both of its loops exit.
     */
    volatile boolean bThread = false;
    private BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();    //获取本地蓝牙适配器，即蓝牙设备

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.renvobex_activity_main);


        // 动态申请定位权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The coarse and fine location permissions are asked for in two separate requests,
            // with request codes 11 and 12.
            int coarseLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if(coarseLocationPermission != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},11);
                Log.e("11111", "ACCESS_COARSE_LOCATION");
            }
            int fineLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if(fineLocationPermission != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},12);
                Log.e("11111", "ACCESS_FINE_LOCATION");
            }
        }

        edit0 = (EditText) findViewById(R.id.Edit0);
        sv = (ScrollView) findViewById(R.id.ScrollView01);
        tv_in = (TextView) findViewById(R.id.in);
        tv_weight = (TextView) findViewById(R.id.txWeight);

        //アダプタが取得できたか調べる（できなければ飛ばします）
        if (_bluetooth == null) {
            Toast.makeText(this, "无法打开手机蓝牙，请确认手机是否有蓝牙功能！", Toast.LENGTH_LONG).show();
            // No adapter means no Bluetooth hardware, so the activity closes and the return skips
            // the view setup below.
            finish();
            return;
        }

        // 如果有BLE模块，则打开蓝牙设备
        new Thread() {
            @Override
            public void run() {
                // enable() runs off the main thread; until the adapter reports enabled, the
                // connect button only shows a toast.
                if (!_bluetooth.isEnabled()) {
                    _bluetooth.enable();        //直接打开手机蓝牙
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing the socket when the activity is destroyed also ends a blocking read on it, and
        // the read thread, woken from its pause, ends.
        bThread = false;
        bRun = true;
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:     //连接结果，由DeviceListActivity设置返回
                // 响应返回结果
                if (resultCode == Activity.RESULT_OK) {   //连接成功，由DeviceListActivity设置返回
                    // MAC地址，由DeviceListActivity设置返回
                    String address = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

                    Log.e(TAG, "======================== ：" + address);
                    // The address goes through the handler, whose handleMessage runs the connect
                    // and the read-thread start on a thread of their own.
                    Message msg = handler.obtainMessage(GUI_CONNECT_BT, address);
                    handler.sendMessage(msg);

                }
                break;
        }
    }

    public void onSendButtonClicked(View v) {
        int i, n = 0;

        if (_socket == null) {
            Toast.makeText(this, "请先连接耀华蓝牙秤", Toast.LENGTH_SHORT).show();
            return;
        }

        if (edit0.getText().length() == 0) {
            Toast.makeText(this, "请先输入数据", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            OutputStream os = _socket.getOutputStream();   //蓝牙连接输出流

            // 初始化
            n = 0;
            // 统计EditText内容中换行符0A的个数
            byte mdata[] = edit0.getText().toString().getBytes();

            // The first pass counts LF bytes so the output array can be sized exactly, with one
            // extra byte per LF.
            for (i = 0; i < mdata.length; i++) {
                if (mdata[i] == 0x0a) {
                    n++;
                }
            }
            // 在每个换行符0A前插入0D
            byte mdataTmp[] = new byte[mdata.length + n];
            // Second pass copies bytes and writes CR before each LF, e.g. "a\nb" (3 bytes, n = 1)
            // becomes the 4 bytes "a\r\nb".
            n = 0;
            for (i = 0; i < mdata.length; i++) {
                if (mdata[i] == 0x0a) {
                    // 如果是0A,则需要在前面加上0D
                    mdataTmp[n] = 0x0d;
                    n++;
                    mdataTmp[n] = 0x0a;
                } else {
                    mdataTmp[n] = mdata[i];
                }
                n++;
            }
            // The whole converted buffer goes out in one write; an IOException only shows the
            // failure toast.
            os.write(mdataTmp);
        } catch (IOException e) {
            Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
        }
    }

    public void onConnectButtonClicked(View v) {
        if (_bluetooth.isEnabled() == false) {          //如果蓝牙服务不可用则提示
            Toast.makeText(this, " 打开蓝牙中...", Toast.LENGTH_LONG).show();

            return;
        }

        Button btn = (Button) findViewById(R.id.BtnConnect);

        //如未连接设备则打开DeviceListActivity进行设备搜索
        if (_socket == null) {
            // A null socket means nothing is connected; DeviceListActivity returns the chosen
            // address to onActivityResult under REQUEST_CONNECT_DEVICE.
            Intent serverIntent = new Intent(this, DeviceListActivity.class); //跳转程序设置
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);  //设置返回宏定义
        } else {   //关闭连接socket
            try {
                // Disconnect: readThread is paused rather than stopped, and the 2-second sleep
                // runs on the main thread before the stream and socket are closed.
                bRun = false;
                Thread.sleep(2000);

                bleInputStream.close();
                _socket.close();
                // Clearing the reference makes the next click open the device list again and makes
                // the send button refuse.
                _socket = null;

                btn.setText("连接");
            } catch (IOException e) {
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return;
    }

    public void onSaveButtonClicked(View v) {
        Save();
    }

    public void onClearButtonClicked(View v) {
        // All three buffers are reset, so a later Save writes only data received after this point.
        smsg = "";
        weight = "";
        fmsg = "";
        tv_in.setText(smsg);    //显示数据
        tv_weight.setText(weight);    //显示数据
    }

    public void onQuitButtonClicked(View v) {
        if (_socket != null) {
            try {
                // Same shutdown order as the disconnect branch of the connect button: pause the
                // reader, wait, then close the stream and the socket.
                bRun = false;
                // 保存当前进程，2秒钟，以保证该进程执行完毕再关闭，避免异常
                Thread.sleep(2000);

                bleInputStream.close();
                _socket.close();
                _socket = null;
            } catch (IOException e) {
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    private final Handler mHideHandler = new Handler();

    /**
     * Asks for a file name in a dialog and, on OK, writes fmsg to a .txt file in a "data" folder
     * under external storage.
     */
    private void Save() {
        final View DialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.renvobex_sname, null);
        new AlertDialog.Builder(MainActivity.this).setTitle("文件名").setView(DialogView)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText et1 = (EditText) DialogView.findViewById(R.id.sname);
                        filename = et1.getText().toString();
                        try {
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//判断sd卡是否存在
                                // The suffix is added to the field itself, e.g. entering "log1"
                                // writes <external storage>/data/log1.txt and leaves filename as
                                // "log1.txt".
                                filename = filename + ".txt";
                                File fileDir = Environment.getExternalStorageDirectory();
                                File path = new File(fileDir, "/data");

                                if (!path.exists()) {   // 如果目录不存在，则建立一个
                                    path.mkdirs();      // 创建目录
                                }
                                File dest = new File(path, filename);

                                FileOutputStream outStream = new FileOutputStream(dest);

                                try {
                                    // fmsg is encoded with the platform default charset; the
                                    // finally block closes the stream even when write fails, and
                                    // the IOException then reaches the failure toast.
                                    outStream.write(fmsg.getBytes());
                                } finally {
                                    outStream.close();
                                }

                                Toast.makeText(MainActivity.this, "存储成功！\n\r" + dest, Toast.LENGTH_LONG).show();

                            } else {
                                Toast.makeText(MainActivity.this, "没有存储卡！", Toast.LENGTH_LONG).show();
                            }
                        } catch (IOException ex) {
                            Toast.makeText(MainActivity.this, "存储失败！", Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    public void bleSendForUpdateData() {
        // Without a socket there is nothing to restart, so only a message is logged.
        if (_socket == null) {
            BrironixUtils.log(this, "ble", "请先连接蓝牙秤");
            return;
        }

        try {
            BrironixUtils.log(null, "ble", Utils.getNow() + "ble close and restart");
            // Closes the current socket and reconnects to the stored address, replacing _socket
            // and bleInputStream; connectBle blocks the calling thread, which is readThread when
            // called from its idle check.
            _socket.close();
            connectBle();
            BrironixUtils.log(null, "ble", Utils.getNow() + "ble restarted");
        } catch (IOException e) {
            e.printStackTrace();
        }
        BrironixUtils.log(null, "ble", "ble reset");
    }

    /**
     * Reads strings with readUTF, which expects a 2-byte length followed by modified UTF-8, strips
     * '=' and reverses each one; any IOException ends the loop and the socket is closed.
     */
    Thread readThread1 = new Thread() {
        public void run() {
            DataInputStream dis = null;
            String mstr = "";

            try {
                dis = new DataInputStream(_socket.getInputStream());
                while (true) {
                    mstr = dis.readUTF();

                    weight = new StringBuilder(mstr.replace("=", "")).reverse().toString();
                    BrironixUtils.log(null, "ble", ">>>>>>" + weight);
                    handler.sendMessage(handler.obtainMessage(GUI_UPDATE_WEIGHT, null));

                }
            } catch (IOException e) {
                e.printStackTrace();
                BrironixUtils.log(null, "ble", "连接已断开");
            } finally {
                try {
                    _socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    Thread readThread = new Thread() {
        // buffer takes each raw read; pPac collects one packet, and since packbytes lives for the
        // whole run, a packet may span several reads.
        byte []buffer = new byte[1024];
        byte []pPac = new byte[1024];

        public void run() {
            int bytes = 0;
            int packbytes = 0;
            bRun = true;
            int nullInputStream = 0;

            // Runs until bThread is cleared by onDestroy.
            while (bThread) {
                try {
                    // Polling available() instead of blocking lets the thread count idle time and
                    // react to the flags.
                    if (bleInputStream.available() == 0) {  //收取阻塞，没有有效数据暂停线程
                        BrironixUtils.log(null, "ble", "inputstream is null");
                        try {
                            Thread.sleep(40);
                        }
                        catch (Exception e) {

                        }
                        nullInputStream++;
                        // The counter is checked after each 40 ms sleep, so 21 empty polls in a
                        // row (about 840 ms of sleep) trigger a reconnect and the count starts
                        // over.
                        if (nullInputStream > 20) {
                            BrironixUtils.log(null, "ble", nullInputStream + "inputstream is null");
                            // 长时间没有数据时重新连接蓝牙
                            bleSendForUpdateData();
                            nullInputStream = 0;
                        }
                        // 暂停接收期间等待bRun恢复
                        while (bRun == false) {
                        }
                        // Returns to polling, which also rechecks bThread.
                        continue;
                    } else {
                        nullInputStream = 0;
                    }
                } catch (IOException e) {
                    continue;
                }

                try {
                    for (; ; ) {
                        if (bThread == false) {
                            break;
                        }
                        inc_id++;

                        // read blocks until some bytes arrive; bytes is how many were stored in
                        // buffer.
                        bytes = bleInputStream.read(buffer);
                        fmsg += new String(buffer, 0, bytes);
                        for (int i = 0; i < bytes; i++) {
                            // 以'='(0x3D)为包头，收满7个字节为一包
                            if (packbytes == 0) {
                                if (buffer[i] != 0x3D) {
                                    continue;
                                }
                            }
                            // Example: the bytes "=12.345" fill pPac to 7, giving packet
                            // "=12.345", which becomes "12.345" after the replace and "543.21"
                            // after the reverse; it is shown as, say, "5>>>>543.21".
                            pPac[packbytes++] = buffer[i];
                            if (packbytes < 7) {
                                continue;
                            }
                            String packet = new String(pPac, 0, packbytes);

                            // Handled as a no-op by the handler.
                            handler.sendMessage(handler.obtainMessage(GUI_UPDATE_DATA, null));

                            weight = new StringBuilder(packet.replace("=", "")).reverse().toString();
                            weight = inc_id + ">>>>" + weight;
                            handler.sendMessage(handler.obtainMessage(GUI_UPDATE_WEIGHT, null));
                            // Resetting here makes the next byte wait for a new '=' header.
                            packbytes = 0;
                        }
                        // Once the stream is drained, control goes back to the outer polling loop.
                        if (bleInputStream.available() == 0)
                            break;
                    }
                    if (bThread == false)
                        break;
                } catch (IOException e) {
                }
            }
        }
    };

    String address = "";
    /**
     * Built with no looper argument while the activity is constructed, so its cases run on the
     * main thread and may touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case GUI_UPDATE_DATA:
                    break;
                case GUI_UPDATE_WEIGHT:
                    // Shows weight as it is when the message is handled, not as it was when the
                    // message was sent.
                    tv_weight.setText(weight);
                    BrironixUtils.log(null, "ble", weight);
                    break;
                case GUI_CONNECT_BT:
                    // Stored in the field because connectBle, and later bleSendForUpdateData, read
                    // the address from it.
                    address = (String) msg.obj;
                    // connect() blocks, so it runs on a thread of its own
                    new Thread() {
                        @Override
                        public void run() {
                            connectBle();
                            if (_socket == null) {
                                return;
                            }
                            // readThread is started at most once; later connections only lift the
                            // pause by setting bRun.
                            if (bThread == false) {
                                bThread = true;
                                readThread.start();
                            } else {
                                bRun = true;
                            }
                        }
                    }.start();

                    break;
            }
        }
    };

    private void connectBle() {
        //得到蓝牙设备句柄
        _device = _bluetooth.getRemoteDevice(address);

        Log.e(TAG, "------------------------ ：" + _device);
        // 用服务号得到socket
        try {
            // Creates an RFCOMM socket for the Serial Port Profile service UUID in MY_UUID.
            _socket = _device.createRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));
        } catch (IOException e) {
            BrironixUtils.log(null, "ble", "打开蓝牙失败！");
        }
        //连接socket
        final Button btn = (Button) findViewById(R.id.BtnConnect);
        try {
            // connect() blocks until it succeeds or fails, and this method runs off the main
            // thread, so the button text is changed through runOnUiThread.
            _socket.connect();
            BrironixUtils.log(null, "ble", "连接" + _device.getName() + "成功！");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btn.setText("断开");
                }
            });
        } catch (IOException e) {
            try {
                BrironixUtils.log(null, "ble", "连接" + _device.getName() + "失败！");
                _socket.close();
                // A null socket tells the handler's worker thread that the connection failed, so
                // it does not start the reader.
                _socket = null;
            } catch (IOException ee) {
                BrironixUtils.log(null, "ble", "关闭连接" + _device.getName() + "失败！");
            }

            return;
        }

        try {
            // This stream is the one readThread polls and reads.
            bleInputStream = _socket.getInputStream();   //得到蓝牙数据输入流
        } catch (IOException e) {
            BrironixUtils.log(null, "ble", "接收蓝牙数据失败！");
            return;
        }
    }

    /**
     * Each run posts work to the main thread that bumps inc_id, restarts the connection, and
     * reposts mTickThread one second later through mHideHandler, so the cycle repeats every
     * second.
     */
    private class TickThread extends Thread {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BrironixUtils.log(null, "ble", "tickthread开始执行" + inc_id);
                    inc_id++;
                    bleSendForUpdateData();
                    // 1秒后再次执行
                    mHideHandler.postDelayed(mTickThread, 1000);
                }
            });
        }
    }
}
