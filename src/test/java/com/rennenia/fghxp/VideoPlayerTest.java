package com.rennenia.fghxp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	@Test
	public void PlayedVideoSkipsToMarkersThenCloses() throws InterruptedException {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		Video intro = new Video("intro");
		intro.AddMarker(1000);
		intro.AddMarker(2000);

		new AndroidPluginUnityEntry().PlayVideo(intro.GetId(), true);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
		assertEquals("intro", started.getStringExtra("videoName"));
		assertArrayEquals(new int[] {1000, 2000}, started.getIntArrayExtra("markers"));
		assertTrue(started.getBooleanExtra("skippable", false));

		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, started).setup().get();
		VideoViewCustom view = (VideoViewCustom) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("android.resource://com.rennenia.fghxp/raw/intro", shadowOf(view).getVideoURIString());

		view.seekTo(500);
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(1000, view.GetLastSeek());
		assertFalse(player.isFinishing());
		// A thread resumes the view after the skip; the player's next press comes after that.
		for (long end = System.currentTimeMillis() + 10000; !view.isPlaying() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		assertTrue(view.isPlaying());

		view.seekTo(2500);
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertTrue(player.isFinishing());
	}
}
