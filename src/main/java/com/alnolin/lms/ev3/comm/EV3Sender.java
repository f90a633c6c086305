package com.alnolin.lms.ev3.comm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Writes queued messages to one stream on its own thread. A Thread starts only once and stop()
 * drops it, so an instance runs a single time.
 */
public class EV3Sender implements Runnable {
	
	public static final String TAG = "EV3Sender";
	
	/* Output stream messages are written to */
	private final OutputStream os;
	
	/* Message queue */
	private ArrayList<EV3CommMessage> msgOutbox;
	
	/* Reference to commServer */
	private final EV3CommServer commServer;
	
	/* Reference to PBrick */
	private PBrick brick;
	
	/* Sender Thread run control variable */
	private boolean run;
	
	/* Thread */
	private Thread thread;
	
	/* State flag variable, set in run method */
	private boolean isRunning;
	
	/* EV3CommServer communication listener */
	private final IEV3SenderListener listener;
	
	/* Communication log handler */
	private EV3CommLogger log;
	
	
	/**
	 * Constructs a new instance of an EV3Sender for use with the EV3CommServer.
	 * 
	 * @param srv reference to EV3CommServer
	 * @param os output-stream to transfer messages through
	 * @param senderListener communication event listener
	 */
	public EV3Sender(EV3CommServer srv, OutputStream os, IEV3SenderListener senderListener) {
		this.commServer = srv;
		this.brick = srv.getCon() != null ? srv.getCon().getPBrick() : null;
		this.log = srv;
		this.os = os;
		this.listener = senderListener;
		msgOutbox = new ArrayList<EV3CommMessage>();
		thread = new Thread(this, EV3Sender.class.getSimpleName());
		run = false;
		isRunning = false;
	}
	
	/**
	 * Starts the EV3 messaging thread.
	 * 
	 * @return true if thread started running
	 */
	public boolean start() {
		boolean started = false;
		// run is set at once, so a second call before the thread sets isRunning returns false.
		if(!isRunning && !run) {
			// The brick is re-read here in case the connection was set after construction. Its
			// address goes into error reports.
			this.brick = commServer.getCon() != null ? commServer.getCon().getPBrick() : null;
			run = true;
			thread.start();
			started = true;
		}
		
		return started;
	}
	
	/**
	 * Sets run control variable so the thread can finish. No new calls
	 * can be done to this instance after this method has been called.
	 */
	public void stop() {
		run = false;
		if(thread != null) {
			// The interrupt wakes the queue wait, so run = false is seen without waiting up to 10
			// s.
			thread.interrupt();
		}
		thread = null;
		brick = null;
	}
	
	/**
	 * Waits for the thread for given timeout, then stops it.
	 * 
	 * @param timeout timeout in MS to join on thread
	 * @throws InterruptedException exception
	 */
	public void forceStop(long timeout) throws InterruptedException {
		// Waits up to timeout ms for the thread to end, then stops it regardless.
		if(thread != null)
			thread.join(timeout);
		stop();
	}
	
	/**
	 * True if thread is running or false if not
	 * 
	 * @return true if thread is running
	 */
	public boolean isRunning() {
		return this.isRunning;
	}
	
	/**
	 * Queues given EV3 message for sending.
	 * 
	 * @param msg message to send
	 * @return true if the message was queued
	 */
	public boolean sendMessage(EV3CommMessage msg) {
		boolean success = false;
		
		// Only messages that pass validateLengthHeader are queued; others return false.
		if(msg.validateLengthHeader()) {
			synchronized(msgOutbox) {
				msgOutbox.add(msg);
				msgOutbox.notify();
				success = true;
			}
		}
		
		return success;
	}
	
	
	@Override
	public void run() {
		isRunning = true;
		EV3CommMessage msg;
		while(run) {
			// Wait for queued messages
			msg = null;
			synchronized(msgOutbox){
				if(msgOutbox.size() > 0){
					// Taking index 0 keeps messages in first-in, first-out order.
					msg = msgOutbox.remove(0);
				}
				else{
					try{
						// The timed wait rechecks run at least every 10 s, and sendMessage's
						// notify wakes it earlier.
						msgOutbox.wait(10000);
					}catch(InterruptedException ex){
						ex.printStackTrace();
					}
				}
			}
			
			if(msg != null){
				try{
					msg.writeToOutputStream(os);
					os.flush();
				}catch(IOException ex){
					// Stop the thread and notify listener
					run = false;
					// Read once: stop() may clear brick on another thread.
					PBrick failedBrick = brick;
					listener.onSenderError(IEV3SenderListener.EV3CommSenderError.IO_EXCEPTION,
							failedBrick != null ? failedBrick.getAddress() : null);
					if(this.log != null) {
						this.log.error("EV3Sender", ex.toString());
					}
				}
			}
		}
		isRunning = false;
	}

}
