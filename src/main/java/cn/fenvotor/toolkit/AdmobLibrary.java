/*
 * Drives AdMob banner and interstitial ads inside a Cocos2d-x activity and reports ad events back
 * to the game through FunctionLibrary callbacks queued on the GL thread. Nothing loads until
 * startLoadAds sets isStartLoaded, and most public methods stay no-ops before then. The banner is
 * an AdView added to the given FrameLayout, and the position and visibility setters rewrite one
 * shared layout-params object. An interstitial request starts on the primary unit; MyAdListener
 * then retries, switches once to the secondary unit, or stops. The ready, in-flight and secondary
 * flags tell doShowFullAd which unit to show.
 */
package cn.fenvotor.toolkit;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

@SuppressWarnings("unused") //使用c++层的jni函数

public class AdmobLibrary
{
	/**
	 * Lets the single listener class branch between banner and interstitial callbacks.
	 */
	enum AdmobShowType
	{
        Banner,
        Full
	}

	private Cocos2dxActivity mContext;
	public static String tag = "AdmobLibrary";
	public static int MAX_LOAD_BANNER_TRY_TIMES = 0;
	/**
	 * Once m_FullTotalFailTimes reaches this, doRequestFullAd stops requesting; the counter only
	 * grows when the secondary unit fails, and any interstitial load resets it.
	 */
	public static int MAX_FULL_TOTAL_FAIL_TIMES = 10;
	
	/**
	 * Retries per unit before switching; at 0 the first failure of a unit goes straight to the
	 * secondary ID or ends the attempt.
	 */
	public static int MAX_LOAD_FULL_TRY_TIMES = 0;

	private FrameLayout m_frameTarget = null;
	/**
	 * Set once by startLoadAds and never cleared.
	 */
	private boolean isStartLoaded = false;
	
	//full vars
	private int m_FullTotalFailTimes = 0;


	/// banner vars
	private AdView m_adView = null;
	private String m_googleBannerId = null;
	// 第二条Banner广告单元
	private String mSecondaryBannerId = null;
	// 是否使用第二条Banner
	private boolean m_isSecondaryBannerUsed = false;

	private boolean m_isBannerAtTop = false;
	/**
	 * Set on the first banner load and never cleared, so later banner failures are ignored.
	 */
	private boolean m_isBannerLoaded = false;
	/**
	 * Stored even before startLoadAds, so requestBanner can apply it to a newly built view.
	 */
	private boolean m_bannerVisible = false;
	/**
	 * One params object, mutated in place by the position setters and reapplied with updateLayout.
	 */
	private FrameLayout.LayoutParams m_layoutInfo;
	private int m_HorizontalPos = Gravity.CENTER_HORIZONTAL;
	private int m_BannerLoadTimes = 0;
	/**
	 * Pixel height of the banner, filled in on its first load; 0 until then.
	 */
	private float m_BannerHeight = 0.0f;

	/// public full ad vars
	
	private InterstitialAd m_FirstFullAdUnit = null;
	private InterstitialAd m_SecondaryFullAdUnit = null;
	private String m_googleFullAdId = null;
	private String mSecondaryFullId = null;
	/**
	 * Chooses which interstitial unit impRequestFullAd loads and doShowFullAd shows.
	 */
	private boolean m_isSecondaryFullUsed = false;
	/**
	 * True when an interstitial has loaded and has not yet been shown.
	 */
	private boolean m_isFullAdFinished = false;
	/**
	 * In-flight guard for interstitial requests; being static, it is shared by every instance.
	 */
	private static boolean m_isFullAdRequesting = false;
	private int m_FullLoadTimes = 0;
	/**
	 * Both listeners are created once and reattached to each new ad object.
	 */
	private MyAdListener mFullListener = new MyAdListener(AdmobShowType.Full);
	private MyAdListener mBannerListener = new MyAdListener(AdmobShowType.Banner);


	/**
	 * Only stores the arguments; no ad is created until startLoadAds.
	 */
	public AdmobLibrary(Cocos2dxActivity context,FrameLayout target,String bannerId,String fullId )
	{
		mContext = context;
		m_frameTarget = target;
		m_googleBannerId = bannerId;
		m_googleFullAdId = fullId;
	}

