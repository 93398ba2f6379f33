/*
 * Opens the SQLite database through ORMLite, creates the user, chat message and contact tables
 * when the database is first created, and offers query, insert, update and delete helpers over
 * them. Each DAO is created on first use by its getter and cached in a field, and every helper
 * goes through those getters. Several helpers catch exceptions, log them and return 0 or null.
 * allUsers, addUser, createContact, addMessage, updateMessage and the find lookups let DAO errors
 * propagate. User rows are matched by userID plus mode, by buzzID or by _id.
 */
package com.dalvirel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Contact;
import com.dalvirel.model.User;
import com.dalvirel.util.MyLog;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file
	private static final String DATABASE_NAME = "ping2buzz.db";
	// any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 1;

	/**
	 * Cached DAOs, each filled on the first call to its getter.
	 */
	private RuntimeExceptionDao<User, String> userRuntimeDao = null;
	private RuntimeExceptionDao<ChatMessage, String> messageRuntimeDao = null;
	private RuntimeExceptionDao<Contact, String> contactRuntimeDao = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	public List<User> allUsers() {
		RuntimeExceptionDao<User, String> simpleDaoUser = getUserRuntimeDao();
		return simpleDaoUser.queryForAll();
	}

	/**
	 * Inserts the row, and if the user's id is still 0 afterwards, sets it to the value create
	 * returned, which is also the method's result.
	 */
	public int addUser(User dbUser) {
		RuntimeExceptionDao<User, String> simpleDaoUser = getUserRuntimeDao();
		int addedID = simpleDaoUser.create(dbUser);
		if(dbUser.getId() == 0) {
			dbUser.setId(addedID);
		}
		return addedID;
	}

	/**
	 * Update failures are logged and reported as 0 rows changed.
	 */
	public int updateUser(User user) {
		try {
			RuntimeExceptionDao<User, String> simpleDaoUser = getUserRuntimeDao();
			return simpleDaoUser.update(user);
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.p(e);
		}
		return 0;
	}

	/**
	 * Deletes by the primary _id column and returns the number of rows deleted, or 0 on failure.
	 */
	public int removeUser(int id) {
		try {
			RuntimeExceptionDao<User, String> simpleDaoUser = getUserRuntimeDao();
			DeleteBuilder<User, String> deleteBuilder = simpleDaoUser.deleteBuilder();
			deleteBuilder.where().eq("_id", id);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
			MyLog.p(e);
		}
		return 0;
	}

	/**
	 * The stored row is found by userID and mode rather than by the passed object's id. Returns 0
	 * when no row matches.
	 */
	public int removeUser(User user,int mode) {
		try {
			
			RuntimeExceptionDao<User, String> simpleDaoUser = getUserRuntimeDao();
			User exister = findUserByUserID(user.getUserID(),mode);
			if(exister != null) {
				DeleteBuilder<User, String> deleteBuilder = simpleDaoUser.deleteBuilder();
				deleteBuilder.where().eq("_id", exister.getId());
				return deleteBuilder.delete();
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			MyLog.p(e);
		}
		return 0;
	}

	public int addMessage(ChatMessage dbMessage) {
		// Every new message is stored with sync false, whatever the caller had set.
		dbMessage.setSync(false);
		RuntimeExceptionDao<ChatMessage, String> simpleDaoMessage = getMessageRuntimeDao();
		return simpleDaoMessage.create(dbMessage);
	}


	public RuntimeExceptionDao<User, String> getUserRuntimeDao() {
		if (userRuntimeDao == null) {
			userRuntimeDao = getRuntimeExceptionDao(User.class);
		}
		return userRuntimeDao;
	}

	public RuntimeExceptionDao<Contact, String> getContactRuntimeDao() {
		if (contactRuntimeDao == null) {
			contactRuntimeDao = getRuntimeExceptionDao(Contact.class);
		}
		return contactRuntimeDao;
	}



	public RuntimeExceptionDao<ChatMessage, String> getMessageRuntimeDao() {
		if (messageRuntimeDao == null) {
			messageRuntimeDao = getRuntimeExceptionDao(ChatMessage.class);
		}
		return messageRuntimeDao;
	}

	/**
	 * Close the database connections and clear the cached user and message DAOs.
	 */
	@Override
	public void close() {
		// The contact DAO stays cached, so getContactRuntimeDao returns the same instance
		// afterwards.
		super.close();
		userRuntimeDao = null;
		messageRuntimeDao = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			MyLog.e("DATABASE_HELPER", "onCreate");
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, ChatMessage.class);
			TableUtils.createTable(connectionSource, Contact.class);
		} catch (SQLException e) {
			MyLog.e(DatabaseHelper.class.getName(), "Can't create database");
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		
	}

	/**
	 * Deletes every user row whose buzzID column equals the given value and returns the count, or
	 * 0 on failure.
	 */
	public int deleteBuzz(String buzzID) {
		try {
			RuntimeExceptionDao<User, String> simpleDaoUser = getUserRuntimeDao();
			DeleteBuilder<User, String> deleteBuilder = simpleDaoUser.deleteBuilder();
			deleteBuilder.where().eq("buzzID", buzzID);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
			MyLog.p(e);
		}
		return 0;
	}

	/**
	 * Returns the first row when several share the buzz ID, or null when none match.
	 */
	public User findUserByBuzzID(String buzzID) {
		List<User> user = getUserRuntimeDao().queryForEq("buzzID", buzzID);
		if(user.size() > 0) {
			return user.get(0);
		}
		return null;
	}




	/**
	 * Deletes all user rows; message and contact rows are left in place.
	 */
	public void clear() {
		try {
			RuntimeExceptionDao<User, String> simpleDaoUser = getUserRuntimeDao();
			DeleteBuilder<User, String> deleteBuilder = simpleDaoUser.deleteBuilder();			
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
			MyLog.p(e);
		}
	}


	/**
	 * Looks the contact up by its detailID column and returns the first match or null.
	 */
	public Contact findContactByID(String id) {
		List<Contact> contacts = getContactRuntimeDao().queryForEq("detailID", id);
		if(contacts.size() > 0) {
			return contacts.get(0);
		}
		return null;
	}


	/**
	 * Same pattern as addUser: an unset _id of 0 takes the value that create returned.
	 */
	public int createContact(Contact contact) {
		RuntimeExceptionDao<Contact, String> simpleDaoContact = getContactRuntimeDao();
		int addedID = simpleDaoContact.create(contact);
		if(contact.get_id() == 0) {
			contact.set_id(addedID);
		}
		return addedID;
	}


	public int updateContact(Contact contact) {
		try {
			RuntimeExceptionDao<Contact, String> simpleDaoContact = getContactRuntimeDao();
			return simpleDaoContact.update(contact);
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.p(e);
		}
		return 0;
	}


	/**
	 * Returns null rather than an empty list when the query throws.
	 */
	public List<Contact> getAllContacts() {
		try {
			RuntimeExceptionDao<Contact, String> simpleDaoContact = getContactRuntimeDao();
			return simpleDaoContact.queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Group chats match on toContact alone. One-to-one chats match the rows between the session
	 * user and the contact, either way.
	 */
	public List<ChatMessage> loadHistoryMessages(String contactID,boolean isGroup) {
		try {
			RuntimeExceptionDao<ChatMessage, String> simpleDaoMessage = getMessageRuntimeDao();
			if(isGroup) {
				return simpleDaoMessage.queryForEq("toContact", contactID);
			} else {
				QueryBuilder<ChatMessage, String> qb = simpleDaoMessage.queryBuilder();
				Where<ChatMessage, String> where = qb.where();
				// Each where.eq call adds a clause, and the nested and/or calls combine them into
				// (toContact = contact and sender = me) or (toContact = me and sender = contact).
				String me = AppSession.getInstance().getUser().getUserID();
				where.or(where.and(where.eq("toContact", contactID), where.eq("senderId", me)), where.and(where.eq("toContact", me), where.eq("senderId", contactID)));
				PreparedQuery<ChatMessage> pq = qb.prepare();
				return simpleDaoMessage.query(pq);
			}
			
		} catch (Exception e) {
		}
		// Any failure, including a missing session user, is swallowed and reported as null.
		return null;
	}


	/**
	 * Matches on both userID and mode, so one user ID can have a separate row per mode. Returns
	 * the first row or null.
	 */
	public User findUserByUserID(String userID,int mode) {		
		RuntimeExceptionDao<User, String> simpleDaoUser = getUserRuntimeDao();
		
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("userID", userID);
		hm.put("mode", mode);
		
		List<User> user = simpleDaoUser.queryForFieldValues(hm);
		if(user.size() > 0) {
			return user.get(0);
		}
		return null;
	}


	public void updateMessage(ChatMessage msg) {
		RuntimeExceptionDao<ChatMessage, String> simpleDaoMessage = getMessageRuntimeDao();
		simpleDaoMessage.update(msg);
	}


	public void deleteContact(Contact contact) {
		try {
			RuntimeExceptionDao<Contact, String> simpleDaoContact = getContactRuntimeDao();
			simpleDaoContact.delete(contact);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Loads every message and filters in Java, ignoring case. It deletes messages addressed to the
	 * contact's ID and messages the contact sent to the session user. A null toContact or senderId
	 * throws into the empty catch, which ends the loop with later messages left in place.
	 */
	public void deleteMessageFromContact(Contact contact) {
		try {
			RuntimeExceptionDao<ChatMessage, String> simpleDaoMessage = getMessageRuntimeDao();
			QueryBuilder<ChatMessage, String> qb = simpleDaoMessage.queryBuilder();
			List<ChatMessage> msgs = qb.query();
			for (ChatMessage msg : msgs) {
				boolean isDelete = false;
				if(msg.getToContact().equalsIgnoreCase(contact.getContactID())) {
					isDelete = true;
				}
				
				if(msg.getSenderId().equalsIgnoreCase(contact.getContactID()) && msg.getToContact().equalsIgnoreCase(AppSession.getInstance().getUser().getUserID())) {
					isDelete = true;
				}
				if(isDelete) {
					simpleDaoMessage.delete(msg);
				}
			}
			
		} catch (Exception e) {
		}		
	}
	
	/**
	 * Deletes every message whose time plus seven days is earlier than now. Adding to DAY_OF_WEEK
	 * advances the date by whole days. For example, a message from noon on the 1st is removed once
	 * now passes noon on the 8th. This applies to messages for every contact and group.
	 */
	public void deleteAirModeMessage() {
		try {
			RuntimeExceptionDao<ChatMessage, String> simpleDaoMessage = getMessageRuntimeDao();
			QueryBuilder<ChatMessage, String> qb = simpleDaoMessage.queryBuilder();
			List<ChatMessage> msgs = qb.query();
			// Now is read once, so every message is compared against the same instant.
			long now = Calendar.getInstance().getTimeInMillis();
			for (ChatMessage msg : msgs) {				
				Calendar cal = Calendar.getInstance();
				cal.setTime(msg.getTime());
				cal.add(Calendar.DAY_OF_WEEK, 7);
				if(cal.getTimeInMillis() < now) {
					simpleDaoMessage.delete(msg);
				}
			}
			
			
		} catch (Exception e) {
		}		
	}


	
}
