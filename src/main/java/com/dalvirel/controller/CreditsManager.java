/*
 * Keeps the signed-in user's credit balance in AppSession. Each change is saved to the session,
 * written into the credit labels of any registered screen views, and passed to BackendService by
 * starting it with an update intent. Spending checks the balance first; earning has no check and
 * also records a transaction of the given type through WebService. getInstance() creates one
 * shared instance on first use.
 */
package com.dalvirel.controller;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalvirel.model.AppSession;
import com.dalvirel.service.BackendService;
import com.dalvirel.service.WebService;
import com.dalvirel.util.MyLog;
import com.quamedor.flightchat.R;

import org.json.JSONObject;

public class CreditsManager {

	public static CreditsManager creditsManager;
	private View pingbuzzView;
	private View profileView;
	/**
	 * Transaction type codes; increaseCredits passes its type argument unchanged to
	 * WebService.createTransaction.
	 */
	public static final int TRANS_TYPE_BUZZ = 0;
	public static final int TRANS_TYPE_REVEAL = 1;

	// INCREASE
	public static final int TRANS_TYPE_LIKE = 20;
	public static final int TRANS_TYPE_SHARE = 21;
	public static final int TRANS_TYPE_INVITE = 22;
	public static final int TRANS_TYPE_VIEW_ADS = 23;

	// INAPP PURCHASE
	public static final int TRANS_TYPE_IAP1 = 10;
	public static final int TRANS_TYPE_IAP2 = 11;
	public static final int TRANS_TYPE_IAP3 = 12;

	public static CreditsManager getInstance() {
		if (creditsManager == null) {
			creditsManager = new CreditsManager();
		}
		return creditsManager;
	}

	public void setPingbuzzView(View pingbuzzView) {
		this.pingbuzzView = pingbuzzView;
	}

	public void setProfileView(View profileView) {
		this.profileView = profileView;
	}

	/**
	 * Either view may be unset, and a null one is skipped; each label shows the balance as plain
	 * digits.
	 */
	public void updateCreditView(Context mContext) {

		// GET USER'S CREDIT
		int credit = AppSession.getInstance().getUser().getCredits();

		if (pingbuzzView != null) {
			TextView tvPingbuzzCredit = (TextView) pingbuzzView
					.findViewById(R.id.tvCredit);
			tvPingbuzzCredit.setText(Integer.toString(credit));
		}

		if (profileView != null) {
			TextView tvProfileCredit = (TextView) profileView
					.findViewById(R.id.tvCredits);
			tvProfileCredit.setText(Integer.toString(credit));
		}

	}

	/**
	 * Deducts only when the balance covers value. With 5 credits, value 3 leaves 2 and returns
	 * true, while value 6 returns false and changes nothing.
	 */
	public boolean decreaseCredits(int value, Context mContext) {

		boolean isSuccessful = false;

		int credits = AppSession.getInstance().getUser().getCredits();

		if (credits >= value) {
			isSuccessful = true;

			credits = credits - value;

			AppSession.getInstance().getUser().setCredits(credits);

			// Saved first, so the stored session already holds the new balance when the labels and
			// the service run.
			AppSession.getInstance().saveSession(mContext);

			updateCreditView(mContext);

			updateCreditsSync(mContext, credits);

		} else {
			isSuccessful = false;
		}

		return isSuccessful;
	}

	/**
	 * Adds with no check and returns true whatever the transaction call later reports; a
	 * successful response is only logged.
	 */
	public boolean increaseCredits(int value, Context mContext, int type) { // type
																			// -
																			// TRANS_TYPE_SHARE/VIEW_ADS/...)

		int credits = AppSession.getInstance().getUser().getCredits();

		credits += value;

		AppSession.getInstance().getUser().setCredits(credits);

		AppSession.getInstance().saveSession(mContext);

		updateCreditView(mContext);

		updateCreditsSync(mContext, credits);

		WebService.createTransaction(AppSession.getInstance().getUser(), type,
				new WebService.CallBack() {

					@Override
					public void onResponse(boolean isSuccess,
							JSONObject response, VolleyError error) {
						if (isSuccess) {
							MyLog.d("increaseCredits", response.toString());
						}

					}
				});

		return true;
	}

	public static int getCredits(Context mContext) {
		return AppSession.getInstance().getUser().getCredits();
	}

	/**
	 * Starts BackendService with SERVICE_SYNC_CREDITS as its service type.
	 */
	public void syncCredits(Context mContext) {

		Intent intent = new Intent(mContext, BackendService.class);
		intent.putExtra("service_type", BackendService.SERVICE_SYNC_CREDITS);
		mContext.startService(intent);

	}

	/**
	 * Starts BackendService with SERVICE_UPDATE_CREDITS; both credit-changing methods call it
	 * after each local change.
	 */
	public void updateCreditsSync(Context mContext, int credits) {

		Intent intent = new Intent(mContext, BackendService.class);
		intent.putExtra(BackendService.SERVICE_TYPE, BackendService.SERVICE_UPDATE_CREDITS);
		mContext.startService(intent);

	}
}
