/*
 * Drives one rewarded-video ad source for a Cocos2d-x game and reports viewed or canceled outcomes
 * to native code on the GL thread. initRewardedAds records the activity and the first ad type and
 * unit. startLoadAds, once per activity, switches to that source through reloadRewardedAds, and a
 * failed Admob load can fall back once to a secondary unit set by setSecondaryAds. Load state
 * lives in static flags shared by the Admob listener, requestAds and showReardedAd, and closing an
 * ad schedules a reload three seconds later.
 */
package cn.fenvotor.toolkit;

import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

public class RewardedAdsLibrary 
{
	private static Cocos2dxActivity mTarget;
	
	/**
	 * getValue exposes the fixed integer id; only Admob has loading and showing logic in this
	 * class.
	 */
	public enum RewardedAdsType 
	{
		ForTest ( 0 ), 
		Vungle ( 1 ), 
		Admob ( 2 );
		
		private final int id;
		
		RewardedAdsType ( int id ) { this.id = id; }
		
		public int getValue () { return id; }
	};
	
	private static String mAdsUnitID = "";
	/**
	 * The type and unit currently in use; reloadRewardedAds replaces both, so after a fallback
	 * they hold the secondary values.
	 */
	private static RewardedAdsType mRewardAdType = RewardedAdsType.ForTest;
		
	// second ads
	private static boolean mIsSecondaryAdsEnable = false;
	private static RewardedAdsType mSecondaryRewardAdType = RewardedAdsType.ForTest;
	private static String mSecondaryAdsUnitId = "";
	
	private static RewardedAdsType mFirstRewardAdType = RewardedAdsType.ForTest;
	private static String mFirstAdsUnitId = "";
	
	static final Object mLock = new Object();
    
	public static native void onRewardedAdCanceled ();
	public static native void onRewardedAdViewed ();
	public static native void onRewardedAdClicked ();
	
	public static interface OnRewardedAdShowListener {
		void onShow ( RewardedAdsType type );
	}
	
	private static OnRewardedAdShowListener mShowListener = null;
	
	// vungle
	public static void requestVungleAds()
    {
    }
	
	// admob
	private static RewardedVideoAd mAdmobVideoAd;
	
	/**
	 * Loading blocks duplicate loadAd calls, Loaded is set by the listener and cleared when an ad
	 * is shown, and Watched records a reward between show and close.
	 */
	private static boolean mIsRewardedVideoLoading = false;
	private static boolean mIsRewardedVideoLoaded = false;
	private static boolean mIsRewardedVideoWatched = false;
	
	private static RewardedVideoAdListener mAdmobListener = new RewardedVideoAdListener () 
	{
	    @Override
	    public void onRewarded ( RewardItem reward ) 
	    {
	    	Log.e ( "RewardedAds", "Rewarded Ads[Admob] onRewarded" );
	    	
	    	// Read and reset in onRewardedVideoAdClosed to choose between the viewed and canceled
	    	// callbacks.
	    	mIsRewardedVideoWatched = true;
	    }

	    @Override
	    public void onRewardedVideoAdLeftApplication () 
	    {
	    	Log.e ( "RewardedAds", "Rewarded Ads[Admob] onRewardedVideoAdLeftApplication" );
	    }

	    @Override
	    public void onRewardedVideoAdClosed () {
	    	Log.e ( "RewardedAds", "Rewarded Ads[Admob] onRewardedVideoAdClosed" );
	    	
	    	// A close after a reward reports onRewardedAdViewed, otherwise onRewardedAdCanceled.
	    	// The flag is reset only after this choice, so the next ad starts as unwatched.
	    	mTarget.runOnGLThread ( mIsRewardedVideoWatched ? new Runnable() {
    			public void run() {
    				onRewardedAdViewed ();
    			}} : new Runnable() {
    			public void run() {
    				onRewardedAdCanceled ();
    			}} ); 
	    	
	    	mIsRewardedVideoWatched = false;
	    	
	    	// Queues the next load so an ad can be ready for the following show.
	    	DelayRequestHandler ();
	    }

		@Override
	    public void onRewardedVideoAdFailedToLoad ( int err ) 
	    {
			// Cleared first so a later requestAds or fallback reload is not blocked by the failed
			// attempt. Codes not listed below log with no cause text.
			mIsRewardedVideoLoading = false;
			
			String errCause = "";
	        switch (err) {
	            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
	                errCause = "Internal error";
	                break;
	            case AdRequest.ERROR_CODE_INVALID_REQUEST:
	                errCause = "Invalid request";
	                break;
	            case AdRequest.ERROR_CODE_NETWORK_ERROR:
	                errCause = "Network Error";
	                break;
	            case AdRequest.ERROR_CODE_NO_FILL:
	                errCause = "No fill";
	                break;
	        }
	        
	    	// The fallback runs only while the secondary unit differs from the current one.
	    	// Example: unit A fails and unit B is loaded; if B then fails, B equals mAdsUnitID and
	    	// nothing more happens.
	    	Log.e ( "RewardedAds", "Rewarded Ads[Admob] onRewardedVideoAdFailedToLoad, error: " + errCause );
	    	
	    	// reload once using second rewarded ads
	    	if ( mIsSecondaryAdsEnable && !mSecondaryAdsUnitId.equals ( mAdsUnitID ) )
	    	{
	    		Log.e ( "RewardedAds", "Rewarded Ads[Admob] " 
	                   + "Changing to another rewarded ad :" + mSecondaryRewardAdType.toString () );
	    		
	    		reloadRewardedAds ( mSecondaryRewardAdType, mSecondaryAdsUnitId );
	    	}
	    }

	    @Override
	    public void onRewardedVideoAdLoaded () 
	    {
	    	Log.e ( "RewardedAds", "Rewarded Ads[Admob] onRewardedVideoAdLoaded!" );
	    	
	    	// Loading is cleared together with this flag, so requestAds sees a ready ad rather
	    	// than a load in flight.
	    	mIsRewardedVideoLoaded = true;
	    	mIsRewardedVideoLoading = false;
	    }

	    @Override
	    public void onRewardedVideoAdOpened () 
	    {
	    }

	    @Override
	    public void onRewardedVideoStarted () 
	    {
	    }

	    @Override
	    public void onRewardedVideoCompleted () {
	    }
	};

