/*
 * Stands in for the Play in-app billing helper's inventory: product details and the purchases the
 * store holds. The helper stand-in answers unpaid, so it holds none unless test code put one in.
 */
package org.cocos2dx.cpp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchases.keySet());
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases.values());
	}
}
