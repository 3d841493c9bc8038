/*
 * Checks IAP.init and IAP.purchase against the billing stub's store by reading back the messages
 * sent to the game object. The UnityPlayer stub prints each message as one line, "object method
 * message", and setUp points System.out at a buffer. received then picks one method's messages
 * from that buffer and empties it. The stub's paid flag is cleared after each test, but what was
 * bought stays owned for the rest of the run.
 */
package com.telberex.lib.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The store's state lasts for the run, so each test buys skus that no other test buys in the same role.
@RunWith(RobolectricTestRunner.class)
public class IAPTest {
	/**
	 * Passed to IAP.init as the game object, so it is the first word of every captured line.
	 */
	private static final String HOLDER = "IAPManager";

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void setUp() {
		stdout = System.out;
		// Autoflush sends each println from the UnityPlayer stub straight into out.
		System.setOut(new PrintStream(out, true));
		// buySendsThePurchase expects PackageName to equal this activity's package name.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
		// paid is static in the stub. Without this reset, a later test would start paid, and
		// unpaidStoreFailsWithUserCanceled would get a purchase instead of a failure.
		BillingClient.setStorePaid(false);
	}

	// the messages of that method the game object received since the last call
	private List<String> received(String method) {
		List<String> messages = new ArrayList<String>();
		for (String line : out.toString().split("\n")) {
			// The prefix ends with a space, so "OnPurchase" would not match "OnPurchaseSuccess"
			// lines; "IAPManager OnPurchaseFailed 7" yields "7".
			if (line.startsWith(HOLDER + " " + method + " "))
				messages.add(line.substring((HOLDER + " " + method + " ").length()));
		}
		// Clears the lines of every method. restoreSendsThePurchasesOfType2Only relies on this to
		// drop the messages of its first two purchases before it calls init again.
		out.reset();
		return messages;
	}

	/**
	 * Each message must be a JSON object with a Sku field; otherwise JSONException fails the test.
	 */
	private static List<String> skus(List<String> purchases) throws Exception {
		List<String> skus = new ArrayList<String>();
		for (String purchase : purchases)
			skus.add(new JSONObject(purchase).getString("Sku"));
		return skus;
	}

	@Test
	public void openShopSendsTheStoreDetailsOfTheConfiguredProducts() throws Exception {
		IAP.init(HOLDER, "coins_100,1;remove_ads,2");

		List<String> completed = received("OnQueryCompleted");
		assertEquals(1, completed.size());
		JSONArray data = new JSONObject(completed.get(0)).getJSONArray("data");
		assertEquals(2, data.length());
		JSONObject coins = data.getJSONObject(0);
		assertEquals("coins_100", coins.getString("Sku"));
		assertEquals("100 Coins", coins.getString("Title"));
		assertEquals("$0.99", coins.getString("Price"));
		// 0.99 × 1,000,000 = 990000 micros.
		assertEquals(990000, coins.getLong("PriceAmountMicros"));
		assertEquals("USD", coins.getString("PriceCurrencyCode"));
		assertEquals("inapp", coins.getString("Type"));
		assertEquals("remove_ads", data.getJSONObject(1).getString("Sku"));
	}

	@Test
	public void restoreSendsThePurchasesOfType2Only() throws Exception {
		IAP.init(HOLDER, "coins_100,1;remove_ads,2");
		BillingClient.setStorePaid(true);
		IAP.purchase("coins_100");
		IAP.purchase("remove_ads");
		received("OnPurchaseSuccess");

		// A second init must resend owned purchases as OnPurchaseSuccess. coins_100, of type 1, is
		// expected to be left out.
		IAP.init(HOLDER, "coins_100,1;remove_ads,2");

		List<String> restored = skus(received("OnPurchaseSuccess"));
		assertEquals(1, restored.size());
		assertEquals("remove_ads", restored.get(0));
	}

	@Test
	public void buySendsThePurchase() throws Exception {
		IAP.init(HOLDER, "coins_100,1");
		BillingClient.setStorePaid(true);
		IAP.purchase("coins_100");

		List<String> purchases = received("OnPurchaseSuccess");
		assertEquals(1, purchases.size());
		JSONObject purchase = new JSONObject(purchases.get(0));
		assertEquals("coins_100", purchase.getString("Sku"));
		assertFalse(purchase.getString("PurchaseToken").isEmpty());
		assertEquals(UnityPlayer.currentActivity.getPackageName(), purchase.getString("PackageName"));
	}

	@Test
	public void unknownSkuIsLeftOutOfTheShopAndCannotBeBought() throws Exception {
		IAP.init(HOLDER, "coins_100,1;no_such_sku,1");
		JSONArray data = new JSONObject(received("OnQueryCompleted").get(0)).getJSONArray("data");
		assertEquals(1, data.length());
		assertEquals("coins_100", data.getJSONObject(0).getString("Sku"));

		BillingClient.setStorePaid(true);
		IAP.purchase("no_such_sku");
		// The stub answers 4 (ITEM_UNAVAILABLE) for a sku missing from its catalogue; it checks
		// this before paid.
		assertEquals(List.of("4"), received("OnPurchaseFailed"));
	}

	@Test
	public void unpaidStoreFailsWithUserCanceled() {
		IAP.init(HOLDER, "coins_100,1");
		IAP.purchase("coins_100");

		// This failure carries a name, while the stub's other failures arrive as numeric codes.
		assertEquals(List.of("USER_CANCELED"), received("OnPurchaseFailed"));
	}

	@Test
	public void consumableCanBeBoughtTwice() throws Exception {
		IAP.init(HOLDER, "coins_100,1");
		BillingClient.setStorePaid(true);
		IAP.purchase("coins_100");
		// The stub answers ITEM_ALREADY_OWNED for an unconsumed sku, so the second purchase
		// succeeds only if the first was consumed.
		IAP.purchase("coins_100");

		assertEquals(List.of("coins_100", "coins_100"), skus(received("OnPurchaseSuccess")));
	}

	@Test
	public void nonConsumableBoughtTwiceFailsTheSecondTime() throws Exception {
		IAP.init(HOLDER, "golden_sword,2");
		BillingClient.setStorePaid(true);
		IAP.purchase("golden_sword");
		assertEquals(List.of("golden_sword"), skus(received("OnPurchaseSuccess")));

		IAP.purchase("golden_sword");
		// 7 is the stub's ITEM_ALREADY_OWNED.
		assertEquals(List.of("7"), received("OnPurchaseFailed"));
	}
}
