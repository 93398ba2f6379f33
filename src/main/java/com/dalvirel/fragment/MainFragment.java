/*
 * Hosts the mode-specific screen and switches between Nearby and Here modes. On creation it reads
 * the current mode from P2BService and builds that mode's child screen. Each switch first connects
 * the service for that mode and records the mode, then replaces the content of R.id.layoutMode
 * with a new mode fragment. This fragment is passed to the child as its OnChangeModeListener, so
 * the child can call onChangedMode to trigger the opposite switch and update MainActivity.
 */
package com.dalvirel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvirel.ping2buzz.MainActivity;
import com.dalvirel.ping2buzz.OnChangeViewListener;
import com.dalvirel.service.HereChatService;
import com.dalvirel.service.P2BService;
import com.quamedor.flightchat.R;

public class MainFragment extends BaseFragment implements OnChangeModeListener{
	OnChangeViewListener onViewListUsersListener;
	public MainFragment (){
		
	}
	
	public MainFragment (BaseFragmentListener _listener, 
			OnChangeViewListener _onViewListUsersListener){
		super(_listener);
		onViewListUsersListener = _onViewListUsersListener;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        
        // commit only schedules the replace, so the transaction runs after this view is returned.
        if(P2BService.getInstance().isNearbyMode()){
        	switchModeNearBy();
        }else{
        	switchHereMode();
        }
        
        return view;
    }
    
    /**
     * Needs an attached activity, since getActivity() is used for the context and fragment
     * manager.
     */
    public void switchModeNearBy(){
    	P2BService.getInstance().connect(getActivity().getApplicationContext(), P2BService.TYPE_NEARBY, true);
    	P2BService.getInstance().switchMode(true);
    	getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.layoutMode, new NearByModeFragment(listener, onViewListUsersListener, this)).commit();
    }
    public void switchHereMode(){
    	P2BService.getInstance().connect(getActivity().getApplicationContext(), P2BService.TYPE_HERE, true);
    	P2BService.getInstance().switchMode(false);
    	
    	// Only Here mode also connects HereChatService, and it does so before the Here screen is
    	// shown.
    	HereChatService.getInstance().connect(getActivity());
    	getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.layoutMode, new HereModeFragment(listener, onViewListUsersListener, this)).commit();
    }

	@Override
	public void onChangedMode(int mode) {
		// Mode 0 means Here and any other value means Nearby, so an unexpected value such as 2
		// switches to Nearby.
		if(mode==0){
			switchHereMode();
			MainActivity.getInstance().swichMode(false);
		}else{
			switchModeNearBy();
			MainActivity.getInstance().swichMode(true);
		}
	}
}
