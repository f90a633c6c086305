/*
 * Callbacks for a brick connection attempt: a ready connection, or a brick address with a failure
 * code, a disconnect or a cancel.
 */
package com.alnolin.lms.ev3.comm.android;

import com.alnolin.lms.ev3.comm.EV3Connection;

public interface PBrickConnectionListener {

	public void onConnected(EV3Connection con);
	public void onFailure(String pBrickAddress, PBrickConnectionCodes code);
	public void onDisconnected(String pBrickAddress);
	public void onCanceled(String pBrickAddress);
}
