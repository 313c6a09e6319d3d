/*
 * Process-wide bitmap cache holding soft references, so cached bitmaps can be reclaimed under
 * memory pressure.
 */
package com.weltatia.android.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class DrawableCache {
	/* the soft refs */
	private static HashMap<String, SoftReference<Bitmap>> drawableCache
		= new HashMap<String, SoftReference<Bitmap>>();
	
	public static void put(String key, Bitmap drawable) {
		drawableCache.put(key, new SoftReference<Bitmap>(drawable));
	}
	
	/**
	 * Returns null both for unknown keys and for bitmaps already collected.
	 */
	public static Bitmap get(String path) {
		final SoftReference<Bitmap> sr = drawableCache.get(path);
		return (sr != null) ? (sr.get()) : null;
	}
	
	public static void clear() {
		drawableCache.clear();
	}
}
