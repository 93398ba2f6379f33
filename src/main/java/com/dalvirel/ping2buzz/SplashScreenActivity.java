/*
 * Startup screen that loads local clues, the session and the user list, then decides where to go
 * after a two-second delay. A logged-in user is logged in through LoginManager when online, or
 * sent straight on when offline. In both cases onLoginFinished opens MainActivity and passes along
 * whether the launch came from a notification. A user who is not logged in goes to IntroActivity.
 * This activity forwards its lifecycle callbacks to LoginManager and also serves as its login
 * callback.
 */
package com.dalvirel.ping2buzz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.dalvirel.controller.ClueManager;
import com.dalvirel.controller.CreditsManager;
import com.dalvirel.controller.LoginManager;
import com.dalvirel.controller.UserListManager;
import com.dalvirel.model.AppSession;
import com.dalvirel.service.P2BService;
import com.dalvirel.util.GlobalConstants;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;
import com.dalvirel.util.WifiChecker;
import com.quamedor.flightchat.R;

public class SplashScreenActivity extends BaseActivity implements
		LoginManager.LoginCallBack {
	final GlobalConstants constants = GlobalConstants.getInstance();
	final Utils util = Utils.getInstance();

	Handler handler = new Handler();

	private Activity mContext;

	/**
	 * Reads "onPush" from the intent that launched this splash, not from the intent argument. It
	 * stores the value on the MainActivity intent under PARSE_PACKAGE + "." + ONPUSH, the key
	 * NotificationReceiver uses when it opens MainActivity directly. The flag is false when the
	 * extra is absent.
	 */
	private void onPushNotification(Activity mContext,
			Intent intent) {

		try{
		MyLog.d("onPushNotification", "Get Data");
		boolean onPush = mContext.getIntent().getBooleanExtra("onPush",
				false);
		intent.putExtra(NotificationReceiver.PARSE_PACKAGE + "."
				+ NotificationReceiver.ONPUSH, onPush);
		
		}catch(Exception exc){
			MyLog.e("Push Notification", "JSONException: " + exc.getMessage());
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		// A true "heremode" extra calls P2BService.switchMode(false) before the screen is set up.
		if(getIntent() != null && getIntent().getBooleanExtra("heremode", false)){
			
			// this is for switch mode Here
			P2BService.getInstance().switchMode(false);
		}
		
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.acitivty_splash);

		
		// start load local clue
		ClueManager.getInstance().load(this);

		// Loaded here, before the delayed continueLogin runs.
		AppSession.getInstance().load(getApplicationContext());
		UserListManager.getInstance().load(getApplicationContext());

		// init login
		LoginManager.getManager().onCreate(this, savedInstanceState);

		// check 'is_logged_in', if true, login
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				continueLogin();
			}

		}, 2000);
	}

	/**
	 * Runs after the splash delay, and the "is_logged_in" preference picks the path. login(this)
	 * reports back through onLoginFinished. An offline start clears "is_nearby_mode" and continues
	 * as an unsuccessful login.
	 */
	public void continueLogin() {
		boolean isLogedIn = util.getPreferenceBoolean(
				"is_logged_in", getBaseContext(), false);

		if (isLogedIn) {
			
			if(WifiChecker.isInternetConnected(this)){
				
				LoginManager.getManager().login(this);
				
			}else{
				Utils.getInstance().savePreferenceBoolean("is_nearby_mode", this, false);
				onLoginFinished(false);
			}
			
		} else {
			
			Intent intent = new Intent(this, IntroActivity.class);
			// Clears "first_launch" before the intro opens, and finish removes the splash from the
			// back stack.
			util.savePreferenceBoolean("first_launch",
					getBaseContext(), false);
			startActivity(intent);
			finish();
			
		}
	}

	@Override
	public void onLoginFinished(boolean isSuccess) {
		if (isSuccess) {
			
			CreditsManager.getInstance().syncCredits(mContext);

		}
		Intent intent = new Intent(this, MainActivity.class);
		
		onPushNotification(mContext, intent);
		
		startActivity(intent);
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// LoginManager receives every lifecycle event of this activity, including
		// onActivityResult.
		LoginManager.getManager().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LoginManager.getManager().onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		LoginManager.getManager().onResume();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LoginManager.getManager().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		LoginManager.getManager().onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A splash left within its 2 seconds neither logs in nor opens the next screen.
		handler.removeCallbacksAndMessages(null);
		LoginManager.getManager().onDestroy();

	}

}
