/*
 * Shows the Nearby contact list: the user's own avatar and name in a header, then the contacts
 * from UserListManager. Tapping a contact or revealing one opens a chat popup, an unrevealed
 * avatar opens a buzz confirmation, and a long press on an accepted contact opens the block popup.
 * A broadcast receiver is registered in onCreate and unregistered in onDestroy. It turns buzz,
 * reveal, cancel, delete and avatar-sync events into service refreshes, notifications and UI
 * updates. Views are bound in loadView during onCreateView, so onResume, the receiver's avatar
 * case and notifyNetworkUnavail expect onCreateView to have run.
 */
package com.dalvirel.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvirel.adapter.UserListAdapter;
import com.dalvirel.controller.NotiManager;
import com.dalvirel.controller.UserListManager;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.User;
import com.dalvirel.ping2buzz.MainActivity;
import com.dalvirel.ping2buzz.OnChangeViewListener;
import com.dalvirel.service.P2BService;
import com.dalvirel.util.GlobalConstants;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.R;

import java.util.ArrayList;

public class NearbyListUsersFragment extends BaseFragment implements UserListAdapter.MySpaceAdapterListener, BlockUserPopupFragment.BlockUserPopupFragmentListener, BuzzConfirmFragment.BuzzConfirmFragmentListener{
    /**
     * Bundle key under which newInstance and onSaveInstanceState store the position.
     */
    private static final String KEY_POSITION = "MySpaceFragment:Position";
    private int position;
    ImageView imageViewAvatar;
    TextView myspaceNameTxt;
    private ListView listContact;
    UserListAdapter adapter;
    /**
     * The attached activity, saved in onAttach. It is the context for the adapter, preferences,
     * notifications and the first-buzz dialog.
     */
    private Activity mContext;
    LinearLayout layoutNoInternet;
    View layoutEmptyView;
	OnChangeViewListener onChangeViewListener;
	
	/**
	 * The no-argument constructor is the one Android uses when it recreates a fragment, so it
	 * takes both listeners from the MainActivity singleton.
	 */
	public NearbyListUsersFragment(){
		super(MainActivity.getInstance());
		onChangeViewListener = MainActivity.getInstance();
	}
	
	public NearbyListUsersFragment (BaseFragmentListener _listener,OnChangeViewListener _OnChangeViewListener ){
		super(_listener);
		onChangeViewListener = _OnChangeViewListener;
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.v("MYSPACE","onCreate");
        // Both actions share one receiver; which event arrived is told apart later by the TYPE
        // extra.
        intentFilter = new IntentFilter("com.dalvirel.ping2buzz.data");
        intentFilter.addAction("com.dalvirel.ping2buzz.backend");
        // Only senders holding the app's own signature permission (the app itself) are heard.
        getActivity().registerReceiver(bcr, intentFilter, com.quamedor.flightchat.Manifest.permission.C2D_MESSAGE, null);
    }
    
