/*
 * Static entry for Unity: init must run before purchase, which forwards to the single shared
 * manager.
 */
package com.telberex.lib.iap;

public class IAP {
	
	static GBBillingManager billingManager;
	public static void init(String callbackHolder, String productConfig) {
		billingManager = new GBBillingManager(callbackHolder,productConfig);
	}
	
	public static void purchase(String sku) {
		billingManager.purchase(sku);

	}
}
