/*
 * Robolectric tests that drive AdmobLibrary inside a Cocos2dxActivity whose content is a bare
 * FrameLayout. The banner is read as that frame's first child, and the game's callbacks are read
 * from GameCallbacks.heard through the Ads shadow of FunctionLibrary. Each test starts with
 * FreshProcess so AdmobLibrary's static state is back at its load values. Ads load and answer
 * asynchronously, so waits go through runUntil, which idles the main looper.
 */
package cn.fenvotor.toolkit;

import static cn.fenvotor.toolkit.GameCallbacks.heard;
import static cn.fenvotor.toolkit.GameCallbacks.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cn.fenvotor.toolkit", shadows = GameCallbacks.Ads.class)
public class AdmobLibraryTest
{
	static final String BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
	static final String FULL_ID = "ca-app-pub-3940256099942544/1033173712";
	/**
	 * A unit id whose loads the tests expect to fail.
	 */
	static final String BAD_ID = "no-such-unit";

	private Cocos2dxActivity activity;
	private FrameLayout frame;

	@Before
	public void newGame() throws Exception
	{
		// Runs before the activity and library are built, so no earlier test's statics or heard
		// callbacks leak into this one.
		FreshProcess.start(AdmobLibrary.class);
		activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
		frame = new FrameLayout(activity);
		activity.setContentView(frame);
	}

	private AdmobLibrary startedAds(String bannerId, String fullId)
	{
		AdmobLibrary ads = new AdmobLibrary(activity, frame, bannerId, fullId);
		ads.startLoadAds();
		return ads;
	}

	private AdView banner()
	{
		// Relies on the library adding its banner as the frame's only child; null until it does.
		return frame.getChildCount() == 0 ? null : (AdView) frame.getChildAt(0);
	}

	private int bannerGravity()
	{
		// The cast holds while the banner's parent is frame, whose children get
		// FrameLayout.LayoutParams.
		return ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity;
	}

	@Test
	public void bannerLoadsIsMeasuredAndShownToTheGame() throws Exception
	{
		AdmobLibrary ads = startedAds(BANNER_ID, FULL_ID);

		assertTrue(runUntil(() -> heard.contains("onBannerShow")));
		assertEquals(BANNER_ID, banner().getAdUnitId());
		// Expects a 50 dp banner in pixels, within half a pixel: 50 at density 1.0, 100 at density
		// 2.0.
		assertEquals(50 * activity.getResources().getDisplayMetrics().density, ads.getBannerHeight(), 0.5f);
	}

