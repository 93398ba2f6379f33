/*
 * Turns each incoming Parse push into app state and visible effects. onReceive parses the JSON
 * stored under "com.parse.Data" and picks a handler by its "type" field: buzz (the default),
 * cancel, reveal or message. Each handler posts a local notification, deletes a stored buzz, or
 * sends a "com.dalvirel.ping2buzz.data" broadcast to any screen listening for it. When the push
 * names a sender, that user is marked unread in the database and the app badge is reset to
 * UserListManager's total. The notification builders keep running counts in shared preferences and
 * reuse two fixed notification IDs, so a new notification replaces the earlier one of its kind.
 */
package com.dalvirel.ping2buzz;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.android.volley.VolleyError;
import com.dalvirel.controller.UserListManager;
import com.dalvirel.database.DatabaseUtil;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.User;
import com.dalvirel.service.WebService;
import com.dalvirel.util.GlobalConstants;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.R;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;

/**
 * Receives Parse pushes and turns their JSON payload into local notifications, database updates
 * and in-app broadcasts on the "com.dalvirel.ping2buzz.data" action.
 */
public class NotificationReceiver extends ParsePushBroadcastReceiver {
	/**
	 * Extra key for the "opened from a notification" flag. The splash intent carries it bare,
	 * while MainActivity intents carry it as PARSE_PACKAGE + "." + ONPUSH.
	 */
	public static final String ONPUSH = "onPush";

	public static final String PARAM_CONTENT = "content";
	public static final String PARAM_DATA = "data";
	public static final String PARAM_ROUTE = "route";
	public static final String PARAM_RECEIVERID = "receiverID";
	public static final String PARAM_SENDERID = "senderID";
	/**
	 * Extras key under which Parse delivers the push's JSON string. It is also the prefix of the
	 * flag key passed to MainActivity.
	 */
	public static final String PARSE_PACKAGE = "com.parse.Data";
	public static final String PARAM_BUZZ_ID = "buzzid";

	public static final String ROUTE_BLOCK = "onBlockUser";
	public static final String ROUTE_CHAT = "onChat";
	public static final String ROUTE_BUZZ = "onBuzz";
	public static final String ROUTE_REVEAL = "onReveal";

	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_CLUE3 = "clue3";
	public static final String PARAM_CLUE2 = "clue2";
	public static final String PARAM_CLUE1 = "clue1";
	public static final String PARAM_GENDER = "gender";
	public static final String PARAM_ABOUT_ME = "aboutMe";

	public static final int TYPE_NEW_MESSAGE = 1;
	public static final int TYPE_BUZZ = 2;
	public static final int TYPE_REVEAL = 3;
	public static final int TYPE_BLOCK = 4;

	/**
	 * Fixed IDs for NotificationManager.notify. Posting again with the same ID replaces what is
	 * shown, so this class shows at most one message notification and one buzz notification at a
	 * time.
	 */
	public static final int NEW_MESSAGE_NOTIFICATION = 1;
	public static final int BUZZ_NOTIFICATION = 2;

