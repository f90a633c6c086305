/*
 * Builds each EV3 system command as a complete byte array ready to send. Every public builder
 * reserves its frame through newCommand, which writes the length, sequence number, type and
 * command byte, and then fills in the parameters after the six header bytes. The builders for
 * starting and continuing uploads and listings always ask for a reply; the others take the reply
 * flag from the caller. Sizes and counts go in little endian through EV3CommUtils.insLittleEndian,
 * and strings go in through insString with a closing 0 byte.
 */
package com.alnolin.lms.ev3.comm;

/**
 * Builds EV3 system command frames: length (2), sequence number (2), type (1), command (1), then
 * the command's parameters. Numbers are little endian; names and paths end with a 0 byte.
 */
public class EV3SystemCommand {

	/**
	 * This is the index of the first parameter byte; every builder writes its parameters from
	 * here.
	 */
	private static final int HEADER_SIZE = 6;

	public static byte[] beginDownload(int seqNr, int fileSize, String name) {
		// The file size takes four bytes. For 2500 and "a" the frame is 0A00, the sequence number,
		// 01 92, then C4090000 6100.
		return sizeAndNameCommand(seqNr, EV3CommConstants.BEGIN_DOWNLOAD, 4, fileSize, name);
	}

	public static byte[] continueDownload(int seqNr, byte handle, byte[] data, int start, int length, boolean reply) {
		// The parameters are one handle byte plus length data bytes. data[start] through
		// data[start + length - 1] are copied, so start + length must stay within data or
		// arraycopy throws.
		byte[] cmd = newCommand(seqNr, reply, EV3CommConstants.CONTINUE_DOWNLOAD, 1 + length);
		cmd[HEADER_SIZE] = handle;
		System.arraycopy(data, start, cmd, HEADER_SIZE + 1, length);
		return cmd;
	}

	public static byte[] beginUpload(int seqNr, int bytesToRead, String name) {
		// bytesToRead gets two bytes here, while a download's file size gets four.
		return sizeAndNameCommand(seqNr, EV3CommConstants.BEGIN_UPLOAD, 2, bytesToRead, name);
	}

	public static byte[] continueUpload(int seqNr, byte handle, int bytesToRead) {
		return handleCommand(seqNr, EV3CommConstants.CONTINUE_UPLOAD, handle, bytesToRead);
	}

	/**
	 * The hash bytes follow the handle only when hash is not null.
	 */
	public static byte[] closeFileHandle(int seqNr, byte handle, byte[] hash, boolean reply) {
		// With no hash, the frame holds the handle alone.
		int hashSize = hash != null ? hash.length : 0;
		byte[] cmd = newCommand(seqNr, reply, EV3CommConstants.CLOSE_FILEHANDLE, 1 + hashSize);
		cmd[HEADER_SIZE] = handle;
		if (hash != null)
			System.arraycopy(hash, 0, cmd, HEADER_SIZE + 1, hashSize);
		return cmd;
	}

	public static byte[] listFiles(int seqNr, String path, int bytesToRead) {
		return sizeAndNameCommand(seqNr, EV3CommConstants.LIST_FILES, 2, bytesToRead, path);
	}

	public static byte[] continueListFiles(int seqNr, byte handle, int bytesToRead) {
		return handleCommand(seqNr, EV3CommConstants.CONTINUE_LIST_FILES, handle, bytesToRead);
	}

	public static byte[] createDir(int seqNr, String path, boolean reply) {
		return pathCommand(seqNr, reply, EV3CommConstants.CREATE_DIR, path);
	}

	public static byte[] deleteFile(int seqNr, String path, boolean reply) {
		return pathCommand(seqNr, reply, EV3CommConstants.DELETE_FILE, path);
	}

	/**
	 * The name's length counts its 0 byte; the data's length takes two bytes.
	 */
	public static byte[] writeMailbox(int seqNr, String name, byte[] data, boolean reply) {
		// With "mb" and two data bytes, the parameters are 1 + 3 + 2 + 2 = 8 bytes. That makes 14
		// bytes in all and a length field of 12 (0C00).
		byte[] cmd = newCommand(seqNr, reply, EV3CommConstants.WRITEMAILBOX, 1 + stringSize(name) + 2 + data.length);
		int pos = HEADER_SIZE;
		cmd[pos++] = (byte) stringSize(name);
		pos = insString(cmd, pos, name);
		pos = EV3CommUtils.insLittleEndian(cmd, pos, 2, data.length);
		System.arraycopy(data, 0, cmd, pos, data.length);
		return cmd;
	}

	private static byte[] sizeAndNameCommand(int seqNr, byte command, int sizeBytes, int size, String name) {
		// Frames built here always ask for a reply.
		byte[] cmd = newCommand(seqNr, true, command, sizeBytes + stringSize(name));
		int pos = EV3CommUtils.insLittleEndian(cmd, HEADER_SIZE, sizeBytes, size);
		insString(cmd, pos, name);
		return cmd;
	}

	private static byte[] handleCommand(int seqNr, byte command, byte handle, int bytesToRead) {
		// There are three parameter bytes: the handle, then bytesToRead in two bytes.
		// continueUpload(8, 2, 1000) gives 0700 0800 01 95 02 E803.
		byte[] cmd = newCommand(seqNr, true, command, 3);
		cmd[HEADER_SIZE] = handle;
		EV3CommUtils.insLittleEndian(cmd, HEADER_SIZE + 1, 2, bytesToRead);
		return cmd;
	}

	private static byte[] pathCommand(int seqNr, boolean reply, byte command, String path) {
		byte[] cmd = newCommand(seqNr, reply, command, stringSize(path));
		insString(cmd, HEADER_SIZE, path);
		return cmd;
	}

	private static byte[] newCommand(int seqNr, boolean reply, byte command, int parameterSize) {
		byte[] cmd = new byte[HEADER_SIZE + parameterSize];
		// The length field counts every byte after itself, so it is cmd.length - 2.
		int pos = EV3CommUtils.insLittleEndian(cmd, 0, 2, cmd.length - 2);
		pos = EV3CommUtils.insLittleEndian(cmd, pos, 2, seqNr);
		// The tests' frames show 01 here when a reply is wanted and 81 when it is not.
		cmd[pos++] = reply ? EV3CommMessage.SYSTEM_COMMAND_REPLY : EV3CommMessage.SYSTEM_COMMAND_NO_REPLY;
		cmd[pos] = command;
		return cmd;
	}

	private static int stringSize(String s) {
		// This method and insString both call getBytes with the default charset, so the space
		// reserved matches the bytes written. The extra byte is for the closing 0.
		return s.getBytes().length + 1;
	}

	private static int insString(byte[] array, int start, String s) {
		byte[] bytes = s.getBytes();
		System.arraycopy(bytes, 0, array, start, bytes.length);
		array[start + bytes.length] = 0;
		// Returns the index just past the 0 byte, which is where the next field starts.
		return start + bytes.length + 1;
	}
}
