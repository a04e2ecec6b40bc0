package com.rennenia.fghxp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: Robolectric, the Android host, launches the game's activity, and this class calls the
 * plug-in as the game's scripts do, printing what each call gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void Run() {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		AndroidPluginUnityEntry entry = new AndroidPluginUnityEntry();
		System.out.println("GetLocale: " + entry.GetLocale());

		Video intro = new Video("intro");
		intro.AddMarker(1500);
		entry.PlayVideo(intro.GetId(), true);
		System.out.println("PlayVideo started: " + shadowOf(activity).getNextStartedActivity());

		UnityWebView web = new UnityWebView("News", Color.BLUE, Color.WHITE);
		web.NavigateTo("http://localhost/news");
		web.Show();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		System.out.println("UnityWebView: URL " + web.GetURL() + ", navigating " + web.IsNavigating() + ", error " + web.GetErrorState());
	}
}
