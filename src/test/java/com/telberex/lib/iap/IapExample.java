package com.telberex.lib.iap;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Plays the host's (Unity's) part under Robolectric: the game's activity, then IAP.init and IAP.purchase
// as the game's scripts call them. What it prints is what the game object receives.
// Run: mvn -q test -Dtest=IapExample [-Dholder=...] [-Dproducts="sku,type;sku,type"] [-Dbuy=sku,sku]
@RunWith(RobolectricTestRunner.class)
public class IapExample {

	@Test
	public void run() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		IAP.init(System.getProperty("holder", "IAPManager"),
				System.getProperty("products", "coins_100,1;remove_ads,2;golden_sword,2"));
		for (String sku : System.getProperty("buy", "coins_100").split(","))
			IAP.purchase(sku);
	}
}
