/*
 * Passes each adapter state change to the shared BluetoothManager and ignores any other action.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the adapter's new state to the BluetoothManager, which tells its BTStateChangedListener.
 */
public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // If the state extra is missing, the value is BluetoothAdapter.ERROR, which is passed
            // on like any other state.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            BluetoothManager.getDefaultManager().setBluetoothState(state);
        }
    }
}
