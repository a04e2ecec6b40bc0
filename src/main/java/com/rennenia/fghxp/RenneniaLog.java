/*
 * Static pass-throughs to android.util.Log at warning, error and info level.
 */
package com.rennenia.fghxp;

import android.util.Log;

public class RenneniaLog {
	public static void w(String tag, String val)
	{
		Log.w(tag, val);
	}
	
    public static void e(String tag, String val)
	{
		Log.e(tag, val);
	}
    
    public static void i(String tag, String val)
   	{
    	Log.i(tag, val);
   	}

}
