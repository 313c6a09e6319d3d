/*
 * Holds only the name, column keys and CREATE statement of the waitinglist table, with no KEYS
 * projection and no ContentValues conversion.
 */
package com.weltatia.android.db;

public class MyMessageWaitingList {
	
	public static final String TABLE_NAME = "waitinglist";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_SID = "sid";
	public static final String KEY_FROM = "sender";
	public static final String KEY_DATE = "date";
	public static final String KEY_STATUS = "status";
	
	public static final String TABLE_CREATE = "CREATE TABLE " +
			TABLE_NAME + " (" +
			KEY_ID + " INTEGER PRIMARY KEY," +
			KEY_SID + " TEXT ," +
			KEY_FROM + " TEXT ," +
			KEY_DATE + " LONG ," +
			KEY_STATUS + " INTEGER);";
}
