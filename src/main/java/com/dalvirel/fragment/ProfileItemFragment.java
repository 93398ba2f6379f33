/*
 * Shows one static image on a pager page, chosen by position from three drawables;
 * onSaveInstanceState stores the position and onCreate restores it when the fragment is recreated.
 */
package com.dalvirel.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quamedor.flightchat.R;

public class ProfileItemFragment extends Fragment {
	private static final String KEY_POSITION = "SlideShowFragment:Position";
	private int position;
	private int[] images = { R.drawable.profile_buy_credit,
			R.drawable.profile_credit, R.drawable.profile_fb };

	public static ProfileItemFragment newInstance(int position) {
		ProfileItemFragment f = new ProfileItemFragment();
		Bundle b = new Bundle();
		b.putInt(KEY_POSITION, position);
		// Sets the position directly on the new instance; after a recreation it comes back only
		// from the saved-state bundle in onCreate.
		f.position = position;

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(KEY_POSITION)) {
			position = savedInstanceState.getInt(KEY_POSITION);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.item_profile_screen, null, false);
		// A position outside 0 to 2 gets the bare inflated layout with no image set, which also
		// keeps images[position] within its three entries.
		if (position < 3 && position >= 0) {
			ImageView imgProfile = (ImageView) v.findViewById(R.id.imgProfile);

			imgProfile.setImageResource(images[position]);
			
			imgProfile.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imgProfile.setVisibility(View.VISIBLE);
		}
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_POSITION, position);
	}
}
