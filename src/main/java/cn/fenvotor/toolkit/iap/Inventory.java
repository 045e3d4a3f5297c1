/*
 * Two maps keyed by SKU, filled only by IabHelper.queryInventory through the package-private
 * adders and then read by the query listener through the public getters.
 */
package cn.fenvotor.toolkit.iap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the user owns (purchases that passed the signature check) and the details of those products. */
public class Inventory
{
	private final Map< String, Purchase > mPurchases = new HashMap< String, Purchase > ();
	private final Map< String, String > mSkuDetails = new HashMap< String, String > ();

	/** The owned purchase of this SKU, or null. */
	public Purchase getPurchase ( String sku )
	{
		return mPurchases.get ( sku );
	}

	/** The product details JSON that the billing service gave for this SKU, or null. */
	public String getSkuDetails ( String sku )
	{
		return mSkuDetails.get ( sku );
	}

	void addPurchase ( Purchase p )
	{
		// A second purchase of the same SKU replaces the first, so each SKU appears once.
		mPurchases.put ( p.getSku (), p );
	}

	void addSkuDetails ( String sku, String detailsJson )
	{
		mSkuDetails.put ( sku, detailsJson );
	}

	List< String > getOwnedSkus ()
	{
		// Returns a copy in HashMap order, which is unspecified; changing the list does not touch
		// the inventory.
		return new ArrayList< String > ( mPurchases.keySet () );
	}
}
