/*
 * Opens an outgoing RFCOMM connection to one remote device on its own thread and reports the
 * outcome to a ConnectionThreadObserver from that thread. The socket is created in the constructor
 * and connected in run, and afterwards it is available through GetBtSocket.
 */
package com.rennenia.fghxp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BluetoothClientConnectThread extends Thread implements BluetoothConnectionStarter {

	private ConnectionThreadObserver _observer = null;
	private BluetoothSocket _socket = null;
	private boolean _userCancelled = false;
	private boolean _connected = false;
	
	public BluetoothClientConnectThread(BluetoothDevice btDevice, String btUUID, ConnectionThreadObserver observer) {
		_observer = observer;
		try {
			_socket = btDevice.createRfcommSocketToServiceRecord(UUID.fromString(btUUID));
		} catch (IOException err) {
			_socket = null;
			Log.e("bluetooth", "IOException: " + err.getLocalizedMessage() + " in BluetoothClientConnectThread.BluetoothClientConnectThread(BluetoothDevice, String, ConnectionThreadObserver)");
		}
	}
	
	public void run() {
		try {
			// Blocks until connected or failed; StopConnecting closing the socket from another
			// thread makes it throw.
			_socket.connect();
		} catch (IOException err) {
			Log.e("bluetooth", "IOException: " + err.getLocalizedMessage() + " in BluetoothClientConnectThread.run()");
			_connected = false;
			// A user cancel already closed the socket in StopConnecting, so it is not closed a
			// second time here.
			if (!_userCancelled) {
				CloseSocket();
			}
			_observer.ConnectionFailed(this);
			return;
		}
		_connected = true;
		_observer.ConnectionEstablished(this);
	}
	
	private void CloseSocket() {
		try {
			_socket.close();
		} catch (IOException err) {
			Log.e("bluetooth", "IOException: " + err.getLocalizedMessage() + " in BluetoothClientConnectThread.CloseSocket()");
		}
		_socket = null;		
	}
	
	@Override
	public synchronized boolean IsConnected() {
		return _connected;
	}
	
	@Override
	public synchronized BluetoothSocket GetBtSocket() {
		return _socket;
	}
	
	@Override
	public void StopConnecting() {
		// Only acts while run may still be blocking in connect.
		if (isAlive()) {
			_userCancelled = true;
			CloseSocket();
		}
	}
}
