/*
 * Talks to the Market billing service through its AIDL stub. Initialize binds to the service,
 * onServiceConnected stores the stub in a static field, and each static request method builds a
 * Bundle with makeRequestBundle, sends it through that stub and reads the reply. Purchase and
 * purchase-information replies are recorded in PurchaseDatabase as pending requests keyed by the
 * returned REQUEST_ID. Restore nonces come from SecureRandom and stay in a static set until
 * removed. setContext, then Initialize, must run, and the connection must complete, before any
 * static request method is called.
 */
package com.rennenia.licensing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.rennenia.fghxp.AndroidPluginActivity;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public class Licensing extends Service implements ServiceConnection 
{
    /**
     * Set only by onServiceConnected and shared by every static request method; it stays null
     * until the bind completes.
     */
    private static IMarketBillingService _service = null;
    /**
     * Holds each nonce from generateNonce until removeNonce drops it, so isNonceKnown can match a
     * reply to a request sent from this process.
     */
    private static final Set<Long> sKnownNonces =  new HashSet<Long>();
	private static final SecureRandom RANDOM = new SecureRandom();
    
	/**
	 * Binds to the billing service in the Play Store package. The result only says whether binding
	 * started; the stub arrives later in onServiceConnected. A SecurityException is logged, not
	 * thrown.
	 */
	public void Initialize() 
    {
    	try 
    	{
    		boolean bindResult = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),this,
		                Context.BIND_AUTO_CREATE);
            if (bindResult) 
            {
         	   Log.i("Licensing", "Service bind successful.");
            } 
            else 
            {
         	   Log.e("Licensing", "Could not bind to the MarketBillingService.");
            }
        } 
    	catch (SecurityException e) 
    	{
         	Log.e("Licensing", "Security exception: " + e);
        }
    }
	
    /**
     * Wraps the raw binder in the billing interface proxy; from here on the static request methods
     * can reach the service.
     */
    public void onServiceConnected(ComponentName name, IBinder service) 
    {
    	Log.i("Licensing", "MarketBillingService connected.");
        _service = IMarketBillingService.Stub.asInterface(service);
    }
		
	/**
	 * Must run before Initialize, since bindService is delegated to the attached base context.
	 */
	public void setContext(Context c)
    {
    	attachBaseContext(c);
    }

    public void onServiceDisconnected(ComponentName name) 
    {
    }
    
	public IBinder onBind(Intent arg0) 
	{	
		return null;
	}
	
	public class LocalBinder extends Binder 
	{
		Licensing getService() 
		{
	            return Licensing.this;
	    }
	  }
	
	/**
	 * Sets the fields every billing request carries: the method name, API version 1 and this app's
	 * package name. The package name is read from AndroidPluginActivity.curActivity, which must
	 * already be set.
	 */
	public static Bundle makeRequestBundle(String method) 
	{
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", AndroidPluginActivity.curActivity.getPackageName());
        
        return request;
    }
	
	/**
	 * Asks the service to buy entry.ProductId. On RESULT_OK with a purchase intent, it marks the
	 * entry VERIFYING, stores the request id and starts checkout from the current activity. A
	 * pending request is recorded for every reply, so a refused purchase still leaves a FAILED or
	 * CANCELED record. Returns true only when the intent was sent.
	 */
	public static boolean SendPurchaseRequest(CatalogEntry entry, String developerPayload)
	{
		String productId = entry.ProductId;
		Log.i("Licensing", "SendPurchaseRequest productId: " + productId);
        Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", productId);
        
        // Request a specific developer payload.
        if (developerPayload != null) 
        {
        	request.putString("DEVELOPER_PAYLOAD", developerPayload);
        }
        
        try
        {
        	Log.i("Licensing", "SendPurchaseRequest Sending Request");
        	request = _service.sendBillingRequest(request);
        	PendingIntent pIntent = request.getParcelable("PURCHASE_INTENT");
        	// Missing keys read as 0, so a reply without RESPONSE_CODE or REQUEST_ID yields 0 for
        	// that value.
        	int responseCode = request.getInt("RESPONSE_CODE");
        	long responseId = request.getLong("REQUEST_ID"); 
        	Consts.ResponseCode responseCodeEnum = Consts.ResponseCode.valueOf(responseCode);
        	// The request id is stored as text; later lookups by request id compare against this
        	// string form.
        	PurchaseDatabase.AddPendingRequest(entry.ProductId, String.valueOf(responseId), responseCodeEnum);
        	
        	if (pIntent != null)
        	{
        		Set<String> keys = request.keySet();
        		Log.i("Licensing", "SendPurchaseRequest keys " + keys);
        		Log.i("Licensing", "SendPurchaseRequest BILLING_RESPONSE_RESPONSE_CODE " + responseCode);
        		Log.i("Licensing", "SendPurchaseRequest BILLING_RESPONSE_REQUEST_ID " + responseId);
        		Log.i("Licensing", "SendPurchaseRequest BILLING_RESPONSE_PURCHASE_INTENT " + pIntent.toString());
        		
        		if (responseCodeEnum == Consts.ResponseCode.RESULT_OK)
        		{
        			// Reached only on RESULT_OK with an intent present; every other reply leaves
        			// the entry untouched.
        			entry.State = CatalogEntry.StateEnum.VERIFYING;
        			entry.RequestID = responseId;
        			Intent intent = new Intent();         			
            		try 
         			{
         				pIntent.send(AndroidPluginActivity.curActivity, responseCode, intent);
         				return true;
            		} 
         			// send() can throw CanceledException
         			catch (PendingIntent.CanceledException e) 
         			{
         				Log.e("Licensing", "SendPurchaseRequest error starting activity", e);
         			}
        		}	
        	}
        	else
        	{
        		Log.e("Licensing", "Error: SendPurchaseRequest BILLING_RESPONSE_PURCHASE_INTENT is null");
        	}
        }
        catch (RemoteException e)
        {
        	Log.e("Licensing", "SendPurchaseRequest Error " + e.getMessage());
        	e.printStackTrace();
        }
        
        return false;
	}
	
	/**
	 * Requests purchase details for the given notify ids under a caller-supplied nonce. It records
	 * one pending request per notify id, stored in the ProductId field, and all of them share the
	 * reply's REQUEST_ID. Returns true whenever the call itself succeeds, whatever the response
	 * code.
	 */
	public static boolean SendPurchaseInformationRequest(long nonce, String[] notifyIds)
	{
		Log.i("Licensing", "SendPurchaseInformationRequest nonce: " + nonce);
		Log.i("Licensing", "SendPurchaseInformationRequest notifyIds: " + notifyIds.length);
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        
        request.putLong("NONCE", nonce);

        request.putStringArray("NOTIFY_IDS", notifyIds);
        
        try
        {
        	Log.i("Licensing", "SendPurchaseInformationRequest Sending Request");
        	Log.i("Licensing", "SendPurchaseInformationRequest request: " + request.toString());
        	Log.i("Licensing", "SendPurchaseInformationRequest _service " + _service);
        	request = _service.sendBillingRequest(request);
        	Set<String> keys = request.keySet();
    		Log.i("Licensing", "SendPurchaseInformationRequest keys " + keys);
    		Log.i("Licensing", "SendPurchaseInformationRequest request: " + request.toString());
    		int responseCode = request.getInt("RESPONSE_CODE");
    		long responseId = request.getLong("REQUEST_ID");
    		Consts.ResponseCode responseCodeEnum = Consts.ResponseCode.valueOf(responseCode);
    		
    		for (int i = 0; i < notifyIds.length; ++i)
	        {
	        	String notifyId = notifyIds[i];
	        	PurchaseDatabase.AddPendingRequest(notifyId, String.valueOf(responseId), responseCodeEnum);
	        }
    		
    		Log.i("Licensing", "SendPurchaseInformationRequest responseCode: " + responseCodeEnum + " responseId: " + responseId);
			return true;
        }
        catch (RemoteException e)
        {
        	Log.e("Licensing", "SendPurchaseInformationRequest RemoteException " + e.getMessage());
        	e.printStackTrace();
        }
        catch (NullPointerException e)
        {
        	// Reached, for example, when _service is still null because the connection has not
        	// completed; false is returned.
        	Log.e("Licensing", "SendPurchaseInformationRequest NullPointerException " + e.getMessage());
        }
        
        return false;
	}
	
	/**
	 * Returns true only when the service answers RESULT_OK; any other code, or a RemoteException,
	 * gives false.
	 */
	public static boolean CheckBillingSupported()
	{
        Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
        boolean showError = true;
        
        try 
        {
            request = _service.sendBillingRequest(request);
            Set<String> keys = request.keySet();
            int responseCode = request.getInt("RESPONSE_CODE");
        	Consts.ResponseCode responseCodeEnum = Consts.ResponseCode.valueOf(responseCode);
        	
        	if (responseCodeEnum == Consts.ResponseCode.RESULT_OK)
        	{
        		showError = false; 	
        	}
    		else
    		{
    			Log.i("Licensing", "Failed CheckBillingSupported keys : " + keys);
    			Log.i("Licensing", "Failed CheckBillingSupported code : " + responseCodeEnum);

    		}
        }
        catch (RemoteException e)
        {
        	e.printStackTrace();
        	showError = true;
        } 
        
        return !showError;
	}
	
	/**
	 * Acknowledges the given notifications and returns the service's reply. On RemoteException the
	 * outgoing request bundle is returned unchanged instead.
	 */
	public static Bundle ConfirmNotifications(String[] notifyIDs)
	{
		Log.i("Licensing", "ConfirmNotifications notifyIds : " + notifyIDs);
        Bundle request = makeRequestBundle("CONFIRM_NOTIFICATION");  
        request.putStringArray("NOTIFY_IDS", notifyIDs);
        
        try
        {
        	request = _service.sendBillingRequest(request);
        }
        catch (RemoteException e)
        {
        	e.printStackTrace();
        }
        
        return request;
	}
	
	/**
	 * Asks the service to replay past transactions. The nonce is registered in sKnownNonces before
	 * sending, so the reply can be checked with isNonceKnown. As in ConfirmNotifications, a
	 * RemoteException returns the request bundle.
	 */
	public static Bundle RestoreTransactions()
	{
		Log.i("Licensing", "RestoreTransactions");
        Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");   
        request.putLong("NONCE", generateNonce());
        
        try
        {
        	request = _service.sendBillingRequest(request);
        }
        catch (RemoteException e)
        {
        	e.printStackTrace();
        }
        
        return request;
	}
	
	/**
	 * The nonce is added to the set before it is returned, so it is already known when any reply
	 * arrives.
	 */
	public static long generateNonce() 
	{
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	/**
	 * Boxing to Long makes remove and contains compare by value; removing an unknown nonce does
	 * nothing.
	 */
	public static void removeNonce(long nonce) 
	{
		sKnownNonces.remove(nonce);
	}

	public static boolean isNonceKnown(long nonce) 
	{
		return sKnownNonces.contains(nonce);
	}
}
