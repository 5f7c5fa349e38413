package net.brironix.utils;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.dorrobex.moduleExt.UZModuleExt;
import com.sdk.samples.WorkingActivity;

import java.util.Locale;

/**
 * Speaks one text with the system's TextToSpeech engine on WorkingActivity.currentActivity.
 * jsmethod_speak clears UZModuleExt.canSpeak before each text; it is set back when the utterance
 * is done or fails, so the next text of the queue is spoken after this one.
 */
public class SpeechUtils {
    private TextToSpeech tts;

    public void Speak(final String text) {
        tts = new TextToSpeech(WorkingActivity.currentActivity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    BrironixUtils.log(null, "Test", "语音引擎初始化失败");
                    finish();
                    return;
                }
                // 引擎支持中文时用中文朗读
                if (tts.isLanguageAvailable(Locale.CHINA) >= TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.CHINA);
                }
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        finish();
                    }

                    @Override
                    public void onError(String utteranceId) {
                        finish();
                    }
                });
                if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, "speak") != TextToSpeech.SUCCESS) {
                    finish();
                }
            }
        });
    }

    /** Frees the engine and lets the next text of the queue be spoken. */
    private void finish() {
        // A failed init can be reported before the constructor has returned
        if (tts != null) {
            tts.shutdown();
        }
        UZModuleExt.canSpeak = true;
    }
}
