/*
 * Shows the in-air screen: a rotating search graphic and drifting clouds, then, after six seconds,
 * the scan result chosen by the service's Wi-Fi state and the number of connections. A broadcast
 * receiver watches connectivity changes. When one arrives after the fragment has been paused, a
 * background thread sends a test request, and a success posts message 1 to a handler that offers
 * to switch to ground mode. The receiver is registered in onCreate and onResume and unregistered
 * in onPause, and pausing sets goBackground, which is what lets the next connectivity change start
 * a probe. The switch, the buttons and the dialogs send the user to page 1 through the page
 * listener, or change mode through the mode listener.
 */
package com.dalvirel.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvirel.controller.LogoManager;
import com.dalvirel.controller.NotiManager;
import com.dalvirel.controller.UserListManager;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Contact;
import com.dalvirel.ping2buzz.MainActivity;
import com.dalvirel.ping2buzz.OnChangeViewListener;
import com.dalvirel.service.HereChatService;
import com.dalvirel.service.P2BService;
import com.dalvirel.util.GlobalConstants;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.R;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HereModeFragment extends BaseFragment implements HereChatService.HereChatListener {

	/**
	 * Set in onAttach, before the superclass call, and used as the context for dialogs and
	 * preferences, so it is only usable once the fragment is attached.
	 */
	private Activity mContext;
	private Button btnMySpace, btnRedNoti;
	private RelativeLayout imvSwitch;
	private TextView tvMode, tvConnectionsLeft;

	View imgGhost, textConnecting, layoutHereResult, connectedView, layoutHereResultConnected;
	/**
	 * Stays true until the first result display, which then schedules a single jump to page 1.
	 */
	boolean first = true;
	/**
	 * When true, onResume clears it and restarts the search animation.
	 */
	boolean isBackFromSettings;
	
	OnChangeViewListener onViewListUsersListener;
	OnChangeModeListener changeModeListener;
	
	public HereModeFragment(BaseFragmentListener _listener) {
		super(_listener);
	}
	/**
	 * Uses the MainActivity singleton as both base listener and page listener; changeModeListener
	 * stays null, so switchMode does nothing for fragments built this way.
	 */
	public HereModeFragment() {
		super(MainActivity.getInstance());
		onViewListUsersListener = MainActivity.getInstance();
	}
	public HereModeFragment(BaseFragmentListener _listener, OnChangeViewListener _onViewListUsersListener,
			OnChangeModeListener _changeModeListener) {
		super(_listener);
		onViewListUsersListener = _onViewListUsersListener;
		changeModeListener = _changeModeListener;
	}
	
	IntentFilter intentFilter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Covers two app actions and connectivity changes; with the permission argument below,
		// only senders holding C2D_MESSAGE can deliver.
		intentFilter = new IntentFilter("com.dalvirel.ping2buzz.data");
		intentFilter.addAction("com.dalvirel.ping2buzz.backend");
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(connectionReceiver, intentFilter, com.quamedor.flightchat.Manifest.permission.C2D_MESSAGE, null);
	}

	boolean goBackground = false;
	/**
	 * Connectivity actions go to onConnectionChanged; every other action reads the TYPE extra
	 * (default 0), and only DISCOVER_FINISHED gets logged.
	 */
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
				onConnectionChanged();
			} else {
				int t = intent.getIntExtra("TYPE", 0);
				switch (t) {
				case P2BService.DISCOVER_FINISHED:
					Log.d("PingBuzz", "NEARBY_DISCOVER_FINISHED");
					break;
				default:
					break;
				}
			}
		};
	};
	
	/**
	 * Set after the first ground-mode prompt, so this fragment instance shows that dialog at most
	 * once.
	 */
	boolean isShowPopup = false;
	/**
	 * A probe runs only when onPause has set goBackground, and the flag is cleared at once, so
	 * each pause allows one probe.
	 */
	public void onConnectionChanged() {
		MyLog.d("onConnectionChanged", "check onConnectionChanged");
		if (goBackground) {
			isNetworkAvailable(networkCheckHandler, 3000);
			goBackground = false;
		}
	}
	
	/**
	 * Bound to the looper of the thread that builds the fragment, so the probe thread's message is
	 * handled there, where the dialog can be shown.
	 */
	Handler networkCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 means the test request got through, so the prompt offers ground mode once
			// connectivity is back; message 0 is ignored, as is a check that ends after the fragment
			// has left its activity.
			if (msg.what == 1 && getActivity() != null) {
				MyLog.d("handleMessage", "No Internet Connection");
				if (!isShowPopup)
					showPopupToChangeToGround();
				isShowPopup = true;
			}
		}
	};

	// Sends 1 to the handler when a test request gets through, 0 otherwise
	public void isNetworkAvailable(final Handler handler, final int timeout) {
		// With no connected active network, 0 is sent at once on the caller's thread and no
		// request is made.
		if (!isNetworkAvailable()) {
			handler.sendEmptyMessage(0);
		} else {
			// The request runs on its own thread because it is blocking network I/O.
			new Thread() {
				private boolean responded = false;

				@Override
				public void run() {
					// The target comes from a system property, with a fixed default when the
					// property is unset.
					HttpGet requestForTest = new HttpGet(System.getProperty("flightchat.probe_url", "http://m.google.com"));
					DefaultHttpClient client = new DefaultHttpClient();

					try {
						client.execute(requestForTest);
						// Reached only if execute returns without throwing; any exception leaves
						// responded false, and the result becomes 0.
						responded = true;
					} catch (Exception e) {
					} finally {
						// The connection manager is shut down before the single result message is
						// sent.
						client.getConnectionManager().shutdown();
						if (!responded)
							handler.sendEmptyMessage(0);
						else
							handler.sendEmptyMessage(1);
					}
				}
			}.start();
		}
	}

	/**
	 * Needs an attached activity; true only when an active network exists and reports itself
	 * connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * "Stay offline" only closes the dialog; "Start now" asks for mode 1 and moves the pager to
	 * page 1.
	 */
	public void showPopupToChangeToGround() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage("Back on the ground ? Start ground mode and sync your 1:1 chats");
		builder.setNegativeButton("Stay offline", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setPositiveButton("Start now", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switchMode();
				if (onViewListUsersListener != null)
					onViewListUsersListener.setCurrentViewItem(1);
			}
		});
		builder.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.v("PINGBUZZ", "onCreateView");
		View mainView = inflater.inflate(R.layout.fragment_here_mode, container, false);
		imgGhost = mainView.findViewById(R.id.imgGhost);
		textConnecting = mainView.findViewById(R.id.textConnecting);
		layoutHereResult = mainView.findViewById(R.id.layoutHereResult);
		layoutHereResultConnected = mainView.findViewById(R.id.layoutHereResultConnected);
		btnMySpace = (Button) mainView.findViewById(R.id.btnMySpace);
		btnRedNoti = (Button) mainView.findViewById(R.id.btnRedNoti);
		imvSwitch = (RelativeLayout) mainView.findViewById(R.id.imvSwitch);
		tvMode = (TextView) mainView.findViewById(R.id.tvMode);
		tvConnectionsLeft = (TextView) mainView.findViewById(R.id.tvConnectionsLeft);
		// Initial switch state: right-hand background, tag false, label "Air", with the connection
		// count shown.
		imvSwitch.setBackgroundResource(R.drawable.switch_right);
		imvSwitch.setTag(false);
		tvMode.setText("Air");
		tvConnectionsLeft.setVisibility(View.VISIBLE);
		btnMySpace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onViewListUsersListener != null)
					onViewListUsersListener.setCurrentViewItem(1);
			}
		});
		btnRedNoti.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onViewListUsersListener != null)
					onViewListUsersListener.setCurrentViewItem(1);
			}
		});

		connectedView = mainView.findViewById(R.id.connected);

		// The search animation starts here and lasts 6000 ms, the same as the delay below, before
		// the result replaces it.
		displaySearchAnimation();

		setModeSwitchOnClickListener();

		HereChatService.getInstance().addListener(this);

		LogoManager.getInstance().setImageLogo((ImageView) mainView.findViewById(R.id.logoCompany));
		ImageView cloud1 = (ImageView) mainView.findViewById(R.id.cloud1);
		ImageView cloud2 = (ImageView) mainView.findViewById(R.id.cloud2);
		// Views are not laid out yet, so getTop() is 0 and each cloud slides from its own place
		// down by the screen height plus 30, e.g. 1950 px on a 1920-pixel screen, every 8 s,
		// repeated 9999 times.
		float toY = getScreenHeight() + 30; 
		TranslateAnimation cloud1Animation = new TranslateAnimation(0, 0, cloud1.getTop(), cloud1.getTop() + toY);
		cloud1Animation.setDuration(8000);
		cloud1Animation.setRepeatCount(9999); // animation repeat count
		
		TranslateAnimation cloud2Animation = new TranslateAnimation(0, 0, cloud2.getTop(), cloud2.getTop() + toY);
		cloud2Animation.setDuration(8000);
		cloud2Animation.setRepeatCount(9999); // animation repeat count
		
		cloud1.startAnimation(cloud1Animation);
		cloud2.startAnimation(cloud2Animation);
		
		// After 6 s, shows the scan result and writes the total from UserListManager into the
		// count label.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				displayTotalConnecting();
				String connected = Integer.toString(UserListManager.getInstance().totalConnetions(mContext));
				tvConnectionsLeft.setText(connected);
			}
		}, 6000);
		return mainView;
	}
	
	/**
	 * Height in pixels of the activity's default display, returned as a float.
	 */
	private float getScreenHeight() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;    
		return screenHeight;
    }

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(connectionReceiver);
		NotiManager.getInstance().removeListener(this);

		// Marks the pause so the next connectivity broadcast triggers one network probe.
		goBackground = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		NotiManager.getInstance().addNotiListener(this);
		getActivity().registerReceiver(connectionReceiver, intentFilter, com.quamedor.flightchat.Manifest.permission.C2D_MESSAGE, null);
		MyLog.v("PINGBUZZ", "onResume");
		if (isBackFromSettings) {
			MyLog.v("PINGBUZZ", "Back from settings");
			isBackFromSettings = false;
			displaySearchAnimation();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		mContext = activity;
		super.onAttach(activity);
	}

	/**
	 * Does nothing once detached. It hides the scanning views; with Wi-Fi off, layoutHereResult
	 * shows and the connected marker is invisible, and with Wi-Fi on, the connected layout and
	 * marker show instead.
	 */
	private void displayTotalConnecting() {
		if (getActivity() != null) {
			imgGhost.clearAnimation();
			imgGhost.setVisibility(View.GONE);
			textConnecting.setVisibility(View.GONE);
			layoutHereResult.setVisibility(View.VISIBLE);

			boolean isWifiOn = HereChatService.getInstance().isWifiOn();
			if (!isWifiOn) {
				connectedView.setVisibility(View.INVISIBLE);
				layoutHereResult.setVisibility(View.VISIBLE);
				layoutHereResultConnected.setVisibility(View.GONE);
			} else {
				connectedView.setVisibility(View.VISIBLE);
				layoutHereResult.setVisibility(View.GONE);
				layoutHereResultConnected.setVisibility(View.VISIBLE);
			}

			// Only on the first display: moves to page 1 one second later.
			if (first) {
				Handler handle = new Handler();
				handle.postDelayed(new Runnable() {

					@Override
					public void run() {
						MainActivity.getInstance().setCurrentViewItem(1);
					}
				}, 1000);
				first = false;
			}

			// The service's first-scan flag is cleared before the dialog, so the group prompt
			// comes once per scan session, not once per fragment.
			if (HereChatService.getInstance().isFirstScan()) {
				HereChatService.getInstance().setFirstScan(false);
				// open group dialog
				if (!HereChatService.getInstance().existGroups()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(getString(R.string.app_name));
					builder.setMessage("There is no group chat yet. Do you want to start a new one ?");
					builder.setNegativeButton("No, keep scanning", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.getInstance().setCurrentViewItem(1);
						}
					});
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.getInstance().setCurrentViewItem(1);
							// start to create an association by group chat
							startCreatingGroupContact();
						}
					});
					builder.show();
				} else {
					MainActivity.getInstance().setCurrentViewItem(1);
				}
			}
		}
	}
	
	public void startCreatingGroupContact() {
		// Looks up the user list by the tag "herelistuser"; if no such fragment exists, nothing
		// happens.
		HereUsersFragment f = (HereUsersFragment)getActivity().getSupportFragmentManager().findFragmentByTag("herelistuser");
		if (f != null)
			f.startCreatingGroupContact();
	}

	private void displaySearchAnimation() {
		imgGhost.setVisibility(View.VISIBLE);
		textConnecting.setVisibility(View.VISIBLE);
		layoutHereResult.setVisibility(View.GONE);
	
		// Turns 0 to 360 degrees about the absolute pixel point (0, search_size) over 6 s and runs
		// once; the listener callbacks are empty.
		RotateAnimation animation = new RotateAnimation(0, 360, 0, getResources().getDimensionPixelSize(R.dimen.search_size));
		animation.setDuration(6000);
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
		imgGhost.startAnimation(animation);
	}

	/**
	 * Requests mode 1 from the mode listener; a no-op when none was supplied.
	 */
	private void switchMode() {
		if (changeModeListener != null) {
			changeModeListener.onChangedMode(1);
		}
	}

	private void setModeSwitchOnClickListener() {
		imvSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils util=Utils.getInstance();
				// The preference defaults to true, so the first tap shows the tutorial and
				// switches mode only when it closes. The preference is saved as false right after
				// show(), so later taps switch directly.
				if (util.getPreferenceBoolean("first_nearby_mode", mContext, true)){
					ModeTutorialFragment modeFragment = new ModeTutorialFragment(listener, true);
					modeFragment.setModeTutorialListener(new ModeTutorialFragment.ModeTutorialListener() {
						
						@Override
						public void onModeTutorialClosed(ModeTutorialFragment fragment) {
							switchMode();
						}
					});
					modeFragment.show();
					util.savePreferenceBoolean("first_nearby_mode", mContext, false);
				} else {
					switchMode();
				}
			}
		});
	}
	
	/**
	 * Interface ----------------------------------------------------------------------------------------------------
	 */
	@Override
	public void onUpdateNotification(int totalNewNotification) {
		super.onUpdateNotification(totalNewNotification);
		MyLog.d("NotiManager", "Update New Notification on PingBuzz " + totalNewNotification);
		// A count of zero hides the badge; any other count shows it with that number as its text.
		if (totalNewNotification == 0) {
			btnRedNoti.setVisibility(View.GONE);
		} else {
			btnRedNoti.setVisibility(View.VISIBLE);
		}
		btnRedNoti.setText(String.valueOf(totalNewNotification));
	}
	/**
	 * The rest of the listener callbacks are left empty; this screen does not react to user-list,
	 * connection, message or group-owner events.
	 */
	@Override
	public void onListUsersChanged() {
		
	}
	@Override
	public void onNewUserConnect(Contact user) {
		
	}
	@Override
	public void onNewMessageRecieve(ChatMessage message, Contact toContact) {
		
	}
	@Override
	public void onGroupOwnerDisconnected() {
		
	}
}
