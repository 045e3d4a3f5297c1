/*
 * Robolectric tests of IAPServiceLibrary's static API, with RecordingPlayStore bound as the
 * service of the Play Store's billing component. Each test starts with FreshProcess and then inits
 * the library with two SKUs and a public key whose private half no one here holds. Any purchase
 * given SIGNATURE therefore fails verification. Tests check the game callbacks in heard and the
 * calls recorded in playStore.asked.
 */
package cn.fenvotor.toolkit;

import static cn.fenvotor.toolkit.GameCallbacks.heard;
import static cn.fenvotor.toolkit.GameCallbacks.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cn.fenvotor.toolkit", shadows = GameCallbacks.Billing.class)
public class IAPServiceLibraryTest
{
	static final String NO_ADS = "remove_ads";
	static final String COINS = "coins_100";
	/**
	 * A well-formed Base64 signature that cannot match someoneElsesPublicKey, so purchases
	 * carrying it take the rejection path.
	 */
	static final String SIGNATURE = Base64.getEncoder().encodeToString(new byte[256]);
	/**
	 * The action the library is expected to re-sync on after start and to ignore after destroy.
	 */
	static final String PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

	/** The Play Store stand-in, noting what the toolkit asks of it. */
	static class RecordingPlayStore extends StandInBillingService
	{
		/**
		 * Names of the billing calls in arrival order; tests clear it after start so only later
		 * calls count.
		 */
		final List<String> asked = Collections.synchronizedList(new ArrayList<>());

		RecordingPlayStore(Activity activity)
		{
			super(activity);
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			asked.add("getPurchases");
			return super.getPurchases(apiVersion, packageName, type, continuationToken);
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			asked.add("consumePurchase");
			return super.consumePurchase(apiVersion, packageName, purchaseToken);
		}
	}

	private Cocos2dxActivity activity;
	private RecordingPlayStore playStore;
	private boolean startHeard;

	@Before
	public void newGame() throws Exception
	{
		FreshProcess.start(IAPServiceLibrary.class);
		activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
		playStore = new RecordingPlayStore(activity);
		IAPServiceLibrary.init(activity, someoneElsesPublicKey(), List.of(NO_ADS, COINS));
		// The flag is expected to be set only when setup succeeds;
		// withoutBillingNothingCanBeBought checks it stays false.
		IAPServiceLibrary.setOnIAPStartListener(() -> startHeard = true);
	}

	/** A real RSA public key whose private half nobody here holds: a certificate authority's, from the JDK. */
	static String someoneElsesPublicKey() throws Exception
	{
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts"))
		{
			// A null password loads the store without checking its integrity, which suffices for
			// reading public keys.
			trusted.load(in, null);
		}
		// Takes the first RSA key found; which one depends on the JDK's store, but any will do.
		for (String alias : Collections.list(trusted.aliases()))
		{
			PublicKey key = trusted.getCertificate(alias).getPublicKey();
			if (key.getAlgorithm().equals("RSA"))
				return Base64.getEncoder().encodeToString(key.getEncoded());
		}
		throw new AssertionError("no RSA key in the JDK's trust store");
	}

	static String purchaseJson(String sku)
	{
		// purchaseJson("coins_100"), for example, gives token "token-coins_100" and an empty
		// developer payload.
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"developerPayload\":\"\"}";
	}

	private void startWithPlayStore() throws Exception
	{
		// Makes binds to this component reach playStore; tests that skip this have no billing
		// service at all.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), playStore);
		IAPServiceLibrary.start();
		// Setup is followed by a sync, so its callback marks the end of start.
		assertTrue(runUntil(() -> heard.contains("onProductsSyncCompleted")));
	}

	@Test
	public void startSetsUpBillingAndSyncs() throws Exception
	{
		startWithPlayStore();

		// Exactly these two callbacks, in this order, and nothing else.
		assertEquals(List.of("onIAPSetupCompleted(true)", "onProductsSyncCompleted"), heard);
		assertTrue(startHeard);
	}

	@Test
	public void syncAnswersWhatIsOwned() throws Exception
	{
		startWithPlayStore();
		heard.clear();
		playStore.asked.clear();

		IAPServiceLibrary.syncProductsStatus();
		assertTrue(runUntil(() -> heard.contains("onProductsSyncCompleted")));
		// Only getPurchases is expected, since nothing verified is owned.
		assertEquals(List.of("getPurchases"), playStore.asked);
		assertFalse(IAPServiceLibrary.isProductPurchased(NO_ADS));
	}

