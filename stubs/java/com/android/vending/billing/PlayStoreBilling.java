/*
 * Serves only purchases added by addPurchase. getPurchases ignores the type and continuation
 * token, returns everything in one page and gives empty signatures, whereas the Play Store signs
 * each purchase.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service, bound by Intent as on a device. It holds no
 * purchase (unpaid) until a test's own addPurchase call adds one.
 */
public class PlayStoreBilling extends IInAppBillingService.Stub {
	private final ArrayList<JSONObject> purchases = new ArrayList<JSONObject>();

	public synchronized void addPurchase(String packageName, String productId, String developerPayload) throws JSONException {
		purchases.add(new JSONObject().put("packageName", packageName).put("productId", productId)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString()));
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : purchases) {
			if (!packageName.equals(purchase.optString("packageName"))) continue;
			data.add(purchase.toString());
			signatures.add("");
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	// 0: consumed; 8: the item is not owned
	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (JSONObject purchase : purchases) {
			if (purchase.optString("purchaseToken").equals(purchaseToken)) {
				purchases.remove(purchase);
				return 0;
			}
		}
		return 8;
	}
}
