package net.brironix.utils;

// Placeholder so the tree compiles; the phone utilities issue fills it in.
public class SpeechUtils {
    public void Speak(String text) {
    }
}
