package com.dalvirel.extra;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Live preview of an opened camera, in portrait. The camera stays owned by the activity, which
 * opens and releases it; this view only starts and stops the preview. The camera may be null
 * (none faces the requested way): the view then stays black.
 */
public class ShowCamera extends SurfaceView implements SurfaceHolder.Callback {
	private Camera theCamera;
	private OnShowCameraListener listener;

	public ShowCamera(Context context, Camera camera, int cameraId,
			OnShowCameraListener _listener) {
		super(context);
		theCamera = camera;
		listener = _listener;
		getHolder().addCallback(this);
	}

	/**
	 * The preview starts in surfaceChanged, which always follows creation.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * (Re)starts the preview on the new surface, then tells the listener, which may start
	 * recording on it.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Stopping first lets a later size change restart the preview cleanly; with a null camera
		// these calls throw and are caught, leaving the view black.
		try {
			theCamera.stopPreview();
			theCamera.setPreviewDisplay(holder);
			theCamera.setDisplayOrientation(90);
			theCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Called even when starting the preview failed.
		listener.onViewChanged();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The activity may have released the camera already.
		try {
			theCamera.stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnShowCameraListener {
		void onViewChanged();
	}
}
