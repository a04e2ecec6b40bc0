/*
 * Keeps two static in-memory lists: catalog entries, looked up by name or product id, and pending
 * billing requests, which Licensing adds after each service reply. Requests are appended in
 * arrival order with an elapsedRealtime stamp. The lookups differ in which match they act on:
 * GetPendingRequest and RemovePendingRequest use the first match, while
 * GetPendingRequestByRequestId returns the last.
 */
package com.rennenia.licensing;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class PurchaseDatabase
{
	private static ArrayList<CatalogEntry> _entries = new ArrayList<CatalogEntry>();
	private static ArrayList<PendingRequest> _requests = new ArrayList<PendingRequest>();
	
	/**
	 * Duplicates are not checked; an entry added later with the same name or product id is
	 * shadowed by the earlier one in both lookups.
	 */
	public static void AddCatalogEntry(String name, String productId, CatalogEntry.ManagedEnum managed)
	{
		_entries.add(new CatalogEntry(name, productId, managed));
	}
	
	/**
	 * Returns the first entry whose Name equals name, or null if none does.
	 */
	public static CatalogEntry GetCatalogEntryByName(String name)
	{
		for(int i=0; i< _entries.size(); ++i)
		{
			if (_entries.get(i).Name.equals(name))
			{
				CatalogEntry catalog = _entries.get(i);
				return catalog;
			}
		}

		return null;
	}
	
	public static CatalogEntry GetCatalogEntryByProductID(String productId)
	{
		for(int i=0; i< _entries.size(); ++i)
		{
			if (_entries.get(i).ProductId.equals(productId))
			{
				CatalogEntry catalog = _entries.get(i);
				return catalog;
			}
		}

		return null;
	}
	
	/**
	 * Every record starts as PENDING; the three-argument overload then sets the state from the
	 * service's response code.
	 */
	public static void AddPendingRequest(String productdId, String requestId)
	{
		Log.i("PurchaseDatabase", "AddPendingRequest productId: " + productdId + " requestId: " + requestId);
		PendingRequest request = new PendingRequest();
		request.State = PendingRequest.RequestStateEnum.PENDING;
		request.ProductId = productdId;
		request.RequestId = requestId;
		request.TimeStamp = SystemClock.elapsedRealtime();
		_requests.add(request);
	}
	
	/**
	 * Maps the reply code to a state: RESULT_OK stays PENDING, RESULT_USER_CANCELED becomes
	 * CANCELED, and every other code, listed or not, becomes FAILED.
	 */
	public static void AddPendingRequest(String productdId, String requestId, Consts.ResponseCode responseCode)
	{
		AddPendingRequest(productdId, requestId);
		// The state is set on the request just added, the last one in the list.
		PendingRequest pendingRequest = _requests.get(_requests.size() - 1);
		
		switch (responseCode)
		{
			case RESULT_OK:
			{
				pendingRequest.State = PendingRequest.RequestStateEnum.PENDING;
			} break;
			case RESULT_USER_CANCELED:
			{	
				pendingRequest.State = PendingRequest.RequestStateEnum.CANCELED;
			} break;
			case RESULT_SERVICE_UNAVAILABLE:
			case RESULT_BILLING_UNAVAILABLE:
			case RESULT_ITEM_UNAVAILABLE:
			case RESULT_DEVELOPER_ERROR:
			case RESULT_ERROR:
			default:		
			{
				pendingRequest.State = PendingRequest.RequestStateEnum.FAILED;
			}
		}
	}
	
	/**
	 * The loop breaks on the first match, so this returns the oldest request for productId, or
	 * null.
	 */
	public static PendingRequest GetPendingRequest(String productId)
	{
		PendingRequest latestRequest = null;
		
		for(int i=0; i< _requests.size(); ++i)
		{
			if (_requests.get(i).ProductId.equals(productId))
			{
				latestRequest = _requests.get(i);
				break;
			}
		}
		
		Log.i("PurchaseDatabase", "GetPendingRequest productId: " + productId + " latestRequest: " + latestRequest);
		return latestRequest;
	}
	
	public static PendingRequest GetLatestPendingRequest(String productId)
	{
		PendingRequest latestRequest = null;
		long timeStamp = 0L;
		
		for(int i=0; i< _requests.size(); ++i)
		{
			if (_requests.get(i).ProductId.equals(productId) && _requests.get(i).TimeStamp > timeStamp)
			{
				latestRequest = _requests.get(i);
			}
		}
		
		Log.i("PurchaseDatabase", "GetLastPendingRequest productId: " + productId + " latestRequest: " + latestRequest);
		return latestRequest;
	}
	
	/**
	 * The comparison is strict, so a request stamped exactly timeStamp is left out. Passing a
	 * stamp taken earlier returns every request added since then, in insertion order.
	 */
	public static ArrayList<PendingRequest> GetPendingRequestAfterTimeStamp(long timeStamp)
	{
		Log.i("PurchaseDatabase", "****GetPendingRequestAfterTimeStamp timeStamp: " + timeStamp);
		ArrayList<PendingRequest> latestRequests = new ArrayList<PendingRequest>();
		
		for(int i=0; i< _requests.size(); ++i)
		{
			Log.i("PurchaseDatabase", "****GetPendingRequestAfterTimeStamp " + i + " timeStamp: " + _requests.get(i).TimeStamp + " ProductId: " + _requests.get(i).ProductId + " requestId: " + _requests.get(i).RequestId);
			
			if (_requests.get(i).TimeStamp > timeStamp)
			{
				latestRequests.add(_requests.get(i));
			}
		}
		
		Log.i("PurchaseDatabase", "GetPendingRequestAfterTimeStamp amount: " + latestRequests.size());
		return latestRequests;
	}
	
	/**
	 * There is no break, so when several requests share one request id, such as all notify ids
	 * from one purchase-information reply, the last one added is returned.
	 */
	public static PendingRequest GetPendingRequestByRequestId(String requestId)
	{
		PendingRequest latestRequest = null;
		
		for(int i=0; i < _requests.size(); ++i)
		{
			Log.i("PurchaseDatabase", "GetPendingRequestByRequestId GetPendingRequestByRequestId: " + requestId + " requestListId: " + _requests.get(i).RequestId);
			
			if (_requests.get(i).RequestId.equals(requestId))
			{
				latestRequest = _requests.get(i);
			}
		}
		
		Log.i("PurchaseDatabase", "GetPendingRequest requestId: " + requestId + " latestRequest: " + latestRequest);
		return latestRequest;
	}
	
	/**
	 * Removes only the first request for productId, which is the oldest; any later requests for it
	 * remain.
	 */
	public static void RemovePendingRequest(String productId)
	{
		Log.i("PurchaseDatabase", "RemovePendingRequest");
		
		for(int i=0; i< _requests.size(); ++i)
		{
			if (_requests.get(i).ProductId.equals(productId))
			{
				_requests.remove(i);
				break;
			}
		}
	}
}
