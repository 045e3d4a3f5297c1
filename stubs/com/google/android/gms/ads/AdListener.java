// Stand-in for Google's mobile ads SDK (its older form), not the real SDK: no ad service is reached.
package com.google.android.gms.ads;

/**
 * Has only three of the SDK's callbacks; the SDK's AdListener also has onAdOpened and
 * onAdLeftApplication.
 */
public abstract class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(int errorCode)
	{
	}

	public void onAdClosed()
	{
	}
}
