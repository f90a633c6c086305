package com.alnolin.lms.ev3.comm;

/**
 * A system reply (type 0x03) or system reply error (type 0x05). The general payload starts with
 * the command echo and the status; the readers below take what follows them.
 */
public class EV3SystemCommandReply extends EV3CommMessage {

	// Payload offsets after command echo (0) and status (1)
	private static final int INDEX_HANDLE = 2;
	private static final int INDEX_SIZE = 2;
	private static final int INDEX_SIZED_HANDLE = 6;
	private static final int INDEX_SIZED_DATA = 7;
	private static final int INDEX_HANDLE_DATA = 3;

	public EV3SystemCommandReply(byte[] d) {
		super(d);
	}

	public byte getBeginDownloadReplyHandle() {
		return getGeneralPayloadByte(INDEX_HANDLE);
	}

	public int getBeginUploadReplyFilesize() {
		return EV3CommUtils.parseLittleEndian(data, INDEX_GENERAL_PAYLOAD_START + INDEX_SIZE, 4);
	}

	public byte getBeginUploadReplyHandle() {
		return getGeneralPayloadByte(INDEX_SIZED_HANDLE);
	}

	/**
	 * Copies the reply's file bytes into dst at index and returns the index after them.
	 */
	public int insBeginUploadReplyPayload(byte[] dst, int index) {
		return insPayload(INDEX_SIZED_DATA, dst, index, getPayloadSize() - INDEX_SIZED_DATA);
	}

	public byte getContinueUploadReplyHandle() {
		return getGeneralPayloadByte(INDEX_HANDLE);
	}

	public int getContinueUploadReplyPayloadSize() {
		return getPayloadSize() - INDEX_HANDLE_DATA;
	}

	public int insContinueUploadReplyPayload(byte[] dst, int index) {
		return insContinueUploadReplyPayload(dst, index, getContinueUploadReplyPayloadSize());
	}

	/**
	 * Copies only the first length file bytes.
	 */
	public int insContinueUploadReplyPayload(byte[] dst, int index, int length) {
		return insPayload(INDEX_HANDLE_DATA, dst, index, length);
	}

	public int getListFilesReplyFilesize() {
		return EV3CommUtils.parseLittleEndian(data, INDEX_GENERAL_PAYLOAD_START + INDEX_SIZE, 4);
	}

	public byte getListFilesReplyHandle() {
		return getGeneralPayloadByte(INDEX_SIZED_HANDLE);
	}

	public int getListFilesReplyPayloadSize() {
		return getPayloadSize() - INDEX_SIZED_DATA;
	}

	public int insListFilesReplyPayload(byte[] dst, int index) {
		return insPayload(INDEX_SIZED_DATA, dst, index, getListFilesReplyPayloadSize());
	}

	public int insContinueListFilesReplyPayload(byte[] dst, int index) {
		return insPayload(INDEX_HANDLE_DATA, dst, index, getPayloadSize() - INDEX_HANDLE_DATA);
	}

	private int insPayload(int payloadIndex, byte[] dst, int index, int length) {
		copyPayloadInto(payloadIndex, dst, index, length);
		return index + length;
	}
}