    /**
     * Uses a one-shot Timer that cancels itself from its own thread after firing. The load is
     * posted back to the UI thread, and loadAdmobRewardedAd repeats its own guards.
     */
    private static void DelayRequestHandler () 
    {
    	// reload the admob ad after 3s
    	final Timer t = new Timer ();
    	
    	t.schedule ( new TimerTask() 
    	{
			@Override
			public void run () 
			{
				t.cancel ();
				mTarget.runOnUiThread ( new Runnable () 
				{
					@Override
					public void run() 
					{
						loadAdmobRewardedAd ();
					}
				} );
			}
    	}, 3 * 1000 );
	}
	
	private static AdRequest getAdRequest () 
	{
		return new AdRequest.Builder().build();
	}
	
	public static void initRewardedAds ( Cocos2dxActivity c, RewardedAdsType firstRewardType, String adsUnitId )
	{
		mTarget = c;
		
		mFirstRewardAdType = firstRewardType;
		mFirstAdsUnitId = adsUnitId;
	}
	
	/**
	 * Returns true for the three listed device names, which makes startLoadAds skip loading
	 * entirely; any exception while reading the device name counts as not excluded.
	 */
	private static boolean isExcludedDevice () 
	{
	    try 
	    {
	        String dev = Build.DEVICE.toLowerCase();
	        Log.e( "Hello Video", dev );
	        return dev.equalsIgnoreCase( "HWDRA-MG" ) || 
	        		dev.equalsIgnoreCase( "HWDUB-Q" ) ||
	        		dev.equalsIgnoreCase( "HWDRA-M" );
	    } 
	    catch ( Exception e ) 
	    {
	    	
	    }
	    return false;
	}

	/**
	 * Only the Admob type reports a real state; Vungle and ForTest always give false.
	 */
	public static boolean isRewardedAdLoaded()
    {
        try
        {
    		switch ( mRewardAdType )
    		{
    		case Vungle:
    			return false;
    		case Admob:
    			return mIsRewardedVideoLoaded;
    		default:
    			break;
    		}
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            return false;
        }
        
        return false;
    }
	
	/**
	 * Skips while a load is in flight, before reloadRewardedAds has created the ad object, or when
	 * an ad is already loaded. The loading flag is set before posting, so another caller in the
	 * meantime is turned away.
	 */
	private static void loadAdmobRewardedAd()
    {
        if ( mIsRewardedVideoLoading ) return;
    	if(mAdmobVideoAd == null) 
    		return;
    	
    	if(mAdmobVideoAd.isLoaded()) 
    		return;
    	
        Log.e ( "RewardedAds", "Rewarded Ads[Admob] loadAdmobRewardedAd..." );
        try
        {
        	mIsRewardedVideoLoading = true;
        	
        	mTarget.runOnUiThread ( new Runnable() {
				@Override
				public void run() {
				  mAdmobVideoAd.loadAd ( mAdsUnitID, getAdRequest () );				}
        	} );
        }
        catch ( Exception e )
        {  
        	e.printStackTrace();
        }
    }
	
