/*
 * Runs a full-screen capture screen that takes a photo, records a video or picks a gallery image,
 * then returns the file path of the result to the calling activity. The caller passes a base file
 * name and a TYPE_ACTION. switchPhoto and switchVideo release any recorder and camera through
 * stopRecordVideo, reopen the camera with startCamera and set the extension of fileName. A photo
 * goes from captureIt or the gallery through loadBitmapToCropView to a preview, and the confirm
 * button scales and saves it. A video goes from startRecordVideo through stopRecordVideo to
 * playBack, and the handlers share mCamera, recorder, bitmap, state and type.
 */
package com.dalvirel.ping2buzz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalvirel.element.CustomTextView;
import com.dalvirel.extra.ShowCamera;
import com.dalvirel.extra.ShowCamera.OnShowCameraListener;
import com.dalvirel.util.FileUtils;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.MyLog;
import com.quamedor.flightchat.R;

import java.io.IOException;

public class CameraVideoActivity extends BaseActivity implements
		OnShowCameraListener {
	/**
	 * Request code for the gallery chooser, matched again in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 0xc9;
	/**
	 * Intent extra keys: FILE_PATH carries the result path back, TYPE_ACTION picks the allowed
	 * modes, and FILE_NAME is the base name without an extension.
	 */
	public static final String FILE_PATH = "path";
	public static final String TYPE_ACTION = "TYPE_ACTION";
	public static final String FILE_NAME = "filename";
	FrameLayout layoutPlayVideo;
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	HorizontalScrollView typeCamera;
	private ShowCamera showCamera;
	private Camera mCamera;
	/**
	 * Set while a recording is wanted; onViewChanged starts recording again whenever this is true.
	 */
	boolean isRecording = false;
	MediaRecorder recorder;
	private Activity activity = this;
	static final String CAMERA_FILE_NAME = "file_";
	private String selectedImageURL;
	boolean isFlash = false;
	private ImageView imvCancelCam;
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_BOTH = 2;
	public static final int TYPE_PHOTO = 0;
	public static final int STATE_PREPARE = 0;
	public static final int STATE_RECORD = 1;
	public static final int STATE_STOP = 2;
	public static final int STATE_FINISHED = 3;
	/**
	 * Set to STATE_PREPARE by startCamera, STATE_RECORD by startRecordVideo and STATE_FINISHED
	 * when the user stops; the capture button in video mode acts on it.
	 */
	int state;
	private ImageView imvCaptureButton;
	private TextView tvCropImage;
	private TextView tvCancelCrop;
	ImageView imvGallery;
	private ImageView imvSwitchCam;
	private FrameLayout llCamera;
	/**
	 * type is the mode now shown, while typeAction is the mode or modes the caller allowed.
	 */
	int type = TYPE_PHOTO;
	int typeAction = TYPE_PHOTO;
	/**
	 * Set by onActivityResult and read by onResume and loadBitmapToCropView, where it skips
	 * mirroring; onResume clears it again.
	 */
	boolean isBackFromGallery = false;
	ImageView imgImage;
	CustomTextView textTitleVideo;
	CustomTextView textTitlePhoto;
	VideoView videoView;
	Bitmap bitmap;
	/**
	 * Holds a CameraInfo facing constant, not a camera index; openCamera maps it to an index.
	 */
	private int camID = CameraInfo.CAMERA_FACING_FRONT;
	private PictureCallback captureIt = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The picture data is decoded into the shared bitmap, and the camera is released
			// because the preview is replaced by the still image. Cancel reopens the camera
			// through switchPhoto or switchVideo.
			BitmapFactory.Options ops = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, ops);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;			
			loadBitmapToCropView();			
		}

	};
	private ShutterCallback onShutter = new Camera.ShutterCallback() {
		public void onShutter() {
			shootSound();
		}
	};
	/**
	 * name comes from the intent, and fileName is name plus ".png" or ".mp4" as set by the mode
	 * switch.
	 */
	String name = "";
	String fileName = "";
	MediaPlayer _shootMP = null;
	/**
	 * Its top and height set the band of the scaled photo that loadBitmapToCropView keeps.
	 */
	View sizeCameraView;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the path is stored here. Android calls onActivityResult before onResume, which then
		// sees isBackFromGallery and decodes the file instead of opening the camera.
		switch (requestCode) {
		case SELECT_PICTURE:
			if (resultCode == Activity.RESULT_OK) {
				isBackFromGallery = true;
				// Get the Image's file name
				Uri uri = data.getData();
				selectedImageURL = FileUtils.getPath(activity, uri);
				Log.e("URI", uri.toString());
				Log.e("PATH", selectedImageURL);
			}
			break;
		}

	}

	/**
	 * Checks the facing of each camera against cam and opens the one that matches; returns null if
	 * no camera faces that way or the open attempt fails.
	 */
	private Camera openCamera(int cam) {
		Camera object = null;
		CameraInfo ci = new CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, ci);
			if (ci.facing == cam) {
				try {
					object = Camera.open(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return object;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera_screen_video);
		// The views must be bound before switchVideo or switchPhoto below touch them.
		initVariables();
		// If the extra is missing, name is null and string concatenation gives file names such as
		// "null.png".
		name = getIntent().getStringExtra(FILE_NAME);
		typeAction = getIntent().getIntExtra(TYPE_ACTION, TYPE_PHOTO);
		// TYPE_VIDEO, or any value other than TYPE_BOTH and TYPE_PHOTO, starts in video mode;
		// TYPE_BOTH starts in photo mode.
		if (typeAction != TYPE_BOTH && typeAction != TYPE_PHOTO) {
			switchVideo();
		} else {
			switchPhoto();
		}
		if (typeAction != TYPE_BOTH) {
			typeCamera.setEnabled(false);
			textTitlePhoto.setVisibility(View.INVISIBLE);
		}
		// Hidden after the mode switch above; startCamera, run again from onResume, shows it for a
		// back camera.
		findViewById(R.id.imvFlash).setVisibility(View.INVISIBLE);

	}

	private void initVariables() {
		llCamera = (FrameLayout) findViewById(R.id.camera);
		imvCaptureButton = (ImageView) findViewById(R.id.imvCaptureButton);
		imvCaptureButton
				.setBackgroundResource(R.drawable._camera_button);
		imvCancelCam = (ImageView) findViewById(R.id.imvCancelCam);
		tvCancelCrop = (TextView) findViewById(R.id.tvCancelCrop);
		tvCropImage = (TextView) findViewById(R.id.tvCropImage);
		imvGallery = (ImageView) findViewById(R.id.imvGallery);
		sizeCameraView = findViewById(R.id.sizeCameraView);
		imgImage = (ImageView) findViewById(R.id.imgImage);
		tvCropImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (type == TYPE_PHOTO) {
					// Scales to a width of 640 and keeps the aspect ratio. For example, 1280x960
					// gives a scale of 0.5 and h = 480, so the saved image is 640x480. A video is
					// not touched here, and the returned path points at the recorded .mp4.
					float scale = 640.0f / bitmap.getWidth();
					int h = (int) (bitmap.getHeight() * scale);
					bitmap = Bitmap.createScaledBitmap(bitmap, 640, h, false);
					ImageUtils.saveBitmap(CameraVideoActivity.this, bitmap,
							fileName);
				}
				Intent data = new Intent();
				data.putExtra(FILE_PATH,
						ImageUtils.getCurrentImageLocation(
								CameraVideoActivity.this, fileName));
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
		// Restores the capture layout and reopens the camera in the current mode, so the user can
		// shoot again.
		tvCancelCrop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.d("Video", "Cancel / Play again");
				findViewById(R.id.layoutBottomOK).setVisibility(View.GONE);
				findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
				findViewById(R.id.camera).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutPlayVideo).setVisibility(View.GONE);
				findViewById(R.id.imvSwitchCam).setVisibility(View.VISIBLE);
				findViewById(R.id.imvFlash).setVisibility(View.VISIBLE);
				if (videoView != null) {
					videoView.stopPlayback();
					videoView = null;
				}
				// Removing the children of layoutPlayVideo drops the VideoView that playBack
				// added.
				layoutPlayVideo.removeAllViews();
				typeCamera.setVisibility(View.VISIBLE);
				imgImage.setVisibility(View.INVISIBLE);
				if (type == TYPE_PHOTO) {
					switchPhoto();
				} else {
					switchVideo();
				}
			}
		});
		imvSwitchCam = (ImageView) findViewById(R.id.imvSwitchCam);
		imvCaptureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In video mode the same button starts recording from STATE_PREPARE and stops it
				// from STATE_RECORD. STATE_FINISHED then ignores taps until a mode switch resets
				// the state.
				if (type == TYPE_VIDEO) {
					// Without an open camera (none faces this way) nothing is recorded.
					if (state == STATE_PREPARE && mCamera != null) {
						isRecording = true;
						startRecordVideo();
					} else if (state == STATE_RECORD) {
						isRecording = false;
						state = STATE_FINISHED;
						stopRecordVideo();
						findViewById(R.id.layoutBottomOK).setVisibility(
								View.VISIBLE);
						findViewById(R.id.layoutBottom).setVisibility(
								View.INVISIBLE);
						findViewById(R.id.imvSwitchCam).setVisibility(
								View.INVISIBLE);
						findViewById(R.id.imvFlash).setVisibility(
								View.INVISIBLE);
						playBack();
					}
				} else if (mCamera != null) {
					// Photo mode needs an open camera. The shutter callback plays the click and
					// captureIt handles the image data.
					mCamera.takePicture(onShutter, null, captureIt);
				}

			}
		});
		// Releases any recorder and camera before returning RESULT_CANCELED to the caller.
		imvCancelCam.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecordVideo();
				setResult(RESULT_CANCELED);
				activity.finish();
			}
		});
		imvSwitchCam.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});
		findViewById(R.id.imvFlash).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a camera that is not front-facing gets a flash toggle. Torch mode keeps the
				// light on for both the preview and the recording.
				if (mCamera != null)
					if (camID != CameraInfo.CAMERA_FACING_FRONT) {
						if (isFlash) {
							isFlash = false;
							Parameters p = mCamera.getParameters();
							p.setFlashMode(Parameters.FLASH_MODE_OFF);
							mCamera.setParameters(p);
						} else {
							isFlash = true;
							Parameters p = mCamera.getParameters();
							p.setFlashMode(Parameters.FLASH_MODE_TORCH);
							mCamera.setParameters(p);
						}
					}
			}
		});
		layoutPlayVideo = (FrameLayout) findViewById(R.id.layoutPlayVideo);
		typeCamera = (HorizontalScrollView) findViewById(R.id.typeCamera);
		typeCamera.getViewTreeObserver().addOnScrollChangedListener(
				new OnScrollChangedListener() {

					@Override
					public void onScrollChanged() {
						MyLog.d(
								"Scroll X",
								new StringBuilder("")
										.append(typeCamera.getScrollX())
										.toString());
					}
				});
		typeCamera.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					MyLog.d(
							"Scroll X Cancel",
							new StringBuilder("")
									.append(typeCamera.getScrollX())
									.toString());
				}
				// When the finger lifts, the strip snaps to a mode. A scroll offset of at least a
				// third of the width picks photo: with a width of 900, posX 300 gives photo and
				// 299 gives video. The switch is posted so it runs after this touch event, and
				// returning false lets the scroll view handle the touch itself.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					MyLog.d(
							"Scroll X End",
							new StringBuilder("")
									.append(typeCamera.getScrollX())
									.append("/")
									.append(typeCamera.getWidth() / 3)
									.toString());
					int posX = typeCamera.getScrollX();
					if (posX >= typeCamera.getWidth() / 3) {
						// switch photo
						typeCamera.post(new Runnable() {

							@Override
							public void run() {
								switchPhoto();
							}
						});
					} else {
						// switch video
						typeCamera.post(new Runnable() {

							@Override
							public void run() {
								switchVideo();
							}
						});
					}
				}
				return false;
			}
		});
		textTitleVideo = (CustomTextView) findViewById(R.id.textTitleVideo);
		textTitlePhoto = (CustomTextView) findViewById(R.id.textTitlePhoto);
		imvGallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The camera is released before the chooser opens, and onResume loads the picked
				// image instead of reopening it.
				if (mCamera != null) {
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
				}
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(intent, "Select Picture"),
						SELECT_PICTURE);
			}
		});
	}

	/**
	 * Fits the bitmap to the preview: it mirrors front-camera shots, turns landscape images
	 * upright, scales them to the screen height and keeps the rows under sizeCameraView. For
	 * example, a 1280x720 shot is rotated to 720x1280, scaled by 1920/1280 = 1.5 to 1080x1920 on a
	 * screen 1920 pixels tall, and then cut to the band of that view.
	 */
	private void loadBitmapToCropView() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix mat = new Matrix();
		// setScale then postRotate applies the mirror first and the 90 degree turn second.
		if(camID == CameraInfo.CAMERA_FACING_FRONT && !isBackFromGallery){
			mat.setScale(-1, 1);
		}
		if(w>h)
		{
			mat.postRotate(90);
		}
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mat, true);
		MyLog.d("Image Size 0: ", new StringBuilder("").append(bitmap.getWidth()).append("/").append(bitmap.getHeight()).toString());
		float scaleHight = (metrics.heightPixels * 1.0f)
				/ bitmap.getHeight();

		bitmap = Bitmap.createScaledBitmap(bitmap,
				(int) (bitmap.getWidth() * scaleHight), metrics.heightPixels,
				false);
		MyLog.d("Image Size: ", new StringBuilder("").append(bitmap.getWidth()).append("/").append(bitmap.getHeight()).toString());
		//change to view
		bitmap = Bitmap.createBitmap(bitmap, 0, sizeCameraView.getTop(),
				bitmap.getWidth(), sizeCameraView.getHeight());
		MyLog.d("Image Size 1: ", new StringBuilder("").append(bitmap.getWidth()).append("/").append(bitmap.getHeight()).toString());
		MyLog.d("Top Size: ", sizeCameraView.getTop() + "/"
				+ sizeCameraView.getHeight());
		if (bitmap != null) {
			imgImage.setImageBitmap(bitmap);
			displayImage();
		}
	}
	/**
	 * Swaps the capture bar for the confirm and cancel bar and shows the still image.
	 */
	public void displayImage() {
		findViewById(R.id.layoutBottomOK).setVisibility(View.VISIBLE);
		findViewById(R.id.layoutBottom).setVisibility(View.INVISIBLE);
		findViewById(R.id.imvSwitchCam).setVisibility(View.INVISIBLE);
		findViewById(R.id.imvFlash).setVisibility(View.INVISIBLE);
		tvCancelCrop.setVisibility(View.VISIBLE);
		tvCropImage.setVisibility(View.VISIBLE);
		imgImage.setVisibility(View.VISIBLE);
	}
	/**
	 * Plays the shutter click only when the notification stream volume is not zero. The player is
	 * created once and reused, and the null check covers MediaPlayer.create returning null when it
	 * fails.
	 */
	private void shootSound() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

		if (volume != 0) {
			if (_shootMP == null) {
				_shootMP = MediaPlayer.create(this,
						Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			}
			if (_shootMP != null) {
				_shootMP.start();
			}
		}
	}

	/**
	 * Enters video mode: it releases the recorder and camera, reopens the camera, scrolls the mode
	 * strip fully left, hides the gallery button and makes the target name end in .mp4.
	 */
	public void switchVideo() {
		isRecording = false;
		stopRecordVideo();
		startCamera();
		type = TYPE_VIDEO;
		typeCamera.post(new Runnable() {

			@Override
			public void run() {
				typeCamera.fullScroll(View.FOCUS_LEFT);
			}
		});
		textTitlePhoto.setCustomType(0);
		textTitleVideo.setCustomType(2);
		imvCaptureButton.setBackgroundResource(R.drawable._camera_button);
		imvGallery.setVisibility(View.INVISIBLE);
		fileName = name + ".mp4";
	}

	/**
	 * Photo counterpart of switchVideo: it scrolls fully right, shows the gallery button and uses
	 * a .png name.
	 */
	public void switchPhoto() {
		isRecording = false;
		stopRecordVideo();
		startCamera();
		type = TYPE_PHOTO;
		typeCamera.post(new Runnable() {

			@Override
			public void run() {
				typeCamera.fullScroll(View.FOCUS_RIGHT);
			}
		});
		textTitlePhoto.setCustomType(2);
		textTitleVideo.setCustomType(0);
		imvCaptureButton.setBackgroundResource(R.drawable._camera_button);
		imvGallery.setVisibility(View.VISIBLE);
		fileName = name + ".png";
	}

	protected void stopRecordVideo() {
		// The recorder is stopped, reset and released before the camera it uses. Any exception is
		// only logged; a stop that throws (nothing recorded yet) still lets both be released.
		try {
			if (recorder != null) {
				MyLog.d("stopRecordVideo", "stop Camera");
				try {
					recorder.stop();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				MyLog.d("stopRecordVideo", "reset Camera");
				recorder.reset();
				MyLog.d("stopRecordVideo", "release Camera");
				recorder.release();
				recorder = null;
			}
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing with fewer than two cameras or with no camera open. The current camera is
	 * released before camID flips, so openCamera can open the other one, and flash stays visible
	 * only for the back camera.
	 */
	private void switchCamera() {
		int numCam = Camera.getNumberOfCameras();
		if (numCam > 1) {
			if (mCamera != null) {
				stopRecordVideo();
				if (camID == CameraInfo.CAMERA_FACING_BACK) {
					camID = CameraInfo.CAMERA_FACING_FRONT;
					findViewById(R.id.imvFlash).setVisibility(View.INVISIBLE);
				} else {
					camID = CameraInfo.CAMERA_FACING_BACK;
					findViewById(R.id.imvFlash).setVisibility(View.VISIBLE);
				}
				startCamera();
			}
		}
	}

	/**
	 * Frees the camera (and a running recording) for other apps; onResume opens it again. The
	 * shutter player is made again when next needed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopRecordVideo();
		if (_shootMP != null) {
			_shootMP.release();
			_shootMP = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When returning from the gallery, the image is decoded at half size: inSampleSize 2 turns
		// 4000x3000 into 2000x1500.
		if (!isBackFromGallery) {
			startCamera();
		} else {
			Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 2;
			bitmap = BitmapFactory.decodeFile(selectedImageURL, opts);
			loadBitmapToCropView();
		}
		// Cleared so the next resume opens the camera again.
		isBackFromGallery = false;
	}

	/**
	 * Returns null if CamcorderProfile.get throws for this quality, and startRecordVideo then
	 * falls back to explicit settings.
	 */
	public CamcorderProfile getCameraProfile(int quality) {

		CamcorderProfile profile = null;
		try {
			profile = CamcorderProfile.get(quality);
		} catch (Exception ignore) {
		}

		return profile;

	}

	/**
	 * MediaRecorder needs this order: unlock the camera before setCamera, set sources before the
	 * output format or profile, set the output file and preview surface, then prepare and start.
	 */
	public void startRecordVideo() {
		imvCaptureButton
				.setBackgroundResource(R.drawable._camera_recoding);
		state = STATE_RECORD;
		recorder = new MediaRecorder();
		mCamera.unlock();
		recorder.setCamera(mCamera);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		// The QVGA profile supplies the format, encoders and size. Without it the recorder falls
		// back to an MPEG-4 container with AAC audio and MPEG-4 SP video.
		CamcorderProfile profile = getCameraProfile(CamcorderProfile.QUALITY_QVGA);
		if (profile == null) {
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
		} else {
			recorder.setProfile(profile);

		}
		recorder.setOutputFile(ImageUtils.getCurrentImageLocation(this,
				fileName));
		recorder.setPreviewDisplay(showCamera.getHolder().getSurface());
		// Stores a rotation hint in the file, 270 degrees for the front camera and 90 for the
		// back, so players show the video upright.
		if (camID == CameraInfo.CAMERA_FACING_FRONT) {
			recorder.setOrientationHint(270);
		} else {
			recorder.setOrientationHint(90);
		}

		// If prepare or start fails, the recorder and camera are released and video mode starts
		// again from STATE_PREPARE, so nothing is played back or returned.
		try {
			recorder.prepare();
			recorder.start();
		} catch (RuntimeException e) {
			e.printStackTrace();
			switchVideo();
		} catch (IOException e) {
			e.printStackTrace();
			switchVideo();
		}
	}

	/**
	 * Resets to STATE_PREPARE and reuses an open camera or opens one for camID. A back camera gets
	 * autofocus and a flash mode from isFlash, and a new ShowCamera replaces any older preview in
	 * llCamera; any exception is only logged.
	 */
	private void startCamera() {
		state = STATE_PREPARE;
		imvCaptureButton
				.setBackgroundResource(R.drawable._camera_button);
		if (mCamera == null)
			mCamera = openCamera(camID);

		try {
			if (camID != CameraInfo.CAMERA_FACING_FRONT) {
				Parameters params = mCamera.getParameters();
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				if (!isFlash)
					params.setFlashMode(Parameters.FLASH_MODE_OFF);
				else
					params.setFlashMode(Parameters.FLASH_MODE_TORCH);
				findViewById(R.id.imvFlash).setVisibility(View.VISIBLE);
				mCamera.setParameters(params);
			}else{
				findViewById(R.id.imvFlash).setVisibility(View.INVISIBLE);
			}
			showCamera = new ShowCamera(this, mCamera, camID, this);
			if(llCamera.getChildCount()>0){
				llCamera.removeAllViews();
			}
			llCamera.addView(showCamera);
			llCamera.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback from ShowCamera's listener interface. It starts recording again only when
	 * isRecording is set.
	 */
	@Override
	public void onViewChanged() {
		if (isRecording) {
			startRecordVideo();
		}
	}

	/**
	 * Removes the camera preview and plays the saved file in a centered VideoView inside
	 * layoutPlayVideo. The media controller is hidden, and the completion listener starts playback
	 * again, so it loops until the user confirms or cancels.
	 */
	public void playBack() {
		llCamera.removeAllViews();
		final VideoView mVideoView = new VideoView(this);
		layoutPlayVideo.addView(mVideoView);
		LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER;
		mVideoView.setLayoutParams(params);
		mVideoView.setVideoPath(ImageUtils.getCurrentImageLocation(
				CameraVideoActivity.this, fileName));
		MediaController controller = new MediaController(this);
		mVideoView.setMediaController(controller);
		controller.setVisibility(View.GONE);
		mVideoView.requestFocus();
		mVideoView.start();
		findViewById(R.id.layoutPlayVideo).setVisibility(View.VISIBLE);
		findViewById(R.id.camera).setVisibility(View.GONE);
		mVideoView.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				MyLog.d("Path Video:",
						"Finished");
				mVideoView.start();
			}
		});
	}

}
