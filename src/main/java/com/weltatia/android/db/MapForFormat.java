/*
 * Defines the map_for_format table's name, columns and CREATE statement, and converts a
 * MapForFormatItem into a ContentValues row for that table.
 */
package com.weltatia.android.db;

import android.content.ContentValues;

import com.weltatia.android.po.MapForFormatItem;

public class MapForFormat {

	public static final String TABLE_NAME = "map_for_format";

	public static final String KEY_ID = "_id";
	public static final String KEY_SID = "sid";
	public static final String KEY_VALUE = "value";
	public static final String KEY_TYPE = "type";

	public static final String[] KEYS = new String[] {
			KEY_ID, KEY_SID, KEY_VALUE, KEY_TYPE
			};
	
	/**
	 * IF NOT EXISTS lets this statement run on a database that already has the table without
	 * raising an error.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +
			TABLE_NAME + " (" +
			KEY_ID + " INTEGER PRIMARY KEY, " +
			KEY_SID +" TEXT, " +
			KEY_VALUE + " TEXT, " +
			KEY_TYPE +" INTEGER);";

	
	/**
	 * The _id column is not put, so on insert SQLite assigns the INTEGER PRIMARY KEY itself.
	 */
	public static ContentValues toContentValues(MapForFormatItem format){
		ContentValues values = new ContentValues();
		values.put(KEY_SID, format.getSid());
		values.put(KEY_VALUE, format.getValue());
		values.put(KEY_TYPE, format.getType());
		return values;
	}
	
}
