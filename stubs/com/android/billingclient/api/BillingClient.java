// Stand-in for the Play billing library's BillingClient and the store behind it (a billing service: the
// library is not served here and the store is not rebuilt). The store sells the in-app products of
// stubs/store-catalogue.json and keeps what was bought for the life of the JVM. It is unpaid: every
// purchase flow is cancelled unless a test's own call to setStorePaid(true) pays it. Listeners are
// answered at once.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

	public @interface BillingResponse {
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_UNAVAILABLE = 4;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public @interface SkuType {
		String INAPP = "inapp";
	}

	private static JSONArray catalogue;
	// owned and not consumed, by sku
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	// every purchase made, by sku type
	private static final Map<String, List<Purchase>> history = new HashMap<String, List<Purchase>>();
	private static boolean paid;

	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	// Sets whether the purchase flows that follow are paid; only tests call it.
	public static void setStorePaid(boolean storePaid) {
		paid = storePaid;
	}

	public void startConnection(BillingClientStateListener listener) {
		listener.onBillingSetupFinished(BillingResponse.OK);
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		List<SkuDetails> details = new ArrayList<SkuDetails>();
		for (String sku : params.getSkusList()) {
			JSONObject product = product(sku, params.getSkuType());
			if (product != null)
				details.add(new SkuDetails(product));
		}
		listener.onSkuDetailsResponse(BillingResponse.OK, details);
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		int responseCode;
		List<Purchase> purchases = null;
		if (product(params.getSku(), params.getSkuType()) == null) {
			responseCode = BillingResponse.ITEM_UNAVAILABLE;
		} else if (owned.containsKey(params.getSku())) {
			responseCode = BillingResponse.ITEM_ALREADY_OWNED;
		} else if (!paid) {
			responseCode = BillingResponse.USER_CANCELED;
		} else {
			Purchase purchase = newPurchase(activity.getPackageName(), params.getSku());
			owned.put(params.getSku(), purchase);
			if (!history.containsKey(params.getSkuType()))
				history.put(params.getSkuType(), new ArrayList<Purchase>());
			history.get(params.getSkuType()).add(purchase);
			purchases = Collections.singletonList(purchase);
			responseCode = BillingResponse.OK;
		}
		listener.onPurchasesUpdated(responseCode, purchases);
		return responseCode;
	}

	public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
		int responseCode = BillingResponse.ITEM_NOT_OWNED;
		for (Purchase purchase : owned.values()) {
			if (purchase.getPurchaseToken().equals(purchaseToken)) {
				owned.remove(purchase.getSku());
				responseCode = BillingResponse.OK;
				break;
			}
		}
		listener.onConsumeResponse(responseCode, purchaseToken);
	}

	public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
		List<Purchase> purchases = history.containsKey(skuType)
				? new ArrayList<Purchase>(history.get(skuType)) : new ArrayList<Purchase>();
		listener.onPurchaseHistoryResponse(BillingResponse.OK, purchases);
	}

	// the catalogue's product with that sku and type, or null
	private static JSONObject product(String sku, String skuType) {
		if (catalogue == null) {
			InputStream in = BillingClient.class.getResourceAsStream("/store-catalogue.json");
			try {
				catalogue = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			} catch (JSONException e) {
				throw new IllegalStateException("store-catalogue.json", e);
			}
		}
		for (int i = 0; i < catalogue.length(); i++) {
			JSONObject product = catalogue.optJSONObject(i);
			if (product.optString("productId").equals(sku) && product.optString("type").equals(skuType))
				return product;
		}
		return null;
	}

	private static Purchase newPurchase(String packageName, String sku) {
		try {
			JSONObject json = new JSONObject();
			json.put("orderId", "GPA." + UUID.randomUUID());
			json.put("packageName", packageName);
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseToken", UUID.randomUUID().toString());
			return new Purchase(json.toString(), "");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}
}
