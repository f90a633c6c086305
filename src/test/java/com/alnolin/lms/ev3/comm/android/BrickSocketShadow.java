package com.alnolin.lms.ev3.comm.android;

import android.bluetooth.BluetoothSocket;

import com.alnolin.lms.ev3.brick.InMemoryEV3Brick;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Puts an in-memory brick at the far end of every Bluetooth socket that connects, one per address.
 * With hang set, connect waits until its thread is interrupted, as a brick that never answers; with
 * refuse set, it throws, as a brick out of range. closed holds the address of each closed socket.
 */
@Implements(BluetoothSocket.class)
public class BrickSocketShadow extends ShadowBluetoothSocket {

	public static final Map<String, InMemoryEV3Brick> bricks = new ConcurrentHashMap<String, InMemoryEV3Brick>();
	public static volatile boolean hang;
	public static volatile boolean refuse;
	public static final Set<String> closed = ConcurrentHashMap.newKeySet();

	@RealObject
	private BluetoothSocket socket;

	@Implementation
	@Override
	protected void connect() throws IOException {
		if (hang) {
			try {
				new CountDownLatch(1).await();
			} catch (InterruptedException e) {
				throw new InterruptedIOException("connect interrupted");
			}
		}
		if (refuse)
			throw new IOException("brick out of range");
		super.connect();
		InMemoryEV3Brick brick = new InMemoryEV3Brick(getOutputStreamSink(), getInputStreamFeeder());
		brick.start();
		bricks.put(socket.getRemoteDevice().getAddress(), brick);
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		closed.add(socket.getRemoteDevice().getAddress());
		super.close();
	}
}
