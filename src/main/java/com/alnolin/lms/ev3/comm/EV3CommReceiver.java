/*
 * Runs a background thread that reads raw bytes from an input stream, rebuilds length-prefixed EV3
 * frames and passes each to a callback as a message object. A frame can span several reads, or one
 * read can hold several frames, so the parser state and the partial frame live in fields between
 * calls. End of stream, I/O errors and a detected iOS handshake clear connected, which ends the
 * loop, and are reported to the callback.
 */
package com.alnolin.lms.ev3.comm;

import java.io.IOException;
import java.io.InputStream;

public class EV3CommReceiver {
	
	public static final String TAG = "EV3CommReceiver";
	
	private enum ParserState {
		LENGTH_LSB,
		LENGTH_MSB,
		PAYLOAD
	}
	
	public enum EV3CommReceiverError {
		END_OF_STREAM,
		IO_EXCEPTION,
		IOS_MODE,
		ZERO_LENGTH_MESSAGE
	}

	/**
	 * Volatile because stop writes it from another thread while the read loop polls it.
	 */
	private volatile boolean connected;
	private InputStream is;
	private byte[] buffer;
	private byte[] lengthBuffer;
	private Thread task;
	/**
	 * Holds the frame being filled, length bytes included; parserCount is how many of its bytes
	 * are filled, except that it briefly holds the decoded length.
	 */
	private byte[] parserData;
	private int parserCount;
	private EV3CommReceiverCallback callback;
	private ParserState parserState;
	private EV3CommServer ev3CommServer;
	private PBrick connectedBrick;
	
	private Runnable runTask = new Runnable() {
		private static final String IOS_IDENTIFIER = "FF550400380000C4";
		
		public void run() {
			try {
			//flush receiver into /dev/null because we do not know what's in the buffer already...
				is.skip(is.available());
			} catch (IOException e) {
				e.printStackTrace();
			}

			while(connected) {
				try {
					int i = is.read(buffer);
					String hexString = EV3CommUtils.bytesToHexString(buffer, 0, i);
					if(IOS_IDENTIFIER.equals(hexString)) {
						//detected iOS mode
						throw new IOSModeException("iOS protocol detected!");
					}
					if(ev3CommServer != null) ev3CommServer.debug(TAG, "Received "+i+" raw bytes: " + hexString);
					if(i == -1) {
						//EOS 
						connected = false;
						callback.connectionError(EV3CommReceiverError.END_OF_STREAM, "Connection lost!", connectedBrick != null ? connectedBrick.getAddress() : null );
						if(ev3CommServer != null) ev3CommServer.error(TAG, "Connection lost!");
						// connected is now false, so continue leaves the loop.
						continue;
					}
					else if(i > 0) {
						//attempt to parse raw data
						parseData(buffer, i);
					} else {
						Thread.yield();
					}
				}
				catch(IOException e) {
					connected = false;
					EV3CommReceiverError errorType;
					if(e instanceof IOSModeException) { 
						errorType = EV3CommReceiverError.IOS_MODE;
					} else {
						errorType = EV3CommReceiverError.IO_EXCEPTION;
					}
					callback.connectionError(errorType, e.getMessage(), connectedBrick != null ? connectedBrick.getAddress() : null );
					if(ev3CommServer != null) ev3CommServer.error(TAG, e.toString());
				}
			}
		}
	};
	
	public EV3CommReceiver(InputStream is, EV3CommReceiverCallback c, EV3CommServer l) {
		this.is = is;
		callback = c;
		ev3CommServer = l;
		parserState = ParserState.LENGTH_LSB;
		buffer = new byte[1024];
		lengthBuffer = new byte[2];
		task = new Thread(runTask);
	}
	
	public EV3CommReceiver(InputStream is, EV3CommReceiverCallback c) {
		this(is, c, null);
	}
	
