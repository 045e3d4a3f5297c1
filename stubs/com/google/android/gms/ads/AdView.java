// Stand-in for Google's mobile ads SDK (its older form), not the real SDK: no ad service is reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A plain View here, whereas the SDK's AdView is a ViewGroup.
 */
public class AdView extends View
{
	private final StandInAnswer answer = new StandInAnswer();
	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId()
	{
		return adUnitId;
	}

	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
	}

	public AdSize getAdSize()
	{
		return adSize;
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request)
	{
		answer.load(adUnitId, loaded -> StandInAnswer.tell(adListener, loaded));
	}

	public void pause()
	{
		answer.pause();
	}

	public void resume()
	{
		answer.resume();
	}

	public void destroy()
	{
		answer.destroy();
	}
}
