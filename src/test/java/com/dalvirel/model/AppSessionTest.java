package com.dalvirel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The signed-in user survives a restart: saved by saveSession as LoginManager does with the login
 * answer, and read back by load once the in-memory session is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {

    @Test
    public void loggedInUserLoadsBackAfterRestart() {
        Context context = RuntimeEnvironment.getApplication();
        // Login answer as LoginManager parses it; the server may send the id as a number.
        String login = "{\"id\":12,\"token\":\"t0k\",\"uri\":\"/api/users/12/\",\"first_name\":\"Ann\","
                + "\"last_name\":\"Lee\",\"gender\":0,\"target_gender\":1,\"credits\":7,\"avatar1\":\"http://127.0.0.1/a1.jpg\"}";
        // The id arrives as the number 12 but getUserID reads back as the string "12".
        User user = new Gson().fromJson(login, User.class);
        AppSession.getInstance().setUser(user);
        AppSession.getInstance().setSocial(AppSession.SOCIAL.GOOGLE);
        AppSession.getInstance().setSocialToken("gp");
        // A profile edit and a photo waiting for upload, saved as EditProfileActivity/ProfileFragment do.
        user.setName("Ann Marie Lee");
        user.setAvatarLocationPath(2, "/tmp/avatar2.jpg");
        // Saved after the edits, so the stored copy must carry the new name and the pending photo
        // path, not just the login answer.
        AppSession.getInstance().saveSession(context);

        // A new process starts with no user in memory.
        AppSession.getInstance().setUser(null);
        AppSession.getInstance().setSocial(null);
        AppSession.getInstance().load(context);

        User loaded = AppSession.getInstance().getUser();
        assertEquals("12", loaded.getUserID());
        assertEquals("t0k", loaded.getToken());
        assertEquals("/api/users/12/", loaded.getUri());
        assertEquals("Ann", loaded.getFirstName());
        // setName("Ann Marie Lee") splits at the first space: first name "Ann", last name "Marie
        // Lee".
        assertEquals("Marie Lee", loaded.getLastName());
        assertEquals("Ann Marie Lee", loaded.getName());
        assertEquals(1, loaded.getTargetGender());
        assertEquals(7, loaded.getCredits());
        assertEquals("http://127.0.0.1/a1.jpg", loaded.getAvatar());
        assertEquals("/tmp/avatar2.jpg", loaded.getAvatarLocationPath(2));
        // Avatar slots are kept apart: only slot 2 was set, so slot 1 stays null after the round
        // trip.
        assertNull(loaded.getAvatarLocationPath(1));
        assertEquals(AppSession.SOCIAL.GOOGLE, AppSession.getInstance().getSocial());
        assertEquals("gp", AppSession.getInstance().getSocialToken());
    }
}
