/*
 * Runs a background service that finds other devices on the local Wi-Fi subnet, keeps a table of
 * peer user IDs and their addresses, and sends them JSON messages. On start it reads the DHCP
 * address, opens a broadcast channel on port 6001 and a connection channel on port 6000, then
 * announces itself with a keep-alive every two minutes. A probe every 30 seconds tries to reach
 * each known peer and drops those that fail. Incoming data comes back through onReceiveData, which
 * records the sender and stores ping clues. Outgoing actions arrive as intents to onStartCommand:
 * pings are broadcast, and every other action goes straight to one known peer.
 */
package com.dalvirel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

import com.dalvirel.controller.ClueManager;
import com.dalvirel.controller.NotiManager;
import com.dalvirel.controller.UserListManager;
import com.dalvirel.database.DatabaseUtil;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.Clue;
import com.dalvirel.model.User;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiChatService extends Service implements BroadcastInterface,
		MessageInterface {
	/**
	 * Broadcast channel on port 6001; it is used for pings and keep-alives, which go to every
	 * device on the subnet.
	 */
	private SendBroadcast revealSocket;
	/**
	 * Connection channel started on port 6000 with this service as both of its listeners.
	 */
	private WaitConnect sendMessage;
	private static final int MESSENGER_PORT_NUMBER = 6001;
	/**
	 * Values of the "type" field in the JSON messages; the receiving side dispatches on them.
	 */
	private static final String TYPE_MESSAGE = "message";
	private static final String TYPE_PING = "ping";
	private static final String TYPE_BUZZ = "buzz";
	private static final String TYPE_KEEP_ALIVE = "keep-alive";
	private static final String TYPE_REVEAL = "reveal";
	private static final String TYPE_CANCEL_BUZZ = "cancel_buzz";
	private static final String TYPE_BLOCK_USER = "block_user";
	private static final String TYPE_DELETE_CONVERSATION = "delete_conversation";

	// keys of the JSON messages exchanged between peers
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_SENDER_ID = "senderID";
	private static final String PARAM_CONTENT = "message";
	private static final String PARAM_STATUS = "status";
	private static final String PARAM_RECEIVER_ID = "receiverID";
	private static final String PARAM_NAME = "name";
	private static final String PARAM_ABOUT_ME = "aboutMe";
	private static final String PARAM_GENDER = "gender";
	private static final String PARAM_BIRTHDAY = "birthday";
	private static final String PARAM_RELATIONSHIP = "relationship";

	private static final String PARAM_CLUE1 = "clue1";
	private static final String PARAM_CLUE2 = "clue2";
	private static final String PARAM_CLUE3 = "clue3";

	public static final String PARAM_IMAGE1 = "image1";
	public static final String PARAM_IMAGE2 = "image2";
	public static final String PARAM_IMAGE3 = "image3";
	public static final String PARAM_AVATAR = "avatar";
	
	/**
	 * Action codes that callers put in the TYPE extra of the start intent; onStartCommand switches
	 * on them.
	 */
	public static final int PING = 1;
	public static final int BUZZ = 2;
	public static final int REVEAL = 3;
	public static final int MESSAGE = 4;
	public static final int PROFILE = 5;
	public static final int CANCEL_BUZZ = 6;
	public static final int DELETE_CONVERSATION = 7;
	public static final int BLOCK_USER = 8;
	/**
	 * Extra keys read from the start intent.
	 */
	public static final String TYPE = "service.type";
	public static final String CLUES = "service.clues";
	public static final String NAME = "service.name";
	public static final String CONTENT = "service.content";
	public static final String RECEIVER = "service.receiver";
	public static final String TYPE_AVATAR = "avatar";
	public static final String TYPE_PROFILE = "profile";
	/*
	 * Mapping between user ID and peer info.
	 */
	private Hashtable<String, UserInfo> userInfoList = new Hashtable<String, UserInfo>();
	/*
	 * The number of milliseconds between sending keep-alive data and the time
	 * to check if a connection is alive.
	 */
	private static final long TIME_TO_KEEP_ALIVE = 2 * 60 * 1000;
	/**
	 * Interval between peer probes, in milliseconds (30 s).
	 */
	private static final long TIME_TO_CHECK_CONNECTED = 30 * 1000;
	private Context mContext = this;
	/**
	 * Written by finishDiscover and read by the Discovery thread; when true, the next probe is
	 * skipped.
	 */
	private boolean isAlone = false;
	private DatabaseUtil dbUtil = new DatabaseUtil();
	private Utils utils = Utils.getInstance();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Turns an IPv4 address stored as an int with its first octet in the low byte, as DhcpInfo
	 * gives it, into an InetAddress.
	 */
	public static InetAddress int2Address(int hostAddress) {

		byte[] addressBytes = { (byte) (0xff & hostAddress),
				(byte) (0xff & (hostAddress >> 8)),
				(byte) (0xff & (hostAddress >> 16)),
				(byte) (0xff & (hostAddress >> 24)) };

		try {
			return InetAddress.getByAddress(addressBytes);
		} catch (UnknownHostException e) {

			// getByAddress only fails on an array of the wrong length, and this array always has
			// four bytes.
			throw new AssertionError();
		}
	}

	/**
	 * Peer record keyed by user ID: the address the peer last spoke from and when it was first or
	 * last heard.
	 */
	class UserInfo {
		String address;
		long lastKeepAlive;
	}

	/**
	 * Kept in the same little-endian int form as DhcpInfo.
	 */
	public static int ip;
	public static int broadcastAddr;
	private String userId;
	private JSONObject keepAliveData;
	private Handler handler;
	private Handler discoverHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		MyLog.d("WifiChatService", "onCreate");
		
		// The session must be loaded before getUser() is read below.
		AppSession.getInstance().load(getBaseContext());

		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		ip = dhcp.ipAddress;
		int netMask = dhcp.netmask;

		// An address of 0 means there is no DHCP lease, so the service stops and nothing else is
		// set up; the fields below stay null.
		if (ip == 0) {
			NotiManager.getInstance().showNotification("No connetion", this);
			stopSelf();
		} else {
			broadcastAddr = (ip | ~netMask);
			userId = Utils.getString(AppSession.getInstance().getUser()
					.getUserID());
			revealSocket = new SendBroadcast(MESSENGER_PORT_NUMBER, this);
			revealSocket.start();

			// Peers are reached on this same port 6000 by SendMessage and by the Discovery probe.
			sendMessage = new WaitConnect(6000, this, this);
			sendMessage.start();

			keepAliveData = new JSONObject();
			try {
				keepAliveData.put(PARAM_TYPE, TYPE_KEEP_ALIVE);
				keepAliveData.put(PARAM_SENDER_ID, userId);
			} catch (JSONException e) {
				MyLog.p(e);

			}
			// Announces this device at once instead of waiting for the first timer tick.
			revealSocket.sendMessage(keepAliveData);

			handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					revealSocket.sendMessage(keepAliveData);
					// Reposts itself, so keep-alives repeat until onDestroy clears the handler.
					handler.postDelayed(this, TIME_TO_KEEP_ALIVE);
				}
			};
			handler.postDelayed(runnable, TIME_TO_KEEP_ALIVE);

			discoverHandler = new Handler();
			Runnable discoverRunnable = new Runnable() {
				@Override
				public void run() {
					// The probe opens blocking sockets, so it runs on a new thread instead of on
					// the handler's thread.
					new Discovery().start();
					discoverHandler.postDelayed(this, TIME_TO_CHECK_CONNECTED);
				}
			};
			discoverHandler.postDelayed(discoverRunnable,
					TIME_TO_CHECK_CONNECTED);
		}
	}

	/**
	 * Broadcasts whether this device has anyone to talk to; it is called after each probe and
	 * whenever a new sender is first seen.
	 */
	private void finishDiscover() {
		ArrayList<String> connections = new ArrayList<String>();
		connections.addAll(userInfoList.keySet());
		// tell listeners whether any other peer is connected
		Intent intent = new Intent("com.dalvirel.ping2buzz.data");
		// Fewer than two entries counts as alone. A table that holds only one ID, which may be
		// this device's own ID because updateUserList accepts it, still reports alone.
		isAlone = connections.size() < 2;
		if (isAlone) {
			intent.putExtra("TYPE", 14);
		} else {
			intent.putExtra("TYPE", P2BService.DISCOVER_FINISHED);
		}
		sendBroadcast(intent);
	}

	/*
	 * Probes every known peer and drops the ones that can't be reached.
	 */
	private class Discovery implements Runnable {
		public void start() {
			new Thread(this).start();
		}

		@Override
		public void run() {
			// While alone, the probe does nothing until a new sender brings the table back to two
			// entries.
			if (isAlone)
				return;
			// Iterates over a copy because updateUserList can add entries from other threads, and
			// a Hashtable iterator fails fast on concurrent changes.
			Iterator<Map.Entry<String, UserInfo>> iterable = new ArrayList<Map.Entry<String, UserInfo>>(userInfoList
					.entrySet()).iterator();
			ArrayList<String> disconnect = new ArrayList<String>();
			while (iterable.hasNext()) {
				Map.Entry<String, UserInfo> userInfo = iterable.next();
				// This device's own entry is never probed or removed.
				if (!userInfo.getKey().equals(userId)) {
					MyLog.e("System.out",
							"Start discover " + userInfoList.keySet().size());
					try (Socket socket = new Socket(
								InetAddress.getByName(userInfo.getValue().address),
								6000)) {
						OutputStream stream = socket.getOutputStream();
						// The probe sends four zero bytes, an int 0 in little-endian order, and
						// then closes the socket.
						ByteBuffer byteBuffer = ByteBuffer.allocate(4);
						byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
						byteBuffer.putInt(0);
						stream.write(byteBuffer.array());
						socket.close();
					} catch (IOException e) {
						// Any failure to connect or write marks the peer as gone.
						disconnect.add(userInfo.getKey());
						MyLog.p(e);
						MyLog.e("System.out", "Connect failure");
					}
				}

			}
			// Removal waits until after the loop, so the snapshot and the table are never changed
			// during iteration.
			for (String connect : disconnect) {
				userInfoList.remove(connect);
			}
			MyLog.e("System.out", "Finish discover " + userInfoList.keySet().size());
			finishDiscover();
		}
	};

	@Override
	public void onMessageReceived(JSONObject data, String from) {
	}

	@Override
	public void onReceiveData(JSONObject data, String from) {
		try {
			Gson gson = new Gson();
			// getString throws when "type" is missing, so such a message is logged and its sender
			// is not recorded; optString on the next line gives "" for a missing sender ID.
			String type = data.getString(PARAM_TYPE);
			String senderID = data.optString(PARAM_SENDER_ID);
			// Every typed message records or refreshes its sender, not only keep-alives.
			updateUserList(senderID, from);
			if (TYPE_PING.equals(type)) {

				// The whole JSON is mapped onto Clue, and the sender ID is taken again from the
				// user inside the clue.
				Clue clue = gson.fromJson(data.toString(), Clue.class);
				senderID = clue.getUser().getUserID();
				// ignore clues from users that are blocked, buzzed or already
				// accepted
				ClueManager clueManager = ClueManager.getInstance();
				User user = UserListManager.getInstance().findUser(senderID);
				// A sender not found in the user list counts as new, so its clue is kept.
				if ((user == null) || (!user.isBlocked() && !user.isBuzzed() && !user.isAccepted()))
					clueManager.addClue(clue, mContext);
			}
		} catch (JSONException e) {
			MyLog.p(e);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLog.d("WifiChatService", "onStartCommand");

		int type;
		try {
			// On a restart the intent can be null; the call then throws and the service returns
			// without acting. A missing extra gives -1, which falls to default.
			type = intent.getIntExtra(TYPE, -1);
		} catch (Exception e) {
			return super.onStartCommand(intent, flags, startId);
		}

		switch (type) {
		case PING:
			// The clue array must hold at least three entries; fewer would throw outside the
			// JSONException catch.
			String[] clues = intent.getStringArrayExtra(CLUES);
			try {
				JSONObject data = new JSONObject();
				data.put(PARAM_TYPE, TYPE_PING);
				data.put(PARAM_SENDER_ID, userId);
				data.put(PARAM_CLUE1, clues[0]);
				data.put(PARAM_CLUE2, clues[1]);
				data.put(PARAM_CLUE3, clues[2]);
				// revealSocket is null when onCreate found no address.
				if (revealSocket != null) {
					revealSocket.sendMessage(data);
				}
			} catch (JSONException e) {
				MyLog.p(e);
			}
			break;
		case BUZZ:
			String receiverId = intent.getStringExtra(RECEIVER);
			// Messages go only to receivers in the peer table; an unknown or dropped ID is skipped
			// without notice.
			if (userInfoList.containsKey(receiverId)) {
				String name = Utils.getString(AppSession.getInstance()
						.getUser().getFirstName());

				String gender = Utils.getString(AppSession.getInstance()
						.getUser().getGenderString());

				String[] clues2 = intent.getStringArrayExtra(CLUES);

				String about_me = Utils.getString(AppSession.getInstance()
						.getUser().getStatus());

				UserInfo userInfo = userInfoList.get(receiverId);
				String address = userInfo.address;

				try {
					JSONObject message = new JSONObject();
					message.put(PARAM_TYPE, TYPE_BUZZ);
					message.put(PARAM_NAME, name);
					message.put(PARAM_SENDER_ID, userId);
					message.put(PARAM_RECEIVER_ID, receiverId);
					message.put(PARAM_GENDER, gender);
					message.put(PARAM_CLUE1, clues2[0]);
					message.put(PARAM_CLUE2, clues2[1]);
					message.put(PARAM_CLUE3, clues2[2]);
					message.put(PARAM_ABOUT_ME, about_me);
					SendMessage sendMessage = new SendMessage(address, 6000,
							message, this);
					sendMessage.send();
				} catch (JSONException e) {
					MyLog.p(e);
				}
			}

			break;
		case REVEAL:
			receiverId = intent.getStringExtra(RECEIVER);
			if (userInfoList.containsKey(receiverId)) {
				String name = Utils.getString(AppSession.getInstance()
						.getUser().getFirstName());
				String gender = Utils.getString(AppSession.getInstance()
						.getUser().getGenderString());
				UserInfo userInfo = userInfoList.get(receiverId);
				String address = userInfo.address;

				try {
					JSONObject message = new JSONObject();
					message.put(PARAM_TYPE, TYPE_REVEAL);
					message.put(PARAM_SENDER_ID, userId);
					message.put(PARAM_RECEIVER_ID, receiverId);
					message.put(PARAM_NAME, name);
					message.put(PARAM_GENDER, gender);
					SendMessage sendMessage = new SendMessage(address, 6000,
							message, this);
					sendMessage.send();

					// A reveal is always followed by the full profile to the same peer.
					sendProfile(receiverId);

				} catch (JSONException e) {
					MyLog.p(e);
				}
			}
			break;
		case MESSAGE:
			receiverId = intent.getStringExtra(RECEIVER);
			// Unlike the other actions, the name sent comes from the intent, not from the session
			// user.
			String name = intent.getStringExtra(NAME);
			if (userInfoList.containsKey(receiverId)) {
				String content = intent.getStringExtra(CONTENT);
				UserInfo userInfo = userInfoList.get(receiverId);
				String address = userInfo.address;
				try {
					JSONObject message = new JSONObject();
					message.put(PARAM_TYPE, TYPE_MESSAGE);
					message.put(PARAM_SENDER_ID, userId);
					message.put(PARAM_CONTENT, content);
					message.put(PARAM_RECEIVER_ID, receiverId);
					message.put(PARAM_NAME, name);
					SendMessage sendMessage = new SendMessage(address, 6000,
							message, this);
					sendMessage.send();
				} catch (JSONException e) {
					MyLog.p(e);
				}
			}
			break;
		case CANCEL_BUZZ:
			receiverId = intent.getStringExtra(RECEIVER);
			if (userInfoList.containsKey(receiverId)) {
				UserInfo userInfo = userInfoList.get(receiverId);
				String address = userInfo.address;
				try {
					JSONObject message = new JSONObject();
					message.put(PARAM_TYPE, TYPE_CANCEL_BUZZ);
					message.put(PARAM_SENDER_ID, userId);
					message.put(PARAM_RECEIVER_ID, receiverId);
					SendMessage sendMessage = new SendMessage(address, 6000,
							message, this);
					sendMessage.send();
				} catch (JSONException e) {
					MyLog.p(e);
				}
			}
			break;
		case DELETE_CONVERSATION:
			receiverId = intent.getStringExtra(RECEIVER);
			if (userInfoList.containsKey(receiverId)) {
				UserInfo userInfo = userInfoList.get(receiverId);
				String address = userInfo.address;
				try {
					JSONObject message = new JSONObject();
					message.put(PARAM_TYPE, TYPE_DELETE_CONVERSATION);
					message.put(PARAM_SENDER_ID, userId);
					message.put(PARAM_RECEIVER_ID, receiverId);
					SendMessage sendMessage = new SendMessage(address, 6000,
							message, this);
					sendMessage.send();
				} catch (JSONException e) {
					MyLog.p(e);
				}
			}
			break;
		default:
			break;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends the session user's name, gender, relationship, birthdate and status to one known peer;
	 * it does nothing if the ID is not in the table.
	 */
	public void sendProfile(String receiverId) {
		if (userInfoList.containsKey(receiverId)) {
			String name = Utils.getString(AppSession.getInstance().getUser()
					.getFirstName());
			String gender = Utils.getString(AppSession.getInstance().getUser()
					.getGenderString());

			String relationship = Utils.getString(AppSession.getInstance()
					.getUser().getRelationship());
			String aboutMe = Utils.getString(AppSession.getInstance().getUser()
					.getStatus());
			String birthdate = Utils.getString(AppSession.getInstance()
					.getUser().getBirthdate());
			UserInfo userInfo = userInfoList.get(receiverId);
			String address = userInfo.address;

			try {
				JSONObject message = new JSONObject();
				message.put(PARAM_TYPE, TYPE_PROFILE);
				message.put(PARAM_SENDER_ID, userId);
				message.put(PARAM_RECEIVER_ID, receiverId);
				message.put(PARAM_NAME, name);
				message.put(PARAM_GENDER, gender);
				message.put(PARAM_RELATIONSHIP, relationship);
				message.put(PARAM_BIRTHDAY, birthdate);
				// The user's status goes under the "status" key, while the buzz message sends it
				// under "aboutMe".
				message.put(PARAM_STATUS, aboutMe);
				SendMessage sendMessage = new SendMessage(address, 6000,
						message, this);
				sendMessage.send();
			} catch (JSONException e) {
				MyLog.p(e);
			}
		}
	}

	/**
	 * A new ID is stored with the address it came from. An ID already in the table only has its
	 * timestamp refreshed, so a peer that changes address keeps its old entry until a probe
	 * removes it.
	 */
	private void updateUserList(String senderID, String from) {
		if (!userInfoList.containsKey(senderID)) {
			UserInfo userInfo = new UserInfo();
			userInfo.address = from;
			userInfo.lastKeepAlive = System.currentTimeMillis();
			userInfoList.put(senderID, userInfo);
			if (revealSocket != null) {
				// Answers a newcomer with a keep-alive broadcast so it learns about this device
				// too; its own messages are not answered.
				if (!senderID.equals(userId)) {
					revealSocket.sendMessage(keepAliveData);
				}
			}
			// Listeners hear about a new peer at once instead of at the next probe.
			finishDiscover();
		} else {
			UserInfo userInfo = userInfoList.get(senderID);
			userInfo.lastKeepAlive = System.currentTimeMillis();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both handlers are created together in onCreate, so checking one covers both.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			discoverHandler.removeCallbacksAndMessages(null);
		}
		if (sendMessage != null) {
			sendMessage.stop();
		}
		if (revealSocket != null) {
			revealSocket.stop();
		}
	}
}
