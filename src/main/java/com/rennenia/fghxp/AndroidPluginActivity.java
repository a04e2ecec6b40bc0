/*
 * Extends the Unity player activity so plugin classes can reach it through the static curActivity,
 * which is set in onCreate. Key events first pass through MutateEvent, which swaps the X and O
 * buttons when a device's key map labels DPAD_CENTER with the O label. They then go to every
 * registered ActivityHook, and reach the base class only while input is enabled; otherwise they
 * are reported as handled. Activity results are also forwarded to the hooks before the base class
 * sees them.
 */
package com.rennenia.fghxp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class AndroidPluginActivity extends UnityPlayerActivity {
	
	public static AndroidPluginActivity curActivity = null; // statics allow us to hold references to the current activity
	/**
	 * Handler bound to the thread that constructs the activity; other classes post UI work such as
	 * Facebook authorization and web views through it.
	 */
	public Handler runnableHandler = new Handler();
	/**
	 * Iterated on every key and result event; RenneniaFacebook adds and removes itself here.
	 */
	public ArrayList<ActivityHook> hooks = new ArrayList<ActivityHook>();
	
	private boolean _inputEnabled = true; 
	private boolean needSwapXO = false;

	/**
	 * Every bit except the ALT meta bits, used to clear ALT from a remapped event's meta state.
	 */
	private final int invAltMask = 0xFFFFFFFF ^ KeyEvent.META_ALT_MASK;
	private final int altMask = KeyEvent.META_ALT_ON; 
	private final int crossScanCode = 304;
	private final int circleScanCode = 305;
	private final char DEFAULT_O_BUTTON_LABEL = 0x25CB;

	/*
	 * Plays a video
	 */
	public void PlayVideo(Video v, boolean allowSkip)
	{
		// Markers travel as a plain int[] copied by Video.GetMarkersArray, since the Intent extra
		// takes an array.
		Intent nextScreen = new Intent(getApplicationContext(), VideoPlayer.class);
		nextScreen.putExtra("videoName", v.GetFile());
		nextScreen.putExtra("markers", v.GetMarkersArray()); 
		nextScreen.putExtra("skippable", allowSkip); 
		nextScreen.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
				| Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_FROM_BACKGROUND);
		startActivity(nextScreen);	
	}
	
	public void EnableInput()
	{
		_inputEnabled = true;
	}
	
	public void DisableInput()
	{
		_inputEnabled = false;
	} 
	

	@Override
	public boolean onKeyUp(int key, KeyEvent event)
	{
		event = MutateEvent(event);
		for (ActivityHook hook : hooks) {
			hook.onKeyUp(event.getKeyCode(), event);
		}

		// When input is disabled the hooks still saw the event, but returning true reports it as
		// consumed without passing it on.
		return _inputEnabled ? super.onKeyUp(event.getKeyCode(), event) : true;
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event)
	{
		event = MutateEvent(event);
		for (ActivityHook hook : hooks) {
			hook.onKeyDown(event.getKeyCode(), event);
		}

		return _inputEnabled ? super.onKeyUp(event.getKeyCode(), event) : true;
	}

	private KeyEvent MutateEvent(KeyEvent event){

		if (!this.needSwapXO) 
			return event; //no need to change anything

		// Only DPAD_CENTER and ALT+BACK are rewritten: DPAD_CENTER becomes BACK with ALT set and
		// scan code 305, ALT+BACK becomes DPAD_CENTER with ALT cleared and scan code 304, and a
		// plain BACK keeps its code.
		KeyEvent result = event;

		long downTime = event.getDownTime();
		long eventTime = event.getEventTime();
		int action = event.getAction();
		int code = event.getKeyCode();
		int repeat = event.getRepeatCount();
		int metaState = event.getMetaState();
		int deviceId = event.getDeviceId();
		int flags = event.getFlags();
		int source = event.getSource();

		if (code == KeyEvent.KEYCODE_DPAD_CENTER) // if we are pressing "O", we need to generate a falsified "X" button
			result = new KeyEvent(downTime, eventTime, 
					action, KeyEvent.KEYCODE_BACK, repeat, metaState | altMask,
					deviceId, circleScanCode, flags, source);
		else
			if (event.isAltPressed() && (code == KeyEvent.KEYCODE_BACK)) // if we are pressing ALT+"X", we need to generate a falsified "O" button
				result = new KeyEvent(downTime, eventTime, 
						action, KeyEvent.KEYCODE_DPAD_CENTER, repeat, metaState & invAltMask,
						deviceId, crossScanCode, flags, source);

		return result; 

	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Checked once at creation, so devices connected later do not change needSwapXO.
		needSwapXO = IsXOkeysSwapped();
		curActivity = this;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (ActivityHook hook : hooks) {
			hook.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);   
	}

	private boolean IsXOkeysSwapped() {
		boolean result = false;
		int[] deviceIds = InputDevice.getDeviceIds();
		// Stops at the first device whose key map shows the O label on DPAD_CENTER; devices with
		// no map are skipped.
		for (int i=0; deviceIds != null && i<deviceIds.length; i++) {
			KeyCharacterMap kmap =
					KeyCharacterMap.load(deviceIds[i]);
			if (kmap != null && DEFAULT_O_BUTTON_LABEL == kmap.getDisplayLabel(KeyEvent.KEYCODE_DPAD_CENTER)) {
				// the keys are swapped
				result = true;
				break;
			}			
		}

		Log.i("AndroidPlugin", result ? "XO keys are swapped" : "XO keys are not swapped");
		return result;
	}

}
