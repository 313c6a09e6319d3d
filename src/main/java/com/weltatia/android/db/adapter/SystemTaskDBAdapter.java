/*
 * Offers insert, delete by id and an ordered read of the system_task table through a
 * SQLiteOpenHelper. The helper creates the table with SystemTask.TABLE_CREATE when the database is
 * first made. open builds the helper and keeps one writable database for every later call, and
 * close releases the helper. Each row read back becomes a SystemTaskItem of id, type and content.
 */
package com.weltatia.android.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weltatia.android.db.map.SystemTask;
import com.weltatia.android.po.SystemTaskItem;

import java.util.ArrayList;

/**
 * Wraps systemtask.db with the system_task table, the queue of profile and avatar fetches.
 * open() must run before any other method.
 */
public class SystemTaskDBAdapter {

	private static final String DB_NAME = "systemtask.db";
	private static final int DB_VERSION = 1;

	private Context context;
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;

	public SystemTaskDBAdapter(Context context){
		this.context = context;
	}

	public void open() throws SQLException{
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	public void close(){
		if(dbHelper != null){
			dbHelper.close();
		}
		// After close, db still refers to the closed database, so open must run again before
		// further calls.
		dbHelper = null;
	}

	public long insertSystemTask(ContentValues values){
		// KEY_ID is the null-column hack, so an empty ContentValues still inserts a row. The
		// result is the new row id, or -1 on failure.
		return db.insert(SystemTask.TABLE_NAME, SystemTask.KEY_ID, values);
	}

	public int deleteSystemTask(int id){
		// Returns the number of rows deleted, which is 0 when no task has that id.
		return db.delete(SystemTask.TABLE_NAME, SystemTask.KEY_ID + "=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Oldest task first.
	 */
	public ArrayList<SystemTaskItem> getSystemTasks(){
		ArrayList<SystemTaskItem> list = new ArrayList<SystemTaskItem>();
		Cursor cur = db.query(SystemTask.TABLE_NAME, null, null, null, null, null, SystemTask.KEY_ID + " ASC");
		// An empty table gives an empty list, and the cursor is closed in both cases.
		if (cur != null){
			if (cur.moveToFirst()){
				do{
					int id = cur.getInt(cur.getColumnIndex(SystemTask.KEY_ID));
					int type = cur.getInt(cur.getColumnIndex(SystemTask.KEY_TYPE));
					String content = cur.getString(cur.getColumnIndex(SystemTask.KEY_CONTENT));
					list.add(new SystemTaskItem(id, type, content));
				}while(cur.moveToNext());
			}
			cur.close();
		}
		return list;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper{

		public DatabaseHelper(Context context){
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SystemTask.TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade runs the same create statement as onCreate.
			db.execSQL(SystemTask.TABLE_CREATE);
		}

	}

}