	/**
	 * 设置第二个ID
	 */
	public void setSecondaryUnitIds(String secondaryBannerId,String secondaryFullId)
	{
		// A null or empty ID disables that fallback, because the listener checks both before
		// switching.
		mSecondaryBannerId = secondaryBannerId;
		mSecondaryFullId = secondaryFullId;
	}
	
	/*
	 * 当预加载广告失败后，延迟一定时间执行请求
	 */
	private void DelayRequestFullAd()
	{
		// Retry path: after 3000 ms it calls impRequestFullAd directly, which skips
		// doRequestFullAd's guards and keeps the current unit choice, so a retry on the secondary
		// unit stays there.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() 
		{    
			@Override    
			public void run()    
			{
				// Each call makes its own Timer; cancelling it after the single run ends the
				// timer's thread.
				timer.cancel();
				mContext.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						AdmobLibrary.this.impRequestFullAd();
					}
				});
			}    
		}; 
		timer.schedule(task, 3000); 
	}

	/*
	 * 广告关闭后, 延迟一定时间重新请求
	*/
	private void DelayRequestHandler()
	{
		// Reload after a close: unlike DelayRequestFullAd, it goes through doRequestFullAd, so the
		// guards apply and loading restarts on the primary unit.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				timer.cancel();
				mContext.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						AdmobLibrary.this.doRequestFullAd();
					}
				});
			}
		};
		timer.schedule(task, 3000);
	}

	/*
	 * Request a Google Advertisement
	 */
	private static AdRequest getAdRequest(boolean test)
	{
		return new AdRequest.Builder().build();
	}

	private AdSize getAdSize()
	{
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = mContext.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Width in dp for the adaptive size, e.g. 1080 px at density 3.0 gives 360.
		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for banner.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, adWidth);
	}
	
	/**
	 * Creates each InterstitialAd once per unit with its ID, then loads whichever unit
	 * m_isSecondaryFullUsed selects. An exception is only printed and leaves m_isFullAdRequesting
	 * as it was.
	 */
	private void impRequestFullAd()
	{		
		this.mContext.runOnUiThread(new Runnable()
		{
            @Override
            public void run()
            {
                try
                {
					InterstitialAd showAd;
					if (!m_isSecondaryFullUsed)//第一次请求，用第一个ID
					{
						if (m_FirstFullAdUnit == null)
						{
							m_FirstFullAdUnit = new InterstitialAd(mContext);
							m_FirstFullAdUnit.setAdUnitId(m_googleFullAdId);
						}
						// Reattached on every request because onAdFailedToLoad detaches the
						// listener from the failed unit.
						m_FirstFullAdUnit.setAdListener(mFullListener);
						showAd = m_FirstFullAdUnit;
					}
					else
					{
						if (m_SecondaryFullAdUnit == null)
						{
							m_SecondaryFullAdUnit = new InterstitialAd(mContext);
							m_SecondaryFullAdUnit.setAdUnitId(mSecondaryFullId);
						}
						m_SecondaryFullAdUnit.setAdListener(mFullListener);
						showAd = m_SecondaryFullAdUnit;
					}
					showAd.loadAd(getAdRequest(true));
                }
				catch (Exception e)
                {
                    e.printStackTrace();
                }
			}
		});
	}

	private static boolean isExcludeBannerAdsDevice()
	{
        return Build.VERSION.SDK_INT == 19;/// android 4.4
	}

	private static boolean isExcludeFullAdsDevice()
	{
        return Build.VERSION.SDK_INT == 19;/// android 4.4
	}
	
	/**
	 * With empty true, any existing AdView is torn down and a new one is built from the current
	 * unit choice, size, gravity and visibility; every caller shown passes true.
	 */
	private void requestBanner(boolean empty)
	{		
		try {		
			if (empty) {
				if(m_adView != null)
				{
					m_adView.setAdListener(null);
					m_frameTarget.removeView(m_adView);
					m_adView.destroy();
					m_adView = null;
				}
							
				m_adView = new AdView(mContext);
				m_adView.setAdUnitId(m_isSecondaryBannerUsed?mSecondaryBannerId:m_googleBannerId);
				m_adView.setAdSize(getAdSize());
				m_layoutInfo = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				m_layoutInfo.gravity = m_HorizontalPos;
				// Combines horizontal and vertical gravity, e.g. CENTER_HORIZONTAL | BOTTOM by
				// default.
				m_layoutInfo.gravity |= m_isBannerAtTop ? Gravity.TOP : Gravity.BOTTOM;
				//set new layout
				m_adView.setLayoutParams(m_layoutInfo);
				m_adView.setAdListener(mBannerListener);
				m_frameTarget.addView(m_adView);

				// Applies visibility requested before the view existed.
				setBannerVisible(m_bannerVisible);
			}

			mContext.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_adView.loadAd(getAdRequest(false));
				}
			});

		} catch (Exception e) {
			// Removes a partly built view so m_adView is null after a failure.
			if (m_adView != null) {
				m_adView.setAdListener(null);
				//remove last ad view
				m_frameTarget.removeView(m_adView);
				m_adView.destroy();
				m_adView = null;
			}
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	class MyAdListener extends AdListener
	{
		AdmobShowType mShowType = AdmobShowType.Banner;
		MyAdListener(AdmobShowType type)
		{
			mShowType = type;
		}

		@Override
		public void onAdClosed()
		{
			super.onAdClosed();
			if (mShowType == AdmobShowType.Full)
			{
				/// prepare for the next request
				DelayRequestHandler();
				mContext.runOnGLThread(new Runnable()
				{
					@Override
					public void run()
					{
						FunctionLibrary.onInterstitialClosed();
					}
				});
			}
		}

		@Override
		public void onAdFailedToLoad(int code)
		{
			// Once a banner has loaded, failed refreshes change nothing.
			if (mShowType == AdmobShowType.Banner)
			{
				if (m_isBannerLoaded)
					return;
			}
			else
			{
				// A failed interstitial is no longer ready, and its unit is detached until
				// impRequestFullAd reattaches the listener.
				m_isFullAdFinished = false;
				if (m_isSecondaryFullUsed)
				{
					// The in-flight flag is cleared here, on a successful load, and when the first
					// unit fails with no secondary. It stays set while the secondary request is pending.
					m_isFullAdRequesting = false;
					m_SecondaryFullAdUnit.setAdListener(null);
				}
				else
				{
					m_FirstFullAdUnit.setAdListener(null);
				}
			}

			String reason = "??????";
			switch (code)
			{
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					reason = "Internal error";
					break;
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					reason = "Invalid request";
					break;
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					reason = "Network Error";
					break;
				case AdRequest.ERROR_CODE_NO_FILL:
					reason = "No fill";
					break;

				default:
					reason = "??????";
					break;
			}

			if (mShowType == AdmobShowType.Banner)
			{
				Log.e(tag, "banner onAdFailedToLoad->reason:" + reason);
				// Before any banner has loaded, switch once to the secondary unit if one is set.
				if (!m_isSecondaryBannerUsed && mSecondaryBannerId != null && !mSecondaryBannerId.isEmpty())
				{
					m_isSecondaryBannerUsed = true;
					requestBanner(true);
				}
			}
			else if (mShowType == AdmobShowType.Full)
			{
				Log.e(tag, "full onAdFailedToLoad->reason:" + reason);
				// Trace with MAX_LOAD_FULL_TRY_TIMES at 0 and a secondary ID set: the primary
				// failure switches units, resets m_FullLoadTimes and requests again 3 s later; a
				// secondary failure adds one to m_FullTotalFailTimes, so ten such rounds stop
				// further requests. m_FullLoadTimes is reset only on that switch.
				if (m_FullLoadTimes < MAX_LOAD_FULL_TRY_TIMES)
				{
					m_FullLoadTimes++;
					Log.i(tag, "try to load full " + m_FullLoadTimes + " time...");
					DelayRequestFullAd();
				} else {
					//判断是否需要开始尝试第二条ID
					if (m_isSecondaryFullUsed) {
						m_FullTotalFailTimes++;
					}
					if (!m_isSecondaryFullUsed && mSecondaryFullId != null && !mSecondaryFullId.isEmpty()) {
						m_isSecondaryFullUsed = true;
						m_FullLoadTimes = 0;
						Log.i(tag, "change to secondary full unit ...");
						DelayRequestFullAd();
					} else {
						// No fallback remains, so the in-flight flag is cleared and a later
						// doRequestFullAd can start over.
						m_isFullAdRequesting = false;
					}
				}
			}
		}

		@Override
		public void onAdLoaded()
		{
			super.onAdLoaded();
			switch (mShowType)
			{
				case Banner:
				{
					// Only the first banner load updates the layout, records the height and calls
					// onBannerShow; automatic refreshes skip this block.
					if (!m_isBannerLoaded)
					{
						m_isBannerLoaded = true;
						mContext.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Log.i(tag, String.format("banner recv for unit id: %s ! ", m_adView.getAdUnitId()));
								/// new layout
								m_frameTarget.requestLayout();

								m_layoutInfo.gravity |= m_isBannerAtTop ? Gravity.TOP : Gravity.BOTTOM;

								m_adView.setLayoutParams(m_layoutInfo);
								m_BannerHeight = m_adView.getAdSize().getHeightInPixels(mContext);

								mContext.runOnGLThread(new Runnable()
								{
									@Override
									public void run()
									{
										FunctionLibrary.onBannerShow();
									}
								});
							}
						});
					}
					break;
				}
				case Full:
				{
					Log.i(tag, "full onAdLoaded");
					// Success resets the failure cap, clears the in-flight guard and marks the ad
					// ready for doShowFullAd.
					m_FullTotalFailTimes = 0;
					m_isFullAdRequesting = false;
					m_isFullAdFinished = true;
				}
				default:
					break;
			}
		}
	}


	private void updateLayout(FrameLayout.LayoutParams layout)
	{
		if (m_adView != null)
			m_adView.setLayoutParams(layout);
	}

	/// public method

	public void doRequestFullAd()
	{
		// Checks run in order: started, under the failure cap, no ad already ready, no request in
		// flight.
		if(!isStartLoaded)
		{
			return;
		}
		if (m_FullTotalFailTimes >= MAX_FULL_TOTAL_FAIL_TIMES) {
			Log.i(tag, "Match the full ads total fail times!");
			return;
		}
		if (isStartLoaded && !m_isFullAdFinished)
		{
			if (m_isFullAdRequesting) {
				return;
			}
			// A successful load keeps this flag until the ad is shown, so doShowFullAd knows which
			// unit holds it.
			m_isSecondaryFullUsed = false;//首次请求用第一个ID
			m_isFullAdRequesting = true;
			Log.i(tag, "doRequestFullAd");
			impRequestFullAd();
		}
	}
	
	/**
	 * When ads were never started or no ad is ready, onInterstitialClosed is sent at once; after a
	 * real show, onAdClosed sends it.
	 */
	public void doShowFullAd(boolean a_largeAd)
	{
		if(!isStartLoaded)
		{
			if(mContext != null)
			{
				mContext.runOnGLThread(new Runnable()
				{
					@Override
					public void run()
					{
						FunctionLibrary.onInterstitialClosed();
					}
				});
			}
			return;
		}
		
		if (!m_isFullAdFinished)
		{
			Log.i(tag, "no full ad");
			mContext.runOnGLThread(new Runnable()
			{
				@Override
				public void run()
				{
					FunctionLibrary.onInterstitialClosed();
				}
			});
			return;
		}

		this.mContext.runOnUiThread(new Runnable()
		{
            @Override
            public void run()
            {
				// Checked again on the UI thread because the listener can change the flag before
				// this runs.
				if (m_isFullAdFinished)
				{
					if(!m_isSecondaryFullUsed && m_FirstFullAdUnit!=null && m_FirstFullAdUnit.isLoaded())
					{
						m_FirstFullAdUnit.show();
					}
					else if(m_isSecondaryFullUsed && m_SecondaryFullAdUnit != null && m_SecondaryFullAdUnit.isLoaded())
					{
						m_SecondaryFullAdUnit.show();
					}
					else 
					{
						/// failure
						if(mContext != null)
						{
							mContext.runOnGLThread(new Runnable()
							{
								@Override
								public void run()
								{
									FunctionLibrary.onInterstitialClosed();
								}
							});
						}
					}
				}
                
                // After any show attempt both flags reset; the reload comes from onAdClosed
                // through DelayRequestHandler.
                m_isFullAdFinished = false;
				m_isSecondaryFullUsed = false;
            }
		});
	}
	
	/**
	 * Returns 0 before startLoadAds and before the first banner load.
	 */
	public float getBannerHeight()
	{
		if (!isStartLoaded)
			return 0.0f;

		Log.i(tag, "BannerHeight = " + m_BannerHeight);
		return m_BannerHeight;
	}

	/**
	 * Reports the ready flag only, without asking the SDK whether the unit is loaded.
	 */
	public boolean isFullAdLoaded()
	{
		return m_isFullAdFinished;
	}

	/**
	 * Releases only the banner view; interstitial objects are left as they are.
	 */
	public void onDestroy()
	{
		if(!isStartLoaded)
		{
			return;
		}
		if (m_adView != null) {
			m_adView.setAdListener(null);
			m_frameTarget.removeView(m_adView);
			m_adView.destroy();
			m_adView = null;
		}
	}
	
	/**
	 * Works on the banner alone and does not check isStartLoaded.
	 */
	public void onPause()
	{
		// pause banner ads
		if (m_adView != null)
			m_adView.pause();
	}
	
	public void onResume()
	{
		// resume banner ads
		if (m_adView != null)
			m_adView.resume();
	}
	
	public void setBannerIsTop(boolean isTop)
	{
		// Stored before the started check so a banner built later uses it.
		m_isBannerAtTop = isTop;
		if(!isStartLoaded)
		{
			return;
		}
		if (m_adView == null)
			return;

		mContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_layoutInfo.gravity = m_HorizontalPos;
				m_layoutInfo.gravity |= m_isBannerAtTop ? Gravity.TOP : Gravity.BOTTOM;

				updateLayout(m_layoutInfo);
			}
		});

	}

	public void setBannerVisible(boolean bVisible)
	{
		m_bannerVisible = bVisible;
		if(!isStartLoaded)
		{
			return;
		}
		if(m_adView == null)
			return;

		mContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(m_adView != null)
				{
					if(m_bannerVisible==false)
					{
						// Stops any running animation before the view is hidden.
						m_adView.clearAnimation();
					}
					m_adView.setVisibility(m_bannerVisible?View.VISIBLE:View.GONE);
				}
			}
		});
	}

	public void setHorizontalAlignment(final int alignment)
	{
		// Unlike the top and visibility setters, calls made before startLoadAds are dropped rather
		// than stored.
		if (!isStartLoaded)
			return;

		mContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Codes 0 to 3 map to left, center, right and fill; any other value keeps the
				// previous position.
				switch (alignment)
				{
					case 0://left
						m_HorizontalPos = Gravity.LEFT;
						updateLayout(m_layoutInfo);
						break;
					case 1://center
						m_HorizontalPos = Gravity.CENTER;
						break;
					case 2://right
						m_HorizontalPos = Gravity.RIGHT;
						break;
					case 3://fill
						m_HorizontalPos = Gravity.FILL_HORIZONTAL;
						break;
					default:
						break;
				}

				// Without a banner yet, the position is kept for the one requestBanner makes.
				if (m_layoutInfo == null)
					return;
				m_layoutInfo.gravity = m_HorizontalPos;
				m_layoutInfo.gravity |= m_isBannerAtTop ? Gravity.TOP : Gravity.BOTTOM;

				updateLayout(m_layoutInfo);
			}
		});
	}

	public void startLoadAds()
	{
		// On excluded devices isStartLoaded stays false, so every gated method remains a no-op;
		// repeated calls after the first return at once.
		if(isExcludedDevice())
			return;

		if(isStartLoaded)
			return;
		isStartLoaded = true;
		
		if (m_googleBannerId != null && !m_googleBannerId.isEmpty())
		{
			// Posted to the target frame so the banner is built on its UI queue; interstitials are
			// not requested here and need doRequestFullAd.
			m_frameTarget.post(new Runnable()
			{
				@Override
				public void run()
				{
					requestBanner(true);
				}
			});
		}
	}

	//禁用类型
	private boolean isExcludedDevice()
	{
		// Compares the device name against a fixed list, ignoring case; any exception counts as
		// not excluded.
		try {
			String devName = Build.DEVICE.toLowerCase();
			Log.e("Hello Banner",devName);
			if(devName.equalsIgnoreCase("1724") || devName.equalsIgnoreCase("1820")
					|| devName.equalsIgnoreCase("RMX1941")|| devName.equalsIgnoreCase("OP486C")
					|| devName.equalsIgnoreCase("CPH1803")|| devName.equalsIgnoreCase("CPH1853")
					|| devName.equalsIgnoreCase("1812")
					|| devName.equalsIgnoreCase("j2corelte")
					|| devName.equalsIgnoreCase("j6primelte")
			)
			{
				return true;
			}
			else
			{
				return false;
			}
		} catch (Exception ignored) {
			return false;
		}
	}
}
