/*
 * Displays and caches images for chat messages and game answers, using the Universal Image Loader
 * for remote URLs and a folder under the app's external files path for local copies. init
 * configures the loader and the shared display options and must run before any display call. The
 * message and game-answer display methods first try to decode a local copy through
 * displayImageWithFullPath. Only when that fails do they fetch the URL, then write the loaded
 * bitmap back under the same file name through saveBitmap so the next call finds it locally.
 * getCurrentImageLocation builds the local paths and creates the folder on demand.
 */
package com.dalvirel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.GameRequest;
import com.dalvirel.model.User;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.torrovo.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ImageUtils {
	/**
	 * Set by init and null until then; every loader call in this class passes it.
	 */
	public static DisplayImageOptions options;
	static ImageUtils instance = new ImageUtils();

	public static void init(Context mContext) {
		// The loader runs two threads at priority NORM_PRIORITY - 2 (5 - 2 = 3), serves the newest
		// request first, and names disk cache files by MD5.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				mContext).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.threadPoolSize(2).memoryCache(new WeakMemoryCache()).build();
		ImageLoader.getInstance().init(config);

		// Loaded bitmaps are kept in the disk cache but not in memory, so a repeat display of the
		// same URL decodes again from disk.
		options = new DisplayImageOptions.Builder().cacheInMemory(false)
				.cacheOnDisk(true).build();
	}

	public static void displayImageUser(final Context context, User user,
			final ImageView imageView) {
	}
	

	public static void displayMessageImage(final Context context, final ChatMessage message,
			ImageView imageView) {
		// The default cache name is msg_<id>.png. A non-empty stored path on the message overrides
		// where to look, but a downloaded copy is still written under the msg_ name.
		String fileName = "msg_" + message.getId()+".png";
		String imageLocation = getCurrentImageLocation(context, fileName);
		if(!StringUtils.isEmpty(message.getImageLocationPath())){
			imageLocation = message.getImageLocationPath();
			
		}
		File f = new File(imageLocation);
		boolean rs = false;
		if (f.exists()) {
			rs = displayImageWithFullPath(context, imageLocation, imageView);
		}
		// rs stays false both when the file is absent and when it fails to decode; either case
		// falls back to the attachment URL.
		if (!rs) {
			ImageLoader.getInstance().displayImage(message.getAttachUrl(),
					imageView, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							saveBitmap(context, loadedImage, fileName);
						}
					});
		}
	}

	/**
	 * Local-only variant: does nothing when the file is missing and never downloads.
	 */
	public static void displayMessageImage(final Context context,
			String fileName, ImageView imageView) {
		String imageLocation = getCurrentImageLocation(context, fileName);
		File f = new File(imageLocation);
		if (f.exists()) {
			displayImageWithFullPath(context, imageLocation, imageView);
		}
	}

	/**
	 * Same local-then-remote flow as the message variant, keyed by the game's file name and answer
	 * URL. The callback is called on each end path (local success, remote complete, cancelled or
	 * failed), so a caller waiting on it is released whatever the outcome.
	 */
	public static void displayGameImageAnswer(final Context context,
			final GameRequest game, ImageView imageView, final LoadCallBack callback) {
		final String fileName = game.getFileName();
		String imageLocation = getCurrentImageLocation(context, fileName);
		File f = new File(imageLocation);
		boolean rs = false;
		if (f.exists()) {
			rs = displayImageWithFullPath(context, imageLocation, imageView);
		}
		if (!rs) {
			ImageLoader.getInstance().displayImage(game.getAnswer(), imageView,
					options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							saveBitmap(context, loadedImage, fileName);
							if(null != callback){
								callback.onLoadCompleted();
							}
							
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							super.onLoadingCancelled(imageUri, view);
							if(null != callback){
								callback.onLoadCompleted();
							}
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
							if(null != callback){
								callback.onLoadCompleted();
							}
						}
					});
		}else{
			if(null != callback){
				callback.onLoadCompleted();
			}
		}
	}
	
	
	
	/**
	 * Plain remote display with no local copy; completion, cancellation and failure all call the
	 * same callback.
	 */
	public static void loadImageView(final Context context, String url, ImageView imageView, final LoadCallBack callback){
		ImageLoader.getInstance().displayImage(url, imageView,
				options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						if(null != callback){
							callback.onLoadCompleted();
						}
						
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						super.onLoadingCancelled(imageUri, view);
						if(null != callback){
							callback.onLoadCompleted();
						}
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						if(null != callback){
							callback.onLoadCompleted();
						}
					}
				});
	}
			
	/**
	 * Compresses the bitmap as JPEG at quality 100 into the image folder and returns its absolute
	 * path. Any exception, including one from a null bitmap, yields null instead.
	 */
	public static String saveBitmap(Context context, Bitmap bitmap,
			String imageName) {
		String s = null;
		try {
			String path = getCurrentImageLocation(context, imageName);
			File _picFile = new File(path);

			FileOutputStream _fos = new FileOutputStream(_picFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, _fos);
			_fos.flush();
			_fos.close();

			s = _picFile.getAbsolutePath();
		} catch (Exception e) {
		}
		return s;
	}
	/**
	 * Raw-bytes variant that writes the bytes unchanged. The finally closes the stream even when
	 * the write throws, and any exception again yields null.
	 */
	public static String saveBitmap(Context context, byte[] bitmap,
			String imageName) {
		String s = null;
		try {
			String path = getCurrentImageLocation(context, imageName);
			File _picFile = new File(path);

			FileOutputStream _fos = new FileOutputStream(_picFile);
			try {
				_fos.write(bitmap);
				_fos.flush();
			} finally {
				_fos.close();
			}

			s = _picFile.getAbsolutePath();
		} catch (Exception e) {
		}
		return s;
	}

	public static void loadImage(Context mContext, String name,
			ImageView imageView) {

		// An empty name skips loading entirely, leaving the view as it was.
		if (!"".equals(name)) {
			FileInputStream fin;
			try {
				fin = new FileInputStream(getCurrentImageLocation(mContext,
						name));

				Bitmap bitmap = BitmapFactory.decodeStream(fin);
				fin.close();
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					// A failed decode is rethrown as FileNotFoundException, so it is logged on the
					// same path as a missing file.
					throw new FileNotFoundException("Decode failure");
				}
			} catch (FileNotFoundException e) {
				MyLog.d("Load Image", "FileNotFoundException");
				e.printStackTrace();
			} catch (Exception e) {
				MyLog.d("Load Image", "Exception");
				e.printStackTrace();
			}

		}

	}

	/**
	 * Side effect: creates the folder (external storage root + /Android/data/<package>/files/)
	 * when absent, so callers can open an output stream on the returned path straight away.
	 */
	public static String getCurrentImageLocation(Context context,
			String fileName) {
		String path = "/Android/data/" + context.getPackageName() + "/files/";

		File file = new File(Environment.getExternalStorageDirectory()
				.toString() + path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath() + "/" + fileName;
	}

	/**
	 * Builds the same path as getCurrentImageLocation but does not create the folder.
	 */
	public static boolean exist(Context context, String fileName) {
		String path = "/Android/data/" + context.getPackageName()
				+ "/files/" + fileName;
		File file = new File(Environment.getExternalStorageDirectory()
				.toString() + path);
		return file.exists();
	}
	/**
	 * Returns true only when the file opened and decoded to a non-null bitmap. An empty path, an
	 * exception or a failed decode leaves the view unchanged and returns false.
	 */
	public static boolean displayImageWithFullPath(Context mContext, String fullPath,
			ImageView imageView) {
		boolean displayed = false;
		if (!"".equals(fullPath)) {
			FileInputStream fin;
			try {
				fin = new FileInputStream(fullPath);

				Bitmap bitmap = BitmapFactory.decodeStream(fin);
				fin.close();
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					displayed = true;
				}
			} catch (Exception e) {
				MyLog.d("Load Image", "Exception");
				e.printStackTrace();
			}

		}
		return displayed;
	}
	

	/**
	 * Builds a micro-size thumbnail from the game's local file, not from a URL.
	 */
	public static void setVideoThumbnail(Context context, ImageView imgGameMedia1,
			GameRequest game) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
				ImageUtils.getCurrentImageLocation(context, game.getFileName()),
				MediaStore.Video.Thumbnails.MICRO_KIND);
		imgGameMedia1.setImageBitmap(bitmap);
		
	}
	public static boolean existAnswerFile(Context context, GameRequest game) {
		return ImageUtils.exist(context, game.getFileName());
	}

	public static void displayImage(Context mContext, String background,
			ImageView imgView) {
		// The listener only defers to the default behaviour, so this matches a plain displayImage
		// with the shared options.
		ImageLoader.getInstance().displayImage(background, imgView, options, new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        });
		
	}

	/**
	 * True when the path ends in .png: for "a.png", lastIndexOf gives 1 and length - 4 is 1. A
	 * path such as "a.mp4" gives -1 against 1, so false.
	 */
	public static boolean isPhoto(String pathVideo) {
		return ((pathVideo.lastIndexOf(".png") == pathVideo.length() - 4));
	}
	/**
	 * A single completion signal with no success flag, so callers cannot tell success from failure
	 * through it.
	 */
	public interface LoadCallBack{
		void onLoadCompleted();
	}

}