	@Test
	public void newBannerSitsAtTheBottomCentred() throws Exception
	{
		startedAds(BANNER_ID, FULL_ID);

		assertTrue(runUntil(() -> heard.contains("onBannerShow")));
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, bannerGravity());
	}

	@Test
	public void bannerPlacementFollowsTheGame() throws Exception
	{
		AdmobLibrary ads = startedAds(BANNER_ID, FULL_ID);
		assertTrue(runUntil(() -> heard.contains("onBannerShow")));

		ads.setBannerVisible(true);
		assertEquals(View.VISIBLE, banner().getVisibility());
		ads.setBannerIsTop(true);
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, bannerGravity());
		// The test expects alignment 2 to mean right, with the vertical gravity from
		// setBannerIsTop kept.
		ads.setHorizontalAlignment(2);
		assertEquals(Gravity.TOP | Gravity.RIGHT, bannerGravity());
		ads.setBannerVisible(false);
		assertEquals(View.GONE, banner().getVisibility());
	}

	@Test
	public void alignmentSetBeforeTheBannerExistsIsKeptForIt() throws Exception
	{
		// Set before the banner exists; the expected gravity combines the default bottom with this
		// right alignment.
		startedAds(BANNER_ID, FULL_ID).setHorizontalAlignment(2);

		assertTrue(runUntil(() -> heard.contains("onBannerShow")));
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, bannerGravity());
	}

	@Test
	public void failedFirstUnitsFallBackToTheSecondaryUnits() throws Exception
	{
		AdmobLibrary ads = new AdmobLibrary(activity, frame, BAD_ID, BAD_ID);
		// Set before startLoadAds, so the secondary ids are already known when the bad primary
		// loads fail.
		ads.setSecondaryUnitIds(BANNER_ID, FULL_ID);
		ads.startLoadAds();
		ads.doRequestFullAd();

		assertTrue(runUntil(() -> heard.contains("onBannerShow")));
		assertEquals(BANNER_ID, banner().getAdUnitId());
		assertTrue(runUntil(ads::isFullAdLoaded));
	}

	@Test
	public void interstitialShowsClosesAndLoadsAgain3sLater() throws Exception
	{
		AdmobLibrary ads = startedAds(BANNER_ID, FULL_ID);
		ads.doRequestFullAd();
		assertTrue(runUntil(ads::isFullAdLoaded));

		ads.doShowFullAd(false);
		// False straight after showing, before the close callback has come.
		assertFalse(ads.isFullAdLoaded());
		assertTrue(runUntil(() -> heard.contains("onInterstitialClosed")));
		long closedAt = System.currentTimeMillis();

		assertTrue(runUntil(ads::isFullAdLoaded));
		// Requires at least 2.9 s between close and reload, 100 ms under the test name's 3 s.
		assertTrue(System.currentTimeMillis() - closedAt >= 2900);
	}

	@Test
	public void showingWithNothingLoadedStillTellsTheGameItClosed() throws Exception
	{
		AdmobLibrary ads = new AdmobLibrary(activity, frame, BANNER_ID, FULL_ID);
		// Called before startLoadAds, so nothing can have loaded, yet the game must still hear the
		// close.
		ads.doShowFullAd(false);
		assertTrue(runUntil(() -> heard.contains("onInterstitialClosed")));

		heard.clear();
		ads.startLoadAds();
		ads.doShowFullAd(false);
		assertTrue(runUntil(() -> heard.contains("onInterstitialClosed")));
	}

	@Test
	public void failedInterstitialWithoutSecondaryDoesNotBlockLaterRequests() throws Exception
	{
		startedAds(BANNER_ID, BAD_ID).doRequestFullAd();
		// Lets the failed load's callbacks finish before the next instance is made in the same
		// process.
		shadowOf(Looper.getMainLooper()).idle();

		// The game's next AdmobLibrary in the same process, as after its activity is recreated.
		AdmobLibrary next = startedAds(BANNER_ID, FULL_ID);
		next.doRequestFullAd();
		assertTrue(runUntil(next::isFullAdLoaded));
	}

	@Test
	public void excludedDeviceGetsNoAds()
	{
		// Sets the device name the test expects AdmobLibrary to refuse: no banner, no interstitial
		// and no callback at all.
		ShadowBuild.setDevice("j2corelte");
		AdmobLibrary ads = startedAds(BANNER_ID, FULL_ID);
		ads.doRequestFullAd();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(banner());
		assertFalse(ads.isFullAdLoaded());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void lifecycleReachesTheBanner() throws Exception
	{
		AdmobLibrary ads = startedAds(BANNER_ID, FULL_ID);
		// Runs tasks one at a time, at most 100, only until the banner view exists, so the banner
		// is likely still loading when onPause comes.
		for (int task = 0; banner() == null && task < 100; task++)
			shadowOf(Looper.getMainLooper()).runOneTask();

		ads.onPause();
		shadowOf(Looper.getMainLooper()).idle();
		// No onBannerShow is expected while paused; resuming is expected to bring it.
		assertTrue(heard.isEmpty());

		ads.onResume();
		assertTrue(runUntil(() -> heard.contains("onBannerShow")));

		ads.onDestroy();
		// onDestroy is expected to take the banner out of the frame.
		assertNull(banner());
	}
}