	/**
	 * Shared by the static builders to read and bump the notification counters kept in
	 * preferences.
	 */
	private static Utils util = Utils.getInstance();
	private static final String TAG = "NOTIFICATION";

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		super.onPushReceive(context, intent);
		MyLog.d(TAG, "Receive new notification onPushReceive");
	}

	@Override
	protected Notification getNotification(Context context, Intent intent) {
		MyLog.d(TAG, "getNotification");

		return super.getNotification(context, intent);
	}

	/**
	 * Only logs. Because super is not called, the base class's handling of an opened push does not
	 * run from this override.
	 */
	@Override
	protected void onPushOpen(Context context, Intent intent) {
		MyLog.d(TAG, "onPushOpen new notification 1");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The logging loop runs before the try, so an intent with no extras throws here instead of
		// reaching the catch below.
		Bundle bundle = intent.getExtras();

		for (String key : bundle.keySet()) { // Log values
			MyLog.d(key, "Value: " + bundle.getString(key));
		}

		// A missing or malformed payload makes the JSONObject constructor throw. That lands in the
		// catch, so no handler and no badge update runs.
		String dataStr = bundle.getString(PARSE_PACKAGE);
		try {

			JSONObject data = new JSONObject(dataStr);
			// Pushes with no "type" field are handled as buzzes.
			String type = "BUZZ";

			if (data.has("type")) {
				type = data.getString("type");
			}

			String userID = "";
			// An empty type string is also treated as a buzz. The four checks compare against
			// different words, so at most one handler runs per push. An unknown type runs none and
			// leaves userID empty, which skips the badge update.
			if ("BUZZ".equalsIgnoreCase(type)
					|| (type == null || type.length() == 0)) {
				// getString throws if "user_id" or "alert" is missing, so a partial payload aborts
				// before onBuzz and before the badge update.
				userID = data.getString("user_id");
				String alert = data.getString("alert");
				onBuzz(userID, null, context, alert);
			}

			if ("CANCEL".equalsIgnoreCase(type)) {
				String buzzID = data.getString("buzz_id");
				userID = data.getString("user_id");
				onCancelBuzz(context, buzzID);
			}

			if ("REVEAL".equalsIgnoreCase(type)) {
				String buzz_id = data.getString("buzz_id");
				String alert = data.getString("alert");
				userID = data.getString("user_id");
				onReveal(buzz_id, alert, context, userID);
			}

			if ("MESSAGE".equalsIgnoreCase(type)) {
				String alert = data.getString("alert");
				// Chat pushes name the sender under "from" rather than "user_id".
				userID = data.getString("from");
				onChat(context, alert, userID);
			}

			// update badge for the sender
			if (userID != null && userID.length() > 0) {
				// get user from memory, then from DB
				User user = UserListManager.getInstance().findUser(userID);

				// The in-memory list may lack the sender, so the database lookup is the fallback.
				// A sender found in neither place is not marked unread.
				if (user == null) {
					user = DatabaseUtil.findUserByUserID(context, userID, 1);
				}

				if (user != null) {
					user.setUnread(true);
					DatabaseUtil.updateUser(user, context, 1);
				}

				// The badge is recomputed and set even when the sender was found in neither memory
				// nor the database.
				int totalNotif = UserListManager
						.getInstance()
						.totalNoti(context);
				MainApplication.getInstance().setBadge(context,
						totalNotif);

			}

		} catch (Exception ex) {

			// Any failure in parsing or handling is only printed, and the rest of the push is
			// dropped.
			ex.printStackTrace();
		}

	}

	/**
	 * The Parse base receiver uses this as the activity to open for its own notifications; here
	 * that is the splash screen.
	 */
	@Override
	protected Class<? extends Activity> getActivity(Context context,
			Intent intent) {
		return SplashScreenActivity.class;
	}

	/**
	 * Shows the push alert as the title of a chat notification, using the three-argument builder.
	 */
	private void onChat(Context mContext, String content, String userID) {
		NotificationReceiver.createMessageNotifications(mContext, content,
				userID);
	}

	/**
	 * Deletes the buzz locally first, then broadcasts POMELO_CANCEL_BUZZ with the same "buzz_id"
	 * on the data action.
	 */
	private void onCancelBuzz(Context mContext, String buzzID) {
		// remove buzz
		DatabaseUtil.deleteBuzz(mContext, buzzID);

		Intent data = new Intent("com.dalvirel.ping2buzz.data");
		data.putExtra("TYPE", GlobalConstants.POMELO_CANCEL_BUZZ);
		data.putExtra("buzz_id", buzzID);
		mContext.sendBroadcast(data);
	}

	private void onBuzz(String userBuzzID, JSONObject profile,
			final Context mContext, String alert) {
		// Loads the saved session so the profile request is made as the current user.
		AppSession.getInstance().load(mContext);
		WebService.getProfile(AppSession.getInstance().getUser(), userBuzzID,
				new WebService.CallBack() {
					@Override
					public void onResponse(boolean isSuccess,
							JSONObject response, VolleyError error) {
					}
				});

		// The app counts as running when MainApplication has an instance, which sends the tap to
		// MainActivity instead of the splash screen. The alert is passed as the person argument
		// because the buzz branch of createBuzzNotification displays that argument.
		createBuzzNotification(mContext, alert, "", TYPE_BUZZ, MainApplication.getInstance()!=null);
		MyLog.d(TAG, "Create Buzz notification finished");

		MyLog.d(TAG, "send broad cast");
		// Sent after the notification is posted, with the alert text under "words".
		Intent data = new Intent("com.dalvirel.ping2buzz.data");
		data.putExtra("TYPE", GlobalConstants.PINGBUZZ_BUZZ_RECEIVE);
		data.putExtra("words", alert);
		mContext.sendBroadcast(data);
	}

	private void onReveal(String buzzID, String alert, final Context mContext,
			String userID) {

		// A reveal notification is posted only when isApplicationBroughtToBackground reports true.
		// The broadcast below is sent in every case.
		boolean isBackground = MainApplication.getInstance()
							 			.isApplicationBroughtToBackground();

		User user = UserListManager.getInstance()
				.findUser(userID);

		if (user != null) {
			if (isBackground) {
				// For TYPE_REVEAL the builder displays alertServer, so passing the user's name or
				// "" gives the same text. appRuning false sends the tap to the splash screen.
				createBuzzNotification(mContext, user.getName(), alert, TYPE_REVEAL, false);
			}
		} else {
			if (isBackground) {
				createBuzzNotification(mContext, "", alert, TYPE_REVEAL, false);
			} 
		}

		MyLog.d(TAG, "send broad cast");
		Intent data = new Intent("com.dalvirel.ping2buzz.data");
		data.putExtra("TYPE", GlobalConstants.STATE_REVEAL);
		data.putExtra("buzzID", buzzID);
		data.putExtra("alert", alert);
		// The "userid" extra is present only when the sender is in the in-memory user list.
		if (user != null)
			data.putExtra("userid", user.getUserID());
		mContext.sendBroadcast(data);

	}

	/**
	 * Builds a message notification with a count title and a "title: content" body. Each call
	 * bumps "new_message_notification_count", which the three-argument overload shares. For
	 * example, a stored count of 2 becomes 3 and the title reads "You have 3 new messages".
	 */
	static public void createMessageNotifications(Context mContext,
			String title, String content, boolean appRuning) {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int notification_count = util.getPreferenceInt(
				"new_message_notification_count", mContext, 0);
		notification_count++;
		util.savePreferenceInt("new_message_notification_count",
				mContext, notification_count);

		String contentTitle = "You have a new message";
		if (notification_count > 1)
			contentTitle = "You have " + notification_count + " new messages";

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(contentTitle)
				.setContentText(title + ": " + content)
				.setVibrate(new long[] { 1000, 1000 })
				.setAutoCancel(true)
				.setTicker(title + ": " + content);

		Intent resultIntent;

		// A running app opens MainActivity directly, with the flag under the prefixed key.
		// Otherwise the splash screen gets the bare "onPush" extra, and SplashScreenActivity
		// copies it to the prefixed key when it starts MainActivity. Either way MainActivity sees
		// the same extra.
		if (appRuning) {
			resultIntent = new Intent(mContext, MainActivity.class);
			resultIntent.setFlags(Intent.FLAG_FROM_BACKGROUND);
			resultIntent.putExtra(PARSE_PACKAGE + "." + ONPUSH, true);
			resultIntent.putExtra("from_background", true);
		} else {
			resultIntent = new Intent(mContext, SplashScreenActivity.class);
			resultIntent.putExtra(ONPUSH, true);
		}

		// The parent stack follows the target activity, so back navigation from it goes through
		// its declared parents.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
		if (appRuning)
			stackBuilder.addParentStack(MainActivity.class);
		else
			stackBuilder.addParentStack(SplashScreenActivity.class);

		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT lets an existing matching PendingIntent take
		// this intent's extras instead of creating a second one.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		// Reusing NEW_MESSAGE_NOTIFICATION replaces any earlier message notification instead of
		// stacking a new one.
		mNotificationManager.notify(NEW_MESSAGE_NOTIFICATION,
				mBuilder.getNotification()); 
	}

	/**
	 * Variant used for chat pushes. The given title is shown for the first message and becomes a
	 * count once the shared counter passes 1. It sets no body or ticker and always opens the
	 * splash screen.
	 */
	static public void createMessageNotifications(Context mContext,
			String title, String userID) {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int notification_count = util.getPreferenceInt(
				"new_message_notification_count", mContext, 0);
		notification_count++;
		util.savePreferenceInt("new_message_notification_count",
				mContext, notification_count);

		String contentTitle = title;
		if (notification_count > 1)
			contentTitle = "You have " + notification_count + " new messages";

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(contentTitle)
				.setVibrate(new long[] { 1000, 1000 }).setAutoCancel(true);

		Intent open = new Intent(mContext, SplashScreenActivity.class);
		open.putExtra(ONPUSH, true);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
		stackBuilder.addParentStack(SplashScreenActivity.class);

		stackBuilder.addNextIntent(open);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager.notify(NEW_MESSAGE_NOTIFICATION,
				mBuilder.getNotification());
	}

	/**
	 * Posts a buzz or reveal notification under BUZZ_NOTIFICATION, with its own counter
	 * "buzz_notification_count". The title counts people buzzed even for reveals; for example, a
	 * stored count of 1 becomes 2 and reads "2 people buzzed you".
	 */
	public void createBuzzNotification(Context context, String person,
			String alertServer, int TYPE, boolean appRuning) {
		MyLog.d(TAG, "Start create Buzz/Reveal Notification");
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int notification_count = util.getPreferenceInt(
				"buzz_notification_count", context, 0);
		notification_count++;
		util.savePreferenceInt("buzz_notification_count", context,
				notification_count);

		String contentTitle = "A person buzzed you";
		if (notification_count > 1)
			contentTitle = notification_count + " people buzzed you";

		String content = "";
		// Buzzes show person, reveals show alertServer, and any other TYPE leaves the body empty.
		switch (TYPE) {
		case TYPE_BUZZ:
			MyLog.d(TAG, "This is Buzz notification");
			content = person;
			break;
		case TYPE_REVEAL:
			MyLog.d(TAG, "This is Reveal notification");
			content = alertServer;
			break;
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(contentTitle)
				.setVibrate(new long[] { 1000, 1000 })
				.setAutoCancel(true)
				.setContentText(content)
				.setTicker(content);

		Intent resultIntent;

		// Unlike the message builder, this MainActivity intent gets no FLAG_FROM_BACKGROUND.
		if (appRuning) {
			resultIntent = new Intent(context, MainActivity.class);
			resultIntent.putExtra(PARSE_PACKAGE + "." + ONPUSH, true);
			resultIntent.putExtra("from_background", true);
		} else {

			resultIntent = new Intent(context, SplashScreenActivity.class);
			resultIntent.putExtra(ONPUSH, true);
		}

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		if (appRuning)
			stackBuilder.addParentStack(MainActivity.class);
		else
			stackBuilder.addParentStack(SplashScreenActivity.class);

		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager.notify(BUZZ_NOTIFICATION,
				mBuilder.getNotification());
		MyLog.d(TAG, "Create Buzz/Reveal Notification finished");
	}

	/**
	 * Cancels both fixed IDs and leaves the preference counters as they are.
	 */
	static public void clearAllNotification(Context mContext) {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancel(NEW_MESSAGE_NOTIFICATION);
		mNotificationManager.cancel(BUZZ_NOTIFICATION);
	}

}
