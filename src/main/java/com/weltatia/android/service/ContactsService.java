/*
 * Finds which phone contacts are registered users and fetches their head portraits, using
 * background threads and static state shared by all instances. findFriendAsyn and
 * findFriendMD5Asyn write contact data to a temp file, get an access key from SystemService, and
 * post the file with uploadContacts; the comma-separated reply becomes the list passed to
 * IFindFriend. Two static wait lists feed worker threads started by checkNameByNumber and
 * getHeadPortraitByNumber, which take items from the head about once a second until the list is
 * empty. Each list has a volatile code field that code polls until it reads NONE before touching
 * the list.
 */
package com.weltatia.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Contacts.Phones;

import com.weltatia.android.utils.ContactsUtils;
import com.weltatia.android.utils.Log;
import com.weltatia.android.utils.PhoneNumberFormater;
import com.weltatia.android.utils.SystemEnvironment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ContactsService {
	// Codes of the operation currently running on a wait list; NONE means the list is free.
	private static final int LIST_OPT_CODE_NONE = 0;
	private static final int LIST_OPT_CODE_ADD = 1;
	private static final int LIST_OPT_CODE_REMOVE = 2;
	private static final int LIST_OPT_CODE_GET = 3;
	private static final int LIST_OPT_CODE_SIZE = 4;
	/**
	 * True while a find run is active and shared by both find methods; a call made while it is set
	 * only calls complete.
	 */
	private static boolean isFinding = false;
	/**
	 * True from the start of the name worker until that worker sees an empty list;
	 * checkNameByNumber does nothing while it is set.
	 */
	private static volatile boolean isChecking = false;
	/**
	 * Plays the same role for the head-portrait worker and getHeadPortraitByNumber.
	 */
	private static volatile boolean isGettingHeadPortrait = false;
	/**
	 * Numbers are appended at the tail; the worker reads and removes index 0.
	 */
	private static List<String> waitForCheckNameList = Collections.synchronizedList(new ArrayList<String>());
	private static List<String> waitForGetHeadPortrait = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds the LIST_OPT code of the step using waitForCheckNameList. Code sleeps in 1-second
	 * steps until it reads NONE, sets its own code, and resets it to NONE when done.
	 */
	private static volatile int waitForCheckLock = LIST_OPT_CODE_NONE;
	private static volatile int waitForGetHeadPortraitLock = LIST_OPT_CODE_NONE;
	
	public static boolean isFindingFriends() {
		return isFinding;
	}
	
	public static boolean isCheckingNameByNumber () {
		return isChecking;
	}
	
	public static boolean isGettingHeadPortrait() {
		return isGettingHeadPortrait;
	}

	/**
	 * Returns at once; the new thread appends only after the list's code reads NONE. If the worker
	 * has already stopped on an empty list, the number stays queued until checkNameByNumber is
	 * called again.
	 */
	public void addNumberToWaitForCheckNameList (final String number) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (waitForCheckLock != LIST_OPT_CODE_NONE) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.printStackTrace(e);
					}
				}
				waitForCheckLock = LIST_OPT_CODE_ADD;
				waitForCheckNameList.add(number);
				waitForCheckLock = LIST_OPT_CODE_NONE;
			}
		}).start();
	}
	
	/**
	 * Same polling add as for the name list, but for the head-portrait list.
	 */
	public void addNumberToWaitForGetHeadPortrait (final String number) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (waitForGetHeadPortraitLock != LIST_OPT_CODE_NONE) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.printStackTrace(e);
					}
				}
				waitForGetHeadPortraitLock = LIST_OPT_CODE_ADD;
				waitForGetHeadPortrait.add(number);
				waitForGetHeadPortraitLock = LIST_OPT_CODE_NONE;
			}
		}).start();
	}
	
	/**
	 * Starts a worker only if none is running. Each pass claims the list and stops if it is empty;
	 * otherwise it passes index 0 to ContactsUtils.getDisplayNameByNumber, removes it, releases
	 * the list and sleeps 1 s. So n queued numbers take at least n seconds.
	 */
	public void checkNameByNumber (final Context context) {
		if (!isChecking) {
			isChecking = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.i("YouX.in Messenger:ContactsService", "isChecking:"+isChecking);
					while (true) {
						if (waitForCheckLock == LIST_OPT_CODE_NONE) {
							waitForCheckLock = LIST_OPT_CODE_SIZE;
							int size = waitForCheckNameList.size();
							Log.i("YouX.in Messenger:ContactsService", "wait list size:"+size);
							// isChecking is cleared before the code is released, so the next call
							// can start a fresh worker.
							if (size == 0) {
								isChecking = false;
								waitForCheckLock = LIST_OPT_CODE_NONE;
								break;
							}
							waitForCheckLock = LIST_OPT_CODE_GET;
							String number = waitForCheckNameList.get(0);
							ContactsUtils.getDisplayNameByNumber(context, number);
							waitForCheckLock = LIST_OPT_CODE_REMOVE;
							waitForCheckNameList.remove(0);
							waitForCheckLock = LIST_OPT_CODE_NONE;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								Log.printStackTrace(e);
							}
						} else {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								Log.printStackTrace(e);
							}
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Starts the head-portrait worker only if none is running, with 5000 ms connect and read
	 * timeouts. The worker follows the same claim, take-head, remove and sleep cycle as
	 * checkNameByNumber.
	 */
	public void getHeadPortraitByNumber () {
		if (!isGettingHeadPortrait) {
			final Map<String, Object> httpSettings = new HashMap<String, Object>();
			httpSettings.put("connection_timeout", 5000);
			httpSettings.put("so_timeout", 5000);
			isGettingHeadPortrait = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.i("YouX.in Messenger:ContactsService", "run getting head portrait");
					while (true) {
						if (waitForGetHeadPortraitLock == LIST_OPT_CODE_NONE) {
							waitForGetHeadPortraitLock = LIST_OPT_CODE_SIZE;
							int size = waitForGetHeadPortrait.size();
							Log.i("YouX.in Messenger:ContactsService", "waitForGetHeadPortrait size:"+size);
							if (size == 0) {
								isGettingHeadPortrait = false;
								waitForGetHeadPortraitLock = LIST_OPT_CODE_NONE;
								break;
							}
							waitForGetHeadPortraitLock = LIST_OPT_CODE_GET;
							String number = waitForGetHeadPortrait.get(0);
							// '+' is dropped before URL encoding, so "+123" and "123" request the
							// same address.
							HttpResponse response = httpGet("http://share.m.messenger.example/"+ URLEncoder.encode(number.replace("+", "")) + "/headportrait.jpg"
									, httpSettings);
							if (response != null) {
								try {
									byte[] img = EntityUtils.toByteArray(response.getEntity());
									
									File imgFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ SystemEnvironment.getDocument(SystemEnvironment.DOCUMENT_INDEX_HEADPORTRAIT));
									if(!imgFolder.exists())
										imgFolder.mkdirs();
									// The image is saved in the head-portrait folder from
									// SystemEnvironment, under the name
									// PhoneNumberFormater.forPicName gives the number.
									String imgpath = imgFolder.getAbsolutePath() + "/" + PhoneNumberFormater.forPicName(number) + ".jpg";
									FileOutputStream fos = new FileOutputStream(imgpath);
									
									// The bytes are decoded and re-encoded as JPEG at quality 80;
									// if they don't decode, the file is still created but stays
									// empty.
									Bitmap bmp = BitmapFactory.decodeByteArray(img, 0, img.length);
									if (bmp != null)
										bmp.compress(CompressFormat.JPEG, 80, fos);
									fos.close();
								} catch (IOException e) {
									Log.printStackTrace(e);
								}
							} else {
								Log.i("YouX.in Messenger:ContactsService", "response == null & number:"+number);
							}
							// The item is removed whether the download worked or not, so each
							// queueing gives a number one attempt.
							waitForGetHeadPortraitLock = LIST_OPT_CODE_REMOVE;
							waitForGetHeadPortrait.remove(0);
							waitForGetHeadPortraitLock = LIST_OPT_CODE_NONE;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								Log.printStackTrace(e);
							}
						} else {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Returns the response only for status 200; other statuses and IOExceptions give null. Each of
	 * the two timeout keys is optional.
	 */
	private HttpResponse httpGet(String url, Map<String, Object> settings) {
		HttpParams httpParams = new BasicHttpParams();
		if(settings.get("connection_timeout")!=null)
			HttpConnectionParams.setConnectionTimeout(httpParams, (Integer) settings.get("connection_timeout"));
		if(settings.get("so_timeout")!=null)
			HttpConnectionParams.setSoTimeout(httpParams, (Integer) settings.get("so_timeout"));
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpGet httpget = new HttpGet(url);
		HttpResponse response;
		try {
			response = httpclient.execute(httpget);
		} catch (IOException e) {
			Log.i("YouX.in Messenger:ContactsService", "httpGet response Exception");
			Log.printStackTrace(e);
			return null;
		}
		if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
			return response;
		} else {
			return null;
		}
	}
	
	public interface IFindFriend {
		
		void find(ArrayList<String> friends);
		
		void complete();
		
	}
	
	public interface ISyncContacts {
		
		void complete();
		
		void progress(int percent);
	}
	
	/**
	 * Runs on its own thread and calls complete on every path: after find, when the cursor has no
	 * rows, when no key is obtained, and in the catch.
	 */
	public void findFriendAsyn(final Context context, final IFindFriend ifind) {
		if (isFinding) {
			ifind.complete();
		} else {
			new Thread(new Runnable(){
				public void run() {
					try {
						isFinding = true;
						Cursor c = context.getContentResolver().query(Phones.CONTENT_URI, 
					    		new String[] {Phones.DISPLAY_NAME, Phones.NUMBER}, 
					    		null, null, "name ASC");
						
						if (c != null && c.moveToFirst()) {
							String number;
				    		// Formatted numbers are written one per line to YouX.in/temp on
				    		// external storage; the file is deleted after the upload or when no
				    		// key is obtained.
				    		File tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/YouX.in/" + "temp");
				    		BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile));
							do {
								number = c.getString(c.getColumnIndex(Phones.NUMBER));
								number = PhoneNumberFormater.format(number, context);
								bw.write(number);
								bw.newLine();
							} while (c.moveToNext());
							
							bw.close();
							
							// Non-digits are stripped, so the user id is digits only; it is sent
							// in both the query string and the form.
							String user = UserService.getMobilePhone(context).replaceAll("\\D", "");
							final SharedPreferences userSetting = context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE);
							long lastCheckUpdate = userSetting.getLong("lastCheckUpdate", 0);
							// The key comes from SystemService, built from the user and the stored
							// lastCheckUpdate time (0 if never set); null ends the run with
							// complete.
							String key = SystemService.getAccessKey(user, new Date(lastCheckUpdate));
							
							if (key == null) {
								c.close();
								tempFile.delete();
								isFinding = false;
								ifind.complete();
								return ;
							}
							
							String findLink = SystemEnvironment.getURL(SystemEnvironment.INDEX_FIND_FRIEND_URL);
							
							String result = uploadContacts(user, tempFile, findLink, key);
							
							Log.i("YouX.in Messenger:ContactsService", "checkResult:" + result + "");
							// Blank pieces are skipped below, so an empty reply ("" from a non-200
							// upload) yields an empty list passed to find.
							String[] hasFriendNumbers = result.split(",");
							
							ArrayList<String> hasfriendslist = new ArrayList<String>();
							
							tempFile.delete();
							
							for (String s : hasFriendNumbers) {
								if (s.trim().length() != 0) {
									hasfriendslist.add(s);
									Log.i("YouX.in Messenger:ContactsService", "add friend to wait list:"+s);
									// Each friend is queued for a head portrait, at once, so the
									// worker finds it. Calling getHeadPortraitByNumber while its
									// worker runs does nothing, so only one worker exists at a time.
									waitForGetHeadPortrait.add(s);
									getHeadPortraitByNumber();
								}
							}
							
							ifind.find(hasfriendslist);
						} 
						if (c != null) {
							c.close();
						}
						// complete is called before isFinding is cleared, so a find started from
						// inside complete only gets complete back.
						ifind.complete();
						isFinding = false;
					} catch (Exception e) {
						Log.printStackTrace(e);
						isFinding = false;
						ifind.complete();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Same flow as findFriendAsyn, but it uploads the lines from ContactsUtils.getContactsMD5Info
	 * to INDEX_FIND_FRIEND_URL2 and queues no head portraits. If there are no contacts, it only calls
	 * complete.
	 */
	public void findFriendMD5Asyn(final Context context, final IFindFriend ifind) {
		if (isFinding) {
			ifind.complete();
		} else {
			new Thread(new Runnable(){
				public void run() {
					try {
						isFinding = true;
						
						ArrayList<String> contactsInfo = ContactsUtils.getContactsMD5Info(context);
						if (contactsInfo.size() != 0) {
							
							// The temp file is named after the phone number without '+', its
							// parent folders are created, and lines end in CRLF.
							File tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/YouX.in/" + UserService.getMobilePhone().replace("+", "") + ".txt");
							tempFile.getParentFile().mkdirs();
							BufferedWriter bw = new BufferedWriter( new FileWriter( tempFile ));
							for(String str : contactsInfo){
								bw.write( str + "\r\n" );
							}
							bw.flush();
							bw.close();
							
							String user = UserService.getMobilePhone(context).replaceAll("\\D", "");
							final SharedPreferences userSetting = context.getSharedPreferences("USER_INFOS", Context.MODE_PRIVATE);
							long lastCheckUpdate = userSetting.getLong("lastCheckUpdate", 0);
							String key = SystemService.getAccessKey(user, new Date(lastCheckUpdate));
							
							if (key == null) {
								tempFile.delete();
								isFinding = false;
								ifind.complete();
								return ;
							}
							
							String findMD5Link = SystemEnvironment.getURL(SystemEnvironment.INDEX_FIND_FRIEND_URL2);
							
							String result = uploadContacts(user, tempFile, findMD5Link, key);
							
							Log.i("YouX.in Messenger:ContactsService", "checkResult:" + result + "");
							String[] hasFriendNumbers = result.split(",");
							
							ArrayList<String> hasfriendslist = new ArrayList<String>();
							
							tempFile.delete();
							
							for (String s : hasFriendNumbers) {
								if (s.trim().length() != 0) {
									hasfriendslist.add(s);
								}
							}
							
							// Unlike findFriendAsyn, the found numbers also go to
							// UserService.addFriends before find is called.
							UserService.addFriends(hasfriendslist);
							ifind.find(hasfriendslist);
						} 
						ifind.complete();
						isFinding = false;
					} catch (Exception e) {
						Log.printStackTrace(e);
						isFinding = false;
						ifind.complete();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Posts the file as part "contacts" plus user and accessKey, sent both as form parts and in
	 * the query string. Returns the body text on 200 and "" otherwise; network errors propagate to
	 * the caller's catch.
	 */
	public String uploadContacts(String user, File localTempFile, String url, String accessKey) throws Exception {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		MultipartEntity reqEntity = new MultipartEntity();
		HttpPost httppost = new HttpPost(url+"?user="+user+"&accessKey="+accessKey);
		FileBody bin = new FileBody(localTempFile);
		StringBody userBody = new StringBody(user);
		StringBody accessKeyBody = new StringBody(accessKey);
		reqEntity.addPart("contacts", bin);
		reqEntity.addPart("user", userBody);
		reqEntity.addPart("accessKey", accessKeyBody);
		httppost.setEntity(reqEntity);
		HttpResponse response = httpclient.execute(httppost);
		
		if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
			return EntityUtils.toString(response.getEntity());
		} else {
			return "";
		}
	}
    
}
