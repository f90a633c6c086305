/*
 * Exercises the BluetoothManager singleton in a started app: turning Bluetooth on and off, state
 * callbacks, repeated discovery rounds for EV3 bricks, bonded brick lookup, in-app pairing with
 * its on-screen steps, and the address ranges that mark a brick as EV3. The test acts as the
 * Bluetooth stack by changing the shadow adapter and devices and by broadcasting system intents,
 * each followed by idling the main looper so the app's receivers run at once. Messages to Unity
 * are read from log entries under the UnityPlayer tag with their fixed prefix removed, so each
 * reads as method and argument. The manager and registrations are static, so tearDown hands them
 * to TestSupport.reset.
 */
package com.alnolin.lms.ev3.retail.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alnolin.lms.ev3.comm.EV3CommUtils;
import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.PBrickType;
import com.alnolin.lms.ev3.comm.android.R;
import com.obnefen.ev3.TestSupport;
import com.obnefen.tpa.unity.TPAUnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What BluetoothManager does in the started app; the test plays the Bluetooth stack's part with the
 * shadow adapter and the system broadcasts, which reach the receivers the app registered.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

	/**
	 * EV3_A and EV3_B lie in the EV3 range the last test checks, NXT gives the NXT type and OTHER
	 * no type at all; only the first two should count as EV3s.
	 */
	static final String EV3_A = "00:16:53:4A:00:01";
	static final String EV3_B = "00:16:53:79:FF:FF";
	static final String NXT = "00:16:53:3C:FF:FF";
	static final String OTHER = "AC:DE:48:00:11:22";

	private Application app;
	private BluetoothAdapter adapter;
	private TPAUnityActivity activity;
	private BluetoothManager manager;
	/**
	 * Callback names in the order heard; the scan test shares it with a scan listener.
	 */
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		activity = Robolectric.buildActivity(TPAUnityActivity.class).setup().get();
		// TestSupport.reset clears this singleton after each test, so the next started app makes
		// it anew.
		manager = BluetoothManager.getDefaultManager();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/**
	 * The shadow name set here is what the manager reports as the brick's name.
	 */
	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private void broadcast(String action, BluetoothDevice device) {
		broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/**
	 * Sends to every receiver the app registered, then idles the main looper so their work is done
	 * before the caller asserts.
	 */
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Bond changes carry both the previous and the new state, because the manager counts only
	 * certain transitions, as the last pairing test shows.
	 */
	private void bondChanged(BluetoothDevice device, int previous, int state) {
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
	}

	private void pairingRequest(BluetoothDevice device, int variant) {
		broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, variant));
	}

	private BluetoothManager.AvailableEV3sListener scanListener(final List<String> into) {
		return new BluetoothManager.AvailableEV3sListener() {
			public void listOfAvailableEV3sChanged() {
				into.add("changed");
			}

			public void scanCouldNotBeStarted() {
				into.add("not started");
			}
		};
	}

	private Set<String> available() {
		Set<String> addresses = new HashSet<String>();
		for (PBrick brick : manager.getCurrentlyAvailableEV3sAsPBrickList())
			addresses.add(brick.getAddress());
		return addresses;
	}

	private List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			messages.add(item.msg.replace("UnitySendMessage BluetoothManagerPrefab ", ""));
		return messages;
	}

	/**
	 * True while a BluetoothPairingRequestBroadcastReceiver is registered, which pairing adds and
	 * completion removes.
	 */
	private boolean pairingReceiverRegistered() {
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
			if (wrapper.getBroadcastReceiver() instanceof BluetoothPairingRequestBroadcastReceiver)
				return true;
		return false;
	}

	private BluetoothPairingAwaiter awaiter() {
		// The numbered prefixes on the steps are expected to be stripped when shown, as the
		// pairing test checks.
		return new BluetoothPairingAwaiter("How to connect", "1. Turn on Bluetooth", "2. Enter 1234", "Pair", "Use Settings", "OK", "Close");
	}

	@Test
	public void bluetoothOnOffAndStateChanges() {
		// The shadow adapter starts disabled, so the enable request starts ACTION_REQUEST_ENABLE
		// with the caller's request code.
		assertTrue(manager.isBluetoothDisabled());
		assertTrue(manager.startEnableBluetoothActivityForResult(activity, 7));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(7, request.requestCode);

		assertTrue(manager.enableBluetooth());
		assertTrue(manager.isBluetoothEnabled());
		// Once Bluetooth is on, no enable request is started and the method returns false.
		assertFalse(manager.startEnableBluetoothActivityForResult(activity, 7));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(manager.disableBluetooth());
		assertTrue(manager.isBluetoothDisabled());

		manager.setBtStateChangedListener(new BluetoothManager.BTStateChangedListener() {
			public void on() { heard.add("on"); }
			public void off() { heard.add("off"); }
			public void turningOn() { heard.add("turningOn"); }
			public void turningOff() { heard.add("turningOff"); }
		});
		// Each state broadcast maps to one listener method, heard in the order sent.
		for (int state : new int[] {BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON,
				BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF})
			broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		assertEquals(List.of("turningOn", "on", "turningOff", "off"), heard);
	}

	@Test
	public void scanningFindsEV3sInRoundsAndGivesUpWithoutDiscovery() {
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice a = device(EV3_A, "EV3 A");
		BluetoothDevice b = device(EV3_B, "EV3 B");
		// Subscribing the first listener starts discovery by itself.
		manager.subscribeAvailableEV3sListener(scanListener(heard));
		assertTrue(adapter.isDiscovering());
		final List<String> second = new ArrayList<String>();
		// A second listener joins the running scan and must hear the same events.
		manager.subscribeAvailableEV3sListener(scanListener(second));

		broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
		broadcast(BluetoothDevice.ACTION_FOUND, a);
		broadcast(BluetoothDevice.ACTION_FOUND, b);
		// A device outside the EV3 range is found but neither listed nor reported, so two EV3s
		// give two changes.
		broadcast(BluetoothDevice.ACTION_FOUND, device(OTHER, "Phone"));
		assertEquals(Set.of(EV3_A, EV3_B), available());
		assertEquals(List.of("changed", "changed"), heard);

		adapter.cancelDiscovery();
		// When a round finishes the manager starts the next; cancelDiscovery first marks the
		// adapter as not discovering so the restart shows.
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertTrue("the next round starts", adapter.isDiscovering());
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
		broadcast(BluetoothDevice.ACTION_FOUND, a);
		// Only A was found this round, so B leaves the available set and listeners hear one more
		// change.
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertEquals(Set.of(EV3_A), available());
		assertEquals(List.of("changed", "changed", "changed"), heard);

		manager.stopScanningForEV3s();
		assertFalse(adapter.isDiscovering());

		// No DISCOVERY_STARTED broadcast follows this start; after 15 s of looper time the manager
		// reports the scan could not be started and stops discovering.
		manager.startScanningForEV3s();
		assertTrue(adapter.isDiscovering());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals("not started", heard.get(3));
		assertFalse(adapter.isDiscovering());
		assertEquals("a second listener hears the same", heard, second);
	}

	@Test
	public void knownBricksAreTheBondedEV3s() {
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice ev3 = device(EV3_A, "EV3");
		shadowOf(ev3).setBondState(BluetoothDevice.BOND_BONDED);
		// Bonded devices include an NXT and an unrelated device; only the EV3 becomes a PBrick.
		shadowOf(adapter).setBondedDevices(Set.of(ev3, device(NXT, "NXT"), device(OTHER, "Phone")));

		Set<PBrick> bonded = manager.getBondedPBricks();
		assertEquals(1, bonded.size());
		PBrick brick = bonded.iterator().next();
		assertEquals("EV3", brick.getName());
		assertEquals(EV3_A, brick.getAddress());
		// An EV3 address yields a brick even when it is not bonded, while an NXT address yields
		// null.
		assertNotNull(manager.getPBrickFromAddress(EV3_B));
		assertNull(manager.getPBrickFromAddress(NXT));

		// Being bonded is not enough: the brick must also have been found by a scan.
		assertFalse("not seen in a scan yet", manager.isPairedEV3Brick(brick));
		manager.subscribeAvailableEV3sListener(scanListener(heard));
		broadcast(BluetoothDevice.ACTION_FOUND, ev3);
		assertTrue(manager.isPairedEV3Brick(brick));
	}

	@Test
	public void pairingAnswersThePinShowsTheStepsAndCompletes() {
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice ev3 = device(EV3_A, "EV3");
		// setCreatedBond(true) makes createBond succeed, so the bonded state below proves the
		// manager asked for a bond.
		shadowOf(ev3).setCreatedBond(true);
		manager.subscribeAvailableEV3sListener(scanListener(heard));

		// Pairing tells Unity it started, stops discovery, asks for a bond and registers the
		// pairing-request receiver.
		manager.pairPBrick(new PBrick(PBrickType.EV3(), "EV3", EV3_A), awaiter());
		assertEquals(List.of("onPairingStarted " + EV3_A), unityMessages());
		assertFalse(adapter.isDiscovering());
		assertEquals("createBond was asked for", BluetoothDevice.BOND_BONDED, ev3.getBondState());
		assertTrue(pairingReceiverRegistered());

		// On a PIN request the manager answers 1234, confirms the pairing and shows the steps
		// overlay built from the awaiter's texts.
		pairingRequest(ev3, BluetoothDevice.PAIRING_VARIANT_PIN);
		assertArrayEquals("1234".getBytes(), shadowOf(ev3).getPin());
		assertEquals(Boolean.TRUE, shadowOf(ev3).getPairingConfirmation());
		assertTrue(AssistViewController.getInstance().isAssistViewShown());
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The overlay is the window added last.
		View overlay = windows.get(windows.size() - 1);
		assertEquals("How to connect", ((TextView) overlay.findViewById(R.id.how_to_connect)).getText().toString());
		assertEquals("Turn on Bluetooth", ((TextView) overlay.findViewById(R.id.in_app_pairing_bt_pairing_steps_section1)).getText().toString());
		assertEquals("Enter 1234", ((TextView) overlay.findViewById(R.id.in_app_pairing_bt_pairing_steps_section2)).getText().toString());

		// A move from bonding to bonded ends pairing: the overlay goes, the pairing receiver is
		// unregistered, scanning resumes and Unity gets onPairingCompleted with JSON whose
		// pairingStarted is true.
		bondChanged(ev3, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
		assertFalse(AssistViewController.getInstance().isAssistViewShown());
		assertFalse(pairingReceiverRegistered());
		assertTrue(adapter.isDiscovering());
		assertTrue(unityMessages().get(1).startsWith("onPairingCompleted {"));
		assertTrue(unityMessages().get(1).contains("\"pairingStarted\":\"true\""));

		// Pairing a brick that is already bonded completes at once with another
		// onPairingCompleted.
		manager.pairPBrick(new PBrick(PBrickType.EV3(), "EV3", EV3_A), awaiter());
		assertTrue("already bonded", unityMessages().get(2).startsWith("onPairingCompleted {"));
	}

	@Test
	public void pairingFailsInTheWrongModeOrOtherwiseAndCanBeCancelled() {
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice a = device(EV3_A, "EV3 A");
		BluetoothDevice b = device(EV3_B, "EV3 B");

		manager.pairPBrick(new PBrick(PBrickType.EV3(), "EV3 A", EV3_A), awaiter());
		shadowOf(a).setBondState(BluetoothDevice.BOND_BONDING);
		// A passkey confirmation request is the wrong pairing mode: the manager cancels the
		// pairing input, leaving the device unbonded, and tells Unity onPairingWrongBluetoothMode.
		pairingRequest(a, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
		assertEquals("the pairing input was cancelled", BluetoothDevice.BOND_NONE, a.getBondState());
		bondChanged(a, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);

		manager.pairPBrick(new PBrick(PBrickType.EV3(), "EV3 B", EV3_B), awaiter());
		// A fall from bonding to none without a wrong-mode request is reported as onPairingFailed.
		bondChanged(b, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);

		manager.pairPBrick(new PBrick(PBrickType.EV3(), "EV3 A", EV3_A), awaiter());
		// After the cancel broadcast even a bonding success completes with pairingCancelled set in
		// the JSON.
		broadcast("android.bluetooth.device.action.PAIRING_CANCEL", a);
		bondChanged(a, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);

		// Each attempt sends its start before its outcome, so the three outcomes are expected at
		// indexes 1, 3 and 5.
		List<String> messages = unityMessages();
		assertEquals("onPairingWrongBluetoothMode " + EV3_A, messages.get(1));
		assertEquals("onPairingFailed " + EV3_B, messages.get(3));
		assertTrue(messages.get(5).contains("\"pairingCancelled\":\"true\""));
	}

	@Test
	public void onlyTransitionsOfEV3sIntoBondedOrFromBondingToNoneCount() {
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice ev3 = device(EV3_A, "EV3");
		BluetoothDevice nxt = device(NXT, "NXT");
		manager.pairPBrick(new PBrick(PBrickType.EV3(), "EV3", EV3_A), awaiter());
		// The NXT-addressed brick is passed as an EV3 PBrick, yet no onPairingStarted for it
		// reaches Unity.
		manager.pairPBrick(new PBrick(PBrickType.EV3(), "NXT", NXT), awaiter());

		// None of these four counts: the NXT is out of range, bonded to bonded and bonded to none
		// are not bonding to none, and none to bonding is no end state.
		bondChanged(nxt, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
		bondChanged(ev3, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDED);
		bondChanged(ev3, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
		bondChanged(ev3, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
		assertEquals("only the EV3's start reached Unity", List.of("onPairingStarted " + EV3_A), unityMessages());

		// Any move into bonded counts, so none to bonded completes the pairing.
		bondChanged(ev3, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
		assertTrue(unityMessages().get(1).startsWith("onPairingCompleted"));
	}

	@Test
	public void ev3AddressesLieBetween3D0000And79FFFF() {
		// In these cases 000000 and 3CFFFF give NXT, 3D0000 and 79FFFF give EV3, and 7A0000 or
		// another prefix give null; addresses may be written without colons and in lower case.
		assertEquals(PBrickType.NXT(), EV3CommUtils.getPBrickType("00:16:53:00:00:00"));
		assertEquals(PBrickType.NXT(), EV3CommUtils.getPBrickType(NXT));
		assertEquals(PBrickType.EV3(), EV3CommUtils.getPBrickType("0016533d0000"));
		assertEquals(PBrickType.EV3(), EV3CommUtils.getPBrickType(EV3_B));
		assertNull(EV3CommUtils.getPBrickType("00:16:53:7A:00:00"));
		assertNull(EV3CommUtils.getPBrickType(OTHER));
		// A blank address and a null device are not EV3s, rather than errors.
		assertFalse(manager.isEV3MacAddress(" "));
		assertFalse(manager.isEV3Device(null));
	}
}
