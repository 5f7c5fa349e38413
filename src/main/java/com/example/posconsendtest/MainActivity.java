/*
 * Printer test screen: the Connect button starts DeviceListActivity for a result, and a chosen
 * address is connected through PrinterHelper's static binder. After connecting, the screen listens
 * for data from the printer. Connect and link loss update the shared PrinterHelper.isConnect flag
 * and are logged through the module call context that was current when the screen was created. The
 * two print buttons hand their work to printerHelper.
 */
package com.example.posconsendtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrobex.pkg.sdk.R;
import com.renvobex.bluetooth.app.DeviceListActivity;
import com.sdk.samples.WorkingActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import net.brironix.utils.BrironixUtils;
import net.posprinter.posprinterface.UiExecute;

/**
 * The printer test screen: Connect picks the printer in DeviceListActivity and connects it through
 * the bound print service; the two print buttons print PrinterHelper's test labels.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The request code that onActivityResult matches to tell a device choice from other results.
     */
    private final static int REQUEST_CONNECT_DEVICE = 1;

    /**
     * Shared by the buttons and by onDestroy, which unbinds its conn.
     */
    private PrinterHelper printerHelper = new PrinterHelper();
    // The call of startPrinterActivity, through which PrinterHelper and this screen log.
    private UZModuleContext moduleContext = WorkingActivity.currentModuleContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pos_activity_main);
        setTitle("POS connect send test");
        // 绑定打印服务，选择打印机后再连接
        printerHelper.init(moduleContext, this, "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds printerHelper.conn, the ServiceConnection that the helper exposes.
        unbindService(printerHelper.conn);
    }

    public void onConnectButtonClicked(View v) {
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    public void onTestButtonClicked(View v) {
        printerHelper.test();
    }

    public void onTestPrintButtonClicked(View v) {
        printerHelper.testPrint();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of other requests, or a cancelled choice, are ignored; data is only read on
        // RESULT_OK.
        if (requestCode != REQUEST_CONNECT_DEVICE || resultCode != Activity.RESULT_OK) {
            return;
        }
        // Keeps the chosen address on the helper.
        printerHelper.ble_equip_mac = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Connects as PrinterHelper.sendble does, without printing.
        PrinterHelper.binder.connectBtPort(printerHelper.ble_equip_mac, new UiExecute() {
            @Override
            public void onsucess() {
                PrinterHelper.isConnect = true;
                BrironixUtils.log(moduleContext.getContext(), "ble", "设备连接成功");
                // Once connected, it listens for data from the printer; this listener's onfailed
                // marks the printer disconnected when an established link stops.
                PrinterHelper.binder.acceptdatafromprinter(new UiExecute() {
                    @Override
                    public void onfailed() {
                        PrinterHelper.isConnect = false;
                        BrironixUtils.log(moduleContext.getContext(), "ble", "设备未连接");
                    }

                    @Override
                    public void onsucess() {
                    }
                });
            }

            @Override
            public void onfailed() {
                // The connect attempt itself failed, so the flag is cleared.
                PrinterHelper.isConnect = false;
                BrironixUtils.log(moduleContext.getContext(), "ble", "设备已丢失");
            }
        });
    }
}
