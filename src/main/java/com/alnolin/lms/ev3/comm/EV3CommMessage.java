/*
 * Wraps one raw EV3 frame held as a byte array: two little-endian length bytes, two sequence
 * bytes, one type byte, then the payload. The accessors read fields at the fixed INDEX_* offsets,
 * the payload methods shift their positions past the five header bytes, and getBytes and
 * writeToOutputStream hand out the same array the constructor was given.
 */
package com.alnolin.lms.ev3.comm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implement the ev3 comm message (These Messages will be received)
 */
public class EV3CommMessage {
	//type of the message
	public static final byte DIRECT_COMMAND_REPLY = 0x0;//DIRECT COMMAND (REPLY REQUIRED)
	public static final byte SYSTEM_COMMAND_REPLY = 0x1;//SYSTEM COMMAND (REPLY REQUIRED)
	public static final byte DIRECT_REPLY = 0x2;
	public static final byte SYSTEM_REPLY = 0x3;
	public static final byte DIRECT_REPLY_ERROR = 0x4;
	public static final byte SYSTEM_REPLY_ERROR = 0x5;
	/**
	 * Setting the high bit of a reply-required type gives its no-reply variant: Byte.MIN_VALUE is
	 * 0x80, so this is 0x80 and the system variant below is 0x81.
	 */
	public static final byte DIRECT_COMMAND_NO_REPLY = (byte) ((Byte.MIN_VALUE) ^ DIRECT_COMMAND_REPLY);//DIRECT COMMAND (NO REPLY)
	public static final byte SYSTEM_COMMAND_NO_REPLY = (byte) ((Byte.MIN_VALUE) ^ SYSTEM_COMMAND_REPLY);//SYSTEM COMMAND (NO REPLY)
	
	//indices of the required fields in this package
	protected static final int INDEX_LENGTH_LSB = 0;
	protected static final int INDEX_LENGTH_MSB = 1;
	protected static final int INDEX_SEQ_LSB = 2;
	protected static final int INDEX_SEQ_MSB = 3;
	protected static final int INDEX_TYPE = 4;
	protected static final int INDEX_GENERAL_PAYLOAD_START = 5;
	
	protected byte[] data;
	
	/**
	 * The array is kept as given, not copied, so later changes by the caller show through every
	 * accessor.
	 */
	public EV3CommMessage(byte[] d) { 
		data = d;
	}
	
	public int getSeqNr() {
		return EV3CommUtils.parseLittleEndian(data, INDEX_SEQ_LSB, 2);
	}
	
	public byte getType() {
		return data[INDEX_TYPE];
	}
	
	public int getPayloadSize() {
		return data.length - INDEX_GENERAL_PAYLOAD_START;
	}
	
	public byte getGeneralPayloadByte(int i) {
		return data[i + INDEX_GENERAL_PAYLOAD_START];
	}
	
	public byte[] getGeneralPayload() {
		return getPayload(0, data.length - INDEX_GENERAL_PAYLOAD_START);
	}
	
	/**
	 * start is counted from the first payload byte, so getPayload(0, 2) returns data[5] and
	 * data[6].
	 */
	public byte[] getPayload(int start, int length) {
		byte[] ret = new byte[length];
		System.arraycopy(data, start + INDEX_GENERAL_PAYLOAD_START, ret, 0, ret.length);
		return ret;
	}
	
	public void copyPayloadInto(int srcPos, byte[] dst, int dstPos, int length) {
		System.arraycopy(data, srcPos + INDEX_GENERAL_PAYLOAD_START, dst, dstPos, length);
	}
	
	public byte[] getBytes() {
		return data;
	}
	
	public String toString() {
		return getTypeText(getType()) + " seqNr: " + getSeqNr() + " payload: " + 
			EV3CommUtils.bytesToHexString(data, INDEX_GENERAL_PAYLOAD_START, data.length - INDEX_GENERAL_PAYLOAD_START );
	}
	
	private static String getTypeText(byte type) {
		String s;
		switch(type) {
		case DIRECT_COMMAND_REPLY:
			s = "DIRECT_COMMAND_REPLY";
			break;
		case SYSTEM_COMMAND_REPLY:
			s = "SYSTEM_COMMAND_REPLY";
			break;
		case DIRECT_COMMAND_NO_REPLY:
			s = "DIRECT_COMMAND_NO_REPLY";
			break;
		case SYSTEM_COMMAND_NO_REPLY:
			s = "SYSTEM_COMMAND_NO_REPLY";
			break;
		case DIRECT_REPLY:
			s = "DIRECT_REPLY";
			break;
		case DIRECT_REPLY_ERROR:
			s = "DIRECT_REPLY_ERROR";
			break;
		case SYSTEM_REPLY:
			s = "SYSTEM_REPLY";
			break;
		case SYSTEM_REPLY_ERROR:
			s = "SYSTEM_REPLY_ERROR";
			break;
		default:
			// Unknown types print as signed decimals, so a type byte of 0x90 shows as
			// UNKNOWN(-112).
			s = "UNKNOWN(" + type + ")";
			break;
		}
		
		return s;
	}

	public void writeToOutputStream(OutputStream os) throws IOException {
		os.write(data);
		
	}

	/**
	 * The header length counts every byte after the two length bytes, so a 7-byte array is valid
	 * only when the header reads 5.
	 */
	public boolean validateLengthHeader() {
		return getHeaderLengthValue() == data.length - 2;
	}
	
	public int getHeaderLengthValue() {
		return EV3CommUtils.parseLittleEndian(data, 0, 2);
	}
}
