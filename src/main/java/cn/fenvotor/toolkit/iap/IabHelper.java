/*
 * Binds to the Play Store's billing service and builds the owned-purchase query, the buy flow and
 * consumption on top of it. startSetup must succeed first. queryInventoryAsync and consumeAsync
 * capture mService, make their remote calls on a new worker thread through async, and post the
 * listener's answer to the main looper. launchPurchaseFlow keeps its request code and listener
 * until handleActivityResult claims the result. mAsyncInProgress counts unanswered worker
 * operations so that disposeWhenFinished can put off unbinding until the last one has run.
 */
package cn.fenvotor.toolkit.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the Play Store's in-app billing service (API version 3, type "inapp"): setup, the owned purchases,
 * the purchase flow and consumption. Every purchase, from a query or from the purchase flow, counts only when
 * its signature checks out against the game's public key.
 */
public class IabHelper
{
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int IABHELPER_MISSING_TOKEN = -1007;

	static final String TAG = "IabHelper";
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished ( IabResult result );
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished ( IabResult result, Inventory inventory );
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished ( IabResult result, Purchase info );
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished ( Purchase purchase, IabResult result );
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Bound to the main looper whichever thread builds the helper, so async answers always run on
	 * the UI thread.
	 */
	private final Handler mMainHandler = new Handler ( Looper.getMainLooper () );
	private boolean mDebugLog;
	private boolean mSetupDone;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private int mAsyncInProgress;
	/**
	 * Set when disposeWhenFinished finds operations pending; the answer that brings the count to
	 * zero clears it and disposes.
	 */
	private boolean mDisposeWhenFinished;
	/**
	 * Request code and listener of the pending buy flow; a new launch overwrites both, so only the
	 * latest flow is answered.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper ( Context ctx, String base64PublicKey )
	{
		mContext = ctx.getApplicationContext ();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging ( boolean enable )
	{
		mDebugLog = enable;
	}

	public boolean isSetupDone ()
	{
		return mSetupDone;
	}

	/** Binds the billing service and checks that it supports in-app items; the listener hears on the UI thread. */
	public void startSetup ( final OnIabSetupFinishedListener listener )
	{
		mServiceConn = new ServiceConnection ()
		{
			@Override
			public void onServiceConnected ( ComponentName name, IBinder binder )
			{
				mService = IInAppBillingService.Stub.asInterface ( binder );
				IabResult result;
				if ( mService == null )
				{
					result = new IabResult ( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable" );
				}
				else
				{
					try
					{
						int response = mService.isBillingSupported ( API_VERSION, mContext.getPackageName (), ITEM_TYPE_INAPP );
						// Only response 0 marks setup done; a response of 3, for example, gives a
						// result with code 3 and the message "Billing not supported".
						mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
						result = new IabResult ( response, mSetupDone ? "Setup successful" : "Billing not supported" );
					}
					catch ( RemoteException e )
					{
						result = new IabResult ( IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing" );
					}
				}
				logDebug ( "Setup finished: " + result );
				listener.onIabSetupFinished ( result );
			}

			@Override
			public void onServiceDisconnected ( ComponentName name )
			{
				// mSetupDone stays true here; async operations started afterwards capture the null
				// and fail through connected() with IABHELPER_REMOTE_EXCEPTION.
				mService = null;
			}
		};

		Intent intent = new Intent ( "com.android.vending.billing.InAppBillingService.BIND" );
		intent.setPackage ( "com.android.vending" );
		// A failed bind brings no connection callback, so the listener hears at once on the
		// caller's thread. The connection is dropped so disposeWhenFinished does not unbind it.
		if ( !mContext.bindService ( intent, mServiceConn, Context.BIND_AUTO_CREATE ) )
		{
			mServiceConn = null;
			listener.onIabSetupFinished ( new IabResult ( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable" ) );
		}
	}

	/** Reads the owned purchases and their products' details off the UI thread; the listener hears on it. */
	public void queryInventoryAsync ( final QueryInventoryFinishedListener listener )
	{
		// Read on the calling thread, so the worker uses one fixed reference even if
		// onServiceDisconnected clears the field meanwhile.
		final IInAppBillingService service = mService;
		async ( new Supplier< Runnable > ()
		{
			public Runnable get ()
			{
				// The listener receives this inventory even on failure, holding whatever pages
				// were read before the error.
				final Inventory inventory = new Inventory ();
				IabResult result;
				try
				{
					result = queryInventory ( service, inventory );
				}
				catch ( RemoteException | JSONException e )
				{
					result = new IabResult ( IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e );
				}
				final IabResult finalResult = result;
				return new Runnable ()
				{
					public void run ()
					{
						listener.onQueryInventoryFinished ( finalResult, inventory );
					}
				};
			}
		} );
	}

	/**
	 * Reads owned purchases page by page until the continuation token is empty, keeping only
	 * verified ones. It then fetches details for all owned SKUs in one getSkuDetails call.
	 */
	private IabResult queryInventory ( IInAppBillingService service, Inventory inventory )
			throws RemoteException, JSONException
	{
		connected ( service );
		String packageName = mContext.getPackageName ();
		String continuationToken = null;
		do
		{
			Bundle owned = service.getPurchases ( API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken );
			int response = responseCode ( owned.get ( RESPONSE_CODE ) );
			if ( response != BILLING_RESPONSE_RESULT_OK )
			{
				return new IabResult ( response, "Error refreshing inventory (querying owned items)" );
			}
			ArrayList< String > data = owned.getStringArrayList ( "INAPP_PURCHASE_DATA_LIST" );
			ArrayList< String > signatures = owned.getStringArrayList ( "INAPP_DATA_SIGNATURE_LIST" );
			// Both lists are needed because each purchase is checked against the signature at the
			// same index.
			if ( data == null || signatures == null )
			{
				return new IabResult ( IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() lacks purchases" );
			}
			for ( int i = 0; i < data.size (); i++ )
			{
				// A purchase that fails verification is only logged; the query still succeeds,
				// just with fewer items owned.
				if ( verifyPurchase ( data.get ( i ), signatures.get ( i ) ) )
				{
					// A purchase JSON without productId throws JSONException here and ends the
					// whole query.
					inventory.addPurchase ( new Purchase ( data.get ( i ) ) );
				}
				else
				{
					Log.w ( TAG, "Purchase signature verification failed, not owned: " + data.get ( i ) );
				}
			}
			continuationToken = owned.getString ( "INAPP_CONTINUATION_TOKEN" );
		}
		while ( !TextUtils.isEmpty ( continuationToken ) );

		ArrayList< String > skus = new ArrayList< String > ( inventory.getOwnedSkus () );
		if ( !skus.isEmpty () )
		{
			Bundle query = new Bundle ();
			query.putStringArrayList ( "ITEM_ID_LIST", skus );
			Bundle details = service.getSkuDetails ( API_VERSION, packageName, ITEM_TYPE_INAPP, query );
			int response = responseCode ( details.get ( RESPONSE_CODE ) );
			if ( response != BILLING_RESPONSE_RESULT_OK )
			{
				return new IabResult ( response, "Error refreshing inventory (querying prices of items)" );
			}
			ArrayList< String > detailsList = details.getStringArrayList ( "DETAILS_LIST" );
			if ( detailsList == null )
			{
				return new IabResult ( IABHELPER_BAD_RESPONSE, "Bundle returned from getSkuDetails() lacks details" );
			}
			for ( String json : detailsList )
			{
				// Each details JSON is filed under its own productId; getString throws
				// JSONException when it lacks one.
				inventory.addSkuDetails ( new JSONObject ( json ).getString ( "productId" ), json );
			}
		}
		logDebug ( "Inventory: " + skus );
		return new IabResult ( BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful" );
	}

	/** Asks the billing service for a buy intent and starts it; the result comes to handleActivityResult. */
	public void launchPurchaseFlow ( Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener )
	{
		IabResult failure;
		try
		{
			Bundle buy = mService.getBuyIntent ( API_VERSION, mContext.getPackageName (), sku, ITEM_TYPE_INAPP, "" );
			int response = responseCode ( buy.get ( RESPONSE_CODE ) );
			if ( response == BILLING_RESPONSE_RESULT_OK )
			{
				PendingIntent pendingIntent = buy.getParcelable ( "BUY_INTENT" );
				// Stored before the buy screen starts so that handleActivityResult can claim the
				// result the activity later receives for this request code.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult ( pendingIntent.getIntentSender (), requestCode, new Intent (), 0, 0, 0 );
				return;
			}
			failure = new IabResult ( response, "Unable to buy item " + sku );
		}
		catch ( IntentSender.SendIntentException e )
		{
			failure = new IabResult ( IABHELPER_SEND_INTENT_FAILED, "Failed to send intent" );
		}
		catch ( RemoteException e )
		{
			failure = new IabResult ( IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow" );
		}
		// On any failure the pending listener is dropped and this listener hears synchronously,
		// with no purchase.
		mPurchaseListener = null;
		listener.onIabPurchaseFinished ( failure, null );
	}

	/** Reads the purchase flow's result. Returns false when the request code is not the purchase flow's. */
	public boolean handleActivityResult ( int requestCode, int resultCode, Intent data )
	{
		// Also returns false once the flow's result has been delivered, since the listener is then
		// null; the caller can then handle the result itself.
		if ( requestCode != mRequestCode || mPurchaseListener == null ) return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the callback, so each flow answers once, and a flow the listener starts
		// from inside the callback keeps its own listener.
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// Cancellation is checked first, so a cancelled result counts as cancelled even when it
		// carries data.
		if ( resultCode == Activity.RESULT_CANCELED )
		{
			result = new IabResult ( IABHELPER_USER_CANCELLED, "User canceled" );
		}
		else if ( data == null )
		{
			result = new IabResult ( IABHELPER_BAD_RESPONSE, "Null data in purchase result" );
		}
		else
		{
			// With no extras the response counts as OK and both strings are null, so an OK result
			// ends as "Purchase data or signature missing".
			int response = responseCode ( data.getExtras () == null ? null : data.getExtras ().get ( RESPONSE_CODE ) );
			String purchaseData = data.getStringExtra ( "INAPP_PURCHASE_DATA" );
			String signature = data.getStringExtra ( "INAPP_DATA_SIGNATURE" );
			if ( resultCode != Activity.RESULT_OK )
			{
				result = new IabResult ( IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response" );
			}
			else if ( response != BILLING_RESPONSE_RESULT_OK )
			{
				result = new IabResult ( response, "Problem purchasing item" );
			}
			else if ( purchaseData == null || signature == null )
			{
				result = new IabResult ( IABHELPER_BAD_RESPONSE, "Purchase data or signature missing" );
			}
			else if ( !verifyPurchase ( purchaseData, signature ) )
			{
				result = new IabResult ( IABHELPER_VERIFICATION_FAILED, "Signature verification failed" );
			}
			else
			{
				try
				{
					purchase = new Purchase ( purchaseData );
					result = new IabResult ( BILLING_RESPONSE_RESULT_OK, "Success" );
				}
				catch ( JSONException e )
				{
					result = new IabResult ( IABHELPER_BAD_RESPONSE, "Failed to parse purchase data" );
				}
			}
		}
		listener.onIabPurchaseFinished ( result, purchase );
		return true;
	}

	/** Consumes the purchase by its token off the UI thread; the listener hears on it. */
	public void consumeAsync ( final Purchase purchase, final OnConsumeFinishedListener listener )
	{
		final IInAppBillingService service = mService;
		async ( new Supplier< Runnable > ()
		{
			public Runnable get ()
			{
				IabResult result;
				// Checked before any service call; Purchase reads the token with optString, so a
				// JSON without purchaseToken lands here.
				if ( TextUtils.isEmpty ( purchase.getToken () ) )
				{
					result = new IabResult ( IABHELPER_MISSING_TOKEN, "No token for " + purchase.getSku () );
				}
				else
				{
					try
					{
						// The result carries the service's raw response, so isSuccess holds only
						// when that response is 0.
						int response = connected ( service ).consumePurchase ( API_VERSION, mContext.getPackageName (), purchase.getToken () );
						result = new IabResult ( response, "Consuming " + purchase.getSku () );
					}
					catch ( RemoteException e )
					{
						result = new IabResult ( IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming" );
					}
				}
				final IabResult finalResult = result;
				return new Runnable ()
				{
					public void run ()
					{
						listener.onConsumeFinished ( purchase, finalResult );
					}
				};
			}
		} );
	}

	/** Unbinds the billing service now, or once the operations under way have answered. */
	public void disposeWhenFinished ()
	{
		// While operations are pending only the flag is set; async calls this again once the count
		// reaches zero.
		if ( mAsyncInProgress > 0 )
		{
			mDisposeWhenFinished = true;
			return;
		}
		// Setup, service, connection and the pending buy listener are all dropped, so isSetupDone
		// turns false and a later buy result is no longer claimed.
		mSetupDone = false;
		if ( mServiceConn != null )
		{
			mContext.unbindService ( mServiceConn );
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Runs the work on its own thread and its answer on the UI thread. */
	private void async ( final Supplier< Runnable > work )
	{
		// Counted before the thread starts, so a disposeWhenFinished called right afterwards
		// already sees the operation as pending.
		mAsyncInProgress++;
		new Thread ( new Runnable ()
		{
			public void run ()
			{
				final Runnable answer = work.get ();
				mMainHandler.post ( new Runnable ()
				{
					public void run ()
					{
						// Lowered before the answer runs: if the answer starts another operation,
						// the count rises again and the deferred dispose waits for that one too.
						mAsyncInProgress--;
						answer.run ();
						if ( mDisposeWhenFinished && mAsyncInProgress == 0 )
						{
							// The flag is cleared first because disposeWhenFinished, called with a
							// zero count, does the unbinding itself.
							mDisposeWhenFinished = false;
							disposeWhenFinished ();
						}
					}
				} );
			}
		}, TAG ).start ();
	}

	private static IInAppBillingService connected ( IInAppBillingService service ) throws RemoteException
	{
		// Turns a missing service into a RemoteException, so the callers' existing catch reports
		// IABHELPER_REMOTE_EXCEPTION.
		if ( service == null ) throw new RemoteException ( "Billing service not connected" );
		return service;
	}

	/** The billing service's response code; a missing one means OK. */
	private static int responseCode ( Object code )
	{
		if ( code == null ) return BILLING_RESPONSE_RESULT_OK;
		// Any Number type is accepted, Integer or Long alike: a Long 7 gives 7, while a String "0"
		// gives IABHELPER_BAD_RESPONSE.
		if ( code instanceof Number ) return ( ( Number ) code ).intValue ();
		return IABHELPER_BAD_RESPONSE;
	}

	/** Checks the purchase JSON's RSA signature (SHA1withRSA) against the game's X.509 public key in Base64. */
	private boolean verifyPurchase ( String purchaseData, String signature )
	{
		// An empty key or signature fails without trying, so no purchase counts while the key is
		// unset.
		if ( TextUtils.isEmpty ( mPublicKey ) || TextUtils.isEmpty ( signature ) ) return false;
		try
		{
			// A malformed Base64 key or signature throws IllegalArgumentException, which the catch
			// turns into a failed check.
			byte[] key = Base64.decode ( mPublicKey, Base64.DEFAULT );
			Signature verifier = Signature.getInstance ( "SHA1withRSA" );
			verifier.initVerify ( KeyFactory.getInstance ( "RSA" ).generatePublic ( new X509EncodedKeySpec ( key ) ) );
			// The exact UTF-8 bytes of the JSON text are checked, so any change to that text, even
			// whitespace, fails verification.
			verifier.update ( purchaseData.getBytes ( StandardCharsets.UTF_8 ) );
			return verifier.verify ( Base64.decode ( signature, Base64.DEFAULT ) );
		}
		catch ( GeneralSecurityException | IllegalArgumentException e )
		{
			Log.e ( TAG, "Signature check failed: " + e );
			return false;
		}
	}

	private void logDebug ( String msg )
	{
		if ( mDebugLog ) Log.d ( TAG, msg );
	}
}
