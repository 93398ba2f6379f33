/*
 * Keeps a process-wide, in-memory cache of users read from storage, split into a map keyed by user
 * ID and an ordered contacts list for display. Each change goes through DatabaseUtil and then
 * notifies registered listeners. load rebuilds both collections from the database. The mutators,
 * such as updateBuzz, reveal, remove, blockUser and cancelBuzz, edit cached User objects, persist
 * them and call notifyDatasetChanged so observers can refresh. The map can hold users that the
 * list leaves out, such as blocked users or users who buzzed without sending a message yet.
 */
package com.dalvirel.controller;

import android.content.Context;

import com.dalvirel.database.DatabaseUtil;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.Buzz;
import com.dalvirel.model.User;
import com.dalvirel.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserListManager {
	
	/**
	 * Created lazily on the first getInstance call, then reused for the life of the process.
	 */
	private static UserListManager userListManager = null;
	/**
	 * Users shown as contacts. After load it holds the same User instances as userMap, so contains
	 * and remove calls on both collections line up.
	 */
	private ArrayList<User> contactsList = new ArrayList<User>();
	/**
	 * Every loaded user that is not deleted and has a mode other than 0, keyed by getUserID,
	 * including users filtered out of contactsList.
	 */
	private HashMap<String, User> userMap = new HashMap<String, User>();
	/**
	 * Set from outside through setTotalConnection; nothing in this class derives it.
	 */
	int totalConnect = 0;
	
	
	List<OnUserDataChangedListener> listeners = new ArrayList<OnUserDataChangedListener>();
	
	
	private UserListManager() {
		
	}
	
	public static UserListManager getInstance() {
		if(userListManager == null) {
			userListManager = new UserListManager();
		}
		return userListManager;
	}
	
	/**
	 * Replaces both collections with rows from DatabaseUtil.allUsers, and a null result leaves the
	 * cache empty. Deleted rows and rows with mode 0 are skipped entirely. Blocked users go only
	 * into userMap, as do users who buzzed you but have a null or empty last message. Each listed
	 * user has its sync value reset to -1. No listener is notified.
	 */
	public void load(Context mContext) {
		List<User> onlineUser = DatabaseUtil.allUsers(mContext);
		if(onlineUser == null) {
			onlineUser = new ArrayList<User>();
		}
		userMap.clear();
		contactsList.clear();
		for (User user : onlineUser) {
			if(user.isDeleted() || user.getMode()== 0) {
				continue;
			}
			
			userMap.put(user.getUserID(), user);
			if(user.isBlocked()) {
				// user is blocked
			} else {
				if(user.buzzedYou() && (user.getLastMessage()==null || user.getLastMessage().length()==0)) {
					// buzzed by someone, but no message yet: not shown in contacts
				} else {
					contactsList.add(user);
					user.setSync(-1);
				}
			}
			
		}
	}

	/**
	 * Returns the live field rather than a copy, so callers see later changes and any edits they
	 * make change the cache.
	 */
	public ArrayList<User> getContactsList() {
		return contactsList;
	}
	
	public void destroy() {
		contactsList.clear();
		userMap.clear();
	}
	
	
	/**
	 * Marks the user with state 1 and not accepted, records the sender, stores the user and adds
	 * it to userMap only. It does not go into contactsList until a later call such as reveal or
	 * updateBuzz adds it.
	 */
	public void addBuzzedUser(Context applicationContext,User pingUser,String buzzedUser) {		
		pingUser.setState(1);
		pingUser.setAccepted(false);
		pingUser.setSenderBuzz(buzzedUser);
		DatabaseUtil.addUser(pingUser, applicationContext,1);		
		// User is new
		userMap.put(pingUser.getUserID(), pingUser);	
		notifyDatasetChanged(pingUser);
	}
	
	// find a loaded user by ID
	public User findUser(String userID) {
		return userMap.get(userID);
	}
	
	// reveal you - found user
	public void reveal(Context context,User existUser) {		
		
		existUser.setAccepted(true);
		existUser.setOnline(true);
		existUser.setState(2);
		DatabaseUtil.updateUser(existUser, context, 1);
		if(!userMap.containsKey(existUser.getUserID())) {
			userMap.put(existUser.getUserID(), existUser);
		} 
		User user = userMap.get(existUser.getUserID());
		if(!contactsList.contains(user)) {
			contactsList.add(user);
		}
		
		notifyDatasetChanged(existUser);
	}
	
	
	/**
	 * Handlers must accept a null user, which is what the no-argument notifyDatasetChanged passes.
	 */
	public interface OnUserDataChangedListener {
		public void onUserChanged(UserListManager userListManager,User user);
	}
	
	public void setTotalConnection(int _totalConnect) {
		totalConnect = _totalConnect;
	}
	
	public int getTotalConnect() {
		return totalConnect;
	}
	
	/**
	 * Duplicate registrations are ignored, so each listener is called at most once per
	 * notification.
	 */
	public void addListener(OnUserDataChangedListener listenner) {
		if(!listeners.contains(listenner)) {
			listeners.add(listenner);	
		}
	}
	
	public void removeListener(OnUserDataChangedListener listenner) {
		if(listeners.contains(listenner)) {
			listeners.remove(listenner);
		}
	}
	
	public void notifyDatasetChanged() {
		// Listeners run synchronously on the caller's thread, in the order they registered.
		for (OnUserDataChangedListener listener : listeners) {
			listener.onUserChanged(this,null);
		}
	}
	
	
	public void notifyDatasetChanged(User user) {
		for (final OnUserDataChangedListener listen : listeners) {
			listen.onUserChanged(this,user);
		}
	}	
	
	/**
	 * Marks the user offline and deleted, deletes it through DatabaseUtil, then drops it from both
	 * collections. Listeners still receive the removed object.
	 */
	public void remove(Context mContext,User user) {
		user.setOnline(false);
		user.setDeleted(true);
		
		DatabaseUtil.deleteUser(user, mContext,1);
		contactsList.remove(user);
		userMap.remove(user.getUserID());
		notifyDatasetChanged(user);
	}	
	
	public void blockUser(Context mContext,User blockedUser) {
		// State 3 is the value that updateBuzz keeps out of contactsList. The user stays in
		// userMap, so later buzzes for the same ID still find the cached entry.
		blockedUser.setState(3);
		// TODO add blocker 
		contactsList.remove(blockedUser);
	
		DatabaseUtil.updateUser(blockedUser, mContext, 1);
		notifyDatasetChanged(blockedUser);
	}
	
	public int totalConnetions(Context mContext) {
		return getTotalConnect();
	}
	
	
	
	/**
	 * Copies only the four avatar fields onto the cached instance. An ID that is not in userMap is
	 * skipped, and then nothing is persisted or notified.
	 */
	public void updateProfileUser(Context mContext,User profileUser) {
		User user = userMap.get(profileUser.getUserID());
		if(user != null) {
			user.setAvatar1(profileUser.getAvatar1());
			user.setAvatar2(profileUser.getAvatar2());
			user.setAvatar3(profileUser.getAvatar3());
			user.setAvatar4(profileUser.getAvatar4());
			DatabaseUtil.updateUser(user, mContext,1);
			notifyDatasetChanged(user);
		}
	}	
	
	public void updateUser(Context mContext,User user) {
		DatabaseUtil.updateUser(user, mContext,1);
		notifyDatasetChanged(user);
	}	
	
	
	public void updateBuzz(Context mContext,Buzz buzz) {
		// Mode 1 is the default that updateBuzz stores on the user.
		updateBuzz(mContext, buzz, 1);
	}	
	
	public void updateBuzz(Context context,Buzz buzz,int mode) {
		User user;
		// The cached user is the other party: the recipient when the session user created the
		// buzz, otherwise the creator.
		if(buzz.getCreator().getUserID().equalsIgnoreCase(AppSession.getInstance().getUser().getUserID())) {
			user = buzz.getTo();	
		} else {
			user = buzz.getCreator();
		} 
		
		user.setClue(buzz.getPingClue());
		if("pending".equalsIgnoreCase(buzz.getStatus())) {
			user.setState(1);
			user.setAccepted(false);		
		} 
		if("accepted".equalsIgnoreCase(buzz.getStatus())) {
			user.setAccepted(true);		
		} 
		
		
		// The reveal check always overwrites the state set by the pending branch, so pending only
		// matters for clearing accepted. A block status then overrides with 3. For example, status
		// block with reveal true ends at 3.
		if(buzz.isReveal()) {
			user.setState(2);
		} else {
			user.setState(1);
		}
		if("block".equalsIgnoreCase(buzz.getStatus())) {
			user.setState(3);
		} 
		
		user.setSenderBuzz(buzz.getCreator().getUserID());
		
		user.setBuzzID(buzz.getId());
		
		user.setMode(mode);
		if(buzz.getMessage() != null) {
			user.setLastMessage(buzz.getMessage().getMessage());
			// A game request replaces the text message with the game's question as the last
			// message.
			if(buzz.getMessage().getGameRequest() != null) {
				user.setLastMessage(buzz.getMessage().getGameRequest().getGame().getQuestion());
			}
		}
		
		
		
		user.setLastUpdateTime(buzz.getCreateDate());
		user.setTypeReveal(buzz.isReveal());
		// When the message has a non-empty create date, it overrides the buzz date as the last
		// update time.
		if(buzz.getMessage() != null && (buzz.getMessage().getCreateDate()!=null) && buzz.getMessage().getCreateDate().length()>0) {
			user.setLastUpdateTime(buzz.getMessage().getCreateDate());
		}
		
		// For a known ID, the incoming user takes over the stored row id and the unread flag, and
		// replaces the old object at the same index in contactsList. The old object also receives
		// the new clue, state, accepted flag, buzz ID and avatars.
		if(userMap.containsKey(user.getUserID())) {						
			User existUser = userMap.get(user.getUserID());		
			MyLog.d("Update Buzz:",buzz.getId()+"/"+existUser.getClue()+"/"+existUser.getUserID());
			user.setId(existUser.getId());
			existUser.setClue(user.getClue());
			existUser.setState(user.getState());
			existUser.setAccepted(user.isAccepted());
			existUser.setBuzzID(user.getBuzzID());
			
			
			int index = contactsList.indexOf(existUser);
			if(index >= 0) {
				contactsList.set(index, user);
			} 
			user.setUnread(existUser.isUnread());						
			existUser.setAvatar1(user.getAvatar());
			existUser.setAvatar2(user.getAvatar2());
			existUser.setAvatar3(user.getAvatar3());
			existUser.setAvatar4(user.getAvatar4());
			existUser.setLastUpdateTime(user.getCreateDate());
			DatabaseUtil.updateUser(user, context, 1);
		} else {
			
			MyLog.d("Add New Buzz:",buzz.getId()+"");
			// User is new
			if(user.buzzedYou()) {
				user.setUnread(true);
			} else {
				user.setUnread(false);
			}
			DatabaseUtil.addUser(user, context, 1);
			
		}	
		// TODO lost replace key ad value
		userMap.put(user.getUserID(), user);	
		// A user with state 3 is not appended. An entry already swapped in at its index above
		// stays in the list even when its new state is 3.
		if(user.getState() != 3 && !contactsList.contains(user)) {
			contactsList.add(user);					
		} else {
			MyLog.d("Add New Buzz:", "contatins users");
		}
		
		
		notifyDatasetChanged(user);
	}

	/**
	 * Compares the buzz ID as text, ignoring case. The loop stops right after userMap.remove, so
	 * iteration never continues over the key set it just changed, and only the first match is
	 * removed.
	 */
	public void cancelBuzz(Context mContext,String buzzID) {
		MyLog.d("cancelBuzz", "cancelBuzz:"+buzzID);
		for (String key : userMap.keySet()) {
			User user = userMap.get(key);
			if(buzzID.equalsIgnoreCase(userMap.get(key).getBuzzID()+"")) {
				contactsList.remove(user);
				userMap.remove(user.getUserID());
				notifyDatasetChanged(user);
				DatabaseUtil.deleteBuzz(mContext, buzzID);
				break;
			}
			
			
		}
	}
	
	/**
	 * Searches only contactsList, so users held only in userMap, such as blocked ones, return
	 * null.
	 */
	public User findUserByBuzz(String _buzzID) {
		MyLog.d("cancelBuzz", "find user:"+_buzzID);
		for (User user  : contactsList) {			
			if(_buzzID.equalsIgnoreCase(user.getBuzzID()+"")) {				
				return user;				
			}
		}
		return null;
	}
	
	/**
	 * Resets sync to -1 on every cached user, including users outside contactsList, whereas load
	 * resets only the listed ones.
	 */
	public void resetSync() {
		for (String key : userMap.keySet()) {
			User user = userMap.get(key);
			user.setSync(-1);
		}
	}

	/**
	 * Empties both collections and the stored user rows.
	 */
	public void clear(Context context) {
		userMap.clear();
		contactsList.clear();	
		
		DatabaseUtil.clear(context);
	}

	/**
	 * Empties the cache only and leaves storage untouched; a later load call refills it.
	 */
	public void reload() {
		userMap.clear();
		contactsList.clear();	
	}

	/**
	 * Reads storage directly rather than the cache and applies load's deleted and mode-0 filter.
	 * Blocked users and users hidden from contacts still count when unread.
	 */
	public int totalNoti(Context context) {
		int total = 0;
		List<User> onlineUser = DatabaseUtil.allUsers(context);
		if(onlineUser == null) {
			onlineUser = new ArrayList<User>();
		}
		
		for (User user : onlineUser) {
			if(user.isDeleted() || user.getMode()== 0) {
				continue;
			}
			
			if(user.isUnread()) {
				total++;
			}
		}
		return total;
	}

	
	
	
}
