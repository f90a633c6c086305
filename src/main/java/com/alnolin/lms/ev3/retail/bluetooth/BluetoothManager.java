/*
 * Manages Bluetooth discovery, pairing and disconnect handling for EV3 bricks on Android through
 * one lazily created shared instance. Scanning starts through listener subscription or
 * startScanningForEV3s. Package-private event methods for scan start, found devices, scan end,
 * bond changes and disconnects are called from outside and drive the state. Each ended scan prunes
 * the available set to the devices seen in that scan, then restarts discovery while
 * shouldContinueScanning holds. A 15-second watchdog reports scanCouldNotBeStarted unless a scan
 * event comes first. Pairing pauses scanning and keeps one PairingAwaiter per device until a
 * bonded or failed event; it uses BluetoothDevice methods via reflection, falling back to an
 * Android Settings dialog.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.alnolin.lms.ev3.comm.EV3CommReceiver;
import com.alnolin.lms.ev3.comm.EV3CommServer;
import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.PBrickType;
import com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothManager {


    /**
     * Created on the first getDefaultManager call and reused afterwards, so scan state, listeners
     * and awaiters are shared by every caller.
     */
    private static BluetoothManager singletonInstance;

    /**
     * PIN handed to the brick by setPin, either through convertPinToBytes or as its UTF-8 bytes.
     */
    public static final String DEFAULT_PIN = "1234";

    private static String TAG = BluetoothManager.class.getName();

    /**
     * Watchdog delay: if no scan-started, device-found or scan-ended event arrives within 15000 ms
     * of startScanningForEV3s, the constructor's runnable reports failure and stops scanning.
     */
    private final long START_SCANNING_CHECK_FOR_DELAY_IN_MILLISECONDS = 15000; //15 seconds

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Cached STATE_* value; refreshed from the adapter by the isBluetooth* queries and overwritten
     * by setBluetoothState, which may also store the TURNING_* states.
     */
    private int bluetoothState;

    /**
     * Gate for the scan loop: startScanningForDevices starts discovery only while this is true, so
     * clearing it ends the restart-after-scan cycle.
     */
    private boolean shouldContinueScanning;

    private BTStateChangedListener btStateChangedListener;
    private Set<AvailableEV3sListener> availableEV3sListeners;

    /**
     * EV3s reported to listeners; an entry leaves only when a finished scan did not see it again.
     */
    private Set<BluetoothDevice> currentlyAvailableEV3s;
    /**
     * EV3s seen in the scan now running; compared with currentlyAvailableEV3s and cleared when
     * that scan ends.
     */
    private Set<BluetoothDevice> ev3sFoundDuringLastScan;

    /**
     * Keyed by BluetoothDevice, whose equality is by hardware address, so a device object from a
     * bond event finds the entry made from getRemoteDevice.
     */
    private Map<BluetoothDevice, PairingAwaiter> pairingAwaiters;

    /**
     * new Handler() binds to the Looper of the constructing thread, so the first getDefaultManager
     * call must come from a thread with a Looper; the watchdog runs on that thread.
     */
    private Handler startScanningHandler;
    private Runnable startScanningEnsureStartedRunnable;

    private BluetoothManager() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothState = bluetoothAdapter.isEnabled() ?
                BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shouldContinueScanning = false;

        btStateChangedListener = null;

        currentlyAvailableEV3s = new HashSet<BluetoothDevice>();
        ev3sFoundDuringLastScan = new HashSet<BluetoothDevice>();
        pairingAwaiters = new HashMap<BluetoothDevice, PairingAwaiter>();

        availableEV3sListeners = new HashSet<AvailableEV3sListener>();

        startScanningHandler = new Handler();
        startScanningEnsureStartedRunnable = new Runnable() {
            @Override
            public void run() {
                // Listeners are told first, then the flag is cleared so no later scan-ended event
                // restarts discovery, and any pending discovery is cancelled.
                notifyAvailableEV3sListenersOfScanCouldNotBeStarted();
                shouldContinueScanning = false;
                stopScanningForDevices();
            }
        };
    }

    public static BluetoothManager getDefaultManager() {
        if (singletonInstance == null)
            singletonInstance = new BluetoothManager();
        return singletonInstance;
    }

    /**
     * Returns what BluetoothAdapter.enable() returns, which only says whether enabling was
     * started; the finished state arrives later via setBluetoothState. Already on gives true.
     */
    public boolean enableBluetooth() {
        if (!isBluetoothEnabled())
            return bluetoothAdapter.enable();
        else
            return this.isBluetoothEnabled();
    }

    /**
     * Returns whether disabling was started; if the adapter is already off, this gives true
     * without calling disable.
     */
    public boolean disableBluetooth() {
        if (isBluetoothEnabled())
            return bluetoothAdapter.disable();
        else
            return this.isBluetoothDisabled();
    }

    /**
     * Reads the adapter rather than the cache and stores the result, so this also corrects
     * bluetoothState; TURNING_* states are flattened to ON or OFF by isEnabled.
     */
    public boolean isBluetoothEnabled() {
        bluetoothState = bluetoothAdapter.isEnabled() ?
                BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        return bluetoothState == BluetoothAdapter.STATE_ON;
    }

    public boolean isBluetoothDisabled() {
        bluetoothState = bluetoothAdapter.isEnabled() ?
                BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        return bluetoothState == BluetoothAdapter.STATE_OFF;
    }

    /**
     * Bonded devices are kept only when EV3CommUtils.getPBrickType classifies their address as
     * EV3; with no matches the set is empty.
     */
    public Set<PBrick> getBondedPBricks() {
        HashSet<PBrick> bondedBricks = new HashSet<PBrick>();
        Set<BluetoothDevice> btBondedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice btDev: btBondedDevices) {
            if (EV3CommUtils.getPBrickType(btDev.getAddress()) == PBrickType.EV3())
                bondedBricks.add(getPBrickFromDevice(btDev));
        }
        return bondedBricks;
    }

    /**
     * Asks android to start activity that gives users a chance to enable the Bluetooth adapter, if
     * the adapter is currently disabled. If the adapter is already enabled, then this does NOT
     * start the activity.
     *
     * @param hostActivity Activity that used for starting the activity for result
     * @param requestEnableCode Request code to refer to the activity started
     * @return True if the activity could be started (Bluetooth adapter disabled), false otherwise
     */
    public boolean startEnableBluetoothActivityForResult(Activity hostActivity, int requestEnableCode) {
        boolean result = false;
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            hostActivity.startActivityForResult(enableBtIntent, requestEnableCode);
            result = true;
        }
        return result;
    }

    /**
     * The watchdog is armed before discovery starts so even an immediate start failure gets
     * reported. Repeated calls post the same runnable again, and removeCallbacks clears all those
     * posts together.
     */
    public void startScanningForEV3s() {
        shouldContinueScanning = true;
        startScanningHandler.postDelayed(startScanningEnsureStartedRunnable, START_SCANNING_CHECK_FOR_DELAY_IN_MILLISECONDS);
        startScanningForDevices();
    }

    /**
     * Clearing the flag first keeps the following scan-ended event from restarting discovery.
     */
    public void stopScanningForEV3s() {
        shouldContinueScanning = false;
        stopScanningForDevices();
    }

    /**
     * Looks the brick up only among currentlyAvailableEV3s, so a bonded brick not seen in recent
     * scans gives false.
     */
    public boolean isPairedEV3Brick(PBrick ev3PBrick) {
        boolean result = false;
        BluetoothDevice btDevice = getAvailableBluetoothDeviceFromPBrick(ev3PBrick);
        if (btDevice != null)
            result = btDevice.getBondState() == BluetoothDevice.BOND_BONDED;
        return result;
    }

    /**
     * Builds new PBrick objects; order follows HashSet iteration and is not stable between calls.
     */
    public List<PBrick> getCurrentlyAvailableEV3sAsPBrickList() {
        ArrayList<PBrick> result = new ArrayList<PBrick>();
        for (BluetoothDevice btDev: currentlyAvailableEV3s) {
            result.add(getPBrickFromDevice(btDev));
        }
        return result;
    }

    /**
     * True only on API level 17, where pairPBrick sends the user to Android Settings instead of
     * calling createBond.
     */
    boolean isBTSettingsPairingNecessary() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public void pairPBrick(PBrick ev3PBrick, PairingAwaiter callback) {
        BluetoothDevice btDevice = getBluetoothDeviceFromPBrick(ev3PBrick);
        // Already bonded devices complete at once without touching scanning or pairingAwaiters.
        if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            callback.pairingCompleted(ev3PBrick.getAddress());
        } else {
            // Discovery is paused for the pairing; deviceBecameBonded and deviceBondingFailed
            // restart it once no awaiter is left.
            stopScanningForEV3s();
            callback.pairingStarted(ev3PBrick.getAddress());
            // Registered before bonding starts so the bond events that follow find the awaiter.
            pairingAwaiters.put(btDevice, callback);
            if(isBTSettingsPairingNecessary()) {
                // The cast requires the callback to be a BluetoothPairingAwaiter, since the dialog
                // text comes from its fields; the awaiter stays registered so bonding done in
                // Settings still reports through the bond events.
                createBondFromSettings((BluetoothPairingAwaiter)callback);
            }
            else {
                Log.d(TAG, "Pairing with " + ev3PBrick.getName() + "(" + ev3PBrick.getAddress() + ") - Register foreground receivers");
                //First register foreground receivers so bonding broadcasts will be handled
                EV3BroadcastReceiverRegistrator.getInstance().registerForegroundReceivers(UnityPlayer.currentActivity);
                //Then call the createBond method
                try {
                    // A SecurityException matching matchesWhenPairingInAppNotPossible arrives here
                    // as PairingInAppNotPossibleException; other invocation causes leave
                    // pairPBrick as RuntimeException.
                    callCreateBondThroughReflection(btDevice);
                } catch (PairingInAppNotPossibleException e) {
                    //Pairing in app is not possible due to multi-user constraints, so unregister
                    //the foreground receivers and let the user pair using Android Settings instead
                    EV3BroadcastReceiverRegistrator.getInstance().unregisterForegroundReceivers(UnityPlayer.currentActivity);
                    createBondFromSettings((BluetoothPairingAwaiter)callback);
                }
            }
        }
    }
    /**
     * The dialog is built on the UI thread of the current Unity activity; the actual pairing is
     * left to the user in Bluetooth settings.
     */
    void createBondFromSettings(final BluetoothPairingAwaiter callback) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(callback.pairFromSettingsTitle);
                builder.setMessage(callback.pairFromSettingsMessage);
                builder.setPositiveButton(callback.pairFromSettingsOkBtnTxt, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent bluetoothSettingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        // NO_HISTORY keeps the settings screen out of the back stack once the user
                        // leaves it.
                        bluetoothSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        UnityPlayer.currentActivity.startActivity(bluetoothSettingsIntent);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(callback.pairFromSettingsCloseBtnTxt, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Only the first listener on an empty set starts scanning; later ones join the running scan,
     * and adding a listener already present changes nothing.
     */
    public void subscribeAvailableEV3sListener(AvailableEV3sListener newListener) {
        if (availableEV3sListeners.isEmpty()) {
            if (availableEV3sListeners.add(newListener))
                startScanningForEV3s();
        } else {
            // Scanning already runs for the first listener
            availableEV3sListeners.add(newListener);
        }
    }

    /**
     * Removing listeners, even the last one, does not stop scanning; stopScanningForEV3s does
     * that.
     */
    public void unSubscribeAvailableEV3sListener(AvailableEV3sListener listener) {
        availableEV3sListeners.remove(listener);
    }

    public void setBtStateChangedListener(BTStateChangedListener listener) {
        this.btStateChangedListener = listener;
    }

    /**
     * Every value is stored, but only the four known STATE_* values reach the listener; nothing is
     * notified when no listener is set.
     */
    void setBluetoothState(int newBluetoothState) {
        this.bluetoothState = newBluetoothState;
        if (btStateChangedListener != null) {
            switch(newBluetoothState) {
                case BluetoothAdapter.STATE_OFF:
                    btStateChangedListener.off();
                    break;
                case BluetoothAdapter.STATE_ON:
                    btStateChangedListener.on();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    btStateChangedListener.turningOff();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    btStateChangedListener.turningOn();
                    break;
                default:
                    break;
            }
        }
    }

    void foundBluetoothDevice(BluetoothDevice newDevice) {
        // Any found device, EV3 or not, shows that discovery runs, so the watchdog is cancelled
        // first.
        startScanningHandler.removeCallbacks(startScanningEnsureStartedRunnable);

        if (isEV3Device(newDevice)) {
            Log.d(TAG, "Found EV3 in scanning with address: " + newDevice.getAddress() + " name: " + newDevice.getName());
            // add returns true only for a new device, so listeners hear about each EV3 once, while
            // the per-scan set records it again every scan for pruning.
            if (currentlyAvailableEV3s.add(newDevice))
                notifyAvailableEV3sListenersOfChanges();
            ev3sFoundDuringLastScan.add(newDevice);
        }
        else {
            Log.d(TAG, "Found device that is not an EV3 in scanning with address: " + newDevice.getAddress() + " name: " + newDevice.getName());
        }
    }

    void scanningStarted() {
        startScanningHandler.removeCallbacks(startScanningEnsureStartedRunnable);
        Log.d(TAG, "Scan started");
    }

    /**
     * Pruning comes before the restart so the next scan begins with an empty
     * ev3sFoundDuringLastScan; the restart happens only while shouldContinueScanning holds, giving
     * continuous rediscovery.
     */
    void scanningEnded() {
        Log.d(TAG, "Scan ended");

        startScanningHandler.removeCallbacks(startScanningEnsureStartedRunnable);

        pruneListOfAvailableDevicesAfterDeviceScan();
        startScanningForDevices();
    }

    /**
     * Bond events for non-EV3 devices or for devices with no registered awaiter are ignored here
     * and in the bond handlers below.
     */
    void deviceInBondingProcess(BluetoothDevice device) {
        if (isEV3Device(device)) {
            Log.d(TAG, "Device is bonding");
            if (pairingAwaiters.containsKey(device)) {
                Log.d(TAG, "...the bonding seems to be awaited");
                PairingAwaiter awaiter = pairingAwaiters.get(device);
                awaiter.pairingShowAssistingSteps(device.getAddress());
            }
        }
    }

    /**
     * The awaiter stays registered, so a later bonded or failed event for the same device still
     * reaches it and resumes scanning.
     */
    void deviceBondingCancelled(BluetoothDevice device) {
        if (isEV3Device(device)) {
            Log.d(TAG, "Device bonding cancelled");
            if (pairingAwaiters.containsKey(device)) {
                Log.d(TAG, "...the bonding was cancelled");
                PairingAwaiter awaiter = pairingAwaiters.get(device);
                awaiter.pairingCancelled(device.getAddress());
            }
        }
    }

    /**
     * The awaiter is removed before its callback, and scanning resumes first when this was the
     * last pending pairing, so the callback sees scanning already running.
     */
    void deviceBecameBonded(BluetoothDevice device) {
        if (isEV3Device(device)) {
            Log.d(TAG, "Device became bonded");
            if (pairingAwaiters.containsKey(device)) {
                Log.d(TAG, "...the bonded device seems awaited");
                PairingAwaiter awaiter = pairingAwaiters.get(device);
                pairingAwaiters.remove(device);
                if (pairingAwaiters.isEmpty())
                    startScanningForEV3s();
                awaiter.pairingCompleted(device.getAddress());
            }
        }
    }
    /**
     * The variant name is only logged; only passkey confirmation leads to action: any awaiter
     * hears of the wrong mode and the pending pairing is cancelled.
     */
    void deviceBondingWithPairingVariant(BluetoothDevice device, int pairingVariant) {
        if (isEV3Device(device)) {
            String pairingVariantName;
            switch(pairingVariant) {
                case BluetoothDevice.PAIRING_VARIANT_PIN:
                    pairingVariantName = "PIN CODE (Android mode)";
                    break;
                case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
                    pairingVariantName = "PASSKEY (iOS mode)";
                    break;
                default:
                    pairingVariantName = "NONE";
                    break;
            }
            Log.d(TAG, "Device bonding with pairing variant: " + pairingVariantName);
            //If the brick is in iOS mode, report it and abort the bonding
            if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                PairingAwaiter awaiter = pairingAwaiters.get(device);
                if (awaiter != null)
                {
                    awaiter.pairingWrongBluetoothMode(device.getAddress());
                }
                cancelPairingUserInput(device);
            }
        }
    }

    /**
     * Same order as deviceBecameBonded: remove the awaiter, resume scanning if none remain, then
     * report the failure.
     */
    void deviceBondingFailed(BluetoothDevice device) {
        if (isEV3Device(device)) {
            Log.d(TAG, "Device bonding failed");
            if (pairingAwaiters.containsKey(device)) {
                Log.d(TAG, "...the bonding failure seems to be awaited");
                PairingAwaiter awaiter = pairingAwaiters.get(device);
                pairingAwaiters.remove(device);
                if (pairingAwaiters.isEmpty())
                    startScanningForEV3s();
                awaiter.pairingFailed(device.getAddress());
            }
        }
    }

    /**
     * Compares addresses case-insensitively with the brick of the active EV3CommServer connection.
     * That brick gets its server force-stopped and receiver callback notified; any other EV3 is
     * disconnected through the connector by address.
     */
    void deviceDisconnected(BluetoothDevice device) {
        if (isEV3Device(device)) {
            PBrick eventPBrick = getPBrickFromDevice(device);
            Log.d(TAG, "deviceDisconnected - EV3 [ " + eventPBrick.getName() + ", " + eventPBrick.getAddress() + " ]");
            EV3CommServer srv = EV3CommServer.getInstance();
            if ( (srv.isConnected()) && (srv.getCon().getPBrick().getAddress().equalsIgnoreCase(eventPBrick.getAddress())) ) {
                //The disconnected brick is the active one - stop the comm server
                try {
                    srv.forceStop();
                } catch (InterruptedException e) {
                    Log.d(TAG, "deviceDisconnected '" + eventPBrick.getName() + "-" + eventPBrick.getAddress() + "' - Interrupted during forceStop");
                }

                //Notify a possible receiverCallback that the connection is gone
                EV3CommReceiver.EV3CommReceiverCallback receiverCallback = srv.getReceiverCallback();

                if (receiverCallback != null) {
                    Log.d(TAG, "deviceDisconnected - notifying receiverCallback.connectionError (since brick is the active brick in EV3CommServer) - '" + eventPBrick.getName() + " " + eventPBrick.getAddress() + "'");
                    receiverCallback.connectionError(EV3CommReceiver.EV3CommReceiverError.ZERO_LENGTH_MESSAGE, "ACL Disconnect", device.getAddress());
                }
            }
            else {
                Log.d(TAG, "deviceDisconnected - calling disconnect from brick address" + eventPBrick.getName() + " " + eventPBrick.getAddress());
                PBrickAndroidConnector.getInstance().disconnect(eventPBrick.getAddress());
            }
        }
    }

    private void pruneListOfAvailableDevicesAfterDeviceScan() {
        // Example: available {A, B}, last scan saw only B; retainAll drops A and returns true, so
        // listeners are notified. A scan that saw nothing empties the available set.
        if (currentlyAvailableEV3s.retainAll(ev3sFoundDuringLastScan)) {
            //an EV3 was removed
            notifyAvailableEV3sListenersOfChanges();
        }
        // Cleared so the next scan collects its devices from scratch.
        ev3sFoundDuringLastScan.clear();
    }

    private void notifyAvailableEV3sListenersOfChanges() {
        for (AvailableEV3sListener listener: availableEV3sListeners) {
            listener.listOfAvailableEV3sChanged();
        }
    }

    private void notifyAvailableEV3sListenersOfScanCouldNotBeStarted() {
        for (AvailableEV3sListener listener: availableEV3sListeners) {
            listener.scanCouldNotBeStarted();
        }
    }

    /**
     * Guarded so scan-ended events after stopScanningForEV3s or the watchdog do not restart
     * discovery.
     */
    private void startScanningForDevices() {
        if (shouldContinueScanning) {
            Log.d(TAG, "Initiate scan");
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Cancels only while discovery is active; when idle nothing happens.
     */
    private void stopScanningForDevices() {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
            Log.d(TAG, "Terminate scan");
        }
    }

    /**
     * Looks createBond up by reflection. Only an InvocationTargetException with a cause leaves
     * this method: a matching multi-user SecurityException becomes the checked exception
     * pairPBrick handles, any other cause is rethrown unchecked, and lookup or access errors are
     * printed.
     */
    private void callCreateBondThroughReflection(BluetoothDevice theDevice) throws PairingInAppNotPossibleException {
        try {
            Method createbond = BluetoothDevice.class.getMethod("createBond");
            createbond.setAccessible(true);
            createbond.invoke(theDevice);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            if (e.getCause() != null) {
                Throwable cause = e.getCause();
                if (cause instanceof SecurityException &&
                        cause.getMessage().matches(matchesWhenPairingInAppNotPossible)) {
                    throw new PairingInAppNotPossibleException("Got SecurityException when calling createBond - Unable to pair in app", e);
                }
                throw new RuntimeException(cause);
            }
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void callRemoveBondThroughReflection(BluetoothDevice theDevice) {
        try
        {
            Method remBond = theDevice.getClass().getMethod("removeBond", (Class[]) null);
            remBond.invoke(theDevice, (Object[]) null);
        }
        catch (NoSuchMethodException e) { e.printStackTrace(); }
        catch (InvocationTargetException e)
        {
            if (e.getCause() != null)
                throw new RuntimeException(e.getCause());
            e.printStackTrace();
        }
        catch (IllegalAccessException e) { e.printStackTrace(); }
    }

    /*
      Cancels an incoming bonding by e.g. EV3. Falls back to cancelBondProcess when
      cancelPairingUserInput is not available.
     */
    public boolean cancelPairingUserInput(BluetoothDevice device) {
        boolean pairingCancellationRequested = false;
        if (isEV3Device(device)) {
            try {
                device.getClass().getMethod("cancelPairingUserInput").invoke(device);
                pairingCancellationRequested = true;
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "Failed calling cancelPairingUserInput() by reflection - method not found on BluetoothDevice class. Android API Level: " + Build.VERSION.SDK_INT + ". " + e.getMessage() + " - doing fallback and calling cancelBondProcess");
                cancelBondProcess(device);
            } catch (InvocationTargetException e) {
                if (e.getCause() != null) {
                    throw new RuntimeException(e.getCause());
                }
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return pairingCancellationRequested;
    }

    //Fallback used when the device does not support cancelPairingUserInput
    private void cancelBondProcess(BluetoothDevice device) {
        if (isEV3Device(device)) {
            try {
                device.getClass().getMethod("cancelBondProcess").invoke(device);
            } catch (NoSuchMethodException e) {
                // A missing method is only logged and nothing else is attempted.
                Log.e(TAG, "Failed calling cancelBondProcess() by reflection - method not found on BluetoothDevice class. Android API Level: " + Build.VERSION.SDK_INT + ". " + e.getMessage());
            } catch (InvocationTargetException e) {
                if (e.getCause() != null) {
                    throw new RuntimeException(e.getCause());
                }
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares an EV3 bond without user interaction: the PIN is set first, then pairing is
     * confirmed without a dialog. Null or non-EV3 devices are ignored.
     */
    void setPinAndConfirm(BluetoothDevice device) {
        if (device != null && isEV3MacAddress(device.getAddress())) {
            Log.d(TAG, "setting pin");
            setPin(device);
            Log.d(TAG, "setting confirmation");
            setDisplayPairingConfirmationDialog(device, false);
        }
    }

    void setPin(BluetoothDevice device) {
        if (device != null && isEV3MacAddress(device.getAddress())) {
            byte[] pinBytes = null;
            // convertPinToBytes is preferred; if it throws anything, the PIN's UTF-8 bytes are
            // used, so "1234" becomes the four bytes 0x31 0x32 0x33 0x34.
            try {
                Method convertPinToBytes = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
                convertPinToBytes.setAccessible(true);
                pinBytes = (byte[]) convertPinToBytes.invoke(device, DEFAULT_PIN);
            } catch (Exception exception) {
                try {
                    pinBytes = DEFAULT_PIN.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    pinBytes = null;
                }
            }

            /*
             * Set the PIN on the device through reflection.
             */
            try {
                Method setPin = BluetoothDevice.class.getMethod("setPin", byte[].class);
                setPin.setAccessible(true);
                setPin.invoke(device, new Object[]{pinBytes});
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "Failed calling setPin(" + DEFAULT_PIN + ")\" by reflection - method not found on BluetoothDevice class. Android API Level: " + Build.VERSION.SDK_INT + ". " + e.getMessage());
            } catch (InvocationTargetException e) {
                if (e.getCause() != null) {
                    throw new RuntimeException(e.getCause());
                }
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is inverted before the call, so passing false invokes setPairingConfirmation(true)
     * and accepts without a prompt. Returns true only when the reflective call returned normally.
     */
    private boolean setDisplayPairingConfirmationDialog(BluetoothDevice device, boolean displayDialog) {
        boolean pairingConfirmationSet = false;
        if (device != null && isEV3MacAddress(device.getAddress())) {
            String methodName = "setPairingConfirmation";
            try {
                device.getClass().getMethod(methodName, boolean.class).invoke(device, !displayDialog); //Note: Negating... we want no dialog
                pairingConfirmationSet = true;
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "Failed calling " + methodName + "(" + (displayDialog ? false : true) + ")\" by reflection - method not " +
                        "found on BluetoothDevice " +
                        "class. Android API Level: " + Build.VERSION.SDK_INT + ". " + e.getMessage());
            } catch (InvocationTargetException e) {
                if (e.getCause() != null) {
                    throw new RuntimeException(e.getCause());
                }
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return pairingConfirmationSet;
    }



    /**
     * Returns null for an address not classified as EV3; otherwise builds the PBrick from the
     * adapter's device for that address, whose name may be null if not yet known.
     */
    public PBrick getPBrickFromAddress(String ev3Address) {
        PBrick result = null;
        if (PBrickType.EV3().equals(EV3CommUtils.getPBrickType(ev3Address))) {
            BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(ev3Address);
            result = getPBrickFromDevice(dev);
        }
        return result;
    }



    /**
     * Receives adapter state changes forwarded by setBluetoothState.
     */
    public interface BTStateChangedListener {
        public void on();
        public void off();
        public void turningOn();
        public void turningOff();
    }

    /**
     * Per-pairing callbacks keyed by brick address: pairingStarted comes from pairPBrick, the rest
     * as bond events for that device arrive.
     */
    public interface PairingAwaiter {
        public void pairingStarted(String brickAddress);
        public void pairingShowAssistingSteps(String brickAddress);
        public void pairingCompleted(String brickAddress);
        public void pairingFailed(String brickAddress);
        /*
        Pairing was initiated, but has been cancelled for some reason
         */
        public void pairingCancelled(String brickAddress);
        /*
        Called when the brick asks for passkey pairing (iOS mode); the pairing is then cancelled.
         */
        public void pairingWrongBluetoothMode(String brickAddress);
        public void dismissAssistingSteps();
    }

    /**
     * Notified on additions and removals in the available EV3 set, and when the watchdog fires.
     */
    public interface AvailableEV3sListener {
        public void listOfAvailableEV3sChanged();
        public void scanCouldNotBeStarted();
    }

    //This exception is only thrown and caught inside this class.
    private class PairingInAppNotPossibleException extends Exception {
        public PairingInAppNotPossibleException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * Regex for the SecurityException text about a broadcast running as another Android user; user
     * ids may be negative, and String.matches needs the whole message to match.
     */
    private final String matchesWhenPairingInAppNotPossible = "Permission Denial: broadcast from android asks to run as user [-]?[0-9]+ but is calling from user [-]?[0-9]+; this requires android.permission.INTERACT_ACROSS_USERS_FULL or android.permission.INTERACT_ACROSS_USERS";

    /**
     * Null devices or null addresses give false; otherwise the address decides.
     */
    public boolean isEV3Device(BluetoothDevice device) {
        return device != null && device.getAddress() != null ? isEV3MacAddress(device.getAddress()) : false;
    }

    /**
     * Null and blank addresses give false; otherwise EV3CommUtils.getPBrickType classifies the
     * address.
     */
    public boolean isEV3MacAddress(String macAddress) {
        return macAddress != null && !"".equals(macAddress.trim()) ? PBrickType.EV3().equals(EV3CommUtils.getPBrickType(macAddress)) : false;
    }

    /**
     * Always typed EV3; callers in this class check or filter for EV3 addresses before calling it.
     */
    private PBrick getPBrickFromDevice(BluetoothDevice device) {
        return new PBrick(PBrickType.EV3(), device.getName(), device.getAddress());
    }

    /**
     * Returns a device for any valid address, scanned or not, unlike
     * getAvailableBluetoothDeviceFromPBrick, which searches only currentlyAvailableEV3s.
     */
    private BluetoothDevice getBluetoothDeviceFromPBrick(PBrick pbrick) {
        return bluetoothAdapter.getRemoteDevice(pbrick.getAddress());
    }

    private BluetoothDevice getAvailableBluetoothDeviceFromPBrick(PBrick ev3PBrick) {
        BluetoothDevice result = null;
        for (BluetoothDevice device: currentlyAvailableEV3s) {
            // Exact, case-sensitive address comparison; the first match ends the search, and no
            // match returns null.
            if (device.getAddress().equals(ev3PBrick.getAddress())) {
                result = device;
                break;
            }
        }
        return result;
    }
}
