// Stand-in for the sensor service app on the device (package com.velvobex.hideasyinout, action
// com.velvobex.hideasyinout.InOutEasyService), another program that reads the USB
// temperature/humidity probes. Its binder serves the readings the run gives it through
// setReadings: temperatures in hundredths of a degree, humidity in tenths of a percent, -32767 or
// lower for a missing probe, and the probe count (-1 no permission). Once the service is destroyed
// (its process died) its binder is dead and every call throws DeadObjectException.
package com.velvobex.hideasyinout;

import android.app.Service;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

public class InOutEasyService extends Service {
    private volatile int[] readings = new int[5];
    private volatile boolean dead = false;

    public void setReadings(int temp1, int humidity1, int temp2, int humidity2, int count) {
        readings = new int[] {temp1, humidity1, temp2, humidity2, count};
    }

    private final IInOutEasyService.Stub binder = new IInOutEasyService.Stub() {
        @Override
        public int GetTemp1() throws RemoteException {
            return reading(0);
        }

        @Override
        public int GetHumidity1() throws RemoteException {
            return reading(1);
        }

        @Override
        public int GetTemp2() throws RemoteException {
            return reading(2);
        }

        @Override
        public int GetHumidity2() throws RemoteException {
            return reading(3);
        }

        @Override
        public int GetTempCount() throws RemoteException {
            return reading(4);
        }
    };

    private int reading(int i) throws RemoteException {
        if (dead) {
            throw new DeadObjectException();
        }
        return readings[i];
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        dead = true;
        super.onDestroy();
    }
}
