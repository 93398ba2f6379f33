/*
 * Shows the nearby contact and group list kept by HereChatService and lets the user open chats,
 * create, join, disconnect or delete groups. onCreateView builds the screen through loadView.
 * loadView binds an adapter over the service's contact list, registers the fragment as a service
 * listener and starts a repeating scan cycle, and onDestroyView cancels both. Service callbacks
 * for list changes, new messages and owner disconnects refresh the adapter. User actions pass
 * through confirmation dialogs before calling the service and DatabaseUtil. A contact of type 0
 * holds a ChatGroup detail and is treated as a group; other types are cast to User, and the
 * session user's current group decides what may be opened or joined.
 */
package com.dalvirel.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvirel.adapter.ContactsAdapter;
import com.dalvirel.database.DatabaseUtil;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatGroup;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Contact;
import com.dalvirel.model.User;
import com.dalvirel.ping2buzz.MainActivity;
import com.dalvirel.ping2buzz.OnChangeViewListener;
import com.dalvirel.service.HereChatService;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.UiUtils;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.R;

import java.util.List;

/**
 * Serves as the adapter's callback target for avatar taps and join requests, and as a
 * HereChatService listener for list, message and owner-disconnect events.
 */
public class HereUsersFragment extends BaseFragment implements ContactsAdapter.ContactsAdapterListener, HereChatService.HereChatListener {
	// @formatter:off
	ContactsAdapter adapter;

	/**
	 * Set in onAttach, before onCreateView runs, and used as the context for every dialog,
	 * database call and preference read in this class.
	 */
	private Activity mContext;
	private ListView listItemChat;

	ImageView imgSearch;
	/**
	 * In milliseconds, this is both the delay before the first search cycle and how long each
	 * cycle's animation stays on screen, so a full cycle lasts 24 s.
	 */
	static final int TIME_REFRESH = 12000;
	Handler handler = new Handler();
	/**
	 * Each run restarts a search cycle; displaySearchAnimation reposts this runnable, so once
	 * started the cycle repeats every two TIME_REFRESH periods until the view is destroyed.
	 */
	Runnable runableSearch = new Runnable() {
		@Override
		public void run() {
			MyLog.d("runableSearch", "restart scan wifi");
			displaySearchAnimation();
		}
	};
	EditText textCreateContact;
	TextView titleCreateContact;
	/**
	 * Set while a new group is waiting for the service's onCreated callback.
	 */
	boolean isCreatingContact = false;
	OnChangeViewListener onChangeViewListener;
	ImageView imageViewAvatar;
	TextView myspaceNameTxt;
	// @formatter:on
	public HereUsersFragment() {
		// The no-argument constructor uses the MainActivity singleton as both the base listener
		// and the view-change listener.
		super(MainActivity.getInstance());
		onChangeViewListener = MainActivity.getInstance();
	}

	public HereUsersFragment(BaseFragmentListener _listener, OnChangeViewListener onChangeViewListener) {
		super(_listener);
		this.onChangeViewListener = onChangeViewListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The avatar and name are refreshed on every return to the screen as well as in loadView;
		// both views are looked up in loadView, so this depends on the view having been created.
		ImageUtils.loadImage(getActivity(), User.getAvatarName(), imageViewAvatar);
		myspaceNameTxt.setText(AppSession.getInstance().getUser().getName());
		new IntentFilter("com.dalvirel.ping2buzz.data").addAction("com.dalvirel.ping2buzz.backend");
	}

