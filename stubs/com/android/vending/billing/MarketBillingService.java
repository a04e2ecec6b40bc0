package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the store's billing service, which is not rebuilt here. It answers every billing
 * request with a response code and a request id that counts up, and answers unpaid: a purchase
 * request is refused, with no purchase intent, unless a test's own call to AnswerPurchasesWith
 * hands it one.
 */
public class MarketBillingService extends Service {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final List<String> METHODS = Arrays.asList("CHECK_BILLING_SUPPORTED",
			"REQUEST_PURCHASE", "GET_PURCHASE_INFORMATION", "CONFIRM_NOTIFICATION", "RESTORE_TRANSACTIONS");

	private static PendingIntent _purchaseIntent = null;
	private static long _nextRequestId = 1;

	/**
	 * For tests only: purchases are answered with RESULT_OK and this intent; null answers unpaid
	 * again.
	 */
	public static synchronized void AnswerPurchasesWith(PendingIntent purchaseIntent) {
		_purchaseIntent = purchaseIntent;
	}

	private final IMarketBillingService.Stub _binder = new IMarketBillingService.Stub() {
		@Override
		public Bundle sendBillingRequest(Bundle request) {
			return Answer(request);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	private static synchronized Bundle Answer(Bundle request) {
		Bundle response = new Bundle();
		String method = request.getString("BILLING_REQUEST");
		Log.i("MarketBillingService", "request " + method + " from " + request.getString("PACKAGE_NAME"));
		if (request.getString("PACKAGE_NAME") == null || !METHODS.contains(method)) {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return response;
		}
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if (method.equals("CHECK_BILLING_SUPPORTED")) {
			return response;
		}
		response.putLong("REQUEST_ID", _nextRequestId++);
		if (method.equals("REQUEST_PURCHASE")) {
			// Without a test intent, purchases are refused as canceled; the store's service hands
			// back a purchase intent.
			if (_purchaseIntent == null) {
				response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			} else {
				response.putParcelable("PURCHASE_INTENT", _purchaseIntent);
			}
		}
		return response;
	}
}