    @Override
    public void onPause(){
    	MyLog.v("MYSPACE","onPause");
    	super.onPause();
    	
    }

    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Pairs with the registration in onCreate, so a destroyed fragment stops handling
    	// broadcasts.
    	getActivity().unregisterReceiver(bcr);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MyLog.d("MYSPACE","onResume: update avatar");
		// Reloads the avatar and name on each resume so edits made on another screen show up; the
		// views come from loadView.
		ImageUtils.loadImage(getActivity(), User.getAvatarName(),imageViewAvatar);		
		myspaceNameTxt.setText(AppSession.getInstance().getUser().getName());
	}
    
    /**
     * Stores the position in the arguments bundle under KEY_POSITION before returning the
     * fragment.
     */
    public static Fragment newInstance(int position,BaseFragmentListener listener, 
    		OnChangeViewListener changeViewListener) {
        NearbyListUsersFragment fragment = new NearbyListUsersFragment(listener, changeViewListener);

        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_POSITION, position);
    }
    
    /**
     * Binds every view this fragment later touches and fills the header from AppSession. It also
     * attaches the adapter over UserListManager's contact list.
     */
    private void loadView(View mainView){
    	
        imageViewAvatar = (ImageView) mainView.findViewById(R.id.imgMyAvatar);
        MyLog.d("List User Screen","Update Avatar");

		ImageUtils.loadImage(getActivity(),User.getAvatarName(),imageViewAvatar);
        
        RelativeLayout myspaceHeader = (RelativeLayout) mainView.findViewById(R.id.myspaceHeader); 
        myspaceHeader.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The header tap asks the listener to show view item 0; the null check allows this
				// listener to be unset.
				if(onChangeViewListener!=null)
					onChangeViewListener.setCurrentViewItem(0);
			}
		});
        
        myspaceNameTxt = (TextView) mainView.findViewById(R.id.myspaceNameTxt);
        User user = AppSession.getInstance().getUser();
        String myName = user.getName();
        myspaceNameTxt.setText(myName);
        
        listContact = (ListView) mainView.findViewById(R.id.listContact);
        
        // The ListView then shows or hides this empty view by itself as the adapter's count
        // changes.
        listContact.setEmptyView(mainView.findViewById(R.id.empty));
        
        layoutNoInternet = (LinearLayout)mainView.findViewById(R.id.layoutNoInternet1);
        layoutEmptyView = mainView.findViewById(R.id.empty);
        
        // Both banners start hidden, and the empty view is shown again only when there are no
        // contacts. For example, 0 contacts makes it visible, while 2 contacts leaves it hidden.
        layoutNoInternet.setVisibility(View.GONE);
        layoutEmptyView.setVisibility(View.GONE);
        
        UserListManager chatListManager = UserListManager.getInstance();
        ArrayList<User> contactsList = chatListManager.getContactsList();
        adapter = new UserListAdapter(mContext, contactsList, this);
        listContact.setAdapter(adapter);
        if(contactsList.size()==0){
        	layoutEmptyView.setVisibility(View.VISIBLE);
        }
        listContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter_view, View view, final int position, long id) {
                User clickItem = (User)adapter_view.getItemAtPosition(position);
                
                NearbyChatFragment chatFragment = new NearbyChatFragment(clickItem, listener);
                chatFragment.show();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // Saved before super.onAttach so mContext is set by the time onCreateView calls loadView.
        mContext = activity;
        super.onAttach(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        MyLog.v("MYSPACE","onCreateView");
        View view =inflater.inflate(R.layout.my_space_screen, container, false);
        
        loadView(view);
        
        return view;
    }

    @Override
    public void onAvatarClicked(User contactItem) {
        MyLog.d("Fragment:","onAvatarClicked");
        // A revealed contact opens their profile. Otherwise the buzz confirmation opens, with this
        // fragment as its listener, so a reveal comes back through onRevealed.
        if (contactItem.isReveal()) {
        	UserProfilePopupFragment fragment = new UserProfilePopupFragment(contactItem, listener);
            fragment.show();
        } else {
            BuzzConfirmFragment fragment = new BuzzConfirmFragment(contactItem, listener, this);
            fragment.show();
            
        }        
    }
    
    @Override
    public void onAvatarLongClicked(User contactItem) {
         // The block popup is offered only for accepted contacts; long presses on others do
         // nothing.
         if(contactItem.isAccepted()){
        	 BlockUserPopupFragment fragment = new BlockUserPopupFragment (contactItem, listener);
        	 fragment.setBlockListener(this);
        	 fragment.show();        	 
         }
    }

    @Override
    public void onRemoveClicked(User contactItem) {
        // The contact is removed from the local list first. A pending buzz for a contact who is
        // not accepted is then cancelled, while an accepted contact's conversation is deleted.
        UserListManager.getInstance().remove(mContext, contactItem);
        if(!contactItem.isAccepted()){
            P2BService.getInstance().getChatService().cancelBuzz(contactItem,activity);
        }else{
        	P2BService.getInstance().getChatService().deleteConversation(contactItem, activity);
        }
    }
    
    @Override
    public void onUserChanged(UserListManager listManager, User userChanged) {
        super.onUserChanged(listManager,userChanged);
        MyLog.d("Fragment:","on user changed");
        // The match is by user ID, ignoring case, and stops at the first match, copying only the
        // state. A null change skips the matching but still refreshes the list and the
        // notification.
        if(userChanged!=null){
            for (User user : UserListManager.getInstance().getContactsList()) {
                if (user.getUserID().equalsIgnoreCase(userChanged.getUserID())) {
                    user.setState(userChanged.getState());
                    break;
                }
            }
        }
        // The adapter is null until onCreateView has run, so a change that arrives earlier only
        // updates the notification.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
        
        NotiManager.getInstance().updateNotification();
    }

    @Override
    public void onMessageRecieve(Context context, NotiManager notiManager, int alertNo, ChatMessage message) {
        
    }

    @Override
    public void onBlocked() {
    }

    @Override
    public void onDeletedMessages() {
    }

    @Override
    public void onRevealed(BuzzConfirmFragment fragment, User userReveal) {
        NearbyChatFragment chatFragment = new NearbyChatFragment(userReveal, listener);
        chatFragment.show();
    }
	/**
	 * Needs loadView to have run, because it uses both banners and the adapter. When online, the
	 * empty view follows the adapter count: 0 users shows it, while 3 users hides it.
	 */
	public void notifyNetworkUnavail(boolean isOffline) {
		if(isOffline){
			layoutNoInternet.setVisibility(View.VISIBLE);
	        layoutEmptyView.setVisibility(View.GONE);
		}else{
			layoutNoInternet.setVisibility(View.GONE);
	        layoutEmptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);

		}
	}
    private IntentFilter intentFilter; 
    /**
     * Runs on the main thread, so the dialog and view updates below can be made directly. A
     * missing TYPE extra is read as 0, and any type with no matching case is ignored.
     */
    private BroadcastReceiver bcr = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("TYPE", 0);
            switch (type) {
                case GlobalConstants.PINGBUZZ_BUZZ_RECEIVE:{
                    // The "words" extra is the notification text for this buzz.
                    String clue = intent.getStringExtra("words");
                    P2BService.getInstance().getChatService().refreshBuzz();
                    NotiManager.getInstance().showNotification(clue,mContext);
                    NotiManager.getInstance().updateNotification();
                    
                    // Show an explanation the first time the user gets buzzed
                    boolean isFirstBuzz = Utils.getInstance().getPreferenceBoolean("isFirstBuzz", mContext, true);
                    if(isFirstBuzz){
                    	// The flag is saved as false before the dialog is built, so the
                    	// explanation appears only for the first buzz ever received.
                    	Utils.getInstance().savePreferenceBoolean("isFirstBuzz", mContext, false);
                    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(getString(R.string.app_name));
                    	TextView textView = new TextView(mContext);
                    	textView.setText("You have been buzzed !\n" +
                    			"Congratulations !\n" +
                    			"Keep playing games or chatting anonymously but if you can’t wait to reveal this stranger, tap the gender avatar. Who will hold the longest ?");
                    	textView.setGravity(Gravity.CENTER);
                    	textView.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_Medium);
                        builder.setView(textView);
                    	builder.setNegativeButton("Got it", null);
                    	builder.show();
                    }
                    break;
                }
                case GlobalConstants.STATE_REVEAL:{
                    // The reveal text comes from the "alert" extra and is shown through
                    // NotiManager with the receiver's context.
                    String alert = intent.getStringExtra("alert");
                    P2BService.getInstance().getChatService().refreshBuzz();

                    NotiManager.getInstance().showNotification(alert,  context);
                    NotiManager.getInstance().updateNotification();
                    break;
                }
                case GlobalConstants.POMELO_BUZZED_BACK:{
                	P2BService.getInstance().getChatService().refreshBuzz();
                    // After a buzz back, the list manager is asked to tell its listeners that the
                    // list changed.
                    UserListManager.getInstance().notifyDatasetChanged();
                	break;
                }
                case GlobalConstants.POMELO_DELETE_CONVERSATION:{
                	P2BService.getInstance().getChatService().refreshBuzz();
                	break;
                }
                case GlobalConstants.POMELO_CANCEL_BUZZ:{
                	P2BService.getInstance().getChatService().refreshBuzz();
                    String buzzID = intent.getStringExtra("buzz_id");
                    MyLog.d("Got notification:", "Buzz ID:" + buzzID);
                    // The cancelled buzz is found by the "buzz_id" extra; a missing extra gives
                    // null.
                    UserListManager.getInstance().cancelBuzz(context,buzzID);
                    break;
                }
                case GlobalConstants.BACKEND_SYNC_AVATAR_FINISHED:{
                	MyLog.d("List User Screen","Update Avatar");
                	// Reloads the header avatar once the backend has finished syncing it.
                	ImageUtils.loadImage(getActivity(), User.getAvatarName(), imageViewAvatar);
                	break;
                }
                default:
                    break;
            }

        }
    };
}
