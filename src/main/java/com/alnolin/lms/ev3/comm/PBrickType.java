package com.alnolin.lms.ev3.comm;

/**
 * The kind of programmable brick. Each kind has one shared instance, so == and equals agree.
 */
public class PBrickType {

	private static final PBrickType EV3 = new PBrickType();
	private static final PBrickType NXT = new PBrickType();

	private PBrickType() {
	}

	public static PBrickType EV3() {
		return EV3;
	}

	public static PBrickType NXT() {
		return NXT;
	}
}
