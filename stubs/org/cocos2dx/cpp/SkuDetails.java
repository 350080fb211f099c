/*
 * Stands in for the Play in-app billing helper's product details, read from the JSON that Play
 * sends. The helper stand-in answers unpaid.
 */
package org.cocos2dx.cpp;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	private final String mPrice;
	private final String mDescription;

	public SkuDetails(String json) throws JSONException {
		JSONObject details = new JSONObject(json);
		mPrice = details.optString("price");
		mDescription = details.optString("description");
	}

	public String getPrice() {
		return mPrice;
	}

	public String getDescription() {
		return mDescription;
	}
}
