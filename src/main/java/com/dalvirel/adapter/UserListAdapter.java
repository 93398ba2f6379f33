/*
 * Shows users for a "my space" list, re-sorted by create date string, newest first, each time
 * notifyDataSetChanged runs. Revealed users show name, avatar, last message or a reveal or match
 * line, and time. Unrevealed users show their clue in the name field, a gender placeholder avatar
 * and a remove control that calls onRemoveClicked. In nearby mode the avatar is loaded from its
 * URL with a spinner; otherwise it comes from a local path.
 */
package com.dalvirel.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvirel.database.DatabaseUtil;
import com.dalvirel.model.User;
import com.dalvirel.service.P2BService;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.MyLog;
import com.quamedor.flightchat.R;
import com.torrovo.utils.DateTimeUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserListAdapter extends BaseAdapter {
	private Activity activity;
	private List<User> contacts;
	/**
	 * May be null, in which case remove taps do nothing.
	 */
	MySpaceAdapterListener listener;
	DatabaseUtil dbUtils;
	
	public static interface MySpaceAdapterListener {
		public void onAvatarClicked(User currentUser);
		public void onAvatarLongClicked(User currentUser);
		public void onRemoveClicked(User currentUser);
	}
	
	
	public UserListAdapter(Activity _activity, List<User> contacts, MySpaceAdapterListener _listener) {
		dbUtils = new DatabaseUtil();
		this.activity = _activity;
		this.contacts = contacts;
		this.listener = _listener;
	}
	
	
	

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int index) {
		return contacts.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	@Override
	public void notifyDataSetChanged() {
		MyLog.d("notifyDataSetChanged", "Sort data");
		// Sorts the caller's list in place before the views redraw.
		Collections.sort(contacts, new SortUserContact());
		super.notifyDataSetChanged();
	}
	
	
	@Override
	public View getView(int index, View rowView, ViewGroup parent) {
		final User user = contacts.get(index);
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
			rowView = inflater.inflate(R.layout.item_my_space_screen, parent,false);
		}
		
		final ImageView contactAvatar = (ImageView)rowView.findViewById(R.id.contactAvatar);
		final ProgressBar progressAvatar = (ProgressBar)rowView.findViewById(R.id.progressAvatar);
		
		TextView contactNameTxt = (TextView)rowView.findViewById(R.id.contactNameTxt);
		contactNameTxt.setText(user.getName());
		
		TextView lastMessageTxt = (TextView)rowView.findViewById(R.id.lastMessageTxt);
		
		LinearLayout contactRemove = (LinearLayout)rowView.findViewById(R.id.llContactRemove);
		
		
		
		
		TextView contactTimeTxt = (TextView)rowView.findViewById(R.id.contactTimeTxt);
		ImageView unreadBackground = (ImageView) rowView.findViewById(R.id.unreadBackground);
		
		// Set on every bind, so a recycled row reports the user it currently shows.
		contactRemove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener!=null) {
					listener.onRemoveClicked(user);
				}
			}
		});
		
		// Up to four patterns are tried in turn; a result equal to the raw string is taken as no
		// match and the next pattern is tried. After the last one, whatever it returns is shown.
		if (user.getCreateDate() != null) {
			String timeFormat = DateTimeUtils.formatDateTime(user.getCreateDate(), "y-M-d h:m:s");
			if (timeFormat.equalsIgnoreCase(user.getCreateDate()))
				timeFormat = DateTimeUtils.formatDateTime(user.getCreateDate(), "y-M-d H:m");
			if (timeFormat.equalsIgnoreCase(user.getCreateDate()))
				timeFormat = DateTimeUtils.formatDateTime(user.getCreateDate(), "y-M-d'T'h:m:s.S'Z'");
			if (timeFormat.equalsIgnoreCase(user.getCreateDate()))
				timeFormat = DateTimeUtils.formatDateTime(user.getCreateDate(), "y-M-d'T'h:m:s'Z'");
			contactTimeTxt.setText(timeFormat);
		}
		
		// With no last message, a revealed user shows how the match came about and any other
		// user shows nothing, so a recycled row keeps no old text.
		if (user.getLastMessage()!=null) {
			lastMessageTxt.setText(user.getLastMessage());
		} else if (user.isReveal()) {
			if (user.isTypeReveal()) {
				lastMessageTxt.setText(user.getName() + " revealed you");
			} else {
				lastMessageTxt.setText("Match. We buzzed each other"); 
			}
		} else {
			lastMessageTxt.setText("");
		}
		
		
		
		
		if (user.isReveal()) {
			
			final User currentUser = user;
			// In nearby mode a missing or empty avatar URL loads nothing. Otherwise the spinner
			// shows until the load callback hides it.
			if (P2BService.getInstance().isNearbyMode()) {
				if (currentUser.getAvatar()!=null && currentUser.getAvatar().length() > 0) {
					progressAvatar.setVisibility(View.VISIBLE);
					ImageUtils.loadImageView(activity, currentUser.getAvatar(), contactAvatar,new ImageUtils.LoadCallBack() {
						
						@Override
						public void onLoadCompleted() {
							progressAvatar.setVisibility(View.GONE);
						}
					});
				}
			} else {
				ImageUtils.loadImage(activity, currentUser.getAvatarPath(), contactAvatar);
			}
			
			lastMessageTxt.setVisibility(View.VISIBLE);
			contactTimeTxt.setVisibility(View.VISIBLE);
			contactRemove.setVisibility(View.GONE);
			if (user.isUnread()) {
				lastMessageTxt.setTextColor(activity.getResources().getColor(android.R.color.white));
				unreadBackground.setVisibility(View.VISIBLE);
			} else {
				lastMessageTxt.setTextColor(activity.getResources().getColor(R.color.text_read));	
				unreadBackground.setVisibility(View.INVISIBLE);
			}
		} else {
			// The clue replaces the name, and the time is hidden for unrevealed users.
			contactNameTxt.setText(user.getClue());
			contactRemove.setVisibility(View.VISIBLE);
			
			
			lastMessageTxt.setVisibility(View.VISIBLE);
			contactTimeTxt.setVisibility(View.GONE);
			
			// Any gender string other than the localized male one gets the female placeholder.
			if (user.getGenderString().equals(activity.getString(R.string.gender_male))) {
				contactAvatar.setImageResource(R.drawable.myspace_male);
			} else {
				contactAvatar.setImageResource(R.drawable.myspace_female);			
			}
		}
		
		// Applies to both kinds of user, repeating the unread handling done for revealed ones.
		if (user.isUnread()) {
			unreadBackground.setVisibility(View.VISIBLE);
		} else {
			unreadBackground.setVisibility(View.INVISIBLE);
		}
		
		
		return rowView;
	}
	
	/**
	 * Null users or null dates count as an empty string. The case-insensitive result is negated
	 * for descending order: "b" against "a" gives a positive value, negated to negative, so "b"
	 * comes first and empty dates sort last. The order is by text, so it is chronological only
	 * when the date strings sort that way as text.
	 */
	public class SortUserContact implements Comparator {

	    @Override
	    public int compare(Object a, Object b) {
	        User user1 = (User)a;
	        User user2 = (User)b;

	        String date1 = "";
	        String date2 = "";

	        if (user1 != null && user1.getCreateDate() != null)
	            date1 = user1.getCreateDate();

	        if (user2 != null && user2.getCreateDate() != null)
	            date2 = user2.getCreateDate();
	        
	        // Logs every single comparison the sort makes.
	        MyLog.d("Compare Result:", " " + date1.compareToIgnoreCase(date2)+"");
	        return (date1.compareToIgnoreCase(date2))*-1;
	    }
	}

}
