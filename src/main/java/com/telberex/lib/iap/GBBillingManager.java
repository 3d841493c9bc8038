/*
 * Bridges Google Play in-app billing to a Unity scene, reporting every result through
 * UnitySendMessage to the GameObject named in holder. The constructor parses the product list and
 * connects; once setup returns OK, it sends product details (OnQueryCompleted) and replays type
 * "2" purchases from history. purchase starts the store flow only while connected. Its outcome
 * arrives in onPurchasesUpdated, which passes each purchase to handlePurchase or reports
 * OnPurchaseFailed.
 */
package com.telberex.lib.iap;

import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GBBillingManager  implements PurchasesUpdatedListener {
	
	/**
	 * Set only by the setup and disconnect callbacks; while false, purchase does nothing.
	 */
	private boolean mIsConnected;
	private BillingClient mBillingClient;
	private List<String> products;
	/**
	 * Maps each sku to its config type string; handlePurchase and the history query read it.
	 */
	private HashMap<String,String> productType;
	/**
	 * Unity GameObject name that receives every UnitySendMessage callback.
	 */
	private String holder;
	
	// productConfig: "sku,type;sku,type;..." where type "1" is consumable and "2" is restored from history
	public GBBillingManager(String callbackHolder, String productConfig) {
		products = new ArrayList<String>();
		productType = new HashMap<String,String>();
		holder = callbackHolder;
		
		// Each ';'-separated item must contain a comma, or detail[1] throws; for example
		// "gems,1;noads,2" yields skus gems and noads with types "1" and "2".
		String [] itemConfig = productConfig.split(";");
		for(String item : itemConfig ) {
			String [] detail = item.split(",");
			products.add(detail[0]);
			// A repeated sku is added to products twice but keeps only its last type.
			productType.put(detail[0], detail[1]);
		}
		
		// Registering this as the listener is what routes billing-flow results to
		// onPurchasesUpdated.
		mBillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity).setListener(this).build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int responseCode) {
				// Both queries need a ready client, so they run only after setup reports OK.
				if (responseCode == BillingClient.BillingResponse.OK) {
					mIsConnected = true;
					queryProducts();
					queryPurchasedProduct();
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				mIsConnected = false;
			}
		});
	}

	// query product
	void queryProducts() {
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(products).setType(BillingClient.SkuType.INAPP);
		mBillingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
						// Process the result.
						if(responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
							// Payload is {"data":[...]} with one object per SKU; if a put throws,
							// the partly filled pack is still sent.
							JSONObject pack = new JSONObject();
							try {
								JSONArray dataset = new JSONArray();
								pack.put("data", dataset);
								for(SkuDetails d : skuDetailsList) {
									JSONObject data = new JSONObject();
									data.put("Sku", d.getSku());
									data.put("Description", d.getDescription());
									data.put("FreeTrialPeriod", d.getFreeTrialPeriod());
									data.put("IntroductoryPrice", d.getIntroductoryPrice());
									data.put("IntroductoryPriceAmountMicros", d.getIntroductoryPriceAmountMicros());
									data.put("IntroductoryPriceCycles", d.getIntroductoryPriceCycles());
									data.put("IntroductoryPricePeriod", d.getIntroductoryPricePeriod());
									data.put("Price", d.getPrice());
									data.put("Type", d.getType());
									data.put("Title", d.getTitle());
									data.put("SubscriptionPeriod", d.getSubscriptionPeriod());
									data.put("PriceCurrencyCode", d.getPriceCurrencyCode());
									data.put("PriceAmountMicros", d.getPriceAmountMicros());
									dataset.put(data);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							String payload = pack.toString();
							// Sent only for an OK response with a non-null list; otherwise Unity
							// gets no OnQueryCompleted.
							UnityPlayer.UnitySendMessage(holder, "OnQueryCompleted", payload);
							
						}
					}
				});
	}
	void queryPurchasedProduct() {
		mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
			@Override
			public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
				if(responseCode == BillingClient.BillingResponse.OK && purchasesList != null) {
					for(Purchase purchase : purchasesList) {
						// Only type "2" skus are replayed, so they reach Unity again as
						// OnPurchaseSuccess; other history entries are skipped.
						if(productType.containsKey(purchase.getSku()) && productType.get(purchase.getSku()).equals("2")){
							handlePurchase(purchase);
						}
					}
				}
			}
		});
	}
	// consume item
	void consume(String purchaseToken) {
		// The consume result is ignored, and Unity gets no signal from it.
		mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(int responseCode, String outToken) {
			}
		});
	}
	
	public void purchase(final String sku) {
		// When disconnected, the call is dropped with no callback to Unity.
		if(mIsConnected) {
			BillingFlowParams flowParams = BillingFlowParams.newBuilder()
					.setSku(sku)
					.setType(BillingClient.SkuType.INAPP)
					.build();
			mBillingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
		}
	}
	
	@Override
	public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
		if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				handlePurchase(purchase);
			}
		}
		else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
			UnityPlayer.UnitySendMessage(holder, "OnPurchaseFailed", "USER_CANCELED");
		}
		else {
			// Any other code, including OK with a null list, is reported as its integer text.
			UnityPlayer.UnitySendMessage(holder, "OnPurchaseFailed", String.valueOf(responseCode) );
		}
	}
	private void handlePurchase(Purchase purchase) {
		// Type "1" items are consumed so they can be bought again; consumeAsync does not block, so
		// Unity hears of the success before consumption finishes.
		if("1".equals(productType.get(purchase.getSku())))
			consume(purchase.getPurchaseToken());
		JSONObject data = new JSONObject();
		try {
			data.put("OrderId", purchase.getOrderId());
			data.put("OriginalJson", purchase.getOriginalJson());
			data.put("PackageName", purchase.getPackageName());
			data.put("PurchaseTime", purchase.getPurchaseTime());
			data.put("PurchaseToken", purchase.getPurchaseToken());
			data.put("Signature", purchase.getSignature());
			data.put("Sku", purchase.getSku());
			String payload = data.toString();
			Log.i("mvt", "Purchase success: " + purchase.getSku());
			// If any put throws, the exception is printed and no OnPurchaseSuccess is sent.
			UnityPlayer.UnitySendMessage(holder, "OnPurchaseSuccess", payload);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
