/*
 * Credit store screen where three package buttons start an in-app purchase for SKUs "creditpack_1"
 * to "creditpack_3" through InappPurchaseHelper. Setup loads the purchasable items from
 * "shops.xml" and registers a listener. When a purchase is consumed, the listener finds the coin
 * value of the purchased SKU and shows a notification. For 50, 100 or 200 coins it also adds
 * credits and records a transaction with a matching code. Activity results are passed back to the
 * helper so it can finish the purchase flow.
 */
package com.dalvirel.ping2buzz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvirel.controller.CreditsManager;
import com.dalvirel.controller.NotiManager;
import com.dalvirel.model.AppSession;
import com.dalvirel.service.WebService;
import com.quamedor.flightchat.R;
import com.torrovo.inapppurchase.InappPurchaseHelper;
import com.torrovo.inapppurchase.PurchaseItem;
import com.torrovo.inapppurchase.PurchaseItemStore;
import com.torrovo.inappurchase.utils.IabResult;
import com.torrovo.inappurchase.utils.Inventory;
import com.torrovo.inappurchase.utils.Purchase;

import java.util.List;

public class StoreActivity extends Activity {
	private LinearLayout llYellowPackage, llBluePackage, llRedPackage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitvity_store);

		loadInappPurchase();
		initLayout();

	}

	/**
	 * Binds the close icon and the three package views. Each package view launches the purchase
	 * flow for its fixed SKU.
	 */
	void initLayout() {

		ImageView imgXClose = (ImageView) findViewById(R.id.imgProfileXClose);
		imgXClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		llYellowPackage = (LinearLayout) findViewById(R.id.llYellowPackage);
		llBluePackage = (LinearLayout) findViewById(R.id.llBluePackage);
		llRedPackage = (LinearLayout) findViewById(R.id.llRedPackage);

		llYellowPackage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InappPurchaseHelper.getInstance().launchPurchaseFlow(
						"creditpack_1");
			}
		});

		llBluePackage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InappPurchaseHelper.getInstance().launchPurchaseFlow(
						"creditpack_2");
			}
		});

		llRedPackage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InappPurchaseHelper.getInstance().launchPurchaseFlow(
						"creditpack_3");
			}
		});

	}

	void loadInappPurchase() {
		String base64 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Items come from the "shops.xml" store file. The consume listener later reads each item's
		// ID and value back from the helper.
		List<PurchaseItem> items = PurchaseItemStore.loadStoreItems(this,
				"shops.xml");

		InappPurchaseHelper.getInstance().setup(this, base64, items,
				new InappPurchaseHelper.InappSetupListner() {

					@Override
					public void onQueryInventoryFinished(IabResult result,
							Inventory inv) {

					}

					@Override
					public void onIabSetupFinished(IabResult result) {

					}

					@Override
					public void onIabPurchaseFinished(IabResult result,
							Purchase info) {

					}

					@Override
					public void onConsumeFinished(Purchase purchase,
							IabResult result) {

						// Credits and transactions are only handled after a successful consume. A
						// failed consume only shows a failure notification.
						if (result.isSuccess()) {

							// find PurchaseItem to get amount in value
							int coins = 0;
							// Matches the purchased SKU case-insensitively against the loaded
							// items. If nothing matches, coins stays 0; if several items match,
							// the last one wins.
							for (PurchaseItem item : InappPurchaseHelper
									.getInstance().getItems()) {
								if (item.getItemId().equalsIgnoreCase(
										purchase.getSku())) {
									coins = item.getValue();
								}
							}

							// show notification
							String message = getString(
									R.string.buy_credits_notification, coins);
							// The notification shows the coin count even when it matches none of
							// the three tiers below.
							NotiManager.getInstance().showNotification(message, StoreActivity.this);

							// refill credits
							if (coins == 50) {
								CreditsManager.getInstance().increaseCredits(
										coins, StoreActivity.this, 10);
								
								WebService.createTransaction(AppSession.getInstance().getUser(), 
										10, null);
							}

							if (coins == 100) {
								CreditsManager.getInstance().increaseCredits(
										coins, StoreActivity.this, 11);
								
								WebService.createTransaction(AppSession.getInstance().getUser(), 
										11, null);
							}

							if (coins == 200) {
								CreditsManager.getInstance().increaseCredits(
										coins, StoreActivity.this, 12);
								
								WebService.createTransaction(AppSession.getInstance().getUser(), 
										12, null);
							}

						} else {
							// Handle failure
							NotiManager.getInstance().showNotification("Failure on consume purchase", StoreActivity.this);
						}
					}
				});

	}
	
	// listen for inapp purchases notifications
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Purchase results come back to this activity and are forwarded so the helper can process
		// them.
		super.onActivityResult(requestCode, resultCode, data);
		InappPurchaseHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}
}
