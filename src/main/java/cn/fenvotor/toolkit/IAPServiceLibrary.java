/*
 * Bridges a Cocos2d-x game's native code to in-app billing through IabHelper. init stores the
 * activity, public key and SKU list. start builds the helper on the UI thread, reports setup to
 * native code, registers a purchases-updated receiver and syncs ownership. Ownership of each SKU
 * is cached in mSKUPurchaseMap by inventory queries and by successful purchases, and
 * isProductPurchased only reads that cache. Helper calls are posted to the UI thread, while every
 * native callback is posted to the GL thread through runOnGLThread.
 */
package cn.fenvotor.toolkit;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.fenvotor.toolkit.iap.IabBroadcastReceiver;
import cn.fenvotor.toolkit.iap.IabHelper;
import cn.fenvotor.toolkit.iap.IabResult;
import cn.fenvotor.toolkit.iap.Inventory;
import cn.fenvotor.toolkit.iap.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class IAPServiceLibrary
{
	static final String TAG = "IAPServiceLibrary";
	static final String Key_OnceStup = "iap_once";
	
	/**
	 * These are implemented in native code; every call site here posts them onto the GL thread
	 * instead of calling them from the UI or billing callback threads.
	 */
	public static native void onIAPSetupCompleted ( boolean bSuccessed );
	public static native void onProductsSyncCompleted ();
	public static native void onPurchaseCompleted ( String product, boolean bSuccessed );

	// The helper object
    static IabHelper mHelper;
    
    /**
     * Fired by mBroadcastReceiver when the purchases-updated action arrives, so the cached
     * ownership map is refreshed through the same guarded sync path.
     */
    private static IabBroadcastReceiver.IabBroadcastListener mIabBroadcastListener = new IabBroadcastReceiver.IabBroadcastListener () 
    {
        public void receivedBroadcast () 
        {
            Log.d ( TAG, "Received broadcast notification. Querying inventory." );
            syncProductsStatus ();
        }
    };
    
    /**
     * Created and registered only after setup succeeds; destroy unregisters it when it is set.
     */
    static IabBroadcastReceiver mBroadcastReceiver;
    
	static Cocos2dxActivity mActivity;
	/**
	 * Maps each SKU to an owned flag and is replaced with an empty map by init; keys that are
	 * absent read as not owned.
	 */
	static Map< String, Boolean > mSKUPurchaseMap;
	/**
	 * Holds its own copy of the list passed to init, so later changes to the caller's list do not
	 * change which SKUs a sync writes.
	 */
	static List< String > mSKUList;
	static String mBaseKey;
	/**
	 * Set once by start and never cleared, so a second start call only reports a failed setup
	 * instead of building another helper.
	 */
	static boolean mIsStarted;

	public interface OnIAPStartListener
	{
		void onStart ();
	}
	
	static OnIAPStartListener mStartListener;
	
	/**
	 * Must run before start, syncProductsStatus or purchaseProduct, which all use mActivity;
	 * sku_list must not be null, and calling init again empties the ownership cache.
	 */
	public static void init ( Cocos2dxActivity activity, String base_key, List< String > sku_list )
	{
		mActivity = activity;
		
		mSKUList = new ArrayList< String > ();
		
		for ( String sku : sku_list )
		{
			mSKUList.add ( sku );
		}

		mSKUPurchaseMap = new HashMap< String, Boolean > ();
		
		mBaseKey = base_key;
	}
	
	public static void setOnIAPStartListener ( OnIAPStartListener listener )
	{
		mStartListener = listener;
	}
	
	/**
	 * Setting mHelper to null makes any listener callback that arrives later return early.
	 */
	public static void destroy ()
	{
		if ( mBroadcastReceiver != null )
		{
			mActivity.unregisterReceiver ( mBroadcastReceiver );
		}
		
        Log.d ( TAG, "Destroying helper." );
        if ( mHelper != null ) 
        {
            mHelper.disposeWhenFinished ();
            mHelper = null;
        }
	}
	
	/**
	 * Remembered by purchaseProduct so the finish listener knows which SKU and consumability the
	 * in-flight purchase had; a new purchase call overwrites both.
	 */
	static String mCurrentProductSKU = "";
	static boolean mIsCurrentProductConsumable;
	
	/**
	 * Passed to launchPurchaseFlow; the activity must forward its results through
	 * handleActivityResult for the purchase listener to run.
	 */
	static final int RC_REQUEST = 10001; // request code for the purchase flow
	
	/**
	 * Prevents overlapping inventory queries; it is set on the UI thread in syncProductsStatus and
	 * cleared first thing in the query listener.
	 */
	static boolean mIsPurchaseSyncing;
	
	// Listener that's called when we finish querying the items and subscriptions we own
    private static IabHelper.QueryInventoryFinishedListener mPurchaseSyncListener = new IabHelper.QueryInventoryFinishedListener () 
    {
        public void onQueryInventoryFinished ( IabResult result, Inventory inventory ) 
        {
        	// Cleared, and the native sync notification posted, before any check, so native code
        	// hears back on every outcome, including failure or disposal, and a later sync is not
        	// blocked.
        	mIsPurchaseSyncing = false;
			
        	mActivity.runOnGLThread ( new Runnable () {
				@Override
				public void run() {
					onProductsSyncCompleted ();
				}
			} );
        	
            Log.d ( TAG, "Query inventory finished." );
            if ( mHelper == null ) return;
            
            if ( result.isFailure () )  // Is it a failure?
            {
                Log.e ( TAG, "Failed to query inventory: " + result );
                return;
            }
            Log.d ( TAG, "Query inventory was successful." );                

    		// Writes an entry for every configured SKU, so a SKU that is no longer owned is
    		// overwritten with false rather than left stale.
    		for ( String sku : mSKUList )
    		{
    			inventory.getSkuDetails ( sku );
            	
            	Purchase p = inventory.getPurchase ( sku );
            	
            	// The user has purchased item(s)
            	boolean purchased = p != null && verifyDeveloperPayload ( p );
            	
            	mSKUPurchaseMap.put ( sku, purchased );
    		}
        }
    };

    /** Reads the developer payload of a purchase; every purchase is currently accepted. */
    private static boolean verifyDeveloperPayload ( Purchase p ) 
    {
    	String payload = p.getDeveloperPayload ();
    	
    	/*
         * TODO: verify that the developer payload of the purchase is correct. It will be the same one
         * that you sent when initiating the purchase.
         *
         * WARNING: Locally generating a random string when starting a purchase and verifying it
         * here might seem like a good approach, but this will fail in the case where the user
         * purchases an item on one device and then uses your app on a different device, because on
         * the other device you will not have access to the random string you originally generated.
         *
         * So a good developer payload has these characteristics:
         *
         * 1. If two different users purchase an item, the payload is different between them,
         *    so that one user's purchase can't be replayed to another user.
         *
         * 2. The payload must be such that you can verify it even when the app wasn't the one
         *    who initiated the purchase flow (so that items purchased by the user on one device
         *    work on other devices owned by the user).
         *
         * Using your own server to store and verify developer payloads across app installations
         * is recommended.
         */
    	
        return true;        
    }
    
    /**
     * Posts an inventory query to the UI thread. It does nothing before init, before setup has
     * finished, or while a query is already in flight; results land in mPurchaseSyncListener.
     */
    public static void syncProductsStatus ()
    {
    	if ( mActivity == null ) return;
    	
    	Log.i ( TAG, "syncProductsStatus" );
    	
		mActivity.runOnUiThread ( new Runnable() 
		{
			public void run() 
			{
				try
				{
			        if ( mHelper == null ) return;
			        if ( !mHelper.isSetupDone () ) return;
			        
			        if ( mIsPurchaseSyncing ) return;
			    	mIsPurchaseSyncing = true;
			    	
			    	Log.i ( TAG, "Start query inventory..." );
			        
			        mHelper.queryInventoryAsync ( mPurchaseSyncListener );
				}
				catch ( Exception e )
				{
					Log.e ( TAG, "Error querying inventory: " + e.getMessage () );
				}
			}
		} );
		
    }
    
    /**
     * Reads only the cache, so it returns false until a sync or a purchase has recorded the SKU. A
     * null map before init and unknown SKUs both give false.
     */
    public static boolean isProductPurchased ( String product_id )
    {
    	if ( mSKUPurchaseMap == null ) return false;
    	
    	Boolean ret = mSKUPurchaseMap.get ( product_id );
    	
		Log.e ( TAG, "purchase = " + product_id + "=" + ret );
    	
    	return ret != null ? ret.booleanValue () : false;
    }
	
	/**
	 * Both a setup that is not done and a launch that throws are reported to native code as
	 * onPurchaseCompleted with false. Otherwise the outcome arrives later in
	 * mPurchaseFinishedListener.
	 */
	public static void purchaseProduct ( String product_id, boolean is_consumable )
	{
		try
		{
			mCurrentProductSKU = product_id;
    		mIsCurrentProductConsumable = is_consumable;
    		
    		if ( mHelper == null || !mHelper.isSetupDone () )
    		{
                Log.e ( TAG, "Error launching purchase flow isSetupDone." );
    			mActivity.runOnGLThread ( new Runnable() 
    			{
    			    public void run() 
    			    {
    			    	onPurchaseCompleted ( product_id, false );
    			    }
    			} );
    			return;
    		}

			mHelper.launchPurchaseFlow ( mActivity, mCurrentProductSKU, RC_REQUEST, 
					mPurchaseFinishedListener );
		} 
    	catch ( Exception e ) 
    	{
    		mActivity.runOnGLThread ( new Runnable() 
    		{
    		    public void run() 
    		    {
    		    	onPurchaseCompleted ( product_id, false );
    		    }
    		} );
    		
            Log.e ( TAG, "Error launching purchase flow." );
            e.printStackTrace ();
		}
	}
	
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
		= new IabHelper.OnIabPurchaseFinishedListener() 
	{
        public void onIabPurchaseFinished ( IabResult result, Purchase info ) 
        {
            Log.d ( TAG, "Purchase finished: " + result + ", purchase: " + info );

            // if we were disposed of in the meantime, quit.
            if ( mHelper == null ) return;
            
            if ( result.isFailure () ) 
            {
            	// The do/while(false) lets each break jump straight to the return. Only a
            	// consumable purchase whose failure carries response 7 consumes the owned copy and
            	// reports false. Other failures return without a native callback.
            	do 
            	{
	                Log.e ( TAG, "Error purchasing: " + result );
	                
            		if ( !mIsCurrentProductConsumable ) break;
            		
            		if ( result.getResponse () != 7 ) break;
	                
	                consumePurchase ( mCurrentProductSKU );
                	
                	mActivity.runOnGLThread ( new Runnable() {
					    public void run() {
					    	onPurchaseCompleted ( mCurrentProductSKU, false );
					    }
                	} );
            	} while ( false );
                
                return;
            }
            
            if ( !verifyDeveloperPayload ( info ) ) 
            {
                Log.e ( TAG, "Error purchasing. Authenticity verification failed." );
                return;
            }
            
            // Marks the SKU named by the returned purchase as owned in the cache, not
            // mCurrentProductSKU.
            mSKUPurchaseMap.put(info.getSku(), true);
            
            // Copied into a final local so the GL-thread runnable reports this purchase even if
            // another purchase later changes the shared fields.
            final String sku = info.getSku ();

            mActivity.runOnGLThread ( new Runnable() {
			    public void run() {
			    	onPurchaseCompleted ( sku, true );
			    }
            } );

            Log.d ( TAG, "Purchase successful." );
        }
    };
    
    /**
     * Must follow init, since it uses mActivity and mBaseKey. The first call builds the helper on
     * the UI thread and starts asynchronous setup; repeat calls only post a failed setup
     * notification.
     */
    public static void start ()
    {
    	Log.e ( TAG, "start" );
    	
		if ( mIsStarted )
		{
        	mActivity.runOnGLThread ( new Runnable() {
			    public void run() {
			    	onIAPSetupCompleted ( false );
			    }
        	} );
    		return;
		}
		
		mIsStarted = true;
		
		mActivity.runOnUiThread ( new Runnable() 
		{
			public void run() 
			{
				mHelper = new IabHelper( mActivity, mBaseKey );
		        
				// enable debug logging (for a production application, you should set this to false).
				mHelper.enableDebugLogging ( false );

				// Start setup. This is asynchronous and the specified listener will be called
				// once setup completes.
				mHelper.startSetup ( new IabHelper.OnIabSetupFinishedListener() 
				{
					public void onIabSetupFinished ( IabResult result ) 
					{
						// On failure no receiver is registered, the start listener is not called
						// and no sync starts.
						if ( !result.isSuccess () ) 
						{
							Log.e ( TAG, "Problem setting up in-app billing: " + result );
		                	mActivity.runOnGLThread ( new Runnable() {
							    public void run() {
							    	onIAPSetupCompleted ( false );
							    }
		                	} );
							return;
						}

						// IAB is fully set up
	                	mActivity.runOnGLThread ( new Runnable() {
						    public void run() {
		            			onIAPSetupCompleted ( true );
						    }
	                	} );

						// Register for broadcast messages about updated purchases once the helper is set up.
						mBroadcastReceiver = new IabBroadcastReceiver ( mIabBroadcastListener );
						// The receiver's listener calls syncProductsStatus whenever this action is
						// broadcast.
						IntentFilter broadcastFilter = new IntentFilter ( "com.android.vending.billing.PURCHASES_UPDATED" );
						mActivity.registerReceiver ( mBroadcastReceiver, broadcastFilter );

						// Runs after the successful setup has been posted to native code and
						// before the first ownership sync is requested.
						if ( mStartListener != null )
						{
							mStartListener.onStart ();
						}
						
						// This initial sync fills the cache for every configured SKU, and its
						// completion reaches native code as onProductsSyncCompleted.
						syncProductsStatus ();
					}
				} );
			}
		} );
    }

    // Consumes the owned purchase of the given SKU
    public static void consumePurchase ( final String sku ) 
    {
    	// Queries the inventory again on the UI thread and consumes the purchase for sku only if
    	// one is found. The result is only logged by mConsumeFinishedListener, and mSKUPurchaseMap
    	// is left unchanged.
    	mActivity.runOnUiThread ( new Runnable () 
    	{
    		public void run () 
    		{
    			try 
    			{
			        if ( mHelper == null ) return;
			        if ( !mHelper.isSetupDone () ) return;

					// query all the purchases that the user owns.
					// the listener will get the purchases from the cache of the
					// iab helper
					mHelper.queryInventoryAsync ( new IabHelper.QueryInventoryFinishedListener () 
					{
					    public void onQueryInventoryFinished ( IabResult result, Inventory inventory ) 
					    {
							Purchase purchase = inventory.getPurchase ( sku );
							if ( purchase != null ) 
							{
								try 
								{
									mHelper.consumeAsync ( purchase, mConsumeFinishedListener ); 
								} 
								catch ( Exception e) 
								{
									Log.e ( TAG, "Error consuming purchase..." );
								}
							}
					    }
					});
    			} 
    			catch ( Exception e ) 
    			{
    				Log.e ( TAG, "Error consuming purchase..." );
    			}
    		}
    	});  
    }
    
    /**
     * Only logs; it neither updates mSKUPurchaseMap nor notifies native code.
     */
    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener 
		= new IabHelper.OnConsumeFinishedListener() 
	{
    	public void onConsumeFinished ( Purchase p, IabResult result ) 
    	{
    		Log.e ( TAG, result.isSuccess() ? 
					"Consumption successful. Provisioning." : "Error while consuming: " + result );
    	}
	};
	
	/**
	 * Forwards activity results to the helper only while it exists and is set up; exceptions are
	 * printed, not rethrown.
	 */
	public static void handleActivityResult ( int requestCode, int resultCode, Intent data )
	{
		try
		{
			// Pass on the activity result to the helper for handling
			if ( mHelper == null ) return;
	        if ( !mHelper.isSetupDone () ) return;

	        mHelper.handleActivityResult ( requestCode, resultCode, data );
		}
		catch ( Exception e )
		{
			e.printStackTrace ();
		}
	}
}
