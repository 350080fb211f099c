/*
 * Stands in for the Play in-app billing helper, whose billing service is not rebuilt here. It
 * answers unpaid: no purchase flow succeeds, and the store holds no purchase unless test code puts
 * one in. Product details come from the JSON list that the system property iab.products names
 * (none: no products).
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_USER_CANCELLED = -1005;

	// The purchases the store holds, by product id: none, as it answers unpaid.
	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	// Setup always succeeds.
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public boolean subscriptionsSupported() {
		return true;
	}

	// The purchases the store holds.
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, new ArrayList<String>(), listener);
	}

	// The purchases the store holds, and the details of the asked ids in the product list.
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		inventory.mPurchases.putAll(mPurchases);
		String file = System.getProperty("iab.products");
		try {
			JSONArray products = new JSONArray(file == null ? "[]" : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				if (querySkuDetails && moreSkus.contains(product.getString("productId"))) {
					inventory.mSkuDetails.put(product.getString("productId"), new SkuDetails(product.toString()));
				}
			}
		} catch (IOException | JSONException e) {
			listener.onQueryInventoryFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e), inventory);
			return;
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	// No payment is taken here: the flow ends as a cancelled payment.
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(activity, sku, requestCode, listener);
	}

	// Takes the purchase out of the store.
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		mPurchases.remove(purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
	}

	// No flow is ever pending, so no result is the helper's.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	// Nothing is bound, so nothing is released.
	public void dispose() {
	}
}
