/*
 * Shows a one-screen tutorial for a mode. The image is chosen from the nearby flag given at
 * construction. Tapping the close icon or the overlay closes the fragment and then tells an
 * optional listener.
 */
package com.dalvirel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quamedor.flightchat.R;

public class ModeTutorialFragment extends BaseFragment {
	/**
	 * Chosen at construction and read once in onCreateView to pick the nearby or here image.
	 */
	boolean isNearby;
	public interface ModeTutorialListener{
		public void onModeTutorialClosed(ModeTutorialFragment fragment);
	}
	/**
	 * Optional and may stay null; set it before the user taps close so that the close is reported.
	 */
	ModeTutorialListener modeTutorialListener;
	public void setModeTutorialListener(ModeTutorialListener modeTutorialListener) {
		this.modeTutorialListener = modeTutorialListener;
	}
	
	public ModeTutorialFragment(BaseFragmentListener _listener, boolean nearby) {
		super(_listener);
		isNearby = nearby;
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mode_tutorial, container, false);
        
        if(isNearby){
        	((ImageView)view.findViewById(R.id.imvModePopupImage)).setImageResource(R.drawable.nearby);
        }else{
        	((ImageView)view.findViewById(R.id.imvModePopupImage)).setImageResource(R.drawable.here);
        }
        
        view.findViewById(R.id.imvModePopupClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish() runs before the listener is told, so the callback sees a fragment that
				// has already been asked to close.
				finish();
				if(modeTutorialListener!=null){
					modeTutorialListener.onModeTutorialClosed(ModeTutorialFragment.this);
				}
			}
		});
        
        // Tapping the overlay behaves the same as tapping the close icon.
        view.findViewById(R.id.imvOverlay).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				if(modeTutorialListener!=null){
					modeTutorialListener.onModeTutorialClosed(ModeTutorialFragment.this);
				}
				
			}
		});
        
        return view;
    }
	
}
