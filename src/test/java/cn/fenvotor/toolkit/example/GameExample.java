/*
 * Runs one game session. It first registers StandInBillingService as the service bound for the
 * Play Store billing component, then sets up GameActivity. It waits until the banner shows,
 * products are synced and both full-screen ads are loaded. It then shows the interstitial and the
 * rewarded ad, starts a purchase and cancels it, and waits for the ads to reload before pausing,
 * stopping and destroying the activity. runUntil's result is never checked, so the session only
 * prints what it sees and fails no assertion.
 */
package cn.fenvotor.toolkit.example;

import static cn.fenvotor.toolkit.GameCallbacks.heard;
import static cn.fenvotor.toolkit.GameCallbacks.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;

import cn.fenvotor.toolkit.GameCallbacks;
import cn.fenvotor.toolkit.IAPServiceLibrary;
import cn.fenvotor.toolkit.RewardedAdsLibrary;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The example, no test: one game session under Robolectric with the Play Store stand-in bound. It prints what
 * the game hears. Run it with {@code mvn -B test -Dtest=GameExample}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cn.fenvotor.toolkit",
		shadows = { GameCallbacks.Ads.class, GameCallbacks.Rewarded.class, GameCallbacks.Billing.class })
public class GameExample
{
	@Test
	public void play() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Registered before the activity is built, because onCreate already calls
		// IAPServiceLibrary.start.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), new StandInBillingService(app));
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = game.get();

		runUntil(() -> heard.contains("onBannerShow") && heard.contains("onProductsSyncCompleted")
				&& activity.ads.isFullAdLoaded() && RewardedAdsLibrary.isRewardedAdLoaded());
		System.out.println("banner height: " + activity.ads.getBannerHeight() + " px");

		activity.ads.doShowFullAd(false);
		runUntil(() -> heard.contains("onInterstitialClosed"));
		RewardedAdsLibrary.showReardedAd();
		runUntil(() -> heard.contains("onRewardedAdViewed"));

		IAPServiceLibrary.purchaseProduct("remove_ads", false);
		System.out.println("purchase screen asked for: " + shadowOf(activity).getNextStartedActivity());
		// That screen is not here: the host hands the purchase flow's result back as cancelled.
		activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_CANCELED, null);
		// Prints false, since the flow was cancelled and the service owns nothing.
		System.out.println("remove_ads purchased: " + IAPServiceLibrary.isProductPurchased("remove_ads"));

		// Both full-screen ads were used above, so this waits for the libraries to load them
		// again.
		runUntil(() -> activity.ads.isFullAdLoaded() && RewardedAdsLibrary.isRewardedAdLoaded());
		System.out.println("interstitial and rewarded ad loaded again");
		// Drives onPause and onDestroy, which release all three libraries.
		game.pause().stop().destroy();
	}
}
