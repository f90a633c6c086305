/*
 * Watches ACL link events and reports disconnections of EV3 devices to the default
 * BluetoothManager. Connections are only logged.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothConnectionStatusReceiver extends BroadcastReceiver {
    public static final String TAG = BluetoothConnectionStatusReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A connected event leads to nothing beyond the log line, so this receiver never marks a
        // device as connected.
        if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            Log.d(TAG, "Received BluetoothDevice.ACTION_ACL_CONNECTED: '" + BluetoothDevice.ACTION_ACL_CONNECTED + "' - Intent: " + intent.getDataString());
        }
        else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            Log.d(TAG, "Received BluetoothDevice.ACTION_ACL_DISCONNECTED: '" + BluetoothDevice.ACTION_ACL_DISCONNECTED + "' - Intent: " + intent.getDataString());
            // The device comes from EXTRA_DEVICE, and isEV3Device decides whether
            // deviceDisconnected is called, so other devices dropping their link are ignored.
            BluetoothDevice disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(BluetoothManager.getDefaultManager().isEV3Device(disconnectedDevice)) {
                BluetoothManager.getDefaultManager().deviceDisconnected(disconnectedDevice);
            }
        }
    }
}
