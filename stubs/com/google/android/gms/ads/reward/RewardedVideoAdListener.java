// Stand-in for Google's mobile ads SDK (its older form), not the real SDK: no ad service is reached.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener
{
	void onRewarded(RewardItem reward);

	void onRewardedVideoAdLeftApplication();

	void onRewardedVideoAdClosed();

	void onRewardedVideoAdFailedToLoad(int errorCode);

	void onRewardedVideoAdLoaded();

	void onRewardedVideoAdOpened();

	void onRewardedVideoStarted();

	void onRewardedVideoCompleted();
}
