/*
 * Runs one process-wide command link to an EV3 brick over an EV3Connection. startEV3Server stops
 * any running EV3Sender and EV3CommReceiver, builds new ones on the connection's streams, resets
 * the reply bookkeeping and the sequence counter, then starts both. Each command takes a number
 * from getSeqNr and goes out through sendData. When a reply is wanted, getResponse blocks until
 * the receiver hands the matching reply to deliverResponse, which wakes the waiting inbox or keeps
 * the reply for a later call. File download, upload and listing are chains of these numbered
 * request and reply steps, while the other commands are sent without waiting.
 */
package com.alnolin.lms.ev3.comm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EV3CommServer implements EV3CommLogger {

	public static final String TAG = "EV3Server";

	/**
	 * Created when the class loads; the private constructor and the refusing clone keep it the
	 * only instance.
	 */
	private static final EV3CommServer singletonEV3Server = new EV3CommServer();

	private EV3CommServer() {
	}

	public static EV3CommServer getInstance() {
		return singletonEV3Server;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public interface ReceiveCallback {
		public void messageReceived(EV3CommMessage msg);
	}

	/**
	 * Next number handed out by getSeqNr; each startEV3Server resets it to 0, and it stays within
	 * 0..0xFFFF.
	 */
	private int sequenceNumber;

	private EV3Connection con;

	private EV3CommReceiver receiver;
	private EV3Sender sender;

	private CopyOnWriteArrayList<ReceiveCallback> receiveCallbacks;
	/**
	 * Inboxes of callers now blocked in getResponse; this list's monitor also guards
	 * earlyResponses.
	 */
	private ArrayList<ReplyInbox> responseInboxes;
	/**
	 * Replies that found no waiting inbox, keyed by sequence number; a second reply with the same
	 * number overwrites the first.
	 */
	private HashMap<Integer, EV3CommMessage> earlyResponses;

	/**
	 * Passes every message the receiver reads to deliverResponse, and passes read errors to the
	 * connection-error listener when one is set.
	 */
	private EV3CommReceiver.EV3CommReceiverCallback receiverCallback = new EV3CommReceiver.EV3CommReceiverCallback() {

		@Override
		public void messageReceived(EV3CommMessage msg) {
			deliverResponse(msg);
		}

		@Override
		public void connectionError(
				EV3CommReceiver.EV3CommReceiverError err,
				String description,
				String sourceAddress) {
			
			if (mOnConnectionErrorListener != null)
				mOnConnectionErrorListener.onConnectionError(err, description, sourceAddress);
		}
	};

    /**
     * Sender failures go to the send-error listener with a fixed description; with no listener set
     * they are dropped.
     */
    private IEV3SenderListener senderCallback = new IEV3SenderListener() {

		@Override
		public void onSenderError(IEV3SenderListener.EV3CommSenderError error, String sourceAddress) {
			if (mOnSendErrorListener != null)
				mOnSendErrorListener.onSendError(error, "Connection problem", sourceAddress);
		}
    };

	/**
	 * Running workers from a previous call are stopped before new ones are built. The callback
	 * list is also replaced, so callbacks added before this call no longer receive messages and
	 * must be added again.
	 */
	public void startEV3Server(EV3Connection connection) throws IllegalArgumentException {

		if (sender != null && sender.isRunning()) {
			d("Sender is running - stopping sender");
			sender.stop();
		}
		if (receiver != null && receiver.isRunning()) {
			d("Receiver is running - stopping receiver");
			receiver.stop();
		}
		con = connection;
		receiver = new EV3CommReceiver(connection.getInputStream(), receiverCallback, this);
		sender = new EV3Sender(this, connection.getOutputStream(), senderCallback);

		responseInboxes = new ArrayList<ReplyInbox>();
		earlyResponses = new HashMap<Integer, EV3CommMessage>();
		receiveCallbacks = new CopyOnWriteArrayList<ReceiveCallback>();

		sequenceNumber = 0;

		start();
	}

	public EV3Connection getCon() {
		return con;
	}

	private EV3CommLogger log = null;

	public void setLogger(EV3CommLogger log) {
		this.log = log;
	}

	/**
	 * False when no connection has been set or after softDisconnect has cleared it.
	 */
	public boolean isConnected() {
		return (con == null ? false : con.isConnected());
	}

	/**
	 * Needs a connection set by startEV3Server, since con is used without a null check.
	 */
	public void disconnect() {
		stop();
		con.disconnect();
	}

	/**
	 * Stops the workers and drops the reference but does not close the connection, so isConnected
	 * then returns false.
	 */
	public void softDisconnect() {
		stop();
		con = null;
	}

	/**
	 * Requires startEV3Server first, which creates the list; the copy-on-write list lets
	 * deliverResponse iterate while callbacks are added or removed on other threads.
	 */
	public void addReceiverCallback(ReceiveCallback rc) {
		receiveCallbacks.add(rc);
	}

	public void removeReceiverCallback(ReceiveCallback rc) {
		receiveCallbacks.remove(rc);
	}

	public void clearReceiverCallbacks() {
		receiveCallbacks.clear();
	}

	public EV3CommReceiver.EV3CommReceiverCallback getReceiverCallback() {
		return receiverCallback;
	}
	
	private OnConnectionErrorListener mOnConnectionErrorListener = null;
	private OnSendErrorListener mOnSendErrorListener = null;
	
	public static interface OnConnectionErrorListener {
		void onConnectionError(EV3CommReceiver.EV3CommReceiverError error, String description, String sourceAddress);
	}

	public void setOnConnectionErrorListener(OnConnectionErrorListener onConnectionErrorListener) {
		mOnConnectionErrorListener = onConnectionErrorListener;
	}
	
	
	public static interface OnSendErrorListener {
		void onSendError(IEV3SenderListener.EV3CommSenderError error, String description, String sourceAddress);
	}

	public void setOnSendErrorListener(OnSendErrorListener onSendErrorListener) {
		mOnSendErrorListener = onSendErrorListener;
	}
	
	
	/**
	 * The bytes are sent as given; the logged sequence number is whatever EV3CommMessage reads
	 * from them.
	 */
	public void sendData(byte[] buffer) throws IOException {

		EV3CommMessage m = new EV3CommMessage(buffer);
		d("sendData - seqNr: " + m.getSeqNr() + " Sending: " + EV3CommUtils.bytesToHexString(buffer));

		sender.sendMessage(m);
	}

	/**
	 * Only m's bytes are used: sendData builds a fresh EV3CommMessage from them.
	 */
	public void sendMessage(EV3CommMessage m) throws IOException {
		sendData(m.getBytes());
	}

	/**
	 * Synchronized so concurrent commands never draw the same number. Values wrap within 16 bits:
	 * after 0xFFFF is returned, the next call returns 0. A kept reply to an earlier use of the
	 * number is dropped, so it can't answer the new command.
	 */
	public synchronized int getSeqNr() {
		int ret = sequenceNumber;
		sequenceNumber++;
		sequenceNumber &= 0xFFFF;
		// earlyResponses is null until startEV3Server has run, so numbers can be drawn before then
		// without touching reply state.
		if (earlyResponses != null)
			synchronized (responseInboxes) {
				earlyResponses.remove(ret);
			}
		return ret;
	}

	/**
	 * One waiting caller's slot; deliverResponse fills msg and sets done while holding this
	 * object's monitor, and getResponse tests done while holding the same monitor.
	 */
	private class ReplyInbox {
		private EV3CommMessage msg = null;
		private int seqNr;
		private boolean done;
		
		public ReplyInbox(int seqNr) {
			this.seqNr = seqNr;
			this.done = false;
		}
		
		public void setMessage(EV3CommMessage msg) {
			this.msg = msg;
		}
		
		public EV3CommMessage getMessage() {
			return msg;
		}
	}

	/**
	 * Blocks until a reply carrying this sequence number arrives, or returns null after roughly 10
	 * seconds. A reply that arrived before this call is returned at once.
	 */
	public EV3CommMessage getResponse(int valSeqNr)
			throws InterruptedException {

		ReplyInbox inbox = new ReplyInbox(valSeqNr);

		// Checking earlyResponses and adding the inbox under the same lock that deliverResponse
		// takes means each reply either finds this inbox or is already stored; a reply landing
		// between two separate steps would be kept but never looked up.
		synchronized (responseInboxes) {
			EV3CommMessage early = earlyResponses.remove(valSeqNr);
			if (early != null)
				return early;
			responseInboxes.add(inbox);
		}

		InterruptedException interruption = null;

		long start = System.currentTimeMillis();
		
		synchronized (inbox) {
			// Only done, a timeout or an interrupt ends the loop, so spurious wakeups are
			// harmless. wait(500) rechecks the deadline twice a second, so with no reply the loop
			// ends on the first check after 10000 ms, up to about 10.5 s.
			while (!inbox.done && interruption == null) {

				if (System.currentTimeMillis() - start > 10000) {
					error(TAG, "getResponse timed out - returning null");
					new RuntimeException().fillInStackTrace().printStackTrace();
					break;
				}

				try {
					inbox.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// The interrupt is held rather than thrown at once, so the inbox is still
					// removed before it is rethrown.
					interruption = e;
				}

			}
		}

		// Removal runs on every exit, whether by reply, timeout or interrupt, so a reply that
		// comes later goes to earlyResponses instead of to an abandoned inbox.
		synchronized (responseInboxes) {
			responseInboxes.remove(inbox);
		}

		if (interruption != null) {
			throw interruption;
		}

		// Null after a timeout, because only deliverResponse sets msg.
		return inbox.getMessage();
	}

	/**
	 * Only the first inbox with a matching number is completed; without one, the message is kept
	 * for a later getResponse. The message reaches the receive callbacks whether or not an inbox
	 * matched.
	 */
	private void deliverResponse(EV3CommMessage msg) {
		ReplyInbox inbox = null;
		int seqNr = msg.getSeqNr();

		synchronized (responseInboxes) {
			for (ReplyInbox r : responseInboxes) {
				if (r.seqNr == seqNr) {
					inbox = r;
					break;
				}
			}
			// With no waiter the reply is stored, replacing any reply already kept under that
			// number.
			if (inbox == null)
				earlyResponses.put(seqNr, msg);
		}
		
		if (inbox != null) {
			// done is set under the inbox monitor before notifyAll, so the waiter sees it whether
			// it wakes from this notify or on its next 500 ms check.
			synchronized (inbox) {
				inbox.setMessage(msg);
				inbox.done = true;
				inbox.notifyAll();
			}
		}

		// These run on the thread that called messageReceived, after any waiter has been released,
		// and that call returns only when every callback has returned.
		for (ReceiveCallback rc : receiveCallbacks) {
			rc.messageReceived(msg);
		}
	}

	

     /**
      * downloadFile calls aboutToTransfer before each chunk is sent and bytesTransferred after its
      * reply. It calls downloadFailed once on a missing or wrong reply, and transferComplete after
      * the handle is closed.
      */
     public static interface ProgressCallback {
          void aboutToTransfer(String fileName, int currentIndex, int totalBytes);
          void bytesTransferred(String fileName, int bytesTransferred, int currentIndex, int totalBytes);
          void downloadFailed(String fileName, byte[] errorBytes);
          void transferComplete(String fileName, int totalBytes, long elapsedTime);
     }

     /**
      * No progress reports and no program start afterwards.
      */
     public void downloadFile(byte[] fileData, String filename) throws IOException, InterruptedException {
          downloadFile(fileData, filename, null, null);
     }

	
     /**
      * Steps: begin download, retried until answered, to get a handle; data chunks of at most 1017
      * bytes, each awaiting its reply; close of the handle; then the optional startProgram bytes.
      */
     public void downloadFile(
               byte[] fileData,
               String filename,
               ProgressCallback cb,
               EV3DirectCommand startProgram) throws IOException, InterruptedException {
          int seqNr;
          EV3CommMessage msg;

          long timeStamp = System.currentTimeMillis();
          d("Filedownload begin " + filename + " (" + fileData.length + " bytes)");

          byte[] data = null;
          boolean retry = true;
          EV3SystemCommandReply reply = null;

          // There is no retry limit: begin is resent every 100 ms until a reply of type 3 arrives.
          // An interrupt during the pause ends the download with the InterruptedException.
          while (retry) {
               seqNr = getSeqNr();
               d("downloadFile seqNr: " + seqNr);
               data = EV3SystemCommand.beginDownload(seqNr, fileData.length, filename);
               sendData(data);
               msg = getResponse(seqNr);
               d("Filedownload response#: " + msg);
               if ((msg != null) && (msg.getType() == EV3CommMessage.SYSTEM_REPLY)) {
                    reply = (EV3SystemCommandReply) msg;
                    retry = false;
               } else {
                    d("Filedownload retry!");
                    try {
                         Thread.sleep(100);
                    } catch (InterruptedException e1) {
                         e1.printStackTrace();
                         throw e1;
                    }
               }
          }

          // reply is never null here, since the retry loop exits only after assigning it.
          byte handle = reply.getBeginDownloadReplyHandle();
          d("Filedownload using handle: " + handle);

          int currentIndex = 0;
          // A do-while, so an empty fileData still sends one continue with 0 bytes. For 2500 bytes
          // the chunks are 1017, 1017 and 466, and currentIndex goes 1017, 2034, 2500.
          do {
               seqNr = getSeqNr();
               int bytesToSend = fileData.length - currentIndex;
               if (bytesToSend > 1017)
                    bytesToSend = 1017;
               d("Filedownload sending continueDownload with " + bytesToSend + "bytes");
               data = EV3SystemCommand.continueDownload(seqNr, handle, fileData, currentIndex, bytesToSend, true);
               if (cb != null) {
                    d("#### Calling aboutToTransfer on callback");
                    // Reports where the chunk will end, not where it starts; in the 2500-byte
                    // example the second call gets 2034.
                    cb.aboutToTransfer(filename, currentIndex + bytesToSend, fileData.length);
               }
               sendData(data);

               // Advanced before the reply is read, so bytesTransferred receives the end index of
               // the chunk just confirmed.
               currentIndex += bytesToSend;

               msg = getResponse(seqNr);
               d("Filedownload response#: " + msg);
               if ((msg != null) && (msg.getType() == EV3CommMessage.SYSTEM_REPLY)) {
                    if (cb != null) {
                         d("#### Calling bytesTransferred on callback");
                         cb.bytesTransferred(filename, bytesToSend, currentIndex, fileData.length);
                    }
               } else {
                    d("Filedownload error!");
                    if (cb != null)
                         cb.downloadFailed(filename, msg != null ? msg.data : null);
                    // The rest is not sent: no transferComplete and no program start.
                    return;
               }

          } while (currentIndex < fileData.length);

          d("Filedownload closing handle " + handle);
          seqNr = getSeqNr();
          data = EV3SystemCommand.closeFileHandle(seqNr, handle, null, true);
          sendData(data);
          // The close reply is awaited but not checked; transferComplete follows even if it timed
          // out.
          msg = getResponse(seqNr);
          d("Filedownload Filehandle close respons#: " + msg);

          long totalTime = System.currentTimeMillis() - timeStamp;
          d("Filedownload completed in " + (totalTime) + "ms with " + fileData.length + " bytes");

          if (cb != null) {
               d("#### File download completed - calling back transferComplete");
               // currentIndex equals fileData.length here, since the loop only ends there.
               cb.transferComplete(filename, currentIndex, totalTime);
          }

          if (startProgram != null) {
               // Sent as the command's own bytes, without a number from getSeqNr and without
               // awaiting any reply.
               sendData(startProgram.getBytes());
          }
     }

     
	/**
	 * Returns the uploaded bytes. It returns null when a reply is missing or not of type 3, or after
	 * an IOException, which it logs.
	 */
	public byte[] uploadFile(String filename) throws InterruptedException {

		int seqNr;
		EV3CommMessage msg;

		long timeStamp = System.currentTimeMillis();
		d("Fileupload begin " + filename);

		byte handle = 0;
		byte[] fileData = null;
		EV3SystemCommandReply reply;
		int currentIndex = 0;

		try {

			//Just close the handle zero, in case the previous upload failed
			d("Fileupload closing handle " + handle);
			seqNr = getSeqNr();
			sendData(EV3SystemCommand.closeFileHandle(seqNr, handle, null, true));
			msg = getResponse(seqNr);
			d("Fileupload Filehandle close respons#: " + msg);

			//Begin the file upload
			seqNr = getSeqNr();
			sendData(EV3SystemCommand.beginUpload(seqNr, 1000, filename));
			msg = getResponse(seqNr);

			if (msg != null && msg.getType() == EV3CommMessage.SYSTEM_REPLY) {
				reply = (EV3SystemCommandReply) msg;
				// The array is sized from the file size in the begin reply, and every later insert
				// is clipped to it.
				fileData = new byte[reply.getBeginUploadReplyFilesize()];
				currentIndex = reply.insBeginUploadReplyPayload(fileData, currentIndex);
				handle = reply.getBeginUploadReplyHandle();

				while (currentIndex < fileData.length) {
					seqNr = getSeqNr();
					sendData(EV3SystemCommand.continueUpload(seqNr, handle, 1000));
					msg = getResponse(seqNr);

					if (msg != null && msg.getType() == EV3CommMessage.SYSTEM_REPLY) {
						reply = (EV3SystemCommandReply) msg;

						int receivePayloadSize = reply.getContinueUploadReplyPayloadSize();

						// Clipping example: with a 2500-byte array, currentIndex 2000 and a
						// 1000-byte payload, only the remaining 500 bytes are inserted.
						if (receivePayloadSize + currentIndex <= fileData.length) {
							currentIndex = reply.insContinueUploadReplyPayload(fileData, currentIndex);
						} else {
							currentIndex = reply.insContinueUploadReplyPayload(fileData, currentIndex, fileData.length - currentIndex);
						}

						// The handle is taken from each reply, and the last one seen is the one
						// closed below.
						handle = reply.getContinueUploadReplyHandle();
					} else {
						// A missing reply or one whose type is not 3 ends the loop, and the part
						// read so far is dropped.
						fileData = null;
						break;
					}
				}
			}
			if (fileData != null)
				System.out.println("FILE: " + EV3CommUtils.bytesToHexString(fileData));

			// Runs whether the transfer finished, broke off or never began; in the last case
			// handle is still 0.
			d("Fileupload closing handle " + handle);
			seqNr = getSeqNr();
			sendData(EV3SystemCommand.closeFileHandle(seqNr, handle, null, true));
			msg = getResponse(seqNr);
			d("Fileupload Filehandle close respons#: " + msg);

			long totalTime = System.currentTimeMillis() - timeStamp;
			d("Filedownload completed in " + (totalTime) + "ms");
		} catch (IOException e) {
			e.printStackTrace();
			long totalTime = System.currentTimeMillis() - timeStamp;
			d("Filedownload failed in " + (totalTime) + "ms with " + (fileData == null ? 0 : fileData.length) + " bytes");
			fileData = null;
		}
		return fileData;
	}

	/**
	 * Returns the entries sorted with folders first and then by name. Returns null when the first
	 * reply is missing or not type 3, or when the listing stops before fileSize bytes have arrived.
	 */
	public ArrayList<EV3FileListElement> listFiles(String path)
			throws IOException, InterruptedException {

		// ----------------------------------------- LIST FILES:

		int seqNr = getSeqNr();
		byte[] cmd = EV3SystemCommand.listFiles(seqNr, path, 65524);
		sendData(cmd);

		EV3CommMessage msg = getResponse(seqNr);

		if (msg != null && msg.getType() == EV3CommMessage.SYSTEM_REPLY) {
			EV3SystemCommandReply reply = (EV3SystemCommandReply) msg;

			int fileSize = reply.getListFilesReplyFilesize();
			int currentIndex = 0;
			byte[] fileData = new byte[fileSize];
			byte handle = reply.getListFilesReplyHandle();
			int payloadSize = reply.getListFilesReplyPayloadSize();

			d("Received data " + payloadSize + " / " + fileSize
					+ ", handle = " + handle);

			// The first reply already carries part of the listing, so the continue loop may not
			// run at all.
			currentIndex = reply.insListFilesReplyPayload(fileData, currentIndex);

			while (currentIndex < fileData.length) {
				seqNr = getSeqNr();
				cmd = EV3SystemCommand.continueListFiles(seqNr, handle, 1016);
				sendData(cmd);

				msg = getResponse(seqNr);

				if (msg != null && msg.getType() == EV3CommMessage.SYSTEM_REPLY) {
					reply = (EV3SystemCommandReply) msg;
					currentIndex = reply.insContinueListFilesReplyPayload(fileData, currentIndex);
				} else {
					break;
				}
			}

			if (currentIndex == fileData.length) {
				//file transmission complete!

				ArrayList<EV3FileListElement> l = new ArrayList<EV3FileListElement>();

				int startIndex = 0;
				// Splits the listing at newline bytes (10). A line ending in '/' is a folder kept
				// with its slash, size -1 and no checksum. Bytes after the last newline are not
				// parsed.
				for (int i = 0; i < fileData.length; i++) {
					if (fileData[i] == 10) {

						if (fileData[i - 1] == '/') {
							l.add(new EV3FileListElement(new String(fileData, startIndex, i-startIndex), -1, null));
						} else  {
							// line layout: 32 chars md5, space, 8 hex chars size, space, name
							String fname = new String(fileData, startIndex + 42, i-(startIndex+42));
							String md5 = new String(fileData, startIndex, 32);
							String hexSize = new String(fileData, startIndex + 33, 8);
							int size = Integer.parseInt(hexSize, 16);
							l.add(new EV3FileListElement(fname, size, md5));
						}
						startIndex = i+1;
					}
				}

				Collections.sort(l);
				return l;
			}
		}
		
		return null;

	}

	/**
	 * isFolder and isFile depend only on size, so any entry with size 0 or less counts as a
	 * folder.
	 */
	public class EV3FileListElement implements Comparable<EV3FileListElement> {
		private String name;
		private String md5Checksum;
		private int size;
		
		public EV3FileListElement(String name, int size, String md5Checksum) {
			this.name = name;
			this.size = size;
			this.md5Checksum = md5Checksum;
		}

		public String getName() {
			return name;
		}
		
		public boolean isFolder() {
			return size <= 0;
		}

		public boolean isFile() {
			return size > 0;
		}

		public String getMD5Checksum() {
			return md5Checksum;
		}

		public int getSize() {
			return size;
		}

		/**
		 * Folders sort before files; within the same kind, names use String.compareTo, which is
		 * case-sensitive, so "Zeta" sorts before "alpha".
		 */
		@Override
		public int compareTo(EV3FileListElement another) {
			if (isFolder() == another.isFolder()) {
				return getName().compareTo(another.getName());
			}
			
			if (isFile() && another.isFolder())
				return 1;
			
			return -1;
		}

		@Override
		public String toString() {
			if (isFolder()) {
				return "dir  " + getName();
			} else {
				return "file " + getName() + " " + getSize() + "bytes " + getMD5Checksum();
			}
		}

	}

	/**
	 * The returned number can be passed to getResponse to wait for the reply when ack is
	 * requested.
	 */
	public int createDir(String path, boolean ack)
			throws IOException {

		int seqNr = getSeqNr();
		d("createDir seqNr: " + seqNr);
		byte[] cmd = EV3SystemCommand.createDir(seqNr, path, ack);
		sendData(cmd);
		
		return seqNr;
		
	}

	/**
	 * Unlike createDir, the number is not returned, so a caller cannot wait for this reply.
	 */
	public void deleteFile(String path, boolean ack)
			throws IOException {

		int seqNr = getSeqNr();
		d("deleteFile seqNr: " + seqNr);
		byte[] cmd = EV3SystemCommand.deleteFile(seqNr, path, ack);
		sendData(cmd);
		
	}
	
	public void writeMailbox(String mailboxName, byte[] data, boolean ack)
			throws IOException, InterruptedException {

		int seqNr = getSeqNr();
		d("writeMailbox seqNr: " + seqNr);
		byte[] cmd = EV3SystemCommand.writeMailbox(seqNr, mailboxName, data, ack);
		sendData(cmd);
		
	}
	
	
	public void startProgram(String programName, boolean ack) throws IOException, InterruptedException {

		int seqNr = getSeqNr();
		byte[] cmd = EV3DirectCommand.startProgram(seqNr, programName, ack);
		d("startProgram, seqnr: " + seqNr);
		sendData(cmd);

	}

	public void startProgram(String programName)
			throws IOException, InterruptedException {
		startProgram(programName, false);
	}

	public void stopProgram(boolean ack) throws IOException, InterruptedException {

		int seqNr = getSeqNr();
		byte[] cmd = EV3DirectCommand.stopProgram(seqNr, ack);
		d("stopProgram, seqnr: " + seqNr);
		sendData(cmd);

	}

	public void stopProgram() throws IOException, InterruptedException {
		stopProgram(false);
	}

	public void playSoundFile(String path, int loudness, boolean ack)
			throws IOException {

		int seqNr = getSeqNr();
		// A trailing ".rsf" is stripped: "ui/Click.rsf" is sent as "ui/Click", and other paths are
		// sent as given.
		byte[] cmd = EV3DirectCommand.playSoundFile(
				seqNr,
				path.endsWith(".rsf") ? path.substring(0,path.length()-4) : path,
				loudness,
				ack);

		sendData(cmd);
	}

	private void d(String s) {
		debug(TAG, s);
	}

	/**
	 * Both logger methods drop messages until setLogger has set a logger.
	 */
	@Override
	public void debug(String tag, String s) {
		if (log != null)
			log.debug(tag, s);
	}

	@Override
	public void error(String tag, String s) {
		if (log != null)
			log.error(tag, s);
	}

	/**
	 * The receiver starts before the sender, and stop works in the reverse order.
	 */
	public void start() {
		if (receiver != null)
			receiver.start();
		if (sender != null)
			sender.start();
	}

	public void stop() {
		if (sender != null)
			sender.stop();
		if (receiver != null)
			receiver.stop();
	}

	public void forceStop() throws InterruptedException {
		if (sender != null)
			sender.forceStop(300);
		if (receiver != null)
			receiver.forceStop(300);
	}
	
	/**
	 * True only when both workers exist and both report running.
	 */
	public boolean isRunning() {
		return (sender != null && sender.isRunning() && receiver != null && receiver.isRunning());
	}


}
