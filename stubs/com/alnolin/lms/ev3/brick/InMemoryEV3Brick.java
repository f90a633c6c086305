// Stand-in for the EV3 brick, a device that can't be had here. It reads the app's command frames
// from one stream and writes its reply frames to another, as ev3-protocol.md describes, keeping
// its folders, files and mailboxes in memory. It is left out of the packaged jar.
package com.alnolin.lms.ev3.brick;

import com.alnolin.lms.ev3.comm.EV3CommConstants;
import com.alnolin.lms.ev3.comm.EV3CommMessage;
import com.alnolin.lms.ev3.comm.EV3CommUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class InMemoryEV3Brick implements Runnable {

	// A reply frame carries at most this many bytes in all
	private static final int MAX_FRAME = 1024;

	private final InputStream fromApp;
	private final OutputStream toApp;
	private final Thread thread = new Thread(this, "InMemoryEV3Brick");

	private final Map<String, byte[]> files = new TreeMap<String, byte[]>();
	private final TreeSet<String> folders = new TreeSet<String>();
	private final Map<String, byte[]> mailboxes = new HashMap<String, byte[]>();
	private final Map<Byte, Transfer> handles = new HashMap<Byte, Transfer>();
	private final List<byte[]> frames = new ArrayList<byte[]>();

	/** An open handle: a download being written, or a file or listing being read. */
	private static class Transfer {
		String path;
		int size;
		ByteArrayOutputStream written;
		byte[] data;
		int position;
	}

	public InMemoryEV3Brick(InputStream fromApp, OutputStream toApp) {
		this.fromApp = fromApp;
		this.toApp = toApp;
		thread.setDaemon(true);
	}

	public void start() {
		thread.start();
	}

	/** Ends both streams, as a brick that is switched off. */
	public void close() throws IOException {
		thread.interrupt();
		toApp.close();
		fromApp.close();
	}

	public synchronized void putFile(String path, byte[] data) {
		files.put(normalize(path), data.clone());
	}

	public synchronized byte[] getFile(String path) {
		return files.get(normalize(path));
	}

	public synchronized byte[] getMailbox(String name) {
		return mailboxes.get(name);
	}

	/** Every frame received so far, in order. */
	public synchronized List<byte[]> receivedFrames() {
		return new ArrayList<byte[]>(frames);
	}

	@Override
	public void run() {
		DataInputStream in = new DataInputStream(fromApp);
		try {
			while (true) {
				int length = (in.readUnsignedByte()) | (in.readUnsignedByte() << 8);
				byte[] frame = new byte[length + 2];
				frame[0] = (byte) length;
				frame[1] = (byte) (length >> 8);
				in.readFully(frame, 2, length);
				System.out.println("InMemoryEV3Brick got " + EV3CommUtils.bytesToHexString(frame));
				byte[] reply = handle(frame);
				if (reply != null) {
					toApp.write(reply);
					toApp.flush();
				}
			}
		} catch (IOException e) {
			System.out.println("InMemoryEV3Brick stopped: " + e);
		}
	}

	private synchronized byte[] handle(byte[] frame) {
		frames.add(frame);
		byte type = frame[4];
		// Nothing in a direct command is run here, so a start-program command starts nothing and
		// the reply's global bytes are zero. An EV3 brick instead executes the bytecodes and
		// returns the variables' values. A direct command sent without reply falls through to the
		// check below and has no effect at all.
		if (type == EV3CommMessage.DIRECT_COMMAND_REPLY) {
			// The reply holds the requested global variable bytes, all 0
			int globals = (frame[5] & 0xFF) | ((frame[6] & 0x03) << 8);
			return reply(frame, EV3CommMessage.DIRECT_REPLY, new byte[globals]);
		}
		if (type != EV3CommMessage.SYSTEM_COMMAND_REPLY && type != EV3CommMessage.SYSTEM_COMMAND_NO_REPLY)
			return null;
		byte[] payload;
		try {
			payload = systemCommand(frame);
		} catch (BrickError e) {
			payload = new byte[] {frame[5], e.status};
		}
		if (type == EV3CommMessage.SYSTEM_COMMAND_NO_REPLY)
			return null;
		byte replyType = payload[1] == EV3CommConstants.SUCCESS || payload[1] == EV3CommConstants.END_OF_FILE
				? EV3CommMessage.SYSTEM_REPLY : EV3CommMessage.SYSTEM_REPLY_ERROR;
		return reply(frame, replyType, payload);
	}

	private static class BrickError extends Exception {
		final byte status;

		BrickError(byte status) {
			this.status = status;
		}
	}

	private byte[] systemCommand(byte[] frame) throws BrickError {
		byte command = frame[5];
		switch (command) {
		case EV3CommConstants.BEGIN_DOWNLOAD: {
			Transfer t = new Transfer();
			t.size = EV3CommUtils.parseLittleEndian(frame, 6, 4);
			t.path = normalize(string(frame, 10));
			t.written = new ByteArrayOutputStream();
			return status(command, EV3CommConstants.SUCCESS, open(t));
		}
		case EV3CommConstants.CONTINUE_DOWNLOAD: {
			Transfer t = transfer(frame[6]);
			t.written.write(frame, 7, frame.length - 7);
			boolean complete = t.written.size() >= t.size;
			if (complete)
				files.put(t.path, t.written.toByteArray());
			return status(command, complete ? EV3CommConstants.END_OF_FILE : EV3CommConstants.SUCCESS, frame[6]);
		}
		case EV3CommConstants.BEGIN_UPLOAD: {
			String path = normalize(string(frame, 8));
			if (!files.containsKey(path))
				throw new BrickError(EV3CommConstants.ILLEGAL_PATH);
			return beginRead(command, files.get(path), EV3CommUtils.parseLittleEndian(frame, 6, 2));
		}
		case EV3CommConstants.LIST_FILES: {
			String path = normalize(string(frame, 8));
			if (!path.isEmpty() && !isFolder(path))
				throw new BrickError(EV3CommConstants.ILLEGAL_PATH);
			return beginRead(command, listing(path), EV3CommUtils.parseLittleEndian(frame, 6, 2));
		}
		case EV3CommConstants.CONTINUE_UPLOAD:
		case EV3CommConstants.CONTINUE_LIST_FILES: {
			Transfer t = transfer(frame[6]);
			return readPart(t, status(command, EV3CommConstants.SUCCESS, frame[6]), EV3CommUtils.parseLittleEndian(frame, 7, 2));
		}
		case EV3CommConstants.CLOSE_FILEHANDLE: {
			transfer(frame[6]);
			handles.remove(frame[6]);
			return status(command, EV3CommConstants.SUCCESS, frame[6]);
		}
		case EV3CommConstants.CREATE_DIR: {
			String path = normalize(string(frame, 6));
			if (isFolder(path) || files.containsKey(path))
				throw new BrickError(EV3CommConstants.FILE_EXISTS);
			folders.add(path);
			return status(command, EV3CommConstants.SUCCESS);
		}
		case EV3CommConstants.DELETE_FILE: {
			String path = normalize(string(frame, 6));
			if (files.remove(path) == null && !(!hasEntries(path) && folders.remove(path)))
				throw new BrickError(EV3CommConstants.ILLEGAL_PATH);
			return status(command, EV3CommConstants.SUCCESS);
		}
		case EV3CommConstants.WRITEMAILBOX: {
			int nameLength = frame[6] & 0xFF;
			int dataStart = 7 + nameLength + 2;
			int dataLength = EV3CommUtils.parseLittleEndian(frame, 7 + nameLength, 2);
			mailboxes.put(string(frame, 7), Arrays.copyOfRange(frame, dataStart, dataStart + dataLength));
			return status(command, EV3CommConstants.SUCCESS);
		}
		// System commands not handled above get UNKNOWN_ERROR here, unlike an EV3 brick, which
		// also answers others such as listing its open handles.
		default:
			throw new BrickError(EV3CommConstants.UNKNOWN_ERROR);
		}
	}

	/** Opens a read handle and answers with size (4), handle and the first part of the data. */
	private byte[] beginRead(byte command, byte[] data, int bytesToRead) {
		Transfer t = new Transfer();
		t.data = data;
		byte handle = open(t);
		byte[] head = status(command, EV3CommConstants.SUCCESS, 0, 0, 0, 0, handle);
		EV3CommUtils.insLittleEndian(head, 2, 4, data.length);
		return readPart(t, head, bytesToRead);
	}

	/** Answers head and the next bytes of the data, as many as asked for and fit in one frame. */
	private byte[] readPart(Transfer t, byte[] head, int bytesToRead) {
		int count = Math.min(Math.min(bytesToRead, MAX_FRAME - 5 - head.length), t.data.length - t.position);
		byte[] payload = Arrays.copyOf(head, head.length + count);
		System.arraycopy(t.data, t.position, payload, head.length, count);
		t.position += count;
		if (t.position == t.data.length)
			payload[1] = EV3CommConstants.END_OF_FILE;
		return payload;
	}

	/** The listing text: each sub-folder as "name/", each file as MD5, size and name. */
	private byte[] listing(String folder) {
		String prefix = folder + "/";
		TreeSet<String> subFolders = new TreeSet<String>();
		StringBuilder fileLines = new StringBuilder();
		for (String path : folders)
			if (path.startsWith(prefix))
				subFolders.add(path.substring(prefix.length()).split("/")[0]);
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			if (!file.getKey().startsWith(prefix))
				continue;
			String name = file.getKey().substring(prefix.length());
			if (name.contains("/")) {
				subFolders.add(name.split("/")[0]);
			} else {
				fileLines.append(md5(file.getValue())).append(' ')
						.append(String.format("%08X", file.getValue().length)).append(' ').append(name).append('\n');
			}
		}
		StringBuilder text = new StringBuilder();
		for (String name : subFolders)
			text.append(name).append("/\n");
		return text.append(fileLines).toString().getBytes();
	}

	private boolean isFolder(String path) {
		return folders.contains(path) || hasEntries(path);
	}

	private boolean hasEntries(String folder) {
		String prefix = folder + "/";
		for (String path : folders)
			if (path.startsWith(prefix))
				return true;
		for (String path : files.keySet())
			if (path.startsWith(prefix))
				return true;
		return false;
	}

	private byte open(Transfer t) {
		byte handle = 0;
		while (handles.containsKey(handle))
			handle++;
		handles.put(handle, t);
		return handle;
	}

	private Transfer transfer(byte handle) throws BrickError {
		Transfer t = handles.get(handle);
		if (t == null)
			throw new BrickError(EV3CommConstants.UNKNOWN_HANDLE);
		return t;
	}

	private static byte[] status(byte command, byte status, int... rest) {
		byte[] payload = new byte[2 + rest.length];
		payload[0] = command;
		payload[1] = status;
		for (int i = 0; i < rest.length; i++)
			payload[2 + i] = (byte) rest[i];
		return payload;
	}

	private static byte[] reply(byte[] frame, byte type, byte[] payload) {
		byte[] reply = new byte[5 + payload.length];
		EV3CommUtils.insLittleEndian(reply, 0, 2, reply.length - 2);
		reply[2] = frame[2];
		reply[3] = frame[3];
		reply[4] = type;
		System.arraycopy(payload, 0, reply, 5, payload.length);
		return reply;
	}

	/** The 0-terminated string starting at index start. */
	private static String string(byte[] frame, int start) {
		int end = start;
		while (end < frame.length && frame[end] != 0)
			end++;
		return new String(frame, start, end - start);
	}

	/** Paths are kept without a trailing '/', so "/" is the empty path. */
	private static String normalize(String path) {
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	private static String md5(byte[] data) {
		try {
			return EV3CommUtils.bytesToHexString(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
