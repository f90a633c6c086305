package com.alnolin.lms.ev3.comm;

import java.io.IOException;

/**
 * Exception used to signal that a method is being called when operating
 * in IO-System mode.
 *
 */
public class IOSModeException extends IOException {

	/**
	 * Because this is an IOException, any handler for I/O failures also catches it.
	 */
	public IOSModeException() {
		super();
	}
	
	public IOSModeException(Throwable throwable) {
		super(throwable);
	}
	
	public IOSModeException(String msg) {
		super(msg);
	}
	
	public IOSModeException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
