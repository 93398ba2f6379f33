/*
 * Hosts the user list and swaps it between a Nearby list and a Here list inside R.id.layoutUsers.
 * On creation it picks the list matching P2BService's current mode. Unlike MainFragment, it only
 * reads the mode and never connects services. onChangedMode follows the same rule, with 0 for Here
 * and anything else for Nearby.
 */
package com.dalvirel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvirel.ping2buzz.MainActivity;
import com.dalvirel.ping2buzz.OnChangeViewListener;
import com.dalvirel.service.P2BService;
import com.quamedor.flightchat.R;

public class MainListUsersFragment extends BaseFragment implements OnChangeModeListener{
	OnChangeViewListener onViewListUsersListener;
	public MainListUsersFragment (BaseFragmentListener _listener, 
			OnChangeViewListener _onViewListUsersListener){
		super(_listener);
		onViewListUsersListener = _onViewListUsersListener;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_users, container, false);
        if(P2BService.getInstance().isNearbyMode()){
        	switchModeNearBy();
        }else{
        	switchHereMode();
        }
        
        return view;
    }
    
    public void switchModeNearBy(){
    	// The Nearby list is built with position 1, and MainActivity serves as both its fragment
    	// listener and its view-change listener.
    	getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.layoutUsers, NearbyListUsersFragment.newInstance(1, MainActivity.getInstance(), MainActivity.getInstance())).commit();
    }
    public void switchHereMode(){
    	// The Here list is tagged "herelistuser", so it can later be looked up by that tag.
    	getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.layoutUsers, new HereUsersFragment(MainActivity.getInstance(), MainActivity.getInstance()), "herelistuser").commit();
    }

	@Override
	public void onChangedMode(int mode) {
		if(mode==0){
			switchHereMode();
		}else{
			switchModeNearBy();
		}
	}
}
