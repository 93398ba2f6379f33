/*
 * Checks under Robolectric that loadStoreItems turns shops.xml into three items, in file order,
 * whose store id and item id are both the SKU and whose values are 50, 100 and 200 credits.
 */
package com.torrovo.inapppurchase;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's packs come from assets/shops.xml: the SKUs StoreActivity buys, with the credits it grants. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseItemStoreTest {

	@Test
	public void readsTheThreeCreditPacksFromShopsXml() {
		List<PurchaseItem> items = PurchaseItemStore.loadStoreItems(RuntimeEnvironment.getApplication(), "shops.xml");
		// Checked first, so the loop cannot index past the list's end.
		assertEquals(3, items.size());
		String[] skus = { "creditpack_1", "creditpack_2", "creditpack_3" };
		int[] credits = { 50, 100, 200 };
		for (int i = 0; i < 3; i++) {
			assertEquals(skus[i], items.get(i).getItemStoreId());
			assertEquals(skus[i], items.get(i).getItemId());
			assertEquals(credits[i], items.get(i).getValue());
		}
	}
}
