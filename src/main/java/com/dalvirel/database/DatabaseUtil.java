/*
 * Puts one DatabaseHelper behind static calls, so callers pass only a Context and the helper is
 * built on first use from the application context. The user calls write the mode onto the user
 * object before saving, while delete and lookup pass the mode on to the helper. updateContact
 * turns a save into an insert or an update, depending on whether a row for that contact ID already
 * exists.
 */
package com.dalvirel.database;

import android.content.Context;

import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Contact;
import com.dalvirel.model.User;

import java.util.List;

/**
 * Static access to the local store through one DatabaseHelper per application. The int argument
 * of the user calls is the mode: 0 here, 1 nearby.
 */
public class DatabaseUtil {

	private static DatabaseHelper helper;
	private static Context helperContext;

	/**
	 * Synchronized, so concurrent first calls build a single helper. A new helper is made only
	 * when none exists or when the application context differs from the one the current helper was
	 * built with.
	 */
	private static synchronized DatabaseHelper getHelper(Context context) {
		Context appContext = context.getApplicationContext();
		if (helper == null || helperContext != appContext) {
			helper = new DatabaseHelper(appContext);
			helperContext = appContext;
		}
		return helper;
	}

	public static List<User> allUsers(Context context) {
		return getHelper(context).allUsers();
	}

	public static void addUser(User user, Context context, int mode) {
		user.setMode(mode);
		getHelper(context).addUser(user);
	}

	public static void updateUser(User user, Context context, int mode) {
		user.setMode(mode);
		getHelper(context).updateUser(user);
	}

	public static void deleteUser(User user, Context context, int mode) {
		getHelper(context).removeUser(user, mode);
	}

	public static User findUserByUserID(Context context, String userID, int mode) {
		return getHelper(context).findUserByUserID(userID, mode);
	}

	public static void deleteBuzz(Context context, String buzzID) {
		getHelper(context).deleteBuzz(buzzID);
	}

	public static void clear(Context context) {
		getHelper(context).clear();
	}

	public static void addMessage(ChatMessage message, Context context) {
		getHelper(context).addMessage(message);
	}

	public static void updateMessage(Context context, ChatMessage message) {
		getHelper(context).updateMessage(message);
	}

	public static List<ChatMessage> loadHistoryMessages(Context context, Contact contact) {
		// The boolean is true only for contacts of type TYPE_GROUP.
		return getHelper(context).loadHistoryMessages(contact.getContactID(), contact.getType() == Contact.TYPE_GROUP);
	}

	public static List<Contact> loadAllContact(Context context) {
		return getHelper(context).getAllContacts();
	}

	/**
	 * Saves the contact, creating its row when no row with its contact ID exists yet. Its detail
	 * is serialized again first, since callers change the detail in place.
	 */
	public static synchronized void updateContact(Context context, Contact contact) {
		DatabaseHelper db = getHelper(context);
		if (contact.getDetail() != null) {
			contact.updateDetail();
		}
		// An _id of 0 means the object carries no local row key. A lookup by contact ID then
		// decides between inserting it and taking over the existing row's key, so saving the same
		// contact twice from fresh objects still updates one row.
		if (contact.get_id() == 0) {
			Contact existing = db.findContactByID(contact.getContactID());
			if (existing == null) {
				db.createContact(contact);
				return;
			}
			contact.set_id(existing.get_id());
		}
		db.updateContact(contact);
	}

	public static void deleteContact(Context context, Contact contact) {
		getHelper(context).deleteContact(contact);
	}
}
