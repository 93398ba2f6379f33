package com.dalvirel.service;

import android.content.Context;

import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Clue;
import com.dalvirel.model.Mask;
import com.dalvirel.model.PBGame;
import com.dalvirel.model.User;

import java.util.List;

/**
 * Contract for the chat backend: presence through ping and buzz, actions on other users, games and
 * masks, message history and sending. The listener interfaces it uses are declared at the end.
 */
public interface ChatService {
	/**
	 * Run autoping service to ping continuously
	 */
	public void autoPing();

	/**
	 * Run autobuzz service to buzz continuously
	 */
	public void autoBuzz();

	/**
	 * Number of connected people
	 */
	public int getConnectedPeople();

	/**
	 * Check nearby mode
	 */
	public boolean isNearByMode();

	/**
	 * Connect to the chat service
	 * 
	 * @param context
	 * @param autoConnect
	 */
	public void connect(Context context, boolean autoConnect);

	/**
	 * Disconnect from the chat service
	 * 
	 * @param context
	 */
	public void disconnect(Context context);

	public boolean isSupportGame();

	public List<PBGame> getGames();

	public List<Mask> getMasks();

	public void setGames(List<PBGame> games);

	/**
	 * Send ping broadcast
	 * 
	 * @param location
	 * @param context
	 */
	public void ping(Clue location, Context context);

	public void reveal(User receiver, Context context);

	public void blockUser(User receiver, Context context);

	public void deleteConversation(User receiver, Context context);

	/**
	 * Send buzz message to nearby buzzer
	 * 
	 * @param location
	 * @param context
	 * @return
	 */
	public boolean buzz(Clue location, Context context);

	/**
	 * Refresh buzz list
	 */
	public void refreshBuzz();

	/**
	 * Cancel buzz
	 * 
	 * @param user
	 * @param context
	 */

	public void cancelBuzz(User user, Context context);

	/**
	 * getMessages from chat service
	 */
	public void getMessages(User user, int start,
			OnMessageCallBack onMessageCallBack);

	/**
	 * send Message to chat service
	 * 
	 * @param mes
	 * @param user
	 * @param context
	 * @param onActionCallback
	 */
	public void sendMessage(ChatMessage mes, String user, Context context,
			OnActionCallback onActionCallback);

	public void setOnMaskDownloadCompleted(OnMaskDownloadCompleted listener);

	public static final String REFRESH_RED_NOTIFICATION = "REFRESH_RED_NOTIFICATION";

	/**
	 * Receives the messages fetched by getMessages, together with a start value.
	 */
	interface OnMessageCallBack {

		void onMessagesRecieves(List<ChatMessage> messages, int start);
	}

	/**
	 * Listener registered through setOnMaskDownloadCompleted and called when the mask download
	 * completes.
	 */
	interface OnMaskDownloadCompleted{
		void onMaskDownloadCompleted();
	}

	/**
	 * Listener passed to sendMessage and called when the send action finishes.
	 */
	interface OnActionCallback {

		void onActionFinished();
	}
}
