/*
 * Shows the signed-in user's own profile: a pager of avatar images, name, age, relationship,
 * status, credit count and up to three stars for how complete the profile is. updateView builds a
 * new pager adapter and refills the fields from the user held by AppSession. It runs on creation,
 * on every resume, after the edit-profile or invite screens return, and when a broadcast reports
 * that avatar sync finished; credit broadcasts refresh only the credit text. The adapter calls
 * back into onAddNew to open the camera for an avatar slot, and onActivityResult stores the
 * returned path on the user and asks PBSync to upload that slot.
 */
package com.dalvirel.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvirel.adapter.ProfileImageAdapter;
import com.dalvirel.controller.CreditsManager;
import com.dalvirel.controller.PBSync;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.User;
import com.dalvirel.ping2buzz.CameraActivity;
import com.dalvirel.ping2buzz.EditProfileActivity;
import com.dalvirel.ping2buzz.StoreActivity;
import com.dalvirel.service.P2BService;
import com.dalvirel.util.GlobalConstants;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.Manifest;
import com.quamedor.flightchat.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the adapter's listener so that a tap on an avatar slot in the pager reaches onAddNew.
 */
public class ProfileFragment extends Fragment implements
		ProfileImageAdapter.OnProfileImageListenner {
	/**
	 * Handles backend broadcasts while registered, which is between onCreate or onResume and
	 * onPause; the TYPE extra picks the case, a missing TYPE reads as 0, and a type matching no
	 * case does nothing.
	 */
	private BroadcastReceiver bcReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("TYPE",
					0);
			switch (type) {
			// profile updated
			case GlobalConstants.BACKEND_SYNC_AVATAR_FINISHED: {
				updateView();
				break;
			}
			// total credit updated
			case GlobalConstants.BACKEND_GET_CREDITS_FINISHED: {
				// Both credit cases read the count from the session user, not from the intent, so
				// the text shows whatever the user object holds when the broadcast arrives.
				int credit = AppSession.getInstance().getUser().getCredits();
				tvCredit.setText(Integer.toString(credit));
				break;
			}
			// credit synced
			case GlobalConstants.BACKEND_SYNC_CREDITS_FINISHED: {
				int credit = AppSession.getInstance().getUser().getCredits();
				tvCredit.setText(Integer.toString(credit));
				break;
			}

			}
		}
	};

	private ViewPager pager;
	private CirclePageIndicator indicator;
	private ProfileImageAdapter adapter;
	private TextView profileName;
	private TextView profileStatus;
	private TextView profileAge, sepProfile;
	private TextView tvCredit;
	private TextView profileRelationship;
	private IntentFilter intentFilter;
	private final int REQUEST_CODE_EDIT_PROFILE = 1;
	private final int REQUEST_CODE_INVITE = 2;
	/**
	 * The four avatar codes map pager positions 0 to 3 from onAddNew onto avatar slots 1 to 4 in
	 * onActivityResult, so position 0 uses code 6 and ends in slot 1.
	 */
	private final int REQUEST_CODE_ADD_PROFILE_AVATAR = 6;
	private final int REQUEST_CODE_ADD_PROFILE_AVATAR1 = 3;
	private final int REQUEST_CODE_ADD_PROFILE_AVATAR2 = 4;
	private final int REQUEST_CODE_ADD_PROFILE_AVATAR3 = 5;

	/**
	 * Kept so that updateStar can find the star views after onCreateView has returned.
	 */
	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.profile_screen, container, false);
		rootView = v;
		pager = (ViewPager) v.findViewById(R.id.pagerProfile);
		profileName = (TextView) v.findViewById(R.id.profileName);
		profileStatus = (TextView) v.findViewById(R.id.profileStatus);
		profileAge = (TextView) v.findViewById(R.id.profileAge);
		sepProfile = (TextView) v.findViewById(R.id.sepProfile);
		tvCredit = (TextView) v.findViewById(R.id.tvCredits);
		profileRelationship = (TextView) v
				.findViewById(R.id.profileRelationship);
		indicator = (CirclePageIndicator) v.findViewById(R.id.indicatorProfile);
		indicator.setFillColor(Color.WHITE);
		indicator.setStrokeColor(Color.WHITE);
		indicator.setPageColor(Color.TRANSPARENT);
		// Runs only after every view field above is looked up, because updateView writes into all
		// of them.
		updateView();
		// InvitationSMS invite button
		v.findViewById(R.id.layoutInviteSMS).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						inviteViaSMS();

					}
				});

		ImageView imgBuyCredit = (ImageView) v
				.findViewById(R.id.imgBuyCredit);
		imgBuyCredit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), StoreActivity.class));
			}
		});
		tvCredit = (TextView) v.findViewById(R.id.tvCredits);

		// Replaces the credit count that updateView just wrote from the session user with the
		// value from CreditsManager; later broadcasts and updateView calls show the session user's
		// count again.
		tvCredit.setText(Integer.toString(CreditsManager
				.getCredits(getActivity())));

		LinearLayout llTouchEditArea = (LinearLayout) v
				.findViewById(R.id.llTouchEditArea);
		llTouchEditArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						EditProfileActivity.class);
				startActivityForResult(intent, REQUEST_CODE_EDIT_PROFILE);
			}
		});

		CreditsManager.getInstance().setProfileView(v);

		RelativeLayout profilePopupLayout = (RelativeLayout) v
				.findViewById(R.id.profilePopupLayout);
		// A tap on the popup layout hides it, and nothing in this class makes it visible again.
		profilePopupLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);

			}
		});
		return v;
	}

	/**
	 * Opens an SMS app with the share text filled in; the empty smsto: address leaves the choice
	 * of recipient to the user.
	 */
	public void inviteViaSMS() {
		String shareMessage = "Hey, I am using Flightchat. The first app which allows you to chat on a plane without internet connection and back on the ground continue the conversation. www.app-download.example";

		Uri uri = Uri.parse("smsto:");

		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

		intent.putExtra("sms_body", shareMessage);
		getActivity().startActivity(intent);

	}

	/**
	 * Scores the profile from 0 to 3 stars: one when first name, birthdate and relationship are
	 * all non-empty, one when status and avatar are both non-empty, and one when every entry of
	 * getAvatars() is non-empty. Example: name, birthdate, relationship and status set, no main
	 * avatar, all extra avatars set, gives 1 + 0 + 1 = 2. With no session user the score stays 0
	 * and all three stars are drawn inactive.
	 */
	public void updateStar() {
		int star = 0;
		User user = AppSession.getInstance().getUser();
		if (user != null) {
			boolean isStar = true;
			if (user.getFirstName() == null || user.getFirstName().length() == 0)
				isStar = false;
			if (user.getBirthdate() == null || user.getBirthdate().length() == 0)
				isStar = false;
			if (user.getRelationship() == null
					|| user.getRelationship().length() == 0)
				isStar = false;
			if (isStar)
				star += 1;
			isStar = true;
			if (user.getStatus() == null || user.getStatus().length() == 0)
				isStar = false;
			if (user.getAvatar() == null || user.getAvatar().length() == 0)
				isStar = false;
			if (isStar)
				star += 1;
			boolean isValidAvatar = true;
			String avatars[] = user.getAvatars();
			// An empty avatars array leaves isValidAvatar true, so it still earns the third star.
			for (String item : avatars) {
				if (item == null || item.length() == 0) {
					isValidAvatar = false;
					break;
				}
			}
			if (isValidAvatar)
				star += 1;
		}
		int[] ids = new int[] { R.id.star1, R.id.star2, R.id.star3 };
		// Stars fill from the left: with star = 2, star1 and star2 are active and star3 is
		// inactive.
		for (int i = 0; i < 3; i++) {
			ImageView starView = (ImageView) rootView.findViewById(ids[i]);
			if (i < star) {
				starView.setImageResource(R.drawable._star_active_1);
			} else {
				starView.setImageResource(R.drawable._star_not_1);
			}
		}
		// The click listener is set again on every call; the explanation dialog appears only once,
		// because TAPSTART is saved as true right after it is shown.
		rootView.findViewById(R.id.layoutStar).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Does nothing when the fragment is detached, since both the dialog and
						// the preference calls need the activity.
						if (getActivity() != null
								&& !Utils.getInstance()
										.getPreferenceBoolean("TAPSTART",
												getActivity(), false)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage("Complete your profile and get the verified 3 stars. You will get more buzzed.");
							builder.setPositiveButton("Ok", null);
							builder.show();
							Utils.getInstance().savePreferenceBoolean(
									"TAPSTART", getActivity(), true);
						}

					}
				});
	}

	/**
	 * Edit-profile and invite results refresh the whole view whatever the resultCode. Avatar
	 * results need only a non-null intent that carries the photo path, and resultCode is not
	 * checked for them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_EDIT_PROFILE
				|| requestCode == REQUEST_CODE_INVITE)
			updateView();
		// Each avatar code writes its slot, 1 to 4, on the session user and sets the
		// has_not_updated_avatar preference. Only after that does it request PBSync's upload of
		// the same slot.
		if (requestCode == REQUEST_CODE_ADD_PROFILE_AVATAR && data != null) {
			String path = data.getStringExtra("path");
			AppSession.getInstance().getUser().setAvatarLocationPath(1, path);
			Utils.getInstance().savePreferenceBoolean(
					"has_not_updated_avatar", getActivity(), true);
			PBSync.getInstance().uploadAvatar(getActivity(), 1);
		}

		if (requestCode == REQUEST_CODE_ADD_PROFILE_AVATAR1 && data != null) {
			String path = data.getStringExtra("path");
			AppSession.getInstance().getUser().setAvatarLocationPath(2, path);
			Utils.getInstance().savePreferenceBoolean(
					"has_not_updated_avatar", getActivity(), true);
			PBSync.getInstance().uploadAvatar(getActivity(), 2);
		}
		if (requestCode == REQUEST_CODE_ADD_PROFILE_AVATAR2 && data != null) {
			String path = data.getStringExtra("path");
			AppSession.getInstance().getUser().setAvatarLocationPath(3, path);
			Utils.getInstance().savePreferenceBoolean(
					"has_not_updated_avatar", getActivity(), true);
			PBSync.getInstance().uploadAvatar(getActivity(), 3);
		}
		if (requestCode == REQUEST_CODE_ADD_PROFILE_AVATAR3 && data != null) {
			String path = data.getStringExtra("path");
			AppSession.getInstance().getUser().setAvatarLocationPath(4, path);
			Utils.getInstance().savePreferenceBoolean(
					"has_not_updated_avatar", getActivity(), true);
			PBSync.getInstance().uploadAvatar(getActivity(), 4);
		}

		// Uses the adapter from the latest updateView, so the pager redraws with the new paths
		// even when no refresh ran above.
		adapter.notifyDataSetChanged();

	}

	/**
	 * Creates a new adapter on every call and returns the pager and indicator to page 0. It then
	 * fills name, relationship, age, status and credits from the session user and redraws the star
	 * row last.
	 */
	public void updateView() {
		final User user = AppSession.getInstance().getUser();
		adapter = new ProfileImageAdapter(getActivity(), this);
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		pager.setCurrentItem(0);
		indicator.setCurrentItem(0);

		if (user != null) {
			profileName.setText(user.getName());
			String name = profileName.getText().toString();
			MyLog.e("Profile", name);
			String[] relationships = getActivity().getResources()
					.getStringArray(R.array.relationship);
			// The relationship is shown only when the stored value equals an entry of the
			// relationship array; otherwise the earlier text stays.
			int index = Arrays.asList(relationships).indexOf(user.getRelationship());
			if (index >=0 && index < relationships.length) {
				profileRelationship.setText(relationships[index]);
			}
			String birthday = user.getBirthdate();
			if ((birthday != null) && !birthday.isEmpty()) {
				// The age counts the birthdays passed. Example: born 1990-12-31, viewed in 2020
				// gives 29 before the birthday and 30 on it.
				Date dob = Utils.dateFromString(birthday, "yyyy-MM-dd");
				if (dob != null) {
					Calendar c = Calendar.getInstance();
					int cYear = c.get(Calendar.YEAR);
					// Packs month and day into one number, month * 100 + day, so two dates compare
					// in one step; March 5 gives 205 because Calendar months start at 0.
					int cDay = c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
					c.setTime(dob);
					int year = c.get(Calendar.YEAR);
					if (c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH) > cDay)
						year++; // this year's birthday is still to come
					profileAge.setText(new StringBuilder().append(cYear - year)
							.toString());
				}
				// The age and its separator become visible even when the date does not parse, and
				// the age text then keeps its previous value.
				profileAge.setVisibility(View.VISIBLE);
				sepProfile.setVisibility(View.VISIBLE);
			} else {
				profileAge.setVisibility(View.GONE);
				sepProfile.setVisibility(View.GONE);
			}
			profileStatus.setText(Utils.getString(user.getStatus()));
		} else {
			// With no session user only the name is cleared, and the other fields keep their text.
			profileName.setText("");
		}

		if (user != null) {
			int credit = user.getCredits();
			tvCredit.setText(Integer.toString(credit));
		}
		updateStar();

	}

	/**
	 * The receiver listens on two actions and accepts broadcasts only from senders that hold the
	 * C2D_MESSAGE permission.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intentFilter = new IntentFilter("com.dalvirel.ping2buzz.data");
		intentFilter.addAction("com.dalvirel.ping2buzz.backend");
		getActivity().registerReceiver(bcReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);

	}

	@Override
	public void onPause() {
		// Unregisters so that no broadcast updates the views while the fragment is paused;
		// onResume registers the receiver again.
		getActivity().unregisterReceiver(bcReceiver);
		super.onPause();
		MyLog.e("Profile", "Pause");
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(bcReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
		MyLog.e("Profile", "Resume");
		// Refreshes on every return to the screen, which picks up profile changes made while the
		// fragment was paused.
		updateView();
	}

	/**
	 * Opens the camera with cropping for the tapped slot. The file name uses position + 1, which
	 * is the same slot onActivityResult later writes for that request code. A position outside 0
	 * to 3 starts nothing.
	 */
	@Override
	public void onAddNew(int position) {
		Intent intent = new Intent(getActivity(), CameraActivity.class);
		intent.putExtra("filename", User.getAvatarName(position + 1));
		intent.putExtra("CROP", true);
		switch (position) {
		case 0:
			startActivityForResult(intent, REQUEST_CODE_ADD_PROFILE_AVATAR);
			break;
		case 1:
			startActivityForResult(intent, REQUEST_CODE_ADD_PROFILE_AVATAR1);
			break;
		case 2:
			startActivityForResult(intent, REQUEST_CODE_ADD_PROFILE_AVATAR2);
			break;
		case 3:
			startActivityForResult(intent, REQUEST_CODE_ADD_PROFILE_AVATAR3);
			break;
		}
	}

	/**
	 * Shows the invite row only in nearby mode; INVISIBLE keeps its space in the layout. The row
	 * is looked up through the activity, so this must be called while the fragment is attached.
	 */
	public void onShowView() {
		if (!P2BService.getInstance().isNearbyMode()) {
			getActivity().findViewById(R.id.layoutInviteSMS).setVisibility(View.INVISIBLE);
		} else {
			getActivity().findViewById(R.id.layoutInviteSMS).setVisibility(View.VISIBLE);
		}
	}

}
