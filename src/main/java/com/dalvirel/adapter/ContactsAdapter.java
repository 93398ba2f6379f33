/*
 * Fills list rows for chat contacts, which are either groups or single users, reusing recycled
 * rows. Each bind first resets the row's text, the action label "JOIN" and its green background,
 * then changes them by contact state. For example, a group shows Closed, and a user shows Pending
 * or Disconnected. The avatar and the action area keep the current contact as their view tag, so
 * their click handlers report the contact the row now shows to ContactsAdapterListener.
 */
package com.dalvirel.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvirel.database.DatabaseUtil;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatGroup;
import com.dalvirel.model.Contact;
import com.dalvirel.model.User;
import com.dalvirel.service.HereChatService;
import com.quamedor.flightchat.R;
import com.torrovo.utils.DateTimeUtils;

import java.util.List;

public class ContactsAdapter extends BaseAdapter {
	private Activity activity;
	private List<Contact> itemGroups;
	DatabaseUtil dbUtils = new DatabaseUtil();
	ContactsAdapterListener listener;

	public ContactsAdapter(Activity _activity, List<Contact> _groups, ContactsAdapterListener _listener) {
		activity = _activity;
		this.itemGroups = _groups;
		listener = _listener;
	}

	public int getCount() {
		return itemGroups.size();
	}

	public Object getItem(int index) {
		return itemGroups.get(index);
	}

	public long getItemId(int index) {
		return index;
	}

	public View getView(int index, View rowView, ViewGroup parent) {
		Contact contact = itemGroups.get(index);

		// Inflation happens only for a new row; a recycled row keeps its views, and everything
		// below must overwrite them.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_here_users, parent, false);
		}

		ImageView contactAvatar = (ImageView) rowView.findViewById(R.id.contactAvatar);
		// Handlers read the contact from the tag, not from this call, so a recycled row reports
		// its newest contact.
		contactAvatar.setTag(contact);
		contactAvatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onAvatarClicked((Contact) v.getTag());
				}
			}
		});

		TextView contactNameTxt = (TextView) rowView.findViewById(R.id.contactNameTxt);
		contactNameTxt.setText(contact.getItemName());

		TextView lastMessageTxt = (TextView) rowView.findViewById(R.id.lastMessageTxt);

		LinearLayout contactRemove = (LinearLayout) rowView.findViewById(R.id.contactRemove);

		TextView contactTimeTxt = (TextView) rowView.findViewById(R.id.contactTimeTxt);
		ImageView unreadBackground = (ImageView) rowView.findViewById(R.id.unreadBackground);
		ProgressBar connecting = (ProgressBar) rowView.findViewById(R.id.connecting);
		connecting.setVisibility(View.INVISIBLE);

		contactRemove.setTag(contact);
		// The action area works as a join button only for groups that are not closed; taps on
		// closed groups and on user contacts do nothing.
		contactRemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					Contact c = (Contact) v.getTag();
					if (c.getType() == Contact.TYPE_GROUP) {
						ChatGroup group = (ChatGroup) c.getDetail();
						if(! group.isClosed()) {
							listener.onJoinGroup(c);
						}
					}
				}
			}
		});

		// A recycled row may hold the previous contact's last message and time, so both are
		// cleared first.
		lastMessageTxt.setText("");
		contactTimeTxt.setText("");
		if (contact.getLastMessage() != null) {
			lastMessageTxt.setText(contact.getLastMessage());
			lastMessageTxt.setVisibility(View.VISIBLE);
			if (contact.getLastUpdate() != null) {
				String lastUpdate = DateTimeUtils.formatDateTime(contact.getLastUpdate());
				contactTimeTxt.setText(lastUpdate);
			}
		}

		// Resets the label and background left by any earlier contact before the state checks
		// below change them.
		contactRemove.setBackgroundResource(R.drawable.green_button);
		TextView title = ((TextView) contactRemove.getChildAt(0));
		title.setText("JOIN");

		if (contact.getType() == Contact.TYPE_GROUP) {
			contactAvatar.setImageResource(R.drawable.group_icon);
			ChatGroup group = (ChatGroup) contact.getDetail();
			// A group other than the user's current one shows the join button and hides the time.
			// Inside the current group, a spinner shows while the group is not connected, unless
			// this device owns the group.
			if(! group.equals(AppSession.getInstance().getUser().getCurrentGroup())) {
				contactRemove.setVisibility(View.VISIBLE);
				contactTimeTxt.setVisibility(View.INVISIBLE);
				if(group.isClosed()) {
					contactRemove.setBackgroundColor(Color.TRANSPARENT);
					title.setText("Closed");
				}
			} else {
				contactRemove.setVisibility(View.INVISIBLE);
				if (! group.isConnected() && !HereChatService.getInstance().isGroupOwner()) {
					connecting.setVisibility(View.VISIBLE);
					contactTimeTxt.setVisibility(View.INVISIBLE);
				} else {
					contactTimeTxt.setVisibility(View.VISIBLE);
					connecting.setVisibility(View.INVISIBLE);
				}
				if(group.isClosed()) {
					contactRemove.setVisibility(View.VISIBLE);
					contactTimeTxt.setVisibility(View.INVISIBLE);
					contactRemove.setBackgroundColor(Color.TRANSPARENT);
					title.setText("Closed");
					connecting.setVisibility(View.INVISIBLE);
				}
			}
			
		} else {
			contactRemove.setVisibility(View.INVISIBLE);
			User user = (User) contact.getDetail();
			// Gender 1 gets the male icon; any other value, including unset ones, gets the female
			// icon.
			if (user.getGender() == 1) {
				contactAvatar.setImageResource(R.drawable.male);
			} else {
				contactAvatar.setImageResource(R.drawable.female);
			}
			// Contacts whose user is not yet accepted show Pending. Accepted contacts are marked
			// Disconnected only when their status equals STATUS_DISCONNECT.
			if (user.isAccepted()) {
				contactRemove.setVisibility(View.INVISIBLE);
				// status 3: disconnected
				if (contact.getStatus() == Contact.STATUS_DISCONNECT) {
					contactTimeTxt.setVisibility(View.INVISIBLE);
					contactRemove.setVisibility(View.VISIBLE);
					contactRemove.setBackgroundColor(Color.TRANSPARENT);
					title.setText("Disconnected");
					connecting.setVisibility(View.INVISIBLE);
				}
			} else {
				contactRemove.setVisibility(View.VISIBLE);
				contactRemove.setBackgroundColor(Color.TRANSPARENT);
				title.setText("Pending");
			}
		}
		// The unread marker's visibility is set on every bind, so a recycled row does not keep it
		// from the previous contact.
		if (contact.isUnRead()) {
			unreadBackground.setBackgroundResource(R.drawable.unread_copy_5);
			unreadBackground.setVisibility(View.VISIBLE);
		} else {
			unreadBackground.setVisibility(View.INVISIBLE);
		}
		
		
		contactAvatar.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Contact c = (Contact) v.getTag();
				if(listener != null) {
					listener.onAvatarLongClicked(c);
				}
				// Returning true consumes the long press, so the avatar's ordinary click handler
				// does not also fire.
				return true;
			} 
		});
		
		return rowView;
	}

	/**
	 * Implemented by the screen that owns the list; the adapter passes the tapped row's contact.
	 */
	public interface ContactsAdapterListener {
		void onAvatarClicked(Contact contact);
		
		void onAvatarLongClicked(Contact contact);

		void onJoinGroup(Contact contact);
	}
}
