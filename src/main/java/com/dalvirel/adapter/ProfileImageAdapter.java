/*
 * Pages through four profile photo slots. Each page tries to read the stored image file for avatar
 * number position + 1. When that file is missing, it shows a placeholder scaled up twofold, and a
 * tap calls onAddNew with the page position. Pages are removed and matched by casting the object
 * to LinearLayout, so profile_image_layout needs a LinearLayout root.
 */
package com.dalvirel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvirel.model.User;
import com.dalvirel.util.ImageUtils;
import com.quamedor.flightchat.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ProfileImageAdapter extends PagerAdapter {
	
	/**
	 * Its length sets the page count to four, and each entry is that slot's placeholder.
	 */
	private int[] images = {
        R.drawable.profile_image_default,R.drawable.profile_image_default,R.drawable.profile_image_default,R.drawable.profile_image_default};
	
	
	/**
	 * Implemented by the caller to react when an empty slot is tapped.
	 */
	public interface OnProfileImageListenner {
		public void onAddNew(int pos);
	}
	
	OnProfileImageListenner onProfileImageListenner;
	
    private Context context;
    
    public ProfileImageAdapter(Context context, OnProfileImageListenner _onProfileImageListenner)
    {
        this.context = context;
        onProfileImageListenner = _onProfileImageListenner;
    }
    
    
    // overrides methods:
    
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        ((ViewPager) container).removeView((LinearLayout) object);
    }
    
    public int getCount()
    {
        return images.length;
    }
    
    public Object instantiateItem(ViewGroup container, final int position)
    {      
        LayoutInflater inflater = (LayoutInflater) container.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.profile_image_layout, container, false);
            
        ImageView imv = (ImageView) view.findViewById(R.id.imvProfileImage);
        String name = null;
        // Positions 0 to 3 map to avatar numbers 1 to 4; any other position leaves the name null.
        switch (position) {
		case 0:
			name = User.getAvatarName(1);
			break;
		case 1:
			name = User.getAvatarName(2);
			break;
		case 2:
			name = User.getAvatarName(3);
			break;
		case 3:
			name = User.getAvatarName(4);
			break;
		default:
			break;
		}
        try {
            FileInputStream fin = new FileInputStream(ImageUtils.getCurrentImageLocation(context, name));
            Bitmap bitmap = BitmapFactory.decodeStream(fin);
            imv.setImageBitmap(bitmap);
            // Clearing the listener keeps a page that now shows a stored photo from still calling
            // onAddNew.
            imv.setOnClickListener(null);
            fin.close();
		} catch (FileNotFoundException e) {
			// No stored image: show the placeholder and let the user add one
			imv.setImageResource(images[position]);
			imv.setScaleType(ImageView.ScaleType.CENTER);
			imv.setScaleX(2f);
			imv.setScaleY(2f);
			// The true tag marks the view as showing a placeholder.
			imv.setTag(true);
			
			imv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (onProfileImageListenner!=null)
						onProfileImageListenner.onAddNew(position);
				}
			});
		} catch (IOException e) {
			// Other read errors are only printed; the page is still added, with whatever the image
			// view held.
			e.printStackTrace();
		}
            
        
        ((ViewPager) container).addView(view, 0);
        
        // The page view itself is the key object that isViewFromObject matches by identity.
        return view;
    }
    
    public boolean isViewFromObject(View view, Object object)
    {
        return view == ((LinearLayout) object);
    }
}
