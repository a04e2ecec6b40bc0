/*
 * Tests the billing layer against MarketBillingService bound through Robolectric. Licensing sends
 * requests, PurchaseDatabase keeps catalog entries and pending requests with their states, and
 * Consts.ResponseCode maps numbers to codes. Each test starts from a fresh activity and a
 * completed bind. The purchase answer is reset afterwards, because it is set through a static call
 * and would otherwise carry into the next test.
 */
package com.rennenia.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.rennenia.fghxp.AndroidPluginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class LicensingTest {
	private AndroidPluginActivity _activity;

	@Before
	public void BindStore() {
		_activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		// The store's part of the host: its billing service answers the bind.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", MarketBillingService.class.getName()),
				Robolectric.setupService(MarketBillingService.class).onBind(null));
		Licensing licensing = new Licensing();
		licensing.setContext(_activity);
		licensing.Initialize();
		// The service connection arrives through the main looper, so Licensing has no service
		// until this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void AnswerUnpaid() {
		// A null answer makes purchase requests fail, the state each test expects to start from.
		MarketBillingService.AnswerPurchasesWith(null);
	}

	@Test
	public void PurchaseIsRefusedUnpaidThenSentWhenTheStoreAnswers() {
		assertTrue(Licensing.CheckBillingSupported());
		PurchaseDatabase.AddCatalogEntry("Sword", "sword.item", CatalogEntry.ManagedEnum.MANAGED);
		CatalogEntry sword = PurchaseDatabase.GetCatalogEntryByName("Sword");

		assertFalse(Licensing.SendPurchaseRequest(sword, "payload"));
		assertEquals(PendingRequest.RequestStateEnum.CANCELED, PurchaseDatabase.GetLatestPendingRequest("sword.item").State);
		// A refused purchase is recorded as CANCELED but leaves the catalog entry's state unset.
		assertNull(sword.State);

		// With a PendingIntent as the store's answer the purchase goes through. Recent platform
		// levels require the mutability flag on a PendingIntent.
		MarketBillingService.AnswerPurchasesWith(PendingIntent.getActivity(_activity, 0,
				new Intent(_activity, AndroidPluginActivity.class), PendingIntent.FLAG_IMMUTABLE));
		assertTrue(Licensing.SendPurchaseRequest(sword, "payload"));
		assertEquals(CatalogEntry.StateEnum.VERIFYING, sword.State);
		PendingRequest latest = PurchaseDatabase.GetLatestPendingRequest("sword.item");
		// The entry's numeric RequestID, in decimal text, matches the RequestId of the latest
		// pending request for its product.
		assertEquals(String.valueOf(sword.RequestID), latest.RequestId);
		assertEquals(PendingRequest.RequestStateEnum.PENDING, latest.State);
	}

	@Test
	public void PurchaseInformationTracksEachNotifyIdUnderOneRequest() {
		long nonce = Licensing.generateNonce();
		// A generated nonce stays known until removeNonce.
		assertTrue(Licensing.isNonceKnown(nonce));

		assertTrue(Licensing.SendPurchaseInformationRequest(nonce, new String[] {"notify.a", "notify.b"}));
		PendingRequest a = PurchaseDatabase.GetPendingRequest("notify.a");
		PendingRequest b = PurchaseDatabase.GetPendingRequest("notify.b");
		// One information request for two notify ids registers each id separately under the same
		// RequestId.
		assertEquals(a.RequestId, b.RequestId);
		assertEquals(PendingRequest.RequestStateEnum.PENDING, a.State);

		Licensing.removeNonce(nonce);
		assertFalse(Licensing.isNonceKnown(nonce));
	}

	@Test
	public void PendingRequestsMatchEqualIdsAndKeepTheirOwnState() {
		PurchaseDatabase.AddPendingRequest("shield", "1");
		// new String makes the lookup succeed by equal text, not by the same object.
		assertNotNull(PurchaseDatabase.GetPendingRequest(new String("shield")));

		PurchaseDatabase.AddPendingRequest("shield", "2", Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		assertEquals(PendingRequest.RequestStateEnum.PENDING, PurchaseDatabase.GetPendingRequestByRequestId("1").State);
		// The second request, added with a failure code, is FAILED and is the latest for "shield";
		// the first keeps PENDING.
		assertEquals(PendingRequest.RequestStateEnum.FAILED, PurchaseDatabase.GetLatestPendingRequest(new String("shield")).State);

		PurchaseDatabase.RemovePendingRequest(new String("shield"));
		// Removing by "shield" takes out only one of its two requests, and the one left has
		// RequestId "2".
		assertEquals("2", PurchaseDatabase.GetPendingRequest("shield").RequestId);
	}

	@Test
	public void ResponseCodeOfANumber() {
		// Codes index the constants in order, so 4 is the fifth, RESULT_ITEM_UNAVAILABLE; 42 lies
		// past the seven constants and gives RESULT_ERROR.
		assertEquals(Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE, Consts.ResponseCode.valueOf(4));
		assertEquals(Consts.ResponseCode.RESULT_ERROR, Consts.ResponseCode.valueOf(42));
	}
}
