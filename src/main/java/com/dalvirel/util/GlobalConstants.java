/*
 * Central store of shared keys and codes: preference key strings, credit bonus and cost amounts,
 * and integer event codes in POMELO_ and BACKEND_ groups. Nearly all are static constants. Two
 * instance fields make callers go through getInstance, which creates the single object on its
 * first call and returns it from then on.
 */
package com.dalvirel.util;

public class GlobalConstants {
	private static GlobalConstants mInstance;
	/**
	 * Lazily created, so the first call builds the object and later calls return that same one.
	 */
	public static GlobalConstants getInstance(){
		if (mInstance == null) {
			mInstance = new GlobalConstants();
		}
		return mInstance;
	}
	/**
	 * These strings are keys into the shared preference file that Utils reads and writes.
	 */
	public static final String FIRSTLAUNCHKEY = "first_launch";
	
	public static final String FIRST_TIME_LOGIN = "first_time_login";
	public static final String PROFILE_USER = "profile";
	public static final String PROFILE_USER_TOKEN = "social_token"; 
	public static final String PROFILE_USER_TYPE_TOKEN = "social_type"; 
	public static final String PROFILE_USER_TYPE_TOKEN_FB = "fb_token"; 
	public static final String PROFILE_USER_TYPE_TOKEN_G = "gp_token"; 
	public static final String MASK_DEFAULT = "MASK_DEFAULT";
	public static final String IS_LOGGED_IN = "is_logged_in";
	public static final String HAS_NOT_UPDATED_AVATAR = "has_not_updated_avatar";
	/**
	 * Credit amounts as whole numbers: bonuses for invites and shares, and costs for about-me and
	 * buzz.
	 */
	public static final int INVITE_CREDITS_BONUS = 10;
	public static final int SHARE_CREDITS_BONUS = 5;
	public static final int ABOUT_ME_CREDITS_COST = 1;
	public static final int BUZZ_CREDITS_COST = 1;
	
	/**
	 * This event group uses 1 to 8 and 10 to 19, leaving 9 unassigned here.
	 */
	public static final int POMELO_INIT = 1;
	public static final int POMELO_PING = 2;
	public static final int POMELO_BUZZ = 3;
	public static final int POMELO_PING_RECEIVE = 4;
	public static final int PINGBUZZ_BUZZ_RECEIVE = 5;
	public static final int POMELO_REVEAL = 6;
	public static final int STATE_REVEAL = 7;
	public static final int POMELO_SEND_MESSAGE = 8;
	
	public static final int POMELO_DISCOVER_FINISH = 10;
	public static final int POMELO_DISCONNECTED = 11;
	public static final int POMELO_DISCOVER = 12;
	public static final int POMELO_JOIN = 13;
	public static final int POMELO_LEAVE = 14;
	public static final int POMELO_DISCONNECT = 15;
	
	public static final int POMELO_CANCEL_BUZZ = 16;
	public static final int POMELO_DELETE_CONVERSATION = 17;
	public static final int POMELO_BUZZED_BACK = 18;
	public static final int POMELO_BLOCK_USER = 19;
	
	/**
	 * Backend result codes occupy 102 to 106 and are listed out of numeric order.
	 */
	public static final int BACKEND_GET_CREDITS_FINISHED = 103;
	public static final int BACKEND_GET_PROFILE_FINISHED = 102;
	public static final int BACKEND_EMERGENCY_DISCOVER_FINISHED = 104; 
	public static final int BACKEND_SYNC_CREDITS_FINISHED = 105; 
	public static final int BACKEND_SYNC_AVATAR_FINISHED = 106; 
	/**
	 * Base key only: Utils.deleteProfile appends 1 to 4 to it to form the per-avatar flags.
	 */
	public static final String PENDING_UPLOAD_AVATAR = "pending_upload_avatar";
	
	public static final String PENDING_EDIT_PROFILE = "pending_edit_profile";
	public static final String FIRST_NEARBY_MODE = "first_nearby_mode";
	public static final String FIRST_HERE_MODE = "first_here_mode";
	public static final String NEW_MESSAGE_NOTIFICATION_COUNT = "new_message_notification_count";
	public static final String BUZZ_NOTIFICATION_COUNT = "buzz_notification_count";
	
	public static final String BUZZ_FIRST_TIME = "buzz_first_time";
	
	/**
	 * These two are instance fields, not static, so they can only be read through an object from
	 * getInstance.
	 */
	public final String INVITE_FRIENDS_COUNT = "invite_fiends_count";
	public final String TAG = "DevTag";
	

}
