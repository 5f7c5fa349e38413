/*
 * Bridges a JavaScript web view to Android device features: each jsmethod_ call receives a
 * UZModuleContext, reads its arguments, and either answers through that context or hands it to a
 * helper or activity that answers later. A Bluetooth scale is read through an RFCOMM socket. A
 * background thread splits its byte stream into seven-byte frames and posts weights through a
 * Handler to the context saved by the start call. Device pickers, video capture and another
 * activity report back through onActivityResult, which matches each result to a saved context by
 * request code. The constructor registers an RFID scan receiver, which onClean unregisters, and
 * opens the UHF reader on a background thread, while several calls share state through static
 * fields of WorkingActivity and the helper classes.
 */
package com.dorrobex.moduleExt;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.example.posconsendtest.PrintData;
import com.example.posconsendtest.PrinterHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hoho.android.usbserial.examples.UsbSerialActivity;
import com.hoho.android.usbserial.examples.UsbSerialHelper;
import com.sdk.samples.MyApplication;
import com.sdk.samples.Utils;
import com.sdk.samples.WorkingActivity;
import com.daltavel.scanlable.RFIDHelper;
import com.daltavel.scanlable.UHfData;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptProperty;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.velvobex.usbtesttemp.TemperatureHelper;
import com.renvobex.bluetooth.app.DeviceListActivity;
import com.renvobex.bluetooth.app.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

import net.brironix.utils.BrironixUtils;
import net.brironix.utils.FileHelper;
import net.brironix.utils.ImageFactory;
import net.brironix.utils.QiniuHelper;
import net.brironix.utils.SpeechUtils;
import net.brironix.utils.WEBUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per web view; the constructor stores it in the static
 * WorkingActivity.currentUZModule, so the instance constructed last is the one found there.
 */
public class UZModuleExt extends UZModule {

