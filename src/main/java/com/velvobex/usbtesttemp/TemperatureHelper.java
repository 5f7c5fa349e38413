/*
 * Polls two temperature probes through the bound IInOutEasyService and reports each reading set as
 * JSON through a UZModuleContext success callback, with no views involved. Run stores the callback
 * context, the Context used for binding and the Activity whose UI thread runs each tick, then
 * binds the service and posts the first tick. The tick reposts itself at delayTime while the proxy
 * is connected and at 1000 ms while it is not. It rebinds when a call fails or no probe is found.
 * The static monitor flag pauses reporting without stopping the schedule.
 */
package com.velvobex.usbtesttemp;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.velvobex.hideasyinout.IInOutEasyService;

import java.text.DecimalFormat;

import net.brironix.model.Temperatures;
import net.brironix.utils.BrironixUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureHelper {

    private IInOutEasyService mInOutEasyService;

    Intent mKMIntent;

    private static final String PACK_NAME = "com.velvobex.hideasyinout";
    private static final String ACTION = "com.velvobex.hideasyinout.InOutEasyService";

    // Reading at or below this value means the sensor module is missing
    private static final int ERR_NO_MODULE = -32767;

    private TickThread mTickThread;
    private Context context;

    /**
     * Handler() takes the Looper of the constructing thread, so a TemperatureHelper must be built
     * on a thread that has one; ticks are posted there and then moved to the activity's UI thread.
     */
    private final Handler mHideHandler = new Handler();
    private Activity activity;

    /**
     * Static and shared by all instances, and read on every normal repost, so a change applies
     * from the next scheduled tick. The 1000 ms waits ignore it.
     */
    public static int delayTime = 200;
    /**
     * Setting this to false pauses the reports. The tick keeps its schedule, so setting it back
     * to true resumes them.
     */
    public static boolean monitor = true;

    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mInOutEasyService = IInOutEasyService.Stub.asInterface(service);
            // Logging here uses the Context stored by Run.
            BrironixUtils.log(context,"Test", "基础服务连接成功");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mInOutEasyService = null;
        }
    };

    private boolean mEnable = true;


    /**
     * Must be called before any tick runs, because the tick uses context, activity and the static
     * uzModuleContext. The first tick comes delayTime ms later, 200 by default.
     */
    public void Run(UZModuleContext uzModuleContext, Activity activity) {
        TemperatureHelper.uzModuleContext = uzModuleContext;
        context = uzModuleContext.getContext();
        this.activity = activity;

        mKMIntent = new Intent();
        mKMIntent.setAction(ACTION);
        mKMIntent.setPackage(PACK_NAME);
        context.bindService(mKMIntent, mServiceConnection, Service.BIND_AUTO_CREATE);
        mTickThread = new TickThread();
        mHideHandler.postDelayed(mTickThread, delayTime);
    }

    /**
     * Static, so the most recent Run call decides where every instance's ticks report.
     */
    private static UZModuleContext uzModuleContext;


    /**
     * Only posted to mHideHandler, never started. Its body always hops to the activity's UI
     * thread.
     */
    private class TickThread extends Thread {
        @Override
        public void run() {
            BrironixUtils.log(null,"Test", "进程执行");
            TemperatureHelper.this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Paused: keep the schedule alive without calling the service or reporting.
                    if (!monitor) {
                        mHideHandler.postDelayed(mTickThread, delayTime);
                        return;
                    }
                    // A fresh holder on each tick, so an absent probe never carries over an
                    // earlier tick's reading.
                    Temperatures temperatures = new Temperatures();
                    BrironixUtils.log(null,"Test", "线程开始执行");
                    if (mInOutEasyService != null) {
                        try {
                            int result;
                            DecimalFormat df = new DecimalFormat("0.0");
                            result = mInOutEasyService.GetTemp1();
                            if (result <= ERR_NO_MODULE) {
                                // -1 is only logged as no permission; other values are logged as
                                // not installed. 0 and -2 rebind. 0 then waits 1000 ms and returns
                                // without reporting, while -2 goes on to probe 2 and still
                                // reports.
                                int count = mInOutEasyService.GetTempCount();
                                if (count == -1) {
                                    BrironixUtils.log(context,"Test", "温度探针无权限");
                                } else {
                                    BrironixUtils.log(context,"Test", "温度探针未安装");
                                    if (count == 0 || count == -2) {
                                        context.unbindService(mServiceConnection);

                                        mKMIntent.setAction(ACTION);
                                        mKMIntent.setPackage(PACK_NAME);
                                        context.bindService(mKMIntent, mServiceConnection, Service.BIND_AUTO_CREATE);
                                        Log.d("Test", "InOutEasyService Service Start");

                                        if (count == 0) {
                                            mHideHandler.postDelayed(mTickThread, 1000);
                                            return;
                                        }
                                    }
                                }
                            } else {
                                BrironixUtils.log(null,"Test","温度1: " + df.format(result * 1.0f / 100.0f) + "℃");
                                // Stored as formatted degrees: raw 2356 becomes "23.6".
                                temperatures.setTemperature1(df.format(result * 1.0f / 100.0f));
                            }
                            result = mInOutEasyService.GetTemp2();
                            if (result <= ERR_NO_MODULE) {
                                BrironixUtils.log(null,"Test", "温度2，未安装");
                            } else {
                                BrironixUtils.log(null,"Test","温度2: " + df.format(result * 1.0f / 100.0f) + "℃");
                                temperatures.setTemperature2(df.format(result * 1.0f / 100.0f));

                            }
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject();
                                jsonObject.put("temperature1",temperatures.getTemperature1());
                                jsonObject.put("temperature2",temperatures.getTemperature2());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Reached on every completed tick, including when neither probe set a
                            // value.
                            uzModuleContext.success(jsonObject,false);
                        } catch (Exception e) {
                            // A failed call drops the binding and requests it again. Nothing is
                            // reported on this tick, and the next one is still posted at
                            // delayTime.
                            context.unbindService(mServiceConnection);

                            mKMIntent.setAction(ACTION);
                            mKMIntent.setPackage(PACK_NAME);
                            context.bindService(mKMIntent, mServiceConnection, Service.BIND_AUTO_CREATE);
                            BrironixUtils.log(context,"Test","服务1，服务2无效 重新监控");
                        }

                        mHideHandler.postDelayed(mTickThread, delayTime);
                    } else {
                        // Proxy not connected: retry once a second until onServiceConnected sets
                        // it.
                        mHideHandler.postDelayed(mTickThread, 1000);
                    }

                }
            });
        }
    }
}
