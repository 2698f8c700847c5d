/*
 * On each broadcast it receives, this reloads the saved session, resets the tunnel of every
 * registered device, and then asks SyncService for a new check.
 */
package com.obnonor.mydlinkaccess.nas.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.mitera.mydlinkaccess.MyApplication;

import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.open.MyDlinkSession;

import java.util.List;

public class SyncSignalReceiver extends BroadcastReceiver {
    public SyncSignalReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MyDlinkSession.getInstance().reload(MyApplication.getContext());

        List<NasDevice> devices = NasManager.getInstance().getRegisteredDevices();
        // Iterates while holding the list's lock, so code that also locks the list cannot change
        // it during the loop.
        synchronized (devices) {
            for (NasDevice device : devices) {
                device.resetTunnel();
            }
        }

        SyncService.startSync(context);
    }
}
