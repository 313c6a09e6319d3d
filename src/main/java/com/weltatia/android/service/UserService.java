/*
 * Keeps the registered user in static fields shared by the whole process and written back to
 * SharedPreferences with commit after every change. init must run first, because it sets the
 * Context that setMobilePhone, contact, addFriends and createUserAsyn use. init and the mutating
 * methods are synchronized on the class. createUserAsyn reads the number and code on its own
 * thread and reports through ICreateUser.
 */
package com.weltatia.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltatia.android.SplashActivity;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.PhoneNumberFormater;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;

/**
 * The registered user of this device. init(Context) loads it from the SharedPreferences
 * USER_INFOS (countryCode "+86", mobilePhone in the form PhoneNumberFormater.format gives,
 * lastContacts and friends as JSON arrays of numbers, userId) and keeps the application context,
 * so the methods without a Context work after that.
 */
public class UserService {
	private static Context context;
	private static boolean isInit = false;
	private static String countryCode;
	private static String mobilePhone;
	private static ArrayList<String> lastContacts = new ArrayList<String>();
	private static HashSet<String> friends = new HashSet<String>();

	/**
	 * Callback of createUserAsyn; both methods run on its worker thread, and statusCode is always
	 * 0 there.
	 */
	public interface ICreateUser {
		void onCreate();
		void onFailed(int statusCode, String description);
	}

	/**
	 * Reads the stored user once; setIsInit(false) makes the next call read again. True when a
	 * mobile phone is stored.
	 */
	public static synchronized boolean init(Context c) {
		if (!isInit) {
			context = c.getApplicationContext();
			SharedPreferences settings = context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE);
			countryCode = settings.getString("countryCode", null);
			mobilePhone = settings.getString("mobilePhone", null);
			// The collections are replaced, not cleared, so a re-init after setIsInit(false) drops
			// earlier in-memory entries, and a caller still holding the old friends set no longer
			// sees updates.
			lastContacts = new ArrayList<String>();
			friends = new HashSet<String>();
			// A bad JSON value stops reading at that point; entries read before it stay, and init
			// still counts as done.
			try {
				JSONArray contacts = new JSONArray(settings.getString("lastContacts", "[]"));
				for (int i = 0; i < contacts.length(); i++) {
					lastContacts.add(contacts.getString(i));
				}
				JSONArray friendNumbers = new JSONArray(settings.getString("friends", "[]"));
				for (int i = 0; i < friendNumbers.length(); i++) {
					friends.add(friendNumbers.getString(i));
				}
			} catch (Exception e) {
				Log.printStackTrace(e);
			}
			isInit = true;
			Log.i("YouX.in Messenger:UserService", "init mobilePhone:" + mobilePhone);
		}
		// Answers from memory even when init was already done, so a number set later by
		// setMobilePhone makes this true.
		return mobilePhone != null;
	}

	public static synchronized void setIsInit(boolean init) {
		isInit = init;
	}

	/**
	 * countryCode starts with '+', e.g. "+86" and "13800000000"; the number is kept formatted,
	 * e.g. "+8613800000000".
	 */
	public static synchronized void setMobilePhone(String code, String phoneNumber) {
		countryCode = code;
		// Needs init to have run, because context is null before it.
		mobilePhone = PhoneNumberFormater.format(code + phoneNumber, context);
		context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).edit()
				.putString("countryCode", countryCode)
				.putString("mobilePhone", mobilePhone)
				.commit();
	}

	/**
	 * Reads no preferences: before any init it returns null.
	 */
	public static String getMobilePhone() {
		return mobilePhone;
	}

	public static String getMobilePhone(Context c) {
		init(c);
		return mobilePhone;
	}

	public static String getCountryCode(Context c) {
		init(c);
		return countryCode;
	}

	/**
	 * Moves the number to the end of the recent contacts.
	 */
	public static synchronized void contact(String number) {
		// Removing first keeps each number once: contacting "A", then "B", then "A" again leaves
		// [B, A].
		lastContacts.remove(number);
		lastContacts.add(number);
		context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).edit()
				.putString("lastContacts", new JSONArray(lastContacts).toString())
				.commit();
	}

	/**
	 * Oldest first.
	 */
	public static synchronized ArrayList<String> getLastContacts() {
		return new ArrayList<String>(lastContacts);
	}

	/**
	 * Returns the service's own set, not a copy as getLastContacts does, so the caller sees later
	 * additions.
	 */
	public static HashSet<String> getFriends() {
		return friends;
	}

	/**
	 * Adds the numbers that find-friends found (ContactsService) to the stored friends.
	 */
	public static synchronized void addFriends(ArrayList<String> numbers) {
		// Numbers already present stay once, since friends is a set; the whole set is then
		// rewritten as one JSON array.
		friends.addAll(numbers);
		context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).edit()
				.putString("friends", new JSONArray(friends).toString())
				.commit();
	}

	/**
	 * Binds the stored number to this device with the server's /signup (SplashActivity.bind) on a
	 * new thread, and stores the device id as userId. The callback runs on that thread.
	 */
	public static void createUserAsyn(final ICreateUser callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mobilePhone == null || countryCode == null) {
					callback.onFailed(0, "no mobile phone");
					return;
				}
				String number = mobilePhone;
				// Strips the stored code so /signup gets the local number: "+8613800000000" with
				// "+86" sends "13800000000".
				if (number.startsWith(countryCode)) {
					number = number.substring(countryCode.length());
				}
				String uuid = SystemService.getDeviceID(context);
				try {
					if (SplashActivity.bind(uuid, countryCode, number)) {
						// userId is stored only when bind returns true; a false or a thrown
						// exception leaves the stored value as it was.
						context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE).edit().putString("userId", uuid).commit();
						callback.onCreate();
					} else {
						callback.onFailed(0, "signup failed");
					}
				} catch (Exception e) {
					Log.printStackTrace(e);
					callback.onFailed(0, e.toString());
				}
			}
		}).start();
	}
}
