/*
 * Shows another user's profile as a popup: an image pager with indicator, name, age, status and
 * relationship, first from the User passed in and then with images refreshed by
 * WebService.getProfile. The image adapter is built on the activity's fragment manager, so
 * onDestroy and finish detach its first three pages there. A tap on the background layout or on
 * the close icon calls finish.
 */
package com.dalvirel.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalvirel.adapter.ContactProfileImageAdapter;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.User;
import com.dalvirel.service.P2BService;
import com.dalvirel.service.WebService;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.R;
import com.google.gson.Gson;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class UserProfilePopupFragment extends BaseFragment {



	User userProfile;
	ViewPager pagerProfile;
	ContactProfileImageAdapter adapter;

	/**
	 * Holds the given User, which the profile response later replaces as a whole.
	 */
	public UserProfilePopupFragment(User _userProfile,
			BaseFragmentListener _listener) {
		super(_listener);
		userProfile = _userProfile;
	}

	/**
	 * Sets the same adapter on the pager again and refreshes it; this is skipped when no view has
	 * been built.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MyLog.d("onActivityCreated", "onActivityCreated");
		if (pagerProfile != null) {
			pagerProfile.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.d("onDestroy", "onDestroy");
		// Detaches the first three adapter pages from the activity's fragment manager, since the
		// adapter adds them there and not to this fragment's child manager. When the activity
		// itself goes, its manager takes no more transactions and the pages go with it.
		if (adapter != null && isRemoving()) {
			for (int i = 0; i < 3; i++) {
				getActivity().getSupportFragmentManager().beginTransaction()
						.detach(adapter.getItem(i)).commit();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.d("onCreateView", "onCreateView");
		// The adapter gets the application context rather than the activity.
		mContext = getActivity().getApplicationContext();
		View mainView = inflater.inflate(R.layout.fragment_user_profile_popup,
				container, false);
		String image_1_path = userProfile.getFirstPicturePath();
		String image_2_path = userProfile.getSecondPicturePath();
		String image_3_path = userProfile.getThirdPicturePath();
		// In nearby mode the three extra images come from avatar slots 2 to 4 instead of the
		// picture paths; the main avatar comes first in both cases.
		if (P2BService.getInstance().isNearbyMode()) {
			image_1_path = userProfile.getAvatar2();
			image_2_path = userProfile.getAvatar3();
			image_3_path = userProfile.getAvatar4();
		}
		String[] images = new String[] { userProfile.getAvatar(), image_1_path,
				image_2_path, image_3_path };
		pagerProfile = (ViewPager) mainView.findViewById(R.id.pagerPopupProfile);
		adapter = new ContactProfileImageAdapter(mContext, getActivity()
				.getSupportFragmentManager());
		adapter.setImages(images);

		pagerProfile.setAdapter(adapter);
		CirclePageIndicator indicator = (CirclePageIndicator) mainView
				.findViewById(R.id.indicatorProfile);
		indicator.setFillColor(Color.WHITE);
		indicator.setStrokeColor(Color.WHITE);
		indicator.setPageColor(Color.TRANSPARENT);
		indicator.setViewPager(pagerProfile);

		LinearLayout profilePopupLayout = (LinearLayout) mainView
				.findViewById(R.id.myspaceProfilePopupLayout);

		TextView profileName = (TextView) mainView
				.findViewById(R.id.profileName);

		// getName must not return null here, since isEmpty is called on its result.
		if (userProfile.getName().isEmpty()) {
			profileName.setVisibility(View.GONE);
		} else {
			profileName.setVisibility(View.VISIBLE);
			profileName.setText(userProfile.getName());
		}

		TextView profileSep = (TextView) mainView.findViewById(R.id.sepProfile);

		TextView profileAge = (TextView) mainView.findViewById(R.id.profileAge);
		String birthdate = userProfile.getBirthdate();
		if (birthdate != null && !birthdate.isEmpty()) {
			MyLog.v("BIRTHDATE", birthdate);
			// The birthdate is the backend's dob, "yyyy-MM-dd"; the age counts the birthdays
			// passed, as in ProfileFragment.
			Date dob = Utils.dateFromString(birthdate, "yyyy-MM-dd");
			// A birthdate that does not parse hides the age and separator with INVISIBLE, keeping
			// their space in the layout.
			if (dob != null) {
				profileSep.setVisibility(View.VISIBLE);
				profileAge.setVisibility(View.VISIBLE);

				Calendar c = Calendar.getInstance();
				int cYear = c.get(Calendar.YEAR);
				int cDay = c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
				c.setTime(dob);
				int year = c.get(Calendar.YEAR);
				if (c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH) > cDay)
					year++; // this year's birthday is still to come
				profileAge.setText(Integer.toString(cYear - year));
			} else {
				profileSep.setVisibility(View.INVISIBLE);
				profileAge.setVisibility(View.INVISIBLE);
			}
		} else {
			profileSep.setVisibility(View.INVISIBLE);
			profileAge.setVisibility(View.INVISIBLE);
		}

		TextView profileStatus = (TextView) mainView
				.findViewById(R.id.profileStatus);
		profileStatus.setText(userProfile.getStatus());

		TextView profileRelationship = (TextView) mainView
				.findViewById(R.id.profileRelationship);
		profileRelationship.setText(userProfile.getRelationship());

		profilePopupLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView imvProfileClose = (ImageView) mainView
				.findViewById(R.id.imgProfileXClose);
		imvProfileClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Requests the profile as the signed-in session user for the shown user's id. Any non-null
		// response replaces userProfile and sets the images from avatar slots 1 to 4, whether or
		// not nearby mode is on. Name, age, status and relationship are not redrawn from the new
		// data.
		WebService.getProfile(AppSession.getInstance().getUser(),
				userProfile.getUserID(), new WebService.CallBack() {

					@Override
					public void onResponse(boolean isSuccess,
							JSONObject response, VolleyError error) {
						if (response != null) {
							Log.d("GEt Profile", response.toString());
							Gson gson = new Gson();
							userProfile = gson.fromJson(response.toString(),
									User.class);

							String image_1_path = userProfile.getAvatar2();
							String image_2_path = userProfile.getAvatar3();
							String image_3_path = userProfile.getAvatar4();
							String[] images = new String[] {
									userProfile.getAvatar(), image_1_path,
									image_2_path, image_3_path };
							adapter.setImages(images);
							adapter.notifyDataSetChanged();
						}

					}
				});
		return mainView;
	}

    @Override
    public void finish() {
		// Detaches the three adapter pages from the activity's manager before the base finish
		// runs, matching what onDestroy does when the fragment is being removed.
		if (adapter != null) {
			for (int i = 0; i < 3; i++) {
				getActivity().getSupportFragmentManager().beginTransaction()
						.detach(adapter.getItem(i)).commit();
			}
		}
    	super.finish();
    }
}
