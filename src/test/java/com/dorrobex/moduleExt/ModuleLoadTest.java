/*
 * Builds a WorkingActivity under Robolectric, wraps it in a UZWebView and a UZModuleExt, and calls
 * jsmethod_getCurrentAppVersion through a Recorder to check the app version in the first success
 * callback.
 */
package com.dorrobex.moduleExt;

import static org.junit.Assert.assertEquals;

import com.sdk.samples.Recorder;
import com.sdk.samples.WorkingActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleLoadTest {

    @Test
    public void loadsOnWorkingActivityAndAnswersAJsCall() throws Exception {
        WorkingActivity activity = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        UZModuleExt module = new UZModuleExt(new UZWebView(activity));
        Recorder page = new Recorder();

        // The successes list is read right after the call with no looper idling, so this callback
        // must arrive synchronously.
        module.jsmethod_getCurrentAppVersion(page.call(activity, "{}"));

        assertEquals("1.0.0", page.successes.get(0).getString("appVersion"));
    }
}
