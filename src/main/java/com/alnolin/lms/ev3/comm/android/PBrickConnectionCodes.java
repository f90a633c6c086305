/*
 * Outcome codes sent with onFailure; the connection task sends FAILED and TIMEOUT.
 */
package com.alnolin.lms.ev3.comm.android;

public enum PBrickConnectionCodes{
	SUCCESS,
	TIMEOUT,
	FAILED,
	INCOMPATIBLE_MODE,
}
