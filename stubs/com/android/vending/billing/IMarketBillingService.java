package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the interface of the store's Market billing service, written from Licensing's
 * calls: one request bundle in, one reply bundle out.
 */
public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	/**
	 * The service's binder, which hands itself out as the interface inside the same process.
	 */
	public static abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// Remote binder gives null; generated AIDL returns a proxy.
			return (IMarketBillingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
