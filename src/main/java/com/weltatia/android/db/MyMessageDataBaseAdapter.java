/*
 * Keeps the messenger's messages, a waiting list, downloaded files and a sid-to-value map in one
 * local SQLite file, and turns rows into item objects and back. The constructor only stores the
 * Context. open() builds a DatabaseHelper whose getWritableDatabase() call creates the schema on a
 * new file, or rebuilds it to the version-11 layout, before any other method runs. Every read
 * method walks a Cursor from its first row to its last, copies columns into MyMessageItem,
 * MyMessageItem3, MyDownloadItem or ContentValues objects, and closes the cursor. The
 * map_for_format upserts and the bulk message3 insert run inside transactions, so each batch is
 * stored whole or not at all.
 */
package com.weltatia.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weltatia.android.po.MyDownloadItem;
import com.weltatia.android.po.MyMessageItem;
import com.weltatia.android.po.MyMessageItem3;
import com.weltatia.android.service.UserService;
import com.weltatia.android.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the "mymessage.db" SQLite file. open() must be called before any query or write method,
 * because mSQLiteDatabase stays null until then. message3 is the store built by the version-11
 * layout; messages2 is still read and written by the older methods, so both layouts keep it;
 * waitinglist, downloads and map_for_format hold side data.
 */
public class MyMessageDataBaseAdapter {
	/**
	 * Replaced by each open() call and set to null by close(), which also closes the file through
	 * it.
	 */
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Handle used by every query and write method; it is taken from the helper in open().
	 */
	private SQLiteDatabase mSQLiteDatabase;
	/**
	 * Context kept from the constructor, so open() can build a helper later.
	 */
	private Context mContext;
	private static final String DB_NAME = "mymessage.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file: a lower stored version
	 * triggers onUpgrade, and upgreadeDatabase acts only when the new version is 11.
	 */
	private static final int DB_VERSION = 11;
	/** The table of the older methods: a fresh install creates it, and the upgrade keeps it. */
	private static final String MESSAGES2_CREATE = "CREATE TABLE IF NOT EXISTS messages2 (_id INTEGER PRIMARY KEY,"+
			"sid TEXT," +
			"sender TEXT," +
			"receiver TEXT," +
			"contactname TEXT," +
			"date LONG," +
			"subject TEXT," +
			"content TEXT," +
			"attachments TEXT," +
			"type INTEGER," +
			"isread INTEGER);";

	/**
	 * Dispatches on the target version alone, so an upgrade from any older version to 11 runs the
	 * same full rebuild; for any other target it does nothing.
	 */
	private static void upgreadeDatabase(SQLiteDatabase db, int oldVersion, int newVersion, String srcAddress) {
		if (newVersion == 11) {
			upgreadeDatabaseVx_11(db, srcAddress);
		}
	}
	
