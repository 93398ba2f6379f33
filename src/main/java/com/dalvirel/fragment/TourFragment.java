/*
 * Tour screen whose close icon and overlay both report an exit to the listener given through
 * setListenner; the fragment does nothing else on those taps.
 */
package com.dalvirel.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quamedor.flightchat.R;

public class TourFragment extends Fragment {
	public interface TourFragmentListener {
		public void onExit();
	}

	/**
	 * Must be set before either view is tapped, because both click handlers call onExit on it with
	 * no null check.
	 */
	TourFragmentListener listenner;

	public TourFragmentListener getListenner() {
		return listenner;
	}

	public void setListenner(TourFragmentListener listenner) {
		this.listenner = listenner;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tour_screen, container, false);
		ImageView imvXClose = (ImageView) v.findViewById(R.id.imvXClose);
		imvXClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listenner.onExit();
			}
		});
		ImageView imvOverlay = (ImageView) v.findViewById(R.id.imvOverlay);
		imvOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listenner.onExit();
			}
		});
		return v;
	}
}
