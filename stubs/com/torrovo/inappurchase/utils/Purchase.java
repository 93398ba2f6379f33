// A stand-in for com.torrovo.inappurchase.utils.Purchase (the store's link to Google Play billing),
// because Google Play billing is not served by Maven Central. Only the members the app calls. Only
// IabHelper.addOwnedPurchaseForTest makes one.
package com.torrovo.inappurchase.utils;

public class Purchase {

	String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