	/**
	 * Rebuilds an existing database into the version-11 layout. SQLiteOpenHelper runs this inside
	 * its upgrade transaction, so an uncaught exception here rolls back every step and leaves the
	 * stored version unchanged. The order matters: message3 must exist before rows are copied into
	 * it, and messages is dropped and messages2 emptied only after both copies have run.
	 */
	private static void upgreadeDatabaseVx_11(SQLiteDatabase db, String srcAddress) {
		// contacts has no place in the version-11 layout and is dropped with its rows.
		db.execSQL("DROP TABLE IF EXISTS contacts");

		// Same columns as onCreate builds, so upgraded and fresh files end up with the same
		// message3 table.
		db.execSQL("CREATE TABLE IF NOT EXISTS message3 (_id INTEGER PRIMARY KEY,"+
				"sid TEXT,"+
				"thread_id INTEGER,"+
				"address TEXT,"+
				"contactname TEXT,"+
				"date LONG,"+
				"subject TEXT,"+
				"content TEXT,"+
				"attachments TEXT,"+
				"read INTEGER,"+
				"type INTEGER);"
		);
		
		db.execSQL("CREATE TABLE IF NOT EXISTS map_for_format (_id INTEGER PRIMARY KEY," +
				"sid TEXT, value TEXT, type INTEGER);");
		
		// messages and messages2 are created if absent so that the queries below succeed on files
		// that never had them; messages is dropped and messages2 emptied at the end either way.
		db.execSQL("CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY,"+
				"sid TEXT," +
				"sender TEXT," +
				"receiver TEXT," +
				"contactname TEXT," +
				"date LONG," +
				"subject TEXT," +
				"content TEXT," +
				"attachments TEXT," +
				"isread INTEGER);");

		db.execSQL(MESSAGES2_CREATE);
		
		// Without a local number the direction of old rows cannot be decided, so nothing is
		// copied. The statements at the end still run and discard the old rows.
		if (srcAddress != null) {
			// All rows are first read into memory and only inserted after the cursor is closed, so
			// the reads and the inserts never overlap.
			Cursor cursor = db.query("messages", null, null, null, null, null, null);
			ArrayList<MyMessageItem> messageItemList = new ArrayList<MyMessageItem>();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						try	{
							MyMessageItem msgItem = new MyMessageItem();
							msgItem.setSid(cursor.getString(cursor.getColumnIndex("sid")));
							msgItem.setSender(cursor.getString(cursor.getColumnIndex("sender")));
							msgItem.setReceiver(cursor.getString(cursor.getColumnIndex("receiver")));
							msgItem.setContactName(cursor.getString(cursor.getColumnIndex("contactname")));
							msgItem.setDate(cursor.getLong(cursor.getColumnIndex("date")));
							msgItem.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
							msgItem.setContent(cursor.getString(cursor.getColumnIndex("content")));
							String attachmentsStr = cursor.getString(cursor.getColumnIndex("attachments"));
							JSONObject attachments;
							// A null or empty attachments text becomes
							// {"attachments":[],"numCount":0}, so every copied row gets a JSON
							// object for getContentValues to serialize.
							if(attachmentsStr != null && attachmentsStr.length() > 0) {
								attachments = new JSONObject(attachmentsStr);
							} else {
								attachments = new JSONObject();
								attachments.put("attachments", new JSONArray());
								attachments.put("numCount", 0);
							}
							msgItem.setAttachments(attachments);
							// The old isread flag counts as read only when it is exactly 1; any
							// other value copies as unread.
							msgItem.setRead(cursor.getInt(cursor.getColumnIndex("isread")) == 1);
							messageItemList.add(msgItem);
						} catch  (JSONException e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
			for (MyMessageItem item : messageItemList)  {
				int type;
				String address;
				// Direction is decided by comparing the sender with the local number. For example,
				// with local number "A", a row from "A" to "B" is stored with address "B" and type
				// 2, and a row from "B" to "A" with address "B" and type 1.
				if (item.getSender().equals(srcAddress)) {
					// sent by the local user
					address = item.getReceiver();
					type = 2;
				} else {
					// received from the contact
					address = item.getSender();
					type = 1;
				}
				// Every copied row gets thread_id 0, since the old tables hold no thread number.
				valuesList.add(getContentValues(
						item.getSid(), 
						0, 
						address, 
						item.getContactName(), 
						item.getDate(), 
						item.getSubject(), 
						item.getContent(), 
						item.getAttachments(), 
						item.isRead(), 
						type));
			}
			// Inserts go straight into message3 with no explicit transaction of their own; they
			// belong to the helper's upgrade transaction.
			for (ContentValues values : valuesList) {
				db.insert("message3", "_id", values);
			}
		}
		
		if (srcAddress != null) {
			// Same read and mapping as the pass over messages; these rows are inserted after it,
			// so they get higher _id values.
			Cursor cursor = db.query("messages2", null, null, null, null, null, null);
			ArrayList<MyMessageItem> messageItemList = new ArrayList<MyMessageItem>();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						try	{
							MyMessageItem msgItem = new MyMessageItem();
							msgItem.setSid(cursor.getString(cursor.getColumnIndex("sid")));
							msgItem.setSender(cursor.getString(cursor.getColumnIndex("sender")));
							msgItem.setReceiver(cursor.getString(cursor.getColumnIndex("receiver")));
							msgItem.setContactName(cursor.getString(cursor.getColumnIndex("contactname")));
							msgItem.setDate(cursor.getLong(cursor.getColumnIndex("date")));
							msgItem.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
							msgItem.setContent(cursor.getString(cursor.getColumnIndex("content")));
							String attachmentsStr = cursor.getString(cursor.getColumnIndex("attachments"));
							JSONObject attachments;
							if(attachmentsStr != null && attachmentsStr.length() > 0) {
								attachments = new JSONObject(attachmentsStr);
							} else {
								attachments = new JSONObject();
								attachments.put("attachments", new JSONArray());
								attachments.put("numCount", 0);
							}
							msgItem.setAttachments(attachments);
							msgItem.setRead(cursor.getInt(cursor.getColumnIndex("isread")) == 1);
							messageItemList.add(msgItem);
						} catch  (JSONException e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
			for (MyMessageItem item : messageItemList)  {
				int type;
				String address;
				if (item.getSender().equals(srcAddress)) {
					// sent by the local user
					address = item.getReceiver();
					type = 2;
				} else {
					// received from the contact
					address = item.getSender();
					type = 1;
				}
				valuesList.add(getContentValues(
						item.getSid(), 
						0, 
						address, 
						item.getContactName(), 
						item.getDate(), 
						item.getSubject(), 
						item.getContent(), 
						item.getAttachments(), 
						item.isRead(), 
						type));
			}
			for (ContentValues values : valuesList) {
				db.insert("message3", "_id", values);
			}
		}
		
		// Runs even when srcAddress is null, so the old rows are gone after this upgrade in every
		// case. messages2 itself stays for the older methods.
		db.execSQL("DROP TABLE IF EXISTS messages");
		// Empties messages2 but keeps its table, unlike the DROP of messages above.
		db.execSQL("DELETE FROM messages2");
	}
	
	/**
	 * Builds one message3 row. The attachments object is stored as its JSON text and must not be
	 * null, because toString() is called on it.
	 */
	private static ContentValues getContentValues(
			String sid, 
			int thread_id, 
			String address, 
			String contactname, 
			long date, 
			String subject, 
			String content, 
			JSONObject attachments, 
			boolean isRead, 
			int type) {
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		values.put("thread_id", thread_id);
		values.put("address", address);
		values.put("contactname", contactname);
		values.put("date", date);
		values.put("subject", subject);
		values.put("content", content);
		values.put("attachments", attachments.toString());
		// Stores the flag as 1 or 0, which is the encoding the message3 readers test with == 1.
		values.put("read", isRead == true ? 1: 0);
		values.put("type", type);
		
		return values;
	}

	/**
	 * Owns the schema: SQLiteOpenHelper calls onCreate for a new file and onUpgrade for an older
	 * one, both inside getWritableDatabase().
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Local phone number, read once when the helper is built; only the upgrade path uses it,
		 * to tell sent rows from received ones.
		 */
		private String srcAddress;
		
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			srcAddress = UserService.getMobilePhone(context);
		}

		/**
		 * Called only when the file does not exist yet. It creates the version-11 tables, and the
		 * messages2 table of the older methods, directly, so a fresh install never passes through
		 * upgreadeDatabase.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("YouX.in Messenger:MyMessageDataBaseAdapter", "create table...");
			// Creates only tables for a fresh file, where there are no old rows to copy, so no
			// message copying runs here.
			db.execSQL("CREATE TABLE IF NOT EXISTS message3 (_id INTEGER PRIMARY KEY,"+
					"sid TEXT,"+
					"thread_id INTEGER,"+
					"address TEXT,"+
					"contactname TEXT,"+
					"date LONG,"+
					"subject TEXT,"+
					"content TEXT,"+
					"attachments TEXT,"+
					"read INTEGER,"+
					"type INTEGER);"
			);
			// Unlike the other tables, waitinglist and downloads are made with plain CREATE TABLE;
			// onCreate runs only on a file that does not exist yet, so they are never already
			// there.
			db.execSQL("CREATE TABLE waitinglist (" +
					"_id INTEGER PRIMARY KEY," +
					"sid TEXT," +
					"sender TEXT," +
					"date LONG," +
					"status INTEGER" +
					");");
			db.execSQL("CREATE TABLE downloads (" +
					"_id INTEGER PRIMARY KEY, "+
					"messageId TEXT, "+
					"sender TEXT, "+
					"receiver TEXT, "+
					"name TEXT, "+
					"path TEXT, "+
					"size LONG, "+
					"date LONG, "+
					"thumbPath TEXT, "+
					"objectKey TEXT, "+
					"thumbKey TEXT" +
					");");
			db.execSQL("CREATE TABLE IF NOT EXISTS map_for_format (_id INTEGER PRIMARY KEY," +
					"sid TEXT, value TEXT, type INTEGER);");
			db.execSQL(MESSAGES2_CREATE);
		}

		/**
		 * Passes the number captured at construction, so the row direction during the copy follows
		 * the number known when open() was called.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("YouX.in Messenger:MyMessageDataBaseAdapter", "upgrade table...");
			MyMessageDataBaseAdapter.upgreadeDatabase(db, oldVersion, newVersion, srcAddress);
		}
	}

	/**
	 * Touches no file; the database is opened only by open().
	 */
	public MyMessageDataBaseAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Each call makes a new helper and handle, so a close() followed by open() works;
	 * getWritableDatabase() may create or upgrade the schema here and throws if the file cannot be
	 * opened.
	 */
	public void open() throws SQLException {
		mDatabaseHelper = new DatabaseHelper(mContext);
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
	}

	/**
	 * After this the handle in mSQLiteDatabase belongs to a closed helper, so open() must run
	 * again before any query or write.
	 */
	public void close() {
		if(mDatabaseHelper != null) {
			mDatabaseHelper.close();
		}
		mDatabaseHelper = null;
	}
	
	/**
	 * Adds a row to waitinglist; getWaitingList reads back its sid and sender columns, and
	 * removeFromWatingListById deletes it by sid.
	 */
	public void insertNewMessage(ContentValues values) {
		mSQLiteDatabase.insert("waitinglist", "_id", values);
	}
	
	/**
	 * Writes to the older messages2 table; rows inserted into message3 go through insertMessage3
	 * instead.
	 */
	public void insertMessage(ContentValues values) {
		mSQLiteDatabase.insert("messages2", "_id", values);
	}
	
	/**
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public long insertDownloadItem(ContentValues values) {
		return mSQLiteDatabase.insert("downloads", "_id", values);
	}
	
	/**
	 * Upserts a single row keyed by sid: it updates every row with that sid, and inserts only when
	 * none matched. The result is the count of updated rows, or the new row id after an insert, or
	 * -1 if that insert fails.
	 */
	public long updateMapForFormatValues(ContentValues values) {
		long ret = -1;
		mSQLiteDatabase.beginTransaction();
		try {
		ret = mSQLiteDatabase.update("map_for_format", values, "sid=?", new String[] { String.valueOf(values.getAsString("sid")) });
		// Zero updated rows means no row has this sid yet, so the values are inserted as a new
		// row.
		if (ret <= 0) {
			ret = mSQLiteDatabase.insert("map_for_format", "_id", values);
		}
		mSQLiteDatabase.setTransactionSuccessful();
		} finally {
			mSQLiteDatabase.endTransaction();
		}
		return ret;
	}
	
	/**
	 * Same update-then-insert step for each entry, all in one transaction, so the whole batch is
	 * stored together. The return value comes from the last entry only, and is -1 for an empty
	 * list.
	 */
	public long updateMapForFormatValues(ArrayList<ContentValues> values) {
		long ret = -1;
		mSQLiteDatabase.beginTransaction();
		try {
			for (ContentValues value : values) {
				ret = mSQLiteDatabase.update("map_for_format", value, "sid=?", new String[] { String.valueOf(value.getAsString("sid")) });
				if (ret <= 0) {
					ret = mSQLiteDatabase.insert("map_for_format", "_id", value);
				}
			}
			mSQLiteDatabase.setTransactionSuccessful();
		} finally {
			mSQLiteDatabase.endTransaction();
		}
		return ret;
	}
	
	/**
	 * Deletes the one messages2 row whose _id matches the item's id.
	 */
	public void deleteMessage(MyMessageItem item) {
		mSQLiteDatabase.delete("messages2", "_id = "+item.get_id(), null);
	}
	
	public void deleteMessage(long _id) {
		mSQLiteDatabase.delete("messages2", "_id = "+_id, null);
	}
	
	/**
	 * Matches only rows where both receiver and sender equal the given value, which are the
	 * messages a number sent to itself.
	 */
	public void deleteMyMessage(String sid) {
		mSQLiteDatabase.delete("messages2", "receiver = ? and sender = ?", new String[] { String.valueOf(sid), String.valueOf(sid) });
	}
	
	/**
	 * Removes every messages2 row in which the contact is either the receiver or the sender, the
	 * whole conversation with that number.
	 */
	public void deleteMessageGroup(String contact) {
		mSQLiteDatabase.delete("messages2", "receiver = ? or sender = ?", new String[] { String.valueOf(contact), String.valueOf(contact) });
	}
	
	public void deleteDownload(int id) {
		mSQLiteDatabase.delete("downloads", "_id = "+id, null);
	}
	
	/**
	 * Deletes every row of downloads and keeps the table.
	 */
	public void clearDownload() {
		mSQLiteDatabase.delete("downloads", null, null);
	}
	
	public void clearMessage() {
		mSQLiteDatabase.delete("messages2", null, null);
	}
	
	public void clearMapForFormat() {
		mSQLiteDatabase.delete("map_for_format", null, null);
	}
	
	public void updateMessage(long id, ContentValues values) {
		mSQLiteDatabase.update("messages2", values, "sid = "+id, null);
	}
	
	/**
	 * Updates by primary key, so at most one messages2 row changes.
	 */
	public void updateMessageById(long _id, ContentValues values) {
		mSQLiteDatabase.update("messages2", values, "_id = "+_id, null);
	}
	
	/**
	 * Returns every messages2 row with this sid, newest first, as a list that is empty when none
	 * match.
	 */
	public ArrayList<MyMessageItem> getMessageBySid(String sid) {
		Cursor mCursor = mSQLiteDatabase.query("messages2", null, "sid = ?", new String[] { String.valueOf(sid) }, null, null, "date DESC");
		MyMessageItem message;
		ArrayList<MyMessageItem> messages = new ArrayList<MyMessageItem>();
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					message = new MyMessageItem();
					message.set_id(mCursor.getLong(mCursor.getColumnIndex("_id")));
					message.setSid(mCursor.getString(mCursor.getColumnIndex("sid")));
					message.setSender(mCursor.getString(mCursor.getColumnIndex("sender")));
					message.setReceiver(mCursor.getString(mCursor.getColumnIndex("receiver")));
					message.setContactName(mCursor.getString(mCursor.getColumnIndex("contactname")));
					message.setDate(mCursor.getLong(mCursor.getColumnIndex("date")));
					message.setSubject(mCursor.getString(mCursor.getColumnIndex("subject")));
					message.setContent(mCursor.getString(mCursor.getColumnIndex("content")));
					message.setType(mCursor.getInt(mCursor.getColumnIndex("type")));
					String attachments = mCursor.getString(mCursor.getColumnIndex("attachments"));
					// Empty or unparsable attachments text leaves the item's attachments unset,
					// and the row is still returned.
					if (attachments != null && attachments.length() > 0) {
						try {
							message.setAttachments(new JSONObject(attachments));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// isread is read as true only when it equals 1.
					message.setRead(mCursor.getInt(mCursor.getColumnIndex("isread")) == 1);
					messages.add(message);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return messages;
	}
	
	/**
	 * Returns the messages2 row with this _id, or null when there is none. Reading an unread
	 * message also marks it read in the table, so a second call returns it as read.
	 */
	public MyMessageItem getMessageById(long id) {
		MyMessageItem message;
		Cursor mCursor = mSQLiteDatabase.query("messages2",
				null,
				"_id = "+id,
				null, null, null, null, null);
		if (mCursor != null && mCursor.moveToFirst()) {
			message = new MyMessageItem();
			message.set_id(mCursor.getLong(mCursor.getColumnIndex("_id")));
			message.setSid(mCursor.getString(mCursor.getColumnIndex("sid")));
			message.setSender(mCursor.getString(mCursor.getColumnIndex("sender")));
			message.setReceiver(mCursor.getString(mCursor.getColumnIndex("receiver")));
			message.setContactName(mCursor.getString(mCursor.getColumnIndex("contactname")));
			message.setDate(mCursor.getLong(mCursor.getColumnIndex("date")));
			message.setSubject(mCursor.getString(mCursor.getColumnIndex("subject")));
			message.setContent(mCursor.getString(mCursor.getColumnIndex("content")));
			message.setType(mCursor.getInt(mCursor.getColumnIndex("type")));
			String attachments = mCursor.getString(mCursor.getColumnIndex("attachments"));
			if (attachments != null && attachments.length() > 0) {
				try {
					message.setAttachments(new JSONObject(attachments));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			message.setRead(mCursor.getInt(mCursor.getColumnIndex("isread")) == 1);
			mCursor.close();
			// The write-back happens after the cursor is closed and only for unread rows, so
			// already-read messages cost no update.
			if(!message.isRead()) {
				message.setRead(true);
				ContentValues values = MyMessage2.toContentValues(message);
				mSQLiteDatabase.update("messages2", values, "_id = "+id, null);
			}
		} else {
			mCursor.close();
			message = null;
		}
		return message;
	}
	
	/**
	 * Reads all of messages2, newest first.
	 */
	public ArrayList<MyMessageItem> getMyMessages() {
		Cursor mCursor = mSQLiteDatabase.query("messages2",
				null, 
				null, 
				null, null, null, "date DESC");
		ArrayList<MyMessageItem> messages = new ArrayList<MyMessageItem>();
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					MyMessageItem message = new MyMessageItem();
					message.set_id(mCursor.getLong(mCursor.getColumnIndex("_id")));
					message.setSid(mCursor.getString(mCursor.getColumnIndex("sid")));
					message.setSender(mCursor.getString(mCursor.getColumnIndex("sender")));
					message.setReceiver(mCursor.getString(mCursor.getColumnIndex("receiver")));
					message.setContactName(mCursor.getString(mCursor.getColumnIndex("contactname")));
					message.setDate(mCursor.getLong(mCursor.getColumnIndex("date")));
					message.setSubject(mCursor.getString(mCursor.getColumnIndex("subject")));
					message.setContent(mCursor.getString(mCursor.getColumnIndex("content")));
					message.setType(mCursor.getInt(mCursor.getColumnIndex("type")));
					String attachments = mCursor.getString(mCursor.getColumnIndex("attachments"));
					if (attachments != null && attachments.length() > 0) {
						try {
							message.setAttachments(new JSONObject(attachments));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					message.setRead(mCursor.getInt(mCursor.getColumnIndex("isread")) == 1);
					messages.add(message);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return messages;
	}
	
	/**
	 * Builds the whole conversation with one number, oldest first.
	 */
	public ArrayList<MyMessageItem> getMyMessages(String phoneNumber) {
		String where = "receiver = ?";
		// For a number other than the local one this selects rows where the number is the receiver
		// or the sender; for the local number both must match, so only messages to itself are
		// returned.
		if(!phoneNumber.equals(UserService.getMobilePhone())) {
			where += " or sender = ?";
		} else {
			where += " and sender = ?";
		}
		Log.i("YouX.in Messenger:MyMessageDataBaseAdapter", where);
		Cursor mCursor = mSQLiteDatabase.query("messages2",
				null, 
				where,
				new String[] { phoneNumber, phoneNumber }, null, null, "date ASC");
		ArrayList<MyMessageItem> messages = new ArrayList<MyMessageItem>();
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					MyMessageItem message = new MyMessageItem();
					message.set_id(mCursor.getLong(mCursor.getColumnIndex("_id")));
					message.setSid(mCursor.getString(mCursor.getColumnIndex("sid")));
					message.setSender(mCursor.getString(mCursor.getColumnIndex("sender")));
					message.setReceiver(mCursor.getString(mCursor.getColumnIndex("receiver")));
					message.setContactName(mCursor.getString(mCursor.getColumnIndex("contactname")));
					message.setDate(mCursor.getLong(mCursor.getColumnIndex("date")));
					message.setSubject(mCursor.getString(mCursor.getColumnIndex("subject")));
					message.setContent(mCursor.getString(mCursor.getColumnIndex("content")));
					message.setType(mCursor.getInt(mCursor.getColumnIndex("type")));
					String attachments = mCursor.getString(mCursor.getColumnIndex("attachments"));
					if (attachments != null && attachments.length() > 0) {
						try {
							message.setAttachments(new JSONObject(attachments));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					message.setRead(mCursor.getInt(mCursor.getColumnIndex("isread")) == 1);
					messages.add(message);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
			return messages;
	}
	
	/**
	 * Same selection as the one-argument version, but the caller gives the sort direction,
	 * appended after "date ", such as "ASC" or "DESC".
	 */
	public ArrayList<MyMessageItem> getMyMessages(String phoneNumber, String order) {
		String where = "receiver = ?";
		if (!phoneNumber.equals(UserService.getMobilePhone())) {
			where += " or sender = ?";
		} else {
			where += " and sender = ?";
		}
		Log.i("YouX.in Messenger:MyMessageDataBaseAdapter", where);
		Cursor mCursor = mSQLiteDatabase.query("messages2",
				null, 
				where,
				new String[] { phoneNumber, phoneNumber }, null, null, "date " + order);
		ArrayList<MyMessageItem> messages = new ArrayList<MyMessageItem>();
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					MyMessageItem message = new MyMessageItem();
					message.set_id(mCursor.getLong(mCursor.getColumnIndex("_id")));
					message.setSid(mCursor.getString(mCursor.getColumnIndex("sid")));
					message.setSender(mCursor.getString(mCursor.getColumnIndex("sender")));
					message.setReceiver(mCursor.getString(mCursor.getColumnIndex("receiver")));
					message.setContactName(mCursor.getString(mCursor.getColumnIndex("contactname")));
					message.setDate(mCursor.getLong(mCursor.getColumnIndex("date")));
					message.setSubject(mCursor.getString(mCursor.getColumnIndex("subject")));
					message.setContent(mCursor.getString(mCursor.getColumnIndex("content")));
					message.setType(mCursor.getInt(mCursor.getColumnIndex("type")));
					String attachments = mCursor.getString(mCursor.getColumnIndex("attachments"));
					if (attachments != null && attachments.length() > 0){
						try {
							message.setAttachments(new JSONObject(attachments));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					message.setRead(mCursor.getInt(mCursor.getColumnIndex("isread")) == 1);
					messages.add(message);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return messages;
	}
	
	/**
	 * Returns each waiting row as a ContentValues with two keys, newest first: the sid column
	 * under "uuid" and the sender column under "sender".
	 */
	public ArrayList<ContentValues> getWaitingList() {
		Cursor mCursor = mSQLiteDatabase.query("waitinglist",
				null, 
				null, 
				null, null, null, "date DESC");
		ArrayList<ContentValues> messages = new ArrayList<ContentValues>();
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					ContentValues values = new ContentValues();
					values.put("uuid", mCursor.getString(mCursor.getColumnIndex("sid")));
					values.put("sender", mCursor.getString(mCursor.getColumnIndex("sender")));
					messages.add(values);
					
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return messages;
	}
	
	/**
	 * Reads all of downloads, newest first.
	 */
	public ArrayList<MyDownloadItem> getDownloadItems() {
		Cursor mCursor = mSQLiteDatabase.query("downloads",
				null, 
				null, 
				null, null, null, "date DESC");
		ArrayList<MyDownloadItem> items = new ArrayList<MyDownloadItem>();
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					MyDownloadItem item = new MyDownloadItem();
					// If copying a column throws, the item is still added with the fields set
					// before the failure.
					try {
						item.set_id(mCursor.getInt(mCursor.getColumnIndex("_id")));
						item.setDate(mCursor.getLong(mCursor.getColumnIndex("date")));
						item.setMessageId(mCursor.getString(mCursor.getColumnIndex("messageId")));
						item.setName(mCursor.getString(mCursor.getColumnIndex("name")));
						item.setPath(mCursor.getString(mCursor.getColumnIndex("path")));
						item.setSize(mCursor.getLong(mCursor.getColumnIndex("size")));
						item.setSender(mCursor.getString(mCursor.getColumnIndex("sender")));
						item.setReceiver(mCursor.getString(mCursor.getColumnIndex("receiver")));
						item.setThumbPath(mCursor.getString(mCursor.getColumnIndex("thumbPath")));
						item.setObjectKey(mCursor.getString(mCursor.getColumnIndex("objectKey")));
						item.setThumbKey(mCursor.getString(mCursor.getColumnIndex("thumbKey")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					items.add(item);
					
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return items;
	}
	
	/**
	 * Deletes every waiting row with this sid and logs how many were removed; zero when none
	 * matched.
	 */
	public void removeFromWatingListById(String messageId) {
		int count = mSQLiteDatabase.delete("waitinglist", "sid = ?", new String[] { String.valueOf(messageId) });
		Log.i("YouX.in Messenger:MyMessageDataBaseAdapter", "delete Rows "+count);
	}
	
	/**
	 * Reverse lookup on map_for_format: returns the sid of every row whose value equals the
	 * argument, in no set order.
	 */
	public ArrayList<String> getNumbersByMapForFormatValue(String value) {
		Cursor mCursor = mSQLiteDatabase.query("map_for_format",
				null, 
				"value=?", 
				new String[] { String.valueOf(value) }, null, null, null);
		ArrayList<String> numbers = new ArrayList<String>();
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					try {
					String number = mCursor.getString(mCursor.getColumnIndex("sid"));
					numbers.add(number);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return numbers;
	}
	
	// add for message3
	public long insertMessage3(ContentValues values) {
		return mSQLiteDatabase.insert("message3", "_id", values);
	}
	
	/**
	 * Inserts all rows in one transaction and returns their new row ids in input order. On the
	 * first failed insert it returns null; because setTransactionSuccessful() is then never
	 * reached, endTransaction() rolls back the rows already inserted.
	 */
	public ArrayList<Long> insertMessage3s(ArrayList<ContentValues> bulkValues) {
		mSQLiteDatabase.beginTransaction();
		ArrayList<Long> ret = new ArrayList<Long>();
		try {
			for (ContentValues value : bulkValues) {
				long result = mSQLiteDatabase.insert("message3", "_id", value);
				if (result < 0) {
					return null;
				}
				ret.add(result);
			}
			mSQLiteDatabase.setTransactionSuccessful();
		} finally {
			mSQLiteDatabase.endTransaction();
		}
		return ret;
	}
	
	/**
	 * The id is concatenated into the clause and the method returns the number of rows changed.
	 */
	public int updateMessage3(int _id, ContentValues values) {
		return mSQLiteDatabase.update("message3", values, "_id="+_id, null);
	}
	
	public int deleteMessage3(int _id) {
		return mSQLiteDatabase.delete("message3", "_id="+_id, null);
	}
	
	/**
	 * Removes every message3 row in the given thread and returns how many were deleted.
	 */
	public int deleteMessage3ByThreadId(int thread_id) {
		return mSQLiteDatabase.delete("message3", "thread_id="+thread_id, null);
	}
	
	/**
	 * The selection is passed as is with no bound arguments, so its values must already be written
	 * into the text; a null selection deletes every row.
	 */
	public int deleteMessage3BySelection(String selection) {
		return mSQLiteDatabase.delete("message3", selection, null);
	}
	
	/**
	 * Deletes all message3 rows and returns how many there were.
	 */
	public int clearMessage3Table() {
		return mSQLiteDatabase.delete("message3", null, null);
	}
	
	/**
	 * Returns the message3 rows of one type, sorted by the raw ORDER BY text given, or in no set
	 * order when it is null.
	 */
	public ArrayList<MyMessageItem3> getMessage3sByTypeAndOrder(int type, String order) {
		Cursor cursor = mSQLiteDatabase.query("message3", null, "type="+type, null, null, null, order);
		ArrayList<MyMessageItem3> messageItems = new ArrayList<MyMessageItem3>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int _id = cursor.getInt(cursor.getColumnIndex("_id"));
					String sid = cursor.getString(cursor.getColumnIndex("sid"));
					int thread_id = cursor.getInt(cursor.getColumnIndex("thread_id"));
					String address = cursor.getString(cursor.getColumnIndex("address"));
					String contactname = cursor.getString(cursor.getColumnIndex("contactname"));
					long date = cursor.getLong(cursor.getColumnIndex("date"));
					String subject = cursor.getString(cursor.getColumnIndex("subject"));
					String content = cursor.getString(cursor.getColumnIndex("content"));
					// The attachments column must hold valid JSON for a row to be returned.
					JSONObject attachments = null;
					try {
						attachments = new JSONObject(cursor.getString(cursor.getColumnIndex("attachments")));
					} catch (JSONException e) {
						e.printStackTrace();
						// A continue inside a do-while jumps to the moveToNext() test, so a row
						// whose attachments fail to parse is skipped and the loop goes on with the
						// next one.
						continue;
					}
					boolean read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
					int type1 = cursor.getInt(cursor.getColumnIndex("type"));
					
					MyMessageItem3 item = new MyMessageItem3(_id, sid, thread_id, address, contactname, date, subject, content, attachments, read, type1);
					messageItems.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return messageItems;
	}
	
	/**
	 * Raw WHERE text with no bound arguments and no ordering; a null selection returns every row.
	 */
	public ArrayList<MyMessageItem3> getMessage3sBySelection(String selection) {
		Cursor cursor = mSQLiteDatabase.query("message3", null, selection, null, null, null, null);
		ArrayList<MyMessageItem3> messageItems = new ArrayList<MyMessageItem3>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int _id = cursor.getInt(cursor.getColumnIndex("_id"));
					String sid = cursor.getString(cursor.getColumnIndex("sid"));
					int thread_id = cursor.getInt(cursor.getColumnIndex("thread_id"));
					String address = cursor.getString(cursor.getColumnIndex("address"));
					String contactname = cursor.getString(cursor.getColumnIndex("contactname"));
					long date = cursor.getLong(cursor.getColumnIndex("date"));
					String subject = cursor.getString(cursor.getColumnIndex("subject"));
					String content = cursor.getString(cursor.getColumnIndex("content"));
					JSONObject attachments = null;
					try {
						attachments = new JSONObject(cursor.getString(cursor.getColumnIndex("attachments")));
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					boolean read = cursor.getInt(cursor.getColumnIndex("read"))==1?true:false;
					int type1 = cursor.getInt(cursor.getColumnIndex("type"));
					
					MyMessageItem3 item = new MyMessageItem3(_id, sid, thread_id, address, contactname, date, subject, content, attachments, read, type1);
					messageItems.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return messageItems;
	}
	
	/**
	 * Combines a raw selection with a raw ORDER BY text; null for either drops that clause.
	 */
	public ArrayList<MyMessageItem3> getMessage3sBySelectionAndOrder(String selection, String order) {
		Cursor cursor = mSQLiteDatabase.query("message3", null, selection, null, null, null, order);
		ArrayList<MyMessageItem3> messageItems = new ArrayList<MyMessageItem3>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int _id = cursor.getInt(cursor.getColumnIndex("_id"));
					String sid = cursor.getString(cursor.getColumnIndex("sid"));
					int thread_id = cursor.getInt(cursor.getColumnIndex("thread_id"));
					String address = cursor.getString(cursor.getColumnIndex("address"));
					String contactname = cursor.getString(cursor.getColumnIndex("contactname"));
					long date = cursor.getLong(cursor.getColumnIndex("date"));
					String subject = cursor.getString(cursor.getColumnIndex("subject"));
					String content = cursor.getString(cursor.getColumnIndex("content"));
					JSONObject attachments = null;
					try {
						attachments = new JSONObject(cursor.getString(cursor.getColumnIndex("attachments")));
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					boolean read = cursor.getInt(cursor.getColumnIndex("read"))==1?true:false;
					int type1 = cursor.getInt(cursor.getColumnIndex("type"));
					
					MyMessageItem3 item = new MyMessageItem3(_id, sid, thread_id, address, contactname, date, subject, content, attachments, read, type1);
					messageItems.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return messageItems;
	}
	
	/**
	 * Reads every message3 row in the given order, skipping those whose attachments fail to parse
	 * in the same way as the other readers.
	 */
	public ArrayList<MyMessageItem3> getMessage3sByOrder(String order) {
		Cursor cursor = mSQLiteDatabase.query("message3", null, null, null, null, null, order);
		ArrayList<MyMessageItem3> messageItems = new ArrayList<MyMessageItem3>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int _id = cursor.getInt(cursor.getColumnIndex("_id"));
					String sid = cursor.getString(cursor.getColumnIndex("sid"));
					int thread_id = cursor.getInt(cursor.getColumnIndex("thread_id"));
					String address = cursor.getString(cursor.getColumnIndex("address"));
					String contactname = cursor.getString(cursor.getColumnIndex("contactname"));
					long date = cursor.getLong(cursor.getColumnIndex("date"));
					String subject = cursor.getString(cursor.getColumnIndex("subject"));
					String content = cursor.getString(cursor.getColumnIndex("content"));
					JSONObject attachments = null;
					try {
						attachments = new JSONObject(cursor.getString(cursor.getColumnIndex("attachments")));
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					boolean read = cursor.getInt(cursor.getColumnIndex("read"))==1?true:false;
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					
					MyMessageItem3 item = new MyMessageItem3(_id, sid, thread_id, address, contactname, date, subject, content, attachments, read, type);
					messageItems.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return messageItems;
	}
}