	public void start() {
		// Captured once here so error callbacks can include the brick address; null when there is
		// no server or no connection.
		connectedBrick = ev3CommServer != null && ev3CommServer.getCon() != null ? ev3CommServer.getCon().getPBrick() : null;
		// A Thread can be started only once, and stop drops it, so a receiver runs only once.
		// connected is set here, so a stop that comes before the thread runs is not undone.
		connected = true;
		task.start();
	}
	
	public boolean isRunning() { return connected; }
	
	public void stop() {
		connected = false;
		if(task != null) task.interrupt();
		task = null;
		connectedBrick = null;
	}
	
	/**
	 * Waits up to timeout milliseconds for the thread to end, with 0 meaning wait indefinitely,
	 * then stops it either way.
	 */
	public void forceStop(long timeout) throws InterruptedException {
		if(task != null) task.join(timeout);
		stop();
	}
	
	public void setLogger(EV3CommServer log) {
		ev3CommServer = log;
	}
		
	/**
	 * Feeds count bytes through a three-state machine: two length bytes, then the rest of the
	 * frame, looping so one read can finish a frame and begin the next.
	 */
	private void parseData(byte[] data, int count) {
		int i = 0;
		while(i < count) {
			switch(parserState) {
			case LENGTH_LSB:
				lengthBuffer[0] = data[i++];
				parserState = ParserState.LENGTH_MSB;
				continue;
				
			case LENGTH_MSB:
				lengthBuffer[1] = data[i++];
				parserCount = EV3CommUtils.parseLittleEndian(lengthBuffer, 0, 2);
				// Lengths below 3 cannot hold the sequence and type bytes; they are reported, and
				// the next two bytes are read as a new length.
				if(parserCount < EV3CommMessage.INDEX_TYPE - 1) {
					callback.connectionError(EV3CommReceiverError.ZERO_LENGTH_MESSAGE, "Parsed message with length of " + parserCount + "!", connectedBrick != null ? connectedBrick.getAddress() : null );
					parserState = ParserState.LENGTH_LSB;
					continue; 
				}
				// Two extra bytes hold the length header, so the array lines up with
				// EV3CommMessage's indices: a header of 5 gives a 7-byte frame.
				parserData = new byte[parserCount + 2];
				System.arraycopy(lengthBuffer, 0, parserData, 0, 2);
				parserCount = 2;
				parserState = ParserState.PAYLOAD;
				continue;
				
			case PAYLOAD:
				// The frame is still incomplete, so copy the whole rest of the read and wait for
				// more bytes.
				if(count - i < parserData.length - parserCount) {
					System.arraycopy(data, i, parserData, parserCount, count - i);
					parserCount += count - i;
					i += count - i;
				} else {
					// Copy only what the frame still lacks; any bytes left in this read start the
					// next frame's length.
					System.arraycopy(data, i, parserData, parserCount, parserData.length - parserCount);
					i += parserData.length - parserCount;
					
					//send message
					EV3CommMessage msg = parseEV3CommMessage(parserData);
					if(ev3CommServer != null) ev3CommServer.debug(TAG, "Parsed message#: " + msg);
					callback.messageReceived(msg);
					
					parserState = ParserState.LENGTH_LSB;
					continue;
				}
			}
		}
	}
	
	private EV3CommMessage parseEV3CommMessage(byte[] msgData) {
		EV3CommMessage message = null;
		// System replies and their errors become EV3SystemCommandReply; every other type stays a
		// plain EV3CommMessage.
		switch(msgData[EV3CommMessage.INDEX_TYPE]) {
		case EV3CommMessage.SYSTEM_REPLY:
		case EV3CommMessage.SYSTEM_REPLY_ERROR:
			message = new EV3SystemCommandReply(msgData);
			break;
		default:
			message = new EV3CommMessage(msgData);
		}
		return message;
	}
	
	public interface EV3CommReceiverCallback {
		public void messageReceived(EV3CommMessage message);
		public void connectionError(EV3CommReceiverError error, String message, String deviceAddress);
	}


}
