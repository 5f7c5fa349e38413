package com.example.posconsendtest;

import android.app.Activity;

// Placeholder so the tree compiles; the printer issue fills it in.
public class MainActivity extends Activity {
}
