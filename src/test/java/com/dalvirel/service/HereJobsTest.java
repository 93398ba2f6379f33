/*
 * Drives the app under Robolectric in its offline "here" mode, checking what the screen shows.
 * Each test starts from a saved signed-in session, with no active network and Wi-Fi disconnected.
 * It launches MainActivity through AppDriver and plays the phone's Wi-Fi by setting scan results,
 * configured networks and connection state, then broadcasting the matching Wi-Fi intents. A
 * HerePeer built in setUp plays a second user, u2 Béa, and trades frames with HereChatService.
 * Tests start the peer only when they need it, and tearDown stops it and clears the service
 * singleton. A few tests call DatabaseUtil, HereChatAdapter or ContactsAdapter directly without
 * launching anything.
 */
package com.dalvirel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvirel.adapter.ContactsAdapter;
import com.dalvirel.adapter.HereChatAdapter;
import com.dalvirel.database.DatabaseUtil;
import com.dalvirel.fragment.ChatFragment;
import com.dalvirel.fragment.GroupUsersFragment;
import com.dalvirel.fragment.HereModeFragment;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Contact;
import com.dalvirel.model.User;
import com.dalvirel.ping2buzz.AppDriver;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.Utils;
import com.google.gson.Gson;
import com.quamedor.flightchat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.herepeer.HerePeer;

/**
 * Here-mode jobs from the program's start (a signed-in user on a plane: no network), with the
 * stand-in phone Béa on loopback. Robolectric's WifiManager and ConnectivityManager play the
 * phone's Wi-Fi: scan results, and a connection once the app has joined a group's hotspot.
 */
@RunWith(RobolectricTestRunner.class)
public class HereJobsTest {

