package com.alnolin.lms.ev3.retail.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Answers system pairing requests for EV3 devices by supplying the PIN itself, and cancels any
 * other pairing variant.
 */
public class BluetoothPairingRequestBroadcastReceiver extends BroadcastReceiver {


    public static final String TAG = BluetoothPairingRequestBroadcastReceiver.class.getName();

    // The system's (hidden) BluetoothDevice.ACTION_PAIRING_CANCEL
    static final String ACTION_PAIRING_CANCEL = "android.bluetooth.device.action.PAIRING_CANCEL";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
            // If the variant extra is missing it defaults to -1. That value is not
            // PAIRING_VARIANT_PIN, so a non-null device then takes the cancel branch.
            int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // check if it's one of our devices we're pairing with
            if(BluetoothManager.getDefaultManager().isEV3Device(device)){

                // notify which pairing variant the device requested
                BluetoothManager.getDefaultManager().deviceBondingWithPairingVariant(device, pairingVariant);

                // Only the PIN variant can be answered automatically. The bonding-in-progress
                // notice is sent before the PIN is set, so listeners can drop the assisting steps
                // first.
                if(device!=null && pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN) {

                    // notify listeners bonding is inProgress - then assistingsteps can be removed if needed
                    BluetoothManager.getDefaultManager().deviceInBondingProcess(device);
                    // we're currently pairing with a EV3 and pairing pin can be set
                    BluetoothManager.getDefaultManager().setPinAndConfirm(device);

                } else if(device==null){

                    // no device initiating pairing with this app
                    Log.e(TAG, "Device is null - cannot pair");

                } else {
                    // PAIRING_VARIANT_PASSKEY_CONFIRMATION or PAIRING_VARIANT_PASSKEY
                    Log.e(TAG, "Unsupported pairing variant: "+pairingVariant+" - we only support pairingVariant="+BluetoothDevice.PAIRING_VARIANT_PIN+" (pin mode)");
                    // Passkey variants would need the user to compare or enter a number, so the
                    // request is cancelled instead of left waiting.
                    BluetoothManager.getDefaultManager().cancelPairingUserInput(device);
                }
            }
        }
        // user cancelled pairing process or pincode entering
        else if(ACTION_PAIRING_CANCEL.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(BluetoothManager.getDefaultManager().isEV3Device(device)) {
                // bonding cancelled
                Log.d(TAG, "Notifying callback about pairing cancel - device: " + device.getAddress());
                BluetoothManager.getDefaultManager().deviceBondingCancelled(device);
            }
        }
    }

}
