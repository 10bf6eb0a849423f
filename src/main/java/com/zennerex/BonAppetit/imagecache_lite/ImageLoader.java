/*
 * Fetches images by URL into view-like targets or listener callbacks, using a file per URL as a
 * disk cache: an existing non-empty file is decoded; otherwise the image is downloaded over HTTP,
 * written to that file and decoded subsampled toward the screen size, or, with no network, a
 * bundled dummy picture is used. loadBitmap puts a placeholder AsyncDrawable on the target that
 * points weakly to a BitmapWorkerTask, so a later request for the same target can find, keep or
 * cancel the pending work. The task updates the target only if that link still holds. getBitmap
 * runs the same lookup in a BitmapSaverTask and reports to an ImageLoaderListener, while
 * getBitmapSync does it on the caller's thread; the first context and the screen size taken from
 * it live in static fields shared by the static helpers.
 */
package com.zennerex.BonAppetit.imagecache_lite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.util.BitmapUtils;
import com.zennerex.BonAppetit.util.FileUtils;
import com.zennerex.BonAppetit.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {

	private static final boolean isLruCacheEnabled = false;
	/**
	 * Size types passed as sizeType; getDummyRes picks the small dummy for LIST_SIZE and the big
	 * one for any other value.
	 */
	public static final int LIST_SIZE = 0;
	public static final int INNER_SIZE = 1;
	private static Context mContext;
	/**
	 * Screen size with the longer side in x; used as the target size when sampling downloaded
	 * images.
	 */
	private static Point mScreenSize;
	/**
	 * Video overlay icon, decoded on first use in overlayByYouTube and then reused.
	 */
	private static Bitmap YOUTUBE_ICON;


	/**
	 * Abstraction over the target view: getDrawable lets a new request find the pending task
	 * through the AsyncDrawable, and getWidth/getHeight are read once when a task is created.
	 */
	public static interface ImageWorkInterface {
		void setImageBitmap(Bitmap bitmap);

		void setImageDrawable(Drawable placeHolderDrawable);

		Drawable getDrawable();

		void startProgressBar();

		int getHeight();

		int getWidth();

		void stopProgressBar();
	}

	/**
	 * Callbacks from BitmapSaverTask, delivered in onPostExecute; the url is the one passed to
	 * getBitmap.
	 */
	public static interface ImageLoaderListener {
		public void onBitmapGetted(String url, Bitmap bitmap);

		public void onGettingError(String url);
	}

	private static volatile ImageLoader instance;

	/**
	 * Double-checked locking on a volatile field; the context is taken from the first call only,
	 * and later contexts are ignored.
	 */
	public static ImageLoader getInstance(Context context) {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader(context);
				}
			}
		}
		return instance;
	}

	private LruCache<String, Bitmap> mMemoryCache;
	private Bitmap mPlaceHolderBitmap;

	private ImageLoader(Context context) {
		mContext = context;
		Resources res = mContext.getResources();

		// Placeholder is decoded toward a square of the list item's image height, converted to
		// pixels and truncated to int.
		int listIconSize = (int) res.getDimension(R.dimen.recipe_list_item_image_height);

		mPlaceHolderBitmap = decodeSampledBitmapFromResource(res, R.drawable.empty_img, listIconSize, listIconSize);
		mScreenSize = Utils.getDisplaySize(context);
		// keep the screen size in landscape orientation
		if (mScreenSize.x < mScreenSize.y) {
			// Example: a portrait size of 1080x1920 becomes x=1920, y=1080, so sampling does not
			// depend on the orientation at startup.
			int z = mScreenSize.x;
			mScreenSize.x = mScreenSize.y;
			mScreenSize.y = z;
		}
	}

	private void createLruCache() {
	}

	public void loadBitmap(String url, ImageWorkInterface imageView, final int sizeType) {
		loadBitmap(url, imageView, sizeType, false);
	}

	public void loadBitmap(String url, ImageWorkInterface imageView, final int sizeType, boolean isYouTube) {
		final Bitmap bitmap = getBitmapFromMemCache(url);
		// The progress bar starts before the lookup; every path that reaches the task stops it in
		// onPostExecute.
		imageView.startProgressBar();
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			imageView.stopProgressBar();
		} else if (cancelPotentialWork(url, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, url, sizeType, isYouTube);
			// The placeholder drawable doubles as the link from the view to its task, and it is
			// set before execute so that a quick second call already sees it.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(), mPlaceHolderBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute();
		}
	}

	public void getBitmap(final String url, final int sizeType, ImageLoaderListener listener) {
		getBitmap(url, sizeType, false, listener);
	}

	public void getBitmap(final String url, final int sizeType, final boolean isYouTube, ImageLoaderListener listener) {
		BitmapSaverTask task = new BitmapSaverTask(listener, sizeType, isYouTube);
		task.execute(url);
	}

	/**
	 * Does file and network I/O on the calling thread, so it must not run on the main thread; it
	 * never adds the YouTube overlay.
	 */
	public Bitmap getBitmapSync(String url, final int sizeType) {
		return getBitmap(url, sizeType, false);
	}

	/**
	 * Two-pass decode: the first pass with inJustDecodeBounds only fills options with the image
	 * size, and the second decodes subsampled by the factor computed from that size.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

		final Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Returns false only when the view's pending task already loads the same url, so no duplicate
	 * task starts; a task for another url is cancelled with interruption and true is returned.
	 */
	public static boolean cancelPotentialWork(String url, ImageWorkInterface imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapWorkerTaskUrl = bitmapWorkerTask.url;
			// If the pending task loads a different url, cancel it
			if (!bitmapWorkerTaskUrl.equals(url)) {
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageWorkInterface imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak so that the drawable held by the view does not keep a finished or cancelled task
		 * alive; get() may then return null.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<ImageLoader.BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageWorkInterface> imageViewReference;
		private final String url;
		private final boolean isYouTube;
		private int height;
		private int width;
		private final int sizeType;

		public BitmapWorkerTask(ImageWorkInterface imageView, String url, final int sizeType, boolean isYouTube) {
			imageViewReference = new WeakReference<ImageWorkInterface>(imageView);
			this.url = url;
			this.isYouTube = isYouTube;
			this.sizeType = sizeType;
			// Size is captured now; a view not yet laid out reports 0, and scaleAndSave then keeps
			// the bitmap unscaled.
			height = imageView.getHeight();
			width = imageView.getWidth();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap btm = null;

			try {
				File file = FileUtils.createImageFileByMd(mContext, url);

				// A zero-length file is treated as missing, so it is downloaded again.
				if (file.exists() && file.length() > 0) {
					btm = BitmapFactory.decodeFile(file.getAbsolutePath());
				} else {
					Bitmap tempBtm = downloadAndSaveOrDummy(url, file, sizeType, isYouTube);
					// When offline, the dummy is returned directly, without scaling, saving or
					// caching; the network is checked again here after downloadAndSaveOrDummy.
					if (Utils.isNetworkAvailable(mContext)) {
						btm = scaleAndSave(tempBtm, file);
					} else {
						return tempBtm;
					}
				}
				addBitmapToMemoryCache(url, btm);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return btm;
		}

		/**
		 * Scales to the view's exact width and height, ignoring aspect ratio, and overwrites the
		 * cache file. Later loads then decode the already scaled image (JPEG at quality 100, so
		 * any transparency is lost).
		 */
		private Bitmap scaleAndSave(Bitmap tempBtm, File file) throws IOException {
			if (width > 0 && height > 0) {
				if (tempBtm != null) {
					tempBtm = Bitmap.createScaledBitmap(tempBtm, width, height, true);
					saveBitmapToFile(file, tempBtm);
				}
			}
			return tempBtm;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task's result is dropped, but the progress bar below is still stopped if
			// the view still belongs to this task.
			if (isCancelled()) {
				bitmap = null;
			}
			if (imageViewReference != null) {
				final ImageWorkInterface imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				// The view may have been given another url since this task started, so the view
				// is touched only if its drawable still points to this task. A failed load keeps
				// the placeholder and still stops the progress bar.
				if (this == bitmapWorkerTask && imageView != null) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
					imageView.stopProgressBar();
				}
			}
		}
	}

	class BitmapSaverTask extends AsyncTask<String, Void, Bitmap> {
		private final ImageLoaderListener mListener;
		private String url;
		private boolean isYouTube;
		private final int sizeType;

		public BitmapSaverTask(ImageLoaderListener listener, final int sizeType, boolean isYouTube) {
			mListener = listener;
			this.isYouTube = isYouTube;
			this.sizeType = sizeType;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The url is kept in a field so that onPostExecute can pass it to the listener.
			url = params[0];
			return getBitmap(url, sizeType, isYouTube);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (mListener != null) {
				// A null result covers decode failure, IOException and a missing dummy alike; the
				// listener cannot tell them apart.
				if (bitmap == null) {
					mListener.onGettingError(url);
				} else {
					mListener.onBitmapGetted(url, bitmap);
				}

			}
		}
	}

	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	}

	private Bitmap getBitmapFromMemCache(String key) {
		return null;
	}

	/**
	 * Same file-or-download lookup as BitmapWorkerTask, but without scaling or the memory cache;
	 * an IOException is logged and turned into null.
	 */
	private Bitmap getBitmap(final String url, final int sizeType, final boolean isYouTube) {
		Bitmap btm;
		try {
			File file = FileUtils.createImageFileByMd(mContext, url);
			if (file.exists() && file.length() > 0) {
				btm = BitmapFactory.decodeFile(file.getAbsolutePath());
			} else {
				btm = downloadAndSaveOrDummy(url, file, sizeType, isYouTube);
			}
		} catch (IOException e) {
			e.printStackTrace();
			btm = null;
		}
		return btm;
	}

	/**
	 * if network is available, download a photo and save. If network is not available, get a dummy resource by type.
	 */
	private Bitmap downloadAndSaveOrDummy(final String url, File file, final int sizeType, final boolean isYouTube)
			throws IOException {
		// The offline dummy is decoded at full size and is not written to the file, so a later
		// online call still downloads.
		return Utils.isNetworkAvailable(mContext) ? getBitmapFromNetwork(url, file, isYouTube)
				: BitmapFactory.decodeResource(mContext.getResources(), getDummyRes(sizeType, isYouTube));
	}

	private static Bitmap getBitmapFromNetwork(String myurl, File output, boolean isYouTube) throws IOException {
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			// The content server's address can be set as in ApiManager (bonappetit.api.host).
			URL url = new URL(myurl.replace("http://recipes-api.example", System.getProperty("bonappetit.api.host", "http://recipes-api.example")));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			// Read timeout of 10 s and connect timeout of 15 s; exceeding either throws an
			// IOException, which the callers turn into a null bitmap.
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
			conn.connect();

			is = conn.getInputStream();

			bitmap = decodeInputStreamBitmap(is, output);
			// The overlay is applied to the decoded bitmap only; the file keeps the plain
			// downloaded bytes.
			return isYouTube ? overlayByYouTube(bitmap) : bitmap;

		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	private static Bitmap decodeInputStreamBitmap(InputStream is, File output) throws IOException {
		// The stream is saved first because it can be read only once, while the file can be
		// decoded twice: once for bounds and once for pixels.
		saveStreamToFile(is, output);

		Bitmap bitmap = null;
		final Options options = new Options();
		options.inJustDecodeBounds = true;

		bitmap = BitmapFactory.decodeFile(output.getAbsolutePath(), options);

		// calculate sample size
		options.inSampleSize = BitmapUtils.calculateInSampleSize(options, mScreenSize.x, mScreenSize.y);

		options.inJustDecodeBounds = false;

		// Returns null if the saved bytes are not a decodable image, yet the file stays and is
		// treated as cached later.
		bitmap = BitmapFactory.decodeFile(output.getAbsolutePath(), options);

		return bitmap;
	}

	private static void saveStreamToFile(InputStream inputStream, File output) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(output);
			int len;
			int bufferSize = 1024;
			// Copies in 1 KB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[bufferSize];

			while ((len = inputStream.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}

		} catch (IOException e) {
			e.printStackTrace();
			// A partial file would be taken for the image by later loads, so it is removed.
			output.delete();
			// Rethrown so the caller's catch sees the failure; the finally block still closes the
			// output.
			throw new IOException(e.getMessage(), e.getCause());
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	// transfer certain bitmap to file and save file
	private void saveBitmapToFile(File output, Bitmap bitmap) throws IOException {
		if (bitmap != null) {
			FileOutputStream fos = new FileOutputStream(output);
			// JPEG at quality 100; a null bitmap skips writing and leaves the file as it was.
			bitmap.compress(CompressFormat.JPEG, 100, fos);
			fos.close();
		}

	}

	private int getDummyRes(final int sizeType, final boolean isYouTube) {
		int resId;
		if (isYouTube) {
			resId = sizeType == LIST_SIZE ? R.drawable.no_video_dummy_small : R.drawable.no_video_dummy_big;
		} else {
			resId = sizeType == LIST_SIZE ? R.drawable.no_image_dummy_small : R.drawable.no_image_dummy_big;
		}
		return resId;
	}

	private static Bitmap overlayByYouTube(Bitmap bmp1) {
		if (bmp1 == null) {
			return null;
		}
		// Copy with the source's size and config, so the source bitmap is left unchanged.
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
		Paint paint = new Paint();
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, 0, 0, paint);

		if (YOUTUBE_ICON == null) {
			YOUTUBE_ICON = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.video_overlay);
		}
		assert YOUTUBE_ICON != null;

		// draw the video icon in the center of the bitmap
		float centerX = (bmp1.getWidth() - YOUTUBE_ICON.getWidth()) / 2;
		float centerY = (bmp1.getHeight() - YOUTUBE_ICON.getHeight()) / 2;
		canvas.drawBitmap(YOUTUBE_ICON, centerX, centerY, paint);
		return bmOverlay;
	}

}
