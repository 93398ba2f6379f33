/*
 * Robolectric tests of sign-in and push handling, run on the app's real singletons and
 * preferences. signIn drives LoginManager's Facebook path on a bare activity and blocks until its
 * callback fills finished. The login tests then read finished[0] for success and AppSession for
 * the stored user. push hands JSON straight to NotificationReceiver, and the notification test
 * reads the result back from notification ids 1 and 2.
 */
package com.dalvirel.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalvirel.model.AppSession;
import com.dalvirel.model.User;
import com.dalvirel.ping2buzz.AppDriver;
import com.dalvirel.ping2buzz.NotificationReceiver;
import com.dalvirel.service.BackendService;
import com.dalvirel.util.Utils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules sign-in rests on: the stored social type, the handling of the login answer, the notification counts. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Utils util = Utils.getInstance();
	/**
	 * Null until the login callback runs, then a one-element array with its success flag, so a
	 * null check tells a pending answer from a false one.
	 */
	private boolean[] finished;

	/** Signs in with Facebook through LoginManager, as the intro's button does, and waits for its answer. */
	private void signIn(String fbToken) {
		// Set before the login starts; each test passes its own token value.
		System.setProperty("flightchat.facebook.token", fbToken);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoginManager.getManager().onCreate(activity, null);
		// Cleared before the call so that an answer left from an earlier sign-in cannot end the
		// wait at once.
		finished = null;
		LoginManager.getManager().loginFacebook(ok -> finished = new boolean[] { ok });
		// Waits up to 5000 ms; on a timeout finished stays null and the test's finished[0] fails.
		AppDriver.waitFor(() -> finished != null, 5000);
	}

	@Test
	public void socialTypeIsStoredAndAnEmptyOneKeepsTheLast() {
		AppSession session = AppSession.getInstance();
		session.setSocial(AppSession.SOCIAL.FACEBOOK);
		session.saveSession(app);
		assertEquals("fb_token", util.getPreferenceString("social_type", app, ""));
		session.setSocial(AppSession.SOCIAL.GOOGLE);
		// load replaces GOOGLE in memory with the stored FACEBOOK, so after load the preference,
		// not memory, decides.
		session.load(app);
		assertSame(AppSession.SOCIAL.FACEBOOK, session.getSocial());

		session.clear(app); // logout blanks the stored type; the one in memory stays
		session.load(app);
		assertSame(AppSession.SOCIAL.FACEBOOK, session.getSocial());
	}

	@Test
	public void loginAnswerWithoutTargetGenderMeansBoth() throws Exception {
		User server = new Gson().fromJson(AppDriver.api("POST", "/api/users/me/", null, "{\"fb_token\":\"fb-tg\"}"), User.class);
		// The server's target gender is cleared, which is the case under test: the app is expected
		// to turn a missing value into 2.
		AppDriver.api("PATCH", server.getUri(), server.getToken(), "{\"target_gender\":null}");

		AppSession.getInstance().setUser(null);
		signIn("fb-tg");
		assertEquals(true, finished[0]);
		assertEquals(2, AppSession.getInstance().getUser().getTargetGender());
		assertEquals(server.getToken(), AppSession.getInstance().getUser().getToken());
	}

	@Test
	public void userInMemoryIsKeptAndItsPendingEditResent() {
		User mine = new Gson().fromJson("{\"id\":\"99\",\"first_name\":\"Local\",\"token\":\"t\",\"uri\":\"/api/users/99/\"}", User.class);
		AppSession.getInstance().setUser(mine);
		// An edit left pending before sign-in; the test expects the login to start BackendService
		// with the edit-profile type.
		util.savePreferenceBoolean("pending_edit_profile", app, true);
		signIn("fb-mem");

		assertEquals(true, finished[0]);
		assertSame(mine, AppSession.getInstance().getUser());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BackendService.class.getName(), service.getComponent().getClassName());
		assertEquals(BackendService.SERVICE_EDIT_PROFILE, service.getIntExtra(BackendService.SERVICE_TYPE, -1));
	}

	private void push(String json) {
		// Uses the same action and data extra as a push broadcast, so the receiver reads the JSON
		// as it would from a real push.
		new NotificationReceiver().onReceive(app, new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", json));
	}

	@Test
	public void notificationCountsTitleMessagesAndSharedBuzzReveal() {
		AppSession.getInstance().setUser(new Gson().fromJson("{\"id\":\"8\",\"token\":\"t\"}", User.class));
		AppSession.getInstance().saveSession(app); // signed in: a buzz reloads the session
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push("{\"type\":\"MESSAGE\",\"from\":\"7\",\"alert\":\"Bo: hi\"}");
		// Notification 1 holds messages: the first shows its alert as the title, and the second
		// turns the title into a count of 2.
		assertEquals("Bo: hi", shadowOf(shadowOf(nm).getNotification(1)).getContentTitle());
		push("{\"type\":\"MESSAGE\",\"from\":\"7\",\"alert\":\"Bo: there?\"}");
		assertEquals("You have 2 new messages", shadowOf(shadowOf(nm).getNotification(1)).getContentTitle());

		// In the background (no screen started) a reveal posts on the buzz notification and counts with the buzzes.
		push("{\"type\":\"REVEAL\",\"buzz_id\":\"3\",\"user_id\":\"7\",\"alert\":\"Bo revealed\"}");
		// Notification 2 gathers buzzes; the reveal counts as the first, so the next buzz makes
		// the count 2 and its alert becomes the text.
		assertEquals("A person buzzed you", shadowOf(shadowOf(nm).getNotification(2)).getContentTitle());
		push("{\"type\":\"BUZZ\",\"user_id\":\"7\",\"alert\":\"blue scarf\"}");
		assertEquals("2 people buzzed you", shadowOf(shadowOf(nm).getNotification(2)).getContentTitle());
		assertEquals("blue scarf", shadowOf(shadowOf(nm).getNotification(2)).getContentText());

		push("{\"type\":\"CANCEL\",\"buzz_id\":\"3\",\"user_id\":\"7\"}"); // no notification of its own
		assertNull(shadowOf(nm).getNotification(3));
	}
}
