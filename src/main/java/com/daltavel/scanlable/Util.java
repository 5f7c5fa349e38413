package com.daltavel.scanlable;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.dorrobex.pkg.sdk.R;

import java.util.HashMap;
import java.util.Map;

public class Util {
    /** RFIDHelper's scan beep plays only while this is false. */
    public static boolean soundfinished = false;
    private static SoundPool soundPool;
    /** Sound number (1: the beep) to the id SoundPool gave it. */
    private static final Map<Integer, Integer> sounds = new HashMap<>();

    public static void initSoundPool(Context context) {
        soundPool = new SoundPool.Builder().setMaxStreams(5)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()).build();
        sounds.put(1, soundPool.load(context, R.raw.scanlable_beep, 1));
    }

    /** Plays sound number sound, loop more times after the first (-1: for ever). */
    public static void play(int sound, int loop) {
        if (soundPool == null || !sounds.containsKey(sound)) {
            return;
        }
        soundPool.play(sounds.get(sound), 1f, 1f, 1, loop, 1f);
    }
}
