/*
 * Shows a chat screen for one contact: either a group (type 0, whose detail is a ChatGroup) or a
 * single user (whose detail is a User). onCreateView loads the stored history from DatabaseUtil
 * into the list the adapter shows and wires the send, camera, leave and avatar actions. Input
 * starts locked until HereChatService reports the contact ready. Outgoing text goes through
 * sendMessage, which updates the adapter, then the contact, the service and the database in that
 * order. Incoming events arrive through HereChatListener callbacks, which are registered only
 * between onResume and onPause. The leave, delete and owner-closed paths all end in finish(), and
 * the isDisconnect and isShowingDisconnect flags stop the owner-closed dialog from repeating or
 * from following a leave the user started.
 */
package com.dalvirel.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvirel.adapter.HereChatAdapter;
import com.dalvirel.controller.NotiManager;
import com.dalvirel.database.DatabaseUtil;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatGroup;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Contact;
import com.dalvirel.model.User;
import com.dalvirel.ping2buzz.CameraActivity;
import com.dalvirel.service.HereChatService;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.UiUtils;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.R;
import com.torrovo.utils.DateTimeUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("RtlHardcoded")
public class ChatFragment extends BaseFragment implements HereChatService.HereChatListener, BlockUserHereModeFragment.BlockUserHereModeFragmentListener, GroupUsersFragment.GroupUsersFragmentListenner  {
	
	/**
	 * Request code for the CameraActivity launch; onActivityResult matches it before reading the
	 * "path" extra.
	 */
	private static final int REQUEST_TAKE_PICTURE = 1200;
	
	ListView listChatMessage;
	Context mContext;
	
	HereChatAdapter adapter;
	
	/**
	 * List handed to the adapter; the scroll-to-bottom runnables and the duplicate check in
	 * onNewMessageRecieve read it directly rather than through the adapter.
	 */
	List<ChatMessage> messages;
		
	TextView contactName;
	EditText edtChatMessage;
	ImageView imvContactAvatar;
	
	ImageView imvSend;
	
	Contact contact;
	TextView textSettingChat;
	LinearLayout waitingIcon;
							
	/**
	 * Set when this user leaves a group they don't own, or hands over to a private chat; while it
	 * is true onGroupOwnerDisconnected returns at once.
	 */
	boolean isDisconnect = false;
	
