/*
 * Tests EV3CommServer end to end under Robolectric. Before each test, a shadowed Bluetooth socket
 * is connected with its two streams joined to an InMemoryEV3Brick, and the shared server is
 * started on it. The brick records each frame it reads and writes its answers back into the
 * socket. Tests therefore check both what the server sent (receivedFrames, framesWithCommand,
 * indexOf) and what the server returned. repliesLeft lets a test silence the brick partway
 * through, and tearDown stops the server and the brick after every test.
 */
package com.alnolin.lms.ev3.comm;

import static com.obnefen.ev3.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.alnolin.lms.ev3.brick.InMemoryEV3Brick;
import com.alnolin.lms.ev3.comm.EV3CommServer.EV3FileListElement;
import com.alnolin.lms.ev3.comm.android.PBrickBTConnection;
import com.obnefen.ev3.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * The brick link, through EV3CommServer on a PBrickBTConnection whose socket leads to the
 * brick stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EV3CommServerTest {

	/**
	 * This address is used both for the remote device and for the PBrick. The error listeners
	 * report it, so the assertions expect it at the end of each error string.
	 */
	private static final String ADDRESS = "00:16:53:4A:00:01";

	/**
	 * The same server object serves every test, which is why tearDown stops it each time.
	 */
	private final EV3CommServer server = EV3CommServer.getInstance();
	private InMemoryEV3Brick brick;
	private BluetoothSocket socket;
	private ShadowBluetoothSocket shadowSocket;
	// The brick's replies reach the app while this lasts; then it is silent, as if switched off.
	private volatile int repliesLeft = Integer.MAX_VALUE;

	@Before
	public void connect() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The shadow adapter must be enabled before a remote device and a socket can be taken from
		// it.
		shadowOf(adapter).setEnabled(true);
		socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		socket.connect();
		shadowSocket = shadowOf(socket);
		// The brick reads what the app writes into the output sink. Its replies go through the
		// filter into the input feeder, which is what the app reads.
		brick = new InMemoryEV3Brick(shadowSocket.getOutputStreamSink(), new FilterOutputStream(shadowSocket.getInputStreamFeeder()) {
			@Override
			public void write(byte[] reply, int off, int len) throws IOException {
				// Each write by the brick uses up one of repliesLeft. Once the count is used up,
				// writes are dropped.
				if (repliesLeft-- > 0)
					out.write(reply, off, len);
			}
		});
		brick.start();
		server.startEV3Server(new PBrickBTConnection(socket, new PBrick(PBrickType.EV3(), "EV3", ADDRESS)));
		// Waits until the server reports running, so every test starts against a live link.
		await(server::isRunning);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		brick.close();
		TestSupport.reset();
	}

	private static byte[] randomBytes(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	private List<byte[]> framesWithCommand(byte command) {
		List<byte[]> result = new ArrayList<byte[]>();
		for (byte[] frame : brick.receivedFrames())
			if ((frame[4] & 0x7F) == EV3CommMessage.SYSTEM_COMMAND_REPLY && frame[5] == command)
				result.add(frame);
		return result;
	}

	/**
	 * Gives the position of the first received frame with the same content, or -1 if no such frame
	 * was sent.
	 */
	private int indexOf(byte[] frame) {
		List<byte[]> frames = brick.receivedFrames();
		for (int i = 0; i < frames.size(); i++)
			if (java.util.Arrays.equals(frames.get(i), frame))
				return i;
		return -1;
	}

	/** Records each call; beforeFirstChunk, if given, runs before the first chunk is sent. */
	private static EV3CommServer.ProgressCallback recording(final List<String> calls, final Runnable beforeFirstChunk) {
		return new EV3CommServer.ProgressCallback() {
			public void aboutToTransfer(String fileName, int currentIndex, int totalBytes) {
				// calls is empty only on the first aboutToTransfer, because every callback adds an
				// entry.
				if (calls.isEmpty() && beforeFirstChunk != null)
					beforeFirstChunk.run();
				calls.add("about " + currentIndex);
			}
			public void bytesTransferred(String fileName, int bytes, int currentIndex, int totalBytes) {
				calls.add("sent " + bytes);
			}
			public void downloadFailed(String fileName, byte[] errorBytes) {
				calls.add("failed");
			}
			public void transferComplete(String fileName, int totalBytes, long elapsedTime) {
				calls.add("complete " + totalBytes);
			}
		};
	}

	@Test
	public void downloadFileStoresTheProgramAndStartsIt() throws Exception {
		byte[] program = randomBytes(2500);
		final List<String> calls = new ArrayList<String>();
		EV3CommServer.ProgressCallback callback = recording(calls, null);
		EV3DirectCommand start = new EV3DirectCommand(EV3DirectCommand.startProgram(999, "../prjs/P/Program", false));

		server.downloadFile(program, "../prjs/P/Program.rbf", callback, start);

		assertArrayEquals(program, brick.getFile("../prjs/P/Program.rbf"));
		// 2500 bytes go out in three chunks: 1017, 1017 and 466. Each about entry carries the byte
		// index the chunk will end at: 1017, 2034, 2500.
		assertEquals(List.of("about 1017", "sent 1017", "about 2034", "sent 1017", "about 2500", "sent 466",
				"complete 2500"), calls);
		await(() -> indexOf(start.getBytes()) >= 0);
		// A close-handle frame must reach the brick before the start command.
		assertTrue(indexOf(framesWithCommand(EV3CommConstants.CLOSE_FILEHANDLE).get(0)) < indexOf(start.getBytes()));
	}

	@Test
	public void aDownloadWhoseChunkFailsStopsThereAndStartsNothing() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// The brick's handle 0, the download's, is closed before the first chunk reaches it.
		EV3CommServer.ProgressCallback callback = recording(calls, () -> {
			try {
				// Sent without a reply, so the brick simply drops the handle and the next chunk
				// finds it unknown.
				server.sendData(EV3SystemCommand.closeFileHandle(server.getSeqNr(), (byte) 0, null, false));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		EV3DirectCommand start = new EV3DirectCommand(EV3DirectCommand.startProgram(999, "../prjs/P/Program", false));

		server.downloadFile(randomBytes(2500), "../prjs/P/Program.rbf", callback, start);

		assertEquals(List.of("about 1017", "failed"), calls);
		// The reply to a later command arrives only after the brick has read every earlier frame.
		// So the start command's absence, checked next, is not a matter of timing.
		int marker = server.getSeqNr();
		server.sendData(EV3DirectCommand.stopProgram(marker, true));
		server.getResponse(marker);
		assertEquals(-1, indexOf(start.getBytes()));
	}

	@Test
	public void uploadFileReturnsTheStoredBytesOrNull() throws Exception {
		byte[] data = randomBytes(1500);
		brick.putFile("../prjs/P/data.rdf", data);

		assertArrayEquals(data, server.uploadFile("../prjs/P/data.rdf"));
		// The whole 1500 bytes come back after just one continue-upload frame.
		assertEquals(1, framesWithCommand(EV3CommConstants.CONTINUE_UPLOAD).size());
		assertNull(server.uploadFile("../prjs/P/missing.rdf"));
	}

	@Test
	public void uploadAndListGiveNullWhenTheBrickStopsAnswering() throws Exception {
		brick.putFile("../prjs/P/data.rdf", randomBytes(1500));
		// The brick answers the upload's first close and its begin, and then nothing more.
		repliesLeft = 2;

		assertNull(server.uploadFile("../prjs/P/data.rdf"));
		assertNull(server.listFiles("/home"));
	}

	@Test
	public void listFilesGivesFoldersFirstThenFilesWithSizeAndMD5() throws Exception {
		for (int i = 30; i > 0; i--)
			brick.putFile("/home/prjs/program_number_" + i + ".rbf", randomBytes(i));
		brick.putFile("/home/prjs/Sub/inner.rbf", randomBytes(3));

		List<EV3FileListElement> list = server.listFiles("/home/prjs/");

		// The listing of 30 files and one folder needs exactly one continue-list frame.
		assertEquals(1, framesWithCommand(EV3CommConstants.CONTINUE_LIST_FILES).size());
		assertEquals(31, list.size());
		assertTrue(list.get(0).isFolder());
		assertEquals("Sub/", list.get(0).getName());
		EV3FileListElement first = list.get(1);
		// Files follow the folder in string order, so program_number_10 comes right after
		// program_number_1.
		assertEquals("program_number_1.rbf", first.getName());
		assertEquals(1, first.getSize());
		byte[] md5 = MessageDigest.getInstance("MD5").digest(randomBytes(1));
		assertEquals(EV3CommUtils.bytesToHexString(md5), first.getMD5Checksum().toUpperCase());
		assertEquals("program_number_10.rbf", list.get(2).getName());
	}

	@Test
	public void createDirAndDeleteFileChangeTheListing() throws Exception {
		brick.putFile("/home/old.rbf", randomBytes(5));

		// createDir with a reply returns the sequence number to wait on. deleteFile below is sent
		// without one.
		int seqNr = server.createDir("/home/new", true);
		assertEquals(EV3CommMessage.SYSTEM_REPLY, server.getResponse(seqNr).getType());
		server.deleteFile("/home/old.rbf", false);

		List<EV3FileListElement> list = server.listFiles("/home");
		assertEquals(1, list.size());
		// Folder names end with "/".
		assertEquals("new/", list.get(0).getName());
	}

	@Test
	public void writeMailboxReachesTheBrick() throws Exception {
		// No reply is asked for, so the test waits for the brick's mailbox to fill.
		server.writeMailbox("abc", new byte[] {1, 2, 3}, false);

		await(() -> brick.getMailbox("abc") != null);
		assertArrayEquals(new byte[] {1, 2, 3}, brick.getMailbox("abc"));
	}

	@Test
	public void programAndSoundCommandsReachTheBrick() throws Exception {
		server.startProgram("../prjs/P/Program");
		server.stopProgram();
		server.playSoundFile("../prjs/P/beep.rsf", 50, false);

		await(() -> brick.receivedFrames().size() == 3);
		List<byte[]> frames = brick.receivedFrames();
		// startProgram adds ".rbf" and playSoundFile drops ".rsf". The three frames take sequence
		// numbers 0, 1 and 2.
		assertArrayEquals(EV3DirectCommand.startProgram(0, "../prjs/P/Program.rbf", false), frames.get(0));
		assertArrayEquals(EV3DirectCommand.stopProgram(1, false), frames.get(1));
		assertArrayEquals(EV3DirectCommand.playSoundFile(2, "../prjs/P/beep", 50, false), frames.get(2));
	}

	@Test
	public void directCommandRepliesComeBackBySequenceNumberAndToCallbacks() throws Exception {
		final List<EV3CommMessage> received = new ArrayList<EV3CommMessage>();
		server.addReceiverCallback(received::add);
		// A callback that takes itself off while being called
		server.addReceiverCallback(new EV3CommServer.ReceiveCallback() {
			public void messageReceived(EV3CommMessage msg) {
				server.removeReceiverCallback(this);
			}
		});

		int power = server.getSeqNr();
		server.sendData(EV3DirectCommand.outputPower(power, 0, 3, 50, true));
		EV3CommMessage powerReply = server.getResponse(power);
		int hex = server.getSeqNr();
		server.sendData(EV3DirectCommand.buildDirectcommandFromHexString("8103", hex, true, 4, 0));
		EV3CommMessage hexReply = server.getResponse(hex);

		assertEquals(EV3CommMessage.DIRECT_REPLY, powerReply.getType());
		assertEquals(power, powerReply.getSeqNr());
		assertEquals(0, powerReply.getPayloadSize());
		assertEquals(hex, hexReply.getSeqNr());
		// The reply's general payload is four zero bytes.
		assertArrayEquals(new byte[4], hexReply.getGeneralPayload());
		await(() -> received.size() == 2);
	}

	@Test
	public void endOfStreamAndFailedWritesReachTheListeners() throws Exception {
		final List<String> errors = new ArrayList<String>();
		server.setOnConnectionErrorListener((error, description, address) -> errors.add(error + " " + address));
		server.setOnSendErrorListener((error, description, address) -> errors.add("send " + error + " " + address));

		brick.close();
		await(() -> !errors.isEmpty());
		// Closing the brick can end the read either way, so both errors are accepted.
		assertTrue(errors.get(0).equals("END_OF_STREAM " + ADDRESS) || errors.get(0).equals("IO_EXCEPTION " + ADDRESS));
		server.stopProgram();
		await(() -> errors.contains("send IO_EXCEPTION " + ADDRESS));
	}

	@Test
	public void theIOSIdentifierEndsTheReceiverInIOSMode() throws Exception {
		final List<String> errors = new ArrayList<String>();
		server.setOnConnectionErrorListener((error, description, address) -> errors.add(error + " " + address));

		// The app reads these bytes as if the brick had sent them.
		shadowSocket.getInputStreamFeeder().write(EV3CommUtils.hexStringToBytes("FF550400380000C4"));

		await(() -> errors.contains("IOS_MODE " + ADDRESS));
		await(() -> !server.isRunning());
	}

	@Test
	public void stoppingAndDisconnectingLeaveRunningAndConnectedAsDocumented() throws Exception {
		server.stop();
		await(() -> !server.isRunning());
		// stop ends the server but keeps the connection.
		assertTrue(server.isConnected());

		server.startEV3Server(server.getCon());
		await(server::isRunning);
		// forceStop returns with the server already stopped, so no await is needed.
		server.forceStop();
		assertFalse(server.isRunning());
		assertTrue(server.isConnected());

		server.startEV3Server(server.getCon());
		EV3Connection con = server.getCon();
		server.softDisconnect();
		assertFalse(server.isConnected());
		// softDisconnect detaches the server from the connection and leaves the link itself open.
		assertTrue(con.isConnected());

		server.startEV3Server(con);
		server.disconnect();
		await(() -> !server.isRunning());
		assertFalse(server.isConnected());
		// disconnect also closes the Bluetooth socket.
		assertFalse(socket.isConnected());
	}

	@Test
	public void sequenceNumbersWrapAfterSixteenBitsAndLeaveOldRepliesBehind() throws Exception {
		final List<EV3CommMessage> received = new ArrayList<EV3CommMessage>();
		server.addReceiverCallback(received::add);
		// Number 0: the brick acks, and nobody asks for the reply.
		server.deleteFile("/home/none.rbf", true);
		await(() -> received.size() == 1);
		// Number 1: sent without ack, so the wait for its reply times out.
		assertNull(server.getResponse(server.createDir("/home/quiet", false)));

		// This uses up numbers 2 through 0xFFFE, so the next call gives 0xFFFF and the calls after
		// it give 0 and 1 again.
		for (int i = 2; i < 0xFFFF; i++)
			server.getSeqNr();
		assertEquals(0xFFFF, server.getSeqNr());
		for (int expected = 0; expected < 2; expected++) {
			int seqNr = server.getSeqNr();
			assertEquals(expected, seqNr);
			server.sendData(EV3DirectCommand.buildDirectcommandFromHexString("8103", seqNr, true, 4, 0));
			// Each reused number yields the new direct reply, not the system reply left over from
			// the first use of 0.
			assertEquals(EV3CommMessage.DIRECT_REPLY, server.getResponse(seqNr).getType());
		}
	}
}
