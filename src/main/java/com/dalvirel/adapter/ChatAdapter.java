/*
 * Binds a list of chat messages to list rows, drawing each as a date separator, a revealed-message
 * banner, one of three game-request cards, or a plain text or image bubble. Messages enter through
 * the add methods, which insert a date separator row whenever the calendar day changes between
 * neighbouring messages. getView then inflates a new row on every call, choosing the layout from
 * the message's own type and game-request state. Taps on game and image rows are forwarded to the
 * OnGameAction listener set through setGameListener.
 */
package com.dalvirel.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.GameRequest;
import com.dalvirel.model.User;
import com.dalvirel.service.WebService;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.R;
import com.torrovo.utils.StringUtils;

import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {

	/**
	 * Holds the caller's list itself, not a copy, so every add method below also changes the list
	 * the caller passed in.
	 */
	private List<ChatMessage> mData = null;

	/**
	 * Positions recorded by addSectionHeaderItem; getItemViewType reports TYPE_SEPARATOR only for
	 * these positions.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
	private Utils util = Utils.getInstance();
	private LayoutInflater mInflater;

	/**
	 * These values also serve as ChatMessage type values: separator messages are created with
	 * setType(TYPE_SEPARATOR), and getView switches on message.getType() against them.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	OnGameAction gameListener;
	Context mContext;
	User contact;
	/**
	 * Only stored and returned by isUnread and setUnread; nothing else in the adapter reads it.
	 */
	private boolean isUnread;

	public ChatAdapter(Context context, User _contact, List<ChatMessage> msgs) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = msgs;
		mContext = context;
		this.contact = _contact;
	}

	public void addItem(final ChatMessage item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public List<ChatMessage> getListChatMessage() {
		return mData;
	}

	/**
	 * Inserts at index 0, so the newest message sits at the top of the list. It compares against
	 * the current first element, and unlike addItem it does not call notifyDataSetChanged, so the
	 * caller must refresh the list. For example, if the top message is from day 1 and the new one
	 * from day 2, the list becomes new message, separator for day 1, then the old day-1 messages.
	 */
	public void addNewMessage(ChatMessage message) {
		// check new time lines
		ChatMessage lastMessage = null;
		if (mData.size() > 0) {
			lastMessage = mData.get(0);
		}
		if (lastMessage != null
				&& Utils.getInstance().isTwoSeperateDate(
						lastMessage.getTime(), message.getTime())) {
			// The separator takes the date of the messages below it, which the separator row
			// displays.
			ChatMessage timeSeperate = new ChatMessage("", lastMessage.getTime());
			timeSeperate.setType(TYPE_SEPARATOR);
			mData.add(0, timeSeperate);
		}
		mData.add(0, message);
	}

	/**
	 * The mirror of addNewMessage for appending. Here the separator takes the new message's date
	 * and goes directly before it, so the separator again heads the messages of its own day. No
	 * change notification is sent.
	 */
	public void addNewMessageToBottom(ChatMessage message) {
		// check new time lines
		ChatMessage lastMessage = null;
		if (mData.size() > 0) {
			lastMessage = mData.get(mData.size() - 1);
		}
		if (lastMessage != null
				&& Utils.getInstance().isTwoSeperateDate(
						lastMessage.getTime(), message.getTime())) {
			ChatMessage timeSeperate = new ChatMessage("", message.getTime());
			timeSeperate.setType(TYPE_SEPARATOR);
			mData.add(timeSeperate);
		}
		mData.add(message);
	}

	/**
	 * Appends a header and records its index, which is size minus one after the add. With three
	 * existing items, the header lands at index 3 and 3 enters sectionHeader.
	 */
	public void addSectionHeaderItem(final ChatMessage item) {
		mData.add(item);
		sectionHeader.add(mData.size() - 1);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types match the two constants; getView itself inflates a new row each time and
		// does not reuse the recycled view.
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public TextView textView;
		public TextView time;
	}

	/**
	 * Builds the card for a game that already has an answer, choosing the other party's or this
	 * user's layout by isMine. A photo answer is loaded into the image view with a spinner until
	 * loading completes. Any other answer is shown as a video thumbnail, downloaded first if no
	 * local file exists yet.
	 */
	public View renderAnswerGame(final ChatMessage message,
			final GameRequest game) {
		View convertView = null;

		String title = "";
		if (!message.isMine()) {
			convertView = mInflater.inflate(R.layout.item_chat_game_answer,
					null);
			title = contact.getSuggestName() + " wants to play";
		} else {
			convertView = mInflater.inflate(R.layout.item_chat_game_answer_me,
					null);
			title = "You have started a new game";
		}

		final ImageView imgGameMedia1 = (ImageView) convertView
				.findViewById(R.id.imgGameMedia1);

		final ProgressBar progressDownload = (ProgressBar) convertView
				.findViewById(R.id.progressDownload);

		final Button buttonPlayMedia = (Button) convertView
				.findViewById(R.id.buttonPlayMedia);

		ImageView imgSmile = (ImageView) convertView
				.findViewById(R.id.imgSmile);
		ImageView imgDot = (ImageView) convertView.findViewById(R.id.imgDot);

		// While the photo loads, the play button stays INVISIBLE rather than GONE, so the row
		// keeps its layout.
		if (ImageUtils.isPhoto(game.getAnswer())) {
			progressDownload.setVisibility(View.VISIBLE);
			buttonPlayMedia.setVisibility(View.INVISIBLE);

			ImageUtils.displayGameImageAnswer(mContext, game, imgGameMedia1,
					new ImageUtils.LoadCallBack() {

						@Override
						public void onLoadCompleted() {
							progressDownload.setVisibility(View.GONE);
						}
					});
		} else {
			buttonPlayMedia.setVisibility(View.VISIBLE);
			if (!ImageUtils.existAnswerFile(mContext, game)) {
				progressDownload.setVisibility(View.VISIBLE);
				buttonPlayMedia.setVisibility(View.INVISIBLE);
				// The spinner replaces the play button until the download callback runs.
				WebService.downloadAnswer(mContext,
						AppSession.getInstance().getUser(), game,
						new WebService.CallBack() {

							@Override
							public void onResponse(boolean isSuccess,
									JSONObject response, VolleyError error) {
								// Runs whether or not the download succeeded, because isSuccess is
								// never checked; the thumbnail is set and the play button shown
								// either way.
								ImageUtils.setVideoThumbnail(mContext,
										imgGameMedia1, game);
								progressDownload.setVisibility(View.GONE);
								buttonPlayMedia.setVisibility(View.VISIBLE);
							}
						});
			} else {
				ImageUtils.setVideoThumbnail(mContext, imgGameMedia1, game);
			}
		}

		// Both the play button and the media image open the same game through viewGame.
		buttonPlayMedia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (gameListener != null) {
					gameListener.viewGame(game);
				}
			}
		});

		imgGameMedia1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (gameListener != null) {
					gameListener.viewGame(game);
				}
			}
		});

		TextView textTitle = (TextView) convertView
				.findViewById(R.id.textTitleGame);
		textTitle.setText(title);
		TextView textGameQuestion = (TextView) convertView
				.findViewById(R.id.txvLeftChatMessage);
		// The question text and its time are set only when the inflated layout contains these
		// views.
		if (textGameQuestion != null) {
			if (!message.isMine()) {
				// The other party's card shows the game description, while the user's own card
				// shows the question.
				textGameQuestion.setText(game.getGame().getDescription());
			} else {

				textGameQuestion.setText(game.getGame().getQuestion());
			}
		}
		TextView textGameTime = (TextView) convertView
				.findViewById(R.id.txvTimeQuestions);
		if (textGameTime != null) {
			textGameTime.setText(util.date2Time(message.getTime(), "HH:mm"));
		}

		// Only a game that is not yet liked, and whose message is the user's own, gets a tap
		// handler on the smile icon that reports the like.
		if (game.isLiked()) {
			imgSmile.setBackgroundResource(R.drawable._smile_active);
			imgDot.setImageResource(R.drawable._3dots_active);
		} else {
			imgSmile.setBackgroundResource(R.drawable._smile_not_active);
			imgDot.setImageResource(R.drawable._3dots_not);
			if (message.isMine()) {
				Log.d("Game Request", "Like Game");
				imgSmile.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						gameListener.onLikeGame(game);
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * Builds the card for an open game request. An incoming request gets reply and skip buttons
	 * that call playGame and skipGame. The user's own request uses the _me layout with no button
	 * handlers attached.
	 */
	public View renderGameStart(final ChatMessage message, final GameRequest gameRequest) {
		View convertView = null;

		// render question game
		String title = "";
		if (!message.isMine()) {
			convertView = mInflater.inflate(R.layout.item_game_start, null);
			Button button = (Button) convertView.findViewById(R.id.buttonAddMedia);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MyLog.d("button", "reply game");
					playGame(message, gameRequest);
				}
			});
			
			Button buttonSkip = (Button)convertView.findViewById(R.id.buttonSkip);
			buttonSkip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					skipGame(message, gameRequest);
				}
			});
			
			title = contact.getSuggestName() + " wants to play";
		} else {
			convertView = mInflater.inflate(R.layout.item_game_start_me, null);
			title = "You have started a new game";
		}

		TextView textContent = (TextView) convertView.findViewById(R.id.txvLeftChatMessage);
		if (!message.isMine()) {
			textContent.setText(gameRequest.getGame().getDescription());
		} else {
			textContent.setText(gameRequest.getGame().getQuestion());
		}
		
		TextView textTitle = (TextView) convertView.findViewById(R.id.textTitleGame);
		textTitle.setText(title);
		return convertView;
	}

	/**
	 * Builds a one-line notice for a skipped game. The message reads "You've skipped turn" when
	 * the message is not the user's own, and names the contact when it is.
	 */
	public View renderGameSkip(ChatMessage message, GameRequest gameRequest) {
		View convertView = null;
		convertView = mInflater.inflate(R.layout.item_game_notice, null);
		TextView textContent = (TextView) convertView.findViewById(R.id.textContent);
		if (!message.isMine()) {
			textContent.setText("You've skipped turn");
		} else {
			textContent.setText(contact.getSuggestName() + " skipped turn");
		}
		return convertView;
	}

	/**
	 * The convertView argument is overwritten in every branch, so each call inflates a new row. A
	 * new ViewHolder is created per call and only attached as the tag.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatMessage message = mData.get(position);
		int rowType = message.getType();
		ViewHolder holder = new ViewHolder();
		switch (rowType) {
		case TYPE_ITEM:
			// A revealed message reuses the separator layout but shows the message text instead of
			// a date.
			if (message.isRevealedMsg()) {
				convertView = mInflater.inflate(
						R.layout.section_header_item_chat, null);
				holder.textView = (TextView) convertView
						.findViewById(R.id.tvTimeSeparator);
				holder.textView.setText(message.getMessage());
			} else if (message.getGameRequest() != null) {
				GameRequest gameRequest = message.getGameRequest();
				// These three checks are independent, not else-if, so a later match replaces an
				// earlier row. A request that is both skipped and has an answer ends up with the
				// answer card. A request that is neither skipped nor answered gets the start card.
				if (!gameRequest.isSkipped() && StringUtils.isEmpty(gameRequest.getAnswer())) {
					// render question game
					convertView = renderGameStart(message, gameRequest);

				}

				if (gameRequest.isSkipped()) {
					// render skip game
					convertView = renderGameSkip(message, gameRequest);

				}

				if (!StringUtils.isEmpty(gameRequest.getAnswer())) {
					// answer game
					convertView = renderAnswerGame(message, gameRequest);
				}

				if (convertView != null) {
					holder.textView = (TextView) convertView
							.findViewById(R.id.txvLeftChatMessage);
					holder.time = (TextView) convertView
							.findViewById(R.id.txvTime);

					// Game layouts may lack a txvTime view, so the time is set only when both the
					// time and the view exist.
					if (message.getTime() != null && holder.time != null) {
						holder.time.setText(util.date2Time(message.getTime(),
								"HH:mm"));
					}
				}

			} else { // plain message
				if (message.isMine()) {
					convertView = mInflater.inflate(R.layout.item_chat_right,
							null);
				} else {
					convertView = mInflater.inflate(R.layout.item_chat_left,
							null);
				}

				holder.textView = (TextView) convertView
						.findViewById(R.id.txvLeftChatMessage);
				holder.time = (TextView) convertView.findViewById(R.id.txvTime);

				if (message.getTime() != null) {
					holder.time.setText(util.date2Time(message.getTime(),
							"HH:mm"));
				}
				holder.textView.setText(message.getMessage());
				
				// A message counts as an attachment when either the remote URL or the local image
				// path is non-empty. An attachment shows only the image and hides the text;
				// otherwise the image view, if present, is hidden and the text shown.
				if(StringUtils.isEmpty(message.getAttachUrl()) && StringUtils.isEmpty(message.getImageLocationPath())) {
					ImageView imgAttachImage = (ImageView)convertView.findViewById(R.id.imgAttachImage);
					if (imgAttachImage != null) {
						imgAttachImage.setVisibility(View.GONE);
					}
					holder.textView.setVisibility(View.VISIBLE);
					
				} else {
					MyLog.d("Image URL:",
							message.getAttachUrl() + "");
					
					//display thumbnail image
					ImageView imgAttachImage = (ImageView) convertView
							.findViewById(R.id.imgAttachImage);
					ImageUtils.displayMessageImage(mContext, message,
							imgAttachImage);
					imgAttachImage.setVisibility(View.VISIBLE);
					holder.textView.setVisibility(View.GONE);
					
					imgAttachImage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//display image detail
							if(gameListener != null) {
								gameListener.viewImage(message);
							}
						}
					});
				}

			}

			break;
		case TYPE_SEPARATOR:
			convertView = mInflater.inflate(R.layout.section_header_item_chat,
					null);
			holder.textView = (TextView) convertView
					.findViewById(R.id.tvTimeSeparator);
			// Separator rows show the date with its weekday, for example "05/03/2021 Fri" under
			// the pattern dd/MM/yyyy EEE.
			holder.textView.setText(util.date2String(message.getTime(),
					"dd/MM/yyyy EEE"));
			break;
		}
		// Every handled branch assigns convertView before this line, so the holder is attached to
		// the row just built.
		convertView.setTag(holder);
		return convertView;
	}

	public OnGameAction getGameListener() {
		return gameListener;
	}

	public void setGameListener(OnGameAction gameListener) {
		this.gameListener = gameListener;
	}

	/**
	 * Forwards the reply tap from renderGameStart and does nothing while no listener is set;
	 * skipGame follows the same pattern.
	 */
	protected void playGame(ChatMessage message, GameRequest game) {
		if (gameListener != null) {
			gameListener.playGame(message, game);
		}
	}
	
	protected void skipGame(ChatMessage message, GameRequest game){
		if(gameListener != null){
			gameListener.skipGame(message, game);
		}
	}

	public boolean isUnread() {
		return isUnread;
	}

	public void setUnread(boolean isUnread) {
		this.isUnread = isUnread;
	}

	/**
	 * Callbacks raised by taps inside chat rows; the adapter only forwards the message or game
	 * request, and the implementer performs the action.
	 */
	public interface OnGameAction {
		void playGame(ChatMessage chatMessage, GameRequest game);

		void viewGame(GameRequest game);

		void onLikeGame(GameRequest game);
		
		void skipGame(ChatMessage message, GameRequest game);
		
		void viewImage(ChatMessage chatMessage);
	}

}
