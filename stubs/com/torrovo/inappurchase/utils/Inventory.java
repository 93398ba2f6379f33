// A stand-in for com.torrovo.inappurchase.utils.Inventory (the store's link to Google Play billing),
// because Google Play billing is not served by Maven Central. Only the members the app calls. It holds
// the owned purchases IabHelper reports and no sku details.
package com.torrovo.inappurchase.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = new HashMap<String, Purchase>(purchases);
	}

	public boolean hasDetails(String sku) {
		return false;
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
