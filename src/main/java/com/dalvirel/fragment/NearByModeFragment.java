/*
 * Drives a screen where the user types a clue, picks a mask in a swiping pager and pings it
 * through the chat service, while it shows the connection count, credits and unread notifications.
 * A broadcast receiver passes connectivity changes, discovery results and credit events into the
 * fragment. Each connectivity change starts a background probe whose result reaches
 * networkCheckHandler, which enables or dims the ping button and toggles the no-internet layout.
 * onCreateView calls initData to look up every view, and that must happen before any listener or
 * handler reads those fields. initData also configures the shared ClueManager, which is started
 * one second later. After a ping, a countdown runnable keeps the ping button hidden for seven
 * one-second ticks.
 */
package com.dalvirel.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvirel.controller.ClueManager;
import com.dalvirel.controller.CreditsManager;
import com.dalvirel.controller.LogoManager;
import com.dalvirel.controller.NotiManager;
import com.dalvirel.controller.UserListManager;
import com.dalvirel.extra.SearchAnimation;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.Clue;
import com.dalvirel.model.Mask;
import com.dalvirel.ping2buzz.MainActivity;
import com.dalvirel.ping2buzz.MainApplication;
import com.dalvirel.ping2buzz.OnChangeViewListener;
import com.dalvirel.service.ChatService;
import com.dalvirel.service.P2BService;
import com.dalvirel.util.AdmobUtils;
import com.dalvirel.util.GlobalConstants;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.UiUtils;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.Manifest;
import com.quamedor.flightchat.R;
import com.google.android.gms.ads.AdListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NearByModeFragment extends BaseFragment {

	/**
	 * Callback from a mask page to its host; initData wires it to ping(), so tapping the mask
	 * image sends the typed clue.
	 */
	public interface OnMaskClick {
		public void onMaskClicked(Mask mask);
	}

	/**
	 * Receives setCurrentViewItem(1) from both the My Space and the red notification buttons; it
	 * is null-checked because the one-listener constructor leaves it unset.
	 */
	OnChangeViewListener onViewListUsersListener;
	/**
	 * Notified with 0 when the mode switches; newInstance passes null, so in that case switchMode
	 * only clears the clue data.
	 */
	OnChangeModeListener changeModeListener;
	private View mainView;
	private Button btnPing, btnPingDisabled, btnMySpace, btnRedNoti;
	private EditText firstClue;
	private TextView tvMode;
	private ImageView imvArrowDown;
	private ImageView imvSearch;
	private LinearLayout llEmptyText;
	private LinearLayout llConnectingYou;
	private TextView tvConnectionsLeft;
	private TextView tvCredit;
	private View pingTwoClues;
	private ImageView imvWhiteGradient;

	private ViewGroup[] arrayLayouts;
	/**
	 * Eight clue slots in alternating left and right order; initCluesLayoutArray resolves them
	 * into arrayLayouts in this same order, and ClueManager receives that array.
	 */
	private int arrayLayoutId[] = { R.id.left_clue_layout1, R.id.right_clue_layout3, R.id.left_clue_layout2,
			R.id.right_clue_layout4, R.id.left_clue_layout5, R.id.right_clue_layout6, R.id.left_clue_layout7,
			R.id.right_clue_layout8 };
	/**
	 * Set to arrayLayoutId.length (8) by initCluesLayoutArray and used as the size of
	 * arrayLayouts.
	 */
	private int length = 0;

	/**
	 * Runs the countdown runnable on the thread that created the fragment; onDestroyView removes
	 * its pending callbacks.
	 */
	private Handler mHandler = new Handler();
	private Runnable mRunnable;
	private ClueManager mClueManager;

	/**
	 * Value shown on btnPingDisabled; ping() sets it to 5 and the countdown runnable decrements it
	 * down to -1.
	 */
	private int countdown;
	private final int DELAY = 1000;

	LinearLayout layoutNoInternet;

	ImageView imvArrowDownHereMoe;

	private Activity mContext;

	/**
	 * Key under which position is stored, both in the arguments set by newInstance and in the
	 * saved state.
	 */
	private static final String KEY_POSITION = "SecondCluesFragment:Position";
	/**
	 * Restored only from saved state in onCreate; the arguments bundle written by newInstance is
	 * not read in this class.
	 */
	private int position;

	/**
	 * Uses the MainActivity singleton both as the base listener and as the list listener;
	 * changeModeListener stays null.
	 */
	public NearByModeFragment() {
		super(MainActivity.getInstance());
		onViewListUsersListener = MainActivity.getInstance();
	}

	public NearByModeFragment(BaseFragmentListener _listener) {
		super(_listener);
	}

	public NearByModeFragment(BaseFragmentListener _listener, OnChangeViewListener _onViewListUsersListener,
			OnChangeModeListener _changeModeListener) {
		super(_listener);
		onViewListUsersListener = _onViewListUsersListener;
		changeModeListener = _changeModeListener;
	}

	/**
	 * Stores position in the arguments so the framework can keep it across recreation; the mode
	 * listener is null for fragments built here.
	 */
	public static Fragment newInstance(int position, BaseFragmentListener listener,
			OnChangeViewListener _onViewListUsersListener) {
		NearByModeFragment fragment = new NearByModeFragment(listener, _onViewListUsersListener, null);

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.v("PINGBUZZ", "onCreate");
		// A fresh fragment has no saved state, so position keeps its default of 0 there.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_POSITION)) {
			position = savedInstanceState.getInt(KEY_POSITION);
		}
		// Two app actions plus the system connectivity action; brc tells them apart by action and
		// then by the TYPE extra.
		intentFilter = new IntentFilter("com.dalvirel.ping2buzz.data");
		intentFilter.addAction("com.dalvirel.ping2buzz.backend");
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// Senders must hold the given permission for their broadcasts to reach brc; the first
		// probe then sets the initial online state.
		getActivity().registerReceiver(brc, intentFilter, Manifest.permission.C2D_MESSAGE, null);
		isNetworkAvailable(networkCheckHandler, 3000);
	}

	/**
	 * Called by brc on every connectivity broadcast; it simply reruns the probe.
	 */
	public void onConnectionChanged() {
		MyLog.d("onConnectionChanged", "check onConnectionChanged");
		isNetworkAvailable(networkCheckHandler, 3000);
	}

	/**
	 * Only asks whether the active network reports itself connected; that does not show that an
	 * outside server can be reached.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Two-stage check that posts exactly one message: 0 right away if no network is active;
	 * otherwise a background thread issues an HTTP GET and posts 1 on success or 0 on failure.
	 */
	public void isNetworkAvailable(final Handler handler, final int timeout) {
		if (isNetworkAvailable()) {
			// Check real internet access on a separate thread
			new Thread() {
				private boolean responded = false;

				@Override
				public void run() {
					// responded is set once the test request succeeds
					HttpGet requestForTest = new HttpGet(System.getProperty("flightchat.probe_url", "http://m.google.com"));
					HttpClient client = new DefaultHttpClient();

					try {

						// Any response, whatever its status code, counts as reachable; only an
						// exception counts as offline.
						client.execute(requestForTest);

						responded = true;
					} catch (Exception e) {

					} finally {
						// The finally block releases the client's connections and posts the single
						// result message, whether execute succeeded or threw.
						client.getConnectionManager().shutdown();
						if (!responded) {
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}

					}

				}
			}.start();
		} else {
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Created together with the fragment, so probe results posted from the worker thread are
	 * handled on that creating thread's looper, where the views can be changed.
	 */
	Handler networkCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A check that ends after the fragment has left its activity has nothing left to update.
			if (getActivity() == null)
				return;
			// what is 1 for online; every other value, including 0, takes the offline branch.
			switch (msg.what) {
			case 1:
				// Acts only on an offline-to-online transition; isConnected starts true, so a
				// first online result leaves the screen as initData set it.
				if (!isConnected) {
					// has internet access here
					MyLog.d("handleMessage", "Internet Connection");
					isConnected = true;
					btnPing.setAlpha(1.0f);
					btnPing.setEnabled(true);
					btnPingDisabled.setVisibility(View.VISIBLE);
					layoutNoInternet.setVisibility(View.GONE);
					imvArrowDownHereMoe.setVisibility(View.GONE);
					// Restarting the search also hides layoutNoInternet again.
					displaySearchAnimation();
					// The chat service reconnects only in nearby mode.
					if (P2BService.getInstance().isNearbyMode()) {
						P2BService.getInstance().getChatService().connect(getActivity(), true);
					}
					// The fragment in R.id.layoutUsers is told that the network is back;
					// instanceof also skips a null result.
					Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.layoutUsers);
					if (f instanceof NearbyListUsersFragment) {
						((NearbyListUsersFragment) f).notifyNetworkUnavail(false);
					}
				}
				break;
			// Runs on every offline message, not only on transitions, and also stops ClueManager
			// and hides its animation.
			default:
				isConnected = false;
				MyLog.d("handleMessage", "No Internet Connection");
				btnPing.setAlpha(0.2f);
				btnPing.setEnabled(false);
				btnPingDisabled.setVisibility(View.INVISIBLE);
				// no internet access here
				layoutNoInternet.setVisibility(View.VISIBLE);
				imvArrowDownHereMoe.setVisibility(View.VISIBLE);
				hideSearchAnimation();
				// Both the prompt and the search spinner are hidden, so the no-internet layout is
				// the only status left on screen.
				hideStartTheBuzz();
				llEmptyText.setVisibility(View.GONE);

				Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.layoutUsers);
				if (f instanceof NearbyListUsersFragment) {
					((NearbyListUsersFragment) f).notifyNetworkUnavail(true);
				}
				ClueManager.getInstance().stop();
				ClueManager.getInstance().hideAnimation();
				break;
			}
		}
	};

	/**
	 * Result of the last probe; only the online branch reads it.
	 */
	boolean isConnected = true;

	@Override
	public void onPause() {
		super.onPause();
		// Broadcasts and notification updates that arrive while the fragment is paused are missed;
		// onResume registers both again.
		getActivity().unregisterReceiver(brc);
		NotiManager.getInstance().removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		NotiManager.getInstance().addNotiListener(this);
		getActivity().registerReceiver(brc, intentFilter, Manifest.permission.C2D_MESSAGE, null);
		MyLog.v("PINGBUZZ", "onResume");

		// Does user back from Settings View?
		if (isBackFromSettings) {
			MyLog.v("PINGBUZZ", "Back from settings");
			isBackFromSettings = false;
			displaySearchAnimation();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Kept for ClueManager, the dialogs and the user count calls; onAttach runs before
		// onCreateView, so initData can use it.
		mContext = activity;
		super.onAttach(activity);
	}

	/**
	 * Order matters: views are looked up first, because every later step reads them, and
	 * setupClueManager needs the arrayLayouts and adView that initCluesLayoutArray fills.
	 */
	private void initData() {
		initViewVariables();
		initCluesLayoutArray();
		setupClueManager();
		NotiManager.getInstance().ready();

		setupCredit();
		setupConnections();

		setPingButtonOnClickListener();
		setMySpaceButtonOnClickListener();
		setRedNotiButtonOnClickListener();
		setModeSwitchOnClickListener();
		setPingTwoCluesLayoutListener();

		// With no connections the search spinner runs; otherwise the start prompt may show.
		if (UserListManager.getInstance().totalConnetions(mContext) == 0)
			displaySearchAnimation();
		else
			displayStartTheBuzz();

		displayMode();
		setupCountdownRunnable();
		imvFirstClue = (ViewPager) mainView.findViewById(R.id.imvFirstClue);
		// The pager shows the chat service's mask list, and tapping any page calls ping(), which
		// reads the pager's current item.
		adapter = new MaskPageAdapter(getFragmentManager(), P2BService.getInstance().getChatService()
				.getMasks(), new OnMaskClick() {

			@Override
			public void onMaskClicked(Mask mask) {
				ping();
			}
		});

		imvFirstClue.setAdapter(adapter);
		imvFirstClue.setPageTransformer(true, new ZoomOutPageTransformer());
		// A 150 px gap between pages; ZoomOutPageTransformer shrinks and fades the neighbouring
		// pages.
		imvFirstClue.setPageMargin(150);

		LogoManager.getInstance().setImageLogo((ImageView) mainView.findViewById(R.id.logoCompany));
		LogoManager.getInstance().setup(mContext, (ImageView) mainView.findViewById(R.id.logoCompany));

	}

	/**
	 * llEmptyText must have at least three children, since the third child is hidden here.
	 */
	private void hideStartTheBuzz() {
		imvArrowDown.setVisibility(View.GONE);
		llEmptyText.setVisibility(View.GONE);
		llEmptyText.getChildAt(2).setVisibility(View.GONE);
	}

	/**
	 * Clears the spinner animation and hides the connecting text, including its third child.
	 */
	private void hideSearchAnimation() {
		imvSearch.clearAnimation();
		imvSearch.setVisibility(View.GONE);
		llConnectingYou.setVisibility(View.GONE);
		llConnectingYou.getChildAt(2).setVisibility(View.GONE);
	}

	/**
	 * Does nothing while the ping editor is visible. Otherwise it drops the spinner and shows the
	 * prompt only if ClueManager is fully stopped and the no-internet layout is hidden. The third
	 * child shows only outside nearby mode.
	 */
	private void displayStartTheBuzz() {
		Log.d("DISCOVER_FINISHED", "displayStartTheBuzz");
		if (mainView.findViewById(R.id.pingTwoClues).getVisibility() == View.VISIBLE) {
		} else {
			hideSearchAnimation();
			if (ClueManager.getInstance().isStopAbsolutely()) {
				if (layoutNoInternet.getVisibility() != View.VISIBLE) { // Has Internet
					imvArrowDown.setVisibility(View.VISIBLE);
					llEmptyText.setVisibility(View.VISIBLE);
					if (P2BService.getInstance().isNearbyMode())
						llEmptyText.getChildAt(2).setVisibility(View.GONE);
					else
						llEmptyText.getChildAt(2).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Spins imvSearch for 30000 ms with the final transform kept; a runnable posted for the same
	 * 30000 ms then calls displayStartTheBuzz, which checks the editor and ClueManager state
	 * itself.
	 */
	private void displaySearchAnimation() {
		hideStartTheBuzz();
		Animation anim = new SearchAnimation(imvSearch, 40f);
		anim.setDuration(30000);
		anim.setInterpolator(new LinearInterpolator());
		anim.setFillAfter(true);
		imvSearch.setVisibility(View.VISIBLE);
		if (P2BService.getInstance().isNearbyMode())
			llConnectingYou.getChildAt(2).setVisibility(View.GONE);
		else
			llConnectingYou.getChildAt(2).setVisibility(View.VISIBLE);

		llConnectingYou.setVisibility(View.VISIBLE);
		imvSearch.startAnimation(anim);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				displayStartTheBuzz();
			}
		}, 30000);
		// Starting a search always hides the no-internet layout.
		layoutNoInternet.setVisibility(View.GONE);
	}

	/**
	 * Each cast assumes the layout's view type; a different type in the layout throws
	 * ClassCastException here.
	 */
	private void initViewVariables() {
		btnPing = (Button) mainView.findViewById(R.id.btnPing);
		btnPingDisabled = (Button) mainView.findViewById(R.id.btnPingDisabled);
		btnMySpace = (Button) mainView.findViewById(R.id.btnMySpace);
		btnRedNoti = (Button) mainView.findViewById(R.id.btnRedNoti);
		firstClue = (EditText) mainView.findViewById(R.id.etFirstClue);

		imvSwitch = (RelativeLayout) mainView.findViewById(R.id.imvSwitch);
		tvMode = (TextView) mainView.findViewById(R.id.tvMode);
		imvArrowDown = (ImageView) mainView.findViewById(R.id.imvArrowDown);
		llEmptyText = (LinearLayout) mainView.findViewById(R.id.llEmptyText);

		imvSearch = (ImageView) mainView.findViewById(R.id.imvSearch);
		llConnectingYou = (LinearLayout) mainView.findViewById(R.id.llConnectingYou);
		tvConnectionsLeft = (TextView) mainView.findViewById(R.id.tvConnectionsLeft);
		tvCredit = (TextView) mainView.findViewById(R.id.tvCredit);
		pingTwoClues = mainView.findViewById(R.id.pingTwoClues);
		imvWhiteGradient = (ImageView) mainView.findViewById(R.id.imvWhiteGradient);

		layoutNoInternet = (LinearLayout) mainView.findViewById(R.id.layoutNoInternet);
		imvArrowDownHereMoe = (ImageView) mainView.findViewById(R.id.imvArrowDownHereMoe);

	}

	/**
	 * The array's runtime type is RelativeLayout[], so each slot in the layout must be a
	 * RelativeLayout, or storing it throws ArrayStoreException.
	 */
	private void initCluesLayoutArray() {
		length = arrayLayoutId.length;
		arrayLayouts = new RelativeLayout[length];
		for (int i = 0; i < length; i++)
			arrayLayouts[i] = (ViewGroup) mainView.findViewById(arrayLayoutId[i]);

		// A ninth slot acts as an ad tile; it goes to ClueManager separately through setAdsView.
		adView = (ViewGroup) mainView.findViewById(R.id.right_clue_layout0);
		buzzCredit = mainView.findViewById(R.id.imgBuzzCredit);
		adView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyLog.d("Admob", "Show Ads");
				// Tapping shows an interstitial ad only when one is loaded; otherwise the tap is
				// just logged.
				if (AdmobUtils.getInstance().isLoad()) {
					AdmobUtils.getInstance().showAds(new AdListener() {
						@Override
						public void onAdClosed() {
							// When the ad closes, the next ad is requested, credits are granted,
							// the tile is hidden, and buzzCredit fades from alpha 1 to 0 over 3000
							// ms before it goes invisible.
							AdmobUtils.getInstance().requestNewInterstitial();
							CreditsManager.getInstance().increaseCredits(10, getActivity(), 23);
							adView.setVisibility(View.INVISIBLE);
							buzzCredit.setVisibility(View.VISIBLE);
							buzzCredit.setAlpha(1.0f);
							buzzCredit.animate().setDuration(3000).setInterpolator(new LinearInterpolator()).alpha(0.0f)
									.setListener(new Animator.AnimatorListener() {
										@Override
										public void onAnimationStart(Animator animation) {
										}

										@Override
										public void onAnimationRepeat(Animator animation) {
										}

										@Override
										public void onAnimationEnd(Animator animation) {
											buzzCredit.setVisibility(View.INVISIBLE);
										}

										@Override
										public void onAnimationCancel(Animator animation) {
										}
									});
						}

						@Override
						public void onAdOpened() {
						}
					});
				} else {
					MyLog.d("Admob", "Not loaded");
				}
			}
		});
	}

	// Vars for Switch
	private RelativeLayout imvSwitch;

	/**
	 * Always starts in the left switch state with tag true and the label "Ground"; nothing in this
	 * class reads the tag.
	 */
	private void displayMode() {
		imvSwitch.setBackgroundResource(R.drawable.switch_left);
		imvSwitch.setTag(true);
		tvMode.setText("Ground");
	}

	private void setModeSwitchOnClickListener() {
		imvSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Utils util = Utils.getInstance();
				// The preference defaults to true, so the first tap shows the tutorial and
				// switches mode only once it closes; the flag is saved as false right away, so
				// later taps switch at once.
				if (util.getPreferenceBoolean("first_here_mode", mainView.getContext(), true)) {

					ModeTutorialFragment modeFragment = new ModeTutorialFragment(listener, false);
					modeFragment.setModeTutorialListener(new ModeTutorialFragment.ModeTutorialListener() {
						@Override
						public void onModeTutorialClosed(ModeTutorialFragment fragment) {
							switchMode();
						}
					});
					modeFragment.show();
					util.savePreferenceBoolean("first_here_mode", mainView.getContext(), false);

				} else {
					switchMode();
				}
			}
		});
	}

	View buzzCredit;
	ViewGroup adView;

	/**
	 * An empty field only gets focus. Otherwise the clue is built from the text with an empty
	 * second part, given the session user and recorded as the last clue, and the editor is hidden.
	 * The chosen mask is saved and attached, the clue is sent, and the countdown starts.
	 */
	private void ping() {

		if (firstClue.getText().toString().equals("")) {
			firstClue.requestFocus();
		} else {
			disableSoftKeyboard();
			final Clue clue = new Clue(firstClue.getText().toString(), "");

			clue.setUser(AppSession.getInstance().getUser());
			mClueManager.setMyLastClue(clue);

			LinearLayout pingTwoClues = (LinearLayout) mainView.findViewById(R.id.pingTwoClues);
			pingTwoClues.setVisibility(View.GONE);
			mainView.findViewById(R.id.clueDescription).setVisibility(View.GONE);

			ImageView imvWhiteGradient = (ImageView) mainView.findViewById(R.id.imvWhiteGradient);
			imvWhiteGradient.setVisibility(View.GONE);

			// Saved so that displayPingEditText can reselect the same mask next time; the mask
			// list index must match the pager index, and it does because the adapter uses the same
			// list.
			Utils.getInstance().savePreferenceInt("MASK_DEFAULT", getActivity(),
					imvFirstClue.getCurrentItem());
			clue.setMaskId(P2BService.getInstance().getChatService().getMasks()
					.get(imvFirstClue.getCurrentItem()).getId());
			clue.setMaskObj(P2BService.getInstance().getChatService().getMasks()
					.get(imvFirstClue.getCurrentItem()));

			ChatService cs = P2BService.getInstance().getChatService();

			cs.ping(clue, mContext);

			// Clearing the text fires afterTextChanged with empty text, which holds no newline, so
			// it does not ping again.
			firstClue.getText().clear();
			disableButtonPing();
			// Example: the first tick 1000 ms later shows 5, the next ones show 4 down to 0, and
			// at 7000 ms countdown is -1, so the button comes back.
			countdown = 5;
			mHandler.postDelayed(mRunnable, DELAY);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					showFirstAlertPing();
				}
			}, 500);
		}
	}

	/**
	 * Shown once: the preference defaults to true and is set to false after the dialog appears;
	 * the Got it button only dismisses it.
	 */
	public void showFirstAlertPing() {
		if (Utils.getInstance().getPreferenceBoolean("ping_first_alert", mContext, true)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setTitle(getString(R.string.app_name));
			// set dialog message
			alertDialogBuilder
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.ping_first_time))
					.setCancelable(false)
					.setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();

			// show alert
			alertDialog.show();
			Utils.getInstance().savePreferenceBoolean("ping_first_alert", mContext, false);
		}
	}

	private void setupCountdownRunnable() {
		mRunnable = new Runnable() {

			@Override
			public void run() {
				// Each tick shows the current value and reposts itself; once the value passes 0
				// the label is reset to 5 for the next ping and the button is shown again.
				if (countdown > -1) {
					btnPingDisabled.setText(countdown + "");
					countdown--;
					mHandler.postDelayed(mRunnable, DELAY);
				} else {
					btnPingDisabled.setText("5");
					enableButtonPing();
				}
			}
		};
	}

	private IntentFilter intentFilter;

	private BroadcastReceiver brc = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Connectivity broadcasts go straight to the probe; the app's own broadcasts are
			// routed by the TYPE extra, which defaults to 0.
			if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
				onConnectionChanged();
			} else {
				int type = intent.getIntExtra("TYPE", 0);

				switch (type) {
				case P2BService.DISCOVER_FINISHED:
					Log.d("PingBuzz", "NEARBY_DISCOVER_FINISHED: " + UserListManager.getInstance().totalConnetions(mContext));
					
					// Discovery finished. With connections, the spinner goes away. The
					// prompt appears only if the clue manager is fully stopped and the device is
					// online; otherwise the prompt is hidden so clues can show.
					if (UserListManager.getInstance().totalConnetions(mContext) > 0) {
						Log.d("DISCOVER_FINISHED", "Hide Animation 1");
						hideSearchAnimation();
						if (ClueManager.getInstance().isStopAbsolutely()) {
							if (layoutNoInternet.getVisibility() != View.VISIBLE) { // Has Internet
								displayStartTheBuzz();
							}
						} else {
							hideStartTheBuzz();
						}
					} else if (UserListManager.getInstance().totalConnetions(mContext) == 0) {
						Log.d("DISCOVER_FINISHED", "Hide Animation 2");
						boolean isCanNotGetLocation = intent
								.getBooleanExtra("can_not_get_location", false);
						if (isCanNotGetLocation)showLocationAlert();
						else if (layoutNoInternet.getVisibility() != View.VISIBLE) { // Has Internet
							Log.d("DISCOVER_FINISHED", "Hide Animation 2: displayStartTheBuzz");
							displayStartTheBuzz();
						}
					}
					// Both modes show the same connection count.
					String connected = Integer.toString(UserListManager.getInstance().totalConnetions(mContext));
					if (P2BService.getInstance().isNearbyMode()) {
						tvConnectionsLeft.setText(connected);
					} else {
						tvConnectionsLeft.setText(connected);
					}
					break;
				case GlobalConstants.BACKEND_GET_CREDITS_FINISHED:
					// Both credit events refresh the credit label from the session user.
					int credits = AppSession.getInstance().getUser().getCredits();
					tvCredit.setText(Integer.toString(credits));
					break;
				case GlobalConstants.BACKEND_SYNC_CREDITS_FINISHED:
					int syncCredits = AppSession.getInstance().getUser().getCredits();
					tvCredit.setText(Integer.toString(syncCredits));
					break;

				}

			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.v("PINGBUZZ", "onCreateView");
		// Inflated without attaching, since the container adds the returned view.
		mainView = inflater.inflate(R.layout.fragment_nereby_mode, container, false);
		try {
			// An exception from initData is printed and swallowed, and the ClueManager start is
			// deferred by 1000 ms.
			initData();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mClueManager.start(mContext);
				}
			}, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		firstClue.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				Log.d("afterTextChanged", "value: " + s.toString().length() + "/" + firstClue.getLineCount());
				if (s.toString().contains("\n")) {

					Log.d("afterTextChanged", "afterTextChanged");
					firstClue.setText(s.toString().replace("\n", ""));
					ping();
				} else {
					if (firstClue.getLineCount() > 2) {
						firstClue.setText(firstClue.getText().toString()
								.substring(0, firstClue.getText().toString().length() - 1));
						Selection.setSelection(firstClue.getText(), firstClue.getText().toString().length());
					}
				}
			}
		});

		// Tapping outside closes the editor and hides the keyboard, then shows the prompt if its
		// own conditions hold.
		mainView.findViewById(R.id.cancelArea).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mainView.findViewById(R.id.clueDescription).setVisibility(View.GONE);
				mainView.findViewById(R.id.cancelArea).setVisibility(View.GONE);
				LinearLayout pingTwoClues = (LinearLayout) mainView.findViewById(R.id.pingTwoClues);
				ImageView imvWhiteGradient = (ImageView) mainView.findViewById(R.id.imvWhiteGradient);

				UiUtils.disableSoftKeyboard(getActivity());

				pingTwoClues.setVisibility(View.GONE);
				imvWhiteGradient.setVisibility(View.GONE);
				displayStartTheBuzz();
			}
		});

		return mainView;
	}

	/**
	 * Hides the ping button
	 */
	private void disableButtonPing() {
		btnPing.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the ping button
	 */
	private void enableButtonPing() {
		btnPing.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the ping editor: the saved mask is reselected, or index 2 when none was saved, and the
	 * field gets focus and the soft keyboard.
	 */
	public void displayPingEditText() {
		mClueManager.getMyLastClue();
		llEmptyText.setVisibility(View.GONE);

		// Restore the last used mask
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			int defaultSelection = Utils.getInstance().getPreferenceInt("MASK_DEFAULT", getActivity(), 2);
			imvFirstClue.setCurrentItem(defaultSelection);
		}

		LinearLayout pingTwoClues = (LinearLayout) mainView.findViewById(R.id.pingTwoClues);
		ImageView imvWhiteGradient = (ImageView) mainView.findViewById(R.id.imvWhiteGradient);

		pingTwoClues.setVisibility(View.VISIBLE);
		imvWhiteGradient.setVisibility(View.VISIBLE);

		firstClue.requestFocus();
		firstClue.setFocusableInTouchMode(true);

		mainView.findViewById(R.id.clueDescription).setVisibility(View.VISIBLE);
		mainView.findViewById(R.id.cancelArea).setVisibility(View.VISIBLE);
		enableSoftKeyboard(firstClue);
	}

	public void enableSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	// Disables virtual keyboard
	@SuppressWarnings("static-access")
	public void disableSoftKeyboard() {
		// Uses firstClue's window token, so it works only while that field is attached to a
		// window.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				getActivity().INPUT_METHOD_SERVICE);
		// Hide the soft keyboard
		imm.hideSoftInputFromWindow(firstClue.getWindowToken(), 0);
	}

	@Override
	public void onDestroyView() {
		// Stops the shared ClueManager and cancels a pending countdown tick, so the runnable does
		// not update btnPingDisabled after the view is gone.
		mClueManager.stop();
		if (mHandler != null && mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		super.onDestroyView();

	}

	/**
	 * The mode listener is told about the change first, then the shared clue state is cleared.
	 */
	private void switchMode() {

		if (changeModeListener != null)
			changeModeListener.onChangedMode(0);

		switchModeClearData();
	}

	private void switchModeClearData() {

		ClueManager clueManager = ClueManager.getInstance();
		// mClueManager refers to this same singleton, so destroying it here affects this
		// fragment's manager too.
		clueManager.destroy();
		clueManager.hideAnimation();
	}

	/**
	 * Passes the clue slots, the root view, the screen height in pixels and the ad slot to the
	 * singleton, and marks it ready only after all of them are set.
	 */
	private void setupClueManager() {

		Point size = new Point();
		mContext.getWindowManager().getDefaultDisplay().getSize(size);

		mClueManager = ClueManager.getInstance();
		mClueManager.setArrayViewGroup(arrayLayouts);
		mClueManager.setMainView(mainView);
		mClueManager.setHeight(size.y);
		mClueManager.setAdsView(adView);
		mClueManager.setReady(true);
	}

	private void setupCredit() {
		// Reads the session user's credits; the receiver refreshes this label when the backend
		// credit events arrive.
		int credit = AppSession.getInstance().getUser().getCredits();
		tvCredit.setText(Integer.toString(credit));
		CreditsManager.getInstance().setPingbuzzView(mainView);
	}

	private void setupConnections() {
		int connections = UserListManager.getInstance().totalConnetions(mContext);
		if (P2BService.getInstance().isNearbyMode()) {
			tvConnectionsLeft.setText(Integer.toString(connections));
		} else {
			tvConnectionsLeft.setText(Integer.toString(connections));
		}

	}

	private void setPingButtonOnClickListener() {
		btnPing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While ClueManager is paused, a tap resumes it instead of opening the editor;
				// with zero connections the editor opens only once the search spinner is no longer
				// visible.
				if (ClueManager.getInstance().isPause()) {
					ClueManager.getInstance().resume();
				} else {
					if (UserListManager.getInstance().totalConnetions(mContext) == 0) {
						if (imvSearch.getVisibility() != View.VISIBLE) {
							hideStartTheBuzz();
							displayPingEditText();
						}
					} else {
						displayPingEditText();
					}
				}
			}
		});
	}

	private void setMySpaceButtonOnClickListener() {
		btnMySpace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves the host pager to page 1, the same page as the red notification button.
				if (onViewListUsersListener != null)
					onViewListUsersListener.setCurrentViewItem(1);
			}
		});
	}

	private void setRedNotiButtonOnClickListener() {
		btnRedNoti.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onViewListUsersListener != null)
					onViewListUsersListener.setCurrentViewItem(1);
			}
		});
	}

	/**
	 * Tapping the editor backdrop hides the editor and the keyboard but, unlike cancelArea, does
	 * not show the prompt.
	 */
	private void setPingTwoCluesLayoutListener() {
		// Set up listener for Ping buzz view
		pingTwoClues.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				disableSoftKeyboard();
				pingTwoClues.setVisibility(View.GONE);
				imvWhiteGradient.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The builder and alertDialog are created once, on first use, and reused afterwards.
	 */
	private AlertDialog.Builder alertDialogBuilder = null;
	private boolean isBackFromSettings = false;

	private void showLocationAlert() {
		// Repeated discovery events reuse the one dialog and show it only when it is not already
		// showing, so dialogs do not stack.
		if (alertDialog == null) {
			if (alertDialogBuilder == null) {
				alertDialogBuilder = new AlertDialog.Builder(mContext);
				alertDialogBuilder.setTitle("Can not get your location");
				alertDialogBuilder
						.setMessage("You can't see anyone. Your Geolocation is not available.");
		
				alertDialogBuilder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isBackFromSettings = true;
						// Opens the system location settings screen; the flag makes onResume
						// restart the search when the user comes back.
						Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						mContext.startActivity(intent);
					}
				});

				alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			}
			alertDialog = alertDialogBuilder.create();

		}
		// show it
		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}

	private AlertDialog alertDialog = null;

	@Override
	public void onUpdateNotification(int totalNewNotification) {
		super.onUpdateNotification(totalNewNotification);
		MyLog.d("NotiManager", "Update New Notification on PingBuzz " + totalNewNotification);
		if (totalNewNotification == 0)
			btnRedNoti.setVisibility(View.GONE);
		else
			btnRedNoti.setVisibility(View.VISIBLE);

		btnRedNoti.setText(String.valueOf(totalNewNotification));
		MainApplication.getInstance().setBadge(mContext, totalNewNotification);
	}

	ViewPager imvFirstClue;
	MaskPageAdapter adapter;

	/**
	 * One pager page: it loads the mask image through ImageLoader and forwards taps to the
	 * callback with this page's mask.
	 */
	public static class MaskFragment extends Fragment {

		Mask mask;
		OnMaskClick onClickItem;

		public MaskFragment(Mask _mask, OnMaskClick _onClickItem) {
			mask = _mask;
			onClickItem = _onClickItem;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.item_mask, container, false);

			ImageView imgMask = (ImageView) rootView.findViewById(R.id.imvMask);
			ImageLoader.getInstance().displayImage(mask.getMask(), imgMask, ImageUtils.options);

			imgMask.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickItem.onMaskClicked(mask);
				}
			});
			return rootView;
		}
	}

	/**
	 * Creates a new MaskFragment for each requested position; the page count follows the size of
	 * the held list.
	 */
	public static class MaskPageAdapter extends FragmentStatePagerAdapter {

		List<Mask> masks;
		OnMaskClick onClickItem;

		public MaskPageAdapter(FragmentManager fm, List<Mask> _list, OnMaskClick _onClickItem) {
			super(fm);
			masks = _list;
			onClickItem = _onClickItem;
		}

		@Override
		public Fragment getItem(int position) {
			return new MaskFragment(masks.get(position), onClickItem);
		}

		@Override
		public int getCount() {
			return masks.size();
		}

	}

	/**
	 * position is 0 for the centred page and 1 or -1 for a neighbour one page away; pages outside
	 * that range become invisible.
	 */
	public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.5f;
		private static final float MIN_ALPHA = 0.01f;

		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
										// Shrink the page as it moves away from the center
				Log.d("position", ""+position);
				// Example: position 0.3 gives scale 0.7 and alpha 0.01 + 0.4 × 0.99 = 0.406;
				// position 0.8 is clamped to scale 0.5, giving alpha 0.01.
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				Log.d("scaleFactor", ""+scaleFactor);
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				Log.d("horzMargin", ""+horzMargin);

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE)
						/ (1 - MIN_SCALE) * (1 - MIN_ALPHA));

			} else { // (1,+Infinity]
						// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Pages to the left slide normally, while a page entering from the right stays in place,
	 * fading in and growing beneath the current page.
	 */
	public static class DepthPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.75f;

		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0.5f);

			} else if (position <= 0) { // [-1,0]
										// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				// Resets translation and scale, since the same page view passes through both
				// branches while swiping.
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);

			} else if (position <= 1) { // (0,1]
										// Fade the page out.
				view.setAlpha(1 - position);

				// Counteract the default slide transition
				view.setTranslationX(pageWidth * -position);

				// Scale the page down (between MIN_SCALE and 1)
				float scaleFactor = MIN_SCALE + (1 - MIN_SCALE)
						* (1 - Math.abs(position));
				// Example: position 0.5 gives alpha 0.5, a translation of half the page width to
				// the left, and scale 0.75 + 0.25 × 0.5 = 0.875.
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

			} else { // (1,+Infinity]
						// This page is way off-screen to the right.
				view.setAlpha(0.5f);
			}
		}
	}

}
