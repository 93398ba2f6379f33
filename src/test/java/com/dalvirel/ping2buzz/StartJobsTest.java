package com.dalvirel.ping2buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvirel.adapter.ContactProfileImageAdapter;
import com.dalvirel.controller.PBSync;
import com.dalvirel.element.RangeBar;
import com.dalvirel.fragment.UserProfilePopupFragment;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.User;
import com.dalvirel.service.P2BService;
import com.dalvirel.service.WebService;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamedor.flightchat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start, sign-in and profile jobs, from the launcher's tap through the app's own screens, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	/**
	 * The Robolectric application, used for preferences, broadcasts, system services and image
	 * paths.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final Utils util = Utils.getInstance();
	/** The age of someone born on 1990-03-05, the birthdate these users give. */
	private static final String AGE = String.valueOf(Period.between(LocalDate.of(1990, 3, 5), LocalDate.now()).getYears());

	/** Launches the app; on a first start it signs in with the stand-in's token on the intro's login page. */
	private MainActivity start(String fbToken, int signInButton) {
		// Both providers' token properties get the same value, so the Facebook and the Google
		// sign-in both use it.
		System.setProperty("flightchat.facebook.token", fbToken);
		System.setProperty("flightchat.google.token", fbToken);
		// On a first start the given button is tapped on the intro's login page; a returning user
		// with is_logged_in kept is signed in by the splash instead.
		MainActivity main = AppDriver.signIn(signInButton);
		AppDriver.services();
		AppDriver.idle(800);
		return main;
	}

	/** A user who set up a profile and a first photo on another phone. */
	private User otherUser(String fbToken, String name) throws Exception {
		// Posting the token to users/me returns that token's user with its uri and API token,
		// which the calls below need.
		User u = new Gson().fromJson(AppDriver.api("POST", "/api/users/me/", null, "{\"fb_token\":\"" + fbToken + "\"}"), User.class);
		// Fills in the fields the profile page shows; dob 1990-03-05 is the birthdate AGE is
		// counted from.
		AppDriver.api("PATCH", u.getUri(), u.getToken(), "{\"first_name\":\"" + name + "\",\"dob\":\"1990-03-05\",\"about\":\"Window seat\",\"relationship_status\":\"Single\"}");
		// Puts a first photo in avatar slot 1, so a later sign-in on this phone has one to fetch.
		WebService.uploadAvatar(u, User.getAvatarName(1), "avatar1", photo("other-" + fbToken + ".jpg"));
		// Reads the user back so the returned object carries the server's fields, avatar URL
		// included.
		return new Gson().fromJson(AppDriver.api("GET", u.getUri(), u.getToken(), null), User.class);
	}

	/**
	 * Writes a blank 8x8 JPEG at quality 75 under the app's image location for the given name and
	 * returns its path, so uploads and camera results have a real file.
	 */
	private String photo(String name) throws Exception {
		String path = ImageUtils.getCurrentImageLocation(app, name);
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 75, out);
		}
		return path;
	}

	private JsonObject me() throws Exception {
		User user = AppSession.getInstance().getUser();
		return AppDriver.api("GET", user.getUri(), user.getToken(), null);
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartSignsInWithFacebookSendsPushTokenAndSyncsProfile() throws Exception {
		// Ann has a profile and a photo before this phone ever signs in, so the values checked
		// below can only come from the first sync.
		otherUser("fb-ann", "Ann");
		MainActivity main = start("fb-ann", R.id.btnLoginFb);

		// Sign-in leaves the logged-in flag, the provider type and the profile JSON in
		// preferences.
		assertTrue(util.getPreferenceBoolean("is_logged_in", app, false));
		assertEquals("fb_token", util.getPreferenceString("social_type", app, ""));
		assertTrue(util.getPreferenceString("profile", app, "").contains("\"first_name\":\"Ann\""));
		// The session id is kept as a cookie value that begins with sessionid=.
		assertTrue(AppSession.getInstance().getSessionId().startsWith("sessionid="));
		// The push token sent at sign-in is logged under this tag, and the first such log must
		// carry the host's device token.
		assertTrue(ShadowLog.getLogsForTag("sendRegistrationIdToBackend").get(0).msg.contains("host-device-token"));
		// The first sync fetched the photo and the profile page shows it with name, age, about and stars.
		assertTrue(new File(ImageUtils.getCurrentImageLocation(app, User.getAvatarName(1))).length() > 0);
		assertEquals("Ann", text(main, R.id.profileName));
		assertEquals(AGE, text(main, R.id.profileAge));
		assertEquals("Window seat", text(main, R.id.profileStatus));
		assertEquals("Single", text(main, R.id.profileRelationship));
		// Four photo pages on the profile; the stars are checked by the resource their drawable
		// was made from, star2 active and star3 not.
		assertEquals(4, ((ViewPager) main.findViewById(R.id.pagerProfile)).getAdapter().getCount());
		assertEquals(R.drawable._star_active_1, shadowOf(((android.widget.ImageView) main.findViewById(R.id.star2)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable._star_not_1, shadowOf(((android.widget.ImageView) main.findViewById(R.id.star3)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void firstStartSignsInWithGoogle() {
		start("gp-bo", R.id.btnGoogleLogin);
		// A Google sign-in stores gp_token as the provider type and keeps the Google token in the
		// session.
		assertEquals("gp_token", util.getPreferenceString("social_type", app, ""));
		assertEquals("gp-bo", AppSession.getInstance().getSocialToken());
		assertTrue(AppSession.getInstance().getUser().getToken().length() > 0);
	}

	@Test
	public void googleSignInTappedAgainAfterAFetchWithNoTokenGetsOne() {
		System.setProperty("flightchat.google.token", ""); // Google Play services hands no token this time
		Activity intro = AppDriver.toLogin();
		// This first tap's token fetch comes back empty, and the idle lets that attempt finish
		// before the token is set.
		intro.findViewById(R.id.btnGoogleLogin).performClick();
		AppDriver.idle(1000);
		System.setProperty("flightchat.google.token", "gp-again");
		intro.findViewById(R.id.btnGoogleLogin).performClick(); // the client is still connected
		// The second tap must fetch again and reach MainActivity with the new token.
		assertTrue(AppDriver.follow(10000) instanceof MainActivity);
		assertEquals("gp-again", AppSession.getInstance().getSocialToken());
	}

	@Test
	public void returningUserIsSignedInBySplashWithCreditsSynced() throws Exception {
		// The first start signs fb-cy in and leaves is_logged_in set, so the second start below is
		// a returning one.
		start("fb-cy", R.id.btnLoginFb);
		User user = AppSession.getInstance().getUser();
		AppDriver.api("PATCH", user.getUri(), user.getToken(), "{\"credits\":3}"); // the server's count went astray

		// On this second start the splash signs the returning user in and syncs the credits.
		Activity main = start("fb-cy", R.id.btnLoginFb);
		assertTrue(main instanceof MainActivity);
		assertEquals(10, me().get("credits").getAsInt()); // the phone's count is the one kept
		// The credit label on the main screen shows the same 10.
		assertEquals("10", text(main, R.id.tvCredits));
	}

	@Test
	public void editedProfileIsPatchedStoredAndShownAfterRestart() throws Exception {
		MainActivity main = start("fb-ed", R.id.btnLoginFb);
		// Tapping the edit area starts EditProfileActivity for a result; its intent is taken here
		// and the screen is built by hand.
		main.findViewById(R.id.llTouchEditArea).performClick();
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		// setup() creates, starts and resumes the editor, so its fields are filled from the stored
		// profile before they are overwritten below.
		ActivityController<EditProfileActivity> c = Robolectric.buildActivity(EditProfileActivity.class, edit).setup();
		EditProfileActivity screen = c.get();
		((EditText) screen.findViewById(R.id.txtEditProfileName)).setText("Cy Moss");
		((EditText) screen.findViewById(R.id.txtEditProfileAboutMe)).setText("Aisle");
		((TextView) screen.findViewById(R.id.txtEditProfileBirthday)).setText("Mar 5, 1990");
		((Spinner) screen.findViewById(R.id.spEditProfileRelationship)).setSelection(1);
		screen.findViewById(R.id.genderMale).performClick(); // both -> women only
		((RangeBar) screen.findViewById(R.id.rangebar)).setThumbIndices(9, 19);
		// The rangebar thumbs at indices 9 and 19 come out as min_age 25 and max_age 35 below, so
		// the index plus 16 gives the age. The back tap ends the editing.
		screen.findViewById(R.id.tvBackToProfile).performClick();
		// The editor goes through its ending before MainActivity gets RESULT_OK, which is the
		// order in which a finished screen returns.
		c.pause().stop().destroy();
		shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
		AppDriver.services();
		// The flag is read with default true, so the wait ends only once the app writes
		// pending_edit_profile as false.
		AppDriver.waitFor(() -> !util.getPreferenceBoolean("pending_edit_profile", app, true), 5000);

		JsonObject server = me();
		// The name Cy Moss is split at the space into a first and a last name, and Mar 5, 1990
		// goes out as 1990-03-05.
		assertEquals("Cy", server.get("first_name").getAsString());
		assertEquals("Moss", server.get("last_name").getAsString());
		assertEquals("Aisle", server.get("about").getAsString());
		assertEquals("1990-03-05", server.get("dob").getAsString());
		// Tapping male while both were chosen leaves women only, which is sent as target_gender 0.
		assertEquals(0, server.get("target_gender").getAsInt());
		assertEquals(25, server.get("min_age").getAsInt());
		assertEquals(35, server.get("max_age").getAsInt());
		// Spinner entry 1 is sent as its text from the relationship array.
		String relationship = app.getResources().getStringArray(R.array.relationship)[1];
		assertEquals(relationship, server.get("relationship_status").getAsString());

		// A restart reads the edited profile back: the name, the age from the birthdate, and the
		// relationship.
		main = start("fb-ed", R.id.btnLoginFb); // restart
		assertEquals("Cy Moss", text(main, R.id.profileName));
		assertEquals(AGE, text(main, R.id.profileAge));
		assertEquals(relationship, text(main, R.id.profileRelationship));
	}

	/** Taps the empty photo slot on the profile page and returns the camera's photo, as CameraActivity does. */
	private void takePhoto(MainActivity main, int slot) throws Exception {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pagerProfile);
		// Pages count from 0, so slot 2 is page 1.
		pager.setCurrentItem(slot - 1, false);
		AppDriver.idle(300);
		// The pager keeps neighbouring pages laid out as well; the page whose left edge equals the
		// scroll offset is the one on screen, and only its image is tapped.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) // the page shown
				pager.getChildAt(i).findViewById(R.id.imvProfileImage).performClick();
		// The tap must start CameraActivity for a result. Instead of running it, the test writes a
		// photo under the filename it asked for and returns that file as the path extra.
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		String path = photo(camera.getStringExtra("filename"));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", path));
	}

	@Test
	public void avatarPhotoIsSavedShownUploadedAndPendingUploadRetriedBySync() throws Exception {
		MainActivity main = start("fb-av", R.id.btnLoginFb);
		takePhoto(main, 2);
		AppDriver.services();
		// With default true, the wait ends only when the slot-2 upload clears its pending flag;
		// the server then holds a media URL for avatar2.
		assertTrue(AppDriver.waitFor(() -> !util.getPreferenceBoolean("pending_upload_avatar2", app, true), 5000));
		assertTrue(me().get("avatar2").getAsString().contains("/media/avatar_"));

		takePhoto(main, 3);
		// The phone was offline: the upload failed and left its pending flag (BackendService.uploadAvatar).
		shadowOf((android.app.Application) app).clearStartedServices();
		util.savePreferenceBoolean("pending_upload_avatar3", app, true);
		PBSync.getInstance().sync(app); // as after a sign-in
		AppDriver.services();
		// The sync must find pending_upload_avatar3 set and upload slot 3.
		assertTrue(AppDriver.waitFor(() -> !util.getPreferenceBoolean("pending_upload_avatar3", app, true), 5000));
		assertTrue(me().get("avatar3").getAsString().contains("/media/avatar_"));
	}

	@Test
	public void otherUsersProfilePopupShowsTheirPhotos() throws Exception {
		User other = otherUser("fb-dee", "Dee");
		MainActivity main = start("fb-po", R.id.btnLoginFb);
		// The popup gets Dee's record as otherUser read it back, photo URL included.
		UserProfilePopupFragment popup = new UserProfilePopupFragment(other, main);
		popup.show();
		// The fragment's view appears only after show() has been handled, so the test waits for
		// it.
		AppDriver.waitFor(() -> popup.getView() != null, 3000);
		AppDriver.idle(1000);

		assertEquals("Dee", ((TextView) popup.getView().findViewById(R.id.profileName)).getText().toString());
		assertEquals(AGE, ((TextView) popup.getView().findViewById(R.id.profileAge)).getText().toString());
		ContactProfileImageAdapter photos = (ContactProfileImageAdapter) ((ViewPager) popup.getView().findViewById(R.id.pagerPopupProfile)).getAdapter();
		// Four photo pages, the first of them Dee's avatar from slot 1.
		assertEquals(4, photos.getCount());
		assertEquals(other.getAvatar(), photos.getImages()[0]);
		popup.getView().findViewById(R.id.imgProfileXClose).performClick();
		AppDriver.idle(300);
		// The close button removes the fragment.
		assertFalse(popup.isAdded());
	}

	@Test
	public void ageOnProfileAndPopupCountsOnlyTheBirthdaysPassed() throws Exception {
		User u = otherUser("fb-ag", "Ag");
		// Born a day short of 30 years ago, so 29 is expected and a plain subtraction of years
		// would give 30; AGE counts full years by the same rule.
		String dob = LocalDate.now().minusYears(30).plusDays(1).toString(); // 30 tomorrow
		AppDriver.api("PATCH", u.getUri(), u.getToken(), "{\"dob\":\"" + dob + "\"}");
		MainActivity main = start("fb-ag", R.id.btnLoginFb);
		assertEquals("29", text(main, R.id.profileAge));
		// The popup for the signed-in user's own record uses the same rule.
		UserProfilePopupFragment popup = new UserProfilePopupFragment(AppSession.getInstance().getUser(), main);
		popup.show();
		AppDriver.waitFor(() -> popup.getView() != null, 3000);
		assertEquals("29", ((TextView) popup.getView().findViewById(R.id.profileAge)).getText().toString());
	}

	@Test
	public void profilePopupOpenWhenTheAppIsLeftAndEnded() throws Exception {
		MainActivity main = start("fb-pe", R.id.btnLoginFb);
		UserProfilePopupFragment popup = new UserProfilePopupFragment(otherUser("fb-pf", "Pf"), main);
		popup.show();
		AppDriver.waitFor(() -> popup.getView() != null, 3000);
		android.app.Instrumentation phone = AppDriver.instrumentation();
		// Pause, save state, stop and destroy come in the order the system uses when the user goes
		// Home and the screen is later ended.
		phone.callActivityOnPause(main);
		phone.callActivityOnSaveInstanceState(main, new android.os.Bundle()); // Home: the state is kept
		phone.callActivityOnStop(main);
		phone.callActivityOnDestroy(main); // then the system ends the screen
		// Once the screen has ended, the popup must no longer be added.
		assertFalse(popup.isAdded());
	}

	@Test
	public void inviteFriendsOpensSmsWithInviteText() {
		MainActivity main = start("fb-in", R.id.btnLoginFb);
		main.findViewById(R.id.layoutInviteSMS).performClick();
		// The invite opens an SMS compose screen with no number and the invite text filled in.
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").startsWith("Hey, I am using Flightchat."));
	}

	@Test
	public void logoutClearsSessionAndNextSignInShowsThatUser() throws Exception {
		otherUser("fb-lo", "Lou"); // with a photo
		// Eve gets a name but no photo, so no old avatar may show after the switch of users.
		User eve = new Gson().fromJson(AppDriver.api("POST", "/api/users/me/", null, "{\"fb_token\":\"fb-eve\"}"), User.class);
		AppDriver.api("PATCH", eve.getUri(), eve.getToken(), "{\"first_name\":\"Eve\"}"); // without photos
		MainActivity main = start("fb-lo", R.id.btnLoginFb);
		File avatar = new File(ImageUtils.getCurrentImageLocation(app, User.getAvatarName(1)));
		// Lou's sync saved avatar slot 1 on the phone.
		assertTrue(avatar.exists());
		main.findViewById(R.id.llTouchEditArea).performClick();
		Activity edit = AppDriver.follow(3000);
		// The log-out button is on the edit screen.
		edit.findViewById(R.id.tvLogout).performClick();

		// The defaults are set opposite to what is expected, so these checks pass only if the keys
		// were written: false for the login flag and an empty string for the profile.
		assertFalse(util.getPreferenceBoolean("is_logged_in", app, true));
		assertEquals("", util.getPreferenceString("profile", app, "x"));
		Activity login = AppDriver.follow(3000);
		assertTrue(login instanceof LoginActivity);
		// Eve's token is set just before the tap on the login page the logout leads to.
		System.setProperty("flightchat.facebook.token", "fb-eve");
		AppDriver.loginPage(login).findViewById(R.id.btnLoginFb).performClick();
		main = (MainActivity) AppDriver.follow(10000);
		AppDriver.idle(1000);
		assertEquals("Eve", text(main, R.id.profileName));
		assertEquals("Eve", AppSession.getInstance().getUser().getFirstName());
		// Lou's avatar file has been deleted, so none of it shows for Eve.
		assertFalse(avatar.exists());
	}

	/** A push as Parse delivers it. */
	private void push(String json) {
		// The intent is limited to the app's package and carries the JSON payload in
		// com.parse.Data.
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", json));
		AppDriver.idle(500);
	}

	@Test
	public void pushesPostNotificationsThatOpenTheConversations() throws Exception {
		MainActivity main = start("fb-pu", R.id.btnLoginFb);
		String from = AppSession.getInstance().getUser().getUserID();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Four pushes from the signed-in user: a BUZZ, one with no type, a MESSAGE and a CANCEL.
		push("{\"type\":\"BUZZ\",\"user_id\":\"" + from + "\",\"alert\":\"window seat 12A\"}");
		push("{\"user_id\":\"" + from + "\",\"alert\":\"coffee\"}");
		push("{\"type\":\"MESSAGE\",\"from\":\"" + from + "\",\"alert\":\"Ann: hello\"}");
		push("{\"type\":\"CANCEL\",\"buzz_id\":\"5\",\"user_id\":\"" + from + "\"}");
		// The buzz notification counts both buzz pushes, the untyped one included, and shows the
		// latest alert.
		Notification buzz = shadowOf(nm).getNotification(NotificationReceiver.BUZZ_NOTIFICATION);
		assertEquals("2 people buzzed you", shadowOf(buzz).getContentTitle());
		assertEquals("coffee", shadowOf(buzz).getContentText());
		Notification message = shadowOf(nm).getNotification(NotificationReceiver.NEW_MESSAGE_NOTIFICATION);
		assertEquals("Ann: hello", shadowOf(message).getContentTitle());

		((ViewPager) main.findViewById(R.id.pagerMain)).setCurrentItem(0, false);
		// Page 0 is set first, so a move to page 1 after the tap can only come from the buzz
		// notification.
		buzz.contentIntent.send();
		Activity opened = AppDriver.follow(3000);
		AppDriver.idle(500);
		assertEquals(1, ((ViewPager) opened.findViewById(R.id.pagerMain)).getCurrentItem());
		// Opening the buzzes clears their notification.
		assertNull(shadowOf(nm).getNotification(NotificationReceiver.BUZZ_NOTIFICATION));
		// A message's tap goes through the splash, which passes the flag on to MainActivity.
		assertTrue(shadowOf(message.contentIntent).getSavedIntent().getBooleanExtra(NotificationReceiver.ONPUSH, false));
	}

	@Test
	public void airplaneModeNotificationOpensHereMode() throws Exception {
		start("fb-ai", R.id.btnLoginFb);
		// The airplane-mode broadcast with state true posts notification id 10.
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		AppDriver.idle(300);
		Notification plane = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
		assertEquals("Stuck on a plane?", shadowOf(plane).getContentTitle());
		plane.contentIntent.send();
		// The tap goes through the splash, which then opens the main screen in Here mode rather
		// than nearby mode.
		assertTrue(AppDriver.follow(3000) instanceof SplashScreenActivity);
		AppDriver.idle(2500);
		Activity main = AppDriver.follow(8000);
		AppDriver.idle(500);
		assertFalse(P2BService.getInstance().isNearbyMode());
		assertTrue(AppDriver.describe(main).contains("HereModeFragment"));
	}

	@Test
	public void modeScreenSwitchesWithTutorialFirstAndPagerMoves() {
		MainActivity main = start("fb-mo", R.id.btnLoginFb);
		// Each switch first shows that mode's tutorial, and closing it completes the switch; here
		// it ends in Here mode.
		main.findViewById(R.id.imvSwitch).performClick();
		AppDriver.idle(300);
		assertTrue(AppDriver.describe(main).contains("ModeTutorialFragment"));
		main.findViewById(R.id.imvModePopupClose).performClick();
		AppDriver.idle(500);
		assertFalse(P2BService.getInstance().isNearbyMode());
		assertTrue(AppDriver.describe(main).contains("HereModeFragment"));

		main.findViewById(R.id.imvSwitch).performClick(); // the tutorial only once per mode; back to nearby
		AppDriver.idle(300);
		assertTrue(AppDriver.describe(main).contains("ModeTutorialFragment"));
		main.findViewById(R.id.imvModePopupClose).performClick();
		AppDriver.idle(500);
		// By the third switch both tutorials have been seen, so it goes straight back to Here
		// mode.
		main.findViewById(R.id.imvSwitch).performClick();
		AppDriver.idle(500);
		assertFalse(AppDriver.describe(main).contains("ModeTutorialFragment"));
		assertFalse(P2BService.getInstance().isNearbyMode());

		// My Space moves the main pager to page 1.
		main.findViewById(R.id.btnMySpace).performClick();
		AppDriver.idle(500);
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pagerMain)).getCurrentItem());
	}

	@Test
	public void facebookSignInWithoutNetworkStaysOnLoginPage() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		Activity intro = AppDriver.toLogin();
		// The network is dropped only after the login page is reached, so only the tap sees no
		// network.
		shadowOf(cm).setActiveNetworkInfo(null);
		intro.findViewById(R.id.btnLoginFb).performClick();
		// No screen follows within 2 seconds, and the user stays signed out.
		assertNull(AppDriver.follow(2000));
		assertFalse(util.getPreferenceBoolean("is_logged_in", app, false));
	}
}
