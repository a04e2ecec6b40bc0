/*
 * Gives Unity scripts a web view: the constructor posts a WebViewRunnable to the activity handler,
 * and the other calls delegate to WebViewRunnable's static methods.
 */
package com.rennenia.fghxp;

//////////////////////////////////////////
// PUBLIC METHODS AVAILABLE IN MONOBEHAVIOR
//////////////////////////////////////////

public class UnityWebView {	

	private String lastMessage = "NoMessage";

	public UnityWebView(String title, int titleBarColor, int titleTextColor)
	{
		AndroidPluginActivity.curActivity.runnableHandler.post(new WebViewRunnable(title, titleBarColor, titleTextColor)); 
	}
	
	public void NavigateTo(String url)
	{
		WebViewRunnable.NavigateTo(url);
		// Records a one-shot status message naming the url and the current activity.
		lastMessage = "Navigating to: " + url + "\nActivity: " + AndroidPluginActivity.curActivity;
	}
	
	public void Show() {
		WebViewRunnable.Show();
	}
	
	public void Hide() {
		WebViewRunnable.Hide();
	}
	
	// Only get the last message once. 
	public String GetLastMessage() {
		// Returns the stored message and resets it to NoMessage, so a second call with no
		// navigation in between gets NoMessage.
		String lastMsg = lastMessage;
		lastMessage = "NoMessage";
		return lastMsg;
	}
	
	public String GetURL() {
		return WebViewRunnable.GetURL();
	}

	public boolean IsNavigating() {
		return WebViewRunnable.IsNavigating();
	}
	
	public int GetErrorState() {
		return WebViewRunnable.GetErrorState();
	}

}
