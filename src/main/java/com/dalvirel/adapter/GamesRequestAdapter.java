/*
 * Supplies list rows for games, each showing a title, a background image and a lock icon. A game
 * counts as unlocked when it is not flagged locked or when the boolean preference "game_" plus its
 * id is true. notifyDataSetChanged uses that test to move unlocked games ahead of locked ones in
 * the shared list before refreshing, and getView uses it to show the lock icon. Tapping the more
 * button swaps the title for the game's description and reveals an overlay tinted with the loaded
 * image's top-left pixel color.
 */
package com.dalvirel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvirel.model.PBGame;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class GamesRequestAdapter extends BaseAdapter {
	/**
	 * The caller's list itself, not a copy, so the reordering in notifyDataSetChanged is visible
	 * to whoever passed it in.
	 */
	List<PBGame> gamesRequest;
	
	Context mContext;
	LayoutInflater mInflater;
	/**
	 * Stays true with the two-argument constructor; when false the more button is hidden but still
	 * wired.
	 */
	boolean isDisplayGameOptions = true;
	
	public GamesRequestAdapter(Context _context, List<PBGame> games) {
		gamesRequest = games;
		mContext = _context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public GamesRequestAdapter(Context _context, List<PBGame> games, boolean isDisplayOption) {
		gamesRequest = games;
		mContext = _context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		isDisplayGameOptions = isDisplayOption;
	}

	@Override
	public int getCount() {
		return gamesRequest.size();
	}

	@Override
	public Object getItem(int position) {
		return gamesRequest.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Sorting locked item
		
		for (int i=0;i<gamesRequest.size()-1;i++) {
			for (int j=i+1;j<gamesRequest.size();j++) {
				boolean iUnLock = !gamesRequest.get(i).isLocked() || Utils.getInstance().getPreferenceBoolean("game_"+gamesRequest.get(i).getGameId(), mContext, false);
				boolean jUnLock = !gamesRequest.get(j).isLocked() || Utils.getInstance().getPreferenceBoolean("game_"+gamesRequest.get(j).getGameId(), mContext, false);
				if (!iUnLock && jUnLock) {
					PBGame game = gamesRequest.get(i);
					gamesRequest.set(i, gamesRequest.get(j));
					gamesRequest.set(j,game);
				}
			}
		}
		
		// Runs after the reorder so the list redraws in the new order.
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		final ViewHolder viewHolder;
		
		// A fresh row gets its views looked up once; the holder is attached to the row further
		// down for both fresh and recycled rows.
		if (rowView == null) {
			viewHolder = new ViewHolder();
			rowView = mInflater.inflate(R.layout.item_game_request, parent,false);
			viewHolder.textGameTitle = (TextView)rowView.findViewById(R.id.textGameTitle);
			viewHolder.imgBackground = (ImageView)rowView.findViewById(R.id.imgBackround);
			viewHolder.btnMore = (ImageView)rowView.findViewById(R.id.btnMore);
			viewHolder.backroundDes = rowView.findViewById(R.id.backroundDes);
			viewHolder.btnUnlock = (ImageView)rowView.findViewById(R.id.imgLock);
		} else {
			viewHolder=(ViewHolder) rowView.getTag();
		}
		
		// This is true when the game is locked and not unlocked by preference,
		// which is when the lock icon is shown.
		boolean isLocked = gamesRequest.get(position).isLocked() && !Utils.getInstance().getPreferenceBoolean("game_"+gamesRequest.get(position).getGameId(), mContext, false);
		
		if (isLocked) {
			viewHolder.btnUnlock.setVisibility(View.VISIBLE);
		} else {
			viewHolder.btnUnlock.setVisibility(View.INVISIBLE);
		}
		
		// Storing the holder lets a recycled row skip the view lookups.
		rowView.setTag(viewHolder);
		
		// Hiding the overlay on every bind makes a recycled row start with the title, not a
		// description left from an earlier tap.
		viewHolder.backroundDes.setVisibility(View.INVISIBLE);
		
		
		final View backgroundView = viewHolder.backroundDes;
		
		if (gamesRequest != null) {
			viewHolder.textGameTitle.setText(gamesRequest.get(position).getQuestion());

			ImageLoader.getInstance().displayImage(gamesRequest.get(position).getBackground(), viewHolder.imgBackground,ImageUtils.options,new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					
					// The overlay color is set only once the image finishes loading, so until then
					// it keeps whatever color it last had.
					int color = loadedImage.getPixel(0, 0);
					backgroundView.setBackgroundColor(color);
				}
			});
		}
		
		final TextView textDes = viewHolder.textGameTitle;
		
		// The listener captures this position and replaces the title text with the description;
		// the next bind of the row puts the title back.
		viewHolder.btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textDes.setText(gamesRequest.get(position).getDescription());
				backgroundView.setVisibility(View.VISIBLE);
			}
		});
		
		if (isDisplayGameOptions) {
			viewHolder.btnMore.setVisibility(View.VISIBLE);
		} else {
			viewHolder.btnMore.setVisibility(View.INVISIBLE);
		}
		
		return rowView;
	}
	
	/**
	 * Caches a row's views; btnUnlock holds the lock icon and backroundDes the description
	 * overlay.
	 */
	public class ViewHolder {
		public TextView textGameTitle;
		public ImageView imgBackground;
		public ImageView btnMore;
		public ImageView btnUnlock;
		public View backroundDes;
	}

}