    /**
     * Construction does more than build the object: it publishes this instance statically, applies
     * the VM policy, registers keyReceiver on the activity (paired with the unregister in onClean)
     * and starts a thread that opens the UHF reader.
     */
    public UZModuleExt(UZWebView webView) {
        super(webView);
        WorkingActivity.currentUZModule = this;
        initPhotoError();
        IntentFilter deviceFilter = new IntentFilter();
        deviceFilter.addAction("com.sdk.samples.rfidscan");
        activity().registerReceiver(keyReceiver, deviceFilter);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Opens the reader on the serial device path devport at 57600 baud; a return
                    // of 0 counts as success, and any other value or an exception counts as
                    // failure. The outcome is posted to mHandler, whose handler takes no action
                    // for either code.
                    if (UHfData.UHfGetData.OpenUHf(devport, 57600) == 0) {
                        mHandler.sendEmptyMessage(MESSAGE_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(MESSAGE_FAIL);
                    }
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(MESSAGE_FAIL);
                }

            }
        }).start();
    }


    /**
     * The context that weight updates, Bluetooth error logs and the printer init use; the start
     * monitor, printer connect and startActivityForResult calls overwrite it, so the most recent
     * of them receives later events.
     */
    private UZModuleContext _moduleContext = null;
    //获取本机蓝牙适配器，使用蓝牙功能的接入点。
    private BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();

    //蓝牙设备连接
    private BluetoothDevice _device = null;
    private BluetoothSocket _socket = null;
    private boolean bluetoothRun = true;
    public static boolean temperatureInitlized = false;
    /**
     * True while a read thread is meant to run; the read loop returns when it turns false, and the
     * start paths check it to decide whether to launch a new thread.
     */
    private boolean bluetoothThread = false;
    /**
     * Latest decoded weight, written by the read thread and read on the handler's thread when
     * GUI_UPDATE_WEIGHT arrives.
     */
    private String bluetoothWeight = "";
    /**
     * Every complete frame, each followed by CRLF, appended in arrival order.
     */
    private String bluetoothSmsg = "";
    /**
     * Every raw chunk read from the socket, appended without framing.
     */
    private String bluetoothFmsg = "";
    /**
     * Taken from _socket by connectBle after a successful connect, replaced on each reconnect and
     * closed by the stop call.
     */
    private InputStream bluetoothInputStream;
    private String DEBUG_TAG_BLE = "ble";

    //thread to read weight data from the Bluetooth socket; each start runs a new one, and it ends
    //once stop clears it or another replaces it
    volatile Thread bluetoothReadThread;
    /**
     * Polls the socket stream and decodes frames: a frame starts at '=' and is complete once seven
     * bytes are collected, and bytes seen before a '=' are dropped. offset and packBuffer live
     * outside the loop, so a frame split across two reads is still joined.
     */
    Runnable bluetoothRead = new Runnable() {
        public void run() {
            byte[] buffer = new byte[1024];
            int len, offset = 0;
            byte[] packBuffer = new byte[1024];
            int count = 0;

            // The identity check ends the loop once stop sets bluetoothReadThread to null or a
            // start call installs a new thread.
            while (bluetoothReadThread == Thread.currentThread()) {
                try {
                    // wait for data, reconnect after too many empty polls
                    if (bluetoothInputStream.available() == 0) {
                        BrironixUtils.log(null, DEBUG_TAG_BLE, "inputstream is null");
                        try {
                            Thread.sleep(40);
                        } catch (Exception e) {
                        }
                        // count tracks consecutive empty polls; 21 in a row, about 21 × 40 ms =
                        // 840 ms without data, triggers bleReset, and a failed reset ends this
                        // thread with both run flags cleared.
                        count++;
                        if (count > 20) {
                            BrironixUtils.log(null, DEBUG_TAG_BLE, "空数据次数：" + count);
                            count = 0;
                            if (!bleReset()) {
                                bluetoothRun = false;
                                bluetoothThread = false;
                                BrironixUtils.log(_moduleContext.getContext(), DEBUG_TAG_BLE, "蓝牙设备连接失败，请重新连接");
                                return;
                            }
                        }
                        continue;
                    }

                    do {
                        // Any data resets the empty-poll counter.
                        count = 0;
                        if (!bluetoothThread)
                            return; // exit read thread

                        //read a frame from the socket
                        len = bluetoothInputStream.read(buffer);

                        // Decodes the chunk with the platform default charset; the frame scan
                        // below works on the raw bytes, not on this string.
                        String smsg = new String(buffer, 0, len);
                        bluetoothFmsg += smsg;

                        for (int n = 0; n < len; n++) {
                            //look for the start character
                            if (offset == 0) {
                                if (buffer[n] == '=') {
                                    packBuffer[offset] = buffer[n];
                                    offset += 1;
                                }
                            } else {
                                packBuffer[offset] = buffer[n];
                                offset += 1;
                                // offset includes the '=', so a frame is the start byte plus six
                                // more.
                                if (offset >= 7) {
                                    smsg = new String(packBuffer, 0, offset);
                                    bluetoothSmsg += smsg;
                                    bluetoothSmsg += "\r\n";

                                    // GUI_UPDATE_DATA is a no-op in the handler; only
                                    // GUI_UPDATE_WEIGHT leads to a callback.
                                    handler.sendMessage(handler.obtainMessage(GUI_UPDATE_DATA, null));

                                    offset = 0;

                                    // Removes every '=' in the frame, then reverses the rest: the
                                    // frame "=50.100" becomes "50.100" and then "001.05".
                                    bluetoothWeight = smsg.replace("=", "");
                                    bluetoothWeight = new StringBuilder(bluetoothWeight).reverse().toString();

                                    handler.sendMessage(handler.obtainMessage(GUI_UPDATE_WEIGHT, null));

                                }
                            }
                        }
                    } while (bluetoothInputStream.available() != 0);
                } catch (IOException ioe) {
                }

            }

        }
    };


    // weight updates and Bluetooth connect requests
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the looper of the thread that constructed this module, so the UpdateData and
            // connectBle calls made here happen there, not on the read thread.
            switch (msg.what) {
                case GUI_UPDATE_DATA: {
                    break;
                }
                case GUI_UPDATE_WEIGHT: {
                    UpdateData(bluetoothWeight);
                    break;
                }
                case GUI_CONNECT_BT: {
                    // The address comes from the device picker result in onActivityResult and is
                    // kept in the static ble_equip_mac, so later start calls reconnect to it
                    // without the picker.
                    ble_equip_mac = (String) msg.obj;
                    boolean r = connectBle();
                    if (r == false) {
                        BrironixUtils.log(_moduleContext.getContext(), DEBUG_TAG_BLE, "连接设备失败，请重试");
                        return;
                    }
                    // Starts a read thread only when none is marked running; a running thread
                    // reads the bluetoothInputStream field afresh on each pass, so it uses the
                    // stream that connectBle just set.
                    if (!bluetoothThread) {
                        bluetoothReadThread = new Thread(bluetoothRead);
                        bluetoothReadThread.start();
                        bluetoothThread = true;
                    }else{
                        bluetoothRun = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };
    private static UZModuleContext rfidModuleContext;

    /**
     * Message codes for handler, posted by the read thread and by onActivityResult.
     */
    protected static final int GUI_UPDATE_DATA = 0x101;
    protected static final int GUI_UPDATE_WEIGHT = 0x102;
    protected static final int GUI_CONNECT_BT = 0x103;

    public static final String TABLE_18000 = "18000-6C";
    public static final String TABLE_SCAN = "Setting";


    /**
     * Sends {"data": weight, "time": Utils.getNow()} to _moduleContext, so a Bluetooth monitor
     * must have been started first to set that context.
     */
    public void UpdateData(String weight) {
        BrironixUtils.log(null, DEBUG_TAG_BLE, weight);
        JSONObject ret = null;
        try {
            ret = new JSONObject();
            ret.put("data", weight);
            ret.put("time", Utils.getNow());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        _moduleContext.success(ret, false);
    }

    /**
     * Returns true only when the socket to ble_equip_mac connects and its input stream is
     * obtained. On connect failure the socket is closed and set to null, which makes a later
     * bleReset return false. A socket that is still connected is closed first.
     */
    private boolean connectBle() {
        if (_socket != null && _socket.isConnected()) {
            try {
                _socket.close();
            } catch (Exception e) {
            }
        }
        _device = _bluetooth.getRemoteDevice(ble_equip_mac);
        Log.e(TAG, "------------------------ ：" + _device);
        try {
            // MY_UUID is the RFCOMM service UUID used for the socket.
            _socket = _device.createRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));
        } catch (IOException e) {
            BrironixUtils.log(null, DEBUG_TAG_BLE, "打开蓝牙失败！");
        }
        try {
            _socket.connect();
            BrironixUtils.log(null, DEBUG_TAG_BLE, "连接" + _device.getName() + "成功！");
        } catch (IOException e) {
            try {
                BrironixUtils.log(null, DEBUG_TAG_BLE, "连接" + _device.getName() + "失败！");
                _socket.close();
                _socket = null;
            } catch (IOException e2) {
                BrironixUtils.log(null, DEBUG_TAG_BLE, "关闭连接" + _device.getName() + "失败！");
            }
            return false;
        }
        try {
            bluetoothInputStream = _socket.getInputStream();
            return true;
        } catch (IOException e) {
            BrironixUtils.log(null, DEBUG_TAG_BLE, "接收蓝牙数据失败！");
            return false;
        }
    }

    /**
     * Reconnects to the saved address, trying connectBle at most twice; with no socket it shows a
     * toast and returns false, which the read thread treats as a lost connection.
     */
    public boolean bleReset() {
        if (_socket == null) {
            Toast.makeText(_moduleContext.getContext(), "请先连接蓝牙秤", Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            BrironixUtils.log(null, DEBUG_TAG_BLE, Utils.getNow() + "ble close and restart");
            boolean r = connectBle();
            // one retry if the first reconnect fails
            if (!r) {
                r = connectBle();
            }
            return r;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Request code that marks the video recorder's result in onActivityResult.
     */
    private final int VIDEO_CAPTURE = 2020040201;
    private static final String TAG = "MainActivity";
    /**
     * True for the direct launch in jsmethod_startActivity, false for the monitor launch in
     * jsmethod_startUsbSerialMonitor.
     */
    public static boolean usbSerialNative = false;

    /**
     * Guards jsmethod_startUsbSerialMonitor so the serial activity is launched once, until
     * jsmethod_closeUsbSerialMonitor clears the flag.
     */
    public static boolean usbSerialInitlized = false;
    private static UsbSerialHelper usbSerial = new UsbSerialHelper();

    /**
     * Gate for the speak queue: a queued text is taken only while this is true, and taking one
     * sets it false.
     */
    public static boolean canSpeak = true;

    private AlertDialog.Builder mAlert;

    private PrinterHelper printerHelper;

    /**
     * Static, so the chosen scale address is shared by every instance for the life of the process;
     * empty means no device has been picked yet.
     */
    private static String ble_equip_mac = "";


    /**
     * Context kept by jsmethod_getCurrentDeviceToken so that a later call to
     * callback_getCurrentDeviceToken can answer it.
     */
    public static UZModuleContext mJsCallback_CurrentDeviceToken = null;

    static final int ACTIVITY_REQUEST_CODE_A = 100;

    /**
     * Sends {"DeviceToken": Token} to the stored context and leaves it registered; nothing is sent
     * when no context is stored or the token is null or empty.
     */
    public static void callback_getCurrentDeviceToken(String Token) {
        if (mJsCallback_CurrentDeviceToken == null) {
            return;
        }
        if (Token == null || Token.length() <= 0) {
            return;
        }
        JSONObject ret = new JSONObject();
        try {
            ret.put("DeviceToken", Token);
        } catch (JSONException e) {
        }
        mJsCallback_CurrentDeviceToken.success(ret, true);
    }

    @UzJavascriptMethod
    public void jsmethod_getCurrentDeviceToken(UZModuleContext moduleContext) {
        // Stores the context first, then tries MyApplication.UpchannelId at once; if that is still
        // empty, nothing is sent now.
        mJsCallback_CurrentDeviceToken = moduleContext;
        callback_getCurrentDeviceToken(MyApplication.UpchannelId);
    }

    public void jsmethod_setAppBadge(UZModuleContext moduleContext) {

    }


    @UzJavascriptMethod
    public void jsmethod_startActivity(UZModuleContext moduleContext){
        // Marks usbSerialNative true before launching, unlike the monitor path, which marks it
        // false.
        Intent intent = new Intent(context(), UsbSerialActivity.class);
        usbSerialNative = true;
        startActivity(intent);
    }

    @UzJavascriptMethod
    public void jsmethod_startBlueToothWeighActivity(UZModuleContext moduleContext){
        Intent intent = new Intent(context(), MainActivity.class);
        startActivity(intent);
    }

    @UzJavascriptMethod
    public void jsmethod_startPrinterActivity(UZModuleContext moduleContext){
        // The caller's context is passed through the static WorkingActivity.currentModuleContext,
        // so only the latest caller is kept.
        WorkingActivity.currentModuleContext = moduleContext;
        Intent intent = new Intent(context(), com.example.posconsendtest.MainActivity.class);
        startActivity(intent);
    }

    @UzJavascriptMethod
    public void jsmethod_startTemperatureActivity(UZModuleContext moduleContext){
        WorkingActivity.currentModuleContext = moduleContext;
        Intent intent = new Intent(context(), com.velvobex.usbtesttemp.MainActivity.class);
        startActivity(intent);
    }

    @UzJavascriptMethod
    public void jsmethod_startTemperatureMonitor(UZModuleContext moduleContext){
        // delay defaults to 200 and takes effect only on the first call, when the helper is
        // created and run; later calls only switch TemperatureHelper.monitor back on, and the stop
        // call switches it off without ending the helper.
        int delaytime = moduleContext.optInt("delay", 200);
        if (temperatureInitlized == false) {
            TemperatureHelper helper = new TemperatureHelper();
            TemperatureHelper.monitor = true;
            TemperatureHelper.delayTime = delaytime;
            helper.Run(moduleContext, activity());
            temperatureInitlized = true;
            WorkingActivity.currentActivity = activity();
        }
        if(TemperatureHelper.monitor == false){
            TemperatureHelper.monitor = true;
        }
    }

    @UzJavascriptMethod
    public void jsmethod_stopTemperatureMonitor(UZModuleContext moduleContext){
        TemperatureHelper.monitor = false;
    }

    @UzJavascriptMethod
    public void jsmethod_startBlueToothMonitor(UZModuleContext moduleContext) {
        // Stores the context that every later weight update is sent to.
        _moduleContext = moduleContext;
        if (!_bluetooth.isEnabled()) {
            BrironixUtils.log(activity(), DEBUG_TAG_BLE, "蓝牙不可用，请确认蓝牙是否打开，并重试");
            return;
        }

        //首先判断是否第一次连接
        if (Utils.stringIsNullOrEmpty(ble_equip_mac)) {
            BrironixUtils.log(activity(), DEBUG_TAG_BLE, "获取蓝牙连接");
            Intent serverIntent = new Intent(activity(), DeviceListActivity.class);
            // The picked address arrives in onActivityResult under
            // REQUEST_WEIGHT_BLUETOOTH_CONNECT_DEVICE and is connected through the handler.
            startActivityForResult(serverIntent, REQUEST_WEIGHT_BLUETOOTH_CONNECT_DEVICE);
        }else{
            // A known address is reconnected at once, closing any connected socket first.
            boolean r = connectBle();
            if(r == false){
                BrironixUtils.log(_moduleContext.getContext(), DEBUG_TAG_BLE, "连接设备失败，请重试");
                return;
            }
            if (bluetoothThread == false) {
                BrironixUtils.log(_moduleContext.getContext(), DEBUG_TAG_BLE, "重新开启蓝牙");
                bluetoothReadThread = new Thread(bluetoothRead);
                bluetoothReadThread.start();
                bluetoothThread = true;
            }else{
                bluetoothRun = true;
            }
        }

    }

    @UzJavascriptMethod
    public void jsmethod_stopBlueToothMonitor(UZModuleContext moduleContext) {

        //首先判断是否第一次连接
        if (Utils.stringIsNullOrEmpty(ble_equip_mac)) {
            BrironixUtils.log(activity(), DEBUG_TAG_BLE, "没有连接过蓝牙设备");
            return;
        }

        // Clearing bluetoothReadThread and bluetoothThread makes the read thread leave its loop at
        // its next check, and closing the socket unblocks a pending read with an IOException.
        // _moduleContext must be set by an earlier start, because the log call here uses it.
        try {
            BrironixUtils.log(_moduleContext.getContext(), DEBUG_TAG_BLE, "关闭蓝牙");
            bluetoothRun = false;
            bluetoothThread = false;
            bluetoothReadThread = null;
            bluetoothInputStream.close();
            if (_socket != null)
                _socket.close();
            _socket = null;
            BrironixUtils.log(null, DEBUG_TAG_BLE, "关闭连接成功");
        } catch (IOException e) {
            e.printStackTrace();
            OutputError(moduleContext, e.getMessage());
        }
    }


    @UzJavascriptMethod
    public void jsmethod_closeUsbSerialMonitor(UZModuleContext moduleContext){
        // Only resets the launch guard, so the next start opens the serial activity again; the
        // monitor flag is left unchanged.
        usbSerialInitlized = false;
        BrironixUtils.log(moduleContext.getContext(), DEBUG_TAG_BLE, "关闭连接成功");
    }

    @UzJavascriptMethod
    public void jsmethod_startUsbSerialMonitor(UZModuleContext moduleContext) {
        // millSeconds defaults to 100 and is written on every call, unlike the temperature delay.
        UsbSerialHelper.millSeconds = moduleContext.optInt("millSeconds", 100);
        // Only the first call, or the first after close, launches UsbSerialActivity; later calls
        // only switch UsbSerialHelper.monitor back on.
        if (!usbSerialInitlized) {
            usbSerialInitlized = true;

            BrironixUtils.log(moduleContext.getContext(), "Test", "start");

            usbSerialNative = false;
            WorkingActivity.currentActivity = activity();
            WorkingActivity.currentModuleContext = moduleContext;
            UsbSerialHelper.monitor = true;


            Intent intent = new Intent(context(), UsbSerialActivity.class);
            startActivity(intent);

            BrironixUtils.log(moduleContext.getContext(), "Test", "end");
        }
        if(UsbSerialHelper.monitor == false){
            UsbSerialHelper.monitor = true;
        }
    }

    @UzJavascriptMethod
    public void jsmethod_stopUsbSerialMonitor(UZModuleContext moduleContext) {
        UsbSerialHelper.monitor = false;
    }

    @UzJavascriptMethod
    public void jsmethod_startRFIDActivity(final UZModuleContext moduleContext){
        Intent intent = new Intent(context(), com.daltavel.scanlable.MainActivity.class);
        startActivity(intent);
    }

    @UzJavascriptMethod
    public void jsmethod_rfidSetting(UZModuleContext moduleContext){
        // Each absent setting arrives as -9999 and is passed on unchanged to RFIDHelper.setting.
        int Band = moduleContext.optInt("band", -9999);
        int minFre = moduleContext.optInt("minFre", -9999);
        int maxFre = moduleContext.optInt("maxFre", -9999);
        int power  = moduleContext.optInt("power", -9999);
        RFIDHelper.setting(moduleContext, Band, minFre, maxFre, power);
    }

    @UzJavascriptMethod
    public void jsmethod_rfidReadData(UZModuleContext moduleContext){
        String fwEpc = moduleContext.optString("epc");
        RFIDHelper.read(moduleContext, fwEpc);
    }

    @UzJavascriptMethod
    public void jsmethod_rfidWriteData(UZModuleContext moduleContext){
        String fwEpc = moduleContext.optString("epc");
        String newEpc = moduleContext.optString("newEpc");
        // newEpc must be exactly 8 characters and is then prefixed with "1000", so "ABCD1234" is
        // written as "1000ABCD1234"; any other length is reported through OutputError without
        // touching the reader.
        if(newEpc.length() != 8){
            OutputError(moduleContext, "长度不符合标准");
        }else{
            RFIDHelper.write(moduleContext, fwEpc, "1000" + newEpc);
        }
    }


    @UzJavascriptMethod
    public void jsmethod_startRFIDMonitor(final UZModuleContext moduleContext){
        // Uses the caller's context directly, while scan broadcasts reuse the context stored by
        // jsmethod_initRFIDModule.
        RFIDHelper.run(moduleContext, activity(), 0,0);
    }

    @UzJavascriptMethod
    public void jsmethod_initRFIDModule(final UZModuleContext moduleContext){
        // Stores the context that keyReceiver passes to RFIDHelper.run on each scan broadcast.
        mJsCallback = moduleContext;
    }

    @UzJavascriptProperty
    public String jsget_customContentString() {
      // Reads the "result" extra from the launch intent of WorkingActivity.currentActivity, so a
      // call that sets that field, such as speak or a monitor start, must come first.
      return WorkingActivity.currentActivity.getIntent().getStringExtra("result");
    }

    @UzJavascriptProperty
    public String jsget_version() {
        return android.os.Build.VERSION.RELEASE;
    }

    @UzJavascriptProperty
    public String jsget_model() {
        return android.os.Build.MODEL;
    }


    public void initPhotoError() {
        // On API 24 and later, installs a VmPolicy built from a new builder, which replaces the
        // process's current VM policy.
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
    }

    @UzJavascriptMethod
    public void jsmethod_printerConnect(UZModuleContext moduleContext){
        _moduleContext = moduleContext;
        // Opens the device picker only while no printer is connected; onActivityResult then
        // creates printerHelper, so repeat calls do nothing.
        if(printerHelper == null){
            Intent serverIntent = new Intent(activity(), DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_PRINTER_BLUETOOTH_CONNECT_DEVICE);
        }
    }

    @UzJavascriptMethod
    public void jsmethod_printContent(UZModuleContext moduleContext){
        // printContent is a JSON string that Gson maps onto PrintData. A missing printer, or any
        // parse or send exception, is reported through OutputError, and this method sends nothing
        // back on success.
        String content = moduleContext.optString("printContent");
        if(printerHelper == null){
            OutputError(moduleContext, "请先连接打印机");
            return;
        }

        try{
            Gson gson = new Gson();
            Type typeOfPrinterContent = new TypeToken<PrintData>(){}.getType();
            PrintData printData = gson.fromJson(content, typeOfPrinterContent);
            printerHelper.sendble(printData);
            return;
        }catch(Exception e){
            OutputError(moduleContext, "printContent解析错误");
            return;
        }
    }


    /**
     * Texts waiting to be spoken, in call order; every access is synchronized on the list itself.
     */
    private LinkedList speakList = new LinkedList();
    //语音阅读
    @UzJavascriptMethod
    public void jsmethod_speak(UZModuleContext moduleContext){
        WorkingActivity.currentActivity = activity();
        String text = moduleContext.optString("text");
        synchronized (speakList) {
            speakList.addLast(text);
        }

        // Each call starts its own thread, which polls every 100 ms and claims a text under the
        // lock only while canSpeak is true; it speaks the oldest queued text, not necessarily its
        // own, and ends after one.
        new Thread() {
            public void run() {
                Object next;
                while (true) {
                    synchronized (speakList) {
                        if (canSpeak && speakList.size() != 0) {
                            canSpeak = false;
                            next = speakList.removeFirst();
                            break;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }
                }
                new SpeechUtils().Speak(next.toString());
            }
        }.start();
    }


    private ClipboardManager myClipboard = null;

    @UzJavascriptMethod
    public void jsmethod_writeToPasteboard(UZModuleContext moduleContext){

        // The clipboard service is fetched once and then reused.
        if(myClipboard == null){
            myClipboard = (ClipboardManager)moduleContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        }
        String myText = moduleContext.optString("text");
        ClipData myClip = ClipData.newPlainText("text", myText);
        myClipboard.setPrimaryClip(myClip);
        moduleContext.success(new JSONObject(), false);
    }

    @UzJavascriptMethod
    public void jsmethod_openWithBrowser(UZModuleContext moduleContext){
        // The url is parsed as it stands, and the ACTION_VIEW intent opens whichever app handles
        // that URI.
        String url = moduleContext.optString("url");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }


    @UzJavascriptMethod
    public void jsmethod_startActivityForResult(final UZModuleContext moduleContext) {
        // Starts no activity itself: it shows a toast and stores the context as both
        // _moduleContext and mJsCallback, the context used by scan broadcasts and by the
        // ACTIVITY_REQUEST_CODE_A result.
        this._moduleContext = moduleContext;
        Toast.makeText(moduleContext.getContext(), "start scan", Toast.LENGTH_SHORT).show();
        mJsCallback = moduleContext;
    }

    private UZModuleContext mJsCallback;
    /**
     * Context waiting for the video recorder result; it is cleared once a result has been
     * delivered.
     */
    private UZModuleContext mVideoCallback;

    @UzJavascriptMethod
    public void jsmethod_vibrate(UZModuleContext moduleContext) {
        // The Vibrator is fetched once and reused; a SecurityException from fetching or vibrating
        // is ignored, and the caller gets no callback either way.
        try {
            if (mVibrator == null) {
				/*mVibrator object if not get 'android.permission.VIBRATE',
				 will throw 'java.lang.SecurityException'*/
                mVibrator = (Vibrator) context()
                        .getSystemService(Context.VIBRATOR_SERVICE);
            }
            long milliseconds = moduleContext.optLong("milliseconds");
            mVibrator.vibrate(milliseconds);
        } catch (SecurityException e) {

        }
    }

    private Vibrator mVibrator;

    @UzJavascriptMethod
    public void jsmethod_stopVibrate(UZModuleContext moduleContext) {
        // Drops the Vibrator after cancel, so the next vibrate call fetches it again.
        if (mVibrator == null) {
            return;
        }
        try {
            mVibrator.cancel();
            mVibrator = null;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @UzJavascriptMethod
    public void jsmethod_ajax(UZModuleContext moduleContext) {
        BrironixUtils.log(moduleContext.getContext(), "Test", "开始ajax请求");
        // WEBUtils.ajax handles the whole request, both arguments and reply, with this context.
        WEBUtils.ajax(moduleContext);
    }

    @UzJavascriptMethod
    public void jsmethod_recordVideo(UZModuleContext moduleContext) {
        mVideoCallback = moduleContext;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Quality 1 asks for high quality, and the size limit is 1024 × 1024 × 100 = 104,857,600
        // bytes; the result comes back in onActivityResult under VIDEO_CAPTURE.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024 * 100L);
        // 限制时长
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);

        startActivityForResult(intent, VIDEO_CAPTURE);
    }

    @UzJavascriptMethod
    public void jsmethod_uploadVideoToQiniu(UZModuleContext moduleContext){
        String video_path = moduleContext.optString("path");
        String sessionId = moduleContext.optString("sessionId");
        String appId = moduleContext.optString("appId");


        // needProgress stays 0 if reading it throws.
        int isNeedProgress = 0;
        try{
            isNeedProgress = moduleContext.optInt("needProgress");
        }catch(Exception e){

        }

        QiniuHelper qiniuUpload = new QiniuHelper();
        qiniuUpload.upload(moduleContext, video_path, 2, 2, isNeedProgress);
    }

    @UzJavascriptMethod
    public void jsmethod_uploadAssetImage(UZModuleContext moduleContext) {
        String images_path = moduleContext.optString("path");
        String sessionId = moduleContext.optString("sessionId");
        String appId = moduleContext.optString("appId");

        String upload_mode = "split_upload";
        if (upload_mode == "split_upload") {
            // The file at path is passed as is; resizing and Base64 encoding happen only in the
            // other branch.
            WEBUtils.uploadFile(moduleContext, images_path);
        } else {
            ImageFactory imageFactory = new ImageFactory();
            //压缩图片尺寸
            Bitmap bitmap = imageFactory.ratio(images_path, 740, 1000);

            String base64_str = Utils.BitmapToBase64(bitmap);
            Long start = System.currentTimeMillis();
            WEBUtils.uploadImage(moduleContext, base64_str, "", appId, sessionId);
        }
    }


    @UzJavascriptMethod
    public void jsmethod_readFile(UZModuleContext moduleContext) {
        Long start = System.currentTimeMillis();

        String result = "";
        String path = moduleContext.optString("path");
        String type = moduleContext.optString("type");

        // Only type "base64" reads the file: its whole content, in a buffer sized by
        // file.length(), is Base64 encoded. Any other type, or any exception along the way, gives
        // an empty result, and the reply also carries the elapsed time as a string such as "12毫秒".
        if (type.equals("base64")) {
            try {
                Utils.IsPic(path);

                File file = new File(path);
                FileInputStream fs = new FileInputStream(file);
                byte[] buffer = new byte[(int) file.length()];
                try {
                    fs.read(buffer);
                } finally {
                    fs.close();
                }
                result = Base64.encodeToString(buffer, Base64.DEFAULT);

            } catch (Exception e) {
                result = "";
            }

        } else {
            result = "";
        }

        long end = System.currentTimeMillis();
        long timeCost = end - start;
        JSONObject ret = new JSONObject();
        try {
            ret.put("result", result);
            ret.put("timecost", timeCost + "毫秒");
        } catch (JSONException e) {
        }
        moduleContext.success(ret, true);
    }


    @UzJavascriptMethod
    public void jsmethod_getCurrentAppVersion(UZModuleContext moduleContext) {
        PackageInfo info = null;
        // If the package lookup fails, the reply carries this default instead of an error.
        String appVersion = "未知版本";
        try {
            info = moduleContext.getContext().getPackageManager()
                    .getPackageInfo(
                            moduleContext.getContext().getPackageName(),
                            0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        JSONObject ret = new JSONObject();
        try {
            ret.put("appVersion", appVersion);
        } catch (JSONException e) {
        }

        moduleContext.success(ret, true);
    }

    @UzJavascriptMethod
    public void jsmethod_installApp(UZModuleContext moduleContext) {
        String apkPath = moduleContext.optString("appUrl");
        Intent i = new Intent(Intent.ACTION_VIEW);
        // appUrl is parsed as a URI and offered to a viewer with the APK MIME type, started from
        // the caller's context.
        i.setDataAndType(Uri.parse(apkPath), "application/vnd.android.package-archive");
        moduleContext.getContext().startActivity(i);
    }


    @UzJavascriptMethod
    public void jsmethod_requestPermission(UZModuleContext moduleContext) {
        //权限标准描述
        String[] PermissionStringArr = {
                "android.permission.RECORD_AUDIO",                      //RECORD_AUDIO录音
                "android.permission.GET_ACCOUNTS",                      //获取帐户管理
                "android.permission.CALL_PHONE",                        //dialing phone
                "android.permission.CAMERA",                            //camera
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };

        //如果活动未激活，则无法请求权限
        Activity activity = WorkingActivity.currentActivity;
        if (activity == null) {
            return;
        }
        //如果系统版本小于Android M，则默认已经取得了所有权限
        if (Build.VERSION.SDK_INT < 23) {
            moduleContext.success(new JSONObject(), false);
            return;
        }

        //将moduleConext置为全局，以便在活动的回调方法中使用其回调函数
        WorkingActivity.currentModuleContext = moduleContext;

        //先记录用户传过来的权限参数
        String permissionRequestStr = moduleContext.optString("Permissions");
        // Permissions is a comma-separated list, for example
        // "android.permission.CAMERA,android.permission.RECORD_AUDIO". Each entry not yet granted
        // is collected, and an entry whose check throws is logged and skipped.
        String[] ActivityRequestPermissionStringArr = permissionRequestStr.split(",");
        ArrayList<String> paramList = new ArrayList<String>();
        for (int i = 0; i < ActivityRequestPermissionStringArr.length; i++) {
            String permission = ActivityRequestPermissionStringArr[i];
            try {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    paramList.add(permission);
                }
            } catch (Exception ex) {
                Log.e("ERROR", ex.getMessage());                //该权限如果不存在，会报错
            }
        }

        // With nothing left to ask, the call succeeds at once; otherwise the missing permissions
        // are requested with request code 100, and this method sends no reply.
        if (paramList.size() == 0) {
            moduleContext.success(new JSONObject(), false);
        } else {
            String[] paramArr = new String[paramList.size()];
            paramArr = paramList.toArray(paramArr);
            activity.requestPermissions(paramArr, 100);
        }
    }

    /**
     * Request codes for the two device-picker launches, which onActivityResult tells apart.
     */
    private static final int REQUEST_WEIGHT_BLUETOOTH_CONNECT_DEVICE = 11000;
    private static final int REQUEST_PRINTER_BLUETOOTH_CONNECT_DEVICE = 11001;
    private static final String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_PRINTER_BLUETOOTH_CONNECT_DEVICE && resultCode == Activity.RESULT_OK){
            Bundle bundle = data.getExtras();
            // 取得device地址
            String address = bundle.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            BrironixUtils.log(_moduleContext.getContext(), DEBUG_TAG_BLE, "设备地址：" + address);
            // printerHelper is created only here, and jsmethod_printContent checks for it before
            // sending.
            printerHelper = new PrinterHelper();
            printerHelper.init(_moduleContext, activity(), address);
        }
        if (requestCode == REQUEST_WEIGHT_BLUETOOTH_CONNECT_DEVICE && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            // 取得device地址
            String address = bundle.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            Log.e(TAG, "======================== ：" + address);
            // The connect is deferred to handler, whose GUI_CONNECT_BT case stores the address,
            // connects and starts the read thread.
            handler.sendMessage(handler.obtainMessage(GUI_CONNECT_BT, address));
        }

        if (resultCode == Activity.RESULT_OK && requestCode == VIDEO_CAPTURE) {
            Uri uri = data.getData();
            try {
                JSONObject recordVideoResult = new JSONObject();

                // The content URI is resolved to a file path, which is returned with its duration
                // and an empty base64Data; the context is then cleared, so the result is delivered
                // once.
                String realPath = FileHelper.getFilePath(mVideoCallback.getContext(),
                        uri, MediaStore.Video.Media.DATA);
                recordVideoResult.put("data", realPath);
                recordVideoResult.put("base64Data", "");
                recordVideoResult.put("duration", FileHelper.getLocalVideoDuration(realPath));
                mVideoCallback.success(recordVideoResult, true);
                mVideoCallback = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_A) {
            // The result extra must be a JSON object string. It is delivered to mJsCallback, which
            // is then cleared, so scan broadcasts are ignored until initRFIDModule or
            // startActivityForResult stores a context again.
            String results = data.getStringExtra("result");
            if (results != null && mJsCallback != null) {
                try {
                    JSONObject result = new JSONObject(results);
                    mJsCallback.success(result, true);
                    mJsCallback = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    protected void onClean() {
        // Drops the alert builder and both stored callbacks, then unregisters keyReceiver, pairing
        // the register in the constructor.
        if (mAlert != null) {
            mAlert = null;
        }
        if (mJsCallback != null) {
            mJsCallback = null;
        }

        if (mJsCallback_CurrentDeviceToken != null) {
            mJsCallback_CurrentDeviceToken = null;
        }
        activity().unregisterReceiver(keyReceiver);
    }

    /**
     * Reports a failure as {"Msg": message} through the context's error channel.
     */
    protected void OutputError(UZModuleContext moduleContext, String message) {

        JSONObject ret = null;
        try {
            ret = new JSONObject();
            ret.put("Msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.error(ret, false);
    }

    //region RFIDModule

    public static final String EXTRA_MODE = "mode";

    /**
     * Message codes for mHandler and the serial device path used by the UHF open; instance
     * initializers run before the constructor body, so these are set before its thread starts.
     */
    private int MESSAGE_SUCCESS = 0;
    private int MESSAGE_FAIL = 1;
    private String devport = "/dev/ttyMT1";


    // 广播接收者
    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        // Each scan broadcast runs RFIDHelper.run with the stored mJsCallback; without one, the
        // broadcast is only logged.
        public void onReceive(Context context, Intent intent) {
            if(mJsCallback == null){
                BrironixUtils.log(context(), "Test", "rfid_module未初始化");
                return;
            }
            BrironixUtils.log(context(), "Test", "收到回调");
            RFIDHelper.run(mJsCallback, activity(), 0,0);
        }

    };

    /**
     * Built during field initialization, before the constructor body, so the UHF open thread can
     * post to it; it takes no action for either code.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_SUCCESS) {
            } else if (msg.what == MESSAGE_FAIL) {
            }
        }

    };

    //endregion

}
