/*
 * Drives UZModuleExt's RFID calls against UhfReaderModule, which setUp resets and loads with two
 * tags. setUp opens a reader through UHfData only if none is open and saves it in before, so a
 * test can see when loading the module replaces it. Calls go through reflection by method name,
 * and a broadcast with action com.sdk.samples.rfidscan plays the scan key. Scans deliver tag lists
 * on the main looper, so tests idle it until a list arrives, then stop the scan and check that no
 * more lists follow.
 */
package com.dorrobex.moduleExt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.daltavel.scanlable.MainActivity;
import com.daltavel.scanlable.UHFLib;
import com.daltavel.scanlable.UHfData;
import com.dorrobex.pkg.sdk.R;
import com.milerio.serialport.UhfReaderModule;
import com.sdk.samples.Recorder;
import com.sdk.samples.WorkingActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RfidTest {
    private WorkingActivity activity;
    private UZModuleExt module;
    /**
     * The reader that was open before this test's module loaded; loadingOpensTheReader waits for
     * the shared reader to differ from it.
     */
    private UHFLib before;

    @Before
    public void setUp() {
        UhfReaderModule.reset();
        UhfReaderModule.addTag("11223344");
        UhfReaderModule.addTag("55667788");
        // The UHfData reader is shared static state across tests, so it is opened only when
        // absent.
        if (UHfData.UHfGetData.getUhf() == null) {
            UHfData.UHfGetData.OpenUHf("/dev/ttyMT1", 57600);
        }
        before = UHfData.UHfGetData.getUhf();
        activity = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        module = new UZModuleExt(new UZWebView(activity));
    }

    private Recorder call(String method, String params) throws Exception {
        Recorder page = new Recorder();
        // Looks up jsmethod_ followed by the name, taking a UZModuleContext, so a misspelt name
        // fails with NoSuchMethodException. Returns without waiting for any callback.
        UZModuleExt.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, page.call(activity, params));
        return page;
    }

    /**
     * Returns null so that this::scanKey fits a Callable. Broadcast receivers run on the main
     * looper, hence the idle.
     */
    private Object scanKey() {
        activity.sendBroadcast(new Intent("com.sdk.samples.rfidscan"));
        shadowOf(Looper.getMainLooper()).idle();
        return null;
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 300 rounds of idle plus 10 ms, about 3 s; on timeout it returns without failing.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for page's first tag list, stops the scan and checks that no more lists come. */
    private static JSONObject firstListThenStop(Recorder page, Callable<?> stop) throws Exception {
        // The stop call sits in finally so a scan never keeps running after a timeout or a failed
        // wait.
        try {
            idleUntil(() -> !page.successes.isEmpty());
        } finally {
            stop.call();
        }
        // One idle flushes lists already posted; the count is then taken, and a 30 ms pause plus
        // another idle must add none.
        shadowOf(Looper.getMainLooper()).idle();
        int count = page.successes.size();
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, page.successes.size());
        return page.successes.get(0);
    }

    @Test
    public void loadingOpensTheReaderAndListensForTheScanKey() throws Exception {
        // Loading the module opens a new reader in the background; the test waits until the shared
        // reader differs from before, then checks the info result and the first dBm entry.
        idleUntil(() -> UHfData.UHfGetData.getUhf() != before);
        assertEquals(0, UHfData.UHfGetData.GetUhfInfo());
        assertEquals(30, UHfData.UHfGetData.getUhfdBm()[0]);
        // Without an initRFIDModule call, the scan key only shows a toast instead of scanning.
        scanKey();
        assertEquals("rfid_module未初始化", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingSetsThePower() throws Exception {
        assertTrue(call("rfidSetting", "{\"power\": 20}").successes.get(0).getBoolean("success"));
        assertEquals(20, UhfReaderModule.power());
    }

    @Test
    public void readGivesPcAndEpcOrFails() throws Exception {
        // A read of a present EPC returns 1000 followed by that EPC; an EPC not in the reader
        // errs.
        assertEquals("100011223344", call("rfidReadData", "{\"epc\": \"11223344\"}").successes.get(0).getString("data"));
        assertEquals("读取数据失败", call("rfidReadData", "{\"epc\": \"99999999\"}").errors.get(0).getString("Msg"));
    }

    @Test
    public void writeGivesTheTagANewEpc() throws Exception {
        // Writing changes the tag in the reader, so a read of the new EPC finds it. A
        // three-character newEpc errs with a length message.
        assertTrue(call("rfidWriteData", "{\"epc\": \"11223344\", \"newEpc\": \"12345678\"}").successes.get(0).getBoolean("success"));
        assertEquals("100012345678", call("rfidReadData", "{\"epc\": \"12345678\"}").successes.get(0).getString("data"));
        assertEquals("长度不符合标准", call("rfidWriteData", "{\"epc\": \"12345678\", \"newEpc\": \"123\"}").errors.get(0).getString("Msg"));
    }

    @Test
    public void monitorStreamsTheTagsUntilCalledAgain() throws Exception {
        // A second startRFIDMonitor call stops the first. The first list holds both tags in the
        // order setUp added them.
        JSONObject tags = firstListThenStop(call("startRFIDMonitor", "{}"), () -> call("startRFIDMonitor", "{}"));
        assertEquals(2, tags.getInt("count"));
        assertEquals("55667788", tags.getJSONArray("list").getJSONObject(1).getString("strEPC"));
    }

    @Test
    public void scanKeyScansForTheLastInitCall() throws Exception {
        // Each scan key press toggles scanning for the callback registered last: first the
        // initRFIDModule one, then, after startActivityForResult shows its toast, that one.
        Recorder init = call("initRFIDModule", "{}");
        scanKey();
        assertEquals(2, firstListThenStop(init, this::scanKey).getInt("count"));
        Recorder forResult = call("startActivityForResult", "{}");
        assertEquals("start scan", ShadowToast.getTextOfLatestToast());
        scanKey();
        assertEquals(2, firstListThenStop(forResult, this::scanKey).getInt("count"));
    }

    @Test
    public void scanKeyStillScansForTheInitCallAfterAVideoIsRecorded() throws Exception {
        Recorder init = call("initRFIDModule", "{}");
        // Recording a video in between must not take the scan key's target away from the init
        // callback.
        Recorder video = call("recordVideo", "{}");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/v.mp4")));
        assertEquals("/sdcard/v.mp4", video.successes.get(0).getString("data"));
        scanKey();
        assertEquals(2, firstListThenStop(init, this::scanKey).getInt("count"));
    }

    @Test
    public void screenListsTheTagsWhileScanning() throws Exception {
        call("startRFIDActivity", "{}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is replayed into a MainActivity built from it. The scan button
        // toggles scanning, and the list fills with one row per tag.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Button button = screen.get().findViewById(R.id.button_scan);
        ListView list = screen.get().findViewById(R.id.list_tags);
        button.performClick();
        try {
            idleUntil(() -> list.getAdapter().getCount() == 2);
        } finally {
            // The second click stops the scan even if the wait timed out.
            button.performClick();
        }
        // Each row lists EPC, then RSSI, then a count whose value depends on timing, so only the
        // prefix is compared.
        assertTrue(((String) list.getAdapter().getItem(0)).startsWith("EPC:11223344  RSSI:4E  次数:"));
        // Ends the screen's lifecycle so its scan and receivers do not outlive the test.
        screen.pause().stop().destroy();
    }
}
