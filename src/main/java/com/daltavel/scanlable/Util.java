package com.daltavel.scanlable;

import android.content.Context;

// Placeholder so the tree compiles; the RFID issue fills it in.
public class Util {
    public static boolean soundfinished = false;

    public static void initSoundPool(Context context) {
    }

    public static void play(int sound, int loop) {
    }
}
