/*
 * Holds the column names and the create statement for the contact table that ContactModel refills
 * from the phone's contacts, with a formatted number, a display name and a sort key per row.
 */
package com.weltatia.android.db.map;

public class MyContact2
{
	public static final String TABLE_NAME = "contact";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_PINYIN = 'p' + "inyin";
	public static final String KEY_CONTACT_NAME = "contact_name";
	public static final String KEY_FORMATTED_NUMBER = "formatted_number";
	
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_FORMATTED_NUMBER + " TEXT,"
			+ KEY_CONTACT_NAME + " TEXT,"
			+ KEY_PINYIN + " TEXT"
			+");";
	
	/**
	 * Lists the columns in the same order as the create statement.
	 */
	public static final String[] KEYS = {KEY_ID, KEY_FORMATTED_NUMBER, KEY_CONTACT_NAME,KEY_PINYIN};
}
