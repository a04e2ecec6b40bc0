/*
 * Waits on its own thread for one incoming RFCOMM connection under the given service name and
 * UUID, then reports success or failure to the observer from that thread. Only one client is
 * accepted, because the listening socket is closed as soon as accept returns a socket.
 */
package com.rennenia.fghxp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BluetoothServerAcceptThread extends Thread implements BluetoothConnectionStarter {

	private ConnectionThreadObserver _observer = null;
	private BluetoothServerSocket _serverSocket = null;
	private BluetoothSocket _socket = null;
	private boolean _connected = false;

	public BluetoothServerAcceptThread(BluetoothAdapter btAdapter, String btName, String btUUID, ConnectionThreadObserver observer) {
		BluetoothServerSocket tmp = null;
		_connected = false;
		_observer = observer;
		try {
			tmp = btAdapter.listenUsingRfcommWithServiceRecord(btName, UUID.fromString(btUUID));
		} catch (IOException err) {
			Log.e("bluetooth", "IOException: " + err.getLocalizedMessage() + " in BluetoothServerAcceptThread.BluetoothServerAcceptThread(BluetoothAdapter, String, String, ConnectionThreadObserver)");
		}
		_serverSocket = tmp;
	}	

	public void run() {
		BluetoothSocket tmp = null;
		try {
			// Blocks until a client connects; closing _serverSocket through StopConnecting makes
			// it throw, which leaves tmp null and reports ConnectionFailed.
			tmp = _serverSocket.accept();
		} catch (IOException err) {
			Log.e("bluetooth", "IOException: " + err.getLocalizedMessage() + " in BluetoothServerAcceptThread.run()");
		}
		if (tmp == null) {
			_observer.ConnectionFailed(this);
			Log.e("bluetooth", "Socket is null in BluetoothServerAcceptThread.run()");
		} else {
			_socket = tmp;
			_connected = true;
			// The listening socket is closed before the observer runs, while the accepted _socket
			// stays open for the session.
			CloseSocket();
			_observer.ConnectionEstablished(this);
		}
	}

	private void CloseSocket() {
		try {
			_serverSocket.close();
		} catch (IOException err) {
			Log.e("bluetooth", "IOException: " + err.getLocalizedMessage() + " in BluetoothServerAcceptThread.CloseSocket()");
		}
		_serverSocket = null;		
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
		// Only closes while the thread is alive, that is, possibly still blocked in accept.
		if (isAlive()) {
			CloseSocket();
		}
	}
}
