/*
 * Typed access to a fixed set of shared-preference values, each addressed by an index constant.
 * Every row of the table gives the preference file name, the key, the default value and the stored
 * type; each getter and setter checks the row's type before touching storage. A separate helper
 * keeps a JSON array of numbers in one string entry without duplicates.
 */
package com.weltatia.android.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

public class GlobalSharePreference {
	public static final int USER_ID = 0;
	public static final int LAST_CHECK_CONTACT_UPDATE = 1;
	public static final int MESSAGES_NEED_TO_REFRESH = 2;
	public static final int GPS_LOCATION = 3;
	public static final int NETWORK_LOCATION = 4;
	public static final int LAST_FIND_FRIENDS = 5;
	public static final int NEED_TO_REFRESH_CONTACTS_LIST = 6;
	
	/**
	 * The type codes must match the default value's class in each row, since getters cast the
	 * default to String or Long.
	 */
	private static final int CONTENT_TYPE_STRING = 1;
	private static final int CONTENT_TYPE_LONG = 2;

	/**
	 * Row order must match the index constants above; an index outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException in every accessor.
	 */
	private static Object[][] CONTENTS =
		new Object[][]{ 
		{"USER_INFOS", 			"userId",								"",				CONTENT_TYPE_STRING}, 
		{"YOUX_DATA_INFOS", 	"lastCheckContactUpdate9", 				0L, 			CONTENT_TYPE_LONG},	
		{"YOUX_VIEW_INFOS", 	"messagesNeedToRefresh", 				"[]", 			CONTENT_TYPE_STRING},
		{"YOUX_LOCATION_INFOS", "gpsLocationInfo", 						"", 			CONTENT_TYPE_STRING},
		{"YOUX_LOCATION_INFOS", "networkLocationInfo", 					"", 			CONTENT_TYPE_STRING},
		{"YOUX_DATA_INFOS", 	"lastFindFriends2", 					0L, 			CONTENT_TYPE_LONG},
		{"YOUX_DATA_INFOS", 	"needToRefreshContactsList", 			0L, 			CONTENT_TYPE_LONG},		
		};
	
	public static String getRegion(int index) {
		return (String)CONTENTS[index][0];
	}
	
	public static String getItem(int index) {
		return (String)CONTENTS[index][1];
	}
	
	public static Object getDefaultValue(int index) {
		return CONTENTS[index][2];
	}
	
	public static int getType(int index) {
		return (Integer)CONTENTS[index][3];
	}
	
	/**
	 * Clears the whole preference file for the index's region, so every item sharing that region
	 * goes too; GPS_LOCATION and NETWORK_LOCATION share one file.
	 */
	public static boolean clear(Context context, int index) {
		return context.getSharedPreferences(getRegion(index), Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	public static String getString(Context context, int index) {		
		// Calling with a long-typed index returns null instead of reading the value.
		if (getType(index) == CONTENT_TYPE_STRING) {
			return context.getSharedPreferences(getRegion(index), Context.MODE_PRIVATE)
					.getString(getItem(index), (String)getDefaultValue(index));
		}
		return null;
	}
	

	public static long getLong(Context context, int index) {
		if (getType(index) == CONTENT_TYPE_LONG) {
			return context.getSharedPreferences(getRegion(index), Context.MODE_PRIVATE)
					.getLong(getItem(index), (Long)getDefaultValue(index));
		}
		// Long.MIN_VALUE marks a type mismatch, since a stored long could otherwise be any value.
		return Long.MIN_VALUE;
	}
	
	/**
	 * Writes use commit(), which is synchronous and returns whether the write succeeded; a
	 * wrong-type index returns false without writing.
	 */
	public static boolean setString(Context context, int index, String value) {
		
		if (getType(index) == CONTENT_TYPE_STRING) {
			return context.getSharedPreferences(getRegion(index), Context.MODE_PRIVATE)
					.edit()
					.putString(getItem(index), value)
					.commit();
		}
		
		return false;
	}
	

	public static boolean setLong(Context context, int index, long value) {
		if (getType(index) == CONTENT_TYPE_LONG) {
			return context.getSharedPreferences(getRegion(index), Context.MODE_PRIVATE)
					.edit()
					.putLong(getItem(index), value)
					.commit();
		}
		return false;
	}
	
	public static boolean addStringToMessagesNeedToRefresh(Context context, String number) {
		// The entry defaults to "[]", so the first call parses an empty array.
		String needToString = context.getSharedPreferences(getRegion(MESSAGES_NEED_TO_REFRESH), Context.MODE_PRIVATE)
				.getString(getItem(MESSAGES_NEED_TO_REFRESH), (String)getDefaultValue(MESSAGES_NEED_TO_REFRESH));
		
		try {
			JSONArray needToJSONArray = new JSONArray(needToString);
			for (int i = 0; i < needToJSONArray.length(); i++) {
				// A number already present returns true without writing again, so repeated adds
				// keep one copy.
				if (number.equals(needToJSONArray.getString(i))) {
					return true;
				}
			}
			
			needToJSONArray.put(number);
			
			return setString(context, MESSAGES_NEED_TO_REFRESH, needToJSONArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("YouX.in Messenger:GlobalSharePreference", "add string to messages need to refresh exception");
			// A stored string that is not a valid JSON array makes the add fail and leaves the
			// stored value unchanged.
			return false;
		}
	}
}
