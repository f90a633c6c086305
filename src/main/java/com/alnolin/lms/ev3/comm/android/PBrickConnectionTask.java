/*
 * Connects to one brick over Bluetooth on a background thread and reports the outcome to a
 * listener on the UI thread. doInBackground gets an RFCOMM socket on channel 1, wraps it in
 * PBrickBTConnection and connects it, turning any exception caught there into false. onPostExecute
 * then sends onConnected, or sends onFailure with FAILED and closes the socket. After cancel,
 * onCancelled runs instead: it closes the socket and sends onFailure with TIMEOUT if
 * setIsTimedOut(true) came first, and onCanceled otherwise.
 */
package com.alnolin.lms.ev3.comm.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import com.alnolin.lms.ev3.comm.EV3Connection;
import com.alnolin.lms.ev3.comm.PBrick;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PBrickConnectionTask extends AsyncTask<Void, Void, Boolean>{

    private final static String TAG = PBrickConnectionTask.class.getSimpleName();

    private PBrickConnectionListener mPBrickConnectionListener;
    private PBrick mPBrick;
    private EV3Connection ev3Connection;
    private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set from another thread before cancel(true). onCancelled reads it to report a TIMEOUT
	 * failure instead of a plain cancel.
	 */
	private boolean mIsTimedOut;

    private PBrickConnectionTask(){
    }
    
    /**
     * The listener is called in every callback without a null check, so it must not be null.
     */
    public static PBrickConnectionTask newInstance(BluetoothAdapter bluetoothAdapter, PBrick pBrick, PBrickConnectionListener pBrickConnectionListener){
    	PBrickConnectionTask retVal = new PBrickConnectionTask();
    	retVal.mPBrick = pBrick;
    	retVal.mBluetoothAdapter = bluetoothAdapter;
    	retVal.mPBrickConnectionListener = pBrickConnectionListener;
    	return retVal;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

    	boolean result = false;
        
    	BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mPBrick.getAddress());
        try {
            Log.d(TAG, "Getting socket!");
            BluetoothSocket s = getSocketWorkarround(device);
            // ev3Connection is set before the socket connects, so onPostExecute closes the socket
            // of a failed attempt and onCancelled that of a canceled one.
            ev3Connection = new PBrickBTConnection(s, mPBrick);
            
            if (s.isConnected()) {
            	Log.d(TAG, "Connected...");
            }
            else {
            	Log.d(TAG, "Connecting...");
				s.connect();	
            }
            
            // Reached only if connect returns without throwing. A null socket from
            // getSocketWorkarround throws NullPointerException at isConnected, which the last
            // catch handles, so result stays false.
            result = true;
        
		} catch (IOException e) {
        	Log.e(TAG, e.getMessage());
		} catch (SecurityException e) {
        	Log.e(TAG, e.getMessage());
		} catch (IllegalArgumentException e) {
        	Log.e(TAG, e.getMessage());
		} catch (Exception e) {
        	Log.e(TAG, e.getMessage());
		}
        
        return result;
    }

    @Override
    protected void onPostExecute(Boolean connected) {
        super.onPostExecute(connected);
        
        Log.d(TAG, "onPostExecute: " + connected);
        
        if (connected) {
        	mPBrickConnectionListener.onConnected(ev3Connection);
        }
        else {
        	mPBrickConnectionListener.onFailure(mPBrick != null? mPBrick.getAddress():null, PBrickConnectionCodes.FAILED);
        	// The socket of a failed attempt is closed here; disconnect returns -1 if that socket
        	// was null.
        	if (ev3Connection != null) {
        		Log.w(TAG, "Closing socket!");
        		ev3Connection.disconnect();
			}
        }
    }
    
    @Override
    protected void onCancelled() {
    	Log.w(TAG, "Connection cancelled!");
    	if (ev3Connection != null) {
    		Log.w(TAG, "Closing socket!");
    		if (ev3Connection.disconnect() != 0) {
    			Log.w(TAG, "Failed disconnecting");
			}
		}
    	if (mIsTimedOut) {
        	mPBrickConnectionListener.onFailure(mPBrick != null? mPBrick.getAddress():null, PBrickConnectionCodes.TIMEOUT);
		}
    	else {
        	mPBrickConnectionListener.onCanceled(mPBrick != null? mPBrick.getAddress():null);
    	}	
    	super.onCancelled();
    }

    /**
     * Calls the hidden createRfcommSocket(int) by reflection to open RFCOMM channel 1 directly,
     * without a service record lookup. Any exception is printed and null is returned, which
     * doInBackground then reports as a failure.
     */
    private static BluetoothSocket getSocketWorkarround(BluetoothDevice btDevice) {

        Method method;
        BluetoothSocket fallbackSocket = null;

        try {
            method = btDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });

            int EV3_SOCKET_CHANNEL = 1;

            fallbackSocket = (BluetoothSocket) method.invoke(btDevice, EV3_SOCKET_CHANNEL);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
		}

        return fallbackSocket;
    }

	public void setIsTimedOut(boolean isTimedOut) {
		mIsTimedOut = isTimedOut;
	}

    /**
     * Non-null once doInBackground has built the socket wrapper, even if connecting then failed.
     */
    public EV3Connection getEv3Connection() {
		return ev3Connection;
	}

	public PBrick getPBrick() {
		return mPBrick;
	}
}
