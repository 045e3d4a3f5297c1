/*
 * Robolectric shadows that record each native game callback by name in heard, and runUntil, which
 * waits for them. The shadows act only in test classes whose @Config lists them: Ads for the ad
 * tests, Billing for the billing tests.
 */
package cn.fenvotor.toolkit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The game's C++ side, stood in by Robolectric shadows of the toolkit's native callbacks: each call is printed
 * and kept, in order, in {@link #heard}. The tests and the example share them.
 */
public final class GameCallbacks
{
	/**
	 * Synchronized so appends from any thread and reads from the test's thread go through one
	 * lock.
	 */
	public static final List<String> heard = Collections.synchronizedList(new ArrayList<>());

	private GameCallbacks()
	{
	}

	static void hear(String call)
	{
		// Printed as well as kept, so the order of callbacks shows in the test output.
		System.out.println("game hears: " + call);
		heard.add(call);
	}

	/** Runs the main looper (where the toolkit's callbacks and the stand-ins' answers land) until done, or 10 s. */
	public static boolean runUntil(BooleanSupplier done) throws InterruptedException
	{
		// Robolectric's clock stands still in this package, so the 10 s are counted in 20 ms sleeps.
		for (int tries = 0; tries < 500; tries++, Thread.sleep(20))
		{
			// Runs every main-looper task due now, then checks. A condition already true returns
			// after the first idle without sleeping; the sleeps give worker threads time to post
			// their answers.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
		}
		return false;
	}

	@Implements(FunctionLibrary.class)
	public static class Ads
	{
		@Implementation
		public static void onInterstitialClosed()
		{
			hear("onInterstitialClosed");
		}

		@Implementation
		public static void onBannerShow()
		{
			hear("onBannerShow");
		}
	}

	@Implements(RewardedAdsLibrary.class)
	public static class Rewarded
	{
		@Implementation
		public static void onRewardedAdCanceled()
		{
			hear("onRewardedAdCanceled");
		}

		@Implementation
		public static void onRewardedAdViewed()
		{
			hear("onRewardedAdViewed");
		}
	}

	@Implements(IAPServiceLibrary.class)
	public static class Billing
	{
		@Implementation
		public static void onIAPSetupCompleted(boolean ok)
		{
			// The argument is part of the recorded string, so tests match, for example,
			// "onIAPSetupCompleted(false)".
			hear("onIAPSetupCompleted(" + ok + ")");
		}

		@Implementation
		public static void onProductsSyncCompleted()
		{
			hear("onProductsSyncCompleted");
		}

		@Implementation
		public static void onPurchaseCompleted(String product, boolean ok)
		{
			// Recorded like "onPurchaseCompleted(coins_100, false)".
			hear("onPurchaseCompleted(" + product + ", " + ok + ")");
		}
	}
}
