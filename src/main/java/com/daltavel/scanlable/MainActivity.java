package com.daltavel.scanlable;

import android.app.Activity;

// Placeholder so the tree compiles; the RFID issue fills it in.
public class MainActivity extends Activity {
}
