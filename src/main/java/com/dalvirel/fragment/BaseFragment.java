/*
 * Base for the app's popup fragments: it keeps the host activity and an optional
 * BaseFragmentListener, registers with UserListManager while attached (onAttach adds it, onDestroy
 * removes it), and gives subclasses show() and finish(), which report to the listener so the host
 * can display or drop the fragment. The user-change and notification callbacks are empty here so
 * subclasses can override only what they need.
 */
package com.dalvirel.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.dalvirel.controller.NotiManager;
import com.dalvirel.controller.UserListManager;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.User;
import com.dalvirel.util.MyLog;

public class BaseFragment extends Fragment implements UserListManager.OnUserDataChangedListener,NotiManager.NotiListener{
	/**
	 * Receives onShow and onExit; it is null when the no-argument constructor is used, and then
	 * show does nothing and finish only detaches and logs.
	 */
	BaseFragmentListener listener;
	Context mContext;
	Activity activity;
	public BaseFragment() {
		
	}
	public BaseFragment(BaseFragmentListener _listener) {
		listener = _listener;
	}
	@Override
	public void onAttach(Activity _activity) {
		super.onAttach(_activity);
		activity = _activity;
		UserListManager.getInstance().addListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UserListManager.getInstance().removeListener(this);
	}

	public void show(){
		if(listener!=null){
			listener.onShow(this);
		}
	}
	/**
	 * Detaches from NotiManager and logs before telling the listener, so the fragment has stopped
	 * listening by the time the host handles onExit.
	 */
	public void finish(){
		NotiManager.getInstance().removeListener(this);
		MyLog.d("BaseFragment", "exit");
		if(listener!=null){
			listener.onExit(this);
		}
	}

	@Override
	public void onUserChanged(UserListManager listManager, User userChanged) {

	}

	@Override
	public void onMessageRecieve(Context context, NotiManager notiManager,
			int notiID, ChatMessage msg) {

	}

	@Override
	public void onUpdateNotification(int totalNewNotification) {

	}
	public interface BaseFragmentListener {
		void onShow(BaseFragment baseFragment);
		void onExit(BaseFragment baseFragment);
	}
}
