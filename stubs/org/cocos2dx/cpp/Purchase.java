/*
 * Stands in for the Play in-app billing helper's purchase, read from the JSON that Play sends. The
 * helper stand-in answers unpaid and makes none.
 */
package org.cocos2dx.cpp;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String mOriginalJson;
	private final String mOrderId;
	private final String mSku;
	private final long mPurchaseTime;

	public Purchase(String json) throws JSONException {
		JSONObject purchase = new JSONObject(json);
		mOriginalJson = json;
		mOrderId = purchase.optString("orderId");
		mSku = purchase.optString("productId");
		mPurchaseTime = purchase.optLong("purchaseTime");
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