	@Test
	public void purchaseLaunchesThePlayStoreFlowAndReadsItsResult() throws Exception
	{
		startWithPlayStore();
		heard.clear();

		IAPServiceLibrary.purchaseProduct(NO_ADS, false);
		// playStore's buy intent opens its PURCHASE_SCREEN activity carrying the sku extra.
		Intent screen = shadowOf(activity).getNextStartedActivity();
		assertEquals(StandInBillingService.PURCHASE_SCREEN, screen.getAction());
		assertEquals(NO_ADS, screen.getStringExtra("sku"));

		// The purchase screen is not here: the host hands the flow's result back as cancelled.
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		IAPServiceLibrary.handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A cancelled flow is expected to produce no callback at all, not even a failed
		// onPurchaseCompleted.
		assertTrue(heard.isEmpty());
		assertFalse(IAPServiceLibrary.isProductPurchased(NO_ADS));
	}

	@Test
	public void consumeTriesTheOwnedPurchaseAndDestroyLetsBillingGo() throws Exception
	{
		// Added before start so the first sync already sees it, and then rejects it for its
		// signature.
		playStore.addOwnedPurchase(purchaseJson(COINS), SIGNATURE);
		startWithPlayStore();
		playStore.asked.clear();

		IAPServiceLibrary.consumePurchase(COINS);
		// Called right after the consume, so the library must wait for the consume's pending work
		// before unbinding.
		IAPServiceLibrary.destroy();
		// Billing is let go once the consume's query has answered.
		assertTrue(runUntil(() -> shadowOf(activity.getApplication()).getUnboundServiceConnections().size() == 1));
		assertEquals(List.of("getPurchases"), playStore.asked);
		// The purchase fails the signature check, so the consume try stops there.

		heard.clear();
		// After destroy the broadcast must reach nothing that syncs.
		activity.sendBroadcast(new Intent(PURCHASES_UPDATED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.isEmpty());
	}

	@Test
	public void withoutBillingNothingCanBeBought() throws Exception
	{
		// Called before start: the purchase is expected to fail at once with a false
		// onPurchaseCompleted.
		IAPServiceLibrary.purchaseProduct(NO_ADS, false);
		assertTrue(runUntil(() -> heard.contains("onPurchaseCompleted(" + NO_ADS + ", false)")));

		IAPServiceLibrary.start(); // no billing service is bound
		assertTrue(runUntil(() -> heard.contains("onIAPSetupCompleted(false)")));
		// The start listener is expected to stay silent when setup fails.
		assertFalse(startHeard);
	}

	@Test
	public void ownedConsumableBoughtAgainIsConsumedAndFails() throws Exception
	{
		playStore.addOwnedPurchase(purchaseJson(COINS), SIGNATURE);
		startWithPlayStore();
		heard.clear();
		playStore.asked.clear();

		// With true as the second argument, buying an owned SKU is expected to fail and to query
		// the owned purchases again.
		IAPServiceLibrary.purchaseProduct(COINS, true);
		assertTrue(runUntil(() -> heard.contains("onPurchaseCompleted(" + COINS + ", false)")));
		assertTrue(runUntil(() -> playStore.asked.contains("getPurchases")));
		assertFalse(IAPServiceLibrary.isProductPurchased(COINS));
	}

	@Test
	public void purchaseFailingTheSignatureCheckIsNotPurchased() throws Exception
	{
		playStore.addOwnedPurchase(purchaseJson(NO_ADS), SIGNATURE);
		startWithPlayStore();
		assertFalse(IAPServiceLibrary.isProductPurchased(NO_ADS));

		heard.clear();
		IAPServiceLibrary.purchaseProduct(COINS, false);
		// Built by hand in the shape of a purchase screen's result: response 0, the purchase JSON
		// and SIGNATURE.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchaseJson(COINS)).putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
		// RC_REQUEST is the library's own request code, so it claims this result.
		IAPServiceLibrary.handleActivityResult(IAPServiceLibrary.RC_REQUEST, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
		// A result that fails the signature check is expected to bring no callback and no
		// ownership.
		assertTrue(heard.isEmpty());
		assertFalse(IAPServiceLibrary.isProductPurchased(COINS));
	}

	@Test
	public void purchasesUpdatedBroadcastSyncsAgain() throws Exception
	{
		startWithPlayStore();
		heard.clear();

		// A sync is expected to follow the broadcast, ending in onProductsSyncCompleted.
		activity.sendBroadcast(new Intent(PURCHASES_UPDATED));
		assertTrue(runUntil(() -> heard.contains("onProductsSyncCompleted")));
	}
}
