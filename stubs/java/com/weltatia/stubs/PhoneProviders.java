/*
 * Serves the contacts, SMS and media URIs from SQLite, reading joined views and writing base
 * tables picked by the URI match.
 */
package com.weltatia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's own content providers, which Robolectric does not have: the legacy
 * contacts provider ("contacts": people, phones, groups, groupmembership), the SMS store ("sms":
 * sms, sms/inbox, sms/sent) and MediaStore ("media": external images, audio and video), each
 * over an in-memory SQLite database with the columns the app reads and writes. Queries read
 * phones and groupmembership as the legacy provider showed them, joined with the person's and
 * the group's name. The start and the tests call register() inside Robolectric; every
 * registration starts empty.
 */
public class PhoneProviders extends ContentProvider {

	private static final int PEOPLE = 0;
	private static final int PHONES = 1;
	private static final int GROUPS = 2;
	private static final int GROUPMEMBERSHIP = 3;
	private static final int SMS = 4;
	private static final int SMS_INBOX = 5;
	private static final int SMS_SENT = 6;
	private static final int IMAGES = 7;
	private static final int IMAGE_ID = 8;
	private static final int AUDIO = 9;
	private static final int VIDEO = 10;

	/** The table each match writes to; an image's own URI is only read. */
	private static final String[] TABLES = {"people", "phones", "contact_groups", "groupmembership",
			"sms", "sms", "sms", "images", null, "audio", "video"};
	/** The table or view each match reads from. */
	private static final String[] VIEWS = {"people", "phones_view", "contact_groups", "groupmembership_view",
			"sms", "sms", "sms", "images", "images", "audio", "video"};

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("contacts", "people", PEOPLE);
		MATCHER.addURI("contacts", "phones", PHONES);
		MATCHER.addURI("contacts", "groups", GROUPS);
		MATCHER.addURI("contacts", "groupmembership", GROUPMEMBERSHIP);
		MATCHER.addURI("sms", null, SMS);
		MATCHER.addURI("sms", "inbox", SMS_INBOX);
		MATCHER.addURI("sms", "sent", SMS_SENT);
		MATCHER.addURI("media", "external/images/media", IMAGES);
		MATCHER.addURI("media", "external/images/media/#", IMAGE_ID);
		MATCHER.addURI("media", "external/audio/media", AUDIO);
		MATCHER.addURI("media", "external/video/media", VIDEO);
	}

	private static final String[] SCHEMA = {
		"CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
		"CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, type INTEGER, number TEXT)",
		"CREATE VIEW phones_view AS SELECT phones._id AS _id, person, type, number, name, name AS display_name"
				+ " FROM phones LEFT JOIN people ON people._id = phones.person",
		"CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, system_id TEXT)",
		"CREATE TABLE groupmembership (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, group_id INTEGER)",
		"CREATE VIEW groupmembership_view AS SELECT groupmembership._id AS _id, person, group_id, name"
				+ " FROM groupmembership LEFT JOIN contact_groups ON contact_groups._id = groupmembership.group_id",
		"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER, read INTEGER DEFAULT 0,"
				+ " status INTEGER DEFAULT -1, type INTEGER, body TEXT, protocol INTEGER)",
		"CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _display_name TEXT, _data TEXT, bucket_display_name TEXT)",
		"CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _display_name TEXT, _data TEXT)",
		"CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _display_name TEXT, _data TEXT)"
	};

	private SQLiteDatabase db;

	/**
	 * Registers one instance for each authority the app uses, each with an empty database.
	 */
	public static void register() {
		Robolectric.setupContentProvider(PhoneProviders.class, "contacts");
		Robolectric.setupContentProvider(PhoneProviders.class, "sms");
		Robolectric.setupContentProvider(PhoneProviders.class, "media");
	}

	@Override
	public boolean onCreate() {
		// The database lives in memory only, unlike the phone's providers, which keep their data
		// on disk.
		db = SQLiteDatabase.create(null);
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
		return true;
	}

	/**
	 * MediaStore.scanFile (the platform calls it for a camera's file:// output) gives the file's
	 * Uri back.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		// Any method name and extras give this same answer, whereas the platform MediaStore
		// provider acts by method name.
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		if (match == IMAGE_ID) {
			// The caller's selection is dropped here, whereas the platform media provider keeps it
			// and adds the id condition.
			selection = "_id = ?";
			selectionArgs = new String[]{uri.getLastPathSegment()};
		}
		return db.query(VIEWS[match], projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * A row inserted into sms/inbox or sms/sent gets that box's type (1 or 2).
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if (match == SMS_INBOX || match == SMS_SENT) {
			values = new ContentValues(values);
			values.put("type", match == SMS_INBOX ? 1 : 2);
		}
		long id = db.insert(TABLES[match], null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update(TABLES[MATCHER.match(uri)], values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(TABLES[MATCHER.match(uri)], selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Always null, where the platform providers return a MIME type for their URIs.
		return null;
	}
}
