/*
 * Popup shown for a clue: it displays the clue's three words and lists the chat service's games,
 * so the user can send one to the clue's user as a game request. Tapping a locked game first shows
 * an interstitial ad and marks the game unlocked when the ad closes. Starting a game costs one
 * credit, sends a ChatMessage through the chat service, updates the contact's last message in
 * UserListManager and closes the popup. A first-run hint dialog appears once, tracked by a stored
 * preference, and the static isShow flag tells whether the view is up.
 */
package com.dalvirel.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvirel.adapter.GamesRequestAdapter;
import com.dalvirel.controller.CreditsManager;
import com.dalvirel.controller.NotiManager;
import com.dalvirel.controller.UserListManager;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Clue;
import com.dalvirel.model.GameRequest;
import com.dalvirel.model.PBGame;
import com.dalvirel.model.User;
import com.dalvirel.service.ChatService;
import com.dalvirel.service.P2BService;
import com.dalvirel.util.AdmobUtils;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.R;
import com.google.android.gms.ads.AdListener;
import com.torrovo.utils.DateTimeUtils;

import java.util.Date;

public class BuzzActionFragment extends BaseFragment {
	User contact;
	GamesRequestAdapter adapterGame;
	Clue clue;
	GestureDetector gestureDetector;
	/**
	 * Set true once the view is built and false in onDestroy; because it is static, all instances
	 * share it.
	 */
	public static boolean isShow = false;
	public BuzzActionFragment(BaseFragmentListener _listener, Clue _clue) {
		super(_listener);
		clue =_clue;
		contact = clue.getUser();
	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_buzz_action, container,
				false);
		view.findViewById(R.id.titleKeepBuzzing).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		TextView textClue = (TextView)view.findViewById(R.id.textClue);
		textClue.setText(clue.getThreeWordsString());
		loadGameRequest(view);
		// The preference defaults to true when nothing is stored, so the hint shows on the first
		// view; the flag is then saved as false for later views.
		boolean buzzFirstTime = Utils.getInstance().getPreferenceBoolean("buzz_first_time" , mContext , true);
		if(buzzFirstTime){
			showDialog();
			Utils.getInstance().savePreferenceBoolean("buzz_first_time" , mContext, false);
		}
		isShow = true;
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		isShow = false;
	}

	@Override
	public void onAttach(final Activity _activity) {
		super.onAttach(_activity);
		// Stored here because onCreateView runs after attach and reads mContext for preferences,
		// the adapter and dialogs.
		mContext = _activity;

	}

	private void loadGameRequest(View v) {
		final ListView listGame = (ListView) v.findViewById(R.id.listGame);
		// Without game support or a game list, the list gets no adapter and stays empty, though
		// the click listener is still set.
		if (P2BService.getInstance().getChatService().isSupportGame()
				&& P2BService.getInstance().getChatService().getGames() != null) {
			adapterGame = new GamesRequestAdapter(mContext, P2BService
					.getInstance().getChatService().getGames(), false);
			listGame.setAdapter(adapterGame);
		}
		listGame.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean isUnlock = false;
				final PBGame game = (PBGame) parent
						.getItemAtPosition(position);
				if (!game.isLocked()
						|| Utils.getInstance().getPreferenceBoolean(
								"game_" + game.getGameId(), mContext,
								false)) {
					isUnlock = true;
				}
				// A game starts at once if it is not locked, was unlocked earlier, or no ad is
				// loaded. Otherwise the ad is shown; after it closes, the game is stored as
				// unlocked and the list is refreshed, but the game is not started, so the user has
				// to tap it again.
				if (isUnlock || !AdmobUtils.getInstance().isLoad()) {
					startGame((PBGame) listGame.getItemAtPosition(position));
				} else {
					AdmobUtils.getInstance().showAds(new AdListener() {

						@Override
						public void onAdClosed() {
							super.onAdClosed();
							Utils.getInstance().savePreferenceBoolean(
									"game_" + game.getGameId(), mContext,
									true);
							adapterGame.notifyDataSetChanged();
							AdmobUtils.getInstance().requestNewInterstitial();
						}

						@Override
						public void onAdOpened() {
							super.onAdOpened();
						}
					});
				}
				
			}
		});
	}

	void startGame(PBGame game) {
		// At least one credit is needed. With 0 credits the out-of-credits notice shows and
		// nothing is sent; with 3 credits, one is taken, leaving 2, before the message is built.
		if (CreditsManager.getCredits(mContext)<1) {
			NotiManager.getInstance().showNotification(
					getString(R.string.out_of_credits), mContext);
		} else {
			CreditsManager.getInstance().decreaseCredits(1, mContext);
			String requestStr = game.getQuestion();
			ChatMessage messageItem = new ChatMessage(requestStr, new Date());
			messageItem.setSender(AppSession.getInstance().getUser());
			messageItem.setSenderId(AppSession.getInstance().getUser().getUserID());
			messageItem.setGameId(game.getGameId());
			GameRequest gameRound = new GameRequest();

			gameRound.setGame(game);
			messageItem.setGameRequest(gameRound);

			messageItem.setMessage(game.getDescription());

			contact.setLastMessage(messageItem.getMessage());
			contact.setLastUpdateTime(DateTimeUtils.getTime());
			contact.setLastMessage(game.getQuestion());
			UserListManager.getInstance().notifyDatasetChanged(
					contact);
			P2BService.getInstance().getChatService().sendMessage(messageItem, contact.getUserID(), getActivity(), new ChatService.OnActionCallback() {
				
				@Override
				public void onActionFinished() {
				}
			});
			finish();
		}
	}
	public void showDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		// set title
		alertDialogBuilder.setTitle(getString(R.string.app_name));
 
		// set dialog message
		alertDialogBuilder
			.setMessage(getString(R.string.buzz_first_time))
			.setCancelable(false)
			.setPositiveButton("Got it!",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					
				}
			  });
 
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		// show it
		alertDialog.show();
	}
}
