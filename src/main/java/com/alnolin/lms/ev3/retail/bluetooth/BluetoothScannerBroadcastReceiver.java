/*
 * Forwards the three discovery broadcasts to the shared BluetoothManager: discovery start, each
 * device found and discovery end. Any other action is ignored.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands discovery start, found devices and discovery end to the BluetoothManager.
 */
public class BluetoothScannerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            BluetoothManager.getDefaultManager().scanningStarted();
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // The found device arrives in the EXTRA_DEVICE parcelable of the ACTION_FOUND intent
            // and is passed on as it is.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothManager.getDefaultManager().foundBluetoothDevice(device);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            BluetoothManager.getDefaultManager().scanningEnded();
        }
    }
}
