package com.obnefen.ev3;

import com.alnolin.lms.ev3.comm.EV3CommServer;
import com.alnolin.lms.ev3.comm.android.PBrickAndroidConnector;
import com.alnolin.lms.ev3.retail.UIUtils;
import com.alnolin.lms.ev3.retail.bluetooth.AssistViewController;
import com.alnolin.lms.ev3.retail.bluetooth.BluetoothManager;
import com.alnolin.lms.ev3.retail.bluetooth.EV3BroadcastReceiverRegistrator;
import com.obnefen.ev3.sharing.DataHolder;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class TestSupport {

    /** Waits up to 10 s for the condition, which the code's threads make true. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            Thread.sleep(10);
        }
    }

    /**
     * Robolectric keeps one class loader for the tests, so the code's static singletons outlive a
     * test while Android's side is new for each. Tests call this after each test, so that the next
     * started app makes them anew.
     */
    public static void reset() throws Exception {
        EV3CommServer server = EV3CommServer.getInstance();
        server.setOnConnectionErrorListener(null);
        server.setOnSendErrorListener(null);
        server.setLogger(null);
        server.softDisconnect();
        PBrickAndroidConnector connector = PBrickAndroidConnector.getInstance();
        for (String name : new String[] {"con", "mConnectionTask", "mPBrickConnectionListner", "mBluetoothAdapter"})
            set(connector, name, null);
        ((Map<?, ?>) get(PBrickAndroidConnector.class, "connections")).clear();
        set(EV3BroadcastReceiverRegistrator.class, "instance", null);
        set(BluetoothManager.class, "singletonInstance", null);
        set(AssistViewController.class, "instance", null);
        set(UIUtils.class, "overlayAssistView", null);
        DataHolder.getInstance().reset();
        UnityPlayer.currentActivity = null;
    }

    private static Object get(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Class<?> clazz = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }
}
