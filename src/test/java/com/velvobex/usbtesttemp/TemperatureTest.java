/*
 * Tests the temperature screen and the module's temperature monitor against an InOutEasyService
 * bound through Robolectric's shadow application. sensor builds the service, sets its readings and
 * registers its binder for the sensor app's intent, so that a bind of that intent reaches it.
 * openScreen starts the screen through the module with page as the callback, so automatic readings
 * land in page. Time passes only as the tests idle the main looper's clock, which paces the polls.
 */
package com.velvobex.usbtesttemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dorrobex.moduleExt.UZModuleExt;
import com.dorrobex.pkg.sdk.R;
import com.sdk.samples.Recorder;
import com.sdk.samples.WorkingActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.velvobex.hideasyinout.InOutEasyService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TemperatureTest {
    private WorkingActivity activity;
    private UZModuleExt module;
    /**
     * Callback for every JS call in a test; readings from auto mode and the monitor are checked
     * through its successes.
     */
    private final Recorder page = new Recorder();
    /**
     * Set by openScreen; click and text read views from it.
     */
    private MainActivity screen;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        module = new UZModuleExt(new UZWebView(activity));
    }

    @After
    public void tearDown() {
        // Static state shared across tests, cleared so that no monitor or initialisation carries
        // over.
        TemperatureHelper.monitor = false;
        UZModuleExt.temperatureInitlized = false;
        WorkingActivity.currentModuleContext = null;
    }

    /** The sensor service app's stand-in, reached by a bind of its intent. */
    private ServiceController<InOutEasyService> sensor(int t1, int h1, int t2, int h2, int count) {
        ServiceController<InOutEasyService> service = Robolectric.buildService(InOutEasyService.class).create();
        service.get().setReadings(t1, h1, t2, h2, count);
        Intent intent = new Intent("com.velvobex.hideasyinout.InOutEasyService").setPackage("com.velvobex.hideasyinout");
        // Any later bind of this intent connects to the service's binder; the name "x" is only
        // what the connection is told.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(activity, "x"), service.get().onBind(intent));
        return service;
    }

    private ActivityController<MainActivity> openScreen() throws Exception {
        module.jsmethod_startTemperatureActivity(page.call(activity, "{}"));
        // Builds the screen from the intent the module recorded, as Android would launch it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        screen = controller.get();
        // idle(0) runs posted work, such as delivering the service connection, without moving the
        // clock.
        idle(0);
        return controller;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String click(int id, int show) {
        screen.findViewById(id).performClick();
        return text(show);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void clickReadsBothProbesAndADeadServiceIsReboundOnceItIsBack() throws Exception {
        // -32768 is below the "missing" mark: probe 2 must show 未安装 too
        ServiceController<InOutEasyService> sensor = sensor(2537, 456, -32768, -1, 1);
        openScreen();
        // 2537 is taken as hundredths and shown to one decimal (25.37 rounds to 25.4), while
        // humidity 456 is taken as tenths, giving 45.6.
        assertEquals("温度1: 25.4℃", click(R.id.textView4, R.id.textView0));
        assertEquals("湿度1: 45.6%", text(R.id.textView1));
        assertEquals("温度2: 未安装", text(R.id.textView2));

        sensor.destroy();
        sensor(1999, 500, 2210, 480, 2);
        // The first click after the service died shows the error; after one idle the next click
        // reads the new service.
        assertEquals("服务无效！", click(R.id.textView4, R.id.textView0));
        idle(0);
        // 1999 hundredths is 19.99, which rounds to 20.0.
        assertEquals("温度1: 20.0℃", click(R.id.textView4, R.id.textView0));
    }

    @Test
    public void autoModeCallsBackTheCallThatOpenedTheScreenUntilItIsSwitchedOff() throws Exception {
        ServiceController<InOutEasyService> sensor = sensor(2537, 456, 2210, 480, 2);
        openScreen();

        assertEquals("Stop Auto Get", click(R.id.textView5, R.id.textView5));
        // 2.5 s of looper time lets at least one automatic poll run and call back page.
        idle(2500);
        assertEquals("25.4", page.successes.get(0).getString("temperature1"));
        assertEquals("", page.successes.get(0).getString("temperature2"));

        sensor.get().setReadings(-32767, -1, -32767, -1, -1);
        idle(300);
        // Readings of -32767 with a count of -1 make the screen show 无权限.
        assertEquals("温度1: 无权限", text(R.id.textView0));

        assertEquals("Auto Get", click(R.id.textView5, R.id.textView5));
        sensor.get().setReadings(2000, 400, 2000, 400, 2);
        idle(3000);
        // Had polling continued, 2000 would show as 20.0℃, so the unchanged text proves auto mode
        // is off.
        assertEquals("温度1: 无权限", text(R.id.textView0));
    }

    @Test
    public void closingTheScreenEndsItsPollsAndUnbindsTheService() throws Exception {
        sensor(2537, 456, 2210, 480, 2);
        ActivityController<MainActivity> controller = openScreen();
        click(R.id.textView5, R.id.textView5);
        idle(2500);
        // Count before closing; no poll may add to it afterwards.
        int polls = page.successes.size();
        controller.pause().stop().destroy();
        idle(3000);
        assertEquals(polls, page.successes.size());
        // The screen's connection must be gone from the application's bound connections.
        assertFalse(shadowOf(activity.getApplication()).getBoundServiceConnections().contains(screen.mServiceConnection));
    }

    @Test
    public void monitorCallsBackEachPollOnceEvenWhenStartedTwiceUntilStoppedAndResumesOnStart() throws Exception {
        sensor(2537, 456, -32767, -1, 1);

        module.jsmethod_startTemperatureMonitor(page.call(activity, "{\"delay\": 500}"));
        module.jsmethod_startTemperatureMonitor(page.call(activity, "{\"delay\": 500}"));
        idle(1100);

        // Two callbacks in 1100 ms at a 500 ms delay; a second poll loop from the repeated start
        // would have added more.
        assertEquals(2, page.successes.size());
        assertEquals("25.4", page.successes.get(0).getString("temperature1"));
        // With a count of 1, the second probe's key is left out entirely rather than sent empty.
        assertFalse(page.successes.get(0).has("temperature2"));

        module.jsmethod_stopTemperatureMonitor(page.call(activity, "{}"));
        idle(2000);
        // No callbacks arrive in 2 s after the stop.
        assertEquals(2, page.successes.size());

        module.jsmethod_startTemperatureMonitor(page.call(activity, "{\"delay\": 500}"));
        idle(600);
        // A new start resumes polling, and 600 ms gives exactly one more callback.
        assertEquals(3, page.successes.size());
    }
}
