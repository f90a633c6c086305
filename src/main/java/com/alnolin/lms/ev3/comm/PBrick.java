package com.alnolin.lms.ev3.comm;

/**
 * A programmable brick: its type, its Bluetooth name and its Bluetooth address.
 */
public class PBrick {

	private final PBrickType type;
	private final String name;
	private final String address;

	public PBrick(PBrickType type, String name, String address) {
		this.type = type;
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

}
