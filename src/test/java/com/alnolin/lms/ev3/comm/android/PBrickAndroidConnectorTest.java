/*
 * Drives PBrickAndroidConnector the way Unity does, by calling PBrickUtils.connectToPBrick with a
 * started TPAUnityActivity, and checks what the shared PBrickConnectionListener hears. Before each
 * test Bluetooth is turned on and the static flags and collections of BrickSocketShadow, which the
 * @Config installs for the Bluetooth sockets, are reset. Every callback is recorded as one text
 * line in heard, and each EV3Connection in connected, so one list comparison checks both events
 * and their order. The connector and EV3CommServer are process-wide singletons, so tearDown hands
 * them to TestSupport.reset. Timing tests use real sleeps against
 * PBrickAndroidConnector.CONNECTION_TIMEOUT_MS, while the others drain the main looper to deliver
 * callbacks.
 */
package com.alnolin.lms.ev3.comm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.alnolin.lms.ev3.comm.EV3CommServer;
import com.alnolin.lms.ev3.comm.EV3Connection;
import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.comm.PBrickType;
import com.alnolin.lms.ev3.retail.pbrick.PBrickUtils;
import com.obnefen.ev3.TestSupport;
import com.obnefen.tpa.unity.TPAUnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Connecting as Unity does, through PBrickUtils and the connector, in the started app, with a brick
 * stand-in at the far end of each RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrickSocketShadow.class)
public class PBrickAndroidConnectorTest {

	/**
	 * Two bricks at different addresses, so tests can tell their callbacks and cached connections
	 * apart; BrickSocketShadow.bricks is looked up by these addresses.
	 */
	private static final PBrick A = new PBrick(PBrickType.EV3(), "EV3 A", "00:16:53:4A:00:01");
	private static final PBrick B = new PBrick(PBrickType.EV3(), "EV3 B", "00:16:53:4A:00:02");

	/**
	 * Both hold singletons, not fresh objects per test; their state lasts across tests unless
	 * TestSupport.reset clears it in tearDown.
	 */
	private final PBrickAndroidConnector connector = PBrickAndroidConnector.getInstance();
	private final EV3CommServer server = EV3CommServer.getInstance();
	/**
	 * Each callback appends one line made of the event and the address, for example "connected "
	 * followed by A's address.
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Only onConnected adds here, so index n is the n-th connection report; a repeat report for a
	 * cached brick adds the same object again.
	 */
	private final List<EV3Connection> connected = new ArrayList<EV3Connection>();
	private TPAUnityActivity activity;

	private final PBrickConnectionListener listener = new PBrickConnectionListener() {
		public void onConnected(EV3Connection con) {
			connected.add(con);
			heard.add("connected " + con.getPBrick().getAddress());
		}

		// The code's enum name comes first, so a failure reads as FAILED or TIMEOUT followed by
		// the address.
		public void onFailure(String address, PBrickConnectionCodes code) {
			heard.add(code + " " + address);
		}

		public void onDisconnected(String address) {
			heard.add("disconnected " + address);
		}

		public void onCanceled(String address) {
			heard.add("canceled " + address);
		}
	};

	@Before
	public void startApp() {
		// Bluetooth must be on before the activity starts; a test that needs it off switches it
		// after setup.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity = Robolectric.buildActivity(TPAUnityActivity.class).setup().get();
		// The shadow's fields are static, so they are reset before each test, and tearDown clears
		// hang and refuse so a hanging connect does not carry into the next test.
		BrickSocketShadow.hang = false;
		BrickSocketShadow.refuse = false;
		BrickSocketShadow.bricks.clear();
		BrickSocketShadow.closed.clear();
	}

	@After
	public void tearDown() throws Exception {
		BrickSocketShadow.hang = false;
		BrickSocketShadow.refuse = false;
		TestSupport.reset();
	}

