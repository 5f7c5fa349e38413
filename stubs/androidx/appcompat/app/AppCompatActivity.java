// Stand-in for androidx.appcompat's AppCompatActivity (not served here): a plain Activity whose
// support action bar is the framework's action bar.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
