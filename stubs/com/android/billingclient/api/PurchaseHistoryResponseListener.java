// Stand-in for the Play billing library's PurchaseHistoryResponseListener (the library is not served here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
	void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
