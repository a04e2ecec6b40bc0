package com.rennenia.fghxp;

/**
 * Told the outcome of a connect thread, exactly once per run.
 */
public interface ConnectionThreadObserver {
	void ConnectionEstablished(BluetoothConnectionStarter connection);		// called from inside connection thread
	void ConnectionFailed(BluetoothConnectionStarter connection);			// called from inside connection thread
}
