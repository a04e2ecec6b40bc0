package com.rennenia.fghxp;

// Note that SessionListeners cannot do anything that would cause Attach(SessionListener listener) or Detach(SessionListener listener) to be called
// from inside MessageReceived(Session session, byte[] message) or Disconnected(Session session) because that would cause a 
// concurrent modification exception to occur

public interface SessionListener {
	/**
	 * Each message array always holds exactly 9 bytes.
	 */
	void MessageReceived(Session session,byte[] message);	// called from inside the session thread
	void Disconnected(Session session);						// called from inside the session thread
}
