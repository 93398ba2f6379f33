/*
 * Wraps one shared preference file for typed reads and writes, formats and compares dates with
 * SimpleDateFormat, and resets local app state. Each preference getter takes its fallback value as
 * its last argument, and each saver commits synchronously. clearApplicationData resets the
 * in-memory managers and the session, while deleteProfile wipes internal files, saved profile keys
 * and avatar images.
 */
package com.dalvirel.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvirel.controller.ClueManager;
import com.dalvirel.controller.UserListManager;
import com.dalvirel.model.AppSession;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
	private static Utils mInstance;
	/**
	 * Every getter and saver opens this one file name, so all keys from GlobalConstants share a
	 * single namespace.
	 */
	private static String PREFERENCE_NAME = "SharedPreferences";
	public static Utils getInstance(){
		if(mInstance == null){
			mInstance = new Utils();
		}
		return mInstance;
	}
	public void savePreferenceBoolean(String key,
			Context myContext, boolean value) {
		SharedPreferences prefs = myContext.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		// commit blocks until the value is written, so a read straight after sees it.
		prefs.edit().putBoolean(key, value).commit();

	}
	public boolean getPreferenceBoolean(String key, Context myContext, boolean value) {
		SharedPreferences prefs = myContext.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return prefs.getBoolean(key, value);
	}
	public void savePreferenceString(String key,
			Context myContext, String value) {
		SharedPreferences prefs = myContext.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString(key, value).commit();

	}
	public String getPreferenceString(String key, Context myContext, String value) {
		SharedPreferences prefs = myContext.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString(key, value);
	}
	public void savePreferenceInt(String key,
			Context myContext, int value) {
		SharedPreferences prefs = myContext.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		prefs.edit().putInt(key, value).commit();

	}
	public int getPreferenceInt(String key, Context myContext, int value) {
		SharedPreferences prefs = myContext.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return prefs.getInt(key, value);
	}
	 
	/**
	 * An invalid pattern is caught and yields an empty string.
	 */
	public String getCurrentTime(String format){
		String s ="";
		try{
			SimpleDateFormat timeFormat = new SimpleDateFormat(format);
			s = timeFormat.format(new Date());
		}catch(Exception e){
			MyLog.p(e);
		}
		
		return s;
	}
	
	public String date2String(Date date, String format){
		SimpleDateFormat timeFormat = new SimpleDateFormat(format);
		String timeString = timeFormat.format(date);
		return timeString;
	}
	/**
	 * Unlike date2String, a null date returns "" instead of reaching format.
	 */
	public String date2Time(Date date, String format){
		String s="";
		if( date == null){
			return s;
		}
		SimpleDateFormat timeFormat = new SimpleDateFormat(format);
		 s = timeFormat.format(date);
		return s;
	}
	
	public boolean isTwoSeperateDate(Date date1, Date date2){
		if(date1 == null||date2==null){
			return false;
		}
		boolean isTwoSeperateDate = false;
		// Formatting and then parsing back through dd/MM/yyyy drops the time of day, so only
		// calendar days in the default time zone are compared. For example, 11 pm and 1 am the
		// next day give true, while 8 am and 8 pm of the same day give false.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		try {
			Date newCurrentDate = formatter.parse(formatter.format(date1));
			Date newOldestDate = formatter.parse(formatter.format(date2));
			int result = newCurrentDate.compareTo(newOldestDate);
			if (result != 0) {
				isTwoSeperateDate = true;
			}
			
		} catch (ParseException e) {
			MyLog.p(e);

		}
		return isTwoSeperateDate;
	}

	/**
	 * Clears the last clue first, empties and then destroys the user list, destroys the clue
	 * manager, and clears the session last.
	 */
	public void clearApplicationData(Context context) {
		
		ClueManager.getInstance().setMyLastClue(null);
		UserListManager.getInstance().clear(context);
		UserListManager.getInstance().destroy();
		ClueManager.getInstance().destroy();
		AppSession.getInstance().clear(context);

	}
	
 
	
	/**
	 * Removes every internal file, then resets saved profile keys and deletes the avatar files
	 * (external files folder). The avatar loop covers indices 1 to 4 and requires a current
	 * session user.
	 */
	public void deleteProfile(Context context){
		for (String file : context.fileList()) {
			context.deleteFile(file);
			MyLog.e("Delete", file);
		}
		// An instance is needed because INVITE_FRIENDS_COUNT is an instance field, not static.
		GlobalConstants constants = GlobalConstants.getInstance();
		Utils.getInstance().savePreferenceString(
				GlobalConstants.PROFILE_USER, context, "");
		Utils.getInstance().savePreferenceString(
				GlobalConstants.PROFILE_USER_TOKEN, context, "");
		Utils.getInstance().savePreferenceString(
				GlobalConstants.PROFILE_USER_TYPE_TOKEN, context, "");
		savePreferenceInt(constants.INVITE_FRIENDS_COUNT,
				context, 0);
		Utils.getInstance().savePreferenceBoolean(GlobalConstants.PENDING_EDIT_PROFILE,
				context, false);
		// For each index, resets the pending_upload_avatar1 to pending_upload_avatar4 flag and the
		// flag keyed by the avatar name, then removes that avatar's file; the result of delete is
		// ignored.
		for (int i = 1; i <= 4; i++) {
			Utils.getInstance().savePreferenceBoolean(GlobalConstants.PENDING_UPLOAD_AVATAR
					+ i, context, false);
			Utils.getInstance().savePreferenceBoolean(
					AppSession.getInstance().getUser().getAvatarName(i),
					context, false);
			new File(ImageUtils.getCurrentImageLocation(context,
					AppSession.getInstance().getUser().getAvatarName(i))).delete();
		}
		
	}


	/**
	 * Maps null to an empty string; any other value is returned as is.
	 */
	public static String getString(String value) {
		if(value==null)
			return "";
		return value;
	}
	
	/**
	 * Reparses between patterns, such as yyyy-MM-dd to dd/MM/yyyy. On any failure the input string
	 * comes back unchanged.
	 */
	public static String changeFormatDate(String date, String oldFormat, String newFormat){
		SimpleDateFormat timeFormat = new SimpleDateFormat(oldFormat);
		try {
			Date value = timeFormat.parse(date);
			timeFormat = new SimpleDateFormat(newFormat);
			date = timeFormat.format(value);
		} catch (Exception e) {
		} 
		return date;
	}
	
	/**
	 * Returns null when parsing fails instead of throwing.
	 */
	public static Date dateFromString(String date, String format){
		SimpleDateFormat timeFormat = new SimpleDateFormat(format);
		Date date1 = null;
		try {
			date1 = timeFormat.parse(date);
		} catch (Exception e) {
		} 
		return date1;
	} 

}
