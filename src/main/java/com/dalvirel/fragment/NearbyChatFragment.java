/*
 * Runs a one-to-one chat screen with a single contact, combined with a turn-based photo and video
 * game chosen from a drawer of game cards. Messages arrive in pages from ChatService as the list
 * scrolls to the top, from NotiManager callbacks, and from a broadcast receiver for reveal
 * notices. Outgoing messages are shown locally first and then sent through
 * ChatService.sendMessage. Shared state links these paths: messages backs the adapter, start holds
 * the next page offset, and currentRoundGame is the open round that keeps the drawer locked until
 * it is answered or skipped. Camera results return through onActivityResult as image messages or
 * game answers.
 */
package com.dalvirel.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalvirel.adapter.ChatAdapter;
import com.dalvirel.adapter.GamesRequestAdapter;
import com.dalvirel.controller.CreditsManager;
import com.dalvirel.controller.NotiManager;
import com.dalvirel.controller.UserListManager;
import com.dalvirel.database.DatabaseUtil;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.GameRequest;
import com.dalvirel.model.PBGame;
import com.dalvirel.model.User;
import com.dalvirel.ping2buzz.CameraActivity;
import com.dalvirel.ping2buzz.CameraVideoActivity;
import com.dalvirel.service.ChatService;
import com.dalvirel.service.P2BService;
import com.dalvirel.service.WebService;
import com.dalvirel.util.AdmobUtils;
import com.dalvirel.util.GlobalConstants;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.UiUtils;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.Manifest;
import com.quamedor.flightchat.R;
import com.google.android.gms.ads.AdListener;
import com.google.gson.Gson;
import com.torrovo.utils.DateTimeUtils;
import com.torrovo.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat screen for the User passed to the constructor. It also receives block, reveal and game-card
 * actions through the three listener interfaces it implements.
 */
