// Stand-in for the Play Store's in-app billing service (API version 3), not the real Play Store.
// It answers unpaid: billing is supported for "inapp" from API 3; nothing is owned; a buy intent opens a purchase
// screen that is not here, so the host hands back RESULT_CANCELED; an SKU it owns is "already owned" (7).
// Only a test's own call to addOwnedPurchase gives it an owned purchase, with the test's signature.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub
{
	public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	private final Context context;
	/** sku -> { purchase JSON, signature, purchase token } */
	private final Map<String, String[]> owned = new LinkedHashMap<>();

	public StandInBillingService(Context context)
	{
		this.context = context;
	}

	public synchronized void addOwnedPurchase(String purchaseJson, String signature) throws JSONException
	{
		JSONObject purchase = new JSONObject(purchaseJson);
		owned.put(purchase.getString("productId"),
				new String[] { purchaseJson, signature, purchase.optString("purchaseToken") });
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Only "inapp" is supported here, whereas the Play Store's version 3 service also accepts
		// "subs".
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + "}");
		Bundle answer = response(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload)
	{
		if (owned.containsKey(sku))
			return response(ITEM_ALREADY_OWNED);
		Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle answer = response(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		// Type and continuationToken are ignored: every owned SKU comes back in one answer, with
		// no continuation token.
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		for (Map.Entry<String, String[]> purchase : owned.entrySet())
		{
			skus.add(purchase.getKey());
			data.add(purchase.getValue()[0]);
			signatures.add(purchase.getValue()[1]);
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, String[]> purchase : owned.entrySet())
		{
			if (purchase.getValue()[2].equals(purchaseToken))
			{
				owned.remove(purchase.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	private static Bundle response(int code)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
