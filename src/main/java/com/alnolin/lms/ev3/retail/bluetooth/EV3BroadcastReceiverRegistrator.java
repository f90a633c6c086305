/*
 * Creates the app's Bluetooth broadcast receivers and registers or unregisters them with a
 * Context. There are two groups: general receivers for adapter state, bonding, discovery and ACL
 * connection events, and a foreground-only group holding the pairing request receiver. A separate
 * flag guards each group, so a repeated register or unregister call does nothing. Both groups
 * store their intent filters in one map, keyed by receiver class.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EV3BroadcastReceiverRegistrator {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static EV3BroadcastReceiverRegistrator instance = null;
    private static final String TAG = EV3BroadcastReceiverRegistrator.class.getName();

    /**
     * Keying by receiver class allows one receiver per class; receiverFilters serves both groups
     * under the same class keys.
     */
    Map<Class, BroadcastReceiver> receivers = new HashMap<>();
    Map<Class, BroadcastReceiver> foregroundOnlyReceivers = new HashMap<>();
    Map<Class, IntentFilter> receiverFilters = new HashMap<>();

    /**
     * These flags stop a group from being registered twice and from being unregistered when it is
     * not registered.
     */
    private boolean receiversRegistered = false;
    private boolean foregroundReceiversRegistered = false;


    public static EV3BroadcastReceiverRegistrator getInstance(){
        if(instance==null) {
            instance = new EV3BroadcastReceiverRegistrator();
        }
        return instance;
    }

    /**
     * Five receivers are built. Only the pairing request receiver, which handles pairing requests
     * and pairing cancels, goes into the foreground-only group.
     */
    private EV3BroadcastReceiverRegistrator() {
        // create receivers
        addReceiver(receivers, new BluetoothStateBroadcastReceiver(), BluetoothAdapter.ACTION_STATE_CHANGED);
        addReceiver(receivers, new BluetoothBondingStateBroadcastReceiver(), BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        addReceiver(receivers, new BluetoothScannerBroadcastReceiver(), BluetoothAdapter.ACTION_DISCOVERY_STARTED, BluetoothAdapter.ACTION_DISCOVERY_FINISHED, BluetoothDevice.ACTION_FOUND);
        addReceiver(foregroundOnlyReceivers, new BluetoothPairingRequestBroadcastReceiver(), BluetoothDevice.ACTION_PAIRING_REQUEST, BluetoothPairingRequestBroadcastReceiver.ACTION_PAIRING_CANCEL);
        addReceiver(receivers, new BluetoothConnectionStatusReceiver(), BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    /**
     * The receiver and its filter share the class key, so adding a second receiver of the same
     * class would replace both entries.
     */
    private void addReceiver(Map<Class, BroadcastReceiver> maptoAddReceiverTo, BroadcastReceiver receiver, String... intentFilterActionStrings) {
        // store receiver in map
        maptoAddReceiverTo.put(receiver.getClass(), receiver);
        // store filter in map
        receiverFilters.put(receiver.getClass(), getFilter(intentFilterActionStrings));
    }

    /**
     * Adds each action to one filter; for example, the scanner receiver's filter matches discovery
     * started, discovery finished and device found.
     */
    private IntentFilter getFilter(String... intentFilterActionStrings) {
        // assign filter actions
        IntentFilter myIntentFilter = new IntentFilter();
        for (int i = 0; i < intentFilterActionStrings.length; i++) {
            myIntentFilter.addAction(intentFilterActionStrings[i]);
        }
        return myIntentFilter;
    }

    /*
     * Registers the receivers with their filters, once.
     *
     * @param context
     */
    public void registerReceivers(Context context) {
        // Once this group is registered, later calls return without registering again until
        // unregisterReceivers clears the flag.
        if(!receiversRegistered) {
            Log.d(TAG,"Registering EV3 broadcastreceivers");
            // register each receiver with its filter
            for (Class receiverClazz : receivers.keySet()) {
                // The filter is looked up with the same class key that addReceiver used.
                context.registerReceiver(receivers.get(receiverClazz), receiverFilters.get(receiverClazz));
            }
            receiversRegistered = true;
        }
    }

    /*
     * ONLY FOR RECEIVERS that must react on events from within this application
     *
     * @param context
     */
    public void registerForegroundReceivers(Context context) {
        // Independent of registerReceivers, so the foreground group can be registered and
        // unregistered separately from the general receivers.
        if(!foregroundReceiversRegistered) {
            Log.d(TAG, "Registering EV3 foreground broadcastreceivers");
            // register each receiver with its filter
            for (Class receiverClazz : foregroundOnlyReceivers.keySet()) {
                context.registerReceiver(foregroundOnlyReceivers.get(receiverClazz), receiverFilters.get(receiverClazz));
            }
            foregroundReceiversRegistered = true;
        }
    }

    /*
     * Unregisters the receivers if they are registered.
     *
     * @param context
     */
    public void unregisterReceivers(Context context) {
        // The guard matters because Android's unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered.
        if(receiversRegistered) {
            Log.d(TAG, "Unregistering EV3 broadcastreceivers");
            for (Class receiverClazz : receivers.keySet()) {
                context.unregisterReceiver(receivers.get(receiverClazz));
            }
            receiversRegistered = false;
        }
    }

    /*
     * ONLY FOR RECEIVERS that must react on events from within this application
     *
     * @param context
     */
    public void unregisterForegroundReceivers(Context context) {
        // The foreground group needs its own flag and guard, since it can be in a different
        // registration state from the general receivers.
        if(foregroundReceiversRegistered) {
            Log.d(TAG, "Unregistering EV3 foreground broadcastreceivers");
            for (Class receiverClazz : foregroundOnlyReceivers.keySet()) {
                context.unregisterReceiver(foregroundOnlyReceivers.get(receiverClazz));
            }
            foregroundReceiversRegistered = false;
        }
    }
}
