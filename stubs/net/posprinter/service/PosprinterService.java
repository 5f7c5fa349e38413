// Placeholder so the tree compiles; the printer issue fills it in.
package net.posprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PosprinterService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
