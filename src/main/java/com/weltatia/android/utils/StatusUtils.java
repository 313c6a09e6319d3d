/*
 * Answers connectivity questions from ConnectivityManager at call time, keeping no state.
 */
package com.weltatia.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Device status checks.
 */
public class StatusUtils {

	/**
	 * True when there is an active network and it is connected.
	 */
	public static boolean isNetworkAvaliable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no default network, which counts as
		// unavailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

}
