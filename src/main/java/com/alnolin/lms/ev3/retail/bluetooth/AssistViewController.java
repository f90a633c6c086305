/*
 * Shows and hides a single Bluetooth pairing help overlay above the current Unity activity. All
 * callers share one controller instance. addAssistOverlay inflates the pairing layout, fills in
 * the title and both step texts, and attaches it as an application window. removeAssistOverlay
 * detaches the overlay, clears the field and unregisters the foreground receivers. Both methods
 * post their window work to the UI thread of UnityPlayer.currentActivity, so overlayAssistView
 * changes only on that thread.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import android.app.Service;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnolin.lms.ev3.comm.android.R;
import com.unity3d.player.UnityPlayer;

public class AssistViewController {

    private static final String TAG = AssistViewController.class.getSimpleName();
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AssistViewController instance  = null;

    /**
     * Stays non-null from the first add until a remove, and is the view that is added to and
     * removed from the window manager.
     */
    private FrameLayout overlayAssistView;

    private AssistViewController(){
    }

    public static AssistViewController getInstance(){
        if(instance == null){
            instance = new AssistViewController();
        }
        return instance;
    }

    public void addAssistOverlay(final String title, final String firstPart, final String secondPart){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "addAssistOverlay - adding assisting steps it they are not already shown");
                // While an overlay exists, a second call keeps the old title and step texts,
                // because the passed strings are used only when the layout is built here.
                if (overlayAssistView == null) {

                    final FrameLayout frameLayout = new FrameLayout(UnityPlayer.currentActivity);

                    View view = UnityPlayer.currentActivity.getLayoutInflater().inflate(R.layout.layout_bluetooth_assist_with_pairing, null);
                    TextView tv = view.findViewById(R.id.how_to_connect);
                    tv.setText(title);
                    TextView step1 = view.findViewById(R.id.in_app_pairing_bt_pairing_steps_section1);
                    step1.setText(firstPart);
                    TextView step2 = view.findViewById(R.id.in_app_pairing_bt_pairing_steps_section2);
                    step2.setText(secondPart);

                    frameLayout.addView(view);
                    // Stored before attaching so that the check below sees the new layout and adds
                    // it in the same run.
                    overlayAssistView = frameLayout;
                }

                // Only add the overlay if it is not already attached to the window
                if (overlayAssistView != null && overlayAssistView.getParent() == null) {
                    // An application window over the activity, which needs no overlay permission
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.TYPE_APPLICATION);

                    WindowManager wm = (WindowManager) UnityPlayer.currentActivity.getSystemService(Service.WINDOW_SERVICE);

                    wm.addView(overlayAssistView, params);
                }
            }
        });

    }

    public void removeAssistOverlay() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlayAssistView != null) {
                    WindowManager wm = (WindowManager) UnityPlayer.currentActivity.getSystemService(Service.WINDOW_SERVICE);
                    wm.removeView(overlayAssistView);
                    // Cleared so that the next add inflates a fresh layout.
                    overlayAssistView = null;
                }
            }
        });

        // Runs on the calling thread without waiting for the posted removal, so the receivers can
        // be unregistered before the overlay leaves the screen.
        EV3BroadcastReceiverRegistrator.getInstance().unregisterForegroundReceivers(UnityPlayer.currentActivity);

    }

    /**
     * Add and remove change the field inside posted runnables, so a call from another thread made
     * right after either one can still see the old state.
     */
    public boolean isAssistViewShown(){
        return overlayAssistView != null;
    }
}
