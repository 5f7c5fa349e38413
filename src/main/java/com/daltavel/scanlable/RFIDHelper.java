/*
 * Drives a UHF RFID reader and reports to a UZModule script bridge. run stores the module context
 * and activity, builds a Handler and the sound pool on its first call, then calls Scan. Scan
 * toggles a Timer whose task runs an 18000-6C inventory through UHfData every few milliseconds and
 * posts a message. The Handler serialises UHfData.lsTagList with Gson and pushes it to the stored
 * context, playing a sound when UHfData.mIsNew is set. read, write and setting are one-shot calls
 * that answer through the context they receive, and all scan state is static and shared, so run
 * must come before any Scan, key toggle or cancelScan.
 */
package com.daltavel.scanlable;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import cn.pda.serialport.Tools;

import com.google.gson.Gson;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.brironix.utils.BrironixUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RFIDHelper {
    /**
     * Set on the first run and never reset, so later runs reuse the first Handler, which still
     * reports to whatever context the latest run stored.
     */
    private static boolean initialized = false;
    public static final String EXTRA_MODE = "mode";
    private static final int MODE_18000 = 1;
    private static String mode;
    public static final String TABLE_18000 = "18000-6C";
    public static final String TABLE_SCAN = "Setting";
    static int AntIndex = 0;
    private static Handler mHandler;
    private static List<UHfData.InventoryTagMap> data;
    /**
     * Time of the last accepted or repeated key-down, used by the key receiver's 500 ms debounce.
     */
    private static long startTime = 0;
    static int TidFlag = 0;
    static int selectedEd = 0;
    /** * 扫描间隔(ms) */
    private static final int SCAN_INTERVAL = 5;
    /**
     * A non-null timer means a scan is running; Scan uses this to decide whether to start or stop.
     */
    private static Timer timer;
    /**
     * While true the Handler drops update messages, so a message queued just before stopping never
     * reaches the script.
     */
    private static boolean isCanceled = true;
    private static Activity activity;
    private static UZModuleContext uzModuleContext;
    /**
     * Gson turns this into the JSON pushed on every tick, with count and list; map stays null, and
     * Gson leaves null fields out by default.
     */
    static class RFIDInfo{
        public int count;
        public List<UHfData.InventoryTagMap> list;
        public Map<String,Object> map=null;

        public Map<String, Object> getMap() {
            return map;
        }

        public void setMap(Map<String, Object> map) {
            this.map = map;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<UHfData.InventoryTagMap> getList() {
            return list;
        }

        public void setList(List<UHfData.InventoryTagMap> list) {
            this.list = list;
        }
    }

    private static String devport = "/dev/ttyMT1";


    private static final int MSG_UPDATE_LISTVIEW = 0;
    private static int MESSAGE_SUCCESS = 0;
    private static int MESSAGE_FAIL = 1;

    /**
     * True once the key has been released; a new toggle needs a key-down that follows a release.
     */
    private static boolean keyUpFalg = true;
    /**
     * Trace: a key-down 600 ms after startTime toggles and sets startTime. Repeated key-downs
     * while held at 100 ms only move startTime to 100. After release, a press at 400 ms gives 300
     * ms, which is under 500, so it only moves startTime again.
     */
    private static BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int keyCode = intent.getIntExtra("keyCode", 0);
            // A code of 0 means the "keyCode" extra is absent, so the lower-case "keycode" extra
            // is tried.
            if (keyCode == 0) {
                keyCode = intent.getIntExtra("keycode", 0);
            }
            boolean keyDown = intent.getBooleanExtra("keydown", false);
            if (keyUpFalg && keyDown && ((System.currentTimeMillis() - startTime) > 500)) {
                keyUpFalg = false;
                startTime = System.currentTimeMillis();
                switch (keyCode) {
                    // Only key code 133 toggles scanning; other codes still consume the press.
                    case 133:
                        Scan();
                        break;
                    default:
                        break;
                }
            } else {
                if (keyDown) {
                    startTime = System.currentTimeMillis();
                } else {
                    keyUpFalg = true;
                }
            }
        }
    };
    /**
     * Clears the shared tag list and index map, then listens for the reader's function-key
     * broadcast. It must be paired with pause, since Android throws when unregistering a receiver
     * that is not registered.
     */
    private static void resume() {
        UHfData.lsTagList.clear();
        UHfData.dtIndexMap.clear();
        // 注册接收广播
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("android.rfid.FUN_KEY");
        activity.registerReceiver(keyReceiver, iFilter);
    }

    /**
     * Calls cancelScan, which uses mHandler, so this needs run to have been called already.
     */
    private static void pause() {
        cancelScan();
        activity.unregisterReceiver(keyReceiver);
    }

    /**
     * -9999 in an argument means take the reader's current value instead. The power byte, either
     * read back or cast from Power (30 gives 30), goes to SetRfPower, and a return of 0 reports
     * success true.
     */
    public static void setting(UZModuleContext moduleContext,int Band, int MinFre, int MaxFre, int Power) {
        byte btMinFre = 0; byte btMaxFre = 0; byte btPower = 0;
        boolean bSuccess = true;
        if (-9999 == Band) {
            UHfData.UHfGetData.getUhfBand();
        }
        if (-9999 == MinFre) {
            btMinFre = UHfData.UHfGetData.getUhfMinFre()[0];
        }
        if (-9999 == MaxFre) {
            btMaxFre = UHfData.UHfGetData.getUhfMaxFre()[0];
        }
        if (-9999 == Power) {
            btPower = UHfData.UHfGetData.getUhfdBm()[0];
        } else {
            btPower = (byte) Power;
        }
        int lRet = UHfData.UHfGetData.SetRfPower(btPower);
        if (lRet != 0) {
            bSuccess = false;
        } else {
            bSuccess = true;
        }
        JSONObject retRet = null;
        try{
            retRet = new JSONObject();
            retRet.put("success",bSuccess);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(retRet,false);
    }

    /**
     * Writes hexData to the tag whose EPC hex string is epc, using bank byte 1, word pointer 1, a
     * fixed count of 3 as the first argument, and the password bytes "00000000".
     */
    public static void write(UZModuleContext moduleContext,String epc ,String hexData) {
        try {
            int lRet = -1;
            byte[] wordPtr = Tools.intToByte(1);

            String wordCntStr = 3 + "";

            // The length argument counts 16-bit words at four hex digits each, so "0011AABB" gives
            // 2. Any exception is reported as success=false.
            lRet = UHfData.UHfGetData.Write6c((byte) Integer.valueOf(wordCntStr).intValue(), (byte) (epc.length() / 4), UHfData.UHfGetData.hexStringToBytes(epc), (byte) 1, wordPtr,
                    UHfData.UHfGetData.hexStringToBytes(hexData), UHfData.UHfGetData.hexStringToBytes("00000000"));

            JSONObject retRet = null;
            boolean success = lRet == 0;
            try{
                retRet = new JSONObject();
                retRet.put("success",success);
            }catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(retRet,false);
            // The sound plays after the reply whatever lRet was.
            Util.play(1, 0);
        } catch (Exception e) {
            try{
                moduleContext.success(new JSONObject().put("success",false),false);
            }catch (JSONException e1) {
            }
        }
    }
    /**
     * Reads from the tag matched by epc with the same bank, pointer and password as write. It
     * replies with data on a return of 0, and otherwise, or on any exception, with an error
     * carrying Msg.
     */
    public static void read(UZModuleContext uzModuleContext,String epc) {
        int lRet = -1;

        try {
            byte[] wordPtr = Tools.intToByte(1);
            String mWordCnt = 3 + "";
            // Same word count as write: the length of epc divided by 4, so 8 hex digits give 2
            // words.
            String mLen = (epc.length() / 4) + "";
            lRet = UHfData.UHfGetData.Read6C((byte) Integer.valueOf(mLen).intValue(), UHfData.UHfGetData.hexStringToBytes(epc), (byte) 1, wordPtr, Byte.valueOf(mWordCnt).byteValue(),
                    UHfData.UHfGetData.hexStringToBytes("00000000"));
            // The hex is built before lRet is checked. A count of 3 gives 3 * 2 = 6 bytes, which
            // is 12 hex digits.
            String read = UHfData.UHfGetData.bytesToHexString(UHfData.UHfGetData.getRead6Cdata(), 0, Byte.valueOf(mWordCnt).byteValue() * 2).toUpperCase();
            JSONObject retRet = null;
            if(lRet == 0){
                try{
                    retRet = new JSONObject();
                    retRet.put("data",read.toUpperCase());
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                uzModuleContext.success(retRet,false);
                Util.play(1, 0);
            }else{
                try{
                    retRet = new JSONObject();
                    retRet.put("Msg","读取数据失败");
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                uzModuleContext.error(retRet,false);
            }

        } catch (Exception e) {
            try{
                uzModuleContext.error(new JSONObject().put("Msg","读取数据失败"),false);
            }catch (JSONException e1) {
            }
        }
    }

    /**
     * Each call updates the context and the inventory flags, then toggles scanning, so a second
     * call stops a running scan.
     */
    public static void run(UZModuleContext moduleContext,Activity ctx,int tidFlag, int selectedEd) {
        uzModuleContext=moduleContext;
        activity = ctx;
        TidFlag = tidFlag;
        RFIDHelper.selectedEd = selectedEd;
        if(!initialized) {
            initialized = true;
            try {
                // The no-argument Handler binds to the calling thread's Looper, so run must be
                // called on a Looper thread such as the UI thread. Timer-thread messages are then
                // handled there.
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (isCanceled) {
                            return;
                        }
                        switch (msg.what) {
                            case MSG_UPDATE_LISTVIEW:
                                // Holds the shared list itself, not a copy, so the count and list
                                // match the state when the message is handled.
                                data = UHfData.lsTagList;
                                int count = 0;
                                if (data != null) {
                                    count = data.size();
                                }
                                JSONObject retRet = null;
                                try{
                                    RFIDInfo rfidInfo = new RFIDInfo();
                                    rfidInfo.setCount(count);
                                    rfidInfo.setList(data);
                                    Gson gson = new Gson();
                                    retRet = new JSONObject(gson.toJson(rfidInfo));
                                }catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                uzModuleContext.success(retRet,false);
                                // The sound runs on its own thread so the Handler is not blocked.
                                // Clearing mIsNew means one sound for each time the flag is set.
                                if (UHfData.mIsNew) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!Util.soundfinished) {
                                                Util.play(1, 0);
                                            }
                                        }
                                    }).start();
                                    UHfData.mIsNew = false;
                                }

                                break;
                        }
                        super.handleMessage(msg);
                    }
                };
            } catch (Exception e) {
            }
            Util.initSoundPool(moduleContext.getContext());
        }
        Scan();
    }

    /**
     * Set while an inventory call runs; a tick that finds it set returns at once instead of
     * starting another.
     */
    private static boolean Scanflag =false;
    /** * 扫描 */
    private static void Scan() {
        try {
            if (timer == null) {
                BrironixUtils.log(uzModuleContext.getContext(),"Test","开启扫描");
                //开启定时任务，不断地扫描
                UHfData.lsTagList.clear();
                UHfData.dtIndexMap.clear();
                AntIndex = 0;
                isCanceled = false;
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(Scanflag){
                            return ;
                        }
                        Scanflag = true;
                        UHfData.Inventory_6c(selectedEd,TidFlag);
                        //读取标签数据
                        mHandler.removeMessages(MSG_UPDATE_LISTVIEW);
                        mHandler.sendEmptyMessage(MSG_UPDATE_LISTVIEW);
                        Scanflag = false;
                    }
                }, 0, SCAN_INTERVAL);
            } else {
                BrironixUtils.log(uzModuleContext.getContext(),"Test","关闭扫描");
                //停止
                isCanceled = true;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unlike Scan's stop branch, this also drops queued messages. It clears the tag list only when
     * a timer was running.
     */
    private static void cancelScan() {
        isCanceled = true;
        mHandler.removeMessages(MSG_UPDATE_LISTVIEW);
        if (timer != null) {
            timer.cancel();
            timer = null;
            UHfData.lsTagList.clear();
            UHfData.dtIndexMap.clear();
        }
    }
}
