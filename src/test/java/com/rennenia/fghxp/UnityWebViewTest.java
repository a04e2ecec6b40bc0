/*
 * Checks a UnityWebView's life cycle: NavigateTo marks navigation as running, Show opens a
 * WebViewDialog that has loaded after some main-looper time, and pressing back closes the dialog
 * and sets error state 5.
 */
package com.rennenia.fghxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnityWebViewTest {

	/**
	 * Each tick advances the main looper 100 ms, running the view's delayed work step by step.
	 */
	private static void Tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void NavigateShowAndCancel() {
		Robolectric.buildActivity(AndroidPluginActivity.class).setup();
		UnityWebView web = new UnityWebView("News", Color.BLUE, Color.WHITE);
		web.NavigateTo("http://localhost/news");
		assertTrue(web.IsNavigating());
		web.Show();

		// After three ticks (300 ms) the page is expected loaded: the URL is reported and
		// navigation is over.
		Tick(3);
		assertEquals("http://localhost/news", web.GetURL());
		assertFalse(web.IsNavigating());
		WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		dialog.onBackPressed();
		Tick(1);
		assertFalse(dialog.isShowing());
		// Back closes the dialog after one more tick and leaves error state 5.
		assertEquals(5, web.GetErrorState());
	}
}
