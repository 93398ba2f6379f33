/*
 * Lists invite candidates with avatar, name and a check mark shown when the item's check flag is
 * set. getFilter narrows the visible list by a case-insensitive substring match on the name. On
 * its first call it keeps the full list in store, so later keys filter that full list rather than
 * the previous result, and a null key restores it.
 */
package com.dalvirel.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvirel.model.InviteItem;
import com.quamedor.flightchat.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class InviteAdapter extends BaseAdapter {
	private Activity activity;
	private List<InviteItem> contacts;
	/**
	 * Null until the first getFilter call, after that the unfiltered list.
	 */
	private  List<InviteItem> store = null;
	
	public InviteAdapter(Activity activity, List<InviteItem> contacts) {
		this.activity = activity;
		this.contacts = contacts;
		this.store=null;
	}
	
	/**
	 * Looks only at the currently visible, possibly filtered items; an empty list yields true.
	 */
	public boolean noChoice() {
		for (InviteItem item : contacts) {
			if (item.check) return false;
		}
		return true;
	}
	
	public void getFilter(String key) {
		if (store == null) {
			this.store = contacts;
		}
		
		if (key!=null) {
			// Key "an" keeps both "Dana" and "ANDY", since both sides are lowercased; an empty key
			// keeps every item.
			List<InviteItem> tmp = new ArrayList<InviteItem>();
			for (InviteItem item : this.store) {
				if (item.name.toLowerCase().contains(key.toLowerCase())) {
					tmp.add(item);
				}
			}
			this.contacts = tmp;
		} else {
			this.contacts = this.store;
		}
		this.notifyDataSetChanged();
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
	public View getView(final int position, View rowView, ViewGroup parent) {
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
			rowView = inflater.inflate(R.layout.item_invite_friends, parent,false);
		}
		
		InviteItem item = contacts.get(position);
		ImageView imgInviteAvatar = (ImageView) rowView.findViewById(R.id.imgInviteAvatar);
		
		// Picasso loads the avatar URL into the recycled image view.
		Picasso.with(activity).load(item.avatar).into(imgInviteAvatar);
		
		
		TextView tvInviteName = (TextView) rowView.findViewById(R.id.tvInviteName);
		tvInviteName.setText(item.name);
		
		ImageView imgInviteCheck = (ImageView) rowView.findViewById(R.id.imgInviteCheck);
		// INVISIBLE rather than GONE keeps the row's layout the same whether or not the item is
		// checked.
		imgInviteCheck.setVisibility(item.check?View.VISIBLE:View.INVISIBLE);
		
		return rowView;
	}

}
