// A stand-in for a second phone in Here mode (not app code; for tests on this machine only). It speaks
// the app's Here-mode protocol through the app's own classes: SendBroadcast (UDP keep-alive, port 6001),
// WaitConnect + MessageReceiver (one TCP frame per connection, port 6000) and SendMessage, all bound to
// its own loopback address (e.g. 127.0.0.3) and sending only to the app's loopback address (e.g.
// 127.0.0.2). It keeps every frame it receives in `received`; like HereChatService with a new peer, it
// answers the first keep-alive it hears with a TCP keep-alive. Told to, it sends a keep-alive, a message
// (optionally with an image), a friend request or answer, or TYPE_DISCONNECT. Images it receives are
// saved by MessageReceiver as msg_<msgId>.png under ImageUtils' folder, as on a phone.
// Use: run the app with -Dflightchat.here.bind=127.0.0.2 -Dflightchat.here.broadcast=127.0.0.3, then
// new HerePeer(context, "127.0.0.3", "127.0.0.2", user).start(); ... stop() at the end of the test.
package standin.herepeer;

import android.content.Context;

import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.User;
import com.dalvirel.service.BroadcastInterface;
import com.dalvirel.service.MessageInterface;
import com.dalvirel.service.SendBroadcast;
import com.dalvirel.service.SendMessage;
import com.dalvirel.service.WaitConnect;
import com.google.gson.Gson;
import com.torrovo.utils.DateTimeUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import static com.dalvirel.service.HereChatService.*;

public class HerePeer implements BroadcastInterface, MessageInterface {

	/** One received frame: its JSON, the sender's address, and whether it came by UDP. */
	public static class Frame {
		public final JSONObject json;
		public final String from;
		public final boolean udp;

		Frame(JSONObject json, String from, boolean udp) {
			this.json = json;
			this.from = from;
			this.udp = udp;
		}
	}

	public final List<Frame> received = new CopyOnWriteArrayList<Frame>();
	/** Sent as "group_owner" in friend requests and answers: true when this phone hosts the group. */
	public boolean groupOwner;
	private final Context context;
	private final String ip;
	private final String appIp;
	private final User me;
	private SendBroadcast udp;
	private WaitConnect tcp;
	private boolean metApp;

	public HerePeer(Context context, String ip, String appIp, User me) {
		this.context = context;
		this.ip = ip;
		this.appIp = appIp;
		this.me = me;
	}

	public void start() {
		udp = new SendBroadcast(6001, this) {{ host = appIp; bind = ip; }};
		udp.start();
		tcp = new WaitConnect(6000, this, context) {{ bind = ip; }};
		tcp.start();
		keepAlive();
	}

	/** The UDP keep-alive, as HereChatService.sendMyInfo() sends it. */
	public void keepAlive() {
		udp.sendMessage(json(PARAM_TYPE, TYPE_KEEP_ALIVE, PARAM_DATA, me.toString()));
	}

	/** toContact: the app user's id (1:1) or a group id "F2CG<name>"; with an image the text is "Send Image". */
	public ChatMessage sendMessage(String toContact, String text, File image) {
		ChatMessage msg = new ChatMessage(image == null ? text : "Send Image", new Date());
		msg.setMsgId(me.getUserID() + "_" + DateTimeUtils.getTime("yyyyMMddHHmmssS"));
		msg.setAttachImage(image);
		msg.setSender(me);
		msg.setToContact(toContact);
		send(msg, PARAM_TYPE, TYPE_MESSAGE, PARAM_DATA, new Gson().toJson(msg));
		return msg;
	}

	public void requestFriend() {
		send(null, PARAM_TYPE, TYPE_MAKE_FRIEND, PARAM_DATA, new Gson().toJson(me), PARAM_GROUP_OWNER, owner());
	}

	public void acceptFriend(boolean accept) {
		send(null, PARAM_TYPE, TYPE_ACCEPT_FRIEND, "accept", accept,
				PARAM_DATA, new Gson().toJson(me), PARAM_GROUP_OWNER, owner());
	}

	/** fromUser: the 1:1 form, with "DISCONNECT_USER":"1" (the app keeps this peer in its list). */
	public void disconnect(boolean fromUser) {
		if (fromUser) {
			send(null, PARAM_TYPE, TYPE_DISCONNECT, PARAM_DATA, me.toString(), PARAM_DISCONNECT_USER, "1");
		} else {
			send(null, PARAM_TYPE, TYPE_DISCONNECT, PARAM_DATA, me.toString());
		}
	}

	/** Says TYPE_DISCONNECT, then closes both listeners. */
	public void stop() {
		disconnect(false);
		udp.stop();
		tcp.stop();
	}

	/** The first received frame of this type, waiting up to timeoutMs; null if none came. */
	public Frame waitFor(String type, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			for (Frame frame : received) {
				if (type.equals(frame.json.optString(PARAM_TYPE))) {
					return frame;
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	@Override
	public void onReceiveData(JSONObject data, String address) {
		keep(data, address, true);
	}

	@Override
	public void onMessageReceived(JSONObject data, String address) {
		keep(data, address, false);
	}

	private synchronized void keep(JSONObject data, String address, boolean viaUdp) {
		received.add(new Frame(data, address, viaUdp));
		if (!metApp && TYPE_KEEP_ALIVE.equals(data.optString(PARAM_TYPE))) {
			metApp = true;
			send(null, PARAM_TYPE, TYPE_KEEP_ALIVE, PARAM_DATA, me.toString());
		}
	}

	private String owner() {
		return groupOwner ? IS_GROUP_OWNER : NOT_GROUP_OWNER;
	}

	/** One TCP frame to the app, sent from this peer's address before returning. */
	private void send(ChatMessage msg, Object... keysAndValues) {
		new SendMessage(appIp, 6000, json(keysAndValues), context, msg) {{ bind = ip; }}.run();
	}

	private static JSONObject json(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return new JSONObject(map);
	}
}
