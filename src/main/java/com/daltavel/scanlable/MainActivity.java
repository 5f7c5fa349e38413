/*
 * Runs a repeating UHF inventory while scanning is on. A Timer task calls UHfData.Inventory_6c
 * every SCAN_INTERVAL ms, turns each entry of UHfData.lsTagList into a text row on the timer
 * thread, and posts the whole list to mHandler. mHandler then replaces the adapter's contents on
 * the thread that created the activity. timer doubles as the on/off flag: non-null means scanning.
 */
package com.daltavel.scanlable;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.dorrobex.pkg.sdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** The RFID scan screen: the button starts and stops the inventory, the list shows each tag seen. */
public class MainActivity extends Activity {
    /** * 扫描间隔(ms) */
    private static final int SCAN_INTERVAL = 5;
    private Button mScanButton;
    private ArrayAdapter<String> mAdapter;
    /**
     * Null while stopped; the button and the handler both check it to tell whether a scan is
     * running.
     */
    private Timer timer;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Lists that arrive after stopScan are dropped, including one from a run that was
            // already under way when the timer was cancelled.
            if (timer == null) {
                return;
            }
            mAdapter.clear();
            mAdapter.addAll((List<String>) msg.obj);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanlable_activity_main);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.list_tags)).setAdapter(mAdapter);
        mScanButton = (Button) findViewById(R.id.button_scan);
        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timer == null) {
                    startScan();
                } else {
                    stopScan();
                }
            }
        });
    }

    private void startScan() {
        // Clears the shared tag data, so read counts start again from zero on each scan.
        UHfData.lsTagList.clear();
        UHfData.dtIndexMap.clear();
        mAdapter.clear();
        mScanButton.setText("停止扫描");
        timer = new Timer();
        // Starts at once, then runs every SCAN_INTERVAL ms, with each run starting that long after
        // the previous one began.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                UHfData.Inventory_6c(0, 0);
                // The rows are made here, on the thread that changes the tag list.
                List<String> rows = new ArrayList<>();
                for (UHfData.InventoryTagMap m : UHfData.lsTagList) {
                    rows.add("EPC:" + m.strEPC + "  RSSI:" + m.strRSSI + "  次数:" + m.nReadCount);
                }
                // Only the newest pending list is kept, so the main thread never works through a
                // backlog of stale lists.
                mHandler.removeMessages(0);
                mHandler.obtainMessage(0, rows).sendToTarget();
            }
        }, 0, SCAN_INTERVAL);
    }

    private void stopScan() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        mHandler.removeMessages(0);
        mScanButton.setText("开始扫描");
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops the timer, so no inventory runs while the screen is not shown.
        stopScan();
        super.onPause();
    }
}
