package com.alnolin.lms.ev3.comm;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte stream link to one brick.
 */
public interface EV3Connection {

	public InputStream getInputStream();

	public OutputStream getOutputStream();

	public boolean isConnected();

	/**
	 * Returns 0 when the link was closed.
	 */
	public int disconnect();

	public PBrick getPBrick();
}