	/**
	 * Destroys and drops the Admob object only when Admob is the current type. It then clears the
	 * start and load flags so startLoadAds can run again.
	 */
	public static void onActivityDestroy ()
	{
		if ( !isStartLoaded ) return;
		
		switch ( mRewardAdType )
		{
		case Admob:
		if ( mAdmobVideoAd != null )
		{
		  mAdmobVideoAd.destroy ( mTarget );
		  mAdmobVideoAd = null;
		}
		break;
		}
		// a recreated activity starts the ads again
		isStartLoaded = false;
		mIsRewardedVideoLoaded = false;
		mIsRewardedVideoLoading = false;
	}
	
	public static void onActivityPause ()
	{
		if ( !isStartLoaded ) return;
		
		switch ( mRewardAdType )
		{
		case Admob:
		if ( mAdmobVideoAd != null )
		{
		  mAdmobVideoAd.pause ( mTarget );
		}
		break;
		}
	}
	
	public static void onActivityResume ()
	{
		if ( !isStartLoaded ) return;
		
		switch ( mRewardAdType )
		{
		case Admob:
		if ( mAdmobVideoAd != null )
		{
		  mAdmobVideoAd.resume ( mTarget );
		}
		break;
		}
	}
	
	// load
	private static boolean isStartLoaded = false;
	
	/**
	 * Runs once per start cycle and never on excluded devices. It always begins with the first
	 * type and unit from initRewardedAds, even if an earlier cycle had fallen back.
	 */
	public static void startLoadAds ()
	{
		if ( isExcludedDevice () ) return;
		
		if ( isStartLoaded ) return;
		isStartLoaded = true;
		
		reloadRewardedAds ( mFirstRewardAdType, mFirstAdsUnitId );
	}
	
	/**
	 * Records the type and unit at once, then on the UI thread fetches the Admob instance,
	 * attaches the shared listener and loads. Other types only record the choice.
	 */
	private static void reloadRewardedAds ( RewardedAdsType rewardAdType, String adsID )
	{
		mRewardAdType = rewardAdType;
		mAdsUnitID = adsID;
		
		mTarget.runOnUiThread ( new Runnable () {
		public void run() {
			try
		    {
		        switch ( mRewardAdType )
		        {
				case Admob:
				{
					Log.e ( "RewardedAds", "Start to load Admob ads ..." );
		            mAdmobVideoAd = MobileAds.getRewardedVideoAdInstance ( mTarget );
		            mAdmobVideoAd.setRewardedVideoAdListener ( mAdmobListener );
		            
		            loadAdmobRewardedAd ();
					
					break;
				}
		        }
		    }
		    catch ( Exception e )
		    {
		    	e.printStackTrace();
		    }
		}});
	}
	
	/**
	 * The type argument is not read; calling this enables the one fallback used when a load fails.
	 */
	public static void setSecondaryAds ( RewardedAdsType rewardType, String ads_id, String type )
	{
		mIsSecondaryAdsEnable = true;
		
		mSecondaryRewardAdType = rewardType;
		mSecondaryAdsUnitId = ads_id;
	}
	
	public static void setOnRewardedAdShowListener ( OnRewardedAdShowListener l )
	{
		mShowListener = l;
	}
	
	/**
	 * Returns early before startLoadAds has run, when an ad is ready, or while one is loading.
	 * Otherwise it posts loadAdmobRewardedAd.
	 */
	public static void requestAds()
	{
		if ( !isStartLoaded ) return;
		
		if ( isRewardedAdLoaded () ) return;
		
		if ( mIsRewardedVideoLoading ) return;
		
		mTarget.runOnUiThread ( new Runnable() {
			public void run() {
				loadAdmobRewardedAd ();
			}
		});
	}
	
	/**
	 * Shows only if an Admob ad is loaded when the UI-thread task runs, and sends no native
	 * callback otherwise. Loaded is cleared before show so isRewardedAdLoaded turns false at once,
	 * and the show listener is told before the ad appears.
	 */
	public static void showReardedAd ()
    {
		if ( !isStartLoaded ) return;
		
	    switch ( mRewardAdType )
	    {
		case Admob:
		{
	                mTarget.runOnUiThread ( new Runnable() {public void run() {

	                if ( mAdmobVideoAd != null && mAdmobVideoAd.isLoaded () )
	                {
	                    mIsRewardedVideoLoaded = false;
	                    
	                    if ( mShowListener != null ) mShowListener.onShow ( mRewardAdType );
	                    
	                    try
	                    {
	                    		mAdmobVideoAd.show ();
	                    }
	                    catch ( Exception e )
	                    {
	                    		e.printStackTrace();
	                    }
	                }
	                
	                }});
			
			break;
		}
		case Vungle:
		{
		
			break;
		}
			
	
		}
    }
}
