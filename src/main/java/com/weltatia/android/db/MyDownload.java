/*
 * Describes the downloads table, giving its name, column keys, full projection and CREATE
 * statement, and maps a MyDownloadItem to ContentValues for inserts or updates. KEYS and
 * TABLE_CREATE list the columns in the same order, so a cursor queried with KEYS follows the
 * schema layout.
 */
package com.weltatia.android.db;

import android.content.ContentValues;

import com.weltatia.android.po.MyDownloadItem;

public class MyDownload {
	
	public static final String TABLE_NAME = "downloads";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_MID = "messageId";
	public static final String KEY_SENDER = "sender";
	public static final String KEY_RECEIVER = "receiver";
	public static final String KEY_NAME = "name";
	public static final String KEY_PATH = "path";
	public static final String KEY_SIZE = "size";
	public static final String KEY_DATE = "date";
	public static final String KEY_THUMBPATH = "thumbPath";
	public static final String KEY_OBJECTKEY = "objectKey";
	public static final String KEY_THUMBKEY = "thumbKey";
	
	/**
	 * Includes _id, so it serves as a projection for reading rows back, while toContentValues
	 * never writes _id.
	 */
	public static final String [] KEYS = new String[] { KEY_ID, KEY_MID, KEY_SENDER, KEY_RECEIVER, KEY_NAME, KEY_PATH, KEY_SIZE, KEY_DATE, KEY_THUMBPATH, KEY_OBJECTKEY, KEY_THUMBKEY };
	
	/**
	 * Unlike the other tables' statements this has no IF NOT EXISTS, so running it on a database
	 * that already holds the table fails. LONG contains none of SQLite's affinity keywords, so
	 * size and date get NUMERIC affinity.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE " + 
		TABLE_NAME + " (" +
		KEY_ID + " INTEGER PRIMARY KEY, " +
		KEY_MID + " TEXT, " +
		KEY_SENDER + " TEXT, " +
		KEY_RECEIVER + " TEXT, " +
		KEY_NAME + " TEXT, " +
		KEY_PATH + " TEXT, " +
		KEY_SIZE + " LONG, " +
		KEY_DATE + " LONG, " +
		KEY_THUMBPATH + " TEXT, " + 
		KEY_OBJECTKEY + " TEXT, " +
		KEY_THUMBKEY + " TEXT);";
	
	/**
	 * Every column except _id is copied from the item; SQLite assigns _id on insert, and an update
	 * with these values leaves the existing _id untouched.
	 */
	public static ContentValues toContentValues(MyDownloadItem item) {
        ContentValues values = new ContentValues();
        values.put(KEY_MID, item.getMessageId());
        values.put(KEY_SENDER, item.getSender());
        values.put(KEY_RECEIVER, item.getReceiver());
        values.put(KEY_NAME, item.getName());
        values.put(KEY_PATH, item.getPath());
        values.put(KEY_SIZE, item.getSize());
        values.put(KEY_DATE, item.getDate());
        values.put(KEY_THUMBPATH, item.getThumbPath());
        values.put(KEY_OBJECTKEY, item.getObjectKey());
        values.put(KEY_THUMBKEY, item.getThumbKey());
        return values;
    }

}
