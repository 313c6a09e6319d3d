/*
 * Gathers the device-wide helpers used around server calls. getAccessKey hashes a phone number
 * together with a timestamp. getDeviceID returns a stable identifier and stores a generated one in
 * SharedPreferences when the platform gives none. updateSystem asks the server for its newest
 * version on a worker thread. The first two are static and synchronous; updateSystem needs an
 * instance and reports only through IUploadStatus, whose callbacks run on the worker thread, so UI
 * code must move them to the main thread itself.
 */
package com.weltatia.android.service;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.provider.Settings;

import com.weltatia.android.R;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.SystemEnvironment;

import java.security.MessageDigest;
import java.util.Date;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Device-level helpers: the access key sent with server calls, the device id sent to /signup,
 * and the update check of the settings screen.
 */
public class SystemService {

	/**
	 * Callbacks of updateSystem: onProgress(1, text) comes first, followed by onComplete or
	 * onError.
	 */
	public interface IUploadStatus {
		void onComplete(int status, String url);
		void onError(int type, String message);
		void onProgress(int type, String message);
	}

	/**
	 * The lower-case MD5 hex of the number's digits followed by the date in ms, so "+86..." and
	 * "86..." give the same key. Null when the number is null.
	 */
	public static String getAccessKey(String mobilePhone, Date date) {
		if (mobilePhone == null) {
			return null;
		}
		// date must not be null, because getTime runs outside the try and would throw instead of
		// returning null. Every non-digit is dropped before the time is appended: "+86
		// 138-0000-0000" with time 1000 hashes "86138000000001000".
		String text = mobilePhone.replaceAll("\\D", "") + date.getTime();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255 so it prints as two hex digits; -1
				// gives "ff". The 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.printStackTrace(e);
			return null;
		}
	}

	/**
	 * Settings.Secure.ANDROID_ID, or, when the device has none, a random UUID kept in SYS_INFOS
	 * under "deviceID".
	 */
	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = context.getSharedPreferences("SYS_INFOS", Context.MODE_PRIVATE).getString("deviceID", null);
			// The generated id is committed at once, so later calls on this install return the
			// same id instead of a new UUID.
			if (id == null) {
				id = UUID.randomUUID().toString();
				context.getSharedPreferences("SYS_INFOS", Context.MODE_PRIVATE).edit().putString("deviceID", id).commit();
			}
		}
		return id;
	}

	/**
	 * On a new thread, GETs /checkversion and compares its versionCode with the installed one:
	 * onComplete(1, url) when newer, onComplete(0, null) when not, onError on any failure. The
	 * callbacks run on that thread.
	 */
	public void updateSystem(final Context context, final IUploadStatus status) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				status.onProgress(1, context.getResources().getString(R.string.system_service_check_update));
				try {
					HttpParams httpParams = new BasicHttpParams();
					// Both the connect wait and the read wait give up after 10 s; a timeout lands
					// in the catch and becomes onError.
					HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
					HttpConnectionParams.setSoTimeout(httpParams, 10000);
					HttpClient httpClient = new DefaultHttpClient(httpParams);
					HttpGet httpRequest = new HttpGet(SystemEnvironment.getURL(SystemEnvironment.INDEX_CHECKUPDATE_URL));
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					JSONObject jsObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
					int latestVersion = jsObject.getInt("versionCode");
					// Stays 0 when the package lookup fails, so any server versionCode above 0
					// then counts as newer.
					int currentVersion = 0;
					try {
						currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					} catch (NameNotFoundException e) {
					}
					Log.i("YouX.in Messenger:SystemService", "current version = " + currentVersion + "; latestVersion = " + latestVersion);
					if (latestVersion > currentVersion) {
						status.onComplete(1, jsObject.getString("url"));
					} else {
						status.onComplete(0, null);
					}
				} catch (Exception e) {
					Log.printStackTrace(e);
					status.onError(0, context.getResources().getString(R.string.system_service_update_failed));
				}
			}
		}).start();
	}
}
