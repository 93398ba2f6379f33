/*
 * Robolectric tests of the nearby-mode singletons ClueManager, CreditsManager and UserListManager,
 * and of two adapters, checked through their public calls and the state they keep in preferences.
 * setUp puts a user with 2 credits in the session and reloads the user list, so every test starts
 * from that balance. tearDown stops ClueManager so that a fall started in one test does not carry
 * into the next. buzz builds a Buzz from JSON with fixed ping texts on each side, so a row can be
 * checked for whose ping it shows.
 */
package com.dalvirel.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvirel.adapter.ContactProfileImageAdapter;
import com.dalvirel.adapter.UserListAdapter;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.Buzz;
import com.dalvirel.model.Clue;
import com.dalvirel.model.User;
import com.google.gson.Gson;
import com.quamedor.flightchat.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rules nearby mode rests on: which clues fall, how credits are spent, how buzzes become My space rows. */
@RunWith(RobolectricTestRunner.class)
public class NearbyRulesTest {
	final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Two credits: the credit test first asks for 3, which is refused, and then spends exactly
		// 2.
		AppSession.getInstance().setUser(new Gson().fromJson("{\"id\":\"1\",\"credits\":2}", User.class));
		UserListManager.getInstance().reload();
	}

	@After
	public void tearDown() {
		ClueManager.getInstance().stop();
	}

	@Test
	public void cluesFallOnlyOnceTheScreenIsReadyAndTheLastOwnClueIsKept() {
		ClueManager clues = ClueManager.getInstance();
		clues.load(ctx);
		clues.setArrayViewGroup(new ViewGroup[] { new RelativeLayout(ctx) });
		// While the screen is not ready an added clue must not start the fall; once ready, the
		// next added clue starts it.
		clues.setReady(false);
		clues.addClue(new Clue("early", "bird"), ctx);
		assertFalse(clues.isStarted());
		clues.setReady(true);
		clues.addClue(new Clue("late", "owl"), ctx);
		assertTrue(clues.isStarted());

		clues.setMyLastClue(new Clue("red scarf", ""));
		clues.setMyLastClue(null);
		assertNull(clues.getMyLastClue());
		// Set again and then reloaded, so the check shows that the kept clue is stored and not
		// only held in memory.
		clues.setMyLastClue(new Clue("red scarf", ""));
		clues.load(ctx);
		assertEquals("red scarf ", clues.getMyLastClue().getThreeWordsString());
	}

	@Test
	public void creditsAreSpentOnlyWhenTheBalanceCoversThemAndEarnedAlways() {
		CreditsManager credits = CreditsManager.getInstance();
		// 3 is more than the balance of 2, so the spend is refused and the balance stays at 2.
		assertFalse(credits.decreaseCredits(3, ctx));
		assertEquals(2, CreditsManager.getCredits(ctx));
		assertTrue(credits.decreaseCredits(2, ctx));
		assertEquals(0, CreditsManager.getCredits(ctx));
		// Earning works even from a balance of 0; reloading the session shows the new 10 was
		// saved.
		assertTrue(credits.increaseCredits(10, ctx, CreditsManager.TRANS_TYPE_VIEW_ADS));
		AppSession.getInstance().load(ctx);
		assertEquals(10, AppSession.getInstance().getUser().getCredits());
	}

	@Test
	public void buzzesBecomeRowsByTheirStatus() {
		UserListManager users = UserListManager.getInstance();
		// Buzz 5 came to me (user 1) from user 2 and is pending, buzz 6 went from me to user 3 and
		// is accepted and revealed, and buzz 7 came from user 4 and is blocked.
		users.updateBuzz(ctx, buzz(5, "2", "1", "pending", false));
		users.updateBuzz(ctx, buzz(6, "1", "3", "accepted", true));
		users.updateBuzz(ctx, buzz(7, "4", "1", "block", false));
		User buzzedMe = users.findUser("2"), revealed = users.findUser("3");
		assertEquals(1, buzzedMe.getState());
		assertFalse(buzzedMe.isAccepted());
		assertTrue(buzzedMe.isUnread());
		// Each row shows the other side's ping: creator_ping for buzz 5, where user 2 created it,
		// and to_ping for buzz 6, where user 3 received it.
		assertEquals("their clue", buzzedMe.getClue());
		assertTrue(revealed.isAccepted() && revealed.isReveal() && !revealed.isUnread());
		assertEquals("my clue", revealed.getClue());
		// The blocked user can still be found with state 3 but is left out of the contacts, so
		// there are two rows.
		assertEquals(2, users.getContactsList().size());
		assertEquals(3, users.findUser("4").getState());

		// Cancels by buzz id and removes that user; reloading must not bring the row back.
		users.cancelBuzz(ctx, "5");
		assertNull(users.findUser("2"));
		users.load(ctx);
		assertEquals(1, users.getContactsList().size());
		assertEquals("3", users.getContactsList().get(0).getUserID());
	}

	@Test
	public void recycledMySpaceRowShowsNoLastMessageOfTheUserBefore() {
		User wrote = new User(), quiet = new User();
		wrote.setLastMessage("see you");
		UserListAdapter adapter = new UserListAdapter(Robolectric.setupActivity(Activity.class), Arrays.asList(wrote, quiet), null);
		// Row 0's view is passed back as convertView for row 1, so the adapter must clear the
		// last-message text when it reuses the view for a user with none.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals("", ((TextView) row.findViewById(R.id.lastMessageTxt)).getText().toString());
	}

	@Test
	public void profilePopupPhotoPagesAreBuiltAgainWhenTheScreenIsRecreated() {
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		ViewPager pager = new ViewPager(c.get());
		pager.setId(R.id.pagerPopupProfile);
		c.get().setContentView(pager);
		ContactProfileImageAdapter adapter = new ContactProfileImageAdapter(c.get(), c.get().getSupportFragmentManager());
		adapter.setImages(new String[] { "", "" });
		pager.setAdapter(adapter);
		// Lets the pager add its page fragments before the activity is recreated.
		shadowOf(Looper.getMainLooper()).idle();
		c.recreate(); // the phone is turned
		// After recreate the fragment manager restores the pages, and the first one must have its
		// image view again.
		assertNotNull(c.get().getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.imgImage));
	}

	private static Buzz buzz(int id, String creator, String to, String status, boolean reveal) {
		return new Gson().fromJson("{\"id\":" + id + ",\"creator\":{\"id\":\"" + creator + "\"},\"to\":{\"id\":\"" + to
				+ "\"},\"status\":\"" + status + "\",\"is_reveal\":" + reveal + ",\"creator_ping\":\"their clue\",\"to_ping\":\"my clue\","
				+ "\"creation_date\":\"2024-05-01 13:45:00\"}", Buzz.class);
	}
}
