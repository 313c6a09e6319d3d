/*
 * Names the columns of the SQLite table of common contacts and builds the statement that creates
 * it; ContactModel uses these names when it fills ContentValues for that table.
 */
package com.weltatia.android.db.map;

public class CommonContact
{
	public static final String TABLE_NAME = "common_contact";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_SID = "sid";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_CONTACT_NAME = "contact_name";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_EMAIL = "email";
	
	/**
	 * Every column except the integer key is TEXT, and IF NOT EXISTS makes the statement do
	 * nothing when the table already exists.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_SID + " TEXT,"
			+ KEY_USERNAME + " TEXT,"
			+ KEY_NICKNAME + " TEXT,"
			+ KEY_CONTACT_NAME + " TEXT,"
			+ KEY_NUMBER + " TEXT,"
			+ KEY_EMAIL + " TEXT"
			+");";
	
}
