/*
 * Checks three small helpers: GetLocale's mapping of the JVM default Locale to a game language
 * number, RenneniaLog's levels on the Android log, and Utils.FileExists against the app's private
 * files directory.
 */
package com.rennenia.fghxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginUnityEntryTest {

	@Test
	public void LocaleGivesGameLanguage() {
		// Locale.setDefault changes the whole JVM, so the old default is kept and restored in
		// finally, even when an assertion fails.
		Locale saved = Locale.getDefault();
		AndroidPluginUnityEntry entry = new AndroidPluginUnityEntry();
		try {
			Locale.setDefault(Locale.FRANCE);
			// Expected numbers: French 2, Korean 7, Spanish of Spain 1.
			assertEquals(2, entry.GetLocale());
			Locale.setDefault(Locale.KOREAN);
			assertEquals(7, entry.GetLocale());
			Locale.setDefault(new Locale("es", "ES"));
			assertEquals(1, entry.GetLocale());
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void LogReachesAndroidLog() {
		RenneniaLog.i("Game", "info");
		RenneniaLog.w("Game", "warning");
		RenneniaLog.e("Game", "error");

		// ShadowLog records each Log call under its tag, so all three calls are expected in order
		// with their levels.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Game");
		assertEquals(3, logs.size());
		assertEquals(Log.INFO, logs.get(0).type);
		assertEquals("info", logs.get(0).msg);
		assertEquals(Log.WARN, logs.get(1).type);
		assertEquals("warning", logs.get(1).msg);
		assertEquals(Log.ERROR, logs.get(2).type);
		assertEquals("error", logs.get(2).msg);
	}

	@Test
	public void FileExistsOnlyForPrivateFiles() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// openFileOutput writes into the app's private files directory, where FileExists is
		// expected to find the name; a name never written gives false.
		FileOutputStream out = context.openFileOutput("save.dat", Context.MODE_PRIVATE);
		out.write(1);
		out.close();

		assertTrue(Utils.FileExists(context, "save.dat"));
		assertFalse(Utils.FileExists(context, "missing.dat"));
	}
}
