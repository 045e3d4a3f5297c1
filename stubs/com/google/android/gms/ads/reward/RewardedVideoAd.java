// Stand-in for Google's mobile ads SDK (its older form), not the real SDK: no ad service is reached.
// show() of a loaded video ends as if the player watched it to the end.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInAnswer;

/**
 * A class here; in the SDK, RewardedVideoAd is an interface.
 */
public class RewardedVideoAd
{
	private final StandInAnswer answer = new StandInAnswer();
	private RewardedVideoAdListener listener;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(String adUnitId, AdRequest request)
	{
		answer.load(adUnitId, valid -> {
			if (listener == null)
				return;
			if (valid)
				listener.onRewardedVideoAdLoaded();
			else
				listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
		});
	}

	public boolean isLoaded()
	{
		return answer.isLoaded();
	}

	public void show()
	{
		// All five callbacks run in one main-thread task, where the SDK spreads them over
		// playback.
		answer.show(() -> {
			if (listener == null)
				return;
			listener.onRewardedVideoAdOpened();
			listener.onRewardedVideoStarted();
			listener.onRewardedVideoCompleted();
			listener.onRewarded(new RewardItem() {});
			listener.onRewardedVideoAdClosed();
		});
	}

	public void pause(Context context)
	{
		answer.pause();
	}

	public void resume(Context context)
	{
		answer.resume();
	}

	public void destroy(Context context)
	{
		answer.destroy();
	}
}
