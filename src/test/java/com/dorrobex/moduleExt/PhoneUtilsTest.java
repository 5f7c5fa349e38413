/*
 * Covers UZModuleExt's device and system calls: the device token, the clipboard, view intents,
 * vibration, runtime permissions and the jsget_ properties. Each test uses one Recorder. tearDown
 * resets the statics WorkingActivity.currentModuleContext,
 * UZModuleExt.mJsCallback_CurrentDeviceToken and MyApplication.UpchannelId so they do not carry
 * over into later tests in the same JVM.
 */
package com.dorrobex.moduleExt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;

import com.sdk.samples.MyApplication;
import com.sdk.samples.Recorder;
import com.sdk.samples.WorkingActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class PhoneUtilsTest {
    private WorkingActivity activity;
    private UZModuleExt module;
    /**
     * Created per test instance, since JUnit builds a new instance for each test.
     */
    private final Recorder page = new Recorder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        module = new UZModuleExt(new UZWebView(activity));
    }

    @After
    public void tearDown() {
        WorkingActivity.currentModuleContext = null;
        UZModuleExt.mJsCallback_CurrentDeviceToken = null;
        MyApplication.UpchannelId = "";
    }

    @Test
    public void deviceTokenCallsBackOnlyOnceThereIsAnId() throws Exception {
        // While UpchannelId is empty, the call gives no callback. Once it is set, a later call
        // answers with its value as DeviceToken.
        module.jsmethod_getCurrentDeviceToken(page.call(activity, "{}"));
        assertEquals(0, page.successes.size());
        MyApplication.UpchannelId = "120c83f7603fd0e6a";
        module.jsmethod_getCurrentDeviceToken(page.call(activity, "{}"));
        assertEquals("120c83f7603fd0e6a", page.successes.get(0).getString("DeviceToken"));
    }

    @Test
    public void writeToPasteboardPutsTheText() throws Exception {
        module.jsmethod_writeToPasteboard(page.call(activity, "{\"text\": \"abc\"}"));

        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The success callback carries an empty JSON object.
        assertEquals(0, page.successes.get(0).length());
    }

    @Test
    public void openWithBrowserAndInstallAppViewTheirUri() throws Exception {
        module.jsmethod_openWithBrowser(page.call(activity, "{\"url\": \"https://www.example.com/\"}"));
        module.jsmethod_installApp(page.call(activity, "{\"appUrl\": \"file:///sdcard/app.apk\"}"));

        // Started intents come out most recent first, so the install intent from the second call
        // is read before the browser one.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("file:///sdcard/app.apk", install.getDataString());
        // The APK Uri is paired with the package-archive MIME type rather than left for the system
        // to infer.
        assertEquals("application/vnd.android.package-archive", install.getType());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/", browser.getDataString());
    }

    @Test
    public void vibrateForTheTimeGivenAndStopCancels() throws Exception {
        module.jsmethod_vibrate(page.call(activity, "{\"milliseconds\": 300}"));
        // The shadow records the requested duration, and later whether the vibration was
        // cancelled.
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        assertEquals(300, vibrator.getMilliseconds());

        module.jsmethod_stopVibrate(page.call(activity, "{}"));
        assertTrue(vibrator.isCancelled());
    }

    /** Answers the dialog for CAMERA as Android does. */
    private void answer(int result) {
        // Granting in the shadow first makes later permission checks see CAMERA as held, which the
        // third request relies on. The result intent has the shape of the system permission
        // dialog's reply.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {"android.permission.CAMERA"})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Pops the permission-request activity that requestPermission started and answers it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
    }

    @Test
    public void requestPermissionAsksForMissingOnesAndCallsBackTheAnswer() throws Exception {
        String params = "{\"Permissions\": \"android.permission.CAMERA,android.permission.RECORD_AUDIO\"}";
        // RECORD_AUDIO is already held, so only CAMERA is asked for, and nothing is called back
        // until the answer arrives.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        module.jsmethod_requestPermission(page.call(activity, params));
        assertEquals("android.permission.CAMERA", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, page.successes.size() + page.errors.size());

        answer(PackageManager.PERMISSION_DENIED);
        // A denial errs with a Msg that names the refused permission after a fixed prefix.
        assertEquals("权限被拒绝：android.permission.CAMERA", page.errors.get(0).getString("Msg"));

        module.jsmethod_requestPermission(page.call(activity, params));
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, page.successes.size());

        // With both permissions now held, a third request succeeds at once, with no answer()
        // needed.
        module.jsmethod_requestPermission(page.call(activity, params));
        assertEquals(2, page.successes.size());
    }

    @Test
    public void propertiesGiveReleaseModelAndTheCurrentActivitysResultExtra() {
        // customContentString reads the result extra from the current activity's intent.
        activity.getIntent().putExtra("result", "{\"page\":\"order\"}");

        assertEquals(Build.VERSION.RELEASE, module.jsget_version());
        assertEquals(Build.MODEL, module.jsget_model());
        assertEquals("{\"page\":\"order\"}", module.jsget_customContentString());
    }
}
