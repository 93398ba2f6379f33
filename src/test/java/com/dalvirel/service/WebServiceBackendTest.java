/*
 * Calls the app's WebService against the backend its settings name, logging users in and checking
 * what the server sends back. Each call reports through a CallBack of (ok, response, error). call
 * and await keep the answer in a two-slot box and idle the main looper every 10 ms until the flag
 * arrives, then require success. The last test runs NearbyChatService without a screen. It checks
 * that a count answered after disconnect leaves no discovery runnable scheduled.
 */
package com.dalvirel.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Clue;
import com.dalvirel.model.User;
import com.google.gson.Gson;

import java.util.Date;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's WebService against the backend stand-in (stubs/standin/backend), where the settings point it. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceBackendTest {

    @Before
    public void setUp() {
        // Runs before every test because each helper calls static WebService methods.
        WebService.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loginWithTheSameTokenGivesTheSameUser() throws Exception {
        // A one-slot array lets the lambda keep the request object for the cookie check below.
        WebService.CustomJsonRequest[] request = new WebService.CustomJsonRequest[1];
        User first = login("fb_token", "fb-same-token");
        User again = parse(call(cb -> request[0] = WebService.login("fb_token", "fb-same-token", cb)));
        User other = login("fb_token", "fb-other-token");

        assertEquals(first.getUserID(), again.getUserID());
        assertEquals(first.getToken(), again.getToken());
        assertNotEquals(first.getUserID(), other.getUserID());
        // The request keeps the session cookie from the server's answer.
        assertTrue(request[0].getCookie().startsWith("sessionid="));
    }

    @Test
    public void aPingIsListedForUsersNearItAndNotForOnesFarAway() throws Exception {
        User sender = login("gp_token", "ping-sender");
        User near = login("gp_token", "ping-near");
        User far = login("gp_token", "ping-far");
        Clue clue = new Clue("red scarf", "");
        clue.setLatitude(48.8566);
        clue.setLongitude(2.3522);
        clue.setMaskId(1);
        call(cb -> WebService.sendPing(sender, clue, cb));
        // sendPing fills the clue's ping id from the server's answer; 0 would mean it was never
        // set.
        assertNotEquals(0, clue.getPingID());

        // Ids are wrapped in commas so one id can't match inside another, e.g. ",1," is not found
        // in ",12,".
        assertTrue(pingIds(near, 48.8600, 2.3600).contains("," + clue.getPingID() + ","));
        assertFalse(pingIds(far, 40.7128, -74.0060).contains("," + clue.getPingID() + ","));
    }

    @Test
    public void aMessagePostedToAUserIsInThatUsersHistory() throws Exception {
        User sender = login("fb_token", "chat-sender");
        User receiver = login("fb_token", "chat-receiver");
        ChatMessage message = new ChatMessage("Hello from seat 12A", new Date());
        // The answer to the post holds the new message's id, compared with the history entry
        // below.
        JSONObject sent = call(cb -> WebService.sendMessage(RuntimeEnvironment.getApplication(), sender, message, receiver.getUserID(), cb));

        JSONObject history = call(cb -> WebService.getMessages(receiver, sender, 0, cb));
        // Entry 0 of results is taken as the newest message in the receiver's history with the
        // sender.
        ChatMessage latest = new Gson().fromJson(history.getJSONArray("results").getString(0), ChatMessage.class);
        assertEquals("Hello from seat 12A", latest.getMessage());
        assertEquals(sender.getUserID(), latest.getSender().getUserID());
        assertEquals(sent.getInt("id"), latest.getId());
    }

    @Test
    public void anOnlineCountAnsweredAfterDisconnectStartsNoMorePolling() throws Exception {
        AppSession.getInstance().setUser(login("fb_token", "online-poll"));
        NearbyChatService nearby = new NearbyChatService();
        nearby.mContext = RuntimeEnvironment.getApplication();
        nearby.lat = 48.8566;
        nearby.lng = 2.3522;
        // Fields are set directly, as if the service were already connected at that place.
        nearby.isConnect = true;
        nearby.getTotalConnections(); // asks the backend for the count online
        // Disconnecting right after the request means the count's answer arrives after disconnect.
        nearby.disconnect(nearby.mContext);
        for (int i = 0; i < 500 && !counted(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(counted());
        // Passes when no discovery runnable exists or the handler holds none pending.
        assertFalse(nearby.discoverRunnable != null && nearby.discoverHandler.hasCallbacks(nearby.discoverRunnable));
    }

    /**
     * A broadcast with the backend action shows that the count's answer has been handled.
     */
    private static boolean counted() {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.dalvirel.ping2buzz.backend".equals(sent.getAction()))
                return true;
        return false;
    }

    private User login(String type, String socialToken) throws Exception {
        return parse(call(cb -> WebService.login(type, socialToken, cb)));
    }

    private static User parse(JSONObject json) {
        return new Gson().fromJson(json.toString(), User.class);
    }

    /** The ids of the pings the server lists for the user at that place, as ",1,5,". */
    private String pingIds(User user, double lat, double lng) throws Exception {
        Object[] box = new Object[2];
        // This call answers with a JSONArray rather than the JSONObject that call() returns, so it
        // fills its own box.
        WebService.getNearbyPings(user, lat, lng, (ok, response, error) -> {
            box[1] = response;
            // ok is stored last because await stops on box[0]; the response is already in place by
            // then.
            box[0] = ok;
        });
        JSONArray pings = (JSONArray) await(box);
        StringBuilder ids = new StringBuilder(",");
        for (int i = 0; i < pings.length(); i++)
            ids.append(pings.getJSONObject(i).getInt("id")).append(",");
        return ids.toString();
    }

    /** Runs a WebService call and waits (idling the paused main looper) for its successful answer. */
    private static JSONObject call(Consumer<WebService.CallBack> call) throws Exception {
        Object[] box = new Object[2];
        call.accept((ok, response, error) -> {
            box[1] = response;
            box[0] = ok;
        });
        return (JSONObject) await(box);
    }

    private static Object await(Object[] box) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep each, about five seconds.
        for (int i = 0; i < 500 && box[0] == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A failed call, or one that never answered, fails the test here.
        assertEquals(Boolean.TRUE, box[0]);
        assertNotNull(box[1]);
        return box[1];
    }
}
