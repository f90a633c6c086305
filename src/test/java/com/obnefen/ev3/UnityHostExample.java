/*
 * Starts the app under Robolectric from its manifest and then makes, in order, the calls a Unity
 * host makes to reach an EV3 brick. It enables Bluetooth, reports one bonded device through
 * Robolectric's shadows, and connects to that brick. It then starts the comm server, downloads and
 * starts a program, and lists the program's folder, printing the result of each step. The server
 * is started only after the connection future has completed and the main looper has been drained,
 * and it is started on the same connector singleton that made the connection.
 */
package com.obnefen.ev3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.alnolin.lms.ev3.comm.EV3CommServer;
import com.alnolin.lms.ev3.comm.EV3Connection;
import com.alnolin.lms.ev3.comm.EV3DirectCommand;
import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.android.BrickSocketShadow;
import com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionCodes;
import com.alnolin.lms.ev3.comm.android.PBrickConnectionListener;
import com.alnolin.lms.ev3.retail.bluetooth.BluetoothManager;
import com.alnolin.lms.ev3.retail.pbrick.PBrickUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Plays Unity's part: Robolectric starts the app from its manifest, then this does what the Unity
 * scripts do and prints each step. The brick at the far end of the Bluetooth socket is the
 * in-memory stand-in from stubs/. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrickSocketShadow.class)
public class UnityHostExample {

    /**
     * JUnit runs this after run() even when run() throws, so the reset happens whether or not the
     * steps got through.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void run() throws Exception {
        // The activity class comes from the manifest's launcher entry rather than being named
        // here; if the manifest declares no launcher activity, this intent is null and the next
        // line throws NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() drives the activity through create, start and resume; asSubclass throws
        // ClassCastException if the launcher class is not an Activity.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
        // The activity is read from UnityPlayer.currentActivity, the plain static field the Unity
        // side uses, not from the controller; it stays null unless the app's startup assigned it,
        // and the print below would then throw.
        Activity activity = UnityPlayer.currentActivity;
        System.out.println("App started: " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", Unity's activity: " + activity.getClass().getName());

        BluetoothManager bluetooth = BluetoothManager.getDefaultManager();
        bluetooth.enableBluetooth();
        System.out.println("Bluetooth enabled: " + bluetooth.isBluetoothEnabled());

        // The Bluetooth stack's part: one EV3 brick has been paired with the phone before.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:16:53:4A:00:01");
        shadowOf(device).setName("EV3");
        // A real adapter only learns of bonded devices through pairing, so the shadow is told
        // directly that this one device is bonded.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
        Set<PBrick> bonded = bluetooth.getBondedPBricks();
        // Only one device was made bonded above; an empty set here would make next() throw
        // NoSuchElementException.
        PBrick brick = bonded.iterator().next();
        System.out.println("Bonded bricks: " + bonded.size() + ", first: " + brick.getName() + " " + brick.getAddress());

        // The returned future's get blocks the test thread until the attempt ends and throws
        // TimeoutException after ten seconds; the listener only prints each outcome.
        PBrickUtils.connectToPBrick(activity, PBrickAndroidConnector.getInstance(), brick, null, new PBrickConnectionListener() {
            public void onConnected(EV3Connection con) {
                System.out.println("Connected to " + con.getPBrick().getName() + " " + con.getPBrick().getAddress());
            }

            public void onFailure(String address, PBrickConnectionCodes code) {
                System.out.println("Connection to " + address + " failed: " + code);
            }

            public void onDisconnected(String address) {
                System.out.println("Disconnected from " + address);
            }

            public void onCanceled(String address) {
                System.out.println("Connection to " + address + " canceled");
            }
        }).get(10, TimeUnit.SECONDS);
        // Robolectric does not run tasks posted to the main looper on its own, so they are run
        // here before the server is started.
        shadowOf(Looper.getMainLooper()).idle();

        EV3CommServer server = EV3CommServer.getInstance();
        server.startEV3Server(PBrickAndroidConnector.getInstance());
        System.out.println("Comm server started on the connector: connected " + server.isConnected());

        // The contents are only the bytes of this text in the platform charset, 15 bytes for these
        // 15 ASCII characters.
        byte[] program = "example program".getBytes();
        // The start command takes its sequence number from the server and names the program path
        // without the ".rbf" extension that the download uses.
        EV3DirectCommand start = new EV3DirectCommand(EV3DirectCommand.startProgram(server.getSeqNr(), "../prjs/Demo/Program", false));
        server.downloadFile(program, "../prjs/Demo/Program.rbf", null, start);
        System.out.println("Downloaded ../prjs/Demo/Program.rbf (" + program.length + " bytes) and started it");

        System.out.println("Files in ../prjs/Demo:");
        for (EV3CommServer.EV3FileListElement element : server.listFiles("../prjs/Demo"))
            System.out.println("  " + element);
    }
}
