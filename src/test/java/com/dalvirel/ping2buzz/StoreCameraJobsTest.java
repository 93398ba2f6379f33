package com.dalvirel.ping2buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalvirel.fragment.ViewGameAnswer;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.GameRequest;
import com.dalvirel.model.User;
import com.dalvirel.service.WebService;
import com.dalvirel.util.ImageUtils;
import com.google.gson.Gson;
import com.quamedor.flightchat.R;
import com.torrovo.inapppurchase.InappPurchaseHelper;
import com.torrovo.inapppurchase.PurchaseItem;
import com.torrovo.inappurchase.utils.IabHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Issue 10's jobs: the credit store and the photo/video answer screens, each run as the program
 * joins them, with the backend and billing stand-ins and Robolectric's camera as the phone's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StoreCameraJobsTest.SensorCamera.class)
public class StoreCameraJobsTest {

	/** Robolectric's camera, with a sensor that hands a real landscape JPEG: left half red, right half blue. */
	@Implements(Camera.class)
	public static class SensorCamera extends ShadowCamera {
		/**
		 * The Camera being shadowed, handed back to the JPEG callback as the camera that took the
		 * shot.
		 */
		@RealObject Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The shutter callback is optional. The raw callback is never called, and the JPEG
			// callback, which must be non-null, gets a 320x240 frame.
			if (shutter != null)
				shutter.onShutter();
			jpeg.onPictureTaken(jpeg(320, 240), real);
		}
	}

	/** A phone whose recorder fails to start, and whose stop throws when nothing was recorded, as a real one does. */
	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder {
		/**
		 * The recorder whose start ran last, kept so a test can check its state and camera after
		 * the activity has let it go.
		 */
		static ShadowMediaRecorder last;

		@Implementation
		protected void start() {
			// It is saved before the throw, so the failed recorder can still be reached.
			last = this;
			throw new RuntimeException("start failed.");
		}

		@Implementation
		protected void stop() {
			// Stopping without a recording throws, so any stop after a failed start would fail the
			// test.
			if (getState() != STATE_RECORDING)
				throw new IllegalStateException();
			super.stop();
		}
	}

	/**
	 * Builds a w x h bitmap with columns x < w / 2 red and the rest blue. With 320 wide, columns
	 * 0..159 are red and 160..319 blue. It returns the bitmap as a quality-95 JPEG, whose blurred
	 * edges are why colours are read with nearest.
	 */
	static byte[] jpeg(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				b.setPixel(x, y, x < w / 2 ? Color.RED : Color.BLUE);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** The phone's gallery: one picture, its file in the data column. */
	public static class Gallery extends ContentProvider {
		/**
		 * The data path that every query returns; it is set before the provider is registered.
		 */
		static String file;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query, whatever its uri, projection or selection, gets one row with the file
			// in the DATA column.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { file });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The phone's cameras: a back one and a front one. */
	static void cameras() {
		// Each camera is registered with its facing constant as its id: back 0, front 1.
		for (int facing : new int[] { CameraInfo.CAMERA_FACING_BACK, CameraInfo.CAMERA_FACING_FRONT }) {
			CameraInfo info = new CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
	}

	/** From the launcher through the intro's Facebook sign-in to the main screen. */
	private MainActivity signIn() {
		MainActivity main = AppDriver.signIn(R.id.btnLoginFb);
		// Page 0 is the profile page, where the buy-credit button and the avatar slots are tapped.
		main.setCurrentViewItem(0); // the profile page
		AppDriver.idle(300);
		return main;
	}

	private StoreActivity openStore(MainActivity main) {
		main.findViewById(R.id.imgBuyCredit).performClick();
		StoreActivity store = (StoreActivity) AppDriver.follow(2000);
		AppDriver.idle(300);
		return store;
	}

	/** The transaction types the backend stand-in holds for the signed-in user. */
	private static List<String> transactions() {
		List<String> types = new ArrayList<String>();
		// A one-element array lets the callback lambda store the reply.
		JSONObject[] reply = new JSONObject[1];
		WebService.sendRequest(AppSession.getInstance().getUser(), null, WebService.API_HOST + "/api/transactions/",
				com.android.volley.Request.Method.GET, (ok, r, e) -> reply[0] = r);
		// Waits up to 3 seconds; if no reply comes, it stays null and the next line fails.
		AppDriver.waitFor(() -> reply[0] != null, 3000);
		org.json.JSONArray results = reply[0].optJSONArray("results");
		// Only each entry's transaction_type is kept, in the order the backend lists them.
		for (int i = 0; i < results.length(); i++)
			types.add(results.optJSONObject(i).optString("transaction_type"));
		return types;
	}

	@Test
	public void job1_storeShowsThePacksBuyingEndsUnpaidAndCloseCloses() {
		MainActivity main = signIn();
		// Credits and the transaction count are taken before the store opens, for comparison
		// afterwards.
		int credits = AppSession.getInstance().getUser().getCredits();
		int sent = transactions().size();
		StoreActivity store = openStore(main);

		List<PurchaseItem> items = InappPurchaseHelper.getInstance().getItems();
		// Three packs, the last of them creditpack_3.
		assertEquals(3, items.size());
		assertEquals("creditpack_3", items.get(2).getItemId());
		// With nothing owned, tapping two packs ends unpaid: credits, toasts and transactions stay
		// as they were.
		store.findViewById(R.id.llYellowPackage).performClick();
		store.findViewById(R.id.llRedPackage).performClick();
		AppDriver.idle(500);
		assertEquals(credits, AppSession.getInstance().getUser().getCredits());
		assertNull(ShadowToast.getLatestToast());
		assertEquals(sent, transactions().size());

		store.findViewById(R.id.imgProfileXClose).performClick();
		// Close finishes the store.
		assertTrue(store.isFinishing());
	}

	@Test
	public void job2_boughtPacksAreConsumedOnceAndCredited() {
		MainActivity main = signIn();
		int credits = AppSession.getInstance().getUser().getCredits();
		int sent = transactions().size();
		// All three packs are owned before the store opens, so opening it finds them to consume.
		for (String sku : new String[] { "creditpack_1", "creditpack_2", "creditpack_3" })
			IabHelper.addOwnedPurchaseForTest(sku);
		openStore(main).finish();
		// Waits until the backend lists six new transactions.
		AppDriver.waitFor(() -> transactions().size() >= sent + 6, 5000);

		// The three packs together add 350 credits, and the label shows the new total.
		assertEquals(credits + 350, AppSession.getInstance().getUser().getCredits());
		assertEquals("" + (credits + 350), ((TextView) main.findViewById(R.id.tvCredits)).getText().toString());
		TextView note = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		// The latest toast names 200 credits.
		assertEquals("You bought 200 credits", note.getText().toString());
		List<String> types = transactions().subList(sent, transactions().size());
		assertEquals(6, types.size());
		// Six new entries, among them the types 10, 11 and 12.
		assertTrue(types.containsAll(java.util.Arrays.asList("10", "11", "12")));

		// A second opening has nothing left to consume, so the credits stay at plus 350.
		openStore(main); // nothing left to consume
		AppDriver.idle(1000);
		assertEquals(credits + 350, AppSession.getInstance().getUser().getCredits());
	}

	@Test
	public void job3_profilePhotoIsTakenCroppedAndSavedOrCancelled() {
		cameras();
		MainActivity main = signIn();
		// The empty avatar slot is the view tagged true.
		main.findViewById(R.id.pagerProfile).findViewWithTag(true).performClick(); // an empty avatar slot
		// Peeked rather than taken, so the follow below still opens the camera; the intent is kept
		// to start the camera again.
		Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
		String name = asked.getStringExtra("filename");
		Activity camera = AppDriver.follow(2000);
		camera.findViewById(R.id.imvCaptureButton).performClick();
		camera.findViewById(R.id.tvCropImage).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		String path = shadowOf(camera).getResultIntent().getStringExtra("path");
		// The saved file sits at the app's image location for the filename that was asked for.
		assertEquals(ImageUtils.getCurrentImageLocation(main, name), path);
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(saved.getWidth(), saved.getHeight()); // CROP: a square

		// Started again from the same intent, a cancel returns RESULT_CANCELED with no data.
		Activity again = AppDriver.start(asked);
		again.findViewById(R.id.tvCancelCam).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		assertNull(shadowOf(again).getResultIntent());
	}

	/** CameraVideoActivity as a chat's game round starts it (NearbyChatFragment.playGame). */
	private ActivityController<CameraVideoActivity> answerScreen(int typeAction) {
		cameras();
		// FILE_NAME game_7 names the output file, for example game_7.mp4; TYPE_ACTION sets which
		// modes are offered.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CameraVideoActivity.class)
				.putExtra(CameraVideoActivity.FILE_NAME, "game_7").putExtra(CameraVideoActivity.TYPE_ACTION, typeAction);
		// visible() attaches the window, so the views get sizes and touch events reach them.
		ActivityController<CameraVideoActivity> c = Robolectric.buildActivity(CameraVideoActivity.class, intent).setup().visible();
		AppDriver.idle(200);
		return c;
	}

	@Test
	public void job4_videoAnswerIsRecordedPlayedRetakenAndSent() {
		CameraVideoActivity a = answerScreen(CameraVideoActivity.TYPE_VIDEO).get();
		View capture = a.findViewById(R.id.imvCaptureButton);
		// The first tap starts recording into game_7.mp4.
		capture.performClick();
		ShadowMediaRecorder rec = shadowOf(a.recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		assertTrue(rec.getOutputPath().endsWith("/game_7.mp4"));
		capture.performClick(); // stop: plays back
		FrameLayout play = (FrameLayout) a.findViewById(R.id.layoutPlayVideo);
		assertEquals(View.VISIBLE, play.getVisibility());
		ShadowVideoView video = shadowOf((VideoView) play.getChildAt(0));
		// The VideoView added to the play layout plays the recorded file.
		assertEquals(rec.getOutputPath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		a.findViewById(R.id.tvCancelCrop).performClick(); // retake
		// Retake removes the player.
		assertEquals(0, play.getChildCount());
		a.findViewById(R.id.imvSwitchCam).performClick(); // to the back camera, which has a torch
		assertEquals(CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		a.findViewById(R.id.imvFlash).performClick();
		capture.performClick();
		// With the flash tapped on the back camera, the recording runs with the torch on.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, shadowOf(a.recorder).getCamera().getParameters().getFlashMode());
		capture.performClick();
		a.findViewById(R.id.tvCropImage).performClick(); // send
		// Send returns the recording's path, which is still game_7.mp4 after the retake.
		assertEquals(rec.getOutputPath(), shadowOf(a).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void job4_photoAndVideoSwitchBySwipingTheModeTitles() {
		CameraVideoActivity a = answerScreen(CameraVideoActivity.TYPE_BOTH).get();
		View modes = a.findViewById(R.id.typeCamera);
		assertEquals(View.VISIBLE, a.findViewById(R.id.imvGallery).getVisibility());
		// Scrolling the mode titles to the start and lifting a finger selects video, which hides
		// the gallery button.
		modes.scrollTo(0, 0);
		modes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		AppDriver.idle(200);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.imvGallery).getVisibility());
		a.findViewById(R.id.imvCaptureButton).performClick();
		assertTrue(shadowOf(a.recorder).getOutputPath().endsWith("/game_7.mp4"));
		a.findViewById(R.id.imvCaptureButton).performClick();
		a.findViewById(R.id.tvCancelCrop).performClick();
		// Scrolled to their full width, the titles select photo, and the gallery button is back.
		modes.scrollTo(modes.getWidth(), 0);
		modes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		AppDriver.idle(200);
		assertEquals(View.VISIBLE, a.findViewById(R.id.imvGallery).getVisibility());
	}

	@Test
	public void job4_leavingTheScreenFreesTheCameraAndResumingOpensItAgain() {
		ActivityController<CameraVideoActivity> c = answerScreen(CameraVideoActivity.TYPE_VIDEO);
		View capture = c.get().findViewById(R.id.imvCaptureButton);
		capture.performClick();
		ShadowMediaRecorder rec = shadowOf(c.get().recorder);
		c.pause(); // home
		// Pausing releases the recorder and its camera.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		assertTrue(shadowOf(rec.getCamera()).isReleased());
		c.resume();
		capture.performClick();
		// After resume, the next recording opens a camera that is not released.
		assertFalse(shadowOf(shadowOf(c.get().recorder).getCamera()).isReleased());
	}

	@Test
	@Config(shadows = FailingRecorder.class)
	public void job4_recordingThatFailsToStartIsUndoneAndFreesTheCamera() {
		CameraVideoActivity a = answerScreen(CameraVideoActivity.TYPE_VIDEO).get();
		a.findViewById(R.id.imvCaptureButton).performClick();
		// A failed start leaves the screen in STATE_PREPARE, with the recorder and its camera
		// released.
		assertEquals(CameraVideoActivity.STATE_PREPARE, a.state);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.last.getState());
		assertTrue(shadowOf(FailingRecorder.last.getCamera()).isReleased());
	}

	@Test
	public void job4_withoutAFrontCameraTheCaptureButtonDoesNothing() {
		CameraInfo back = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		// Only a back camera is added, at id 0.
		ShadowCamera.addCameraInfo(0, back);
		CameraVideoActivity a = Robolectric.buildActivity(CameraVideoActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
				CameraVideoActivity.class).putExtra(CameraVideoActivity.TYPE_ACTION, CameraVideoActivity.TYPE_BOTH)).setup().visible().get();
		a.findViewById(R.id.imvCaptureButton).performClick(); // photo
		a.switchVideo();
		a.findViewById(R.id.imvCaptureButton).performClick();
		// The video tap made no recorder.
		assertNull(a.recorder);
	}

	@Test
	public void job5_answerPhotoIsPickedFromTheGallery() throws Exception {
		ActivityController<CameraVideoActivity> c = answerScreen(CameraVideoActivity.TYPE_BOTH);
		CameraVideoActivity a = c.get();
		File picked = new File(a.getCacheDir(), "holiday.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// A 640x480 landscape JPEG, red on the left and blue on the right, stands for the
			// picked picture.
			out.write(jpeg(640, 480));
		}
		Gallery.file = picked.getPath();
		// Registered under the authority media, so the content URI below reaches Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");
		Uri uri = Uri.parse("content://media/external/images/media/12");

		a.findViewById(R.id.imvGallery).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		// The gallery button opens a chooser that wraps a GET_CONTENT intent.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The result is delivered between pause and resume, as happens when the chooser closes.
		c.pause();
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		c.resume();

		Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) a.findViewById(R.id.imgImage)).getDrawable()).getBitmap();
		// Red at the top middle shows the picture was turned upright without being mirrored.
		assertEquals(Color.RED, nearest(shown.getPixel(shown.getWidth() / 2, 2))); // turned upright, not mirrored
		assertEquals(a.findViewById(R.id.sizeCameraView).getHeight(), shown.getHeight()); // cut to the camera window
		a.findViewById(R.id.tvCropImage).performClick();
		String path = shadowOf(a).getResultIntent().getStringExtra("path");
		assertTrue(path.endsWith("/game_7.png"));
		// The picture is sent as game_7.png, 640 pixels wide.
		assertEquals(640, BitmapFactory.decodeFile(path).getWidth());
	}

	/**
	 * JPEG blurs colours, so a pixel counts as red when its red channel beats its blue one, and as
	 * blue otherwise.
	 */
	static int nearest(int pixel) {
		return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
	}

	@Test
	public void job6_answersAreDownloadedThenPlayedOrShown() throws Exception {
		MainActivity main = signIn();
		User me = AppSession.getInstance().getUser();
		JSONObject[] reply = new JSONObject[1];
		// A round answered with a video, uploaded as NearbyChatFragment.sendGameResult does.
		ChatMessage round = new ChatMessage("play", new Date());
		// Game 1; the backend's reply carries the game_request made for this round.
		round.setGameId(1);
		WebService.sendMessage(main, me, round, me.getUserID(), (ok, r, e) -> reply[0] = r);
		AppDriver.waitFor(() -> reply[0] != null, 5000);
		GameRequest game = new Gson().fromJson(reply[0].getJSONObject("game_request").toString(), GameRequest.class);
		File recorded = new File(main.getCacheDir(), "answer.mp4");
		try (FileOutputStream out = new FileOutputStream(recorded)) {
			out.write("mp4 bytes".getBytes());
		}
		// The recorded file is attached and sent as the answer, and the reply is the answered
		// request.
		game.setAttachFileLocation(recorded.getPath());
		// Cleared so that the next wait sees only the new reply.
		reply[0] = null;
		WebService.updateGameRequest(main, me, game, (ok, r, e) -> reply[0] = r);
		AppDriver.waitFor(() -> reply[0] != null, 5000);
		GameRequest answered = new Gson().fromJson(reply[0].toString(), GameRequest.class);

		// Not on this phone: downloaded first (as ChatAdapter does), then played.
		assertFalse(ImageUtils.existAnswerFile(main, answered));
		boolean[] done = new boolean[1];
		// done is set whatever the outcome; the bytes check below is what shows the download
		// worked.
		WebService.downloadAnswer(main, me, answered, (ok, r, e) -> done[0] = true);
		AppDriver.waitFor(() -> done[0], 5000);
		File local = new File(ImageUtils.getCurrentImageLocation(main, answered.getFileName()));
		assertEquals("mp4 bytes", new String(java.nio.file.Files.readAllBytes(local.toPath())));
		// ViewGameAnswer plays the downloaded file in previewCamera.
		new ViewGameAnswer(main, answered).show();
		AppDriver.idle(300);
		ShadowVideoView video = shadowOf((VideoView) main.findViewById(R.id.previewCamera));
		assertEquals(local.getPath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// A photo answer is fetched from the backend and shown.
		GameRequest photo = new GameRequest();
		photo.setRoundID(99);
		// Round 99's answer is a photo URL on the backend, saved on the phone as game_99.png.
		photo.setAnswer(WebService.API_HOST + "/static/game1.png");
		ViewGameAnswer view = new ViewGameAnswer(main, photo);
		view.show();
		AppDriver.waitFor(() -> ImageUtils.exist(main, "game_99.png"), 5000);
		assertTrue(ImageUtils.exist(main, "game_99.png"));
		assertNotNull(((ImageView) view.getView().findViewById(R.id.imageView)).getDrawable());

		// Shown again from the file now on this phone, as avatars and logos are too: the file is closed once read.
		String kept = ImageUtils.getCurrentImageLocation(main, "game_99.png");
		ImageUtils.displayGameImageAnswer(main, photo, new ImageView(main), null);
		// After the stored file is shown, no descriptor for it is left open, and the same holds
		// after loadImage.
		assertEquals(0, opened(kept));
		ImageUtils.loadImage(main, "game_99.png", new ImageView(main));
		assertEquals(0, opened(kept));
	}

	/** How many of this process's open files are this one (Linux lists them in /proc/self/fd). */
	static long opened(String path) throws Exception {
		// The real path is compared, because the links in /proc/self/fd point to real paths.
		java.nio.file.Path file = new File(path).toPath().toRealPath();
		try (java.util.stream.Stream<java.nio.file.Path> fds = java.nio.file.Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
			// Each fd entry is a symbolic link to an open file, and only the links equal to this
			// path are counted.
			return fds.filter(fd -> {
				try {
					return java.nio.file.Files.readSymbolicLink(fd).equals(file);
				} catch (java.io.IOException e) {
					return false; // closed meanwhile
				}
			}).count();
		}
	}

	@Test
	public void job6_anAnswerThatCannotBeDownloadedIsReportedAsFailed() {
		GameRequest missing = new GameRequest();
		missing.setRoundID(98);
		missing.setAnswer(WebService.API_HOST + "/static/none.mp4");
		// A Boolean stays null until the callback runs, so waiting and a reported false can be
		// told apart.
		Boolean[] ok = new Boolean[1];
		WebService.downloadAnswer(RuntimeEnvironment.getApplication(), null, missing, (success, r, e) -> ok[0] = success);
		assertTrue(AppDriver.waitFor(() -> ok[0] != null, 5000));
		// The download of a missing file must report failure.
		assertFalse(ok[0]);
	}
}
