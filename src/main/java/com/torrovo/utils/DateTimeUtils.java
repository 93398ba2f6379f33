/*
 * Parses dates and formats them for display, mostly as short relative labels such as minutes ago
 * or yesterday. Server-style strings are parsed in the "IST" time zone, while output uses the
 * device's default zone. Errors are swallowed: the parse helpers return null or 0, and most string
 * formatters return the input unchanged.
 */
package com.torrovo.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {
	
	private static String FORMAT_DAY="EEE, dd MMM yyyy hh:mm:ss zzz";
	/**
	 * One shared formatter backs the single-argument parse; it uses the default locale and zone.
	 */
	public static DateFormat datef = new SimpleDateFormat(FORMAT_DAY);
	
	/**
	 * Returns null instead of throwing when the text is null or does not match FORMAT_DAY.
	 */
	public static Date parsefromString(String date) {
		Date result = null;
		
		try {
		    result =  datef.parse(date);
		} catch (Exception e) {
			
		}
		
		return result;
	}
	
	/**
	 * Reads the given pattern in the "IST" zone; any failure yields null.
	 */
	public static Date parsefromString(String date, String format) {
		Date result = null;
		
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			TimeZone timeZone = TimeZone.getTimeZone("IST");
			formatter.setTimeZone(timeZone);
		    result =  formatter.parse(date);
		} catch (Exception e) {
			
		}
		
		return result;
	}

    /**
     * Gives the milliseconds elapsed since date. A null date is caught and gives 0, and a future
     * date gives a negative count.
     */
    public static long getTimeCurrentCounter(Date date) {
    	long result = 0;
    	try {
    		result = System.currentTimeMillis() - date.getTime();
		} catch (Exception ex) {
			
		}
    	
    	return result;
    }
    
    /**
     * Renders milliseconds as h:mm with hours reduced modulo 12. For example 13,500,000 ms gives
     * 13,500 s, which is 3:45.
     */
    public static String portTimeToString(long millis) {
		int gio = 0;
		int phut = 0;
		long seconds = (millis / 1000);

		gio = (int) seconds / 3600;
		phut = (int) seconds / 60 - gio * 60;
		gio = gio>=12?(gio-12):gio;
		// Zero hours print as "00:" and other hours are not padded, so 3 h 5 min gives "3:05".
		String time = (gio > 0) ? gio + ":" : "00:";
		time += (phut < 10 ? "0" + phut : phut);
		
		return time;
	}
    
    /**
     * Calendar months count from 0, hence the +1. No part is zero-padded, so day 5 of March gives
     * 5-3 followed by the year.
     */
    public static String getDateDMY(Date time) {
    	Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		return day + "-" + month + "-" + year;
    }
    
    /**
     * Reads yyyy-MM-dd HH:mm:ss in the default zone; on a mismatch it prints the stack trace and
     * returns null.
     */
    public static Date getDate(String input) {
    	Date dt = null;
    	String format = "yyyy-MM-dd HH:mm:ss";
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			dt = sdf.parse(input);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
    	return dt;
    }
    
    /**
     * Chooses a label by age. Under one day gives a relative count, 24 to 48 hours gives
     * "yesterday", and 2 to 7 days gives the weekday with 12-hour time. Anything older gives month
     * and day, with the year added when the date is in another year or in the current month.
     */
    public static String formatDateTime(String value, String currentFormat) {
		
		SimpleDateFormat format = new SimpleDateFormat(currentFormat);
		TimeZone timeZone = TimeZone.getTimeZone("IST");
		format.setTimeZone(timeZone);
		
		try {
			Date date = format.parse(value);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			
			Calendar today = Calendar.getInstance();
			
			String pattern = "yyyy, MMM d";
			
			if(cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
				if(cal.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
					
				} else {
					pattern = "MMM d";
				}
				
				long diff = (today.getTimeInMillis() - cal.getTimeInMillis());
				if (diff>0) {
					
				} else {
					// Future times are clamped to zero age, so they show as "1 seconds ago".
					diff = 0;
				}
				long days = diff / (24 * 60 * 60 * 1000);
				if (days<=0) {
					long hours = diff / (60 * 60 * 1000);
					long minues = diff / (60 * 1000);
					// The +1 keeps seconds at least 1, so any age under a day returns from this
					// block. For example, 90,000 ms gives hours 0 and mins 1, hence "1 mins ago",
					// and 500 ms gives "1 seconds ago".
					long seconds = (diff / 1000)+1;
					if(hours>0){
						value = hours +" hours ago";
						return value;
					}
					else if(minues>0){
						value = minues +" mins ago";
						return value;
					}
					else if(seconds>0){
						value = seconds +" seconds ago";
						return value;
					}
					
				}
				// days is counted from elapsed milliseconds, not calendar dates, so 30 hours ago
				// shows as "yesterday" whatever the clock date.
				if(days==1)
				{
					value = "yesterday";
					return value;
				}else if (days>1 && days<=7) {
					pattern = "EEE, hh:mm";
				}
			}
	
			SimpleDateFormat newFormat = new SimpleDateFormat(pattern);
			value = newFormat.format(cal.getTime());
			
		} catch (Exception ex) {
			// After a parse failure value still holds the input, which is returned as it was.
			ex.printStackTrace();
		}
		
		return value;
		
	}
    
	public static String formatDateTime(String value) {
		// Default input pattern for server timestamps ending in a literal Z, read in the "IST"
		// zone rather than UTC.
		return formatDateTime(value,"y-M-d'T'H:m:s'Z'");
	}
    
    /**
     * Returns the current moment as yyyy-MM-dd HH:mm:ss in the "IST" zone.
     */
    public static String getTime(){
    	SimpleDateFormat f =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Calendar cal = Calendar.getInstance();
    	TimeZone timeZone = TimeZone.getTimeZone("IST");
		f.setTimeZone(timeZone);
       return f.format(cal.getTime());
    }
    
    public static String getTime(String format){
    	SimpleDateFormat f =new SimpleDateFormat(format);
    	Calendar cal = Calendar.getInstance();
    	TimeZone timeZone = TimeZone.getTimeZone("IST");
		f.setTimeZone(timeZone);
       return f.format(cal.getTime());
    }
    
	/**
	 * Within the same year, an age under one minute gives "N seconds ago". Everything else, older
	 * years included, shows only the 12-hour time of day with its AM/PM marker.
	 */
	public static String formatMessageDateTime(String value) {
		
		String currentFormat="y-M-d'T'H:m:s'Z'";
		
		SimpleDateFormat format = new SimpleDateFormat(currentFormat);
		TimeZone timeZone = TimeZone.getTimeZone("IST");
		format.setTimeZone(timeZone);
		
		try {
			Date date = format.parse(value);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			
			Calendar today = Calendar.getInstance();
			
			String pattern = "hh:mm a";
			
			if(cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			
				long diff = (today.getTimeInMillis() - cal.getTimeInMillis());
				if (diff>0) {
					
				} else {
					diff = 0;
				}
				long days = diff / (24 * 60 * 60 * 1000);
				if (days<=0) {
					long hours = diff / (60 * 60 * 1000);
					long minues = diff / (60 * 1000);
					long seconds = (diff / 1000)+1;
					// hours and mins are both 0 only while diff is under 60,000 ms; for example,
					// 59,999 ms gives 59+1, which is "60 seconds ago".
					if(hours==0 && minues==0 && seconds>0){
						value = seconds +" seconds ago";
						return value;
					}
				
				}
			}
	
			SimpleDateFormat newFormat = new SimpleDateFormat(pattern);
			value = newFormat.format(cal.getTime());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return value;
		
	}

	/**
	 * Reads the fixed server pattern in "IST" and rewrites the date with newFormat in the default
	 * zone; on failure the input is returned unchanged.
	 */
	public static String changeFormat(String value, String newFormat) {
		
		String currentFormat="y-M-d'T'H:m:s'Z'";
		
		SimpleDateFormat format = new SimpleDateFormat(currentFormat);
		TimeZone timeZone = TimeZone.getTimeZone("IST");
		format.setTimeZone(timeZone);
		
		try {
			Date date = format.parse(value);
			SimpleDateFormat outFormat = new SimpleDateFormat(newFormat);
			value = outFormat.format(date);
		} catch (Exception ex) {

		}
		
		return value;
		
	}
	
	/**
	 * Works like the two-argument version, except that both patterns are supplied and parsing uses
	 * the default zone.
	 */
	public static String changeFormat(String value, String currentFormat, String newFormat) {
		
		SimpleDateFormat format = new SimpleDateFormat(currentFormat);
		try {
			Date date = format.parse(value);
			SimpleDateFormat outFormat = new SimpleDateFormat(newFormat);
			value = outFormat.format(date);
		} catch (Exception ex) {

		}
		
		return value;
		
	}
	
	/**
	 * Applies the same labelling as formatDateTime(String, String) to a Date that is already
	 * parsed; a null date is caught and yields an empty string.
	 */
	public static String formatDateTime(Date date) {
		String value = "";
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			
			Calendar today = Calendar.getInstance();
			
			String pattern = "yyyy, MMM d";
			
			if(cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
				if(cal.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
					
				} else {
					pattern = "MMM d";
				}
				
				long diff = (today.getTimeInMillis() - cal.getTimeInMillis());
				if (diff>0) {
					
				} else {
					diff = 0;
				}
				long days = diff / (24 * 60 * 60 * 1000);
				if (days<=0) {
					long hours = diff / (60 * 60 * 1000);
					long minues = diff / (60 * 1000);
					long seconds = (diff / 1000)+1;
					if(hours>0){
						value = hours +" hours ago";
						return value;
					}
					else if(minues>0){
						value = minues +" mins ago";
						return value;
					}
					else if(seconds>0){
						value = seconds +" seconds ago";
						return value;
					}
					
				}
				if(days==1)
				{
					value = "yesterday";
					return value;
				}else if (days>1 && days<=7) {
					pattern = "EEE, hh:mm";
				}
			}
	
			SimpleDateFormat newFormat = new SimpleDateFormat(pattern);
			value = newFormat.format(cal.getTime());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return value;
		
	}
	
	/**
	 * currentFormat is used as the output pattern, applied in the default zone.
	 */
	public static String formatDateTime(Date time, String currentFormat) {
		
		SimpleDateFormat format = new SimpleDateFormat(currentFormat);
		return format.format(time);

	}
}