	/**
	 * Wires all views and listeners for a freshly inflated layout and must run once per
	 * onCreateView, since it also registers with the service and posts the first search.
	 */
	private void loadView(View mainView) {
		imageViewAvatar = (ImageView) mainView.findViewById(R.id.imgMyAvatar);
		MyLog.d("List User Screen", "Update Avatar");
		ImageUtils.loadImage(getActivity(), User.getAvatarName(), imageViewAvatar);
		RelativeLayout myspaceHeader = (RelativeLayout) mainView.findViewById(R.id.myspaceHeader);
		myspaceHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onChangeViewListener != null) {
					// Tapping the header switches the host to view item 0.
					onChangeViewListener.setCurrentViewItem(0);
				}
			}
		});
		myspaceNameTxt = (TextView) mainView.findViewById(R.id.myspaceNameTxt);
		String myName = AppSession.getInstance().getUser().getName();
		myspaceNameTxt.setText(myName);

		listItemChat = (ListView) mainView.findViewById(R.id.listContact);

		List<Contact> contactsList = HereChatService.getInstance().getContacts();

		adapter = new ContactsAdapter(mContext, contactsList, this);
		listItemChat.setAdapter(adapter);

		listItemChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final Contact itemGroup = (Contact) parent.getItemAtPosition(position);
				// A group opens only if it is the user's current group or is closed; for example,
				// another device's open group returns here. A user contact opens only once
				// accepted.
				if (itemGroup.getType() == 0) {
					// If you are not the owner of the current group and your
					// contact is different from your current so don't open the
					// chat
					if (!itemGroup.getDetail().equals(AppSession.getInstance().getUser().getCurrentGroup())) {
						if (!((ChatGroup) itemGroup.getDetail()).isClosed()) {
							return;
						}
					}
				} else {
					User user = (User) itemGroup.getDetail();
					if (!user.isAccepted()) {
						return;
					}

				}
				// The unread flag is cleared, saved and redrawn before the chat is shown, so the
				// list no longer marks it when the user returns.
				itemGroup.setUnRead(false);
				DatabaseUtil.updateContact(mContext, itemGroup);
				adapter.notifyDataSetChanged();
				ChatFragment chatFragment = new ChatFragment(itemGroup, listener);
				chatFragment.show();
			}
		});
		listItemChat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// An owned group gets a second confirmation through confirmDisconnectContact, and
				// any other contact is deleted at once; returning true consumes the long press so
				// the item click does not also fire.
				final Contact contact = (Contact) listItemChat.getItemAtPosition(position);

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("Do you want to delete this group ?\n(It will be automatically deleted after 7 days if no activity)");
				builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (HereChatService.getInstance().isGroupOwner(contact)) {
							confirmDisconnectContact(contact);
						} else {
							deleteContact(contact);
						}
					}
				});
				builder.setNegativeButton("Cancel", null);
				builder.show();
				return true;
			}
		});
		// The fragment registers itself on every view creation; onDestroyView removes it.
		HereChatService.getInstance().addListener(this);
		titleCreateContact = (TextView) mainView.findViewById(R.id.titleCreateContact);
		textCreateContact = (EditText) mainView.findViewById(R.id.textCreateContact);
		mainView.findViewById(R.id.imgCreateContact).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The create button toggles the editor: a hidden field is shown, an empty visible
				// field is closed, and typed text goes on to confirmation.
				if (textCreateContact.getVisibility() == View.VISIBLE) {
					if (textCreateContact.getText().toString().length() == 0) {
						endCreatingContact();
					} else {
						confirmCreateContact();
					}
				} else {
					startCreatingGroupContact();
				}
			}
		});

		imgSearch = (ImageView) mainView.findViewById(R.id.imgSearching);
		// The first search cycle starts TIME_REFRESH ms after the view is built, not at once.
		handler.postDelayed(runableSearch, TIME_REFRESH);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Ends what loadView started: the service's callbacks and the search cycle.
		HereChatService.getInstance().removeListener(this);
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	/**
	 * Second dialog shown only for groups this device owns; confirming leads to the same
	 * deleteContact used for other contacts.
	 */
	void confirmDisconnectContact(final Contact contact) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Are you sure you want to disconnect, participants won’t be able to chat anymore");
		builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteContact(contact);
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	/**
	 * Removes the contact from the database and from the service's list, then refreshes. Every
	 * branch ends in disconnect; the only difference is that the user's group list is cleared when
	 * the deleted contact's id matches the current group's item id, compared ignoring case.
	 */
	public void deleteContact(Contact contact) {
		DatabaseUtil.deleteContact(mContext, contact);
		HereChatService.getInstance().getContacts().remove(contact);
		adapter.notifyDataSetChanged();
		if (AppSession.getInstance().getUser().getCurrentGroup() != null) {
			if (AppSession.getInstance().getUser().getCurrentGroup().getItemId().equalsIgnoreCase(contact.getContactID())) {
				AppSession.getInstance().getUser().getGroups().clear();
				HereChatService.getInstance().disconnect(contact);
			} else {
				HereChatService.getInstance().disconnect(contact);
			}
		} else {
			HereChatService.getInstance().disconnect(contact);
		}

	}

	/**
	 * Display the searching ANimation when the application is scanning people
	 * s around
	 */
	public void displaySearchAnimation() {
		// Reached when a delayed run fires after the fragment has left its activity; returning
		// before the repost below also ends the cycle.
		if (getActivity() == null) {
			return;
		}

		// Restart the Wifi Scanning
		if (!HereChatService.getInstance().isGroupOwner()) {
			HereChatService.getInstance().restartScan();
			// Setup animation
			imgSearch.setVisibility(View.VISIBLE);
			// The pivot is absolute: x is 0 and y is the search_size_small dimension in pixels, so
			// the icon swings around a point on its left edge.
			RotateAnimation animation = new RotateAnimation(0, 360, 0, getResources().getDimensionPixelSize(R.dimen.search_size_small));
			animation.setDuration(6000);
			// A 6000 ms rotation repeated 10 times lasts about 66 s, longer than TIME_REFRESH, so
			// the clear below is what actually stops it.
			animation.setRepeatCount(10);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});
			imgSearch.startAnimation(animation);
		}
		// Clear the Search image after TIME_REFRESH and schedule the next search
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Timeline: at 0 s the scan and animation start, at 12 s the icon is cleared and
				// hidden and the next run is posted, and at 24 s the cycle starts again.
				imgSearch.clearAnimation();
				imgSearch.setVisibility(View.GONE);
				handler.postDelayed(runableSearch, TIME_REFRESH);
			}
		}, TIME_REFRESH);
	}

	/**
	 * Create the new contact from the textCreateContact
	 */
	public void createContact() {
		// For current contact
		for (Contact c : HereChatService.getInstance().getContacts()) {
			// Every existing contact is given status 3 before the new group is made, the same
			// status onGroupOwnerDisconnected assigns.
			c.setStatus(3);
		}

		// create group chat
		ChatGroup newGroup = new ChatGroup();
		// The id is the typed name with a fixed prefix; typing Gate 12 gives the id F2CGGate 12,
		// so the id is unique only as long as the name is.
		newGroup.setId("F2CG" + textCreateContact.getText().toString());

		newGroup.setName(textCreateContact.getText().toString());
		newGroup.setIsOwner(true);
		newGroup.setJoin(true);
		newGroup.setConnected(true);
		newGroup.setClosed(false);

		// This flag stays set until the group is created, and onGroupOwnerDisconnected ignores
		// events while it is set.
		isCreatingContact = true;

		// createGroup returns the contact immediately, and it is stored right away; opening the
		// chat and clearing isCreatingContact wait for onCreated.
		Contact contact = HereChatService.getInstance().createGroup(newGroup, new HereChatService.OnCreateGroupListener() {

			@Override
			public void onCreated(Contact c) {
				isCreatingContact = false;
				ChatFragment chatFragment = new ChatFragment(c, listener);
				chatFragment.show();
			}
		});
		DatabaseUtil.updateContact(mContext, contact);

		User user = AppSession.getInstance().getUser();
		// The new group becomes the session's current group before any network confirmation, which
		// is what later owner checks compare against.
		user.setCurrentGroup(newGroup);

		// Must follow the reads of textCreateContact above, because it empties the field.
		endCreatingContact();

		// Display the creation notice only the first few times
		int alertCreateContact = Utils.getInstance().getPreferenceInt("create_group", mContext, 0);
		if (alertCreateContact < 3) {
			alertCreateContact++;
			Utils.getInstance().savePreferenceInt("create_group", mContext, alertCreateContact);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage("You group is created, wait for people to join it and start chatting.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.show();
		}

		showGroupOwner();
	}

	/**
	 * Informational dialog with a no-op OK button, shown after every group creation.
	 */
	void showGroupOwner() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage("As a group owner you cannot JOIN or see other group until you close/delete your group chat");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	/**
	 * When creating a contact while the user is currently a group owner, ask
	 * for confirmation before closing the current group
	 */
	void confirmCreateContact() {
		// Check if the current user is a GROUP Owner,
		// Display the confirm DIALOG
		if (HereChatService.getInstance().isGroupOwner()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage("Are you sure you want to create a new group chat, participants of your other group won’t be able to chat anymore");
			builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Delete the previous GROUP
					ChatGroup chatgroup = AppSession.getInstance().getUser().getCurrentGroup();
					// With no current group, nothing is disconnected and creation goes straight
					// ahead.
					if (chatgroup != null) {
						Contact contact = null;
						for (Contact c : HereChatService.getInstance().getContacts()) {
							// Finds the list entry for the current group by equals, not identity.
							if (c.getDetail().equals(chatgroup)) {
								contact = c;
								break;
							}
						}
						if (contact != null) {
							if (HereChatService.getInstance().isGroupOwner(contact)) {
								// The closed flag is set before disconnectContact, which saves the
								// contact, so the stored record shows the group as closed.
								if (contact.getType() == 0) {
									((ChatGroup) contact.getDetail()).setClosed(true);
								}
								disconnectContact(contact);
							} else {
								HereChatService.getInstance().sendDisconnectMessage(null);
							}
						} else {
							HereChatService.getInstance().sendDisconnectMessage(null);
						}
					}

					createContact();
				}
			});
			builder.setNegativeButton("Cancel", null);
			builder.show();
		} else {
			// A non-owner creates without a dialog, after first broadcasting a disconnect message.
			HereChatService.getInstance().sendDisconnectMessage(null);
			createContact();
		}

	}

	/**
	 * Unlike deleteContact, this keeps the contact in the list and database, saving its current
	 * state instead. It also tells the service that contacts changed after disconnecting.
	 */
	public void disconnectContact(Contact contact) {
		MyLog.d("disconnectContact", "disconnectContact");
		DatabaseUtil.updateContact(mContext, contact);
		adapter.notifyDataSetChanged();
		if (AppSession.getInstance().getUser().getCurrentGroup() != null) {
			if (AppSession.getInstance().getUser().getCurrentGroup().getItemId().equalsIgnoreCase(contact.getContactID())) {
				AppSession.getInstance().getUser().getGroups().clear();
			}
		}
		HereChatService.getInstance().disconnect(contact);
		HereChatService.getInstance().notifyContactsChanged(null);
	}

	/**
	 * Swaps the title for the name field and opens the keyboard on it.
	 */
	public void startCreatingGroupContact() {
		titleCreateContact.setVisibility(View.GONE);
		textCreateContact.setVisibility(View.VISIBLE);
		UiUtils.enableSoftKeyboard(mContext, textCreateContact);
		textCreateContact.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action can confirm; any other editor action, or Done on an empty
				// field, closes the editor.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (v.getText().toString().length() == 0) {
						endCreatingContact();
						return false;
					}
					confirmCreateContact();
					return true;

				} else {
					endCreatingContact();
					return false;
				}
			}
		});
		Handler handler = new Handler();
		// After 500 ms the window's soft input mode is set to always visible and the keyboard is
		// requested again.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				UiUtils.enableSoftKeyboard(getActivity(), textCreateContact);
			}
		}, 500);
	}

	/**
	 * End the process create contact when the keyboard is hide or user do some
	 * action
	 */
	public void endCreatingContact() {
		// Restores the title, hides the field and empties it, so a cancelled name does not
		// reappear next time.
		UiUtils.disableSoftKeyboard(mContext);
		titleCreateContact.setVisibility(View.VISIBLE);
		textCreateContact.setVisibility(View.GONE);
		textCreateContact.setText("");
	}

	@Override
	public void onAttach(Activity activity) {
		// Stored before super.onAttach, so the context is set as soon as the fragment is attached.
		mContext = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.v("MYSPACE", "onCreateView");
		// Inflated with attachToRoot false; the container is only used for layout parameters.
		View view = inflater.inflate(R.layout.fragment_list_users_here, container, false);
		loadView(view);
		return view;
	}

	@Override
	public void onAvatarClicked(Contact itemGroup) {
		// Stricter than a list tap: a group opens from its avatar only if it is the current group,
		// and being closed does not allow it.
		if (itemGroup.getType() == 0) {
			// Only the current group can be opened from its avatar
			if (!itemGroup.getDetail().equals(AppSession.getInstance().getUser().getCurrentGroup())) {
				return;
			}
		} else {
			User user = (User) itemGroup.getDetail();
			if (!user.isAccepted()) {
				return;
			}

		}

		itemGroup.setUnRead(false);
		DatabaseUtil.updateContact(mContext, itemGroup);
		adapter.notifyDataSetChanged();
		ChatFragment chatFragment = new ChatFragment(itemGroup, listener);
		chatFragment.show();
	}

	@Override
	public void onAvatarLongClicked(Contact contactItem) {
	}

	@Override
	public void onJoinGroup(final Contact contactItem) {
		// Only groups with a detail can be joined. With no current group the join is immediate;
		// otherwise a dialog asks first, and its wording depends on whether this device owns its
		// group.
		if (contactItem.getDetail() != null && contactItem.getType() == 0) {
			if (AppSession.getInstance().getUser().getCurrentGroup() != null) {
				if (HereChatService.getInstance().isGroupOwner()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage("Are you sure you want to join a new group chat, participants of your group won’t be able to chat anymore.");
					builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							HereChatService.getInstance().joinGroup(contactItem);
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}

						}
					});
					builder.setNegativeButton("Cancel", null);
					builder.show();

				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage("Join this group ? You will be disconnected to the current one.");
					builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							HereChatService.getInstance().joinGroup(contactItem);
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}

						}
					});
					builder.setNegativeButton("Cancel", null);
					builder.show();
				}
			} else {
				HereChatService.getInstance().joinGroup(contactItem);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	@Override
	public void onListUsersChanged() {
		MyLog.d("onListUsersChanged", "Data set changed");
		// Runs only when the current group has at least one user. If the group was not yet
		// connected, it is marked connected and its chat opens once.
		if (AppSession.getInstance().getUser().getCurrentGroup() != null && AppSession.getInstance().getUser().getCurrentGroup().getUsers().size() > 0) {
			boolean isConnected = AppSession.getInstance().getUser().getCurrentGroup().isConnected();
			AppSession.getInstance().getUser().getCurrentGroup().setConnected(true);
			if (!isConnected) {
				// Open the chat of the group that just got connected
				for (Contact contact : HereChatService.getInstance().getContacts()) {
					// Matches by object identity with the session's group, not by equals as
					// elsewhere.
					if (contact.getDetail() == AppSession.getInstance().getUser().getCurrentGroup()) {
						ChatFragment chatFragment = new ChatFragment(contact, listener);
						chatFragment.show();
						break;
					}
				}
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onNewMessageRecieve(ChatMessage message, Contact toContact) {
		// Only redraws, so unread markers and previews from the adapter update; adapter may be
		// null before the view is built.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onNewUserConnect(Contact user) {

	}

	/**
	 * @return TRUE if handle the BackPressed, FALSE if doing nothing
	 */
	public boolean onBackPressed() {
		// The back press is consumed only while the name field is visible, in which case it closes
		// the editor instead of leaving the screen.
		boolean isHandled = true;
		if (textCreateContact.getVisibility() == View.GONE) {
			isHandled = false;
		} else {
			endCreatingContact();
		}
		return isHandled;
	}

	@SuppressWarnings("static-access")
	@Override
	public void onGroupOwnerDisconnected() {
		// Ignored while a group is being created, and when this device is itself a group owner.
		if (isCreatingContact || HereChatService.getInstance().isGroupOwner()) {
			return;
		}
		MyLog.d("onGroupOwnerDisconnected", "onGroupOwnerDisconnected");
		List<Contact> contacts = HereChatService.getInstance().getContacts();
		// Every group contact is closed and emptied, and the current group is dropped; every
		// contact, group or not, gets status 3 and is saved.
		for (Contact contact : contacts) {
			if (contact.getType() == 0) {
				((ChatGroup) contact.getDetail()).setClosed(true);
				((ChatGroup) contact.getDetail()).getUsers().clear();
				AppSession.getInstance().getUser().setCurrentGroup(null);
			}
			contact.setStatus(3);
			DatabaseUtil.updateContact(mContext, contact);
		}
		adapter.notifyDataSetChanged();
	}

}
