/*
 * Robolectric tests that write through DatabaseUtil and read back what the chat screens load. The
 * first test saves a contact, changes its user after setDetail, adds a message and saves the
 * contact again. It then expects one contact with the changed user and one history message from
 * the session user. The second test saves two Contact objects for the same user and expects a
 * single row that holds the later last message.
 */
package com.dalvirel.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Contact;
import com.dalvirel.model.User;
import com.google.gson.Gson;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local store as the here-mode chat screens use it: a contact saved with updateContact and a
 * message saved with addMessage come back through loadAllContact and loadHistoryMessages.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilTest {

    private final Gson gson = new Gson();

    @Test
    public void contactAndMessageComeBack() {
        Context context = RuntimeEnvironment.getApplication();
        User me = gson.fromJson("{\"id\":\"me\",\"first_name\":\"Ann\"}", User.class);
        AppSession.getInstance().setUser(me);
        User peer = gson.fromJson("{\"id\":\"peer\",\"first_name\":\"Bob\"}", User.class);

        // A new contact, its user changed in place after setDetail (as HereChatService does).
        Contact contact = new Contact();
        contact.setDetail(peer);
        contact.setType(Contact.TYPE_USER);
        // Changed after setDetail, so the saved contact must reflect the user as it is at save
        // time.
        peer.setAccepted(true);
        DatabaseUtil.updateContact(context, contact);

        // ChatFragment.sendMessage
        ChatMessage message = new ChatMessage("hello", new Date());
        message.setSender(me);
        // The message is tied to the contact by the contact's id, which is the key that
        // loadHistoryMessages later reads by.
        message.setToContact(contact.getContactID());
        DatabaseUtil.addMessage(message, context);
        DatabaseUtil.updateContact(context, contact);

        List<Contact> contacts = DatabaseUtil.loadAllContact(context);
        assertEquals(1, contacts.size());
        Contact loaded = contacts.get(0);
        User loadedPeer = (User) loaded.getDetail();
        assertEquals("Bob", loadedPeer.getName());
        assertTrue(loadedPeer.isAccepted());

        List<ChatMessage> history = DatabaseUtil.loadHistoryMessages(context, loaded);
        assertEquals(1, history.size());
        assertEquals("hello", history.get(0).getMessage());
        assertEquals("me", history.get(0).getSenderId());
    }

    @Test
    public void newContactForKnownUserUpdatesItsRow() {
        Context context = RuntimeEnvironment.getApplication();
        User peer = gson.fromJson("{\"id\":\"peer\",\"first_name\":\"Bob\"}", User.class);
        Contact first = new Contact();
        first.setDetail(peer);
        DatabaseUtil.updateContact(context, first);

        Contact again = new Contact();
        again.setDetail(peer);
        again.setLastMessage("later");
        // A second Contact object for a user already saved must update that row rather than add
        // another.
        DatabaseUtil.updateContact(context, again);

        List<Contact> contacts = DatabaseUtil.loadAllContact(context);
        assertEquals(1, contacts.size());
        assertEquals("later", contacts.get(0).getLastMessage());
    }
}
