package com.alnolin.lms.ev3.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EV3CommReceiverTest {

	private static byte[] hex(String s) {
		return EV3CommUtils.hexStringToBytes(s.replace(" ", ""));
	}

	/** Hands out one chunk per read, then the end of the stream. */
	private static InputStream chunks(byte[]... reads) {
		final Iterator<byte[]> next = Arrays.asList(reads).iterator();
		return new InputStream() {
			public int read() {
				return -1;
			}

			public int read(byte[] b, int off, int len) {
				if (!next.hasNext())
					return -1;
				byte[] chunk = next.next();
				System.arraycopy(chunk, 0, b, off, chunk.length);
				return chunk.length;
			}
		};
	}

	@Test
	public void framesAreReassembledAcrossReadsAndShortLengthsReported() throws Exception {
		final List<EV3CommMessage> messages = Collections.synchronizedList(new ArrayList<EV3CommMessage>());
		final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
		// A (direct reply) split over two reads; the second read also holds all of B (system reply)
		// and the first length byte of C (system reply error); then a length of 2, which is too short.
		EV3CommReceiver receiver = new EV3CommReceiver(chunks(
				hex("0700 0100 02 AA"),
				hex("BBCCDD 0500 0200 03 99 00 06"),
				hex("00 0300 05 94 06 00 0200")), new EV3CommReceiver.EV3CommReceiverCallback() {
					public void messageReceived(EV3CommMessage message) {
						messages.add(message);
					}

					public void connectionError(EV3CommReceiver.EV3CommReceiverError error, String message, String address) {
						errors.add(error.name());
					}
				});
		receiver.start();
		receiver.forceStop(5000);

		assertEquals(Arrays.asList("ZERO_LENGTH_MESSAGE", "END_OF_STREAM"), errors);
		assertEquals(3, messages.size());
		assertArrayEquals(hex("0700 0100 02 AABBCCDD"), messages.get(0).getBytes());
		assertEquals(EV3CommMessage.class, messages.get(0).getClass());
		assertTrue(messages.get(1) instanceof EV3SystemCommandReply);
		assertEquals(2, messages.get(1).getSeqNr());
		assertTrue(messages.get(2) instanceof EV3SystemCommandReply);
		assertEquals(EV3CommMessage.SYSTEM_REPLY_ERROR, messages.get(2).getType());
	}
}