	/**
	 * Read once from system properties and handed to HerePeer in setUp, so the test run chooses
	 * both addresses; a missing property gives null.
	 */
	private static final String APP = System.getProperty("flightchat.here.bind");
	/**
	 * Milliseconds in one day, used to date messages two and four days back.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private static final String PEER = System.getProperty("flightchat.here.broadcast");
	/**
	 * Builds User objects from JSON in user() and parses the data of message frames in message().
	 */
	private final Gson gson = new Gson();
	private Context context;
	private WifiManager wifi;
	private HerePeer peer;
	/**
	 * Set by startPeer and cleared where a test stops the peer itself, so tearDown stops a started
	 * peer once and leaves an unstarted one alone.
	 */
	private boolean peerStarted;
	/**
	 * Stays null until launch runs; tearDown disconnects the service only when a test launched the
	 * app.
	 */
	private FragmentActivity main;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		ShadowChoreographer.setPaused(true); // animation frames follow the clock, as on a phone
		// what LoginManager leaves after a sign-in
		AppSession.getInstance().setUser(user("u1", "Ann"));
		// The session is persisted to the context, not only set in memory, and the is_logged_in
		// preference is written too; restart() clears only the service, so both are still there
		// after it.
		AppSession.getInstance().saveSession(context);
		Utils.getInstance().savePreferenceBoolean("is_logged_in", context, true);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); // on a plane
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi begins DISCONNECTED; joinSky and wifiState later replace this NetworkInfo to join
		// or lose a group's network.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Built for every test, but it sends and listens only after startPeer.
		peer = new HerePeer(context, PEER, APP, user("u2", "Béa"));
	}

	@After
	public void tearDown() {
		if (peerStarted)
			peer.stop();
		if (main != null)
			HereChatService.getInstance().disconnect(main);
		// Nulling the singleton gives the next test a fresh HereChatService rather than one
		// holding this test's group.
		HereChatService.instance = null; // the process ends
	}

	/**
	 * After one second the search screen's ghost image shows; after seven more it is gone and the
	 * pager is on page 1. With no scan results, a dialog then offers to start a group.
	 */
	@Test
	public void enteringHereModeShowsTheSearchScreenThenTheListPage() {
		launch(1000);
		View ghost = fragment(HereModeFragment.class).getView().findViewById(R.id.imgGhost);
		assertEquals(View.VISIBLE, ghost.getVisibility());
		// 1000 + 7000 = 8000 ms, the same time launch(8000) gives the other tests to reach the
		// list page.
		AppDriver.idle(7000);
		assertEquals(View.GONE, ghost.getVisibility());
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pagerMain)).getCurrentItem());
		assertEquals("There is no group chat yet. Do you want to start a new one ?", latestDialogMessage());
	}

	/**
	 * Creating sky makes this app the owner. The row name counts members: (2)sky while the peer is
	 * in, (1)sky after it stops.
	 */
	@Test
	public void createdGroupAnnouncesThePeerJoiningAndShowsItAsMemberUntilItStops() {
		ChatFragment chat = createSky();
		assertTrue(HereChatService.getInstance().isGroupOwner(chat.getContact()));
		startPeer();
		assertTrue(AppDriver.waitFor(() -> shows(chat, "Béa has joined"), 5000));
		assertEquals("(2)sky", rowName(0));
		peer.stop();
		// Cleared because the peer is already stopped, so tearDown won't stop it again.
		peerStarted = false;
		assertTrue(AppDriver.waitFor(() -> shows(chat, "Béa has left"), 5000));
		assertEquals("(1)sky", rowName(0));
	}

	/**
	 * A second tap on the create button with the name left empty hides the box and shows the title
	 * again. No row and no owned group result.
	 */
	@Test
	public void emptyGroupNameEndsCreationWithoutAGroup() {
		launch(8000);
		View create = main.findViewById(R.id.imgCreateContact);
		create.performClick();
		EditText name = (EditText) main.findViewById(R.id.textCreateContact);
		assertEquals(View.VISIBLE, name.getVisibility());
		create.performClick();
		assertEquals(View.GONE, name.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.titleCreateContact).getVisibility());
		assertEquals(0, list().getAdapter().getCount());
		assertFalse(HereChatService.getInstance().isGroupOwner());
	}

	@Test
	public void scannedGroupIsListedWithJoinAndJoiningOpensItsChatThenLeaving() throws Exception {
		ChatFragment chat = joinSky();
		assertTrue(chat.getView().findViewById(R.id.edtChatMessage).isEnabled());
		assertTrue(shows(chat, "Béa has joined"));
		chat.getView().findViewById(R.id.imvBlockOption).performClick();
		clickPositive("Do you want to leave this group ?");
		// Leaving has to reach the peer as a disconnect frame; 1.5 s later the group's network
		// must be gone and its chat closed.
		assertNotNull(peer.waitFor(HereChatService.TYPE_DISCONNECT, 3000));
		AppDriver.idle(1500);
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
		assertFalse(chat.isAdded());
		View row = list().getAdapter().getView(0, null, list()); // the left group can be joined again
		assertEquals(View.VISIBLE, row.findViewById(R.id.contactRemove).getVisibility());
		row.findViewById(R.id.contactRemove).performClick();
		// Tapping JOIN again adds the network anew; a WifiConfiguration SSID is held in double
		// quotes.
		assertEquals("\"F2CGsky\"", wifi.getConfiguredNetworks().get(0).SSID);
	}

	@Test
	public void groupChatTextAndPhotosBothWaysAreKeptAfterARestart() throws Exception {
		ChatFragment chat = joinSky();
		// The text is the first message frame the peer gets (index 0), so the photo's frame is
		// looked up at index 1.
		send(chat, "hi all");
		File photo = png("photo.png");
		chat.getView().findViewById(R.id.imvCamera).performClick();
		Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // CameraActivity
		// The camera result hands back the file under "path"; the frame sent for it must carry
		// that file's byte length as imagesize.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
		JSONObject sent = messageAt(1);
		assertEquals(photo.length(), sent.getInt("imagesize"));
		// A group message is addressed to the group's SSID, F2CGsky, not to a user id.
		assertEquals("F2CGsky", message(sent).getToContact());

		peer.sendMessage("F2CGsky", "hello Ann", null);
		// sendMessage returns the ChatMessage it sent; its msg id finds the image's row below and
		// names its saved file.
		ChatMessage image = peer.sendMessage("F2CGsky", null, png("bea.png"));
		// Image messages appear as rows whose text is "Send Image", so 2 means this app's photo
		// and Béa's are both listed.
		assertTrue(AppDriver.waitFor(() -> count(chat, "Send Image") == 2, 5000));
		int at = 0; // each message comes on a connection of its own, so the two may land in either order
		while (!image.getMsgId().equals(((ChatMessage) rows(chat).getItemAtPosition(at)).getMsgId()))
			at++;
		View row = rows(chat).getAdapter().getView(at, null, rows(chat));
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgAttachImage).getVisibility());
		assertEquals("Béa", ((TextView) row.findViewById(R.id.textSenderName)).getText().toString());
		// The received image is stored as msg_<id>.png and must be the same size as the file Béa
		// sent.
		assertEquals(png("bea.png").length(), new File(ImageUtils.getCurrentImageLocation(context, "msg_" + image.getMsgId() + ".png")).length());

		AppDriver.idle(300); // what reached the app is handled before it ends
		restart(); // still on the group's Wi-Fi
		peer.keepAlive();
		// Once the relaunched app hears the peer again, the group row comes back with both members
		// counted.
		assertTrue(AppDriver.waitFor(() -> "(2)sky".equals(rowName(0)), 5000));
		list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
		AppDriver.idle(200);
		// fragment() returns the most recently added ChatFragment, the chat just opened from the
		// row.
		ChatFragment again = fragment(ChatFragment.class);
		assertTrue(shows(again, "hi all"));
		assertTrue(shows(again, "hello Ann"));
		assertEquals(2, count(again, "Send Image"));
	}

	@Test
	public void groupMemberTappedGetsAFriendRequestAndOnAcceptAPrivateChat() throws Exception {
		peer.groupOwner = true;
		ChatFragment group = joinSky();
		group.getView().findViewById(R.id.imvBuddyAvatar).performClick();
		AppDriver.idle(200);
		GroupUsersFragment members = fragment(GroupUsersFragment.class);
		// The members screen counts only the other users, here the one peer, u2.
		assertEquals("1 Connected", ((TextView) members.getView().findViewById(R.id.textTotalConnected)).getText().toString());
		AdapterView<?> users = (AdapterView<?>) members.getView().findViewById(R.id.listUsers);
		assertEquals("u2", ((User) users.getAdapter().getItem(0)).getUserID());
		// Tapping a member must send a make-friend frame and open a private chat whose contact row
		// shows Pending until the peer accepts.
		users.performItemClick(null, 0, 0);
		AppDriver.idle(200);
		assertNotNull(peer.waitFor(HereChatService.TYPE_MAKE_FRIEND, 3000));
		ChatFragment chat = fragment(ChatFragment.class);
		assertEquals("u2", chat.getContact().getContactID());
		assertEquals("Pending", rowAction(1));
		peer.acceptFriend(true);
		assertTrue(AppDriver.waitFor(() -> ((User) chat.getContact().getDetail()).isAccepted(), 3000));
		assertNull(HereChatService.getInstance().wifiAppManager.getWifiApConfiguration()); // Béa hosts the group
		send(chat, "just us");
		// A private message is addressed to the user's id, u2, where the group's went to the SSID.
		assertEquals("u2", message(messageAt(0)).getToContact());
	}

	@Test
	public void groupMembersScreenWithoutAGroupShowsNoMembers() {
		launch(1000);
		// Built with a null group, so the members screen has nothing to list and must show an
		// empty list rather than fail.
		GroupUsersFragment members = new GroupUsersFragment(null, (com.dalvirel.fragment.BaseFragment.BaseFragmentListener) main, null);
		members.show();
		AppDriver.idle(200);
		assertEquals(0, ((AdapterView<?>) members.getView().findViewById(R.id.listUsers)).getAdapter().getCount());
	}

	@Test
	public void appLeftWithBackAndOpenedAgainOpensAJoinedGroupOnce() throws Exception {
		launch(1000);
		// Back, pause, stop and destroy end the activity, but the service singleton lives on as in
		// a process the system keeps.
		main.onBackPressed();
		AppDriver.instrumentation().callActivityOnPause(main);
		AppDriver.instrumentation().callActivityOnStop(main);
		AppDriver.instrumentation().callActivityOnDestroy(main); // the process stays
		// joinSky launches a new MainActivity into main, and the group is joined through it.
		ChatFragment chat = joinSky();
		AppDriver.idle(1000);
		int open = 0;
		// Exactly one added ChatFragment shows the group chat opened once, not once for each
		// activity the service saw.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof ChatFragment && f.isAdded())
				open++;
		assertEquals(1, open);
		assertTrue(shows(chat, "Béa has joined"));
	}

	@Test
	public void oneToOneChatBothWaysThenDisconnectFromTheUser() throws Exception {
		launch(8000);
		startPeer();
		// A message to u1 from a user not yet listed must create a row for the sender, with the
		// text as its last message.
		peer.sendMessage("u1", "hi Ann", null);
		assertTrue(AppDriver.waitFor(() -> list().getAdapter().getCount() == 1, 5000));
		View row = list().getAdapter().getView(0, null, list());
		assertEquals("Béa", ((TextView) row.findViewById(R.id.contactNameTxt)).getText().toString());
		assertEquals("hi Ann", ((TextView) row.findViewById(R.id.lastMessageTxt)).getText().toString());
		list().performItemClick(row, 0, 0);
		AppDriver.idle(200);
		ChatFragment chat = fragment(ChatFragment.class);
		assertTrue(shows(chat, "hi Ann"));
		send(chat, "hi Béa");
		assertEquals("u2", message(messageAt(0)).getToContact());
		chat.getView().findViewById(R.id.imvBlockOption).performClick();
		clickPositive("Do you want to leave this group ?");
		HerePeer.Frame bye = peer.waitFor(HereChatService.TYPE_DISCONNECT, 3000);
		// Leaving a one-to-one chat sends "1" under PARAM_DISCONNECT_USER.
		assertEquals("1", bye.json.getString(HereChatService.PARAM_DISCONNECT_USER));
		AppDriver.idle(200);
		assertEquals("Disconnected", rowAction(0));
	}

	@Test
	public void messageWhileAwayIsNotifiedAndTheConversationCanBeDeleted() throws Exception {
		launch(8000);
		startPeer();
		AppDriver.instrumentation().callActivityOnPause(main); // the Home key
		peer.sendMessage("u1", "are you there?", null);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// With the activity paused, an incoming message must raise one notification whose text is
		// "sender: message".
		assertTrue(AppDriver.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 5000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Béa: are you there?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		AppDriver.instrumentation().callActivityOnResume(main);

		View row = list().getAdapter().getView(0, null, list());
		// The long-click listener is called directly, because a ListView built off screen has no
		// touch events to send it.
		list().getOnItemLongClickListener().onItemLongClick(list(), row, 0, 0);
		clickPositive("Do you want to delete this group ?\n(It will be automatically deleted after 7 days if no activity)");
		assertEquals(0, list().getAdapter().getCount());
		// Deleting also removes the contact from the database, so the restart below still shows no
		// row.
		assertTrue(DatabaseUtil.loadAllContact(context).isEmpty());
		restart();
		assertEquals(0, list().getAdapter().getCount());
		peer.sendMessage("u1", "back", null);
		peer.sendMessage("u1", "back", null); // back to back: each is handled on a thread of its own
		assertTrue(AppDriver.waitFor(() -> list().getAdapter().getCount() > 0, 5000));
		AppDriver.idle(500);
		// Two messages handled at once from a deleted contact must still yield a single contact in
		// the database and a single row.
		assertEquals(1, DatabaseUtil.loadAllContact(context).size());
		assertEquals(1, list().getAdapter().getCount());
	}

	@Test
	public void closingAnOwnedGroupTellsTheMembersAndTurnsTheHotspotOff() throws Exception {
		ChatFragment chat = createSky();
		startPeer();
		assertTrue(AppDriver.waitFor(() -> shows(chat, "Béa has joined"), 5000));
		chat.getView().findViewById(R.id.imvBlockOption).performClick();
		clickPositive("Do you want to leave this group ?");
		// An owner gets a second confirmation, since closing the group ends the chat for every
		// member.
		clickPositive("Are you sure you want to disconnect, participants won’t be able to chat anymore");
		assertNotNull(peer.waitFor(HereChatService.TYPE_DISCONNECT, 3000));
		AppDriver.idle(1500);
		assertFalse(HereChatService.getInstance().isGroupOwner());
		// After closing, the app owns no group and Wi-Fi is on again.
		assertTrue(wifi.isWifiEnabled());
		assertEquals("Closed", rowAction(0));
	}

	@Test
	public void afterClosingAnOwnedGroupTheNextGroupJoinedClosesWithItsOwner() throws Exception {
		ScanResult moon = new ScanResult();
		moon.SSID = "F2CGmoon";
		// moon is already in the scan results while sky is being created, but the list only
		// refreshes on the scan broadcast below.
		shadowOf(wifi).setScanResults(Arrays.asList(moon));
		ChatFragment sky = createSky();
		sky.getView().findViewById(R.id.imvBlockOption).performClick();
		clickPositive("Do you want to leave this group ?");
		clickPositive("Are you sure you want to disconnect, participants won’t be able to chat anymore");
		AppDriver.idle(1500);
		// A fresh scan broadcast rebuilds the list with the closed sky and with moon, in an order
		// the test does not fix.
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		AppDriver.idle(500);
		// Picks moon's row wherever it landed, from the name of row 0.
		int row = rowName(0).endsWith("moon") ? 0 : 1;
		list().getAdapter().getView(row, null, list()).findViewById(R.id.contactRemove).performClick();
		AppDriver.idle(500);
		// Connecting and then disconnected means moon's owner has gone, so its row must turn
		// Closed.
		wifiState(NetworkInfo.DetailedState.CONNECTING, NetworkInfo.State.CONNECTING);
		wifiState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED); // moon's owner went
		assertEquals("Closed", rowAction(row));
	}

	/**
	 * Replaces the Wi-Fi NetworkInfo, broadcasts the state change, then gives the app 300 ms to
	 * handle it.
	 */
	private void wifiState(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		AppDriver.idle(300);
	}

	@Test
	public void oneToOneHistoryHoldsOnlyThatPairsMessagesBothWays() {
		Contact bea = new Contact();
		bea.setDetail(user("u2", "Béa"));
		// Each row holds sender, receiver and text. Only the first two are between u1 and u2, so
		// Béa's history must hold just those two, in insertion order.
		String[][] rows = { { "u1", "u2", "to Béa" }, { "u2", "u1", "to Ann" }, { "u3", "u1", "from Cy" }, { "u1", "u3", "to Cy" } };
		for (String[] r : rows) {
			ChatMessage msg = new ChatMessage(r[2], new Date());
			msg.setSender(user(r[0], r[0]));
			msg.setToContact(r[1]);
			DatabaseUtil.addMessage(msg, context);
		}
		List<String> texts = new ArrayList<String>();
		for (ChatMessage msg : DatabaseUtil.loadHistoryMessages(context, bea))
			texts.add(msg.getMessage());
		assertEquals(Arrays.asList("to Béa", "to Ann"), texts);
	}

	@Test
	public void olderHistoryIsSeparatedUnderTheDateOfTheDayBelowIt() {
		// "earlier" is inserted above "later"; item 1, between the two days, must carry the time
		// of "later", the message below it.
		ChatMessage tuesday = new ChatMessage("later", new Date(System.currentTimeMillis() - 2 * DAY));
		HereChatAdapter adapter = new HereChatAdapter(context, new Contact(), new ArrayList<ChatMessage>(Arrays.asList(tuesday)));
		adapter.addNewMessage(new ChatMessage("earlier", new Date(System.currentTimeMillis() - 4 * DAY)));
		assertEquals(tuesday.getTime(), adapter.getItem(1).getTime());
	}

	@Test
	public void messageOfALaterDayIsSeparatedUnderItsOwnDate() {
		// Here the later message is appended at the bottom, and item 1 must again carry its time.
		ChatMessage sunday = new ChatMessage("earlier", new Date(System.currentTimeMillis() - 4 * DAY));
		HereChatAdapter adapter = new HereChatAdapter(context, new Contact(), new ArrayList<ChatMessage>(Arrays.asList(sunday)));
		ChatMessage tuesday = new ChatMessage("later", new Date(System.currentTimeMillis() - 2 * DAY));
		adapter.addNewMessageToBottom(tuesday);
		assertEquals(tuesday.getTime(), adapter.getItem(1).getTime());
	}

	@Test
	public void recycledContactRowShowsNoLastMessageOfTheContactBefore() {
		Contact bea = new Contact(), cy = new Contact();
		bea.setDetail(user("u2", "Béa"));
		cy.setDetail(user("u3", "Cy"));
		bea.setType(1);
		cy.setType(1);
		bea.setLastMessage("see you");
		bea.setLastUpdate(new Date());
		ContactsAdapter adapter = new ContactsAdapter(Robolectric.setupActivity(Activity.class), Arrays.asList(bea, cy), null);
		// Row 0, Béa with a last message and time, is passed back as the convertView for row 1, Cy
		// with neither, so leftover text would show.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals("", ((TextView) row.findViewById(R.id.lastMessageTxt)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.contactTimeTxt)).getText().toString());
	}

	/** From the launcher's tap to MainActivity, then lets ms of app time pass. */
	private void launch(long ms) {
		AppDriver.launch();
		main = (FragmentActivity) AppDriver.follow(5000);
		AppDriver.idle(ms);
	}

	/** The group found by the scan, joined with JOIN; the phone connects and Béa (its owner) is heard. */
	private ChatFragment joinSky() throws Exception {
		ScanResult sky = new ScanResult();
		sky.SSID = "F2CGsky";
		shadowOf(wifi).setScanResults(Arrays.asList(sky));
		launch(8000);
		// The scanned SSID F2CGsky is listed under the name sky with a JOIN action.
		assertEquals("sky", rowName(0));
		assertEquals("JOIN", rowAction(0));
		// Tapping JOIN must add a configured network for that SSID; its network id is then used as
		// the live connection.
		list().getAdapter().getView(0, null, list()).findViewById(R.id.contactRemove).performClick();
		List<WifiConfiguration> added = wifi.getConfiguredNetworks();
		assertEquals("\"F2CGsky\"", added.get(0).SSID);
		// The app is then told it is connected to that network, and the broadcast makes it act on
		// it.
		shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("F2CGsky".getBytes()).setNetworkId(added.get(0).networkId).build());
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// The peer starts only after the app is on the group's network, so its first contact meets
		// a connected app.
		startPeer();
		assertTrue(AppDriver.waitFor(() -> fragment(ChatFragment.class) != null, 5000));
		return fragment(ChatFragment.class);
	}

	/** A group named "sky" made from the list page; its chat opens once the hotspot is on. */
	private ChatFragment createSky() {
		launch(8000);
		// The first tap opens the name box and the second creates the group.
		main.findViewById(R.id.imgCreateContact).performClick();
		((EditText) main.findViewById(R.id.textCreateContact)).setText("sky");
		main.findViewById(R.id.imgCreateContact).performClick();
		// Up to 8 s is allowed for the hotspot to come up before the chat opens.
		assertTrue(AppDriver.waitFor(() -> fragment(ChatFragment.class) != null, 8000));
		return fragment(ChatFragment.class);
	}

	/** The app ends, and its process with it, then starts again from the launcher. */
	private void restart() {
		// Same steps as tearDown, so the relaunch gets a new HereChatService while the database,
		// preferences and shadow Wi-Fi state remain.
		HereChatService.getInstance().disconnect(main);
		HereChatService.instance = null;
		AppDriver.instrumentation().callActivityOnPause(main);
		AppDriver.instrumentation().callActivityOnStop(main);
		AppDriver.instrumentation().callActivityOnDestroy(main);
		launch(8000);
	}

	private void startPeer() {
		peer.start();
		peerStarted = true;
	}

	private void send(ChatFragment chat, String text) {
		((EditText) chat.getView().findViewById(R.id.edtChatMessage)).setText(text);
		chat.getView().findViewById(R.id.imvSend).performClick();
	}

	/** The n-th message frame Béa received, waiting for it. */
	private JSONObject messageAt(int n) throws Exception {
		// Rebuilt on every poll from all frames the peer got, keeping only message frames, so n
		// counts among messages alone.
		List<JSONObject> got = new ArrayList<JSONObject>();
		AppDriver.waitFor(() -> {
			got.clear();
			for (HerePeer.Frame f : peer.received)
				if (HereChatService.TYPE_MESSAGE.equals(f.json.optString(HereChatService.PARAM_TYPE)))
					got.add(f.json);
			return got.size() > n;
		}, 5000);
		// If the wait ends with n or fewer messages, get(n) throws IndexOutOfBoundsException and
		// the test fails.
		return got.get(n);
	}

	private ChatMessage message(JSONObject frame) throws Exception {
		return gson.fromJson(frame.getString(HereChatService.PARAM_DATA), ChatMessage.class);
	}

	private ListView list() {
		// The list page is found by its fragment tag, so this works after a restart with a new
		// activity.
		return (ListView) main.getSupportFragmentManager().findFragmentByTag("herelistuser").getView().findViewById(R.id.listContact);
	}

	private String rowName(int i) {
		return ((TextView) list().getAdapter().getView(i, null, list()).findViewById(R.id.contactNameTxt)).getText().toString();
	}

	/** The JOIN / Pending / Disconnected / Closed label of a row. */
	private String rowAction(int i) {
		View row = list().getAdapter().getView(i, null, list());
		// The label is the first child of the contactRemove group, the same view tapped to join.
		return ((TextView) ((ViewGroup) row.findViewById(R.id.contactRemove)).getChildAt(0)).getText().toString();
	}

	private static ListView rows(ChatFragment chat) {
		return (ListView) chat.getView().findViewById(R.id.lvChatMessage);
	}

	private static int count(ChatFragment chat, String text) {
		int n = 0;
		// The chat list's items are ChatMessages; rows are matched on their message text only.
		for (int i = 0; i < rows(chat).getCount(); i++)
			if (text.equals(((ChatMessage) rows(chat).getItemAtPosition(i)).getMessage()))
				n++;
		return n;
	}

	private static boolean shows(ChatFragment chat, String text) {
		return count(chat, text) > 0;
	}

	@SuppressWarnings("unchecked")
	private <T extends Fragment> T fragment(Class<T> cls) {
		List<Fragment> all = main.getSupportFragmentManager().getFragments();
		for (int i = all.size() - 1; i >= 0; i--)
			if (cls.isInstance(all.get(i)) && all.get(i).isAdded())
				return (T) all.get(i);
		return null;
	}

	private String latestDialogMessage() {
		// Only the latest dialog is read, so a check always targets the newest dialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void clickPositive(String message) {
		assertEquals(message, latestDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 100 ms lets the click's work run before the caller reads the next dialog.
		AppDriver.idle(100);
	}

	private File png(String name) throws Exception {
		File file = new File(context.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 4 by 4 bitmap compressed to PNG gives a small, real image file.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private User user(String id, String firstName) {
		// Built through Gson from the id, first_name and gender keys, so User is filled as from
		// parsed JSON.
		return gson.fromJson("{\"id\":\"" + id + "\",\"first_name\":\"" + firstName + "\",\"gender\":0}", User.class);
	}
}
