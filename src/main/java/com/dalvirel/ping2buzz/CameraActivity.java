package com.dalvirel.ping2buzz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalvirel.extra.ShowCamera;
import com.dalvirel.extra.ShowCamera.OnShowCameraListener;
import com.dalvirel.util.ImageUtils;
import com.quamedor.flightchat.R;

/**
 * Takes a photo, as the photo mode of CameraVideoActivity does, and saves it as a JPEG at
 * ImageUtils.getCurrentImageLocation under the "filename" extra (a "file_<time>.png" name when
 * there is none). With the boolean extra "CROP" the photo is cut to a centred square. The result
 * carries the full path as "path"; cancel returns RESULT_CANCELED without data.
 */
public class CameraActivity extends BaseActivity implements OnShowCameraListener {
	private FrameLayout llCamera;
	private ImageView imgImage;
	private Camera mCamera;
	/**
	 * Holds a facing value, CAMERA_FACING_FRONT or BACK, not a camera index; photos start with the
	 * front camera.
	 */
	private int camID = CameraInfo.CAMERA_FACING_FRONT;
	private String fileName;
	private boolean crop;
	Bitmap bitmap;

	private PictureCallback captureIt = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// The camera is freed while the photo is reviewed.
			releaseCamera();
			loadBitmap();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera);
		fileName = getIntent().getStringExtra(CameraVideoActivity.FILE_NAME);
		if (fileName == null) {
			// Chat photos come without a name; the chat saves them again under its own.
			fileName = CameraVideoActivity.CAMERA_FILE_NAME
					+ System.currentTimeMillis() + ".png";
		}
		crop = getIntent().getBooleanExtra("CROP", false);
		llCamera = (FrameLayout) findViewById(R.id.camera);
		imgImage = (ImageView) findViewById(R.id.imgImage);

		findViewById(R.id.imvCaptureButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while no camera is open.
				if (mCamera != null) {
					mCamera.takePicture(null, null, captureIt);
				}
			}
		});
		findViewById(R.id.tvCancelCam).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.tvSwitchCam).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Camera.getNumberOfCameras() > 1) {
					// The open camera is released first, as startCamera opens a new one without
					// releasing.
					releaseCamera();
					if (camID == CameraInfo.CAMERA_FACING_BACK) {
						camID = CameraInfo.CAMERA_FACING_FRONT;
					} else {
						camID = CameraInfo.CAMERA_FACING_BACK;
					}
					startCamera();
				}
			}
		});
		// retake
		findViewById(R.id.tvCancelCrop).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing bitmap lets onResume reopen the camera again.
				bitmap = null;
				showPhoto(false);
				startCamera();
			}
		});
		findViewById(R.id.tvCropImage).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scaled to a width of 640 with the aspect ratio kept, as CameraVideoActivity does.
				float scale = 640.0f / bitmap.getWidth();
				// e.g. 1080x1920 gives scale 0.593 and height 1137; smaller photos are scaled up.
				int h = (int) (bitmap.getHeight() * scale);
				bitmap = Bitmap.createScaledBitmap(bitmap, 640, h, false);
				ImageUtils.saveBitmap(CameraActivity.this, bitmap, fileName);
				Intent data = new Intent();
				data.putExtra(CameraVideoActivity.FILE_PATH,
						ImageUtils.getCurrentImageLocation(CameraActivity.this, fileName));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A photo waiting for retake or use keeps the camera closed.
		if (bitmap == null) {
			startCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Released on every pause so other apps can open the camera; reopened in onResume.
		releaseCamera();
	}

	/**
	 * Opens the camera facing camID (none when no camera faces that way) and shows its preview.
	 */
	private void startCamera() {
		// Callers release any open camera first, since mCamera is overwritten here.
		CameraInfo ci = new CameraInfo();
		// The first matching camera that opens is used; if none opens, mCamera stays null.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, ci);
			if (ci.facing == camID) {
				try {
					mCamera = Camera.open(i);
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Each start puts a fresh preview view in place of the old one.
		llCamera.removeAllViews();
		llCamera.addView(new ShowCamera(this, mCamera, camID, this));
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Setting mCamera to null makes repeated calls, as in onPause after a capture, do
			// nothing.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Turns the taken photo upright the way CameraVideoActivity does (front photos mirrored to
	 * match the preview, landscape frames turned to portrait), crops it if asked, and shows it.
	 */
	private void loadBitmap() {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix mat = new Matrix();
		if (camID == CameraInfo.CAMERA_FACING_FRONT) {
			// The mirror is applied before the rotation.
			mat.setScale(-1, 1);
		}
		if (w > h) {
			// e.g. a 1920x1080 frame comes out 1080x1920.
			mat.postRotate(90);
		}
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mat, true);
		if (crop) {
			int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
			// e.g. 1080x1920 gives a 1080 square starting 420 pixels down.
			bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
					(bitmap.getHeight() - size) / 2, size, size);
		}
		imgImage.setImageBitmap(bitmap);
		showPhoto(true);
	}

	private void showPhoto(boolean show) {
		imgImage.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.layoutBottomOK).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.layoutBottom).setVisibility(show ? View.GONE : View.VISIBLE);
		findViewById(R.id.tvSwitchCam).setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Photos need nothing when the surface changes.
	 */
	@Override
	public void onViewChanged() {
	}
}
