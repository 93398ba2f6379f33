// A stand-in for com.torrovo.inappurchase.utils.SkuDetails (the store's link to Google Play billing),
// because Google Play billing is not served by Maven Central. Only the members the app calls. The
// Inventory stand-in holds no details, so the store keeps the prices from its items file.
package com.torrovo.inappurchase.utils;

public class SkuDetails {

	String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
