package com.dalvirel.service;

import static com.dalvirel.service.HereChatService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatGroup;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Contact;
import com.dalvirel.model.ItemGroup;
import com.dalvirel.model.User;
import com.dalvirel.util.ImageUtils;
import com.google.gson.Gson;
import com.whitebyte.wifihotspotutils.WifiAppManager;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The Here-mode TCP frame (SendMessage, MessageReceiver) and what HereChatService does with each
 * frame type (reference C-here-mode.md 1.1). Sockets are on loopback addresses only.
 */
@RunWith(RobolectricTestRunner.class)
public class HereFrameTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Loopback address used for the listeners in the profile, split-read and over-long-frame tests
     * and for the broadcast listener.
     */
    private static final String LOCAL = "127.0.22.4";
    private final Gson gson = new Gson();
    private Context context;
    private HereChatService service;
    private User me;
    private User bea;
    /**
     * Source address that receive's callback stores from the last MessageReceiver run; it is read
     * only after receive returns.
     */
    private String from;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        me = user("u1", "Ann");
        bea = user("u2", "Béa");
        AppSession.getInstance().setUser(me);
        HereChatService.instance = null; // the code also calls getInstance()
        // The singleton itself is configured below, so the fields set here are the ones the
        // service's own handlers read.
        service = HereChatService.getInstance();
        service.userId = me.getUserID();
        // The Activity is built by Robolectric but not taken through its lifecycle.
        service.mActivity = Robolectric.buildActivity(Activity.class).get();
        service.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        service.wifiAppManager = new WifiAppManager(context);
        // Béa is a known peer at 127.0.0.3
        HereChatService.UserInfo info = service.new UserInfo();
        info.user = bea;
        info.address = "127.0.0.3";
        // The peer table is keyed by user ID; later tests check for "u2" to see whether Béa is
        // still known.
        service.userInfoList.put(bea.getUserID(), info);
    }

    @Test
    public void frameIsLittleEndianUtf8LengthInA16ByteHeaderThenJsonThenImage() throws Exception {
        ChatMessage msg = message("u2_1", "Send Image", "u1");
        msg.setAttachImage(image(1, 2, 3));
        JSONObject json = frame(TYPE_MESSAGE, gson.toJson(msg));
        byte[] bytes;
        try (ServerSocket server = listen("127.0.0.1", 0)) {
            new SendMessage("127.0.0.1", server.getLocalPort(), json, context, msg).run();
            // run() has already finished before accept(). The connection waits in the server's
            // backlog and its bytes wait in the socket buffers, so the test needs no second
            // thread.
            bytes = server.accept().getInputStream().readAllBytes();
        }
        // Bytes 0..3 hold the JSON length as a little-endian int, and bytes 4..15 must all be
        // zero.
        int length = ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertArrayEquals(new byte[12], Arrays.copyOfRange(bytes, 4, 16));
        assertEquals(json.toString(), new String(bytes, 16, length, "UTF-8"));
        assertNotEquals(json.toString().length(), length); // "é" counts 2 bytes
        // SendMessage added imagesize to the test's own json object, 3 for the three-byte file, so
        // the json string compared above includes that field.
        assertEquals(3, json.getInt("imagesize"));
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOfRange(bytes, 16 + length, bytes.length));
    }

    @Test
    public void receiverSavesTheImageAsMsgIdPngAndReportsTheSenderAddress() throws Exception {
        ChatMessage msg = message("u2_2", "Send Image", "u1");
        msg.setAttachImage(image(7, 8, 9));
        JSONObject got;
        try (ServerSocket server = listen("127.0.0.1", 0)) {
            SendMessage send = new SendMessage("127.0.0.1", server.getLocalPort(), frame(TYPE_MESSAGE, gson.toJson(msg)), context, msg);
            send.bind = "127.0.0.5";
            send.run();
            got = receive(server);
        }
        assertEquals("u2_2", gson.fromJson(got.getString(PARAM_DATA), ChatMessage.class).getMsgId());
        assertEquals("127.0.0.5", from);
        // The image is stored as "msg_" + msgId + ".png", here msg_u2_2.png.
        File saved = new File(ImageUtils.getCurrentImageLocation(context, "msg_u2_2.png"));
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void discoveryProbeIsNotPassedOn() throws Exception {
        try (ServerSocket server = listen("127.0.0.1", 0)) {
            try (Socket probe = new Socket("127.0.0.1", server.getLocalPort())) {
                // Only four zero bytes arrive, fewer than the 16-byte header, and the receiver
                // passes nothing on.
                probe.getOutputStream().write(new byte[4]);
            }
            assertNull(receive(server));
        }
    }

    @Test
    public void keepAliveFromANewPeerRecordsItsSourceAddressAndIsAnsweredThere() throws Exception {
        service.onReceiveData(frame(TYPE_KEEP_ALIVE, me.toString()), "127.0.0.2"); // own: ignored
        assertFalse(service.userInfoList.containsKey("u1"));
        // The listener on the new peer's source address at port 6000 must be open before the
        // keep-alive arrives, so that the answer carrying Ann's own user is caught.
        try (ServerSocket cy = listen("127.0.0.4", 6000)) {
            service.onMessageReceived(frame(TYPE_KEEP_ALIVE, user("u3", "Cy").toString()), "127.0.0.4");
            assertEquals("127.0.0.4", service.userInfoList.get("u3").address);
            JSONObject answer = receive(cy);
            assertEquals(TYPE_KEEP_ALIVE, answer.getString(PARAM_TYPE));
            assertEquals("u1", gson.fromJson(answer.getString(PARAM_DATA), User.class).getUserID());
        }
    }

    @Test
    public void messageGoesToTheGroupInToContactOrToTheSendersContactWhenAddressedToMe() throws Exception {
        ChatGroup group = new ChatGroup();
        group.setId("F2CGsky");
        group.setName("sky");
        Contact groupContact = contact(group);
        Contact beaContact = contact(bea);
        // A message whose toContact is the group ID F2CGsky goes to the group's contact. One
        // addressed to u1 goes to the contact of the sender, Béa.
        service.onMessageReceived(frame(TYPE_MESSAGE, gson.toJson(message("u2_3", "to all", "F2CGsky"))), "127.0.0.3");
        service.onMessageReceived(frame(TYPE_MESSAGE, gson.toJson(message("u2_4", "to you", "u1"))), "127.0.0.3");
        assertEquals("to all", groupContact.getLastMessage());
        assertTrue(groupContact.isUnRead());
        assertEquals("to you", beaContact.getLastMessage());
    }

    @Test
    public void oneToOneMessageWithoutAContactAddsAnAcceptedOne() throws Exception {
        service.onMessageReceived(frame(TYPE_MESSAGE, gson.toJson(message("u2_5", "hi", "u1"))), "127.0.0.3");
        User added = (User) service.findContactByUser(bea).getDetail();
        assertTrue(added.isAccepted());
        // The contact the service adds for Béa is accepted and has state 2.
        assertEquals(2, added.getState());
    }

    @Test
    public void friendRequestFromAKnownContactIsAcceptedAndAnswered() throws Exception {
        Contact beaContact = contact(bea);
        try (ServerSocket peer = listen("127.0.0.3", 6000)) {
            service.onMessageReceived(frame(TYPE_MAKE_FRIEND, gson.toJson(bea)).put(PARAM_GROUP_OWNER, NOT_GROUP_OWNER), "127.0.0.3");
            assertTrue(((User) beaContact.getDetail()).isAccepted());
            JSONObject answer = receive(peer);
            assertEquals(TYPE_ACCEPT_FRIEND, answer.getString(PARAM_TYPE));
            assertTrue(answer.getBoolean("accept"));
        }
    }

    @Test
    public void acceptedRequestMovesToAPrivateHotspotUnlessThePeerOwnsTheGroup() throws Exception {
        Contact beaContact = contact(bea);
        JSONObject accept = frame(TYPE_ACCEPT_FRIEND, gson.toJson(bea)).put("accept", true);
        // put changes accept in place, so the second call sends the same frame with only the owner
        // flag changed.
        service.onMessageReceived(accept.put(PARAM_GROUP_OWNER, IS_GROUP_OWNER), "127.0.0.3");
        assertTrue(((User) beaContact.getDetail()).isAccepted());
        assertNull(service.wifiAppManager.getWifiApConfiguration());
        service.onMessageReceived(accept.put(PARAM_GROUP_OWNER, NOT_GROUP_OWNER), "127.0.0.3");
        // Once a peer that does not own the group accepts, the hotspot SSID is built from own ID
        // then the peer's, F2CP_u1_u2, and the peer table is emptied.
        assertEquals("F2CP_u1_u2", service.wifiAppManager.getWifiApConfiguration().SSID);
        assertTrue(service.userInfoList.isEmpty());
    }

    @Test
    public void disconnectFindsTheLeaverBySourceAddressAndKeepsItOnAOneToOneLeave() throws Exception {
        Contact beaContact = contact(bea);
        String other = user("u9", "X").toString(); // the data is not read
        service.onMessageReceived(frame(TYPE_DISCONNECT, other).put(PARAM_DISCONNECT_USER, "1"), "127.0.0.3");
        assertEquals(Contact.STATUS_DISCONNECT, beaContact.getStatus());
        assertTrue(service.userInfoList.containsKey("u2"));
        service.onMessageReceived(frame(TYPE_DISCONNECT, other), "127.0.0.3");
        assertFalse(service.userInfoList.containsKey("u2"));
    }

    @Test
    public void profilePhotosAfterTheJsonAreEachSavedWithTheirOwnSize() throws Exception {
        // The sizes in the JSON split the tail: the avatar takes 3 bytes (1, 2, 3) and image1
        // takes the next 2 (4, 5).
        JSONObject json = new JSONObject().put(PARAM_TYPE, "profile").put(PARAM_SENDER_ID, "u2").put("avatar", 3).put("image1", 2);
        try (ServerSocket server = listen(LOCAL, 0)) {
            try (Socket peer = new Socket(LOCAL, server.getLocalPort())) {
                peer.getOutputStream().write(bytes(json.toString().getBytes("UTF-8").length, json.toString(), 1, 2, 3, 4, 5));
            }
            receive(server);
        }
        assertArrayEquals(new byte[] {1, 2, 3}, saved("u2_" + User.getAvatarName(1)));
        assertArrayEquals(new byte[] {4, 5}, saved("u2_" + User.getAvatarName(2)));
    }

    @Test
    public void profileWithAPhotoFileMissingStillSendsTheOthers() throws Exception {
        File image1 = new File(User.getAvatarName(2)); // SendMessage reads the names as given
        Files.write(image1.toPath(), new byte[] {6, 7});
        try (ServerSocket server = listen(LOCAL, 0)) {
            // This is the constructor without a ChatMessage. Only image1's file exists in the
            // working directory, and the test checks that it is still sent and saved under u2's
            // name.
            new SendMessage(LOCAL, server.getLocalPort(), new JSONObject().put(PARAM_TYPE, "profile").put(PARAM_SENDER_ID, "u2"), context).run();
            receive(server);
        } finally {
            image1.delete();
        }
        assertArrayEquals(new byte[] {6, 7}, saved("u2_" + User.getAvatarName(2)));
    }

    @Test
    public void jsonArrivingInTwoPartsIsReadWhole() throws Exception {
        JSONObject json = frame(TYPE_KEEP_ALIVE, bea.toString());
        // The header length is the UTF-8 byte count of the JSON, not its character count.
        byte[] bytes = bytes(json.toString().getBytes("UTF-8").length, json.toString());
        try (ServerSocket server = listen(LOCAL, 0)) {
            new Thread(() -> {
                try (Socket peer = new Socket(LOCAL, server.getLocalPort())) {
                    OutputStream out = peer.getOutputStream();
                    // The first write is the 16-byte header plus 14 bytes of JSON. The pause makes
                    // the receiver see a short read before the rest arrives.
                    out.write(bytes, 0, 30);
                    out.flush();
                    Thread.sleep(300);
                    out.write(bytes, 30, bytes.length - 30);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            assertEquals(json.toString(), String.valueOf(receive(server)));
        }
    }

    @Test
    public void frameWhoseLengthIsPastWhatCameIsDroppedWithoutTakingThatMuchMemory() throws Exception {
        try (ServerSocket server = listen(LOCAL, 0)) {
            try (Socket peer = new Socket(LOCAL, server.getLocalPort())) {
                // The header claims Integer.MAX_VALUE bytes but only the two bytes of "{}" follow,
                // so the frame must be dropped when the stream ends.
                peer.getOutputStream().write(bytes(Integer.MAX_VALUE, "{}"));
            }
            assertNull(receive(server));
        }
    }

    @Test
    public void broadcastListenerGoesOnAfterAPacketThatIsNotJson() throws Exception {
        // The listener's callback runs on another thread, hence a thread-safe list.
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        SendBroadcast listener = new SendBroadcast(6001, (data, from) -> got.add(data));
        listener.bind = LOCAL;
        listener.start();
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.22.5"))) {
            // Both packets are resent every 50 ms, up to 100 rounds, because the listener may not
            // be bound yet. Two keep-alives only get through if it kept listening after a "not
            // json" packet that came between them.
            for (int i = 0; i < 100 && got.size() < 2; i++) {
                for (String text : new String[] {"not json", "{\"type\":\"keep-alive\"}"}) {
                    byte[] data = text.getBytes("UTF-8");
                    peer.send(new DatagramPacket(data, data.length, InetAddress.getByName(LOCAL), 6001));
                }
                Thread.sleep(50);
            }
        } finally {
            listener.stop();
        }
        assertTrue(got.size() >= 2);
    }

    @Test
    public void leaveOfAPeerWithNoConversationIsTakenWithoutOne() throws Exception {
        // Béa has no contact here. The leave must still be handled, and she stays in the peer
        // table.
        service.onMessageReceived(frame(TYPE_DISCONNECT, bea.toString()).put(PARAM_DISCONNECT_USER, "1"), "127.0.0.3");
        assertTrue(service.userInfoList.containsKey("u2"));
    }

    @Test
    public void legacyServiceAskedToPingWithNoWifiAddressDropsThePing() {
        // An empty DhcpInfo gives an IP address of 0. The test passes if startCommand returns
        // without throwing.
        shadowOf(service.wifiManager).setDhcpInfo(new DhcpInfo());
        Intent ping = new Intent(context, WifiChatService.class).putExtra(WifiChatService.TYPE, WifiChatService.PING)
                .putExtra(WifiChatService.CLUES, new String[] {"red", "scarf", "today"});
        Robolectric.buildService(WifiChatService.class, ping).create().startCommand(0, 1);
    }

    @Test
    public void legacyServiceDestroyedLeavesNoTimersRunning() throws Exception {
        AppSession.getInstance().saveSession(context);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0216007f; // 127.0.22.2
        shadowOf(service.wifiManager).setDhcpInfo(dhcp);
        ServiceController<WifiChatService> started = Robolectric.buildService(WifiChatService.class).create();
        Thread.sleep(300); // its listeners bind before they are stopped
        started.destroy();
        // Duration.ZERO means nothing is left scheduled on the main looper after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private User user(String id, String firstName) {
        // Users are built through Gson from the id and first_name JSON fields.
        return gson.fromJson("{\"id\":\"" + id + "\",\"first_name\":\"" + firstName + "\"}", User.class);
    }

    private ChatMessage message(String msgId, String text, String toContact) {
        ChatMessage msg = new ChatMessage(text, new Date());
        msg.setMsgId(msgId);
        // Every test message is sent by Béa.
        msg.setSender(bea);
        msg.setToContact(toContact);
        return msg;
    }

    private Contact contact(ItemGroup detail) {
        Contact contact = new Contact();
        contact.setDetail(detail);
        // The contact goes into the service's own list, so changes made by the handlers show on
        // the returned object.
        service.getContacts().add(contact);
        return contact;
    }

    private static JSONObject frame(String type, String data) throws Exception {
        return new JSONObject().put(PARAM_TYPE, type).put(PARAM_DATA, data);
    }

    private File image(int... values) throws Exception {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each int is cast to a byte, so only values from -128 to 127 come through unchanged.
            bytes[i] = (byte) values[i];
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A frame as a peer writes it: the 16-byte header holding length, the JSON, then the tail bytes. */
    private static byte[] bytes(int length, String json, int... tail) throws Exception {
        byte[] body = json.getBytes("UTF-8");
        // The buffer starts zero-filled, so skipping to position 16 leaves bytes 4..15 as zeros.
        // Because length is a separate argument, a test can claim more bytes than the body has.
        ByteBuffer out = ByteBuffer.allocate(16 + body.length + tail.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(length).position(16);
        out.put(body);
        for (int b : tail) {
            out.put((byte) b);
        }
        return out.array();
    }

    private byte[] saved(String name) throws Exception {
        return Files.readAllBytes(new File(ImageUtils.getCurrentImageLocation(context, name)).toPath());
    }

    private static ServerSocket listen(String address, int port) throws Exception {
        // The backlog is 5. setSoTimeout makes accept fail after 5 seconds instead of hanging when
        // nothing connects.
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName(address));
        server.setSoTimeout(5000);
        return server;
    }

    /** One connection read by the app's MessageReceiver; null when nothing was passed on. */
    private JSONObject receive(ServerSocket server) throws Exception {
        // A one-element array lets the lambda store the result. It stays null unless
        // MessageReceiver passes a frame on.
        JSONObject[] got = new JSONObject[1];
        new MessageReceiver(server.accept(), (data, address) -> {
            got[0] = data;
            from = address;
        }, context).run();
        return got[0];
    }
}
