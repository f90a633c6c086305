/*
 * Relays the steps of pairing with an EV3 brick to Unity and shows or removes the on-screen
 * overlay that guides the user through pairing. The pairing manager calls these methods as pairing
 * moves forward. Along the way they set four flags: started, wrongMode, failed and cancelled.
 * pairingCompleted then sends all four to Unity, along with the address. Whether the overlay
 * appears when pairing starts or only when assisting steps are requested depends on the OS API
 * level.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements BluetoothManager.PairingAwaiter and notifies Unity about each
 * pairing event. Is also responsible for adding the overlays, which assist the
 * users through the steps that they will have to do.
 */
public class BluetoothPairingAwaiter implements BluetoothManager.PairingAwaiter {

    private static final String TAG = BluetoothPairingAwaiter.class.getSimpleName();

    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call in this class.
     */
    public static final String BLUETOOTH_MANAGER_PREFAB = "BluetoothManagerPrefab";

    private final Activity activity;
    /**
     * Title and the two instruction steps that are passed to the assist overlay whenever it is
     * shown.
     */
    private final String title;
    private final String firstPart;
    private final String secondPart;

    public String pairFromSettingsTitle;
    public String pairFromSettingsMessage;
    public String pairFromSettingsOkBtnTxt;
    public String pairFromSettingsCloseBtnTxt;

    /**
     * Each flag starts false and is only set to true by the callbacks in this class;
     * pairingCompleted reports their values.
     */
    private boolean started = false;
    private boolean wrongMode = false;
    private boolean failed = false;
    private boolean cancelled = false;


    /**
     * The activity is taken from UnityPlayer.currentActivity at construction time, not when a
     * callback runs.
     */
    public BluetoothPairingAwaiter(String title, String firstPart, String secondPart,
                                   final String pairfromsettings_title, final String pairfromsettings_msg,
                                   final String pairfromsettings_okbtn, final String pairfromsettings_closebtn) {

        this.activity = UnityPlayer.currentActivity;
        this.title = title;
        // Strips the step numbering so the overlay gets bare text, for example "1. Turn on
        // Bluetooth" becomes "Turn on Bluetooth"; replace removes every occurrence of the prefix,
        // not just a leading one.
        this.firstPart = firstPart.replace("1. ", "");
        this.secondPart = secondPart.replace("2. ", "");

        this.pairFromSettingsTitle = pairfromsettings_title;
        this.pairFromSettingsMessage = pairfromsettings_msg;
        this.pairFromSettingsOkBtnTxt = pairfromsettings_okbtn;
        this.pairFromSettingsCloseBtnTxt = pairfromsettings_closebtn;

    }

    @Override
    public void pairingStarted(String ev3PBrickAddress) {

        // Addresses that are not EV3 addresses neither set started nor notify Unity.
        if (BluetoothManager.getDefaultManager().isEV3MacAddress(ev3PBrickAddress)) {
            started = true;

            // can show this animation on android 4.2 and up if the OS asks for pairing key
            // earlier than 4.2 we need to show instructions on how to pair
            if (Build.VERSION.SDK_INT < 17) {
                // show the assisting steps already when pairing starts
                Log.d(TAG, "pairingStarted for '" + ev3PBrickAddress + "' on OS version: " + Build.VERSION.SDK_INT + " - showing assisting steps");
                // Below API 17 the overlay is shown here; pairingShowAssistingSteps checks for API
                // 17 and up, so on any device only one of the two methods adds it.
                AssistViewController.getInstance().addAssistOverlay(title, firstPart, secondPart);
            }

            // notify Unity
            UnityPlayer.UnitySendMessage(BLUETOOTH_MANAGER_PREFAB, "onPairingStarted", ev3PBrickAddress);
        }
    }

    @Override
    public void pairingCompleted(String ev3PBrickAddress) {

        Log.d(TAG, "pairingCompleted for '" + ev3PBrickAddress + "' removing assisting steps");

        // remove the overlay, so user can interact with android OS again
        AssistViewController.getInstance().removeAssistOverlay();

        // The flags are concatenated with an empty string, so the JSON values are the strings
        // "true" or "false" rather than booleans, for example
        // {"wrongMode":"false","pairingFailed":"true",...}.
        Map<String, Object> settingsMap = new HashMap<String, Object>();
        settingsMap.put("ev3Address", ev3PBrickAddress);
        settingsMap.put("wrongMode", "" + wrongMode);
        settingsMap.put("pairingFailed", "" + failed);
        settingsMap.put("pairingStarted", "" + started);
        settingsMap.put("pairingCancelled", "" + cancelled);
        JSONObject jsonObject = new JSONObject(settingsMap);

        // notify Unity
        UnityPlayer.UnitySendMessage(BLUETOOTH_MANAGER_PREFAB, "onPairingCompleted", jsonObject.toString());
    }

    @Override
    public void pairingWrongBluetoothMode(String ev3PBrickAddress) {

        Log.d(TAG, "pairingWrongBluetoothMode for '" + ev3PBrickAddress + "'");

        // Only recorded here; pairingFailed reads it later to choose which Unity message to send.
        wrongMode = true;
    }

    @Override
    public void pairingCancelled(String pBrickAddress) {

        Log.d(TAG, "pairingCancelled for '" + pBrickAddress + "' - removing assisting steps");

        // remove assisting steps
        AssistViewController.getInstance().removeAssistOverlay();
        // Recorded so that pairingCompleted can report the cancellation to Unity.
        cancelled = true;
    }

    @Override
    public void pairingShowAssistingSteps(String pBrickAddress) {

        // on android 4.2 and up the assisting steps are shown here,
        // earlier versions show them already in pairingStarted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.d(TAG, "pairingShowAssistingSteps for '" + pBrickAddress + "' on OS version: " + Build.VERSION.SDK_INT + " - showing assisting steps");
            // API 17 is JELLY_BEAN_MR1, the same level that pairingStarted tests with a literal
            // 17.
            AssistViewController.getInstance().addAssistOverlay(title, firstPart, secondPart);
        }
    }

    @Override
    public void pairingFailed(String ev3Address) {

        Log.d(TAG, "pairingFailed for '" + ev3Address + "' - removing assisting steps");

        // remove assistingsteps
        AssistViewController.getInstance().removeAssistOverlay();
        // If wrongMode was set by an earlier pairingWrongBluetoothMode call, Unity gets
        // onPairingWrongBluetoothMode instead of onPairingFailed.
        failed = true;
        if (wrongMode) {
            Log.d(TAG, "pairingFailed for '" + ev3Address + "' due to wrong mode - notifying onPairingWrongBluetoothMode");
            // notify Unity
            UnityPlayer.UnitySendMessage(BLUETOOTH_MANAGER_PREFAB, "onPairingWrongBluetoothMode", ev3Address);

        } else {
            Log.d(TAG, "pairingFailed for '" + ev3Address + "' - notifying onPairingFailed");
            // notify Unity
            UnityPlayer.UnitySendMessage(BLUETOOTH_MANAGER_PREFAB, "onPairingFailed", ev3Address);
        }
    }

    @Override
    public void dismissAssistingSteps() {

        Log.d(TAG, "dismissAssistingSteps - removing assisting steps if shown");
        // Called whether or not an overlay is currently shown.
        AssistViewController.getInstance().removeAssistOverlay();
    }
}
