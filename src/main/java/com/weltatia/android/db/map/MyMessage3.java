/*
 * Holds the column names and the create statement for the message3 table; MessageModel builds its
 * rows and selections from these names, and SMSMessageUtils reuses the id and address names
 * against the SMS provider.
 */
package com.weltatia.android.db.map;

public class MyMessage3
{
	public static final String TABLE_NAME = "message3";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_SID = "sid";
	public static final String KEY_THREAD_ID = "thread_id";
	public static final String KEY_ADDRESS = "address";
	/**
	 * The column is "contactname" with no underscore, unlike the contact_name column in the
	 * contact tables.
	 */
	public static final String KEY_CONTACT_NAME = "contactname";
	public static final String KEY_DATE = "date";	
	public static final String KEY_SUBJECT = "subject";	
	public static final String KEY_CONTENT = "content";
	public static final String KEY_ATTACHMENTS = "attachments";
	public static final String KEY_READ = "read";	
	public static final String KEY_TYPE = "type";
	
	/**
	 * Date is declared LONG, while read and type are INTEGER; MessageModel stores read as 1 or 0.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_SID + " TEXT,"
			+ KEY_THREAD_ID + " INTEGER,"
			+ KEY_ADDRESS + " TEXT,"
			+ KEY_CONTACT_NAME + " TEXT,"
			+ KEY_DATE + " LONG,"
			+ KEY_SUBJECT + " TEXT,"
			+ KEY_CONTENT + " TEXT,"
			+ KEY_ATTACHMENTS + " TEXT,"
			+ KEY_READ + " INTEGER,"
			+ KEY_TYPE + " INTEGER"
			+");";
}
