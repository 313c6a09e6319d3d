/*
 * Holds the column names and the create statement for a table of tasks, each row with an integer
 * type and a text content.
 */
package com.weltatia.android.db.map;

public class SystemTask 
{
	public static final String TABLE_NAME = "system_task";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_CONTENT = "content";
	
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_TYPE + " INTEGER,"
			+ KEY_CONTENT + " TEXT"
			+");";
}
