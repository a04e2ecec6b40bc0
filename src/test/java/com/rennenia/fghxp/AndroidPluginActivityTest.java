/*
 * Checks under Robolectric that AndroidPluginActivity passes key presses and activity results to
 * every ActivityHook in its public hooks list, that input turned off through
 * AndroidPluginUnityEntry is consumed, and that the O/X swap flag remaps keys. Each test launches
 * a fresh activity, adds a RecordingHook, dispatches events and compares the hook's recorded
 * strings, whose order shows the order of the calls.
 */
package com.rennenia.fghxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginActivityTest {

	private static class RecordingHook implements ActivityHook {
		/**
		 * One string per callback, key code in decimal plus " alt" when the event has Alt set, so
		 * toString gives e.g. "[down 21]" for a DPAD_LEFT press.
		 */
		final ArrayList<String> events = new ArrayList<String>();

		public void onKeyUp(int key, KeyEvent event) { events.add("up " + key + (event.isAltPressed() ? " alt" : "")); }
		public void onKeyDown(int key, KeyEvent event) { events.add("down " + key + (event.isAltPressed() ? " alt" : "")); }
		public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode + " " + resultCode); }
	}

	@Test
	public void HooksGetKeysAndResultsAndDisabledInputIsHandled() {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		RecordingHook hook = new RecordingHook();
		activity.hooks.add(hook);
		AndroidPluginUnityEntry entry = new AndroidPluginUnityEntry();

		// With input on, dispatchKeyEvent returns false, yet the hook has already seen the press
		// as "down 21".
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
		entry.DisableInput();
		// Disabled input makes the activity consume the event (true), but the expected list shows
		// the hook still receives this release.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT)));
		entry.EnableInput();
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT)));
		activity.onActivityResult(7, 1, null);

		// Three key entries, one per dispatch whatever the input state, then the result with
		// requestCode 7 and resultCode 1.
		assertEquals("[down 21, up 21, up 21, result 7 1]", hook.events.toString());
	}

	@Test
	public void ControllerWithOLabelSwapsOAndX() {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		// Robolectric has no controller that labels DPAD_CENTER with the O glyph: set what IsXOkeysSwapped finds for one.
		ReflectionHelpers.setField(activity, "needSwapXO", true);
		RecordingHook hook = new RecordingHook();
		activity.hooks.add(hook);

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, KeyEvent.META_ALT_ON));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));

		// DPAD_CENTER (23) down reaches the hook as BACK (4) with Alt added, and BACK up with Alt
		// reaches it as DPAD_CENTER up without Alt. DPAD_LEFT passes unchanged.
		assertEquals("[down 4 alt, up 23, down 21]", hook.events.toString());
	}
}
