/*
 * Receives key and activity-result events forwarded by AndroidPluginActivity, with key codes
 * already X/O-remapped.
 */
package com.rennenia.fghxp;

import android.content.Intent;
import android.view.KeyEvent;

public interface ActivityHook {

	void onKeyUp(int key, KeyEvent event);
	void onKeyDown(int key, KeyEvent event);
	void onActivityResult(int requestCode, int resultCode, Intent data);

}
