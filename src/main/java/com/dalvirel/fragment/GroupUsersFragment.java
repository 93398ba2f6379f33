/*
 * Shows a group's members in a horizontal list with a "Connected" count. Tapping a member passes
 * that User to the GroupUsersFragmentListenner, which ChatFragment implements to open a private
 * chat. The adapter is built once from the group's user list and afterwards only refreshed. Among
 * the HereChatListener callbacks, only onListUsersChanged does anything: it refreshes the adapter.
 */
package com.dalvirel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalvirel.adapter.GroupUsersAdapter;
import com.dalvirel.model.ChatGroup;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Contact;
import com.dalvirel.model.User;
import com.dalvirel.service.HereChatService;
import com.devsmart.android.ui.HorizontalListView;
import com.quamedor.flightchat.R;

import java.util.ArrayList;

public class GroupUsersFragment extends BaseFragment implements HereChatService.HereChatListener{

	ChatGroup chatGroup;

    HorizontalListView listViewUsers;
	GroupUsersAdapter contactAdapter;
	/**
	 * Optional; connectUser does nothing when it is null.
	 */
	GroupUsersFragmentListenner groupUserListenner;
	Context mContext;
    TextView textTotalConnected;
	
	/**
	 * The group may be null; the header then keeps its text and the list shows no members.
	 */
	public GroupUsersFragment(ChatGroup item, BaseFragmentListener listener, GroupUsersFragmentListenner _groupUserListenner) {
		super(listener);
		this.chatGroup = item;
		this.groupUserListenner = _groupUserListenner;
	}


	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		View mainView = inflater.inflate(R.layout.fragment_group_users, container, false);

        textTotalConnected = ((TextView) mainView.findViewById(R.id.textTotalConnected));

		listViewUsers = (HorizontalListView) mainView.findViewById(R.id.listUsers);
		
        listViewUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				User user = (User) parent.getItemAtPosition(position);
				connectUser(user);
			}

		});

		mainView.findViewById(R.id.imvCloseConfirm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
        reloadData(chatGroup);
		
		return mainView;
	}
	
	public void connectUser(User user) {
		if (groupUserListenner != null) {
			groupUserListenner.onConnectedUser(user);
		}		
	}

	/**
	 * The count text updates on every call, but the adapter is bound only on the first call, so
	 * later calls with another group keep the first list; a null group binds an empty list.
	 */
	public void reloadData(ChatGroup chatGroup) {
        if(chatGroup != null) {
            textTotalConnected.setText(String.valueOf(chatGroup.getUsers().size()) + " Connected");
        }
		if(contactAdapter == null) {
			contactAdapter = new GroupUsersAdapter(mContext, chatGroup != null ? chatGroup.getUsers() : new ArrayList<User>());
			listViewUsers.setAdapter(contactAdapter);
		}

		contactAdapter.notifyDataSetChanged();
	}
	

	@Override
	public void onListUsersChanged() {
		// Guarded because the adapter exists only after onCreateView has run reloadData; the count
		// text is not refreshed here.
		if(contactAdapter != null) {
			contactAdapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onNewMessageRecieve(ChatMessage message, Contact toContact) {				
	}

	@Override
	public void onNewUserConnect(Contact user) {
	}

	@Override
	public void onGroupOwnerDisconnected() {
		
	}

    /**
     * Receives the User behind a tapped member; ChatFragment implements it to start a private
     * chat.
     */
    public interface GroupUsersFragmentListenner {
    	public void onConnectedUser(User user);
    }
}
