/*
 * Common view of the client and server connection threads, handed to the observer.
 */
package com.rennenia.fghxp;

import android.bluetooth.BluetoothSocket;

public interface BluetoothConnectionStarter {
	boolean IsConnected();
	BluetoothSocket GetBtSocket();
	void StopConnecting();
}
