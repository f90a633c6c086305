package com.alnolin.lms.ev3.comm;

/**
 * Command and status codes of the EV3 system commands (see EV3SystemCommand and
 * EV3SystemCommandReply).
 */
public class EV3CommConstants {

	public static final byte BEGIN_DOWNLOAD			= (byte) 0x92;
	public static final byte CONTINUE_DOWNLOAD		= (byte) 0x93;
	public static final byte BEGIN_UPLOAD			= (byte) 0x94;
	public static final byte CONTINUE_UPLOAD		= (byte) 0x95;
	public static final byte CLOSE_FILEHANDLE		= (byte) 0x98;
	public static final byte LIST_FILES				= (byte) 0x99;
	public static final byte CONTINUE_LIST_FILES	= (byte) 0x9A;
	public static final byte CREATE_DIR				= (byte) 0x9B;
	public static final byte DELETE_FILE			= (byte) 0x9C;
	public static final byte WRITEMAILBOX			= (byte) 0x9E;

	// Reply status, the second byte of a system reply's payload
	public static final byte SUCCESS				= 0x00;
	public static final byte UNKNOWN_HANDLE			= 0x01;
	public static final byte ILLEGAL_PATH			= 0x06;
	public static final byte FILE_EXISTS			= 0x07;
	public static final byte END_OF_FILE			= 0x08;
	public static final byte UNKNOWN_ERROR			= 0x0A;
}