	Handler handler = new Handler();	
	
	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}
	
	/**
	 * Only group contacts (type 0) can be closed; for those it reads the ChatGroup flag set by
	 * confirmDisconnectContact or onGroupOwnerDisconnected, and any other type counts as open.
	 */
	public boolean isClosed() {
		if (contact.getType() == 0) {
			return ((ChatGroup)contact.getDetail()).isClosed();
		}
		return false;
	}

	/**
	 * The contact must be non-null: isClosed, displayUserInfo and the click handlers dereference
	 * it directly.
	 */
	public ChatFragment(Contact item, BaseFragmentListener listener) {
		super(listener);
		this.contact = item;		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.chat_fragment, container, false);
		listChatMessage = (ListView) v.findViewById(R.id.lvChatMessage);
		
		contactName = (TextView) v.findViewById(R.id.tvBuddyName);
		
		imvContactAvatar = (ImageView)v.findViewById(R.id.imvBuddyAvatar);
		imvContactAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (contact.getType() == 0) {
					GroupUsersFragment fragment = new GroupUsersFragment((ChatGroup)contact.getDetail(), listener, ChatFragment.this);
					fragment.show();	
				}
				
			}
		});
		
		mContext = getActivity();
		// mContext has to be assigned first, because both the history load and the adapter take
		// it.
		messages = DatabaseUtil.loadHistoryMessages(mContext, contact);			
		adapter = new HereChatAdapter(mContext, contact, messages);
			
		edtChatMessage = (EditText) v.findViewById(R.id.edtChatMessage);
		edtChatMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME Send action sends; returning false leaves the editor free to apply
				// its default handling of the action.
				if ( actionId == EditorInfo.IME_ACTION_SEND) {
					sendMessage("", edtChatMessage.getText().toString());
				}
                return false;
			}
		});
		
		ImageView closeChatPopup = (ImageView)v.findViewById(R.id.imvCloseChatPopup);
		closeChatPopup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();								
			}
		});
								
		listChatMessage.setAdapter(adapter);
		contactName.setText(contact.getItemName());
		// Registered with NotiManager while the view exists; onDestroyView removes it.
		NotiManager.getInstance().addNotiListener(this);
		
		imvSend = (ImageView) v.findViewById(R.id.imvSend);
		imvSend.setOnClickListener(new View.OnClickListener() {												
			public void onClick(View v) {
				sendMessage("", edtChatMessage.getText().toString());
			}
		});
		
		updateUserStatus(contact);
					
		v.findViewById(R.id.imvCamera).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), CameraActivity.class), REQUEST_TAKE_PICTURE);								
			}
		});
		
		displayUserInfo();
		
		v.findViewById(R.id.btnMoreGameOpen).setVisibility(View.INVISIBLE);
		v.findViewById(R.id.layoutGameRequest).setVisibility(View.INVISIBLE);
		
		// Posted so the selection runs after the ListView has taken the adapter; with an empty
		// history the index passed is -1.
		listChatMessage.post(new Runnable() {
			public void run() {
				listChatMessage.setSelection(messages.size() - 1);						
			}
		});
		
		ImageView blockChatPopup = (ImageView)v.findViewById(R.id.imvBlockOption);
		blockChatPopup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Group owners get a second confirmation that closes the group for everyone. A
				// non-owner in a group sets isDisconnect so the owner-closed notice won't follow.
				// A one-to-one contact is instead sent a disconnect message and marked status 3.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("Do you want to leave this group ?");
				builder.setPositiveButton("Leave", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (HereChatService.getInstance().isGroupOwner(contact)) {
							confirmDisconnectContact(contact);
						} else {
							if (contact.getType() == 0) {
								isDisconnect = true;	
								disconnectContact(contact);
							} else {
								disconnectFromUser(contact);
							}
						}												
					}
				});
				builder.setNegativeButton("Cancel", null);
				builder.show();
			}
		});

		waitingIcon = (LinearLayout) v.findViewById(R.id.waitingIcon);
		textSettingChat = (TextView) v.findViewById(R.id.textSettingChat);
		
		displayTutorial();
		
		// Input starts dimmed and disabled; enableChat unlocks it only once the service reports
		// the contact ready.
		imvSend.setAlpha(0.3f);
		imvSend.setEnabled(false);
		edtChatMessage.setEnabled(false);
		
		if (HereChatService.getInstance().isReadyToChat(contact)) {
			enableChat();
		} 
		// Checked after the ready test, so a closed group stays locked even if the service reports
		// it ready; the waiting indicator and leave button are also hidden.
		if (isClosed()) {
			disableChat();
			waitingIcon.setVisibility(View.INVISIBLE);
			blockChatPopup.setVisibility(View.INVISIBLE);
		}
		return v;
	}
	
	/**
	 * Tells the other user, sets the contact's status to 3, notifies contact listeners with a null
	 * contact and closes the screen.
	 */
	public void disconnectFromUser(Contact contact) {
		HereChatService.getInstance().sendDisconnectMessage(contact);
		contact.setStatus(3);
		HereChatService.getInstance().notifyContactsChanged(null);
		finish();
	}
	
	public void enableChat() {
		imvSend.setAlpha(1.0f);
		imvSend.setEnabled(true);
		edtChatMessage.setEnabled(true);
		waitingIcon.setVisibility(View.GONE);		
	}
	/**
	 * Shows the waiting indicator unless the group is closed. The status text depends on the
	 * no-argument isGroupOwner rather than the contact-specific check used elsewhere.
	 */
	void disableChat() {
		imvSend.setAlpha(0.3f);
		imvSend.setEnabled(false);
		edtChatMessage.setEnabled(false);
		waitingIcon.setVisibility(View.VISIBLE);
		if (isClosed()) {
			waitingIcon.setVisibility(View.INVISIBLE);
		}
		if (HereChatService.getInstance().isGroupOwner()) {
			textSettingChat.setText("We will inform you when someone is connected");
		} else {
			textSettingChat.setText("Setting up your chat");
		}
	}
	
	/**
	 * The service listener is held only while resumed, so callbacks that arrive while paused don't
	 * reach this screen; the NotiManager registration follows the view's lifetime instead.
	 */
	public void onResume() {
		super.onResume();	
		HereChatService.getInstance().addListener(this);
	};
	
	public void onPause() {
		super.onPause();			
		HereChatService.getInstance().removeListener(this);
	};

	@Override
	public void onDestroyView() {
		NotiManager.getInstance().removeListener(this);
		super.onDestroyView();
	}

	/**
	 * Returns without sending only when both the text and the image path are empty;
	 * whitespace-only text is still sent. The id is the sender's user id, an underscore, and a
	 * yyyyMMddHHmmssS timestamp.
	 */
	public void sendMessage(String attachedImage, String msg) {		
		if (msg.equals("") && attachedImage.length() <= 0) {
			return;
		}
		final ChatMessage message = new ChatMessage(msg, new Date());
		message.setMsgId(AppSession.getInstance().getUser().getUserID() + "_"
						+ DateTimeUtils.getTime("yyyyMMddHHmmssS"));
		// With an image, any typed text is replaced by "Send Image", and the decoded file is saved
		// again as msg_<id>.png, so the id must already be set.
		if (attachedImage.length() > 0) {
			message.setAttachImage(new File(attachedImage));
			message.setImageLocationPath(attachedImage);
			MyLog.d("Path Image:", message.getAttachImage().getPath());
			message.setMessage("Send Image");
			Bitmap bitmap = BitmapFactory.decodeFile(message.getAttachImage().getPath());
			ImageUtils.saveBitmap(mContext, bitmap, "msg_" + message.getMsgId() + ".png");
		}
		message.setSender(AppSession.getInstance().getUser());
		message.setSenderId(AppSession.getInstance().getUser().getUserID());
		
		message.setTime(Calendar.getInstance().getTime());				
		
		// The bubble appears before the network send and the database write. The contact's last
		// message and time are updated so the contact list reflects the new message.
		adapter.addNewMessageToBottom(message);
		adapter.notifyDataSetChanged();
		
		contact.setLastMessage(message.getMessage());
		contact.setLastUpdate(Calendar.getInstance().getTime());
			
		listChatMessage.post(new Runnable() {
			public void run() {
				listChatMessage.setSelection(messages.size() - 1);						
			}
		});
		edtChatMessage.setText("");
		Log.d("Temp ID", "" + message.getMsgId());
		// The recipient is set just before the service call, which needs it to route the message.
		message.setToContact(contact.getContactID());
		HereChatService.getInstance().sendMessage(message, contact);
		adapter.notifyDataSetChanged();
		
		// Persisted after the service call; contact listeners are then notified and the contact
		// row, now holding the new last message, is saved.
		DatabaseUtil.addMessage(message, mContext);
		HereChatService.getInstance().notifyContactsChanged(contact);
		DatabaseUtil.updateContact(mContext, contact);
		
		// Guarded because the fragment may no longer be attached to an activity.
		if (getActivity() != null) {
			UiUtils.disableSoftKeyboard(getActivity());
		}
	}
			
	/**
	 * Groups get the group icon; for a user, gender 0 selects the female drawable and any other
	 * value the male one.
	 */
	private void displayUserInfo() {		
		if (contact.getType() == 0) {
			imvContactAvatar.setImageResource(R.drawable.group_icon);
		} else {
			User user = (User)contact.getDetail();
			if (user.getGender() == 0) {
				imvContactAvatar.setImageResource(R.drawable.female);
			} else {
				imvContactAvatar.setImageResource(R.drawable.male);
			}	
		}
		contactName.setText(contact.getItemName());
	}
	
	/**
	 * Touches the notification only if the contact was unread, and clears the flag first.
	 */
	public void updateUserStatus(Contact item) {
		if (item.isUnRead() == true) {
			item.setUnRead(false);
			NotiManager notiManager = NotiManager.getInstance();
			notiManager.updateNotification();
		}
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera returns no data, so nothing is sent. Otherwise the photo goes out
		// with whatever is in the input box, which sendMessage then replaces with "Send Image".
		if(requestCode == REQUEST_TAKE_PICTURE) {
			if(data != null) {
				String path = data.getStringExtra("path");
				sendMessage(path, edtChatMessage.getText().toString());
			}
		} 
	}

	@Override
	public void onListUsersChanged() {
		// Runs on every member-list change, so the input lock follows the service's ready state in
		// both directions.
		displayUserInfo();
		if (HereChatService.getInstance().isReadyToChat(contact)) {
			enableChat();
		} else {
			disableChat();
		}
	}

	@Override
	public void onNewMessageRecieve(ChatMessage message, Contact toContact) {
		// Events for other contacts are ignored, and ids are compared case-insensitively. The
		// contains check keeps a message already in the list from being appended twice; the list
		// is refreshed and scrolled either way.
		if (toContact.getContactID().equalsIgnoreCase(contact.getContactID())) {
			if (messages.contains(message) == false) {
				adapter.addNewMessageToBottom(message);	
			}
			adapter.notifyDataSetChanged();										
						
			listChatMessage.post(new Runnable() {
				public void run() {
					listChatMessage.setSelection(messages.size() - 1);						
				}
			});
			// The message has been seen on screen, so the contact is marked read and listeners are
			// told.
			contact.setUnRead(false);
			HereChatService.getInstance().notifyContactsChanged(contact);			
		} 
	}

	@Override
	public void onNewUserConnect(Contact user) {		
	}
	
	/**
	 * Shown only while the "here_chat" preference is true (its default); it is set to false right
	 * after the dialog is shown, whether or not OK is tapped.
	 */
	void displayTutorial() {		
		boolean isFirstTime = Utils.getInstance().getPreferenceBoolean("here_chat", getActivity(), true);
		if (isFirstTime) {			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Tap the group avatar if you want to chat privately with one of the member. 1:1 chat will be synchronized once you are connected to an internet connection");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {				
				}
			});
			builder.setTitle(getString(R.string.app_name));
			builder.show();
			Utils.getInstance().savePreferenceBoolean("here_chat", getActivity(), false);
		}
	}

	/**
	 * Offers deletion. Owners get the extra confirmation that closes the group, while others
	 * disconnect directly; unlike the leave button, this path does not set isDisconnect.
	 */
	@Override
	public void onDisconnect(final Contact contact) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Do you want to delete this group ?\n(It will be automatically deleted after 7 days if no activity)");
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (HereChatService.getInstance().isGroupOwner(contact)) {
					confirmDisconnectContact(contact);
				} else {
					disconnectContact(contact);
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
		
	}
	
	/**
	 * The group is marked closed before disconnectContact saves the contact, so the closed flag is
	 * written to the database.
	 */
	void confirmDisconnectContact(final Contact contact) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Are you sure you want to disconnect, participants won’t be able to chat anymore");
		builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (contact.getType() == 0) {
					((ChatGroup)contact.getDetail()).setClosed(true);					
				}
				disconnectContact(contact);														
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}
	
	/**
	 * Saves the contact first. If it is the session user's current group, the user's group list is
	 * emptied. It then disconnects through the service, notifies listeners with null and closes.
	 */
	public void disconnectContact(Contact contact) {
		MyLog.d("disconnectContact", "disconnectContact");
		DatabaseUtil.updateContact(mContext, contact);
		adapter.notifyDataSetChanged();
		
		if( (AppSession.getInstance().getUser().getCurrentGroup() != null) && (AppSession.getInstance().getUser().getCurrentGroup().getItemId().equalsIgnoreCase(contact.getContactID()))) {
			AppSession.getInstance().getUser().getGroups().clear();				
		}
		
		HereChatService.getInstance().disconnect(contact);
		HereChatService.getInstance().notifyContactsChanged(null);
		finish();
	}
	
	/**
	 * Called when a member is tapped in GroupUsersFragment. If the user has no contact yet, or the
	 * existing one isn't accepted, a new connection is made and this screen closes; either way a
	 * new ChatFragment is shown for the resulting contact.
	 */
	@Override
	public void onConnectedUser(User user) {
		Contact contact = HereChatService.getInstance().findContactByUser(user);
		
		if (contact == null ||  ((User)contact.getDetail()).isAccepted() == false) {	
			// Setting the flag keeps this closing screen from showing the owner-closed dialog while
			// it hands over to the private chat.
			isDisconnect = true;
			contact = HereChatService.getInstance().connectUser(user);
			finish();			
		} 
		ChatFragment chatFragment = new ChatFragment(contact, listener);
		chatFragment.show();
	}
	
	/**
	 * Set by the first owner-closed callback so repeats show only one dialog; it is never reset,
	 * since the dialog ends by finishing the screen.
	 */
	boolean isShowingDisconnect = false;
	@Override
	public void onGroupOwnerDisconnected() {
		if (isShowingDisconnect == true) return;
		if (isDisconnect == true ) return;
		isShowingDisconnect = true;						
		// For a group, the closed flag and the emptied member list are applied and saved before
		// the dialog appears.
		if (contact.getType() == 0) {
			((ChatGroup)contact.getDetail()).setClosed(true);
			((ChatGroup)contact.getDetail()).getUsers().clear();
			HereChatService.getInstance().notifyContactsChanged(null);
			DatabaseUtil.updateContact(mContext, contact);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("The group chat has been closed by the owner. Sorry, you can’t continue chatting in this group");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// Both OK and a back-button cancel close the screen, so the user cannot stay in the closed
		// group.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {				
				finish();
			}
		});
		builder.setTitle(getString(R.string.app_name));
		builder.show();				
	}
}
