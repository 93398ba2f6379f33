/*
 * Pages through a contact's profile images, creating one ImageFragment per image string given to
 * setImages. The page count stays zero until images are set. Each fragment loads its string either
 * as a URL through Picasso in nearby mode, or as a private app file.
 */
package com.dalvirel.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvirel.service.P2BService;
import com.dalvirel.util.MyLog;
import com.quamedor.flightchat.R;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Calendar;

public class ContactProfileImageAdapter extends FragmentPagerAdapter {
	private Context mContext;
	private String[] images;

	public ContactProfileImageAdapter(Context context, FragmentManager fm) {
		super(fm);
		mContext = context;
	}

	@Override
	public int getCount() {
		// A null array counts as no pages, so the pager can be attached before setImages is
		// called.
		return images != null ? images.length : 0;
	}

	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
	}
	
	   @Override
	   public long getItemId(int position) {
	        // Adds the current time to the position, so the id differs on every call. For example,
	        // position 2 at time t gives t + 102. FragmentPagerAdapter tags fragments by this id,
	        // so it never finds an earlier fragment and calls getItem again for a new one.
	        return position + 100+ Calendar.getInstance().getTimeInMillis();
	 }

	@Override
	public Fragment getItem(int index) {
		return new ImageFragment(images[index]);
	}

	/**
	 * Static with an empty constructor, and its image kept in the arguments, so the fragment
	 * manager can build it again when the activity is recreated.
	 */
	public static class ImageFragment extends Fragment {
		String image;

		public ImageFragment() {
		}

		public ImageFragment(String img) {
			Bundle args = new Bundle();
			args.putString("image", img);
			setArguments(args);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Context mContext = getActivity();
			// The image is read from the arguments on every view creation, so a fragment rebuilt
			// by the empty constructor still gets its image.
			image = getArguments().getString("image");
			View view = inflater.inflate(R.layout.profile_popup_image_layout,
					container, false);
			ImageView imv = (ImageView) view.findViewById(R.id.imgImage);
			// In nearby mode the string is given to Picasso as is, and a null or empty string
			// shows the default image.
			if (P2BService.getInstance().isNearbyMode()) {
				MyLog.d("Path,", image + "path");
				if (image == null || image.length() == 0) {
					MyLog.d("Path,", "Set defaul image");
					imv.setImageResource(R.drawable.default_profile_image1);
				} else {
					MyLog.d("Path,", image);
					Picasso.with(mContext).load(image)
							.placeholder(R.drawable.default_profile_image1)
							.into(imv);
				}
			} else {
				try {
					MyLog.d("Path,", image);
					// Otherwise the string is a file name in the app's private storage. A missing
					// file shows the default image, and any other failure falls back to loading
					// the same string with Picasso.
					FileInputStream fin = mContext.openFileInput(image);
					Drawable bitmap = BitmapDrawable.createFromStream(fin, image);
					fin.close();
					imv.setImageDrawable(bitmap);
				} catch (FileNotFoundException e) {
					imv.setImageResource(R.drawable.default_profile_image1);
					MyLog.p(e);
				} catch (Exception e) {
					Picasso.with(mContext).load(image)
							.placeholder(R.drawable.default_profile_image1)
							.into(imv);
				}
			}
			return view;
		}
	}
}
