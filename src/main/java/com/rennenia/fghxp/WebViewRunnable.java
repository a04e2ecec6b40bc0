package com.rennenia.fghxp;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Self-rescheduling task. Each run creates a new instance that is posted to the main activity's
 * handler 100 ms later, so all dialog work stays on that thread.
 */
public class WebViewRunnable
extends Thread
{
	//-----------------------------------------------------------------------
	// Entities
	//-----------------------------------------------------------------------
	enum Action { SHOW, HIDE, NAVIGATE, NOACTION };
	
	//-----------------------------------------------------------------------
	// Members
	//-----------------------------------------------------------------------
	/**
	 * Webview dialog that will be managed.
	 */
	private static WebViewDialog webViewDlg = null;
	/**
	 * Actions sent from other threads that will be managed.
	 */
	private static ArrayList<Action> requests = null;
	/**
	 * Current URL of the WebViewDlg.
	 */
	private static String currentURL;
	/**
	 * URL that we're navigating to.
	 */
	private static String requestedURL;
	/**
	 * Error state of requests.
	 */
	private static int errorState;
	/**
	 * Title of the webview.
	 */
	private static String title;
	/**
	 * Value that will be the color of the title text.
	 */
	private static int titleTextColor;
	/**
	 * Value that will be the color of the title background.
	 */
	private static int titleBarColor;
	
	//-----------------------------------------------------------------------
	// Functions
	//-----------------------------------------------------------------------
	/**
	 * Constructor
	 * @param title - Title shown in the dialog
	 * @param titleBarColor - Background color of the title label.
	 * @param titleTextColor - Text color of the title label.
	 */
	public WebViewRunnable(String title, int titleBarColor, int titleTextColor) {
		// Title and colors are captured only until the dialog exists. Later constructor arguments
		// do not change the dialog.
		if (webViewDlg == null) {
			WebViewRunnable.title = title;
			WebViewRunnable.titleBarColor = titleBarColor;
			WebViewRunnable.titleTextColor = titleTextColor;
		}
		if (requests == null) {
			requests = new ArrayList<Action>();
		}
	}

	//-----------------------------------------------------------------------
	// Public Functions (Thread Safe)
	//-----------------------------------------------------------------------
	/**
	 * Method - Schedule the show of the webview.
	 */
	public static synchronized void Show() {
		requests.add(Action.SHOW);
	}
	
	/**
	 * Method - Schedule the hide of the webview.
	 */
	public static synchronized void Hide() {
		requests.add(Action.HIDE);
	}
	
	/**
	 * Method - Schedules a navigate.
	 * @param url - Url to navigate to.
	 */
	public static synchronized void NavigateTo(String url) {
		// Only one pending URL is stored. Several NavigateTo calls before a tick all load the last
		// URL given.
		requestedURL = url;
		requests.add(Action.NAVIGATE);
	}
	
	/**
	 * RETURNS - The last known URL.
	 * @return Last known URL.
	 */
	public static synchronized String GetURL() {
		return currentURL;
	}
	
	/**
	 * RETURNS - Error state of the webview compressed as an int.
	 * 0=none, 1=timeout, 2=host lookup failure, 3=connect failure, 4=error,
	 * 5=user-canceled.
	 * @return Error state of the webview.
	 */
	public static synchronized int GetErrorState() {
		return errorState;
	}
	
	/**
	 * RETURNS - True if scheduled to navigate.
	 * @return True if scheduled to navigate.
	 */
	public static synchronized boolean IsNavigating() {
		// True while a NAVIGATE request is still queued, before it is dispatched. The load itself
		// is not tracked.
		for (int i = 0; i < requests.size(); i++) {
			if (requests.get(i) == Action.NAVIGATE) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Method - Sets the current URL.
	 * @param newUrl - new url.
	 */
	private synchronized static void SetURL(String newUrl) {
		currentURL = newUrl;
	}
	
	/**
	 * Method - Sets the error state.
	 * @param errorState - Error state. 0=none, 1=timeout, 2=host lookup failure,
	 * 3=connect failure, 4=error, 5=user-canceled.
	 */
	private synchronized static void SetErrorState(int errorState) {
		WebViewRunnable.errorState = errorState;
	}
	
	/**
	 * RETURNS - Webview dialog.
	 * @return Webview dialog.
	 */
	private synchronized static WebViewDialog GetDialog() {
		return webViewDlg;
	}
	
	/**
	 * Method - Sets the new web view dialog.
	 * @param dlg - New webview dialog.
	 */
	private synchronized static void SetDialog(WebViewDialog dlg) {
		webViewDlg = dlg;
	}
	
	/**
	 * RETURNS - Top request.
	 * @return Top request.
	 */
	private synchronized static Action GetTopAction() {
		// Returns NOACTION on an empty queue, and the switch ignores it. Only one request is
		// handled per 100 ms tick.
		if (requests.size() == 0) {
			return Action.NOACTION;
		}
		Action top = requests.get(0);
		requests.remove(0);
		return top;
	}

	//-----------------------------------------------------------------------
	// Functions
	//-----------------------------------------------------------------------
	/**
	 * Runnable that is triggered every 100 milliseconds for the webview dialog thread.
	 */
	@Override
	public void run() {
		// Create the WebView if it doesn't exist.
		if (GetDialog() == null) {
			SetDialog(new WebViewDialog(AndroidPluginActivity.curActivity,
					title,
					titleBarColor,
					titleTextColor));
			// Showing once runs the dialog's onCreate, which builds the WebView so IsReady() turns
			// true. Hiding then keeps it off screen.
			GetDialog().show();
			GetDialog().hide();
		}
		
		if (webViewDlg.IsReady()) {
			SetURL(GetDialog().GetURL());
			// GetError() clears the dialog's state, so a stored error stays visible here only
			// until the next tick overwrites it.
			SetErrorState(GetDialog().GetError());
			// Perform the requested action, if any.
			switch (GetTopAction()) {
			case SHOW: GetDialog().show(); break;
			case HIDE: GetDialog().hide(); break;
			case NAVIGATE: GetDialog().NavigateTo(requestedURL); break;
			}
		}
		
		// Now that everything is done, post a new event to run after 100 milliseconds...
		AndroidPluginActivity.curActivity.runnableHandler
		.postAtTime(new WebViewRunnable(title, titleBarColor, titleTextColor),
			SystemClock.uptimeMillis() + 100);		
	}

}
