/*
 * Drives RenneniaFacebook.postOnWall through its login dialog and reads GetPostProgress after each
 * step. The tests expect 1 while the login dialog waits, 2 right after a post call once logged in,
 * 3 after a cancel or an empty message, and 4 once posted. When a post ends, successfully or
 * cancelled, the object is expected to be out of the activity's hooks.
 */
package com.rennenia.fghxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenneniaFacebookTest {
	private AndroidPluginActivity _activity;

	@Before
	public void Launch() {
		// A fresh activity per test, launched before any RenneniaFacebook, so its hooks list can
		// be checked afterwards.
		_activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
	}

	private static void Idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void PressOnLoginDialog(int button) {
		// Clicks a button of the most recent dialog, then idles so work posted by the click has
		// run before progress is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Idle();
	}

	@Test
	public void PostLogsInFirstThenPosts() {
		RenneniaFacebook facebook = new RenneniaFacebook("1234");
		facebook.postOnWall("Hello");
		Idle();
		assertEquals(1, facebook.GetPostProgress());

		PressOnLoginDialog(DialogInterface.BUTTON_POSITIVE);

		assertEquals(4, facebook.GetPostProgress());
		List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("Facebook");
		// The posted message is expected as the newest "Facebook" log entry, ending in ": " and
		// the text.
		assertTrue(posts.get(posts.size() - 1).msg.endsWith(": Hello"));
		assertFalse(_activity.hooks.contains(facebook));
	}

	@Test
	public void CancelEmptyMessageAndSecondPost() {
		RenneniaFacebook cancelled = new RenneniaFacebook("1234");
		cancelled.postOnWall("Hello");
		Idle();
		PressOnLoginDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, cancelled.GetPostProgress());
		assertFalse(_activity.hooks.contains(cancelled));

		RenneniaFacebook facebook = new RenneniaFacebook("1234");
		facebook.postOnWall("");
		Idle();
		PressOnLoginDialog(DialogInterface.BUTTON_POSITIVE);
		// An empty message stops at 3 even after logging in, and an error dialog replaces the
		// login dialog.
		assertEquals(3, facebook.GetPostProgress());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The message of a post must not be empty.", shadowOf(error).getMessage().toString());

		facebook.postOnWall("Again");
		// The same object is already logged in, so the post starts at once (2) and finishes on
		// idle (4). No new dialog appears, as assertSame confirms.
		assertEquals(2, facebook.GetPostProgress());
		Idle();
		assertEquals(4, facebook.GetPostProgress());
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
	}
}