	/**
	 * Starts a connection and waits for it to end: a task that is no longer PENDING was executed
	 * and is waited on for up to 10 s, while a PENDING one never ran, as when the connector
	 * answers at once from its cache. Idling the main looper afterwards delivers the callbacks
	 * posted there.
	 */
	private PBrickConnectionTask connect(PBrick brick) throws Exception {
		PBrickConnectionTask task = PBrickUtils.connectToPBrick(activity, connector, brick, TPAUnityActivity.class, listener);
		if (task.getStatus() != AsyncTask.Status.PENDING)
			task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return task;
	}

	/** Runs the main thread's work until the listener has heard count things, for up to 10 s. */
	private void awaitHeard(int count) throws InterruptedException {
		// TestSupport.await polls every 10 ms and throws AssertionError after 10 s, so a callback
		// that never comes fails the test instead of hanging it.
		TestSupport.await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return heard.size() >= count;
		});
	}

	/**
	 * Plays the system's part when a brick's link drops: ACTION_ACL_DISCONNECTED for the brick's
	 * device goes to the app's registered receivers, and the looper is idled so they run before
	 * the caller asserts.
	 */
	private void aclDisconnected(PBrick brick) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(brick.getAddress());
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectReportsTheConnectionAndTheLinkWorksAcrossTheSocket() throws Exception {
		connect(A);

		assertEquals(List.of("connected " + A.getAddress()), heard);
		assertTrue(connector.isConnected());
		assertEquals(A, connector.getPBrick());
		// PBrickUtils was given TPAUnityActivity as the class to start, so a successful connect
		// also starts that activity.
		assertEquals(TPAUnityActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The file is put on A's brick before the server starts, then listFiles reads it back
		// through the connector, so the data has crossed the socket.
		BrickSocketShadow.bricks.get(A.getAddress()).putFile("/home/prog.rbf", new byte[] {1, 2});
		server.startEV3Server(connector);
		assertEquals("prog.rbf", server.listFiles("/home").get(0).getName());
	}

	@Test
	public void aConnectionFailsWithBluetoothOffOrWhenTheBrickRefuses() throws Exception {
		// With the adapter off the attempt reports FAILED and leaves nothing connected.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		connect(A);

		assertEquals(List.of("FAILED " + A.getAddress()), heard);
		assertFalse(connector.isConnected());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// With Bluetooth back on, refuse makes the socket's connect fail; the test expects the
		// same FAILED code and B's socket to be closed.
		BrickSocketShadow.refuse = true;
		connect(B);
		assertEquals("FAILED " + B.getAddress(), heard.get(1));
		assertTrue("the refused socket is closed", BrickSocketShadow.closed.contains(B.getAddress()));
	}

	@Test
	public void aConnectionThatHangsTimesOutAfterItsOwnTimeout() throws Exception {
		// hang keeps the socket's connect from returning, so only the timeout or a cancel can end
		// the attempt.
		BrickSocketShadow.hang = true;
		PBrickUtils.connectToPBrick(activity, connector, A, null, listener);
		Thread.sleep(5000);
		// Connecting to another brick cancels the first attempt; the new one gets the full time.
		PBrickUtils.connectToPBrick(activity, connector, B, null, listener);

		// Where T is CONNECTION_TIMEOUT_MS, T + 2 s have now passed since A started but only T − 3
		// s since B started; hearing only A's cancel proves B's timer began with B.
		Thread.sleep(PBrickAndroidConnector.CONNECTION_TIMEOUT_MS - 3000);
		awaitHeard(1);
		assertEquals(List.of("canceled " + A.getAddress()), heard);
		// After 3 more seconds B has reached T; awaitHeard's 10 s allows for the timer's slack.
		Thread.sleep(3000);
		awaitHeard(2);
		assertEquals("TIMEOUT " + B.getAddress(), heard.get(1));
	}

	@Test
	public void aConnectionCanceledByTheCallerReportsCanceled() throws Exception {
		BrickSocketShadow.hang = true;
		PBrickConnectionTask task = PBrickUtils.connectToPBrick(activity, connector, A, null, listener);
		// A second call for the same brick goes on with the pending attempt.
		assertSame(task, PBrickUtils.connectToPBrick(activity, connector, A, null, listener));
		// cancel(true) interrupts the hanging attempt, and the listener hears canceled rather than
		// a failure.
		task.cancel(true);

		awaitHeard(1);
		assertEquals(List.of("canceled " + A.getAddress()), heard);
	}

	@Test
	public void severalBricksStayCachedAndCanBeSwitchedAndDropped() throws Exception {
		// The assertion expects the cache in connect order, and the brick connected last to be
		// active.
		connect(A);
		connect(B);
		assertEquals(List.of(A.getAddress(), B.getAddress()), new ArrayList<String>(connector.getConnections().keySet()));
		assertEquals(B, connector.getPBrick());

		// Making a cached brick active reports onConnected again, the third line in heard.
		connector.setActiveConnection(A);
		assertEquals(A, connector.getPBrick());
		assertEquals("connected " + A.getAddress(), heard.get(2));

		// Dropping B by address reports disconnected, closes B's EV3Connection and removes it from
		// the cache.
		connector.disconnect(B.getAddress());
		assertEquals("disconnected " + B.getAddress(), heard.get(3));
		assertFalse(connected.get(1).isConnected());
		assertEquals(List.of(A.getAddress()), new ArrayList<String>(connector.getConnections().keySet()));

		// Disconnecting through the EV3Connection itself also empties the cache and reaches the
		// listener.
		connected.get(0).disconnect();
		assertTrue(connector.getConnections().isEmpty());
		assertEquals("disconnected " + A.getAddress(), heard.get(4));

		// With no active brick, a cached one can still be made active.
		connect(A);
		connect(B);
		// setActiveConnection must still find A after this disconnect, so A has to stay cached.
		connector.disconnect();
		connector.setActiveConnection(A);
		assertEquals(A, connector.getPBrick());
	}

	@Test
	public void aBrickDroppingOffStopsTheLinkOrLeavesTheCache() throws Exception {
		connect(A);
		connect(B);
		// The server runs over the active connection, B; errors records each connection error as
		// description and address, and isRunning turns true asynchronously, hence the await.
		server.startEV3Server(connector);
		final List<String> errors = new ArrayList<String>();
		server.setOnConnectionErrorListener((error, description, address) -> errors.add(description + " " + address));
		TestSupport.await(server::isRunning);

		// Losing A, cached but not active, only removes it from the cache and reports
		// disconnected; the server keeps running.
		aclDisconnected(A);
		assertEquals("disconnected " + A.getAddress(), heard.get(2));
		assertFalse(connector.getConnections().containsKey(A.getAddress()));
		assertTrue(server.isRunning());

		// Losing B, the brick the server talks to, stops the server and reports an ACL Disconnect
		// error for B.
		aclDisconnected(B);
		assertFalse(server.isRunning());
		assertTrue(errors.contains("ACL Disconnect " + B.getAddress()));
	}

	@Test
	public void aConnectedCachedBrickAnswersAtOnceAndOtherBricksAreIgnored() throws Exception {
		connect(A);
		// A second connect to the connected A returns a task that is never executed, yet the
		// listener hears connected again with the same EV3Connection.
		PBrickConnectionTask again = connect(A);

		assertEquals(AsyncTask.Status.PENDING, again.getStatus());
		assertEquals(List.of("connected " + A.getAddress(), "connected " + A.getAddress()), heard);
		assertEquals(connected.get(0), connected.get(1));

		// Callbacks for addresses the connector is not connecting to are dropped: heard stays at
		// two lines and A stays connected.
		connector.onFailure("00:16:53:3C:00:01", PBrickConnectionCodes.FAILED);
		connector.onCanceled("AC:DE:48:00:11:22");
		assertEquals(2, heard.size());
		assertTrue(connector.isConnected());

		// Without a listener, the cached connection is made active all the same.
		connect(B);
		// B was connected last and so is active; the assertion checks that the null-listener call
		// still switched to A.
		connector.connect(A, null);
		assertEquals(A, connector.getPBrick());
	}
}
