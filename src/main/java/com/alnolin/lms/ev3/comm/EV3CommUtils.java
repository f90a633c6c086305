/*
 * Static helpers that turn bytes into hex or decimal text, parse hex, pack and read unsigned
 * little-endian integers, copy arrays by index, and classify a Bluetooth address as NXT or EV3 by
 * numeric range.
 */
package com.alnolin.lms.ev3.comm;

public class EV3CommUtils extends EV3CommConstants {

	public static PBrickType getPBrickType(String bluetoothAddress) {
		// Separators such as colons are removed first. Null comes back when the prefix is absent
		// or the remaining value falls in neither range.
		bluetoothAddress = bluetoothAddress.replaceAll("[^A-Fa-f0-9]", "");
		if (bluetoothAddress.startsWith("001653")) {
			bluetoothAddress = bluetoothAddress.substring(6);
			
			int legoAddress = Integer.parseInt(bluetoothAddress, 16);
			
			if (legoAddress >= 0x000000 && legoAddress <= 0x3CFFFF) {
				return PBrickType.NXT();
			} else if (legoAddress >= 0x3D0000 && legoAddress <= 0x79FFFF) {
				return PBrickType.EV3();
			}
		}
		return null;
	}


	public static String bytesToArrayDefine(byte[] bytes) {
		String ret = "{";
		for (int i = 0; i < bytes.length; i++) {
			ret += bytes[i];
			if (i < bytes.length -1) {
				ret += ",";
			}
		}
		ret += "}";
		return ret;
	}


	public static byte[] hexStringToBytes(String hex) {
		// An odd-length string leaves its last character unread: "ABC" gives one byte, 0xAB.
		byte[] ret = new byte[hex.length()/2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte)Integer.parseInt(hex.substring(i*2, i*2+2), 16);
		}
		return ret;
	}


	public static String byteToHexString(byte b) {
		// toHexString sign-extends negative bytes, so (byte)0xAB gives "ffffffab", which is cut to
		// "ab" and returned as "AB"; 0x05 gives "5", padded to "05".
		String ret = Integer.toHexString(b);
		if (ret.length() == 1) {
			ret = "0" + ret;
		} else if (ret.length() == 8) {
			ret = ret.substring(6);
		}
		return ret.toUpperCase();
	}


	public static String bytesToHexSequenceString(byte[] bytes) {
		String ret = "";
		for (int i = 0; i < bytes.length ; i++) {
			ret += "0x" + byteToHexString(bytes[i]);
			if (i < bytes.length -1) {
				ret += " ";
			}
		}
		return ret;
	}


	public static String bytesToHexString(byte[] bytes) {
		return bytesToHexString(bytes, 0, bytes.length);
	}
	

	public static String bytesToHexString(byte[] bytes, int start, int length) {
		String ret = "";
		for (int i = start; i < start+length ; i++) {
			ret += byteToHexString(bytes[i]);
		}
		return ret;
	}


	public static int insLittleEndian(byte[] array, int start, int byteSize, long val) {
		// Held as a double so the limit can be built for byteSize 8 without long overflow; for 2
		// bytes it is 65535.
		double maxValue = 255.0;

		for (int i = 1; i < byteSize; i++)
			maxValue = maxValue * 256 + 255;

		if (val > maxValue) {
			throw new IllegalArgumentException(val + " exceeds the limit of a "
					+ byteSize + " byte little endian (max: " + maxValue + ")");
		}

		if (val < 0) {
			throw new IllegalArgumentException(val + " exceeds the limit of a "
					+ byteSize + " byte little endian (min: 0");
		}

		// Low byte first: 0x1234 in 2 bytes is written as 0x34, 0x12, and start + byteSize is
		// returned as the next write position.
		for (int i = 0; i < byteSize; i++) {
			array[start + i] = (byte) ((val >> (i * 8)) & 0xFF);
		}

		return start + byteSize;
	}


	public static int parseLittleEndian(byte[] array, int start, int length) {
		if (length > 4) {
			throw new IllegalArgumentException(
					"Little endian with more than 4 bytes is not implemented!");
		}

		int l = 0;
		for (int i = 0; i < length; i++) {
			// Bytes are masked before shifting, so 0x34, 0x12 reads as 0x1234; with 4 bytes and
			// the top bit set, the int comes back negative.
			l = l | ((array[start + i] & 0xFF) << (i * 8));
		}

		return l;
	}


	public static String bytesToiOSByteString(byte[] bytes) {
		String ret = "";
		for (int i = 0; i < bytes.length; i++) {
			ret += byteToHexString(bytes[i]);
			// A space follows every fourth byte, including the last when the count is a multiple
			// of four.
			if ((i+1) % 4 == 0) {
				ret += " ";
			}
		}
		return ret.toLowerCase();
	}


	public static void arraycopy(byte[] src,int srcPos,byte[] dst,int dstPos,int length) {
		for (int i = 0; i < length; i++) {
			dst[dstPos + i] = src[srcPos + i];
		}
	}


	public static void arraycopy(int[] src,int srcPos,byte[] dst,int dstPos,int length) {
		for (int i = 0; i < length; i++) {
			dst[dstPos + i] = (byte)src[srcPos + i];
		}
	}


}
