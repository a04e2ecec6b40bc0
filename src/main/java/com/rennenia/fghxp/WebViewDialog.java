package com.rennenia.fghxp;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog holding a title bar above a JavaScript-enabled WebView, sized a fixed margin smaller than
 * the display.
 */
public class WebViewDialog
extends Dialog
{
	//-----------------------------------------------------------------------
	// Members
	//-----------------------------------------------------------------------
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = new float[] {20, 60};
	/**
	 * Density-independent amounts {width, height} taken off the display size. Landscape takes less
	 * off the width than portrait does.
	 */
	static final float[] DIMENSIONS_DIFF_PORTRAIT = new float[] {40, 60};
	static final int MARGIN = 4;
	static final int PADDING = 2;
	/**
	 * Progress dialog to show when we're loading web pages.
	 */
	private ProgressDialog _progDlg;
	/**
	 * Linear layout on which the webview is placed.
	 */
	private LinearLayout _layout;
	/**
	 * Webview used to connect to other pages.
	 */
	private WebView _webView;
	/**
	 * Error state of the webview compressed as an int.
	 * 0=none, 1=timeout, 2=host lookup failure, 3=connect failure, 4=error,
	 * 5=user-cancelled.
	 */
	private int _errorState = 0;
	/**
	 * Text label at top of the dialog.
	 */
	private TextView _title;
	/**
	 * Text of the label at the top of the dialog.
	 */
	private String _titleTxt;
	/**
	 * Background color of the label at the top of the dialog.
	 */
	private int _titleBarColor;
	/**
	 * Text color of the label at the top of the dialog.
	 */
	private int _titleTextColor;
	
	//-----------------------------------------------------------------------
	// Functions
	//-----------------------------------------------------------------------	
	/**
	 * Constructor
	 * @param title - Title shown in the dialog
	 * @param titleBarColor - Background color of the title label.
	 * @param titleTextColor - Text color of the title label.
	 */
	public WebViewDialog(Context ctx, String title, int titleBarColor, int titleTextColor)
	{
		super(ctx);
		_titleTxt = title;
		_titleBarColor = titleBarColor;
		_titleTextColor = titleTextColor;
	}
	/**
	 * RETURNS - The current URL of the webview.
	 * @return
	 */
	public String GetURL()
	{
		// Calling this before onCreate has built _webView throws. Check IsReady() first.
		return _webView.getUrl();
	}	
	/**
	 * Method - Redirects the browser to a new address.
	 * @param url - In case redirection to a different url is needed.
	 */
	public void NavigateTo(String url)
	{
		_webView.loadUrl(url);
	}
	/**
	 * RETURNS - True if the dialog is ready
	 * @return
	 */
	public Boolean IsReady()
	{
		return _webView != null;
	}
	/**
	 * Error state of the webview compressed as an int.
	 * 0=none, 1=timeout, 2=host lookup failure, 3=connect failure, 4=error,
	 * 5=user-canceled. The state is reset after reading.
	 * @return Error state of the webview compressed as an int.
	 */
	public int GetError() {
		// Reading the state clears it. A second call returns 0 until a new error or cancel
		// happens.
		int errorState = _errorState;
		_errorState = 0;
		return errorState;
	}
	
	//-----------------------------------------------------------------------
	// Functions
	//-----------------------------------------------------------------------
	/**
	 * Occurs when the dialog is initially created. Builds the title bar and webview layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears any error left from earlier, so reopening the dialog starts clean.
		_errorState = 0;
		// Must come before any content is added, or requestWindowFeature fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set up a progress dialog in case we have to run it.
		_progDlg = new ProgressDialog(getContext());
		_progDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_progDlg.setMessage("Loading...");
		
		_layout = new LinearLayout(getContext());
		_layout.setOrientation(LinearLayout.VERTICAL);
		SetupTitleBar();
		SetupWebView();
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		float[] dimensions = (getContext().getResources().getConfiguration().orientation == 
			      Configuration.ORIENTATION_LANDSCAPE) ? DIMENSIONS_DIFF_LANDSCAPE
			      : DIMENSIONS_DIFF_PORTRAIT;
		// dp are converted to pixels with rounding. For example, 20 dp at density 1.5 gives
		// (int)(30 + 0.5) = 30 px.
		addContentView(_layout, new LinearLayout.LayoutParams(display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)),
			        display.getHeight() - ((int) (dimensions[1] * scale + 0.5f))));
	}
	@Override
	public void onBackPressed() {
		// hide() keeps the dialog and its WebView alive, so the dialog can be shown again without
		// rebuilding it.
		hide();
		// Marks a user cancel so the polling thread can report it through GetError().
		_errorState = 5; // User-Cancelled
	}
	/**
	 * Sets up the title label.
	 */
	private void SetupTitleBar() {
		_title = new TextView(getContext());
		_title.setText(_titleTxt);
		_title.setTextColor(_titleTextColor);
		_title.setTypeface(Typeface.DEFAULT_BOLD);
		_title.setBackgroundColor(_titleBarColor);
		_title.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
		_title.setCompoundDrawablePadding(MARGIN + PADDING);
		_title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		_layout.addView(_title);
	}
	/**
	 * Sets up the actual webview of the dialog.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void SetupWebView() {
		_webView = new WebView(getContext());
		_webView.setVerticalScrollBarEnabled(false);
		_webView.setHorizontalScrollBarEnabled(false);
		_webView.setWebViewClient(new Client());
		_webView.setWebChromeClient(new ChromeClient());
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setLayoutParams(new FrameLayout.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT,
		        ViewGroup.LayoutParams.FILL_PARENT));
		_layout.addView(_webView);
	}
	  
	//-----------------------------------------------------------------------
	// Classes
	//-----------------------------------------------------------------------
	/**
	 * Class - Client used to listen for requests in the webview.
	 */
	private class Client extends WebViewClient {
		/**
		 * Method - Occurs when we have a network error.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any code not matched below stays 4 (generic error).
			_errorState = 4; // Other.
			
			switch (errorCode) {
			case ERROR_TIMEOUT:
				_errorState = 1;
				break;
			case ERROR_HOST_LOOKUP:
				_errorState = 2;
				break;
			case ERROR_CONNECT:
				_errorState = 3;
				break;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading every link inside this WebView keeps navigation in the dialog instead of
			// handing it to another app.
			view.loadUrl(url);
			return true;
		}
	}
	/**
	 * Class - Chrome client of the WebViewDialog.
	 */
	private class ChromeClient extends WebChromeClient {
		
		@Override
		public void onCloseWindow(WebView window) {Log.d("ChromeClient", "Closing webview");			
		}
	}

	/**
	 * Native callback for navigating to a page.
	 * @param url - Url being navigated to.
	 * @param callbackHandle - Handle passed to the native side.
	 */
	private static native boolean OnNavigateCallback(String url, long callbackHandle);
}
