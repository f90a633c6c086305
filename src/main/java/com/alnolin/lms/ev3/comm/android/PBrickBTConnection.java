/*
 * Wraps a Bluetooth socket and the brick it leads to as an EV3Connection. It hands out the
 * socket's streams and connected state, and closes the socket on disconnect.
 */
package com.alnolin.lms.ev3.comm.android;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.alnolin.lms.ev3.comm.EV3Connection;
import com.alnolin.lms.ev3.comm.PBrick;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PBrickBTConnection implements EV3Connection{

    private static final String TAG = PBrickBTConnection.class.getSimpleName();
    private BluetoothSocket socket;

    private PBrick pBrick;

    public PBrickBTConnection(BluetoothSocket socket, PBrick pBrick){
        this.socket = socket;
        this.pBrick = pBrick;
    }

    @Override
    public InputStream getInputStream() {
        InputStream retVal;

        try {
            retVal = socket.getInputStream();
        } catch (IOException io) {
            // An IOException from the socket becomes an unchecked RuntimeException, so callers of
            // the interface need no checked handling.
            throw new RuntimeException(io);
        }
        return retVal;
    }

    @Override
    public OutputStream getOutputStream() {
        OutputStream retVal;

        try {
            retVal = socket.getOutputStream();
        } catch (IOException io) {
            throw new RuntimeException(io);
        }
        return retVal;
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    /**
     * Returns 0 only when close succeeds. It returns -1 when the socket is null or close throws,
     * and in that case the exception message is only logged.
     */
    @Override
    public int disconnect(){
    	if (socket != null){
	        try {
	        	Log.w(TAG, "Closing socket!");
	            socket.close();
	            return 0;
	        } catch (IOException e) {
	        	Log.w(TAG, e.getMessage());
	        }
    	}
    	
    	return -1;
    }

	@Override
	public PBrick getPBrick() {
		return pBrick;
	}
}
