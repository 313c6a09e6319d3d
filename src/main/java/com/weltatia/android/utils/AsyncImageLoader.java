/*
 * Returns an image at once from the cache, or later through ImageCallback. Each call that misses
 * creates a Handler on the calling thread, starts a short-lived download thread, and lets that
 * Handler receive the result, so the cache is filled on the asking thread before the callback
 * runs.
 */
package com.weltatia.android.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads images from URLs on a thread and keeps them in a soft-reference cache. The callback runs
 * on the thread that asked, which must have a Looper (the main thread).
 */
public class AsyncImageLoader {

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * Only touched on the asking thread, so it needs no lock.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * Returns the cached drawable, or null after starting the load; imageCallback later gets the
	 * drawable (null when it failed) with the same url.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		// A cleared soft reference counts as a miss, so an image freed under memory pressure is
		// downloaded again.
		SoftReference<Drawable> softReference = imageCache.get(imageUrl);
		if (softReference != null) {
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		// Two calls for the same url before the first load ends start two downloads, and both
		// callbacks fire.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Drawable drawable = (Drawable) msg.obj;
				// A failed load is not cached, so the next call for that url tries again.
				if (drawable != null) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				imageCallback.imageLoaded(drawable, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				handler.sendMessage(handler.obtainMessage(0, drawable));
			}
		}.start();
		return null;
	}

	private static Drawable loadImageFromUrl(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			// createFromStream gives null for bytes that are not an image, and that null reaches
			// the callback just like a failed download.
			return Drawable.createFromStream(in, "src");
		} catch (IOException e) {
			Log.e("YouX.in Messenger:AsyncImageLoader", "load failed: " + url);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
