/*
 * Exercises the label printer path. UZModuleExt connects to the address chosen in
 * DeviceListActivity through PosprinterService, bound here to a service Robolectric builds, and
 * printContent turns a JSON label into text commands written to a Bluetooth socket. Outcomes
 * arrive partly as error callbacks and partly as toasts. received waits for a toast, then reads,
 * and decodes as GBK, whatever the socket's output held. PrinterHelper's statics are shared
 * between tests, so tearDown clears isConnect and destroys the service.
 */
package com.example.posconsendtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dorrobex.moduleExt.UZModuleExt;
import com.dorrobex.pkg.sdk.R;
import com.renvobex.bluetooth.app.DeviceListActivity;
import com.sdk.samples.Recorder;
import com.sdk.samples.WorkingActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import java.io.InputStream;
import java.util.UUID;

import net.posprinter.service.PosprinterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private static final String MAC = "00:11:22:33:44:66";
    /**
     * printContent is itself a JSON string inside the params: paper height, width and gap, plus
     * four items, one each of text, line, barCode and qrCode.
     */
    private static final String LABEL = "{printContent: \"{paperHeight:60,paperWidth:40,gapHeight:2,info:[{type:'text',x:1,"
            + "y:2,magnification:2,content:'鱼柳'},{type:'line',x:3,y:4},{type:'barCode',x:5,y:6,content:'A1'},"
            + "{type:'qrCode',x:7,y:8,qrCodeCellWidth:4,content:'B2'}]}\"}";
    private ServiceController<PosprinterService> service;
    private WorkingActivity activity;
    private UZModuleExt module;
    private final Recorder page = new Recorder();

    @Before
    public void setUp() {
        service = Robolectric.buildService(PosprinterService.class).create();
        activity = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        // Binding to PosprinterService in the app returns this service's own binder, so the module
        // talks to a real service instance.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, PosprinterService.class), service.get().onBind(null));
        // Bluetooth is marked enabled before the module is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        module = new UZModuleExt(new UZWebView(activity));
    }

    @After
    public void tearDown() {
        service.destroy();
        PrinterHelper.isConnect = false;
    }

    private BluetoothSocket socket() throws Exception {
        // The test relies on this giving back the same shadow socket the service wrote to;
        // ShadowBluetoothDevice.reset later replaces it.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private void pick(Activity starter) {
        // Answers the device list started for result with MAC as the chosen address, then idles
        // the main looper.
        Intent list = shadowOf(starter).getNextStartedActivityForResult().intent;
        shadowOf(starter).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, MAC));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the toast, then returns what the printer got. */
    private String received(String toast) throws Exception {
        // Up to 200 rounds of 10 ms, about 2 s; the assert afterwards fails if the toast never
        // came. Resetting clears it, so the next wait cannot match an old toast.
        for (int i = 0; i < 200 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        // available() counts bytes written but not yet read, so each call returns only what
        // arrived since the previous one. GBK decodes the non-ASCII label text.
        return new String(sink.readNBytes(sink.available()), "GBK");
    }

    @Test
    public void printContentSendsTheCommandsInOrderOnOneConnectionAndErrsWithoutOne() throws Exception {
        module.jsmethod_printContent(page.call(activity, LABEL));
        // Printing before any connect errs at once through the callback.
        assertEquals("请先连接打印机", page.errors.get(0).getString("Msg"));
        module.jsmethod_printerConnect(page.call(activity, "{}"));
        pick(activity);
        module.jsmethod_printContent(page.call(activity, LABEL));
        // Traced from LABEL: paperHeight 60 and paperWidth 40 give SIZE 60 mm,40 mm, and gapHeight
        // 2 gives GAP 2 mm,0 mm. Each item then becomes one line at its x,y in info order, and
        // PRINT 1 comes last.
        assertEquals("SIZE 60 mm,40 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nTEXT 1,2,\"TSS24.BF2\",0,2,2,\"鱼柳\"\r\nBAR 3,4,200,3\r\n"
                + "BARCODE 5,6,\"128\",100,1,0,2,2,\"A1\"\r\nQRCODE 7,8,L,4,A,0,M2,S7,\"B2\"\r\nPRINT 1\r\n", received("发送成功"));
        module.jsmethod_printContent(page.call(activity, LABEL));
        // A second print reuses the same connection; the socket is still open afterwards.
        assertTrue(received("发送成功").startsWith("SIZE 60 mm,40 mm\r\n") && socket().isConnected());

        // An empty info list sends nothing and only shows a toast. Unparseable printContent errs
        // through the callback, the second error on this Recorder.
        module.jsmethod_printContent(page.call(activity, "{printContent: '{info:[]}'}"));
        assertEquals("", received("打印内容为空"));
        module.jsmethod_printContent(page.call(activity, "{printContent: 'not json'}"));
        assertEquals("printContent解析错误", page.errors.get(1).getString("Msg"));
    }

    @Test
    public void aPrintBeforeTheServiceIsBoundOrAFailedConnectIsRetriedByTheNextPrint() throws Exception {
        // With the static binder cleared, the print right after picking is refused with a toast
        // and no callback.
        PrinterHelper.binder = null;
        module.jsmethod_printerConnect(page.call(activity, "{}"));
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, MAC));
        module.jsmethod_printContent(page.call(activity, LABEL)); // the bind has not connected yet
        assertEquals("", received("打印服务未连接，请稍后重试"));
        assertTrue(page.errors.isEmpty());
        // Closing the socket makes the next print fail with a toast and send nothing.
        socket().close();
        module.jsmethod_printContent(page.call(activity, LABEL));
        assertEquals("", received("设备已丢失"));
        ShadowBluetoothDevice.reset(); // the next connect gets a new socket
        module.jsmethod_printContent(page.call(activity, LABEL));
        // The third print connects again and sends the whole label.
        assertTrue(received("发送成功").endsWith("PRINT 1\r\n"));
    }

    @Test
    public void testScreenConnectsAndPrintsBothTestLabels() throws Exception {
        module.jsmethod_startPrinterActivity(page.call(activity, "{}"));
        // The started intent is replayed into the printer MainActivity; idling lets its startup
        // work run before the buttons are clicked.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.pos_connect).performClick();
        pick(screen);
        assertEquals("", received("设备连接成功"));
        screen.findViewById(R.id.pos_test).performClick();
        // The two test buttons each send a different built-in label over the connection made on
        // this screen.
        assertTrue(received("发送成功").contains(",\"这个是测试鱼柳数据\"\r\nBAR"));
        screen.findViewById(R.id.pos_test_print).performClick();
        assertTrue(received("发送成功").contains("\"A101010290\"\r\nPRINT 1\r\n"));
    }
}
