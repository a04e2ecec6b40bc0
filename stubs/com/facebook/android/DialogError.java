package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error of a login dialog, which is not rebuilt here.
 */
public class DialogError extends Throwable {
	/**
	 * The SDK's constructor also takes an error code and URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
