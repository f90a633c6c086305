package com.alnolin.lms.ev3.comm;

/**
 * Receives the communication log.
 */
public interface EV3CommLogger {

	public void debug(String tag, String text);

	public void error(String tag, String text);
}
