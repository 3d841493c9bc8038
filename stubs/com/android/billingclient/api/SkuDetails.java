// Stand-in for the Play billing library's SkuDetails (the library is not served here): the details of
// one product of the stand-in store's catalogue (stubs/store-catalogue.json); a field it lacks reads as empty.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
	private final JSONObject product;

	SkuDetails(JSONObject product) {
		this.product = product;
	}

	public String getSku() {
		return product.optString("productId");
	}

	public String getType() {
		return product.optString("type");
	}

	public String getTitle() {
		return product.optString("title");
	}

	public String getDescription() {
		return product.optString("description");
	}

	public String getPrice() {
		return product.optString("price");
	}

	public long getPriceAmountMicros() {
		return product.optLong("price_amount_micros");
	}

	public String getPriceCurrencyCode() {
		return product.optString("price_currency_code");
	}

	public String getSubscriptionPeriod() {
		return product.optString("subscriptionPeriod");
	}

	public String getFreeTrialPeriod() {
		return product.optString("freeTrialPeriod");
	}

	public String getIntroductoryPrice() {
		return product.optString("introductoryPrice");
	}

	public String getIntroductoryPriceAmountMicros() {
		return product.optString("introductoryPriceAmountMicros");
	}

	public String getIntroductoryPriceCycles() {
		return product.optString("introductoryPriceCycles");
	}

	public String getIntroductoryPricePeriod() {
		return product.optString("introductoryPricePeriod");
	}
}
