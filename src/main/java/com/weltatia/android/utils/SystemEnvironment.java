/*
 * Holds the server base address and endpoint paths as static state, plus helpers for settings
 * stored in the "SYS_INFOS" shared preferences. Endpoint paths are filled when the class loads.
 * SERVER is filled lazily by getProperty, or directly by setProperty or setURL. getURL then joins
 * SERVER with the path for an index, and isInit reports whether SERVER has been set. getDocument
 * builds local folder paths under DOCUMENT_ROOT.
 */
package com.weltatia.android.utils;

import android.content.Context;

public class SystemEnvironment {
	
	/**
	 * These indexes select slots of URLS, except INDEX_SERVER, which refers to SERVER itself. Slot
	 * 0 of URLS is never filled.
	 */
	public static final int INDEX_SERVER = 0;
	public static final int INDEX_POST_URL = 1;
	public static final int INDEX_CHECK_USER_URL = 2;
	public static final int INDEX_GET_UPLOADURL_URL = 3;
	public static final int INDEX_CHECK_FRESH_NEWS_URL = 4;
	public static final int INDEX_GET_MESSAGE_URL = 5;
	public static final int INDEX_CHECK_MOBILEPHONES_URL = 6;
	public static final int INDEX_CHECKUPDATE_URL = 7;
	public static final int INDEX_FIND_FRIEND_URL = 8;
	public static final int INDEX_GET_CONFIG_URL = 9;
	public static final int INDEX_PLUGINS_URL = 10;
	public static final int INDEX_PLUGINS_ACTION = 11;
	public static final int SIGNUP_ACTION = 12;
	public static final int GET_OBJECTKEY_BY_MD5_URL = 13;
	public static final int DID_UPLOAD_ATTACHMENT_URL = 14;
	public static final int SIGNED_URL = 15;
	public static final int INDEX_UPLOAD_HEAD_URL = 16;
	public static final int INDEX_UPLOAD_NICKNAME_URL = 17;
	public static final int INDEX_GET_USER_INFO_URL = 18;
	public static final int INDEX_FIND_FRIEND_URL2 = 19;
	
	/**
	 * Twenty slots cover indexes 0 through 19.
	 */
	public static String[] URLS = new String[20];
	public static String SERVER = null;
	
	public static final String[] DOCUMENTS;
	public static final int DOCUMENT_INDEX_CAMERA = 0;
	public static final int DOCUMENT_INDEX_HEADPORTRAIT = 1;
	public static final int DOCUMENT_INDEX_THUMBNAILS = 2;
	
	public static final String YOUX_SINA_TWITTER_URL = "http://t.sina.com/example_account";
	
	public static final String DOCUMENT_ROOT = "/YouX.in";
	
	public static final String HELP_ONLINE_URL = "http://messenger.example/m/faq.htm";
	
	static {
		URLS[INDEX_POST_URL] = "/postmessage";
		URLS[INDEX_CHECK_USER_URL] = "/checkuser";
		URLS[INDEX_GET_UPLOADURL_URL] = "/uploadurl";
		URLS[INDEX_CHECK_FRESH_NEWS_URL] = "/checkfreshnews";
		URLS[INDEX_GET_MESSAGE_URL] = "/message";
		URLS[INDEX_CHECK_MOBILEPHONES_URL] = "/checkmobilephones";
		URLS[INDEX_CHECKUPDATE_URL] = "/checkversion";
		URLS[INDEX_FIND_FRIEND_URL] = "/checkcontacts";
		URLS[INDEX_FIND_FRIEND_URL2] = "/checkcontacts2";
		URLS[INDEX_GET_CONFIG_URL] = "/properties";
		URLS[INDEX_PLUGINS_URL] = "/getplugins";
		URLS[INDEX_PLUGINS_ACTION] = "/pluginaction";
		URLS[SIGNUP_ACTION] = "/signup";
		URLS[GET_OBJECTKEY_BY_MD5_URL] = "/getobjectkeybymd5";
		URLS[DID_UPLOAD_ATTACHMENT_URL] = "/diduploadaattachment";
		URLS[SIGNED_URL] = "/signedurl";
		URLS[INDEX_UPLOAD_HEAD_URL] = "/uploadheadportrait";
		URLS[INDEX_UPLOAD_NICKNAME_URL] = "/setnickname";
		
		URLS[INDEX_GET_USER_INFO_URL] = "/userinfo";
		
		DOCUMENTS = new String[3];
		DOCUMENTS[DOCUMENT_INDEX_CAMERA] = "/.camera";
		DOCUMENTS[DOCUMENT_INDEX_HEADPORTRAIT] = "/.headportrait";
		DOCUMENTS[DOCUMENT_INDEX_THUMBNAILS] = "/.thumbnails";
		
	}
	
	public static boolean isInit() {
		return SERVER != null;
	}
	
	/**
	 * For "SERVER", the first call loads the preference with the built-in default and caches it.
	 * Later calls return the cached value and ignore the stored one until setProperty or setURL
	 * changes it. Any other name is read fresh and is null when absent.
	 */
	public static String getProperty(Context context, String name) {
		String properties = null;
		if("SERVER".equals(name)) {
			if(SERVER == null) {
				SERVER = context.getSharedPreferences("SYS_INFOS", Context.MODE_PRIVATE).getString(name, "http://a.messenger.example");
			}
			properties = SERVER;
		} else {
			properties = context.getSharedPreferences("SYS_INFOS", Context.MODE_PRIVATE).getString(name, null);
		}
		return properties;
	}
	
	/**
	 * For "SERVER" the caller's default only matters on the first load. After that, the cached
	 * value wins.
	 */
	public static String getProperty(Context context, String name, String v) {
		String properties = null;
		if("SERVER".equals(name)) {
			if(SERVER == null) {
				SERVER = context.getSharedPreferences("SYS_INFOS", Context.MODE_PRIVATE).getString(name, v);
			}
			properties = SERVER;
		} else {
			properties = context.getSharedPreferences("SYS_INFOS", Context.MODE_PRIVATE).getString(name, v);
		}
		return properties;
	}
	
	public static void setProperty(Context context, String name, String v) {
		if("SERVER".equals(name)) {
			SERVER = v;
		}
		// Updates the cache and writes the value synchronously through commit.
		context.getSharedPreferences("SYS_INFOS", Context.MODE_PRIVATE).edit().putString(name, v).commit();
	}
	
	/**
	 * SERVER should be set first, because it is joined as is. With SERVER "S",
	 * getURL(INDEX_POST_URL) returns "S/postmessage".
	 */
	public static String getURL(int i)
	{
		if(i == INDEX_SERVER) {
			return SERVER;
		} else {
			return SERVER + URLS[i];
		}
	}
	
	/**
	 * Index 0 changes only the in-memory SERVER and writes nothing to preferences. Other values
	 * still get SERVER prefixed by getURL, so they should be paths.
	 */
	public static void setURL(int i, String v)
	{
		if(i == INDEX_SERVER) {
			SERVER = v;
		} else {
			URLS[i] = v;
		}
	}
	
	/**
	 * i must be 0 to 2. DOCUMENT_INDEX_THUMBNAILS gives DOCUMENT_ROOT followed by "/.thumbnails".
	 */
	public static String getDocument(int i) {
		return DOCUMENT_ROOT + DOCUMENTS[i];
	}

}
