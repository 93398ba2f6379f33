package com.torrovo.inapppurchase;

import com.torrovo.inappurchase.utils.SkuDetails;

/**
 * One store pack from shops.xml: its store SKU, name, price text and credit value.
 */
public class PurchaseItem {
	String itemStoreId;
	String name;
	String price;
	/**
	 * 0 until setValue is called.
	 */
	int value;

	public PurchaseItem() {
	}

	public String getItemStoreId() {
		return itemStoreId;
	}

	public void setItemStoreId(String itemStoreId) {
		this.itemStoreId = itemStoreId;
	}

	// The item is known by its store id.
	public String getItemId() {
		// The same field as getItemStoreId, so setItemStoreId changes both.
		return itemStoreId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	// Takes the store's price text.
	public void updatePrice(SkuDetails details) {
		// Replaces the text that setPrice set; the value stays.
		this.price = details.getPrice();
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
