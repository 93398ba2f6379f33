/*
 * Feeds a list with one row per group member. It inflates the row layout only when the list hands
 * over no recycled row, then fills the icon and name from the User at that position. The list
 * passed in is held, not copied, so getCount and getView read its current contents on every call.
 */
package com.dalvirel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvirel.model.User;
import com.quamedor.flightchat.R;

import java.util.List;

/**
 * Members of a group chat: a male or female icon and the member's name each.
 */
public class GroupUsersAdapter extends BaseAdapter {
	private Context context;
	private List<User> users;

	public GroupUsersAdapter(Context _context, List<User> _users) {
		context = _context;
		users = _users;
	}

	public int getCount() {
		return users.size();
	}

	public Object getItem(int index) {
		return users.get(index);
	}

	public long getItemId(int index) {
		// The position doubles as the id, so an id follows the position rather than the user when
		// the list changes.
		return index;
	}

	public View getView(int index, View rowView, ViewGroup parent) {
		// A recycled row is reused as it is. Both the icon and the name are set again below, so
		// nothing from the previous user stays on screen.
		if (rowView == null) {
			rowView = LayoutInflater.from(context).inflate(R.layout.item_group_users, parent, false);
		}
		User user = users.get(index);
		ImageView imgGroupUser = (ImageView) rowView.findViewById(R.id.imgGroupUser);
		// Only gender 1 picks the male icon. Every other value, 0 included, shows the female one.
		if (user.getGender() == 1) {
			imgGroupUser.setImageResource(R.drawable.male);
		} else {
			imgGroupUser.setImageResource(R.drawable.female);
		}
		TextView tvGroupUserName = (TextView) rowView.findViewById(R.id.tvGroupUserName);
		tvGroupUserName.setText(user.getItemName());
		return rowView;
	}
}
