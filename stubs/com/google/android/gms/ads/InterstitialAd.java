// Stand-in for Google's mobile ads SDK (its older form), not the real SDK: no ad service is reached.
// show() of a loaded interstitial ends as if the player closed it at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	private final StandInAnswer answer = new StandInAnswer();
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request)
	{
		answer.load(adUnitId, loaded -> StandInAnswer.tell(adListener, loaded));
	}

	public boolean isLoaded()
	{
		return answer.isLoaded();
	}

	public void show()
	{
		// Only onAdClosed is told; the SDK's interstitial calls onAdOpened first.
		answer.show(() -> {
			if (adListener != null)
				adListener.onAdClosed();
		});
	}
}
