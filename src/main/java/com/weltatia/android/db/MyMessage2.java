/*
 * Describes the messages2 table, which has the same columns as messages plus an integer type
 * column, and converts a MyMessageItem into a ContentValues row for it. The same item class feeds
 * both tables; only this one records getType().
 */
package com.weltatia.android.db;

import android.content.ContentValues;

import com.weltatia.android.po.MyMessageItem;

public class MyMessage2 {

	public static final String TABLE_NAME = "messages2";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_SID = "sid";
	public static final String KEY_SENDER = "sender";
	public static final String KEY_RECEIVER = "receiver";
	public static final String KEY_FROM_CONTACTNAME = "contactname";
	public static final String KEY_DATE = "date";
	public static final String KEY_SUBJECT = "subject";
	public static final String KEY_COTENT = "content";
	public static final String KEY_ATTACHENT = "attachments";
	public static final String KEY_ISREAD = "isread";	
	public static final String KEY_TYPE = "type";
	
	/**
	 * KEYS lists isread before type, while TABLE_CREATE puts type before isread, so read cursor
	 * columns by name, not by position.
	 */
	public static final String[] KEYS = new String[] { KEY_ID, KEY_SID, KEY_SENDER, 
		KEY_RECEIVER, KEY_FROM_CONTACTNAME, KEY_DATE, KEY_SUBJECT, 
		KEY_COTENT, KEY_ATTACHENT, KEY_ISREAD, KEY_TYPE };
	
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +
		TABLE_NAME + " (" +
		KEY_ID + " INTEGER PRIMARY KEY," +
		KEY_SID + " TEXT," +
		KEY_SENDER + " TEXT," +
		KEY_RECEIVER + " TEXT," +
		KEY_FROM_CONTACTNAME + " TEXT," +
		KEY_DATE + " LONG," +
		KEY_SUBJECT + " TEXT," +
		KEY_COTENT + " TEXT," +
		KEY_ATTACHENT + " TEXT," +
		KEY_TYPE + " INTEGER," +
		KEY_ISREAD + " INTEGER);";
	
	/**
	 * Same mapping as for messages, with attachments as toString() text and isread as 1 or 0, plus
	 * the item's type.
	 */
	public static ContentValues toContentValues(MyMessageItem mi){
    	ContentValues values = new ContentValues();
    	values.put(KEY_SID, mi.getSid());
    	values.put(KEY_SENDER, mi.getSender());
    	values.put(KEY_RECEIVER, mi.getReceiver());
    	values.put(KEY_FROM_CONTACTNAME, mi.getContactName());
    	values.put(KEY_DATE, mi.getDate());
    	values.put(KEY_SUBJECT, mi.getSubject());
    	values.put(KEY_COTENT, mi.getContent());
    	values.put(KEY_ATTACHENT, mi.getAttachments().toString());
    	values.put(KEY_ISREAD, (mi.isRead()?1:0));
    	values.put(KEY_TYPE, mi.getType());
    	return values;
    }
	
}
