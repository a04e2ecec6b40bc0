package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the Facebook SDK and its login and Graph servers, which are not rebuilt here. Login
 * is a plain dialog on the calling activity; a post to the wall is kept in the log and answered
 * with a new id.
 */
public class Facebook {
	private static long _nextPostId = 1;

	private final String _appId;
	private String _accessToken = null;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public Facebook(String appId) {
		_appId = appId;
	}

	public boolean isSessionValid() {
		// The SDK also checks expiry; this stub has none.
		return _accessToken != null;
	}

	/**
	 * Dialog login: the outcome reaches the listener directly, whatever the activity code.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		new AlertDialog.Builder(activity)
			.setTitle("Facebook")
			.setMessage("Log in to app " + _appId + " with " + TextUtils.join(", ", permissions) + "?")
			.setCancelable(false)
			.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_accessToken = UUID.randomUUID().toString();
					Bundle values = new Bundle();
					values.putString("access_token", _accessToken);
					listener.onComplete(values);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			})
			.show();
	}

	/**
	 * The dialog login starts no activity, so there is no result of its own to take.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath, Bundle params, String httpMethod) throws JSONException {
		if (!isSessionValid()) {
			return Error("OAuthException", "An active access token must be used.");
		}
		byte[] bytes = params.getByteArray("message");
		String message = bytes == null ? "" : new String(bytes);
		if (graphPath.equals("me/feed") && "POST".equals(httpMethod) && message.isEmpty()) {
			return Error("FacebookApiException", "The message of a post must not be empty.");
		}
		// Any path or method gets a fresh id; the SDK sends it to the Graph API.
		String id = String.valueOf(_nextPostId++);
		Log.i("Facebook", httpMethod + " " + graphPath + " " + id + ": " + message);
		return new JSONObject().put("id", id).toString();
	}

	private static String Error(String type, String message) throws JSONException {
		JSONObject error = new JSONObject().put("type", type).put("message", message);
		return new JSONObject().put("error", error).toString();
	}
}
