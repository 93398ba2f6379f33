/*
 * End-to-end Robolectric tests of nearby mode. The phone's user signs in through AppDriver and
 * works the real main screen. A second user, logged in for each test, acts only through WebService
 * calls and listens on a raw websocket whose JSON frames collect in frames. Falling clues are
 * found by scanning eight slot views for a Clue tag, and results are checked on screen or by
 * asking the backend as the second user. call, waitFor and idle turn every asynchronous step into
 * a bounded wait, so a missing result fails as a timed-out assertion.
 */
package com.dalvirel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvirel.controller.ClueManager;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Clue;
import com.dalvirel.model.GameRequest;
import com.dalvirel.model.User;
import com.dalvirel.ping2buzz.AppDriver;
import com.dalvirel.ping2buzz.CameraActivity;
import com.dalvirel.ping2buzz.CameraVideoActivity;
import com.dalvirel.ping2buzz.MainActivity;
import com.dalvirel.service.BackendService;
import com.dalvirel.service.WebService;
import com.dalvirel.util.ImageUtils;
import com.google.gson.Gson;
import com.quamedor.flightchat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Nearby mode jobs from the program's start (splash, Facebook sign-in stand-in, main screen) against the
 * backend stand-in, with a second user near the phone driven through WebService and its own websocket.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {
	/**
	 * Longitude shared by all tests; only the latitude moves from test to test.
	 */
	static final double LNG = 140.0;
	static int place; // each test's users meet at their own place, over 10 km from the others' pings on the shared stand-in
	/**
	 * JUnit makes a new instance for each test, so each takes the next place 0.3 degrees of
	 * latitude further south, about 33 km: the first at -30, the second at -30.3.
	 */
	final double LAT = -30 - 0.3 * place++;
	/**
	 * The clue slots that slot and falling scan, in the order they are searched.
	 */
	static final int[] SLOTS = { R.id.left_clue_layout1, R.id.right_clue_layout3, R.id.left_clue_layout2, R.id.right_clue_layout4,
			R.id.left_clue_layout5, R.id.right_clue_layout6, R.id.left_clue_layout7, R.id.right_clue_layout8 };

	/**
	 * Suffix for this run's login tokens, so users from different runs never share a token.
	 */
	final String run = Long.toHexString(System.nanoTime());
	/**
	 * Filled on the socket's thread and read on the test thread, which is why it is a
	 * copy-on-write list.
	 */
	final List<JSONObject> frames = new CopyOnWriteArrayList<>();
	org.java_websocket.client.WebSocketClient socket;
	User other;
	/**
	 * Session cookie of the latest login, sent in the websocket handshake so that the socket
	 * belongs to the second user.
	 */
	String cookie;
	Clue otherPing;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LNG);
		here.setTime(System.currentTimeMillis());
		// The GPS provider is on and its last known location is this test's place, which is what
		// GPSTracker.getLogLat reads first.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The phone user's sign-in token, unique to the run, is set before any screen starts.
		System.setProperty("flightchat.facebook.token", "nearby-me-" + run);
		other = login("other", "Bea");
		// The second user's ping is sent before the phone starts, and it is the clue expected to
		// fall on the phone's screen.
		otherPing = ping(other, "blue", "hat");
		socket = new org.java_websocket.client.WebSocketClient(URI.create(System.getProperty("flightchat.ws_url")),
				Collections.singletonMap("Cookie", cookie)) {
			public void onOpen(org.java_websocket.handshake.ServerHandshake h) {
			}

			public void onMessage(String message) {
				try {
					frames.add(new JSONObject(message));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			public void onClose(int code, String reason, boolean remote) {
			}

			public void onError(Exception e) {
			}
		};
		// Blocks until the handshake ends; a false result means the socket did not open.
		assertTrue(socket.connectBlocking());
	}

	/** Ends what a closed app process would end: its backend connection and falling clues. */
	@After
	public void tearDown() throws Exception {
		com.dalvirel.service.P2BService.getInstance().disconnect(RuntimeEnvironment.getApplication());
		ClueManager.getInstance().stop();
		// buzz pings only when no own clue is kept, so the kept clue is cleared for the next test.
		ClueManager.getInstance().setMyLastClue(null);
		System.clearProperty("flightchat.facebook.token");
		// Waits until the socket is closed before the next test opens its own.
		socket.closeBlocking();
	}

	@Test
	public void pingsGoToTheBackendAndFallNearbyWithTheCountOnline() throws Exception {
		start();
		// An empty third word, because the second user's ping was sent with two words.
		ViewGroup fallen = slot(otherPing.getPingID(), "");
		// Child 3 of a slot is a group whose first child shows the first two words and whose
		// second shows the third word.
		assertEquals("blue hat", text(fallen.getChildAt(3), 0));
		// Only the second user is near this test's place, so the count is 1.
		assertEquals("1", ((TextView) main.findViewById(R.id.tvConnectionsLeft)).getText().toString());

		// The first tap opens clue entry. The second tap, with the field empty, must send nothing,
		// so the first NEW_PING frame seen is the red scarf one.
		main.findViewById(R.id.btnPing).performClick();
		((EditText) main.findViewById(R.id.etFirstClue)).setText("");
		main.findViewById(R.id.btnPing).performClick(); // an empty clue is not sent
		((EditText) main.findViewById(R.id.etFirstClue)).setText("red scarf\n");
		// Setting text that ends in a newline submits it with no further tap; the ping then shows
		// on the second user's socket.
		assertTrue(AppDriver.waitFor(() -> frame("NEW_PING") != null, 5000));
		JSONObject sent = frame("NEW_PING").getJSONObject("ping");
		assertEquals("red scarf", sent.getString("clue1"));
		assertEquals(3, sent.getInt("mask"));
		// The backend keeps the ping where the second user's nearby query finds it.
		assertTrue(nearbyPings(other).contains("red scarf"));

		otherPing.setThirdWord("today");
		// Updating a ping already on screen must redraw it: slot waits for the same ping id with
		// the new third word.
		call(cb -> WebService.updatePing(other, otherPing, cb));
		assertEquals("today", text(slot(otherPing.getPingID(), "today").getChildAt(3), 1));
	}

	@Test
	public void cluesPausedMidFallStandStillThenFallOnAndEnd() throws Exception {
		ClueManager clues = ClueManager.getInstance();
		clues.getListDisplayingClue().clear(); // a new process: no clue falls yet
		org.robolectric.shadows.ShadowChoreographer.setPaused(true); // frames come with the clock, so a fall takes its time
		start();
		Clue green = ping(other, "green", "cap"), red = ping(other, "red", "cap"); // arrive live, fall one after the other
		// Either ping may fall first, so the first one is found by its tag and the other is kept
		// as the one waiting.
		assertTrue(AppDriver.waitFor(() -> falling(green, red) != null, 15000));
		ViewGroup first = falling(green, red);
		Clue waiting = ((Clue) first.getTag()).getPingID() == green.getPingID() ? red : green;
		com.dalvirel.service.NearbyChatService.ADS_FREQUENCY = Integer.MAX_VALUE; // no sponsor slot comes between (each start fetches it again)
		AppDriver.idle(100);
		clues.pause(); // cancelling a fall took it out of the list being walked: a crash, or a clue falling on
		// Position taken right after pause; a second of clock later it must be the same.
		float stood = first.getTranslationY();
		AppDriver.idle(1000);
		assertEquals(stood, first.getTranslationY(), 0);

		clues.resume();
		AppDriver.idle(1000); // the next clue waits for the rest of the gap, not for the part already fallen
		// A second after resume the waiting clue has still not appeared.
		assertNull(falling(waiting));
		assertTrue(AppDriver.waitFor(() -> falling(waiting) != null, 15000));
		AppDriver.idle(4000);
		clues.pause(); // the first is now in the last third of its fall, where resume gave it a negative duration
		clues.resume();
		// both fall to the end and the screen is back to its stopped state, with its prompt
		assertTrue(AppDriver.waitFor(clues::isStopAbsolutely, 40000));
		assertEquals(View.VISIBLE, main.findViewById(R.id.llEmptyText).getVisibility());
		clues.pause();
		clues.resume(); // with nothing falling, as the ping button does: read past the empty list
		// resume must leave the manager unpaused even when there is no fall to restart.
		assertFalse(clues.isPause());
	}

	@Test
	public void buzzingAPingSpendsACreditAndBothSeeEachOther() throws Exception {
		start();
		slot(otherPing.getPingID(), "").getChildAt(1).performClick();
		assertEquals("You have to ping first", toast());

		BuzzActionFragment buzz = buzz(otherPing);
		assertEquals("blue hat", ((TextView) buzz.getView().findViewById(R.id.textClue)).getText().toString());
		ListView games = (ListView) buzz.getView().findViewById(R.id.listGame);
		// Credits set on the session user directly: 0 to see the refusal, then 10 so that one game
		// spends down to 9.
		com.dalvirel.model.AppSession.getInstance().getUser().setCredits(0);
		games.performItemClick(games.getChildAt(0), 0, 0);
		assertEquals(main.getString(R.string.out_of_credits), toast());
		com.dalvirel.model.AppSession.getInstance().getUser().setCredits(10);
		games.performItemClick(games.getChildAt(0), 0, 0);
		assertEquals("9", ((TextView) main.findViewById(R.id.tvCredit)).getText().toString());
		backend(BackendService.SERVICE_UPDATE_CREDITS); // the spend reaches the backend without a restart
		// Read back as the second user through the profile call, polling until the backend shows
		// 9.
		assertTrue(AppDriver.waitFor(() -> call(cb -> WebService.getProfile(other, me().getUserID(), cb)).optInt("credits") == 9, 5000));
		// The buzz reaches the second user's socket as a message frame that names the phone user
		// as its creator.
		assertTrue(AppDriver.waitFor(() -> message() != null, 5000));
		assertEquals(me().getUserID(), message().getJSONObject("creator").getString("id"));
		assertEquals("blue hat", text(row(0), R.id.contactNameTxt)); // in my own My space right away, as just made
		assertTrue(text(row(0), R.id.contactTimeTxt).endsWith("seconds ago"));

		JSONObject theirs = call(cb -> WebService.getMyBuzz(other, cb)).getJSONArray("results").getJSONObject(0);
		assertEquals(me().getUserID(), theirs.getJSONObject("creator").getString("id"));
		assertEquals("pending", theirs.getString("status"));
		restart();
		assertEquals("blue hat", text(row(0), R.id.contactNameTxt));
		row(0).findViewById(R.id.llContactRemove).performClick(); // a pending buzz is cancelled
		assertTrue(AppDriver.waitFor(() -> call(cb -> WebService.getMyBuzz(other, cb)).optJSONArray("results").length() == 0, 5000));
	}

	@Test
	public void chatSendsTextAndPhotoReceivesLiveAndKeepsHistoryThenIsDeleted() throws Exception {
		// Starts with a buzz already made and the app restarted, so the chat opens from a My space
		// row.
		NearbyChatFragment chat = chatWithOther();
		((EditText) chat.getView().findViewById(R.id.edtChatMessage)).setText("hello Bea");
		chat.getView().findViewById(R.id.imvSend).performClick();
		chat.getView().findViewById(R.id.imvCamera).performClick();
		// The camera screen is answered with a saved PNG, which the chat sends on as an image
		// message.
		answerCamera(CameraActivity.class, "photo.png");
		// Text and image reach the socket as two message frames, in the order they were sent.
		assertTrue(AppDriver.waitFor(() -> messages().size() >= 2, 5000));
		assertEquals("hello Bea", messages().get(0).getString("message"));
		assertTrue(messages().get(1).getString("image").endsWith(".png"));

		// A message from the second user must appear in the open chat without reopening it.
		call(cb -> WebService.sendMessage(main, other, new ChatMessage("hi from Bea", new java.util.Date()), me().getUserID(), cb));
		assertTrue(AppDriver.waitFor(() -> shown(chat).contains("hi from Bea"), 5000));
		restart();
		NearbyChatFragment again = openChat(0);
		// After a restart the history holds both sent messages, the image listed by its text, and
		// the received one.
		assertTrue(AppDriver.waitFor(() -> shown(again).containsAll(java.util.Arrays.asList("hello Bea", "Send Image", "hi from Bea")), 5000));

		again.getView().findViewById(R.id.imvBlockOption).performClick();
		AppDriver.idle(300);
		// Delete needs no confirmation, unlike block; the contact must go and the server history
		// must be empty.
		fragment(BlockUserPopupFragment.class).getView().findViewById(R.id.imvPopupDelete).performClick();
		assertTrue(AppDriver.waitFor(() -> com.dalvirel.controller.UserListManager.getInstance().getContactsList().isEmpty(), 5000));
		assertEquals(0, call(cb -> WebService.getMessages(other, me(), 0, cb)).getJSONArray("results").length());
	}

	@Test
	public void gamesAreAnsweredSkippedLikedAndViewed() throws Exception {
		NearbyChatFragment chat = chatWithOther();
		ListView drawer = (ListView) chat.getView().findViewById(R.id.listGames);
		drawer.performItemClick(null, 0, 0); // my game: a photo game
		assertTrue(AppDriver.waitFor(() -> message() != null, 5000));
		JSONObject mine = message().getJSONObject("game_request");
		// The answer is the same request sent back with a file attached, as the second user's app
		// would send it.
		GameRequest theirAnswer = new Gson().fromJson(mine.toString(), GameRequest.class);
		theirAnswer.setAttachFileLocation(file("their.png"));
		call(cb -> WebService.updateGameRequest(main, other, theirAnswer, cb));
		// Waits for the answer row with its like button drawn; the like is tapped, then the media,
		// which opens the answer viewer.
		View answer = rowWith(chat, R.id.imgSmile);
		answer.findViewById(R.id.imgSmile).performClick();
		answer.findViewById(R.id.imgGameMedia1).performClick();
		AppDriver.idle(300);
		assertNotNull(fragment(ViewGameAnswer.class).getView());

		// Games 1 and 2 are answered with a photo and a video through their camera screens, and
		// game 3 is skipped through the confirm dialog.
		for (int game = 1; game <= 3; game++) {
			ChatMessage request = new ChatMessage("play", new java.util.Date());
			request.setGameId(game);
			call(cb -> WebService.sendMessage(main, other, request, me().getUserID(), cb));
			View start = rowWith(chat, game < 3 ? R.id.buttonAddMedia : R.id.buttonSkip);
			// Cleared so that message() returns this game's answer and not an earlier frame.
			frames.clear();
			if (game < 3) {
				start.findViewById(R.id.buttonAddMedia).performClick();
				// For the photo game the app names the file itself in the intent's filename extra;
				// the video answer uses a set name.
				answerCamera(game == 1 ? CameraActivity.class : CameraVideoActivity.class, game == 1 ? null : "answer.mp4");
			} else {
				start.findViewById(R.id.buttonSkip).performClick();
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			assertTrue(AppDriver.waitFor(() -> message() != null, 5000));
			JSONObject played = message().getJSONObject("game_request");
			assertEquals(game == 3, played.getBoolean("is_skipped"));
			if (game < 3)
				assertTrue(played.getString("answer").endsWith(game == 1 ? ".png" : ".mp4"));
		}
		// The like given earlier is on the server in the message history.
		assertTrue(call(cb -> WebService.getMessages(other, me(), 0, cb)).toString().contains("\"is_liked\":true"));
		assertEquals("7", ((TextView) main.findViewById(R.id.tvCredit)).getText().toString()); // a game (1) and a skip (2)
	}

	@Test
	public void revealingAndUnmaskingAboutMeThenBlocking() throws Exception {
		NearbyChatFragment chat = chatWithOther();
		chat.getView().findViewById(R.id.imvBuddyAvatar).performClick();
		AppDriver.idle(300);
		View confirm = fragment(BuzzConfirmFragment.class).getView();
		confirm.findViewById(R.id.llAboutMeMask).performClick();
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.tvAboutMe).getVisibility());
		// The credit count shows 9 after About me is unmasked.
		assertEquals("9", ((TextView) main.findViewById(R.id.tvCredit)).getText().toString());
		confirm.findViewById(R.id.imvRevealButton).performClick();
		assertEquals("Bea", ((TextView) chat.getView().findViewById(R.id.tvBuddyName)).getText().toString());
		// The reveal reaches the server as is_reveal on the second user's buzz.
		assertTrue(AppDriver.waitFor(() -> call(cb -> WebService.getMyBuzz(other, cb)).toString().contains("\"is_reveal\":true"), 5000));

		chat.getView().findViewById(R.id.imvBlockOption).performClick();
		AppDriver.idle(300);
		// Block, unlike delete, asks for confirmation, which the next step accepts.
		fragment(BlockUserPopupFragment.class).getView().findViewById(R.id.imvPopupBlock).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> com.dalvirel.controller.UserListManager.getInstance().getContactsList().isEmpty(), 5000));
		// Once blocked, the phone's ping no longer shows in the second user's nearby results.
		assertFalse(nearbyPings(other).contains("red scarf"));
	}

	@Test
	public void chatOpenedOnTheGameDrawerBeforeTheGamesAreFetchedListsThemWhenTheyCome() {
		start();
		// Games set to null, as before they are fetched, so the drawer starts empty and must fill
		// when the games arrive.
		com.dalvirel.service.P2BService.getInstance().getChatService().setGames(null);
		NearbyChatFragment chat = new NearbyChatFragment(other, main);
		// Opens the chat straight onto the game drawer.
		chat.show(true);
		AppDriver.idle(300);
		ListView drawer = (ListView) chat.getView().findViewById(R.id.listGames);
		assertTrue(AppDriver.waitFor(() -> drawer.getAdapter().getCount() > 0, 5000));
	}

	@Test
	public void networkBackShowsMySpaceListNotItsEmptyText() {
		start();
		// Makes a buzz so My space has a row to show when the network comes back.
		buzz(otherPing).getView().findViewById(R.id.titleKeepBuzzing).performClick();
		row(0);
		NearByModeFragment mode = fragment(NearByModeFragment.class);
		mode.networkCheckHandler.handleMessage(mode.networkCheckHandler.obtainMessage(0)); // the check found no internet
		mode.networkCheckHandler.handleMessage(mode.networkCheckHandler.obtainMessage(1)); // then it is back
		ListView list = (ListView) main.findViewById(R.id.listContact);
		assertEquals(View.GONE, main.findViewById(R.id.layoutNoInternet1).getVisibility());
		// With rows present, neither the no-internet panel nor the list's empty text may show.
		assertEquals(View.GONE, list.getEmptyView().getVisibility());
	}

	@Test
	public void networkCheckEndingAfterTheAppIsLeftChangesNothing() {
		start();
		NearByModeFragment mode = fragment(NearByModeFragment.class);
		// No active network, so the check that onConnectionChanged starts will report no internet.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		mode.onConnectionChanged(); // its answer is on the way
		android.app.Instrumentation phone = AppDriver.instrumentation();
		// The activity is taken down the way the system would, while the check's answer is still
		// pending.
		phone.callActivityOnPause(main);
		phone.callActivityOnStop(main);
		phone.callActivityOnDestroy(main);
		AppDriver.idle(500);
		// The late answer must leave the fragment detached.
		assertFalse(mode.isAdded());
	}

	@Test
	public void mySpacePagesBuzzesWithUnreadMarksAndBadge() throws Exception {
		start();
		main.findViewById(R.id.btnPing).performClick();
		((EditText) main.findViewById(R.id.etFirstClue)).setText("red scarf\n");
		// Waits until the backend has given the phone's ping an id, which the buzzes below need.
		assertTrue(AppDriver.waitFor(() -> ClueManager.getInstance().getMyLastClue().getPingID() > 0, 5000));
		Clue mine = ClueManager.getInstance().getMyLastClue();
		// 21 users each ping and then buzz the phone's ping; all 21 must end up as My space rows.
		for (int i = 0; i < 21; i++) {
			User fan = login("fan" + i, "Fan" + i);
			ping(fan, "fan", "no" + i);
			call(cb -> WebService.buzzAPing(fan, mine, cb));
		}
		Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(main.getPackageName())
				.putExtra("com.parse.Data", "{\"type\":\"BUZZ\",\"user_id\":\"" + other.getUserID() + "\",\"alert\":\"You got buzzed\"}");
		// A buzz push sent as a broadcast to the app's package is what makes the app load the
		// buzzes.
		main.sendBroadcast(push);
		assertTrue(AppDriver.waitFor(() -> com.dalvirel.controller.UserListManager.getInstance().getContactsList().size() == 21, 10000));
		// The red counter shows one unread for each buzz.
		assertEquals("21", ((TextView) main.findViewById(R.id.btnRedNoti)).getText().toString());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.unreadBackground).getVisibility());
		openChat(0);
		// Opening one chat marks that row read, so the counter goes from 21 to 20.
		assertTrue(AppDriver.waitFor(() -> "20".equals(((TextView) main.findViewById(R.id.btnRedNoti)).getText().toString()), 5000));
		Intent badge = null;
		// Keeps the last badge broadcast, which must carry the same 20.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
				badge = i;
		assertEquals(20, badge.getIntExtra("badge_count", -1));
	}

	@Test
	public void creditsAreShownEarnedByAnAdAndSyncedWithTheBackend() throws Exception {
		start();
		TextView credit = (TextView) main.findViewById(R.id.tvCredit);
		assertEquals("10", credit.getText().toString());
		// This right slot is not one of the clue slots; tapping it plays the ad, which adds 10
		// credits, from 10 to 20.
		main.findViewById(R.id.right_clue_layout0).performClick();
		AppDriver.idle(500);
		assertEquals("20", credit.getText().toString());
		restart();
		// After the restart the sync call must bring the earned 20 to the backend.
		backend(BackendService.SERVICE_SYNC_CREDITS);
		assertTrue(AppDriver.waitFor(() -> call(cb -> WebService.getProfile(other, me().getUserID(), cb)).optInt("credits") == 20, 5000));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: the sponsor logos are solid teal and brown
	public void sponsorLogosRotateAtTheConfiguredFrequency() {
		start();
		android.widget.ImageView logo = (android.widget.ImageView) main.findViewById(R.id.logoCompany);
		// Waits until a bitmap with a nonzero centre pixel is shown.
		assertTrue(AppDriver.waitFor(() -> color(logo) != 0, 5000));
		int first = color(logo);
		// A frequency of 10, taken here as minutes: after 9 the logo is unchanged, and after the
		// 10th it changes.
		assertEquals(10, com.dalvirel.controller.LogoManager.getInstance().getLogoUpdateFrequency());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(9));
		AppDriver.idle(500);
		assertEquals(first, color(logo));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
		assertTrue(AppDriver.waitFor(() -> color(logo) != first && color(logo) != 0, 5000));
	}

	/** Runs the BackendService call of this type that the app started, as the system would; the others started before it are dropped. */
	private static void backend(int type) {
		Intent sync;
		// The started-service queue is used up as it is read, so a later call sees only services
		// started after this one.
		while ((sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null && sync.getIntExtra("service_type", 0) != type)
			;
		// The service is built and its intent handled on the test thread, so its work is done when
		// this returns.
		Robolectric.buildIntentService(BackendService.class, sync).create().handleIntent();
	}

	private static int color(android.widget.ImageView view) {
		if (!(view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable))
			return 0;
		android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
		// Centre pixel of the bitmap: the logos are solid colours, so one pixel tells them apart,
		// and 0 means nothing is drawn yet.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** The phone's user signs in (the intro's Facebook button on a first start, else the automatic login) and the main screen connects. */
	private void start() {
		main = AppDriver.signIn(R.id.btnLoginFb);
		// The chat service has masks only once the main screen has connected, which is the sign
		// start waits for.
		assertTrue(AppDriver.waitFor(() -> masks() > 0, 10000));
	}

	private void restart() {
		start();
		// A further second of clock lets the reloaded lists settle after the new start.
		AppDriver.idle(1000);
	}

	private int masks() {
		return com.dalvirel.service.P2BService.getInstance().getChatService().getMasks().size();
	}

	private User me() {
		return com.dalvirel.model.AppSession.getInstance().getUser();
	}

	/** The phone's user has buzzed the other user, and opens their chat from My space after a restart. */
	private NearbyChatFragment chatWithOther() {
		start();
		buzz(otherPing).getView().findViewById(R.id.titleKeepBuzzing).performClick();
		restart();
		return openChat(0);
	}

	private NearbyChatFragment openChat(int position) {
		ListView list = (ListView) main.findViewById(R.id.listContact);
		// Waits for the row first so that the click lands on a drawn child.
		row(position);
		list.performItemClick(list.getChildAt(position), position, 0);
		// Lets the fragment transaction run before the fragment is looked up.
		AppDriver.idle(1000);
		return fragment(NearbyChatFragment.class);
	}

	/** What the camera screen the app opened returns: a picture or video file saved where that screen saves it. */
	private void answerCamera(Class<?> screen, String name) throws Exception {
		// Takes the next activity the app started for a result and checks it is the expected
		// camera screen.
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		String path = file(name != null ? name : started.intent.getStringExtra("filename"));
		// Returns RESULT_OK with the file path in the path extra, as the camera screen does.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("path", path));
		AppDriver.idle(500);
	}

	private String file(String name) throws Exception {
		// The same place the app uses for its images, so the app finds the file there.
		String path = ImageUtils.getCurrentImageLocation(RuntimeEnvironment.getApplication(), name);
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			// A 4 by 4 PNG keeps the file small but still a valid image.
			android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return path;
	}

	private static List<String> shown(NearbyChatFragment chat) {
		List<String> texts = new java.util.ArrayList<>();
		android.widget.Adapter a = ((ListView) chat.getView().findViewById(R.id.lvChatMessage)).getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			texts.add(((ChatMessage) a.getItem(i)).getMessage());
		return texts;
	}

	/** The chat row (as drawn) that holds a view with this id, once it shows. */
	private View rowWith(NearbyChatFragment chat, int id) {
		ListView list = (ListView) chat.getView().findViewById(R.id.lvChatMessage);
		View[] found = new View[1];
		assertTrue(AppDriver.waitFor(() -> {
			// Measuring and laying out at 480 by 4000 makes the list build child views for its
			// rows without a real screen.
			list.measure(0, 0);
			list.layout(0, 0, 480, 4000);
			// Searched from the last row, so the newest matching row is returned; the assignment
			// inside the return stores it for the caller.
			for (int i = list.getChildCount() - 1; i >= 0; i--)
				if (list.getChildAt(i).findViewById(id) != null && list.getChildAt(i).findViewById(id).getVisibility() == View.VISIBLE)
					return (found[0] = list.getChildAt(i)) != null;
			return false;
		}, 5000));
		return found[0];
	}

	/** Pings (so the buzz has a last clue), taps the falling clue and returns the buzz popup. */
	private BuzzActionFragment buzz(Clue clue) {
		// Tapping a clue needs the phone's own ping first, as the toast in the buzz test shows.
		if (ClueManager.getInstance().getMyLastClue() == null) {
			main.findViewById(R.id.btnPing).performClick();
			((EditText) main.findViewById(R.id.etFirstClue)).setText("red scarf\n");
			AppDriver.idle(500);
		}
		// Child 1 of a slot is the part that takes the tap.
		slot(clue.getPingID(), "").getChildAt(1).performClick();
		AppDriver.idle(500);
		return fragment(BuzzActionFragment.class);
	}

	/** The clue slot that shows this ping (with this third word), once it falls. */
	private ViewGroup slot(int pingId, String third) {
		ViewGroup[] found = new ViewGroup[1];
		// Up to 15 s, longer than the other waits, since a clue may wait behind others before it
		// falls.
		assertTrue("ping " + pingId + " falls", AppDriver.waitFor(() -> {
			for (int id : SLOTS) {
				ViewGroup v = (ViewGroup) main.findViewById(id);
				// Matches on both ping id and third word, so an updated ping is told apart from
				// its earlier drawing.
				if (v.getTag() instanceof Clue && ((Clue) v.getTag()).getPingID() == pingId
						&& ((Clue) v.getTag()).getThirdWord().equals(third))
					return (found[0] = v) != null;
			}
			return false;
		}, 15000));
		return found[0];
	}

	/** The clue slot falling with one of these pings, or null. */
	private ViewGroup falling(Clue... pings) {
		// Unlike slot, it does not wait and ignores the third word.
		for (int id : SLOTS)
			for (Clue ping : pings)
				if (main.findViewById(id).getTag() instanceof Clue && ((Clue) main.findViewById(id).getTag()).getPingID() == ping.getPingID())
					return (ViewGroup) main.findViewById(id);
		return null;
	}

	private View row(int position) {
		ListView list = (ListView) main.findViewById(R.id.listContact);
		// Waits until the list has built that row's view.
		assertTrue(AppDriver.waitFor(() -> list.getChildCount() > position, 5000));
		return list.getChildAt(position);
	}

	private <T extends Fragment> T fragment(Class<T> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		// Thrown rather than returning null, so a popup that is not shown fails with its class
		// name.
		throw new AssertionError(type.getSimpleName() + " not shown");
	}

	private static String text(View parent, int idOrIndex) {
		// Values under 100 are taken as a child index and larger ones as view ids; generated
		// resource ids are far above 100, so the two cannot be confused.
		View v = parent instanceof ViewGroup && idOrIndex < 100 ? ((ViewGroup) parent).getChildAt(idOrIndex) : parent.findViewById(idOrIndex);
		return ((TextView) v).getText().toString();
	}

	/** The code's own message: NotiManager's toast text. */
	private static String toast() {
		// A short idle lets a toast posted from a callback show first.
		AppDriver.idle(100);
		Toast t = ShadowToast.getLatestToast();
		return ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	private List<JSONObject> messages() {
		// Frames without a type field are chat messages; typed frames are events such as NEW_PING.
		List<JSONObject> out = new java.util.ArrayList<>();
		for (JSONObject f : frames)
			if (!f.has("type"))
				out.add(f);
		return out;
	}

	private JSONObject message() {
		// The newest message frame, or null while none has arrived.
		return messages().isEmpty() ? null : messages().get(messages().size() - 1);
	}

	/**
	 * Returns the first frame of this type, so an older frame is found until frames is cleared.
	 */
	private JSONObject frame(String type) {
		for (JSONObject f : frames)
			if (type.equals(f.optString("type")))
				return f;
		return null;
	}

	private User login(String who, String name) throws Exception {
		// The request object is kept so the cookie set by the login answer can be read from it.
		WebService.CustomJsonRequest[] r = new WebService.CustomJsonRequest[1];
		// Each user's token carries the run suffix, so logins from different runs do not collide.
		User u = new Gson().fromJson(call(cb -> r[0] = WebService.login("gp_token", "nearby-" + who + "-" + run, cb)).toString(), User.class);
		JSONObject profile = new JSONObject().put("first_name", name);
		// Gives the user a display name, which the reveal check reads back.
		call(cb -> WebService.updateProfile(u, profile, cb));
		// Overwritten by every login; setUp reads it right after logging in the second user.
		cookie = r[0].getCookie();
		return u;
	}

	private Clue ping(User u, String first, String second) throws Exception {
		Clue clue = new Clue(first, second);
		// 0.001 degrees north of this test's place, about 111 m away.
		clue.setLatitude(LAT + 0.001);
		clue.setLongitude(LNG);
		clue.setMaskId(1);
		call(cb -> WebService.sendPing(u, clue, cb));
		return clue;
	}

	private String nearbyPings(User u) {
		Object[] box = new Object[1];
		// Waits for any response, whether or not the call succeeded.
		WebService.getNearbyPings(u, LAT, LNG, (ok, response, error) -> box[0] = response);
		assertTrue(AppDriver.waitFor(() -> box[0] != null, 5000));
		return box[0].toString();
	}

	/** Runs a WebService call for the second user and waits for its successful answer. */
	static JSONObject call(Consumer<WebService.CallBack> call) {
		// box[0] holds the success flag and box[1] the response; the flag is set last, so once it
		// is non-null the response is already stored.
		Object[] box = new Object[2];
		call.accept((ok, response, error) -> {
			box[1] = response;
			box[0] = ok;
		});
		assertTrue(AppDriver.waitFor(() -> box[0] != null, 5000));
		// A failed answer fails the test here instead of returning its response.
		assertEquals(Boolean.TRUE, box[0]);
		return (JSONObject) box[1];
	}
}
