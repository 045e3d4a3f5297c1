// Stand-in for Google's mobile ads SDK (its older form), not the real SDK: no ad service is reached.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds
{
	private MobileAds()
	{
	}

	public static RewardedVideoAd getRewardedVideoAdInstance(Context context)
	{
		// Returns a new ad on each call, unlike the SDK's single shared instance.
		return new RewardedVideoAd();
	}
}
