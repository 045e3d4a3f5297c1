// Stand-in for Google's mobile ads SDK (its older form), not the real SDK: no ad service is reached.
// The adaptive banner size keeps the width it is given (dp) and a plain 50 dp height.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize
{
	private static final int BANNER_HEIGHT_DP = 50;

	private final int width;
	private final int height;

	private AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width)
	{
		return new AdSize(width, BANNER_HEIGHT_DP);
	}

	public int getHeightInPixels(Context context)
	{
		return Math.round(height * context.getResources().getDisplayMetrics().density);
	}
}
