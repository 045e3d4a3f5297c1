/*
 * Parses a purchase JSON string once, at construction, and keeps the original text for toString.
 */
package cn.fenvotor.toolkit.iap;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service describes it in its purchase JSON. */
public class Purchase
{
	private final String mOriginalJson;
	private final String mSku;
	private final String mToken;
	private final String mDeveloperPayload;

	public Purchase ( String jsonPurchaseInfo ) throws JSONException
	{
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject ( jsonPurchaseInfo );
		// productId is required: getString throws JSONException when it is absent, so every
		// Purchase has a SKU.
		mSku = o.getString ( "productId" );
		// optString gives an empty string for a missing key, which consumeAsync then reports as a
		// missing token.
		mToken = o.optString ( "purchaseToken" );
		mDeveloperPayload = o.optString ( "developerPayload" );
	}

	public String getSku ()
	{
		return mSku;
	}

	public String getToken ()
	{
		return mToken;
	}

	public String getDeveloperPayload ()
	{
		return mDeveloperPayload;
	}

	@Override
	public String toString ()
	{
		return "Purchase: " + mOriginalJson;
	}
}
