/*
 * Exposes plugin calls to Unity scripts, each forwarding to the current AndroidPluginActivity or
 * reading device state.
 */
package com.rennenia.fghxp;

import java.util.Locale;

//////////////////////////////////////////
// PUBLIC METHODS AVAILABLE IN MONOBEHAVIOR
//////////////////////////////////////////

public class AndroidPluginUnityEntry {
		
	public void PlayVideo(int videoIdToPlay, boolean allowSkip)
	{
		Video video = null;
		// Linear search of the global Video list by id; ids come from Video's counter in creation
		// order, so the first video made has id 0.
		for (int i = 0; i < Video.videos.size(); ++i) {
			if (Video.videos.get(i).GetId() == videoIdToPlay) {
				video = Video.videos.get(i); 
				break; 
			}
		}
				
		AndroidPluginActivity.curActivity.PlayVideo(video, allowSkip); 
		
	}
	
	public void EnableInput()
	{
		AndroidPluginActivity.curActivity.EnableInput(); 
	}	
	
	public void DisableInput()
	{
		AndroidPluginActivity.curActivity.DisableInput(); 
	}
	
	/**
	 * Maps the default locale to a numeric language code by exact Locale equality, so language and
	 * country must both match a listed constant: fr_FR gives 2 and ja_JP gives 6, while an
	 * unlisted one such as fr_BE falls through to the default 1.
	 */
	public int GetLocale() {
		Locale locale = Locale.getDefault();
		int result = 1; //english default
		
		if   (locale.equals(Locale.CANADA_FRENCH) || 
			  locale.equals(Locale.FRENCH) ||
			  locale.equals(Locale.FRANCE))
			result = 2;
		else
		   if (locale.equals(Locale.ITALIAN) ||
			   locale.equals(Locale.ITALY))
			 result = 3;
		  else
		    if (locale.equals(Locale.GERMAN) ||
		    	locale.equals(Locale.GERMANY))
		      result = 4;
			else
		     if (locale.equals(Locale.JAPAN) ||
		    	 locale.equals(Locale.JAPANESE))
		  	  result = 6;
		  	 else
		  	  if (locale.equals(Locale.KOREA) ||
		  		  locale.equals(Locale.KOREAN))
		  		result = 7;
		  	  else
		  	   if (locale.equals(Locale.CHINA) ||
		  		   locale.equals(Locale.CHINESE) ||
		  		   locale.equals(Locale.PRC) ||
		  		   locale.equals(Locale.SIMPLIFIED_CHINESE) ||
		  		   locale.equals(Locale.TAIWAN) ||
		  		   locale.equals(Locale.TRADITIONAL_CHINESE))
		  		 result = 8;
		  		else
		  		 if (locale.equals(Locale.CANADA) ||
		  		     locale.equals(Locale.ENGLISH) ||
		  		     locale.equals(Locale.UK) ||
		  		     locale.equals(Locale.US) ||
		  		     locale.equals(Locale.ROOT))
		  	      result = 1; 		

		return result;
	}
	
	public void FakeInput(int state) {
	
	}
}
