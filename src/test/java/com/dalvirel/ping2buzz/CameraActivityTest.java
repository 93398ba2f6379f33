/*
 * Drives CameraActivity from start to finish under Robolectric with native graphics and the sensor
 * camera shadow from StoreCameraJobsTest, then decodes the saved file to check its size and which
 * colour lands where.
 */
package com.dalvirel.ping2buzz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.quamedor.flightchat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules a taken photo rests on: a landscape frame (320x240, red left, blue right) is turned
 * upright, a front camera's frame is mirrored like its preview, CROP cuts a centred square, and the
 * result is saved 640 pixels wide.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StoreCameraJobsTest.SensorCamera.class)
public class CameraActivityTest {

	/**
	 * Registers both cameras and starts the screen for photo.png. It switches to the back camera
	 * only when asked, then shoots, confirms, and decodes the file named by the result's path
	 * extra; without the switch the front camera shoots.
	 */
	private Bitmap take(boolean crop, boolean backCamera) {
		StoreCameraJobsTest.cameras();
		Activity a = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
				.putExtra("filename", "photo.png").putExtra("CROP", crop));
		if (backCamera)
			a.findViewById(R.id.tvSwitchCam).performClick();
		a.findViewById(R.id.imvCaptureButton).performClick();
		a.findViewById(R.id.tvCropImage).performClick();
		return BitmapFactory.decodeFile(shadowOf(a).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void landscapeFramesTurnUprightAndFrontFramesAreMirrored() {
		Bitmap front = take(false, false);
		assertEquals(640, front.getWidth());
		// The 320x240 frame turned upright is 240x320, and scaling it to 640 wide gives 320 * 640
		// / 240 = 853.3, kept as 853.
		assertEquals(853, front.getHeight());
		assertEquals(Color.BLUE, StoreCameraJobsTest.nearest(front.getPixel(320, 10)));
		assertEquals(Color.RED, StoreCameraJobsTest.nearest(take(false, true).getPixel(320, 10)));
	}

	@Test
	public void cropCutsACentredSquare() {
		Bitmap square = take(true, false);
		assertEquals(640, square.getWidth());
		// Cutting the centred 240x240 square from the upright 240x320 frame and scaling it to 640
		// gives 640x640; the top stays blue and the bottom red, as in the uncropped front frame.
		assertEquals(640, square.getHeight());
		assertEquals(Color.BLUE, StoreCameraJobsTest.nearest(square.getPixel(320, 10)));
		assertEquals(Color.RED, StoreCameraJobsTest.nearest(square.getPixel(320, 630)));
	}
}
