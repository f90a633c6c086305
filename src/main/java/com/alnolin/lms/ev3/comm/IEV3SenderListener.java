package com.alnolin.lms.ev3.comm;

/**
 * Called on the sender thread. senderAddress is null when no brick is known.
 */
public interface IEV3SenderListener {
	
	/**
	 * Enumeration of error for the EV3Sender used in listener events.
	 *
	 */
	public static enum EV3CommSenderError {
		INTERRUPTED,
		IO_EXCEPTION
	}
	
	/**
	 * Event method for sender error notification.
	 * 
	 * @param error sender error identifier
	 * @param senderAddress brick address
	 */
	public void onSenderError(EV3CommSenderError error, String senderAddress);
	
}
