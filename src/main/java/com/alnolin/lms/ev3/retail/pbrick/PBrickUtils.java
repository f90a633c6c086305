package com.alnolin.lms.ev3.retail.pbrick;

import android.app.Activity;
import android.content.Intent;

import com.alnolin.lms.ev3.comm.EV3Connection;
import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionCodes;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionListener;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionTask;
import com.alnolin.lms.ev3.retail.bluetooth.BluetoothManager;

import java.lang.ref.WeakReference;

public class PBrickUtils {

    private static final String TAG = PBrickUtils.class.getSimpleName();

    /**
     * Convenience method for connecting to PBrick provided that PBrick is reachable.
     * Only events for EV3 addresses are passed on to the listener.
     *
     * @param activity
     * @param pBrickAndroidConnector
     * @param pBrick
     * @param onSuccessActivityClazz
     * @param listener
     */
    public static PBrickConnectionTask connectToPBrick(final Activity activity, final PBrickAndroidConnector pBrickAndroidConnector, PBrick pBrick, final Class<? extends Activity> onSuccessActivityClazz, final PBrickConnectionListener listener) {

        // hold the activity weakly so it is not kept alive by the connection
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);

        // The listener is called without a null check, so it must not be null.
        PBrickConnectionTask connectionTask = pBrickAndroidConnector.connect(pBrick, new PBrickConnectionListener() {

            @Override
            public void onConnected(EV3Connection connection) {

                final Activity activity = activityRef.get();
                if (activity != null) {

                    // call onconnected for listener
                    listener.onConnected(connection);

                    // then start the success activity, if one was given
                    if (onSuccessActivityClazz != null) {
                        activity.startActivity(new Intent(activity, onSuccessActivityClazz));
                    }
                }
            }

            @Override
            public void onFailure(String address, PBrickConnectionCodes connectionCode) {

                // notify if address is one of EV3's
                if (BluetoothManager.getDefaultManager().isEV3MacAddress(address)) {
                    listener.onFailure(address, connectionCode);
                }
                // else disregard as we cannot handle this brick
            }

            @Override
            public void onDisconnected(String address) {

                // notify if address is one of EV3's
                if (BluetoothManager.getDefaultManager().isEV3MacAddress(address)) {
                    listener.onDisconnected(address);
                }
                // else disregard as we cannot handle this brick
            }

            @Override
            public void onCanceled(String address) {

                // notify if address is one of EV3's
                if (BluetoothManager.getDefaultManager().isEV3MacAddress(address)) {
                    listener.onCanceled(address);
                }
                // else disregard as we cannot handle this brick
            }
        });

        // return the connection task so we can cancel connecting if needed
        return connectionTask;
    }
}
