/*
 * Builds a pick list of Bluetooth devices. onCreate fills it with the bonded devices, then
 * registers for ACTION_FOUND broadcasts and starts discovery so that found devices are appended.
 * The shared add method keeps the address list and the displayed adapter in the same order, which
 * lets a tapped row's position index the address list. onDestroy cancels discovery and unregisters
 * the receiver.
 */
package com.renvobex.bluetooth.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorrobex.pkg.sdk.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices and those that discovery finds. A tap on one returns
 * RESULT_OK with its MAC address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
    /**
     * This is the key under which the result intent carries the tapped device's address.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();
    private ArrayAdapter<String> devices;
    /**
     * It runs parallel to devices: entry i is the MAC shown in row i. It also serves as the set
     * that duplicates are checked against.
     */
    private ArrayList<String> addresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.renvobex_device_list);
        setTitle("选择设备");
        // 返回键退出时结果为取消
        setResult(Activity.RESULT_CANCELED);

        devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.devices);
        list.setAdapter(devices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // onDestroy cancels discovery as well; stopping it here ends discovery as soon as
                // a choice is made.
                _bluetooth.cancelDiscovery();
                Intent intent = new Intent();
                // position indexes addresses directly; this holds because add appends to both
                // lists together.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // 已配对的设备
        Set<BluetoothDevice> paired = _bluetooth.getBondedDevices();
        // getBondedDevices can return null, for example when the adapter is off. In that case the
        // list starts empty and only discovery adds to it.
        if (paired != null) {
            for (BluetoothDevice device : paired) {
                add(device);
            }
        }

        // 搜索新设备
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Paired devices are already in addresses, so discovery reporting them again adds no
        // second row.
        _bluetooth.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _bluetooth.cancelDiscovery();
        unregisterReceiver(receiver);
    }

    private void add(BluetoothDevice device) {
        // A device seen twice, once as paired and again by discovery or through repeated
        // broadcasts, is listed once. A null name shows as the text null.
        if (!addresses.contains(device.getAddress())) {
            addresses.add(device.getAddress());
            devices.add(device.getName() + "\n" + device.getAddress());
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                add(device);
            }
        }
    };
}
