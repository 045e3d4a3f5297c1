/*
 * Joins the toolkit to the activity lifecycle the way a game does. onCreate makes a FrameLayout
 * the content view and hands it to AdmobLibrary for the banner and interstitial. It then starts
 * rewarded ads with a listener that prints each shown type, and starts in-app billing for two
 * product ids. onPause, onResume and onDestroy forward to every library, and onActivityResult
 * forwards to billing so a purchase flow's result reaches it.
 */
package cn.fenvotor.toolkit.example;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import cn.fenvotor.toolkit.AdmobLibrary;
import cn.fenvotor.toolkit.IAPServiceLibrary;
import cn.fenvotor.toolkit.RewardedAdsLibrary;
import cn.fenvotor.toolkit.RewardedAdsLibrary.RewardedAdsType;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The example game's activity: it joins the toolkit as a cocos2d-x game does. */
public class GameActivity extends Cocos2dxActivity
{
	// Google's sample ad units.
	static final String BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
	static final String INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";
	static final String REWARDED_ID = "ca-app-pub-3940256099942544/5224354917";
	/** The game's licence key from the Play Console (Base64, X.509); every purchase is checked against it. */
	static final String PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * Package-private so GameExample can read the banner and interstitial state.
	 */
	AdmobLibrary ads;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		setContentView(frame);

		ads = new AdmobLibrary(this, frame, BANNER_ID, INTERSTITIAL_ID);
		ads.startLoadAds();
		ads.setBannerVisible(true);
		ads.doRequestFullAd();

		// Follows the same order as the tests: init, then the show listener, then startLoadAds.
		RewardedAdsLibrary.initRewardedAds(this, RewardedAdsType.Admob, REWARDED_ID);
		RewardedAdsLibrary.setOnRewardedAdShowListener(type -> System.out.println("rewarded ad shows: " + type));
		RewardedAdsLibrary.startLoadAds();

		IAPServiceLibrary.init(this, PUBLIC_KEY, List.of("remove_ads", "coins_100"));
		IAPServiceLibrary.start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		ads.onPause();
		RewardedAdsLibrary.onActivityPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ads.onResume();
		RewardedAdsLibrary.onActivityResume();
	}

	@Override
	protected void onDestroy()
	{
		// The libraries are released before super.onDestroy, the reverse of onCreate, where super
		// runs first.
		ads.onDestroy();
		RewardedAdsLibrary.onActivityDestroy();
		IAPServiceLibrary.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// GameExample calls this directly with RESULT_CANCELED to end a purchase flow.
		IAPServiceLibrary.handleActivityResult(requestCode, resultCode, data);
	}
}
