/*
 * Shows the media of a game answer or of a chat message in one layout that holds both a video view
 * and an image view. For a GameRequest whose answer is not a photo, it plays the stored video with
 * playback controls and hides the image. In every other case it draws an image and hides the video
 * view.
 */
package com.dalvirel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.GameRequest;
import com.dalvirel.util.ImageUtils;
import com.quamedor.flightchat.R;

public class ViewGameAnswer extends BaseFragment {

	/**
	 * Each constructor sets only one of these two fields, and onCreateView chooses its branch by
	 * testing mGameRequest.
	 */
	GameRequest mGameRequest;
	ChatMessage message;
	VideoView mVideoView;

	public ViewGameAnswer(BaseFragmentListener _listener, GameRequest game) {
		super(_listener);
		mGameRequest = game;

	}

	public ViewGameAnswer(BaseFragmentListener _listener, ChatMessage _msg) {
		super(_listener);
		message = _msg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.activity_camera_screen_play_video, container, false);
		mVideoView = (VideoView) view.findViewById(R.id.previewCamera);
		ImageView img = (ImageView) view.findViewById(R.id.imageView);

		if (mGameRequest != null) {
			// The answer decides between photo and video, but the video path is built from the
			// request's file name.
			if (!ImageUtils.isPhoto(mGameRequest.getAnswer())) {

				// Play the locally stored answer video
				mVideoView.setVideoPath(ImageUtils.getCurrentImageLocation(
						getActivity(), mGameRequest.getFileName()));

				MediaController mediaController = new MediaController(
						getActivity());
				// Set the media controller to the VideoView

				mVideoView.setMediaController(mediaController);

				// Get focus on the VideoView
				mVideoView.requestFocus();

				// Trigger the media player to start playing the video
				mVideoView.start();

				img.setVisibility(View.INVISIBLE);
				mVideoView.setVisibility(View.VISIBLE);
			} else {
				img.setVisibility(View.VISIBLE);
				mVideoView.setVisibility(View.INVISIBLE);
				ImageUtils.displayGameImageAnswer(getActivity(), mGameRequest,
						img, null);
			}
		} else {

			// Without a game request the message is always shown as an image; this class never
			// plays a message as video.
			img.setVisibility(View.VISIBLE);
			mVideoView.setVisibility(View.INVISIBLE);
			ImageUtils.displayMessageImage(getActivity(), message, img);
		}

		return view;
	}

}
