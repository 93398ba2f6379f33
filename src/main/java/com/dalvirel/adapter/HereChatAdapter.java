/*
 * Renders a chat conversation as message rows and date separator rows. Each row's layout follows
 * the ChatMessage's own type: ordinary messages inflate a right or left layout depending on
 * isMine, and separator entries show a formatted date. addNewMessage inserts at the head and
 * addNewMessageToBottom appends, each first adding a separator entry when the neighbouring message
 * falls on another date per isTwoSeperateDate. Neither of those two notifies the list, so the
 * caller must call notifyDataSetChanged. The message list is the caller's own and is handed back
 * by getListChatMessage.
 */
package com.dalvirel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Contact;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.R;
import com.torrovo.utils.StringUtils;

import java.util.List;
import java.util.TreeSet;

public class HereChatAdapter extends BaseAdapter {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	private List<ChatMessage> mData = null;
	/**
	 * Positions recorded by addSectionHeaderItem; getItemViewType answers only from this set.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	private LayoutInflater mInflater;
	Context mContext;
	Contact contact;
	/**
	 * Only stored and returned; rendering does not read it.
	 */
	private boolean isUnread;

	private Utils util = Utils.getInstance();

	public HereChatAdapter(Context context, Contact _contact, List<ChatMessage> msgs) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = msgs;
		mContext = context;
		contact = _contact;
	}

	public void addItem(final ChatMessage item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public List<ChatMessage> getListChatMessage() {
		return mData;
	}

	/**
	 * Compares against the current head. If the head is dated day 5 and the new message day 4, the
	 * list becomes [new(4), separator(5), old head(5), ...], so the separator sits just above the
	 * messages of its date.
	 */
	public void addNewMessage(ChatMessage message) {
		ChatMessage lastMessage = null;
		if (mData.size() > 0) {
			lastMessage = mData.get(0);
		}

		if (lastMessage != null && Utils.getInstance().isTwoSeperateDate(lastMessage.getTime(),message.getTime())) {
			// Insert a date separator row, dated as the messages below it
			ChatMessage timeSeperate = new ChatMessage("", lastMessage.getTime());
			timeSeperate.setType(TYPE_SEPARATOR);
			mData.add(0, timeSeperate);
		}

		mData.add(0, message);
	}

	/**
	 * Compares against the last entry. If it is dated day 4 and the new message day 5, the tail
	 * becomes [..., last(4), separator(5), new(5)].
	 */
	public void addNewMessageToBottom(ChatMessage message) {
		ChatMessage lastMessage = null;
		if (mData.size() > 0) {
			lastMessage = mData.get(mData.size() -1);
		}

		if (lastMessage != null && Utils.getInstance().isTwoSeperateDate(lastMessage.getTime(),message.getTime())) {
			// Insert a date separator row, dated as the message below it
			ChatMessage timeSeperate = new ChatMessage("", message.getTime());
			timeSeperate.setType(TYPE_SEPARATOR);
			mData.add(timeSeperate);
		}

		mData.add(message);
	}

	public void addSectionHeaderItem(final ChatMessage item) {
		mData.add(item);
		// Records the index the item just received, which is size minus one after the add.
		sectionHeader.add(mData.size() - 1);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new view is inflated on every call and convertView is not reused, since the layout depends
	 * on both row type and sender; the holder is attached but never read back.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatMessage message = mData.get(position);
		int rowType = message.getType();

		ViewHolder holder = new ViewHolder();

		switch (rowType) {
		case TYPE_ITEM:
			if(message.isMine()){
				convertView = mInflater.inflate(R.layout.item_chat_right, null);
			}else{
				convertView = mInflater.inflate(R.layout.item_chat_left_heremode, null);
			}

			holder.textView = (TextView) convertView.findViewById(R.id.txvLeftChatMessage);
			holder.time = (TextView) convertView.findViewById(R.id.txvTime);
			// Rows whose message has no time leave the time view as inflated.
			if (message.getTime() != null) {
				holder.time.setText(util.date2Time(message.getTime(), "HH:mm"));
			}
			holder.textView.setText(message.getMessage());


			// Text mode needs no attach URL, no local image path and a text other than "Send
			// Image" in any letter case. Otherwise the image is looked up by the file name "msg_"
			// plus the message id plus ".png", whatever the URL.
			if (StringUtils.isEmpty(message.getAttachUrl()) && StringUtils.isEmpty(message.getImageLocationPath()) &&
					!"Send Image".equalsIgnoreCase(message.getMessage())) {
				ImageView imgAttachImage = (ImageView) convertView.findViewById(R.id.imgAttachImage);
				// findViewById returns null when the inflated layout lacks this id, so either chat
				// layout can be used here.
				if (imgAttachImage != null)
					imgAttachImage.setVisibility(View.GONE);
				holder.textView.setVisibility(View.VISIBLE);
			} else {
				MyLog.d("Image URL:", message.getAttachUrl() + "");
				final ImageView imgAttachImage = (ImageView) convertView.findViewById(R.id.imgAttachImage);
				
				ImageUtils.displayMessageImage(mContext, "msg_" + message.getMsgId() + ".png", imgAttachImage);

				imgAttachImage.setVisibility(View.VISIBLE);
				holder.textView.setVisibility(View.GONE);

				imgAttachImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
			}

			// Only layouts that contain the sender strip reach this block. It is shown for group
			// contacts with a known sender; gender 0 picks the girl icon and any other value the
			// men icon.
			LinearLayout layoutSender = (LinearLayout)convertView.findViewById(R.id.layoutSender);
			if (layoutSender!=null) {
				ImageView imgGender = (ImageView) convertView.findViewById(R.id.imgSenderGender);
				TextView senderName = (TextView)convertView.findViewById(R.id.textSenderName);
				if (contact.getType() == Contact.TYPE_GROUP) {
					layoutSender.setVisibility(View.VISIBLE);
					if (message.getSender() != null) {
						if (message.getSender().getGender() == 0 ) {
							imgGender.setImageResource(R.drawable.icon_girl);
						} else {
							imgGender.setImageResource(R.drawable.men_icon_copy);
						}

						senderName.setText(message.getSender().getName());
					} else {
						layoutSender.setVisibility(View.GONE);
					}

				}
				else {
					layoutSender.setVisibility(View.GONE);
				}
			}
			break;
		case TYPE_SEPARATOR:
			convertView = mInflater.inflate(R.layout.section_header_item_chat, null);
			holder.textView = (TextView) convertView.findViewById(R.id.tvTimeSeparator);

			// The separator shows its date in the pattern day/month/year plus the weekday name.
			holder.textView.setText(util.date2String(message.getTime(), "dd/MM/yyyy EEE"));
			break;

		default:
			break;
		}

		convertView.setTag(holder);
		return convertView;
	}

	public static class ViewHolder {
		public TextView textView;
		public TextView time;
	}

	public boolean isUnread() {
		return isUnread;
	}

	public void setUnread(boolean isUnread) {
		this.isUnread = isUnread;
	}

}
