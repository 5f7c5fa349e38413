/*
 * Checks that queued speak calls are spoken one at a time, each on a new TextToSpeech engine that
 * a background thread creates. engineAfter waits for the shadow's last instance to change, and the
 * test then fires that engine's init listener by hand. A successful init speaks the text with
 * Locale.CHINA; idling the main looper finishes the utterance and shuts the engine down. A failed
 * init still lets the queue go on to the next text.
 */
package net.brironix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.dorrobex.moduleExt.UZModuleExt;
import com.sdk.samples.Recorder;
import com.sdk.samples.WorkingActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechUtilsTest {

    /** The engine the speak thread creates after previous. */
    private static TextToSpeech engineAfter(TextToSpeech previous) throws InterruptedException {
        // Up to 200 tries of 10 ms, about 2 s; passing null waits for the first engine.
        for (int i = 0; i < 200 && ShadowTextToSpeech.getLastTextToSpeechInstance() == previous; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100); // lets its constructor return, as it has before a real engine answers
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    @Test
    public void speaksTheQueueInOrderEachTextAfterThePreviousIsDoneOrFailed() throws Exception {
        WorkingActivity activity = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        UZModuleExt module = new UZModuleExt(new UZWebView(activity));
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);

        module.jsmethod_speak(new Recorder().call(activity, "{\"text\": \"你好\"}"));
        module.jsmethod_speak(new Recorder().call(activity, "{\"text\": \"再见\"}"));
        module.jsmethod_speak(new Recorder().call(activity, "{\"text\": \"谢谢\"}"));
        TextToSpeech first = engineAfter(null);
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Collections.singletonList("你好"), shadowOf(first).getSpokenTextList());
        assertEquals(Locale.CHINA, shadowOf(first).getCurrentLanguage());
        Thread.sleep(300);
        // After 300 ms no new engine has appeared, so the next text waits while the first
        // utterance is unfinished.
        assertSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());

        // the utterance is done
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(first).isShutdown());
        TextToSpeech second = engineAfter(first);
        // The second engine fails to initialise, yet a third engine is still made for the last
        // text.
        shadowOf(second).getOnInitListener().onInit(TextToSpeech.ERROR);

        TextToSpeech third = engineAfter(second);
        shadowOf(third).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Collections.singletonList("谢谢"), shadowOf(third).getSpokenTextList());
        shadowOf(Looper.getMainLooper()).idle();
        // canSpeak reads true once the last utterance has finished.
        assertTrue(UZModuleExt.canSpeak);
    }
}
