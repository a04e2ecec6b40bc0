/*
 * Reports whether the named file exists in the app's private files directory, via
 * getFileStreamPath.
 */
package com.rennenia.fghxp;

import android.content.Context;

import java.io.File;

public class Utils {
	public static boolean FileExists(Context c, String filename) {
		File f = c.getFileStreamPath(filename);
		return f.exists();			
	}
}
