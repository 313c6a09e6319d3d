/*
 * Wraps the SQLite file contact.db, which holds a contact table (number, name, pinyin) and a
 * common_contact table, offering inserts, deletes, updates and list-returning queries on both.
 * open() must come first: it builds the helper and fills the db field that every other method
 * uses. Each query walks its cursor into a new list of item objects and closes the cursor. An
 * inner SQLiteOpenHelper creates both tables on a fresh file and again on upgrade.
 */
package com.weltatia.android.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weltatia.android.po.CommonContactItem;
import com.weltatia.android.po.MyContactItem2;
import com.weltatia.android.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ContactDBAdapter {
	
	/****************************************
	 * Database related configuration
	 ****************************************/
	private static final String DB_NAME = "contact.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
	 * is opened.
	 */
	private static final int DB_VERSION = 2;
	
	/****************************************
	 * Class members
	 ****************************************/
	private Context context;
	/**
	 * Null until open() runs, so calling any table method before open() throws
	 * NullPointerException.
	 */
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	
	/****************************************
	 * Initialization
	 ****************************************/
	public ContactDBAdapter(Context context){
		this.context = context;
	}
	
	/**
	 * getWritableDatabase creates the file, or upgrades it through DatabaseHelper, before
	 * returning; it may throw if the database cannot be opened.
	 */
	public void open() throws SQLException{
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Closing the helper closes its database; the db field is not cleared, so open() must be
	 * called again before further use.
	 */
	public void close(){
		if(dbHelper != null){
			dbHelper.close();
		}
		dbHelper = null;
	}
	
	/****************************************
	 * Operation on contact list
	 ****************************************/
	public long insertContact(ContentValues values){
		// Returns the new row id, or -1 if the insert fails; "_id" is the nullColumnHack used when
		// values is empty.
		return db.insert("contact", "_id", values);
	}
	
	/**
	 * Runs all inserts in one transaction; if any call throws, setTransactionSuccessful is skipped
	 * and endTransaction rolls every row back. An insert that fails by returning -1 does not
	 * throw, so the other rows still commit.
	 */
	public void insertContacts(List<ContentValues> valuesList){
		db.beginTransaction();
		try{
			for(ContentValues values : valuesList){
				db.insert("contact", "_id", values);
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	
	public long insertCommonContact(ContentValues values){
		return db.insert("common_contact", "_id", values);
	}
	
	/**
	 * The int id is concatenated into the WHERE clause; the result is the number of rows deleted,
	 * 0 when the id does not exist.
	 */
	public int deleteContact(int contactId){
		return db.delete("contact", "_id="+contactId, null);
	}
	
	public int deleteCommonContact(int cid){
		return db.delete("common_contact", "_id="+cid, null);
	}
	
	/**
	 * A null WHERE clause deletes every row and returns how many were removed.
	 */
	public int clearContactTable(){
		return db.delete("contact", null, null);
	}
	
	public int clearCommonContactTable(){
		return db.delete("common_contact", null, null);
	}
	
	/**
	 * Returns the number of rows changed, 0 when no row has that _id.
	 */
	public int updateContact(int contactId, ContentValues values){
		return db.update("contact", values, "_id="+contactId, null);
	}
	
	public int updateCommonContact(int cid, ContentValues values){
		return db.update("common_contact", values, "_id="+cid, null);
	}

	/**
	 * Sorted by pinyin, then name, then number; an empty table gives an empty list.
	 */
	public ArrayList<MyContactItem2> getContacts(){
		Log.i("YouX.in Messenger:ContactDBAdapter", "get contacts from table:contact");
		Cursor cur = db.query("contact", null, null, null, null, null, "pinyin ASC, contact_name ASC, formatted_number ASC");
		ArrayList<MyContactItem2> list = new ArrayList<MyContactItem2>();
		if ((cur != null)){
		    if (cur.moveToFirst()){
			    do{
			    	int id = cur.getInt(cur.getColumnIndex("_id"));
			    	String formattedNumber = cur.getString(cur.getColumnIndex("formatted_number"));
			    	String contactName = cur.getString(cur.getColumnIndex("contact_name"));
			        list.add(new MyContactItem2(id,formattedNumber,contactName)); 
			    }while(cur.moveToNext());
		    }
		    cur.close();
		}
		return list;
	}
	
	public ArrayList<MyContactItem2> getContactByFormattedNumber(String fNumber){
		// String.valueOf turns a null argument into the text "null", so null matches only rows
		// whose number is literally that string.
		Cursor cur = db.query("contact", null, "formatted_number=?", new String[] { String.valueOf(fNumber) }, null, null, null);
		ArrayList<MyContactItem2> list = new ArrayList<MyContactItem2>();
		if ((cur != null)){
		    if (cur.moveToFirst()){
			    do{
			    	int id = cur.getInt(cur.getColumnIndex("_id"));
			    	String formattedNumber = cur.getString(cur.getColumnIndex("formatted_number"));
			    	String contactName = cur.getString(cur.getColumnIndex("contact_name"));
			        list.add(new MyContactItem2(id,formattedNumber,contactName)); 
			    }while(cur.moveToNext());
		    }
		    cur.close();
		}
		return list;
	}
	
	/**
	 * Wildcards are not added here, so callers pass patterns such as "%li%". Example: nameLike
	 * "%li%" with numberLike null gives the selection "contact_name LIKE ?" with one argument, and
	 * both null return an empty list without querying.
	 */
	public ArrayList<MyContactItem2> getContactByNameLikeOrNumberLike(String nameLike, String numberLike){
		ArrayList<MyContactItem2> list = new ArrayList<MyContactItem2>();
		if (nameLike == null && numberLike == null){
			return list;
		}
		StringBuilder sb = new StringBuilder();
		List<String> args = new ArrayList<String>();
		// With both patterns a row matches if either its name or its number matches.
		if (nameLike != null && numberLike != null){
			sb.append("contact_name");
			sb.append(" LIKE ");
			sb.append("?");
			args.add(nameLike);
			sb.append(" OR ");
			sb.append("formatted_number");
			sb.append(" LIKE ");
			sb.append("?");
			args.add(numberLike);
		}else{
			// At most one of these two branches runs, because the both-present case was handled
			// above, so no joining operator is needed.
			if (nameLike != null){
				sb.append("contact_name");
				sb.append(" LIKE ");
				sb.append("?");
				args.add(nameLike);
			}
			if (numberLike != null){
				sb.append("formatted_number");
				sb.append(" LIKE ");
				sb.append("?");
				args.add(numberLike);
			}
		}
		String selection = sb.toString();
		Cursor cur = db.query("contact", null, selection, args.toArray(new String[args.size()]), null, null, "pinyin ASC, contact_name ASC, formatted_number ASC");
		if ((cur != null)){
		    if (cur.moveToFirst()){
			    do{
			    	int id = cur.getInt(cur.getColumnIndex("_id"));
			    	String formattedNumber = cur.getString(cur.getColumnIndex("formatted_number"));
			    	String contactName = cur.getString(cur.getColumnIndex("contact_name"));
			        list.add(new MyContactItem2(id,formattedNumber,contactName)); 
			    }while(cur.moveToNext());
		    }
		    cur.close();
		}
		return list;
	}
	
	/**
	 * No sort order is given, so rows come back in whatever order SQLite returns them.
	 */
	public ArrayList<CommonContactItem> getCommonContacts(){
		ArrayList<CommonContactItem> cl = new ArrayList<CommonContactItem>();
		Cursor cur = db.query("common_contact", null, null, null, null, null, null);
		if (cur != null){
			if(cur.moveToFirst()){
				do{
					int id = cur.getInt(cur.getColumnIndex("_id"));
					String sid = cur.getString(cur.getColumnIndex("sid"));
					String username = cur.getString(cur.getColumnIndex("username"));
					String nickname = cur.getString(cur.getColumnIndex("nickname"));
					String contactName = cur.getString(cur.getColumnIndex("contact_name"));
					String number = cur.getString(cur.getColumnIndex("number"));
					String email = cur.getString(cur.getColumnIndex("email"));
					cl.add(new CommonContactItem(id,sid,username,nickname,contactName,number,email));
				}while(cur.moveToNext());
			}
			cur.close();
		}
		return cl;
	}
	
	public ArrayList<CommonContactItem> getCommonContactByNumber(String num){
		ArrayList<CommonContactItem> cl = new ArrayList<CommonContactItem>();
		// As in the number lookup above, a null argument becomes the text "null".
		Cursor cur = db.query("common_contact", null, "number=?", new String[] { String.valueOf(num) }, null, null, null);
		if (cur != null){
			if(cur.moveToFirst()){
				do{
					int id = cur.getInt(cur.getColumnIndex("_id"));
					String sid = cur.getString(cur.getColumnIndex("sid"));
					String username = cur.getString(cur.getColumnIndex("username"));
					String nickname = cur.getString(cur.getColumnIndex("nickname"));
					String contactName = cur.getString(cur.getColumnIndex("contact_name"));
					String number = cur.getString(cur.getColumnIndex("number"));
					String email = cur.getString(cur.getColumnIndex("email"));
					cl.add(new CommonContactItem(id,sid,username,nickname,contactName,number,email));
				}while(cur.moveToNext());
			}
			cur.close();
		}
		return cl;
	}
	
	/****************************************
	 * Database helper to manage the life
	 * cycle of contact database
	 ****************************************/
	private static class DatabaseHelper extends SQLiteOpenHelper{
		
		public DatabaseHelper(Context context){
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Runs only when contact.db does not yet exist and creates both tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS contact ("+
					"_id INTEGER PRIMARY KEY,"+
					"formatted_number TEXT,"+
					"contact_name TEXT,"+
					"pinyin TEXT);";
			db.execSQL(sql);
			sql = "CREATE TABLE IF NOT EXISTS common_contact ("+
					"_id INTEGER PRIMARY KEY,"+
					"sid TEXT,"+
					"username TEXT,"+
					"nickname TEXT,"+
					"contact_name TEXT,"+
					"number TEXT,"+
					"email TEXT);";
			db.execSQL(sql);
		}

		/**
		 * Repeats the CREATE IF NOT EXISTS statements, so an older database gains whichever table
		 * it lacks while existing tables keep their rows and columns unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String sql = "CREATE TABLE IF NOT EXISTS contact ("+
					"_id INTEGER PRIMARY KEY,"+
					"formatted_number TEXT,"+
					"contact_name TEXT,"+
					"pinyin TEXT);";
			db.execSQL(sql);
			sql = "CREATE TABLE IF NOT EXISTS common_contact ("+
					"_id INTEGER PRIMARY KEY,"+
					"sid TEXT,"+
					"username TEXT,"+
					"nickname TEXT,"+
					"contact_name TEXT,"+
					"number TEXT,"+
					"email TEXT);";
			db.execSQL(sql);
		}
		
	}

}
