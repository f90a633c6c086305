/*
 * Starts the app as the manifest declares it and checks what startup leaves behind: the
 * Application is MindstormsApplication, the registered receivers are of exactly the four Bluetooth
 * receiver classes, the launcher intent names TPAUnityActivity, and starting that activity makes
 * it UnityPlayer.currentActivity.
 */
package com.obnefen.ev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alnolin.lms.ev3.retail.bluetooth.BluetoothBondingStateBroadcastReceiver;
import com.alnolin.lms.ev3.retail.bluetooth.BluetoothConnectionStatusReceiver;
import com.alnolin.lms.ev3.retail.bluetooth.BluetoothScannerBroadcastReceiver;
import com.alnolin.lms.ev3.retail.bluetooth.BluetoothStateBroadcastReceiver;
import com.obnefen.tpa.unity.TPAUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        // Startup leaves static state such as UnityPlayer.currentActivity, which reset clears for
        // the next test.
        TestSupport.reset();
    }

    @Test
    public void startsTheApplicationAndItsMainActivityFromTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MindstormsApplication);

        // Receivers are compared by class in a set, so the test checks which kinds are registered,
        // not how many of each.
        Set<Class<?>> registered = new HashSet<Class<?>>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            registered.add(wrapper.getBroadcastReceiver().getClass());
        Set<Class<?>> expected = new HashSet<Class<?>>();
        expected.add(BluetoothStateBroadcastReceiver.class);
        expected.add(BluetoothBondingStateBroadcastReceiver.class);
        expected.add(BluetoothScannerBroadcastReceiver.class);
        expected.add(BluetoothConnectionStatusReceiver.class);
        assertEquals(expected, registered);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TPAUnityActivity.class.getName(), launch.getComponent().getClassName());
        // The activity is built from the launch intent itself, so it starts as the launcher would
        // start it.
        TPAUnityActivity activity = Robolectric.buildActivity(TPAUnityActivity.class, launch).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
