package com.eldeto.core.frame.widget;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.eldeto.core.frame.app.Utilty;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads the icon of an installed package or of an APK file off the main thread and keeps it in a
 * memory cache. A loaded icon is set only while the ImageView's tag still names its package or
 * path, so a recycled row never gets the icon of the row it showed before.
 */
public class LoadAppIconCache {
	private static LoadAppIconCache sInstance;
	private final LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Its own threads, so icons don't wait behind other AsyncTasks; daemons, so they never keep
	 * the process alive.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "LoadAppIconCache");
			t.setDaemon(true);
			return t;
		}
	});

	private LoadAppIconCache() {
		// An eighth of the heap, counted in bytes.
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static synchronized LoadAppIconCache getInstance() {
		if (sInstance == null) {
			sInstance = new LoadAppIconCache();
		}
		return sInstance;
	}

	public void loadBitmap(String pk, ImageView imageView, PackageManager pm) {
		load(pk, false, imageView, pm);
	}

	public void loadApkBitmap(String apkPath, ImageView imageView, PackageManager pm) {
		load(apkPath, true, imageView, pm);
	}

	/**
	 * A load that finds no icon leaves the ImageView as it is (the APK rows' placeholder stays).
	 */
	private void load(final String key, final boolean apk, final ImageView imageView, final PackageManager pm) {
		if (key == null || imageView == null) return;
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return toBitmap(apk ? getApkIcon(key, pm) : Utilty.getPackageIcon(pm, key));
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result == null) return;
				mMemoryCache.put(key, result);
				if (key.equals(imageView.getTag())) {
					imageView.setImageBitmap(result);
				}
			}
		}.executeOnExecutor(mExecutor);
	}

	private static Drawable getApkIcon(String apkPath, PackageManager pm) {
		try {
			PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
			if (info == null) return null;
			// loadIcon reads the archive's resources, which needs these paths pointed at the file.
			info.applicationInfo.sourceDir = apkPath;
			info.applicationInfo.publicSourceDir = apkPath;
			return info.applicationInfo.loadIcon(pm);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A drawable as a bitmap: a BitmapDrawable's own, else drawn at its size (48 px when it has
	 * none). Null for null.
	 */
	public static Bitmap toBitmap(Drawable drawable) {
		if (drawable == null) return null;
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}
}
