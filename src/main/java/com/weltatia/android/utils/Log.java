/*
 * Wraps android.util.Log behind a fixed flag: with FLAG_CLEAN, the value set here and changed by
 * no shown code, every method logs nothing and returns -1; with FLAG_DEBUG each call forwards to
 * the platform logger and returns its result.
 */
package com.weltatia.android.utils;

public class Log {
	private static final int FLAG_DEBUG = 1;
	private static final int FLAG_CLEAN = 2;
	private static int FLAG = FLAG_CLEAN;
	
	public static int i(String tag, String msg) {
		int rt = -1;
		switch (FLAG) {
			case FLAG_DEBUG:
				rt = android.util.Log.i(tag, msg);
				break;
			case FLAG_CLEAN:
				break;
		}
		
		return rt;
	}
	
	public static int d(String tag, String msg) {
		int rt = -1;
		switch (FLAG) {
			case FLAG_DEBUG:
				rt = android.util.Log.d(tag, msg);
				break;
			case FLAG_CLEAN:
				break;
		}
		
		return rt;
	}
	
	public static int e(String tag, String msg) {
		int rt = -1;
		switch (FLAG) {
			case FLAG_DEBUG:
				rt = android.util.Log.e(tag, msg);
				break;
			case FLAG_CLEAN:
				break;
		}
		
		return rt;
	}
	
	public static int v(String tag, String msg) {
		int rt = -1;
		switch (FLAG) {
			case FLAG_DEBUG:
				rt = android.util.Log.v(tag, msg);
				break;
			case FLAG_CLEAN:
				break;
		}
		
		return rt;
	}
	
	public static int w(String tag, String msg) {
		int rt = -1;
		switch (FLAG) {
			case FLAG_DEBUG:
				rt = android.util.Log.w(tag, msg);
				break;
			case FLAG_CLEAN:
				break;
		}
		
		return rt;
	}
	
	/**
	 * Prints the stack trace only in debug mode; in clean mode the exception is silently dropped.
	 */
	public static void printStackTrace(Exception e) {		
		switch (FLAG) {
		case FLAG_DEBUG:
			e.printStackTrace();
			break;
		case FLAG_CLEAN:
			break;
		}

		return;
	}
}
