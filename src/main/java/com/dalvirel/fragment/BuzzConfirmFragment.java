/*
 * Confirmation popup for a user found by buzzing: it shows the user's clue and a gender-based
 * avatar, and offers two paid actions. Tapping the about-me mask spends one credit to show the
 * user's status. The reveal button asks UserListManager and the chat service to reveal the user,
 * closes the popup and reports the user to the optional BuzzConfirmFragmentListener. The close
 * icon only closes the popup.
 */
package com.dalvirel.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalvirel.controller.CreditsManager;
import com.dalvirel.controller.NotiManager;
import com.dalvirel.controller.UserListManager;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.User;
import com.dalvirel.service.P2BService;
import com.dalvirel.service.WebService;
import com.quamedor.flightchat.R;

import org.json.JSONObject;

public class BuzzConfirmFragment extends BaseFragment {
	public interface BuzzConfirmFragmentListener {
		void onRevealed(BuzzConfirmFragment fragment, User contactItem);
	}

	ProgressDialog dialog = null;
	User contactItem;

	BuzzConfirmFragmentListener revealListner;

	public BuzzConfirmFragment(User item, BaseFragmentListener listener,
			BuzzConfirmFragmentListener _revealListener) {
		super(listener);
		contactItem = item;
		revealListner = _revealListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Local final copy of the activity, so the reveal click handler can pass it on; it shadows
		// the inherited mContext, which this class never sets.
		final Context mContext = getActivity();
		View mainView = inflater.inflate(R.layout.fragment_buzz_confirm,
				container, false);
		ImageView imvReveal = (ImageView) mainView
				.findViewById(R.id.imvRevealButton);
		final RelativeLayout aboutMeMask = (RelativeLayout) mainView
				.findViewById(R.id.llAboutMeMask);
		final TextView tvAboutMe = (TextView) mainView
				.findViewById(R.id.tvAboutMe);
		tvAboutMe.setText(contactItem.getStatus());
		imvReveal.setTag(contactItem);
		final TextView tvClues = ((TextView) mainView
				.findViewById(R.id.tvConfirmClues));
		tvClues.setText(contactItem.getClue());
		// Any gender string other than the localized male text, including an unrecognised one,
		// gets the female avatar.
		if (contactItem.getGenderString().equals(
				getString(R.string.gender_male))) {
			((ImageView) mainView.findViewById(R.id.imvConfirmAvatar))
					.setImageResource(R.drawable.myspace_male);
		} else {
			((ImageView) mainView.findViewById(R.id.imvConfirmAvatar))
					.setImageResource(R.drawable.myspace_female);
		}
		aboutMeMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both paid buttons first check for at least one credit and show the
				// out-of-credits notice otherwise.
				if (CreditsManager.getCredits(getActivity()) < 1) {
					NotiManager.getInstance().showNotification(
							getActivity().getString(R.string.out_of_credits),
							getActivity());
				} else {
					// The transaction is sent for one unit and its callback does nothing; the
					// local credit is decreased and the status is shown right away, without
					// waiting for the server.
					WebService.createTransaction(AppSession.getInstance()
							.getUser(), 1, new WebService.CallBack() {
						@Override
						public void onResponse(boolean isSuccess,
								JSONObject response, VolleyError error) {

						}
					});
					CreditsManager.getInstance().decreaseCredits(1,
							getActivity());
					aboutMeMask.setVisibility(View.INVISIBLE);
					tvAboutMe.setVisibility(View.VISIBLE);
				}
			}
		});
		ImageView imvCloseConfirm = (ImageView) mainView
				.findViewById(R.id.imvCloseConfirm);
		imvCloseConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		imvReveal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CreditsManager.getCredits(getActivity()) < 1) {
					NotiManager.getInstance().showNotification(
							getActivity().getString(R.string.out_of_credits),
							getActivity());
				} else {
					UserListManager.getInstance()
							.reveal(mContext, contactItem);
					P2BService.getInstance().getChatService()
							.reveal(contactItem, mContext);
					// finish runs before onRevealed, so the host gets onExit first and then the
					// revealed user.
					finish();
					if (revealListner != null) {
						revealListner.onRevealed(BuzzConfirmFragment.this,
								contactItem);
					}
				}
			}
		});
		return mainView;

	}
}
