/*
 * Hosts a UsbSerialHelper for the activity's lifetime: onCreate starts it with a listener, and
 * onDestroy stops it, so reading lasts only as long as the activity. The listener runs on the main
 * thread on each polling tick that brings new text. A flag captured at creation decides whether
 * that text is appended to the on-screen view or sent as a JSON result through
 * WorkingActivity.currentModuleContext.
 */
package com.hoho.android.usbserial.examples;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dorrobex.moduleExt.UZModuleExt;
import com.dorrobex.pkg.sdk.R;
import com.sdk.samples.Utils;
import com.sdk.samples.WorkingActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the USB serial device while it is open. Opened by startActivity (usbSerialNative) it shows
 * what arrives; opened by startUsbSerialMonitor it reports each reading to the monitor's callback
 * while UsbSerialHelper.monitor is on.
 */
public class UsbSerialActivity extends Activity {

    public final UsbSerialHelper usbSerial = new UsbSerialHelper();
    private TextView mDataView;
    private boolean usbSerialNative;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usbserial_activity);
        mDataView = (TextView) findViewById(R.id.usbserial_data);
        // The flag is read once here, so a later change to UZModuleExt.usbSerialNative does not
        // switch this activity's mode.
        usbSerialNative = UZModuleExt.usbSerialNative;
        usbSerial.start(this, new UsbSerialHelper.Listener() {
            @Override
            public void onData(String data) {
                if (usbSerialNative) {
                    mDataView.append(data);
                } else if (UsbSerialHelper.monitor) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("data", data);
                        ret.put("time", Utils.getNow());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Passing false keeps the callback open, so every later reading is delivered
                    // through the same module context.
                    WorkingActivity.currentModuleContext.success(ret, false);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // If start failed, running is still false and stop returns at once, so this call is
        // harmless.
        usbSerial.stop();
        super.onDestroy();
    }
}
