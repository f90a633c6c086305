/*
 * Checks the system and direct command builders byte for byte against expected hex frames, and
 * checks the system reply readers against hand-built replies. hex drops spaces, so each frame can
 * be written grouped by field: length, sequence number, type, command and then the parameters. The
 * reader checks chain their results: each ins method's returned index is the start for the next
 * copy, so one upload or listing is assembled across two replies.
 */
package com.alnolin.lms.ev3.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/**
 * Holds the system and direct command frames and reply readers to the tables in ev3-protocol.md.
 */
public class EV3SystemCommandTest {

	private static byte[] hex(String s) {
		return EV3CommUtils.hexStringToBytes(s.replace(" ", ""));
	}

	@Test
	public void buildersWriteTheFramesOfTheProtocol() {
		// beginDownload: size 2500 (C4 09 00 00), name "a" and its 0 byte
		assertArrayEquals(hex("0A00 0500 01 92 C4090000 6100"), EV3SystemCommand.beginDownload(5, 2500, "a"));
		// Without a reply the type is 81. Start 1 and length 2 take BBCC out of AABBCCDD, after
		// handle 03.
		assertArrayEquals(hex("0700 0600 81 93 03 BBCC"),
				EV3SystemCommand.continueDownload(6, (byte) 3, hex("AABBCCDD"), 1, 2, false));
		// 1000 is 0x03E8, so it is written as E803 in the two size bytes.
		assertArrayEquals(hex("0800 0700 01 94 E803 7800"), EV3SystemCommand.beginUpload(7, 1000, "x"));
		assertArrayEquals(hex("0700 0800 01 95 02 E803"), EV3SystemCommand.continueUpload(8, (byte) 2, 1000));
		assertArrayEquals(hex("0500 0900 01 98 04"), EV3SystemCommand.closeFileHandle(9, (byte) 4, null, true));
		// A given hash follows the handle and adds its length to the length field: 05 becomes 07.
		assertArrayEquals(hex("0700 0900 81 98 04 0102"), EV3SystemCommand.closeFileHandle(9, (byte) 4, hex("0102"), false));
		// 0xFFFF is the largest sequence number and fills both bytes. 65524 is written as F4FF,
		// and "/" as 2F00.
		assertArrayEquals(hex("0800 FFFF 01 99 F4FF 2F00"), EV3SystemCommand.listFiles(0xFFFF, "/", 65524));
		assertArrayEquals(hex("0700 0100 01 9A 01 F803"), EV3SystemCommand.continueListFiles(1, (byte) 1, 1016));
		assertArrayEquals(hex("0600 0200 01 9B 6400"), EV3SystemCommand.createDir(2, "d", true));
		assertArrayEquals(hex("0600 0300 81 9C 6600"), EV3SystemCommand.deleteFile(3, "f", false));
		// The mailbox name length 03 counts "mb" and its 0 byte, and the data length 0200 comes
		// before the data.
		assertArrayEquals(hex("0C00 0400 81 9E 03 6D6200 0200 0102"),
				EV3SystemCommand.writeMailbox(4, "mb", hex("0102"), false));
		// 300 data bytes and "mailbox" make 1 + 8 + 2 + 300 = 311 parameter bytes. The length
		// field of 315 needs its high byte too.
		assertTrue(new EV3CommMessage(EV3SystemCommand.writeMailbox(4, "mailbox", new byte[300], true)).validateLengthHeader());

		// Direct commands send a name with a letter outside ASCII whole, as the bytes a download
		// stores it under.
		String dir = "../prjs/Kr\u00e4ne/";
		assertTrue(holdsString(EV3DirectCommand.startProgram(1, dir + "Heben", false), dir + "Heben.rbf"));
		assertTrue(holdsString(EV3DirectCommand.playSoundFile(1, dir + "Ton", 50, false), dir + "Ton"));
		assertTrue(holdsString(EV3DirectCommand.packTarGz(1, dir, false), dir));
		byte[] start = EV3DirectCommand.startProgram(1, "p", false);
		assertEquals("the debug flag, a constant 0", 0, start[start.length - 1]);
	}

	/** Whether the frame holds s as a string parameter: 0x84, all of s's bytes and a 0. */
	private static boolean holdsString(byte[] frame, String s) {
		// ISO-8859-1 turns each byte into exactly one char, so contains works as a byte search.
		String text = new String(frame, StandardCharsets.ISO_8859_1);
		// s.getBytes uses the default charset, the same one the builders use, so the expected
		// bytes match the ones in the frame.
		return text.contains("\u0084" + new String(s.getBytes(), StandardCharsets.ISO_8859_1) + "\0");
	}

	@Test
	public void replyReadersTakeTheFieldsAfterCommandAndStatus() {
		EV3SystemCommandReply beginDownload = new EV3SystemCommandReply(hex("0600 0100 03 92 00 07"));
		assertEquals(7, beginDownload.getBeginDownloadReplyHandle());

		// begin upload: size 5, handle 2, three of the five bytes
		EV3SystemCommandReply beginUpload = new EV3SystemCommandReply(hex("0C00 0200 03 94 00 05000000 02 414243"));
		assertEquals(5, beginUpload.getBeginUploadReplyFilesize());
		assertEquals(2, beginUpload.getBeginUploadReplyHandle());
		byte[] file = new byte[5];
		// Three file bytes are copied into file[0..2], and the returned 3 is where the next
		// reply's bytes go.
		assertEquals(3, beginUpload.insBeginUploadReplyPayload(file, 0));

		// Status 08 is END_OF_FILE and 03 is the handle. 444546 are the remaining bytes.
		EV3SystemCommandReply continueUpload = new EV3SystemCommandReply(hex("0900 0300 03 95 08 03 444546"));
		assertEquals(3, continueUpload.getContinueUploadReplyHandle());
		assertEquals(3, continueUpload.getContinueUploadReplyPayloadSize());
		// Only 2 of the 3 bytes are taken, filling file[3..4] and ending at index 5.
		assertEquals(5, continueUpload.insContinueUploadReplyPayload(file, 3, 2));
		assertArrayEquals("ABCDE".getBytes(), file);
		byte[] whole = new byte[4];
		// Without a length, all three bytes are copied, from index 1 to index 4.
		assertEquals(4, continueUpload.insContinueUploadReplyPayload(whole, 1));
		assertArrayEquals(hex("00444546"), whole);

		EV3SystemCommandReply list = new EV3SystemCommandReply(hex("0B00 0400 03 99 00 04010000 09 2F0A"));
		// 04010000 is 0x104, which is 260.
		assertEquals(260, list.getListFilesReplyFilesize());
		assertEquals(9, list.getListFilesReplyHandle());
		assertEquals(2, list.getListFilesReplyPayloadSize());
		byte[] listing = new byte[4];
		assertEquals(2, list.insListFilesReplyPayload(listing, 0));
		EV3SystemCommandReply continueList = new EV3SystemCommandReply(hex("0700 0500 03 9A 08 09 610A"));
		// The continuation's "a\n" lands after the first reply's "/\n", ending at index 4.
		assertEquals(4, continueList.insContinueListFilesReplyPayload(listing, 2));
		assertArrayEquals("/\na\n".getBytes(), listing);

		// Type 05 marks a system reply error. Its status 06 is ILLEGAL_PATH.
		EV3SystemCommandReply error = new EV3SystemCommandReply(hex("0500 0600 05 94 06"));
		assertEquals(EV3CommMessage.SYSTEM_REPLY_ERROR, error.getType());
		assertEquals(6, error.getSeqNr());
	}
}
