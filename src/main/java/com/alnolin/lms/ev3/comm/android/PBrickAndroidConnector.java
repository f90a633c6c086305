package com.alnolin.lms.ev3.comm.android;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.util.Log;

import com.alnolin.lms.ev3.comm.EV3CommServer;
import com.alnolin.lms.ev3.comm.EV3Connection;
import com.alnolin.lms.ev3.comm.PBrick;
import com.alnolin.lms.ev3.retail.bluetooth.BluetoothManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Singleton that holds one active connection in con, plus a cache of connections keyed by brick
 * address. It passes the task's connection events on to the single listener set by the last
 * connect call.
 */
public class PBrickAndroidConnector implements EV3Connection, PBrickConnectionListener {

	private static final String TAG = "PBrickAndroidConnector";

    // Time after which a pending connection task is canceled
    public static final int CONNECTION_TIMEOUT_MS = 15000;
	
    private static final PBrickAndroidConnector singletonObject = new PBrickAndroidConnector();

    // Collection consisting of currently used and all cached connections
    private static final LinkedHashMap<String, EV3Connection> connections = new LinkedHashMap<String, EV3Connection>();
    
    private PBrickConnectionTask mConnectionTask;
    private PBrickConnectionListener mPBrickConnectionListner;
    private BluetoothAdapter mBluetoothAdapter;

    private EV3Connection con;

    /**
     * Runs on its own thread. It sleeps CONNECTION_TIMEOUT_MS (15000 ms, so 15 s) and then cancels
     * the pending task. An interrupt from onConnected, resetToDisconnected or the next connect ends
     * it early without canceling anything.
     */
    private Runnable mTimeoutTimer = new Runnable() {
		
		@Override
		public void run() {
			try {
				Thread.sleep(CONNECTION_TIMEOUT_MS);
				Log.w(TAG, "Timeout expired!");
				// Read once: the UI thread may clear mConnectionTask meanwhile.
				PBrickConnectionTask task = mConnectionTask;
				if (task != null) {
					Log.w(TAG, "Canceling...");
					// The flag must be set before cancel(true), because the task's onCancelled
					// reads it to report TIMEOUT through onFailure instead of calling onCanceled.
					task.setIsTimedOut(true);
					task.cancel(true);
				}
			} catch (InterruptedException e) {
				// Interrupted because the connection attempt finished in time
				Log.w(TAG, "Timeout canceled!");
			}
		}
	};
	private Thread mTimeoutTimerThread;
    
    private PBrickAndroidConnector(){
    }

    public static PBrickAndroidConnector getInstance() {
        return singletonObject;
    }

    /**
     * Returns the complete collection of ev3 connections.
     */
    public LinkedHashMap<String, EV3Connection> getConnections() {
    	
    	// Addresses are collected first and disconnected after the loop. disconnect removes
    	// entries from connections, and removing while iterating values() would throw
    	// ConcurrentModificationException.
    	List<String> ev3AddressesToDisconnect = new ArrayList<String>();
    	for (EV3Connection ev3ConnectionEntry : connections.values()) {
    		// The active connection is taken from EV3CommServer here, not from con, and isActive is
    		// only used for logging.
    		EV3Connection current = EV3CommServer.getInstance().getCon();
    		boolean isActive = current != null && current.getPBrick() != null && current.getPBrick().getAddress().equalsIgnoreCase(ev3ConnectionEntry.getPBrick().getAddress());
	        Log.i(TAG, "Connections - '" + ev3ConnectionEntry.getPBrick().getName() + " " + ev3ConnectionEntry.getPBrick().getAddress() + "'" +", Currently active connection: " + isActive);
	        
	        // Don't disconnect without removing the connection object, but, if it's 
	        // disconnected (gone) we will remove it and return the list we have now.
			if (!ev3ConnectionEntry.isConnected()){
	        	ev3AddressesToDisconnect.add(ev3ConnectionEntry.getPBrick().getAddress());
	        }

		}
    	
    	// Remove the connections we cant get a hold of
    	for (String ev3Addr : ev3AddressesToDisconnect) {
    		disconnect(ev3Addr);
		}
    	
    	// This is the live static map, not a copy. Entries that reported not connected have
    	// already been removed.
    	return connections;
    }
    
