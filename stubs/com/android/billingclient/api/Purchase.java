// Stand-in for the Play billing library's Purchase (the library is not served here): a purchase made in
// the stand-in store, read from its original JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final JSONObject purchase;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.purchase = new JSONObject(jsonPurchaseInfo);
	}

	public String getOrderId() {
		return purchase.optString("orderId");
	}

	public String getPackageName() {
		return purchase.optString("packageName");
	}

	public String getSku() {
		return purchase.optString("productId");
	}

	public long getPurchaseTime() {
		return purchase.optLong("purchaseTime");
	}

	public String getPurchaseToken() {
		return purchase.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
