/*
 * Runs peer-to-peer chat over a local Wi-Fi network. A device either joins a hotspot whose SSID
 * carries the "F2CG" group prefix or an "F2CP_" one-to-one prefix, or it opens such a hotspot
 * itself, and then exchanges JSON messages with peers over TCP. connect() loads stored contacts,
 * registers a Wi-Fi broadcast receiver, starts a broadcast socket and a listening socket, and
 * schedules a repeating keep-alive and a once-per-second reachability probe. Incoming JSON arrives
 * through onMessageReceived and onReceiveData. These update the shared userInfoList, which holds
 * peers by user ID, and the contacts list. Listener callbacks are posted through a Handler so they
 * run on that Handler's thread.
 */
package com.dalvirel.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.dalvirel.database.DatabaseUtil;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatGroup;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Contact;
import com.dalvirel.model.User;
import com.dalvirel.ping2buzz.MainActivity;
import com.dalvirel.ping2buzz.NotificationReceiver;
import com.dalvirel.util.MyLog;
import com.google.gson.Gson;
import com.torrovo.utils.DateTimeUtils;
import com.whitebyte.wifihotspotutils.WifiAppManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HereChatService implements MessageInterface,BroadcastInterface {
	public static final String TAG = "HereChatService";
	/**
	 * Keys and type values of the wire format. Each message is a JSON object whose "type" selects
	 * a branch in onMessageReceived, and whose "data" holds a User or ChatMessage serialized with
	 * Gson or the User's toString.
	 */
	public static final String TYPE_KEEP_ALIVE = "keep-alive";
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_DATA = "data";
	public static final String TYPE_MESSAGE = "message";
	public static final String PARAM_FROM = "from";

	public static final String TYPE_MAKE_FRIEND = "request_friend";
	public static final String TYPE_ACCEPT_FRIEND = "accept_friend";
	/**
	 * This port is used only for the SendBroadcast socket. Direct sends and the Discovery probe
	 * use the literal port 6000 elsewhere.
	 */
	private static final int MESSENGER_PORT_NUMBER = 6001;

	/**
	 * Discovery runs every 1000 ms. The keep-alive repeats every 15000 ms.
	 */
	private static final long TIME_TO_CHECK_CONNECTED = 1 * 1000;
	private static final long TIME_TO_KEEP_ALIVE = 15000L;
	public static final String TYPE_DISCONNECT = "TYPE_DISCONNECT";
	public static final String PARAM_DISCONNECT_USER = "DISCONNECT_USER";
	/**
	 * The "1"/"0" flag is written into both PARAM_GROUP_OWNER and PARAM_DISCONNECT_USER, and
	 * receivers compare it case-insensitively against IS_GROUP_OWNER.
	 */
	public static final String IS_GROUP_OWNER = "1";
	public static final String NOT_GROUP_OWNER = "0";

	public static final String PARAM_GROUP_OWNER = "group_owner";
	public static final String PARAM_SENDER_ID = "senderID";

	/**
	 * Most callbacks are posted through handler. onGroupOwnerDisconnected is the exception: the
	 * Wi-Fi receiver calls it directly.
	 */
	public interface HereChatListener {
		public void onListUsersChanged();

		public void onNewMessageRecieve(ChatMessage msg, Contact con);

		public void onNewUserConnect(Contact user);
		
		public void onGroupOwnerDisconnected();

	}

	/**
	 * Per-peer record. address is overwritten with the source address of each keep-alive or
	 * message from that user, so sends always go to the last address seen. lastKeepAlive is
	 * stamped on every update.
	 */
	class UserInfo {
		User user;
		String address;
		long lastKeepAlive;
	}

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	static HereChatService instance = null;

	/**
	 * Peers keyed by user ID. Every loop that sends to or probes peers skips an entry stored under
	 * the local userId.
	 */
	Hashtable<String, UserInfo> userInfoList = new Hashtable<String, HereChatService.UserInfo>();
	Hashtable<String, ChatGroup> chatGroups = new Hashtable<String, ChatGroup>();
	/**
	 * Mixed list of group contacts (type 0, detail is a ChatGroup) and user contacts (type 1,
	 * detail is a User). Casts throughout the file rely on this pairing.
	 */
	List<Contact> contacts = new ArrayList<Contact>();
	Activity mActivity;
	Handler handler = new Handler();
	List<HereChatListener> hereChatListeners = new ArrayList<HereChatService.HereChatListener>();
	String userId;

	public static HereChatService getInstance() {
		if (instance == null) {
			instance = new HereChatService();
		}
		return instance;
	}
	public void addListener(HereChatListener chatListener) {
		hereChatListeners.add(chatListener);

	}
	/**
	 * Case-insensitive lookup. Group contacts match on the group's name, and user contacts match
	 * on getItemName. The first match wins and null means no match. For example, "trip" finds a
	 * group named "Trip".
	 */
	public Contact getContactByName(String name){
		for(Contact contact:contacts){
			if(contact.getType() == 0){
				  ChatGroup group = (ChatGroup)contact.getDetail();
				  if(name.equalsIgnoreCase(group.getName())){
					  return contact;
				  }
			}else{
				if(name.equalsIgnoreCase(contact.getItemName())){
					return contact;
				}
			}
			
		}
		return null;
	}
	/**
	 * Set to true after a scan-results broadcast is processed, or at connect time when this device
	 * is already hosting a hotspot.
	 */
	boolean isScanFinished = false;
	public boolean isFirstScan() {
		return firstScan;
	}

	public void setFirstScan(boolean firstScan) {
		this.firstScan = firstScan;
	}

	boolean firstScan = true;
	/**
	 * Scan results whose SSID contains "F2CG". They are collected by the receiver and counted by
	 * existGroups.
	 */
	List<ScanResult> wifis = new ArrayList<ScanResult>();
	WifiManager wifiManager;
	/**
	 * Listener on port 6000 for direct messages. revealSocket is the port-6001 broadcast socket.
	 * Both are created in connect and stopped in disconnect(Context).
	 */
	WaitConnect sendMessage;
	SendBroadcast revealSocket;
	WifiAppManager wifiAppManager;
	boolean isConnected = false;

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * True if any group hotspot has been seen in a scan, or this device is currently running its
	 * own hotspot.
	 */
	public boolean existGroups() {
		return wifis.size() > 0
				|| (wifiAppManager.getWifiApConfiguration() != null && wifiAppManager
						.isWifiApEnabled());
	}
	public boolean isScanFinished() {
		return isScanFinished;
	}

	public void setScanFinished(boolean isScanFinished) {
		this.isScanFinished = isScanFinished;
	}

	/**
	 * Runs the load only while contacts is empty, so repeated connect calls do not duplicate
	 * entries. disconnect(Context) empties the list, which lets the next connect reload it. Every
	 * loaded contact starts at status 3, the same value set whenever a peer drops, and every group
	 * starts out not joined.
	 */
	public void init() {
		if (contacts.size() == 0) { // only init once time
			List<Contact> lstContact = DatabaseUtil.loadAllContact(mActivity);
			contacts.addAll(lstContact);
			for (Contact contact : contacts) {
				if(contact.getType() == 0){
					((ChatGroup)contact.getDetail()).setJoin(false);
				}
				contact.setStatus(3);
			}
		}
	}

	/**
	 * Derives the group name by removing "F2CG" from the SSID; for example, "F2CGtrip" gives
	 * "trip". An existing group contact with that name is reused. If the name instead matches a
	 * user contact (type 1), a separate group contact is added so the user's detail is not
	 * overwritten. A new group's ID here is the bare name.
	 */
	public void addNewWifiGroup(ScanResult sr) {
		String ssid = sr.SSID.replace("F2CG", "");
		Contact contact = getContactByName(ssid);
		ChatGroup group = null;
		if(contact != null){
			group = (ChatGroup)contact.getDetail();
		}else{
			group = new ChatGroup();
			group.setName(ssid);
			group.setId(ssid);
			group.setClosed(false);
		}
		
		group.setJoin(false);
		group.setWifiInfo(sr);
		if(contact == null || contact.getType() == 1){
			contact = new Contact();
			contact.setDetail(group);
			contacts.add(contact);
		}else{
			contact.setDetail(group);
		}
	}
	/**
	 * Same lookup as addNewWifiGroup, but it marks the group joined and makes it the session
	 * user's current group. A group created here keeps the "F2CG" prefix in its ID.
	 */
	public void joinWifiGroup(String ssid){
		Contact contact = getContactByName(ssid);
		ChatGroup group = null;
		if(contact != null){
			group = (ChatGroup)contact.getDetail();
		}else{
			group = new ChatGroup();
			group.setName(ssid);
			group.setId("F2CG" + ssid);
		}
		group.setJoin(true);
		AppSession.getInstance().getUser().setCurrentGroup(group);;
		if(contact == null || contact.getType() == 1){
			contact = new Contact();
			contact.setDetail(group);
			contacts.add(contact);
		}else{
			contact.setDetail(group);
		}
	}
	/**
	 * mActivity and userId must be set first, because init, the receiver registration and the
	 * message handlers all read them.
	 */
	public void connect(Activity context) {

		MyLog.d("connect", "connect");
		mActivity = context;
		userId = AppSession.getInstance().getUser().getUserID();
		init();
		wifiAppManager = new WifiAppManager(mActivity);
		IntentFilter wifiIntent = new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		wifiIntent.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiIntent.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		wifiIntent.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		mActivity.registerReceiver(brScanWifi, wifiIntent);
		wifiManager = (WifiManager) mActivity
				.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi station mode is off. If this device's hotspot is up, it acts as host: when the
		// hotspot SSID has the group prefix, it joins that group by name and marks the scan
		// finished without waiting for results. Otherwise station Wi-Fi is switched on.
		if (!wifiManager.isWifiEnabled()) {
			WifiConfiguration wifiCong = wifiAppManager
					.getWifiApConfiguration();
			if (wifiCong != null && wifiAppManager.isWifiApEnabled()) {
				if(wifiCong.SSID.contains("F2CG")){
					joinWifiGroup(wifiCong.SSID.replace("F2CG", ""));
				}
				isScanFinished = true;
				updateUsersList();
				notifyContactsChanged(null);
			} else {
				wifiManager.setWifiEnabled(true);
			}

		} else {
			MyLog.d("Wifi", "Start Scan wifi");
		}
		// Requested in every case. The results arrive later through brScanWifi.
		wifiManager.startScan();
		// The broadcast socket and the port-6000 listener both call back into this object, which
		// is passed as their interface implementation.
		revealSocket = new SendBroadcast(MESSENGER_PORT_NUMBER,this);
		revealSocket.start();
		sendMessage = new WaitConnect(6000, this, mActivity);
		sendMessage.start();
		startSendingMyInfo();
		// Each tick starts a new Discovery thread and then reposts itself, so peers are probed
		// once per second from connect onward.
		Handler discoverHandler = new Handler();
		discoverHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				new Discovery().start();
				discoverHandler.postDelayed(this, TIME_TO_CHECK_CONNECTED);
			}
		}, TIME_TO_CHECK_CONNECTED);

	}
	/**
	 * Replaced on every startSendingMyInfo call. stopSendingMyInfo removes the pending runnable
	 * from the current handler first, so repeated starts keep a single keep-alive chain instead of
	 * stacking several.
	 */
	Handler handleSendMyInfo = new Handler();
	public void startSendingMyInfo(){
		stopSendingMyInfo();
		sendMyInfo();
		handleSendMyInfo = new Handler();
		handleSendMyInfo.postDelayed(runableSendMyInfo, TIME_TO_KEEP_ALIVE);
	}
	public void stopSendingMyInfo(){
		handleSendMyInfo.removeCallbacks(runableSendMyInfo);
	}
	Runnable runableSendMyInfo = new Runnable() {

		@Override
		public void run() {
			sendMyInfo();
			handleSendMyInfo.postDelayed(this, TIME_TO_KEEP_ALIVE);

		}
	};
	/**
	 * Sends the local user's info directly to every known peer except the local user, then sends
	 * one broadcast through revealSocket. Iterating over a copy of the entry set keeps Discovery
	 * threads that remove entries from disturbing the loop.
	 */
	public void sendMyInfo() {
		Iterator<Map.Entry<String, UserInfo>> iterable = new ArrayList<Map.Entry<String, UserInfo>>(userInfoList.entrySet()).iterator();
		while (iterable.hasNext()) {
			Map.Entry<String, UserInfo> userInfo = iterable.next();
			if (!userInfo.getKey().equals((userId))) {
				sendMyInfo(userInfo.getValue().address);
			}
		}
		MyLog.d("Here Chat Service:","Send data");
		JSONObject keepAliveData = new JSONObject();
		try {
			keepAliveData.put(PARAM_TYPE, TYPE_KEEP_ALIVE);
			// Receivers parse this string with Gson as a User, so the session user's toString
			// output is the wire form of the keep-alive.
			keepAliveData.put(PARAM_DATA,AppSession.getInstance().getUser().toString());
		} catch (JSONException e) {
			MyLog.p(e);
		}
		// Null until connect has created the broadcast socket, in which case only the direct sends
		// go out.
		if(revealSocket != null){
			revealSocket.sendMessage(keepAliveData); 
		} 
	}
	/**
	 * Tells each known peer that this device is leaving. When the contact is a user contact (type
	 * 1), PARAM_DISCONNECT_USER is set to "1". Receivers then keep the sender in their peer table
	 * and post the notice into that user's conversation rather than the current group's.
	 */
	public void sendDisconnectMessage(Contact contact) {
		MyLog.d("Here Chat Service:","Send data to disconnect");
		JSONObject message = new JSONObject();
		try {
			message.put(PARAM_TYPE, TYPE_DISCONNECT);
			message.put(PARAM_DATA,AppSession.getInstance().getUser().toString());
			if(contact != null && contact.getType() == 1){
				message.put(PARAM_DISCONNECT_USER, "1");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.p(e);
		}
		Iterator<Map.Entry<String, UserInfo>> iterable = new ArrayList<Map.Entry<String, UserInfo>>(userInfoList.entrySet()).iterator();
		while (iterable.hasNext()) {
			Map.Entry<String, UserInfo> userInfo = iterable.next();
			if (!userInfo.getKey().equals((userId))) {				
				MyLog.d("Here Chat Service:","Send data to disconnect:" + userInfo.getValue().address);
				new SendMessage(userInfo.getValue().address, 6000,message,mActivity).send();
			}
		}
	}
	/**
	 * Direct keep-alive to one address on port 6000. updateUserList uses it to answer a newly seen
	 * peer at once.
	 */
	public void sendMyInfo(String address) {
		JSONObject keepAliveData = new JSONObject();
		try {
			keepAliveData.put(PARAM_TYPE, TYPE_KEEP_ALIVE);
			keepAliveData.put(PARAM_DATA,AppSession.getInstance().getUser().toString());
		} catch (JSONException e) {
			MyLog.p(e);
		}
		
		new SendMessage(address, 6000,keepAliveData,mActivity).send();
	}

	/**
	 * Finds the first non-local peer whose stored address equals fromAddress, ignoring case; if
	 * none is found, nothing happens. The peer's contacts get status 3 and a "has left" notice.
	 * Only when isDisconnectUser is false is the peer removed from userInfoList and from the
	 * current group's members.
	 */
	private void removeContactFrom(String fromAddress, boolean isDisconnectUser) {
		Iterator<Map.Entry<String, UserInfo>> iterable = userInfoList.entrySet().iterator();
		UserInfo user = null;
		while (iterable.hasNext()) {
			Map.Entry<String, UserInfo> userInfo = iterable.next();
			if (!userInfo.getKey().equals(userId)
					&& userInfo.getValue().address.equalsIgnoreCase(fromAddress)) {
				user = userInfo.getValue();
				break;
			}
		}
		if (user != null) {
			for (Contact contact : contacts) {
				if (contact.getDetail().equals(user.user)) {
					contact.setStatus(3);
				}
			}
			notifyNewUserLeft(user.user, isDisconnectUser);
			if (!isDisconnectUser) {
				userInfoList.remove(user.user.getUserID());
			}
			ChatGroup group = AppSession.getInstance().getUser().getCurrentGroup();
			if (group != null && !isDisconnectUser) {
				group.getUsers().remove(user.user);
			}
			notifyContactsChanged(null);
		}
	}

	// Probes every known peer; peers that cannot be reached are dropped.
	private class Discovery implements Runnable {
		public void start() {
			new Thread(this).start();
		}

		@Override
		public void run() {
			// Snapshot of the peers taken before probing, because each probe can block on network
			// I/O while other threads change the table.
			Iterator<Map.Entry<String, UserInfo>> iterable = new ArrayList<Map.Entry<String, UserInfo>>(userInfoList.entrySet()).iterator();
			List<String> disconnect = new ArrayList<String>();
			while (iterable.hasNext()) {
				Map.Entry<String, UserInfo> userInfo = iterable.next();
				if (userInfo.getKey().equals((userId))) {
					continue;
				}
				MyLog.e("System.out","Start discover " + userInfoList.keySet().size());
				// A probe succeeds when a TCP connection to port 6000 opens and four bytes are
				// written. Any IOException, such as a refused connection or an unresolvable host,
				// queues that peer for removal. For example, a peer that has left the hotspot
				// fails here and is dropped on the next tick.
				try (Socket socket = new Socket(InetAddress.getByName(userInfo.getValue().address), 6000)) {
					OutputStream stream = socket.getOutputStream();
					ByteBuffer byteBuffer = ByteBuffer.allocate(4);
					byteBuffer.order(ByteOrder.LITTLE_ENDIAN); /*
																 * This might
																 * depend on the
																 * system you
																 * are
																 * communicating
																 * with
																 */
					byteBuffer.putInt(0);

					stream.write(byteBuffer.array());
					socket.close();
				} catch (IOException e) {
					disconnect.add(userInfo.getKey());

					MyLog.p(e);
					MyLog.e("System.out","Connect failure");
				}

			}
			// Removal runs under the same monitor as onMessageReceived and onReceiveData, so it
			// never interleaves with those handlers.
			synchronized (HereChatService.this) {
				for (String connect : disconnect) {
					UserInfo userInfo = userInfoList.get(connect);
					if (userInfo != null) {
						// The dropped user is removed from each group listed on its User object. A
						// group left with no members is removed from chatGroups and passed to
						// removeContactGroup.
						List<ChatGroup> groups = userInfo.user.getGroups();
						if (groups != null) {
							for (ChatGroup group : groups) {
								MyLog.d("System.out", "Remove Users");
								group.removeUsers(userInfo.user);
								MyLog.d("System.out", "Remove Users :"
										+ group.getUsers().size());
								if (group.getUsers().size() == 0) {
									if (group.getUsers().size() == 0) {
										chatGroups.remove(group.getId());
										removeContactGroup(group);
									}

								}
							}
						}
						// Iterates a copy of contacts. The dropped user is removed from every
						// group contact's member list, and the contact whose ID equals the dropped
						// user ID gets status 3.
						for (Contact contact : new ArrayList<Contact>(contacts)) {
							if(contact.getType() == 0){
								  ( (ChatGroup)contact.getDetail()).getUsers().remove(userInfo.user);
							}
							if (contact.getContactID().equalsIgnoreCase(connect)) {
								contact.setStatus(3);
							}
						}
					}
					// Runs even when the entry is already gone, which is harmless for a Hashtable.
					userInfoList.remove(connect);

				}
			}
			// Listeners are told only when at least one peer was dropped during this pass.
			if (disconnect != null && disconnect.size() > 0) {
				updateUsersList();
			}
		}
	}

	/**
	 * Posting keeps listener calls on the handler's thread, even when the caller is a Discovery
	 * thread.
	 */
	void updateUsersList() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				for (HereChatListener listener : hereChatListeners) {
					listener.onListUsersChanged();
				}
			}
		});
	}

	/**
	 * State is cleared before the receiver is unregistered and the sockets are stopped. If one of
	 * the later steps throws, the exception is swallowed and the steps after it are skipped. The
	 * Context parameter is not read; unregistering uses mActivity.
	 */
	public void disconnect(Context context) {
		try {
			AppSession.getInstance().getUser().setCurrentGroup(null);
			userInfoList.clear();
			chatGroups.clear();
			contacts.clear();
			mActivity.unregisterReceiver(brScanWifi);
			if (sendMessage != null) {
				sendMessage.stop();
			}
			if (revealSocket != null) {
				revealSocket.stop();
			}
		} catch (Exception ex) {

		}

	}

	@Override
	public synchronized void onMessageReceived(final JSONObject data, String fromAddress) {

		String from = fromAddress;
		MyLog.d("onMessageReceived", data.toString() + " from " + fromAddress);

		try {
			String type = data.getString(PARAM_TYPE);
			final Gson gson = new Gson();

			boolean isDisconnectUser = false;
			if (TYPE_DISCONNECT.equals(type)) {
				// isDisconnectUser becomes true only when the flag equals "1". A disconnect
				// without the key is treated as a group-level departure.
				if (data.has(PARAM_DISCONNECT_USER)) {
					isDisconnectUser = IS_GROUP_OWNER.equalsIgnoreCase(data
							.getString(PARAM_DISCONNECT_USER));
				}
				removeContactFrom(fromAddress, isDisconnectUser);

			}

			if (TYPE_KEEP_ALIVE.equals(type)) {
				String dataString = data.getString(PARAM_DATA);
				User user = gson.fromJson(dataString, User.class);
				// Ignores the local user's own keep-alive, for example a broadcast echoed back to
				// this device.
				if(user.getUserID().equalsIgnoreCase(userId))
					return;
				updateUserList(user, from);

			}
			if (TYPE_MESSAGE.equals(type)) {
				final ChatMessage message = gson.fromJson(
						data.getString("data"), ChatMessage.class);
				// The receive time replaces whatever time the sender set.
				message.setTime(Calendar.getInstance().getTime());

				// Picks the conversation in two ways. A contact whose ID equals the message's
				// toContact matches first, which covers group messages. Otherwise, a contact whose
				// ID equals the sender ID matches when the message is addressed to the local user,
				// which covers one-to-one messages.
				Contact tmp = null;
				for (Contact con : contacts) {
					if (con.getContactID().equalsIgnoreCase(
							message.getToContact())) {
						tmp = con;
						break;
					} else {
						if(con.getContactID().equalsIgnoreCase(message.getSenderId())){
							if(message.getToContact().equalsIgnoreCase(
											
											AppSession.getInstance().getUser().getUserID())){
								tmp = con;
								break;
							}
							
						}
					}
				}
				// Unknown conversation: the sender is registered as a peer, and a new accepted
				// user contact (state 2) is built from the stored User. If the sender is the local
				// user, it is never stored, so foundUser stays null and no contact is created.
				if (tmp == null) {
					User user = message.getSender();
					if (!user.getUserID().equalsIgnoreCase(userId)) {
						updateUserList(user, from);
					}
					Log.d("To Contact", "null value");
					User foundUser = null;
					Iterator<Map.Entry<String, UserInfo>> iterable = userInfoList.entrySet().iterator();
					while (iterable.hasNext()) {
						Map.Entry<String, UserInfo> ite = iterable.next();
						UserInfo userInfo = ite.getValue();
						if(userInfo.user.getUserID().equalsIgnoreCase(message.getSender().getUserID())){
							foundUser =  userInfo.user;
							break;
						}
					}
					if (foundUser != null) {
						tmp = new Contact();
						tmp.setDetail(foundUser);
						foundUser.setState(2);
						foundUser.setAccepted(true);
						tmp.setType(1);
						tmp.setUnRead(false);
						tmp.setLastUpdate(Calendar.getInstance().getTime());
						contacts.add(tmp);
					}

				}
				// Updates the preview text and time, marks the conversation unread, and persists
				// the contact.
				if (tmp != null) {
					tmp.setLastMessage(message.getMessage());

					tmp.setLastUpdate(Calendar.getInstance().getTime());

					tmp.setUnRead(true);

					DatabaseUtil.updateContact(mActivity, tmp);
				}
				// Refreshes the sender's address and keep-alive time. If the first branch already
				// added this peer, this call finds it present and does not announce it again.
				User user = message.getSender();
				if (!user.getUserID().equalsIgnoreCase(userId)) {
					updateUserList(user, from);
				}
				if (tmp != null) {
					tmp.setStatus(1);
				}
				final Contact toContact = tmp;
				// The database writes and listener callbacks run on the handler's thread. A system
				// notification is raised only while MainActivity is paused.
				handler.post(new Runnable() {

					@Override
					public void run() {

						message.getSender().setMode(0);
						DatabaseUtil.addMessage(message, mActivity);
						DatabaseUtil.updateUser(message.getSender(), mActivity,
								0);
						for (HereChatListener listener : hereChatListeners) {
							listener.onNewMessageRecieve(message, toContact);
						}
						if(MainActivity.getInstance().isPause()){
							HereChatService.getInstance().createNewMessageNotificaion(message, toContact);
						}

					}
				});
				notifyContactsChanged(null);

			}

			// A request from a user who is already a contact is accepted at once. A "joined"
			// notice is posted, and an acceptance is sent back through acceptFriendRequest.
			if (TYPE_MAKE_FRIEND.equalsIgnoreCase(type)) {
				User user = gson.fromJson(data.getString("data"), User.class);
				// find contact
				Contact tmp = null;
				for (Contact con : contacts) {
					if (con.getContactID().equalsIgnoreCase(user.getUserID())) {
						tmp = con;
						break;
					}
				}
				if (tmp != null) {
					tmp.setUnRead(true);
					User c = (User) tmp.getDetail();
					c.setAccepted(true);
					c.setState(2);
					tmp.setLastUpdate(Calendar.getInstance().getTime());
					final Contact updateContact = tmp;
					handler.post(new Runnable() {

						@Override
						public void run() {
							DatabaseUtil.updateContact(mActivity,
									updateContact);
							for (HereChatListener listener : hereChatListeners) {
								listener.onListUsersChanged();
							}
						}
					});
					final ChatMessage message = notifyMessage(tmp, c,
							tmp.getItemName() + " joined",
							AppSession.getInstance().getUser().getUserID());
					handler.post(new Runnable() {

						@Override
						public void run() {
							message.getSender().setMode(0);
							for (HereChatListener listener : hereChatListeners) {
								listener.onNewMessageRecieve(message,
										updateContact);
							}
							if(MainActivity.getInstance().isPause()){
								HereChatService.getInstance().createNewMessageNotificaion(message, updateContact);
							}
						}
					});

					acceptFriendRequest(tmp, true);

				} else {
					// A request from an unknown user produces a pending contact (state 1). It is
					// not added to contacts or to the database here; it is only handed to
					// onNewUserConnect listeners.
					if (tmp == null) {
						tmp = new Contact();
					}
					tmp.setDetail(user);
					user.setState(1);
					tmp.setType(1);
					tmp.setUnRead(false);
					tmp.setLastUpdate(Calendar.getInstance().getTime());
					final Contact updateC = tmp;
					handler.post(new Runnable() {

						@Override
						public void run() {

							for (HereChatListener listener : hereChatListeners) {
								listener.onNewUserConnect(updateC);
							}
						}
					});

				}

			}
			// Only replies from users already in contacts are handled. A missing "accept" key
			// throws JSONException and the reply is dropped.
			if (TYPE_ACCEPT_FRIEND.equalsIgnoreCase(type)) {
				User user = gson.fromJson(data.getString("data"), User.class);
				Contact tmp = null;
				for (Contact con : contacts) {
					if (con.getContactID().equalsIgnoreCase(user.getUserID())) {
						tmp = con;
						break;
					}
				}
				boolean isAccept = data.getBoolean("accept");
				if (tmp != null) {
					if (isAccept) {
						User usr = (User) tmp.getDetail();
						usr.setAccepted(true);
						usr.setState(2);
						tmp.setLastUpdate(Calendar.getInstance().getTime());
						DatabaseUtil.updateContact(mActivity, tmp);
						// A one-to-one hotspot is created only when neither this device nor the
						// sender is currently hosting. Before creating it, this device leaves all
						// groups and forgets all peers.
						boolean isHS = isGroupOwner();
						if (!isHS) {
							isHS = IS_GROUP_OWNER.equalsIgnoreCase(data.getString(PARAM_GROUP_OWNER));
						}
						if (!isHS) {
							if (AppSession.getInstance().getUser()
									.getCurrentGroup() != null) {
								AppSession.getInstance().getUser()
										.getCurrentGroup().setJoin(false);
							}
							for(Contact contact:contacts){
								if(contact.getType() == 0){
									((ChatGroup)contact.getDetail()).setJoin(false);
								}
							}
							AppSession.getInstance().getUser().getGroups()
									.clear();
							notifyContactsChanged(null);
							userInfoList.clear();
							// The SSID is "F2CP_" + local ID + "_" + peer ID. The scan receiver on
							// the peer's side looks for exactly this name, built there as "F2CP_"
							// + contact ID + "_" + own ID.
							wifiAppManager
									.createHostpost("F2CP_"
											+ AppSession.getInstance().getUser().getUserID() + "_" + usr.getUserID(),
											"FLIGHTCHAT");

						}
					} else {
						// A rejection removes the contact from memory and from the database.
						contacts.remove(tmp);
						DatabaseUtil.deleteContact(mActivity, tmp);

					}
					notifyContactsChanged(tmp);
				}

			}

		} catch (JSONException e) {

			MyLog.p(e);
		}

	}

	/**
	 * Builds a local system message from sender to toContact. Its ID is the local user ID, "_",
	 * and the current time formatted as yyyyMMddHHmmssS. The message is stored, the contact's
	 * preview and time are updated and persisted, and the message is returned so the caller can
	 * post it to listeners.
	 */
	private ChatMessage notifyMessage(Contact con, User sender, String msg,
			String toContact) {
		ChatMessage c = new ChatMessage(msg, new Date());
		c.setMsgId(AppSession.getInstance().getUser().getUserID() + "_"
				+ DateTimeUtils.getTime("yyyyMMddHHmmssS"));
		c.setSender(sender);
		c.setSenderId(sender.getUserID());
		c.setTime(Calendar.getInstance().getTime());
		con.setLastMessage(c.getMessage());

		con.setLastUpdate(Calendar.getInstance().getTime());
		c.setToContact(toContact);
		HereChatService.getInstance().notifyContactsChanged(null);
		DatabaseUtil.addMessage(c, mActivity);

		DatabaseUtil.updateContact(mActivity, con);
		return c;
	}

	/**
	 * Posts a "has joined" notice into the current group's conversation. The contact lookup has no
	 * break, so the last contact whose ID equals the group ID is used. Nothing happens when there
	 * is no current group.
	 */
	public void notifyNewUserJoined(User newUser) {

		ChatGroup currentGroup = AppSession.getInstance().getUser()
				.getCurrentGroup();
		if (currentGroup != null) {
			Contact tmp = null;
			for (Contact conUser : contacts) {
				if (conUser.getContactID().equalsIgnoreCase(
						currentGroup.getId())) {
					tmp = conUser;

				}
			}
			final Contact updateContact = tmp;
			final ChatMessage message = notifyMessage(tmp, newUser, newUser
					.getItemName() + " has joined", updateContact.getContactID());
			handler.post(new Runnable() {

				@Override
				public void run() {
					message.getSender().setMode(0);
					for (HereChatListener listener : hereChatListeners) {
						listener.onNewMessageRecieve(message, updateContact);
					}
					if(MainActivity.getInstance().isPause()){
						HereChatService.getInstance().createNewMessageNotificaion(message, updateContact);
					}
				}
			});

		}

	}

	/**
	 * Has two paths. For a one-to-one disconnect, every contact whose detail equals the user gets
	 * status 3 and the notice goes into that user's own conversation; it returns early if no such
	 * contact exists. Otherwise the notice goes into the current group's conversation, and nothing
	 * happens without a current group.
	 */
	public void notifyNewUserLeft(final User newUser, boolean isDisconnectUser) {
		Contact tmp = null;
		if (isDisconnectUser) {
			for (Contact conUser : contacts) {
				if (conUser.getDetail().equals(newUser)) {
					conUser.setStatus(3);
					tmp =  conUser;
				}
			}
			if (tmp == null)
				return;

				final Contact updateContact = tmp;
				final ChatMessage message = notifyMessage(tmp, newUser,
						newUser.getItemName() + " has left",updateContact.getContactID());
				handler.post(new Runnable() {
	
					@Override
					public void run() {
						message.getSender().setMode(0);
						for (HereChatListener listener : hereChatListeners) {
							listener.onNewMessageRecieve(message, updateContact);
						}
						if(MainActivity.getInstance().isPause()){
							HereChatService.getInstance().createNewMessageNotificaion(message, updateContact);
						}
					}
				});

			return;
		}
		ChatGroup currentGroup = AppSession.getInstance().getUser()
				.getCurrentGroup();
		if (currentGroup != null) {
			
			for (Contact conUser : contacts) {
				if (conUser.getContactID().equalsIgnoreCase(currentGroup.getId())) {
					tmp = conUser;
				}
				if(conUser.getDetail().equals(newUser)){
					conUser.setStatus(3);
				}
			}

			final Contact updateContact = tmp;
			final ChatMessage message = notifyMessage(tmp, newUser, newUser
					.getItemName() + " has left",updateContact.getContactID());
			handler.post(new Runnable() {

				@Override
				public void run() {
					message.getSender().setMode(0);
					for (HereChatListener listener : hereChatListeners) {
						listener.onNewMessageRecieve(message, updateContact);
					}
					if(MainActivity.getInstance().isPause()){
						HereChatService.getInstance().createNewMessageNotificaion(message, updateContact);
					}
				}
			});

		}

	}

	/**
	 * A first sighting stores the peer, replies at once with the local user's info, and marks the
	 * peer as new. The direct reply means the newcomer does not wait up to 15 s for the next
	 * keep-alive. Later sightings only refresh the address and time, and the User object first
	 * stored is kept.
	 */
	private void updateUserList(User newUser, String address) {
		boolean isNewUser = false;
		if (!userInfoList.containsKey(newUser.getUserID())) {
			UserInfo userInfo = new UserInfo();
			userInfo.address = address;
			userInfo.lastKeepAlive = System.currentTimeMillis();
			userInfo.user = newUser;
			userInfoList.put(newUser.getUserID(), userInfo);
			sendMyInfo(address);
			isNewUser = true;
		} else {
			UserInfo userInfo = userInfoList.get(newUser.getUserID());
			userInfo.lastKeepAlive = System.currentTimeMillis();
			userInfo.address = address;
		}
		UserInfo userInfo = userInfoList.get(newUser.getUserID());
		Contact tmp = null;
		for (Contact conUser : contacts) {
			if (conUser.getDetail().equals(newUser)) {
				tmp = conUser;

			}
		}
		// The peer is added to the current group on every call, but the join notice is posted only
		// on the first sighting.
		if (AppSession.getInstance().getUser().getCurrentGroup() != null) {
			AppSession.getInstance().getUser().getCurrentGroup()
					.addUser(userInfo.user);
			if (isNewUser) {
				notifyNewUserJoined(userInfo.user);
			}
		}
		updateUsersList();
	}

	public void removeContactGroup(ChatGroup group) {
	}

	/**
	 * Matches an existing contact by item ID, ignoring case. It replaces that contact's detail
	 * with the given group, or adds a new contact if none matches, and returns the contact.
	 */
	public Contact updateNewGroup(ChatGroup group) {
		Contact tmp = null;
		for (Contact conUser : contacts) {
			if (conUser.getDetail().getItemId().equalsIgnoreCase(group.getItemId())) {
				tmp = conUser;
				break;
			}
		}
		if (tmp == null) {
			tmp = new Contact();
			tmp.setDetail(group);
			contacts.add(tmp);
		} else {
			tmp.setDetail(group);
		}
		notifyContactsChanged(null);
		return tmp;
	}

	@Override
	public synchronized void onReceiveData(JSONObject data,String from) {
		MyLog.d("on New Connection", data.toString() );
		try {
			Gson gson = new Gson();
			String type = data.getString(PARAM_TYPE);
			if (TYPE_KEEP_ALIVE.equals(type)) {
				String dataString = data.getString(PARAM_DATA);
				User user = gson.fromJson(dataString, User.class);
				if(user.getUserID().equalsIgnoreCase(userId))
					return;
				updateUserList(user, from);
			}
		} catch (JSONException e) {
			MyLog.p(e);
		}
	}


	/**
	 * Returns the live list rather than a copy, so callers share it with the service and the
	 * Discovery threads.
	 */
	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	/**
	 * The group flag is set before serialization so the recipient sees it. A group message is sent
	 * separately to each member that has an entry in userInfoList. Members with no known address
	 * are skipped without notice, as is a one-to-one peer that is not in the table.
	 */
	public void sendMessage(ChatMessage message, Contact contact) {
		Gson gson = new Gson();
		// send message
		if (contact.getType() == 0) {
			message.setGroup(true);
			ChatGroup group = (ChatGroup) contact.getDetail();
			for (User rev : group.getUsers()) {
				UserInfo userInfo = userInfoList.get(rev.getUserID());
				if (userInfo != null) {
					String address = userInfo.address;
					try {
						JSONObject data = new JSONObject();
						data.put(PARAM_TYPE, TYPE_MESSAGE);
						data.put(PARAM_DATA, gson.toJson(message));
						new SendMessage(address, 6000,data,mActivity,message).send();	
					} catch (JSONException e) {
						MyLog.p(e);
					}
				}
			}

		} else {
			message.setGroup(false);
			User rev = (User) contact.getDetail();
			UserInfo userInfo = userInfoList.get(rev.getUserID());
			if (userInfo != null) {
				String address = userInfo.address;
				try {
					JSONObject data = new JSONObject();
					data.put(PARAM_TYPE, TYPE_MESSAGE);
					data.put(PARAM_DATA, gson.toJson(message));
					new SendMessage(address, 6000,data,mActivity,message).send();	
				} catch (JSONException e) {
					MyLog.p(e);
				}
			}
		}

	}
	/**
	 * Acts only on group contacts. It clears the join flag on every stored group in the database,
	 * switches the session's current group, and persists the joined flag.
	 */
	public void joinGroup(Contact contactGroup){
		if(contactGroup.getType() == 0){
			isConnected = false;
			User user =AppSession.getInstance().getUser();
			List<Contact> dbContacts = DatabaseUtil.loadAllContact(mActivity);
			for(Contact contact:dbContacts){
				if(contact.getType() == 0){
					((ChatGroup)contact.getDetail()).setJoin(false);
					DatabaseUtil.updateContact(mActivity, contact);
				}
			}
			if(user.getCurrentGroup() != null){
				user.getCurrentGroup().setJoin(false);
			}
			user.setCurrentGroup((ChatGroup)contactGroup.getDetail());
			((ChatGroup)contactGroup.getDetail()).setJoin(true);
			DatabaseUtil.updateContact(mActivity, contactGroup);
			String s = "F2CG"+contactGroup.getDetail().getItemName();
			 // A group seen in a scan is joined as a station with the fixed pre-shared key and
			 // priority 40. A group with no scan info is hosted locally as an "F2CG" hotspot.
			 // Either way, the keep-alive chain restarts afterwards.
			 if(contactGroup.getDetail().getWifiInfo() != null){
				 ScanResult rs = contactGroup.getDetail().getWifiInfo();
				 	String name = rs.SSID;
					WifiConfiguration wfc = new WifiConfiguration();
					// WifiConfiguration expects an ASCII SSID and passphrase wrapped in double
					// quotes.
					wfc.SSID = "\"".concat(name).concat("\"");
					wfc.status = WifiConfiguration.Status.DISABLED;
					wfc.priority = 40;
					wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
					wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
					wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
					wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
					wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
					wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

					wfc.preSharedKey = "\"".concat("FLIGHTCHAT").concat("\"");
					// addNetwork returns -1 when the system rejects the configuration. In that
					// case the join attempt is only logged.
					int networkId = wifiManager.addNetwork(wfc);
					if (networkId != -1) {
						wifiManager.enableNetwork(networkId, true);
					} else {
						MyLog.d("Join Netword:", "Join Fail");
					}
			}else{
				ChatGroup newGroup = (ChatGroup)contactGroup.getDetail();
				wifiAppManager
				.createHostpost("F2CG"+newGroup.getName(),
						"FLIGHTCHAT");
			}
			 startSendingMyInfo();
			 
		}
	}
	/**
	 * Returns null when the user has no entry in userInfoList. If the contact exists and
	 * getSenderBuzz is not the local user, meaning the other side sent the request, the request is
	 * accepted on the spot.
	 */
	public Contact connectUser(User user) {
		UserInfo userInfo = userInfoList.get(user.getUserID());
		if (userInfo != null) {
			Contact contact = null;
			for (Contact con : contacts) {
				if (con.getContactID().equalsIgnoreCase(user.getUserID())) {
					contact = con;
					break;
				}
			}
			if (contact != null && !AppSession.getInstance().getUser().getUserID().equalsIgnoreCase(user.getSenderBuzz())) {
				MyLog.d("Here Chat Service","connectUser: this user requqested you before");
				user.setAccepted(true);
				user.setState(2);
				contact.setLastUpdate(Calendar.getInstance().getTime());
				DatabaseUtil.updateContact(mActivity, contact);
				acceptFriendRequest(contact, true);
			} else {
				// Otherwise, this device becomes the requester. It stamps senderBuzz with its own
				// ID, stores a pending contact (state 1), sends TYPE_MAKE_FRIEND with its owner
				// flag, and remembers the contact in currentContact for the scan receiver. Send
				// failures are swallowed.
				user.setSenderBuzz(AppSession.getInstance().getUser().getUserID());

				if (contact == null) {
					contact = new Contact();
					contacts.add(contact);
				}

				contact.setDetail(user);
				user.setState(1);
				contact.setType(1);
				contact.setUnRead(false);
				DatabaseUtil.updateContact(mActivity, contact);
				JSONObject jsonObject = new JSONObject();
				Gson gson = new Gson();
				try {
					jsonObject.put(PARAM_TYPE, TYPE_MAKE_FRIEND);
					jsonObject.put(PARAM_DATA, gson.toJson(AppSession
							.getInstance().getUser()));
					if(HereChatService.getInstance().isGroupOwner()){
						jsonObject.put(PARAM_GROUP_OWNER, IS_GROUP_OWNER);
					}else{
						jsonObject.put(PARAM_GROUP_OWNER, NOT_GROUP_OWNER);
					}
					new SendMessage(userInfo.address, 6000,jsonObject,mActivity).send();	
				} catch (Exception ex) {

				}
				currentContact = contact;
			}
			notifyContactsChanged(contact);
			return contact;

		}
		return null;
	}

	/**
	 * Clears the joined flag on the current group and on every group contact, without touching
	 * Wi-Fi or the peer table.
	 */
	public void unJoinCurrentGroup(){
		if( AppSession.getInstance().getUser().getCurrentGroup() != null){
			AppSession.getInstance().getUser().getCurrentGroup().setJoin(false);
		}
		for(Contact contact:contacts){
			if(contact.getType() == 0){
				((ChatGroup)contact.getDetail()).setJoin(false);
			}
		}
	}
	public void removeListener(HereChatListener lst) {
		hereChatListeners.remove(lst);
	}

	/**
	 * The contact argument is not read; every call posts the same onListUsersChanged callback.
	 */
	public void notifyContactsChanged(final Contact contact) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				for (HereChatListener listener : hereChatListeners) {
					listener.onListUsersChanged();
				}
			}
		});

	}

	/**
	 * Acceptance marks the user accepted with state 2, adds the contact if missing, and persists
	 * it. Rejection removes the contact and deletes it from the database. The reply carrying the
	 * accept flag and the local owner flag is sent only when the peer's address is known. Status 1
	 * is set only on acceptance.
	 */
	public void acceptFriendRequest(Contact contact, boolean isAccept) {
		UserInfo user = userInfoList
				.get(((User) contact.getDetail()).getUserID());
		contact.setLastUpdate(Calendar.getInstance().getTime());
		if (isAccept) {
			User usr = (User) contact.getDetail();
			usr.setAccepted(true);
			usr.setState(2);
			if(!contacts.contains(contact)){
				contacts.add(contact);
			}
			DatabaseUtil.updateContact(mActivity, contact);

		} else {
			if(contacts.contains(contact)){
				contacts.remove(contact);
			}
			DatabaseUtil.deleteContact(mActivity, contact);

		}
		if (user != null) {
			// tell the requester whether the request was accepted
			Gson gson = new Gson();
			try {
				JSONObject data = new JSONObject();
				data.put(PARAM_TYPE, TYPE_ACCEPT_FRIEND);
				data.put("accept", isAccept);
				data.put(PARAM_DATA, gson.toJson(AppSession.getInstance()
						.getUser()));
				if(HereChatService.getInstance().isGroupOwner()){
					data.put(PARAM_GROUP_OWNER, IS_GROUP_OWNER);
				}else{
					data.put(PARAM_GROUP_OWNER, NOT_GROUP_OWNER);
				}
				new SendMessage(user.address, 6000,data,mActivity).send();	

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if (isAccept) {
			contact.setStatus(1);
		}

		notifyContactsChanged(contact);

	}

	public void createNewRequestNotificaion(final Contact contact){
	}
	/**
	 * Matches contact IDs against the user's ID, ignoring case. It returns the first hit, or null.
	 */
	public Contact findContactByUser(User user){
		for (Contact con : this.contacts) {
			if (con.getContactID().equalsIgnoreCase(user.getUserID())) {
				return con;
			}
		}
		return null;
	}
	public void createNewMessageNotificaion(ChatMessage message,Contact toContact){
		MyLog.d("createNewMessageNotificaion", "create new notification");
			NotificationReceiver.createMessageNotifications(mActivity, message.getSender().getName(), message.getMessage(), true);
	}

	/**
	 * Handles three cases. A supplicant connection change closes createGroup's progress dialog and
	 * refreshes the lists. A network state change tracks losing the hotspot. Any other registered
	 * action is treated as scan results.
	 */
	private BroadcastReceiver brScanWifi = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			MyLog.d("Scan wifi", "Finished Scan Wifi:" + intent.getAction());
			if (intent
					.getAction() == WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) {
				if(dialog != null){
					dialog.dismiss();
					dialog = null;
				}
				MyLog.d("Connect Wifi","Connect successful SUPPLICANT_CONNECTION_CHANGE_ACTION");
				updateUsersList();
				notifyContactsChanged(null);
			} else if (intent.getAction() == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
				MyLog.d("Connect Wifi","NETWORK_STATE_CHANGED_ACTION");
				ConnectivityManager connManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            	if( mWifi.isConnected()){
            		MyLog.d("Connect Wifi","Connect successful NETWORK_STATE_CHANGED_ACTION");
            	}else{
            		// While the network is still connecting, this is recorded as connected. Once
            		// it is neither connected nor connecting after having been connected,
            		// listeners learn that the owner is gone and a rescan starts.
            		if(mWifi.isConnectedOrConnecting()){
            			isConnected = true;
            		}else{
            			if(isConnected){
            				isConnected = false;
            				for (HereChatListener listener : hereChatListeners) {
            					listener.onGroupOwnerDisconnected();
							}
            				wifiManager.startScan();
                			
            			}
            			
	            		// Whenever the network is not connected and not connecting, all peers and
	            		// current group members are forgotten.
	            		userInfoList.clear();
	        			if(AppSession.getInstance().getUser().getCurrentGroup() != null){
	        				AppSession.getInstance().getUser().getCurrentGroup().getUsers().clear();
	        			}
	        			notifyContactsChanged(null);
            		}
            		
            	}
			}else{

				
				List<ScanResult> rs = wifiManager.getScanResults();
				// The expected one-to-one SSID, "F2CP_" + contact ID + "_" + own ID, is the name
				// the requested contact's device creates. It stays empty when no request is
				// pending, so no real SSID matches it.
				String ssid = "";
				if (currentContact != null) {
					ssid = "F2CP_" + currentContact.getContactID() + "_"+ AppSession.getInstance().getUser().getUserID();
					
				}

				for (ScanResult sr : rs) {
					Log.d("SSID", "Sign level " + sr.level + "/" + sr.BSSID);
					boolean isExist = false;
					MyLog.d("Scan wifi", "Finished Scan Wifi:" + sr.SSID);
					for (Contact contact : contacts) {
						if (contact.getDetail() != null
								&& contact.getDetail().getWifiInfo() != null
								&& contact.getDetail().getWifiInfo().SSID
										.equalsIgnoreCase(sr.SSID)) {
							isExist = true;
							break;
						}
					}
					// A result is processed only when no contact has already recorded a scan entry
					// with that SSID. Group hotspots become group contacts. The pending one-to-one
					// hotspot is joined, with Wi-Fi turned on first if needed.
					if (!isExist) {
						if (sr.SSID.contains("F2CG")) {
							addNewWifiGroup(sr);
							wifis.add(sr);
						}

						if (sr.SSID.equalsIgnoreCase(ssid)) {
							
							if (!wifiManager.isWifiEnabled()) {
								wifiManager.setWifiEnabled(true);
							}
							if (currentContact != null) {
								
								joinWifi(ssid);
								currentContact.getDetail().setWifiInfo(sr);
							}

						}
					}

				}
				NetworkInfo mWifi = null;
				WifiInfo current = null;
				
				{
					ConnectivityManager connManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
					mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if( mWifi.isConnected()){
						WifiManager myWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
						current = myWifiManager.getConnectionInfo();
					}
				}
				
				if(current != null && current.getSSID() != null){
					MyLog.d("Current Wifi:", current.getSSID());
					String currentJoined = current.getSSID();
					// getSSID returns the name in double quotes, for example "\"F2CGtrip\"", so
					// the quotes are removed before comparing with scan SSIDs.
					currentJoined = currentJoined.replace("\"", "");
					for (Contact contact : contacts) {
						if (contact.getDetail() != null
								&& contact.getDetail().getWifiInfo() != null
								&& contact.getDetail().getWifiInfo().SSID
										.equalsIgnoreCase(currentJoined)) {
							MyLog.d("Current Wifi:", current.getSSID() + " auto join");
							// Only group contacts are auto-joined: being connected to a group's
							// recorded SSID makes that group open, joined and current.
							if(contact.getType() == 0){
								isConnected = true;
								((ChatGroup)contact.getDetail()).setClosed(false);
								((ChatGroup)contact.getDetail()).setJoin(true);
								AppSession.getInstance().getUser().setCurrentGroup((ChatGroup)contact.getDetail());
							}
						}
					}
				}
				isScanFinished = true;
				updateUsersList();
				notifyContactsChanged(null);
			}
		}

	};
	/**
	 * Shown by createGroup. Whichever comes first, the supplicant broadcast or the 4 s timer,
	 * dismisses it and sets it to null, so the other one skips it.
	 */
	ProgressDialog dialog;
	/**
	 * Uses the same network settings as joinGroup but without a priority. The keep-alive restarts
	 * right after the join request, not after the connection is made.
	 */
	public void joinWifi(String name){
		
		WifiConfiguration wfc = new WifiConfiguration();
		wfc.SSID = "\"".concat(name).concat("\"");
		wfc.status = WifiConfiguration.Status.DISABLED;
		wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

		wfc.preSharedKey = "\"".concat("FLIGHTCHAT").concat("\"");
		int networkId = wifiManager.addNetwork(wfc);
		if (networkId != -1) {
			
			wifiManager.enableNetwork(networkId, true);
		} else {
			MyLog.d("Join Netword:", "Join Fail");
		}
		 startSendingMyInfo();
	}

	/**
	 * Set by connectUser, read by the scan receiver to find the one-to-one hotspot, and cleared by
	 * disconnectGroup when the matching network is left.
	 */
	Contact currentContact = null;

	public boolean isWifiOn() {
		return wifiManager.isWifiEnabled() || (wifiAppManager.getWifiApConfiguration() != null && wifiAppManager
						.isWifiApEnabled());
	}

	/**
	 * When Wi-Fi is off and this device's hotspot is up, no scan is started. If the hotspot is
	 * down, Wi-Fi is turned on before scanning.
	 */
	public void restartScan() {
		if (!wifiManager.isWifiEnabled()) {
			WifiConfiguration wifiCong = wifiAppManager
					.getWifiApConfiguration();
			if (wifiCong == null || !wifiAppManager.isWifiApEnabled()) {
				wifiManager.setWifiEnabled(true);
				wifiManager.startScan();
			} 

		} else {
			MyLog.d("Wifi", "Start Scan wifi");
			wifiManager.startScan();
		}
	}
	/**
	 * A group counts as ready when it has at least one member. A user counts as ready when some
	 * entry in userInfoList has the same item ID, ignoring case.
	 */
	public boolean isReadyToChat(Contact contact){
		
		if(contact.getType() == 0){
			ChatGroup group = (ChatGroup)contact.getDetail();
			if(group.getUsers().size() > 0){
				return true;
			}
			return false;
		}else{
			Iterator<Map.Entry<String, UserInfo>> iterable = new ArrayList<Map.Entry<String, UserInfo>>(userInfoList.entrySet()).iterator();
			while (iterable.hasNext()) {
				Map.Entry<String, UserInfo> userInfo = iterable.next();
				if(userInfo.getValue().user.getItemId().equalsIgnoreCase(contact.getDetail().getItemId())){
					return true;
				}
			}
			return false;
		}
	}
	/**
	 * Hosting means station Wi-Fi is off and a hotspot configuration exists and is enabled.
	 */
	public boolean isGroupOwner(){
		if (!wifiManager.isWifiEnabled()) {
			WifiConfiguration wifiCong = wifiAppManager
					.getWifiApConfiguration();
			if (wifiCong != null && wifiAppManager.isWifiApEnabled()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Builds the SSID this device would use when hosting for the contact: "F2CG" + group name, or
	 * "F2CP_" + own ID + "_" + peer ID. It returns true only when the running hotspot has that
	 * SSID, ignoring case.
	 */
	public boolean isGroupOwner(Contact contact) {
		String ssid = "";
		if (contact.getType() == 0) {
			ChatGroup group = (ChatGroup) contact.getDetail();
			ssid = "F2CG" + group.getName();
		} else {
			ssid = "F2CP_" + AppSession.getInstance().getUser().getUserID()
					+ "_" + ((User) contact.getDetail()).getUserID();
		}
		if (!wifiManager.isWifiEnabled()) {
			WifiConfiguration wifiCong = wifiAppManager
					.getWifiApConfiguration();
			if (wifiCong != null && wifiAppManager.isWifiApEnabled()) {
				if (ssid.equalsIgnoreCase(wifiCong.SSID))
					return true;
			}
		}
		return false;
	}

	/**
	 * The keep-alive stops first and the disconnect notice goes out to every peer. The Wi-Fi
	 * teardown follows 1000 ms after the notices are handed to SendMessage.
	 */
	public void disconnect(final Contact contact) {
		stopSendingMyInfo();
		if (contact.getType() == 1 && contact.getStatus() == 1) {
			sendDisconnectMessage(contact);
		} else {
			sendDisconnectMessage(contact);
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				disconnectGroup(contact);
				
			}
		}, 1000);
		

	}
	
	/**
	 * Every contact gets status 3. A station leaves only when the connected SSID equals the quoted
	 * expected name; for a one-to-one chat that name puts the peer's ID first, because the peer
	 * hosted it. A host turns off its hotspot only when the hotspot's SSID matches, then turns
	 * station Wi-Fi back on.
	 */
	void disconnectGroup(Contact contact){
		isConnected = false;
		if (contact.getType() == 0) {
			((ChatGroup)contact.getDetail()).getUsers().clear();
			((ChatGroup)contact.getDetail()).setConnected(false);
		}
		for (Contact contact1 : contacts) {
			contact1.setStatus(3);
		}
		String ssid = "";
		if (contact.getType() == 0) {
			ChatGroup group = (ChatGroup) contact.getDetail();
			ssid = "F2CG" + group.getName();
		} else {
			ssid = "F2CP_" + AppSession.getInstance().getUser().getUserID()
					+ "_" + ((User) contact.getDetail()).getUserID();

		}

		if (wifiManager.isWifiEnabled()) {
			if (wifiManager.getConnectionInfo() != null) {
				if (contact.getType() == 0) {
					ChatGroup group = (ChatGroup) contact.getDetail();
					ssid = "\"F2CG" + group.getName() + "\"";
				} else {
					ssid = "\"F2CP_" + ((User) contact.getDetail()).getUserID()
							+ "_" +AppSession.getInstance().getUser().getUserID()+ "\"";
				}
				MyLog.d("disconnect", "disconnect: " + wifiManager.getConnectionInfo().getSSID() + " / " + ssid);
				if (ssid.equalsIgnoreCase(wifiManager.getConnectionInfo().getSSID())) {
					MyLog.d("disconnect", "disconnect:" + wifiManager.getConnectionInfo().getNetworkId());
					currentContact = null;
					wifiManager.disconnect();
					// Also removes the saved network configuration, not just the current
					// connection.
					wifiManager.removeNetwork(wifiManager.getConnectionInfo().getNetworkId());
					userInfoList.clear();

				}
			}
		} else {
			WifiConfiguration wifiCong = wifiAppManager
					.getWifiApConfiguration();
			if (wifiCong != null && wifiAppManager.isWifiApEnabled()
					&& ssid.equalsIgnoreCase(wifiCong.SSID)) {
				userInfoList.clear();
				wifiAppManager.setWifiApEnabled(
						wifiAppManager.getWifiApConfiguration(), false);
				wifiManager.setWifiEnabled(true);
			}

		}
		// The session user's group list is cleared only when the contact being left is the current
		// group.
		if(AppSession.getInstance().getUser().getCurrentGroup() != null && AppSession.getInstance().getUser().getCurrentGroup().getItemId().equalsIgnoreCase(contact.getContactID())){
			AppSession.getInstance().getUser().getGroups().clear();	
		}
	
		notifyContactsChanged(null);
	}
	
	/**
	 * Forgets all peers and keeps contacts.
	 */
	public void clearAllSession(){
		userInfoList.clear();
	}
	/**
	 * The group contact is added and returned at once. The hotspot is created 1000 ms later. At
	 * 4000 ms the dialog is closed, the keep-alive restarts, the group is marked owned, joined,
	 * connected and current, and the listener receives the contact. Both delays count from this
	 * call.
	 */
	public Contact createGroup(final ChatGroup newGroup,final OnCreateGroupListener listener) {
		stopSendingMyInfo();
		dialog = ProgressDialog.show(mActivity, "", "Loading...");

		clearAllSession();

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				isConnected = false;
				wifiAppManager
				.createHostpost("F2CG"+newGroup.getName(),
						"FLIGHTCHAT");
				
			}
		}, 1000);
		Contact con = new Contact();
		con.setDetail(newGroup);
		contacts.add(con);
		notifyContactsChanged(con);
		final Contact contact  = con;
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {

				if(dialog != null){
					dialog.dismiss();
					dialog =null;
				}
				startSendingMyInfo();
				newGroup.setIsOwner(true);
				newGroup.setJoin(true);
				newGroup.setConnected(true);
				User user =AppSession.getInstance().getUser();
				user.setCurrentGroup(newGroup);
				notifyContactsChanged(null);
				if(listener != null){
					listener.onCreated(contact);
				}
			}
		}, 4000);
		return con;

	}

	/**
	 * Called once, from createGroup's 4 s timer, with the contact that createGroup already
	 * returned.
	 */
	public static interface OnCreateGroupListener {
		void onCreated(Contact newGroup);
	}

}
