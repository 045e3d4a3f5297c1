/*
 * Tests RewardedAdsLibrary under Robolectric against the stub ad SDK and the Rewarded shadow. Each
 * test first calls FreshProcess.start on the library class, then builds an activity, initialises
 * the library with the sample unit and records every type passed to the show listener. The tests
 * drive loads, shows and lifecycle calls and pump the main looper with runUntil, asserting its
 * result so that a state which never arrives fails the test. The callbacks the game receives are
 * read from GameCallbacks.heard.
 */
package cn.fenvotor.toolkit;

import static cn.fenvotor.toolkit.GameCallbacks.heard;
import static cn.fenvotor.toolkit.GameCallbacks.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.fenvotor.toolkit.RewardedAdsLibrary.RewardedAdsType;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cn.fenvotor.toolkit", shadows = GameCallbacks.Rewarded.class)
public class RewardedAdsLibraryTest
{
	/**
	 * Matches the pattern StandInAnswer accepts: "ca-app-pub-", 16 digits, a slash and 10 digits.
	 * Loads of this unit succeed, while "no-such-unit" fails that pattern and its load fails.
	 */
	static final String REWARDED_ID = "ca-app-pub-3940256099942544/5224354917";

	/**
	 * JUnit makes a new instance for every test, so this list starts empty in each one.
	 */
	private final List<RewardedAdsType> shown = new ArrayList<>();
	private Cocos2dxActivity activity;

	@Before
	public void newGame() throws Exception
	{
		FreshProcess.start(RewardedAdsLibrary.class);
		activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
		RewardedAdsLibrary.initRewardedAds(activity, RewardedAdsType.Admob, REWARDED_ID);
		RewardedAdsLibrary.setOnRewardedAdShowListener(shown::add);
	}

	/**
	 * Needs initRewardedAds to have run, as newGame does.
	 */
	private static void startAndLoad() throws InterruptedException
	{
		RewardedAdsLibrary.startLoadAds();
		assertTrue(runUntil(RewardedAdsLibrary::isRewardedAdLoaded));
	}

	@Test
	public void loadsOnStartAndAgainOnRequest() throws Exception
	{
		startAndLoad();
		RewardedAdsLibrary.showReardedAd();
		assertTrue(runUntil(() -> heard.contains("onRewardedAdViewed")));
		assertFalse(RewardedAdsLibrary.isRewardedAdLoaded());

		long closedAt = System.currentTimeMillis();
		RewardedAdsLibrary.requestAds();
		assertTrue(runUntil(RewardedAdsLibrary::isRewardedAdLoaded));
		// A 2.5 s bound keeps this load well short of the reload that follows a close after about
		// 3 s. So the load must come from requestAds itself.
		assertTrue(System.currentTimeMillis() - closedAt < 2500);
		// let the reload after the close pass within this test
		Thread.sleep(Math.max(0, closedAt + 3300 - System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void watchedAdRewardsTheGameAndLoadsAgain3sLater() throws Exception
	{
		startAndLoad();

		RewardedAdsLibrary.showReardedAd();
		// The listener has already been told before any looper task runs, so showReardedAd calls
		// it directly.
		assertEquals(List.of(RewardedAdsType.Admob), shown);
		assertTrue(runUntil(() -> heard.contains("onRewardedAdViewed")));
		// Of all the stub's callbacks (opened, started, completed, rewarded, closed), the game
		// hears exactly this one string.
		assertEquals(List.of("onRewardedAdViewed"), heard);
		assertFalse(RewardedAdsLibrary.isRewardedAdLoaded());
		long closedAt = System.currentTimeMillis();

		assertTrue(runUntil(RewardedAdsLibrary::isRewardedAdLoaded));
		// The reload after the close must not come sooner than 2900 ms.
		assertTrue(System.currentTimeMillis() - closedAt >= 2900);
	}

	@Test
	public void failedLoadSwitchesToTheSecondaryAds() throws Exception
	{
		RewardedAdsLibrary.initRewardedAds(activity, RewardedAdsType.Admob, "no-such-unit");
		// The primary load fails on its malformed unit, so only the secondary unit can make
		// startLoadAds end loaded.
		RewardedAdsLibrary.setSecondaryAds(RewardedAdsType.Admob, REWARDED_ID, "");

		startAndLoad();
	}

	@Test
	public void failingSecondaryAdsAreNotReloadedWithoutEnd()
	{
		RewardedAdsLibrary.initRewardedAds(activity, RewardedAdsType.Admob, "no-such-unit");
		RewardedAdsLibrary.setSecondaryAds(RewardedAdsType.Admob, "no-such-unit-either", "");
		RewardedAdsLibrary.startLoadAds();

		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs at most 100 main-looper tasks. If failed loads kept queuing new ones, the looper
		// would never go idle and the assertion below would fail.
		for (int task = 0; !looper.isIdle() && task < 100; task++)
			looper.runOneTask();
		assertTrue(looper.isIdle());
	}

	@Test
	public void activityLifecycleReachesTheAd() throws Exception
	{
		RewardedAdsLibrary.startLoadAds();
		RewardedAdsLibrary.onActivityPause();
		shadowOf(Looper.getMainLooper()).idle();
		// The load's answer arrived while paused, so it is held and nothing has loaded. This
		// passes only if onActivityPause reaches the ad.
		assertFalse(RewardedAdsLibrary.isRewardedAdLoaded());

		RewardedAdsLibrary.onActivityResume();
		// Resume reposts the held answer, so the load completes now.
		assertTrue(runUntil(RewardedAdsLibrary::isRewardedAdLoaded));

		RewardedAdsLibrary.onActivityDestroy();
		RewardedAdsLibrary.showReardedAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown.isEmpty());
		// A destroyed ad answers nothing: the show reaches no listener and the ad stays unloaded.
		assertFalse(RewardedAdsLibrary.isRewardedAdLoaded());

		// the game's recreated activity starts the ads again
		RewardedAdsLibrary.initRewardedAds(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get(),
				RewardedAdsType.Admob, REWARDED_ID);
		startAndLoad();
	}
}
