/*
 * Forwards Bluetooth bond-state changes for EV3 devices to the default BluetoothManager, sorting
 * each change by its new and previous state. Devices that isEV3Device rejects are ignored.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothBondingStateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            // A missing extra reads as -1, which matches no bond state. A BONDED change with no
            // previous state still counts as newly bonded, since -1 differs from BOND_BONDED.
            final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


            if(BluetoothManager.getDefaultManager().isEV3Device(device))
            {
                if(state == BluetoothDevice.BOND_BONDED && prevState != BluetoothDevice.BOND_BONDED)
                {
                    BluetoothManager.getDefaultManager().deviceBecameBonded(device);
                }
                // Only a drop from BONDING to NONE counts as a failure, so a bond removed from
                // BONDED to NONE is not reported.
                if(state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING)
                {
                    BluetoothManager.getDefaultManager().deviceBondingFailed(device);
                }
                if(state == BluetoothDevice.BOND_BONDING && prevState == BluetoothDevice.BOND_NONE && BluetoothManager.getDefaultManager().isBTSettingsPairingNecessary())
                {
                    BluetoothManager.getDefaultManager().deviceInBondingProcess(device);
                }
            }
        }
    }
}
