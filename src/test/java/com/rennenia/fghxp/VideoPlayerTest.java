/*
 * Tests marker skipping in video playback. PlayVideo starts a VideoPlayer activity with the
 * video's name, marker times and skippable flag as extras. BUTTON_A makes the player's
 * VideoViewCustom seek to the next marker after the position, and the activity finishes when no
 * marker is left. A skip pauses the view and a separate thread resumes it, so the tests wait for
 * isPlaying.
 */
package com.rennenia.fghxp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
		// Markers are milliseconds into the video and are passed on in the order added, as the
		// {1000, 2000} extra shows.
		intro.AddMarker(1000);
		intro.AddMarker(2000);

		new AndroidPluginUnityEntry().PlayVideo(intro.GetId(), true);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
		assertEquals("intro", started.getStringExtra("videoName"));
		assertArrayEquals(new int[] {1000, 2000}, started.getIntArrayExtra("markers"));
		assertTrue(started.getBooleanExtra("skippable", false));

		// Building VideoPlayer with the captured intent gives it those extras.
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, started).setup().get();
		VideoViewCustom view = (VideoViewCustom) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		// The view plays the raw resource named by the videoName extra from the app's package.
		assertEquals("android.resource://com.rennenia.fghxp/raw/intro", shadowOf(view).getVideoURIString());

		view.seekTo(500);
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		// From 500 ms the next marker is 1000, so the skip seeks there and the activity stays
		// open.
		assertEquals(1000, view.GetLastSeek());
		assertFalse(player.isFinishing());
		// A thread resumes the view after the skip; the player's next press comes after that.
		WaitUntilPlaying(view);

		view.seekTo(2500);
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		// At 2500 ms no marker is left, so the press finishes the activity.
		assertTrue(player.isFinishing());
	}

	@Test
	public void SkipResumesWhenTheSeekLandsBeforeTheMarker() throws InterruptedException {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		// As a device's player may do, the seek lands on a keyframe just before the marker.
		VideoViewCustom view = new VideoViewCustom(activity) {
			@Override
			public void seekTo(int msec) {
				// Each seek lands 10 ms early, so a skip to 1000 stops at 990, still before the
				// marker.
				super.seekTo(msec - 10);
			}
		};
		activity.setContentView(view);
		Video intro = new Video("intro");
		intro.AddMarker(1000);
		view.PlayVideo(intro, true);
		view.seekTo(500);

		// Called on the view directly, with no player activity around it.
		view.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, null);
		assertFalse(view.isPlaying());
		WaitUntilPlaying(view);
	}

	/** The view resumes on the UI thread once its resumer thread is done waiting for the seek. */
	private static void WaitUntilPlaying(VideoViewCustom view) throws InterruptedException {
		// Up to ten seconds, idling the main looper every 10 ms so the resume the thread posts can
		// run.
		for (long end = System.currentTimeMillis() + 10000; !view.isPlaying() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(view.isPlaying());
	}
}