@SuppressLint("RtlHardcoded")
public class NearbyChatFragment extends BaseFragment implements BlockUserPopupFragment.BlockUserPopupFragmentListener,
		BuzzConfirmFragment.BuzzConfirmFragmentListener, ChatAdapter.OnGameAction {

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver stops getting intents once the
		// fragment is gone.
		getActivity().unregisterReceiver(bcr);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.v("MYSPACE", "onCreate");
		// Listens for both the data action and the backend action. Passing C2D_MESSAGE as the
		// broadcast permission means only senders holding that permission can deliver. The null
		// handler runs onReceive on the main thread.
		IntentFilter intentFilter = new IntentFilter("com.dalvirel.ping2buzz.data");
		intentFilter.addAction("com.dalvirel.ping2buzz.backend");
		getActivity().registerReceiver(bcr, intentFilter, Manifest.permission.C2D_MESSAGE, null);
	}

	/**
	 * Handles only STATE_REVEAL intents; every other TYPE value, including the default 0 when the
	 * extra is missing, is ignored.
	 */
	private BroadcastReceiver bcr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("BroadcastReceiver", "Got a reveal notificaion");
			int type = intent.getIntExtra("TYPE", 0);
			switch (type) {
			case GlobalConstants.STATE_REVEAL:
				Log.d("BroadcastReceiver", "Got a reveal notificaion");
				String userid = intent.getStringExtra("userid");
				if (userid != null && userid.length() > 0) {
					Log.d("BroadcastReceiver", "Got a reveal notificaion " + userid);
					// Reveal notices for other users are dropped; only the open contact's notice
					// becomes a row in this chat.
					if (userid.equalsIgnoreCase(contact.getUserID())) {
						ChatMessage message = new ChatMessage();
						message.setRevealedMsg(true);
						message.setMessage(intent.getStringExtra("alert"));
						adapter.addItem(message);
						// Scrolling is posted so it runs after the list has laid out the new row;
						// messages.size() - 1 is the bottom row.
						listChatMessage.post(new Runnable() {
							public void run() {
								listChatMessage.setSelection(messages.size() - 1);
							}
						});
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Fragment built with its contact rather than from arguments; contact must be non-null because
	 * onCreateView and every callback dereference it.
	 */
	public NearbyChatFragment(User item, BaseFragmentListener listener) {
		super(listener);
		contact = item;
	}

	ListView listChatMessage;
	List<ChatMessage> messages;
	ChatAdapter adapter;
	EditText edtChatMessage;
	User contact;
	TextView contactName;
	ImageView imvContactAvatar;

	Context mContext;

	ProgressBar progressAvatar;

	/**
	 * Offset of the next older page for ChatService.getMessages. Zero means either the first load,
	 * a page request already in flight, or no more pages, so scrolling to the top does nothing
	 * while it is 0.
	 */
	int start = 0;

	private DrawerLayout mDrawerLayout;

	View btnMoreGameClose, btnMoreGameOpen;

	View btnKeepPlaying;

	GamesRequestAdapter adapterGame;

	/**
	 * Set by show(boolean) and read in onCreateView to open the games drawer as soon as the view
	 * is built.
	 */
	boolean isShowGame = false;

	public User getContact() {
		return contact;
	}

	public void setContact(User contact) {
		this.contact = contact;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.chat_fragment, container, false);
		progressAvatar = (ProgressBar) v.findViewById(R.id.progressAvatar);
		listChatMessage = (ListView) v.findViewById(R.id.lvChatMessage);
		contactName = (TextView) v.findViewById(R.id.tvBuddyName);
		imvContactAvatar = (ImageView) v.findViewById(R.id.imvBuddyAvatar);
		// A revealed contact opens the profile popup. Otherwise BuzzConfirmFragment is shown with
		// this fragment as its listener, and it reports back through onRevealed.
		imvContactAvatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (contact.isReveal()) {
					UserProfilePopupFragment fragment = new UserProfilePopupFragment(contact, listener);
					fragment.show();
				} else {
					BuzzConfirmFragment fragment = new BuzzConfirmFragment(contact, listener, NearbyChatFragment.this);
					fragment.show();
				}
			}
		});

		mContext = getActivity();
		// The same list instance is handed to ChatAdapter, so adapter additions are seen here
		// through messages.size() when computing scroll positions.
		messages = new ArrayList<ChatMessage>();
		adapter = new ChatAdapter(mContext, contact, messages);
		adapter.setGameListener(this);
		edtChatMessage = (EditText) v.findViewById(R.id.edtChatMessage);
		edtChatMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns false so the keyboard still applies its default handling after the send.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					// Passing an empty path marks this as a text-only send.
					sendMessage("");
				}
				return false;
			}
		});
		final ImageView imvSend = (ImageView) v.findViewById(R.id.imvSend);
		imvSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMessage("");
			}
		});
		edtChatMessage.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps the send button disabled while the field is empty or only whitespace.
				imvSend.setEnabled(edtChatMessage.getText().toString().trim().length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		ImageView closeChatPopup = (ImageView) v.findViewById(R.id.imvCloseChatPopup);
		closeChatPopup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ImageView blockChatPopup = (ImageView) v.findViewById(R.id.imvBlockOption);
		blockChatPopup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BlockUserPopupFragment popup = new BlockUserPopupFragment(contact, listener);
				popup.setBlockListener(NearbyChatFragment.this);
				popup.show();
			}
		});

		listChatMessage.setAdapter(adapter);
		// Unrevealed contacts show their clue instead of a name, and displayUserInfo is skipped.
		if (contact.isReveal()) {
			displayUserInfo(contact);
		} else {
			contactName.setText(contact.getClue());
		}

		NotiManager.getInstance().addNotiListener(this);

		// mark the contact as read
		updateUserStatus(contact);

		// load the first page of messages
		getMessage();

		listChatMessage.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the top row is visible. For example, with start at 40 the page from
				// offset 40 is requested, and the callback then sets start to that page's
				// nextStart.
				if (firstVisibleItem == 0) {
					if (start > 0) {
						getMessage();
						start = 0; // until this page comes back with the start of the next one
					}
				}
			}
		});
		// Must run before the drawer buttons are wired below, since their click handlers call
		// adapterGame.
		loadGameRequest(v);

		v.findViewById(R.id.imvCamera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Result arrives in onActivityResult under REQUEST_TAKE_PICTURE and is sent as an
				// image message.
				startActivityForResult(new Intent(getActivity(), CameraActivity.class), REQUEST_TAKE_PICTURE);
			}
		});

		mDrawerLayout = (DrawerLayout) v.findViewById(R.id.drawer_layout);
		btnMoreGameOpen = v.findViewById(R.id.btnMoreGameOpen);

		btnMoreGameOpen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adapterGame.notifyDataSetChanged();
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});
		btnMoreGameClose = v.findViewById(R.id.btnMoreGameClose);

		btnMoreGameClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adapterGame.notifyDataSetChanged();
				mDrawerLayout.closeDrawers();
			}
		});
		// Opens the drawer straight away when show(true) was used to display this fragment.
		if (isShowGame) {
			MyLog.d("isShowGame", "isShowGame");
			adapterGame.notifyDataSetChanged();
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}

		btnKeepPlaying = v.findViewById(R.id.btnKeepPlaying);

		btnKeepPlaying.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adapterGame.notifyDataSetChanged();
				// Restores the open and close buttons before opening the drawer, since the
				// keep-playing button had hidden them.
				hideKeepPlaying();
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});

		mDrawerLayout.setDrawerListener(new Drawer());

		v.findViewById(R.id.waitingIcon).setVisibility(View.GONE);
		return v;
	}

	private void loadGameRequest(View v) {
		final ListView listGame = (ListView) v.findViewById(R.id.listGames);
		// Uses the game list cached on ChatService when games are supported and a list is already
		// cached; otherwise fetches it once and stores it there for later screens.
		if (!P2BService.getInstance().getChatService().isSupportGame() || P2BService.getInstance().getChatService().getGames() == null) {
			// The drawer lists no game until the list comes back.
			adapterGame = new GamesRequestAdapter(mContext, new ArrayList<PBGame>());
			listGame.setAdapter(adapterGame);
			final ProgressDialog dialog = ProgressDialog.show(mContext, null, null);
			// The language code is fixed to English for the game catalogue.
			WebService.requestGames(AppSession.getInstance().getUser(), "en", new WebService.CallBackArray() {
				@Override
				public void onResponse(boolean isSuccess, JSONArray response, VolleyError error) {

					if (isSuccess && response != null) {
						MyLog.d("requestGames", response.toString());
						Gson gson = new Gson();
						ArrayList<PBGame> games = new ArrayList<PBGame>();
						for (int i = 0; i < response.length(); i++) {
							try {
								// Each array element is parsed on its own; an element that fails
								// to parse is skipped, so the rest of the list still loads.
								games.add(gson.fromJson(response.getString(i), PBGame.class));
							} catch (Exception e) {
							}
						}
						P2BService.getInstance().getChatService().setGames(games);
						adapterGame = new GamesRequestAdapter(mContext, P2BService.getInstance().getChatService().getGames());
						listGame.setAdapter(adapterGame);
					}
					// Dismissed whether or not the request succeeded; on failure the drawer stays
					// empty.
					dialog.dismiss();
				}
			});
		} else {
			adapterGame = new GamesRequestAdapter(mContext, P2BService.getInstance().getChatService().getGames());
			listGame.setAdapter(adapterGame);
		}
		listGame.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final PBGame game = (PBGame) parent.getItemAtPosition(position);
				boolean isUnlock = false;
				// A game counts as unlocked when it is not locked, or when a "game_" plus id
				// preference was saved after an ad was watched for it.
				if (!game.isLocked() || Utils.getInstance().getPreferenceBoolean("game_" + game.getGameId(), mContext, false)) {
					isUnlock = true;
				}
				
				// A locked game with no interstitial loaded falls through to the else branch and
				// starts directly.
				if (!isUnlock && AdmobUtils.getInstance().isLoad()) {
					AdmobUtils.getInstance().showAds(new AdListener() {
						@Override
						public void onAdClosed() {
							super.onAdClosed();
							// Closing the ad unlocks the game permanently through the preference
							// and refreshes the drawer. The game is not started here, so the user
							// taps it again to play.
							Utils.getInstance().savePreferenceBoolean("game_" + game.getGameId(), mContext, true);
							adapterGame.notifyDataSetChanged();
							// Loads the next interstitial so a later locked game can show one.
							AdmobUtils.getInstance().requestNewInterstitial();
						}

						@Override
						public void onAdOpened() {
							super.onAdOpened();
						}
					});
				} else {
					startGame((PBGame) listGame.getItemAtPosition(position));
					mDrawerLayout.closeDrawers();
				}
			}
		});
	}

	void startGame(PBGame game) {
		
		// Starting a game costs one credit; with fewer than one credit only a notification is
		// shown and nothing is sent.
		if (CreditsManager.getCredits(mContext) < 1) {
			NotiManager.getInstance().showNotification(getString(R.string.out_of_credits), mContext);
		} else {
			CreditsManager.getInstance().decreaseCredits(1, mContext);
			final ChatMessage message = new ChatMessage(game.getQuestion(), new Date());
			message.setSender(AppSession.getInstance().getUser());
			message.setSenderId(AppSession.getInstance().getUser().getUserID());
			message.setGameId(game.getGameId());
			final GameRequest gameRound = new GameRequest();
			gameRound.setGame(game);
			message.setGameRequest(gameRound);
			// The row shows the game description, while the contact list is updated below to show
			// the question.
			message.setMessage(game.getDescription());
			adapter.addNewMessageToBottom(message);
			adapter.notifyDataSetChanged();
			contact.setLastMessage(message.getMessage());
			contact.setLastUpdateTime(DateTimeUtils.getTime());
			UserListManager.getInstance().notifyDatasetChanged(contact);
			listChatMessage.post(new Runnable() {
				public void run() {
					listChatMessage.setSelection(messages.size() - 1);
				}
			});
			
			contact.setLastMessage(game.getQuestion());
			UserListManager.getInstance().notifyDatasetChanged(contact);
			
			edtChatMessage.setText("");

			P2BService.getInstance().getChatService().sendMessage(message, contact.getUserID(), getActivity(), new ChatService.OnActionCallback() {
				@Override
				public void onActionFinished() {
					// Once the send finishes, the new round becomes the open one. refreshListGame
					// then locks the drawer until the round is answered or skipped.
					currentRoundGame = gameRound;
					currentRoundGame = message.getGameRequest();
					refreshListGame();
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause so NotiManager delivers messages only while the
		// fragment is resumed.
		NotiManager.getInstance().addNotiListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		NotiManager.getInstance().removeListener(this);
	}

	public void sendMessage(String attachedImage) {
		// Sends when the field holds non-whitespace text or an image path is given. attachedImage
		// must be non-null, and callers pass "" for text-only messages.
		if (!edtChatMessage.getText().toString().trim().equals("") || attachedImage.length() > 0) {
			ChatMessage message = new ChatMessage(edtChatMessage.getText().toString(), new Date());
			if (attachedImage.length() > 0) {
				message.setAttachImage(new File(attachedImage));
				message.setImageLocationPath(attachedImage);
				MyLog.d("Path Image:", message.getAttachImage().getPath());
				// Image messages replace the typed text with a fixed label, which also becomes the
				// contact's last message.
				message.setMessage("Send Image");
			}
			message.setSender(AppSession.getInstance().getUser());
			message.setSenderId(AppSession.getInstance().getUser().getUserID());

			// The message appears locally before the network send; the callback only redraws so
			// the adapter can reflect the finished send.
			adapter.addNewMessageToBottom(message);
			adapter.notifyDataSetChanged();
			contact.setLastMessage(message.getMessage());
			contact.setLastUpdateTime(DateTimeUtils.getTime());
			UserListManager.getInstance().notifyDatasetChanged(contact);
			listChatMessage.post(new Runnable() {
				public void run() {
					listChatMessage.setSelection(messages.size() - 1);
				}
			});
			edtChatMessage.setText("");
			P2BService.getInstance().getChatService().sendMessage(message, contact.getUserID(), getActivity(), new ChatService.OnActionCallback() {
				@Override
				public void onActionFinished() {
					adapter.notifyDataSetChanged();
				}
			});

			UiUtils.disableSoftKeyboard(getActivity());
		}
	}

	/**
	 * Branches on item's reveal flag but reads gender, name and avatar from contact, so a change
	 * only shows once contact carries the new data.
	 */
	private void displayUserInfo(User item) {
		MyLog.v("MY_SPACE", "Display chat popup");
		if (!item.isReveal()) {// not revealed
			if (contact.getGenderString().equals(activity.getString(R.string.gender_male))) {
				imvContactAvatar.setImageResource(R.drawable.myspace_male);
			} else {
				imvContactAvatar.setImageResource(R.drawable.myspace_female);
			}
		} else {// revealed
			contactName.setText(contact.getName());
			// In nearby mode the avatar is loaded from contact.getAvatar() with a spinner that
			// hides when loading completes; an empty value shows the default picture. Other modes
			// load from the avatar path.
			if (P2BService.getInstance().isNearbyMode()) {
				if (contact.getAvatar() == null || contact.getAvatar().length() == 0) {
					imvContactAvatar.setImageResource(R.drawable.default_avatar);
				} else {
					progressAvatar.setVisibility(View.VISIBLE);
					ImageUtils.loadImageView(activity, contact.getAvatar(), imvContactAvatar, new ImageUtils.LoadCallBack() {

						@Override
						public void onLoadCompleted() {
							progressAvatar.setVisibility(View.GONE);
						}
					});
				}

			} else {
				ImageUtils.loadImage(mContext, contact.getAvatarPath(), imvContactAvatar);
			}
		}
	}

	/**
	 * The round still awaiting an answer or skip. While it is non-null, the games drawer is locked
	 * closed.
	 */
	GameRequest currentRoundGame;

	public void refreshListGame() {
		if (currentRoundGame != null) {
			// A skipped round, or one with an answer, is finished and released here before the
			// drawer state is chosen.
			if (currentRoundGame.isSkipped() || !StringUtils.isEmpty(currentRoundGame.getAnswer())) {
				currentRoundGame = null;
			}
		}

		if (currentRoundGame == null) {
			btnMoreGameClose.setVisibility(View.VISIBLE);
			btnMoreGameOpen.setVisibility(View.VISIBLE);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			btnMoreGameClose.setVisibility(View.INVISIBLE);
			btnMoreGameOpen.setVisibility(View.INVISIBLE);
			mDrawerLayout.setEnabled(false);
			// Locking the drawer closed stops a new game from starting while a round is still
			// open.
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/**
	 * Requests the page at start; the callback appends the rows, picks up any open round, and
	 * records where the next older page begins.
	 */
	void getMessage() {
		P2BService.getInstance().getChatService().getMessages(contact, start, new ChatService.OnMessageCallBack() {
			@Override
			public void onMessagesRecieves(List<ChatMessage> msgs, int nextStart) {
				if (msgs != null) {
					int shown = messages.size();
					for (int i = 0; i < msgs.size(); i++) {
						adapter.addNewMessage(msgs.get(i));
						GameRequest gameRequest = msgs.get(i).getGameRequest();
						// An unanswered, unskipped round in the loaded history becomes the open
						// round, so reopening a chat keeps the drawer locked.
						if (gameRequest != null && !gameRequest.isSkipped() && StringUtils.isEmpty(gameRequest.getAnswer())) {
							currentRoundGame = gameRequest;
						}
					}
					adapter.notifyDataSetChanged();
					// the newest of the messages just added: the last one on the first page
					listChatMessage.setSelection(messages.size() - shown - 1);
					refreshListGame();
				}

				// Only a zero start is replaced. The first load and each scroll-triggered load
				// leave start at 0 until this point.
				if (start == 0) {
					start = nextStart;
					MyLog.d("Start", "" + start);
				}
			}
		});
	}

	public void updateUserStatus(User item) {
		// Only an unread contact touches the notification and the database; the list is notified
		// in either case.
		if (item.isUnread()) {
			item.setUnread(false);
			NotiManager notiManager = NotiManager.getInstance();
			notiManager.updateNotification();
			DatabaseUtil.updateUser(item, mContext, 1);
		}

		UserListManager.getInstance().notifyDatasetChanged(item);

	}

	@Override
	public void onUserChanged(UserListManager listManager, User userChanged) {
		super.onUserChanged(listManager, userChanged);
		if (userChanged != null) {
			// Refreshes the header only when the changed user is this chat's contact.
			if (userChanged.getUserID().equalsIgnoreCase(contact.getUserID())) {
				displayUserInfo(userChanged);
			}
		}

	}

	@Override
	public void onMessageRecieve(Context context, NotiManager notiManager, int status, ChatMessage message) {
		super.onMessageRecieve(context, notiManager, status, message);
		MyLog.d("Chat Framgment", "onMessageRecieve on Chat");
		// Accepts messages from the contact or echoes of the current user's own messages; anything
		// else only gets logged.
		if (message.getSender().getUserID().equalsIgnoreCase(contact.getUserID())
				|| AppSession.getInstance().getUser().getUserID().equals(message.getSender().getUserID())) {
			// A finished round (skipped or answered) updates the existing row by message id
			// instead of adding a row.
			if (message.getGameRequest() != null && (message.getGameRequest().isSkipped() || !StringUtils.isEmpty(message.getGameRequest().getAnswer()))) {
				GameRequest gameRequest = message.getGameRequest();
				if (gameRequest != null) {
					MyLog.d("onMessageRecieve", "onMessageRecieve on Chat + update game request: " + gameRequest.getAnswer());
					if (currentRoundGame == null) {
						for (ChatMessage msg : messages) {
							if (msg.getId() == message.getId()) {
								msg.getGameRequest().setSkipped(gameRequest.isSkipped());
								msg.getGameRequest().setAnswer(gameRequest.getAnswer());
								break;
							}
						}

						// Set here only to be cleared by the finished-round check further down,
						// since this request is already finished.
						currentRoundGame = gameRequest;
					} else if (currentRoundGame.getRoundID() != message.getGameRequest().getRoundID()) {
						for (ChatMessage msg : messages) {
							if (msg.getId() == message.getId()) {
								msg.getGameRequest().setSkipped(gameRequest.isSkipped());
								msg.getGameRequest().setAnswer(gameRequest.getAnswer());
								break;
							}
						}
					} else {
						// The open round itself finished, so its fields are updated and it is
						// released by the check below.
						currentRoundGame.setSkipped(gameRequest.isSkipped());
						currentRoundGame.setAnswer(gameRequest.getAnswer());
					}
				}
			} else {
				MyLog.d("onMessageRecieve", "onMessageRecieve on Chat + add new message " + messages.size());
				// contains guards against adding the same message twice, for example the echo of
				// one just sent; equality is whatever ChatMessage defines.
				if (!messages.contains(message)) {
					adapter.addNewMessageToBottom(message);
					if (message.getGameRequest() != null)
						currentRoundGame = message.getGameRequest();
				}
			}
			adapter.notifyDataSetChanged();
			listChatMessage.post(new Runnable() {
				public void run() {
					listChatMessage.setSelection(messages.size() - 1);
				}
			});
		} else {
			MyLog.d("Chat Framgment", "Not meet senders id");
		}

		if (currentRoundGame != null) {
			if (currentRoundGame.isSkipped() || Utils.getString(currentRoundGame.getAnswer()).length() > 0) {
				currentRoundGame = null;
			}
		}

		refreshListGame();

		// Viewing the chat means the contact's messages are read, so the unread flag is cleared on
		// every callback.
		contact.setUnread(false);
		UserListManager.getInstance().notifyDatasetChanged(contact);

	}

	@Override
	public void onBlocked() {
		finish();
	}

	@Override
	public void onDeletedMessages() {
		finish();
	}

	@Override
	public void onRevealed(BuzzConfirmFragment fragment, User userReveal) {
		if (userReveal != null) {
			if (userReveal.getUserID().equalsIgnoreCase(contact.getUserID())) {
				displayUserInfo(userReveal);
			}
		}
	}

	/**
	 * Request codes telling onActivityResult whether a capture is a plain chat image or a game
	 * answer.
	 */
	private static final int REQUEST_TAKE_PICTURE = 1200;
	private static final int REQUEST_TAKE_PICTURE_GAME = 1201;

	@Override
	public void playGame(ChatMessage message, GameRequest game) {

		// Requests without a game are ignored, and currentRoundGame is left unchanged.
		if (game == null || game.getGame() == null) {
			return;
		}
		// Stored so that onActivityResult can attach the captured file to this round.
		currentRoundGame = game;

		MyLog.d("category,", "Category: " + game.getGame().getCategory());
		// Category 1 uses the photo camera with a .png file name. Category 2 and every other
		// category use the video camera with TYPE_ACTION set to 1 or 2 respectively.
		if (game.getGame().getCategory() == 1) {

			Intent intent = new Intent(getActivity(), CameraActivity.class);
			intent.putExtra("filename", game.getSuggestAnswerFileName() + ".png");

			startActivityForResult(intent, REQUEST_TAKE_PICTURE_GAME);
		} else if (game.getGame().getCategory() == 2) {

			Intent intent = new Intent(getActivity(), CameraVideoActivity.class);
			intent.putExtra("filename", game.getSuggestAnswerFileName());
			intent.putExtra("TYPE_ACTION", 1);

			startActivityForResult(intent, REQUEST_TAKE_PICTURE_GAME);
		} else {
			Intent intent = new Intent(getActivity(), CameraVideoActivity.class);
			intent.putExtra("filename", game.getSuggestAnswerFileName());
			intent.putExtra("TYPE_ACTION", 2);

			startActivityForResult(intent, REQUEST_TAKE_PICTURE_GAME);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_TAKE_PICTURE) {
			// A null result intent, such as from a cancelled capture, sends nothing.
			if (data != null) {
				String path = data.getStringExtra("path");
				sendMessage(path);

			}
		}

		if (requestCode == REQUEST_TAKE_PICTURE_GAME) {

			if (data != null) {
				String path = data.getStringExtra("path");
				// Relies on currentRoundGame still holding the round set in playGame.
				sendGameResult(path, currentRoundGame);
			}
		}
	}

	/**
	 * Uploads a captured answer for gameRound. On success it copies the answer from the server
	 * response, releases the open round, and shows the keep-playing prompt one second later.
	 */
	public void sendGameResult(String pathVideo, final GameRequest gameRound) {

		gameRound.setSkipped(false);
		gameRound.setAttachFileLocation(pathVideo);
		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "Loading...");
		WebService.updateGameRequest(mContext, AppSession.getInstance().getUser(), gameRound, new WebService.CallBack() {
			@Override
			public void onResponse(boolean isSuccess, JSONObject response, VolleyError error) {
				if (isSuccess) {
					Gson gson = new Gson();
					GameRequest gr = gson.fromJson(response.toString(), GameRequest.class);
					gameRound.setAnswer(gr.getAnswer());
					currentRoundGame = null;
					refreshListGame();
					handler.postDelayed(new Runnable() {
						public void run() {
							displayKeepPlaying();
						}
					}, 1000);
				}
				// Redraws and dismisses the dialog whether or not the update succeeded.
				adapter.notifyDataSetChanged();

				dialog.dismiss();
			}
		});
	}

	Handler handler = new Handler();

	public void show(boolean b) {
		isShowGame = b;
		show();
	}

	@Override
	public void skipGame(final ChatMessage message, final GameRequest gameRound) {
		// The first skip only shows a cost notice and stores the flag. Choosing OK calls skipGame
		// again, which now takes the charging branch, and Cancel leaves the round unskipped.
		boolean isTutorialSkip = Utils.getInstance().getPreferenceBoolean("isTutorialSkip", mContext, false);
		if (!isTutorialSkip) {
			Utils.getInstance().savePreferenceBoolean("isTutorialSkip", mContext, true);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(getString(R.string.app_name));
			builder.setMessage("Every time you want to skip it will cost you 2 credits.");
			builder.setNegativeButton("Cancel", null);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					skipGame(message, gameRound);
				}
			});
			builder.show();
		} else {
			// Skipping costs two credits, and the credits are deducted before the server confirms
			// the skip.
			if (CreditsManager.getCredits(mContext) < 2) {
				NotiManager.getInstance().showNotification(getString(R.string.out_of_credits), mContext);
			} else {
				CreditsManager.getInstance().decreaseCredits(2, mContext);
				gameRound.setSkipped(true);
				gameRound.setAttachFileLocation("");

				WebService.updateGameRequest(mContext, AppSession.getInstance().getUser(), gameRound, new WebService.CallBack() {
					@Override
					public void onResponse(boolean isSuccess, JSONObject response, VolleyError error) {
						if (isSuccess) {
							currentRoundGame = null;
							refreshListGame();
							handler.postDelayed(new Runnable() {
								public void run() {
									displayKeepPlaying();
								}
							}, 1000);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	@Override
	public void viewGame(GameRequest game) {
		ViewGameAnswer f = new ViewGameAnswer(listener, game);
		f.show();
	}

	/**
	 * Empty drawer listener; none of the drawer events needs a reaction here.
	 */
	private class Drawer implements DrawerLayout.DrawerListener {

		@Override
		public void onDrawerStateChanged(int newState) {
		}

		@Override
		public void onDrawerSlide(View slideView, float slideOffset) {
		}

		@Override
		public void onDrawerOpened(View drawerView) {
		}

		@Override
		public void onDrawerClosed(View drawerView) {
		}
	}

	/**
	 * Shows the keep-playing button for three seconds, hiding the drawer buttons meanwhile;
	 * hideKeepPlaying restores them.
	 */
	public void displayKeepPlaying() {
		btnKeepPlaying.setVisibility(View.VISIBLE);
		btnMoreGameOpen.setVisibility(View.INVISIBLE);
		btnMoreGameClose.setVisibility(View.INVISIBLE);
		handler.postDelayed(new Runnable() {
			public void run() {
				hideKeepPlaying();
			}
		}, 3000);
	}

	public void hideKeepPlaying() {
		btnKeepPlaying.setVisibility(View.INVISIBLE);
		btnMoreGameOpen.setVisibility(View.VISIBLE);
		btnMoreGameClose.setVisibility(View.VISIBLE);
	}

	@Override
	public void viewImage(ChatMessage msg) {
		ViewGameAnswer f = new ViewGameAnswer(listener, msg);
		f.show();
	}

	/**
	 * Stored and exposed through the accessors only; nothing in this class reads it.
	 */
	boolean fromPingBuzz = false;

	public boolean isFromPingBuzz() {
		return fromPingBuzz;
	}

	public void setFromPingBuzz(boolean fromPingBuzz) {
		this.fromPingBuzz = fromPingBuzz;
	}

	@Override
	public void onLikeGame(final GameRequest gameRound) {
		// The like flag is toggled locally and redrawn at once; the server response is not
		// checked, so the local state stays toggled even if the update fails.
		gameRound.setLiked(!gameRound.isLiked());

		WebService.updateGameRequest(mContext, AppSession.getInstance().getUser(), gameRound, new WebService.CallBack() {
			@Override
			public void onResponse(boolean isSuccess, JSONObject response, VolleyError error) {
			}
		});
		adapter.notifyDataSetChanged();
	}
}
