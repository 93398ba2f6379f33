/*
 * Shows one page of an intro slideshow chosen by position: pages 0 to 2 show a picture and
 * caption, and page 3 shows login buttons. onCreate, onResume, onPause, onDestroy, activity
 * results and state saving are forwarded to the LoginManager singleton, and the fragment is its
 * login callback. A successful login opens MainActivity, finishes the current activity and starts
 * a data sync.
 */
package com.dalvirel.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalvirel.controller.LoginManager;
import com.dalvirel.controller.PBSync;
import com.dalvirel.ping2buzz.MainActivity;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.WifiChecker;
import com.quamedor.flightchat.R;

public class IntroFragment extends Fragment implements LoginManager.LoginCallBack{

    /**
     * Key under which the page number is saved and restored across recreation.
     */
    private static final String KEY_POSITION = "SlideShowFragment:Position";
	private int position;
    private Activity mContext;
    /**
     * Background pictures indexed by position 0 to 2; the login page never reads it.
     */
    private int[] arrayBgFull = new int[] {R.drawable.tour1pic, R.drawable.tour2_town_pic, R.drawable.tour3_flight_pic};
    /**
     * Sets the page number directly on the new fragment's field; after a recreation, onCreate
     * takes it from the saved state instead.
     */
    public static IntroFragment newInstance(int position) {
            IntroFragment f = new IntroFragment();
            Bundle b = new Bundle();
            b.putInt(KEY_POSITION, position);
            f.position = position;
            return f;
    }

    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}


	@Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mContext = getActivity();
            // A saved page number replaces the current one, keeping the same page after the
            // fragment is recreated.
            if ((savedInstanceState != null)
                            && savedInstanceState.containsKey(KEY_POSITION)) {
            	position = savedInstanceState.getInt(KEY_POSITION);
            }
            // LoginManager gets the saved state too, so it can restore its own login session.
            LoginManager.getManager().onCreate(mContext, savedInstanceState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	LoginManager.getManager().onResume();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Login result intents, such as the return from a social login screen, are passed on to
    	// LoginManager with the stored activity.
    	LoginManager.getManager().onActivityResult(mContext, requestCode, resultCode, data);
    }
    @Override
    public void onPause() {
    	super.onPause();
    	LoginManager.getManager().onPause();
    }
    
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		LoginManager.getManager().onDestroy();
	}


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
    		View v;
    		// Page 3 uses the login layout; every other position uses the picture layout.
    		if(position == 3){
    			v = inflater.inflate(R.layout.fragment_intro_screen_login, container,false);
    		} else {
    			v = inflater.inflate(R.layout.fragment_intro_screen, container,	false);
    		}
            ImageView imgContent = (ImageView) v.findViewById(R.id.imgContent);
            ImageView imgTitle = (ImageView) v.findViewById(R.id.imgTitle);
            ImageView imgTour1Bottom =(ImageView) v.findViewById(R.id.tour1Bottom);
            ImageButton btnLoginFb = (ImageButton) v.findViewById(R.id.btnLoginFb);
            // The bottom image may be absent from the login layout; where present it is hidden,
            // and case 0 shows it again.
            if(imgTour1Bottom != null){
            	imgTour1Bottom.setVisibility(View.INVISIBLE);
            }
            switch (position) {
			case 0:
				 imgContent.setImageResource(arrayBgFull[position]);
				 imgTitle.setImageResource(R.drawable.intro1_text);
				 imgTour1Bottom.setVisibility(View.VISIBLE);
				break;
			case 1:
				imgContent.setImageResource(arrayBgFull[position]);
				 imgTitle.setImageResource(R.drawable.intro_text2);
				break;
			case 2:
				imgContent.setImageResource(arrayBgFull[position]);
				 imgTitle.setImageResource(R.drawable.intro_text3);
				break;
			case 3:
				 btnLoginFb.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Facebook login starts only when the internet check passes, and the tap
						// does nothing otherwise; the Google button below has no such check.
						if (WifiChecker.isInternetConnected(mContext))
							LoginManager.getManager().loginFacebook(IntroFragment.this);
						
						
					}
				});
				 v.findViewById(R.id.btnGoogleLogin).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						LoginManager.getManager().loginGoogle(IntroFragment.this);
					}
				});
				
			default:
				break;
			}


           


            return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        outState.putInt(KEY_POSITION, position);
        
        // LoginManager adds its own state to the same bundle after the page number.
        LoginManager.getManager().onSaveInstanceState(outState);
    }


	@Override
	public void onLoginFinished(boolean isSuccess) {
		 // A failed login does nothing, leaving the user on the login page.
		 if(isSuccess){
        	 MyLog.d("PingBuzz", "Start Service");
        	  startMainActivity();
        	  MyLog.d("PingBuzz", "Sync Data");
        	  // The sync gets the application context, which outlives the activity that
        	  // startMainActivity has just finished.
        	  PBSync.getInstance().sync(getActivity().getApplicationContext());
         }
	}




	private void startMainActivity() {
    	 Intent intent = new Intent(getActivity(), MainActivity.class);
         startActivity(intent);
         // Finishing the host activity removes the intro from the back stack, so Back from
         // MainActivity does not return to it.
         getActivity().finish();
    }
}
