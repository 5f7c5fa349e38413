/*
 * Shows readings from two temperature-and-humidity probes served by a remote IInOutEasyService,
 * which is bound through an explicit action and package. onCreate binds the service, wires a
 * one-shot read button and an auto-read toggle, and starts a self-rescheduling tick on
 * mHideHandler. The connection callbacks set and clear mInOutEasyService, and both the button and
 * the tick check it before calling. When the proxy is null or a remote call fails, they show an
 * error label, unbind and bind again. While auto mode is on, each tick also passes the first
 * temperature as JSON to WorkingActivity.currentModuleContext.
 */
package com.velvobex.usbtesttemp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorrobex.pkg.sdk.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.sdk.samples.WorkingActivity;
import com.velvobex.hideasyinout.IInOutEasyService;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Binder proxy set on connect and cleared on disconnect. While it is null, every read path
     * shows the error label and rebinds instead of calling the service.
     */
    private IInOutEasyService mInOutEasyService;

    /**
     * One intent object is reused for every bind and rebind, and its action and package are set
     * again before each bindService call.
     */
    Intent mKMIntent;

    private static final String PACK_NAME = "com.velvobex.hideasyinout";
    private static final String ACTION = "com.velvobex.hideasyinout.InOutEasyService";

    // Reading at or below this value means the sensor module is missing
    private static final int ERR_NO_MODULE = -32767;

    /**
     * Labels for probe 1 and probe 2. A probe's humidity is read and shown only after its
     * temperature came back valid.
     */
    private TextView mTemp1View;
    private TextView mHumidity1View;
    private TextView mTemp2View;
    private TextView mHumidity2View;
    private View mGetView;
    private TextView mAutoGetView;

    /**
     * The single self-reposting tick; each run schedules the next one on mHideHandler.
     */
    private TickThread mTickThread;

    /**
     * ServiceConnection callbacks arrive on the main thread, the same thread the button and the
     * tick run on, so they see a consistent mInOutEasyService.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mInOutEasyService = IInOutEasyService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mInOutEasyService = null;
        }
    };

    /**
     * Built while the activity is constructed on the main thread, so posted ticks run on the main
     * looper; onDestroy removes the pending tick from it.
     */
    private final Handler mHideHandler = new Handler();

    /**
     * Auto-read flag. The tick reads only while it is true; the toggle flips it and the read
     * button clears it.
     */
    private boolean mEnable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ut_activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        WorkingActivity.currentActivity = this;
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // Explicit action plus package, so the bind targets the service in that package;
        // BIND_AUTO_CREATE starts it if it is not already running.
        mKMIntent = new Intent();
        mKMIntent.setAction(ACTION);
        mKMIntent.setPackage(PACK_NAME);
        bindService(mKMIntent, mServiceConnection, Service.BIND_AUTO_CREATE);
        Log.d("Test", "InOutEasyService Service Start");

        mTemp1View = (TextView) findViewById(R.id.textView0);
        mHumidity1View = (TextView) findViewById(R.id.textView1);
        mTemp2View = (TextView) findViewById(R.id.textView2);
        mHumidity2View = (TextView) findViewById(R.id.textView3);

        mGetView = findViewById(R.id.textView4);
        mGetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual read switches auto mode off first, so later ticks only reschedule and
                // the values read now stay on screen.
                if (mEnable) {
                    mEnable = false;
                    mAutoGetView.setText("Auto Get");
                }
                //获取服务
                if (mInOutEasyService != null) {
                    try {
                        int result;
                        // One decimal place, e.g. 23.56 prints as 23.6.
                        DecimalFormat df = new DecimalFormat("0.0");

                        // Temperature arrives as an integer in hundredths of a degree: 2356
                        // becomes 23.56f and shows as 23.6℃. At or below ERR_NO_MODULE the probe
                        // is absent, so both of its labels show the not-installed text and
                        // humidity is not queried.
                        result = mInOutEasyService.GetTemp1();
                        if (result <= ERR_NO_MODULE) {
                            mTemp1View.setText("温度1: " + "未安装");
                            mHumidity1View.setText("湿度1: " + "未安装");
                        } else {
                            mTemp1View.setText("温度1: " + df.format(result * 1.0f / 100.0f) + "℃");
                            // Humidity arrives in tenths of a percent: 456 shows as 45.6%. Any
                            // negative value means absent.
                            result = mInOutEasyService.GetHumidity1();
                            if (result <= -1) {
                                mHumidity1View.setText("湿度1: " + "未安装");
                            } else {
                                mHumidity1View.setText("湿度1: " + df.format(result * 1.0f / 10.0f) + "%");
                            }
                        }

                        result = mInOutEasyService.GetTemp2();
                        if (result <= ERR_NO_MODULE) {
                            mTemp2View.setText("温度2: " + "未安装");
                            mHumidity2View.setText("湿度2: " + "未安装");
                        } else {
                            mTemp2View.setText("温度2: " + df.format(result * 1.0f / 100.0f) + "℃");
                            result = mInOutEasyService.GetHumidity2();
                            if (result <= -1) {
                                mHumidity2View.setText("湿度2: " + "未安装");
                            } else {
                                mHumidity2View.setText("湿度2: " + df.format(result * 1.0f / 10.0f) + "%");
                            }
                        }
                    } catch (Exception e) {
                        // Any failed remote call lands here. All four labels show the
                        // service-invalid text, then the binding is dropped and requested again so
                        // that a later click or tick can find a fresh proxy.
                        mTemp1View.setText("服务无效！");
                        mHumidity1View.setText("服务无效！");
                        mTemp2View.setText("服务无效！");
                        mHumidity2View.setText("服务无效！");
                        unbindService(mServiceConnection);

                        mKMIntent.setAction(ACTION);
                        mKMIntent.setPackage(PACK_NAME);
                        bindService(mKMIntent, mServiceConnection, Service.BIND_AUTO_CREATE);
                        Log.d("Test", "InOutEasyService Service Start");
                    }
                } else {
                    // No proxy yet, because the bind has not completed or the service
                    // disconnected. The labels and the rebind are the same as in the failure case.
                    mTemp1View.setText("服务无效！");
                    mHumidity1View.setText("服务无效！");
                    mTemp2View.setText("服务无效！");
                    mHumidity2View.setText("服务无效！");
                    unbindService(mServiceConnection);

                    mKMIntent.setAction(ACTION);
                    mKMIntent.setPackage(PACK_NAME);
                    bindService(mKMIntent, mServiceConnection, Service.BIND_AUTO_CREATE);
                    Log.d("Test", "InOutEasyService Service Start");
                }
            }
        });

        // Only flips the flag and its label. A tick running while auto mode is off reposts after
        // 1000 ms, so turning it on takes effect within about a second.
        mAutoGetView = (TextView) findViewById(R.id.textView5);
        mAutoGetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEnable = !mEnable;
                if (mEnable) {
                    mAutoGetView.setText("Stop Auto Get");
                } else {
                    mAutoGetView.setText("Auto Get");
                }
            }
        });

        // The first tick comes two seconds after creation; from then on each run schedules its
        // successor.
        mTickThread = new TickThread();
        mHideHandler.postDelayed(mTickThread, 2000);
    }

    @Override
    protected void onDestroy() {
        // The pending tick is removed before unbinding, so no tick runs after the activity is torn
        // down.
        mHideHandler.removeCallbacks(mTickThread);
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ut_menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Never started as a thread; it is only posted to mHideHandler, so run executes on the main
     * looper and runOnUiThread runs its body at once. Each branch posts one follow-up: 1000 ms
     * when auto mode is off or there is no proxy, 3000 ms after a rebind with no probes, and 200
     * ms otherwise.
     */
    private class TickThread extends Thread {
        @Override
        public void run() {
            if (mEnable) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mInOutEasyService != null) {
                            try {
                                int result;
                                DecimalFormat df = new DecimalFormat("0.0");
                                result = mInOutEasyService.GetTemp1();
                                // On a missing probe 1, GetTempCount picks the case. -1 shows the
                                // no-permission labels; any other value shows not installed. 0 and
                                // -2 also rebind. For 0 the tick waits 3000 ms and returns,
                                // skipping probe 2 and the 200 ms repost, while -2 goes on to
                                // probe 2.
                                if (result <= ERR_NO_MODULE) {
                                    int count = mInOutEasyService.GetTempCount();
                                    if (count == -1) {
                                        mTemp1View.setText("温度1: " + "无权限");
                                        mHumidity1View.setText("湿度1: " + "无权限");
                                    } else {
                                        mTemp1View.setText("温度1: " + "未安装");
                                        mHumidity1View.setText("湿度1: " + "未安装");
                                        if (count == 0 || count == -2) {
                                            unbindService(mServiceConnection);

                                            mKMIntent.setAction(ACTION);
                                            mKMIntent.setPackage(PACK_NAME);
                                            bindService(mKMIntent, mServiceConnection, Service.BIND_AUTO_CREATE);
                                            Log.d("Test", "InOutEasyService Service Start");

                                            if (count == 0) {
                                                mHideHandler.postDelayed(mTickThread, 3000);
                                                return;
                                            }
                                        }
                                    }
                                } else {
                                    // Only a valid probe 1 temperature is reported, e.g. raw 2356
                                    // sends temperature1 "23.6". temperature2 is always an empty
                                    // string and humidity is not included. The report is sent on
                                    // each such tick, before humidity is read.
                                    mTemp1View.setText("温度1: " + df.format(result * 1.0f / 100.0f) + "℃");
                                    JSONObject jsonObject = null;
                                    try {
                                        jsonObject = new JSONObject();
                                        jsonObject.put("temperature1",df.format(result * 1.0f / 100.0f));
                                        jsonObject.put("temperature2","");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    WorkingActivity.currentModuleContext.success(jsonObject,false);
                                    result = mInOutEasyService.GetHumidity1();
                                    if (result <= -1) {
                                        mHumidity1View.setText("湿度1: " + "未安装");
                                    } else {
                                        mHumidity1View.setText("湿度1: " + df.format(result * 1.0f / 10.0f) + "%");
                                    }
                                }

                                // Probe 2 follows the same rules as the manual read, except that
                                // it is never reported through the module context.
                                result = mInOutEasyService.GetTemp2();
                                if (result <= ERR_NO_MODULE) {
                                    mTemp2View.setText("温度2: " + "未安装");
                                    mHumidity2View.setText("湿度2: " + "未安装");
                                } else {
                                    mTemp2View.setText("温度2: " + df.format(result * 1.0f / 100.0f) + "℃");
                                    result = mInOutEasyService.GetHumidity2();
                                    if (result <= -1) {
                                        mHumidity2View.setText("湿度2: " + "未安装");
                                    } else {
                                        mHumidity2View.setText("湿度2: " + df.format(result * 1.0f / 10.0f) + "%");
                                    }
                                }
                            } catch (Exception e) {
                                // A failed call clears all four labels and rebinds. Control still
                                // falls through to the 200 ms repost, so reads are retried at that
                                // rate while the new binding is pending.
                                mTemp1View.setText("服务无效！");
                                mHumidity1View.setText("服务无效！");
                                mTemp2View.setText("服务无效！");
                                mHumidity2View.setText("服务无效！");
                                unbindService(mServiceConnection);

                                mKMIntent.setAction(ACTION);
                                mKMIntent.setPackage(PACK_NAME);
                                bindService(mKMIntent, mServiceConnection, Service.BIND_AUTO_CREATE);
                                Log.d("Test", "InOutEasyService Service Start");
                            }
                            // Normal cadence: with a live proxy, a new reading is taken every 200
                            // ms.
                            mHideHandler.postDelayed(mTickThread, 200);
                        } else {
                            // Proxy not connected: poll once a second until onServiceConnected
                            // sets it.
                            mHideHandler.postDelayed(mTickThread, 1000);
                        }
                    }
                });
            } else {
                // Auto mode off: keep checking the flag once a second without touching the
                // service.
                mHideHandler.postDelayed(mTickThread, 1000);
            }
        }
    }
}
