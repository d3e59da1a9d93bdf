/*
 * Loads bitmaps for ImageViews or by path from an in-memory LRU cache, from files in the app's
 * storage directory, or over HTTP for URLs, decoding local files downsampled to a target size.
 * Each request becomes a Downloader runnable added to mTasks. addTask posts a message to a looper
 * thread, whose handler takes one task (oldest or newest, by Type) and submits it to a fixed pool.
 * mPoolSemaphore limits how far the dispatcher runs ahead of the workers. Results go back through
 * mHandler, which sets an ImageView's bitmap only if the view's tag still equals the requested
 * path. One shared instance exists, and the first getInstance call fixes its thread count and
 * order.
 */
package com.drarano.framework.protocol.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class ImageGetter {
	private final String TAG = "ImageGetter";

	/**
	 * Shared instance; arguments passed to later getInstance calls are ignored once it exists.
	 */
	private static ImageGetter mInstance;
	/**
	 * Keys are lowercased file names such as "logo.png"; sizes are counted in bytes.
	 */
	private LruCache<String, Bitmap> mLruCache;
	private ExecutorService mThreadPool;
	private int mThreadCount = 1;
	/**
	 * Pending Downloaders, touched only inside the synchronized addTask and getTask.
	 */
	private LinkedList<Runnable> mTasks;
	private Thread mPoolThread;
	/**
	 * Belongs to mPoolThread and stays null until that thread has prepared its Looper.
	 */
	private Handler mPoolThreadHander;
	private Handler mHandler;
	private Context mCtx;
	private Type mType = Type.LIFO;
	/**
	 * Starts with no permits so that addTask can block until the pool thread has created
	 * mPoolThreadHander; the pool thread releases it once the handler exists.
	 */
	private volatile Semaphore mSemaphore = new Semaphore(0);
	/**
	 * Holds threadCount permits; the dispatcher takes one after each submit and each Downloader
	 * gives one back when it ends.
	 */
	private volatile Semaphore mPoolSemaphore;
	/**
	 * Keys already queued by downloadImg; entries are only ever added, so each file name is
	 * requested once per instance.
	 */
	private List<String> mKeys = new ArrayList<String>();

	public enum Type {
		FIFO, LIFO
	}

	private class ImgBeanHolder {
		Bitmap bitmap;
		ImageView imageView;
		String path;
	}

	private class ImageSize {
		int width;
		int height;
	}

	/**
	 * Either carries a target ImageView whose size is measured when it runs, or an explicit width
	 * and height.
	 */
	private class Downloader implements Runnable {
		private ImageView imgView;
		private String path;
		private boolean isRemote;
		private boolean needStore;
		int reqWidth;
		int reqHeight;

		public Downloader(String path, boolean isRemote, boolean needStore,
				int reqWidth, int reqHeight) {
			this.path = path;
			this.isRemote = isRemote;
			this.needStore = needStore;
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
		}

		public Downloader(ImageView imgView, String path, boolean isRemote,
				boolean needStore) {
			this.imgView = imgView;
			this.path = path;
			this.isRemote = isRemote;
			this.needStore = needStore;
		}

		@Override
		public void run() {
			try {
			boolean isLocal = false;
			if (this.imgView != null) {
				// The view is measured on the worker thread, so it may not be laid out yet;
				// getImageViewWidth supplies fallbacks.
				ImageSize imgSize = getImageViewWidth(imgView);
				this.reqWidth = imgSize.width;
				this.reqHeight = imgSize.height;
			}

			Bitmap bitmap = null;
			String bitmapPath = "";
			if (isRemote) {
				String fileName = path.substring(path.lastIndexOf("/") + 1);
				bitmapPath = getFileDirPath(mCtx) + "/" + fileName;
				bitmap = getBitmapFromLocal(bitmapPath, reqWidth, reqHeight);
				if (bitmap == null) {
					try {
						BaseHttpURLConnEx baseHttpUrl = new BaseHttpURLConnEx();
						BaseExInfo baseInfo = new BaseExInfo();
						baseInfo.mAccount = "admin";
						baseInfo.mPassword = "";
						baseHttpUrl.init(baseInfo);
						// Whatever sendCommand returns is used only if it is a Bitmap; anything
						// else leaves bitmap null.
						Object result = baseHttpUrl.sendCommand(path, null,
								null, BaseHttpURLConnEx.METHOD_GET);
						if (result != null
								&& Bitmap.class.isInstance(result) == true) {
							bitmap = (Bitmap) result;
						}
						if (needStore && bitmap != null) {
							// Writes the full downloaded bitmap as a PNG under the same
							// last-segment file name that the lookup above uses.
							addBitmapToStorage(path, bitmap, null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					isLocal = true;
				}
			} else {
				bitmap = decodeSampledBitmapFromResource(path, reqWidth,
						reqHeight);
			}
			// In every branch the key works out to the path's last segment, which
			// addBitmapToLruCache lowercases.
			String saveKey = "";
			if (bitmap != null) {
				if (isLocal)
					saveKey = getKeyByPath(bitmapPath);
				else
					saveKey = getKeyByPath(path);
				addBitmapToLruCache(saveKey, bitmap);
			}
			ImgBeanHolder holder = new ImgBeanHolder();
			// The bitmap is read back from the cache with a lowercased key, and the message is
			// still sent if it is null.
			holder.bitmap = getBitmapFromLruCache(saveKey.toLowerCase());
			holder.imageView = imgView;
			holder.path = path;
			Message message = Message.obtain();
			message.obj = holder;
			if (mHandler != null)
				mHandler.sendMessage(message);

			} finally {
			// Released in finally so the dispatcher can move on even when run throws.
			mPoolSemaphore.release();
			}
		}

	}

	public static ImageGetter getInstance(Context ctx) {
		if (mInstance == null) {
			synchronized (ImageGetter.class) {
				if (mInstance == null) {
					mInstance = new ImageGetter(ctx, 1, Type.LIFO);
				}
			}
		}
		return mInstance;
	}

	/**
	 * threadCount and type apply only if no instance exists yet.
	 */
	public static ImageGetter getInstance(Context ctx, int threadCount,
			Type type) {
		if (mInstance == null) {
			synchronized (ImageGetter.class) {
				if (mInstance == null) {
					mInstance = new ImageGetter(ctx, threadCount, type);
				}
			}
		}
		return mInstance;
	}

	private ImageGetter(Context ctx, int threadCount, Type type) {
		this.mCtx = ctx;
		init(threadCount, type);
	}

	private void init(int threadCount, Type type) {
		mPoolThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mPoolThreadHander = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Each message submits one task and then takes a permit. Once all
						// threadCount permits are held, this looper blocks until a Downloader
						// finishes, so later tasks wait in mTasks where FIFO or LIFO order still
						// applies.
						mThreadPool.execute(getTask());
						try {
							mPoolSemaphore.acquire();
						} catch (InterruptedException e) {
						}
					}
				};
				// Lets a waiting addTask continue now that mPoolThreadHander is set.
				mSemaphore.release();
				Looper.loop();
			}
		};
		mPoolThread.start();
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// One eighth of the maximum heap, in bytes; a 256 MB heap gives a 32 MB cache.
		int cacheSize = maxMemory / 8;
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Bytes of pixel data; a 100x100 ARGB_8888 bitmap has 400-byte rows, so it counts
				// as 40000.
				return value.getRowBytes() * value.getHeight();
			}
		};

		mThreadPool = Executors.newFixedThreadPool(threadCount);
		mPoolSemaphore = new Semaphore(threadCount);
		mTasks = new LinkedList<Runnable>();
		mType = type == null ? Type.LIFO : type;
	}

	/**
	 * True only when java.net.URL accepts the string; a plain path like "/sdcard/a.png" has no
	 * protocol and fails, so it is decoded as a local file.
	 */
	private boolean isURL(String str) {
		URL url = null;

		try {
			url = new URL(str);
		} catch (MalformedURLException e) {
			Log.v(TAG, "bad url");
		}

		return url != null;
	}

	public String loadImage(Context ctx, final String path,
			final ImageView imageView, boolean needStore) {
		if (ctx == null || path == null || imageView == null)
			return null;
		// The tag is what the result handler compares against, so a reused view ignores results
		// for its earlier path.
		imageView.setTag(path);
		this.mCtx = ctx;

		if (mHandler == null) {
			// Created once, bound to the Looper of the first thread that calls loadImage; all
			// results are delivered on that thread.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					ImgBeanHolder holder = (ImgBeanHolder) msg.obj;
					ImageView imageView = holder.imageView;
					Bitmap bitmap = holder.bitmap;
					String path = holder.path;
					// Tasks queued by downloadImg carry no ImageView
					if (imageView != null
							&& imageView.getTag().toString().equals(path)) {
						// A view that was given a different path since the request keeps its newer
						// image.
						imageView.setImageBitmap(bitmap);
					}
				}
			};
		}
		String fileName = "";
		if (path != null && path.contains("/"))
			fileName = path.substring(
					path.lastIndexOf("/") + 1)
					.toLowerCase().replace(".png",
							"");
		// This runs on the calling thread and may decode a stored file at full size.
		Bitmap bitmap = getBitmap(fileName);

		if (bitmap == null) {
			addTask((Runnable) new Downloader(imageView, path, isURL(path),
					needStore));
		} else {
			ImgBeanHolder holder = new ImgBeanHolder();
			holder.bitmap = bitmap;
			holder.imageView = imageView;
			holder.path = path;
			Message message = Message.obtain();
			message.obj = holder;
			// A cache or file hit still goes through the handler, so the tag check applies.
			mHandler.sendMessage(message);
		}

		return fileName;
	}

	public String downloadImg(String path, int width, int height) {
		String key = null;
		try {
			key = getKeyByPath(path);
			// Repeat calls for the same file name return the key without queueing again; any
			// exception, such as a null path, returns null.
			if (key != null && !mKeys.contains(key)) {
				addTask((Runnable) new Downloader(path, isURL(path), true,
						width, height));
				mKeys.add(key);
			}
		} catch (Exception ex) {
		}
		return key;
	}

	private String getKeyByPath(String path) {
		// Text after the last "/", or the whole string if there is none.
		return path.substring(path.lastIndexOf("/") + 1);
	}

	private synchronized void addTask(Runnable runnable) {
		try {
			// Blocks only until the pool thread releases its single permit; after that the handler
			// is non-null.
			if (mPoolThreadHander == null)
				mSemaphore.acquire();
		} catch (InterruptedException e) {
		}
		mTasks.add(runnable);
		// The pool handler ignores the message's contents, and each message stands for one queued
		// task.
		mPoolThreadHander.sendEmptyMessage(0x110);
	}

	private synchronized Runnable getTask() {
		if (mType == Type.FIFO) {
			return mTasks.removeFirst();
		} else if (mType == Type.LIFO) {
			// LIFO serves the most recent request first.
			return mTasks.removeLast();
		}
		return null;
	}

	private ImageSize getImageViewWidth(ImageView imageView) {
		ImageSize imageSize = new ImageSize();

		DisplayMetrics displayMetrics = imageView.getContext().getResources()
				.getDisplayMetrics();
		final android.view.ViewGroup.LayoutParams params = imageView
				.getLayoutParams();

		// wrap_content forces the measured size to be ignored; match_parent and wrap_content are
		// negative, so they fall through to the max size and then to the screen size.
		int width = params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView
				.getWidth();
		if (width <= 0)
			width = params.width;
		if (width <= 0)
			width = getImageViewFieldValue(imageView, "mMaxWidth");
		if (width <= 0)
			width = displayMetrics.widthPixels;

		int height = params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView
				.getHeight();
		if (height <= 0)
			height = params.height;
		if (height <= 0)
			height = getImageViewFieldValue(imageView, "mMaxHeight");
		if (height <= 0)
			height = displayMetrics.heightPixels;

		imageSize.width = width;
		imageSize.height = height;

		return imageSize;
	}

	public Bitmap getBitmapFromLruCache(String key) {
		Bitmap bitmap = null;
		if (mLruCache != null) {
			bitmap = mLruCache.get(key);
		}
		return bitmap;
	}

	public void saveBitmap(String path, Bitmap bitmap) {
		if ((path == null) || (bitmap == null))
			return;
		// The same lowercased "name.png" serves as file name and cache key; "Avatar" becomes
		// "avatar.png".
		String fileName = path.toLowerCase() + ".png";
		addBitmapToStorage(null, bitmap, fileName);
		addBitmapToLruCache(fileName, bitmap);
	}

	public void deleteBitmap(String path) {
		if (path == null)
			return;
		String fileName = path.toLowerCase() + ".png";
		if (mLruCache != null)
			mLruCache.remove(fileName);
		String bitmapPath = getFileDirPath(mCtx) + "/" + fileName;
		File file = new File(bitmapPath);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * A file hit is decoded at full size and is not put into the cache.
	 */
	public Bitmap getBitmap(String path) {
		Bitmap bitmap = null;
		if (path == null)
			return bitmap;
		path = path.toLowerCase();
		String bitmapPath = getFileDirPath(mCtx) + "/" + path + ".png";
		path = path + ".png";

		if (mLruCache != null)
			bitmap = mLruCache.get(path);
		if (bitmap == null) {
			File file = new File(bitmapPath);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(bitmapPath);
			}
		}
		return bitmap;
	}

	/**
	 * Like getBitmap(String), but a file hit is downsampled to the view's size.
	 */
	public Bitmap getBitmap(String path, ImageView imageView) {
		Bitmap bitmap = null;
		if (path == null || imageView == null)
			return bitmap;
		path = path.toLowerCase();
		String fileDirPath = getFileDirPath(mCtx);
		String bitmapPath = fileDirPath + "/" + path + ".png";
		path = path + ".png";

		if (mLruCache != null)
			bitmap = mLruCache.get(path);
		if (bitmap == null) {
			ImageSize imgSize = getImageViewWidth(imageView);
			bitmap = getBitmapFromLocal(bitmapPath, imgSize.width, imgSize.height);
		}
		return bitmap;
	}

	/**
	 * path is used as given, without lowercasing or the last-segment step.
	 */
	public String getBitmapPath(String path) {
		String bitmapPath = getFileDirPath(mCtx) + "/" + path + ".png";
		File file = new File(bitmapPath);
		if (file.exists()) {
			return bitmapPath;
		}
		return null;
	}

	private Bitmap getBitmapFromLocal(String path,  int reqWidth, int reqHeight) {
		return decodeSampledBitmapFromResource(path, reqWidth, reqHeight);
	}

	private void addBitmapToLruCache(String key, Bitmap bitmap) {
		if (key == null)
			return;
		key = key.toLowerCase();
		if (bitmap != null)
			mLruCache.put(key, bitmap);
	}

	/**
	 * When fileName is null, the last segment of path is used; an existing file is overwritten.
	 */
	private void addBitmapToStorage(String path, Bitmap bitmap, String fileName) {
		if (fileName == null)
			fileName = path.substring(path.lastIndexOf("/") + 1);
		String fileDirPath = getFileDirPath(mCtx);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileDirPath + "/" + fileName);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Uses the app's internal files directory, and falls back to external storage only when
	 * context is null or that path comes back empty.
	 */
	public String getFileDirPath(Context context) {
		String fileDirPath = "";
		String SDcardPath = "";
		try {
			if (context != null) {
				fileDirPath = context.getFilesDir().getPath();
			}
			if (fileDirPath == null || fileDirPath.equals("")) {
				boolean sdCardExist = Environment.MEDIA_MOUNTED
						.equals(Environment.getExternalStorageState());
				if (sdCardExist) {
					if (Environment.getExternalStorageDirectory().canWrite())
						SDcardPath = Environment.getExternalStorageDirectory()
								.getPath();
				} else {
					// SD卡不存在或被拔出
					SDcardPath = "/mnt/sdcard";

				}
				fileDirPath = SDcardPath;
			}
		} catch (Exception e) {
			e.getMessage().toString();
		}

		return fileDirPath;
	}

	private int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Sampling applies only when both sides exceed the request. For 2000x1500 into 480x800 the
		// ratios are round(4.17)=4 and round(1.875)=2, so 4 is used and the bitmap decodes at
		// 500x375.
		if (width > reqWidth && height > reqHeight) {
			// Calculate ratios of height and width to requested height and
			// width
			final int widthRatio = Math.round((float) width
					/ (float) reqWidth);
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);

			// Use the larger ratio as inSampleSize value
			inSampleSize = Math.max(widthRatio, heightRatio);
		}

		return inSampleSize;
	}

	private Bitmap decodeSampledBitmapFromResource(String filePath,
			int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		try {
			File f = new File(filePath);
			if (!f.exists())
				return null;
			// First decode with inJustDecodeBounds = true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions into options and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			Log.i("ImageGetter", "Path=" + filePath + "inSampleSize="
					+ options.inSampleSize);
			bitmap = BitmapFactory.decodeFile(filePath, options);
		} catch (Exception e) {
			bitmap = null;
			Log.e("ImageGetter", e.getMessage());
		}
		return bitmap;
	}

	private static int getImageViewFieldValue(Object object, String fieldName) {
		int value = 0;
		try {
			// Reads a private ImageView field by reflection; a missing field, a non-positive value
			// or Integer.MAX_VALUE all yield 0.
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			int fieldValue = (Integer) field.get(object);
			if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
				value = fieldValue;
				Log.e("TAG", value + "");
			}
		} catch (Exception e) {
		}

		return value;
	}

	public void setContext(Context ctx) {
		// Changes the base directory used by every later file lookup and save.
		mCtx = ctx;
	}
}
