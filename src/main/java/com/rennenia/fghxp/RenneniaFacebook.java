/*
 * Posts a message to the user's Facebook wall, authorizing first when no valid session exists, and
 * exposes progress as a polled integer. Construction registers the object as an ActivityHook so
 * the login result reaches authorizeCallback. postOnWall schedules work on the activity handler,
 * where MakePost runs directly or authorization completes through onComplete into MakePost. Every
 * finishing path sets state 3 or 4 and unregisters the hook through dispose.
 */
package com.rennenia.fghxp;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import org.json.JSONObject;

public class RenneniaFacebook implements ActivityHook, Facebook.DialogListener {

	private String[] _requestedPermissions = {"publish_stream", "read_stream", "offline_access"};
	private Facebook _facebook;
	private int _postProgress = 0; 
	private String _postingMessage; 
	
	/*
	 *   postProgress states: 0 = no post, 1 = authorizing, 2 = authorized, posting, 
	 *                        3 = post failed, cleaned up, 4 = posted, cleaned up  
	 */
	
	public RenneniaFacebook(String APP_ID)
	{
		_facebook = new Facebook(APP_ID);
		AndroidPluginActivity.curActivity.hooks.add(this);
	} 

	public void dispose()
	{
		AndroidPluginActivity.curActivity.hooks.remove(this);
	}

	public void postOnWall(String message)
	{
		_postingMessage = message;
		
		// Progress is set before the handler runs, so a caller polling right after postOnWall
		// already sees 1 or 2.
		if (_facebook.isSessionValid()) 
			_postProgress = 2; // "2 = authorized, posting," 
		else 
			_postProgress = 1; // "1 = authorizing"
		
		AndroidPluginActivity.curActivity.runnableHandler.post(new Runnable() {
			@Override
			public void run() {
				// The session is checked again when the runnable runs, on the handler's thread.
				if (_facebook.isSessionValid()) 
					MakePost();
				else 
					AuthorizeFacebook();		
			}
		});
	}	
	
	public int GetPostProgress()
	{
		return _postProgress;
	} 
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		_facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void onKeyUp(int key, KeyEvent event) {}
	public void onKeyDown(int key, KeyEvent event) {}

	public void onComplete(Bundle values) {
		MakePost();
	}
	
	public void onFacebookError(FacebookError fbError) { 
		messageBox(fbError.getMessage());
		_postProgress = 3; // "3 = post failed, cleaned up,"
		dispose(); // cleanup
	}
	
	public void onError(DialogError dlgError) {
		messageBox(dlgError.getMessage());
		_postProgress = 3; // "3 = post failed, cleaned up,"
		dispose(); // cleanup
	}
	
	public void onCancel() {
		dispose(); // cleanup 
		_postProgress = 3; // "3 = post failed, cleaned up,"
	}

	private void AuthorizeFacebook()
	{
		_postProgress = 1; // "1 = authorizing"
		_facebook.authorize(AndroidPluginActivity.curActivity, _requestedPermissions, -1, this);
	}
	
	private void MakePost()
	{
		_postProgress = 2; // "2 = authorized, posting," 
		try {
			Bundle bundle = new Bundle();
			// The message is sent as bytes in the default charset under the message key of a POST
			// to me/feed.
			bundle.putByteArray("message", _postingMessage.getBytes());
			String res = _facebook.request("me/feed", bundle, "POST");
			JSONObject json = Util.parseJson(res);		
			dispose(); // cleanup
			// Success is judged only by an id field in the response; for example, a response body
			// with no id gives state 3.
			if (!json.has("id")) {
				_postProgress = 3; // "3 = post failed, cleaned up,"
			} else {
				_postProgress = 4; // "4 = posted, cleaned up" 
			}
		} catch (Throwable e) {
			if (e.getLocalizedMessage() != null)
				messageBox(e.getLocalizedMessage()); 
			else
				messageBox(e.toString());
			
			_postProgress = 3; // "3 = post failed, cleaned up,"
			dispose(); // cleanup
		}			
	}
	
	private static void messageBox(String message) {
		new FacebookErrorDialog(message);
	}
	

}