    /**
     * Makes the cached connection to the given pbrick the active one and notifies the listener.
     * Nothing happens if the pbrick is already the active one or has no cached connection.
     * 
     * @param newActiveBrick
     */
    public void setActiveConnection(PBrick newActiveBrick){
    	
    	if (newActiveBrick != null)
    	{
	    	if (getPBrick() == null || !getPBrick().getAddress().equalsIgnoreCase(newActiveBrick.getAddress())){
	    		if (connections.containsKey(newActiveBrick.getAddress())) {
	    			Log.i(TAG, "Setting active connection to " + newActiveBrick.getName() + " (" + newActiveBrick.getAddress() + ")"); 
	    			EV3Connection existingConnection = connections.get(newActiveBrick.getAddress());
	    			Log.i(TAG, "Calling onConnected to notify listeners of the new EV3Connection to " + newActiveBrick.getName() + " (" + newActiveBrick.getAddress() + ")");
	    			// Going through onConnected makes the cached connection the active con, stops
	    			// any timeout thread and notifies the listener registered by the last connect.
	    			onConnected(existingConnection);
	            } else {
	            	Log.i(TAG, newActiveBrick.getName() + " (" + newActiveBrick.getAddress() + ") - was NOT found in existing connections");
	            }
	    	} else {
	    		Log.i(TAG, newActiveBrick.getName() + " (" + newActiveBrick.getAddress() + ") is already the active brick"); 	
	    	}
    	}
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     **
     * Attempts to connect to a pbrick device
     * @param pBrick
     * @param listner - may be null!
     * @return the connection task for the pbrick
     */
    public PBrickConnectionTask connect(PBrick pBrick, PBrickConnectionListener listner) {

    	// A pending task for a different brick is canceled and its reference dropped. A pending
    	// task for the same brick keeps running and is returned, and this call's listener hears
    	// its result.
    	if (mConnectionTask != null) {
    		if (!mConnectionTask.getPBrick().getAddress().equalsIgnoreCase(pBrick.getAddress())) {
    			mConnectionTask.cancel(true);
    		} else if (mConnectionTask.getStatus() != AsyncTask.Status.FINISHED && !mConnectionTask.isCancelled()) {
    			mPBrickConnectionListner = listner;
    			return mConnectionTask;
    		}
    		
   			mConnectionTask = null;
    	}
    	
    	// If we are currently connected to a pbrick, then cache that connection
		if (isConnected()) {
			String currentPBrickAddress = getPBrick().getAddress();
			if (currentPBrickAddress.equals(pBrick.getAddress())) {
            	Log.i(TAG, "The pbrick to connect to (" + pBrick.getName() + " - " + pBrick.getAddress() + ") " + "is the same as we already have a connection to");
			}
			else {
            	Log.i(TAG, "The pbrick to connect to ('" + pBrick.getName() + " " + pBrick.getAddress() + "')" + " is different from the existing connection to" + " '" + con.getPBrick().getName() + " " + con.getPBrick().getAddress() + "'. Caching the existing connection");
			}
		}
		
		// Each call replaces the listener, so only the latest caller receives events. Passing null
		// stops forwarding.
		mPBrickConnectionListner = listner;

        if (mBluetoothAdapter == null){
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        
        // Bluetooth discovery slows down a connection attempt, so it is stopped before the socket
        // is opened.
        if(mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        
        // The task is created before the cache check. When a connected cached entry is found, this
        // task is returned without ever being executed.
        PBrickConnectionTask conTask = PBrickConnectionTask.newInstance(
        		mBluetoothAdapter, 
        		pBrick, 
        		this);
        
        // Does the list of cached connections contain a record for the brick we want to connect to?
        if (connections.containsKey(pBrick.getAddress())) {
        	EV3Connection cachedCon = connections.get(pBrick.getAddress());
        	if (cachedCon.isConnected()) {
        		// If we already have a connection to the brick we want to connect to - 
        		// Firing onConnected with the already cached connection, which makes it the active one
        		// and tells the listener, if there is one
        		Log.i(TAG, "Found cached EV3Connection to '" + pBrick.getName() + " " + pBrick.getAddress() + "'" + " in Connected state - Firing onConnected with the cached connection");
        		onConnected(cachedCon); 
        		
        		return conTask;
        	}
        	else {
        		Log.i(TAG, "Found cached EV3Connection to '" + pBrick.getName() + " " + pBrick.getAddress() + "'" + " in Disconnected state - removing from cached connections and creating a new connection");
        		try {
        			// A stale entry is closed and removed so the new task's onConnected can store
        			// a fresh connection under the same address.
        			cachedCon.disconnect();
				} catch (Exception e) {
					// So be it - it's only a discionnect anyway
				}
        		connections.remove(pBrick.getAddress());
        	}
        }
        
        // Each started attempt gets its own timer thread, started after execute.
        mConnectionTask = conTask;
		mConnectionTask.execute();
		
		// Cancel the connection task if it has not finished within CONNECTION_TIMEOUT_MS. The timer
		// of an earlier attempt is stopped first, so it can't time out this one.
		if (mTimeoutTimerThread != null) {
			mTimeoutTimerThread.interrupt();
		}
		mTimeoutTimerThread = new Thread(mTimeoutTimer);
		mTimeoutTimerThread.start();
		
		return mConnectionTask;
    }

    @Override
    public int disconnect() {
    	
    	// Works only on the active connection. con must be set.
    	if (con.getPBrick() != null) {
    		// If the connections HashMap contains an entry for the connection 
    		// corresponding with the pbrick address, then remove the entry.
    		if (connections != null && connections.containsKey(con.getPBrick().getAddress())){
    			connections.remove(con.getPBrick().getAddress());
                // onDisconnected will be called in the call below 
    		}
    	}
    	
    	String brickAddress = con.getPBrick().getAddress();
		con.disconnect();
		
		// Call the event to notify listeners of the disconnect
		this.onDisconnected(brickAddress);
		
        return 0;
    }
    
    /**
     * Addresses rejected by isEV3MacAddress are ignored. The active brick goes through
     * disconnect(). Other cached bricks are closed, removed and reported. Addresses that are not
     * cached change nothing.
     */
    public void disconnect(String ev3Address){
    	
		if (BluetoothManager.getDefaultManager().isEV3MacAddress(ev3Address)) {
			// If it is the active connection we disconnect
			if (getPBrick() != null && getPBrick().getAddress().equalsIgnoreCase(ev3Address))
			{
				disconnect();
			}
			// Otherwiste close the connection using the cache
			else if (connections.containsKey(ev3Address)) {
			EV3Connection cachedConnection = connections.get(ev3Address);
			cachedConnection.disconnect();
			connections.remove(ev3Address);

            // Call the event to notify listeners of the disconnect
			onDisconnected(ev3Address);

        } 	
		} 
    }

    @Override
    public boolean isConnected() {
    	// If there is a connection to an Ev3 and the connection reports being 
    	// ok - return true. False in any other case
        return getPBrick() != null && con != null && con.isConnected(); 
    }
    
    @Override
    public PBrick getPBrick() {
    	return con != null? con.getPBrick():null;
    }

    @Override
    public InputStream getInputStream() {
        return con.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return con.getOutputStream();
    }

    @Override
    public void onConnected(EV3Connection con){
    	Log.d(TAG, "onConnected " + con.getPBrick().getName() + " '" + con.getPBrick().getAddress() + "'");
    	// If we have an active timer thread - then cancel it.
    	if (mTimeoutTimerThread != null && mTimeoutTimerThread.isAlive()) {
    		mTimeoutTimerThread.interrupt();
		}
    	
    	connections.put(con.getPBrick().getAddress(), con);
    	
		this.con = con;
    	
        if (mPBrickConnectionListner != null){
        	mPBrickConnectionListner.onConnected(con);
        }
    }
    
    @Override
    public void onFailure(String pBrickAddress, PBrickConnectionCodes code) {
    	
    	// Only handle addresses that belong to an EV3
    	if (BluetoothManager.getDefaultManager().isEV3MacAddress(pBrickAddress)) {
	    	Log.d(TAG, "onFailure '" + pBrickAddress + "', code: " + code.name());
	    	// Active state is cleared only when nothing is active or the event concerns the active
	    	// brick. Events for other cached bricks leave con untouched. The same rule applies in
	    	// onDisconnected and onCanceled.
	    	if (getPBrick() == null || (getPBrick() != null && getPBrick().getAddress().equalsIgnoreCase(pBrickAddress))) {
	    		resetToDisconnected(pBrickAddress);
    		}
	    	if (null != mPBrickConnectionListner) {
	    		mPBrickConnectionListner.onFailure(pBrickAddress, code);
    		}
    	}
    }
    
    @Override
    public void onDisconnected(String pBrickAddress) {
    	
    	// Only handle addresses that belong to an EV3
    	if (BluetoothManager.getDefaultManager().isEV3MacAddress(pBrickAddress)) {
	    	Log.d(TAG, "onDisconnected '" + pBrickAddress + "'");
	    	if (getPBrick() == null || (getPBrick() != null && getPBrick().getAddress().equalsIgnoreCase(pBrickAddress))) {
	    		resetToDisconnected(pBrickAddress);
    		}
	    	if (null != mPBrickConnectionListner) {
	    		mPBrickConnectionListner.onDisconnected(pBrickAddress);
    		}
    	}
    }
    
    @Override
    public void onCanceled(String pBrickAddress) {
    	
    	// Only handle addresses that belong to an EV3
    	if (BluetoothManager.getDefaultManager().isEV3MacAddress(pBrickAddress)) {
	    	Log.d(TAG, "onCanceled '" + pBrickAddress + "'");
	    	if (getPBrick() == null || (getPBrick() != null && getPBrick().getAddress().equalsIgnoreCase(pBrickAddress))) {
	    		resetToDisconnected(pBrickAddress);
    		}
	    	if (null != mPBrickConnectionListner) {
	    		mPBrickConnectionListner.onCanceled(pBrickAddress);
    		}
    	}
    }

	/**
	 * Only clears the pending task, the timer and con. Cached entries in connections and their
	 * sockets are left as they are. A pending task for another brick, started after the attempt
	 * this event ends, keeps its timer.
	 */
	private void resetToDisconnected(String pBrickAddress) {
		if (mConnectionTask == null || mConnectionTask.getPBrick().getAddress().equalsIgnoreCase(pBrickAddress)) {
			if (mTimeoutTimerThread != null && mTimeoutTimerThread.isAlive()) {
				mTimeoutTimerThread.interrupt();
			}
			mConnectionTask = null;
		}
		con = null;
	}
}
