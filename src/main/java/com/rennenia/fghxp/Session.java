/*
 * Base thread for a session that keeps listeners to notify; Attach allows duplicates and Detach
 * removes only the first match.
 */
package com.rennenia.fghxp;

import java.util.ArrayList;

public class Session extends Thread {
	protected ArrayList<SessionListener> _listeners = new ArrayList<SessionListener>();
	
	protected Session()
	{
	}
	
	public void Attach(SessionListener listener) {
		_listeners.add(listener);
	}
	
	public void Detach(SessionListener listener) {
		_listeners.remove(listener);
	}
}
