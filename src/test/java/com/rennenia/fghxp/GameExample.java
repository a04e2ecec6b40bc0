/*
 * Runs one pass through the plug-in's features and prints what each call gives back instead of
 * asserting it: locale, a video launch, a web view, a post needing a login dialog, the multiplayer
 * side and a store purchase. Most steps idle the main looper afterwards so that work the plug-in
 * posted runs before its values are read.
 */
package com.rennenia.fghxp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.rennenia.licensing.CatalogEntry;
import com.rennenia.licensing.Licensing;
import com.rennenia.licensing.PurchaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
		// getNextStartedActivity takes the intent PlayVideo started, so the printed intent shows
		// the VideoPlayer launch with its extras.
		System.out.println("PlayVideo started: " + shadowOf(activity).getNextStartedActivity());

		UnityWebView web = new UnityWebView("News", Color.BLUE, Color.WHITE);
		web.NavigateTo("http://localhost/news");
		web.Show();
		// 300 ms of looper time is the three 100 ms ticks after which UnityWebViewTest expects the
		// page loaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		RenneniaFacebook facebook = new RenneniaFacebook("1234");
		facebook.postOnWall("Hello from the game");
		// Idling runs postOnWall's posted work, which shows the login dialog; RenneniaFacebookTest
		// expects progress 1 at this point.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("postOnWall: progress " + facebook.GetPostProgress() + ", pressing Log in");
		// Pressing Log in on the newest dialog continues the post. After the next idle the
		// progress is expected to be 4.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("postOnWall: progress " + facebook.GetPostProgress());

		System.out.println("UnityWebView: URL " + web.GetURL() + ", navigating " + web.IsNavigating() + ", error " + web.GetErrorState());

		UnityMultiplayer multiplayer = new UnityMultiplayer();
		// The constructor posts work to the main looper, which must run before the Bluetooth
		// queries.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("UnityMultiplayer: Bluetooth supported " + multiplayer.IsBluetoothSupported() + ", device name " + multiplayer.GetThisDeviceName());

		// The store's part of the host: its billing service (the stand-in) answers the bind.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", MarketBillingService.class.getName()),
				Robolectric.setupService(MarketBillingService.class).onBind(null));
		Licensing licensing = new Licensing();
		licensing.setContext(activity);
		licensing.Initialize();
		// The bind completes only when the looper runs, so billing calls come after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		PurchaseDatabase.AddCatalogEntry("Sword", "sword.item", CatalogEntry.ManagedEnum.MANAGED);
		System.out.println("CheckBillingSupported: " + Licensing.CheckBillingSupported());
		// No purchase answer is set here, and with none LicensingTest shows the call returns false
		// and the latest request's state is CANCELED.
		System.out.println("SendPurchaseRequest: " + Licensing.SendPurchaseRequest(PurchaseDatabase.GetCatalogEntryByName("Sword"), null)
				+ ", request " + PurchaseDatabase.GetLatestPendingRequest("sword.item").State);
	}
}
